/*
 * Loads one invoice by the id in the request, turns it into display lines and totals stored as
 * request attributes, and forwards to the invoice page. Each request opens a PersistenceInterface
 * and closes it when done. handleGet looks the id up against four invoice classes in turn and
 * hands the object to the matching handler. That handler builds its InvoiceItem list, the total,
 * paid and due amounts, a billing period and payment text. doPost lets admin roles refund a
 * customer invoice, then runs the same handleGet to show the result.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.InvoiceItem;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.billing.callcenter.CallCenterStats;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.company.SubAccountItem;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.Product;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * Holds no per-request state: the static strings are attribute and parameter names, and every
 * other value is local to one call, so one servlet instance can serve concurrent requests.
 */
public class ViewInvoice extends HttpServlet{

	private static Logger log = Logger.getLogger(ViewInvoice.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Keys for the request attributes the invoice page reads. INVOICE_ID, CONTROL_PANEL and
	 * REFUNDABLE are also read as incoming request parameters.
	 */
	public static String DIVISION = "division";
	public static String COMPANY = "company";
	public static String INVOICE_ID = "invoiceId";
	public static String INVOICE_DATE = "invoiceDate";
	public static String ISG_INVOICE_ITEMS = "isgInvoiceItems";
	public static String CALLCENTER_STATS = "callCenterStats";
	public static String SUB_TOTAL = "subtotal";
	public static String TOTAL = "total";
	public static String CREDIT = "credit";
	public static String CREDIT_REMAINING = "creditRemaining";
	public static String PAID = "paid";
	public static String DUE = "due";
	public static String DATES_BILLED = "datesBilled";
	public static String INCOMPLETE_LEAD_PROPERTIES = "incompleteLeadProperties";
	public static String TIER = "tier";
	public static String LEADS_PROGRAM = "leadsProgram";
	public static String PAST_DUE = "pastDue";
	public static String PAYMENT_INFO = "paymentInfo";
	public static String TRANSACTION_INFO = "transactionInfo";
	/**
	 * Set only by setCurrentyAttributes, and only when the customer invoice has exactly one
	 * transaction. Otherwise these attributes stay absent.
	 */
	public static final String CURRENCY = "currency";
	public static final String USD_FROM_CAD = "usdFromCAD";

	
	public static String REFUNDABLE = "refundable";
	public static String CONTROL_PANEL = "controlPanel";
	
	/**
	 * The page every request forwards to. It is returned through getJsp, which is protected so a
	 * subclass can point the same logic at another page.
	 */
	public static String INVOICE_JSP = "/isg/employees/Invoice.fjsp";
    public static final String FORM_ACTION = "/isg/employees/ViewInvoice";

	/**
	 * Opens one PersistenceInterface for the whole request. handleGet forwards to the page while
	 * it is still open, so lazy data the page touches can still load before the finally block
	 * closes it.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		PersistenceInterface pi = null;
		try
		{
				pi = new PersistenceInterface();
		        // True whenever the parameter is present with any value, including an empty
		        // string. Its value is never looked at.
		        request.setAttribute(CONTROL_PANEL, request.getParameter(CONTROL_PANEL) != null);
		        handleGet(request, response, pi);
		}
		finally
		{
			// pi stays null if the constructor throws, so close is only called on an instance that
			// was actually created.
			if ( pi != null )
			{
				pi.close();
			}
		}
	}
	  

	private void handleGet(HttpServletRequest request, HttpServletResponse response, PersistenceInterface pi) throws ServletException, IOException
	{
		
        // The id parameter must be present and numeric. Long.parseLong throws
        // NumberFormatException for null or non-numeric text, and that exception leaves the
        // servlet.
        String invoiceId = request.getParameter(INVOICE_ID);
        // Tries each invoice table in a fixed order and stops at the first hit. If two classes
        // could hold the same id, the earlier class in this chain wins.
        Object invoiceObject = DatabaseRoutines.getObjectById(pi, Long.parseLong(invoiceId), Invoice.class);
        
        if ( invoiceObject == null )
        {
        	 invoiceObject = DatabaseRoutines.getObjectById(pi, Long.parseLong(invoiceId), IntegrationInvoice.class);
        }
        
        if ( invoiceObject == null )
        {
        	invoiceObject = DatabaseRoutines.getObjectById(pi, Long.parseLong(invoiceId), LeadRecipientInvoice.class);
        }
        
        if ( invoiceObject == null )
        {
        	invoiceObject = DatabaseRoutines.getObjectById(pi, Long.parseLong(invoiceId), FranchiseInvoice.class);
        }
        
        // IntegrationInvoice is tested before Invoice, so an object that is an instance of both
        // goes to the integration handler.
        if ( invoiceObject instanceof IntegrationInvoice )
        {
        	handleIntegrationInvoice(request, pi, invoiceObject);
        }
        else if ( invoiceObject instanceof Invoice )
        {
        	handleCustomerInvoice(request, pi, invoiceObject);
        }
        else if ( invoiceObject instanceof LeadRecipientInvoice )
        {
        	handleLeadRecipientInvoice(request, pi, invoiceObject);
        }
        else if ( invoiceObject instanceof FranchiseInvoice )
        {
        	// If no class matched, invoiceObject is null. No invoice attributes are set, but the
        	// forward below still runs and the page renders without them.
        	handleFranchiseInvoice(request, pi, invoiceObject);
        }
        request.getRequestDispatcher(getJsp()).forward(request, response);
	}
	
	/**
	 * Builds a lead recipient's invoice. The lines come from getInvoiceItems, the total from
	 * LeadRecipientInvoiceUtility, and the company block is just the recipient's company name.
	 */
	private void handleLeadRecipientInvoice(HttpServletRequest request,
			PersistenceInterface pi, Object invoiceObject) {

		LeadRecipientInvoice invoice = (LeadRecipientInvoice)(invoiceObject);
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
        // Whether lines are per lead or grouped by campaign and cost depends on the recipient's
        // itemize flag, checked inside getInvoiceItems.
        List<InvoiceItem> invoiceItems = getInvoiceItems(pi, invoice, invoice.getPrepaidUsed(), invoice.getPrepaidRemaining(), invoice.getNoEmailDiscount());
        
        // A new, unsaved BillableGroup used only to carry the display name the page expects for
        // every invoice type.
        BillableGroup company = new BillableGroup();
        float total = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice);
        float amountBilled = invoice.getAmountBilled();
        // Amount still owed. For example, a total of 250.00 with 200.00 billed leaves 50.00 due;
        // overpayment gives a negative value.
        float due = total - amountBilled;
        String datesBilled = FormatUtility.getDateString(invoice.getStartDate()) + " - " + FormatUtility.getDateString(invoice.getEndDate());
        // Only approved transactions feed both the transaction table and the one-line payment
        // summary.
        List<Object[]> transactionInfo = getTransactionInfo(invoice.getApprovedTransactions());
        String paymentInfo = getPaymentInfo(total, amountBilled, invoice.getApprovedTransactions());
        
        company.setCompanyName(leadRecipient.getCompany());
        
        // The invoice is dated the day after the billing period ends. A period ending on a month's
        // last day is dated the first of the next month.
        request.setAttribute(INVOICE_DATE, new DateTime(invoice.getEndDate()).plusDays(1).toDate());
        request.setAttribute(ISG_INVOICE_ITEMS, invoiceItems);
        request.setAttribute(TOTAL, total);
        request.setAttribute(PAID, amountBilled);
        request.setAttribute(COMPANY, company);
        request.setAttribute(DUE, due);
        request.setAttribute(INVOICE_ID, invoice.getId());
        request.setAttribute(DATES_BILLED, datesBilled);
        request.setAttribute(PAYMENT_INFO, paymentInfo);
        request.setAttribute(TRANSACTION_INFO, transactionInfo);
		
	}

	/**
	 * Builds a franchise invoice. Its lines come only from the modifications map, while its total
	 * comes from FranchiseInvoiceUtility, so the two are figured separately.
	 */
	private void handleFranchiseInvoice(HttpServletRequest request,
			PersistenceInterface pi, Object invoiceObject) 
	{
		FranchiseInvoice invoice = (FranchiseInvoice)(invoiceObject);
		Franchisor franchise = invoice.getFranchise();
        List<InvoiceItem> invoiceItems = getInvoiceItemsForModifications(invoice.getModifications());
        
        BillableGroup company = new BillableGroup();
        InvoiceUtility.getStringMapTotal(invoice.getModifications());
        float total = FranchiseInvoiceUtility.getInvoiceTotal(invoice);
        float amountBilled = invoice.getAmountBilled();
        float due = total - amountBilled;
        String datesBilled = FormatUtility.getDateString(invoice.getStartDate()) + " - " + FormatUtility.getDateString(invoice.getEndDate());
        List<Object[]> transactionInfo = getTransactionInfo(invoice.getApprovedTransactions());
        String paymentInfo = getPaymentInfo(total, amountBilled, invoice.getApprovedTransactions());
        
        // The suffix separates franchise invoices from company invoices on the shared page.
        company.setCompanyName(franchise.getName() + " - Franchise");
        
        request.setAttribute(INVOICE_DATE, new DateTime(invoice.getEndDate()).plusDays(1).toDate());
        request.setAttribute(ISG_INVOICE_ITEMS, invoiceItems);
        request.setAttribute(TOTAL, total);
        request.setAttribute(PAID, amountBilled);
        request.setAttribute(COMPANY, company);
        request.setAttribute(DUE, due);
        request.setAttribute(INVOICE_ID, invoice.getId());
        request.setAttribute(DATES_BILLED, datesBilled);
        request.setAttribute(PAYMENT_INFO, paymentInfo);
        request.setAttribute(TRANSACTION_INFO, transactionInfo);
		
	}

	/**
	 * Get the payment info for the invoice
	 * @param total
	 * @param amountBilled
	 * @param transactions
	 * @return
	 */
	private String getPaymentInfo(float total, float amountBilled, List<Transaction> transactions)
	{
		String paymentInfo = "";
		if ( transactions.size() != 1 || amountBilled != total )
		{
			return paymentInfo;
		}
		
		Transaction transaction = (transactions.size() == 1) ? transactions.get(0) : null;
		// A check's number is read from the card-number field. A positive amount means the check
		// came in; zero or a negative amount is shown as a check sent out.
		if ( "Check".equals(transaction.getPaymentType()) )
		{
			if ( transaction.getAmount() > 0 )
				paymentInfo = "Received Check #: " + ( (transaction.getCardNumber() != null) ? transaction.getCardNumber() : "N/A");
			else
				paymentInfo = "Sent Check #: " + ( (transaction.getCardNumber() != null) ? transaction.getCardNumber() : "N/A");
		}
		else if ( "Credit Card".equals(transaction.getPaymentType() ) )
		{
			paymentInfo = "Charged to CC #: " + ((transaction.getCardNumber() != null ) ? transaction.getCardNumber() : "N/A");
		}
		else if ( "ACH / Wire".equals(transaction.getPaymentType()))
		{
			// For ACH or wire, the reference is the transaction id, not the card-number field.
			paymentInfo = "ACH / Wire #: " + ((transaction.getTransactionId() != null) ? transaction.getTransactionId() : "N/A" );
		}
		return paymentInfo;
	}
	

	/**
	 * Builds a company (customer) invoice. It loads the company by id, rounds the money figures to
	 * two decimals, and adds the division, credit, tier, leads program, refund flag and currency
	 * attributes that the other invoice types do not set.
	 */
	private void handleCustomerInvoice(HttpServletRequest request,
			PersistenceInterface pi, Object invoiceObject) {
		Invoice invoice = (Invoice)(invoiceObject);
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
    	
        List<InvoiceItem> isgInvoiceItems = null;
        CallCenterStats callCenterStats = invoice.getCallcenterStats();
        float isgTotal = 0.00f;
        // The total includes credits, rounded to two decimals by formatting then re-parsing.
        // Example: utility total 90.00 plus 10.00 credited gives 100.00.
        float total = Float.parseFloat(FormatUtility.formatPrice((InvoiceUtility.getInvoiceTotal(invoice) + invoice.getAmountCredited()), 2, false));
        float amountBilled = Float.parseFloat(FormatUtility.formatPrice(invoice.getAmountBilled(), 2, false));
        // Continuing the example, with 60.00 billed: 100.00 - 60.00 - 10.00 leaves 30.00 due.
        float due = Float.parseFloat(FormatUtility.formatPrice((total - amountBilled - invoice.getAmountCredited()), 2, false)); // Take out the credits that are included in the total.

        String datesBilled = FormatUtility.getDateString(invoice.getStartDate()) + " - " + FormatUtility.getDateString(invoice.getEndDate());
        List<Object[]> transactionInfo = getTransactionInfo(invoice.getApprovedTransactions());
        // Credits count as paid here, so an invoice settled partly by credit can still match the
        // total. For example, 90 billed + 10 credited equals a total of 100.
        String paymentInfo = getPaymentInfo(total, amountBilled + invoice.getAmountCredited(), invoice.getApprovedTransactions());
        
        // Needs the loaded company because sale-payout leads programs and sub-account names are
        // resolved from it.
        isgInvoiceItems = getISGInvoiceItems(pi, invoice, company);
        isgTotal = getInvoiceTotal(isgInvoiceItems) + ((callCenterStats != null) ? callCenterStats.getTotal() : 0.00f);
        
        
        request.setAttribute(DIVISION, invoice.getDivision());
        // A stored invoice date takes priority; only when it is null does the page fall back to
        // the day after the period's end.
        request.setAttribute(INVOICE_DATE, ( invoice.getInvoiceDate() != null ) ? 
        		invoice.getInvoiceDate() : 
        		new DateTime(invoice.getEndDate()).plusDays(1).toDate());
        
        request.setAttribute(ISG_INVOICE_ITEMS, isgInvoiceItems);
        request.setAttribute(CALLCENTER_STATS, callCenterStats);
        request.setAttribute(TOTAL, total);
        request.setAttribute(CREDIT, invoice.getAmountCredited());
        request.setAttribute(CREDIT_REMAINING, invoice.getCreditRemaining());
        request.setAttribute(PAID, amountBilled);
        request.setAttribute(DUE, due);
        request.setAttribute(COMPANY, company);
        request.setAttribute(INVOICE_ID, invoice.getId());
        request.setAttribute(DATES_BILLED, datesBilled);
        request.setAttribute(INCOMPLETE_LEAD_PROPERTIES, getInvoiceItemsForIncompleteLeadInfo(invoice.getIncompleteLeadProperties()));
        // Set to "true" only if the refundable parameter is present, the user has an admin role,
        // and the invoice reports it can be refunded. Otherwise it is null, so the page sees no
        // refund option.
        request.setAttribute(REFUNDABLE, ( request.getParameter(REFUNDABLE) != null && canProcessRefund(request) && invoice.canRefund() ) ? "true" : null);
        request.setAttribute(TIER, invoice.getTier());
        request.setAttribute(LEADS_PROGRAM, invoice.getLeadsProgram());
        request.setAttribute(PAYMENT_INFO, paymentInfo);
        request.setAttribute(TRANSACTION_INFO, transactionInfo);
        setCurrentyAttributes(request, invoice);
		
	}


	/**
	 * Applies only when the invoice has exactly one transaction, counting all transactions, not
	 * just approved ones. The USD figure divides the billed amount by that transaction's exchange
	 * rate: 130.00 billed at a rate of 1.3 gives 100.00.
	 */
	private void setCurrentyAttributes(HttpServletRequest request, Invoice invoice)
	{
		String currency = null;
		float amountChargedInUSD = 0.0f;
		if ( invoice.getTransactions().size() == 1 )
		{
			Transaction transaction = invoice.getTransactions().get(0);
			currency = transaction.getCurrency();
			amountChargedInUSD = invoice.getAmountBilled() / transaction.getExchangeRate();
			request.setAttribute(CURRENCY, currency);
			request.setAttribute(USD_FROM_CAD, amountChargedInUSD);
		}
		
	}

	/**
	 * Turns each transaction, in list order, into a three-element row: display label, transaction
	 * date, signed amount. An empty list gives an empty result.
	 */
	private List<Object[]> getTransactionInfo(List<Transaction> transactions)
	{
		List<Object[]> transactionInfos = new ArrayList<Object[]>();
		
		for ( Transaction transaction : transactions )
		{
			Object[] transactionInfo = new Object[3];
			
			// Masking characters are stripped, so "XXXX1234" becomes "1234". A null number becomes
			// an empty string, so cardNumber is never null below and the card and check labels end
			// in "#" with nothing after it.
			String cardNumber = ( transaction.getCardNumber() != null ) ? transaction.getCardNumber().replace("X", ""): "";
			// The default label covers payment types not named below: "Credit Card #" for credit
			// cards, "Check #" for anything else.
			String type = "Credit Card".equals(transaction.getPaymentType()) ? "Credit Card #" + cardNumber : "Check #" + cardNumber;
			if ( "Credit Card".equals(transaction.getPaymentType() ) )
				type = "Credit Card #" + ((cardNumber != null) ? cardNumber : "N/A");
			else if ( "Check".equals(transaction.getPaymentType() ) )
				type = "Check #" + ((cardNumber != null) ? cardNumber : "N/A");
			else if ( "ACH / Wire".equals(transaction.getPaymentType() ) )
				type = "ACH / Wire #" + ((transaction.getTransactionId() != null) ? transaction.getTransactionId() : "N/A" );
			else if ( "eCheck".equals(transaction.getPaymentType() ) )
				type = "ACH / eCheck #" + ((cardNumber != null) ? cardNumber : "N/A" );
			
			transactionInfo[0] = type;
			transactionInfo[1] = transaction.getTransactionDate();
			transactionInfo[2] = transaction.getAmount();
			
			transactionInfos.add(transactionInfo);
		}
		
		return transactionInfos;
	}
	
	/**
	 * Builds an invoice for an integration account. Unlike the other handlers, the total is the
	 * sum of the lines built here, so what is shown always adds up to the total.
	 */
	private void handleIntegrationInvoice(HttpServletRequest request,
			PersistenceInterface pi, Object invoiceObject) {
		IntegrationInvoice invoice = (IntegrationInvoice)(invoiceObject);
		// The account must exist. Its name, contact and phone fill the company block below, and a
		// null account would stop the handler there.
		IntegrationAccount integrationAccount = DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);
		
        List<InvoiceItem> invoiceItems = null;

        BillableGroup company = new BillableGroup();
        invoiceItems = getInvoiceItems(pi, invoice, integrationAccount);
        float total = getInvoiceTotal(invoiceItems);
        float amountBilled = invoice.getAmountBilled();
        float due = total - amountBilled;
        
        String datesBilled = FormatUtility.getDateString(invoice.getStartDate()) + " - " + FormatUtility.getDateString(invoice.getEndDate());
        List<Object[]> transactionInfo = getTransactionInfo(invoice.getApprovedTransactions());
        String paymentInfo = getPaymentInfo(total, amountBilled, invoice.getApprovedTransactions());
        
        company.setCompanyName(integrationAccount.getCompanyName());
        company.setContactName(integrationAccount.getContactName());
        company.setPhoneNumber(integrationAccount.getContactPhoneNumber());
        
        request.setAttribute(INVOICE_DATE, new DateTime(invoice.getEndDate()).plusDays(1).toDate());
        request.setAttribute(ISG_INVOICE_ITEMS, invoiceItems);
        request.setAttribute(TOTAL, total);
        request.setAttribute(PAID, amountBilled);
        request.setAttribute(DUE, due);
        request.setAttribute(COMPANY, company);
        request.setAttribute(INVOICE_ID, invoice.getId());
        request.setAttribute(DATES_BILLED, datesBilled);
        request.setAttribute(PAYMENT_INFO, paymentInfo);
        request.setAttribute(TRANSACTION_INFO, transactionInfo);
	}


	/**
	 * Refund rights come from container-managed roles; either role is enough.
	 */
	private boolean canProcessRefund(HttpServletRequest request)
	{
		return request.isUserInRole("admin") || request.isUserInRole("employeeadmin");
	}
	

	/**
	 * Processes a refund, then re-renders the invoice. The id is parsed before the role check, so
	 * a malformed id throws even for users who cannot refund.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		String invoiceIdString = request.getParameter(INVOICE_ID);
		long invoiceId = Long.parseLong(invoiceIdString);
		PersistenceInterface pi = null;
		
		// Unauthorized callers get an empty response: no page is forwarded and no error is set.
		if ( !canProcessRefund(request) )
		{
			return;
		}
		
		try
		{
			pi = new PersistenceInterface();
			// Only the customer Invoice class is loaded here, so refunds apply to customer
			// invoices only.
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			boolean processedRefund = false;
			if ( invoice.canRefund() )
			{
				// Refunds against the first approved transaction. canRefund is expected to
				// guarantee that transaction exists before get(0) is reached.
				processedRefund = InvoiceUtility.processRefund(pi, invoice, invoice.getApprovedTransactions().get(0));
			}
			
			// The error is shown both when the invoice cannot be refunded and when processRefund
			// reports failure.
			if ( !processedRefund )
			{
				request.setAttribute("error", "*Error refunding invoice");
			}
			 
	        request.setAttribute(CONTROL_PANEL, request.getParameter(CONTROL_PANEL) != null);
			// Reuses the same open PersistenceInterface, so the page shows the invoice as it
			// stands after the refund attempt.
			handleGet(request, response, pi);
		}
		finally
		{
			if ( pi != null  )
				pi.close();
		}
	}

	/**
	 * Adds up every line's subtotal; an empty list gives 0. Lines whose subtotal is 0, such as
	 * prepaid usage, add nothing.
	 */
	public static float getInvoiceTotal(List<InvoiceItem> invoiceItems)
	{
        float total = 0.00f;
        for (InvoiceItem invoiceItem: invoiceItems) 
		{
			total += invoiceItem.getSubTotal();
		}
        return total;
	}
 
	/**
	 * Assembles all lines of a customer invoice in the order the page lists them: products,
	 * prepaid packs, consumer RecallCheks, lead payouts, commissions, manual entries, sub-account
	 * proceeds, then modifications.
	 */
	private List<InvoiceItem> getISGInvoiceItems(PersistenceInterface pi,  Invoice invoice, BillableGroup company) 
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();	
		// Products sold in prepaid packs pass their used and remaining counts so zero-priced items
		// can be split into a prepaid line. The others pass 0, 0 and never split.
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getInspectionPropertyPrices(), 0, 0, "Inspection Fees for " + invoice.getLeadsProgram(), false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getWarrantyPropertyPrices(), invoice.getPrepaidWarrantiesUsed(), invoice.getPrepaidWarrantiesRemaining(), "Limited Warranties", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getNxtStructuralWarranties(), 0, 0, "NXT Structural Warranties", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getTermitePropertyPrices(), invoice.getPrepaidTermitesUsed(), invoice.getPrepaidTermitesRemaining(), "Termite Protection Plans", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getRecallChekPropertyPrices(), invoice.getPrepaidRecallCheksUsed(), invoice.getPrepaidRecallCheksRemaining(), "RecallCheks", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getPrintOrderPrices(), 0, 0, "Agent Marketing Pieces", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getSewerGuardPropertyPrices(), invoice.getPrepaidSewerGuardsUsed(), invoice.getPrepaidSewerGuardsRemaining(), "SewerGards", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getRadonPropertyPrices(), invoice.getPrepaidRadonsUsed(), invoice.getPrepaidRadonsRemaining(), "Radon Protection Plans", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getMoldSafePropertyPrices(), invoice.getPrepaidMoldSafesUsed(), invoice.getPrepaidMoldSafesRemaining(), "MoldSafes", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getRoofProtectionPlanPropertyPrices(), invoice.getPrepaidRoofProtectionPlansUsed(), invoice.getPrepaidRoofProtectionPlansRemaining(), "Platinum Roof Protection Plans", false));
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getBuyBackGuarantees(), 0, 0, "Buy Back Guarantees", false));
		invoiceItems.addAll(getPrePaidOrderItems(invoice.getPrepaidOrder()));
		
		
		// Get consumer recallchek items
		int consumerPrepaidRecallCheksUsed = invoice.getPrepaidRecallCheksUsed() - invoice.getRecallChekPropertyPrices().size();
		consumerPrepaidRecallCheksUsed = consumerPrepaidRecallCheksUsed < 0 ? 0 : consumerPrepaidRecallCheksUsed;
		// The usage line only appears if consumer properties exist. A positive count with none of
		// them is logged as unaccounted for and gets no line.
		if ( consumerPrepaidRecallCheksUsed > 0 && invoice.getConsumerRecallChekPropertyPrices().size() > 0 )
		{
			invoiceItems.add(new InvoiceItem(consumerPrepaidRecallCheksUsed,
					"Pre-Paid Consumer RecallCheks Used: "+ invoice.getPrepaidRecallCheksRemaining() +" RecallCheks left in pack", 
					0.00f, 0.00f));
		} else if ( consumerPrepaidRecallCheksUsed > 0 ) {
			log.error( consumerPrepaidRecallCheksUsed + " pre-paid recallcheks unaccounted for in invoice " + invoice.getId() );
		}
		// Consumer portal prices are negated, so these lines reduce the total.
		invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getConsumerRecallChekPropertyPrices(), 0, 0, "Consumer Portal RecallCheks", true));
		
		// Under a sale-payout leads program, each lead gets its own line with its street address.
		// Otherwise payouts are grouped by amount and negated.
		if ( company.getNewLeadsProgram() != null &&  LeadUtility.isLeadsProgramSalePayout(company.getNewLeadsProgram()) )
		{
			invoiceItems.addAll(getSalePayoutSummary(pi, invoice.getLeadPayOuts()));
		}
		else
		{
			invoiceItems.addAll(getInvoiceItemsForProperties(invoice.getLeadPayOuts(), 0, 0, "Payment for leads for month of " + FormatUtility.getDateString(invoice.getLeadPayoutDate()), true));
		}
		invoiceItems.addAll(getInvoiceItemsForProductSalesCommissions(invoice.getProductSaleCommissions()));
		invoiceItems.addAll(getInvoiceItemsForInvoiceEntries(invoice.getInvoiceEntries()));
		invoiceItems.addAll(getInvoiceItemsForSubAccounts(invoice.getSubAccountPropertyProceeds(), company));
		invoiceItems.addAll(getInvoiceItemsForModifications(invoice.getModifications()));
		
		return invoiceItems;
	}


	/**
	 * Each manual entry becomes a single line whose subtotal is its cost. Its unit price is -1, so
	 * the price slot holds no real unit amount.
	 */
	private List<InvoiceItem> getInvoiceItemsForInvoiceEntries(
			List<InvoiceEntry> invoiceEntries)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		for ( InvoiceEntry invoiceEntry : invoiceEntries )
		{
			InvoiceItem invoiceItem = new InvoiceItem(1, invoiceEntry.getDescription(), -1.0f, invoiceEntry.getCost());
			invoiceItems.add(invoiceItem);
		}
		return invoiceItems;
	}
	
	
	
	/**
	 * Get the services from the prepaid order
	 * @param order
	 * @return
	 */
	private List<InvoiceItem> getPrePaidOrderItems(PrePaidOrder order)
	{
		float total = 0f;
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		if ( order == null ) return invoiceItems;
		if ( order.getPrePaidMoldSafes() != 0 )
		{
			total = (float)order.getPrePaidMoldSafes() * order.getCostMoldSafe();
			InvoiceItem invoiceItem = new InvoiceItem(order.getPrePaidMoldSafes(), "Prepaid MoldSafe Pack", order.getCostMoldSafe(), total);
			invoiceItems.add(invoiceItem);
		}
		if ( order.getPrePaidRecalls() != 0 )
		{
			total = (float)order.getPrePaidRecalls() * order.getCostRecallChek();
			InvoiceItem invoiceItem = new InvoiceItem(order.getPrePaidRecalls(), "Prepaid RecallChek Pack", order.getCostRecallChek(), total);
			invoiceItems.add(invoiceItem);
		}
		if ( order.getPrePaidSewerGards() != 0 )
		{
			total = (float)order.getPrePaidSewerGards() * order.getCostSewerGard();
			InvoiceItem invoiceItem = new InvoiceItem(order.getPrePaidSewerGards(), "Prepaid SewerGard Pack", order.getCostSewerGard(), total);
			invoiceItems.add(invoiceItem);
		}
		if ( order.getPrePaidTermiteWarranties() != 0 )
		{
			total = (float)order.getPrePaidTermiteWarranties() * order.getCostTermiteWarranty();
			InvoiceItem invoiceItem = new InvoiceItem(order.getPrePaidTermiteWarranties(), "Prepaid Termite Protection Plan Pack", order.getCostTermiteWarranty(), total);
			invoiceItems.add(invoiceItem);
		}
		if ( order.getPrePaidWarranties() != 0 )
		{
			total = (float)order.getPrePaidWarranties() * order.getCostWarranty();
			InvoiceItem invoiceItem = new InvoiceItem(order.getPrePaidWarranties(), "Prepaid Limited Warranty Pack", order.getCostWarranty(), total);
			invoiceItems.add(invoiceItem);
		}
		
		
		
		return invoiceItems;
	}

	/**
	 * One line per paid-out lead, with the payout negated: 75.00 becomes -75.00. Each entry loads
	 * its lead, and the lead and its property must exist, since the street is read from them.
	 */
	private List<InvoiceItem> getSalePayoutSummary(PersistenceInterface pi,
			Map<Long, Float> payouts)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		for( Entry<Long, Float> entry : payouts.entrySet() )
		{
			long leadId = entry.getKey();
			float cost = entry.getValue() * -1;
			Lead lead = DatabaseRoutines.getObjectById(pi, leadId, Lead.class);
			ResidentialProperty property = lead.getProperty();
			String street = property.getStreet();
			InvoiceItem invoiceItem = new InvoiceItem(1, "Alarm sold for property " + street, cost, cost);
			invoiceItems.add(invoiceItem);
		}
		return invoiceItems;
	}
	
	
	/**
	 * Get invoice lines for the lead info not collected for lead that incurred charges due to properties that have missing data
	 * @param incompleteLeadInfo
	 * @return
	 */
	private List<InvoiceItem> getInvoiceItemsForIncompleteLeadInfo(Map<Long, String> incompleteLeadInfo)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		
		if ( incompleteLeadInfo.size() > 0 )
		{
			for ( Entry<Long, String> entry : incompleteLeadInfo.entrySet() )
			{
				InvoiceItem invoiceItem = new InvoiceItem(-1, entry.getValue(), -1.0f, -1.0f);
				invoiceItems.add(invoiceItem);
			}
		}
		return invoiceItems;
	}

	/**
	 * Each value must look like "description<TAB>amount". "Widget\t12.50" becomes a line "Widget"
	 * priced at -12.50. A value with no tab throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric amount throws NumberFormatException.
	 */
	private List<InvoiceItem> getInvoiceItemsForProductSalesCommissions(Map<Long, String> productSaleCommissions)
	{
		List<InvoiceItem> items = new ArrayList<InvoiceItem>();
		for ( Entry<Long, String> entry : productSaleCommissions.entrySet() )
		{
			String summary = entry.getValue();
			String[] summaries = summary.split("\t");
			float commission = Float.parseFloat(summaries[1]) * -1.0f;
			InvoiceItem item = new InvoiceItem(1, summaries[0], commission, commission);
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Gets the invoice items for miscellaneous modifications (amounts and descriptions)
	 * @param modifications
	 * @return
	 */
	private List<InvoiceItem> getInvoiceItemsForModifications(Map<String, Float> modifications)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		for ( Entry<String, Float> entry : modifications.entrySet() )
		{
			InvoiceItem invoiceItem = new InvoiceItem(-1, entry.getKey(), -1.0f, entry.getValue());
			invoiceItems.add(invoiceItem);
		}
		return invoiceItems;
	}
	
	/**
	 * Get a list of invoice items for subaccounts (cusotmers of customers)
	 * @param subAccountItems
	 * @param company
	 * @return
	 */
	private List<InvoiceItem> getInvoiceItemsForSubAccounts(List<SubAccountItem> subAccountItems, BillableGroup company)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		Map<Long, Float> totalsBySubAccount = new HashMap<Long, Float>();
		Map<Long, Integer> quantityBySubAccount = new HashMap<Long, Integer>();
		
		for ( SubAccountItem invoiceItem : subAccountItems )
		{
			long subAccountId = invoiceItem.getSubAccountId();
			float proceeds = ( totalsBySubAccount.containsKey(Long.valueOf(subAccountId)) ) ? 
					totalsBySubAccount.get(Long.valueOf(subAccountId)) : 0.00f;
					
			int quantity = ( quantityBySubAccount.containsKey(Long.valueOf(subAccountId)) ) ? 
					quantityBySubAccount.get(Long.valueOf(subAccountId)) : 0;
					
			proceeds += invoiceItem.getCost();
			quantity += 1;
			
			totalsBySubAccount.put(Long.valueOf(subAccountId), Float.valueOf(proceeds));
			quantityBySubAccount.put(Long.valueOf(subAccountId), quantity);
		}
		
		Set<Entry<Long, Float>> entries = totalsBySubAccount.entrySet();
		for ( Entry<Long, Float> entry : entries )
		{
			// Every sub-account id in the items must appear in the company's sub-account list.
			// Otherwise getSubAccount returns null and the next line throws.
			SubAccount subAccount = getSubAccount(company.getSubAccounts(), entry.getKey().longValue() );
			float proceeds = totalsBySubAccount.get(subAccount.getId()).floatValue();
			int quantity = quantityBySubAccount.get(subAccount.getId()).intValue();
			InvoiceItem invoiceItem = new InvoiceItem(quantity, "Proceeds from " + subAccount.getCompanyName(), -1.0f, proceeds);
			invoiceItems.add(invoiceItem);
		}
		
		return invoiceItems;
	}
	
	/**
	 * Gets subaccount information
	 * @param subAccounts
	 * @param id
	 * @return
	 */
	private SubAccount getSubAccount(List<SubAccount> subAccounts, long id ){
		for ( SubAccount subAccount : subAccounts ){
			if ( id == subAccount.getId() ){
				return subAccount;
			}			
		}
		return null;
	}
	
	
	/**
	 * Builds invoice lines grouped by price, splitting out pre-paid items at zero cost.
	 * @param propertyPrices
	 * @param prepaidItems
	 * @param prepaidItemsRemaining
	 * @param description
	 * @param negate
	 * @return
	 */
	private List<InvoiceItem> getInvoiceItemsForProperties(Map<Long, Float> propertyPrices, int prepaidItems, int prepaidItemsRemaining, String description, boolean negate){
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		Map<Float, Integer> propertyCountByPrice = getPropertyCountByPrice(propertyPrices);
		for ( Entry<Float, Integer> entry : propertyCountByPrice.entrySet() ){
			// The sign is flipped before the zero tests; zero stays zero, so prepaid splitting
			// works the same for negated lists.
			float cost = ( negate ) ? -1.0f * entry.getKey().floatValue() : entry.getKey().floatValue();
			int quantity = entry.getValue().intValue();
			InvoiceItem invoiceItem = null;
			// The prepaid count is compared with each zero-priced group on its own, and only
			// zero-cost groups take prepaid handling.
			if ( cost == 0 && prepaidItems >= quantity ){
				invoiceItem = new InvoiceItem(quantity, "Pre-Paid " + description + " Used: "+ prepaidItemsRemaining +" Left in Pack", cost, 0.00f);
			} else if ( cost == 0 && prepaidItems != 0 && prepaidItems < quantity ){
				invoiceItem = new InvoiceItem(prepaidItems, "Pre-Paid " + description + " Used: "+ prepaidItemsRemaining +" Left in Pack", cost, 0.00f);
				invoiceItems.add(invoiceItem);
				invoiceItem = new InvoiceItem(quantity - prepaidItems, description, cost, 0.00f);
			} else {
				invoiceItem = new InvoiceItem(quantity, description, cost, cost * quantity );
			}
			invoiceItems.add(invoiceItem);
		}
		
		return invoiceItems;
	}
	
	/**
	 * Returns a map where the key is cost and the value is how many properties are at the cost.
	 * @param propertyPrices
	 * @return
	 */
	private static Map<Float, Integer> getPropertyCountByPrice(Map<Long, Float> propertyPrices){
		Map<Float, Integer> propertyCountByPrice = new HashMap<Float, Integer>();
		for ( Entry<Long, Float> entry : propertyPrices.entrySet() ){
			float cost = entry.getValue().floatValue();
			if ( propertyCountByPrice.containsKey(Float.valueOf(cost)) ){
				int count = propertyCountByPrice.get(Float.valueOf(cost)).intValue();
				count++;
				propertyCountByPrice.put(Float.valueOf(cost), Integer.valueOf(count));
			} else {
				propertyCountByPrice.put(Float.valueOf(cost), Integer.valueOf(1));
			}
		}
		return propertyCountByPrice;
	}
	
	
	/**
	 * Gets the address and name for lead descriptions
	 * @param pi
	 * @param leadIds
	 * @return
	 */
	private Map<Long, String> getLeadDescriptions(PersistenceInterface pi, List<Long> leadIds)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Object[]> results = null;
		Map<Long, String> descriptions = new LinkedHashMap<Long, String>(); 
		// Create the constraints for the search
		constraints.add(new SearchCriteria("id", leadIds, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.firstName", "property.firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName", "property.lastName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street", "property.street", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("property.firstName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		// Get the address and name for each lead
		results = pi.searchClassByCriteria(Lead.class, constraints);
		for ( Object[] result : results )
		{
			String description = result[2] + ", " + result[1] + " - " + result[3];
			descriptions.put((Long)result[0], description);
		}
		
		return descriptions;
	}
	
	/**
	 * Gets a list of longs that represent the keys of the input map.
	 * @param entries
	 * @return
	 */
	private List<Long> getIds( Map<Long, Float> entries )
	{
		List<Long> ids = new ArrayList<Long>();
		for( Entry<Long, Float> entry : entries.entrySet() )
		{
			ids.add(entry.getKey());
		}
		
		return ids;
	}
	
	
	/**
	 * Lists each billed and credited lead on its own line. Billed and credited ids share one
	 * description query, then two passes put all billed lines before all credit lines, each in
	 * name order. A lead both billed and credited gets one line of each, with the credit negated.
	 */
	private List<InvoiceItem> getItemizedInvoiceItems(PersistenceInterface pi, LeadRecipientInvoice invoice, int prepaidItems, int prepaidItemsRemaining )
	{

		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		List<Long> leadIds = getIds(invoice.getLeadsBilled());
		Map<Long, String> descriptions = null;
		leadIds.addAll(getIds(invoice.getLeadsCredited()));
		descriptions = getLeadDescriptions(pi, leadIds);
        for ( Entry<Long, String> entry : descriptions.entrySet() )
        {
        	if ( invoice.getLeadsBilled().containsKey(entry.getKey()) )
        	{
        		float cost = invoice.getLeadsBilled().get(entry.getKey());
    			InvoiceItem invoiceItem = new InvoiceItem(1,
    					"Alarm Lead: " + entry.getValue(), 
    					cost, 
    					cost);
    			invoiceItems.add(invoiceItem);
        	}
        }
        for ( Entry<Long, String> entry : descriptions.entrySet() )
        {
        	if ( invoice.getLeadsCredited().containsKey(entry.getKey()) )
        	{
        		float cost = invoice.getLeadsCredited().get(entry.getKey()) * -1.0f;
    			InvoiceItem invoiceItem = new InvoiceItem(1,
    					"Alarm Lead Credit: " + entry.getValue(), 
    					cost, 
    					cost);
    			invoiceItems.add(invoiceItem);
        	}
        }
        // The two prepaid summary lines appear if either count is positive. They carry only text,
        // with quantity -1 and zero amounts.
        if ( prepaidItems > 0 || prepaidItemsRemaining > 0)
        {
        	InvoiceItem invoiceItem = new InvoiceItem(-1,
        			"Pre-Paid Leads Used: " + prepaidItems,
        			0.00f, 
        			0.00f);
        	invoiceItems.add(invoiceItem);
        	
        	invoiceItem = new InvoiceItem(-1, 
        			"Pre-Paid Leads Remaining: " + prepaidItemsRemaining,
        			0.00f,
        			0.00f);
        	invoiceItems.add(invoiceItem);
        }
        
        invoiceItems.addAll(getInvoiceItemsForInvoiceEntries(invoice.getInvoiceEntries()));
        invoiceItems.addAll(getInvoiceItemsForModifications(invoice.getModifications()));
        
        return invoiceItems;
	}
	
	/**
	 * Chooses per-lead or campaign-grouped lines from the recipient's itemize flag, then appends
	 * the no-email deduction when it is positive. A discount of 15 adds a line with a subtotal of
	 * -15.00.
	 */
	private List<InvoiceItem> getInvoiceItems(PersistenceInterface pi,  LeadRecipientInvoice invoice, int prepaidItems, int prepaidItemsRemaining, Integer noEmailDiscount) 
	{
        List<InvoiceItem> invoiceItems = null;
        
        if ( invoice.getLeadRecipient().isItemizeInvoice() )
        {
        	invoiceItems = getItemizedInvoiceItems(pi, invoice, prepaidItems, prepaidItemsRemaining);
        }
        else
        {
        	invoiceItems = getUnItemizedInvoiceItems(pi, invoice, prepaidItems, prepaidItemsRemaining);
        }
        
       
        
        if ( noEmailDiscount != null && noEmailDiscount > 0 )
        {
	        InvoiceItem invoiceItem = new InvoiceItem(-1, "No Email Lead Deduction", -1.0f, noEmailDiscount * -1.0f);
	        invoiceItems.add(invoiceItem);
        }
        
		
		return invoiceItems;
	}
	
	/**
	 * Returns one row per lead and campaign: lead id (mapkey), cost (element cast to float) and
	 * campaign name, limited to this invoice and this recipient's campaigns. Rows are sorted by
	 * campaign name, then cost from high to low, and the grouping keeps that order. The table
	 * argument picks either the billed or the credited lead table.
	 */
	private String getLeadRecipientCampaignQuery(String table, long invoiceId, long leadRecipientId)
	{
		return "select mapkey, cast(element as float), campaignname from "+ table +" l inner join products prod on prod.id=l.mapkey left join campaignassignment ca on ca.lead_id=prod.id inner join leadrecipientcampaign lrc on lrc.id=ca.leadrecipientcampaign_id where l.leadrecipientinvoice_id="+invoiceId+" and lrc.leadrecipient="+leadRecipientId+" order by lrc.campaignname asc, element desc";
	}
	
	
	/**
	 * Builds campaign name -> cost -> lead count, in row order. Example rows (1,10,"A"),
	 * (2,10,"A"), (3,0,"B") give {A:{10:2}, B:{0:1}}. Rows arrive sorted by campaign, so a lead in
	 * several campaigns is counted under the name that sorts first; later rows for it are logged
	 * and skipped.
	 */
	private Map<String, Map<Float, Integer>> groupByCampaignAndCost(List<Object[]> leadInfos)
	{
		Map<String, Map<Float, Integer>> grouping = new LinkedHashMap<String, Map<Float, Integer>>();
		Map<Long, Long> leadIds = new HashMap<Long, Long>(); // A lead assigned to multiple campaigns can appear in several query rows; this map ensures it is only counted once.
		for ( Object[] leadInfo : leadInfos )
		{
			long leadId = (Long)leadInfo[0];
			Float cost = (Float)leadInfo[1];
			String campaignName = (String)leadInfo[2];
			
			if ( leadIds.containsKey(leadId) )
			{
				log.error("Duplicate lead id:" + leadId + " returned on lead recipient invoice");
				continue;
			}
			leadIds.put(leadId, leadId);
			
			if ( !grouping.containsKey(campaignName) )
			{
				grouping.put(campaignName, new LinkedHashMap<Float, Integer>());
			}
			
			if ( !grouping.get(campaignName).containsKey(cost))
			{
				grouping.get(campaignName).put(cost, 0);
			}
			
			grouping.get(campaignName).put(cost, grouping.get(campaignName).get(cost) + 1);
		}
		
		return grouping;
	}
 
	/**
	 * Summarizes a lead recipient invoice by campaign and cost instead of per lead, then appends
	 * manual entries and modifications.
	 */
	private List<InvoiceItem> getUnItemizedInvoiceItems(PersistenceInterface pi,  LeadRecipientInvoice invoice, int prepaidItems, int prepaidItemsRemaining)
	{
		List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
		  List<Object[]> billedByCampaigns = null;
		  List<Object[]> creditCampaigns = null;
		  int totalCredits = 0;
		  Map<String, Map<Float, Integer>> billedByGroup = null;
		  Map<String, Map<Float, Integer>> creditGroup = null;
		  float itemTotal = 0.00f;
		  InvoiceItem invoiceItem = null;
		 

		  // Get the list of properties and invoiced costs for each property from the list of leads billed
		  billedByCampaigns = pi.getSession().createSQLQuery(getLeadRecipientCampaignQuery("leadrecipientinvoice_leadsbilled", invoice.getId(), invoice.getLeadRecipient().getId()))
		  	.addScalar("mapkey", Hibernate.LONG)
		  	.addScalar("element", Hibernate.FLOAT)
		  	.addScalar("campaignName", Hibernate.STRING)
		  	.list();
		  
		  // Get the list of properties and invoiced costs for each property from the list of leads credited
		  creditCampaigns = pi.getSession().createSQLQuery(getLeadRecipientCampaignQuery("leadrecipientinvoice_leadscredited", invoice.getId(), invoice.getLeadRecipient().getId()))
		  	.addScalar("mapkey", Hibernate.LONG)
		  	.addScalar("element", Hibernate.FLOAT)
		  	.addScalar("campaignName", Hibernate.STRING)
		  	.list();
		  
		  // Group billed and credits by campaign and cost
		  billedByGroup = groupByCampaignAndCost(billedByCampaigns);
		  creditGroup = groupByCampaignAndCost(creditCampaigns);
		  
		  for ( Entry<String, Map<Float, Integer>> campaignEntry : billedByGroup.entrySet() )
		  {
			  for ( Entry<Float, Integer> entry : campaignEntry.getValue().entrySet() )
			  {
					float cost = entry.getKey().floatValue();
					int quantityInt = entry.getValue().intValue();
					itemTotal = entry.getValue() * entry.getKey();
					// Same prepaid split as getInvoiceItemsForProperties, applied to each
					// campaign's zero-cost group separately. Every zero-cost group is compared
					// against the full prepaid count.
					if ( cost == 0 && prepaidItems >= quantityInt )
					{
						invoiceItem = new InvoiceItem(quantityInt, "Pre-Paid " + campaignEntry.getKey() + " Leads Used: "+ prepaidItemsRemaining +" Left in Pack", cost, 0f);
					}
					else if ( cost == 0 && prepaidItems != 0 && prepaidItems < quantityInt )
					{
						invoiceItem = new InvoiceItem(prepaidItems, "Pre-Paid " + campaignEntry.getKey() + " Leads Used: "+ prepaidItemsRemaining +" Left in Pack", cost, 0f);
						invoiceItems.add(invoiceItem);
						invoiceItem = new InvoiceItem(quantityInt - prepaidItems, "Leads for " + campaignEntry.getKey() + " Campaign", cost, 0f);
					}
					else
					{
						invoiceItem = new InvoiceItem(quantityInt, "Leads for " + campaignEntry.getKey() + " Campaign", cost, cost * quantityInt);
					}
					invoiceItems.add(invoiceItem);
				  
			  }
		  }
		  
		  for ( Entry<String, Map<Float, Integer>> campaignEntry : creditGroup.entrySet() )
		  {
			  for ( Entry<Float, Integer> entry : campaignEntry.getValue().entrySet() ) 
			  {
				  // Credit lines keep the positive unit cost but carry a negative subtotal: 3
				  // credits at 20.00 give -60.00.
				  itemTotal = entry.getValue() * entry.getKey() * -1.00f;
				  totalCredits = entry.getValue();
				  invoiceItem = new InvoiceItem(totalCredits, "Credits for " + campaignEntry.getKey() + " Campaign", entry.getKey(), itemTotal);
				  invoiceItems.add(invoiceItem);
			  }
		  }
		  
		  
	        invoiceItems.addAll(getInvoiceItemsForInvoiceEntries(invoice.getInvoiceEntries()));
	        invoiceItems.addAll(getInvoiceItemsForModifications(invoice.getModifications()));

		return invoiceItems;
	}
	
	
	/**
	 * Builds the integration invoice lines: a negative commission line, RecallCheks billed per
	 * company, zero-value ineligible lines per company, grouped pay-for-service charges, then
	 * modifications.
	 */
	private List<InvoiceItem> getInvoiceItems(PersistenceInterface pi,  IntegrationInvoice invoice, IntegrationAccount integrationAccount) 
	{
        List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
        if ( invoice.getCommissionPayableProperties() > 0 )
        {
	        int properties = invoice.getCommissionPayableProperties();
	        float commission = invoice.getCommissionAmount();
	        // The commission is paid out, so it is negative: 4 properties at 5.00 give -20.00.
	        InvoiceItem invoiceItem = new InvoiceItem(properties, "RecallChek Commission", commission, -1 * properties * commission);
	        invoiceItems.add(invoiceItem);
        }
        
        for ( Entry<Long, Integer> entry : invoice.getRecallCheksToBill().entrySet() )
        {
        	long companyId = entry.getKey();
        	int numberOfProperties = entry.getValue();
        	float cost = invoice.getBillAmount();
            // Each company must load by id, since its name and phone are read right away. The
            // evict after building the line keeps the session from holding every company loaded in
            // this loop.
            BillableGroup company = pi.getBillableGroupById(companyId);
	        InvoiceItem invoiceItem = new InvoiceItem(numberOfProperties, 
	        		"RecallCheks Billed by you for " + company.getCompanyName() + " - " + company.getPhoneNumber(),
	        		cost, 
	        		cost * numberOfProperties);
	        invoiceItems.add(invoiceItem);
	        pi.getSession().evict(company);
        }
        
        for ( Entry<Long, Integer> entry : invoice.getCommissionInelegibleProperties().entrySet() )
        {
        	long companyId = entry.getKey();
        	int numberOfProperties = entry.getValue();
            BillableGroup company = pi.getBillableGroupById(companyId);
	        InvoiceItem invoiceItem = new InvoiceItem(numberOfProperties, 
	        		"Ineligible Commissions for " + company.getCompanyName() + " - " + company.getPhoneNumber(),
	        		0.00f, 
	        		0.00f);
	        invoiceItems.add(invoiceItem);
	        pi.getSession().evict(company);
        }
        
        // Per service, the unit price is the average (total divided by count) and the subtotal is
        // the negated total. Two charges adding up to 30.00 give quantity 2, price 15.00 and
        // -30.00. The service id must map to a Product, and its name gets an "s" added.
        for ( Entry<String, Object[]> entry : getGroupedPayForServices(invoice.getPayForServices()).entrySet() ) 
		{
			String serviceName = Product.getProductFromServiceId(entry.getKey()).getServiceName();
			int quantity = ((Integer)entry.getValue()[0]).intValue();
			float cost = ((Float)entry.getValue()[1]).floatValue();
			InvoiceItem invoiceItem = new InvoiceItem(quantity, serviceName + "s", cost / quantity, cost * -1);
			invoiceItems.add(invoiceItem);
		}
        
        invoiceItems.addAll(getInvoiceItemsForModifications(invoice.getModifications()));
		return invoiceItems;
	}
	
	
	/**
	 * Groups charges by the part of the key before the first tab; a key with no tab is used whole.
	 * Each value is {Integer count, Float sum}, kept in the order ids are first seen.
	 */
	private static Map<String, Object[]> getGroupedPayForServices(Map<String, Float> payForServices)
	{
		Map<String, Object[]> groupedServices = new LinkedHashMap<String, Object[]>();
		for ( Entry<String, Float> entry : payForServices.entrySet() ) 
		{
			String key = entry.getKey();
			float cost = entry.getValue().floatValue();
			String serviceId = key.split("\t")[0];
			
			if ( !groupedServices.containsKey(serviceId) )
			{
				groupedServices.put(serviceId, new Object[]{0, 0.0f});
			}
			
			Object[] serviceTotals = groupedServices.get(serviceId);
			serviceTotals[0] = ((Integer)serviceTotals[0]).intValue() + 1;
			serviceTotals[1] = ((Float)serviceTotals[1]).floatValue() + cost;
		}
		return groupedServices;
	}
	
	
	/**
	 * The single place that picks the page forwarded to; override it to reuse this servlet's logic
	 * with a different view.
	 */
	protected String getJsp()
	{
		return INVOICE_JSP;
	}
	
	
}
