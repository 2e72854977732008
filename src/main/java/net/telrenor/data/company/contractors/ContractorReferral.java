/*
 * Persists a company's referral of a contractor, together with the referral settings and the
 * emails sent about it. Saving the referral cascades to the contractor, the settings and the email
 * events, so new ones are stored with it. The id is zero until the persistence layer assigns one,
 * and status is changed only through setStatus.
 */
package net.telrenor.data.company.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.Contractor;

/**
 * A contractor a company refers its clients to (table contractorreferral), with the company's
 * settings for it. status is "Pending" until accepted, then "Active"; dateAccepted records the
 * acceptance and dateCreated the moment of construction.
 */
@Entity
public class ContractorReferral implements Serializable {

	private static final long serialVersionUID = 3131608091879580L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	/**
	 * Cascade ALL applies every operation on the referral to the contractor, removal included, and
	 * several referrals may point at the same contractor.
	 */
	@ManyToOne(targetEntity = Contractor.class, cascade = CascadeType.ALL)
	private Contractor contractor;
	/**
	 * The settings follow the referral in the same way: persisting, merging or removing the
	 * referral does the same to them.
	 */
	@ManyToOne(targetEntity = ContractorReferralSettings.class, cascade = CascadeType.ALL)
	private ContractorReferralSettings contractorReferralSettings;
	private String status;
	private Date dateCreated = new Date();
	private Date dateAccepted;
	/**
	 * Email events are owned through cascade ALL, so they are saved and removed along with the
	 * referral.
	 */
	@OneToMany(targetEntity = EmailEvent.class, cascade = CascadeType.ALL)
	private List<EmailEvent> emailEvents;

	/**
	 * Builds an empty list on first call so callers can add events without a null check; the
	 * returned list is the field itself, so additions are saved with the referral.
	 */
	public List<EmailEvent> getEmailEvents() {
		if (emailEvents == null) {
			emailEvents = new ArrayList<EmailEvent>();
		}
		return emailEvents;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public Contractor getContractor() {
		return contractor;
	}

	public void setContractor(Contractor contractor) {
		this.contractor = contractor;
	}

	public ContractorReferralSettings getContractorReferralSettings() {
		return contractorReferralSettings;
	}

	public void setContractorReferralSettings(ContractorReferralSettings contractorReferralSettings) {
		this.contractorReferralSettings = contractorReferralSettings;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
