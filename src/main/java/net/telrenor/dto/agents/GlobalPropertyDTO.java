/*
 * Search result holder for one policy or inspection: a constructor fills the property, owner and
 * company fields, then callers attach services one at a time with addService and set the claim
 * count with setTotalClaims.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A policy or inspection found by the global agent search, with its services. The property date
 * is the policy start date, or the inspection date for an inspection.
 */
public class GlobalPropertyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String policyNumber;
	private String productName;
	private String coverage;
	private Date propertyDate;
	private Date endDate;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String companyName;
	private String companyContact;
	private String agentType;
	/**
	 * Stays 0 until setTotalClaims is called.
	 */
	private int totalClaims;
	/**
	 * Starts empty on every instance, so addService can append without a null check.
	 */
	private List<GlobalServiceDTO> services = new ArrayList<GlobalServiceDTO>();

	/**
	 * Full form, which also takes the coverage and the end date.
	 */
	public GlobalPropertyDTO(long id, String policyNumber, String productName, String coverage, Date propertyDate, Date endDate, String firstName, String lastName, String street, String city, String companyName, String companyContact, String agentType) {
		this.id = id;
		this.policyNumber = policyNumber;
		this.productName = productName;
		this.coverage = coverage;
		this.propertyDate = propertyDate;
		this.endDate = endDate;
		this.firstName = firstName;
		this.lastName = lastName;
		this.street = street;
		this.city = city;
		this.companyName = companyName;
		this.companyContact = companyContact;
		this.agentType = agentType;
	}

	/**
	 * Short form: coverage and endDate stay null, so getCoverage and getEndDate return null for
	 * rows built here.
	 */
	public GlobalPropertyDTO(long id, String policyNumber, String productName, Date propertyDate, String firstName, String lastName, String street, String city, String companyName, String companyContact, String agentType) {
		this.id = id;
		this.policyNumber = policyNumber;
		this.productName = productName;
		this.propertyDate = propertyDate;
		this.firstName = firstName;
		this.lastName = lastName;
		this.street = street;
		this.city = city;
		this.companyName = companyName;
		this.companyContact = companyContact;
		this.agentType = agentType;
	}

	/**
	 * Appends without checking for duplicates; adding the same service twice lists it twice.
	 */
	public void addService(GlobalServiceDTO service) {
		services.add(service);
	}

	public Date getPropertyDate() {
		return propertyDate;
	}

	public void setTotalClaims(int totalClaims) {
		this.totalClaims = totalClaims;
	}

	public long getId() {
		return id;
	}

	public String getPolicyNumber() {
		return policyNumber;
	}

	public String getProductName() {
		return productName;
	}

	public String getCoverage() {
		return coverage;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyContact() {
		return companyContact;
	}

	public String getAgentType() {
		return agentType;
	}

	public int getTotalClaims() {
		return totalClaims;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this object's
	 * services.
	 */
	public List<GlobalServiceDTO> getServices() {
		return services;
	}
}
