/*
 * Builds a per-company revenue summary of billed invoices whose start date falls inside a date
 * range, then lays it out as spreadsheet rows. runReport must run before getSheets. It loads
 * inspector invoice ids and contractor invoices, then fills Invoice objects with product prices,
 * modifications, entries, call center stats, commissions and info through GAAPPaidReport static
 * helpers. It then folds contractor invoice totals and every inspector invoice into one map from
 * company id to labelled ProductLineSummary records. getSheets reads that shared map, fetches
 * company details, and emits a heading row plus one row per returned company, with one column per
 * summary label seen in any company.
 */
package net.telrenor.reports.gaap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Instances are meant for one run: runReport adds onto summaries that persist between calls, so
 * running it twice on one object adds contractor totals a second time.
 */
public class GAAPBilledByCompanyReport {
	private static Logger log = Logger.getLogger(GAAPBilledByCompanyReport.class);
	private Date startDate;
	private Date endDate;
	/**
	 * Keyed by invoice id; an empty Invoice is created on the first price row seen for a bill, and
	 * the GAAPPaidReport helpers then fill it in place.
	 */
	private Map<Long, Invoice> invoices;
	/**
	 * Left unset by the constructor; the getter creates the map on first use.
	 */
	private Map<Long, ContractorInvoice> contractorInvoices;
	/**
	 * Replaced wholesale by initializeInspectorInvoiceIds and then used as the IN list for every
	 * per-invoice query in runReport.
	 */
	private List<Long> invoiceIds;
	
	/**
	 * Keyed by product id, so when a product appears in several rows the last row read wins;
	 * addInspectorRevenue uses it to turn a priced product into a summary key.
	 */
	private Map<Long, ProductLine> productLinesById;
	
	// company id to product summaries
	private Map<Long, Map<String, ProductLineSummary>> productLineSummaries;
	
	public GAAPBilledByCompanyReport(Date startDate, Date endDate) {
		setStartDate(startDate);
		setEndDate(endDate);
		
		setInvoices(new HashMap<Long, Invoice>());
		setInvoiceIds(new ArrayList<Long>());
		setProductLinesById(new HashMap<Long, ProductLine>());
		setProductLineSummaries(new LinkedHashMap<Long, Map<String, ProductLineSummary>>());
	}
	
	/**
	 * The order is required: invoice ids must exist before the product line, modification, entry
	 * and call center queries that filter on them. All invoice data must be filled before
	 * generateInspectorRevenues reads it. Returns this so getSheets can be chained.
	 */
	public GAAPBilledByCompanyReport runReport() {
		initializeInvoices();
		
		initializeProductLines();
		initializeModifications();
		initializeInvoiceEntries();
		initalizeCallCenterStats();
		// These commissions later reach Lead Payouts through getProductSaleCommissions in
		// addInspectorPayable.
		GAAPPaidReport.initializeProductSalesCommissions(getInvoices(), getInvoiceIds());
		GAAPPaidReport.initializeInvoiceInfo(getInvoices(), getInvoiceIds(), new HashMap<>());
		
		// Contractor totals are folded in first and inspector invoices second; both add into the
		// same per-company maps, so a company with both kinds of invoice ends up with one map.
		setCMSRevenue();
		generateInspectorRevenues();
		
		return this;
	}
	
	/**
	 * One session serves both loads and is closed in finally even when a load throws.
	 */
	private void initializeInvoices() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		try {
			initializeInspectorInvoiceIds(pi);
			initializeContractorInvoices(pi);
		}
		finally {
			pi.close();
		}
	}
	
	/**
	 * Selects contractor invoices whose startDate lies in the range, with aliases joining the
	 * referral and its contractor. Every lazy collection and association used later is initialized
	 * here, because the session closes right after this method and setCMSRevenue reads the entries
	 * and the referral's company afterwards.
	 */
	protected void initializeContractorInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays.asList(
				new SearchCriteria("startDate", getStartDate(), getEndDate(), SearchCriteria.searchTypes.DATE),
				
				new SearchCriteria("contractorReferral", "contractorReferral", SearchCriteria.searchTypes.ALIAS),
				new SearchCriteria("contractorReferral.contractor", "contractor", SearchCriteria.searchTypes.ALIAS));
		
		List<ContractorInvoice> invoices = pi.searchClassByCriteria(ContractorInvoice.class, constraints);
		
		for (ContractorInvoice invoice : invoices) {
			Hibernate.initialize(invoice.getInvoiceEntries());
			Hibernate.initialize(invoice.getCrossNetworkQuoteRequestFeesByCompany());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getContractorReferral());
			Hibernate.initialize(invoice.getContractorReferral().getContractor());
			Hibernate.initialize(invoice.getContractorReferral().getCompany());
			getContractorInvoices().put(invoice.getId(), invoice);
		}
	}
	
	/**
	 * Native SQL picks ids of bills whose startdate lies between the two dates, inclusive at both
	 * ends, and that join to a billablegroups row. The dates are formatted into the statement by
	 * FormatUtility.
	 */
	protected void initializeInspectorInvoiceIds(PersistenceInterface pi) {
		String query = "select i.id from bills i inner join billablegroups c on c.id=i.companyid where startdate between '"
				+ FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '"
				+ FormatUtility.getDateTimeSQLString(getEndDate()) + "'";
		
		// addScalar with Hibernate.LONG makes the list hold Long values, matching List<Long>,
		// rather than the driver's own numeric type.
		List<Long> invoiceIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();
		
		setInvoiceIds(invoiceIds);
	}
	
	/**
	 * Each table gets its own session, opened and closed per table, so a failing table still has
	 * its session closed before the exception propagates. Both table lists go through the same
	 * loader.
	 */
	private void initializeProductLines() {
		for (String table : GAAPPaidReport.policyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			
			try {
				initializePolicyProductLine(pi, table);
			}
			finally {
				pi.close();
			}
		}
		
		for (String table : GAAPPaidReport.nonPolicyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			
			try {
				initializePolicyProductLine(pi, table);
			}
			finally {
				pi.close();
			}
		}
	}
	
	/**
	 * Reads one row per bill and product from a price map table: bill id, product id (mapkey),
	 * price (element cast to float), and, through left joins, the product's serviceid and its
	 * property's inspection date. Rows whose product is missing still come back, with nulls in the
	 * joined columns.
	 */
	private void initializePolicyProductLine(PersistenceInterface pi, String table) {
		final String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate from bills i " +
				"inner join " + table + " ipl on ipl.bills_id=i.id " +
				"left join products prod on prod.id=ipl.mapkey  " +
				"left join newproperties p on p.id=prod.property " +
				"where i.id in (" + StringUtils.join(getInvoiceIds(), ", ") + ")";
		
		System.out.println("Init ProductLine Query: " + query);
		
		// With no invoice ids the IN list would be empty, so the query is not run and no rows are
		// processed.
		List<Object[]> results = (getInvoiceIds().size() > 0) ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
		
		for (Object[] result : results) {
			// The native query returns bigint columns as BigInteger, hence the longValue
			// conversion.
			long invoiceId = ((BigInteger) result[0]).longValue();
			long productId = ((BigInteger) result[1]).longValue();
			// The (double) cast on an Object unboxes a Double; a price column of any other Java
			// type would throw ClassCastException here.
			double cost = ((double) result[2]);
			String serviceId = (String) result[3];
			String modifier = (String) result[5];
			
			Date inspectionDate = (Date) result[6];
			
			// Duration is fixed at 0 and modifier at null for every line, so all lines of one
			// service id carry the same duration and modifier.
			ProductLine productLine = new ProductLine();
			productLine.setDuration(0);
			productLine.setId(productId);
			productLine.setInspectionDate(inspectionDate);
			productLine.setInvoiceId(invoiceId);
			productLine.setModifier(null);
			productLine.setProduct(serviceId);
			
			// Only lines whose serviceId passes isValidString are kept for lookup; the price is
			// recorded on the invoice below either way.
			if (ValidationUtility.isValidString(serviceId)) {
				getProductLinesById().put(productId, productLine);
			}
			
			if (!getInvoices().containsKey(invoiceId)) {
				getInvoices().put(invoiceId, new Invoice());
			}
			
			// The double price is narrowed to float through BigDecimal; the table name tells the
			// helper which of the invoice's price maps receives it.
			GAAPPaidReport.populateInvoiceProductMap(getInvoices().get(invoiceId), table, productId, new BigDecimal(cost).floatValue());
		}
	}
	
	/**
	 * This and the next two wrappers hand the shared invoice map and id list to GAAPPaidReport,
	 * which fills each Invoice in place.
	 */
	private void initializeModifications() {
		GAAPPaidReport.initializeModifications(getInvoices(), getInvoiceIds());
	}
	
	private void initializeInvoiceEntries() {
		GAAPPaidReport.initializeInvoiceEntries(getInvoices(), getInvoiceIds());
	}
	
	private void initalizeCallCenterStats() {
		GAAPPaidReport.initalizeCallCenterStats(getInvoices(), getInvoiceIds());
	}
	
	/**
	 * Generates Product summary for the company
	 */
	private Map<String, ProductLineSummary> initializeProductLineSummaries() {
		// Each call returns a new map, so every company gets its own counters. The map holds one
		// zero-revenue summary per distinct product line key from the whole report, plus fixed
		// labels. As a result, companies share most column keys.
		Map<String, ProductLineSummary> productLineSummaries = new HashMap<String, ProductLineSummary>();
		
		for (Entry<Long, ProductLine> entry : getProductLinesById().entrySet()) {
			ProductLine productLine = entry.getValue();
			
			// When several product lines share a key, only the first one seen defines the summary.
			if (!productLineSummaries.containsKey(productLine.getKey())) {
				productLineSummaries.put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0));
			}
		}
		
		// Seeding every separate service lets addInspectorPayable add to these entries without a
		// null check.
		for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
			productLineSummaries.put(separateServices, new ProductLineSummary(separateServices, 0, null, 0));
		}
		
		// These labels must match the strings read in addInspectorPayable and setCMSRevenue
		// exactly, since those call get(label).setRevenue directly; a renamed label here causes a
		// NullPointerException there. The labels also become column headings.
		productLineSummaries.put("Per Inspection Fee", new ProductLineSummary("Per Inspection Fee", 0, null, 0));		
		productLineSummaries.put("(+) Modifications", new ProductLineSummary("(+) Modifications", 0, null, 0));
		productLineSummaries.put("(+) Invoice Entries", new ProductLineSummary("(+) Invoice Entries", 0, null, 0));
		productLineSummaries.put("Lead Sales", new ProductLineSummary("Lead Sales", 0, null, 0));
		productLineSummaries.put("Lead Payouts", new ProductLineSummary("Lead Payouts", 0, null, 0));
		productLineSummaries.put("Call Center", new ProductLineSummary("Call Center", 0, null, 0));
		productLineSummaries.put("ISC Tickets/Booths", new ProductLineSummary("ISC Tickets/Booths", 0, null, 0));		
		productLineSummaries.put("Invoice Credits", new ProductLineSummary("Invoice Credits", 0, null, 0));		
		productLineSummaries.put("(-) Modifications", new ProductLineSummary("(-) Modifications", 0, null, 0));		
		productLineSummaries.put("(-) Invoice Entries", new ProductLineSummary("(-) Invoice Entries", 0, null, 0));
		productLineSummaries.put("Dealer Referall Commission", new ProductLineSummary("Dealer Referall Commission", 0, null, 0));
		productLineSummaries.put("Warranty Dealer Commission", new ProductLineSummary("Warranty Dealer Commission", 0, null, 0));
		productLineSummaries.put("ALP Incentive", new ProductLineSummary("ALP Incentive", 0, null, 0));
		// The four porch bundle keys seeded here are the only ones the porch branch of
		// addInspectorPayable can update.
		productLineSummaries.put(InvoiceUtility.getPorchBundleModificationKey(0.05f), new ProductLineSummary( InvoiceUtility.getPorchBundleModificationKey(0.05f), 0, null, 0));
		productLineSummaries.put(InvoiceUtility.getPorchBundleModificationKey(0.1f), new ProductLineSummary( InvoiceUtility.getPorchBundleModificationKey(0.1f), 0, null, 0));
		productLineSummaries.put(InvoiceUtility.getPorchBundleModificationKey(0.15f), new ProductLineSummary( InvoiceUtility.getPorchBundleModificationKey(0.15f), 0, null, 0));
		productLineSummaries.put(InvoiceUtility.getPorchBundleModificationKey(0.2f), new ProductLineSummary( InvoiceUtility.getPorchBundleModificationKey(0.2f), 0, null, 0));		
		productLineSummaries.put("SMART Commission", new ProductLineSummary("SMART Commission", 0, null, 0));
		productLineSummaries.put("CMS Revenue", new ProductLineSummary("CMS Revenue", 0, null, 0));
		productLineSummaries.put("CMS Commissions", new ProductLineSummary("CMS Commissions", 0, null, 0));
		productLineSummaries.put("Refunds", new ProductLineSummary("Refunds", 0, null, 0));
		
		return productLineSummaries;
	}
	
	/**
	 * Populates the CMS Revenue field
	 */
	private void setCMSRevenue() {
		// Adds each contractor invoice's entry total to CMS Revenue of the company on its
		// referral, creating that company's summary map the first time it is seen. For example,
		// two contractor invoices for company 7 with totals 100 and 50 leave its CMS Revenue at
		// 150.
		float total = 0;
		List<Long> toRemove = new ArrayList<Long>();
		
		for (Entry<Long, ContractorInvoice> entry : getContractorInvoices().entrySet()) {
			float invoiceTotal = InvoiceUtility.getInvoiceEntryTotal(entry.getValue().getInvoiceEntries());
			long companyId = entry.getValue().getContractorReferral().getCompany().getId();
			
			if (!getProductLineSummaries().containsKey(companyId)) {
				getProductLineSummaries().put(companyId, initializeProductLineSummaries());
			}
			
			float productLineRevenue = getProductLineSummaries().get(companyId).get("CMS Revenue").getRevenue();
			
			// Reading the current value and writing back the sum accumulates across invoices of
			// the same company.
			getProductLineSummaries().get(companyId).get("CMS Revenue").setRevenue(invoiceTotal + productLineRevenue);
		}
		
		for (Long id : toRemove) {
			getContractorInvoices().remove(id);
		}
	}
	
	/**
	 * Generates the product line summaries for the company and stores them
	 */
	private void generateInspectorRevenues() {
		// Each inspector invoice is folded into the map of its company id, creating the map when
		// needed. A company therefore appears only if it has at least one invoice of either kind.
		List<Long> toRemove = new ArrayList<Long>();
		
		for (Entry<Long, Invoice> entry : getInvoices().entrySet()) {			
			Invoice invoice = entry.getValue();
			
			if (!getProductLineSummaries().containsKey(invoice.getCompanyId())) {
				getProductLineSummaries().put(invoice.getCompanyId(), initializeProductLineSummaries());
			}
			
			addInspectorPayable(invoice, getProductLineSummaries().get(invoice.getCompanyId()));
		}
		
		for (Long id : toRemove) {
			getInvoices().remove(id);
		}
	}
	
	/**
	 * Works on copies of the entries and modifications, so removals here leave the Invoice
	 * untouched. Special modifications are routed to their own labels and removed first.
	 * Out-of-scope items are then dropped, and what remains is split into positive and negative
	 * totals. Every figure is added onto the company's running totals.
	 */
	private void addInspectorPayable(Invoice invoice, Map<String, ProductLineSummary> companyProductLineSummaries) {
		List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>(invoice.getInvoiceEntries());
		Map<String, Float> modifications = new HashMap<>(invoice.getModifications());
		
		// Credits and lead payouts are subtracted further down, so a credit of 25 lowers Invoice
		// Credits by 25.
		float creditUsed = invoice.getAmountCredited();
		
		// Lead Payouts combines the lead payout map total with the product sale commission total.
		float leadPayouts = InvoiceUtility.getLongMapTotal(invoice.getLeadPayOuts()) +
				InvoiceUtility.getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
		
		float negativeModifications = 0;
		float negativeInvoiceEntries = 0;
		float positiveModifications = 0;
		float positiveInvoiceEntries = 0;
		
		// An invoice with no call center stats counts as zero.
		float callCenterTotal = (invoice.getCallcenterStats() != null) ? invoice.getCallcenterStats().getTotal() : 0;
		float perInspectionFeeRevenue = InvoiceUtility.getLongMapTotal(invoice.getInspectionPropertyPrices());
		
		// These commission figures are taken from the entry copy before the out-of-scope filter
		// runs.
		float warrantyDealerCommission = GAAPPaidReport.extractInvoiceEntries("com.rws.data.policy.Policy", null, invoiceEntries);
		float alpIncentive = GAAPPaidReport.extractInvoiceEntries(null, "Internet Sales - ", invoiceEntries) + 
				GAAPPaidReport.extractInvoiceEntries(null, "DirecTV Sales - ", invoiceEntries) + 
				GAAPPaidReport.extractInvoiceEntries(null, "Cable Sales - ", invoiceEntries);
		float cmsCommissions = GAAPPaidReport.extractInvoiceEntries("ContractorInvoice", null, invoiceEntries);
		float smartCommissions = GAAPPaidReport.extractInvoiceEntries("SMART", null, invoiceEntries);
		
		Map<String, Float> tempModificationsMap = new HashMap<>(modifications);
		
		for (Entry<String, Float> entry : tempModificationsMap.entrySet()) {			
			float revenue = entry.getValue();
			
			// The "ISC" test is case-sensitive, while the full phrase matches in any case. For
			// example, "ISC Booth" and "inspection super conference" both count, but "isc booth"
			// does not. Branches are tried in order, so a key matching the ISC test never reaches
			// the later branches.
			if (entry.getKey().contains("ISC") || entry.getKey().toUpperCase().contains("INSPECTION SUPER CONFERENCE")) {
				companyProductLineSummaries.get("ISC Tickets/Booths").setRevenue(companyProductLineSummaries.get
						("ISC Tickets/Booths").getRevenue() + revenue);
				
				// The loop walks tempModificationsMap, a copy, so entries can be removed from the
				// local modifications copy during iteration without a
				// ConcurrentModificationException.
				modifications.remove(entry.getKey());
			}
			else if (entry.getKey().equals("Dealer Referall Commission")) {
				// This branch needs an exact key match.
				companyProductLineSummaries.get("Dealer Referall Commission").setRevenue(companyProductLineSummaries.
						get("Dealer Referall Commission").getRevenue() + revenue);
				
				modifications.remove(entry.getKey());
			}
			else if (entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount"))) {
				// The summary is read under the modification's own key with no existence check.
				// Every porch bundle key reaching this branch must therefore be one of the
				// porch bundle keys seeded in initializeProductLineSummaries.
				companyProductLineSummaries.get(entry.getKey()).setRevenue(companyProductLineSummaries.get
						(entry.getKey()).getRevenue() + revenue);
				
				modifications.remove(entry.getKey());
			}
		}
		
		// Separate services are matched by exact key and removed, so their amounts are not counted
		// again in the positive or negative modification totals.
		for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
			if (modifications.containsKey(separateServices)) {
				float revenue = modifications.get(separateServices);
				companyProductLineSummaries.get(separateServices).setRevenue(companyProductLineSummaries.get(separateServices).getRevenue() + revenue);
				modifications.remove(separateServices);
			}
		}
		
		// Filtering runs after routing, so amounts already routed above are kept even if the
		// filter would have dropped them.
		GAAPPaidReport.removeOutOfScopeModifications(modifications);
		GAAPPaidReport.removeOutOfScopeInvoiceEntries(invoiceEntries);
		
		// The boolean picks the sign: false feeds the (-) labels and true the (+) labels.
		negativeModifications = GAAPPaidReport.getModificationsTotal(modifications, false);
		negativeInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, false);
		positiveModifications = GAAPPaidReport.getModificationsTotal(modifications, true);
		positiveInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, true);
		
		// All adds go onto running totals, because one company map receives every invoice of that
		// company.
		companyProductLineSummaries.get("Per Inspection Fee").setRevenue
				(companyProductLineSummaries.get("Per Inspection Fee").getRevenue() + perInspectionFeeRevenue);
		companyProductLineSummaries.get("Call Center").setRevenue
				(companyProductLineSummaries.get("Call Center").getRevenue() + callCenterTotal);
		companyProductLineSummaries.get("(+) Modifications").setRevenue
				(companyProductLineSummaries.get("(+) Modifications").getRevenue() + positiveModifications);
		companyProductLineSummaries.get("(-) Modifications").setRevenue
				(companyProductLineSummaries.get("(-) Modifications").getRevenue() + negativeModifications);
		companyProductLineSummaries.get("(+) Invoice Entries").setRevenue
				(companyProductLineSummaries.get("(+) Invoice Entries").getRevenue() + positiveInvoiceEntries);
		companyProductLineSummaries.get("(-) Invoice Entries").setRevenue
				(companyProductLineSummaries.get("(-) Invoice Entries").getRevenue() + negativeInvoiceEntries);
		// These two are subtracted, so their columns accumulate as negative numbers.
		companyProductLineSummaries.get("Invoice Credits").setRevenue
				(companyProductLineSummaries.get("Invoice Credits").getRevenue() - creditUsed);
		companyProductLineSummaries.get("Lead Payouts").setRevenue
				(companyProductLineSummaries.get("Lead Payouts").getRevenue() - leadPayouts);
		companyProductLineSummaries.get("Warranty Dealer Commission").setRevenue
				(companyProductLineSummaries.get("Warranty Dealer Commission").getRevenue() + warrantyDealerCommission);			
		companyProductLineSummaries.get("ALP Incentive").setRevenue
				(companyProductLineSummaries.get("ALP Incentive").getRevenue() + alpIncentive);
		companyProductLineSummaries.get("CMS Commissions").setRevenue
				(companyProductLineSummaries.get("CMS Commissions").getRevenue() + cmsCommissions);
		companyProductLineSummaries.get("SMART Commission").setRevenue
				(companyProductLineSummaries.get("SMART Commission").getRevenue() + smartCommissions);
		
		// Each price map is matched against productLinesById; the string is the service id used
		// when a product id is not known.
		addInspectorRevenue(invoice.getRecallChekPropertyPrices(), "recallchek", companyProductLineSummaries);
		addInspectorRevenue(invoice.getWarrantyPropertyPrices(), "limitedWarranty", companyProductLineSummaries);
		addInspectorRevenue(invoice.getTermitePropertyPrices(), "termiteProtection", companyProductLineSummaries);
		addInspectorRevenue(invoice.getSewerGuardPropertyPrices(), "sewerGuard", companyProductLineSummaries);
		addInspectorRevenue(invoice.getRadonPropertyPrices(), "radonProtection", companyProductLineSummaries);
		addInspectorRevenue(invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan", companyProductLineSummaries);
		addInspectorRevenue(invoice.getMoldSafePropertyPrices(), "moldSafe", companyProductLineSummaries);
		addInspectorRevenue(invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty", companyProductLineSummaries);
		addInspectorRevenue(invoice.getBuyBackGuarantees(), "buyBackGuarantee", companyProductLineSummaries);
		
		// Builds detail cells for the remaining modifications and entries of this invoice.
		addModifications(invoice.getId(), invoice.getInvoiceDate(), modifications);
		addInvoiceEntries(invoice.getId(), invoice.getInvoiceDate(), invoiceEntries);
	}
	
	/**
	 * A known product id uses its stored ProductLine. An unknown id with positive revenue gets a
	 * new ProductLine carrying productServiceId and the price. Unknown ids with zero or negative
	 * revenue are skipped. If the line's key has no summary, a message is printed and the revenue
	 * is left out instead of throwing. For example, unknown product 42 priced 30 under
	 * "radonProtection" adds 30 to that key's summary when it exists.
	 */
	private void addInspectorRevenue(Map<Long, Float> productsMap, String productServiceId, Map<String, ProductLineSummary> companyProductLineSummaries) {
		for (Entry<Long, Float> entry : productsMap.entrySet()) {
			long productId = entry.getKey();
			float revenue = entry.getValue();
			ProductLine productLine = (getProductLinesById().containsKey(productId)) ? getProductLinesById().get(productId) : null;
			
			if (productLine == null && revenue > 0) {
				productLine = new ProductLine(0L, productServiceId, 0, null, null, null, false, revenue, 0L, 0L);
			}
			
			if (productLine != null) {
				if (!companyProductLineSummaries.containsKey(productLine.getKey())) {
					System.out.println("Product Line Not Initialized for " + productLine.getKey());
					continue;
				}
				
				companyProductLineSummaries.get(productLine.getKey()).setRevenue
						(companyProductLineSummaries.get(productLine.getKey()).getRevenue() + revenue);
			}
		}
	}
	
	/**
	 * For each non-zero modification, gathers invoice id, date, key and the amount formatted to
	 * two decimals.
	 */
	private void addModifications(long invoiceId, Date invoiceDate, Map<String, Float> modifications) {
		for (Entry<String, Float> modification : modifications.entrySet()) {			
			// skip modifications that are 0
			if (modification.getValue() == 0) {
				continue;
			}
			
			List<String> modificationSummary = new ArrayList<>();
			modificationSummary.add(Long.toString(invoiceId));
			modificationSummary.add(FormatUtility.getDateString(invoiceDate));
			modificationSummary.add(modification.getKey());
			modificationSummary.add(FormatUtility.formatPrice(modification.getValue(), 2));
		}
	}
	
	/**
	 * Gathers invoice id, date, description, class and cost, formatted to two decimals, for each
	 * entry.
	 */
	private void addInvoiceEntries(long invoiceId, Date invoiceDate, List<InvoiceEntry> invoiceEntries) {
		for (InvoiceEntry invoiceEntry : invoiceEntries) {
			List<String> invoiceEntrySummary = new ArrayList<>();
			invoiceEntrySummary.add(Long.toString(invoiceId));
			invoiceEntrySummary.add(FormatUtility.getDateString(invoiceDate));
			invoiceEntrySummary.add(invoiceEntry.getDescription());
			invoiceEntrySummary.add(invoiceEntry.getClazz());
			invoiceEntrySummary.add(FormatUtility.formatPrice(invoiceEntry.getCost(), 2));
		}
	}
	
	/**
	 * 
	 * @return sheetName to rows
	 */
	public Map<String, List<List<String>>> getSheets() {
		// Produces a single sheet. Before runReport the summaries are empty, so the sheet holds
		// only the heading row.
		Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
		
		sheets.put("ISG Billed", getRevenueSheet(getProductLineSummaries()));
		
		return sheets;
	}
	
	/**
	 * 
	 * @return heading row followed by one row per company with its info and product revenues
	 */
	private List<List<String>> getRevenueSheet(Map<Long, Map<String, ProductLineSummary>> productLineSummaries) {
		// Rows follow the order of the company info query results, not the map order. Product
		// columns follow allKeys, and a company lacking a key gets "0" in that column.
		List<List<String>> rows = new ArrayList<List<String>>();
		List<Long> companyIds = getUniqueCompanyIds(productLineSummaries);
		List<Object[]> companyInfos = getCompanyInfos(companyIds);
		List<String> allKeys = generateAllKeys(productLineSummaries);
		// add headings
		List<String> headings = getHeadings(allKeys);
		rows.add(headings);
		
		for (Object[] companyInfo : companyInfos) {
			List<String> row = new ArrayList<String>();
			// Casting the Object to long unboxes a Long taken from the id projection.
			long companyId = (long) companyInfo[0];
			Map<String, ProductLineSummary> companyProductLineSummaries = productLineSummaries.get(companyId);
			
			row.add(Long.toString(companyId)); //Company ID
			row.add((String) companyInfo[1]); //Company Name
			row.add((String) companyInfo[2]); //Contact Name
			row.add((String) companyInfo[3]); //Address
			row.add((String) companyInfo[4]); //City
			row.add((String) companyInfo[5]); //State
			row.add((String) companyInfo[6]); //Zipcode
			row.add((String) companyInfo[7]); //Email
			row.add(Long.toString((long) companyInfo[8])); //Referred By
			row.add((String) companyInfo[9]); //Alarm Leads Program
			// Index 11 holds the lead type written by getCompanyInfos and index 10 holds
			// topProgram, so the cells line up with the Lead Type and TOP Program headings.
			row.add((String) companyInfo[11]); //Lead Type
			row.add((String) companyInfo[10]); //TOP Program
			
			// Index 15 holds the longest limited warranty duration offered when the company has
			// one; otherwise it keeps the trial period's limitedWarrantyDuration projection.
			if (companyInfo[15] != null) {
				row.add(Integer.toString((int) companyInfo[15])); //Warranty Length
			}
			else {
				row.add(null); //Warranty Length 
			}
			
			for (String productKey : allKeys) {
				if (companyProductLineSummaries.containsKey(productKey)) {
					row.add(FormatUtility.formatPrice(companyProductLineSummaries.get(productKey).getRevenue(), 2));
				}
				else {
					row.add("0");
				}
			}
			
			rows.add(row);
		}
		
		return rows;
	}
	
	/**
	 * The 13 fixed headings follow the same order as the cells written in getRevenueSheet,
	 * followed by one column per product key.
	 */
	private List<String> getHeadings(List<String> productKeys) {
		List<String> headings = new ArrayList<>();
		
		headings.add("Company ID");
		headings.add("Company Name");
		headings.add("Contact Name");
		headings.add("Address");
		headings.add("City");
		headings.add("State");
		headings.add("Zipcode");
		headings.add("Email");
		headings.add("Referred By(Company ID)");
		headings.add("Alarm Leads Program");
		headings.add("Lead Type");
		headings.add("TOP Program");
		headings.add("Warranty Length (Days)");
		
		headings.addAll(productKeys);
		
		return headings;
	}
	
	/**
	 * Collects the union of summary labels across all companies, kept distinct by a linear
	 * contains check. They are sorted by String natural order, so labels starting with "(" come
	 * before those starting with digits or letters.
	 */
	public static List<String> generateAllKeys(Map<Long, Map<String, ProductLineSummary>> productLineSummaries) {
		List<String> allKeys = new ArrayList<>();
		
		for (Entry<Long, Map<String, ProductLineSummary>> entry2 : productLineSummaries.entrySet()) {
			for (Entry<String, ProductLineSummary> entry3 : entry2.getValue().entrySet()) {
				if (!allKeys.contains(entry3.getKey())) {
					allKeys.add(entry3.getKey());
				}
			}
		}
		
		Collections.sort(allKeys);
		return allKeys;
	}
	
	/**
	 * Runs a native query for lead type and warranty duration across all companies, then a
	 * criteria search projecting company fields for the given ids, and merges the first into the
	 * second by company id. On any exception it logs the error and returns whatever results holds,
	 * which is null if the failure came before the search.
	 */
	public static List<Object[]> getCompanyInfos(List<Long> companyIds) {
		List<Object[]> results = null;
		PersistenceInterface pi = null;
		
		try {
			List<SearchCriteria> constraints = new ArrayList<>();
			pi = new PersistenceInterface("recalls");
			
			// Lead type and longest limited warranty duration offered per company
			List<Object[]> leadTypes = pi.getSession().createSQLQuery("select c.id, leadType.element, duration_offered from billablegroups c " +
					"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' " +
					"left join (" +
					"select c.id as id, max(duration) as duration_offered from billablegroups c " +
					"inner join newproperties p on p.company = c.id " +
					"inner join products pro on pro.property = p.id and pro.dtype = 'LimitedWarranty' " +
					"group by c.id) q2 on c.id = q2.id").list();
			
			// The projections below fix the array indices read elsewhere: 0 id through 9 program
			// name, 10 and 11 topProgram, and 12 to 15 the four trial period fields.
			constraints.add(new SearchCriteria("id", companyIds, SearchCriteria.searchTypes.IN));
			constraints.add(new SearchCriteria("newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
			constraints.add(new SearchCriteria("trialPeriod", "trialPeriods", SearchCriteria.searchTypes.ALIAS_LEFT));
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("companyName", "companyName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("contactName", "contactname", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("address", "address", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("zipcode", "zipcode", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("referredById", "referredById", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("leadsProgram.programName", "leadsProgram.programName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("topProgram", "topProgram", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("topProgram", "topProgram", SearchCriteria.searchTypes.PROJECTION));
			
			constraints.add(new SearchCriteria("trialPeriods.recallChekStartDate", "trialPeriods.recallChekStartDate", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("trialPeriods.recallChekDuration", "trialPeriods.recallChekDuration", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("trialPeriods.limitedWarrantyStartDate", "trialPeriods.limitedWarrantyStartDate", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("trialPeriods.limitedWarrantyDuration", "trialPeriods.limitedWarrantyDuration", SearchCriteria.searchTypes.PROJECTION));
			
			// An empty id list skips the search, since an IN over nothing has no rows to match.
			results = (companyIds.size() > 0) ? pi.searchClassByCriteria(BillableGroup.class, constraints) : new ArrayList<Object[]>();
			
			for (Object[] result : results) {
				log.debug("Result : " + result);
				long resultCompanyId = (long) result[0];
				// Slots 11 and 12 are cleared; 11 then receives the lead type of the matching
				// company, and 15 is overwritten only when that company has a limited warranty
				// duration.
				result[11] = null;
				result[12] = null;
				
				for (Object[] result1 : leadTypes) {
					// The native query returns the id as BigInteger. Each result scans the whole
					// leadTypes list until it finds its company.
					long result1CompanyId = ((BigInteger) result1[0]).longValue();
					
					if (resultCompanyId == result1CompanyId) {
						result[11] = (String) result1[1];
						
						if (result1[2] != null) {
							result[15] = result1[2];
						}
						
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			log.error(ex, ex);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		return results;
	}
	
	/**
	 * Map keys are already distinct; the list keeps them in the map's iteration order.
	 */
	public static List<Long> getUniqueCompanyIds(Map<Long, Map<String, ProductLineSummary>> productLineSummaries) {
		List<Long> companyIds = new ArrayList<>();
		
		for (Entry<Long, Map<String, ProductLineSummary>> entry2 : productLineSummaries.entrySet()) {
			if (!companyIds.contains(entry2.getKey())) {
				companyIds.add(entry2.getKey());
			}
		}
		
		return companyIds;
	}

	/**
	 * Sends the sheets as a spreadsheet attachment through ReportsGenerator; any failure is
	 * printed and swallowed.
	 */
	private void sendReport(Map<String, List<List<String>>> sheets) {
		try {
			ReportsGenerator.sendReport("report.recipient@mail.example", "isggaapbilledbycompany.xls", "ISG GAAP Billed by Customer Report", sheets);
		}
		catch (Exception e) {
			e.printStackTrace();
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
	
	public Map<Long, ProductLine> getProductLinesById() {
		return productLinesById;
	}

	public void setProductLinesById(Map<Long, ProductLine> productLinesById) {
		this.productLinesById = productLinesById;
	}

	/**
	 * Creates an empty HashMap if the field was set to null, so callers never get null.
	 */
	public Map<Long, Map<String, ProductLineSummary>> getProductLineSummaries() {
		if (productLineSummaries == null) {
			productLineSummaries = new HashMap<>();
		}
		
		return productLineSummaries;
	}
	
	public void setProductLineSummaries(Map<Long, Map<String, ProductLineSummary>> productLineSummaries) {
		this.productLineSummaries = productLineSummaries;
	}

	/**
	 * The constructor leaves this field unset, so the first call creates the map.
	 */
	public Map<Long, ContractorInvoice> getContractorInvoices() {
		if (contractorInvoices == null) {
			contractorInvoices = new HashMap<>();
		}
		
		return contractorInvoices;
	}

	public void setContractorInvoices(Map<Long, ContractorInvoice> contractorInvoices) {
		this.contractorInvoices = contractorInvoices;
	}
	
}
