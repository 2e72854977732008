/*
 * Generates separately billed monthly service invoices, then charges them and sends alerts. The
 * runner picks one service by day of month and builds one invoice per matching company through a
 * shared generator that takes a per-service pricing callback. It saves the invoices, then charges
 * and alerts by id, opening a new persistence interface for each phase. Invoice building applies
 * the company's general and TOP credit balances, drawing on TOP credit first, and marks zero-total
 * invoices reviewed. Companies are found through id-only projection queries on BillableGroup.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.controllers.recallchek.BillingController;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class SeparateInvoiceUtility {
	
	private static Logger log = Logger.getLogger(SeparateInvoiceUtility.class); 
	/**
	 * Names of boolean company properties that are compared with true to select companies for the
	 * web hosting and posting runs.
	 */
	private static final String WEB_HOSTING_ENABLED = "webHosting";
	private static final String FACEBOOK_HOSTING_ENABLED = "facebookPosting";
	public static final String FACEBOOK_SERVICE_LABEL = "Facebook Posting Monthly Fee";
	public static final String TOP_2_SERVICE_LABEL = "TOP 2.0 Marketing Monthly Fee";
	public static final String TOP_2_TECH_SUPPORT_SERVICE_LABEL = "TOP 2.0 Marketing w/ Tech Support Monthly Fee";
	public static final String TOP_3_SERVICE_LABEL = "TOP 3.0 Marketing Monthly Fee";
	public static final String TOP_3_EXPRESS_SERVICE_LABEL = "TOP 3.0 Express Marketing Monthly Fee";
	public static final String TOP_CLAIMS_SUPPORT_LABEL = "Ultimate Claims and Comlaint Support Monthly Fee";
	public static final String WEBHOSTING_SERVICE_LABEL = "Web Hosting Monthly Fee";
	/**
	 * Labels of services billed on their own invoices; the last three equal the labels that
	 * generateTOPInvoices builds from SUMMIT_PROGRAMS.
	 */
	public static final String[] SEPARATE_SERVICES = {
		FACEBOOK_SERVICE_LABEL, TOP_2_SERVICE_LABEL, TOP_3_SERVICE_LABEL, 
		TOP_3_EXPRESS_SERVICE_LABEL, TOP_CLAIMS_SUPPORT_LABEL, WEBHOSTING_SERVICE_LABEL, 
		"Summit Legacy Monthly Fee", "Summit Veterans Monthly Fee", "Summit Monthly Fee"};
	
	/**
	 * Values of the topProgram property; 'Legacy' does not contain the word Summit, so its label
	 * gets a 'Summit ' prefix.
	 */
	private static final String[] SUMMIT_PROGRAMS = {"Legacy", "Summit Veterans", "Summit"};

	/**
	 * Day 5 bills the TOP programs, day 15 bills posting and day 20 bills web hosting; on any
	 * other day no invoices are built and the charge and alert steps receive empty id lists.
	 */
	public static void runSeparateInvoiceBilling() {

		DateTime dateTime = new DateTime();
		PersistenceInterface pi = null;
		DateTime beginningOfMonth = new DateTime(RecallUtility.getBeginningOfMonth());
		// The period ends one millisecond before the next month starts, for example from March 1
		// 00:00 to March 31 23:59:59.999.
		DateTime endOfMonth = beginningOfMonth.plusMonths(1).minusMillis(1);
		List<Invoice> invoices = new ArrayList<Invoice>();
		try{
			pi = new PersistenceInterface();
			if (dateTime.getDayOfMonth() == 5) {
				invoices.addAll(generateTOPInvoices(pi, beginningOfMonth.toDate(), endOfMonth.toDate()));
			} else if (dateTime.getDayOfMonth() == 15) {
				invoices.addAll(generateFacebookPostingInvoices(pi, beginningOfMonth.toDate(), endOfMonth.toDate()));
			} else if (dateTime.getDayOfMonth() == 20) {
				invoices.addAll(generateWebHostingInvoices(pi, beginningOfMonth.toDate(), endOfMonth.toDate()));
			}

			// Invoices are saved through the first interface; charging and alerting each open a
			// new one and work only from ids, so they load the invoices again in their own
			// session.
			pi.close();
			pi = new PersistenceInterface();

			List<Long> invoiceIds = getInvoiceIds(invoices);
			BillingController.chargeInvoices(pi, invoiceIds);

			pi.close();
			pi = new PersistenceInterface();
			// Only invoices that are still unreviewed and have a state after charging get alerts.
			invoiceIds = getAlertableInvoices(pi, invoiceIds);
			BillingController.sendInvoiceAlerts(pi, invoiceIds);
		}finally{
			if (pi != null){
				pi.close();
			}
		}
	}

	/**
	 * True when startDate falls in the inclusive window from the TOP trial start to that start
	 * plus topDuration days; a start on the 1st with 30 days covers through the 31st at the same
	 * time of day. Without a start date there is no trial.
	 */
	public static boolean isTOPTrialPeriod(BillableGroup company, Date startDate) {

		boolean isTrialPeriod = false;
		TrialPeriod trialPeriod = company.getTrialPeriod();
		if (trialPeriod.getTopStartDate() != null && startDate.getTime() >= trialPeriod.getTopStartDate().getTime()) {
			Date trialEndDate = new DateTime(trialPeriod.getTopStartDate()).plusDays(trialPeriod.getTopDuration()).toDate();
			isTrialPeriod = startDate.getTime() <= trialEndDate.getTime();
		}
		return isTrialPeriod;
	}

	private static List<Invoice> generateTOPInvoices(final PersistenceInterface pi, final Date beginningOfMonth, final Date endOfMonth) {
		log.info("Running Summit Billing");
		List<Invoice> invoices = new ArrayList<Invoice>();
		CompanyPricing pricing = new CompanyPricing(){
			@Override
			public float getPricing(BillableGroup company) {
				// The trial is judged at the start of the billed month, so a company in trial on
				// the 1st is billed 0 for the whole month.
				boolean isTrialPeriod = isTOPTrialPeriod(company, beginningOfMonth);
				return isTrialPeriod ? 0 : company.getBillingSettings().getPricePerMonthTOPMarketing();
			}
		};
		for (String summitProgram : SUMMIT_PROGRAMS){
			log.info("Running "+summitProgram+" Billing");
			List<Long> companyIds =  getTOPInvoiceCompaniesProjection(pi, summitProgram);
			// 'Legacy' becomes 'Summit Legacy Monthly Fee', while 'Summit Veterans' and 'Summit'
			// keep their own names.
			String serviceLabel = summitProgram.contains("Summit") ? summitProgram : "Summit "+summitProgram;
			serviceLabel +=" Monthly Fee"; 
			invoices.addAll(generateInvoices(pi, companyIds, beginningOfMonth, endOfMonth, serviceLabel, "TOP Profile", pricing));
		}
		return invoices;
	}

	private static List<Invoice> generateWebHostingInvoices(final PersistenceInterface pi, final Date beginningOfMonth,
			final Date endOfMonth) {

		log.info("Running Web Hosting Billing");
		List<Long> companyIds = getSeparateInvoiceCompaniesProjection(pi, WEB_HOSTING_ENABLED);
		CompanyPricing pricing = new CompanyPricing(){
			@Override
			public float getPricing(BillableGroup company) {
				return company.getBillingSettings().getPriceWebHosting();
			}
		};
		return generateInvoices(pi, companyIds, beginningOfMonth, endOfMonth, WEBHOSTING_SERVICE_LABEL, "TOP Profile", pricing);
	}
	
	private static List<Invoice> generateFacebookPostingInvoices(final PersistenceInterface pi, final Date beginningOfMonth,
			final Date endOfMonth) {

		log.info("Running Facebook Posting Billing");
		List<Long> companyIds = getSeparateInvoiceCompaniesProjection(pi, FACEBOOK_HOSTING_ENABLED);
		CompanyPricing pricing = new CompanyPricing(){
			@Override
			public float getPricing(BillableGroup company) {
				return company.getBillingSettings().getPriceFacebookPosting();
			}
		};
		return generateInvoices(pi, companyIds, beginningOfMonth, endOfMonth, FACEBOOK_SERVICE_LABEL, "TOP Profile", pricing);
	}

	public static List<Long> getInvoiceIds(List<Invoice> invoices) {

		List<Long> invoiceIds = new ArrayList<Long>();
		for (Invoice invoice : invoices) {
			invoiceIds.add(invoice.getId());
		}
		return invoiceIds;
	}
	
	/**
	 * Reloads each invoice by id and leaves out those already reviewed, such as zero-total
	 * invoices, and those with a null state.
	 */
	public static List<Long> getAlertableInvoices(PersistenceInterface pi, List<Long> invoiceIds) {

		List<Long> alertableInvoiceIds = new ArrayList<Long>();
		for (Long invoiceId : invoiceIds){
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			if (invoice.isReviewed() == false && invoice.getInvoiceState() != null){
				log.info("Adding invoice "+invoiceId+" to alerts list");
				alertableInvoiceIds.add(invoiceId);
			}
		}
		return alertableInvoiceIds;
	}
	
	/**
	 * Prices each company through the callback, collects all the invoices, and saves them in one
	 * call before returning them; callers read the ids from these returned invoices.
	 */
	private static List<Invoice> generateInvoices(final PersistenceInterface pi, List<Long> companyIds, 
			Date beginDate, Date endDate, String serviceLabel, String paymentProfile, CompanyPricing pricing){
		List<Invoice> invoices = new ArrayList<Invoice>();
		for (Long companyId : companyIds) {
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			generateInvoicesByCompany(pi, company, beginDate, endDate, serviceLabel, paymentProfile, pricing.getPricing(company), invoices);
		}
		BillingController.saveInvoices(pi, invoices);
		return invoices;
	}

	/**
	 * Builds one unsaved invoice with a single modification line for the service and adds it to
	 * the supplied list; it also lowers the company's credit balances in memory.
	 */
	public static void generateInvoicesByCompany(PersistenceInterface pi, BillableGroup company, Date beginDate,
			Date endDate, String serviceLabel, String paymentProfile, float price, List<Invoice> invoices) {

		long companyId = company.getId();
		Invoice bill = new Invoice();
		bill.setStartDate(beginDate);
		bill.setEndDate(endDate);
		bill.setCompanyId(companyId);
		bill.setCompanyName(company.getCompanyName());
		bill.setChargeProfile(paymentProfile);
		log.info("Generating " + serviceLabel + " invoice for " + company.getCompanyName() + " - " + company.getId());
		bill.getModifications().put(serviceLabel, price);

		// Check payers get the CHECK_PAY state; other invoices keep their default state.
		if (company.getBillingSettings().isPaysByCheck() == true) {
			bill.setInvoiceState(Invoice.InvoiceState.CHECK_PAY);
		}

		//DO Credits
		float creditsRemaining = company.getBillingSettings().getInvoiceCredit() + company.getBillingSettings().getTopInvoiceCredit();
		float total = InvoiceUtility.getInvoiceTotal(bill);
		// The credit applied is capped at the invoice total, and TOP credit is used first. For
		// example, general credit 30, TOP credit 20 and a total of 40 give a credit of 40, TOP
		// credit left 0 and general credit left 30 - 40 + 20 = 10.
		float amountToCredit = total > creditsRemaining ? creditsRemaining : total;
		float topCreditUsed = company.getBillingSettings().getTopInvoiceCredit() <= amountToCredit ? company.getBillingSettings()
				.getTopInvoiceCredit() : amountToCredit;
		// See if all the TOP Invoice Credit can be used up
		float topCreditRemaining = company.getBillingSettings().getTopInvoiceCredit() - topCreditUsed;
		// With a total of 15 instead, TOP credit covers all of it: TOP credit left is 5 and
		// general credit stays at 30.
		float invoiceCreditRemaining = company.getBillingSettings().getInvoiceCredit() - amountToCredit + topCreditUsed;
		company.getBillingSettings().setTopInvoiceCredit(topCreditRemaining);
		company.getBillingSettings().setInvoiceCredit(invoiceCreditRemaining);
		bill.setAmountCredited(amountToCredit);

		// Get the credits remaining
		bill.setCreditRemaining(company.getBillingSettings().getInvoiceCredit() + company.getBillingSettings().getTopInvoiceCredit());
		// The total is recomputed after the credited amount is set, and the invoice is marked
		// reviewed only when that total is exactly 0.
		total = InvoiceUtility.getInvoiceTotal(bill);
		bill.setReviewed(total == 0);
		invoices.add(bill);

	}
	
	private static List<Long> getTOPInvoiceCompaniesProjection(PersistenceInterface pi, String topProgram){
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		// Projects only the id, so the result is a list of company ids; the class criterion limits
		// rows to the class value BillableGroup.
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("topProgram", topProgram, SearchCriteria.searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria("class", "BillableGroup", SearchCriteria.searchTypes.EQUALITY));
		List<Long> companyIds = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
		log.info("Found " + companyIds.size() + " TOP " + topProgram + " companies");
		return companyIds;
	}

	private static List<Long> getSeparateInvoiceCompaniesProjection(PersistenceInterface pi, String service) {
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		// The service name is used as a property name and compared with true.
		searchConstraints.add(new SearchCriteria(service, true, SearchCriteria.searchTypes.EQUALITY));
		searchConstraints.add(new SearchCriteria("class", "BillableGroup", SearchCriteria.searchTypes.EQUALITY));
		List<Long> companyIds = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
		log.info("Found " + companyIds.size() + " " + service + " companies");
		return companyIds;
	}

}
