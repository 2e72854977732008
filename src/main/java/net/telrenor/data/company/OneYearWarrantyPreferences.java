/*
 * Persists a company's warranty-offer preferences: whether and to whom one-year and structural
 * warranties are offered, email delays and signature, add-on coverage text, brochure files,
 * commission flags and a bonus. The @Style and @GenericConfig annotations describe how a generic
 * form renders and validates each field. The constructors seed the default offer, message,
 * structural email delay and commission flag. Class-level string constants supply the select
 * options, plus a set of preference key names with boxed default values.
 */
package net.telrenor.data.company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.telrenor.data.RecallsFTPFile;
import net.rws.common.FormatUtility;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.html.Input;

import org.hibernate.annotations.CollectionOfElements;

@Entity
public class OneYearWarrantyPreferences implements DBObject, Serializable {
	/**
	 * Recipient and role labels; several are reused as select options for warrantyOfferMessage,
	 * offerTo and offerNxtStructuralWarrantyTo.
	 */
	public static final String CLIENT = "Client";
	public static final String BUYERS_AGENT = "Buyer's Agent";
	public static final String SELLERS_AGENT = "Seller's Agent";
	public static final String INSPECTOR = "Inspector";
	public static final String MORTGAGE_BROKER = "Mortgage Broker";
	public static final String INSURANCE_AGENT = "Insurance Agent";
	public static final String SERVICE_REPAIR_TECHNICIAN = "Service/Repair Technician";
	public static final String NONBRANDED = "Non-Branded";
	/**
	 * These are key names rather than labels, and no field of this class reads them.
	 */
	public static final String DEALER_COMMISSION_OVERRIDE = "dealerCommissionOverride";
	public static final String RIA_MARKETING_CAMPAIGN_ENABLED = "riaMarketingCampaignEnabled";
	public static final String RIA_MARKETING_CAMPAIGN_DEALER_COMMISSION = "riaMarketingCampaignDealerCommission";
	public static final String RIA_MARKETING_CAMPAIGN_RIA_COMMISSION = "riaMarketingCampaignRIACommission";
	public static final String RIA_MARKETING_CAMPAIGN_COMMISSIONS_REMAINING = "riaMarketingCampaignCommissionsRemaining";
	/**
	 * Lists the four campaign keys in one array; the default constants below are named for three
	 * of them.
	 */
	public static final String[] RIA_MARKETING_PREFS = new String[] {RIA_MARKETING_CAMPAIGN_ENABLED, RIA_MARKETING_CAMPAIGN_DEALER_COMMISSION, RIA_MARKETING_CAMPAIGN_RIA_COMMISSION, RIA_MARKETING_CAMPAIGN_COMMISSIONS_REMAINING};
	
	/**
	 * Boxed Float and Integer rather than primitives, matched to the campaign keys by name: dealer
	 * commission, RIA commission and commissions remaining.
	 */
	public static final Float RIA_MARKETING_CAMPAIGN_DEFAULT_DEALER_COMMISSION = 5f;
	public static final Float RIA_MARKETING_CAMPAIGN_DEFAULT_RIA_COMMISSION = 4f;
	public static final Integer RIA_MARKETING_CAMPAIGN_DEFAULT_COMMISSIONS_REMAINING = 100;
	
	private static final long serialVersionUID = -3795860666802300312L;

	@Id @GeneratedValue
	private long id;
	
	private boolean offer1YearWarranty;
	private boolean warrantyDealer;
	/**
	 * The constructor sets the first option, "12 Months"; required=false lets the form leave it
	 * blank.
	 */
	@Style(htmlType="select", options={"12 Months", "14 Months", "16 Months", "18 Months"}) @GenericConfig(required=false)
	private String warrantyOffer;
	/**
	 * The options are role constants from above; the constructor defaults it to INSPECTOR.
	 */
	@Style(htmlType="select", options={INSPECTOR, INSURANCE_AGENT, MORTGAGE_BROKER, NONBRANDED, SERVICE_REPAIR_TECHNICIAN})
	private String warrantyOfferMessage;
	/**
	 * No constructor sets it, so it stays null until a value is chosen.
	 */
	@Style(htmlType="select", options={"Submitted", "Submitted - Soft"}, width="100")
	private String defaultAppStatus;
	private boolean hideLogo;
	private boolean showPricingTable;
	private boolean showGoGreen;
	
	/**
	 * The constructors leave this at 0, unlike the structural warranty delay, which starts at 10.
	 */
	@Style(width="5")
	private int offerEmailDelay;
	
	@Style(width="27") @GenericConfig(required=false)
	private String inspectionOrderLink;

	/**
	 * Validated as a phone number in the form and stored through the stripping setter below.
	 */
	@Style(width="27") @GenericConfig(required=false, validation=Input.Validation.PHONE)
	private String orderPhoneNumber;
	
	@Style(width="27") @GenericConfig(required=false, validation=Input.Validation.EMAIL)
	private String notificationEmail;
	
	/**
	 * The column is widened to 500 characters; the Style width and height size the form's text
	 * box.
	 */
	@Column(length=500) @Style(width="170", height="25") @GenericConfig(required=false)
	private String emailSignature;
	
	/**
	 * Transient, so an upload placed here is never stored; only customBrochureFTPFile, which
	 * cascades all operations, persists with the entity.
	 */
	@Transient @GenericConfig(validation=Input.Validation.PDF_FILE, required=false)
	private ImageWrapper customBrochureFile;
	/**
	 * The empty editableRoles list keeps it out of reach of form edits.
	 */
	@OneToOne(targetEntity=RecallsFTPFile.class, cascade=CascadeType.ALL) @GenericConfig(editableRoles={})
	private RecallsFTPFile customBrochureFTPFile;
	
	/**
	 * The three coverage fields share the same 500-character column and optional status.
	 */
	@Column(length=500)@Style(height="25", width="170") @GenericConfig(required=false)
	private String includedAddOnCoverages;
	@Column(length=500) @Style(height="25", width="170") @GenericConfig(required=false)
	private String excludedAddOnCoverages;
	@Column(length=500)@Style(height="25", width="170") @GenericConfig(required=false)
	private String selectedAddOnCoverages;

	/**
	 * Fetched eagerly with the preferences; "Escrow Agent" is the one option without a constant.
	 */
	@CollectionOfElements(targetElement=String.class, fetch=FetchType.EAGER)
	@Style(width="1", htmlType="booleanList", options={CLIENT, BUYERS_AGENT, SELLERS_AGENT, "Escrow Agent"})
	private List<String> offerTo;

	private boolean competitorRenewalCampaign;
	
	/**
	 * Hidden from every role in the generic form and not cascaded, so the group is saved on its
	 * own.
	 */
	@OneToOne(targetEntity=BillableGroup.class) @GenericConfig(editableRoles={}, viewableRoles={})
	private BillableGroup company;
	
	private boolean offerNxtStructuralWarranty;
	@Style(width="5")
	private int nxtStructuralWarrantyOfferEmailDelay;
	/**
	 * Uses the default fetch rather than eager like offerTo, so Hibernate loads it lazily and it
	 * must be read while the session is open.
	 */
	@CollectionOfElements(targetElement=String.class) @Style(width="2", htmlType="booleanList", options={CLIENT, BUYERS_AGENT})
	private List<String> offerNxtStructuralWarrantyTo;
	
	/**
	 * The upper-case name is kept as it stands; its accessors are isRESPACommissions and
	 * setRESPACommissions, and the constructor turns it on.
	 */
	private boolean RESPACommissions;
	private boolean lockAgentDealerAssignment;
	
	@Style(width="5")
	private float commissionBonus;
	
	/**
	 * Seeds the defaults: a 12-month offer, the INSPECTOR message, a structural offer email delay
	 * of 10, RESPA commissions on and the pricing table off.
	 */
	public OneYearWarrantyPreferences() {
		setWarrantyOffer("12 Months");
		setWarrantyOfferMessage(INSPECTOR);
		setNxtStructuralWarrantyOfferEmailDelay(10);
		setRESPACommissions(true);
		setShowPricingTable(false);
	}
	
	/**
	 * Calls this() first so the defaults apply before the company is attached.
	 */
	public OneYearWarrantyPreferences(BillableGroup company) {
		this();
		setCompany(company);
	}

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isOffer1YearWarranty() {
		return offer1YearWarranty;
	}

	public void setOffer1YearWarranty(boolean offer1YearWarranty) {
		this.offer1YearWarranty = offer1YearWarranty;
	}

	public String getWarrantyOffer() {
		return warrantyOffer;
	}

	public void setWarrantyOffer(String warrantyOffer) {
		this.warrantyOffer = warrantyOffer;
	}

	/**
	 * Lazily creates an empty list, so the getter never returns null and additions stay on this
	 * entity.
	 */
	public List<String> getOfferTo() {
		if (offerTo == null) {
			offerTo = new ArrayList<String>();
		}
		return offerTo;
	}

	public void setOfferTo(List<String> offerTo) {
		this.offerTo = offerTo;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public int getOfferEmailDelay() {
		return offerEmailDelay;
	}

	public void setOfferEmailDelay(int offerEmailDelay) {
		this.offerEmailDelay = offerEmailDelay;
	}

	public String getWarrantyOfferMessage() {
		return warrantyOfferMessage;
	}

	public void setWarrantyOfferMessage(String warrantyOfferMessage) {
		this.warrantyOfferMessage = warrantyOfferMessage;
	}

	public boolean isWarrantyDealer() {
		return warrantyDealer;
	}

	public void setWarrantyDealer(boolean warrantyDealer) {
		this.warrantyDealer = warrantyDealer;
	}

	public String getInspectionOrderLink() {
		return inspectionOrderLink;
	}

	public void setInspectionOrderLink(String inspectionOrderLink) {
		this.inspectionOrderLink = inspectionOrderLink;
	}

	public String getIncludedAddOnCoverages() {
		return includedAddOnCoverages;
	}

	public void setIncludedAddOnCoverages(String includedAddOnCoverages) {
		this.includedAddOnCoverages = includedAddOnCoverages;
	}

	public String getExcludedAddOnCoverages() {
		return excludedAddOnCoverages;
	}

	public void setExcludedAddOnCoverages(String excludedAddOnCoverages) {
		this.excludedAddOnCoverages = excludedAddOnCoverages;
	}

	public String getNotificationEmail() {
		return notificationEmail;
	}

	public void setNotificationEmail(String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}

	public String getSelectedAddOnCoverages() {
		return selectedAddOnCoverages;
	}

	public void setSelectedAddOnCoverages(String selectedAddOnCoverages) {
		this.selectedAddOnCoverages = selectedAddOnCoverages;
	}

	public boolean isHideLogo() {
		return hideLogo;
	}

	public void setHideLogo(boolean hideLogo) {
		this.hideLogo = hideLogo;
	}

	public ImageWrapper getCustomBrochureFile() {
		return customBrochureFile;
	}

	public void setCustomBrochureFile(ImageWrapper customBrochureFile) {
		this.customBrochureFile = customBrochureFile;
	}

	public RecallsFTPFile getCustomBrochureFTPFile() {
		return customBrochureFTPFile;
	}

	public void setCustomBrochureFTPFile(RecallsFTPFile customBrochureFTPFile) {
		this.customBrochureFTPFile = customBrochureFTPFile;
	}

	public boolean isOfferNxtStructuralWarranty() {
		return offerNxtStructuralWarranty;
	}

	public void setOfferNxtStructuralWarranty(boolean offerNxtStructuralWarranty) {
		this.offerNxtStructuralWarranty = offerNxtStructuralWarranty;
	}

	/**
	 * Same lazy empty-list creation as getOfferTo.
	 */
	public List<String> getOfferNxtStructuralWarrantyTo() {
		if (offerNxtStructuralWarrantyTo == null) {
			offerNxtStructuralWarrantyTo = new ArrayList<String>();
		}
		return offerNxtStructuralWarrantyTo;
	}

	public void setOfferNxtStructuralWarrantyTo(List<String> offerNxtStructuralWarrantyTo) {
		this.offerNxtStructuralWarrantyTo = offerNxtStructuralWarrantyTo;
	}

	public int getNxtStructuralWarrantyOfferEmailDelay() {
		return nxtStructuralWarrantyOfferEmailDelay;
	}

	public void setNxtStructuralWarrantyOfferEmailDelay(
			int nxtStructuralWarrantyOfferEmailDelay) {
		this.nxtStructuralWarrantyOfferEmailDelay = nxtStructuralWarrantyOfferEmailDelay;
	}

	public String getEmailSignature() {
		return emailSignature;
	}

	public void setEmailSignature(String emailSignature) {
		this.emailSignature = emailSignature;
	}

	public String getDefaultAppStatus() {
		return defaultAppStatus;
	}

	public void setDefaultAppStatus(String defaultAppStatus) {
		this.defaultAppStatus = defaultAppStatus;
	}

	public boolean isRESPACommissions() {
		return RESPACommissions;
	}

	/**
	 * The parameter name differs from the field only by case, so no this. qualifier is needed.
	 */
	public void setRESPACommissions(boolean rESPACommissions) {
		RESPACommissions = rESPACommissions;
	}

	public boolean isCompetitorRenewalCampaign() {
		return competitorRenewalCampaign;
	}

	public void setCompetitorRenewalCampaign(boolean competitorRenewalCampaign) {
		this.competitorRenewalCampaign = competitorRenewalCampaign;
	}

	public float getCommissionBonus() {
		return commissionBonus;
	}

	public void setCommissionBonus(float commissionBonus) {
		this.commissionBonus = commissionBonus;
	}

	public String getOrderPhoneNumber() {
		return orderPhoneNumber;
	}

	/**
	 * Stores the result of FormatUtility.stripPhoneNumber, so getOrderPhoneNumber may not return
	 * the exact string passed in.
	 */
	public void setOrderPhoneNumber(String orderPhoneNumber) {
		this.orderPhoneNumber = FormatUtility.stripPhoneNumber(orderPhoneNumber);
	}

	public boolean isLockAgentDealerAssignment() {
		return lockAgentDealerAssignment;
	}

	public void setLockAgentDealerAssignment(boolean lockAgentDealerAssignment) {
		this.lockAgentDealerAssignment = lockAgentDealerAssignment;
	}

	public boolean isShowPricingTable() {
		return showPricingTable;
	}

	public void setShowPricingTable(boolean showPricingTable) {
		this.showPricingTable = showPricingTable;
	}

	public boolean isShowGoGreen() {
		return showGoGreen;
	}

	public void setShowGoGreen(boolean showGoGreen) {
		this.showGoGreen = showGoGreen;
	}

}
