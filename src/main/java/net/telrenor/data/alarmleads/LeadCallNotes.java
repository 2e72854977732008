/*
 * Links one caller note to a lead and to the user who wrote it. The note text is exposed to the
 * generic forms as a required field.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;
import net.telrenor.data.products.Lead;
import net.telrenor.users.User;

/**
 * A note a caller left on a lead (table leadcallnotes, columns lead_id and user_id); the notes
 * text is edited through EditLeadCallNotes. creationDate is the moment of construction.
 */
@Entity
public class LeadCallNotes implements DBObject, Serializable {

	private static final long serialVersionUID = 1397702010461120218L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = Lead.class)
	private Lead lead;
	@ManyToOne(targetEntity = User.class)
	private User user;
	/**
	 * Set at construction and has no setter, so it records when the note object was built.
	 */
	private Date creationDate = new Date();
	/**
	 * Required in the generic form and capped at 10000 characters by its column. The lead and user
	 * fields carry no form annotation and are set through their setters.
	 */
	@GenericConfig(required = true)
	@Style(width = "400", height = "100")
	@Column(length = 10000)
	private String notes;

	@Override
	public long getId() {
		return id;
	}

	public Lead getLead() {
		return lead;
	}

	public void setLead(Lead lead) {
		this.lead = lead;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
