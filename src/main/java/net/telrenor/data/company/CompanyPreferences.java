/*
 * Persists one company's settings as a JPA/Hibernate entity in the companypreferences table:
 * scalar flags and values are columns, and maps and lists are element collections. The constructor
 * assigns defaults through setDefaults, so every new instance starts with a full email list, a
 * cost, a currency, a report style and a login page. Collection getters create an empty container
 * when the field is null, so callers can add to the result without a null check. Some flags, such
 * as disableRecallTrak, have no column of their own and live only as keys in the generic
 * preferences map.
 */
package net.telrenor.data.company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.company.contractors.ContractorReferralSettings;
import net.rws.common.FormatUtility;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

/**
 * Entity for one company's settings. Key constants for the preferences map and lead-type constants
 * are declared alongside the persisted fields.
 */
@Entity
@Table(name = "companypreferences")
public class CompanyPreferences implements Serializable{
	
	/**
	 * serial version UID.
	 */
	private static final long serialVersionUID = -9044444599953619872L;	
	/**
	 * Stored in emailsToSend next to the EmailType names, so that list mixes enum-derived names
	 * with these plain string keys.
	 */
	public static final String COMPANY_EMAIL = "companyEmail";
	public static final String COMPANY_ALTERNATE_EMAIL = "companyEmail1";
	public static final String INSPECTOR_EMAIL = "inspectorEmail";
	/**
	 * Applied by setDefaults to emailWarrantyDaysFromInspection, so a new instance sends the
	 * warranty email setting with a value of 5.
	 */
	public static final int EMAIL_WARRANTY_DAYS_FROM_INSPECTION_DEFAULT = 5;
	public static final int MAX_SOLICITATIONS = 12;
	/**
	 * Order matters: setDefaults takes element 0, so new instances get "USD" as their currency.
	 */
	public static final String[] CURRENCIES = {"USD", "CAD"};
	public static final String RC_REPORT_CLASSIC = "Classic";
	public static final String RC_REPORT_STANDARD = "Standard 2013";
	/**
	 * Lists the standard style before the classic one. The chosen style is persisted as this
	 * literal text, so changing a literal would stop it matching rows already stored.
	 */
	public static final String[] REPORT_STYLES = {RC_REPORT_STANDARD, RC_REPORT_CLASSIC};
	
	//Preference keys
	public static final String COMPANY_SURVEY_LEADS_CALL = "companySurveyOnLeadsCall";
	/**
	 * Keys for the preferences map. Inside this class, only LOGIN_PAGE and DISABLE_RECALLTRAK are
	 * read or written.
	 */
	public static final String LEAD_TYPE = "leadType";
	public static final String LEAD_MODIFIER = "leadModifier";
	public static final String AGENT_API_SYNCH = "agentAPISynch";
	public static final String COMPLAINT_ALERTS = "complaintAlerts";	
	public static final String COMPLAINT_REVIEW_BY_OWNER = "complainReviewByOwner";
	/**
	 * setDefaults gives this key a path value, so a new instance already holds one entry in
	 * preferences.
	 */
	public static final String LOGIN_PAGE = "loginPage";
	public static final String LOCK_PROPERTIES = "lockProperties";
	public static final String MANAGE_AGENTS = "manageAgents";
	public static final String SMART_EMAIL_MARKETING = "smartEmailMarketing";
	public static final String SMART_EMAIL_MARKETING_START = "smartEmailMarketingStart";
	public static final String SMART_EMAIL_MARKETING_END = "smartEmailMarketingEnd";
	public static final String ASAP_REVIEWS = "asapReviews";
	public static final String WARRANTY_PLUS = "warrantyPlus";
	public static final String RECALLTRAK_PHONE_NUMBER = "recallTrakPhoneNumber";
	/**
	 * Works by presence alone: isDisableRecallTrak only checks whether the key exists, and
	 * setDisableRecallTrak stores "true" or removes the key.
	 */
	public static final String DISABLE_RECALLTRAK = "disableRecallTrak";
	public static final String DISABLE_NO_ACTIVITY_EMAIL = "disableNoActivityEmail";
	public static final String INSPECTION_CENTRAL = "inspectionCentral";
	public static final String NXT_STRUCTURAL_SELLERS_EMAIL_1 = "nxtStructuralSellersEmail1";
	public static final String NXT_STRUCTURAL_SELLERS_EMAIL_2 = "nxtStructuralSellersEmail2";
	public static final String NXT_STRUCTURAL_SELLERS_EMAIL_3 = "nxtStructuralSellersEmail3";
	public static final String NXT_STRUCTURAL_SELLERS_ENABLED = "nxtStructuralSellersEnabled";
	public static final String CONCIERGE_WEBSITE = "conciergeWebsite";
	public static final String HUNDRED_PAGE_DIY_WEBSITE = "100PageDIYWebsite";
	public static final String BUYERS_AND_SELLERS_GUIDE_WEBSITE = "buyersAndSellersGuideWebsite";
	public static final String CLIENT_PROTECTION_EXPERT_WEBSITE = "clientProtectionExpertWebsite";
	public static final String SMART_WEBSITE = "SMARTWebsite";
	public static final String SCHEDULE_INSPECTION_WEBSITE = "ScheduleInspectionWebsite";
	
	// lead modifiers
	public static final String LEAD_MODIFIER_FREE_ISN = "Free ISN";
	
	// lead types
	public static final String LEAD_TYPE_ALARM = "Alarm";
	public static final String LEAD_TYPE_CONCIERGE = "Concierge";
	public static final String LEAD_TYPE_PORCH = "Porch";
	public static final String LEAD_TYPE_PORCH_FREE_ISN = "Porch + Free ISN";
	
	/**
	 * Holds three of the four lead-type constants; LEAD_TYPE_PORCH_FREE_ISN is not included.
	 */
	public static final String[] LEAD_TYPES = new String[]{LEAD_TYPE_ALARM, LEAD_TYPE_CONCIERGE, LEAD_TYPE_PORCH};
	
	/**
	 * The persistence provider also builds entities through this no-arg constructor, so defaults
	 * are assigned first and then overwritten by whatever stored state is loaded.
	 */
	public CompanyPreferences(){
		setDefaults();
	}
	/**
	 * Fills emailsToSend with the toString of each EmailType constant in declaration order, then
	 * appends COMPANY_EMAIL. With two enum constants, the list would hold three entries.
	 */
	private void setDefaults(){
		// Replaces any existing list rather than adding to it. This is safe only because it runs
		// from the constructor, before anything else has set the field.
		emailsToSend = new ArrayList<String>();
		for(EmailType emailType : EmailType.values()){
			emailsToSend.add(emailType.toString());
		}
		emailsToSend.add(COMPANY_EMAIL);
		// The default cost is a float literal, so it is held as the nearest float value, not
		// exactly 29.95.
		setConsumerCost(29.95f);
		setShowInspectorsNameReport(true);
		setSendInspectorsNameLeads(true);
		// Assigned directly rather than through the setter; the effect is the same, because
		// setRecallChekReportStyle does nothing more than assign.
		recallChekReportStyle = RC_REPORT_STANDARD;
		setConfirmBeforeSubmitProperty(false);
		setDaysDelayed(0);
		setAnonymizeModelNumbers(false);
		setShowSerialNumber(false);
		setSendReportAsAttachment(false);
		setShowSNForm(false);
		setShowNotesForm(false);
		setShowHeader(true);
		setShowWelcomePage(true);
		setShowGeneralSafetyNotices(true);
		setShowLogoCover(true);
		setShowLogoSecondPage(true);
		setNewRTRecallAlertsToAgents(true);
		setCompanySurveyOnLeadsCall(true);
		// This is CURRENCIES[0], which is "USD".
		setCurrency(CURRENCIES[0]);
		setRecallTrakAddsEnabled(true);
		setEmailWarranty(true);
		setEmailWarrantyDaysFromInspection(EMAIL_WARRANTY_DAYS_FROM_INSPECTION_DEFAULT);
		setOfferExtendedServices(true);
		
		// preferences is still null at this point. getPreferences creates the HashMap before the
		// put, so this line cannot throw.
		getPreferences().put(LOGIN_PAGE, "/isg/inspectors/AddProperty");
	}
	
	/**
	 * The identifier is generated by the provider on save; 0 is the default value of the primitive
	 * until then.
	 */
	@Id
	@GeneratedValue
	private long id;
	
	/**
	 * BillableGroup owns this link through its companyPreferences field, so only that side's value
	 * decides what is stored. CascadeType.ALL makes persist, merge and remove on this entity flow
	 * on to the company.
	 */
	@OneToOne(mappedBy = "companyPreferences", fetch = FetchType.LAZY,  cascade=CascadeType.ALL, targetEntity=BillableGroup.class)
	private BillableGroup company;
	
	/**
	 * INDEX_COL stores each element's position, so the order of emailsToSend survives a save and
	 * reload.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	@IndexColumn(name="INDEX_COL")
	private List<String> emailsToSend;
	
	/**
	 * Each script value may be up to 5000 characters; longer text does not fit the declared
	 * column.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	@Column(name="element", length=5000)
	private Map<String,String> emailScripts;
	
	/**
	 * Keyed by an Integer with values of up to 5000 characters, the same layout as the month-keyed
	 * maps below.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	@Column(name="element", length=5000)
	private Map<Integer,String> solicitations;
	// map from month to solicitations
	@CollectionOfElements(fetch = FetchType.LAZY)
	@Column(name="element", length=5000)
	private Map<Integer, String> solicitationsByMonth;
	/**
	 * Keyed by Integer month, like solicitationsByMonth, with the same 5000-character value
	 * column.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	@Column(name="element", length=5000)
	private Map<Integer, String> maintenanceMinuteByMonth;
	
	/**
	 * Maps a code string to a Float. getPromoCodes returns an empty map rather than null when
	 * nothing is set.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<String,Float> promoCodes;
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<String,String> promoCodeDescriptions;

	/**
	 * Primitive fields default to false or 0 unless setDefaults sets them. For example, singleForm
	 * and showNotes start false.
	 */
	private float consumerCost;
	private boolean showWelcomePage;
	private boolean showHeader;
	private boolean singleForm;
	@Column(length=5000)
	private String consumerWelcomeContent;
	@Column(length=1000)
	private String videoEmbedCode;
	private String currency;
	
	private int daysDelayed;
	private boolean sendReportAsAttachment;
	private boolean anonymizeModelNumbers;
	private boolean showSerialNumber;
	private boolean showNotes;
	private boolean showGeneralSafetyNotices;
	private boolean showLogoCover;
	private boolean showLogoSecondPage;
	private boolean showSNForm;
	private boolean showNotesForm;
	private boolean showImagesForm;
	/**
	 * targetElement tells Hibernate the element type of this collection of EmailType values.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY, targetElement = EmailType.class)
	private List<EmailType> unavailableConsumerEmails;
	/**
	 * This entity owns the foreign key, held in the submissionsettings_id column. Cascading ALL
	 * means a SubmissionSettings created by the getter is saved along with this entity.
	 */
	@OneToOne(targetEntity=SubmissionSettings.class, fetch = FetchType.LAZY, cascade=CascadeType.ALL)
	@JoinColumn(name="submissionsettings_id")
	private SubmissionSettings submissionSettings;
	
	
	// AGENT API SETTINGS
	private boolean monthlyRTSampleToAgents;
	private boolean newRTRecallAlertsToAgents;
	private boolean removeAgentRecallTrak;
	private boolean confirmBeforeSubmitProperty;
	private boolean autoFillContactName;
	private boolean companySurveyOnLeadsCall;
	/**
	 * Holds Long values. It is created empty on first access, so an empty list and a never-set
	 * field look the same to callers.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private List<Long> unavailableLeadRecipients;
	private boolean conductEmailSurvey;
	private boolean recallTrakAddsEnabled;
	/**
	 * Only ever assigned through setRecallTrakPhoneNumber, which passes the input through
	 * FormatUtility.stripPhoneNumber first.
	 */
	private String recallTrakPhoneNumber;
	private boolean emailWarranty;
	private int emailWarrantyDaysFromInspection;
	
	
	/**
	 * Starts as RC_REPORT_STANDARD. Any string may be set, because the setter does not check it
	 * against REPORT_STYLES.
	 */
	private String recallChekReportStyle;
	private boolean showInspectorsNameReport;
	private boolean sendInspectorsNameLeads;
	
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<String,String> excelUploadFieldMapping;
	
	
	
	/**
	 * Sized at 20000 characters, the largest text column in this entity.
	 */
	@Column(length=20000)
	private String leadClientEmailFrame;
	
	private boolean emailInspectorNewRecallForClient;
	
	private boolean offerExtendedServices;
	
	/**
	 * A free-form string map whose keys are the preference constants above. Its keys are stored in
	 * the "mapkey" column, and no fetch type is set here, unlike the other collections.
	 */
	@CollectionOfElements
	@MapKeyColumn(name = "mapkey")
	private Map<String,String> preferences;
	
	
	/**
	 * Cascades like submissionSettings, but nothing creates it on demand, so its getter can return
	 * null.
	 */
	@OneToOne(targetEntity=ContractorReferralSettings.class,cascade=CascadeType.ALL)
	private ContractorReferralSettings contractorReferralSettings;
	
	private String schedulingSoftware;
	private String reportWritingSoftware;
	
	private boolean disableISGAutoMarketingEmails;
	
	private boolean rwsInsurance;
	

	public void setEmailsToSend(List<String> emailsToSend) {
		this.emailsToSend = emailsToSend;
	}
	/**
	 * Creates an empty list when the field is null, which happens after setEmailsToSend(null) or
	 * when nothing has been set. The returned list is the stored one, so changes to it change the
	 * entity.
	 */
	public List<String> getEmailsToSend() {
		if(emailsToSend==null){
			emailsToSend = new ArrayList<String>();
		}
		return emailsToSend;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	public void setEmailScripts(Map<String,String> emailScripts) {
		this.emailScripts = emailScripts;
	}
	/**
	 * Uses the same lazy-create pattern as getEmailsToSend; the other map and list getters below
	 * follow it too.
	 */
	public Map<String,String> getEmailScripts() {
		if(emailScripts==null){
			emailScripts = new HashMap<String,String>();
		}
		return emailScripts;
	}
	public void setSolicitations(Map<Integer,String> solicitations) {
		this.solicitations = solicitations;
	}
	public Map<Integer, String> getSolicitations() {
		if(solicitations==null){
			solicitations = new HashMap<Integer,String>();
		}
		return solicitations;
	}
	public void setPromoCodes(Map<String,Float> promoCodes) {
		this.promoCodes = promoCodes;
	}
	public Map<String,Float> getPromoCodes() {
		if(promoCodes==null){
			promoCodes = new HashMap<String,Float>();
		}
		return promoCodes;
	}
	public void setConsumerCost(float consumerCost) {
		this.consumerCost = consumerCost;
	}
	public float getConsumerCost() {
		return consumerCost;
	}
	public void setDaysDelayed(int daysDelayed) {
		this.daysDelayed = daysDelayed;
	}
	public int getDaysDelayed() {
		return daysDelayed;
	}
	public void setAnonymizeModelNumbers(boolean anonymizeModelNumbers) {
		this.anonymizeModelNumbers = anonymizeModelNumbers;
	}
	public boolean isAnonymizeModelNumbers() {
		return anonymizeModelNumbers;
	}

	public void setShowSerialNumber(boolean showSerialNumber) {
		this.showSerialNumber = showSerialNumber;
	}
	public boolean isShowSerialNumber() {
		return showSerialNumber;
	}
	public void setSolicitationsByMonth(Map<Integer, String> solicitationsByMonth) {
		this.solicitationsByMonth = solicitationsByMonth;
	}
	public Map<Integer, String> getSolicitationsByMonth() {
		if(solicitationsByMonth==null){
			solicitationsByMonth = new HashMap<Integer,String>();
		}
		return solicitationsByMonth;
	}
	public void setSendReportAsAttachment(boolean sendReportAsAttachment) {
		this.sendReportAsAttachment = sendReportAsAttachment;
	}
	public boolean isSendReportAsAttachment() {
		return sendReportAsAttachment;
	}
	public void setUnavailableConsumerEmails(List<EmailType> unavailableConsumerEmails) {
		this.unavailableConsumerEmails = unavailableConsumerEmails;
	}
	public List<EmailType> getUnavailableConsumerEmails() {
		if(unavailableConsumerEmails==null){
			unavailableConsumerEmails = new ArrayList<EmailType>();
		}
		return unavailableConsumerEmails;
	}
	public void setShowSNForm(boolean showSNForm) {
		this.showSNForm = showSNForm;
	}
	public boolean isShowSNForm() {
		return showSNForm;
	}
	public void setShowNotesForm(boolean showNotesForm) {
		this.showNotesForm = showNotesForm;
	}
	public boolean isShowNotesForm() {
		return showNotesForm;
	}
	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	public boolean isShowHeader() {
		return showHeader;
	}

	public void setConsumerWelcomeContent(String consumerWelcomeContent) {
		this.consumerWelcomeContent = consumerWelcomeContent;
	}
	public String getConsumerWelcomeContent() {
		return consumerWelcomeContent;
	}
	public void setVideoEmbedCode(String videoEmbedCode) {
		this.videoEmbedCode = videoEmbedCode;
	}
	public String getVideoEmbedCode() {
		return videoEmbedCode;
	}
	public void setShowWelcomePage(boolean showWelcomePage) {
		this.showWelcomePage = showWelcomePage;
	}
	public boolean isShowWelcomePage() {
		return showWelcomePage;
	}
	public void setPromoCodeDescriptions(Map<String, String> promoCodeDescriptions) {
		this.promoCodeDescriptions = promoCodeDescriptions;
	}
	public Map<String, String> getPromoCodeDescriptions() {
		if(promoCodeDescriptions==null){
			promoCodeDescriptions = new HashMap<String,String>();
		}
		return promoCodeDescriptions;
	}
	/**
	 * Creates a SubmissionSettings linked back to this instance when none exists. The cascade
	 * means it is persisted the next time this entity is saved.
	 */
	public SubmissionSettings getSubmissionSettings() {
		if(submissionSettings==null){
			submissionSettings = new SubmissionSettings(this);
		}
		return submissionSettings;
	}
	public void setSubmissionSettings(SubmissionSettings submissionSettings) {
		this.submissionSettings = submissionSettings;
	}
	/**
	 * Sets only this inverse side. Because BillableGroup owns the mapping, the link in the
	 * database changes only when that entity's companyPreferences field is set.
	 */
	public void setCompany(BillableGroup company) {
		this.company = company;
	}
	/**
	 * Returns whatever was set or loaded. There is no lazy creation, so it may be null.
	 */
	public BillableGroup getCompany() {
		return company;
	}
	public void setShowGeneralSafetyNotices(boolean showGeneralSafetyNotices) {
		this.showGeneralSafetyNotices = showGeneralSafetyNotices;
	}
	public boolean isShowGeneralSafetyNotices() {
		return showGeneralSafetyNotices;
	}
	public Map<Integer, String> getMaintenanceMinuteByMonth() {
		if(maintenanceMinuteByMonth==null){
			maintenanceMinuteByMonth = new HashMap<Integer,String>();
		}
		return maintenanceMinuteByMonth;
	}
	public void setMaintenanceMinuteByMonth(Map<Integer, String> maintenanceMinuteByMonth) {
		this.maintenanceMinuteByMonth = maintenanceMinuteByMonth;
	}
	public boolean isMonthlyRTSampleToAgents() {
		return monthlyRTSampleToAgents;
	}
	public void setMonthlyRTSampleToAgents(boolean monthlyRTSampleToAgents) {
		this.monthlyRTSampleToAgents = monthlyRTSampleToAgents;
	}
	public boolean isNewRTRecallAlertsToAgents() {
		return newRTRecallAlertsToAgents;
	}
	public void setNewRTRecallAlertsToAgents(boolean newRTRecallAlertsToAgents) {
		this.newRTRecallAlertsToAgents = newRTRecallAlertsToAgents;
	}
	public boolean isShowImagesForm() {
		return showImagesForm;
	}
	public void setShowImagesForm(boolean showImagesForm) {
		this.showImagesForm = showImagesForm;
	}
	public boolean isConfirmBeforeSubmitProperty() {
		return confirmBeforeSubmitProperty;
	}
	public void setConfirmBeforeSubmitProperty(boolean confirmBeforeSubmitProperty) {
		this.confirmBeforeSubmitProperty = confirmBeforeSubmitProperty;
	}
	public boolean isCompanySurveyOnLeadsCall() {
		return companySurveyOnLeadsCall;
	}
	public void setCompanySurveyOnLeadsCall(boolean companySurveyOnLeadsCall) {
		this.companySurveyOnLeadsCall = companySurveyOnLeadsCall;
	}
	public List<Long> getUnavailableLeadRecipients() {
		if(unavailableLeadRecipients==null){
			unavailableLeadRecipients= new ArrayList<Long>();
		}
		return unavailableLeadRecipients;
	}
	public void setUnavailableLeadRecipients(List<Long> unavailableLeadRecipients) {
		this.unavailableLeadRecipients = unavailableLeadRecipients;
	}
	public boolean isConductEmailSurvey() {
		return conductEmailSurvey;
	}
	public void setConductEmailSurvey(boolean conductEmailSurvey) {
		this.conductEmailSurvey = conductEmailSurvey;
	}
	public boolean isAutoFillContactName() {
		return autoFillContactName;
	}
	public void setAutoFillContactName(boolean autoFillContactName) {
		this.autoFillContactName = autoFillContactName;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public boolean isShowLogoCover() {
		return showLogoCover;
	}
	public void setShowLogoCover(boolean showLogoCover) {
		this.showLogoCover = showLogoCover;
	}
	public boolean isShowLogoSecondPage() {
		return showLogoSecondPage;
	}
	public void setShowLogoSecondPage(boolean showLogoSecondPage) {
		this.showLogoSecondPage = showLogoSecondPage;
	}
	public boolean isRecallTrakAddsEnabled() {
		return recallTrakAddsEnabled;
	}
	public void setRecallTrakAddsEnabled(boolean recallTrakAddsEnabled) {
		this.recallTrakAddsEnabled = recallTrakAddsEnabled;
	}
	public boolean isEmailWarranty() {
		return emailWarranty;
	}
	public void setEmailWarranty(boolean emailWarranty) {
		this.emailWarranty = emailWarranty;
	}
	public int getEmailWarrantyDaysFromInspection() {
		return emailWarrantyDaysFromInspection;
	}
	public void setEmailWarrantyDaysFromInspection(int emailWarrantyDaysFromInspection) {
		this.emailWarrantyDaysFromInspection = emailWarrantyDaysFromInspection;
	}
	public String getRecallChekReportStyle() {
		return recallChekReportStyle;
	}
	public void setRecallChekReportStyle(String recallChekReportStyle) {
		this.recallChekReportStyle = recallChekReportStyle;
	}
	public boolean isShowInspectorsNameReport() {
		return showInspectorsNameReport;
	}
	public void setShowInspectorsNameReport(boolean showInspectorsNameReport) {
		this.showInspectorsNameReport = showInspectorsNameReport;
	}
	public boolean isSendInspectorsNameLeads() {
		return sendInspectorsNameLeads;
	}
	public void setSendInspectorsNameLeads(boolean sendInspectorsNameLeads) {
		this.sendInspectorsNameLeads = sendInspectorsNameLeads;
	}
	public Map<String,String> getExcelUploadFieldMapping() {
		if(excelUploadFieldMapping==null){
			excelUploadFieldMapping = new HashMap<String,String>();
		}
		return excelUploadFieldMapping;
	}
	public void setExcelUploadFieldMapping(Map<String,String> excelUploadFieldMapping) {
		this.excelUploadFieldMapping = excelUploadFieldMapping;
	}
	public boolean isShowNotes() {
		return showNotes;
	}
	public void setShowNotes(boolean showNotes) {
		this.showNotes = showNotes;
	}
	public boolean isRemoveAgentRecallTrak() {
		return removeAgentRecallTrak;
	}
	public void setRemoveAgentRecallTrak(boolean removeAgentRecallTrak) {
		this.removeAgentRecallTrak = removeAgentRecallTrak;
	}
	public String getLeadClientEmailFrame() {
		return leadClientEmailFrame;
	}
	public void setLeadClientEmailFrame(String leadClientEmailFrame) {
		this.leadClientEmailFrame = leadClientEmailFrame;
	}
	public boolean isSingleForm() {
		return singleForm;
	}
	public void setSingleForm(boolean singleForm) {
		this.singleForm = singleForm;
	}
	public boolean isEmailInspectorNewRecallForClient() {
		return emailInspectorNewRecallForClient;
	}
	public void setEmailInspectorNewRecallForClient(boolean emailInspectorNewRecallForClient) {
		this.emailInspectorNewRecallForClient = emailInspectorNewRecallForClient;
	}
	public boolean isOfferExtendedServices() {
		return offerExtendedServices;
	}
	public void setOfferExtendedServices(boolean offerExtendedServices) {
		this.offerExtendedServices = offerExtendedServices;
	}
	/**
	 * setDefaults and both disableRecallTrak methods reach the map through this getter, so they
	 * work even after setPreferences(null).
	 */
	public Map<String,String> getPreferences() {
		if(preferences==null){
			preferences = new HashMap<String,String>();
		}
		return preferences;
	}
	public void setPreferences(Map<String,String> preferences) {
		this.preferences = preferences;
	}
	
	/**
	 * Checks for the key, not its value. An entry holding "false", if written directly into the
	 * map, still reports RecallTrak as disabled.
	 */
	public boolean isDisableRecallTrak() {
		return getPreferences().containsKey(DISABLE_RECALLTRAK);
	}
	
	/**
	 * Stores true as the text "true"; false removes the key entirely, so a disabled-off state
	 * leaves no trace in the map.
	 */
	public void setDisableRecallTrak(boolean disableRecallTrak) {
		if(disableRecallTrak){
			getPreferences().put(DISABLE_RECALLTRAK,"true");
		}else{
			getPreferences().remove(DISABLE_RECALLTRAK);
		}
	}
	
	public String getRecallTrakPhoneNumber() {
		return recallTrakPhoneNumber;
	}
	/**
	 * The stored value is the output of FormatUtility.stripPhoneNumber, not the raw input, so
	 * getRecallTrakPhoneNumber returns that processed form.
	 */
	public void setRecallTrakPhoneNumber(String recallTrakPhoneNumber) {
		this.recallTrakPhoneNumber = FormatUtility.stripPhoneNumber(recallTrakPhoneNumber);
	}
	/**
	 * Returns null until settings are set or loaded. Unlike getSubmissionSettings, it creates
	 * nothing on demand.
	 */
	public ContractorReferralSettings getContractorReferralSettings() {
		return contractorReferralSettings;
	}
	public void setContractorReferralSettings(ContractorReferralSettings contractorReferralSettings) {
		this.contractorReferralSettings = contractorReferralSettings;
	}
	public String getSchedulingSoftware() {
		return schedulingSoftware;
	}
	public void setSchedulingSoftware(String schedulingSoftware) {
		this.schedulingSoftware = schedulingSoftware;
	}
	public String getReportWritingSoftware() {
		return reportWritingSoftware;
	}
	public void setReportWritingSoftware(String reportWritingSoftware) {
		this.reportWritingSoftware = reportWritingSoftware;
	}
	
	/**
	 * A plain column flag. It is not set in setDefaults, so new instances start with false.
	 */
	public boolean isDisableISGAutoMarketingEmails() {
		return disableISGAutoMarketingEmails;
	}
	public void setDisableISGAutoMarketingEmails(boolean disableISGAutoMarketingEmails) {
		this.disableISGAutoMarketingEmails = disableISGAutoMarketingEmails;
	}
	/**
	 * Also not set in setDefaults, so it starts false on new instances.
	 */
	public boolean isRwsInsurance() {
		return rwsInsurance;
	}
	public void setRwsInsurance(boolean rwsInsurance) {
		this.rwsInsurance = rwsInsurance;
	}
	
	
	
}
