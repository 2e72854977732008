/*
 * Carries a signup form's values as a plain, non-persisted object. The constructor takes fourteen
 * text fields in a fixed order, and only the referring company id and the request URL are set
 * afterwards through setters.
 */
package net.telrenor.data;

/**
 * An inspection company's signup request as entered on the signup page, sent on by email.
 */
public class NewSignup {

	private String firstName;
	private String lastName;
	private String companyName;
	private String phoneNumber;
	private String cellPhoneNumber;
	private String email;
	/**
	 * Kept as the text the visitor entered, not as a number, so any parsing or validation falls to
	 * whoever reads it.
	 */
	private String inspectionsPerMonth;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String website;
	private String ip;
	private String termsConditions;
	/**
	 * A primitive long, so it reads 0 until setReferringCompanyId is called, and 0 cannot be told
	 * apart from an unset value.
	 */
	private long referringCompanyId;
	private String requestURL;

	/**
	 * Parameters are positional and all Strings. Swapping two arguments, say phoneNumber and
	 * cellPhoneNumber, still compiles and silently stores each value in the other's field.
	 */
	public NewSignup(String firstName, String lastName, String companyName, String phoneNumber, String cellPhoneNumber, String email, String inspectionsPerMonth, String address, String city, String state, String zipcode, String website, String ip, String termsConditions) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.companyName = companyName;
		this.phoneNumber = phoneNumber;
		this.cellPhoneNumber = cellPhoneNumber;
		this.email = email;
		this.inspectionsPerMonth = inspectionsPerMonth;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zipcode = zipcode;
		this.website = website;
		this.ip = ip;
		this.termsConditions = termsConditions;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCellPhoneNumber() {
		return cellPhoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getInspectionsPerMonth() {
		return inspectionsPerMonth;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getWebsite() {
		return website;
	}

	public String getIp() {
		return ip;
	}

	public String getTermsConditions() {
		return termsConditions;
	}

	public long getReferringCompanyId() {
		return referringCompanyId;
	}

	public void setReferringCompanyId(long referringCompanyId) {
		this.referringCompanyId = referringCompanyId;
	}

	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
}
