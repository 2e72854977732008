/*
 * A mutable bean built with the default constructor and filled one setter at a time; any field not
 * set stays null.
 */
package net.telrenor.jsf.employees.leads.beans;

import java.io.Serializable;

/**
 * One row of a lead's call history: a call event, call, note or task.
 */
public class CallEventBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String campaignName;
	private String description;
	private String callDisposition;
	private String caller;
	/**
	 * Held as text that the caller has already formatted; nothing here parses or checks it as a
	 * date.
	 */
	private String eventDate;

	/**
	 * Each setter just stores its value and checks nothing, so null or blank input is kept as
	 * given.
	 */
	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCallDisposition(String callDisposition) {
		this.callDisposition = callDisposition;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public String getDescription() {
		return description;
	}

	public String getCallDisposition() {
		return callDisposition;
	}

	public String getCaller() {
		return caller;
	}
}
