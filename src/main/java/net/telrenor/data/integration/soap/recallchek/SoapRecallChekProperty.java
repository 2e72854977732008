/*
 * Serializable bean that carries one property and its RecallChek through the SOAP interface,
 * together with two credential pairs. It holds the client's contact details, an inspection, a
 * pending flag, the appliances and a home photo. Every field has a plain getter and setter with no
 * checks and no defaults beyond Java's. Arrays and the date are held by reference, not copied, so
 * a caller that keeps and changes them changes this object too.
 */
package net.telrenor.data.integration.soap.recallchek;

import java.io.Serializable;
import java.util.Date;

/**
 * A property with its RecallChek as submitted or returned through the SOAP interface, with the
 * integrator's and inspector's credentials.
 */
public class SoapRecallChekProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Two separate username/password pairs travel with each property, the integrator's and the
	 * inspector's; they are held as plain strings and the getters return them unchanged.
	 */
	private String integratorsusername;
	private String integratorspassword;
	private String inspectorusername;
	private String inspectorpassword;
	/**
	 * A primitive long, so a property sent without an id reads as 0 rather than null.
	 */
	private long propertyId;
	private String firstname;
	private String lastname;
	private String address_street;
	private String city;
	private String state;
	private String zipcode;
	private String phonenumber;
	/**
	 * Held as given and null until set; getEmails returns the same array.
	 */
	private EmailPair[] emails;
	/**
	 * Stored as the Date object passed in, not copied, so later changes to that object show here.
	 */
	private Date inspectiondate;
	private String inspectorname;
	/**
	 * False unless set.
	 */
	private boolean pending;
	/**
	 * The SoapAppliance beans of this property, held by reference; null, not empty, when never
	 * set.
	 */
	private SoapAppliance[] appliances;
	private byte[] homePhoto;

	public String getIntegratorsusername() {
		return integratorsusername;
	}

	public void setIntegratorsusername(String integratorsusername) {
		this.integratorsusername = integratorsusername;
	}

	public String getIntegratorspassword() {
		return integratorspassword;
	}

	public void setIntegratorspassword(String integratorspassword) {
		this.integratorspassword = integratorspassword;
	}

	public String getInspectorusername() {
		return inspectorusername;
	}

	public void setInspectorusername(String inspectorusername) {
		this.inspectorusername = inspectorusername;
	}

	public String getInspectorpassword() {
		return inspectorpassword;
	}

	public void setInspectorpassword(String inspectorpassword) {
		this.inspectorpassword = inspectorpassword;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getAddress_street() {
		return address_street;
	}

	public void setAddress_street(String address_street) {
		this.address_street = address_street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

	public EmailPair[] getEmails() {
		return emails;
	}

	public void setEmails(EmailPair[] emails) {
		this.emails = emails;
	}

	public Date getInspectiondate() {
		return inspectiondate;
	}

	public void setInspectiondate(Date inspectiondate) {
		this.inspectiondate = inspectiondate;
	}

	public String getInspectorname() {
		return inspectorname;
	}

	public void setInspectorname(String inspectorname) {
		this.inspectorname = inspectorname;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public SoapAppliance[] getAppliances() {
		return appliances;
	}

	public void setAppliances(SoapAppliance[] appliances) {
		this.appliances = appliances;
	}

	public byte[] getHomePhoto() {
		return homePhoto;
	}

	public void setHomePhoto(byte[] homePhoto) {
		this.homePhoto = homePhoto;
	}
}
