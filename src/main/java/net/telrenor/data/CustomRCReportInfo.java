package net.telrenor.data;

import net.rws.common.data.DBObject;

/**
 * Form for a sample RecallChek report: the client name and address printed on it, and whether
 * the print layout is wanted. Not stored, so getId always returns 0.
 */
public class CustomRCReportInfo implements DBObject {

	private String clientName;
	private String street;
	private String city;
	private String state;
	private String zipcode;
	private boolean forPrint;

	@Override
	public long getId() {
		return 0L;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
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

	public boolean isForPrint() {
		return forPrint;
	}

	public void setForPrint(boolean forPrint) {
		this.forPrint = forPrint;
	}
}
