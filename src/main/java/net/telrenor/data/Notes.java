/*
 * Stores one free-text note with its author and creation time as a persisted row. Callers set the
 * text and the user after construction, and the id comes from the persistence provider.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import net.telrenor.users.User;

/**
 * A note on a property or company (table notes, author in user_id); creationDate is the moment
 * of construction.
 */
@Entity
public class Notes implements Serializable {

	private static final long serialVersionUID = 3976867046310960904L;

	@Id @GeneratedValue
	private long id;
	private Date creationDate = new Date();
	/**
	 * The column is declared 10000 characters long, so longer text may be rejected or cut by the
	 * database when saved.
	 */
	@Column(length = 10000)
	private String notes;
	@ManyToOne(targetEntity = User.class)
	private User user;

	public long getId() {
		return id;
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

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
