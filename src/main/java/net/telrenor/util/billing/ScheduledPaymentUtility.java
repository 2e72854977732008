/*
 * Processes the current day's scheduled invoice payments and builds monthly installment plans. The
 * daily entry point opens one persistence interface and handles approved payments before failed
 * ones, first for standard invoices and then for lead-recipient invoices. Each pass runs a
 * projection query that returns payment and invoice id pairs, loads both entities and dispatches
 * on the invoice class. Approved payments move their transaction onto the invoice, delete the
 * payment, commit and email the invoice or a receipt, while failed ones email a notice and drop
 * the transaction. Installment creation splits the outstanding balance into monthly amounts that
 * sum to it to the cent.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ScheduledPayment;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.EmailUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ScheduledPaymentUtility {
	
	private static Logger log = Logger.getLogger(ScheduledPaymentUtility.class);

	/**
	 * Runs the daily pass for the named pool; the interface is closed in finally even when a
	 * handler throws.
	 */
	public static void handleScheduledPayments(String dbPool){
		PersistenceInterface pi = null;
		// Truncated to the start of the day because the query matches dateScheduled by equality,
		// so only payments stored at exactly that instant are picked up.
		Date dateScheduled = FormatUtility.adjustDateBeginningOfDay(new Date());
		try{
			pi = new PersistenceInterface(dbPool);
			// The query is built against one entity class at a time, so each invoice type gets its
			// own approved and failed pass.
			handleApprovedScheduledPayments(pi, dateScheduled, Invoice.class);
			handleApprovedScheduledPayments(pi, dateScheduled, LeadRecipientInvoice.class);
			handleFailedScheduledPayments(pi, dateScheduled, Invoice.class);
			handleFailedScheduledPayments(pi, dateScheduled, LeadRecipientInvoice.class);
		}finally{
			if (pi != null){
				pi.close();
			}
		}
	}
	
	
	private static void handleFailedScheduledPayments(PersistenceInterface pi, Date dateScheduled, Class clazz){
		// Both failed statuses are gathered into one list, with 'Failed Retry' rows first and then
		// 'Failed'.
		List<Object[]> paymentInfos = 
			pi.searchClassByCriteria(clazz, getScheduledPaymentInvoices(dateScheduled, "Failed Retry"));
		paymentInfos.addAll(pi.searchClassByCriteria(clazz, getScheduledPaymentInvoices(dateScheduled, "Failed")));
		for (Object[] paymentInfo : paymentInfos){
			// Each row is [paymentId, invoiceId], in the order the projections are added in
			// getScheduledPaymentInvoices.
			long paymentId = (Long) paymentInfo[0];
			long invoiceId = (Long) paymentInfo[1];
			Object invoiceObject  = DatabaseRoutines.getObjectById(pi, invoiceId, clazz);
			ScheduledPayment payment = DatabaseRoutines.getObjectById(pi, paymentId, ScheduledPayment.class);
			
			if (Invoice.class.equals(clazz)){
				Invoice invoice = (Invoice)invoiceObject;
				BillableGroup company = 
					DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
				// The billing email is used only when it is non-blank after trimming; otherwise
				// the company's general email is used.
				String recipient = company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0
					? company.getBillingEmail()
					: company.getEmail();
	
				String assignedToRecipient = invoice.getAssignedTo() != null
					? "; " + invoice.getAssignedTo().getEmail()
					: "";
				// Staff addresses and the assignee are appended with '; ' separators, so the
				// recipient ends up as one semicolon-delimited string.
				recipient = recipient + "; staff.one@billing.example; staff.two@billing.example; accounts@billing.example" + assignedToRecipient;
	
				handleFailedScheduledPayment(pi, invoice, invoice.getId(), invoice.getStartDate(), invoice.getEndDate(), payment, recipient);
			}else if (LeadRecipientInvoice.class.equals(clazz)){
				LeadRecipientInvoice invoice = (LeadRecipientInvoice) invoiceObject;
				// Lead-recipient invoices notify only the fixed staff list, not the customer.
				String recipient = "staff.one@billing.example; staff.two@billing.example; accounts@billing.example";
				handleFailedScheduledPayment(pi, invoice, invoice.getId(), invoice.getStartDate(), invoice.getEndDate(), payment, recipient);
			}
		}
	}
	
	/**
	 * Shared by both invoice types; the invoice is passed as Object together with its id and
	 * period, so the notice can be built without knowing its class.
	 */
	private static void handleFailedScheduledPayment(PersistenceInterface pi, 
			Object invoiceObject, long invoiceId, Date startDate, Date endDate,
			ScheduledPayment payment, String recipient){

		// 'Failed Retry' moves the payment two days later, so a payment scheduled on the 10th
		// becomes the 12th; a plain 'Failed' payment keeps its date.
		if ("Failed Retry".equals(payment.getStatus())){
			payment.setDateScheduled(new DateTime(payment.getDateScheduled()).plusDays(2).toDate());
			log.info("Alerting client for "+payment.getStatus()+" Scheduled Payment " + payment.getId()  + " for " 
					+ invoiceObject.getClass() + " invoice " + invoiceId + " being rescheduled for " + payment.getDateScheduled());
			
		}else{
			log.info("Alerting client for "+payment.getStatus()+" Scheduled Payment " + payment.getId() 
					+ " for " + invoiceObject.getClass() + " invoice " + invoiceId + ".");
		}
		// The notice is sent before the transaction is deleted so that it can still include the
		// failed transaction.
		EmailUtility.sendScheduledPaymentFailedNotice(recipient, invoiceObject, invoiceId, startDate, endDate,
				payment.getTransaction(), payment.getAmount());
		// The transaction is deleted and the payment's link to it is then cleared.
		if (payment.getTransaction() != null){
			pi.delete(payment.getTransaction());
		}
		payment.setTransaction(null);
	}
	
	private static void handleApprovedScheduledPayments(PersistenceInterface pi, Date dateScheduled, Class clazz){
		// Only 'Approved' rows for the given date are selected; each one is committed separately
		// inside the per-type handler.
		List<Object[]> paymentInfos = pi.searchClassByCriteria(clazz, getScheduledPaymentInvoices(dateScheduled, "Approved"));
		for (Object[] paymentInfo : paymentInfos){
			long paymentId = (Long) paymentInfo[0];
			long invoiceId = (Long) paymentInfo[1];
			Object invoice = DatabaseRoutines.getObjectById(pi, invoiceId, clazz);
			ScheduledPayment payment = DatabaseRoutines.getObjectById(pi, paymentId, ScheduledPayment.class);
			if (Invoice.class.equals(clazz)){
				handleApprovedScheduledPayment(pi, (Invoice)invoice, payment);
			}else if (LeadRecipientInvoice.class.equals(clazz)){
				handleApprovedScheduledPayment(pi, (LeadRecipientInvoice)invoice, payment);
			}
		}
	}
	
	/**
	 * Applies an approved payment to a standard invoice, marks the invoice reviewed when it is
	 * paid off, commits, and then emails the invoice to the company, staff and assignee.
	 */
	private static void handleApprovedScheduledPayment(PersistenceInterface pi, 
			Invoice invoice, ScheduledPayment payment){

		log.info("Approved Scheduled Payment "+payment.getId()+" w/ transaction "+payment.getTransaction().getId()
				+" being applied to invoice "+invoice.getId());

		// The transaction moves to the invoice, and the payment's reference to it is cleared
		// before the payment is deleted, so the transaction then belongs only to the invoice.
		invoice.addTransaction(payment.getTransaction());
		invoice.getScheduledPayments().remove(payment);
		payment.setTransaction(null);
		pi.delete(payment);
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		// Rounded to two decimals through formatPrice so that float residue, such as 100.00 minus
		// 99.999997, becomes 0.00 and compares equal to 0 below.
		float remainingBalance = Float.parseFloat(FormatUtility.formatPrice(InvoiceUtility.getInvoiceTotal(invoice)-invoice.getAmountBilled(),2,false));
		String recipient = company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0
				? company.getBillingEmail()
				: company.getEmail();
		String assignedToRecipient = invoice.getAssignedTo() != null
				? "; " + invoice.getAssignedTo().getEmail()
				: "";

		// Only an exact zero balance marks the invoice reviewed; a partial payment or a negative
		// balance leaves its state unchanged.
		if (remainingBalance == 0){
			log.info("Invoice "+invoice.getId() + " paid in full. Setting to reviewed");
			invoice.setReviewed(true);
			invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
		}
		// Flush and commit make this payment's changes durable before the email goes out; a new
		// transaction is begun so the session stays usable for the next payment in the loop.
		pi.getSession().flush();
		pi.getSession().getTransaction().commit();
		pi.getSession().beginTransaction();

		recipient = recipient + "; staff.one@billing.example; accounts@billing.example" + assignedToRecipient;

		EmailUtility.sendInvoice(company,
				recipient, invoice);
		
	}
	
	/**
	 * The recipient falls back to the lead recipient's address list, and a receipt is sent with
	 * the staff addresses on cc.
	 */
	private static void handleApprovedScheduledPayment(PersistenceInterface pi, 
			LeadRecipientInvoice invoice, ScheduledPayment payment){

		log.info("Approved Scheduled Payment "+payment.getId()+" w/ transaction "+payment.getTransaction().getId()
				+" being applied to lead recipient invoice "+invoice.getId());
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
		float remainingBalance = Float.parseFloat(FormatUtility.formatPrice(LeadRecipientInvoiceUtility.getInvoiceTotal(invoice)-invoice.getAmountBilled(),2,false));
		String recipient = leadRecipient.getBillingEmail() != null && leadRecipient.getBillingEmail().trim().length() > 0
				? leadRecipient.getBillingEmail()
				: leadRecipient.getLeadRecipients();
		List<String> ccs = new ArrayList<String>();
		String html = LeadRecipientInvoiceUtility.getReceiptEmailMessage(invoice.getId());
		List<LeadRecipientInvoice> invoices = new ArrayList<LeadRecipientInvoice>();

		invoice.addTransaction(payment.getTransaction());
		invoice.getScheduledPayments().remove(payment);
		payment.setTransaction(null);
		pi.delete(payment);

		// Sets only the reviewed flag; unlike standard invoices, no invoice state is changed.
		if (remainingBalance == 0){
			log.info("Lead Recipient Invoice "+invoice.getId() + " paid in full. Setting to reviewed");
			invoice.setReviewed(true);
		}
		// Committed per payment, as on the standard path, before the receipt is sent.
		pi.getSession().flush();
		pi.getSession().getTransaction().commit();
		pi.getSession().beginTransaction();

		ccs.add("staff.one@billing.example");
		ccs.add("staff.two@billing.example");
		ccs.add("accounts@billing.example");
		invoices.add(invoice);
		
		// The recipient string is turned into an address list by SendEmail.getEmailList, and the
		// invoice is wrapped in a one-element list.
		LeadRecipientInvoiceUtility.sendInvoiceAlert("Acme Alarm Leads Receipt for ", html,
				SendEmail.getEmailList(recipient), ccs, invoices);
	}
	
	/**
	 * Builds criteria for a query on the invoice class: it joins the scheduledPayments collection
	 * under the alias scheduledPayment, filters by exact date and status, and projects the payment
	 * id and then the invoice id, which is the [0]/[1] order callers read.
	 */
	private static List<SearchCriteria> getScheduledPaymentInvoices(Date dateScheduled, String status){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("scheduledPayments", "scheduledPayment", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("scheduledPayment.dateScheduled", dateScheduled, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("scheduledPayment.status", status, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("scheduledPayment.id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		return constraints;
	}
	
	/**
	 * Attaches installment payments to the invoice's collection but does not save anything itself.
	 */
	public static void createMonthlySchedulePayments(Invoice invoice, int months, String cimId, String paymentProfileId, String currency, Date startDate){
		List<Float> paymentAmounts = getScheduledPaymentAmounts(invoice, months);
		Date dateScheduled = startDate;
		for (Float paymentAmount : paymentAmounts){
			// Amounts of zero or less are skipped and do not advance the date, so the payments
			// that are created stay one month apart starting at startDate.
			if (paymentAmount > 0){
				ScheduledPayment scheduledPayment = new ScheduledPayment();
				scheduledPayment.setAmount(paymentAmount);
				scheduledPayment.setCimId(cimId);
				scheduledPayment.setCurrency(currency);
				scheduledPayment.setDateScheduled(dateScheduled);
				scheduledPayment.setPaymentProfileId(paymentProfileId);
				invoice.getScheduledPayments().add(scheduledPayment);
				// Joda plusMonths clamps to the end of the month, so Jan 31 becomes Feb 28 and the
				// next step continues from Feb 28 to Mar 28.
				dateScheduled = new DateTime(dateScheduled).plusMonths(1).toDate();
			}
		}
	}
	
	/**
	 * Returns months-1 equal rounded shares plus a final amount that absorbs the rounding
	 * remainder; for example, 100.00 over 3 months gives 33.33, 33.33 and 33.34. With months set
	 * to 1 the loop is skipped and the whole balance becomes the single amount.
	 */
	private static List<Float> getScheduledPaymentAmounts(Invoice invoice, int months){
		float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
		float amountPaid = invoice.getAmountBilled();
		float outstandingBalance = Float.parseFloat(FormatUtility.formatPrice(invoiceTotal-amountPaid,2,false));
		float roughPaymentAmount = Float.parseFloat(FormatUtility.formatPrice(outstandingBalance/months,2,false));
		List<Float> paymentAmounts = new ArrayList<Float>();
		float amountRemaining = outstandingBalance;
		for (int i = 0; i < months-1; i++){
			paymentAmounts.add(roughPaymentAmount);
			// The remaining amount is re-rounded after each subtraction so float drift does not
			// build up in the last amount.
			amountRemaining = Float.parseFloat(FormatUtility.formatPrice(amountRemaining-roughPaymentAmount,2,false));
		}
		paymentAmounts.add(amountRemaining);
		return paymentAmounts;
	}
	
	/**
	 * Prefers the 'Scheduled Payment Profile' entry, falls back to 'Default Profile', and returns
	 * null when neither key is present.
	 */
	public static String getPaymentProfile(Map<String,String> paymentProfiles){
		String paymentProfile = null;
		if (paymentProfiles.containsKey("Scheduled Payment Profile")){
			paymentProfile = paymentProfiles.get("Scheduled Payment Profile");
		}else if (paymentProfiles.containsKey("Default Profile")){
			paymentProfile = paymentProfiles.get("Default Profile");
		}
		return paymentProfile;
	}
	
}
