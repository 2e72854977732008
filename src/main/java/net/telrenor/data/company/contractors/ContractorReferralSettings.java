/*
 * Holds a contractor referral program's settings as a JPA entity: monthly, per-click and per-quote
 * fees, feature flags, two cross-network sharing flags, a self-owned flag, and a list of bulk
 * referrals that are switched off. New instances take all three fees from
 * ContractorReferralConstants and start with both sharing flags true. The remaining booleans start
 * false. The list getter creates an empty list on first use and returns the live field.
 */
package net.telrenor.data.company.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import net.telrenor.constants.ContractorReferralConstants;
import net.rws.common.data.DBObject;

@Entity
public class ContractorReferralSettings implements DBObject, Serializable {

    private static final long serialVersionUID = 6753422657290658306L;

    @Id
    @GeneratedValue
    private long id;

    /**
     * Fees are floats, so decimal amounts such as 0.1 are held only approximately.
     */
    private float monthlyFee;
    private float perClickFee;
    private float perQuoteFee;
    private boolean newsletterAdd;
    private boolean homeBuyerRepairQuotes;
    //Whether or not they are sharing contractors with the network
    private boolean allowCrossNetworkSharing;
    //Whether or not to share their contractors with the network when this setting allows it
    private boolean allowCrossNetworkSharingShareContractors;
    
    /**
     * No constructor sets this flag, so it starts false until setSelfOwned is called.
     */
    private boolean selfOwned;

    /**
     * With no mappedBy, this side owns the join table. With no cascade, each referral in the list
     * must already be persisted on its own.
     */
    @ManyToMany(targetEntity=ContractorReferral.class)
    private List<ContractorReferral> disabledBulkContractorReferrals;

    /**
     * JPA calls this constructor before loading stored values, so stored rows keep their own fees
     * and flags; these defaults only shape newly created settings.
     */
    public ContractorReferralSettings() {
        this.setMonthlyFee(ContractorReferralConstants.DEFAULT_MONTHLY_FEE);
        this.setPerClickFee(ContractorReferralConstants.DEFAULT_CLICK_FEE);
        this.setPerQuoteFee(ContractorReferralConstants.DEFAULT_QUOTE_FEE);
        this.setAllowCrossNetworkSharing(true);
        this.setAllowCrossNetworkSharingShareContractors(true);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getMonthlyFee() {
        return monthlyFee;
    }

    public void setMonthlyFee(float monthlyFee) {
        this.monthlyFee = monthlyFee;
    }

    public float getPerClickFee() {
        return perClickFee;
    }

    public void setPerClickFee(float perClickFee) {
        this.perClickFee = perClickFee;
    }

    public float getPerQuoteFee() {
        return perQuoteFee;
    }

    public void setPerQuoteFee(float perQuoteFee) {
        this.perQuoteFee = perQuoteFee;
    }

    public boolean isNewsletterAdd() {
        return newsletterAdd;
    }

    public void setNewsletterAdd(boolean newsletterAdd) {
        this.newsletterAdd = newsletterAdd;
    }

    public boolean isHomeBuyerRepairQuotes() {
        return homeBuyerRepairQuotes;
    }

    public void setHomeBuyerRepairQuotes(boolean homeBuyerRepairQuotes) {
        this.homeBuyerRepairQuotes = homeBuyerRepairQuotes;
    }

    public boolean isAllowCrossNetworkSharing() {
        return allowCrossNetworkSharing;
    }

    public void setAllowCrossNetworkSharing(boolean allowCrossNetworkSharing) {
        this.allowCrossNetworkSharing = allowCrossNetworkSharing;
    }

    public boolean isAllowCrossNetworkSharingShareContractors() {
        return allowCrossNetworkSharingShareContractors;
    }

    public void setAllowCrossNetworkSharingShareContractors(boolean allowCrossNetworkSharingShareContractors) {
        this.allowCrossNetworkSharingShareContractors = allowCrossNetworkSharingShareContractors;
    }

    public List<ContractorReferral> getDisabledBulkContractorReferrals() {
        if (this.disabledBulkContractorReferrals == null) {
            this.disabledBulkContractorReferrals = new ArrayList<ContractorReferral>();
        }

        return disabledBulkContractorReferrals;
    }

    public void setDisabledBulkContractorReferrals(List<ContractorReferral> disabledBulkContractorReferrals) {
        this.disabledBulkContractorReferrals = disabledBulkContractorReferrals;
    }

	public boolean isSelfOwned() {
		return selfOwned;
	}

	public void setSelfOwned(boolean selfOwned) {
		this.selfOwned = selfOwned;
	}

}
