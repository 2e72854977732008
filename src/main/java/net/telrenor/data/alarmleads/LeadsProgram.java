/*
 * Stores one leads program as a JPA entity: its names, on/off flags, monthly cost limits and fees,
 * contact email settings, an eagerly loaded map of numbered tiers and a lazily loaded list of
 * availability areas. The public string constants hold name keys that other code can use to refer
 * to these settings. The tier map and the availability list are created empty on first access, so
 * callers can add to them without null checks. Tier helpers count products across all tiers, find
 * the highest tier number and clamp a requested tier to it. The initial contact email template is
 * filled in by replacing placeholders with values from a property, its company and the caller.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import net.telrenor.data.ResidentialProperty;
import net.rws.common.data.HibernateString;

@Entity
@Table(name = "leadsprogram")
public class LeadsProgram implements Serializable {

	private static final long serialVersionUID = 3218192720183076134L;

	public static final String MAIN_COMPANY = "mainCompany";
	public static final String DISPLAY_NAME = "displayName";
	public static final String PROGRAM_NAME = "programName";
	public static final String ACTIVE = "active";
	public static final String REQUIRES_PHONE = "requiresPhoneNumber";
	public static final String DESCRIPTION = "description";
	public static final String AVAILABLE_AREAS_BY_ZIPCODE = "availableAreadsByZipcode";
	public static final String TIERS = "tiers";
	public static final String INTERNAL_ALARM_SALES = "internalAlarmSales";
	public static final String EXTERNAL_ALARM_SALES = "externalAlarmSales";
	public static final String CUSTOM_DELIVERY = "customDelivery";
	public static final String COST_TO_COMPANY = "costToCompany";
	
	public static final String WHEN_TO_CALL = "whenToCall";
	public static final String EMAIL_DAYS_PRIOR = "emailDaysPrior";
	public static final String INITIAL_CONTACT_EMAIL_SUBJECT = "initialContactEmailSubject";
	public static final String INITIAL_CONTACT_EMAIL = "initialContactEmail";
	public static final String AVAILABILITY_AREAS = "availabilityArea";
	
	public static final String MINIMUM_SUBMISSIONS = "minimumSubmissions";
	public static final String MAXIMUM_MONTHLY_COST = "maximumMonthlyCost";
	public static final String MINIMUM_MONTHLY_COST = "minimumMonthlyCost";
	public static final String DEDUCTION_PER_LEAD = "deductionPerLead";
	public static final String THIRD_PARTY_ID = "thirdPartyId";
	public static final String THIRD_PARTY_FEE = "thirdPartyFee";
	public static final String BILL_LEAD_RECIPIENT = "billLeadRecipientId";
	public static final String INSPECTION_FEE = "inspectionFee";
	
	public static final String SPECIAL_INSTRUCTIONS = "specialInstructions";

	/**
	 * The persistence provider assigns the key on insert; a new instance holds 0 until it is
	 * saved.
	 */
	@Id
	@GeneratedValue
	private long id;

	private String mainCompany;

	private String displayName;
	private String programName;

	private boolean active;

	private boolean requiresPhoneNumber;

	@Column(length = 1500)
	private String description;

	/**
	 * Tiers are keyed by tier number and loaded together with the program; CascadeType.ALL makes
	 * saving, merging or removing the program do the same to its Tier rows.
	 */
	@OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, targetEntity = Tier.class)
	private Map<Integer, Tier> tiers;

	private String leadRecipients;

	private boolean internalAlarmSales;
	private boolean externalAlarmSales;
	private boolean customDelivery;

	private float costToCompany;

	private int whenToCall;
	private int emailDaysPrior;

	/**
	 * Subject line kept beside initialContactEmail; unlike the body, it gets no placeholder
	 * substitution in this class.
	 */
	private String subject;
	/**
	 * The 2000-character column limits the stored template. The filled-in text from the
	 * three-argument getter is built on each call and never stored.
	 */
	@Column(length = 2000)
	private String initialContactEmail;

	/**
	 * Loaded lazily, so for a program read from the database this list is fetched on first use and
	 * needs an open persistence session at that point. Cascade ALL ties the stored strings to the
	 * program's lifecycle.
	 */
	@OneToMany(fetch = FetchType.LAZY, targetEntity = HibernateString.class, cascade = { CascadeType.ALL })
	private List<HibernateString> availabilityArea;

	/**
	 * Counts and money amounts are primitives, so unset values read as 0 rather than null, and
	 * float amounts carry binary rounding.
	 */
	private int minimumSubmissions;
	private float maximumMonthlyCost;
	private float minimumMonthlyCost;
	private float deductionPerLead;

	private long thirdPartyId;
	private float thirdPartyMonthlyFee;
	
	private long billLeadRecipientId;
	
	private float inspectionFee;
	
	@Column(length = 1500)
	private String specialInstructions;

	/**
	 * New programs start active and requiring a phone number; every other flag starts false,
	 * numbers start at 0 and strings at null.
	 */
	public LeadsProgram() {
		setActive(true);
		setRequiresPhoneNumber(true);
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Creates an empty HashMap on first call, including after setTiers(null), so callers never get
	 * null. The same map instance is returned each time, so changes made through it change the
	 * program's tiers.
	 */
	public Map<Integer, Tier> getTiers() {
		if (tiers == null) {
			tiers = new HashMap<Integer, Tier>();
		}
		return tiers;
	}

	public void setTiers(Map<Integer, Tier> tiers) {
		this.tiers = tiers;
	}

	/**
	 * Empties each tier's product collection before removing the tiers, so products are detached
	 * from their tiers as well as tiers from the program. It goes through getTiers(), so a null
	 * map becomes an empty one and the loop does nothing.
	 */
	public void clearTiers() {
		for (Entry<Integer, Tier> entry : getTiers().entrySet()) {
			Tier tier = entry.getValue();
			tier.getProducts().clear();
		}
		getTiers().clear();
	}

	public String getLeadRecipients() {
		return leadRecipients;
	}

	public void setLeadRecipients(String leadRecipients) {
		this.leadRecipients = leadRecipients;
	}

	public boolean isInternalAlarmSales() {
		return internalAlarmSales;
	}

	public void setInternalAlarmSales(boolean internalAlarmSales) {
		this.internalAlarmSales = internalAlarmSales;
	}

	public boolean isCustomDelivery() {
		return customDelivery;
	}

	public void setCustomDelivery(boolean customDelivery) {
		this.customDelivery = customDelivery;
	}

	/**
	 * Null-tolerant helper: a null program yields an empty string, otherwise the program's name,
	 * which may itself be null.
	 */
	public static String getLeadsProgramName(LeadsProgram leadsProgram) {
		if (leadsProgram == null) {
			return "";
		}
		return leadsProgram.getProgramName();
	}

	public String getMainCompany() {
		return mainCompany;
	}

	public void setMainCompany(String mainCompany) {
		this.mainCompany = mainCompany;
	}

	public float getCostToCompany() {
		return costToCompany;
	}

	public void setCostToCompany(float costToCompany) {
		this.costToCompany = costToCompany;
	}

	/**
	 * Sums the sizes of every tier's product collection, and gives 0 when there are no tiers.
	 * Tiers 1 and 2 holding 3 and 4 products give 7.
	 */
	public int getNumberOfProductsInTiers() {
		int numProducts = 0;
		for (Entry<Integer, Tier> entry : getTiers().entrySet()) {
			Tier tier = entry.getValue();
			numProducts += tier.getProducts().size();
		}
		return numProducts;
	}

	/**
	 * Clamps a requested tier number down to the highest tier number present and returns the tier
	 * for that key. With tiers 1, 2 and 3, a request for 5 returns tier 3 and a request for 2
	 * returns tier 2. Numbers below the highest are not adjusted, so an absent key such as 0
	 * returns null, as does any request when there are no tiers.
	 */
	public Tier getMaxTier(int tier) {
		int adjustedTier = tier;
		if (tier > getMaxTier()) {
			adjustedTier = getMaxTier();
		}
		return getTiers().get(adjustedTier);
	}

	/**
	 * Scans the keys for the largest, starting from 0. An empty map, or one with only negative
	 * keys, therefore returns 0.
	 */
	public int getMaxTier() {
		int maxTier = 0;
		for (Entry<Integer, Tier> entry : getTiers().entrySet()) {
			if (maxTier < entry.getKey()) {
				maxTier = entry.getKey();
			}
		}
		return maxTier;
	}

	public int getWhenToCall() {
		return whenToCall;
	}

	public void setWhenToCall(int whenToCall) {
		this.whenToCall = whenToCall;
	}

	public int getEmailDaysPrior() {
		return emailDaysPrior;
	}

	public void setEmailDaysPrior(int emailDaysPrior) {
		this.emailDaysPrior = emailDaysPrior;
	}

	public String getInitialContactEmail() {
		return initialContactEmail;
	}

	public void setInitialContactEmail(String initialContactEmail) {
		this.initialContactEmail = initialContactEmail;
	}

	public List<HibernateString> getAvailabilityArea() {
		if (availabilityArea == null){
			availabilityArea = new ArrayList<HibernateString>();
		}
		return availabilityArea;
	}

	public void setAvailabilityArea(List<HibernateString> availabilityArea) {
		this.availabilityArea = availabilityArea;
	}

	/**
	 * Fills the stored template with plain text replacement, not regular expressions, and replaces
	 * every occurrence of each placeholder. $COMPANY_FOOTER must be replaced before $COMPANY; in
	 * the other order, the $COMPANY inside $COMPANY_FOOTER would become the company name followed
	 * by _FOOTER. The replacements run in sequence, so a footer that contains $EMAIL or
	 * $BUYER_NAME also gets those placeholders filled. The template, footer, email and company
	 * name must be non-null, because String.replace throws NullPointerException on null. A null
	 * first or last name appears as the text null.
	 */
	public String getInitialContactEmail(ResidentialProperty property, String footer, String email) {
		return getInitialContactEmail()
				.replace("$COMPANY_FOOTER", footer)
				.replace("$COMPANY", property.getCompany().getCompanyName())
				.replace("$PROPERTY_ID", "" + property.getId())
				.replace("$EMAIL", email)
				.replace(
						"$BUYER_NAME",
						property.getFirstName() + " "
								+ property.getLastName());
	}

	public boolean isExternalAlarmSales() {
		return externalAlarmSales;
	}

	public void setExternalAlarmSales(boolean externalAlarmSales) {
		this.externalAlarmSales = externalAlarmSales;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isRequiresPhoneNumber() {
		return requiresPhoneNumber;
	}

	public void setRequiresPhoneNumber(boolean requiresPhoneNumber) {
		this.requiresPhoneNumber = requiresPhoneNumber;
	}

	public int getMinimumSubmissions() {
		return minimumSubmissions;
	}

	public void setMinimumSubmissions(int minimumSubmissions) {
		this.minimumSubmissions = minimumSubmissions;
	}

	public float getMaximumMonthlyCost() {
		return maximumMonthlyCost;
	}

	public void setMaximumMonthlyCost(float monthlyCost) {
		this.maximumMonthlyCost = monthlyCost;
	}

	public float getDeductionPerLead() {
		return deductionPerLead;
	}

	public void setDeductionPerLead(float deductionPerLead) {
		this.deductionPerLead = deductionPerLead;
	}

	public float getThirdPartyMonthlyFee() {
		return thirdPartyMonthlyFee;
	}

	public void setThirdPartyMonthlyFee(float thirdPartyMonthlyFee) {
		this.thirdPartyMonthlyFee = thirdPartyMonthlyFee;
	}

	public float getMinimumMonthlyCost() {
		return minimumMonthlyCost;
	}

	public void setMinimumMonthlyCost(float minimumMonthlyCost) {
		this.minimumMonthlyCost = minimumMonthlyCost;
	}

	public long getThirdPartyId() {
		return thirdPartyId;
	}

	public void setThirdPartyId(long thirdPartyId) {
		this.thirdPartyId = thirdPartyId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getBillLeadRecipientId() {
		return billLeadRecipientId;
	}

	public void setBillLeadRecipientId(long billLeadRecipientId) {
		this.billLeadRecipientId = billLeadRecipientId;
	}

	public float getInspectionFee() {
		return inspectionFee;
	}

	public void setInspectionFee(float inspectionFee) {
		this.inspectionFee = inspectionFee;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}
}
