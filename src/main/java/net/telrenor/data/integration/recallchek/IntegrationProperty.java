/*
 * Carries the details of one inspected property as plain mutable fields: address, client and party
 * contact emails, inspection and closing dates, an agent, several yes/no attributes, and a list of
 * appliances. Beyond getters and setters it has two conveniences: the identifier can be set from a
 * number, and the appliance list is created on first read. The class does no validation, so any
 * field may be null or empty unless a caller ensures otherwise.
 */
package net.telrenor.data.integration.recallchek;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntegrationProperty {
	
	/**
	 * Stored as text whichever setter is used, so numeric and textual identifiers compare as
	 * strings.
	 */
	private String propertyId;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String state;
	private String zipcode;
	private String country;
	private String phoneNumber;
	/**
	 * Each party role keeps its addresses in a single String; the class neither splits nor checks
	 * them.
	 */
	private String clientEmails;
	private String buyersAgentEmails;
	private String sellersAgentEmails;
	private String buyersAttorneyEmails;
	private String sellersAttorneyEmails;
	private String escrowAgentEmails;
	private String transactionCoordinatorEmails;
	private String otherEmails;
	private String inspectorName;
	/**
	 * Both dates are null until set, and nothing here requires the closing date to follow the
	 * inspection date.
	 */
	private Date inspectionDate;
	private Date closingDate;
	/**
	 * Held by reference, because the setter stores the given agent object as it is.
	 */
	private IntegrationAgent agent;
	/**
	 * Primitive flags and the area default to false and 0, so an unset value cannot be told apart
	 * from an explicit false or 0.
	 */
	private boolean residential;
	private int squareFootage;
	private boolean forBuyer;
	private boolean newHomeConstruction;
	private boolean multipleInspectors;
	private boolean sewerScope;
	private String notes;
	private String nxtPackage;
	private String propertyType;
	private List<IntegrationAppliance> appliances;

	public String getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	/**
	 * Converts through string concatenation, so 42 becomes "42" and a negative id keeps its sign,
	 * as in "-7".
	 */
	public void setPropertyId(long propertyId) {
		this.propertyId = ""+propertyId;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getClientEmails() {
		return clientEmails;
	}

	public void setClientEmails(String clientEmails) {
		this.clientEmails = clientEmails;
	}

	public String getBuyersAgentEmails() {
		return buyersAgentEmails;
	}

	public void setBuyersAgentEmails(String buyersAgentEmails) {
		this.buyersAgentEmails = buyersAgentEmails;
	}

	public String getSellersAgentEmails() {
		return sellersAgentEmails;
	}

	public void setSellersAgentEmails(String sellersAgentEmails) {
		this.sellersAgentEmails = sellersAgentEmails;
	}

	public String getBuyersAttorneyEmails() {
		return buyersAttorneyEmails;
	}

	public void setBuyersAttorneyEmails(String buyersAttorneyEmails) {
		this.buyersAttorneyEmails = buyersAttorneyEmails;
	}

	public String getSellersAttorneyEmails() {
		return sellersAttorneyEmails;
	}

	public void setSellersAttorneyEmails(String sellersAttorneyEmails) {
		this.sellersAttorneyEmails = sellersAttorneyEmails;
	}

	public String getEscrowAgentEmails() {
		return escrowAgentEmails;
	}

	public void setEscrowAgentEmails(String escrowAgentEmails) {
		this.escrowAgentEmails = escrowAgentEmails;
	}

	public String getTransactionCoordinatorEmails() {
		return transactionCoordinatorEmails;
	}

	public void setTransactionCoordinatorEmails(String transactionCoordinatorEmails) {
		this.transactionCoordinatorEmails = transactionCoordinatorEmails;
	}

	public String getOtherEmails() {
		return otherEmails;
	}

	public void setOtherEmails(String otherEmails) {
		this.otherEmails = otherEmails;
	}

	public String getInspectorName() {
		return inspectorName;
	}

	public void setInspectorName(String inspectorName) {
		this.inspectorName = inspectorName;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	/**
	 * Creates an empty list on the first call and returns the same live list afterwards, so
	 * callers add appliances by changing it; after setAppliances(null) the next call starts a new
	 * empty list.
	 */
	public List<IntegrationAppliance> getAppliances() {
		if(appliances == null) {
			appliances = new ArrayList<IntegrationAppliance>();
		}
		return appliances;
	}

	/**
	 * Stores the caller's list itself, so a later change made through either reference is seen
	 * through both.
	 */
	public void setAppliances(List<IntegrationAppliance> appliances) {
		this.appliances = appliances;
	}

	public void setAgent(IntegrationAgent agent) {
		this.agent = agent;
	}

	public IntegrationAgent getAgent() {
		return agent;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public boolean isResidential() {
		return residential;
	}

	public void setResidential(boolean residential) {
		this.residential = residential;
	}

	public int getSquareFootage() {
		return squareFootage;
	}

	public void setSquareFootage(int squareFootage) {
		this.squareFootage = squareFootage;
	}

	public boolean isForBuyer() {
		return forBuyer;
	}

	public void setForBuyer(boolean forBuyer) {
		this.forBuyer = forBuyer;
	}

	public boolean isNewHomeConstruction() {
		return newHomeConstruction;
	}

	public void setNewHomeConstruction(boolean newHomeConstruction) {
		this.newHomeConstruction = newHomeConstruction;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isMultipleInspectors() {
		return multipleInspectors;
	}

	public void setMultipleInspectors(boolean multipleInspectors) {
		this.multipleInspectors = multipleInspectors;
	}

	public String getNxtPackage() {
		return nxtPackage;
	}

	public void setNxtPackage(String nxtPackage) {
		this.nxtPackage = nxtPackage;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public boolean isSewerScope() {
		return sewerScope;
	}

	public void setSewerScope(boolean sewerScope) {
		this.sewerScope = sewerScope;
	}
}
