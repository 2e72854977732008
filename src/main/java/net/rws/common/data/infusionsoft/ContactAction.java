/*
 * One logged action as a row: its type, description, creation notes and date. All fields are plain
 * get/set with no checks. The id is generated on save and stays 0 until then.
 */
package net.rws.common.data.infusionsoft;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A note or action logged on a contact in the CRM, kept with the company it concerns.
 */
@Entity
public class ContactAction implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String actionType;

	/**
	 * The length of 4000 sizes the column when the schema is generated. Longer text may be
	 * rejected by the database at flush.
	 */
	@Column(length = 4000)
	private String actionDescription;

	@Column(length = 4000)
	private String creationNotes;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date actionDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getActionDescription() {
		return actionDescription;
	}

	public void setActionDescription(String actionDescription) {
		this.actionDescription = actionDescription;
	}

	public String getCreationNotes() {
		return creationNotes;
	}

	public void setCreationNotes(String creationNotes) {
		this.creationNotes = creationNotes;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}
}
