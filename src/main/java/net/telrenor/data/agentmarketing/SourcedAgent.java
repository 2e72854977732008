/*
 * Holds an outside agent's name, contact details and location as a plain, non-persisted object,
 * filled entirely through setters.
 */
package net.telrenor.data.agentmarketing;

/**
 * An agent found through an outside source, before it is imported as a MetAnAgent.
 */
public class SourcedAgent {

	/**
	 * Boxed Long, so getId returns null until setId is called. setId takes a primitive, so once
	 * set, the id cannot go back to null.
	 */
	private Long id;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;
	private String city;
	private String state;

	/**
	 * Autoboxes the primitive into the Long field.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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
}
