/*
 * Collects shared constant values: database pool names, keys for request parameters and
 * attributes, servlet paths, page parameter names, display labels and one long value. Every member
 * is static, so callers read them through the class name without making an instance. The recalls
 * pool name is the value that ImageUpload and IsServerDBUp in this package return to their base
 * classes as the pool to use.
 */
package net.telrenor.servlets;

/**
 * Purpose: To keep track of Servlet constants
 */
public class ISGServletConstants {
	//Pool names
	public static final String RECALLS_POOL_NAME = "recalls";
	/**
	 * Pool names are handed to base servlets as the database pool, as getDBName in ImageUpload and
	 * getDBPool in IsServerDBUp do with the recalls name.
	 */
	public static final String RWS_POOL_NAME = "rws";
	
	//General Request parameters
	public static final String TIMEZONE = "timezone";
	
	//Attribute request parameters
	public static final String ID = "id";
	/**
	 * Each value is the literal key that is looked up, so changing a string changes what pages and
	 * forms must send or read, even when the constant name stays the same.
	 */
	public static final String LOCKED_COMPANY_ID = "lockedCompanyId";
	public static final String COMPANY_ID = "companyId";
	public static final String COMPANY_NAME = "companyName";
	public static final String COMPANY_CONTACT = "companyContact";
	public static final String COMPANY_ADDRESS = "companyAddress";
	public static final String COMPANY_CITY = "companyCity";
	public static final String COMPANY_STATE = "companyState";
	public static final String COMPANY_ZIP = "companyZip";
	public static final String COMPANY_PHONE = "companyPhone";
	public static final String COMPANY_EMAIL = "companyEmail";
	public static final String COMPANY_LOGO = "companyLogo";
	public static final String COMPANY_PREFS = "companyPrefs";
	public static final String INSPECTOR_ID = "inspector";
	public static final String INSPECTOR_LIMIT_SEARCH_RESULTS = "inspectorLimitSearchResults";
	public static final String PROPERTY_ID = "propertyId";
	public static final String AGENT_ID = "agentId";
	public static final String AGENT_EMAIL = "agentEmail";
	public static String CONTACT_ID = "contactId";
	public static String LEADS_PROGRAM_ID = "leadsProgramId";
	public static final String LEAD_PRODUCT_ID = "leadProductId";
	public static String USER_ID = "userId";
	public static String USERNAME = "username";
	public static final String USER_PREFS = "userPreferences";
	public static final String USER_ROLE = "userRole";
	/**
	 * Unlike the camel-case keys around it, this value contains a space and reads as a label
	 * rather than a parameter key.
	 */
	public static final String BILLING_ADMIN = "Billing Admin";
	public static final String JSP = "jsp";
	/**
	 * InterestedInAlarm uses this as the key in its errors map when the lead notice fails.
	 */
	public static final String ERROR = "error";
	/**
	 * InterestedInAlarm sets this request attribute to its thank-you text after the lead notice is
	 * sent.
	 */
	public static final String MESSAGE = "message";
	public static final String CONFIRMATION_NUMBER = "confirmationNumber";
	public static final String RIGHT_COLUMN_CONTENT = "rightColumnContent";
	public static final String ORIGINAL_REQUEST = "originalRequest";
	/**
	 * Flag keys for enabled features; the strings, not the constant names, are what must match on
	 * both sides.
	 */
	public static final String RECALLCHEK_ENABLED = "recallchekEnabled";
	public static final String WARRANTY_ENABLED = "warrantyEnabled";
	public static final String SIMPLE_WARRANTY_ENABLED = "simpleWarrantyEnabled";
	public static final String TERMITE_ENABLED = "termiteEnabled";
	public static final String SEWER_GUARD_ENABLED = "sewerGuardEnabled";
	public static final String MOLDSAFE_ENABLED = "moldSafeEnabled";
	public static final String TOP_ENABLED = "topEnabled";
	public static final String FPFS_ENABLED = "fpfsEnabled";
	public static final String ALARM_INSPECTION_ENABLED = "alarmInspectionEnabled";
	public static final String DISTRIBUTOR = "distributor";
	public static final String DEALER = "dealer";
	public static final String TECHNICIAN = "technician";
	public static final String VALID_PAYMENT = "validPayment";
	public static final String TERMS_NOT_ACCEPTED = "termsNotAccepted";
	public static final String ALLOW_UNLINKED_AGENT_MODIFICATION = "allowUnlinkedAgentModification";
	
	//Servlets
	public static final String SERVLET_MANAGE_COMPANY = "/isg/employees/ManageCompany";
	/**
	 * All servlet paths but the mailer and the property summary sit under /isg/employees or
	 * /isg/inspectors; the property summary path hangs directly off the root.
	 */
	public static final String SERVLET_COMPANY_LOOKUP = "/isg/employees/CompanyLookup";
	public static final String SERVLET_SELECT_COMPANY = "/isg/employees/CompanySelect";
	public static final String SERVLET_MANAGE_INTEGRATION_ACCOUNT = "/isg/employees/ManageIntegrationAccount";
	public static final String SERVLET_INTEGRATION_ACCOUNT_LOOKUP = "/isg/employees/IntegratorLookup";
	public static final String SERVLET_SELECT_INTEGRATOR = "/isg/employees/IntegratorSelect";
	public static final String SERVLET_MANAGE_PAYMENT_METHOD = "/isg/inspectors/ManagePaymentMethod";
	public static final String SERVLET_MANAGE_CREDIT_CARD = "/isg/inspectors/ManageCreditCard";
	public static final String SERVLET_ADD_RECALLCHEK_PROPERTY = "/isg/employees/AddProperty";
	public static final String SERVLET_RECALLTRAK_MAILER = "/isg/emails/RecallTrakAgentMailer";
	public static final String SERVLET_RECALLTRAK_PROPERTY_SUMMARY = "/PropertySummary";
	public static final String SERVLET_RECEPTIONIST_SEARCH = "/isg/employees/ReceptionistSearch";

	//Page parameters
	public static final String MENU_ELEMENTS = "menuElements";
	/**
	 * Menu type values are upper case with a hyphen, unlike the camel-case keys nearby, so they
	 * must be matched exactly as written.
	 */
	public static final String RECALLCHEK_MENU_TYPE = "RECALLCHEK";
	public static final String RWSISG_MENU_TYPE = "RWS-ISG";
	public static final String SEARCH_CRITERIA = "searchCriteria";
	public static final String EDIT_FORM_LINKED_FROM = "reviewingProperties";	// indicates the link to this page was from the property review list
	public static final String RECALLCHEK_REVIEW = "recallchekReview";
	public static final String RECALLCHEK_SEARCH = "recallchekSearch";
	public static final String RTE_WIDTH = "rteWidth";
	public static final String RECALLTRAK_EMAIL_EVENT = "RecallTrak";
	/**
	 * Plain-text labels with spaces and digits; their full text, spacing included, is the value.
	 */
	public static final String NINETY_DAY_WARRANTY_CUSTOM_PRO = "90 Day Warranty Custom Pro";
	public static final String ONE_TWENTY_DAY_WARRANTY_CUSTOM_PRO = "120 Day Warranty";
	public static final String RESIDENTIAL_WARRANTY_SERVICES = "Residential Warranty Services";
	public static final String MOUNTAIN_ASSOCIATION = "Mountain Association";
	public static final String EMAIL = "email";
	public static final String WARRANTY_DURATION = "warrantyDuration";
	public static final String WARRANTY_DIVISION = "warrantyDivision";
	public static final String WARRANTY_FOR_BUYER = "warrantyForBuyer";
	public static final String TPP_DURATION = "tppDuration"; //Termite Protection Plan
	public static final String MOLDSAFE_DURATION = "moldSafeDuration";
	public static final String SEWERGARD_DURATION = "sewerGardDuration";
	public static final String RECALLCHEK_RELEASESTATUS = "recallchekReleaseStatus";
	public static final String RECALLCHEK_ENCRYPTED_ID = "recallchekEncryptedId";
	public static final String DISABLE_SEARCH_BY_CALL_EVENTS = "disableSearchByCallEvents";
	/**
	 * Begins and ends with a slash, unlike the servlet paths above, which have no trailing slash.
	 */
	public static final String PATH_COMPANY = "/recalls/Companies/";
	public static final String DOMAIN = "domain";
	public static final String COMPLAINT_SYSTEM_EMPLOYEE_DELAY = "complaintSystemEmployeeDelay";
	public static final String INTEGRATOR_ID = "integratorId";
	/**
	 * The only constant here that is not a String; it is a long literal with no derivation in this
	 * class.
	 */
	public static final long SYSTEM_AUTOMATION_USER = 742262459L;
}
