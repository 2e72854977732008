/*
 * Holds shared string and fee constants for contractor referrals, quote requests, delivery,
 * contractor types and newsletter ads; it has no behaviour or state beyond these static final
 * values.
 */
package net.telrenor.constants;

public class ContractorReferralConstants {

    // different statuses for contractor (active, pending, declined, disabled)
    public final static String CONTRACTOR_REFERRAL_STATUS_ACTIVE = "Active";
    /**
     * Several constants share the text "Pending", including QUOTE_REQUEST_STATUS_PENDING and
     * QUOTE_REQUEST_JOB_STATUS_PENDING, so a stored value alone cannot tell which group it came
     * from.
     */
    public final static String CONTRACTOR_REFERRAL_STATUS_PENDING = "Pending";
    public final static String CONTRACTOR_REFERRAL_STATUS_DECLINED = "Declined";
    public final static String CONTRACTOR_REFERRAL_STATUS_DISABLED = "Disabled";

    // quote request statuses
    public final static String QUOTE_REQUEST_STATUS_PENDING = "Pending";
    public final static String QUOTE_REQUEST_STATUS_CONTACTED_SCHEDULED = "Contacted - Scheduled";
    public final static String QUOTE_REQUEST_STATUS_CONTACTED_NOT_SCHEDULED = "Contacted - Not Scheduled";
    public final static String QUOTE_REQUEST_STATUS_WILL_CONTACT_SOON = "Will Contact Soon";
    public final static String QUOTE_REQUEST_STATUS_ESTIMATE_SUBMITTED = "Estimate Submitted";
    public final static String QUOTE_REQUEST_STATUS_JOB_COMPLETED = "Job Completed";
    public final static String QUOTE_REQUEST_STATUS_NO_ACTION_TAKEN = "No Action Taken";
    public final static String QUOTE_REQUEST_JOB_STATUS_PENDING = "Pending";

    public final static String QUOTE_REQUEST_REQUESTED_BY_HOME_BUYER = "Home Buyer";
    public final static String QUOTE_REQUEST_REQUESTED_BY_BUYERS_AGENT = "Buyer's Agent";
    /**
     * Unlike its neighbours, this value is in camelCase like a field or parameter name rather than
     * display text, as are the newsletter ad ids and hail storm keys.
     */
    public final static String QUOTE_REQUEST_REQUESTED_BY_PARTY = "requestedByParty";

    // fee types
    public final static Float DEFAULT_MONTHLY_FEE = 150f;
    /**
     * Fees are boxed Float objects; comparing two of them with == checks identity rather than
     * value, so use equals or unbox first.
     */
    public final static Float DEFAULT_QUOTE_FEE = 20f;
    public final static Float DEFAULT_CLICK_FEE = 5f;

    // fulfilled by options
    public final static String FULFILLED_BY_OPTION_IN_NETWORK = "In-Network";
    /**
     * Fulfilment options are display text with spaces and hyphens, so comparisons must use them
     * exactly as written, e.g. "In-Network" and not "In Network".
     */
    public final static String FULFILLED_BY_OPTION_CROSS_NETWORK_SHARING = "Cross Network Sharing";
    public final static String FULFILLED_BY_OPTION_BULK = "Bulk";

    // newsletter ad ids
    public final static String NEWSLETTER_BANNER_AD_ID = "newsletterBannerAdId";
    public final static String NEWSLETTER_SQUARE_AD_ID = "newsletterSquareAdId";

    // contractor type (ex: contractor, insurance provider, etc)
    public final static String CONTRACTOR_TYPE_CONTRACTOR = "Contractor";
    public final static String CONTRACTOR_TYPE_ALARM_PROVIDER = "Alarm Provider";
    public final static String CONTRACTOR_TYPE_INSURANCE_PROVIDER = "Insurance Provider";
    
    // delivery options
    public final static String DELIVER_BY_OPTION_EMAIL = "Email";
    public final static String DELIVER_BY_OPTION_API = "API";
    
    // hail storm details
    public final static String HAIL_STORM_DATE = "hailStormDate";
    public final static String HAIL_SIZE = "hailSize";

}
