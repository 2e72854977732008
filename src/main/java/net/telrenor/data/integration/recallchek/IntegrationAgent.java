/*
 * Carries an agent's identity, contact details, logo links and concierge state as sent to
 * integrators. The scalar fields have setters and no getters, so a caller fills them one at a
 * time. The concierge services list has only a getter, and callers add to it in place.
 */
package net.telrenor.data.integration.recallchek;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent as sent to integrators in the integration XML. IntegrationResponse sets the element
 * names.
 */
public class IntegrationAgent {

	/**
	 * A string, so numeric ids have to be converted before they are set.
	 */
	private String agentId;
	private String firstName;
	private String lastName;
	private String companyName;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String phoneNumber;
	private String primaryEmail;
	private String website;
	/**
	 * Free text; no fixed set of values is enforced here.
	 */
	private String conciergeStatus;
	/**
	 * Starts empty and is never replaced, so it is never null; the getter returns this live list,
	 * and adding to it changes the agent.
	 */
	private List<String> conciergeServices = new ArrayList<String>();
	/**
	 * Links are stored as given; nothing checks their form.
	 */
	private String agentPictureLogoLink;
	private String agentCompanyLogoLink;

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setConciergeStatus(String conciergeStatus) {
		this.conciergeStatus = conciergeStatus;
	}

	public List<String> getConciergeServices() {
		return conciergeServices;
	}

	public void setAgentPictureLogoLink(String agentPictureLogoLink) {
		this.agentPictureLogoLink = agentPictureLogoLink;
	}

	public void setAgentCompanyLogoLink(String agentCompanyLogoLink) {
		this.agentCompanyLogoLink = agentCompanyLogoLink;
	}
}
