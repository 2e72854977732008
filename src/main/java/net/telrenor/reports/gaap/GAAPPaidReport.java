/*
 * Builds a paid-revenue report for one date range: it loads the approved payments made in the
 * range, gathers what the invoices they pay were billed for (product prices, modifications,
 * invoice entries, call center fees, commissions, credits and lead payouts), and spreads each
 * invoice's charges over its payments into named revenue lines. runReport drives everything and
 * its order matters: payments come first, because every per-invoice query is limited to the
 * invoice ids they produce; then the per-invoice loaders; then the summary map; then the passes
 * that add revenue into it. Lead-recipient, CMS, extended-service and refund payments are read by
 * their own queries rather than through invoices. All state sits in the instance fields, and the
 * summary map and the row lists are what the getters expose as results.
 */
package net.telrenor.reports.gaap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.Transaction;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.callcenter.CallCenterOrder;
import net.telrenor.data.billing.callcenter.CallCenterStats;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.EnumUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * Holds the inputs, intermediate maps and outputs of a report run; the constructor touches no
 * database, and all loading happens in runReport.
 */
public class GAAPPaidReport {
	
	
	/**
	 * Bounds of the report period; each query formats them with FormatUtility.getDateTimeSQLString
	 * and compares transaction dates with SQL BETWEEN, which includes both ends.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Invoice id to the approved, positive, in-range payments of that invoice; filled by
	 * initializeTransactions, then trimmed by initializeInvoiceInfo for invoice ids that no loader
	 * put into invoices.
	 */
	private Map<Long, List<Transaction>> approvedTransactionsByInvoiceId;
	/**
	 * Transaction id to the invoice id it pays, filled alongside the map above.
	 */
	private Map<Long, Long> transactionIdsToInvoiceId;
	/**
	 * Invoice id to an Invoice built piece by piece; each loader creates a blank Invoice the first
	 * time it meets an id, and initializeInvoiceInfo fills the header fields of the ones already
	 * present.
	 */
	private Map<Long, Invoice> invoices;
	/**
	 * Ids of invoices with at least one loaded payment, in first-seen order and without
	 * duplicates; joined into the IN list of every per-invoice query.
	 */
	private List<Long> invoiceIds;
	/**
	 * Product id, then transaction id, to the ProductLine recording that product as paid by that
	 * payment; rows without a valid service id are not stored here.
	 */
	private Map<Long, Map<Long, ProductLine>> productLinesByIdAndTransactionId;
	/**
	 * Detail rows for the modifications still on each invoice after the revenue pass, one per
	 * modification per payment, holding the full and the scaled amount.
	 */
	private List<List<String>> modifications;
	/**
	 * Detail rows for the invoice entries still on each invoice after the revenue pass, one per
	 * entry per payment.
	 */
	private List<List<String>> invoiceEntries;
	/**
	 * Output rows, one per payment: transaction id, date, invoice id, invoice date, start, end,
	 * payment type, amount and a source label.
	 */
	private List<List<String>> transactionRows;
	/**
	 * Output rows, one per invoice: id, invoice date, start, end, computed total and amount
	 * billed, the last two blank for invoices added by the lead, CMS and refund steps.
	 */
	private List<List<String>> invoiceRows;

	/**
	 * Revenue line label, or product line key, to its running total; created as a LinkedHashMap,
	 * so iteration and printing follow insertion order.
	 */
	private Map<String, ProductLineSummary> productLineSummaries;

	/**
	 * Price tables read by initializePolicyProductLine; each name must also be matched in
	 * populateInvoiceProductMap, or its prices are queried but stored nowhere.
	 */
	public static final String[] policyServicesTables = { 
		"bills_moldsafepropertyprices",
		"bills_roofprotectionplanpropertyprices", 
		"bills_nxtstructuralwarranties", 
		"bills_sewerguardpropertyprices",
		"bills_termitepropertyprices", 
		"bills_warrantypropertyprices",
		"bills_radonpropertyprices"
	};
	
	/**
	 * Read the same way as the policy tables; the table name alone decides which Invoice map
	 * receives each price.
	 */
	public static final String[] nonPolicyServicesTables = {
		"bills_buybackguarantees", 
		"bills_recallchekpropertyprices",
		"bills_consumerrecallchekpropertyprices",
		"bills_inspectionpropertyprices",
		"bills_printorderprices",
		"bills_leadpayouts"
	};

	/**
	 * Stores the range and creates the empty maps; the four row lists are created on first access
	 * by their getters.
	 */
	public GAAPPaidReport(Date startDate, Date endDate) {
		setStartDate(startDate);
		setEndDate(endDate);
		setApprovedTransactionsByInvoiceId(new HashMap<Long, List<Transaction>>());
		setTransactionIdsToInvoiceId(new HashMap<Long, Long>());
		setInvoices(new HashMap<Long, Invoice>());
		setInvoiceIds(new ArrayList<Long>());
		setProductLinesByIdAndTransactionId(new HashMap<Long, Map<Long, ProductLine>>());
		setProductLineSummaries(new LinkedHashMap<String, ProductLineSummary>());
	}
	
	/**
	 * initializeTransactions must come first because it fills invoiceIds, and
	 * initializeProductLines reads the payment list of each invoice. Every later loader adds to
	 * invoices, so initializeInvoiceInfo follows them: it only updates invoices they created and
	 * drops the payments of invoices none of them created.
	 */
	public void runReport() {
		initializeTransactions();
		initializeProductLines();
		initializeModifications();
		initializeInvoiceEntries();
		initalizeCallCenterStats();
		initializeProductSalesCommissions(getInvoices(), getInvoiceIds());
		initializeInvoiceInfo(getInvoices(), getInvoiceIds(), getApprovedTransactionsByInvoiceId());
		// The fixed labels must exist before the steps below, which call get on them and would hit
		// null otherwise.
		initializeProductLineSummaries();
		// These four steps append their rows first, so lead, CMS, extended-service and refund rows
		// come before the inspector rows in transactionRows and invoiceRows.
		setLeadSales();
		setCMSRevenue();
		setExtendedServicesRevenue();
		setRefunds();
		// generateInspectorRevenues removes extracted modifications and entries from the invoices
		// themselves, so it runs after everything that needs the full invoices.
		generateInspectorRevenues();
		
		// Built after the revenue pass, so the total in each invoice row is computed over what
		// addInspectorRevenue left on the invoice.
		initializeTransactionRows();
		initializeInvoiceRows();
	}
	
	
	/**
	 * One row per entry of invoices, in HashMap order; the total comes from
	 * InvoiceUtility.getInvoiceTotal and sits beside the amount billed read from the bills table,
	 * both formatted to two decimals.
	 */
	private void initializeInvoiceRows() {
		for(Entry<Long, Invoice> entry: getInvoices().entrySet()) {
			List<String> row = new ArrayList<String>();
			Invoice invoice = entry.getValue();
			float total = InvoiceUtility.getInvoiceTotal(invoice);
			row.add(Long.toString(invoice.getId()));
			row.add(FormatUtility.getDateString(invoice.getInvoiceDate()));
			row.add(FormatUtility.getDateString(invoice.getStartDate()));
			row.add(FormatUtility.getDateString(invoice.getEndDate()));
			row.add(FormatUtility.formatPrice(total, 2));
			row.add(FormatUtility.formatPrice(invoice.getAmountBilled(), 2));
			getInvoiceRows().add(row);
		}
	}

	/**
	 * initializeInvoiceInfo removed the payment list of every invoice the bills query returned but
	 * invoices lacked, so each remaining list is looked up against an invoice that a loader
	 * created.
	 */
	private void initializeTransactionRows() {
		for(Entry<Long, List<Transaction>> entry: getApprovedTransactionsByInvoiceId().entrySet()) {
			Invoice invoice = getInvoices().get(entry.getKey());
			for(Transaction transaction: entry.getValue()) {
				addTransactionRow(invoice, transaction);
			}
		}
	}

	/**
	 * The amount is divided by the payment's exchange rate, e.g. 150 at a rate of 1.5 is written
	 * as 100.00; invoice columns come from the invoice and the source is always "Inspector".
	 */
	private void addTransactionRow(Invoice invoice, Transaction transaction) {
		List<String> row = new ArrayList<String>();
		row.add(Long.toString(transaction.getId()));
		row.add(FormatUtility.getDateTimeSQLString(transaction.getTransactionDate()));
		row.add(Long.toString(invoice.getId()));
		row.add(FormatUtility.getDateString(invoice.getInvoiceDate()));
		row.add(FormatUtility.getDateString(invoice.getStartDate()));
		row.add(FormatUtility.getDateString(invoice.getEndDate()));
		row.add(transaction.getPaymentType());
		row.add(FormatUtility.formatPrice(transaction.getAmount()/transaction.getExchangeRate(), 2));
		row.add("Inspector");
		getTransactionRows().add(row);
	}

	/**
	 * Prints one tab-separated line per summary under a header naming the month and year of the
	 * start date, in the summary map's insertion order.
	 */
	private void printProductLineSummaries() {
		System.out.println("Product Line\tDuration\t" + FormatUtility.getMonthYearString(getStartDate()));
		for(Entry<String, ProductLineSummary> entry: getProductLineSummaries().entrySet()) {
			ProductLineSummary summary = entry.getValue();
			System.out.println(summary.getProductModifierDescription() + "\t" + summary.getDuration() + "\t" + summary.getRevenue());
		}
	}
	
	private void printInvoiceData() {
		for(Entry<Long, Invoice> invoiceEntry: getInvoices().entrySet()) {
			Invoice invoice = invoiceEntry.getValue();
			if(InvoiceUtility.getInvoiceTotal(invoice) != invoice.getAmountBilled()) {
			}
		}
	}
	
	/**
	 * Creates one zero-revenue summary per distinct product line key, taking product, duration and
	 * modifier from the first line seen with that key, then adds the fixed labels. Every label the
	 * revenue steps later read with get must be created here, since a missing one returns null.
	 */
	private void initializeProductLineSummaries() {
		for(Entry<Long, Map<Long, ProductLine>> entry: getProductLinesByIdAndTransactionId().entrySet()) {
			for(Entry<Long, ProductLine> productLineEntry: entry.getValue().entrySet()) {
				ProductLine productLine = productLineEntry.getValue();
				if(!getProductLineSummaries().containsKey(productLine.getKey()))
					getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0f));
			}
		}
		
		// Each separate-service name is its own line so addInspectorRevenue can move matching
		// modifications into it by name.
		for(String separateServices: SeparateInvoiceUtility.SEPARATE_SERVICES) {
			getProductLineSummaries().put(separateServices, new ProductLineSummary(separateServices, 0, null, 0f));
		}
		
		// put replaces any summary already under the same label, so these fixed lines always start
		// at zero revenue.
		getProductLineSummaries().put("Per Inspection Fee", new ProductLineSummary("Per Inspection Fee", 0, null, 0f));
		getProductLineSummaries().put("(+) Modifications", new ProductLineSummary("(+) Modifications", 0, null, 0f));
		getProductLineSummaries().put("(+) Invoice Entries", new ProductLineSummary("(+) Invoice Entries", 0, null, 0f));
		getProductLineSummaries().put("Lead Sales", new ProductLineSummary("Lead Sales", 0, null, 0f));
		getProductLineSummaries().put("Lead Payouts", new ProductLineSummary("Lead Payouts", 0, null, 0f));
		getProductLineSummaries().put("Call Center", new ProductLineSummary("Call Center", 0, null, 0f));
		getProductLineSummaries().put("ISC Tickets/Booths", new ProductLineSummary("ISC Tickets/Booths", 0, null, 0f));
		getProductLineSummaries().put("Invoice Credits", new ProductLineSummary("Invoice Credits", 0, null, 0f));
		getProductLineSummaries().put("(-) Modifications", new ProductLineSummary("(-) Modifications", 0, null, 0f));
		getProductLineSummaries().put("(-) Invoice Entries", new ProductLineSummary("(-) Invoice Entries", 0, null, 0f));
		getProductLineSummaries().put("Dealer Referall Commission", new ProductLineSummary("Dealer Referall Commission", 0, null, 0f));
		getProductLineSummaries().put("Warranty Dealer Commission", new ProductLineSummary("Warranty Dealer Commission", 0, null, 0f));
		getProductLineSummaries().put("ALP Incentive", new ProductLineSummary("ALP Incentive", 0, null, 0f));
		// Any modification whose name starts with "Porch Bundle Discount" must equal one of these
		// four keys. Otherwise the lookup in addInspectorRevenue returns null.
		getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.05f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.05f), 0, null, 0f));
		getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.10f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.10f), 0, null, 0f));
		getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.15f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.15f), 0, null, 0f));
		getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.20f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.20f), 0, null, 0f));
		// CMS Revenue, Lead Sales and Refunds are later assigned a total with setRevenue rather
		// than added to.
		getProductLineSummaries().put("CMS Revenue", new ProductLineSummary("CMS Revenue", 0, null, 0f));
		getProductLineSummaries().put("CMS Commissions", new ProductLineSummary("CMS Commissions", 0, null, 0f));
		getProductLineSummaries().put("Refunds", new ProductLineSummary("Refunds", 0, null, 0f));
	}

	/**
	 * One addInspectorRevenue call per payment; payments of the same invoice are handled in list
	 * order, and the first call removes the extracted items, so later calls for that invoice no
	 * longer see them.
	 */
	private void generateInspectorRevenues() {
		for(Entry<Long, List<Transaction>> entry: getApprovedTransactionsByInvoiceId().entrySet()) {
			long invoiceId = entry.getKey();
			Invoice invoice = getInvoices().get(invoiceId);
			for(Transaction transaction: entry.getValue()) {
				addInspectorRevenue(invoice, transaction);
			}
		}
	}
	
	/**
	 * Returns 0 when the invoice total is zero, which also avoids dividing by it; 1 for a positive
	 * payment; otherwise the payment's fraction of the total, e.g. -50 against 200 gives -0.25.
	 * initializeTransactions loads only amounts above zero, so for loaded payments the result is 1
	 * unless the total is zero.
	 */
	private float getPercentTransactionAdjustment(float invoiceTotal, float transactionAmount) {
		float percentTransactionAdjustment = 0f;
		if(invoiceTotal == 0f)
			percentTransactionAdjustment = 0;
		else if(transactionAmount > 0)
			percentTransactionAdjustment = 1f;
		else
			percentTransactionAdjustment = transactionAmount/invoiceTotal;
		return percentTransactionAdjustment;
	}
	
	/**
	 * Splits one payment's share of its invoice into the summary lines and writes its detail rows.
	 * Items counted once per invoice are extracted and removed from the invoice before the
	 * remaining modifications and entries are totalled by sign and scaled, so nothing lands in two
	 * lines.
	 */
	private void addInspectorRevenue(Invoice invoice, Transaction transaction) {
		// Credit, lead payouts plus product-sale commissions, and the invoice total are read
		// before anything is removed from the invoice below.
		float creditUsed = invoice.getAmountCredited();
		float leadPayouts = InvoiceUtility.getLongMapTotal(invoice.getLeadPayOuts()) + InvoiceUtility.getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
		float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
		float negativeModifications = 0f;
		float negativeInvoiceEntries = 0f;
		float positiveModifications = 0f;
		float positiveInvoiceEntries = 0f;
		float percentTransactionAdjustment = getPercentTransactionAdjustment(invoiceTotal, transaction.getAmount());
		// What this payment takes out of the invoice's collections below is counted once, at the
		// full share. The rest of a positive payment's share is split by amount among the
		// invoice's payments in the range.
		float removedAdjustment = percentTransactionAdjustment / transaction.getExchangeRate();
		// Sums every loaded payment of this invoice, this one included; loaded amounts are
		// positive, so the sum is too. Example: payments of 60 and 40 give 100, shares of 0.6 and
		// 0.4, and at a rate of 1 percentAdjustment values of 0.6 and 0.4.
		float paidInRange = 0f;
		for(Transaction paid: getApprovedTransactionsByInvoiceId().get(invoice.getId()))
			paidInRange += paid.getAmount();
		// A non-positive payment keeps its whole share instead of being split.
		float paymentShare = transaction.getAmount() > 0 ? transaction.getAmount() / paidInRange : 1f;
		percentTransactionAdjustment *= paymentShare;
		// share of the invoice covered by this transaction, converted by its exchange rate
		float percentAdjustment = percentTransactionAdjustment / transaction.getExchangeRate();
		// Invoices without call center stats add nothing here.
		float callCenterTotal = invoice.getCallcenterStats() != null ? invoice.getCallcenterStats().getTotal()*percentAdjustment : 0;
		// Example: inspection prices totalling 200 split over the 60 and 40 payments add 120 and
		// 80 to Per Inspection Fee.
		float perInspectionFeeRevenue = InvoiceUtility.getLongMapTotal(invoice.getInspectionPropertyPrices()) * percentAdjustment;
		// extractInvoiceEntries removes what it matches from the invoice's own entry list, so a
		// second payment of the same invoice extracts 0 here and the matched entries never reach
		// the entry totals below. Warranty commissions match on class, ALP incentives on three
		// description prefixes.
		float warrantyDealerCommission = extractInvoiceEntries("com.rws.data.policy.Policy", null, invoice.getInvoiceEntries()) * removedAdjustment;
		float alpIncentive = (extractInvoiceEntries(null, "Internet Sales - ", invoice.getInvoiceEntries()) 
					+ extractInvoiceEntries(null, "DirecTV Sales - ", invoice.getInvoiceEntries())
					+ extractInvoiceEntries(null, "Cable Sales - ", invoice.getInvoiceEntries())
					) * removedAdjustment;
		// CMS commissions are matched on the class name of the entry.
		float cmsCommissions = extractInvoiceEntries("ContractorInvoice", null, invoice.getInvoiceEntries()) * removedAdjustment;
		// Loops over a copy because the body removes keys from the invoice's map; removing from a
		// HashMap while iterating its own entry set would throw ConcurrentModificationException.
		Map<String, Float> tempModificationsMap = new HashMap<String, Float>(invoice.getModifications());
		for(Entry<String, Float> entry: tempModificationsMap.entrySet()) {
			float revenue = entry.getValue()*removedAdjustment;
			// Tests run in order, so a key matching several goes to the first one; "ISC" is
			// matched case-sensitively, the full phrase in any case.
			if(entry.getKey().contains("ISC") || entry.getKey().toUpperCase().contains("INSPECTION SUPER CONFERENCE")) {
				getProductLineSummaries().get("ISC Tickets/Booths").setRevenue(getProductLineSummaries().get("ISC Tickets/Booths").getRevenue() + revenue);
				// Removing from the invoice, not from the copy, is what keeps the item out of
				// later payments, the modification totals and the detail rows.
				invoice.getModifications().remove(entry.getKey());
			} else if(entry.getKey().equals("Dealer Referall Commission")) {
				getProductLineSummaries().get("Dealer Referall Commission").setRevenue(getProductLineSummaries().get("Dealer Referall Commission").getRevenue() + revenue);
				invoice.getModifications().remove(entry.getKey());
			} else if(entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount"))) {
				getProductLineSummaries().get(entry.getKey()).setRevenue(getProductLineSummaries().get(entry.getKey()).getRevenue() + revenue);
				invoice.getModifications().remove(entry.getKey());
			}
		}
		
		
		// Modifications named after a separate service move into that service's line and leave the
		// invoice.
		for(String separateServices: SeparateInvoiceUtility.SEPARATE_SERVICES) {
			if(invoice.getModifications().containsKey(separateServices)) {
				float revenue = invoice.getModifications().get(separateServices)*removedAdjustment;
				getProductLineSummaries().get(separateServices).setRevenue(getProductLineSummaries().get(separateServices).getRevenue() + revenue);
				invoice.getModifications().remove(separateServices);
			}
		}
		
		// Runs before the totals and the detail rows, so entries it drops (class BreezeCRM) appear
		// in neither; the modifications call leaves the map as it is.
		removeOutOfScopeModifications(invoice.getModifications());
		removeOutOfScopeInvoiceEntries(invoice.getInvoiceEntries());
		
		// What remains is split by sign and scaled by this payment's share; zero-valued items fall
		// into neither bucket.
		negativeModifications = getModificationsTotal(invoice.getModifications(), false) * percentAdjustment;
		negativeInvoiceEntries = getInvoiceEntriesTotal(invoice.getInvoiceEntries(), false)*percentAdjustment;
		positiveModifications = getModificationsTotal(invoice.getModifications(), true) * percentAdjustment;
		positiveInvoiceEntries = getInvoiceEntriesTotal(invoice.getInvoiceEntries(), true)*percentAdjustment;
		
		// Each line is updated by reading its current revenue and writing back the sum.
		getProductLineSummaries().get("Per Inspection Fee").setRevenue(getProductLineSummaries().get("Per Inspection Fee").getRevenue() + perInspectionFeeRevenue);
		getProductLineSummaries().get("Call Center").setRevenue(getProductLineSummaries().get("Call Center").getRevenue() + callCenterTotal);
		getProductLineSummaries().get("(+) Modifications").setRevenue(getProductLineSummaries().get("(+) Modifications").getRevenue() + positiveModifications);
		getProductLineSummaries().get("(-) Modifications").setRevenue(getProductLineSummaries().get("(-) Modifications").getRevenue() + negativeModifications);
		getProductLineSummaries().get("(+) Invoice Entries").setRevenue(getProductLineSummaries().get("(+) Invoice Entries").getRevenue() + positiveInvoiceEntries);
		getProductLineSummaries().get("(-) Invoice Entries").setRevenue(getProductLineSummaries().get("(-) Invoice Entries").getRevenue() + negativeInvoiceEntries);
		// Credits and lead payouts are subtracted unscaled by percentAdjustment, split among the
		// invoice's payments like its share, so once an invoice.
		getProductLineSummaries().get("Invoice Credits").setRevenue(getProductLineSummaries().get("Invoice Credits").getRevenue() - creditUsed * paymentShare);
		getProductLineSummaries().get("Lead Payouts").setRevenue(getProductLineSummaries().get("Lead Payouts").getRevenue() - leadPayouts * paymentShare);
		getProductLineSummaries().get("Warranty Dealer Commission").setRevenue(getProductLineSummaries().get("Warranty Dealer Commission").getRevenue() + warrantyDealerCommission);
		getProductLineSummaries().get("ALP Incentive").setRevenue(getProductLineSummaries().get("ALP Incentive").getRevenue() + alpIncentive);
		getProductLineSummaries().get("CMS Commissions").setRevenue(getProductLineSummaries().get("CMS Commissions").getRevenue() + cmsCommissions);

		// Each product price map is added into its product's line for this payment; see the
		// addInspectorRevenue overload below.
		addInspectorRevenue(percentAdjustment, invoice.getRecallChekPropertyPrices(), "recallchek", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getWarrantyPropertyPrices(), "limitedWarranty", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getTermitePropertyPrices(), "termiteProtection", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getSewerGuardPropertyPrices(), "sewerGuard", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getRadonPropertyPrices(), "radonProtection", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getMoldSafePropertyPrices(), "moldSafe", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty", transaction.getId());
		addInspectorRevenue(percentAdjustment, invoice.getBuyBackGuarantees(), "buyBackGuarantee", transaction.getId());
		// The detail rows list only what the steps above left on the invoice.
		addModifications(percentAdjustment, invoice.getId(), invoice.getInvoiceDate(), transaction.getId(), transaction.getTransactionDate(), invoice.getModifications());
		addInvoiceEntries(percentAdjustment, invoice.getId(), invoice.getInvoiceDate(), transaction.getId(), transaction.getTransactionDate(), invoice.getInvoiceEntries());

	}
	
	/**
	 * Sums the cost of entries whose class equals clazz or whose description starts with
	 * description, removing each from the list it was given. A null clazz or description turns
	 * that test off, an entry matching both counts once, and i steps back after a removal so the
	 * element shifted into place is checked. Example: costs [class X 10, "Cable Sales - 1" 5,
	 * other 7] with (null, "Cable Sales - ") return 5 and leave the 10 and 7.
	 */
	public static float extractInvoiceEntries(String clazz, String description, List<InvoiceEntry> invoiceEntries) {
		float total = 0f;
		
		for(int i = 0; i < invoiceEntries.size(); i++) {
			InvoiceEntry invoiceEntry = invoiceEntries.get(i);
			if(clazz != null && clazz.equals(invoiceEntry.getClazz())) {
				total += invoiceEntry.getCost();
				invoiceEntries.remove(i);
				i--;
			} else if(description != null && invoiceEntry.getDescription() != null && invoiceEntry.getDescription().startsWith(description)) {
				total += invoiceEntry.getCost();
				invoiceEntries.remove(i);
				i--;
			}
		}
		return total;
	}
	
	/**
	 * One row per remaining entry: invoice id and date, transaction id and date, description,
	 * class, full cost and cost times percentAdjustment, both to two decimals.
	 */
	private void addInvoiceEntries(float percentAdjustment, long invoiceId, Date invoiceDate, long transactionId,
			Date transactionDate, List<InvoiceEntry> invoiceEntries) {
		for(InvoiceEntry invoiceEntry: invoiceEntries) {
			List<String> invoiceEntrySummary = new ArrayList<String>();

			invoiceEntrySummary.add(Long.toString(invoiceId));
			invoiceEntrySummary.add(FormatUtility.getDateString(invoiceDate));
			invoiceEntrySummary.add(Long.toString(transactionId));
			invoiceEntrySummary.add(FormatUtility.getDateString(transactionDate));
			invoiceEntrySummary.add(invoiceEntry.getDescription());
			invoiceEntrySummary.add(invoiceEntry.getClazz());
			invoiceEntrySummary.add(FormatUtility.formatPrice(invoiceEntry.getCost(), 2));
			invoiceEntrySummary.add(FormatUtility.formatPrice(invoiceEntry.getCost()*percentAdjustment, 2));
			getInvoiceEntries().add(invoiceEntrySummary);
		}		
	}

	/**
	 * One row per remaining modification: invoice id and date, transaction id and date, name, full
	 * amount and amount times percentAdjustment.
	 */
	private void addModifications(float percentAdjustment, long invoiceId, Date invoiceDate, long transactionId, Date transactionDate, Map<String, Float> modifications) {
		for(Map.Entry<String, Float> modification: modifications.entrySet()) {
			List<String> modificationSummary = new ArrayList<String>();

			modificationSummary.add(Long.toString(invoiceId));
			modificationSummary.add(FormatUtility.getDateString(invoiceDate));
			modificationSummary.add(Long.toString(transactionId));
			modificationSummary.add(FormatUtility.getDateString(transactionDate));
			modificationSummary.add(modification.getKey());
			modificationSummary.add(FormatUtility.formatPrice(modification.getValue(), 2));
			modificationSummary.add(FormatUtility.formatPrice(modification.getValue()*percentAdjustment, 2));
			getModifications().add(modificationSummary);
		}
	}

	/**
	 * Makes no change to the map; addInspectorRevenue calls it before the modification totals and
	 * detail rows are taken.
	 */
	public static void removeOutOfScopeModifications(Map<String, Float> modifications) {
	}

	
	/**
	 * Removes entries of class BreezeCRM from the list in place, stepping the index back after
	 * each removal so no entry is skipped; a null class does not match.
	 */
	public static void removeOutOfScopeInvoiceEntries(List<InvoiceEntry> invoiceEntries) {
		for(int i = 0; i < invoiceEntries.size(); i++) {
			InvoiceEntry invoiceEntry = invoiceEntries.get(i);
			if("BreezeCRM".equals(invoiceEntry.getClazz())) {
				invoiceEntries.remove(i);
				i--;
			}
		}
	}
	
	
	/**
	 * positiveOnly null sums every entry, true only costs above zero, false only costs below zero;
	 * zero-cost entries count only when it is null.
	 */
	public static float getInvoiceEntriesTotal(List<InvoiceEntry> invoiceEntries, Boolean positiveOnly) {
		float total = 0f;
		for(InvoiceEntry invoiceEntry: invoiceEntries) {
			if(positiveOnly == null)
				total += invoiceEntry.getCost();
			else if(positiveOnly && invoiceEntry.getCost() > 0)
				total+= invoiceEntry.getCost();
			else if(!positiveOnly && invoiceEntry.getCost() < 0)
				total += invoiceEntry.getCost();
		}
		return total;
	}
	
	/**
	 * Same three modes over a modification map: null sums all values, true the positive ones,
	 * false the negative ones.
	 */
	public static float getModificationsTotal(Map<String, Float> modifications, Boolean positiveOnly) {
		float total = 0f;
		for(Map.Entry<String, Float> entry: modifications.entrySet()) {
			if(positiveOnly == null)
				total += entry.getValue();
			else if(positiveOnly && entry.getValue() > 0)
				total += entry.getValue();
			else if(!positiveOnly && entry.getValue() < 0)
				total += entry.getValue();
		}
		return total;
	}
	
	
	/**
	 * Adds each product price, scaled by the payment's share, to the summary of the ProductLine
	 * stored for that product and this payment. Without a stored line, a positive revenue gets a
	 * default line for the service id; zero or negative revenue without a line is dropped.
	 */
	@SuppressWarnings("deprecation")
	private void addInspectorRevenue(float percentAdjustment, Map<Long, Float> productsMap, String productServiceId, long transactionId) {		
		for(Entry<Long, Float> entry: productsMap.entrySet()) {
			long productId = entry.getKey();
			float revenue = percentAdjustment * entry.getValue();
			
			// Null when the product has no stored lines or none for this transaction, e.g. a
			// priced product whose row had no valid service id.
			ProductLine productLine = getProductLinesByIdAndTransactionId().containsKey(productId) ? getProductLinesByIdAndTransactionId().get(productId).get(transactionId) : null;
			if(productLine == null && revenue > 0) {
				Object[] product = getDefaultProductDurationAndModifier(productServiceId, getProductLineSummaries());
				// The default line is built from the service id and the two values returned by
				// getDefaultProductDurationAndModifier.
				productLine = new ProductLine(0, productServiceId, (Integer)product[0], (String)product[1], null, null, false, revenue, 0, 0);
			}
			
			if(productLine != null) {
				// Prints a trace for revenues above 20 or below zero.
				if(revenue > 20 || revenue < 0) 
					System.out.println("Adding Inspector Revenue " + productLine.getKey() + " " + revenue + " " + productLine.getInvoiceId() + " " + productLine.getTransactionId());
				// A key missing from productLineSummaries is first added with zero revenue.
				if(!getProductLineSummaries().containsKey(productLine.getKey()))
					getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0f));
				getProductLineSummaries().get(productLine.getKey()).setRevenue(getProductLineSummaries().get(productLine.getKey()).getRevenue() + revenue);
			}
		}
	}

	/**
	 * Takes the duration from a ClaimableProduct, else 0; for an NXTStructuralWarranty the
	 * modifier and duration are copied from summaries whose product is "nxtStructuralWarranty",
	 * and when several match the last one in iteration order wins. Returns {Integer duration,
	 * String modifier}, which the caller casts back.
	 */
	public static Object[] getDefaultProductDurationAndModifier(String productServiceId, Map<String, ProductLineSummary> productLineSummaries) {
		Product product = Product.getProductFromServiceId(productServiceId);
		int duration = 0;
		if(product instanceof ClaimableProduct)
			duration = ((ClaimableProduct)product).getDuration();
		if(product instanceof NXTStructuralWarranty) {
			for(Entry<String, ProductLineSummary> entry: productLineSummaries.entrySet()) {
				if(entry.getValue().getProduct().equals("nxtStructuralWarranty")) {
					product.setModifier(entry.getValue().getModifier());
					duration = entry.getValue().getDuration();
				}
			}
		}
		return new Object[] {duration, product.getModifier() };
	}

	/**
	 * Fills the header fields of invoices already in the map from the bills table. Ids the query
	 * returns that the map lacks have their payments removed from approvedTransactionsByInvoiceId,
	 * so every later step skips them. The query is skipped when there are no ids, since the IN
	 * list would be empty.
	 */
	public static void initializeInvoiceInfo(Map<Long, Invoice> invoices, List<Long> invoiceIds, Map<Long, List<Transaction>> approvedTransactionsByInvoiceId) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select id, invoicedate, startdate, enddate, cast(amountbilled as float), cast(amountCredited as float), dateclosed, invoicestate, companyid " +
				"from bills " +
				"where id in (" + StringUtils.join(invoiceIds, ", ") + ")";
		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		
		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			Date invoiceDate = (Date)result[1];
			Date startDate = (Date)result[2];
			Date endDate = (Date)result[3];
			double amountBilled = (Double)result[4];
			double amountCredited = (Double)result[5];
			Date dateClosed = (Date)result[6];
			// A null state column stays null; otherwise the integer is turned into an InvoiceState
			// through EnumUtility.
			Invoice.InvoiceState invoiceState = result[7] != null ? EnumUtility.getEnum(Invoice.InvoiceState.values(), (Integer)result[7]) : null;
			long companyId = ((BigInteger)result[8]).longValue();
			if(!invoices.containsKey(invoiceId)) {
				approvedTransactionsByInvoiceId.remove(invoiceId);
			} else {
				System.out.println("Initializing Invoice " + invoiceId + " " + amountCredited);
				invoices.get(invoiceId).setId(invoiceId);
				invoices.get(invoiceId).setInvoiceDate(invoiceDate);
				invoices.get(invoiceId).setStartDate(startDate);
				invoices.get(invoiceId).setEndDate(endDate);
				// Amounts read as double are stored as float through BigDecimal.
				invoices.get(invoiceId).setAmountBilled(new BigDecimal(amountBilled).floatValue());
				invoices.get(invoiceId).setAmountCredited(new BigDecimal(amountCredited).floatValue());
				invoices.get(invoiceId).setDateClosed(dateClosed);
				invoices.get(invoiceId).setInvoiceState(invoiceState);
				invoices.get(invoiceId).setCompanyId(companyId);
			}
		}
		
		pi.close();
	}

	
	private void initalizeCallCenterStats() {
		initalizeCallCenterStats(getInvoices(), getInvoiceIds());
	}
	
	/**
	 * The inner join returns only invoices with call center stats, and the left join to orders
	 * gives one row per order, or one row with a null cost when there are none. Every row writes
	 * the same stats fields again and appends its order if the cost is not null, creating the
	 * Invoice and stats object on first sight.
	 */
	public static void initalizeCallCenterStats(Map<Long, Invoice> invoices, List<Long> invoiceIds) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select i.id as invoiceid, c.id, " +
				"cast(c.monthlyfee as float), " +
				"cast(c.inspectionfee as float), " +
				"cast(c.phonetreeremovalfee as float), " +
				"cast(c.monthlyoutboundservicefee as float), " +
				"cast(co.cost as float), " +
				"c.inspectionsincluded, " +
				"c.minimuminspections " +
				"from bills i " +
				"inner join callcenterstats c on i.callcenterstatus_id=c.id " +
				"left join callcenterorder co on co.callcenterstats_id=c.id " +
				"where i.id in (" + StringUtils.join(invoiceIds, ", ") + ")";

		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();

		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			long callCenterStatsId = ((BigInteger)result[1]).longValue();
			double monthlyFee = (Double)result[2];
			double inspectionFee = (Double)result[3];
			double phoneTreeRemovalFee = (Double)result[4];
			double monthlyOutboundServiceFee = (Double)result[5];
			Double orderCost = (Double)result[6];
			int inspectionsIncluded = (Integer)result[7];
			int minimumInspections = (Integer)result[8];

			if(!invoices.containsKey(invoiceId))
				invoices.put(invoiceId, new Invoice());
			
			if(invoices.get(invoiceId).getCallcenterStats() == null)
				invoices.get(invoiceId).setCallcenterStats(new CallCenterStats());
			invoices.get(invoiceId).getCallcenterStats().setId(callCenterStatsId);
			invoices.get(invoiceId).getCallcenterStats().setInspectionsIncluded(inspectionsIncluded);
			invoices.get(invoiceId).getCallcenterStats().setMinimumInspections(minimumInspections);
			invoices.get(invoiceId).getCallcenterStats().setMonthlyFee(new BigDecimal(monthlyFee).floatValue());
			invoices.get(invoiceId).getCallcenterStats().setInspectionFee(new BigDecimal(inspectionFee).floatValue());
			invoices.get(invoiceId).getCallcenterStats().setPhoneTreeRemovalFee(new BigDecimal(phoneTreeRemovalFee).floatValue());
			invoices.get(invoiceId).getCallcenterStats().setMonthlyOutboundServiceFee(new BigDecimal(monthlyOutboundServiceFee).floatValue());
			
			if(orderCost != null) {
				CallCenterOrder order = new CallCenterOrder();
				order.setCost(new BigDecimal(orderCost).floatValue());
				invoices.get(invoiceId).getCallcenterStats().getOrders().add(order);
			}
		}
		
		pi.close();
	}

	private void initializeInvoiceEntries() {
		initializeInvoiceEntries(getInvoices(), getInvoiceIds());
	}
	
	/**
	 * Each row becomes an InvoiceEntry appended to its invoice's list, creating the Invoice when
	 * needed; these are the entries the revenue pass later extracts, filters and totals.
	 */
	public static void initializeInvoiceEntries(Map<Long, Invoice> invoices, List<Long> invoiceIds) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select bie.bills_id, ie.id, ie.clazz, ie.clazzid, cast(ie.cost as float), ie.description " +
				"from invoiceentry ie " +
				"inner join bills_invoiceentry bie on bie.invoiceentries_id=ie.id " +
				"where bie.bills_id in (" + StringUtils.join(invoiceIds, ", ") + ")";
		System.out.println("Init InvoiceEntries Query: " + query);
		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		
		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			long invoiceEntryId = ((BigInteger)result[1]).longValue();
			String clazz = (String)result[2];
			long clazzId = ((BigInteger)result[3]).longValue();
			double cost = (Double)result[4];
			String description = (String)result[5];
			
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			invoiceEntry.setClazz(clazz);
			invoiceEntry.setClazzId(clazzId);
			invoiceEntry.setCost(new BigDecimal(cost).floatValue());
			invoiceEntry.setDescription(description);
			invoiceEntry.setId(invoiceEntryId);
			if(!invoices.containsKey(invoiceId))
				invoices.put(invoiceId, new Invoice());
			invoices.get(invoiceId).getInvoiceEntries().add(invoiceEntry);
		}
		
		pi.close();
	}

	
	private void initializeModifications() {
		initializeModifications(getInvoices(), getInvoiceIds());
	}
	
	/**
	 * Modifications are keyed by name, so a repeated name on the same invoice keeps the last row's
	 * value. PriorityLab order and sample-fee rows are skipped before any Invoice is created for
	 * them.
	 */
	public static void initializeModifications(Map<Long, Invoice> invoices, List<Long> invoiceIds) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select bills_id, cast(element as float), mapkey " +
				"from bills_modifications " +
				"where bills_id in (" + StringUtils.join(invoiceIds, ", ") + ")";
		System.out.println("Initialize Modifications Query: " + query);
		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		
		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			double cost = (Double)result[1];
			String description = (String)result[2];
			if(!description.startsWith("PriorityLab Order # ") && !description.equals("PriorityLab Sample Analysis Fees")) {
				if(!invoices.containsKey(invoiceId))
					invoices.put(invoiceId, new Invoice());
				invoices.get(invoiceId).getModifications().put(description, new BigDecimal(cost).floatValue());
			}
		}

		pi.close();
	}
	
	/**
	 * Each table gets its own PersistenceInterface, closed in finally even when its query fails.
	 */
	private void initializeProductLines() {
		for(String table: policyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
		
		for(String table: nonPolicyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
	}
	
	/**
	 * Stores each commission string under its map key on the invoice; addInspectorRevenue totals
	 * them through InvoiceUtility.getProductSalesCommissionTotal and subtracts them with the lead
	 * payouts.
	 */
	public static void initializeProductSalesCommissions(Map<Long, Invoice> invoices, List<Long> invoiceIds) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select bills_id, element, mapkey " +
				"from bills_productsalecommissions " +
				"where bills_id in (" + StringUtils.join(invoiceIds, ", ") + ")";
		System.out.println("Initialize Product Sales Commissions Query: " + query);
		List<Object[]> results = invoiceIds.size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		
		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			String element = (String)result[1];
			long mapkey = ((BigInteger)result[2]).longValue();
			if(!invoices.containsKey(invoiceId))
				invoices.put(invoiceId, new Invoice());
			invoices.get(invoiceId).getProductSaleCommissions().put(mapkey, element);
		}

		pi.close();
	}

	/**
	 * One row per priced product on each invoice; the left joins leave service id, duration,
	 * modifier and inspection date null when no product or property matches. A product on an
	 * invoice paid twice gets two ProductLines, one per transaction id, stored only when the
	 * service id is valid, while the price is stored on the invoice in every case.
	 */
	private void initializePolicyProductLine(PersistenceInterface pi, String table) {
		String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate " +
								"from bills i " +
								"inner join " + table + " ipl on ipl.bills_id=i.id " +
								"left join products prod on prod.id=ipl.mapkey " +
								" left join newproperties p on p.id=prod.property " +
								"where i.id in (" + StringUtils.join(getInvoiceIds(), ", ") + ")";
		System.out.println("Init ProductLine Query: " + query);
		List<Object[]> results = getInvoiceIds().size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		for(Object[] result: results) {
			long invoiceId = ((BigInteger)result[0]).longValue();
			long productId = ((BigInteger)result[1]).longValue();
			double cost = (Double)result[2];
			String serviceId = (String)result[3];
			Integer duration = (Integer)result[4];
			String modifier = (String)result[5];
			Date inspectionDate = (Date)result[6];
			
			// Every id in invoiceIds was added by initializeTransactions together with its payment
			// list, so this list exists.
			List<Transaction> transactions = getApprovedTransactionsByInvoiceId().get(invoiceId);
			for(Transaction transaction: transactions) {
				ProductLine productLine = new ProductLine();
				productLine.setDatePaid(transaction.getTransactionDate());
				// A missing duration becomes 0.
				productLine.setDuration(duration != null ? duration : 0);
				productLine.setId(productId);
				productLine.setInspectionDate(inspectionDate);
				productLine.setInvoiceId(invoiceId);
				productLine.setModifier(modifier);
				productLine.setProduct(serviceId);
				productLine.setTransactionId(transaction.getId());
				if(ValidationUtility.isValidString(serviceId))
				{
					if(!getProductLinesByIdAndTransactionId().containsKey(productId))
						getProductLinesByIdAndTransactionId().put(productId, new HashMap<>());
					getProductLinesByIdAndTransactionId().get(productId).put(transaction.getId(), productLine);
				}
			}

			if(!getInvoices().containsKey(invoiceId))
				getInvoices().put(invoiceId, new Invoice());
			populateInvoiceProductMap(getInvoices().get(invoiceId), table, productId, new BigDecimal(cost).floatValue());
		}
	}
	
	/**
	 * Chooses the Invoice map by table name; consumer and regular recallchek prices share one map,
	 * so a product id present in both keeps the value stored last, and unknown names are ignored.
	 */
	public static void populateInvoiceProductMap(Invoice invoice, String table, long productId, float cost) {
		if(table.equals("bills_moldsafepropertyprices")) 
			invoice.getMoldSafePropertyPrices().put(productId, cost);
		else if(table.equals("bills_roofprotectionplanpropertyprices"))
			invoice.getRoofProtectionPlanPropertyPrices().put(productId, cost);
		else if(table.equals("bills_nxtstructuralwarranties"))
			invoice.getNxtStructuralWarranties().put(productId, cost);
		else if(table.equals("bills_sewerguardpropertyprices"))
			invoice.getSewerGuardPropertyPrices().put(productId, cost);
		else if(table.equals("bills_termitepropertyprices"))
			invoice.getTermitePropertyPrices().put(productId, cost);
		else if(table.equals("bills_warrantypropertyprices"))
			invoice.getWarrantyPropertyPrices().put(productId, cost);
		else if(table.equals("bills_radonpropertyprices"))
			invoice.getRadonPropertyPrices().put(productId, cost);
		else if(table.equals("bills_buybackguarantees"))
			invoice.getBuyBackGuarantees().put(productId, cost);
		else if(table.equals("bills_recallchekpropertyprices"))
			invoice.getRecallChekPropertyPrices().put(productId, cost);
		else if(table.equals("bills_consumerrecallchekpropertyprices"))
			invoice.getRecallChekPropertyPrices().put(productId, cost);
		else if(table.equals("bills_inspectionpropertyprices"))
			invoice.getInspectionPropertyPrices().put(productId, cost);
		else if(table.equals("bills_printorderprices"))
			invoice.getPrintOrderPrices().put(productId, cost);
		else if(table.equals("bills_leadpayouts"))
			invoice.getLeadPayOuts().put(productId, cost);
	}


	/**
	 * Loads approved payments above zero dated in the range whose refund, if any, is dated after
	 * the end date; a payment refunded on or before the end is left out. Each payment is appended
	 * to its invoice's list, and new invoice ids are appended to invoiceIds.
	 */
	private void initializeTransactions() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select t.id as transactionid, bt.bills_id as invoiceid, cast(t.amount as float), t.transactiondate, cast(t.exchangerate as float), t.paymenttype " +
									"from transaction t " +
									"inner join bills_transaction bt on bt.transactions_id=t.id " +
									"left join transaction rt on rt.id=t.refundtransaction_id " +
									"where t.status='Approved' " +
									"and t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " +
									"and t.amount > 0 " +
									"and (rt.id is null or rt.transactiondate > '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "')";

		System.out.println("Init Transactions Query: " + query);
		List<Object[]> transactionResults = pi.getSession().createSQLQuery(query).list();
		
		for(Object[] result: transactionResults) {
			long transactionId = ((BigInteger)result[0]).longValue();
			long invoiceId = ((BigInteger)result[1]).longValue();
			double amount = (Double)result[2];
			Date transactionDate = (Date)result[3];
			double exchangeRate = (Double)result[4];
			String paymentType = (String)result[5];
			
			Transaction transaction = new Transaction();
			// A zero rate becomes 1, so the later divisions by the exchange rate leave the amount
			// unchanged instead of producing infinity.
			exchangeRate = exchangeRate == 0 ? 1 : exchangeRate;
			
			transaction.setId(transactionId);
			transaction.setAmount(new BigDecimal(amount).floatValue());
			transaction.setTransactionDate(transactionDate);
			transaction.setExchangeRate(new BigDecimal(exchangeRate).floatValue());
			transaction.setPaymentType(paymentType);
			
			if(!getApprovedTransactionsByInvoiceId().containsKey(invoiceId))
				getApprovedTransactionsByInvoiceId().put(invoiceId, new ArrayList<Transaction>());
			getApprovedTransactionsByInvoiceId().get(invoiceId).add(transaction);
			getTransactionIdsToInvoiceId().put(transactionId, invoiceId);
			if(!getInvoiceIds().contains(invoiceId))
				getInvoiceIds().add(invoiceId);
		}

		pi.close();
	}

	/**
	 * Two queries with the same filters: the first sums the amounts for CMS Revenue, the second
	 * gives one transaction row per payment labelled "CMS", with amounts not converted by exchange
	 * rate. SUM yields null when nothing matches, which becomes 0.
	 */
	private void setCMSRevenue() {
		PersistenceInterface pi = new PersistenceInterface("recalls");

		String query = "select cast(sum(amount) as float) " +
				"from transaction t " +
				"inner join contractorinvoice_transaction cit on cit.transactions_id=t.id " +
				"where t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " +
				"and status in ('Approved', 'Refund')";
		System.out.println("Init CMS Invoice Transactions Query: " + query);
		List<Object> totals = pi.getSession().createSQLQuery(query).list();
		
		query = "select t.id as transactionid, t.transactiondate, cast(t.amount as float), t.paymenttype, ci.id as invoiceid, ci.invoicedate, ci.startdate, ci.enddate " +
				"from transaction t " +
				"inner join contractorinvoice_transaction cit on cit.transactions_id=t.id " +
				"inner join contractorinvoice ci on ci.id=cit.contractorinvoice_id " +
				"where t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " +
				"and status in ('Approved', 'Refund')";

		double total = totals.size() > 0 && totals.get(0) != null ? (Double)totals.get(0) : 0;
		List<Object[]> transactionResults = null;
		List<Long> invoicesAdded = new ArrayList<Long>();
		
		transactionResults = pi.getSession().createSQLQuery(query).list();
		for(Object[] transactionResult: transactionResults) {
			long transactionId = ((BigInteger)transactionResult[0]).longValue();
			Date transactionDate = (Date)transactionResult[1];
			Double amount = (Double)transactionResult[2];
			String paymentType = (String)transactionResult[3];
			long invoiceId = ((BigInteger)transactionResult[4]).longValue();
			Date invoiceDate = (Date)transactionResult[5];
			Date startDate = (Date)transactionResult[6];
			Date endDate = (Date)transactionResult[7];
			
			List<String> transactionRow = new ArrayList<>();
			transactionRow.add(Long.toString(transactionId));
			transactionRow.add(FormatUtility.getDateTimeSQLString(transactionDate));
			transactionRow.add(Long.toString(invoiceId));
			transactionRow.add(FormatUtility.getDateString(invoiceDate));
			transactionRow.add(FormatUtility.getDateString(startDate));
			transactionRow.add(FormatUtility.getDateString(endDate));
			transactionRow.add(paymentType);
			transactionRow.add(FormatUtility.formatPrice(amount, 2));
			transactionRow.add("CMS");
			getTransactionRows().add(transactionRow);
			
			// Each contractor invoice gets one invoice row per call, with the total and billed
			// columns blank.
			if(!invoicesAdded.contains(invoiceId)) {
				List<String> invoiceRow = new ArrayList<String>();
				invoiceRow.add(Long.toString(invoiceId));
				invoiceRow.add(FormatUtility.getDateString(invoiceDate));
				invoiceRow.add(FormatUtility.getDateString(startDate));
				invoiceRow.add(FormatUtility.getDateString(endDate));
				invoiceRow.add("");
				invoiceRow.add("");
				getInvoiceRows().add(invoiceRow);
				invoicesAdded.add(invoiceId);
			}
		}
		pi.close();
		// Assigned rather than added, replacing the zero set by initializeProductLineSummaries.
		getProductLineSummaries().get("CMS Revenue").setRevenue(new BigDecimal(total).floatValue());
	}
	
	/**
	 * Loads refunds dated in the range whose paid transaction lies outside it. The conditions on
	 * the paid transaction sit in WHERE, so a refund with no linked payment has a null date, fails
	 * both comparisons and is excluded. With initializeTransactions, a payment and its refund both
	 * in range appear in neither step.
	 */
	private void setRefunds() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String query = "select rt.id as transactionid, rt.transactiondate, cast(rt.amount as float), rt.paymenttype, b.id as invoiceid, b.startdate, b.enddate " +
				"from transaction rt " +
				"left join transaction t on rt.id=t.refundtransaction_id " +
				"inner join bills_transaction bt on bt.transactions_id=rt.id " +
				"inner join bills b on b.id=bt.bills_id " +
				"where rt.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " + 
				"and rt.status in ('Refund') " +
				"and (t.transactiondate < '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' " +
				"or t.transactiondate > '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "')";
		System.out.println("Init Refund Transactions Query: " + query);
		List<Object[]> transactionResults = pi.getSession().createSQLQuery(query).list();
		float refunds = 0f;
		List<Long> invoicesAdded = new ArrayList<Long>();

		for(Object[] transactionResult: transactionResults) {
			long transactionId = ((BigInteger)transactionResult[0]).longValue();
			Date transactionDate = (Date)transactionResult[1];
			Double amount = (Double)transactionResult[2];
			String paymentType = (String)transactionResult[3];
			long invoiceId = ((BigInteger)transactionResult[4]).longValue();
			Date startDate = (Date)transactionResult[5];
			Date endDate = (Date)transactionResult[6];
			
			// The query reads no invoice date, so it is taken as one millisecond after the period
			// end, and the row shows the date that instant falls on.
			Date invoiceDate = new DateTime(endDate).plusMillis(1).toDate();
			

			List<String> transactionRow = new ArrayList<>();
			transactionRow.add(Long.toString(transactionId));
			transactionRow.add(FormatUtility.getDateTimeSQLString(transactionDate));
			transactionRow.add(Long.toString(invoiceId));
			transactionRow.add(FormatUtility.getDateString(invoiceDate));
			transactionRow.add(FormatUtility.getDateString(startDate));
			transactionRow.add(FormatUtility.getDateString(endDate));
			transactionRow.add(paymentType);
			transactionRow.add(FormatUtility.formatPrice(amount, 2));
			transactionRow.add("Inspector");
			getTransactionRows().add(transactionRow);
			// Amounts are summed as stored, and the total replaces the Refunds revenue after the
			// loop.
			refunds += amount;
			
			
			// Duplicate invoices are filtered only within this call, so an invoice can also get a
			// row from initializeInvoiceRows.
			if(!invoicesAdded.contains(invoiceId)) {
				List<String> invoiceRow = new ArrayList<String>();
				invoiceRow.add(Long.toString(invoiceId));
				invoiceRow.add(FormatUtility.getDateString(invoiceDate));
				invoiceRow.add(FormatUtility.getDateString(startDate));
				invoiceRow.add(FormatUtility.getDateString(endDate));
				invoiceRow.add("");
				invoiceRow.add("");
				getInvoiceRows().add(invoiceRow);
				invoicesAdded.add(invoiceId);
			}


		}
		pi.close();
		
		getProductLineSummaries().get("Refunds").setRevenue(new BigDecimal(refunds).floatValue());
	}

	
	/**
	 * Same two-query pattern as setCMSRevenue over lead recipient invoices: the sum becomes Lead
	 * Sales, and each payment gets a row labelled "Lead Recipient".
	 */
	private void setLeadSales() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		String query = "select cast(sum(amount) as float) " +
				"from transaction t " +
				"inner join leadrecipientinvoice_transaction lrit on lrit.transactions_id=t.id " +
				"where t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " +
				"and status in ('Approved', 'Refund')";
		System.out.println("Init Lead Recipient Invoice Transactions Query: " + query);
		List<Object> totals = pi.getSession().createSQLQuery(query).list();
		double total = totals.size() > 0 && totals.get(0) != null ? (Double)totals.get(0) : 0;
		

		List<Object[]> transactionResults = null;
		List<Long> invoicesAdded = new ArrayList<Long>();

		query = "select t.id as transactionid, t.transactiondate, cast(t.amount as float), t.paymenttype, lri.id as invoiceid, lri.startdate, lri.enddate " +
				"from transaction t " +
				"inner join leadrecipientinvoice_transaction lit on lit.transactions_id=t.id " +
				"inner join leadrecipientinvoice lri on lri.id=lit.leadrecipientinvoice_id " +
				"where t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " +
				"and status in ('Approved', 'Refund')";
		transactionResults = pi.getSession().createSQLQuery(query).list();
		for(Object[] transactionResult: transactionResults) {
			long transactionId = ((BigInteger)transactionResult[0]).longValue();
			Date transactionDate = (Date)transactionResult[1];
			Double amount = (Double)transactionResult[2];
			String paymentType = (String)transactionResult[3];
			long invoiceId = ((BigInteger)transactionResult[4]).longValue();
			Date startDate = (Date)transactionResult[5];
			Date endDate = (Date)transactionResult[6];
			
			// No invoice date is read here either, so it is derived from the end date the same way
			// as in setRefunds.
			Date invoiceDate = new DateTime(endDate).plusMillis(1).toDate();


			List<String> transactionRow = new ArrayList<>();
			transactionRow.add(Long.toString(transactionId));
			transactionRow.add(FormatUtility.getDateTimeSQLString(transactionDate));
			transactionRow.add(Long.toString(invoiceId));
			transactionRow.add(FormatUtility.getDateString(invoiceDate));
			transactionRow.add(FormatUtility.getDateString(startDate));
			transactionRow.add(FormatUtility.getDateString(endDate));
			transactionRow.add(paymentType);
			transactionRow.add(FormatUtility.formatPrice(amount, 2));
			transactionRow.add("Lead Recipient");
			getTransactionRows().add(transactionRow);
			
			if(!invoicesAdded.contains(invoiceId)) {
				List<String> invoiceRow = new ArrayList<String>();
				invoiceRow.add(Long.toString(invoiceId));
				invoiceRow.add(FormatUtility.getDateString(invoiceDate));
				invoiceRow.add(FormatUtility.getDateString(startDate));
				invoiceRow.add(FormatUtility.getDateString(endDate));
				invoiceRow.add("");
				invoiceRow.add("");
				getInvoiceRows().add(invoiceRow);
				invoicesAdded.add(invoiceId);
			}
		}
		pi.close();
		getProductLineSummaries().get("Lead Sales").setRevenue(new BigDecimal(total).floatValue());
	}
	
	/**
	 * The SQL query gives one row per recurring-billing payment in the range, labelled "Extended
	 * Service" with blank invoice columns. The criteria search groups the same kind of payments by
	 * extended service name and sums their amounts, returning name and Float total per row.
	 */
	private void setExtendedServicesRevenue() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		List<SearchCriteria> constraints = new ArrayList<>();
		List<Object[]> extendedServicePlans = null;
		

		String query = "select t.id as transactionid, t.transactiondate, cast(t.amount as float), t.paymenttype " + 
				"from transaction t " + 
				"inner join recurringbillingprofile_transaction rbpt on rbpt.transactions_id=t.id " +
				"where t.transactiondate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(getEndDate()) + "' " + 
				"and status in ('Approved', 'Refund')";
		List<Object[]> transactionResults = pi.getSession().createSQLQuery(query).list();

		constraints.add(new SearchCriteria("extendedService", "extendedService", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recurringBillingProfile", "recurringBillingProfile", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recurringBillingProfile.transactions", "transaction", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("transaction.transactionDate", getStartDate(), getEndDate(), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("transaction.status", Arrays.asList("Approved", "Refund"), SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("extendedService.name", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("transaction.amount", "id", SearchCriteria.searchTypes.SUM));
		extendedServicePlans = pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints);
		
		// Both result lists are fetched before the session is closed, so the loops below need no
		// open session.
		pi.close();

		
		for(Object[] result: extendedServicePlans) {
			// Each service becomes a 30-day summary holding its summed amount, stored under a key
			// built from the summary's product label.
			ProductLineSummary productLineSummary = new ProductLineSummary((String)result[0] + " (Policy Extension Month to Month)", 30, null, (Float)result[1]);
			getProductLineSummaries().put(productLineSummary.getProduct() + " (Policy Extension Month to Month)", productLineSummary);
		}

		for(Object[] transactionResult: transactionResults) {
			long transactionId = ((BigInteger)transactionResult[0]).longValue();
			Date transactionDate = (Date)transactionResult[1];
			Double amount = (Double)transactionResult[2];
			String paymentType = (String)transactionResult[3];

			List<String> transactionRow = new ArrayList<>();
			transactionRow.add(Long.toString(transactionId));
			transactionRow.add(FormatUtility.getDateTimeSQLString(transactionDate));
			transactionRow.add("");
			transactionRow.add("");
			transactionRow.add("");
			transactionRow.add("");
			transactionRow.add(paymentType);
			transactionRow.add(FormatUtility.formatPrice(amount, 2));
			transactionRow.add("Extended Service");
			getTransactionRows().add(transactionRow);
		}
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Map<Long, List<Transaction>> getApprovedTransactionsByInvoiceId() {
		return approvedTransactionsByInvoiceId;
	}

	public void setApprovedTransactionsByInvoiceId(Map<Long, List<Transaction>> approvedTransactionsByInvoiceId) {
		this.approvedTransactionsByInvoiceId = approvedTransactionsByInvoiceId;
	}

	public Map<Long, Long> getTransactionIdsToInvoiceId() {
		return transactionIdsToInvoiceId;
	}

	public void setTransactionIdsToInvoiceId(Map<Long, Long> transactionIdsToInvoiceId) {
		this.transactionIdsToInvoiceId = transactionIdsToInvoiceId;
	}

	public Map<Long, Invoice> getInvoices() {
		return invoices;
	}

	public void setInvoices(Map<Long, Invoice> invoices) {
		this.invoices = invoices;
	}

	public List<Long> getInvoiceIds() {
		return invoiceIds;
	}

	public void setInvoiceIds(List<Long> invoiceIds) {
		this.invoiceIds = invoiceIds;
	}

	public Map<Long, Map<Long, ProductLine>> getProductLinesByIdAndTransactionId() {
		return productLinesByIdAndTransactionId;
	}

	public void setProductLinesByIdAndTransactionId(Map<Long, Map<Long, ProductLine>> productLinesByIdAndTransactionId) {
		this.productLinesByIdAndTransactionId = productLinesByIdAndTransactionId;
	}

	public Map<String, ProductLineSummary> getProductLineSummaries() {
		return productLineSummaries;
	}

	public void setProductLineSummaries(Map<String, ProductLineSummary> productLineSummaries) {
		this.productLineSummaries = productLineSummaries;
	}


	/**
	 * The row lists are created on first access, so callers always receive a list, empty if
	 * nothing was added.
	 */
	public List<List<String>> getModifications() {
		if(modifications == null)
			modifications = new ArrayList<List<String>>();
		return modifications;
	}

	public void setModifications(List<List<String>> modifications) {
		this.modifications = modifications;
	}

	public List<List<String>> getInvoiceEntries() {
		if(invoiceEntries == null)
			invoiceEntries = new ArrayList<List<String>>();
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<List<String>> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	public List<List<String>> getTransactionRows() {
		if(transactionRows == null)
			transactionRows = new ArrayList<>();
		return transactionRows;
	}

	public void setTransactionRows(List<List<String>> transactionRows) {
		this.transactionRows = transactionRows;
	}

	public List<List<String>> getInvoiceRows() {
		if(invoiceRows == null)
			invoiceRows = new ArrayList<>();
		return invoiceRows;
	}

	public void setInvoiceRows(List<List<String>> invoiceRows) {
		this.invoiceRows = invoiceRows;
	}
}
