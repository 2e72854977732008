/*
 * Bills the subscription services that fall due on today's day of the month. Matching active
 * services each get one saved invoice for the next calendar month, with any company invoice credit
 * applied, and the invoices are grouped by subscription option. For each option, the invoices are
 * charged. Those that come back alertable get alerts, are moved to the payment plan state, and are
 * marked unpaid in an HTML summary emailed to the option's department list. Invoices must be
 * created and saved before charging, because every later step works from their ids.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.controllers.recallchek.BillingController;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubscriptionOption;
import net.telrenor.data.company.SubscriptionService;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class SubscriptionServiceInvoiceUtility {

	private static Logger log = Logger.getLogger(SubscriptionServiceInvoiceUtility.class);
	
	private static SubscriptionServiceInvoiceUtility instance;
	
	public static SubscriptionServiceInvoiceUtility getInstance(){
		if(instance == null){
			instance = new SubscriptionServiceInvoiceUtility();
		}
		return instance;
	}
	
	private SubscriptionServiceInvoiceUtility(){
	}
	
	public void processSubscriptionServices() {
		// Date.getDate gives the day of the month (1 to 31) in the default time zone, and only
		// services whose billOnDayOfMonth equals it exactly are picked up.
		int dayOfMonth = (new Date()).getDate();
		
		Map<SubscriptionOption, List<Invoice>> invoicesBySubscriptionOption = invoiceSubscriptionServices(dayOfMonth);
		
		PersistenceInterface pi = null;
		for(Map.Entry<SubscriptionOption, List<Invoice>> entry : invoicesBySubscriptionOption.entrySet()) {
			List<Long> invoiceIds = null;
			List<Long> alertableInvoiceIds = new ArrayList<Long>();
			try {
				// Charging and the alert steps use separate sessions: the first is closed before
				// the second opens, and the finally block closes whichever one pi refers to at
				// that point.
				pi = new PersistenceInterface("recalls");
				invoiceIds = SeparateInvoiceUtility.getInvoiceIds(entry.getValue());
				BillingController.chargeInvoices(pi, invoiceIds, true);
				pi.close();
				
				pi = new PersistenceInterface("recalls");
				// The ids returned here are treated as unpaid from now on: they drive alerts and
				// the payment plan state, and they are what the summary marks in red.
				alertableInvoiceIds = SeparateInvoiceUtility.getAlertableInvoices(pi, invoiceIds);
				BillingController.sendInvoiceAlerts(pi, alertableInvoiceIds);
				setUnpaidInvoicesToPaymentPlan(pi,alertableInvoiceIds);
				sendSubscriptionServiceSummary(entry.getKey(), entry.getValue(), alertableInvoiceIds);
			} finally {
				if(pi != null){
					pi.close();
				}
			}
		}
	}
	
	/**
	 * Loads each invoice by id and sets it to PAYMENT_PLAN. An invoice already marked reviewed is
	 * logged as an error and left unchanged.
	 */
	private void setUnpaidInvoicesToPaymentPlan(PersistenceInterface pi, List<Long> alertableInvoiceIds){
		
		for(Long invoiceId : alertableInvoiceIds){
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			if(invoice.isReviewed()){
				log.error("Reviewable Invoice should not be in list to set as payment plan");
				continue;
			}
			log.info("Setting Subscription Invoice " + invoiceId+ " to Payment Plan");
			invoice.setInvoiceState(Invoice.InvoiceState.PAYMENT_PLAN);
		}
	}
	
	/**
	 * An invoice counts as paid when its id is absent from paymentFailedInvoices. For example,
	 * invoices 10 and 11 with failed list [11] give a green "PAID" line for 10 and a red "PAYMENT
	 * DUE" line for 11.
	 */
	private void sendSubscriptionServiceSummary(SubscriptionOption subscriptionOption, List<Invoice> invoices, List<Long> paymentFailedInvoices) {
		String subject = subscriptionOption.getName() + " Summary " + FormatUtility.getDateString(new Date());
		String body = "The following companies are signed up for the " + subscriptionOption.getDescription() + " Subscription. Payment has been processed for companies listed in <span style=\"color:green\">GREEN</span> and payment has not been processed for companies in <span style=\"color:red\">RED</span>. Fullfillment should not be completed until payment has been collected.<br/><br/><br/>";
		
		for(Invoice invoice : invoices){
			boolean paid = !paymentFailedInvoices.contains(invoice.getId());
			String color = paid ? "green" : "red";
			
			body += "<span style=\"color: "+ color + "\">";
			
			body += invoice.getCompanyId() + " - " + invoice.getCompanyName() + " - ";
			
			body += "Invoice ID: " + invoice.getId() + " ";
			
			if(paid){
				body += "PAID";
			} else {
				body += "PAYMENT DUE";
			}
				
			body += "</span>";
			
			body += "<br/>";
		}
		
		log.info(subject);
		// The logged copy turns each line break tag into a newline, while the span tags stay in
		// the text.
		log.info(body.replace("<br/>", "\n"));
		
		SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example", SendEmail.getEmailList(subscriptionOption.getDepartmentEmail()), new ArrayList<String>(), subject, body);
	}
	
	/**
	 * Returns an empty map when no service matches the day. Each invoice is saved in this session
	 * as soon as it is added to its option's list.
	 */
	public Map<SubscriptionOption, List<Invoice>> invoiceSubscriptionServices(int dayOfMonth){
		PersistenceInterface pi = null;
		List<SubscriptionService> services = null;
		Map<SubscriptionOption, List<Invoice>> invoicesBySubscriptionOption = new HashMap<SubscriptionOption, List<Invoice>>();
		try {
			pi = new PersistenceInterface("recalls");
			services = (List<SubscriptionService>) pi.searchClassByCriteria(SubscriptionService.class, getSubscriptionServicesConstraints(dayOfMonth));

			for(SubscriptionService service : services){
				Invoice invoice = invoiceSubscriptionService(service);
				// Grouping uses the SubscriptionOption object as the HashMap key, so a list is
				// created the first time an option is seen and appended to after that.
				if(!invoicesBySubscriptionOption.containsKey(service.getSubscriptionOption())){
					invoicesBySubscriptionOption.put(service.getSubscriptionOption(), new ArrayList<Invoice>());
				}
				invoicesBySubscriptionOption.get(service.getSubscriptionOption()).add(invoice);
				pi.save(invoice);
			}
		} finally {
			if(pi != null){
				pi.close();
			}
		}
		return invoicesBySubscriptionOption;
	}

	/**
	 * Both criteria are equality tests: the service must be active and bill on exactly the given
	 * day.
	 */
	private List<SearchCriteria> getSubscriptionServicesConstraints(int dayOfMonth){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("billOnDayOfMonth", dayOfMonth, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}
	
	/**
	 * Builds a single entry that points back to the service through its class simple name and id,
	 * and takes its cost and the option description from the service.
	 */
	private InvoiceEntry getInvoiceEntry(SubscriptionService service){
		InvoiceEntry invoiceEntry = new InvoiceEntry();
		invoiceEntry.setClazz(SubscriptionService.class.getSimpleName());
		invoiceEntry.setClazzId(service.getId());
		invoiceEntry.setCost(service.getCost());
		invoiceEntry.setDescription(service.getSubscriptionOption().getDescription());
		return invoiceEntry;		
	}
	
	/**
	 * Builds an invoice that has not yet been saved. Credit applied equals the smaller of the
	 * invoice total and the company's remaining credit, and that amount is subtracted from the
	 * company's billing settings. With credit 30 and cost 50, 30 is credited and 0 remains. With
	 * credit 80 and cost 50, 50 is credited and 30 remains.
	 */
	private Invoice invoiceSubscriptionService(SubscriptionService service) {
		Invoice bill = new Invoice();
		BillableGroup company = service.getCompany();
		InvoiceEntry invoiceEntry = getInvoiceEntry(service);

		// Joda's plusMonths clamps the day to the end of the shorter month. The start and end are
		// then widened to the first and last day of that following month.
		bill.setStartDate(FormatUtility.adjustDateBeginningOfMonth(new DateTime().plusMonths(1).toDate()));
		bill.setEndDate(FormatUtility.adjustDateEndOfMonth(new DateTime().plusMonths(1).toDate()));

		bill.setCompanyId(company.getId());
		bill.setCompanyName(company.getCompanyName());
		bill.setChargeProfile("Default Profile");
		
		bill.getInvoiceEntries().add(invoiceEntry);
		
		log.info("Generating " + service.getSubscriptionOption().getDescription() + " invoice for " + company.getCompanyName() + " - " + company.getId() + " with cost " + service.getCost());
		
		float creditsRemaining = company.getBillingSettings().getInvoiceCredit();
		float total = InvoiceUtility.getInvoiceTotal(bill);
		float amountToCredit = total > creditsRemaining ? creditsRemaining : total;
		float invoiceCreditRemaining = company.getBillingSettings().getInvoiceCredit()-amountToCredit;
		company.getBillingSettings().setInvoiceCredit(invoiceCreditRemaining);
		bill.setAmountCredited(amountToCredit);
		bill.setCreditRemaining(company.getBillingSettings().getInvoiceCredit());
		// The total is computed again after amountCredited is set, and the invoice is marked
		// reviewed only when this second total is exactly zero.
		total = InvoiceUtility.getInvoiceTotal(bill);
		bill.setReviewed(total == 0);
		
		return bill;
	}
}
