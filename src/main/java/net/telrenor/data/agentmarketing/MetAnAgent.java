/*
 * Tracks one agent contact for a company's email campaign: who created it, its status, when the
 * next email is due and which template went last. Sent emails are appended to the list from
 * getEmailEvents and are saved and removed with the agent.
 */
package net.telrenor.data.agentmarketing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.users.User;

/**
 * An agent a company met, who gets the company's Met An Agent emails (table metanagent). A new
 * agent is "Active" and due at once: the campaign mails active agents whose nextSendDate has
 * passed. Sent emails are kept through metanagent_emailevents.
 */
@Entity
public class MetAnAgent implements Serializable {

	private static final long serialVersionUID = 3197217174401464900L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	@ManyToOne(targetEntity = User.class)
	private User createdBy;
	/**
	 * Set at construction and has no setter, so it records when the object was built.
	 */
	private Date dateCreated = new Date();
	private String email;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String origin;
	/** One of STATUS_OPTIONS. */
	private String status = "Active";
	private Date nextSendDate = new Date();
	/**
	 * A primitive int, so it is 0 until set, and 0 reads the same as no template having been sent.
	 */
	private int lastTemplateSent;
	@OneToMany(targetEntity = EmailEvent.class, cascade = CascadeType.ALL)
	private List<EmailEvent> emailEvents;

	/**
	 * setStatus does not check values against this array, so any string can be stored. The default
	 * "Active" is its first entry.
	 */
	public static final String[] STATUS_OPTIONS = {"Active", "Inactive"};

	/**
	 * Creates the list lazily when it is null, so callers can always add to the result. The
	 * returned list is the entity's own field, so additions are kept and persisted with the agent
	 * through the cascade.
	 */
	public List<EmailEvent> getEmailEvents() {
		if (emailEvents == null) {
			emailEvents = new ArrayList<EmailEvent>();
		}
		return emailEvents;
	}

	public long getId() {
		return id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getNextSendDate() {
		return nextSendDate;
	}

	public void setNextSendDate(Date nextSendDate) {
		this.nextSendDate = nextSendDate;
	}

	public int getLastTemplateSent() {
		return lastTemplateSent;
	}

	public void setLastTemplateSent(int lastTemplateSent) {
		this.lastTemplateSent = lastTemplateSent;
	}
}
