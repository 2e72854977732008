/*
 * Persistent entry on a claim that records its author as a User reference, a creation time with no
 * setter, and two long free-text columns, one for notes and one for the reply.
 */
package net.telrenor.data.hor;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import net.telrenor.users.User;

/**
 * A note or response added to a claim; dateCreated is the moment of construction.
 */
@Entity
public class Response implements Serializable {

	private static final long serialVersionUID = 4252921668313535901L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Many responses can name one user; the user is not cascaded and must already be persisted.
	 */
	@ManyToOne(targetEntity = User.class)
	private User createdBy;
	/**
	 * With field access, a loaded entity takes its stored date and not the time of loading.
	 */
	private Date dateCreated = new Date();
	/**
	 * Both text columns are declared with length 10000.
	 */
	@Column(length = 10000)
	private String notes;
	@Column(length = 10000)
	private String response;

	public long getId() {
		return id;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
