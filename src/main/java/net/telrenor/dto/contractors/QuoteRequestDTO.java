/*
 * Mutable bean for one quote request row: it is built empty by the no-argument constructor, filled
 * field by field through setters, then read through the matching getters, with the nested
 * descriptions list holding the requested services.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A quote request row: the property, the client, the inspection company and the contractor that
 * fulfilled it.
 */
public class QuoteRequestDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive, so it reads 0 until setId is called.
	 */
	private long id;
	/**
	 * A Long, unlike id, so a request with no report can hold null.
	 */
	private Long reportId;
	private String street;
	private String city;
	private String state;
	private String zipCode;
	private String contactName;
	private String phoneNumber;
	private String email;
	/**
	 * Unset dates, like every unset object field here, read as null.
	 */
	private Date inspectionDate;
	private Date requestDate;
	private Date contactedDate;
	/**
	 * Held as free text; nothing here limits its values.
	 */
	private String status;
	private String companyName;
	private String companyContact;
	private String companyPhone;
	private String companyEmail;
	private String fulfilledBy;
	/**
	 * Null until setQuoteDescriptions is called; no empty list is created.
	 */
	private List<QuoteRequestDescriptionDTO> quoteDescriptions;

	/**
	 * Leaves every field at its default: 0 for id, null for the rest.
	 */
	public QuoteRequestDTO() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public void setContactedDate(Date contactedDate) {
		this.contactedDate = contactedDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCompanyContact(String companyContact) {
		this.companyContact = companyContact;
	}

	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}

	public void setCompanyEmail(String companyEmail) {
		this.companyEmail = companyEmail;
	}

	public void setFulfilledBy(String fulfilledBy) {
		this.fulfilledBy = fulfilledBy;
	}

	/**
	 * Stores the caller's list reference, so later changes to that list show through
	 * getQuoteDescriptions.
	 */
	public void setQuoteDescriptions(List<QuoteRequestDescriptionDTO> quoteDescriptions) {
		this.quoteDescriptions = quoteDescriptions;
	}

	public long getId() {
		return id;
	}

	public Long getReportId() {
		return reportId;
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

	public String getContactName() {
		return contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public Date getContactedDate() {
		return contactedDate;
	}

	public String getStatus() {
		return status;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyContact() {
		return companyContact;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public String getCompanyEmail() {
		return companyEmail;
	}

	public String getFulfilledBy() {
		return fulfilledBy;
	}

	/**
	 * May return null, so callers that iterate it must check first.
	 */
	public List<QuoteRequestDescriptionDTO> getQuoteDescriptions() {
		return quoteDescriptions;
	}
}
