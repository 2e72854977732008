/*
 * Persistent record of one Mechanical Turk HIT tied to another stored object by that object's
 * class and id. It keeps the HIT, type, assignment and worker identifiers, an accepted flag, and
 * the creation and receipt times. The value map is reached only through getValues, which creates
 * the map on first use, so callers can put entries without a null check.
 */
package net.telrenor.data.mechanicalturk;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import org.hibernate.annotations.CollectionOfElements;

/**
 * A Mechanical Turk HIT created for a stored object (associatedClass and associatedId). values
 * holds the answers and expected values by name (isghit_values: isghit_id, mapkey, element).
 */
@Entity
public class ISGHIT implements Serializable {

	private static final long serialVersionUID = 209768105608337393L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Class and id together locate the object this HIT is about; nothing here checks that such an
	 * object exists.
	 */
	private Class<?> associatedClass;
	private long associatedId;
	private String hitId;
	private String hitTypeId;
	private String assignmentId;
	private String workerId;
	private boolean accepted;
	/**
	 * Set when the object is constructed, so each new HIT is stamped at creation; there is no
	 * setter for it.
	 */
	private Date dateCreated = new Date();
	private Date dateReceived;
	/**
	 * Each stored value may hold up to 10000 characters in the element column, keyed by mapkey.
	 */
	@CollectionOfElements
	@Column(name = "element", length = 10000)
	@MapKeyColumn(name = "mapkey")
	private Map<String, String> values;

	/**
	 * When the field is null it creates an empty HashMap, then returns the live map, so entries a
	 * caller puts in are saved with the HIT.
	 */
	public Map<String, String> getValues() {
		if (values == null) {
			values = new HashMap<String, String>();
		}
		return values;
	}

	public long getId() {
		return id;
	}

	public Class<?> getAssociatedClass() {
		return associatedClass;
	}

	public void setAssociatedClass(Class<?> associatedClass) {
		this.associatedClass = associatedClass;
	}

	public long getAssociatedId() {
		return associatedId;
	}

	public void setAssociatedId(long associatedId) {
		this.associatedId = associatedId;
	}

	public String getHitId() {
		return hitId;
	}

	public void setHitId(String hitId) {
		this.hitId = hitId;
	}

	public String getHitTypeId() {
		return hitTypeId;
	}

	public void setHitTypeId(String hitTypeId) {
		this.hitTypeId = hitTypeId;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public String getWorkerId() {
		return workerId;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}
}
