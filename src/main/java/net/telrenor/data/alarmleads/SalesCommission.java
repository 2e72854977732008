package net.telrenor.data.alarmleads;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One commission tier: amount per sale when the sales count lies within salesFrom..salesTo; a
 * null bound is open-ended. leadRecipientCampaignId tells which campaign an invoice's copy
 * belongs to.
 */
@Entity
public class SalesCommission implements Serializable {

	private static final long serialVersionUID = 2967411357536851106L;

	@Id @GeneratedValue
	private long id;
	private Long leadRecipientCampaignId;
	private Float amount;
	private Integer salesFrom;
	private Integer salesTo;

	public SalesCommission() {
	}

	/**
	 * An unsaved copy of the tier with the same campaign.
	 */
	public SalesCommission(SalesCommission salesCommission) {
		this(salesCommission.getLeadRecipientCampaignId(), salesCommission);
	}

	/**
	 * An unsaved copy of the tier for the given campaign.
	 */
	public SalesCommission(Long leadRecipientCampaignId, SalesCommission salesCommission) {
		this.leadRecipientCampaignId = leadRecipientCampaignId;
		this.amount = salesCommission.getAmount();
		this.salesFrom = salesCommission.getSalesFrom();
		this.salesTo = salesCommission.getSalesTo();
	}

	public long getId() {
		return id;
	}

	public Long getLeadRecipientCampaignId() {
		return leadRecipientCampaignId;
	}

	public Float getAmount() {
		return amount;
	}

	public void setAmount(Float amount) {
		this.amount = amount;
	}

	public Integer getSalesFrom() {
		return salesFrom;
	}

	public void setSalesFrom(Integer salesFrom) {
		this.salesFrom = salesFrom;
	}

	public Integer getSalesTo() {
		return salesTo;
	}

	public void setSalesTo(Integer salesTo) {
		this.salesTo = salesTo;
	}
}
