/*
 * Serializable form bean for what a consumer entered in answer to an Offer: name, address, phone,
 * preferred contact time, email, property type and size. Every field has a plain getter and setter
 * with no checks, so formatting and validation are left to whoever fills or reads it.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;

/**
 * A consumer's answer to an offer on the lead form: contact details and property facts, mailed
 * by GetLead. Not stored, so not an entity (the entity named Lead is data.products.Lead).
 */
public class Lead implements Serializable {

	private static final long serialVersionUID = -2748551630124837719L;

	/**
	 * The offer this lead answers, held by reference; null unless set.
	 */
	private Offer offer;
	private String firstName;
	private String lastName;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String phonenumber;
	/**
	 * Free text as the consumer entered it; nothing parses it into a time.
	 */
	private String bestTime;
	private String email;
	private String propertyType;
	/**
	 * A primitive int, so an unset or unknown size reads as 0 rather than null.
	 */
	private int squareFootage;

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getBestTime() {
		return bestTime;
	}

	public void setBestTime(String bestTime) {
		this.bestTime = bestTime;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public int getSquareFootage() {
		return squareFootage;
	}

	public void setSquareFootage(int squareFootage) {
		this.squareFootage = squareFootage;
	}
}
