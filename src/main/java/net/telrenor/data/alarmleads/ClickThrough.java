/*
 * Holds a contact request's name, phone, address and call preferences as a plain object. It
 * satisfies the DBObject interface without any persistence mapping.
 */
package net.telrenor.data.alarmleads;

import net.rws.common.data.DBObject;

/**
 * A homeowner's request to be contacted about an alarm system, filled in on the
 * InterestedInAlarm form and emailed to sales. Not stored, so getId always returns 0.
 */
public class ClickThrough implements DBObject {

	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String street;
	private String city;
	private String state;
	private String zipcode;
	/**
	 * Free text as entered; no time format is enforced.
	 */
	private String bestTimeToCall;
	/**
	 * Free text with no length limit here, since no column mapping applies.
	 */
	private String specialInstructions;

	/**
	 * There is no id field, so every instance reports the same id. Any code that keys or compares
	 * DBObjects by id would treat all of these requests as one.
	 */
	@Override
	public long getId() {
		return 0L;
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

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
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

	public String getBestTimeToCall() {
		return bestTimeToCall;
	}

	public void setBestTimeToCall(String bestTimeToCall) {
		this.bestTimeToCall = bestTimeToCall;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}
}
