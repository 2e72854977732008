/*
 * Persistent record that pairs a Lead with a LeadRecipientCampaign. It keeps when the lead is due
 * to be sent, when and to whom it was sent, a confirmation number, and a map of named float
 * modifiers. The mapping annotations sit on fields, so Hibernate fills the fields directly and
 * these setters run only when application code calls them.
 */
package net.telrenor.data.alarmleads;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import net.telrenor.data.products.Lead;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;

@Entity
public class CampaignAssignment implements DBObject {

	@Id
	@GeneratedValue
	private long id;
	
	/**
	 * No fetch type is given, so this one-to-one uses the JPA default of eager loading, unlike the
	 * lazy campaign link below.
	 */
	@OneToOne(targetEntity = Lead.class)
	private Lead lead;
	
	@OneToOne(targetEntity = LeadRecipientCampaign.class, fetch = FetchType.LAZY)
	private LeadRecipientCampaign leadRecipientCampaign;
	
	private Date sendOn;
	private Date leadSent;
	private String sentTo;
	private String confirmationNumber;
	
	/**
	 * Hibernate stores this map as a collection of elements in its own table, tied to this
	 * assignment rather than held as a separate entity.
	 */
	@CollectionOfElements
	private Map<String, Float> modifiers;

	@Override
	public long getId() {
		return id;
	}

	public Lead getLead() {
		return lead;
	}

	public void setLead(Lead lead) {
		this.lead = lead;
	}

	public LeadRecipientCampaign getLeadRecipientCampaign() {
		return leadRecipientCampaign;
	}

	public void setLeadRecipientCampaign(
			LeadRecipientCampaign leadRecipientCampaign) {
		this.leadRecipientCampaign = leadRecipientCampaign;
	}

	public Date getSendOn() {
		return sendOn;
	}

	public void setSendOn(Date sendOn) {
		this.sendOn = sendOn;
	}

	public Date getLeadSent() {
		return leadSent;
	}

	public void setLeadSent(Date leadSent) {
		this.leadSent = leadSent;
	}

	public String getSentTo() {
		return sentTo;
	}

	public void setSentTo(String sentTo) {
		this.sentTo = sentTo;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.confirmationNumber = confirmationNumber;
	}

	/**
	 * Never returns null. A missing map, including one cleared by setModifiers(null), is replaced
	 * by a new empty HashMap that stays on the object, so entries put into the returned map remain
	 * on this assignment.
	 */
	public Map<String, Float> getModifiers() {
		if(modifiers == null)
			modifiers = new HashMap<String, Float>();
		return modifiers;
	}

	public void setModifiers(Map<String, Float> modifiers) {
		this.modifiers = modifiers;
	}
}
