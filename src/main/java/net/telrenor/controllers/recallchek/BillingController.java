/*
 * Runs the scheduled billing job. The day of the month and week, or the command-line flags, decide
 * which work is done: generating last month's invoices, charging and sending alerts for unreleased
 * invoices, or recomputing company tiers. A fixed run of other billing utilities follows in the
 * daily path. Monthly generation splits the billable company ids into batches, and
 * InvoicesGenerator threads process the batches in parallel while the calling thread collects
 * their invoices and SQL update queries, then adds distributor payouts and prepaid updates and
 * saves. Charging hands each invoice to the ProcessInvoice servlet over HTTP unless the company's
 * status holds it back, and alerts group invoices by company and pick a notice from account status
 * and invoice state.
 */
package net.telrenor.controllers.recallchek;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.controllers.recallchek.billing.InvoicesGenerator;
import net.telrenor.creditcardprocessing.ScheduledPaymentUtility;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.BillableGroup.AccountStatus;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.Lead;
import net.telrenor.servlets.employees.billing.ProcessInvoice;
import net.telrenor.servlets.employees.billing.ViewInvoice;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.RecallUtility;
import net.telrenor.util.billing.CollectionsUtility;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InspectorCommissionUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.telrenor.util.billing.LeaseAgreementBilling;
import net.telrenor.util.billing.MiscellaneousFees;
import net.telrenor.util.billing.PaymentNoticeUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.telrenor.util.billing.SubscriptionServiceInvoiceUtility;
import net.telrenor.util.billing.cms.CMSBillingGenerator;
import net.telrenor.util.billing.cms.CMSBillingNotifications;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class BillingController {
	private static Logger log = Logger.getLogger(BillingController.class);

	/**
	 * Upper bound on live generator threads; addThread starts a new one only while the tracked
	 * list is smaller than this.
	 */
	private static final int MAX_INVOICE_THREADS = 5;
	/**
	 * Batch size for generator threads, e.g. 250 billable companies become batches of 100, 100 and
	 * 50, so three threads.
	 */
	private static final int MAX_COMPANIES_PER_THREAD = 100;

	/**
	 * Together with FIRST_DAY_ALERTS this bounds the alert window: only Mondays (Joda day-of-week
	 * 1) from the 7th through the 27th, both inclusive, qualify.
	 */
	private static final int LAST_DAY_ALERTS = 27;
	private static final int FIRST_DAY_ALERTS = 7;
	/**
	 * Weight applied to the third-party share in calculateTier before it is added to the internal
	 * share.
	 */
	private static final float THIRD_PARTY_FACTOR = 0.04f;
	/**
	 * Company id that calculateTiers gives a fixed tier of 8 instead of a computed one.
	 */
	private static final long TEXINSPEC = 64627l;

	/**
	 * "alerts" forces sending invoice alerts, "month" followed by a date generates the monthly invoices for that date
	 */
	public static void main(String... args) {
		// The flags may appear anywhere in the arguments; when both are present, "month" wins
		// because it is checked first.
		boolean override = (args.length > 0 && Arrays.asList(args).contains("alerts"));
		boolean monthly = (args.length > 0 && Arrays.asList(args).contains("month"));

		String dateString = null;

		if(monthly){
			// indexOf finds the first "month", and the date must be the very next argument; a
			// missing or unparsable date prints the format error and runs nothing.
			int dateIndex = Arrays.asList(args).indexOf("month") + 1; //next after the month override
			dateString = dateIndex < args.length ? Arrays.asList(args).get(dateIndex) : null;
			if(dateString != null){
				Date date = FormatUtility.getDateFromField(dateString);
				if(date != null){
					try {
						DateTime dt = new DateTime(date);
						// The date constructor runs only monthly generation and its completion
						// tasks, not the daily utilities that the boolean constructor always runs
						// at its end.
						new BillingController(dt);
					} catch (Exception e) {
						log.error(e, e);
					}
				} else {
					System.out.println("Error: month report override must be followed by a date in the MM/DD/YYYY format");
				}
			} else {
				System.out.println("Error: month report override must be followed by a date in the MM/DD/YYYY format");
			}

		} else {
			try {
				// Normal scheduled path; the flag only forces the alert branch and does not
				// override monthly generation on the 1st.
				new BillingController(override);
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}

	public BillingController(DateTime date) {
		log.info("Generating Monthly Invoices by date");
		// The invoices cover the month before the one containing the given date, as worked out by
		// getInvoiceDateRanges.
		boolean didComplete = generateMonthlyInvoices(date);

		// Completion tasks run only when all three generation phases finished without an
		// exception.
		if (didComplete) {
			doMonthlyInvoiceCompletionTasks();
		}
	}

	public BillingController(boolean alertOverride) {
		DateTime today = new DateTime();
		// Monthly generation happens only on the 1st, and that day takes priority over alerts.
		boolean generateMonthly = today.getDayOfMonth() == 1;
		// Example: a Monday on the 7th qualifies, while a Monday on the 6th or the 28th does not.
		boolean sendAlerts = (today.getDayOfWeek() == 1 && today.getDayOfMonth() >= FIRST_DAY_ALERTS && today.getDayOfMonth() <= LAST_DAY_ALERTS);

		if (generateMonthly) {
			log.info("Generating Monthly Invoices");
			boolean didComplete = generateMonthlyInvoices(null);

			// The CMS billing that follows runs even when didComplete is false, and it uses the
			// same previous-month range as the invoice generation.
			if (didComplete) {
				doMonthlyInvoiceCompletionTasks();
			}
			//do this no matter what _within_ the monthly generation. don't let the rest of the method break
			new CMSBillingGenerator(getInvoiceDateRanges(null)[0].toDate(), getInvoiceDateRanges(null)[1].toDate()).runMonthlyBilling();
			CMSBillingUtility.processOutstandingInvoices();
			CMSBillingNotifications.sendInvoiceAlerts();
		} else if (sendAlerts || alertOverride) {
			// Charging runs before the alerts, so states that chargeInvoices assigns, such as
			// COLLECTIONS or PAYMENT_PLAN, are what the alert selection reads.
			log.info("Sending Outstanding Invoice alerts");
			chargeInvoices();
			sendInvoiceAlerts();
			sendInvoiceAlerts(InvoiceState.PAYMENT_PLAN);
			CMSBillingUtility.processOutstandingInvoices();
			CMSBillingNotifications.sendInvoiceAlerts();
		} else {
			try {
				// An exception here is logged so that the utilities after the branch still run.
				calculateTiers();
			} catch (Exception e) {
				log.error(e, e);
			}
		}
		// These run after whichever branch was taken, on every daily invocation.
		SeparateInvoiceUtility.runSeparateInvoiceBilling();
		ScheduledPaymentUtility.runScheduledBilling("recalls");
		net.telrenor.util.billing.ScheduledPaymentUtility.handleScheduledPayments("recalls");
		SubscriptionServiceInvoiceUtility.getInstance().processSubscriptionServices();
		LeaseAgreementBilling.getInstance().runLeaseAgreementBilling();
		LeadRecipientInvoiceUtility.processBilling();
		PaymentNoticeUtility.getInstance().generatePaymentNotices();
	}

	/**
	 * Order matters: setCreditCommissionInvoices marks today's credited commission invoices as
	 * reviewed, and the charge and alert queries select only unreviewed invoices.
	 */
	private void doMonthlyInvoiceCompletionTasks() {
		try {
			setCreditCommissionInvoices();
			chargeInvoices();
			CollectionsUtility.getInstance().applyNegativeBalanceInvoicesAsCredit();
			sendInvoiceAlerts();
			sendInvoiceAlerts(InvoiceState.PAYMENT_PLAN);
			FranchiseInvoiceUtility.sendInvoiceNotices();
		} catch (Exception e) {}
	}

	/**
	 * Get all unreleased invoices and loops through them company by company
	 * Sees if they need to be sent as well as check current company status
	 */
	private void sendInvoiceAlerts() {
		PersistenceInterface pi = null;

		try {
			// One session serves both the regular and the integration alert passes and is closed
			// in finally.
			pi = new PersistenceInterface();
			// This query leaves out PAYMENT_PLAN invoices; they get their own pass through
			// sendInvoiceAlerts(InvoiceState).
			List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi);
			List<Long> integrationInvoiceIds = getUnReleasedIntegrationInvoiceProjections(pi);
			sendInvoiceAlerts(pi, invoiceIds);
			sendIntegrationInvoiceAlerts(pi, integrationInvoiceIds);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Loads unreviewed invoices in the given state and groups them by company; only PAYMENT_PLAN
	 * triggers any sending, so other states are grouped but produce no notices.
	 */
	private void sendInvoiceAlerts(InvoiceState invoiceState) {
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi, invoiceState);
			Map<Long, List<Invoice>> groupedInvoiceIds = groupInvoicesByCompany(pi, invoiceIds);

			for (Entry<Long, List<Invoice>> invoiceEntry : groupedInvoiceIds.entrySet()) {
				if (InvoiceState.PAYMENT_PLAN.equals(invoiceState)) {
					sendPaymentPlanInvoiceAlerts(pi, invoiceEntry.getValue());
				}
			}

		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Each unreviewed integration invoice is emailed to its account's contact email when its total
	 * is positive; zero or negative totals are only logged.
	 */
	private static void sendIntegrationInvoiceAlerts(PersistenceInterface pi, List<Long> integrationInvoiceIds) {
		for (Long invoiceId : integrationInvoiceIds) {
			IntegrationInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
			IntegrationAccount account = DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);
			String email = account.getContactEmail();
			float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
			if (invoiceTotal > 0) {
				log.info("Sending invoice " + invoiceId + " for " + account.getCompanyName() + " with balance of " + invoiceTotal);
				EmailUtility.sendInvoice(email, invoice);
			} else {
				log.info("Not sending invoice " + invoiceId + " for " + account.getCompanyName() + " with balance of " + invoiceTotal);
			}
		}
	}

	/**
	 * Each company gets one alert pass covering all of its listed invoices, so the notice type is
	 * decided per company, not per invoice.
	 */
	static public void sendInvoiceAlerts(PersistenceInterface pi, List<Long> invoiceIds) {
		Map<Long, List<Invoice>> groupedInvoiceIds = groupInvoicesByCompany(pi, invoiceIds);

		for (Entry<Long, List<Invoice>> invoiceEntry : groupedInvoiceIds.entrySet()) {
			sendCompanyInvoicesAlert(pi, invoiceEntry.getValue());
		}
	}

	private static void sendPaymentPlanInvoiceAlerts(PersistenceInterface pi, List<Invoice> invoices){
		// The list is never empty here because groupInvoicesByCompany creates each list with its
		// first invoice.
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoices.get(0).getCompanyId(), BillableGroup.class);
		// Prefers a non-blank billing email and falls back to the general company email.
		String recipient = (company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0) ? company.getBillingEmail() : company.getEmail();

		//send payment plan notices only during the second week of the month
		DateTime today = new DateTime();
		int dayOfMonth = today.getDayOfMonth();

		// Payment plan notices go out only on days 8 to 14; on any other day this method sends
		// nothing.
		if(dayOfMonth >= 8 && dayOfMonth <= 14) {
			log.info("Sending payment plan notice for company " + company.getCompanyName() + " - " + company.getPhoneNumber());

			if (!EmailUtility.sendPaymentPlanNotice(company, recipient, invoices)) {
				log.error("Failed to send payment plan notice for company " + company.getCompanyName() + " - " + company.getPhoneNumber());
			}
		}
	}

	/**
	 * Filters the company's invoices first. A null state is logged and skipped, reviewed invoices
	 * are dropped, and NEGATIVE_BALANCE invoices count only on the 1st for broker accounts.
	 */
	private static void sendCompanyInvoicesAlert(PersistenceInterface pi, List<Invoice> invoiceIds) {
		List<Invoice> invoices = new ArrayList<>();

		for(Invoice invoice : invoiceIds) {
			if (invoice.getInvoiceState() == null) {
				log.warn("Found an invoice with null invoice state " + invoice.getId());
			} else if (!InvoiceState.NEGATIVE_BALANCE.equals(invoice.getInvoiceState()) || (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 && BillableGroup.AccountType.BROKER.equals(CompanyUtility.getAccountTypeByCompanyId().get(invoice.getCompanyId())))) {
				if(!invoice.isReviewed()){
					invoices.add(invoice);
				}
			}
		}
		
		// When nothing is left after filtering, the method returns before the company lookup.
		if(invoices.size() == 0){
			return;
		}
		// All invoices share one company id because they come from one group.
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoices.get(0).getCompanyId(), BillableGroup.class);
		String recipient = (company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0) ? company.getBillingEmail() : company.getEmail();

		// The check comes before setCompanyBillingStatus, so such companies are neither recomputed
		// nor notified.
		if (AccountStatus.Do_Not_Call.equals(company.getAccountStatus())) {
			return; //Do Not Call companies never get any notices
		}
		
		// This runs before the status branches below, which read company.getAccountStatus() after
		// this call.
		InvoiceUtility.setCompanyBillingStatus(pi, company);

		// Collections companies get no notice at all, only a log line.
		if (AccountStatus.Collections.equals(company.getAccountStatus()) || AccountStatus.Collections_Pending.equals(company.getAccountStatus())) {
			log.info("Not sending notice to " + company.getAccountStatus() + " company " + company.getCompanyName() + " - " + company.getPhoneNumber());
		} else if (AccountStatus.Demand.equals(company.getAccountStatus()) || AccountStatus.Demand_Sent.equals(company.getAccountStatus())) {
			// Demand statuses get one delinquent notice listing all filtered invoices.
			log.info("Sending delinquent notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());

			if (!EmailUtility.sendDelinquentNotice(company, recipient, invoices)) {
				log.error("Failed to send delinquent notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());
			}
		} else if (AccountStatus.Past_Due.equals(company.getAccountStatus())) {
			// Past due also sends a single notice covering every filtered invoice.
			log.info("Sending past due notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());

			if (!EmailUtility.sendPastNotice(company, recipient, invoices)) {
				log.error("Failed to send past due notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());
			}
		} else {
			// Companies in any other status get one message per invoice, chosen by invoice state.
			for(Invoice invoice : invoices) {
				DateTime today = new DateTime();
				int dayOfMonth = today.getDayOfMonth();
				
				boolean isCheckPay = InvoiceState.CHECK_PAY.equals(invoice.getInvoiceState());
				
				// Check-pay invoices are billed only on the 1st and on days 15 to 21; on other
				// days they are silently skipped.
				if(isCheckPay) {
					if(dayOfMonth == 1 || (dayOfMonth >= 15 && dayOfMonth <= 21)) { //send on the 1st and during the third week
						log.info("Sending bill for check pay to company " + company.getCompanyName() + " - " + company.getPhoneNumber());

						if (!EmailUtility.sendInvoice(company, recipient, invoice)) {
							log.error("Failed to send invoice for check pay company " + company.getCompanyName() + " - " + company.getPhoneNumber());
						}
					}
				} else if (InvoiceState.NO_PREPAID.equals(invoice.getInvoiceState())) {
					// No-prepaid invoices get their notice on any day the alerts run.
					log.info("Sending no prepaid notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());

					if (!EmailUtility.sendNoPrepaidNotice(company, recipient, invoice)) {
						log.error("Failed to send no prepaid notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());
					}
				} else if (!InvoiceState.ERROR.equals(invoice.getInvoiceState()) && !InvoiceState.CHECK_PAY.equals(invoice.getInvoiceState())) {
					// This covers every state except ERROR, CHECK_PAY and NO_PREPAID, including
					// NEGATIVE_BALANCE invoices let through on the 1st for brokers.
					log.info("Sending bad card notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());

					if (!EmailUtility.sendPaymentFailedNotice(company, recipient, invoice)) {
						log.error("Failed to send payment failed notice to " + company.getCompanyName() + " - " + company.getPhoneNumber());
					}
				}
			}
		}
	}

	/**
	 * Loads each invoice and buckets it by company id; each list keeps the input order of its
	 * invoices, but HashMap iteration does not keep any order between companies.
	 */
	private static Map<Long, List<Invoice>> groupInvoicesByCompany(PersistenceInterface pi, List<Long> invoiceIds){
		Map<Long, List<Invoice>> groupedInvoiceIds = new HashMap<>();

		for (Long invoiceId : invoiceIds) {
			Invoice invoice = DatabaseRoutines.getObjectById(pi,
					invoiceId, Invoice.class);

			if (groupedInvoiceIds.containsKey(invoice.getCompanyId())) {
				groupedInvoiceIds.get(invoice.getCompanyId()).add(invoice);
			} else {
				groupedInvoiceIds.put(invoice.getCompanyId(),
						new ArrayList<Invoice>());
				groupedInvoiceIds.get(invoice.getCompanyId()).add(invoice);
			}
		}

		return groupedInvoiceIds;
	}

	/**
	 * Calls the process invoice servlet so we don't have to reimplement the code
	 * and to stay in line with the way the API works. A secret key is used as authentication
	 * because the servlets used to expect the logged in user to be an employee, and are not while running
	 * the script on the server from the command line
	 */
	private void chargeInvoices() {
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();

			// Selects unreviewed invoices whose state is not PAYMENT_PLAN, so payment-plan
			// invoices are not charged from the scheduled run.
			List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi);

			chargeInvoices(pi, invoiceIds);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Leaves payment-plan companies alone by passing false.
	 */
	static public void chargeInvoices(PersistenceInterface pi, List<Long> invoiceIds) {
		chargeInvoices(pi, invoiceIds, false);
	}

	/**
	 * Decides per invoice whether to skip, retag or charge; when processPaymentPlanCompanies is
	 * true, payment-plan invoices fall through to the charge branch.
	 */
	static public void chargeInvoices(PersistenceInterface pi, List<Long> invoiceIds, boolean processPaymentPlanCompanies) {
		
		for (Long invoiceId : invoiceIds) {
			Invoice invoice = DatabaseRoutines.getObjectById(pi,
					invoiceId, Invoice.class);
			BillableGroup company = DatabaseRoutines
					.getObjectById(pi, invoice.getCompanyId(),
							BillableGroup.class);

			// Invoices with call center stats wait until at least 16 whole days have passed since
			// their end date, e.g. 1 day after it is skipped and 16 days after it proceeds.
			if(invoice.getCallcenterStats() != null && Days.daysBetween(new DateTime(invoice.getEndDate()), new DateTime()).getDays() < 16){
				log.info("Not Charging Call Center Invoice " + invoice.getId() + " with End Date of " + invoice.getEndDate() + " until later in the month.");
				continue;
			}

			// Companies in these statuses are never charged; their invoice is retagged COLLECTIONS
			// instead.
			if (AccountStatus.Collections.equals(company.getAccountStatus())
					|| AccountStatus.Collections_Pending.equals(company.getAccountStatus())
					|| AccountStatus.Demand_Sent.equals(company.getAccountStatus())
					) { // definite exit points
				log.info("Not charging " + company.getAccountStatus()
						+ " invoice " + invoice.getId() + " for company "
						+ company.getCompanyName() + " - " + company.getId());
				invoice.setInvoiceState(InvoiceState.COLLECTIONS);
			} else if (!processPaymentPlanCompanies && AccountStatus.Payment_Plan.equals(company.getAccountStatus()) && (invoice.getInvoiceState() == null || invoice.getInvoiceState().equals(InvoiceState.PAYMENT_PLAN))) {
				// Only invoices with a null or PAYMENT_PLAN state are retagged here; other states
				// of a Payment_Plan company still go on to the next checks.
				log.info("Not charging payment plan invoice " + invoice.getId() + " for company " + company.getCompanyName() + " - " + company.getId());
				invoice.setInvoiceState(InvoiceState.PAYMENT_PLAN);
			} else if (InvoiceState.NO_PREPAID.equals(invoice.getInvoiceState())) {
				// No-prepaid invoices are left untouched and are only logged.
				log.info("Not charging no prepaid invoice " + invoice.getId()
						+ " for company " + company.getCompanyName() + " - "
						+ company.getId());
			} else {
				// The base comes from the app.url system property, with a built-in default, and
				// the invoice id is passed as the ViewInvoice.INVOICE_ID parameter.
				String processUrl = System.getProperty("app.url", "http://billing.example") + "/isg/ProcessInvoice?" + ViewInvoice.INVOICE_ID + "=" + invoiceId;
				// The ProcessInvoice key constant is appended for the servlet, and only the URL
				// without it is logged.
				String processPage = processUrl + "&key=" + ProcessInvoice.EXPECTED_KEY;
				log.info("Calling " + processUrl);
				// The response is not read, so the outcome of the charge is whatever the servlet
				// records.
				HttpUtil.getWebPage(processPage);
			}
		}
	}

	private void recalculateInvoices() {
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			// Collects the unreleased invoice ids and hands them to
			// InvoiceUtility.recalculateInvoices.
			List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi);
			pi.close();
			InvoiceUtility.recalculateInvoices(invoiceIds);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Applies today's negative balance invoices as credit for companies whose billing settings
	 * have addCreditsOnCommissionInvoices set
	 */
	public static void setCreditCommissionInvoices() {
		// The query matches invoices dated today, between the start and end of the day, for
		// companies whose billing settings have the flag set and whose state is NEGATIVE_BALANCE.
		PersistenceInterface pi = new PersistenceInterface();
		Date startToday = FormatUtility.adjustDateBeginningOfDay(new Date());
		Date endToday = FormatUtility.adjustDateEndOfDay(new Date());
		String query =
				"select invoice.id from bills invoice " +
				"inner join billablegroups company on invoice.companyid=company.id " +
				"inner join billingsettings settings on company.billingsettings_id=settings.id " +
				"where invoice.invoicedate between '" + FormatUtility.getDateTimeSQLString(startToday) + "' and '" + FormatUtility.getDateTimeSQLString(endToday) + "' " +
				"and settings.addcreditsoncommissioninvoices is true " +
				"and invoice.invoicestate="+InvoiceState.NEGATIVE_BALANCE.ordinal()
			;
		List<BigInteger> invoiceIds = pi.getSession().createSQLQuery(query).list();
		log.info("Credit Commission Invoice Query: " + query);
		for (BigInteger invoiceId : invoiceIds) {
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId.longValue(), Invoice.class);
			BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
			String recipient = (company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0) ? company.getBillingEmail() : company.getEmail();
			
			// Eligibility is checked again on the loaded settings, and companies that fail are
			// logged and skipped.
			if(!company.getBillingSettings().isAddCreditsOnCommissionInvoices()) {
				log.error("Company not eligible to merge comision invoices: " + company.getId());
				continue;
			}
			float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
			// The total is negative for these invoices, e.g. a total of -25.50 makes
			// amountCredited -25.5.
			invoice.setAmountCredited(Float.parseFloat(FormatUtility.formatPrice(invoiceTotal, 2, false)));
			// Continuing that example with an existing invoice credit of 10, creditRemaining is 10
			// - (-25.5) = 35.5.
			invoice.setCreditRemaining(company.getBillingSettings().getInvoiceCredit() - invoice.getAmountCredited());
			// The text shows the credit as a positive amount (25.50 in the example), recorded with
			// a 0.0 value.
			invoice.getModifications().put("Applied Credit of $" + FormatUtility.formatPrice(-1.0f * invoiceTotal, 2) + " to your account.", 0.0f);
			
			log.info("Crediting Commission Invoice " + invoice.getId() + ": Invoice Total: " + invoiceTotal + " Amount Credited: " + invoice.getAmountCredited() + " Credit Remaining: " + invoice.getCreditRemaining());
			// The company's stored credit becomes the new remaining balance.
			company.getBillingSettings().setInvoiceCredit(invoice.getCreditRemaining());
			// Marked reviewed, it drops out of the later unreviewed-invoice charge and alert
			// queries.
			invoice.setReviewed(true);
			EmailUtility.sendInvoice(company, recipient, invoice);
		}
		pi.close();
	}

	/**
	 * Generates and saves the regular, integration and franchise invoices for the month
	 * before the given date (or before the current month when the date is null),
	 * using up to MAX_INVOICE_THREADS threads of MAX_COMPANIES_PER_THREAD companies each
	 * _Use the date only when the Invoice Report is being generated and not at
	 * any other time_
	 */
	private boolean generateMonthlyInvoices(DateTime date) {
		PersistenceInterface pi = null;
		// One previous-month range is computed once and shared by all three generation phases.
		DateTime[] dateRange = getInvoiceDateRanges(date);
		boolean didComplete = true;

		try {
			pi = new PersistenceInterface();
			// Regular invoices are generated by the thread pool and saved in this first session.
			List<Invoice> invoices = generateInvoices(pi, dateRange[0].toDate(), dateRange[1].toDate());
			saveInvoices(pi, invoices);
			// Each phase closes its session and opens a fresh one, so the phases save in separate
			// sessions.
			pi.close();

			pi = new PersistenceInterface();
			List<IntegrationInvoice> integrationInvoices = generateIntegrationInvoices(pi, dateRange[0].toDate(), dateRange[1].toDate());
			saveIntegrationInvoices(pi, integrationInvoices);
			pi.close();

			pi = new PersistenceInterface();
			// Franchise invoices are the third phase; an exception in any phase skips the phases
			// after it and makes the method return false.
			List<FranchiseInvoice> franchiseInvoices = FranchiseInvoiceUtility.generateFranchiseInvoices(pi, dateRange[0].toDate(), dateRange[1].toDate());
			saveFranchiseInvoices(pi,franchiseInvoices);
			pi.close();
		} catch (Exception e) {
			didComplete = false;
			log.error("Exception running billing");
			log.error(e,e);

			pi.getSession().getTransaction().rollback();
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		return didComplete;
	}

	private boolean isInvoicesGenerated(PersistenceInterface pi, DateTime[] dateRange) {
		// True when at least one invoice already exists in the range.
		return (InvoiceUtility.getInvoices(pi, dateRange[0].toDate(), dateRange[1].toDate()).size() > 0);
	}

	/**
	 * Makes sure at most MAX_INVOICE_THREADS number of Threads are running and handle spawning new Threads
	 * as appropriate Will block the calling Thread until it is safe to spawn a new
	 * Thread
	 */
	private boolean manageThreads(List<InvoicesGenerator> invoicesGenerators,
									List<Invoice> invoices, List<String> updateQueries,
									List<Long> companyIds, Date startDate, Date endDate,
									Map<Long, List<InvoiceEntry>> rwsPolicyCommisions,
									Map<Long, List<InvoiceEntry>> smartCommissions,
	        						Map<Long, List<InvoiceEntry>> conciergeCommissions,
	        						Map<Long, List<InvoiceEntry>> cmsCommissions,
	        						Map<Long, List<InvoiceEntry>> miscellaneousMonthlyFees,
	        						List<Long> hipCompanies)
			throws InterruptedException, Exception {
		// Blocks until addThread starts the given batch. Between attempts it sleeps 10 seconds and
		// harvests at most one finished generator, which frees a slot.
		boolean exitOnError = false;
		// Wait for a thread to become available
		while (!addThread(invoicesGenerators, companyIds, startDate, endDate,
				rwsPolicyCommisions, smartCommissions, conciergeCommissions, cmsCommissions, 
				miscellaneousMonthlyFees, hipCompanies)) {
			// Check every 10 seconds to see if threads are still running or if we should update
			Thread.sleep(10000);
			updateThreads(invoices, updateQueries, invoicesGenerators);
		}

		return exitOnError;
	}

	/**
	 * Sends stop signal to each thread and prevents them from doing anything else productive
	 * @param invoicesGenerators
	 */
	private void stopThreads(List<InvoicesGenerator> invoicesGenerators) {
		// Sets the stop flag on every tracked generator; this is how updateThreads halts the
		// others once one has failed.
		for (InvoicesGenerator invoicesGenerator : invoicesGenerators) {
			invoicesGenerator.setStopThread(true);
		}
	}

	/**
	 * Loops through the running threads and removes the first one that has
	 * completed, retrieving its output as well
	 * @param invoices
	 * @param updateQueries
	 * @param invoicesGenerators
	 * @throws Exception
	 */
	private void updateThreads(List<Invoice> invoices,
										List<String> updateQueries, List<InvoicesGenerator> invoicesGenerators)
			throws Exception {
		// The index advances only past running generators; the loop ends at the first finished one
		// or when all are running.
		int i = 0;
		while (i < invoicesGenerators.size()) {
			InvoicesGenerator invoicesGenerator = invoicesGenerators.get(i);

			if (invoicesGenerator.isRunning()) {
				i++;
			} else {
				if (invoicesGenerator.getException() != null) {
					stopThreads(invoicesGenerators);
					// Rethrowing sends the generator's exception up through generateInvoices to
					// generateMonthlyInvoices, which returns false.
					throw invoicesGenerator.getException();
				}

				// Thread finished, so collect its queries, get its invoices,
				// take it out of the threads list
				invoices.addAll(invoicesGenerator.getInvoices());
				updateQueries.addAll(invoicesGenerator.getUpdateQueries());
				invoicesGenerators.remove(i);
				log.info("Removing finished Thread " + invoicesGenerator);
				// only one finished thread is handled per call
				break;
			}
		}
	}

	/**
	 * Returns true if a thread was added or false if not. THREADS ARE STARTED HERE!
	 * @param invoicesGenerators
	 * @param companyIds
	 * @param startDate
	 * @param endDate
	 * @param rwsPolicyCommisions 
	 * @param smartCommissions 
	 * @param conciergeCommissions 
	 * @param cmsCommissions 
	 * @param miscellaneousMonthlyFees 
	 * @param hipCompanies 
	 */
	private boolean addThread(List<InvoicesGenerator> invoicesGenerators,
								List<Long> companyIds, Date startDate, Date endDate,
								Map<Long, List<InvoiceEntry>> rwsPolicyCommisions,
            					Map<Long, List<InvoiceEntry>> smartCommissions,
            					Map<Long, List<InvoiceEntry>> conciergeCommissions,
            					Map<Long, List<InvoiceEntry>> cmsCommissions,
            					Map<Long, List<InvoiceEntry>> miscellaneousMonthlyFees,
            					List<Long> hipCompanies) {
		boolean addThread = false;

		// The list is read and changed only on the calling thread, so this size check caps live
		// generators at five.
		if (invoicesGenerators.size() < MAX_INVOICE_THREADS) {
			InvoicesGenerator invoicesGenerator = new InvoicesGenerator(
					companyIds, startDate, endDate, rwsPolicyCommisions, smartCommissions, conciergeCommissions, cmsCommissions, InvoiceUtility.getALPPrices(), miscellaneousMonthlyFees, hipCompanies);
			Thread invoicesGeneratorThread = new Thread(invoicesGenerator);
			// The thread is started before it is tracked; the list holds the Runnable, and
			// isRunning on it is how later passes detect completion.
			invoicesGeneratorThread.start();
			invoicesGenerators.add(invoicesGenerator);
			addThread = true;
			log.info("Started new Thread " + invoicesGenerator + " with " + companyIds.size() + "companies");
		}

		return addThread;
	}

	private List<Invoice> generateInvoices(PersistenceInterface pi, Date beginDate, Date endDate) throws InterruptedException, Exception {

		List<String> updateQueries = new ArrayList<>();
		List<InvoicesGenerator> invoicesGenerators = new ArrayList<>();
		// The commission and fee maps are built once for the whole range and shared by every
		// generator thread and the distributor pass below.
		Map<Long, List<InvoiceEntry>> rwsPolicyCommissions = InspectorCommissionUtility.get1YearPolicyCommissions(beginDate, endDate);
		Map<Long, List<InvoiceEntry>> smartCommissions = InspectorCommissionUtility.getSMARTCommissions(beginDate, endDate);
		// Concierge commissions are passed on as an empty map.
		Map<Long, List<InvoiceEntry>> conciergeCommissions = new HashMap<>();
		Map<Long, List<InvoiceEntry>> cmsCommissions = CMSBillingUtility.getInspectorCommissions(beginDate, endDate);
		Map<Long, List<InvoiceEntry>> miscellaneousMonthlyFees = MiscellaneousFees.getHomeInspectorMiscellaneousMonthlyFees(beginDate, endDate);
		// The billable company list depends on the commission maps built above.
		List<Long> companyIds = InvoiceUtility.getBillableCompanies(pi, beginDate, endDate, smartCommissions, rwsPolicyCommissions, cmsCommissions);
		// Distributor ids are mapped to themselves, and only the values are used below.
		Map<Long, Long> distributorCompanyIds = getDistributorCompanyProjection(pi);
		List<Long> hipCompanies = CompanyUtility.getHIPCompanies(pi, beginDate, endDate);
		List<Invoice> invoices = new ArrayList<>();
		
		// The loop removes ids from the head of companyIds, so the list is empty when it exits.
		while (companyIds.size() > 0) { //while is here because we will take only up to max number of companies at a time
			List<Long> companyIdsSubset = new ArrayList<>();

			for (int i = 0; i < MAX_COMPANIES_PER_THREAD && companyIds.size() > 0; i++) {
				// remove(0) takes ids in list order; 250 ids give batches of 100, 100 and 50.
				companyIdsSubset.add(companyIds.remove(0));
			}

			// Blocks here whenever five generators are already running.
			manageThreads(invoicesGenerators, invoices, updateQueries, companyIdsSubset, beginDate, endDate, rwsPolicyCommissions, smartCommissions, conciergeCommissions, cmsCommissions, miscellaneousMonthlyFees, hipCompanies);
		}

		// At least one thread will still be running here, make sure they're all finished
		while (invoicesGenerators.size() > 0) {
			updateThreads(invoices, updateQueries, invoicesGenerators);
			// Each pass harvests at most one finished generator and then sleeps, so draining five
			// generators takes at least five ten-second waits.
			Thread.sleep(10000);
		}

		// Distributor companies are handled on the calling thread after all generator threads have
		// finished.
		for (Map.Entry<Long, Long> companyIdEntry : distributorCompanyIds.entrySet()) {
			long companyId = companyIdEntry.getValue();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			// Missing companies and SubAccount instances are skipped.
			if (company == null || (company instanceof SubAccount) ||companyIds.contains(companyId)) {
				continue;
			}
			// The company invoice is built with the company's tier, its ALP prices and monthly
			// fees, and its HIP membership.
			Invoice isgInvoice = InvoiceUtility.generateInvoicesByCompany(pi, company, beginDate, endDate, invoices, company.getTier(), 0L, (Map) InvoiceUtility.getALPPrices().get(companyId), miscellaneousMonthlyFees.get(companyId), hipCompanies.contains(companyId));
			// With merging off, null is passed on so the lead payouts are not merged into this
			// invoice.
			isgInvoice = company.getBillingSettings().isMergeCommissionInvoices() ? isgInvoice : null;
			// Payout update queries join the generator queries and run with them below.
			updateQueries.addAll(InvoiceUtility.generateLeadsPayoutByCompany(pi, company, beginDate, endDate, invoices, isgInvoice, company.getTier(), rwsPolicyCommissions, smartCommissions, conciergeCommissions, cmsCommissions));
		}
		
		for (Invoice invoice : invoices) {
			// Any credit or prepaid usage on an invoice triggers a company prepaid update, and
			// invoices without any skip the company lookup.
			if (invoice.getAmountCredited() != 0
					|| invoice.getPrepaidMoldSafesUsed() != 0
					|| invoice.getPrepaidRadonsUsed() != 0
					|| invoice.getPrepaidRecallCheksUsed() != 0
					|| invoice.getPrepaidRoofProtectionPlansUsed() != 0
					|| invoice.getPrepaidSewerGuardsUsed() != 0
					|| invoice.getPrepaidTermitesUsed() != 0
					|| invoice.getPrepaidWarrantiesUsed() != 0
					|| invoice.getPrepaidItemsUsed().size() > 0) {

				BillableGroup company = DatabaseRoutines
						.getObjectById(pi, invoice.getCompanyId(),
								BillableGroup.class);

				InvoiceUtility.updateCompanyPrepaids(company, invoice);
			}
		}

		//do all the updates
		for (String updateQuery : updateQueries) {
			log.info("Executing update query: " + updateQuery);
			pi.getSession().createSQLQuery(updateQuery).executeUpdate();
		}
		// When the invoices include a commission invoice for the company id constant in
		// InspectorCommissionUtility, a deposit invoice is created from it and returned with the
		// rest.
		Invoice porchCommissionInvoice = InvoiceUtility.getCompanyInvoice(invoices, InspectorCommissionUtility.PORCH_COMPANY_ID);
		Invoice porchDepositInvoice = porchCommissionInvoice != null ? InspectorCommissionUtility.createPorchDepositInvoice(pi, porchCommissionInvoice) : null;
		
		if(porchDepositInvoice != null) {
			invoices.add(porchDepositInvoice);
		}
		
		return invoices;
	}

	private List<IntegrationInvoice> generateIntegrationInvoices(PersistenceInterface pi, Date beginDate, Date endDate) {
		// An empty criteria list loads every integration account.
		List<IntegrationAccount> integrationAccounts = pi.searchClassByCriteria(IntegrationAccount.class, new ArrayList<>());
		List<IntegrationInvoice> integrationInvoices = new ArrayList<>();

		for (IntegrationAccount integrationAccount : integrationAccounts) {	
			IntegrationInvoice invoice = InvoiceUtility.generateIntegrationInvoice(pi, integrationAccount, beginDate, endDate);
			List<IntegrationInvoice> leadsProgramInvoices = InvoiceUtility.generateLeadsProgramFeeInvoices(pi, integrationAccount, beginDate, endDate);

			// The account's main invoice is kept only when it has modifications, commission
			// payable, RecallCheks to bill or pay-for-services entries.
			if (invoice.getModifications().size() != 0
					|| invoice.getCommissionPayableProperties() != 0
					|| invoice.getRecallCheksToBill().size() != 0
					|| invoice.getPayForServices().size() != 0) {
				integrationInvoices.add(invoice);
			}
			
			// Leads program fee invoices are added whether or not the main invoice was kept.
			integrationInvoices.addAll(leadsProgramInvoices);
		}
		
		return integrationInvoices;
	}

	/**
	 * Projects the ids of all companies whose distributor flag is true.
	 */
	private Map<Long, Long> getDistributorCompanyProjection(PersistenceInterface pi){
		List<SearchCriteria> searchConstraints = new ArrayList<>();
		searchConstraints.add(new SearchCriteria("id", "", searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("distributor", true, searchTypes.EQUALITY));

		List<Object> companyProjectionList = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
		log.info("Found " + companyProjectionList.size() + " distributor companies");
		Map<Long, Long> companyIds = new HashMap<>();

		for (Object object : companyProjectionList) {
			// The projection yields Long ids, which are unboxed for the map.
			long companyId = (Long) object;
			companyIds.put(companyId, companyId);
		}

		return companyIds;
	}

	/**
	 * Returns the first and last moment of the month before the given date
	 * (or before the current month when the date is null)
	 */
	private DateTime[] getInvoiceDateRanges(DateTime date) {
		// Returns the first and last moments of the month before the reference month, in that
		// order.
		DateTime[] dateRange = new DateTime[2];
		DateTime beginningOfMonth = null;
		
		if(date != null) {
			beginningOfMonth = new DateTime(RecallUtility.getBeginningOfMonth(date));
		} else {
			beginningOfMonth = new DateTime(RecallUtility.getBeginningOfMonth());
		}
		
		DateTime endOfMonth = null;

		// For a date in month M this starts the range at the beginning of month M-1.
		beginningOfMonth = beginningOfMonth.minusMonths(1);
		// Adding a month and taking away one millisecond gives the last instant of that month,
		// whatever its length.
		endOfMonth = beginningOfMonth.plusMonths(1).minusMillis(1);
		
		dateRange[0] = beginningOfMonth;
		dateRange[1] = endOfMonth;

		log.info("Returning invoice Date Range "+ FormatUtility.getDateTimeString(dateRange[0].toDate()) + " - " + FormatUtility.getDateTimeString(dateRange[1].toDate()));
		return dateRange;
	}

	/**
	 * Saves each invoice in the caller's session in list order.
	 */
	public static void saveInvoices(PersistenceInterface pi, List<Invoice> invoices) {
		for (Invoice invoice : invoices) {
			pi.save(invoice);
		}
	}

	private void saveIntegrationInvoices(PersistenceInterface pi, List<IntegrationInvoice> invoices) {
		for (IntegrationInvoice invoice : invoices) {
			pi.save(invoice);
		}
	}
	
	private void saveFranchiseInvoices(PersistenceInterface pi, List<FranchiseInvoice> invoices) {
		for (FranchiseInvoice invoice : invoices) {
			pi.save(invoice);
		}
	}

	/**
	 * Returns ids of unreviewed invoices in exactly the given state, ordered by company name
	 * descending and then by end date ascending.
	 */
	public static List<Long> getUnReleasedInvoiceProjections(PersistenceInterface pi, InvoiceState invoiceState) {
		List<SearchCriteria> searchConstraints = new ArrayList<>();
		searchConstraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("reviewed", false, searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria("invoiceState", invoiceState, searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria("companyName", "DESC", searchTypes.ORDER_BY)); // Reverse alphabetical
		searchConstraints.add(new SearchCriteria("endDate", "ASC", searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(Invoice.class, searchConstraints);
	}

	public static List<Long> getUnReleasedInvoiceProjections(PersistenceInterface pi) {
		List<SearchCriteria> searchConstraints = new ArrayList<>();
		searchConstraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("reviewed", false, searchTypes.EQUALITY));
		// The state must be other than PAYMENT_PLAN or be null, which keeps both unset and
		// ordinary states.
		searchConstraints.add(new SearchCriteria("invoiceState", new SearchCriteria("invoiceState", InvoiceState.PAYMENT_PLAN, searchTypes.INEQUALITY), new SearchCriteria("invoiceState", InvoiceState.PAYMENT_PLAN, searchTypes.NULL), searchTypes.OR));
		searchConstraints.add(new SearchCriteria("companyName", "DESC", searchTypes.ORDER_BY)); // Reverse alphabetical
		searchConstraints.add(new SearchCriteria("endDate", "ASC", searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(Invoice.class, searchConstraints);
	}
	
	/**
	 * Integration invoices have no state filter, only the reviewed flag.
	 */
	private List<Long> getUnReleasedIntegrationInvoiceProjections(PersistenceInterface pi) {
		List<SearchCriteria> searchConstraints = new ArrayList<>();
		searchConstraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("reviewed", false, searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria("companyName", "DESC", searchTypes.ORDER_BY)); // Reverse alphabetical
		searchConstraints.add(new SearchCriteria("endDate", "ASC", searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(IntegrationInvoice.class, searchConstraints);
	}
	
	public void calculateTiers() {
		DateTime today = new DateTime();
		// Tiers are based on the 24 months ending now.
		DateTime window = today.minusMonths(24);
		
		calculateTiers(window.toDate(), today.toDate());
	}
	
	private void calculateTiers(Date beginDate, Date endDate) {
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			// Only companies returned by the using-companies projection are considered, and only
			// their map keys are used.
			Map<Long, Long> usingCompanies = InvoiceUtility.getUsingCompaniesProjection(pi, beginDate, endDate);
			
			for(Entry<Long, Long> usingCompany : usingCompanies.entrySet()){
				BillableGroup company = DatabaseRoutines.getObjectById(pi, usingCompany.getKey().longValue(), BillableGroup.class);
				int tier = 0;

				// Only companies whose lead program has internal alarm sales get a tier set.
				boolean internalLead = company.getNewLeadsProgram() != null && company.getNewLeadsProgram().isInternalAlarmSales();

				if(internalLead) {
					// The key is a Long compared with a long constant, so it is unboxed and
					// compared by value.
					if(usingCompany.getKey() == TEXINSPEC){
						tier = 8;
					} else {
						// The cast truncates the percentage, e.g. 18.9 becomes 18.
						tier = (int) calculateTier(pi, company, beginDate, endDate);
					}

					// -1 means no leads or no eligible leads, and the company keeps its existing
					// tier.
					if(tier != -1) {
						company.setTier(tier);
					}
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Returns a percentage score from the company's leads in the window, or -1 when there are no
	 * leads or no eligible ones.
	 */
	private double calculateTier(PersistenceInterface pi, BillableGroup company, Date beginDate, Date endDate){
		double tier = 0;
		List<Object> leadIds = pi.searchClassByCriteria(Lead.class, DatabaseRoutines.getProductIdsByCompanyConstraints(beginDate, endDate, company.getId()));
		
		if(leadIds.size() == 0){
			return -1;
		}
		
		float leadsInternallyClosedOut = new Integer(LeadUtility.getLeadsInternallyClosedOut(pi, leadIds)).floatValue();
		float leadsInternallySold = new Integer(getLeadsInternallySold(pi, leadIds)).floatValue();
		float soldToThirdParty = new Integer(getLeadsSoldToLeadRecipients(pi, leadIds)).floatValue();
		float invalid3rdParty = new Integer(getInvalidLeadsAssignedToLeadRecipients(pi, leadIds)).floatValue();
		float thirdPartySales = new Integer(getLeadRecipientSales(pi, leadIds)).floatValue();

		// Eligible leads are counted before the invalid adjustment, so invalid third-party leads
		// still count in the denominator.
		float elegibleLeads = leadsInternallyClosedOut + soldToThirdParty;
		
		if(elegibleLeads == 0){
			return -1;
		}
		
		// Invalid third-party leads are taken out of the sold-to-third-party count.
		soldToThirdParty = soldToThirdParty - invalid3rdParty;
		leadsInternallyClosedOut = leadsInternallyClosedOut + invalid3rdParty;
		
		// Example: 60 closed out, 40 sent to third parties, 10 invalid and 5 third-party sales
		// give eligible 100, sent 30 and factor (30-5)/100*0.04 = 0.01.
		float thirdPartyFactor = ((soldToThirdParty - thirdPartySales) / elegibleLeads) * THIRD_PARTY_FACTOR;
		// Continuing the example with 12 sold internally: (12+5)/100 = 0.17.
		float internalFactor = elegibleLeads == 0 ? 0 : (leadsInternallySold + thirdPartySales) / elegibleLeads;
		
		// Example total: (0.01 + 0.17) * 100 = 18.
		tier = (thirdPartyFactor + internalFactor) * 100;
		return tier;
	}
	
	/**
	 * Collects every Disposition value flagged as invalid for third parties, for the IN constraint
	 * below.
	 */
	private static List<Disposition> getInvalid3rdPartyDispositions(){
		List<Disposition> dispositions = new ArrayList<>();
		
		for(Disposition disposition : Disposition.values()){
			if(disposition.isInvalid3rdParty()){
				dispositions.add(disposition);
			}
		}
		
		return dispositions;
	}
	
	/**
	 * Counts leads in the list that are Sold and have a non-null assignedTo.
	 */
	private int getLeadsInternallySold(PersistenceInterface pi, List<Object> leadIds){
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.IN));
		constraints.add(new SearchCriteria("disposition", Disposition.Sold, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("assignedTo", leadIds, searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.COUNT));
		
		// The count projection returns one row, read here as an Integer.
		return (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}
	
	/**
	 * Counts distinct leads that have a campaign assignment with sentTo set; DISTINCT_COUNT keeps
	 * a lead with several assignments from being counted twice.
	 */
	private int getLeadsSoldToLeadRecipients(PersistenceInterface pi, List<Object> leadIds){
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.IN));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo", leadIds, searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.DISTINCT_COUNT));
		
		return (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}
	
	/**
	 * Same distinct count, limited to leads whose disposition is one of the invalid third-party
	 * dispositions.
	 */
	private int getInvalidLeadsAssignedToLeadRecipients(PersistenceInterface pi, List<Object> leadIds){
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.IN));
		constraints.add(new SearchCriteria("disposition", getInvalid3rdPartyDispositions(), searchTypes.IN));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo", leadIds, searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.DISTINCT_COUNT));

		return (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}
	
	/**
	 * Same distinct count, limited to Sold leads, giving the third-party sales used in
	 * calculateTier.
	 */
	private int getLeadRecipientSales(PersistenceInterface pi, List<Object> leadIds){
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.IN));
		constraints.add(new SearchCriteria("disposition", Disposition.Sold, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo", leadIds, searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", leadIds, searchTypes.DISTINCT_COUNT));
		
		return (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}
	
	/**
	 * Counts leads per stripped property phone number, starting each new number at 1 and adding 1
	 * for each repeat.
	 */
	private Map<String, Integer> getLeadCountByPhone(PersistenceInterface pi, List<Object> leadIds) {
		Map<String, Integer> leadCountByPhone = new HashMap<>();
		
		for(Object propertyId : leadIds) {
			Lead lead = DatabaseRoutines.getObjectById(pi, (Long) propertyId, Lead.class);
			String phoneNumber = FormatUtility.stripPhoneNumber(lead.getProperty().getPhoneNumber());
			
			if(leadCountByPhone.containsKey(phoneNumber)) {
				leadCountByPhone.put(phoneNumber, leadCountByPhone.get(phoneNumber) + 1);
			} else {
				leadCountByPhone.put(phoneNumber, 1);
			}
		}
		
		return leadCountByPhone;
	}
}
