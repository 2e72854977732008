/*
 * Builds and sends the application's outgoing HTML emails: lead data problems, billing and invoice
 * notices, sales follow-ups, warranty delivery and internal alerts. Bodies are either assembled
 * inline from string pieces or fetched as rendered pages over HTTP from the running application,
 * whose base comes from the app.url system property. They are then handed to SendEmail. Invoice
 * emails share one pipeline: getInvoiceHtml fetches one rendered invoice and appends a download
 * link and search instructions, getInvoicesHtml joins several, and each sender returns false when
 * that HTML is null or blank. Scheduled follow-up methods query the persistence layer for
 * companies by date window and pick a message per company, while the remaining helpers read DNS MX
 * records and sync internal mailbox accounts.
 */
package net.telrenor.util;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.ClickThrough;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.employees.billing.GetPdf;
import net.telrenor.servlets.employees.billing.ViewInvoice;
import net.telrenor.users.User;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.mail.MailServerUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class EmailUtility {

	/**
	 * Shared by all static methods; used for send confirmations, follow-up progress and DNS lookup
	 * failures.
	 */
	private static Logger log = Logger.getLogger(EmailUtility.class);
	
	/**
	 * The three domain suffixes mark addresses hosted on the internal mail server; addUpdateEmail
	 * acts only on addresses containing one of them and strips them to get the mailbox user name.
	 */
	private static final String RWSISG_EMAIL_SUFFIX = "@services.example";
	private static final String RECALLCHEK_EMAIL_SUFFIX = "@portal.example";
	private static final String INSPECTOR_LAB_EMAIL_SUFFIX = "@testing.example";
	
	/**
	 * Semicolon-separated list, split into individual addresses by SendEmail.getEmailList before
	 * sending.
	 */
	private static final String FACEBOOK_ENABLED_RECIPIENTS = "amorgan@corp.example; bpatel@corp.example";
	
	/**
	 * Appended after every invoice rendered by getInvoiceHtml(Invoice), so a multi-invoice notice
	 * repeats these steps once per invoice.
	 */
	private static final String PROPERTY_SEARCH_INSTRUCTIONS = "<br/><b>How to see my submissions for this invoice:</b><br/>"
			+ "<ol><li>Login to your <a href=\"http://portal.example\">portal.example</a> account</li>"
			+ "<li>Choose Property Search at the top of the home page</li>"
			+ "<li>Property Type needs to be set to what service you want to search</li>"
			+ "<li>Add in the previous month dates for the Begin and End Date Submitted</li>"
			+ "<li>Click Perform Search</li>"
			+ "<li>Scroll down to see the list of submissions</li></ol>";
	
	/**
	 * The body is not built here: the signup page is requested over HTTP with the company and
	 * agent details as URL-encoded query parameters, and whatever HTML comes back is mailed to the
	 * agent's primary email. The boolean is SendEmail's own send result.
	 */
	public static boolean sendAgentRegistration(HttpServletRequest request, Agent agent, BillableGroup company) throws FailingHttpStatusCodeException, MalformedURLException, IOException {
		// String.valueOf turns a null website or phone number into the text "null" before
		// encoding, so those two parameters are never null here.
		String url = System.getProperty("app.url", "http://portal.example") + "/isg/emails/AgentSignupMailer.jsp?"
				+ "companyName=" + URLEncoder.encode(company.getCompanyName()) 
				+ "&contactName=" + URLEncoder.encode(company.getContactName())
				+ "&website=" + URLEncoder.encode(String.valueOf(company.getWebsite()))
				+ "&agentId=" + agent.getId()
				+ "&companyPhone=" + URLEncoder.encode(String.valueOf(company.getPhoneNumber()));
		String subject = company != null ? "Free Email Marketing from " +company.getCompanyName(): "Your request at portal.example";
		String html = "";
		
		html = HttpUtil.getWebPage(url);
		return SendEmail.sendHtmlEmail(agent.getPrimaryEmail(), subject, html);
	}
	
	public static boolean sendMissingLeadInfo(Lead lead) {
		// The product wording depends only on whether the property has a RecallChek attached;
		// every other property is described as an Inspector Services Group submission.
		String productType = lead.getProperty().getRecallChek() != null ? "RecallChek" : "RWS Inspector Services Group";
		String recipient = lead.getProperty().getCompany().getEmail();
		String subject = "URGENT: There is a problem with your " + productType + " Property submission for " + lead.getProperty().getStreet();
		String html = "<font color=red >Information is missing from a recent " + productType + " property submission, and requires your attention.</font><br/><br/>";
		
		// Shown in the body so the recipient can match the notice to a property; the links below
		// use the lead's encrypted id instead.
		long propertyId = lead.getProperty().getId();
		html += "The Alarm Lead submission for " + lead.getProperty().getStreet() + " " + lead.getProperty().getCity() + ", " + lead.getProperty().getState() + "(Property ID: " + propertyId
				+ ") did not have a phone number with it, which is required information for the Alarm Leads program you are signed up for.  To add a phone number to this property, click Update Property below.  Or, "
				+ "if you did not intend on submitting an alarm lead, there are links to remove the Alarm Lead submission from this property, or disable Alarm Lead submission for all properties submitted through portal.example"
				+ "(Not recommended:  You should only do this if you intend on submitting your Alarm Leads separately):<br/><br/>";
		
		// Both links point at the same update page with the lead's encrypted id; the second adds
		// deselectLead=true so the same page removes the lead instead of editing it.
		html += "<a href=\"http://portal.example/UpdateMissingInfo?propertyId=" + lead.getEncryptedId() + "\">Update Property</a><br/><br/>";
		html += "<a href=\"http://portal.example/UpdateMissingInfo?propertyId=" + lead.getEncryptedId() + "&deselectLead=true\">Remove Alarm Lead from this Property</a><br/><br/>";

		html += "Failure to update the Alarm Lead within 20 days of the inspection date will invalidate your Alarm Lead submission, and you will be charged full price for the services selected for this property.  "
				+ "If you are submitting to RecallChek through 3rd party software, it is likely that a configuration change on their end will fix the missing information problem.  You should contact your 3rd party provider to find out how to submit client phone numbers along with your RecallChek.  "
				+ "If you are not a part of an Alarm Leads program, please contact RWS Inspector Services Group at 1-555-010-0100 to have the problem remedied.<br/><br/>";
		html += "Sincerely,<br/><br/>The Inspector Services Group Team";

		// Sent to the submitting company's email on file; unlike sendInvalidLeadInfo, nothing is
		// recorded on the lead here.
		return SendEmail.sendHtmlEmail(recipient, subject, html);
	}

	/**
	 * Sends the invalid-phone notice and, only when the send succeeds, appends an EmailEvent to
	 * the lead's email event list. Nothing in this method saves the lead, so the event reaches
	 * storage only if the caller persists the lead afterwards.
	 */
	public static boolean sendInvalidLeadInfo(Lead lead, LeadCallEvent.Disposition disposition) {
		String productType = lead.getProperty().getRecallChek() != null ? "RecallChek" : "RWS Inspector Services Group";
		String recipient = lead.getProperty().getCompany().getEmail();
		String subject = "URGENT: There is a problem with your " + productType + " Property submission for " + lead.getProperty().getStreet();
		String html = "<font color=red >Information is invalid from a recent " + productType + " property submission, and requires your attention.</font><br/><br/>";
		String phoneNumberDescription = "";
		
		boolean sent = false;
		
		long propertyId = lead.getProperty().getId();

		// Maps the call disposition to the phrase that completes "was submitted with a phone
		// number ...". Any disposition not listed leaves the phrase empty, so the sentence reads
		// "with a phone number ." and the mail is still sent.
		if(LeadCallEvent.Disposition.Invalid_Number.equals(disposition)) {
			phoneNumberDescription = "that <b>is invalid</b>";
		}
		else if(LeadCallEvent.Disposition.Agent_Phone_Number.equals(disposition)) {
			phoneNumberDescription = "that <b>belongs to the buyer's agent</b>";
		}
		else if(LeadCallEvent.Disposition.Disconnected.equals(disposition)) {
			phoneNumberDescription = "that <b>is disconnected</b>";
		}
		else if(LeadCallEvent.Disposition.Wrong_Number.equals(disposition)) {
			phoneNumberDescription = "that <b>does not belong to the buyer of this property</b>";
		}
		else if(LeadCallEvent.Disposition.Too_Many_Duplicates.equals(disposition)) {
			phoneNumberDescription = "that <b>has been submitted for at least 5 other properties.  The phone number submitted is no longer being accepted</b>";
		}
		
		html += "The Alarm Lead submission for " + lead.getProperty().getFirstName() + " " +
				 lead.getProperty().getLastName() + " located at " + lead.getProperty().getStreet() + " " + lead.getProperty().getCity() + ", " + lead.getProperty().getState() + "(Property ID: " + propertyId
				+ ") was submitted with a phone number " + phoneNumberDescription + ".  A valid phone number for the buyer is required in order for this Alarm Lead submission to be valid. "
				+ "To update the phone number for this property with a valid buyer's phone number, click Update Property below.  Or, "
				+ "if you do not know the phone number, there are links to remove the Alarm Lead submission from this property:<br/><br/>";
		
		html += "<a href=\"http://portal.example/UpdateMissingInfo?propertyId=" + lead.getEncryptedId() + "\">Update Property</a><br/><br/>";
		html += "<a href=\"http://portal.example/UpdateMissingInfo?propertyId=" + lead.getEncryptedId() + "&deselectLead=true\">Remove Alarm Lead from this Property</a><br/><br/>";

		html += "Failure to update the Alarm Lead within 10 days of this notice will invalidate your Alarm Lead submission, and you will be charged full price for the services selected for this property. "
				+ "If you are not a part of the Alarm Leads program, please contact RWS Inspector Services Group at 1-555-010-0100 to have the problem remedied.<br/><br/>";
		html += "Sincerely,<br/><br/>The Inspector Services Group Team";
		
		// Sent through the list-based sender with a fixed from and reply-to, and with an empty CC
		// list; getEmailList splits the company email field into separate addresses.
		sent = SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);

		//record the sent notification on the lead
		if(sent) {
			log.info("Invalid Number alert sent for property " + lead.getProperty().getId());
			EmailEvent emailEvent = new EmailEvent();
			emailEvent.setEmail(recipient);
			emailEvent.setEmailType("Invalid Lead Notification");
			emailEvent.setSent(true);
			// The event is only added to the lead's in-memory collection here.
			lead.getEmailEvents().add(emailEvent);
		}
		
		return sent;
	}
	
	
	/**
	 * Numbers the links by position rather than by invoice id; two invoices give "Download Invoice
	 * 1" and "Download Invoice 2". An empty list still returns the heading with no links.
	 */
	private static String getInvoiceDownloadLinks(List<Invoice> invoices) {
		String links = "<br/><br/>";
		int i = 1;
		links += "<b>You may download a PDF of your invoice by clicking the links below.</b><br/>";
		for(Invoice invoice : invoices) {
			// The company id goes into each link next to the invoice id, taken from each invoice,
			// so a list spanning companies gets correct per-invoice links.
			links += "<a href=\"" + System.getProperty("app.url", "http://portal.example") + "/isg/GetInvoicePdf?invoiceId=" + invoice.getId() + "&companyId=" + invoice.getCompanyId() + "\">Download Invoice " + i + "</a><br/>";
			i++;
		}
		return links;
	}
	
	/**
	 * Single-invoice form of the link block; getInvoiceHtml(Invoice) appends it under each
	 * rendered invoice.
	 */
	public static String getInvoiceDownloadLinkHtml(long invoiceId, long companyId) {
		String links = "<br/><br/>";
		links += "<b>You may download a PDF of your invoice by clicking the link below.</b><br/>";
		links += "<a href=\"" + getInvoiceDownloadLink(invoiceId, companyId) + "\">Download Invoice</a><br/>";
		return links;
	}
	
	/**
	 * Base address comes from the app.url system property, so links in mail point at whichever
	 * deployment sent them.
	 */
	public static String getInvoiceDownloadLink(long invoiceId, long companyId) {
		return System.getProperty("app.url", "http://portal.example") + "/isg/GetInvoicePdf?invoiceId=" + invoiceId + "&companyId=" + companyId;
	}
	
	/**
	 * Overdue notice: states the count and combined total of the unpaid invoices, then asks check
	 * payers to mail a check and everyone else to update their card. Returns false without sending
	 * if any invoice fails to render.
	 */
	public static boolean sendDelinquentNotice(BillableGroup company, String recipient, List<Invoice> invoices) {
		// Example: invoices of 120.00 and 80.50 give a total of 200.5, printed as "$200.50" by
		// formatPrice with two decimals.
		float total = InvoiceUtility.getInvoicesTotal(invoices);
		String subject = "URGENT: Your RWSISG Account Requires Action - " + company.getCompanyName() + " " 
				+ FormatUtility.getDateString(new Date());
		
		String html = "You currently have " + invoices.size() + " unpaid invoices from RWS Inspector Services Group which total $" + FormatUtility.formatPrice(total, 2) + ".  ";
		// Payment instructions depend only on the billing setting; a company that does not pay by
		// check is always pointed to the card update page.
		if(company.getBillingSettings().isPaysByCheck() == true) {
			html += "To avoid a disruption in service, please mail a check for $" + FormatUtility.formatPrice(total, 2) + " to RWS Inspector Services Group.";
		}
		else {
			html += "To avoid a disruption in service, please update your credit card on file at http://portal.example . "
					+ " Once you are logged in, there is an option, Billing Settings, in the Manage Account drop down menu.  You can update your credit card information here."
					+ "  You may also contact our office at 1-555-010-0100 to resolve your balance.";
		}
		html += "<br/><br/>";
		html += "Sincerely,<br/><br/>RWS Inspector Services Group<br/><br/>";
		
		// getInvoicesHtml returns null as soon as one invoice page comes back empty, so a partial
		// notice is never sent. An empty invoice list is not caught here, because the download
		// heading alone is non-blank and the mail goes out saying 0 unpaid invoices.
		String invoicesHtml = getInvoicesHtml(invoices);
		if(invoicesHtml == null || invoicesHtml.trim().length() <= 0) {
			return false;
		}
		html += invoicesHtml;
				
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	
	/**
	 * Same structure and failure rules as sendDelinquentNotice, but with softer wording that asks
	 * for payment before month end.
	 */
	public static boolean sendPastNotice(BillableGroup company, String recipient, List<Invoice> invoices) {
		float total = InvoiceUtility.getInvoicesTotal(invoices);
		String subject = "URGENT: Your RWSISG Account Requires Action - " + company.getCompanyName() + " " 
				+ FormatUtility.getDateString(new Date());
		
		String html = "You currently have " + invoices.size() + " unpaid invoices from RWS Inspector Services Group which total $" + FormatUtility.formatPrice(total, 2) + ".  "
				+ "To avoid a disruption in service please make your payment before the end of the month.  ";
		if(company.getBillingSettings().isPaysByCheck() == true) {
			html += "Please mail a check for $" + FormatUtility.formatPrice(total, 2) + " to RWS Inspector Services Group.";
		}
		else {
			html += "Please update your credit card on file at http://portal.example . "
					+ " Once you are logged in, there is an option, Billing Settings, in the Manage Account drop down menu.  You can update your credit card information here."
					+ "  You may also contact our office at 1-555-010-0100 to resolve your balance.";
		}
		html += "<br/><br/>";
		html += "Sincerely,<br/><br/>RWS Inspector Services Group Staff<br/><br/>";
		
		String invoicesHtml = getInvoicesHtml(invoices);
		if(invoicesHtml == null || invoicesHtml.trim().length() <= 0) {
			return false;
		}
		html += invoicesHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * Reminder for invoices on a payment plan; the amount shown is what remains after payments,
	 * not the invoice total.
	 */
	public static boolean sendPaymentPlanNotice(BillableGroup company, String recipient, List<Invoice> invoices) {
		float total = InvoiceUtility.getInvoicesTotal(invoices);
		float amountPaid = InvoiceUtility.getInvoicesAmountPaid(invoices);
		// Example: invoices totalling 300.00 with 100.00 already paid show "$200.00" as the
		// outstanding balance.
		float outstandingBalance = total - amountPaid;
		String subject = "Inspector Services Group: Payment Plan Invoices - " + company.getCompanyName() + " " 
				+ FormatUtility.getDateString(new Date());
		
		String html = "You are currently enrolled in a payment plan with Inspector Services Group. This is just a notice of your outstanding invoices. You currently have " 
				+ invoices.size() + " invoices on a payment plan which total $" + FormatUtility.formatPrice(outstandingBalance, 2) + ".  <br/><br/>" +
				"<b>If anything has changed with your ability to follow the terms of your payment plan please contact Inspector Services Group at 1-555-010-0100 to discuss payment options.";
		html += "<br/><br/>";
		html += "Sincerely,<br/><br/>Inspector Services Group Staff<br/><br/>";
		
		String invoicesHtml = getInvoicesHtml(invoices);
		if(invoicesHtml == null || invoicesHtml.trim().length() <= 0) {
			return false;
		}
		html += invoicesHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * The invoice arrives as an Object so that both Invoice and LeadRecipientInvoice can be
	 * passed; the id, dates and amount come in separately because the two types are not handled
	 * through a shared interface here.
	 */
	public static boolean sendScheduledPaymentFailedNotice(String recipient, Object invoiceObject, long invoiceId, Date startDate, Date endDate, Transaction transaction, float amount) {
		String subject = "IMPORTANT: Scheduled Payment Failed for Invoice " + FormatUtility.getDateString(startDate) + " - " 
					+ FormatUtility.getDateString(endDate) + " - #" + invoiceId;
		
			String html = "Your scheduled payment for invoice " + invoiceId + " from RWS Inspector Services Group in the amount of $" + FormatUtility.formatPrice(amount, 2)
						+ " could not be processed.  ";
			// With no transaction, or with a status other than the three listed, no reason
			// sentence is added and the mail only says the payment could not be processed.
			if(transaction != null) {
				if("Declined".equals(transaction.getStatus())) {
					html += "An attempt to run your card for this amount was declined.  ";
				}
				else if("Expired".equals(transaction.getStatus())) {
					html += "The card we have on file for you has expired.  ";
				}				
				else if("Error".equals(transaction.getStatus())) {
					html += "An error occurred running your card.  ";
				}
			}
			html	+= "Please update your credit card on file at http://portal.example . "
					+ " Once you are logged in, there is an option, Billing Settings, in the Manage Account drop down menu.  You can update your credit card information here."
					+ "  You may also contact our office at 1-555-010-0100 to resolve your billing issue."
					+ "  Failure to resolve your billing issue before the next billing cycle may result in a disruption of service.";
			html += "<br/><br/>";
			html += "Sincerely,<br/><br/>RWS Inspector Services Group Staff<br/><br/>";
	
			String invoiceHtml = null;
			// An Invoice gets the rendered page plus the download link and search instructions. A
			// LeadRecipientInvoice is fetched by id alone and gets neither. Any other type leaves
			// the HTML null, so the method returns false without sending.
			if(invoiceObject instanceof Invoice) {
				invoiceHtml = getInvoiceHtml((Invoice)invoiceObject);
			}
			else if(invoiceObject instanceof LeadRecipientInvoice) {
				invoiceHtml = getInvoiceHtml(invoiceId);
			}
			if(invoiceHtml == null || invoiceHtml.trim().length() <= 0) {
				return false;
			}
			html += invoiceHtml;
			
			return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * Failure notice driven by the invoice's own state rather than a transaction record; the total
	 * comes from InvoiceUtility for this one invoice.
	 */
	public static boolean sendPaymentFailedNotice(BillableGroup company, String recipient, Invoice invoice) {
		float total = InvoiceUtility.getInvoiceTotal(invoice);
		String subject = "IMPORTANT: Payment Failed for Invoice " + FormatUtility.getDateString(invoice.getStartDate()) + " - " 
				+ FormatUtility.getDateString(invoice.getEndDate()) + " - #" + invoice.getId();
		
		String html = "You currently have an outstanding invoice from RWS Inspector Services Group for $" + FormatUtility.formatPrice(total, 2) + ".  ";
		// Only DECLINED, EXPIRED and NO_CARD add a reason sentence; any other state goes straight
		// to the card-update instructions.
		if(Invoice.InvoiceState.DECLINED.equals(invoice.getInvoiceState())) {
			html += "An attempt to run your card for this amount was declined.  ";
		}
		else if(Invoice.InvoiceState.EXPIRED.equals(invoice.getInvoiceState())) {
			html += "The card we have on file for you has expired.  ";
		}
		else if(Invoice.InvoiceState.NO_CARD.equals(invoice.getInvoiceState())) {
			html += "We do not have a card on file for you.  ";
		}
		html	+= "Please update your credit card on file at http://portal.example . "
				+ " Once you are logged in, there is an option, Billing Settings, in the Manage Account drop down menu.  You can update your credit card information here."
				+ "  You may also contact our office at 1-555-010-0100 to resolve your billing issue."
				+ "  Failure to resolve your billing issue before the next billing cycle may result in a disruption of service.";
		html += "<br/><br/>";
		html += "Sincerely,<br/><br/>RWS Inspector Services Group Staff<br/><br/>";

		String invoiceHtml = getInvoiceHtml(invoice);
		if(invoiceHtml == null || invoiceHtml.trim().length() <= 0) {
			return false;
		}
		html += invoiceHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * Sends the rendered invoice alone, with no covering text; the subject carries the billing
	 * period and the invoice number.
	 */
	public static boolean sendInvoice(BillableGroup company, String recipient, Invoice invoice) {
		String subject = "RWS Inspector Services Group Invoice from " + FormatUtility.getDateString(invoice.getStartDate()) + " - " 
				+ FormatUtility.getDateString(invoice.getEndDate()) + " - #" + invoice.getId();
		
		String html = "";
		String invoiceHtml = getInvoiceHtml(invoice);
		if(invoiceHtml == null || invoiceHtml.trim().length() <= 0) {
			return false;
		}
		List<Invoice> invoices = new ArrayList<Invoice>();
		invoices.add(invoice);
		html += invoiceHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * Integration invoices are rendered by id through the same invoice page as regular invoices,
	 * but without the download link and search instructions.
	 */
	public static boolean sendInvoice(String email, IntegrationInvoice invoice) {
		String subject = "RWS Inspector Services Group Invoice from " + FormatUtility.getDateString(invoice.getStartDate()) + " - " 
				+ FormatUtility.getDateString(invoice.getEndDate()) + " - #" + invoice.getId();
		
		String html = "";
		String invoiceHtml = getInvoiceHtml(invoice.getId());
		if(invoiceHtml == null || invoiceHtml.trim().length() <= 0) {
			return false;
		}
		html += invoiceHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(email), new ArrayList<String>(), subject, html);
	}
	
	
	
	/**
	 * Sent when a prepaid package is used up; the total shown is the whole invoice total from
	 * InvoiceUtility.
	 */
	public static boolean sendNoPrepaidNotice(BillableGroup company, String recipient, Invoice invoice) {
		float total = InvoiceUtility.getInvoiceTotal(invoice);
		String subject = "IMPORTANT: RWSISG - Insufficient Prepaid items for Invoice " + FormatUtility.getDateString(invoice.getStartDate()) + " - " 
				+ FormatUtility.getDateString(invoice.getEndDate()) + " - #" + invoice.getId();
		
		String html = "You're prepaid package has been exhausted, and you currently have an outstanding invoice from RWS Inspector Services Group for $" + FormatUtility.formatPrice(total, 2) + ".<br/><br/>";
		
		html	+= "Please reply to this email to arrange for another prepaid pack purchase, or call our office at 1-555-010-0100.  "
					+ "Failure to arrange for another prepaid purchase before the next billing cycle, the first of each month, will result in your outstanding invoice being run for the remaining balance of the invoice.";
		html += "<br/><br/>";
		html += "Sincerely,<br/><br/>RWS Inspector Services Group Staff<br/><br/>";
	
		String invoiceHtml = getInvoiceHtml(invoice);
		if(invoiceHtml == null || invoiceHtml.trim().length() <= 0) {
			return false;
		}
		html += invoiceHtml;
			
		return SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(recipient), new ArrayList<String>(), subject, html);
	}
	
	/**
	 * Joins each invoice's HTML with a blank-line gap, then adds one combined link list at the
	 * end. Because every per-invoice block already has its own link and instructions, each
	 * invoice's link appears twice in the result.
	 */
	private static String getInvoicesHtml(List<Invoice> invoices) {
		String html = "";
		for(Invoice invoice : invoices) {
			String invoiceHtml = getInvoiceHtml(invoice);
			if(invoiceHtml == null || invoiceHtml.trim().length() == 0) {
				// A null return, rather than partial HTML, is what every caller checks to decide
				// not to send.
				return null;
			}
			html += invoiceHtml;
			html += "<br/><br/>";
		}
		html += getInvoiceDownloadLinks(invoices);
		return html;
	}
	
	/**
	 * Fetches the invoice page for an id through HttpUtil.getWebPage; the result is returned
	 * unchanged and may be null or blank, which the callers check.
	 */
	private static String getInvoiceHtml(long invoiceId) {
		String localAddress = System.getProperty("app.url", "http://portal.example");
		String servletAddress = localAddress + GetPdf.INVOICE_SERVLET + "?" + ViewInvoice.INVOICE_ID + "=" + invoiceId 
				+ "&key=INVOICE_ACCESS_KEY_PLACEHOLDER";
		String html = null;
	
		html = HttpUtil.getWebPage(servletAddress);
		return html;
	}
	/**
	 * Like the id-based overload, but it appends the download link and search instructions only
	 * when the fetched page is non-blank, so a failed fetch still reads as empty to the callers.
	 */
	private static String getInvoiceHtml(Invoice invoice) {
		String localAddress = System.getProperty("app.url", "http://portal.example");
		String servletAddress = localAddress + GetPdf.INVOICE_SERVLET + "?" + ViewInvoice.INVOICE_ID + "=" + invoice.getId()
				+ "&key=INVOICE_ACCESS_KEY_PLACEHOLDER";
		String html = null;
	
		html = HttpUtil.getWebPage(servletAddress);
		
		if(html != null && html.trim().length() > 0) {
			html += getInvoiceDownloadLinkHtml(invoice.getId(), invoice.getCompanyId());
			html += PROPERTY_SEARCH_INSTRUCTIONS;
		}
		
		return html;
	}
	
	/**
	 * Builds an internal alert from a click-through form. The subject joins first and last name
	 * with a tab and is not escaped. Each body field is HTML-escaped because it holds visitor
	 * input placed into markup.
	 */
	public static boolean sendClickThroughAlarmLeadNotice(ClickThrough clickThrough) {
		String html = "";
		String subject = clickThrough.getFirstName() + "\t"
		          + clickThrough.getLastName() + " is interested in an alarm";

		html += "First Name: " + escapeHtml(clickThrough.getFirstName()) + "<br/>";
		html += "Last Name: " + escapeHtml(clickThrough.getLastName()) + "<br/>";
		html += "Phone Number: " + escapeHtml(clickThrough.getPhoneNumber()) + "<br/>";
		html += "Street: " + escapeHtml(clickThrough.getStreet()) + "<br/>";
		html += "City: " + escapeHtml(clickThrough.getCity()) + "<br/>";
		html += "State: " + escapeHtml(clickThrough.getState()) + "<br/>";
		html += "Zipcode: " + escapeHtml(clickThrough.getZipcode()) + "<br/>";
		html += "Best Time to Call: " + escapeHtml(clickThrough.getBestTimeToCall()) + "<br/>";
		html += "Notes: " + escapeHtml(clickThrough.getSpecialInstructions()) + "<br/>";
		
		return SendEmail.sendHtmlEmail("dlee@portal.example", subject, html);
	}
	
	/**
	 * Escapes the five characters that are special in HTML text and attribute values. For example,
	 * Tom & "Jo" <b> becomes Tom &amp; &quot;Jo&quot; &lt;b&gt;. A null value becomes the text
	 * "null" through String.valueOf rather than an empty string.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				// The ampersand is handled character by character in a single pass, so entities
				// produced for other characters are never escaped a second time.
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Follow-up for a company that has submitted nothing since its one-on-one call; sent from a
	 * fixed address to the company email using the four-argument sendHtmlEmail.
	 */
	private static boolean sendNoActivitySinceOneOnOneFollowup(BillableGroup company) {
		String html = "";
		String subject = "portal.example Account for " + company.getCompanyName();
		
		html += company.getContactName() + ",<br/><br/>";
		html += "This email is to follow up on your RecallChek call you had 2 weeks ago that went over some of the services we offer to Home Inspectors. Your account was set up with a FREE RecallChek report so you could try it out on your own home first and see exactly what your client will see. The report is 100 % customized with your company name and logo! Please take a few minutes to use this FREE Report when you can.<br/><br/>";
		html += "If you forgot your password to your account, please click <a href=\"http://portal.example/isg/ForgotPassword.fjsp\">here</a> and enter in your email address and the security code and we will instantly email you your login information.<br/><br/>";
		html += "Did you know that you can submit your client's information directly from your smart phone or tablet? We have a FREE app that you can download today. Just search your app market for \"RecallChek\" and download it today! There will be a short video that you can watch that explains how easy this is to use.<br/><br/>";
		html += "Please let us know if you have any questions. You can call our office at 1-555-010-0100 or simply reply to this email.<br/><br/>";
		html += "We look forward to helping your business grow!<br/><br/>";
		html += "Alex Morgan<br/>Director of Business Development<br/>555-010-0100<br/>www.portal.example<br/>www.company-info.example";
		
		
		return SendEmail.sendHtmlEmail("amorgan@corp.example", "amorgan@portal.example", company.getEmail(), subject, html);
	}
	
	/**
	 * Counterpart for a company that has submitted at least one property since the call; only the
	 * middle paragraph differs from the no-activity version.
	 */
	private static boolean sendActivitySinceOneOnOneFollowup(BillableGroup company) {
		String html = "";
		String subject = "portal.example Account for " + company.getCompanyName();
		
		html += company.getContactName() + ",<br/><br/>";
		html += "This email is to follow up on your RecallChek call you had 2 weeks ago that went over some of the services we offer to Home Inspectors. "
				+ "We see that you have submitted at least one client into your account and want to make sure you do not have questions or concerns that we can help you with. "
				+ "We understand that implementation is the hardest part and want to make sure this is an easy transition for you into your business.<br/><br/>";
		html += "Did you know that you can submit your client's information directly from your smart phone or tablet? We have a FREE app that you can download today. Just search your app market for \"RecallChek\" and download it today! There will be a short video that you can watch that explains how easy this is to use.<br/><br/>";
		html += "Please let us know if you have any questions. You can call our office at 1-555-010-0100 or simply reply to this email.<br/><br/>";
		html += "We look forward to helping your business grow!<br/><br/>";
		html += "Alex Morgan<br/>Director of Business Development<br/>555-010-0100<br/>www.portal.example<br/>www.company-info.example";
		
		
		return SendEmail.sendHtmlEmail("amorgan@corp.example", "amorgan@portal.example", company.getEmail(), subject, html);
	}
	
	/**
	 * Sends one follow-up to each company whose one-on-one date is the start of the day
	 * daysFromOneOnOne days ago and whose status is not Do_Not_Call. The wording depends on
	 * whether the company submitted any property since then. The persistence session is closed in
	 * the finally block, including on the early return when no company matches.
	 */
	public static void sendOneOnOneFollowups(int daysFromOneOnOne) {
		PersistenceInterface pi = new PersistenceInterface();
		try {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		// The one-on-one field is compared for exact equality, so this works only if it is stored
		// at the beginning of a day; a value with a time of day would not match.
		Date oneOnOneDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(daysFromOneOnOne).toDate());
		constraints.add(new SearchCriteria("oneOnOne", oneOnOneDate, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("accountStatus", BillableGroup.AccountStatus.Do_Not_Call, SearchCriteria.searchTypes.INEQUALITY));
		
		// First query: the candidate companies themselves, needed both for the IN filter below and
		// for sending.
		List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, constraints);
		if(companies.size() == 0) {
			return;
		}
		// Second query returns only distinct company ids, through the projection, for properties
		// submitted by the candidates between the one-on-one date and now.
		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company", companies, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("dateSubmitted", oneOnOneDate, new Date(), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		List<Long> submittingCompanyIds = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
		
		for(BillableGroup company : companies) {
			// Companies under either of these two franchisor ids never get this follow-up.
			if(company.getFranchisor() != null && (company.getFranchisor().getId() == 14401884l || company.getFranchisor().getId() == 14401883l)) {
				continue;
			}
			// Membership in the id list picks the message. For example, three candidates of which
			// one submitted once yesterday give one activity email and two no-activity emails.
			if(submittingCompanyIds.contains(company.getId())) {
				log.info("Sending one on one followup for actively submitting company " + company.getCompanyName() + "\t" + company.getPhoneNumber());
				sendActivitySinceOneOnOneFollowup(company);
			}
			else {
				log.info("Sending one on one followup for nonsubmitting company " + company.getCompanyName() + "\t" + company.getPhoneNumber());
				sendNoActivitySinceOneOnOneFollowup(company);
			}
			
		}
		} finally {
			pi.close();
		}
		
	}
	
	
	/**
	 * Reminder for a company with no recent submissions. It goes to the company with an empty CC
	 * list, and the second address list passed to the list-based sender carries two internal
	 * addresses.
	 */
	private static boolean sendNoActivityFollowup(BillableGroup company) {
		String html = "";
		String subject = "portal.example Account for " + company.getCompanyName();
		
		html += company.getContactName() + ",<br/><br/>";
		html += "Just a friendly reminder email to you that we have not seen any submissions on your account in a few weeks and we want to see if there was anything that we could help you with? "
				+ "We understand that you get busy and things get moved to the back of the line but we want to make sure we are getting your submissions for your clients.<br/><br/>";
		html += "Please let us know if you have any questions by replying to this email or call our office at 555-010-0100. We want to make sure you are submitting the easiest way possible as"
				+ " there may be an easier, more automated way, for you to submit your information as close to the inspection date as possible.<br/><br/>";
		html += "Did you know we are integrated with a few of the largest report writing software companies?  Did you know that you can submit your client's information directly from your smart phone or tablet?  "
				+ "We have a FREE app that you can download today. Just search your app market for \"RecallChek\" and download it today! "
				+ "There will be a short video that you can watch that explains how easy this is to use in your app store. <br/><br/>";
		
		html += "<b>Inspector Services Group</b><br/> 555-010-0100<br/>"
				+	"<a href=\"http://portal.example\">www.portal.example</a><br/>"
				+	"<a href=\"http://growth-tips.example\">www.growth-tips.example</a><br/>";
						
		
		return SendEmail.sendMandrillHtmlEmail("amorgan@corp.example", "amorgan@portal.example", SendEmail.getEmailList(company.getEmail()), new ArrayList<String>(),
				SendEmail.getEmailList("amorgan@corp.example;cnguyen@corp.example"), subject, html);		
	}
	
	/**
	 * The service ids counted as a submission in sendNoActivityFollowups; a property whose
	 * products all have other service ids does not count as activity.
	 */
	public static List<String> getValidServiceIds() {
		List<String> serviceIds = new ArrayList<String>();
		serviceIds.add("recallchek");
		serviceIds.add("limitedWarranty");
		serviceIds.add("termiteProtection");
		serviceIds.add("sewerGuard");
		serviceIds.add("moldSafe");
		serviceIds.add("radonProtection");
		serviceIds.add("inspectionLead");
		serviceIds.add("roofProtectionPlan");
		return serviceIds;
	}
	
	/**
	 * Finds companies that submitted a listed product on the single day daysFromLastSubmission
	 * days ago but nothing since, and sends each one the no-activity reminder. For example, with
	 * 30 the first window covers that whole day, the second runs from the start of the next day to
	 * now, and the log says "last 29 days".
	 */
	public static void sendNoActivityFollowups(int daysFromLastSubmission) {
		PersistenceInterface pi = new PersistenceInterface();
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		Date lastSubmissionDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(daysFromLastSubmission).toDate());
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("product.serviceId", getValidServiceIds(), SearchCriteria.searchTypes.IN));
		// Beginning-of-day to end-of-day bounds limit the first query to exactly one calendar day.
		constraints.add(new SearchCriteria("product.dateSubmitted", lastSubmissionDate, FormatUtility.adjustDateEndOfDay(lastSubmissionDate), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("company.accountStatus", BillableGroup.AccountStatus.Do_Not_Call, SearchCriteria.searchTypes.INEQUALITY));
		constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		
		// Distinct company ids only, through the projection; the variable name assumes 30, but the
		// window follows the argument.
		List<Long> companiesSubmitted30DaysAgo = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
				
		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("product.serviceId", getValidServiceIds(), SearchCriteria.searchTypes.IN));
		// Starts one day after the first window, so a submission on the target day alone does not
		// count as recent activity.
		constraints.add(new SearchCriteria("product.dateSubmitted", new DateTime(lastSubmissionDate).plusDays(1).toDate(), new Date(), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("company.accountStatus", BillableGroup.AccountStatus.Do_Not_Call, SearchCriteria.searchTypes.INEQUALITY));
		constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		
		List<Long> companiesSubmittedLast30Days = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
		
		for(Long companyId : companiesSubmitted30DaysAgo) {
			// A linear contains on a list, once per candidate, is what excludes companies that
			// submitted again.
			if(!companiesSubmittedLast30Days.contains(companyId)) {
				BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				// Only the presence of the preference key is checked, so any stored value, even
				// one like "false", suppresses the email.
				if(company.getCompanyPreferences().getPreferences().containsKey("disableNoActivityEmail") == true) {
					continue;
				}
				// The same two franchisor ids excluded from the one-on-one follow-ups are skipped
				// here.
				if(company.getFranchisor() != null && (company.getFranchisor().getId() == 14401884l || company.getFranchisor().getId() == 14401883l)) {
					continue;
				}
				log.info("Sending no activity last " + (daysFromLastSubmission - 1) + " days email to company " + company.getCompanyName() + "\t" + company.getPhoneNumber());
				sendNoActivityFollowup(company);
			}
		}
		pi.close();
	}
	
	/**
	 * Emails the client the warranty terms with the policy bytes attached as one PDF. The
	 * attachment name is built from the property's street as given, for example
	 * HomeInspectionWarrantyPolicy_12 Main St.pdf.
	 */
	public static boolean sendWarranty(LimitedWarranty warranty, String emailRecipient, byte[] policy) {
		ResidentialProperty property = warranty.getProperty();
		String companyName = property.getCompany().getCompanyName();
		String firstName = property.getFirstName();
		
		// The duration appears in both subject and body, for example "90-Day Home Warranty for 12
		// Main St" when the duration is 90.
		String subject = warranty.getDuration() + "-Day Home Warranty for " + property.getStreet();
			
		String html = firstName + ",<br/><br/>For being a client of " + companyName + " you are provided a " + warranty.getDuration() + "-Day Limited Home Warranty "
				+ "that covers specific items that were found to be in working condition on the date of inspection. This is for Mechanical Coverage and Structural Coverage. "
				+ "Attached is a copy of this policy for your records. Please review the warranty and call with any questions you may have."
				+ "<br/><br/>The only thing you have to do is Validate your warranty to ensure we do have the correct contact information for you and in case we need to "
				+ "contact you about a future claim. Please visit <a href=\"http://coverage-check.example?companyId="
				+ property.getCompany().getId()
				+ "\">www.coverage-check.example</a> or call our office at 555-010-0100. We are open from 9 am ET - 5 pm ET to answer any questions that you may have. "
				+ "Part of the validation process will also tell you when the warranty expires and will only take a minute or two online."
				+ "<br/><br/>Thank you for being a client of " + companyName + "!<br/><br/>";
		
		String fileName = "HomeInspectionWarrantyPolicy_" + property.getStreet() + ".pdf";
		List<String> fileNames = new ArrayList<String>();
		List<byte[]> files = new ArrayList<byte[]>();
		fileNames.add(fileName);
		files.add(policy);
		return SendEmail.sendHtmlEmailWithAttachments(emailRecipient, files, fileNames, subject, html);
	}

	/**
	 * Renders the confirmation page with the contact name and formatted appointment time as URL
	 * parameters, then mails it to the company; the subject uses the same formatted time.
	 */
	public static boolean sendOneOnOneConfirmation(BillableGroup company) {
		String subject = "RecallChek - Appointment Confirmation for " + FormatUtility.getDateTimeString(company.getOneOnOne());
		String url = System.getProperty("app.url", "http://portal.example") + "/isg/emails/OneOnOneConfirmation.jsp?contactName=" + FormatUtility.urlEncode(company.getContactName()) 
				+ "&appointment=" + FormatUtility.urlEncode(FormatUtility.getDateTimeString(company.getOneOnOne()));
		String body = HttpUtil.getWebPage(url);
		return SendEmail.sendMandrillHtmlEmail("amorgan@portal.example", "amorgan@portal.example", SendEmail.getEmailList(company.getEmail()), new ArrayList<String>(), subject, body);
	}
	
	/**
	 * Same render-then-send flow as the confirmation, using the no-show page and a fixed subject.
	 */
	public static boolean sendOneOnOneNoShow(BillableGroup company) {
		String subject = "RecallChek - Requesting New Time for 1 on 1";
		String url = System.getProperty("app.url", "http://portal.example") + "/isg/emails/OneOnOneNoShow.jsp?contactName=" + FormatUtility.urlEncode(company.getContactName())
				+ "&appointment=" + FormatUtility.urlEncode(FormatUtility.getDateTimeString(company.getOneOnOne()));
		String body = HttpUtil.getWebPage(url);
		return SendEmail.sendMandrillHtmlEmail("amorgan@portal.example", "amorgan@portal.example", SendEmail.getEmailList(company.getEmail()), new ArrayList<String>(), subject, body);
	}
	
	/**
	 * Mail goes out from and replies to the sales rep's own addresses, so a customer reply reaches
	 * the rep who ran the call.
	 */
	public static boolean sendOneOnOneComplete(BillableGroup company, User salesRep, String servicesString) {
		String subject = "RecallChek Account - Follow Up Email for " + company.getCompanyName();
		// The services text is encoded here with URLEncoder, while the other parameters go through
		// FormatUtility.urlEncode; whatever the caller passes, already encoded or not, is encoded
		// once more.
		servicesString = URLEncoder.encode(servicesString);
		
		String url = System.getProperty("app.url", "http://portal.example") + "/isg/emails/OneOnOneComplete.jsp?contactName=" + FormatUtility.urlEncode(company.getContactName())
				+ "&repName=" + FormatUtility.urlEncode(salesRep.getFirstName() + " " + salesRep.getLastName())
				+ "&services=" + servicesString;
		String body = HttpUtil.getWebPage(url);
		return SendEmail.sendMandrillHtmlEmail(salesRep.getEmailReplyTo(), salesRep.getEmail(), SendEmail.getEmailList(company.getEmail()), new ArrayList<String>(), subject, body);
	}
	
	/**
	 * Keeps the internal mail server in step with a user's email change, and only for addresses
	 * containing one of the three internal suffixes; any other address leaves the mail server
	 * untouched. It opens a separate "mail" persistence session and closes it in finally whether
	 * or not the update succeeds.
	 */
	public static void addUpdateEmail(User user, String previousEmailAddress) {
		PersistenceInterface pi = null;
		
		// contains is a substring test, so the suffix may appear anywhere in the address, not only
		// at its end.
		if(user.getEmail().contains(RECALLCHEK_EMAIL_SUFFIX) == true 
				|| user.getEmail().contains(RWSISG_EMAIL_SUFFIX) == true
				|| user.getEmail().contains(INSPECTOR_LAB_EMAIL_SUFFIX) == true) {
			try {
				pi = new PersistenceInterface("mail");
				String emailUserName = user.getEmail().replace(RECALLCHEK_EMAIL_SUFFIX, "").replace(RWSISG_EMAIL_SUFFIX, "").replace(INSPECTOR_LAB_EMAIL_SUFFIX, "");
				String previousEmailUserName = previousEmailAddress != null ? previousEmailAddress.replace(RECALLCHEK_EMAIL_SUFFIX, "").replace(RWSISG_EMAIL_SUFFIX, "").replace(INSPECTOR_LAB_EMAIL_SUFFIX, "") : null;
				
				// When the reply-to address differs from the login email, only an alias from the
				// email to the reply-to is created; a mailbox user with the user's password is
				// created or updated only when the two addresses match.
				if(!user.getEmail().equals(user.getEmailReplyTo())) {
					log.info("Email and Reply to do not match, creating alias.  " + user.getEmail() + " - " + user.getEmailReplyTo());
					MailServerUtility.addUpdateAlias(pi, user.getEmail(), user.getEmailReplyTo());
				}
				else {
					log.info("Adding/Updating email user " + emailUserName + " - " + previousEmailUserName);
					MailServerUtility.addUpdateEmailUser(pi, emailUserName, previousEmailUserName, user.getEmail(), previousEmailAddress,  user.getPassword());
				}
			} 
			finally {
				if(pi != null) pi.close();
			}
		}
	}
	
	
	
	/**
	 * Returns the raw MX record strings for the domain through the JNDI DNS provider. Each entry
	 * is in the usual preference-then-host form, such as "10 mx.mailhost.example.". A lookup
	 * failure is logged and gives an empty list rather than an exception.
	 */
	public static List<String> getEmailServers(String domain) {
		List<String> emailServers = new ArrayList<String>();
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial",
            "com.sun.jndi.dns.DnsContextFactory");
		try {
			DirContext ictx = new InitialDirContext( env );
		    String hostName = domain;
		    Attributes attrs = ictx.getAttributes( hostName, new String[] { "MX" });
		    // A domain with no MX attribute leaves the list empty, and isRestrictedServer then
		    // treats the address as unrestricted.
		    Attribute attr = (attrs != null)? attrs.get( "MX" ) : null;
		    if(attr!= null) 
		    {
		        // split MX RRs
		        for (int i=0; i<attr.size(); i++) 
		        {
		            emailServers.add(attr.get(i).toString());
		        }
		    }
		}
		catch(NamingException e) {
			log.warn(e,e);
		}
	    return emailServers;
	}
	
	
	/**
	 * Host-name fragments matched as substrings against MX records, so subdomains and numbered
	 * mail hosts under these names also match.
	 */
	public static List<String> getRestrictedServers() {
		List<String> restrictedServers = new ArrayList<String>();
		restrictedServers.add("secureserver.net");
		restrictedServers.add("prodigy.net");
		restrictedServers.add("email.rr.com");
		restrictedServers.add("barracudanetworks.com");
		return restrictedServers;
	}
	
	/**
	 * The domain is the text after the first '@', so an address with no '@' does not reach the DNS
	 * lookup. An address with no MX records counts as unrestricted.
	 */
	public static boolean isRestrictedServer(String email) {
		String[] array = email.split("@");
		String domain = array[1];
		List<String> emailServers = getEmailServers(domain);
		boolean isRestrictedServer = false;
		if(emailServers.size() == 0) {
			log.info("No email servers found for " + email);
			return false;
		}
		
		for(String restrictedServer : getRestrictedServers()) {
			for(String emailServer : emailServers) {
				log.info("Checking " + emailServer + " against restricted server " + restrictedServer);
				// Substring test on the full record string; for example "10
				// smtp.secureserver.net." matches "secureserver.net". The first match ends both
				// loops.
				if(emailServer.contains(restrictedServer)) {
					isRestrictedServer = true;
					break;
				}
			}
			if(isRestrictedServer == true) {
				break;
			}
		}
		return isRestrictedServer;
	}

	/**
	 * Internal notice when a company's posting flag changes; the send result is not returned.
	 */
	public static void sendFaceBookEnabled(BillableGroup company,
			boolean facebookPosting) {
		String enabled = facebookPosting ? "enabled" : "disabled";
		String subject = "FaceBook Posts " + (facebookPosting ? "Enabled" : "Disabled") + " for " + company.getCompanyName();
		// Company fields are concatenated into the HTML as stored, without escaping, and a null
		// field appears as the text "null".
		String body = company.getCompanyName() + "<br/>"
				+ company.getContactName() + "<br/>"
				+ company.getPhoneNumber() + "<br/>"
				+ company.getEmail() + "<br/><br/>"
				+ "Company has been " + enabled + " for Facebook Posts.<br/><br/>";
		
		SendEmail.sendMandrillHtmlEmail("info@services.example", "info@services.example", SendEmail.getEmailList(FACEBOOK_ENABLED_RECIPIENTS), new ArrayList<String>(), subject, body);
	}
}
