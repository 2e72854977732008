/*
 * Holds one agent row as read. The constructor sets all eight fields and only getters follow, so
 * nothing here changes a row after it is built.
 */
package net.telrenor.dto.metanagent;

import java.io.Serializable;

/**
 * A MetAnAgent row: the agent, its status and origin, and how many emails it was sent.
 */
public class AgentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String email;
	private String status;
	private String origin;
	/**
	 * A count supplied by the caller; nothing here increments it.
	 */
	private int emailsSent;

	/**
	 * Takes phoneNumber before email, the reverse of AgentUploadDTO's constructor; both are
	 * Strings, so swapping them still compiles.
	 */
	public AgentDTO(long id, String firstName, String lastName, String phoneNumber, String email, String status, String origin, int emailsSent) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.status = status;
		this.origin = origin;
		this.emailsSent = emailsSent;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getStatus() {
		return status;
	}

	public String getOrigin() {
		return origin;
	}

	public int getEmailsSent() {
		return emailsSent;
	}

	public long getId() {
		return id;
	}
}
