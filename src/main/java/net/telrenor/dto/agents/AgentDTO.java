/*
 * Read-only agent row filled by LazyAgent.load, which passes its projected columns in constructor
 * order; only getters follow.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;

/**
 * One agent row of the agent grid (see LazyAgent).
 */
public class AgentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String firstName;
	private String lastName;
	private String primaryEmail;
	private String phoneNumber;
	private String agencyName;
	/**
	 * LazyAgent passes Boolean.TRUE.equals of the column, so a null active value arrives here as
	 * false.
	 */
	private boolean active;

	/**
	 * Parameter order matches LazyAgent's projections: id, first name, last name, email, phone,
	 * agency name, active.
	 */
	public AgentDTO(long id, String firstName, String lastName, String primaryEmail, String phoneNumber, String agencyName, boolean active) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.primaryEmail = primaryEmail;
		this.phoneNumber = phoneNumber;
		this.agencyName = agencyName;
		this.active = active;
	}

	public long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getAgencyName() {
		return agencyName;
	}

	public boolean isActive() {
		return active;
	}
}
