/*
 * Serializable holder for one agent's name, id, email addresses and two flags, used to build an
 * HTML snippet for display. Emails go in through addEmail, which lowercases each address, skips
 * duplicates and keeps the list sorted. getEmailString joins the list, and getAgentInfoString
 * wraps it with the name. getEmails creates the list on first use, so the other methods never see
 * null.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rws.common.ValidationUtility;

import org.apache.commons.lang.StringUtils;

public class GlobalAgentDTO implements Serializable {

	private static final long serialVersionUID = -8655046717772239592L;

	private String firstName;
	private String lastName;
	private List<String> emails;
	
	private Long agentId;
	private boolean hasInspections;
	private boolean hasPolicies;
	
	/**
	 * The email passed in must be non-null, because addEmail calls toLowerCase on it.
	 */
	public GlobalAgentDTO(String firstName, String lastName, String email, Long agentId) {
		setFirstName(firstName);
		setLastName(lastName);
		setAgentId(agentId);
		addEmail(email);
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

	public Long getAgentId() {
		return agentId;
	}

	public void setAgentId(Long agentId) {
		this.agentId = agentId;
	}
	
	public boolean isHasInspections() {
		return hasInspections;
	}

	public void setHasInspections(boolean hasInspections) {
		this.hasInspections = hasInspections;
	}

	public boolean isHasPolicies() {
		return hasPolicies;
	}

	public void setHasPolicies(boolean hasPolicies) {
		this.hasPolicies = hasPolicies;
	}
	
	public List<String> getEmails() {
		if (emails == null) {
			emails = new ArrayList<String>();
		}
		return emails;
	}
	
	/**
	 * Unlike addEmail, this stores the list as given, so its entries are not lowercased,
	 * deduplicated or sorted.
	 */
	public void setEmails(List<String> emails) {
		this.emails = emails;
	}
	
	public void addEmail(String email) {
		if (!getEmails().contains(email.toLowerCase())) {
			getEmails().add(email.toLowerCase());
			Collections.sort(getEmails());
		}
	}
	
	public String getEmailString() {
		return StringUtils.join(getEmails(), "; ");
	}
	
	public String getAgentInfoString() {
		String agentInfoString = "";
		if (ValidationUtility.isValidString(getFirstName()) || ValidationUtility.isValidString(getLastName())) {
			agentInfoString += "<b>Name:</b> ";
			agentInfoString += ValidationUtility.isValidString(getFirstName()) ? getFirstName() + " " : "";
			agentInfoString += ValidationUtility.isValidString(getLastName()) ? getLastName() + " " : "";
			agentInfoString += "<br/>";
		}	
		agentInfoString += "<b>Email:</b>&nbsp;&nbsp;";
		agentInfoString += getEmailString();
		return agentInfoString;
	}
	
}
