/*
 * Holds one company account as a Hibernate entity in the billablegroups table: contact details,
 * links to inspectors, properties, sub-accounts and users, billing and payment-profile data, and
 * many feature flags. Most collection and child-object getters create an empty value on first
 * access, so callers rarely see null. Where cascade ALL applies, the new object is saved with the
 * group. A few setters keep related state in step. Enabling or removing a service, or setting or
 * clearing the leads program, adds or removes a key in both submission-settings maps of
 * CompanyPreferences. Switching TOP on or off updates billing pricing and warranty-dealer status.
 * getEnabledProducts turns the enabled service ids into configured Product objects.
 */
package net.telrenor.data.company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.Inspector;
import net.telrenor.data.Notes;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.users.User;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.EmailUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.infusionsoft.ContactAction;

import org.apache.log4j.Logger;
import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "billablegroups")
public class BillableGroup implements Serializable {
	private static final long serialVersionUID = 3770001772892358593L;
	private static Logger log = Logger.getLogger(BillableGroup.class);
	
	public static String[] AFFILIATES = new String[] {"ASHI", "InterNachi", "Nahi"};
	public static final String DEFAULT_PROFILE = "Default Profile";
	public static final String TOP_PROFILE = "TOP Profile";
	public static final String CALL_CENTER_PROFILE = "Call Center Profile";
	public static final String WEBHOSTING_PROFILE = "Web Hosting Profile";
	public static final String FACEBOOK_POSTING_PROFILE = "Facebook Posting Profile";
	public static final String SCHEDULED_PAYMENT_PROFILE = "Scheduled Payment Profile";
	
    /**
     * Labels for TOP program versions; TOP_PROGRAMS lists all six in declaration order.
     * setTopProgram reacts only to null versus non-null, not to which label is chosen.
     */
    public static final String TOP_2 = "2.0";
    public static final String TOP_2_TECH_SUPPORT = "2.0 w/ Tech Support";
    public static final String TOP_3 = "3.0";
    public static final String TOP_3_1 = "3.0.1";
    public static final String TOP_3_EXPRESS = "3.0 Express";
    public static final String TOP_TECH_SUPPORT = "Tech Support";
    public static String[] TOP_PROGRAMS = new String[] {TOP_2, TOP_2_TECH_SUPPORT, TOP_3, TOP_3_1, TOP_3_EXPRESS, TOP_TECH_SUPPORT};
    
	/**
	 * Id is on a field, so JPA uses field access; loading a row sets fields directly and bypasses
	 * the side effects in setters such as setTopProgram and setNewLeadsProgram.
	 */
	@Id
	@GeneratedValue
	private long id;
	
	/**
	 * Inspector.company owns this relation; cascade ALL carries saves and deletes of the group to
	 * its inspectors. Unlike most collections here, getInspectors does not create an empty list
	 * and can return null.
	 */
	@OneToMany(mappedBy = "company", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = Inspector.class)
	private List<Inspector> inspectors;

	private String companyName;
	private String contactName;
	private String phoneNumber;
	private String cellPhoneNumber;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String website;
	private String email;
	
	private String email1;
	
	private String billingEmail;
	
	private String summitEmail;
	
	private TermsStatus termsState;
	
	/**
	 * No cascade here, so saving the group does not persist new ResidentialProperty rows added to
	 * this list.
	 */
	@OneToMany(mappedBy = "company")
	private List<ResidentialProperty> properties;
	/**
	 * This side owns the foreign key column companypreferences_id; with cascade ALL, preferences
	 * created lazily by the getter are stored with the group.
	 */
	@OneToOne(targetEntity = CompanyPreferences.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@JoinColumn(name="companypreferences_id") 
	private CompanyPreferences companyPreferences;
	private String specialServiceKey;
	
	@OneToMany(mappedBy = "company", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = SubAccount.class)
	private List<SubAccount> subAccounts;
	private String cimId;
	/**
	 * The three payment-profile maps are Hibernate element collections keyed by String; each
	 * getter creates an empty HashMap on first access.
	 */
	@CollectionOfElements
	private Map<String, String> paymentProfiles;
	@CollectionOfElements
	private Map<String, Integer> paymentProfileAttempts;
	@CollectionOfElements
	private Map<String, Date> paymentProfileLastFailed;
	
	@OneToOne(targetEntity = BillingSettings.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private BillingSettings billingSettings;
	
	/**
	 * A null value means TOP is off; see setTopProgram for what changes when it flips.
	 */
	private String topProgram;
	private String servicePackage;
	private String inspectionVolume;
	private boolean fpfs;
	private boolean facebookPosting;
	private boolean webHosting;
	private boolean radaLink;
	private String callCenter;

	private Date signupDate;
	
	@CollectionOfElements(fetch = FetchType.LAZY)
	private List<String> buyersAgentEmails;

	/**
	 * New groups start as INSPECTOR unless set otherwise.
	 */
	private AccountType accountType = AccountType.INSPECTOR;
	
	@OneToOne(targetEntity = TrialPeriod.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private TrialPeriod trialPeriod;

	private boolean distributor;
	
	/**
	 * Primitive long, so an unset referrer reads as 0.
	 */
	private long referredById;
	
	@OneToOne(targetEntity = Franchisor.class, fetch = FetchType.LAZY)
	private Franchisor franchisor;
	private String franchiseNumber;
	private boolean mic;
	private boolean rtTerritoryHolder;
	private String licenseNumber;
	private String radonBusinessLicenseNumber;
	private AccountStatus accountStatus;
	@OneToMany(cascade = CascadeType.ALL, targetEntity = Notes.class)
	private List<Notes> notes;
	private Date alarmLeadsAgreementDate;
	@OneToOne(targetEntity = LeadsProgram.class, fetch = FetchType.LAZY) 
	@JoinColumn(name="leadsprogram_id") 
	private LeadsProgram newLeadsProgram;
	private int tier;
	/**
	 * Each getter call on a null map creates a LinkedHashMap, which keeps the insertion order of
	 * notes added in memory.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = ContactAction.class)
	private Map<Integer, ContactAction> infusionSoftNotes;
	private Date alarmInspectionCertification;
	private Date pledge;
	private Date oneOnOne;
	private boolean oneOnOneComplete;
	private boolean ashi;
	private boolean nahi;
	private boolean interNachi;
	private boolean ohai;
	private boolean eAndOProgram;
	private boolean cmi;
	@OneToOne(targetEntity = CompanyLogos.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private CompanyLogos logos;
	private String guarantee;
	private int radius;
	private String radiusUnit;
	@OneToMany(targetEntity = EmailEvent.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<EmailEvent> emailEvents;
	private boolean powerUserConference2013;
	private boolean kenCompton;
	private String geoEncoding;
	private String division;
	/**
	 * Transient, so this value is never stored and is lost when the entity is reloaded.
	 */
	@Transient
	private String devConAgreementDate;
	/**
	 * The preferences object owns this relation through its company field; the getter builds one
	 * with this group as owner.
	 */
	@OneToOne(cascade = CascadeType.ALL, mappedBy = "company", targetEntity = OneYearWarrantyPreferences.class)		
	private OneYearWarrantyPreferences oneYearWarrantyPreferences;
	private String facebookPage;
	@CollectionOfElements
	private List<String> enabledServices;
	
	@OneToMany(mappedBy = "company", cascade = CascadeType.ALL)
	private List<SubscriptionService> subscriptionServices;
	
	/**
	 * Cascade ALL, so the User that getUser creates on demand is saved with the group.
	 */
	@OneToOne(targetEntity = User.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	private User user;
	
	@OneToOne(targetEntity = MetAnAgentConfig.class, mappedBy = "company", cascade = CascadeType.ALL)		
	private MetAnAgentConfig metAnAgentConfig;
	
	/**
	 * No cascade, unlike user above, and no lazy creation, so this can be null.
	 */
	@OneToOne(targetEntity = User.class)
	private User salesRep;

	
	public enum SpecialService {

		ADT, MIC, RECALLTRAK_TERRITORY_HOLDER, ADT_CASH, LEADS_RC, LEADS_RC_WARRANTY, DEV_CON, DEV_CON_CASH;

		/**
		 * Builds a readable label from the constant name: split on underscores, keep each word's
		 * first letter, lowercase the rest, join with spaces. For example, LEADS_RC_WARRANTY gives
		 * "Leads Rc Warranty" and ADT gives "Adt". The trailing space from the last word is
		 * removed by trim.
		 */
		public String getLabel() {
			StringBuilder string = new StringBuilder();
			String[] arr = toString().split("_");
			for (String word : arr) {
				string.append(word.substring(0, 1));
				string.append(word.substring(1, word.length()).toLowerCase());
				string.append(" ");
			}
			return string.toString().trim();
		}
		
	}

	public enum AccountStatus {
		Active, Demand, Do_Not_Call, Collections, Past_Due, Payment_Plan, Demand_Sent, Collections_Pending;
	
		/**
		 * Returns the raw constant names, underscores kept, in String order: Active, Collections,
		 * Collections_Pending, Demand, Demand_Sent, Do_Not_Call, Past_Due, Payment_Plan. A new
		 * list is built on every call.
		 */
		public static List<String> getDisplayValues() {
			List<String> values = new ArrayList<String>();
			for (AccountStatus status : AccountStatus.values()) {
				String stringStatus = status.toString();
				values.add(stringStatus);
			}
			java.util.Collections.sort(values);
			return values;
		}
	}

	public enum TermsStatus {
		ACCEPTED, DECLINED, PENDING
	}
	
	/**
	 * Describes the different account types.
	 */
	public enum AccountType {
		INSPECTOR,
		DEALER,
		SERVICE_TECHNICIAN,
		ENVIRONMENTAL_TESTING_SPECIALIST,
		NON_INSPECTOR_OTHER,
		BROKER
	}
	
	/**
	 * Hibernate also runs this constructor when loading, then overwrites these fields with stored
	 * values.
	 */
	public BillableGroup() {
		this.signupDate = new Date();
		this.accountStatus = AccountStatus.Active;
		this.setRadius(50); // By default these need to be set
		this.setRadiusUnit("mi"); // By default these need to be set
		// This will intialize the settings when billable group created
		getBillingSettings();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * The stored value is whatever FormatUtility.stripPhoneNumber returns, so getPhoneNumber may
	 * not return the raw input.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = FormatUtility.stripPhoneNumber(phoneNumber);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Lowercased with the default locale; null is kept as null.
	 */
	public void setEmail(String email) {
		this.email = email;
		if (this.email != null) {
			this.email = this.email.toLowerCase();
		}
	}

	public String getEmail() {
		return email;
	}

	public void setProperties(List<ResidentialProperty> properties) {
		this.properties = properties;
	}

	public List<ResidentialProperty> getProperties() {
		if (this.properties == null) {
			this.properties = new ArrayList<ResidentialProperty>();
		}
		return this.properties;
	}

	public void setInspectors(List<Inspector> inspectors) {
		this.inspectors = inspectors;
	}

	public List<Inspector> getInspectors(){
		return inspectors;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getWebsite() {
		return website;
	}

	public void setTermsState(TermsStatus termsState) {
		this.termsState = termsState;
	}

	public TermsStatus getTermsState() {
		return termsState;
	}

	/**
	 * Lowercased like email; billingEmail and summitEmail are stored as given.
	 */
	public void setEmail1(String email1) {
		this.email1 = email1;
		if (this.email1 != null) {
			this.email1 = this.email1.toLowerCase();
		}
	}

	public String getEmail1() {
		return email1;
	}

	public void setCompanyPreferences(CompanyPreferences companyPreferences) {
		this.companyPreferences = companyPreferences;
	}

	/**
	 * A new preferences object is linked back to this group before being returned.
	 * updateSubmissionSettings reaches it through this getter, so enabling a service on a fresh
	 * group also creates preferences.
	 */
	public CompanyPreferences getCompanyPreferences() {
		if(companyPreferences == null) {
			companyPreferences = new CompanyPreferences();
			companyPreferences.setCompany(this);
		}
		return companyPreferences;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setSubAccounts(List<SubAccount> subAccounts) {
		this.subAccounts = subAccounts;		
	}

	public List<SubAccount> getSubAccounts() {
		if (subAccounts == null) {
			subAccounts = new ArrayList<SubAccount>();
		}
		return subAccounts;
	}

	public void setCimId(String cimId) {
		this.cimId = cimId;
	}

	public String getCimId() {
		return cimId;
	}

	public void setBillingSettings(BillingSettings billingSettings) {
		this.billingSettings = billingSettings;
	}

	/**
	 * The program used is the one current at first access. Later TOP changes reach these settings
	 * only through setNXTStructuralPricing in setTopProgram.
	 */
	public BillingSettings getBillingSettings() {
		if (billingSettings == null) {
			billingSettings = new BillingSettings(getTopProgram());
		}
		return billingSettings;
	}
	
	public void setSpecialServiceKey(String specialServiceKey) {
		this.specialServiceKey = specialServiceKey;
	}
	
	public String getSpecialServiceKey() {
		return specialServiceKey;
	}
	
	public void setSignupDate(Date signupDate) {
		this.signupDate = signupDate;
	}

	public Date getSignupDate() {
		return signupDate;
	}
	
	public void setBuyersAgentEmails(List<String> buyersAgentEmails) {
		this.buyersAgentEmails = buyersAgentEmails;
	}
	
	public List<String> getBuyersAgentEmails() {
		if (buyersAgentEmails == null) {
			buyersAgentEmails = new ArrayList<String>();
		}
		return buyersAgentEmails;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setTrialPeriod(TrialPeriod trialPeriod) {
		this.trialPeriod = trialPeriod;
	}

	public TrialPeriod getTrialPeriod() {
		if (trialPeriod == null) {
			trialPeriod = new TrialPeriod();
		}
		return trialPeriod;
	}

	public void setDistributor(boolean distributor) {
		this.distributor = distributor;
	}

	public boolean isDistributor() {
		return this.distributor;
	}
	
	public void setReferredById(long referredById) {
		this.referredById = referredById;
	}
	
	public long getReferredById() {
		return referredById;
	}
	
	/**
	 * Keeps each product from AvailableFields.getProducts() whose service id is in
	 * enabledServices, in that list's order. Each kept product's modifier is first reset to null,
	 * then set again for the four claimable types. Products of other types keep a null modifier. A
	 * Lead is appended last whenever a leads program is set, whether or not any service id is
	 * enabled.
	 */
	public List<Product> getEnabledProducts() {
		List<Product> products = new ArrayList<Product>();
		
		List<Product> allProducts = AvailableFields.getProducts();
		for (Product product : allProducts) {
			if (getEnabledServices().contains(product.getServiceId())) {
				product.setModifier(null);
				if(product instanceof LimitedWarranty) {
					LimitedWarranty warranty = (LimitedWarranty) product;
					// LimitedWarranty is the only type that also gets the company's division; its
					// duration comes from billing settings.
					String modifier = CompanyUtility.getLimitedWarrantyModifier(this);
					warranty.setDuration(getBillingSettings().getWarrantyDuration());
					warranty.setDivision(getDivision());
					warranty.setModifier(modifier);
				} else if (product instanceof TermiteProtectionPlan) {
					// The termite plan gets a duration from billing settings; sewer and radon
					// plans below get only the modifier.
					TermiteProtectionPlan tpp = (TermiteProtectionPlan) product;
					String modifier = CompanyUtility.getClaimableProductModifier(this);
					tpp.setDuration(getBillingSettings().getTppDuration());
					tpp.setModifier(modifier);
				} else if (product instanceof SewerGuard) {
					SewerGuard sewerGard = (SewerGuard) product;
					String modifier = CompanyUtility.getClaimableProductModifier(this);
					sewerGard.setModifier(modifier);
				} else if (product instanceof RadonProtectionPlan) {
					RadonProtectionPlan rpp = (RadonProtectionPlan) product;
					String modifier = CompanyUtility.getClaimableProductModifier(this);
					rpp.setModifier(modifier);
				}
				products.add(product);
			}
		}
		
		if(getNewLeadsProgram() != null) {
			products.add(new Lead());
		}
		
		return products;
	}
	
	public boolean isMic() {
		return mic;
	}

	public void setMic(boolean mic) {
		this.mic = mic;
	}

	public boolean isRtTerritoryHolder() {
		return rtTerritoryHolder;
	}

	public void setRtTerritoryHolder(boolean rtTerritoryHolder) {
		this.rtTerritoryHolder = rtTerritoryHolder;
	}
	
	/**
	 * Acts only when the enabled state actually changes. For example, the first call to
	 * setNewLeadsProgram with a program has existing false and enabled true, so "inspectionLead"
	 * goes into both default maps. Replacing one program with another leaves the maps as they are.
	 */
	private void updateSubmissionSettings(boolean enabled, String fieldToEnable, boolean existingValue) {
		if(existingValue != enabled) {
			// updating sub mission settings if either enabled or disabled
			updateSubmissionSettings(enabled, 
					getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults(), fieldToEnable);
			updateSubmissionSettings(enabled, 
					getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults(), fieldToEnable);
		}
	}
	
	/**
	 * The map is used as a set, with each key mapped to itself. Putting a present key again
	 * changes nothing visible, and removing an absent key does nothing.
	 */
	private void updateSubmissionSettings(boolean enabled, Map<String, String> enabledMap, String fieldToEnable) {
		if(enabled) {
			// Adding the field key to the enabled map
			enabledMap.put(fieldToEnable, fieldToEnable);
		} else {
			// Removing the field key from the enabled map
			enabledMap.remove(fieldToEnable);
		}
	}

	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}
	
	public String getDevConAgreementDate() {
		return devConAgreementDate;
	}

	public void setDevConAgreementDate(String devConAgreementDate) {
		this.devConAgreementDate = devConAgreementDate;
	}
	
	public AccountStatus getAccountStatus() {
		return accountStatus;
	}
	
	public void setAccountStatus(AccountStatus accountStatus) {
		this.accountStatus = accountStatus;
	}

	public List<Notes> getNotes() {
		if(notes == null) {
			notes = new ArrayList<Notes>();
		}
		return notes;
	}

	public void setNotes(List<Notes> notes) {
		this.notes = notes;
	}

	public Date getAlarmLeadsAgreementDate() {
		return alarmLeadsAgreementDate;
	}

	public void setAlarmLeadsAgreementDate(Date alarmLeadsAgreementDate) {
		this.alarmLeadsAgreementDate = alarmLeadsAgreementDate;
	}

	public LeadsProgram getNewLeadsProgram() {
		return newLeadsProgram;
	}

	public void setNewLeadsProgram(LeadsProgram newLeadsProgram) {
		// Must be read before the field is assigned below, or the change could not be detected.
		boolean existing = getNewLeadsProgram() != null ? true : false;
		boolean enabled = newLeadsProgram != null ? true : false;
		updateSubmissionSettings(enabled, "inspectionLead", existing);
		// Turning leads on forces billedBy to 0 and logs it. Clearing the program later does not
		// restore the old billedBy value.
		if(enabled && getBillingSettings().getBilledBy() != 0L) {
			log.info("Updating billing settings for company " + getId() + " turning off billed by 3rd party");
			getBillingSettings().setBilledBy(0L);
		}
		this.newLeadsProgram = newLeadsProgram;
	}

	public int getTier() {
		return tier;
	}

	public void setTier(int tier) {
		this.tier = tier;
	}

	public Map<Integer, ContactAction> getInfusionSoftNotes() {
		if(infusionSoftNotes == null) {
			infusionSoftNotes = new LinkedHashMap<Integer, ContactAction>();
		}
		return infusionSoftNotes;
	}

	public void setInfusionSoftNotes(Map<Integer, ContactAction> infusionSoftNotes) {
		this.infusionSoftNotes = infusionSoftNotes;
	}

	public Date getAlarmInspectionCertification() {
		return alarmInspectionCertification;
	}

	public void setAlarmInspectionCertification(Date alarmInspectionCertification) {
		this.alarmInspectionCertification = alarmInspectionCertification;
	}

	public Franchisor getFranchisor() {
		return franchisor;
	}

	public void setFranchisor(Franchisor franchisor) {
		this.franchisor = franchisor;
	}

	public String getFranchiseNumber() {
		return franchiseNumber;
	}

	public void setFranchiseNumber(String franchiseNumber) {
		this.franchiseNumber = franchiseNumber;
	}

	public Date getOneOnOne() {
		return oneOnOne;
	}

	public void setOneOnOne(Date oneOnOne) {
		this.oneOnOne = oneOnOne;
	}

	public boolean isOneOnOneComplete() {
		return oneOnOneComplete;
	}

	public void setOneOnOneComplete(boolean oneOnOneComplete) {
		this.oneOnOneComplete = oneOnOneComplete;
	}

	public boolean isAshi() {
		return ashi;
	}

	public void setAshi(boolean ashi) {
		this.ashi = ashi;
	}

	public boolean isNahi() {
		return nahi;
	}

	public void setNahi(boolean nahi) {
		this.nahi = nahi;
	}

	public boolean isInterNachi() {
		return interNachi;
	}

	public void setInterNachi(boolean interNachi) {
		this.interNachi = interNachi;
	}

	public boolean iseAndOProgram() {
		return eAndOProgram;
	}

	public void seteAndOProgram(boolean eAndOProgram) {
		this.eAndOProgram = eAndOProgram;
	}
	
	/**
	 * Cascade ALL, so the logos object created here is stored with the group.
	 */
	public CompanyLogos getLogos() {
		if (logos == null) {
			logos = new CompanyLogos();
		}
		return logos;
	}

	public void setLogos(CompanyLogos logos) {
		this.logos = logos;
	}

	public Map<String, String> getPaymentProfiles() {
		if (paymentProfiles == null) {
			paymentProfiles = new HashMap<String, String>();
		}
		return paymentProfiles;
	}

	public void setPaymentProfiles(Map<String, String> paymentProfiles) {
		this.paymentProfiles = paymentProfiles;
	}

	public boolean isOhai() {
		return ohai;
	}

	public void setOhai(boolean ohai) {
		this.ohai = ohai;
	}

	public String getGuarantee() {
		return guarantee;
	}

	public void setGuarantee(String guarantee) {
		this.guarantee = guarantee;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public String getRadiusUnit() {
		return radiusUnit;
	}

	public void setRadiusUnit(String radiusUnit) {
		this.radiusUnit = radiusUnit;
	}
	
	public String getCallCenter() {
		return callCenter;
	}

	public void setCallCenter(String callCenter) {
		this.callCenter = callCenter;
	}

	public Date getPledge() {
		return pledge;
	}

	public void setPledge(Date pledge) {
		this.pledge = pledge;
	}

	public List<EmailEvent> getEmailEvents() {
		if(emailEvents == null) {
			emailEvents = new ArrayList<EmailEvent>();
		}
		return emailEvents;
	}

	public void setEmailEvents(List<EmailEvent> emailEvents) {
		this.emailEvents = emailEvents;
	}

	public boolean isCmi() {
		return cmi;
	}

	public void setCmi(boolean cmi) {
		this.cmi = cmi;
	}

	public boolean isPowerUserConference2013() {
		return powerUserConference2013;
	}

	public void setPowerUserConference2013(boolean powerUserConference2013) {
		this.powerUserConference2013 = powerUserConference2013;
	}

	public boolean isKenCompton() {
		return kenCompton;
	}

	public void setKenCompton(boolean kenCompton) {
		this.kenCompton = kenCompton;
	}

	public String getGeoEncoding() {
		return geoEncoding;
	}

	public void setGeoEncoding(String geoEncoding) {
		this.geoEncoding = geoEncoding;
	}

	public String getDivision() {
		return division;
	}

	public void setDivision(String division) {
		this.division = division;
	}

	public boolean isRadaLink() {
		return radaLink;
	}

	public void setRadaLink(boolean radaLink) {
		this.radaLink = radaLink;
	}

	public boolean isFacebookPosting() {
		return facebookPosting;
	}
	
	/**
	 * Sends the notification only on a false-to-true change, checked before the flag is written.
	 * If sendFaceBookEnabled throws, the flag stays unchanged. setFacebookPosting sets the flag
	 * without any email.
	 */
	public void setFacebookPostingWithAlert(boolean facebookPosting) {
		if(facebookPosting && !this.facebookPosting) {
			EmailUtility.sendFaceBookEnabled(this, facebookPosting);
		}
		setFacebookPosting(facebookPosting);
	}

	public void setFacebookPosting(boolean facebookPosting) {
		this.facebookPosting = facebookPosting;
	}

	public boolean isWebHosting() {
		return webHosting;
	}

	public void setWebHosting(boolean webHosting) {
		this.webHosting = webHosting;
	}

	public boolean isFpfs() {
		return fpfs;
	}

	public void setFpfs(boolean fpfs) {
		this.fpfs = fpfs;
	}

	public OneYearWarrantyPreferences getOneYearWarrantyPreferences() {
		if(oneYearWarrantyPreferences == null) {
			oneYearWarrantyPreferences = new OneYearWarrantyPreferences(this);
		}
		return oneYearWarrantyPreferences;
	}

	public void setOneYearWarrantyPreferences(OneYearWarrantyPreferences oneYearWarrantyPreferences) {
		this.oneYearWarrantyPreferences = oneYearWarrantyPreferences;
	}

	public String getBillingEmail() {
		return billingEmail;
	}

	public void setBillingEmail(String billingEmail) {
		this.billingEmail = billingEmail;
	}

	public String getFacebookPage() {
		return facebookPage;
	}
	
	public void setFacebookPage(String facebookPage) {
		this.facebookPage = facebookPage;
	}
	
	public MetAnAgentConfig getMetAnAgentConfig() {
		return metAnAgentConfig;
	}

	public void setMetAnAgentConfig(MetAnAgentConfig metAnAgentConfig) {
		this.metAnAgentConfig = metAnAgentConfig;
	}

	/**
	 * Duplicate ids are ignored. Passing existingValue false makes updateSubmissionSettings add
	 * the id to both default maps before it joins the list.
	 */
	public void setEnabledService(String serviceId) {
		if(!getEnabledServices().contains(serviceId)){
			updateSubmissionSettings(true, serviceId, false);
			getEnabledServices().add(serviceId);
		}
	}

	/**
	 * Passing existingValue true forces removal from both default maps. List.remove takes out only
	 * the first matching entry.
	 */
	public void removeEnabledService(String serviceId) {
		if(getEnabledServices().contains(serviceId)){
			updateSubmissionSettings(false, serviceId, true);
			getEnabledServices().remove(serviceId);
		}
	}

	/**
	 * Makes the enabled list equal the given one, running each add or remove through the methods
	 * that update submission settings. The snapshot is needed because removals change the live
	 * list while it is scanned. For example, with current [A, B] and argument [B, C], C is added,
	 * then A is removed from the snapshot scan, leaving [B, C]. A null argument throws
	 * NullPointerException.
	 */
	public void updateEnabledService(List<String> enabledServices) {
		List<String> tempEnabledServices = new ArrayList<String>();
		tempEnabledServices.addAll(getEnabledServices());
		
		for(String enabledService:enabledServices) {
			if(!getEnabledServices().contains(enabledService)) {
				setEnabledService(enabledService);
			}
		}
		for(String enabledService:tempEnabledServices) {
			if(!enabledServices.contains(enabledService)) {
				removeEnabledService(enabledService);
			}
		}
	}

	public List<String> getEnabledServices() {
		if(enabledServices == null) {
			enabledServices = new ArrayList<String>();
		}
		return enabledServices;
	}
	
	public void setEnabledServices(List<String> enabledServices) {
		this.enabledServices = enabledServices;
	}

	public String getTopProgram() {
		return topProgram;
	}

	/**
	 * The toggle must be computed from the old value before assignment. For example, null to "3.0"
	 * sets structural pricing for "3.0" and makes the group a warranty dealer. "2.0" to "3.0"
	 * changes only the field. "3.0" to null sets pricing with null and clears dealer status.
	 */
	public void setTopProgram(String topProgram) {
		// Related settings are updated whenever TOP is switched on or off
		boolean topEnabledOrDisabled = this.topProgram == null && topProgram != null || this.topProgram != null && topProgram == null;
		this.topProgram = topProgram;
		if (topEnabledOrDisabled) {
			this.getBillingSettings().setNXTStructuralPricing(topProgram);
			this.getOneYearWarrantyPreferences().setWarrantyDealer((topProgram != null));
		}
	}

	public Map<String, Integer> getPaymentProfileAttempts() {
		if (paymentProfileAttempts == null) {
			paymentProfileAttempts = new HashMap<String, Integer>();
		}
		return paymentProfileAttempts;
	}

	public void setPaymentProfileAttempts(Map<String, Integer> paymentProfileAttempts) {
		this.paymentProfileAttempts = paymentProfileAttempts;
	}

	public Map<String, Date> getPaymentProfileLastFailed() {
		if (paymentProfileLastFailed == null) {
			paymentProfileLastFailed = new HashMap<String, Date>();
		}
		return paymentProfileLastFailed;
	}

	public void setPaymentProfileLastFailed(Map<String, Date> paymentProfileLastFailed) {
		this.paymentProfileLastFailed = paymentProfileLastFailed;
	}
	
	public List<SubscriptionService> getSubscriptionServices() {
		if (subscriptionServices == null) {
			subscriptionServices = new ArrayList<SubscriptionService>();
		}
		return subscriptionServices;
	}

	public void setSubscriptionServices(
			List<SubscriptionService> subscriptionServices) {
		this.subscriptionServices = subscriptionServices;
	}
	
	/**
	 * A new User created here is not otherwise set up; it is saved with the group through cascade
	 * ALL.
	 */
	public User getUser() {
		if(user == null) {
			user = new User();
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public String getCellPhoneNumber() {
		return cellPhoneNumber;
	}

	/**
	 * Normalised the same way as setPhoneNumber.
	 */
	public void setCellPhoneNumber(String cellPhoneNumber) {
		this.cellPhoneNumber = FormatUtility.stripPhoneNumber(cellPhoneNumber);
	}

	public String getRadonBusinessLicenseNumber() {
		return radonBusinessLicenseNumber;
	}

	public void setRadonBusinessLicenseNumber(String radonBusinessLicenseNumber) {
		this.radonBusinessLicenseNumber = radonBusinessLicenseNumber;
	}
	
	/**
	 * Not created on demand, unlike getUser, so callers must handle null.
	 */
	public User getSalesRep() {
		return salesRep;
	}

	public void setSalesRep(User salesRep) {
		this.salesRep = salesRep;
	}
	
	public String getServicePackage() {
		return servicePackage;
	}

	public void setServicePackage(String servicePackage) {
		this.servicePackage = servicePackage;
	}

	public String getInspectionVolume() {
		return inspectionVolume;
	}

	public void setInspectionVolume(String inspectionVolume) {
		this.inspectionVolume = inspectionVolume;
	}

	public String getSummitEmail() {
		return summitEmail;
	}

	public void setSummitEmail(String summitEmail) {
		this.summitEmail = summitEmail;
	}


}
