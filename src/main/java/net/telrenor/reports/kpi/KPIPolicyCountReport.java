/*
 * Counts the policy and service product entries on invoices whose start date falls in the report
 * range, giving one total per product key across all companies. runReport loads the invoice ids,
 * builds product lines from every services table, completes the invoices through GAAPPaidReport
 * helpers, seeds zero-count summaries and then adds 1 for each product entry. The results stay in
 * productLineSummaries, which callers read through its getter after runReport returns. Unlike the
 * per-company report, product lines here keep the queried duration and modifier.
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
import net.telrenor.reports.gaap.GAAPPaidReport;
import net.telrenor.reports.gaap.ProductLine;
import net.telrenor.reports.gaap.ProductLineSummary;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;

public class KPIPolicyCountReport {
	private Date startDate;
	private Date endDate;
	private Map<Long, Invoice> invoices;
	private List<Long> invoiceIds;
	private Map<Long, ProductLine> productLinesById;
	private List<List<String>> invoiceRows;
	private Map<String, ProductLineSummary> productLineSummaries;
	private boolean positiveInvoices;

	public KPIPolicyCountReport(Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.setInvoices(new HashMap<Long, Invoice>());
		this.setInvoiceIds(new ArrayList<Long>());
		this.setProductLinesById(new HashMap<Long, ProductLine>());
		// Insertion-ordered, so summaries keep the order in which their keys were first added.
		this.setProductLineSummaries(new LinkedHashMap<String, ProductLineSummary>());
	}

	
	/**
	 * Every step reads fields written by the one before it, so the order must not change. Nothing
	 * is returned; read getProductLineSummaries afterwards.
	 */
	public void runReport(){
		this.initializeInvoices();
		this.initializeProductLines();
		GAAPPaidReport.initializeProductSalesCommissions(this.getInvoices(), this.getInvoiceIds());
		GAAPPaidReport.initializeInvoiceInfo(this.getInvoices(), this.getInvoiceIds(), new HashMap<>());
		
		this.initializeProductLineSummaries();
		this.generateInspectorCounts();
		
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
		// BETWEEN includes both date ends. addScalar makes the ids come back as Longs.
		String query = "select id from bills where startdate between '" + FormatUtility.getDateTimeSQLString(this.getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(this.getEndDate()) + "'";
		@SuppressWarnings("unchecked")
		List<Long> invoiceIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();
		this.setInvoiceIds(invoiceIds);
	}

	private void initializeProductLines() {
		for (String table : GAAPPaidReport.policyServicesTables) {
			// Each table uses its own PersistenceInterface, which the finally block closes even if
			// the query fails.
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				this.initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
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
		// Returns early when no invoices fall in the range, since the IN list below would be
		// empty.
		if (this.getInvoiceIds().isEmpty()) {
			return;
		}
		// Columns come back in this order: invoice id, product id, price cast to float, service
		// id, duration, modifier and inspection date. The left joins keep rows whose product or
		// property is missing.
		String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate from bills i inner join " + table + " ipl on ipl.bills_id=i.id "
				+ "left join products prod on prod.id=ipl.mapkey  " + "left join newproperties p on p.id=prod.property where i.id in (" + StringUtils.join(this.getInvoiceIds(), ", ") + ")";
		// Prints the full query to standard output each time a table is loaded.
		System.out.println("Init ProductLine Query: " + query);
		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			long invoiceId = ((BigInteger) result[0]).longValue();
			long productId = ((BigInteger) result[1]).longValue();
			double cost = (Double) result[2];
			String serviceId = (String) result[3];
			Integer duration = (Integer) result[4];
			String modifier = (String) result[5];
			Date inspectionDate = (Date) result[6];
			ProductLine productLine = new ProductLine();
			// A null duration from the left join becomes 0; the modifier is kept as queried, even
			// when null.
			productLine.setDuration(duration != null ? duration : 0);
			productLine.setId(productId);
			productLine.setInspectionDate(inspectionDate);
			productLine.setInvoiceId(invoiceId);
			productLine.setModifier(modifier);
			productLine.setProduct(serviceId);
			// Only rows with a valid service id become product lines. The rest are still added to
			// the invoice and are counted later under a fallback key.
			if(ValidationUtility.isValidString(serviceId)){
				this.getProductLinesById().put(productId, productLine);
			}
			if (!this.getInvoices().containsKey(invoiceId)) {
				this.getInvoices().put(invoiceId, new Invoice());
			}
			// The double cost is narrowed to a float through BigDecimal and stored in the
			// invoice's price map for this table.
			GAAPPaidReport.populateInvoiceProductMap(this.getInvoices().get(invoiceId), table, productId, new BigDecimal(cost).floatValue());
		}
	}

	private void initializeProductLineSummaries() {
		for (Map.Entry<Long, ProductLine> entry : this.getProductLinesById().entrySet()) {
			ProductLine productLine = entry.getValue();
			// One zero-count summary per distinct key; when several product lines share a key, the
			// first one seen supplies the summary.
			if (!this.getProductLineSummaries().containsKey(productLine.getKey())) {
				this.getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(),productLine.getDuration(),productLine.getModifier(),0f));
			}
			
		}
		// Removes any summary stored under the exact key "inspectionLead". A later count whose
		// product line produces that key would add it back.
		this.getProductLineSummaries().remove("inspectionLead");
	}

	private void generateInspectorCounts() {
		List<Long> toRemove = new ArrayList<Long>();
		// All invoices add to the single shared map; no grouping by company is done here.
		for (Map.Entry<Long, Invoice> entry : this.getInvoices().entrySet()) {
			Invoice invoice = entry.getValue();
			this.addInspectorCount(invoice);
		}
		for (Long id : toRemove) {
			this.getInvoices().remove(id);
		}
	}

	private void addInspectorCount(Invoice invoice) {
		this.addInspectorCount(invoice.getRecallChekPropertyPrices(), "recallchek");
		this.addInspectorCount(invoice.getWarrantyPropertyPrices(), "limitedWarranty");
		this.addInspectorCount(invoice.getTermitePropertyPrices(), "termiteProtection");
		this.addInspectorCount(invoice.getSewerGuardPropertyPrices(), "sewerGuard");
		this.addInspectorCount(invoice.getRadonPropertyPrices(), "radonProtection");
		this.addInspectorCount(invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan");
		this.addInspectorCount(invoice.getMoldSafePropertyPrices(), "moldSafe");
		this.addInspectorCount(invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty");
		this.addInspectorCount(invoice.getBuyBackGuarantees(), "buyBackGuarantee");
	}
	
	/**
	 * Adds 1 per product entry to the summary under the product's key. When a product has no
	 * product line, the default duration and modifier for productServiceId supply the key. A key
	 * missing from the summaries is first added with a zero count.
	 */
	private void addInspectorCount(Map<Long, Float> productsMap, String productServiceId) {
		for (Map.Entry<Long, Float> entry : productsMap.entrySet()) {
			long productId = entry.getKey();
			float revenue = entry.getValue();
			ProductLine productLine = this.getProductLinesById().containsKey(productId) ? this.getProductLinesById().get(productId) : null;
			if (productLine == null) {
				// Element 0 of the returned array is read as the Integer duration and element 1 as
				// the String modifier. The current summaries are passed along with the service id.
				Object[] product = GAAPPaidReport.getDefaultProductDurationAndModifier(productServiceId, this.getProductLineSummaries());
				productLine = new ProductLine(0l, productServiceId, (Integer)product[0], (String)product[1],null, null, false, revenue, 0l,0l);
			}
			if (productLine != null) {
				if (!this.getProductLineSummaries().containsKey(productLine.getKey())) {
					this.getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0f));
				}
				// Example: two entries on one invoice and one on another, all with the same key,
				// leave that key's count at 3.
				this.getProductLineSummaries().get(productLine.getKey()).setCount(this.getProductLineSummaries().get(productLine.getKey()).getCount() + 1);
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
	public Map<String, ProductLineSummary> getProductLineSummaries() {
		// Falls back to an unordered HashMap if the field was set to null.
		if (productLineSummaries == null) {
			productLineSummaries = new HashMap<String, ProductLineSummary>();
		}
		return productLineSummaries;
	}

	/**
	 * @param productLineSummaries
	 *            the productLineSummaries to set
	 */
	public void setProductLineSummaries(Map<String, ProductLineSummary> productLineSummaries) {
		this.productLineSummaries = productLineSummaries;
	}

	/**
	 * @return the positiveInvoices
	 */
	public boolean isPositiveInvoices() {
		return positiveInvoices;
	}

	/**
	 * @param positiveInvoices
	 *            the positiveInvoices to set
	 */
	public void setPositiveInvoices(boolean positiveInvoices) {
		this.positiveInvoices = positiveInvoices;
	}

}
