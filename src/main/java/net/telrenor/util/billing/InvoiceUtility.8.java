package net.telrenor.util.billing;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.authorize.APIUtilities;
import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionRequest;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.products.Lead;
import net.telrenor.servlets.recallchek.consumers.ConsumerPortalConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.joda.time.DateTime;

public class InvoiceUtility {

	private static Logger log = Logger.getLogger(InvoiceUtility.class);
	private static Map<Long, Map<String, Float>> alpPrices = null;

	private static void incrementPaymentProfileAttempts(String chargeProfile, Map<String, Integer> paymentProfileAttempts) {
		if (!paymentProfileAttempts.containsKey(chargeProfile)) {
			paymentProfileAttempts.put(chargeProfile, 0);
		}
		// The first attempt for a profile records 1.
		paymentProfileAttempts.put(chargeProfile, paymentProfileAttempts.get(chargeProfile) + 1);
	}

	public static float adjustAmountByExchangeRate(float amount, float exchangeRate, String currency) {
		float adjustedTotal = amount / exchangeRate;
		log.info("Converting $" + FormatUtility.formatPrice(amount, 2) + "(" + currency + ") to USD: $" + FormatUtility.formatPrice(adjustedTotal, 2) + "(USD)");
		return adjustedTotal;
	}

	/**
	 * An empty list gives 0.
	 */
	public static float getInvoicesTotal(List<Invoice> invoices) {
		float total = 0.0f;

		for (Invoice invoice : invoices) {
			total += getInvoiceTotal(invoice);
		}

		return total;
	}

	/**
	 * This sums amountBilled, not the invoice totals. An empty list gives 0.
	 */
	public static float getInvoicesAmountPaid(List<Invoice> invoices) {
		float amountPaid = 0.0f;

		for (Invoice invoice : invoices) {
			amountPaid += invoice.getAmountBilled();
		}

		return amountPaid;
	}

	/**
	 * Opens its own persistence session and closes it even if the lookup or update throws.
	 */
	public static void setCompanyBillingStatus(long companyId) {
		PersistenceInterface pi = null;
		BillableGroup company = null;

		try {
			pi = new PersistenceInterface();
			company = (BillableGroup)DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			setCompanyBillingStatus(pi, company);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	public static void setCompanyBillingStatus(PersistenceInterface pi, BillableGroup company) {
		// Companies on a payment plan or marked do-not-call are never re-evaluated. Their status
		// is left untouched and no change event is written.
		if (!BillableGroup.AccountStatus.Payment_Plan.equals(company.getAccountStatus()) && !BillableGroup.AccountStatus.Do_Not_Call.equals(company.getAccountStatus())) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("reviewed", Boolean.valueOf(false), SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("companyId", Long.valueOf(company.getId()), SearchCriteria.searchTypes.EQUALITY));

			List<Invoice> invoices = pi.searchClassByCriteria(Invoice.class, constraints);

			setCompanyBillingStatus(pi, invoices, company);
		}
	}

	/**
	 * Uses the invoices currently outstanding to determine the status of the billing
	 */
	private static void setCompanyBillingStatus(PersistenceInterface pi, List<Invoice> invoices, BillableGroup company) {
		List<Invoice> applicableInvoices = new ArrayList<Invoice>();
		BillableGroup.AccountStatus currentAccountStatus = company.getAccountStatus();
		DateTime today = new DateTime();
		boolean demandSent = BillableGroup.AccountStatus.Demand_Sent.equals(currentAccountStatus);
		Date demandSentDate = demandSent ? getDemandSentDate(pi, company.getId()) : null;
		// The window is 7 x 24 x 3 hours = 504 hours, or 21 days (1,814,400,000 ms). It applies
		// only when the company is in Demand_Sent and a Demand_Sent change event exists; otherwise
		// demandSentDate is null and this stays false.
		boolean setToCollectionsPending = (demandSentDate != null) && ((today.getMillis() - demandSentDate.getTime()) > (7l * 24l * 3l * 60l * 60l * 1000l));
		boolean demand = false;
		boolean pastDue = false;
		float amountOutstanding = 0.0f;

		// bail out of function if they're on a payment plan
		if (BillableGroup.AccountStatus.Payment_Plan.equals(company.getAccountStatus())) {
			return;
		}

		Invoice invoice;

		for (Iterator<Invoice> iterator = invoices.iterator(); iterator.hasNext();) {
			invoice = iterator.next();
			
			// skip this loop if the invoice's state is set to negative balance or payment plan
			if (Invoice.InvoiceState.NEGATIVE_BALANCE.equals(invoice.getInvoiceState()) || Invoice.InvoiceState.PAYMENT_PLAN.equals(invoice.getInvoiceState())) {
				continue;
			}

			log.info("Invoice " + invoice.getId() + " is outstanding");
			applicableInvoices.add(invoice);
			DateTime invoiceDate = new DateTime(invoice.getInvoiceDate());
			long differenceInMs = today.getMillis() - invoiceDate.getMillis();

			// calculate the outstanding amount for this invoice
			amountOutstanding += InvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled(); 

			// set to demand if billing period is older than 30 days
			if (differenceInMs > (30l * 24l * 60l * 60l * 1000l)) {
				demand = true;
			}
			// set to past due if billing period is older than 15 days
			else if (differenceInMs > (15l * 24l * 60l * 60l * 1000l)) {
				pastDue = true;
			}
		}

		// if account status is currently collections or collections pending do nothing
		if (BillableGroup.AccountStatus.Collections.equals(currentAccountStatus) || BillableGroup.AccountStatus.Collections_Pending.equals(currentAccountStatus)) {
			// companies in collections or pending collections should remain in those stages
		}
		// if account status was previously set to demand_sent then change the status to collections_pending
		else if (setToCollectionsPending) {
			log.warn("Setting " + currentAccountStatus + " company " + company.getId() + " to collections pending status w/ " + applicableInvoices.size() + " invoices outstanding");
			company.setAccountStatus(BillableGroup.AccountStatus.Collections_Pending);
		}
		else if (demandSent && (pastDue || demand)) {
			// companies that are set to demand sent and still have overdue invoices are already tagged and shouldn't be updated
		}
		else if (demand) {
			// set them to demand if the outstanding amount is at least $250, else past due
			if (amountOutstanding >= 250.0f) {
				log.info("Setting " + currentAccountStatus + " company " + company.getId() + " to demand status w/ " + applicableInvoices.size() + " invoices outstanding");
				company.setAccountStatus(BillableGroup.AccountStatus.Demand);
			}
			else {
				log.info("Setting " + currentAccountStatus + " company " + company.getId() + " to past due status w/ " + applicableInvoices.size() + " invoices outstanding");
				company.setAccountStatus(BillableGroup.AccountStatus.Past_Due);
			}
		}
		else if (pastDue) {
			log.info("Setting " + currentAccountStatus + " company " + company.getId() + " to past due status");
			company.setAccountStatus(BillableGroup.AccountStatus.Past_Due);
		}
		else {
			log.info("Setting " + currentAccountStatus + " company " + company.getId() + " to active status");
			company.setAccountStatus(BillableGroup.AccountStatus.Active);
		}

		// This runs on every pass that reaches the end, including when the status did not change.
		// getDemandSentDate reads this change history back, so a Demand_Sent entry recorded here
		// starts the 21-day collections clock.
		FieldChangeEventUtility.saveFieldChangeEvent(pi, currentAccountStatus, company.getAccountStatus(), BillableGroup.class, "accountStatus", company.getId(), company.getId(), 742262459l);
	}

	/**
	 * Returns the most recent date the company had their account status set to demand sent status
	 */
	private static Date getDemandSentDate(PersistenceInterface pi, long companyId) {
		Date demandSentDate = null;
		// max() yields one row even when nothing matches, with a null value in it. In that case
		// the method returns null and the company is never moved to collections pending.
		String query = "select max(changeDate) from fieldchangevent where objectid=" + companyId + " and fieldname='accountstatus' and newvalue='" + BillableGroup.AccountStatus.Demand_Sent + "'";
		List<Object> results = pi.getSession().createSQLQuery(query).list();

		if (results.size() > 0) {
			demandSentDate = (Date)results.get(0);
		}

		return demandSentDate;
	}

	public static boolean processRefund(PersistenceInterface pi, Invoice invoice, Transaction transaction) {
		BillableGroup company = (BillableGroup)DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);

		ANetApiResponse response = null;
		// A transaction dated today, compared by day only, is voided instead of refunded. Only
		// earlier-day transactions get a refund.
		boolean isRefundable = !FormatUtility.adjustDateBeginningOfDay(transaction.getTransactionDate()).equals(FormatUtility.adjustDateBeginningOfDay(new Date()));

		if (isRefundable) {
			log.info("Refunding transaction " + transaction.getId());

			response = refundInvoice(transaction, login, transactionKey, company.getCimId(), "https://api.authorize.net/xml/v1/request.api");
		}
		else {
			log.info("Voiding invoice " + invoice.getId());

			// The void uses the payment profile stored on the invoice, while the refund uses the
			// one stored on the transaction.
			response = voidInvoice(login, transactionKey, company.getCimId(), invoice.getCimPaymentProfileId(), transaction.getTransactionId(), "https://api.authorize.net/xml/v1/request.api");
		}

		// if the transaction went through then record it on the invoice
		if (response != null && response instanceof CreateCustomerProfileTransactionResponse && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse)response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(((CreateCustomerProfileTransactionResponse)(transactionResponse)).getDirectResponse(), ",");

			// mark a reviewed invoice as needing review again
			if (invoice.isReviewed()) {
				invoice.setReviewed(false);
				// Clearing the state matters because setCompanyBillingStatus only searches
				// unreviewed invoices and skips NEGATIVE_BALANCE and PAYMENT_PLAN states. The
				// reopened invoice then counts as outstanding again.
				invoice.setInvoiceState(null);
			}

			if (isRefundable) {
				// A refund keeps the original transaction and links a new negative one to it. For
				// example, a 50.00 charge gets a -50.00 refund entry. A void instead zeroes the
				// original and recomputes the billed amount.
				Transaction refundTransaction = new Transaction();
				refundTransaction.setAmount(-1.0f * transaction.getAmount());
				refundTransaction.setCardNumber(transaction.getCardNumber());
				refundTransaction.setCardType(transaction.getCardType());
				refundTransaction.setPaymentProfileId(transaction.getPaymentProfileId());
				refundTransaction.setPaymentType(transaction.getPaymentType());
				refundTransaction.setStatus("Refund");
				refundTransaction.setTransactionDate(new Date());
				refundTransaction.setTransactionId(aimResponse.getTransactionId());
	
				// mark this transaction as being refunded
				transaction.setRefundTransaction(refundTransaction);
	
				// add to the invoice
				invoice.addTransaction(refundTransaction);
			}
			else {
				transaction.setStatus("Voided");
				transaction.setAmount(0.0f);
				invoice.setAmountBilled();
			}

			return true;
		}
		else if (response != null){
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();

			log.warn("Error refunding payment. " + invoice.getId() + " Id:" + errorCode);
			log.warn("Error refunding payment. " + invoice.getId() + " Text:" + errorText);
			
			return false;
		}
		else {
			log.error("No response returned from payment gateway when refunding invoice " + invoice.getId());
			return false;
		}
	}

	public static ANetApiResponse refundInvoice(Transaction transaction, String login, String transactionKey, String cimId, String cimUrl) {
		// calculate the amount to use for the transaction
		float adjustedAmountBilled = transaction.getExchangeRate() != 0 ? transaction.getAmount() / transaction.getExchangeRate() : transaction.getAmount();

		// The comma is stripped because BigDecimal cannot parse a grouping separator. For example,
		// "1,234.50" becomes 1234.50.
		CreateCustomerProfileTransactionRequest request = CIMRequestTransform.createRefundTransaction(login, transactionKey, cimId, transaction.getPaymentProfileId(), transaction.getTransactionId(), new BigDecimal(FormatUtility.formatPrice(adjustedAmountBilled, 2).replace(",", "")));
		ANetApiResponse transactionResponse = (ANetApiResponse)APIUtilities.sendRequest(cimUrl, request, CreateCustomerProfileTransactionResponse.class);

		return transactionResponse;
	}

	public static ANetApiResponse voidInvoice(String login, String transactionKey, String cimId, String paymentId, String transactionId, String cimUrl) {
		CreateCustomerProfileTransactionRequest request = CIMRequestTransform.createVoidTransaction(login, transactionKey, cimId, paymentId, transactionId);
		ANetApiResponse transactionResponse = (ANetApiResponse)APIUtilities.sendRequest(cimUrl, request, CreateCustomerProfileTransactionResponse.class);

		return transactionResponse;
	}

	public static boolean wasOnPreviousProgram(PersistenceInterface pi, long companyId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "id", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("newLeadsProgram.id", 6905997l, SearchCriteria.searchTypes.INEQUALITY));
		// Counts leads whose property had a lead program other than the excluded id, submitted
		// within a fixed window that includes the whole last day.
		constraints.add(new SearchCriteria("property.dateSubmitted", FormatUtility.getDateFromField("4/15/2011"), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField("9/16/2011")), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));

		// The COUNT projection returns a single row, read here as an Integer.
		int numLeads = ((Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0)).intValue();

		return numLeads > 0;
	}

	public static List<Long> getBillableCompanies(PersistenceInterface pi, Date beginDate, Date endDate, Map<Long, List<InvoiceEntry>> smartCommissions, Map<Long, List<InvoiceEntry>> rwsPolicyCommissions, Map<Long, List<InvoiceEntry>> cmsCommissions) {
		Map<Long, Long> companyIdsMap = new HashMap<Long, Long>();
		List<Long> companyIds = new ArrayList<Long>();

		companyIdsMap.putAll(getUsingCompaniesProjection(pi, beginDate, endDate));
		// Both projections are keyed by company id, so putAll merges them without duplicates.
		companyIdsMap.putAll(getMonthlyFeeCompaniesProjection(pi));

		for (Map.Entry<Long, Long> entry : companyIdsMap.entrySet()) {
			companyIds.add(entry.getKey());
		}

		// add in companies that have commissions
		for (Map.Entry<Long, List<InvoiceEntry>> entry : smartCommissions.entrySet()) {
			if (!companyIds.contains(entry.getKey())) {
				companyIds.add(entry.getKey());
			}
		}

		// add in companies that have commissions
		for (Map.Entry<Long, List<InvoiceEntry>> entry : rwsPolicyCommissions.entrySet()) {
			if (!companyIds.contains(entry.getKey())) {
				companyIds.add(entry.getKey());
			}
		}

		// add in companies that have commissions
		for (Map.Entry<Long, List<InvoiceEntry>> entry : cmsCommissions.entrySet()) {
			if (!companyIds.contains(entry.getKey())) {
				companyIds.add(entry.getKey());
			}
		}

		return companyIds;
	}

	public static Map<Long, Long> getUsingCompaniesProjection(PersistenceInterface pi, Date beginDate, Date endDate) {
		// get leads submitted from one month before the begin date through the end date
		Date leadPayoutBeginDate = new DateTime(beginDate).minusMonths(1).toDate();
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("company.id", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
		searchConstraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.GROUP));
		SearchCriteria searchCriteria = new SearchCriteria("dateSubmitted", leadPayoutBeginDate, SearchCriteria.searchTypes.DATE);
		searchCriteria.setValue2(endDate);
		searchConstraints.add(searchCriteria);

		List<Object[]> companyProjectionList = pi.searchClassByCriteria(ResidentialProperty.class, searchConstraints);
		log.info("Found " + companyProjectionList.size() + " companies");
		Map<Long, Long> companyIds = new HashMap<Long, Long>();

		// collect the company ids, skipping rows without a company
		for (Object[] object : companyProjectionList) {
			// Properties with no company project a null id and are skipped.
			if (object[0] == null) {
				continue;
			}

			long companyId = ((Long)object[0]).longValue();

			companyIds.put(companyId, companyId);
		}

		return companyIds;
	}
	
	private static Map<Long, Long> getMonthlyFeeCompaniesProjection(PersistenceInterface pi) {
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
		// Every company whose program has a nonzero maximum monthly cost is billable, whether or
		// not it had leads.
		searchConstraints.add(new SearchCriteria("newLeadsProgram.maximumMonthlyCost", Float.valueOf(0.0f), SearchCriteria.searchTypes.INEQUALITY));

		List<Object> companyProjectionList = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
		log.info("Found " + companyProjectionList.size() + " companies");
		Map<Long, Long> companyIds = new HashMap<Long, Long>();

		// collect the company ids
		for (Object object : companyProjectionList) {
			long companyId = ((Long)object).longValue();

			companyIds.put(companyId, companyId);
		}

		return companyIds;
	}

	public static float getExchangeRate(String currency) {
		// This stays 0 when the response cannot be parsed as a number or as JSON. USD returns 1
		// without any lookup.
		float exchangeRate = 0.0f;

		if ("USD".equals(currency)) {
			exchangeRate = 1.0f;
		}
		else {
			try {
				// The rate is read from the "rates" object keyed by currency code. Dividing a
				// local amount by it gives USD: 130 at 1.3 is 100.
				exchangeRate = Float.parseFloat(FullConciergeAPI.getJSONObject(HttpUtil.getWebPage("http://openexchangerates.org/api/latest.json?app_id=")).getJSONObject("rates").getString(currency));
			}
			catch (NumberFormatException e) {
				log.error(e, e);
			}
			catch (JSONException e) {
				log.error(e, e);
			}
		}

		return exchangeRate;
	}

	/**
	 * Each invoice table is tried in this order and the first hit wins. The method returns null
	 * when none of them has the id.
	 */
	public static Object getInvoice(net.rws.common.data.PersistenceInterface pi, long invoiceId) {
		Object invoice = (Invoice)DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);

		if (invoice == null) {
			invoice = (IntegrationInvoice)DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
		}

		if (invoice == null) {
			invoice = (LeadRecipientInvoice)DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
		}

		if (invoice == null) {
			invoice = (FranchiseInvoice)DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
		}

		if (invoice == null) {
			invoice = (ContractorInvoice)DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
		}

		return invoice;
	}

	public static void setCostForDifferentCurrency(BillingInfo billingInfo) {
		if (!ConsumerPortalConstants.MERCHANT_CURRENCY.equals(billingInfo.getCurrency())) {
			float exchangeRate = InvoiceUtility.getExchangeRate(billingInfo.getCurrency());
			// The price is rounded to two places by formatting and reparsing. For example, 99.99
			// at rate 1.3 gives 76.92.
			float adjustedCost = billingInfo.getPrice() / exchangeRate;
			float formattedCost = Float.parseFloat(FormatUtility.formatPrice(adjustedCost, 2));
			billingInfo.setPrice(formattedCost);
			log.info("Updated cost with exchange rate against " + billingInfo.getCurrency() + " at an exchange rate of " + exchangeRate + " to " + formattedCost);
		}
	}

	public static Map<Long, Map<String, Float>> getALPPrices() {
		PersistenceInterface pi = null;
		String query = "select company.id, prefs.mapkey, prefs.element from companypreferences_preferences prefs inner join companypreferences cp on prefs.companypreferences_id=cp.id inner join billablegroups company on company.companypreferences_id=cp.id where prefs.mapkey ilike 'ALP-Pricing%'";
		List<Object[]> results = null;

		// The first call loads every company's keys starting with "ALP-Pricing" (matched
		// case-insensitively). All later calls return that same map, so changes made after the
		// first load are not seen.
		if (alpPrices != null) {
			return alpPrices;
		}
		else {
			pi = new PersistenceInterface();
			alpPrices = new HashMap<Long, Map<String, Float>>();

			results = pi.getSession().createSQLQuery(query).list();

			for (Object[] result : results) {
				// The native query returns the company id as a BigInteger. Element values must be
				// numeric text, or parseFloat throws.
				long companyId = ((BigInteger)result[0]).longValue();
				String mapKey = (String)result[1];
				float amount = Float.parseFloat((String)result[2]);

				if (!alpPrices.containsKey(companyId)) {
					alpPrices.put(companyId, new HashMap<String, Float>());
				}

				alpPrices.get(companyId).put(mapKey, Float.valueOf(amount));
			}

			return alpPrices;
		}
	}

	/**
	 * Extracts the invoice that matches the company from the given list
	 */
	public static Invoice getCompanyInvoice(List<Invoice> invoices, long companyId) {
		Invoice companyInvoice = null;

		for (Invoice invoice : invoices) {
			// If several invoices match, the last one in the list is returned. The result is null
			// when none match.
			if (invoice.getCompanyId() == companyId) {
				companyInvoice = invoice;
			}
		}

		return companyInvoice;
	}

	private static Invoice recalculateStaticInvoice(PersistenceInterface pi, BillableGroup company, Invoice existingInvoice) {
		Invoice newInvoice = new Invoice();

		// set up the prepaid programs of the company on the new invoice
		InvoiceUtility.initializePrepaids(company, newInvoice);

		return newInvoice;
	}

	private static float getExcessCredit(Invoice invoice) {
		return invoice.getAmountCredited() - InvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountCredited();
	}
}
