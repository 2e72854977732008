/*
 * Stores a labelled subject and body template as a persisted row. The GenericConfig and Style
 * annotations drive how the generic forms require and size each field, and the label is the only
 * field shown in results.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

/**
 * A sales email template, added and edited through the generic forms. subject and email may hold
 * the wildcards LeadUtility.setWildCards replaces.
 */
@Entity
public class EmailProposal implements DBObject, Serializable {

	private static final long serialVersionUID = 2689648197168595827L;

	@Id @GeneratedValue
	private long id;
	@GenericConfig(required = true, showInResults = true)
	private String label;
	@GenericConfig(required = true)
	@Style(width = "400")
	private String subject;
	/**
	 * All three text fields are required by the generic form. The body column allows 50000
	 * characters, and its form box is 400 wide and 100 high.
	 */
	@GenericConfig(required = true)
	@Style(width = "400", height = "100")
	@Column(length = 50000)
	private String email;

	@Override
	public long getId() {
		return id;
	}

	/**
	 * Public setter that lets the id be set directly, overriding the generated value.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
