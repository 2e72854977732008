/*
 * Counts, per company, the policy and service product entries on invoices whose start date falls
 * in the report range, plus valid leads with a phone number submitted in that range, and lays the
 * counts out as one sheet. runReport must run before getSheets: it loads the invoice ids, builds
 * product lines from every services table, hands the invoices to GAAPPaidReport helpers, and then
 * counts entries into a per-company map of product key to summary. The fields invoiceIds,
 * productLinesById, invoices and productLineSummaries are shared state, filled in that order, and
 * each step reads what the one before it wrote. getSheets joins the counts with company details
 * and emits one row per company, with one column per product key.
 */
package net.telrenor.reports.kpi;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.Invoice;
import net.telrenor.reports.gaap.GAAPBilledByCompanyReport;
import net.telrenor.reports.gaap.GAAPPaidReport;
import net.telrenor.reports.gaap.ProductLine;
import net.telrenor.reports.gaap.ProductLineSummary;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class KPIPolicyCountByCompanyReport {
	private static Logger log = Logger.getLogger(KPIPolicyCountByCompanyReport.class);

	private Date startDate;
	private Date endDate;
	private Map<Long, Invoice> invoices;
	private List<Long> invoiceIds;
	private Map<Long, ProductLine> productLinesById;
	private List<List<String>> invoiceRows;
	private Map<Long, Map<String, ProductLineSummary>> productLineSummaries;
	private Map<Long, ProductLineSummary> leadSummariesByInvoice;

	public KPIPolicyCountByCompanyReport(Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.setInvoices(new HashMap<Long, Invoice>());
		this.setInvoiceIds(new ArrayList<Long>());
		this.setProductLinesById(new HashMap<Long, ProductLine>());
		// Keyed by company id; each value maps a product key to its running count, and companies
		// keep the order in which they were first added.
		this.setProductLineSummaries(new LinkedHashMap<Long, Map<String, ProductLineSummary>>());
	}

	
	/**
	 * The steps must stay in this order: product lines need the invoice ids, the GAAPPaidReport
	 * helpers need the populated invoices, and counting needs both. Returns this so a caller can
	 * chain getSheets().
	 */
	public KPIPolicyCountByCompanyReport runReport(){
		this.initializeInvoices();
		this.initializeProductLines();
		GAAPPaidReport.initializeProductSalesCommissions(this.getInvoices(), this.getInvoiceIds());
		// A new empty map is passed as the third argument on every run.
		GAAPPaidReport.initializeInvoiceInfo(this.getInvoices(), this.getInvoiceIds(), new HashMap<>());
		
		this.initializeProductLineSummaries();
		this.generateInspectorCounts();
		// Runs after the invoice counts, so a company with leads but no invoices still gets its
		// own map before its lead count is written.
		this.injectLeadCountsIntoProductLineSummaries();
		
		return this;
	}
	
	
	public Map<String, List<List<String>>> getSheets(){
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		sheets.put("ISG Counts", this.geCountSheet(this.getProductLineSummaries()));
		
		return sheets;
	}
	
	
	private void injectLeadCountsIntoProductLineSummaries() {
		String startDateString = FormatUtility.getDateTimeSQLString(this.getStartDate());
		String endDateString = FormatUtility.getDateTimeSQLString(this.getEndDate());
		// Yields one row per company: the number of leads joined to that company's properties that
		// are valid, have a non-empty phone number and were submitted between the two dates,
		// inclusive.
		String query = "select p.company, count(lead.id) from newproperties p inner join products lead on lead.property=p.id and lead.dtype='Lead' where lead.valid is true and p.phonenumber is not null and p.phonenumber != '' "
				+ "and lead.datesubmitted between '" + startDateString + "' and '" + endDateString  + "' group by 1";
		PersistenceInterface pi = new PersistenceInterface("recalls");
		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			// The native query returns both the company id and the count as BigInteger.
			long companyId = ((BigInteger)result[0]).longValue();
			int leads = ((BigInteger)result[1]).intValue();
			if (!this.getProductLineSummaries().containsKey(companyId)) {
				// The new map is seeded with every known product key at zero, so this company's
				// columns line up with those of the others.
				this.getProductLineSummaries().put(companyId, this.initializeProductLineSummaries());
			}
			
			// The lead count is stored only under the exact key "inspectionLead-0". It replaces
			// the value rather than adding to it, and it is dropped when no product line produced
			// that key.
			ProductLineSummary inspectionLeadField = this.getProductLineSummaries().get(companyId).get("inspectionLead-0");
			if (inspectionLeadField != null) {
				inspectionLeadField.setCount(leads);
			}
		}
		pi.close();
	}


	private List<List<String>> geCountSheet(Map<Long, Map<String, ProductLineSummary>> productLineSummaries) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// The product keys are gathered across all companies, so every row has the same columns as
		// the heading row.
		List<Long> companyIds = GAAPBilledByCompanyReport.getUniqueCompanyIds(productLineSummaries);
		List<Object[]> companyInfos = GAAPBilledByCompanyReport.getCompanyInfos(companyIds);
		List<String> allKeys = GAAPBilledByCompanyReport.generateAllKeys(productLineSummaries);
		List<String> headings = this.getHeadings(allKeys);
		rows.add(headings);
		for (Object[] companyInfo : companyInfos) {
			List<String> row = new ArrayList<String>();
			// Rows follow the order of companyInfos. Element 0 must be a Long, and the company's
			// summaries are looked up by that id.
			long companyId = (Long) companyInfo[0];
			Map<String, ProductLineSummary> companyProductLineSummaries = productLineSummaries.get(companyId);
			row.add(Long.toString(companyId));
			row.add((String) companyInfo[1]);
			row.add((String) companyInfo[2]);
			row.add((String) companyInfo[3]);
			row.add((String) companyInfo[4]);
			row.add((String) companyInfo[5]);
			row.add((String) companyInfo[6]);
			row.add((String) companyInfo[7]);
			row.add(Long.toString((Long) companyInfo[8]));
			row.add((String) companyInfo[9]);
			// Index 11 is written before index 10, so the values fall under "Lead Type" and then
			// "TOP Program", in heading order.
			row.add((String) companyInfo[11]);
			row.add((String) companyInfo[10]);
			// A key this company never saw is written as "0". For example, keys [a, b] and a
			// company holding only a with count 3 give "3", "0".
			for (String productKey : allKeys) {
				if (companyProductLineSummaries.containsKey(productKey)) {
					row.add(Integer.toString((companyProductLineSummaries.get(productKey).getCount())));
				}
				else {
					row.add("0");
				}
			}
			rows.add(row);
		}
		return rows;
	}


	private List<String> getHeadings(List<String> productKeys) {
		List<String> headings = new ArrayList<String>();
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

		headings.addAll(productKeys);
		return headings;
	}

	private void initializeInvoices() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
			this.initializeInspectorInvoiceIds(pi);
		} finally {
			pi.close();
		}
	}

	private void initializeInspectorInvoiceIds(PersistenceInterface pi) {
		// BETWEEN includes both ends. Both dates are formatted as SQL date-time strings.
		String query = "select id from bills where startdate between '" + FormatUtility.getDateTimeSQLString(this.getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(this.getEndDate()) + "'";
		@SuppressWarnings("unchecked")
		List<Long> invoiceIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();
		this.setInvoiceIds(invoiceIds);
	}

	private void initializeProductLines() {
		for (String table : GAAPPaidReport.policyServicesTables) {
			// Each table gets its own PersistenceInterface, and the finally block closes it even
			// when that table's query throws.
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				this.initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
		// Non-policy service tables are loaded the same way and go into the same maps.
		for (String table : GAAPPaidReport.nonPolicyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				this.initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
	}

	private void initializePolicyProductLine(PersistenceInterface pi, String table) {
		List<Long> invoiceIds = this.getInvoiceIds();
		// The query is skipped when there are no invoices, because an empty IN list would not be
		// valid SQL.
		if (invoiceIds != null && invoiceIds.size() > 0) {
			// The left joins keep price rows whose product or property is missing; for those rows
			// the service id, duration, modifier and inspection date come back null.
			String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate from bills i inner join " + table + " ipl on ipl.bills_id=i.id "
					+ "left join products prod on prod.id=ipl.mapkey  " + "left join newproperties p on p.id=prod.property where i.id in (" + StringUtils.join(this.getInvoiceIds(), ", ") + ")";
			log.debug("Executing initializePolicyProductLine for table : " + table);
			@SuppressWarnings("unchecked")
			List<Object[]> results = pi.getSession().createSQLQuery(query).list();
			log.debug("Returned " + results.size() + " results");
			for (Object[] result : results) {
				long invoiceId = ((BigInteger) result[0]).longValue();
				long productId = ((BigInteger) result[1]).longValue();
				double cost = (Double) result[2];
				String serviceId = (String) result[3];
				Integer duration = (Integer) result[4];
				String modifier = (String) result[5];
				Date inspectionDate = (Date) result[6];
				ProductLine productLine = new ProductLine();
				// The queried duration and modifier are not carried over here: every line gets
				// duration 0 and no modifier.
				productLine.setDuration(0);
				productLine.setId(productId);
				productLine.setInspectionDate(inspectionDate);
				productLine.setInvoiceId(invoiceId);
				productLine.setModifier(null);
				productLine.setProduct(serviceId);
				// Only products with a valid service id are registered as product lines. The
				// others still reach the invoice's price map and are counted later under the
				// table's fallback service id.
				if (ValidationUtility.isValidString(serviceId)) {
					this.getProductLinesById().put(productId, productLine);
				}
				if (!this.getInvoices().containsKey(invoiceId)) {
					this.getInvoices().put(invoiceId, new Invoice());
				}
				// The double cost goes through BigDecimal and is narrowed to a float before being
				// stored in the invoice's price map for this table.
				GAAPPaidReport.populateInvoiceProductMap(this.getInvoices().get(invoiceId), table, productId, new BigDecimal(cost).floatValue());
			}
		}
	}

	/**
	 * Returns a new map holding one zero-count summary per distinct key in productLinesById; when
	 * keys repeat, the first line seen supplies the summary. Because it is called once per
	 * company, each company gets its own counters starting from the same set of keys.
	 */
	private Map<String, ProductLineSummary> initializeProductLineSummaries() {
		Map<String, ProductLineSummary> productLineSummaries = new HashMap<String, ProductLineSummary>();
		for (Map.Entry<Long, ProductLine> entry : this.getProductLinesById().entrySet()) {
			ProductLine productLine = entry.getValue();
			if (!productLineSummaries.containsKey(productLine.getKey())) {
				productLineSummaries.put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0f));
			}
		}
		return productLineSummaries;
	}

	private void generateInspectorCounts() {
		List<Long> toRemove = new ArrayList<Long>();
		for (Map.Entry<Long, Invoice> entry : this.getInvoices().entrySet()) {
			Invoice invoice = entry.getValue();
			// Invoices are grouped by company id, and a company's map is created the first time
			// one of its invoices is met.
			if (!this.getProductLineSummaries().containsKey(invoice.getCompanyId())) {
				this.getProductLineSummaries().put(invoice.getCompanyId(), this.initializeProductLineSummaries());
			}
			this.addInspectorCount(this.getProductLineSummaries().get(invoice.getCompanyId()), invoice);
		}
		for (Long id : toRemove) {
			this.getInvoices().remove(id);
		}
	}

	private void addInspectorCount(Map<String, ProductLineSummary> companyProductLineSummary, Invoice invoice) {
		// Each of the nine per-product price maps on the invoice is paired with the service id to
		// use for entries that have no product line.
		this.addInspectorCount(companyProductLineSummary, invoice.getRecallChekPropertyPrices(), "recallchek");
		this.addInspectorCount(companyProductLineSummary, invoice.getWarrantyPropertyPrices(), "limitedWarranty");
		this.addInspectorCount(companyProductLineSummary, invoice.getTermitePropertyPrices(), "termiteProtection");
		this.addInspectorCount(companyProductLineSummary, invoice.getSewerGuardPropertyPrices(), "sewerGuard");
		this.addInspectorCount(companyProductLineSummary, invoice.getRadonPropertyPrices(), "radonProtection");
		this.addInspectorCount(companyProductLineSummary, invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan");
		this.addInspectorCount(companyProductLineSummary, invoice.getMoldSafePropertyPrices(), "moldSafe");
		this.addInspectorCount(companyProductLineSummary, invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty");
		this.addInspectorCount(companyProductLineSummary, invoice.getBuyBackGuarantees(), "buyBackGuarantee");
	}

	/**
	 * Adds 1 per product entry to the summary under the product's key; revenue is not summed.
	 * Products with no product line are counted under a key built from productServiceId. A key
	 * missing from companyProductLineSummary is first added with a zero count.
	 */
	private void addInspectorCount(Map<String, ProductLineSummary> companyProductLineSummary, Map<Long, Float> productsMap, String productServiceId) {
		for (Map.Entry<Long, Float> entry : productsMap.entrySet()) {
			long productId = entry.getKey();
			float revenue = entry.getValue();
			ProductLine productLine = this.getProductLinesById().containsKey(productId) ? this.getProductLinesById().get(productId) : null;
			if (productLine == null) {
				productLine = new ProductLine(0l, productServiceId, 0, null, null, null, false, revenue, 0l, 0l);
			}
			if (productLine != null) {
				if (!companyProductLineSummary.containsKey(productLine.getKey())) {
					companyProductLineSummary.put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0f));
				}
				// Example: three entries that share a key across one company's invoices leave that
				// key's count at 3.
				companyProductLineSummary.get(productLine.getKey()).setCount(companyProductLineSummary.get(productLine.getKey()).getCount() + 1);
			}
		}
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the invoices
	 */
	public Map<Long, Invoice> getInvoices() {
		return invoices;
	}

	/**
	 * @param invoices
	 *            the invoices to set
	 */
	public void setInvoices(Map<Long, Invoice> invoices) {
		this.invoices = invoices;
	}

	/**
	 * @return the invoiceIds
	 */
	public List<Long> getInvoiceIds() {
		return invoiceIds;
	}

	/**
	 * @param invoiceIds
	 *            the invoiceIds to set
	 */
	public void setInvoiceIds(List<Long> invoiceIds) {
		this.invoiceIds = invoiceIds;
	}

	/**
	 * @return the productLinesById
	 */
	public Map<Long, ProductLine> getProductLinesById() {
		return productLinesById;
	}

	/**
	 * @param productLinesById
	 *            the productLinesById to set
	 */
	public void setProductLinesById(Map<Long, ProductLine> productLinesById) {
		this.productLinesById = productLinesById;
	}

	/**
	 * @return the invoiceRows
	 */
	public List<List<String>> getInvoiceRows() {
		// Created lazily, so this getter never returns null.
		if (invoiceRows == null) {
			invoiceRows = new ArrayList<List<String>>();
		}
		return invoiceRows;
	}

	/**
	 * @param invoiceRows
	 *            the invoiceRows to set
	 */
	public void setInvoiceRows(List<List<String>> invoiceRows) {
		this.invoiceRows = invoiceRows;
	}

	/**
	 * @return the productLineSummaries
	 */
	public Map<Long,Map<String, ProductLineSummary>> getProductLineSummaries() {
		// Falls back to an unordered HashMap if the field was set to null.
		if (productLineSummaries == null) {
			productLineSummaries = new HashMap<Long,Map<String, ProductLineSummary>>();
		}
		return productLineSummaries;
	}

	/**
	 * @param productLineSummaries
	 *            the productLineSummaries to set
	 */
	public void setProductLineSummaries(Map<Long,Map<String, ProductLineSummary>> productLineSummaries) {
		this.productLineSummaries = productLineSummaries;
	}

}
