/*
 * Read-only row for the agency grid: the constructor sets every field, including the agent count,
 * and only getters follow, so a row does not change after it is built.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;

/**
 * One agency row of the agency grid, with its number of agents.
 */
public class AgencyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String companyName;
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zipCode;
	private String phoneNumber;
	/**
	 * A plain int given by the caller; the class does not count agents itself.
	 */
	private int numAgents;

	/**
	 * Arguments are stored in the order given, so callers that build rows from query results must
	 * pass them in exactly this order.
	 */
	public AgencyDTO(long id, String companyName, String address, String address2, String city, String state, String zipCode, String phoneNumber, int numAgents) {
		this.id = id;
		this.companyName = companyName;
		this.address = address;
		this.address2 = address2;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode;
		this.phoneNumber = phoneNumber;
		this.numAgents = numAgents;
	}

	public long getId() {
		return id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress2() {
		return address2;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public int getNumAgents() {
		return numAgents;
	}
}
