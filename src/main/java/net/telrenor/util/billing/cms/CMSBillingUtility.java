/*
 * Computes what contractor invoices owe, charges or refunds them through the payment gateway's
 * customer-profile API, and builds commission entries for inspection companies. processInvoice
 * picks a state from the balance and the stored profile ids, or else hands off to the charge step.
 * That step records an approved Transaction, commits, marks the invoice REVIEWED when it is fully
 * paid, and emails a receipt. processOutstandingInvoices drives the batch by calling the
 * ProcessInvoice servlet over HTTP once per unreviewed invoice. processRefund refunds or voids the
 * last unrefunded approved card charge, and getInspectorCommissions turns payments in a date range
 * into per-company commission entries.
 */
package net.telrenor.util.billing.cms;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.employees.billing.ProcessInvoice;
import net.telrenor.servlets.employees.billing.ViewInvoice;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CMSBillingUtility {
	private static Logger log = Logger.getLogger(CMSBillingUtility.class);
	/**
	 * Share of each invoice's commissionable payments credited to the inspecting company.
	 */
	private static final double INSPECTOR_COMMISSION_PERCENTAGE = 0.65D;
	
	public CMSBillingUtility() {
		super();
	}

	/**
	 * Formatting to two decimals and parsing back rounds away float noise, so later exact
	 * comparisons with 0.0F hold. For example, 100.10 - 100.1 comes out as 0.0.
	 */
	public static float getAmountDue(ContractorInvoice invoice){
		float total = getTotal(invoice);
		float amountPaid = invoice.getAmountBilled();
		
		float amountDue = total - amountPaid;
		
		return Float.parseFloat(FormatUtility.formatPrice(amountDue, 2));
	}
	
	public static float getTotal(ContractorInvoice invoice){
		return InvoiceUtility.getInvoiceEntryTotal(invoice.getInvoiceEntries());
	}
	
	/**
	 * Checks run in this order: zero balance becomes REVIEWED and is flushed, a negative balance
	 * becomes NEGATIVE_BALANCE, and a missing CIM id or payment profile id becomes NO_CARD. Only a
	 * positive balance with both ids is charged. Because of this order, a paid-up contractor with
	 * no card is marked REVIEWED, not NO_CARD.
	 */
	public static void processInvoice(PersistenceInterface pi, ContractorInvoice invoice){
		float amountToCharge = Float.parseFloat(FormatUtility.formatPrice(getTotal(invoice) - invoice.getAmountBilled(), 2));
		Contractor contractor = invoice.getContractorReferral().getContractor();
		String cimId = contractor.getSettings().getCimId();
		String cimPaymentProfileId = contractor.getSettings().getPaymentProfileId();
		
		log.info("Processing Contractor Invoice "+invoice.getId());
				
		if(amountToCharge==0.0F){
			log.info("Marking reviewed, No Balance");
			invoice.setInvoiceState(InvoiceState.REVIEWED);
			pi.getSession().flush();
			return;
		}
		else if(amountToCharge<0.0F){
			log.info("Marking negative balance");
			invoice.setInvoiceState(InvoiceState.NEGATIVE_BALANCE);
			return;
		}
		else if(cimId==null || cimPaymentProfileId==null){
			log.warn("No payment profile for "+contractor.getCompanyName()+" "+contractor.getPhoneNumber());
			invoice.setInvoiceState(InvoiceState.NO_CARD);
			return;
		}

		processInvoiceWithoutAccountStatusChecks(pi, invoice, cimId, cimPaymentProfileId, amountToCharge,contractor.getEmail());
	}
	
	/**
	 * There are three outcomes. An OK response records an approved Transaction. A non-OK response
	 * sets EXPIRED when the first message text exactly matches the expiry text, and DECLINED
	 * otherwise. A null response sets ERROR.
	 */
	public static void processInvoiceWithoutAccountStatusChecks(PersistenceInterface pi,ContractorInvoice invoice,String cimId,String cimPaymentProfileId,float amountToCharge,String emailRecipient){
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi,cimId, cimPaymentProfileId, amountToCharge);
		
		if (response!=null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			// The cast assumes an OK response from chargeCustomerAccount is a
			// CreateCustomerProfileTransactionResponse; any other type would throw here.
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			
			// The direct response is a comma-delimited string from which the transaction id,
			// masked account number and card type are read.
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			
	        String transactionId = aimResponse.getTransactionId();
			 
	        Transaction transaction = new Transaction();
	        
 
			float amountDue = 0.0F;
			
			transaction.setAmount(amountToCharge);
			transaction.setTransactionId(transactionId);
			transaction.setTransactionDate(new Date());
			// Strips the mask characters so only the visible digits are stored, e.g. "XXXX1234"
			// becomes "1234".
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentProfileId);
			transaction.setPaymentType("Credit Card");
			transaction.setStatus("Approved");
			// Every charge is recorded in the first configured currency at an exchange rate of 1.
			transaction.setCurrency(BillingSettings.CURRENCIES[0]);
	        transaction.setExchangeRate(1.0f);

	
			invoice.addTransaction(transaction);
			
			// Recomputed after the transaction is added. The state becomes REVIEWED only when the
			// rounded result is exactly 0.0, so a partial payment leaves the state unchanged.
			amountDue = getAmountDue(invoice);
				pi.getSession().flush();
				//commit the charge before the invoice state is changed
				pi.getSession().getTransaction().commit();
				// A new transaction is begun so the state change that follows, and the caller's
				// later work, have an open transaction.
				pi.getSession().beginTransaction();
				if(amountDue==0.0F){
					invoice.setInvoiceState(InvoiceState.REVIEWED);
					invoice.setCimPaymentProfileId(cimPaymentProfileId);
				}
			
			// The receipt is sent for the charged amount whether or not the invoice ended fully
			// paid.
			CMSBillingNotifications.sendPaymentNotificationWithInvoice(invoice,amountToCharge);
		}
		else if(response!=null){
			final String TRANSACTION_EXPIRED = "The credit card has expired.";
			// Only the first gateway message is read, which presumes the response carries at least
			// one.
			String errorCode = response.getMessages().getMessage().get(0).getCode();
            String errorText = response.getMessages().getMessage().get(0).getText();
            
            log.warn("Error processing payment.  Id:" + errorCode);
            log.warn("Error processing payment.  Text:" + errorText);
            
            if(TRANSACTION_EXPIRED.equals(errorText)){
            	invoice.setInvoiceState(InvoiceState.EXPIRED);
            }
            else{
            	invoice.setInvoiceState(InvoiceState.DECLINED);
            }
            
		}
		else{
			log.error("No response returned from payment gateway when processing invoice payments");
			invoice.setInvoiceState(InvoiceState.ERROR);
		}
		
	}
	
	/**
	 * The session is closed before the HTTP calls, so each invoice is processed by the servlet in
	 * its own request, oldest first. Responses from getWebPage are ignored, so a failed call does
	 * not stop the loop.
	 */
	public static void processOutstandingInvoices(){
		PersistenceInterface pi = new PersistenceInterface();
		List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi);
		pi.close();

		String processPage = "";
		
		for(long invoiceId : invoiceIds){
			processPage = System.getProperty("app.url", "http://app.example") + "/isg/ProcessInvoice?"+ViewInvoice.INVOICE_ID+"="+invoiceId;
			log.info("Calling "+processPage);
			HttpUtil.getWebPage(processPage+"&key="+ProcessInvoice.EXPECTED_KEY);
		}
	}
	
	/**
	 * The OR includes invoices whose state is null as well as those not REVIEWED, so an invoice
	 * reset to null by a refund is charged again in the next run.
	 */
	private static List<Long> getUnReleasedInvoiceProjections(PersistenceInterface pi){
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.PROJECTION));
		
		searchConstraints.add(new SearchCriteria("or",
				new SearchCriteria("invoiceState",InvoiceState.REVIEWED,SearchCriteria.searchTypes.INEQUALITY),
				new SearchCriteria("invoiceState",InvoiceState.REVIEWED,SearchCriteria.searchTypes.NULL),
				SearchCriteria.searchTypes.OR));
		searchConstraints.add(new SearchCriteria("invoiceDate","ASC",SearchCriteria.searchTypes.ORDER_BY));
		
		return pi.searchClassByCriteria(ContractorInvoice.class, searchConstraints);
	}
	
	/**
	 * Returns company id to commission entries. The inspector's entry is -0.65 times the payments
	 * minus the cross-network fees. For example, 200.00 paid with fees of 20.00 and 10.00 gives
	 * -0.65 × 170 = -110.50 for the inspector, plus entries of 20.00 and 10.00 for the fee
	 * companies. Refund rows carry negative amounts and so reduce the sum.
	 */
	public static Map<Long, List<InvoiceEntry>> getInspectorCommissions(Date startDate, Date endDate) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select inspector.id as inspectorid, cast(sum(t.amount) as float), i.id as invoiceid, c.companyname from contractorinvoice i " +
				"inner join contractorinvoice_transaction it on it.contractorinvoice_id=i.id " +
				"inner join transaction t on t.id=it.transactions_id " +
				"inner join contractorreferral cr on cr.id=i.contractorreferral_id " +
				"inner join billablegroups inspector on cr.company_id=inspector.id " +
				"inner join contractor c on c.id=cr.contractor_id " +
				"where t.status in ('Approved', 'Refund') and t.transactiondate between '"+FormatUtility.getDateTimeSQLString(startDate)+"' and '"+FormatUtility.getDateTimeSQLString(endDate)+"' " +
				"group by 1,3,4;";
		// The casts below rely on the driver returning BigInteger for ids and Double for the float
		// cast. Grouping by columns 1, 3 and 4 gives one row per inspector, invoice and contractor
		// name.
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		Map<Long, List<InvoiceEntry>> invoiceEntries = new HashMap<Long, List<InvoiceEntry>>();
		// Fees for all invoices in the result are loaded in one query instead of one per row.
		Map<Long, Map<Long, Float>> crossNetworkQuoteRequestFeesByCompanyByInvoice = 
				getCrossNetworkQuoteRequestFeesByCompanyByInvoice(pi, getInvoiceIdsFromInspectorCommissions(results));
		for(Object[] result : results) {
			long inspectorId = ((BigInteger)result[0]).longValue();
			double amount = (Double)result[1];
			long invoiceId = ((BigInteger)result[2]).longValue();
			String contractorCompanyName = (String)result[3];
			
			double crossNetworkAmount = getCrossNetworkAmount(crossNetworkQuoteRequestFeesByCompanyByInvoice.get(invoiceId));
			double commissionableAmount = amount - crossNetworkAmount;
			
			double commission = -1.0D * INSPECTOR_COMMISSION_PERCENTAGE * commissionableAmount;
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			invoiceEntry.setClazz(ContractorInvoice.class.getSimpleName());
			invoiceEntry.setClazzId(invoiceId);
			// Going through BigDecimal narrows the double commission to the float cost field.
			invoiceEntry.setCost(new BigDecimal(commission).floatValue());
			invoiceEntry.setDescription("CMS Invoice # " + invoiceId + " for " + contractorCompanyName);
			if (!invoiceEntries.containsKey(inspectorId)) {
				invoiceEntries.put(inspectorId, new ArrayList<InvoiceEntry>());
			}
			invoiceEntries.get(inspectorId).add(invoiceEntry);
			// Fee entries are keyed by the fee company's id, which can be the inspector's own id,
			// and are added once for each result row of the invoice.
			addCrossNetworkCommissions(crossNetworkQuoteRequestFeesByCompanyByInvoice, invoiceEntries, invoiceId, contractorCompanyName);
		}
		
		pi.close();
		return invoiceEntries;
	}

	private static List<Long> getInvoiceIdsFromInspectorCommissions(List<Object[]> results) {
		List<Long> invoiceIds = new ArrayList<Long>();
		for(Object[] result : results) {
			long invoiceId = ((BigInteger)result[2]).longValue();
			invoiceIds.add(invoiceId);
		}
		return invoiceIds;
	}

	/**
	 * Builds invoice id to company id to fee. With an empty id list the query is skipped, because
	 * "in ()" is not valid SQL.
	 */
	private static Map<Long, Map<Long, Float>> getCrossNetworkQuoteRequestFeesByCompanyByInvoice(PersistenceInterface pi, List<Long> invoiceIds) {
		String query = "select contractorinvoice_id, cast(element as float), mapkey from contractorinvoice_crossnetworkquoterequestfeesbycompany " +
				"where contractorinvoice_id in (" +StringUtils.join(invoiceIds, ", ")+")";
		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		Map<Long, Map<Long, Float>> crossNetworkQuoteRequestFeesByCompanyByInvoice = new HashMap<Long, Map<Long, Float>>();
		for (Object[] result : results) {
			long contractorInvoiceId = ((BigInteger)result[0]).longValue();
			double amount = (Double)result[1];
			long companyId = ((BigInteger)result[2]).longValue();
			if (!crossNetworkQuoteRequestFeesByCompanyByInvoice.containsKey(contractorInvoiceId)) {
				crossNetworkQuoteRequestFeesByCompanyByInvoice.put(contractorInvoiceId, new HashMap<Long, Float>());
			}
			// A repeated company id for the same invoice overwrites the earlier fee.
			crossNetworkQuoteRequestFeesByCompanyByInvoice.get(contractorInvoiceId).put(companyId, new BigDecimal(amount).floatValue());
		}
		return crossNetworkQuoteRequestFeesByCompanyByInvoice;
	}

	private static void addCrossNetworkCommissions(Map<Long, Map<Long, Float>> crossNetworkQuoteRequestFeesByCompanyByInvoice,
			Map<Long, List<InvoiceEntry>> invoiceEntries, long invoiceId, String contractorCompanyName) {
		// Each fee is credited in full as a positive cost, not at the commission percentage.
		if (crossNetworkQuoteRequestFeesByCompanyByInvoice.containsKey(invoiceId)) {
			for (Map.Entry<Long, Float> entry : crossNetworkQuoteRequestFeesByCompanyByInvoice.get(invoiceId).entrySet()) {
				InvoiceEntry invoiceEntry = new InvoiceEntry();
				invoiceEntry.setClazz(ContractorInvoice.class.getSimpleName());
				invoiceEntry.setClazzId(invoiceId);
				invoiceEntry.setCost(entry.getValue());
				invoiceEntry.setDescription("CMS Invoice # " + invoiceId + " for " + contractorCompanyName + " - Cross-Network");
				if (!invoiceEntries.containsKey(entry.getKey())) {
					invoiceEntries.put(entry.getKey(), new ArrayList<InvoiceEntry>());
				}
				invoiceEntries.get(entry.getKey()).add(invoiceEntry);
			}
		}
	}

	/**
	 * Sums every company's fee for one invoice; a null map, meaning the invoice has no fees, gives
	 * 0.
	 */
	private static double getCrossNetworkAmount(Map<Long, Float> crossNetworkAmountsByCompany) {
		double amount = 0D;
		if (crossNetworkAmountsByCompany != null) {
			for (Map.Entry<Long, Float> entry : crossNetworkAmountsByCompany.entrySet()) {
				amount = amount + entry.getValue();
			}
		}
		return amount;
	}

	/**
	 * Picks the last card transaction in iteration order that is Approved and not yet refunded. If
	 * none matches, it logs an error and returns false without calling the gateway.
	 */
	public static boolean processRefund(PersistenceInterface pi, ContractorInvoice invoice) {
		Transaction transactionToRefund = null;
		
		for(Transaction transaction : invoice.getTransactions()){
			if("Credit Card".equals(transaction.getPaymentType())
					&&"Approved".equals(transaction.getStatus())
					&&transaction.getRefundTransaction()==null
					){
				transactionToRefund = transaction;//using last matching transaction
			}							
		}
		
		if(transactionToRefund==null){
			log.error("Could not locate transaction to refund on contractor invoice "+invoice.getId());
		}
		
		return transactionToRefund!=null?processRefund(pi, invoice,transactionToRefund):false;
	}
	
	/**
	 * Gateway credentials come from PasswordManager under "recalls". A charge from an earlier day
	 * is refunded, and a charge from the same day is voided.
	 */
	private static boolean processRefund(PersistenceInterface pi, ContractorInvoice invoice,Transaction transaction) {
		String cimId = invoice.getContractorReferral().getContractor().getSettings().getCimId();
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		String url = "https://api.authorize.net/xml/v1/request.api";

		
		ANetApiResponse response = null;
		
		
		// Compares start-of-day dates: a charge from yesterday gives true and is refunded, while
		// one from earlier today gives false and is voided.
		boolean isRefundable = !FormatUtility.adjustDateBeginningOfDay(transaction.getTransactionDate())
    			.equals(FormatUtility.adjustDateBeginningOfDay(new Date()));
		
		if(isRefundable){
			log.info("Refunding transaction "+transaction.getId());
			response = InvoiceUtility.refundInvoice(transaction, login, transactionKey, cimId,url);
		}
		else{
			log.info("Voiding invoice "+invoice.getId());
			response = InvoiceUtility.voidInvoice(login, transactionKey, cimId, transaction.getPaymentProfileId(), transaction.getTransactionId(), url);
		}
		
		// Success needs a non-null CreateCustomerProfileTransactionResponse with an OK result
		// code; anything else falls through to return false.
		if(response!=null && (response instanceof CreateCustomerProfileTransactionResponse)
				&& MessageTypeEnum.OK.equals(response.getMessages().getResultCode())){
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;

			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");

			// Clearing REVIEWED to null lets the outstanding-invoice query, with its null branch,
			// pick the invoice up again.
			if(InvoiceState.REVIEWED.equals(invoice.getInvoiceState())){
				invoice.setInvoiceState(null);
			}
			
			if(isRefundable){
				Transaction refundTransaction = new Transaction();
				
				// The refund is recorded as a new negative transaction. Linking it through
				// setRefundTransaction keeps the original from being chosen again by the search in
				// processRefund.
				refundTransaction.setAmount(-1.0F*transaction.getAmount());
				refundTransaction.setCardNumber(transaction.getCardNumber());
				refundTransaction.setCardType(transaction.getCardType());
				refundTransaction.setPaymentProfileId(transaction.getPaymentProfileId());
				refundTransaction.setPaymentType(transaction.getPaymentType());
				refundTransaction.setStatus("Refund");
				refundTransaction.setTransactionDate(new Date());
				refundTransaction.setTransactionId(aimResponse.getTransactionId());
				
				transaction.setRefundTransaction(refundTransaction);
				invoice.addTransaction(refundTransaction);
			}
			else{
				// A voided charge is zeroed and no longer Approved, so it drops out of both later
				// refund searches and commission sums.
				transaction.setStatus("Voided");
				transaction.setAmount(0.0f);
				invoice.setAmountBilled();//force the update to the calculated amount billed
			}
			
			
			return true;
		}
		else if(response!=null){
			// Gateway errors are logged and the method returns false with the invoice state left
			// untouched.
			String errorCode = response.getMessages().getMessage().get(0).getCode();
            String errorText = response.getMessages().getMessage().get(0).getText();
            
            log.warn("Error refunding payment. "+invoice.getId()+" Id:" + errorCode);
            log.warn("Error refunding payment. "+invoice.getId()+" Text:" + errorText);
		}
		else{
			log.error("No response returned from payment gateway when refunding invoice "+invoice.getId());
		}
		
		return false;
	}	
}
