/*
 * Holds one search result as twelve string fields, all set by the only constructor. No method
 * exposes or changes them, so they are read only by reflection on the field names.
 */
package net.telrenor.servlets.integration.recallchek;

/**
 * One RecallChek found by SearchRecallCheks, returned to the integrator as JSON (Gson writes the
 * fields under these names).
 */
public class IntegrationRecallChek {

	private String propertyId;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String state;
	private String zipCode;
	private String phoneNumber;
	private String clientEmails;
	private String inspectionDate;
	private String releaseStatus;
	private String reportLink;

	/**
	 * Arguments are stored in field order with no checks, so a null stays null. Renaming a field
	 * changes the key written for it.
	 */
	public IntegrationRecallChek(String propertyId, String firstName, String lastName, String street, String city, String state, String zipCode, String phoneNumber, String clientEmails, String inspectionDate, String releaseStatus, String reportLink) {
		this.propertyId = propertyId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.street = street;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode;
		this.phoneNumber = phoneNumber;
		this.clientEmails = clientEmails;
		this.inspectionDate = inspectionDate;
		this.releaseStatus = releaseStatus;
		this.reportLink = reportLink;
	}
}
