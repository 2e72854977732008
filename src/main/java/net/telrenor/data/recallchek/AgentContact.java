/*
 * JPA entity for one client contact of an agent. It is linked to its property by a bare id rather
 * than a mapped relation, and carries a name, email, street and city plus two marketing flags.
 * Every field has a getter, and every field except doNotSolicit has a setter, so through this
 * class doNotSolicit can only be read.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A client of an agent, from a property the agent was on; marketTo and doNotSolicit decide
 * whether the client gets the agent's marketing.
 */
@Entity
public class AgentContact implements Serializable {

	private static final long serialVersionUID = 2682255248497561897L;

	@Id @GeneratedValue
	private long id;
	/**
	 * A plain long, not a relation: nothing here checks that the property exists, and 0 means no
	 * property was set.
	 */
	private long propertyId;
	private String firstName;
	private String lastName;
	private String email;
	private String street;
	private String city;
	/**
	 * Both flags are false on a new contact.
	 */
	private boolean marketTo;
	private boolean doNotSolicit;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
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

	public boolean isMarketTo() {
		return marketTo;
	}

	public void setMarketTo(boolean marketTo) {
		this.marketTo = marketTo;
	}

	/**
	 * The only accessor of doNotSolicit, so its value comes from the stored row or stays false.
	 */
	public boolean isDoNotSolicit() {
		return doNotSolicit;
	}
}
