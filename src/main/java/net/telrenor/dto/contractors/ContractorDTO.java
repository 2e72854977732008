/*
 * Contractor row with two constructors: a contact form with name and email, and a toggle form
 * whose enabled flag setEnabled can change later.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;

/**
 * A contractor as listed on the contractor pages. Bulk contractors are listed with whether the
 * company has them enabled.
 */
public class ContractorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String companyName;
	private String contactName;
	private String email;
	private boolean enabled;

	/**
	 * enabled stays false here.
	 */
	public ContractorDTO(long id, String companyName, String contactName, String email) {
		this.id = id;
		this.companyName = companyName;
		this.contactName = contactName;
		this.email = email;
	}

	/**
	 * contactName and email stay null here.
	 */
	public ContractorDTO(long id, String companyName, boolean enabled) {
		this.id = id;
		this.companyName = companyName;
		this.enabled = enabled;
	}

	public long getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The only setter; every other field is fixed at construction.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getContactName() {
		return contactName;
	}

	public String getEmail() {
		return email;
	}
}
