/*
 * Records one field change as a row: which object and parent it concerns, the acting user, when,
 * the field name, and its old and new values as text, plus an optional description. The
 * no-argument constructor stamps the current time, while the full constructor takes the time from
 * the caller and leaves description null. getObjectClass returns the stored name string, not a
 * Class.
 */
package net.rws.common.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Audit record of one changed field of an object. The object class is stored by its name.
 */
@Entity
@Table(name = "fieldchangevent")
public class FieldChangeEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private long objectId;

	private long parentId;

	private String objectClass;

	private long userId;

	@Temporal(TemporalType.TIMESTAMP)
	private Date changeDate;

	private String fieldName;

	/**
	 * Nothing in this class trims a value to its 4000-character column length.
	 */
	@Column(length = 4000)
	private String oldValue;

	@Column(length = 4000)
	private String newValue;

	@Column(length = 4000)
	private String description;

	/**
	 * Used by JPA and by callers that fill the fields one by one; the timestamp defaults to now.
	 */
	public FieldChangeEvent() {
		this.changeDate = new Date();
	}

	public FieldChangeEvent(long objectId, long parentId, Class<?> objectClass, long userId, Date changeDate,
			String fieldName, String oldValue, String newValue) {
		this.objectId = objectId;
		this.parentId = parentId;
		// Goes through the setter so that a null class stores null instead of throwing on getName.
		setObjectClass(objectClass);
		this.userId = userId;
		this.changeDate = changeDate;
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getObjectClass() {
		return objectClass;
	}

	/**
	 * Keeps only Class.getName(), which gives a nested class in the Outer$Inner form; null clears
	 * the field.
	 */
	public void setObjectClass(Class<?> objectClass) {
		this.objectClass = objectClass != null ? objectClass.getName() : null;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
