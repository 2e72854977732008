/*
 * Carries a property id and three text values (send-on, lead-sent and campaign name) through plain
 * getters and setters, with no logic of its own.
 */
package net.telrenor.jsf.employees.leads.beans;

import java.io.Serializable;

import javax.faces.bean.ManagedBean;

/**
 * With no scope annotation, JSF keeps this bean for a single request only.
 */
@ManagedBean
public class CampaignAssignmentBean implements Serializable{

	private static final long serialVersionUID = -5883444212778508189L;
	/**
	 * Primitive, so it reads 0 until it is set.
	 */
	private long propertyId;
	private String sendOn;
	private String leadSent;
	private String campaignName;
		
	public long getPropertyId() {
		return propertyId;
	}
	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}
	public String getSendOn() {
		return sendOn;
	}
	public void setSendOn(String sendOn) {
		this.sendOn = sendOn;
	}
	public String getLeadSent() {
		return leadSent;
	}
	public void setLeadSent(String leadSent) {
		this.leadSent = leadSent;
	}
	public String getCampaignName() {
		return campaignName;
	}
	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}
}
