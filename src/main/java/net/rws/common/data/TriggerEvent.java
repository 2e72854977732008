/*
 * Queues one record change as a row. The row holds the action, the record's class name and id, a
 * creation time that defaults to construction, and a string metadata map loaded eagerly with the
 * event. Every field has a plain setter, and nothing here checks the action value.
 */
package net.rws.common.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.CollectionOfElements;

/**
 * A change to a record ("create", "update" or "delete" of a record class and id) queued for
 * TriggerEventHandlerCron. The metadata keeps what a handler needs once the record is gone.
 */
@Entity
public class TriggerEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String action;

	private String recordClass;

	/**
	 * A plain id rather than an entity reference, so the event stays valid after the record is
	 * deleted.
	 */
	private long recordId;

	/**
	 * Defaults to the moment the object is made, so a new event needs no explicit stamp. Loading
	 * from the database replaces it with the stored time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdDate = new Date();

	/**
	 * Eager fetch loads the metadata with the event, so a handler can read it after the session
	 * has closed.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	private Map<String, String> metaData = new HashMap<String, String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getRecordClass() {
		return recordClass;
	}

	public void setRecordClass(String recordClass) {
		this.recordClass = recordClass;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Map<String, String> getMetaData() {
		return metaData;
	}

	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}
}
