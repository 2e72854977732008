/*
 * Holds a confirmation string, an array of SoapError entries and one property for a SOAP reply.
 */
package net.telrenor.data.integration.soap.recallchek;

public class SoapResponse {
	private SoapRecallChekProperty property;
	private SoapError[] errors;
	private String confirmation;
	
	public SoapResponse() {
		super();
	}
	
	/**
	 * This constructor stores confirmation untrimmed; only setConfirmation trims it.
	 */
	public SoapResponse(String confirmation, SoapError[] errors) {
		this.confirmation = confirmation;
		this.errors = errors;
	}
	
	public void setConfirmation(String confirmation) {
		this.confirmation = confirmation != null ? confirmation.trim() : null;
	}

	public void setErrors(SoapError[] errors) {
		this.errors = errors;
	}

	public String getConfirmation() {
		return confirmation;
	}

	/**
	 * Returns the same array that was set, or null when none was set, so check for null before
	 * iterating.
	 */
	public SoapError[] getErrors() {
		return errors;
	}

	public void setProperty(SoapRecallChekProperty property) {
		this.property = property;
	}

	public SoapRecallChekProperty getProperty() {
		return property;
	}
}
