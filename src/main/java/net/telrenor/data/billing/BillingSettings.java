/*
 * Stores one account's billing configuration as a Hibernate entity in the billingsettings table.
 * It holds unit prices, prepaid item counts, commission rates, durations, currency, invoice
 * credits and call-center fees, plus three maps for custom, default and prepaid pricing. The
 * no-argument constructor leaves every field at its Java default (0, false or null). The String
 * constructor fills a starter set from the DEFAULT_ constants and then calls
 * setNXTStructuralPricing, which picks one of two price tiers for the three NXT fields. Apart from
 * that method and the map getters, which create an empty HashMap on first access, each accessor
 * reads or writes one field with no checks.
 */
package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import net.telrenor.data.alarmleads.LeadProductSale;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "billingsettings")
public class BillingSettings implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -3100703695026687187L;
	
	private static Logger log = Logger.getLogger(BillingSettings.class);
	
	/**
	 * The constructor uses index 0 as the default currency, so the order of this array matters;
	 * setCurrency does not check values against it.
	 */
	public static final String[] CURRENCIES = new String[] {"USD", "CAD"};
	
	public static final String PORCH_BUNDLE_DISCOUNT = "porchBundleDiscount";
	/**
	 * Starting values copied in by the String constructor; changing one affects only objects built
	 * after the change, not rows already stored.
	 */
	public static final float DEFAULT_RECALLCHEK_PRICE = 10, DEFAULT_WARRANTY_PRICE = 14;
	public static final float DEFAULT_TERMITE_PRICE = 3, DEFAULT_SEWER_GUARD_PRICE = 6;
	public static final float DEFAULT_RADON_PRICE = 3, DEFAULT_MOLDSAFE_PRICE = 4, DEFAULT_ROOF_PROTECTION_PLAN_PRICE = 0;
	public static final float DEFAULT_TOP_PRICE = 500, DEFAULT_EXTENDED_TERMITE_PRICE = 14.97f;
	public static final float DEFAULT_DISTRIBUTOR_COMMISSION = 1, DEFAULT_TPP_SIGNUP_COMMISSION = 1;
	public static final float DEFAULT_FACEBOOK_POSTING_PRICE = 15, DEFAULT_WEBHOSTING_PRICE = 25, DEFAULT_BUY_BACK_GUARANTEE_PRICE = 5;
	/**
	 * NXT prices for a null topProgram; the _TOP variants on the next line are used when
	 * topProgram is non-null.
	 */
	public static final float DEFAULT_NXT_1_STRUCTURAL_WARRANTY = 5, DEFAULT_NXT_2_STRUCTURAL_WARRANTY = 15, DEFAULT_NXT_3_STRUCTURAL_WARRANTY = 10;
	public static final float DEFAULT_NXT_1_STRUCTURAL_WARRANTY_TOP = 0, DEFAULT_NXT_2_STRUCTURAL_WARRANTY_TOP = 10, DEFAULT_NXT_3_STRUCTURAL_WARRANTY_TOP = 5;
	public static final int DEFAULT_WARRANTY_DURATION = 90, DEFAULT_TPP_DURATION = 90, DEFAULT_SG_DURATION = 90, DEFAULT_MS_DURATION = 90;
	public static final boolean DEFAULT_ENABLE_PREPAID_CONSUMER_PORTAL = false;
	
	public static final String BREEZE_MONTHLY_COST = "breezeMonthlyCost";
	public static final String BREEZE_UNIT_COST = "breezeUnitCost";
	
	/**
	 * Assigned by Hibernate when the row is first saved; it stays 0 on a new object until then.
	 */
	@Id @GeneratedValue private long id;
	
	private boolean recallChekAllInspections, paysByCheck, mergeCommissionInvoices, addCreditsOnCommissionInvoices;
	private float recallchekPrice;
	private int inspectionsPerMonth;
	private String referredBy;

	private boolean enablePrepaidConsumerPortal;
	
	/**
	 * Prepaid counts are plain ints with no lower bound here; the String constructor sets seven of
	 * them to 1, while those without a setter call there start at 0.
	 */
	private int prepaidRecallCheks;
	private int prepaid90DayWarranties;
	private float price90Day;
	private int prepaidTermiteWarranties;
	private float priceTermiteWarranties;
	private float priceExtendedTermiteWarranties;
	private float pricePerMonthTOPMarketing;
	private float priceFacebookPosting;
	private float priceWebHosting;
	
	private int prepaidSewerGuards;
	private float priceSewerGuard;
	private float priceRadon;
	private int prepaidRadons;
	private float priceMoldSafe;
	private int prepaidMoldSafes;
	
	private float priceRoofProtectionPlan;
	private int prepaidRoofProtectionPlans;
	
	private float priceBuyBackGuarantee;
	
	/**
	 * All three are overwritten together by setNXTStructuralPricing, so a custom value set earlier
	 * is lost if that method is called again.
	 */
	private float priceNXT1StructuralWarranty, priceNXT2StructuralWarranty, priceNXT3StructuralWarranty;
	
	private boolean managed90Day;
	
	private long billedBy;
	
	private float distributorCommission, tppSignupCommission;
	private boolean thirdPartySubmissionCommissionEligible;
	
	private String currency;
	
	/**
	 * The String constructor sets all four to 90 via the DEFAULT_*_DURATION constants.
	 */
	private int tppDuration, warrantyDuration, sewerGardDuration, moldSafeDuration;
	
	private float warrantyExtraCost;
	
	/**
	 * Nullable; neither constructor sets it.
	 */
	private Date escrow;
	private float invoiceCredit, topInvoiceCredit;

	private float callCenterMonthly, callCenterPerInspection, callCenterPhoneTreeRemoval;
	private int callCenterMinimumInspections;
	
	private float callCenterMonthlyOutboundServiceFee;
	private int callCenterInspectionsIncluded;
	
	/**
	 * Stored as a Hibernate element collection keyed by LeadProductSale, with all cascade
	 * operations applied through this entity.
	 */
	@CollectionOfElements(targetElement = LeadProductSale.class)
	@Cascade(CascadeType.ALL)
	private Map<LeadProductSale, Float> customConciergePricing;
	
	/**
	 * Plain string-keyed maps persisted in their own collection tables; they are separate from the
	 * individual price and prepaid fields, so updating one does not change the other.
	 */
	@CollectionOfElements private Map<String, Float> defaultPricingMap;
	@CollectionOfElements private Map<String, Integer> prepaidItems;

	/**
	 * Needed by Hibernate to instantiate rows on load; unlike the String constructor it sets no
	 * defaults, so every price, count and duration reads 0 and currency is null.
	 */
	public BillingSettings() {
		
	}
	
	/**
	 * Builds a new account with starter values; only whether topProgram is null matters, since its
	 * text is never read. Fields not set here, such as inspectionsPerMonth, the call-center fees,
	 * invoice credits, priceFacebookPosting and priceWebHosting, stay at 0, and the maps stay null
	 * until their getters are called.
	 */
	public BillingSettings(String topProgram) {
		
		// Each of the seven prepaid counts that has a setter call here starts at one item.
		setPrepaidRecallCheks(1);
		setPrepaid90DayWarranties(1);
		setPrepaidMoldSafes(1);
		setPrepaidRoofProtectionPlans(1);
		setPrepaidSewerGuards(1);
		setPrepaidTermiteWarranties(1);
		setPrepaidRadons(1);
		setRecallChekAllInspections(false);
		// With the current constants this gives, for example, recallchekPrice 10, price90Day 14,
		// priceSewerGuard 6 and priceExtendedTermiteWarranties 14.97.
		setRecallchekPrice(DEFAULT_RECALLCHEK_PRICE);
		setPrice90Day(DEFAULT_WARRANTY_PRICE);
		setPriceSewerGuard(DEFAULT_SEWER_GUARD_PRICE);
		setPriceRadon(DEFAULT_RADON_PRICE);
		setPriceMoldSafe(DEFAULT_MOLDSAFE_PRICE);
		setPriceRoofProtectionPlan(DEFAULT_ROOF_PROTECTION_PLAN_PRICE);
		setPriceTermiteWarranties(DEFAULT_TERMITE_PRICE);
		setPriceExtendedTermiteWarranties(DEFAULT_EXTENDED_TERMITE_PRICE);
		setDistributorCommission(DEFAULT_DISTRIBUTOR_COMMISSION);
		setTppSignupCommission(DEFAULT_TPP_SIGNUP_COMMISSION);
		setManaged90Day(false);
		setEnablePrepaidConsumerPortal(DEFAULT_ENABLE_PREPAID_CONSUMER_PORTAL);
		setThirdPartySubmissionCommissionEligible(true);
		// Resolves to the first entry of CURRENCIES.
		setCurrency(CURRENCIES[0]);
		setMoldSafeDuration(DEFAULT_MS_DURATION);
		setSewerGardDuration(DEFAULT_SG_DURATION);
		setTppDuration(DEFAULT_TPP_DURATION);
		setWarrantyDuration(DEFAULT_WARRANTY_DURATION);
		setPriceBuyBackGuarantee(DEFAULT_BUY_BACK_GUARANTEE_PRICE);
		// Delegates the tier choice so the same rule can be re-applied later through the public
		// method.
		setNXTStructuralPricing(topProgram);
		setPricePerMonthTOPMarketing(DEFAULT_TOP_PRICE);
	}
	
	/**
	 * Sets the three NXT structural warranty prices from one of two tiers and can be called again
	 * at any time to reset them. For example, null gives 5, 15 and 10, while any non-null value,
	 * even an empty string, gives 0, 10 and 5.
	 */
	public void setNXTStructuralPricing(String topProgram) {
		// A null test only; the value of a non-null topProgram does not change the tier.
		if (topProgram == null) {
			setPriceNXT1StructuralWarranty(DEFAULT_NXT_1_STRUCTURAL_WARRANTY);
			setPriceNXT2StructuralWarranty(DEFAULT_NXT_2_STRUCTURAL_WARRANTY);
			setPriceNXT3StructuralWarranty(DEFAULT_NXT_3_STRUCTURAL_WARRANTY);
		} else {
			setPriceNXT1StructuralWarranty(DEFAULT_NXT_1_STRUCTURAL_WARRANTY_TOP);
			setPriceNXT2StructuralWarranty(DEFAULT_NXT_2_STRUCTURAL_WARRANTY_TOP);
			setPriceNXT3StructuralWarranty(DEFAULT_NXT_3_STRUCTURAL_WARRANTY_TOP);
		}
	}

	/**
	 * Returns 0 for an instance that has not yet been saved.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isRecallChekAllInspections() {
		return recallChekAllInspections;
	}

	public void setRecallChekAllInspections(boolean recallChekAllInspections) {
		this.recallChekAllInspections = recallChekAllInspections;
	}

	public float getRecallchekPrice() {
		return recallchekPrice;
	}

	/**
	 * No range check; any float, including a negative one, is stored as given.
	 */
	public void setRecallchekPrice(float recallchekPrice) {
		this.recallchekPrice = recallchekPrice;
	}

	public int getInspectionsPerMonth() {
		return inspectionsPerMonth;
	}

	public void setInspectionsPerMonth(int inspectionsPerMonth) {
		this.inspectionsPerMonth = inspectionsPerMonth;
	}
	
	public String getReferredBy() {
		return referredBy;
	}
	
	public void setReferredBy(String referredBy) {
		this.referredBy = referredBy;
	}

	public int getPrepaidRecallCheks() {
		return prepaidRecallCheks;
	}

	public void setPrepaidRecallCheks(int prepaidRecallCheks) {
		this.prepaidRecallCheks = prepaidRecallCheks;
	}

	public int getPrepaid90DayWarranties() {
		return prepaid90DayWarranties;
	}

	public void setPrepaid90DayWarranties(int prepaid90DayWarranties) {
		this.prepaid90DayWarranties = prepaid90DayWarranties;
	}

	public float getPrice90Day() {
		return price90Day;
	}

	public void setPrice90Day(float price90Day) {
		this.price90Day = price90Day;
	}

	public boolean isManaged90Day() {
		return managed90Day;
	}

	public void setManaged90Day(boolean managed90Day) {
		this.managed90Day = managed90Day;
	}

	/**
	 * An opaque long with no relation to other objects enforced here; 0 until set.
	 */
	public void setBilledBy(long billedBy) {
		this.billedBy = billedBy;
	}

	public long getBilledBy() {
		return billedBy;
	}

	public void setPrepaidTermiteWarranties(int prepaidTermiteWarranties) {
		this.prepaidTermiteWarranties = prepaidTermiteWarranties;
	}

	public int getPrepaidTermiteWarranties() {
		return prepaidTermiteWarranties;
	}

	public void setPriceTermiteWarranties(float priceTermiteWarranties) {
		this.priceTermiteWarranties = priceTermiteWarranties;
	}

	public float getPriceTermiteWarranties() {
		return priceTermiteWarranties;
	}

	public float getPriceExtendedTermiteWarranties() {
		return priceExtendedTermiteWarranties;
	}

	public void setPriceExtendedTermiteWarranties(
			float priceExtendedTermiteWarranties) {
		this.priceExtendedTermiteWarranties = priceExtendedTermiteWarranties;
	}

	public void setPaysByCheck(boolean paysByCheck) {
		this.paysByCheck = paysByCheck;
	}

	public boolean isPaysByCheck() {
		return paysByCheck;
	}

	public void setDistributorCommission(float distributorCommission) {
		this.distributorCommission = distributorCommission;
	}

	public float getDistributorCommission() {
		return distributorCommission;
	}

	public float getTppSignupCommission() {
		return tppSignupCommission;
	}

	public void setTppSignupCommission(float tppSignupCommission) {
		this.tppSignupCommission = tppSignupCommission;
	}

	public void setEnablePrepaidConsumerPortal(boolean enablePrepaidConsumerPortal) {
		this.enablePrepaidConsumerPortal = enablePrepaidConsumerPortal;
	}

	public boolean isEnablePrepaidConsumerPortal() {
		return enablePrepaidConsumerPortal;
	}
	
	public boolean isThirdPartySubmissionCommissionEligible() {
		return thirdPartySubmissionCommissionEligible;
	}

	public void setThirdPartySubmissionCommissionEligible(
			boolean thirdPartySubmissionCommissionEligible) {
		this.thirdPartySubmissionCommissionEligible = thirdPartySubmissionCommissionEligible;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Accepts any string, including null or codes outside CURRENCIES.
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public float getPricePerMonthTOPMarketing() {
		return pricePerMonthTOPMarketing;
	}

	public void setPricePerMonthTOPMarketing(float pricePerMonthTOPMarketing) {
		this.pricePerMonthTOPMarketing = pricePerMonthTOPMarketing;
	}

	public int getWarrantyDuration() {
		return warrantyDuration;
	}

	public void setWarrantyDuration(int warrantyDuration) {
		this.warrantyDuration = warrantyDuration;
	}

	public float getWarrantyExtraCost() {
		return warrantyExtraCost;
	}

	public void setWarrantyExtraCost(float warrantyExtraCost) {
		this.warrantyExtraCost = warrantyExtraCost;
	}

	public Date getEscrow() {
		return escrow;
	}

	/**
	 * Stores the given Date reference directly, so later changes to that Date object show through
	 * getEscrow.
	 */
	public void setEscrow(Date escrow) {
		this.escrow = escrow;
	}

	public int getPrepaidSewerGuards() {
		return prepaidSewerGuards;
	}

	public void setPrepaidSewerGuards(int prepaidSewerGuards) {
		this.prepaidSewerGuards = prepaidSewerGuards;
	}

	public float getPriceSewerGuard() {
		return priceSewerGuard;
	}

	public void setPriceSewerGuard(float priceSewerGuard) {
		this.priceSewerGuard = priceSewerGuard;
	}

	public float getInvoiceCredit() {
		return invoiceCredit;
	}

	public void setInvoiceCredit(float invoiceCredit) {
		this.invoiceCredit = invoiceCredit;
	}

	public float getPriceRadon() {
		return priceRadon;
	}

	public void setPriceRadon(float priceRadon) {
		this.priceRadon = priceRadon;
	}

	public int getPrepaidRadons() {
		return prepaidRadons;
	}

	public void setPrepaidRadons(int prepaidRadons) {
		this.prepaidRadons = prepaidRadons;
	}

	public float getPriceFacebookPosting() {
		return priceFacebookPosting;
	}

	public void setPriceFacebookPosting(float priceFacebookPosting) {
		this.priceFacebookPosting = priceFacebookPosting;
	}

	public float getPriceWebHosting() {
		return priceWebHosting;
	}

	public void setPriceWebHosting(float priceWebHosting) {
		this.priceWebHosting = priceWebHosting;
	}

	public float getPriceMoldSafe() {
		return priceMoldSafe;
	}

	public void setPriceMoldSafe(float priceMoldSafe) {
		this.priceMoldSafe = priceMoldSafe;
	}

	public int getPrepaidMoldSafes() {
		return prepaidMoldSafes;
	}

	public void setPrepaidMoldSafes(int prepaidMoldSafes) {
		this.prepaidMoldSafes = prepaidMoldSafes;
	}
	
	public float getPriceRoofProtectionPlan() {
		return priceRoofProtectionPlan;
	}

	public void setPriceRoofProtectionPlan(float priceRoofProtectionPlan) {
		this.priceRoofProtectionPlan = priceRoofProtectionPlan;
	}

	public int getPrepaidRoofProtectionPlans() {
		return prepaidRoofProtectionPlans;
	}

	public void setPrepaidRoofProtectionPlans(int prepaidRoofProtectionPlans) {
		this.prepaidRoofProtectionPlans = prepaidRoofProtectionPlans;
	}
	/**
	 * Creates and keeps an empty HashMap when the field is null, so callers can add entries
	 * without a null check; the same map object is returned on later calls.
	 */
	public Map<LeadProductSale, Float> getCustomConciergePricing() {
		if(customConciergePricing == null) {
			customConciergePricing = new HashMap<LeadProductSale, Float>();
		}
		return customConciergePricing;
	}

	/**
	 * Passing null is allowed; the next getter call then replaces it with a new empty map.
	 */
	public void setCustomConciergePricing(
			Map<LeadProductSale, Float> customConciergePricing) {
		this.customConciergePricing = customConciergePricing;
	}

	public float getPriceBuyBackGuarantee() {
		return priceBuyBackGuarantee;
	}

	public void setPriceBuyBackGuarantee(float priceBuyBackGuarantee) {
		this.priceBuyBackGuarantee = priceBuyBackGuarantee;
	}

	public float getCallCenterMonthly() {
		return callCenterMonthly;
	}

	public void setCallCenterMonthly(float callCenterMonthly) {
		this.callCenterMonthly = callCenterMonthly;
	}

	public float getCallCenterPerInspection() {
		return callCenterPerInspection;
	}

	public void setCallCenterPerInspection(float callCenterPerInspection) {
		this.callCenterPerInspection = callCenterPerInspection;
	}

	public int getTppDuration() {
		return tppDuration;
	}

	public void setTppDuration(int tppDuration) {
		this.tppDuration = tppDuration;
	}

	public boolean isMergeCommissionInvoices() {
		return mergeCommissionInvoices;
	}

	public void setMergeCommissionInvoices(boolean mergeCommissionInvoices) {
		this.mergeCommissionInvoices = mergeCommissionInvoices;
	}

	public int getCallCenterMinimumInspections() {
		return callCenterMinimumInspections;
	}

	public void setCallCenterMinimumInspections(int callCenterMinimumInspections) {
		this.callCenterMinimumInspections = callCenterMinimumInspections;
	}

	public float getTopInvoiceCredit() {
		return topInvoiceCredit;
	}

	public void setTopInvoiceCredit(float topInvoiceCredit) {
		this.topInvoiceCredit = topInvoiceCredit;
	}

	public boolean isAddCreditsOnCommissionInvoices() {
		return addCreditsOnCommissionInvoices;
	}

	public void setAddCreditsOnCommissionInvoices(
			boolean addCreditsOnCommissionInvoices) {
		this.addCreditsOnCommissionInvoices = addCreditsOnCommissionInvoices;
	}

	public float getPriceNXT1StructuralWarranty() {
		return priceNXT1StructuralWarranty;
	}

	public void setPriceNXT1StructuralWarranty(float priceNXT1StructuralWarranty) {
		this.priceNXT1StructuralWarranty = priceNXT1StructuralWarranty;
	}

	public float getPriceNXT2StructuralWarranty() {
		return priceNXT2StructuralWarranty;
	}

	public void setPriceNXT2StructuralWarranty(float priceNXT2StructuralWarranty) {
		this.priceNXT2StructuralWarranty = priceNXT2StructuralWarranty;
	}

	public float getCallCenterPhoneTreeRemoval() {
		return callCenterPhoneTreeRemoval;
	}

	public void setCallCenterPhoneTreeRemoval(float callCenterPhoneTreeRemoval) {
		this.callCenterPhoneTreeRemoval = callCenterPhoneTreeRemoval;
	}

	/**
	 * Same lazy creation as getCustomConciergePricing; entries added to the returned map change
	 * this entity's state directly.
	 */
	public Map<String, Float> getDefaultPricingMap() {
		if(defaultPricingMap == null) {
			defaultPricingMap = new HashMap<String, Float>();
		}
		return defaultPricingMap;
	}

	public void setDefaultPricingMap(Map<String, Float> defaultPricingMap) {
		this.defaultPricingMap = defaultPricingMap;
	}

	/**
	 * Lazily created like the other maps; its counts are independent of the individual prepaid int
	 * fields.
	 */
	public Map<String, Integer> getPrepaidItems() {
		if(prepaidItems == null) {
			prepaidItems = new HashMap<String, Integer>();
		}
		return prepaidItems;
	}

	public void setPrepaidItems(Map<String, Integer> prepaidItems) {
		this.prepaidItems = prepaidItems;
	}

	public float getPriceNXT3StructuralWarranty() {
		return priceNXT3StructuralWarranty;
	}

	public void setPriceNXT3StructuralWarranty(float priceNXT3StructuralWarranty) {
		this.priceNXT3StructuralWarranty = priceNXT3StructuralWarranty;
	}

	public float getCallCenterMonthlyOutboundServiceFee() {
		return callCenterMonthlyOutboundServiceFee;
	}

	public void setCallCenterMonthlyOutboundServiceFee(
			float callCenterMonthlyOutboundServiceFee) {
		this.callCenterMonthlyOutboundServiceFee = callCenterMonthlyOutboundServiceFee;
	}

	/**
	 * Defaults to 0; neither constructor sets any call-center field.
	 */
	public int getCallCenterInspectionsIncluded() {
		return callCenterInspectionsIncluded;
	}

	public void setCallCenterInspectionsIncluded(int callCenterInspectionsIncluded) {
		this.callCenterInspectionsIncluded = callCenterInspectionsIncluded;
	}

	public int getSewerGardDuration() {
		return sewerGardDuration;
	}

	/**
	 * Set to 90 by the String constructor; the getter and setter follow the field's spelling.
	 */
	public void setSewerGardDuration(int sewerGardDuration) {
		this.sewerGardDuration = sewerGardDuration;
	}

	public int getMoldSafeDuration() {
		return moldSafeDuration;
	}

	/**
	 * Set to 90 by the String constructor and 0 by the no-argument one.
	 */
	public void setMoldSafeDuration(int moldSafeDuration) {
		this.moldSafeDuration = moldSafeDuration;
	}
	
	
}
