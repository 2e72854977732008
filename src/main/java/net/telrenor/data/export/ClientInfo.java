/*
 * Holds one inspection's client, address, inspection date, inspector, inspection company and two
 * agents as read-only values. The constructor takes all twenty values in field order, and nothing
 * in the class changes them afterwards.
 */
package net.telrenor.data.export;

import java.util.Date;

/**
 * The client, inspection company and agents of one inspection, sent to the review service.
 */
public class ClientInfo {

	private String clientFirstName;
	private String clientLastName;
	private String street;
	private String city;
	private String state;
	private String zipCode;
	/**
	 * The Date is stored as passed and not copied, so later changes the caller makes to that Date
	 * object show through getInspectionDate.
	 */
	private Date inspectionDate;
	private String inspectedBy;
	private String email;
	private String phoneNumber;
	private String company;
	private String companyEmail;
	private String companyContact;
	private String companyPhone;
	/**
	 * Fields prefixed ba and sa each hold one agent's email, phone and name, in the same order for
	 * both.
	 */
	private String baEmail;
	private String baPhone;
	private String baName;
	private String saEmail;
	private String saPhone;
	private String saName;

	/**
	 * Every argument but the Date is a String taken by position, so swapped arguments such as
	 * email and phoneNumber still compile; pass them in the declared order. No value is checked,
	 * so nulls are kept as given.
	 */
	public ClientInfo(String clientFirstName, String clientLastName, String street, String city, String state, String zipCode, Date inspectionDate, String inspectedBy, String email, String phoneNumber, String company, String companyEmail, String companyContact, String companyPhone, String baEmail, String baPhone, String baName, String saEmail, String saPhone, String saName) {
		this.clientFirstName = clientFirstName;
		this.clientLastName = clientLastName;
		this.street = street;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode;
		this.inspectionDate = inspectionDate;
		this.inspectedBy = inspectedBy;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.company = company;
		this.companyEmail = companyEmail;
		this.companyContact = companyContact;
		this.companyPhone = companyPhone;
		this.baEmail = baEmail;
		this.baPhone = baPhone;
		this.baName = baName;
		this.saEmail = saEmail;
		this.saPhone = saPhone;
		this.saName = saName;
	}

	public String getClientFirstName() {
		return clientFirstName;
	}

	public String getClientLastName() {
		return clientLastName;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public String getInspectedBy() {
		return inspectedBy;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCompany() {
		return company;
	}

	public String getCompanyEmail() {
		return companyEmail;
	}

	public String getCompanyContact() {
		return companyContact;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public String getBaEmail() {
		return baEmail;
	}

	public String getBaPhone() {
		return baPhone;
	}

	public String getBaName() {
		return baName;
	}

	public String getSaEmail() {
		return saEmail;
	}

	public String getSaPhone() {
		return saPhone;
	}

	public String getSaName() {
		return saName;
	}
}
