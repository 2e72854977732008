/*
 * Gathers the request paths of servlets as shared string constants, so links, redirects and form
 * actions elsewhere can use one spelling of each path.
 */
package net.telrenor.servlets;

public class FormActions  {

	/**
	 * The four billing paths sit under /isg/employees/billing and cover viewing, scheduling and
	 * editing payments.
	 */
	public static final String EMPLOYEE_VIEW_PAYMENTS = "/isg/employees/billing/ViewPayments";
	public static final String EMPLOYEE_SCHEDULE_PAYMENTS = "/isg/employees/billing/SchedulePayments";
	public static final String EMPLOYEE_EDIT_SCHEDULE_PAYMENTS = "/isg/employees/billing/EditSchedulePayments";
	public static final String EMPLOYEE_VIEW_SCHEDULED_PAYMENTS = "/isg/employees/billing/ViewScheduledPayments";
	/**
	 * This path and several below do not start with /isg, so they live outside the isg area used
	 * by most entries.
	 */
	public static final String EMPLOYEE_SET_FRANCHISE_DEFAULT_SETTINGS = "/franchise/SetFranchiseDefaultSettings";
	public static final String MANAGE_IDENTIFIED_RECALLS = "/isg/employees/ManageIdentifiedRecalls";
	public static final String MANAGE_LEAD_CALL = "/ManageLeadCall";
	public static final String SEARCH_CONCIERGE_LEADS = "/SearchConciergeLeads";
	public static final String EMPLOYEE_ACCESS_PORTAL = "/isg/employees/AccessPortal";
	/**
	 * The extended service screens for employees share the /isg/employees/extendedservices prefix.
	 */
	public static final String EMPLOYEE_EXTENDED_SERVICE_CALLS = "/isg/employees/extendedservices/ExtendedServiceCalls";
	public static final String EMPLOYEE_VIEW_EXTENDED_SERVICES = "/isg/employees/extendedservices/ViewExtendedServices";
	public static final String EMPLOYEE_VIEW_EXTENDED_SERVICE_TRANSACTIONS = "/isg/employees/extendedservices/ViewTransactions";
	public static final String EMPLOYEE_MANAGE_EXTENDED_SERVICE_POLICY_HOLDER_INFO = "/isg/employees/extendedservices/ManagePolicyHolderInfo";
	public static final String EMPLOYEE_MANAGE_EXTENDED_SERVICE_PAYMENT_INFO = "/isg/employees/extendedservices/ManagePayment";
	public static final String EMPLOYEE_CLAIMS_VIEW_FIELD_CHANGE_EVENTS = "/isg/employees/claims/ViewFieldChangeEvents";
	/**
	 * Inspector pages sit under /isg/inspectors.
	 */
	public static final String INSPECTOR_SEND_COMPANY_PASSWORD = "/isg/inspectors/SendCompanyPassword";
	public static final String INSPECTOR_DASHBOARD = "/isg/inspectors/Dashboard";
	public static final String RECALLCHEK_SAMSUNG_WASHER_RECALL = "/recallchek/SamsungWasherRecall";
	public static final String INTEGRATION_NXTINSPEKT_TIER = "/integration/NxtInspektTier";
	public static final String MANAGE_NOTES = "/isg/employees/ManageNotes";
	
}
