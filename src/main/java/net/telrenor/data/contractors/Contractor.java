/*
 * Persists a contractor's contact details, kind of work, bulk flag and state, with its own
 * settings and login account held one-to-one. Saving the contractor cascades to both linked
 * records.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import net.telrenor.users.User;

/**
 * A contractor or vendor (table contractor); type is the kind of work, bulk marks contractors
 * shared by many companies; state is the one the sales tax report selects its invoices by.
 * Entered on the contractor dashboard.
 */
@Entity
public class Contractor implements Serializable {

	private static final long serialVersionUID = 541161217482716047L;

	@Id @GeneratedValue
	private long id;
	private String companyName;
	private String contactName;
	private String email;
	private String phoneNumber;
	private String website;
	private String type;
	private boolean bulk;
	private String state;
	/**
	 * Cascade ALL ties the settings' lifecycle to the contractor: persisting, merging or removing
	 * the contractor does the same to its settings.
	 */
	@OneToOne(targetEntity = ContractorSettings.class, cascade = CascadeType.ALL)
	private ContractorSettings settings;
	/**
	 * The login account is cascaded the same way, and this class only lets callers read it.
	 */
	@OneToOne(targetEntity = User.class, cascade = CascadeType.ALL)
	private User user;

	/**
	 * id is a primitive generated value, so it reads 0 until the contractor is first saved.
	 */
	public long getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getType() {
		return type;
	}

	/**
	 * type is free text; no value is checked here.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public ContractorSettings getSettings() {
		return settings;
	}

	public void setSettings(ContractorSettings settings) {
		this.settings = settings;
	}

	public User getUser() {
		return user;
	}
}
