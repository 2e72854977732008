/*
 * Builds a billed-revenue report for invoices whose start date falls in a date range. It keeps
 * either the invoices whose total is above zero or those at or below zero, depending on the
 * positiveInvoices flag. runReport drives a fixed sequence: it loads inspector invoice ids and the
 * lead recipient, franchise, integration and contractor invoices, fills per-product lines and
 * per-invoice details through shared GAAPPaidReport helpers, then seeds named summary lines at
 * zero revenue. Each later step adds its amounts into those summaries by key and removes invoices
 * of the other sign from its map, so the final invoice rows list only the kept invoices. The
 * results are the productLineSummaries map plus three string tables: modifications, invoice
 * entries and invoice rows.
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

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;

public class GAAPBilledReport {

	// Fields
	private Date startDate;
	private Date endDate;
	/**
	 * Inspector invoices keyed by id. Entries are created in initializePolicyProductLine from
	 * product table rows, so an id in invoiceIds with no product rows gets no entry here from this
	 * class.
	 */
	private Map<Long, Invoice> invoices;
	private Map<Long, LeadRecipientInvoice> leadRecipientInvoices;
	private Map<Long, FranchiseInvoice> franchiseInvoices;
	private Map<Long, ContractorInvoice> contractorInvoices;
	private Map<Long, IntegrationInvoice> integrationInvoices;
	/**
	 * Ids of inspector invoices from the bills table in the date range; every native query in
	 * initializePolicyProductLine is restricted to them.
	 */
	private List<Long> invoiceIds;
	/**
	 * Only product lines whose service id passes ValidationUtility.isValidString are kept, keyed
	 * by product id; addInspectorRevenue looks them up to find the summary key for a product's
	 * revenue.
	 */
	private Map<Long, ProductLine> productLinesById;
	private List<List<String>> modifications;
	private List<List<String>> invoiceEntries;
	private List<List<String>> invoiceRows;
	/**
	 * Summary lines keyed by label or product line key. The constructor uses a LinkedHashMap, so
	 * iteration follows insertion order: product lines first, then the fixed lines, then lines
	 * added later.
	 */
	private Map<String, ProductLineSummary> productLineSummaries;
	/**
	 * True keeps invoices whose total is above zero; false keeps those whose total is zero or
	 * below, so a zero-total invoice can only appear in the non-positive report.
	 */
	private boolean positiveInvoices;

	// Constructors
	public GAAPBilledReport(Date startDate, Date endDate, boolean positiveInvoices) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.setPositiveInvoices(positiveInvoices);
		// The contractor, lead recipient, franchise and integration maps and the three row lists
		// are not created here; their getters create them on first use.
		this.setInvoices(new HashMap<Long, Invoice>());
		this.setInvoiceIds(new ArrayList<Long>());
		this.setProductLinesById(new HashMap<Long, ProductLine>());
		this.setProductLineSummaries(new LinkedHashMap<String, ProductLineSummary>());
	}

	// Methods

	public void runReport() {
		// The steps depend on order. Product lines need the ids loaded first, the GAAPPaidReport
		// helpers work on the invoices those lines created, and summaries must exist before the
		// set and generate steps call get(...).setRevenue, which throws NullPointerException on a
		// missing key.
		this.initializeInvoices();
		this.initializeProductLines();
		this.initializeModifications();
		this.initializeInvoiceEntries();
		this.initalizeCallCenterStats();
		GAAPPaidReport.initializeProductSalesCommissions(this.getInvoices(), this.getInvoiceIds());
		GAAPPaidReport.initializeInvoiceInfo(this.getInvoices(), this.getInvoiceIds(), new HashMap<>());
		this.initializeProductLineSummaries();
		// From here on, each step removes invoices of the other sign from its own map, and
		// initializeInvoiceRows runs last so the rows reflect those removals.
		this.setLeadSales();
		this.setCMSRevenue();
		this.setFranchiseCommissions();
		this.set3rdPartySummary();
		this.setExtendedServicesPayables();
		this.generateInspectorRevenues();
		this.initializeInvoiceRows();
	}

	private void initializeInvoices() {
		// One persistence session serves all five loads and is closed even if a load throws. The
		// Hibernate.initialize calls below load lazy associations while it is still open, so they
		// stay readable after close.
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
			this.initializeInspectorInvoiceIds(pi);
			this.initializeIntegrationInvoices(pi);
			this.initializeFranchiseInvoices(pi);
			this.initializeLeadRecipientInvoices(pi);
			this.initializeContractorInvoices(pi);
		} finally {
			pi.close();
		}
	}

	protected void initializeContractorInvoices(PersistenceInterface pi) {
		// Selects contractor invoices whose startDate falls between the report dates, using the
		// DATE search type.
		List<SearchCriteria> constraints = Arrays
				.asList(new SearchCriteria[] { new SearchCriteria("startDate", this.getStartDate(),
						this.getEndDate(), SearchCriteria.searchTypes.DATE) });
		List<ContractorInvoice> invoices = pi.searchClassByCriteria(ContractorInvoice.class, constraints);
		for (ContractorInvoice invoice : invoices) {
			// Each lazy collection and association read later is loaded here; a contractor invoice
			// with no contractor referral would throw NullPointerException at the getContractor
			// call.
			Hibernate.initialize(invoice.getInvoiceEntries());
			Hibernate.initialize(invoice.getCrossNetworkQuoteRequestFeesByCompany());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getContractorReferral());
			Hibernate.initialize(invoice.getContractorReferral().getContractor());
			Hibernate.initialize(invoice.getContractorReferral().getCompany());
			this.getContractorInvoices().put(invoice.getId(), invoice);
		}
	}

	protected void initializeLeadRecipientInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays
				.asList(new SearchCriteria[] { new SearchCriteria("startDate", this.getStartDate(),
						this.getEndDate(), SearchCriteria.searchTypes.DATE) });
		List<LeadRecipientInvoice> invoices = pi.searchClassByCriteria(LeadRecipientInvoice.class, constraints);
		for (LeadRecipientInvoice invoice : invoices) {
			// Loads the entries, billed and credited leads, sales commissions, modifications and
			// recipient; initializeInvoiceRows reads the recipient id after the session is closed.
			Hibernate.initialize(invoice.getInvoiceEntries());
			Hibernate.initialize(invoice.getLeadsBilled());
			Hibernate.initialize(invoice.getLeadsCredited());
			Hibernate.initialize(invoice.getSalesCommissions());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getLeadRecipient());
			this.getLeadRecipientInvoices().put(invoice.getId(), invoice);
		}
	}

	protected void initializeFranchiseInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays
				.asList(new SearchCriteria[] { new SearchCriteria("startDate", this.getStartDate(), this.getEndDate(),
						SearchCriteria.searchTypes.DATE) });
		List<FranchiseInvoice> invoices = pi.searchClassByCriteria(FranchiseInvoice.class, constraints);
		for (FranchiseInvoice invoice : invoices) {
			// The franchise is loaded because initializeInvoiceRows reads its id after the session
			// is closed.
			Hibernate.initialize(invoice.getProductDescriptions());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getFranchise());
			this.getFranchiseInvoices().put(invoice.getId(), invoice);
		}
	}

	protected void initializeIntegrationInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays
				.asList(new SearchCriteria[] { new SearchCriteria("startDate", this.getStartDate(), this.getEndDate(),
						SearchCriteria.searchTypes.DATE) });
		List<IntegrationInvoice> invoices = pi.searchClassByCriteria(IntegrationInvoice.class, constraints);
		for (IntegrationInvoice invoice : invoices) {
			// PayForServices is loaded because set3rdPartySummary totals it as the services share
			// of each integration invoice.
			Hibernate.initialize(invoice.getCommissionInelegibleProperties());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getPayForServices());
			Hibernate.initialize(invoice.getRecallCheksToBill());
			this.getIntegrationInvoices().put(invoice.getId(), invoice);
		}
	}

	protected void initializeInspectorInvoiceIds(PersistenceInterface pi) {
		// The ids come from a native query over the bills table with the two dates formatted as
		// SQL datetime strings; SQL BETWEEN includes both ends.
		String query = "select id from bills where startdate between '"
				+ FormatUtility.getDateTimeSQLString(this.getStartDate()) + "' and '"
				+ FormatUtility.getDateTimeSQLString(this.getEndDate()) + "'";
		// The result replaces the empty list set by the constructor.
		List<Long> invoiceIds = (List<Long>) pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
				.list();
		this.setInvoiceIds(invoiceIds);
	}

	private void initializeProductLines() {
		// Each product table gets its own session, opened and closed around a single query.
		for (String table : GAAPPaidReport.policyServicesTables) {
			PersistenceInterface pi = new PersistenceInterface("recalls");
			try {
				this.initializePolicyProductLine(pi, table);
			} finally {
				pi.close();
			}
		}
		// Non-policy tables are read by the same method; only the table name passed along differs.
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
		// An empty id list would produce an empty IN () clause, so the query is skipped.
		if (this.getInvoiceIds().isEmpty()) {
			return;
		}
		// Each row is one invoice-product price from the given table. The left joins keep rows
		// whose product or property is missing, leaving service id, duration, modifier and
		// inspection date null.
		String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate from bills i inner join "
				+ table
				+ " ipl on ipl.bills_id=i.id left join products prod on prod.id=ipl.mapkey  left join newproperties p on p.id=prod.property where i.id in ("
				+ StringUtils.join(this.getInvoiceIds(), ", ") + ")";
		System.out.println("Init ProductLine Query: " + query);
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			// Native bigint columns come back as BigInteger and the float cast as Double, hence
			// the casts; a null value in the first three columns would throw NullPointerException.
			long invoiceId = ((BigInteger) result[0]).longValue();
			long productId = ((BigInteger) result[1]).longValue();
			double cost = (Double) result[2];
			String serviceId = (String) result[3];
			Integer duration = (Integer) result[4];
			String modifier = (String) result[5];
			Date inspectionDate = (Date) result[6];
			ProductLine productLine = new ProductLine();
			// A null duration becomes 0.
			productLine.setDuration((duration != null ? duration.intValue() : 0));
			productLine.setId(productId);
			productLine.setInspectionDate(inspectionDate);
			productLine.setInvoiceId(invoiceId);
			productLine.setModifier(modifier);
			productLine.setProduct(serviceId);
			// Products without a valid service id are not tracked as lines, but their price is
			// still added to the invoice below.
			if (ValidationUtility.isValidString(serviceId)) {
				// A product found in more than one table keeps the line from the last table read.
				this.getProductLinesById().put(productId, productLine);
			}
			// Invoices are created here on first sight, so only invoices with at least one row in
			// some product table enter the invoices map at this step.
			if (!this.getInvoices().containsKey(invoiceId)) {
				this.getInvoices().put(invoiceId, new Invoice());
			}
			// The double price is narrowed to float through BigDecimal; for example 19.99 becomes
			// the float nearest 19.99.
			GAAPPaidReport.populateInvoiceProductMap(this.getInvoices().get(invoiceId), table, productId,
					new BigDecimal(cost).floatValue());
		}
	}

	/**
	 * Modifications, invoice entries, call center stats, sales commissions and invoice info are
	 * all filled by GAAPPaidReport helpers over the same invoices map and id list.
	 */
	private void initializeModifications() {
		GAAPPaidReport.initializeModifications(this.getInvoices(), this.getInvoiceIds());
	}

	private void initializeInvoiceEntries() {
		GAAPPaidReport.initializeInvoiceEntries(this.getInvoices(), this.getInvoiceIds());
	}

	private void initalizeCallCenterStats() {
		GAAPPaidReport.initalizeCallCenterStats(this.getInvoices(), this.getInvoiceIds());
	}

	private void initializeProductLineSummaries() {
		// Every tracked product line gets one summary at zero revenue. Lines sharing a key share
		// one summary, and the first line seen decides its product, duration and modifier.
		for (Entry<Long, ProductLine> entry : this.getProductLinesById().entrySet()) {
			ProductLine productLine = entry.getValue();
			if (!this.getProductLineSummaries().containsKey(productLine.getKey())) {
				this.getProductLineSummaries().put(productLine.getKey(),
						new ProductLineSummary(productLine.getProduct(), productLine.getDuration(),
								productLine.getModifier(), 0.0f));
			}
		}
		// The fixed lines below are put unconditionally, so any product line summary with the same
		// key is replaced by a blank one; their insertion order is the order they appear in the
		// summaries.
		for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
			this.getProductLineSummaries().put(separateServices, new ProductLineSummary(separateServices, 0, null, 0.0f));
		}
		this.getProductLineSummaries().put("Per Inspection Fee", new ProductLineSummary("Per Inspection Fee", 0, null, 0.0f));
		this.getProductLineSummaries().put("(+) Modifications", new ProductLineSummary("(+) Modifications", 0, null, 0.0f));
		this.getProductLineSummaries().put("(+) Invoice Entries", new ProductLineSummary("(+) Invoice Entries", 0, null, 0.0f));
		this.getProductLineSummaries().put("Lead Sales", new ProductLineSummary("Lead Sales", 0, null, 0.0f));
		this.getProductLineSummaries().put("Lead Payouts", new ProductLineSummary("Lead Payouts", 0, null, 0.0f));
		this.getProductLineSummaries().put("Call Center", new ProductLineSummary("Call Center", 0, null, 0.0f));
		this.getProductLineSummaries().put("ISC Tickets/Booths", new ProductLineSummary("ISC Tickets/Booths", 0, null, 0.0f));
		this.getProductLineSummaries().put("Invoice Credits", new ProductLineSummary("Invoice Credits", 0, null, 0.0f));
		this.getProductLineSummaries().put("(-) Modifications", new ProductLineSummary("(-) Modifications", 0, null, 0.0f));
		this.getProductLineSummaries().put("(-) Invoice Entries", new ProductLineSummary("(-) Invoice Entries", 0, null, 0.0f));
		this.getProductLineSummaries().put("Dealer Referall Commission", new ProductLineSummary("Dealer Referall Commission", 0, null, 0.0f));
		this.getProductLineSummaries().put("Warranty Dealer Commission", new ProductLineSummary("Warranty Dealer Commission", 0, null, 0.0f));
		this.getProductLineSummaries().put("ALP Incentive", new ProductLineSummary("ALP Incentive", 0, null, 0.0f));
		// Only these four porch bundle keys exist, the 5, 10, 15 and 20 percent that billing
		// offers. A modification whose key starts with the Porch Bundle Discount label must
		// equal one of them, or its summary lookup returns null.
		this.getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.05f),
				new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.05f), 0, null, 0.0f));
		this.getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.10f),
				new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.10f), 0, null, 0.0f));
		this.getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.15f),
				new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.15f), 0, null, 0.0f));
		this.getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.20f),
				new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.20f), 0, null, 0.0f));
		this.getProductLineSummaries().put("SMART Commission", new ProductLineSummary("SMART Commission", 0, null, 0.0f));
		this.getProductLineSummaries().put("CMS Revenue", new ProductLineSummary("CMS Revenue", 0, null, 0.0f));
		this.getProductLineSummaries().put("CMS Commissions", new ProductLineSummary("CMS Commissions", 0, null, 0.0f));
		this.getProductLineSummaries().put("Franchise Commissions", new ProductLineSummary("Franchise Commissions", 0, null, 0.0f));
		this.getProductLineSummaries().put("Integrator Commissions", new ProductLineSummary("Integrator Commissions", 0, null, 0.0f));
		this.getProductLineSummaries().put("BBG Expense(InterNachi)", new ProductLineSummary("BBG Expense(InterNachi)", 0, null, 0.0f));
		this.getProductLineSummaries().put("Refunds", new ProductLineSummary("Refunds", 0, null, 0.0f));
	}

	private void setLeadSales() {
		// Sums the kept lead recipient invoices. With totals 100, -20 and 0, the positive report
		// records 100 and removes the other two, while the non-positive report records -20 and
		// removes the 100.
		float total = 0.0f;
		List<Long> toRemove = new ArrayList<Long>();
		for (Entry<Long, LeadRecipientInvoice> entry : this.getLeadRecipientInvoices().entrySet()) {
			float invoiceTotal = LeadRecipientInvoiceUtility.getInvoiceTotal(entry.getValue());
			if (this.isPositiveInvoices() && invoiceTotal > 0.0f) {
				total += invoiceTotal;
			} else if (!this.isPositiveInvoices() && invoiceTotal <= 0.0f) {
				total += invoiceTotal;
			} else {
				toRemove.add(entry.getKey());
			}
		}
		// Removal happens after the loop because removing from the map while iterating its entry
		// set would throw ConcurrentModificationException.
		for (Long id : toRemove) {
			this.getLeadRecipientInvoices().remove(id);
		}
		// The float total goes through BigDecimal and back to float, which leaves the value
		// unchanged.
		this.getProductLineSummaries().get("Lead Sales").setRevenue(new BigDecimal(total).floatValue());
	}

	private void setCMSRevenue() {
		float total = 0.0f;
		List<Long> toRemove = new ArrayList<Long>();
		for (Entry<Long, ContractorInvoice> entry : this.getContractorInvoices().entrySet()) {
			// Contractor invoices are judged and summed by the total of their invoice entries
			// alone.
			float invoiceTotal = InvoiceUtility.getInvoiceEntryTotal(entry.getValue().getInvoiceEntries());
			if (this.isPositiveInvoices() && invoiceTotal > 0.0f) {
				total += invoiceTotal;
			} else if (!this.isPositiveInvoices() && invoiceTotal <= 0.0f) {
				total += invoiceTotal;
			} else {
				toRemove.add(entry.getKey());
			}
		}
		for (Long id : toRemove) {
			this.getContractorInvoices().remove(id);
		}
		this.getProductLineSummaries().get("CMS Revenue").setRevenue(new BigDecimal(total).floatValue());
	}

	private void setFranchiseCommissions() {
		float total = 0.0f;
		List<Long> toRemove = new ArrayList<Long>();
		for (Entry<Long, FranchiseInvoice> entry : this.getFranchiseInvoices().entrySet()) {
			// Franchise totals use FranchiseInvoiceUtility and land under Franchise Commissions.
			float invoiceTotal = FranchiseInvoiceUtility.getInvoiceTotal(entry.getValue());
			if (this.isPositiveInvoices() && invoiceTotal > 0.0f) {
				total += invoiceTotal;
			} else if (!this.isPositiveInvoices() && invoiceTotal <= 0.0f) {
				total += invoiceTotal;
			} else {
				toRemove.add(entry.getKey());
			}
		}
		for (Long id : toRemove) {
			this.getFranchiseInvoices().remove(id);
		}
		this.getProductLineSummaries().get("Franchise Commissions").setRevenue(new BigDecimal(total).floatValue());
	}

	private void set3rdPartySummary() {
		float commissions = 0.0f;
		float services = 0.0f;
		List<Long> toRemove = new ArrayList<Long>();
		for (Entry<Long, IntegrationInvoice> entry : this.getIntegrationInvoices().entrySet()) {
			float invoiceTotal = InvoiceUtility.getInvoiceTotal(entry.getValue());
			float servicesTotal = InvoiceUtility.getStringMapTotal(entry.getValue().getPayForServices());
			// The commission share is what remains after pay-for-services. An invoice total of 500
			// with 120 in services adds 380 to Integrator Commissions and 120 to BBG
			// Expense(InterNachi).
			float commissionTotal = invoiceTotal - servicesTotal;
			// The sign test uses the whole invoice total, not either share. A total of 100 with
			// 150 in services is kept in the positive report and adds -50 to commissions.
			if (this.isPositiveInvoices() && invoiceTotal > 0.0f) {
				commissions += commissionTotal;
				services += servicesTotal;
			} else if (!this.isPositiveInvoices() && invoiceTotal <= 0.0f) {
				commissions += commissionTotal;
				services += servicesTotal;
			} else {
				toRemove.add(entry.getKey());
			}
		}
		for (Long id : toRemove) {
			this.getIntegrationInvoices().remove(id);
		}
		this.getProductLineSummaries().get("Integrator Commissions").setRevenue(new BigDecimal(commissions).floatValue());
		this.getProductLineSummaries().get("BBG Expense(InterNachi)").setRevenue(new BigDecimal(services).floatValue());
	}

	private void setExtendedServicesPayables() {
		// Only the positive report gets these lines.
		if (!this.isPositiveInvoices()) {
			return;
		}
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// The query has no date condition: it sums recurring billing amounts per extended service
		// over every account and profile not marked Inactive.
		String query = "select es.name, cast(sum(rbp.amount) as float) from extendedserviceaccount esa inner join extendedservice es on es.id=esa.extendedservice_id inner join recurringbillingprofile rbp on rbp.id=esa.recurringbillingprofile_id where esa.status != 'Inactive' and rbp.status != 'Inactive' group by 1;";
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			String extendedService = (String) result[0];
			double amount = (Double) result[1];
			// Each service becomes a new summary with duration 30 and the summed amount as
			// revenue, added after the fixed lines.
			ProductLineSummary productLineSummary = new ProductLineSummary(extendedService + " (Policy Extension Month to Month)",
					30, null, new BigDecimal(amount).floatValue());
			this.getProductLineSummaries().put(productLineSummary.getProduct() + " (Policy Extension Month to Month)",
					productLineSummary);
		}
		pi.close();
	}

	private void generateInspectorRevenues() {
		List<Long> toRemove = new ArrayList<Long>();
		// Each inspector invoice in the map is tested by its full invoice total. Kept ones add
		// their amounts to the summaries and detail tables; the rest are removed afterwards.
		for (Entry<Long, Invoice> entry : this.getInvoices().entrySet()) {
			Invoice invoice = entry.getValue();
			float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
			if (this.isPositiveInvoices() && invoiceTotal > 0.0f) {
				this.addInspectorPayable(invoice);
			} else if (!this.isPositiveInvoices() && invoiceTotal <= 0.0f) {
				this.addInspectorPayable(invoice);
			} else {
				toRemove.add(entry.getKey());
			}
		}
		for (Long id : toRemove) {
			this.getInvoices().remove(id);
		}
	}

	private void addInspectorPayable(Invoice invoice) {
		// Local copies of the entry list and modification map are filtered below, so the removals
		// never change the invoice's own collections.
		List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>(invoice.getInvoiceEntries());
		Map<String, Float> modifications = new HashMap<String, Float>(invoice.getModifications());
		// Credit used and lead payouts are subtracted from their summaries further down; a credit
		// of 25 moves Invoice Credits from 0 to -25.
		float creditUsed = invoice.getAmountCredited();
		// Lead payouts combine the per-lead payout map with product sale commissions.
		float leadPayouts = InvoiceUtility.getLongMapTotal(invoice.getLeadPayOuts()) + InvoiceUtility
				.getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
		float negativeModifications = 0.0f;
		float negativeInvoiceEntries = 0.0f;
		float positiveModifications = 0.0f;
		float positiveInvoiceEntries = 0.0f;
		// Invoices without call center stats contribute 0.
		float callCenterTotal = (invoice.getCallcenterStats() != null ? invoice.getCallcenterStats().getTotal() : 0.0f);
		float perInspectionFeeRevenue = InvoiceUtility.getLongMapTotal(invoice.getInspectionPropertyPrices());
		// These amounts are read from the entry copy before out-of-scope entries are removed; ALP
		// Incentive sums three description prefixes.
		float warrantyDealerCommission = GAAPPaidReport.extractInvoiceEntries("com.rws.data.policy.Policy", null,
				invoiceEntries);
		float alpIncentive = GAAPPaidReport.extractInvoiceEntries(null, "Internet Sales - ", invoiceEntries)
				+ GAAPPaidReport.extractInvoiceEntries(null, "DirecTV Sales - ", invoiceEntries)
				+ GAAPPaidReport.extractInvoiceEntries(null, "Cable Sales - ", invoiceEntries);
		float cmsCommissions = GAAPPaidReport.extractInvoiceEntries("ContractorInvoice", null, invoiceEntries);
		float smartCommissions = GAAPPaidReport.extractInvoiceEntries("SMART", null, invoiceEntries);
		// Move special modifications into their own summary lines and drop them from the local copy
		Map<String, Float> tempModificationsMap = new HashMap<String, Float>(modifications);
		// The loop runs over a copy because matching keys are removed from the local
		// modifications copy inside it.
		for (Entry<String, Float> entry : tempModificationsMap.entrySet()) {
			float revenue = entry.getValue().floatValue();
			// The ISC test is case-sensitive for the short form and case-insensitive for the full
			// name. It runs first, so a key matching both this and a later test counts only as
			// ISC.
			if ((entry.getKey().contains("ISC"))
					|| (entry.getKey().toUpperCase().contains("INSPECTION SUPER CONFERENCE"))) {
				this.getProductLineSummaries().get("ISC Tickets/Booths").setRevenue(this.getProductLineSummaries()
						.get("ISC Tickets/Booths").getRevenue() + revenue);
				modifications.remove(entry.getKey());
			} else if (entry.getKey().equals("Dealer Referall Commission")) {
				this.getProductLineSummaries().get("Dealer Referall Commission").setRevenue(
						this.getProductLineSummaries().get("Dealer Referall Commission").getRevenue() + revenue);
				modifications.remove(entry.getKey());
			} else if (entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount"))) {
				this.getProductLineSummaries().get(entry.getKey()).setRevenue(
						this.getProductLineSummaries().get(entry.getKey()).getRevenue() + revenue);
				modifications.remove(entry.getKey());
			}
		}
		// Separate services present in the remaining modifications move to their own summary lines
		// and leave the local copy.
		for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
			if (modifications.containsKey(separateServices)) {
				float revenue = modifications.get(separateServices).floatValue();
				this.getProductLineSummaries().get(separateServices).setRevenue(
						this.getProductLineSummaries().get(separateServices).getRevenue() + revenue);
				modifications.remove(separateServices);
			}
		}
		// What survives the removals is split by sign: the false results go to the (-) lines and
		// the true results to the (+) lines.
		GAAPPaidReport.removeOutOfScopeModifications(modifications);
		GAAPPaidReport.removeOutOfScopeInvoiceEntries(invoiceEntries);
		negativeModifications = GAAPPaidReport.getModificationsTotal(modifications, false);
		negativeInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, false);
		positiveModifications = GAAPPaidReport.getModificationsTotal(modifications, true);
		positiveInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, true);
		// Every line here accumulates across kept invoices, since the summaries are shared for the
		// whole report.
		this.getProductLineSummaries().get("Per Inspection Fee").setRevenue(
				this.getProductLineSummaries().get("Per Inspection Fee").getRevenue() + perInspectionFeeRevenue);
		this.getProductLineSummaries().get("Call Center").setRevenue(
				this.getProductLineSummaries().get("Call Center").getRevenue() + callCenterTotal);
		this.getProductLineSummaries().get("(+) Modifications").setRevenue(
				this.getProductLineSummaries().get("(+) Modifications").getRevenue() + positiveModifications);
		this.getProductLineSummaries().get("(-) Modifications").setRevenue(
				this.getProductLineSummaries().get("(-) Modifications").getRevenue() + negativeModifications);
		this.getProductLineSummaries().get("(+) Invoice Entries").setRevenue(
				this.getProductLineSummaries().get("(+) Invoice Entries").getRevenue() + positiveInvoiceEntries);
		this.getProductLineSummaries().get("(-) Invoice Entries").setRevenue(
				this.getProductLineSummaries().get("(-) Invoice Entries").getRevenue() + negativeInvoiceEntries);
		// Credits and lead payouts are subtracted, so they show as negative revenue.
		this.getProductLineSummaries().get("Invoice Credits").setRevenue(
				this.getProductLineSummaries().get("Invoice Credits").getRevenue() - creditUsed);
		this.getProductLineSummaries().get("Lead Payouts").setRevenue(
				this.getProductLineSummaries().get("Lead Payouts").getRevenue() - leadPayouts);
		this.getProductLineSummaries().get("Warranty Dealer Commission").setRevenue(this.getProductLineSummaries()
				.get("Warranty Dealer Commission").getRevenue() + warrantyDealerCommission);
		this.getProductLineSummaries().get("ALP Incentive").setRevenue(
				this.getProductLineSummaries().get("ALP Incentive").getRevenue() + alpIncentive);
		this.getProductLineSummaries().get("CMS Commissions").setRevenue(
				this.getProductLineSummaries().get("CMS Commissions").getRevenue() + cmsCommissions);
		this.getProductLineSummaries().get("SMART Commission").setRevenue(
				this.getProductLineSummaries().get("SMART Commission").getRevenue() + smartCommissions);
		// Each product price map is added under its product line; the string names the default
		// service id used for products without a tracked line.
		this.addInspectorRevenue(invoice.getRecallChekPropertyPrices(), "recallchek");
		this.addInspectorRevenue(invoice.getWarrantyPropertyPrices(), "limitedWarranty");
		this.addInspectorRevenue(invoice.getTermitePropertyPrices(), "termiteProtection");
		this.addInspectorRevenue(invoice.getSewerGuardPropertyPrices(), "sewerGuard");
		this.addInspectorRevenue(invoice.getRadonPropertyPrices(), "radonProtection");
		this.addInspectorRevenue(invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan");
		this.addInspectorRevenue(invoice.getMoldSafePropertyPrices(), "moldSafe");
		this.addInspectorRevenue(invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty");
		this.addInspectorRevenue(invoice.getBuyBackGuarantees(), "buyBackGuarantee");
		// The detail tables receive only what is left after the routing and removals above.
		this.addModifications(invoice.getId(), invoice.getInvoiceDate(), modifications);
		this.addInvoiceEntries(invoice.getId(), invoice.getInvoiceDate(), invoiceEntries);
	}

	/**
	 * A product id without a tracked line is added under a default line only when its revenue is
	 * above zero. Zero or negative amounts for unknown products are dropped. A resulting key
	 * missing from the summaries is first added with zero revenue.
	 */
	private void addInspectorRevenue(Map<Long, Float> productsMap, String productServiceId) {
		// A product with a tracked line and revenue 15 adds 15 to that line's summary. An
		// untracked product at 15 gets a default line built from productServiceId, while an
		// untracked one at -5 is ignored.
		for (Entry<Long, Float> entry : productsMap.entrySet()) {
			long productId = entry.getKey().longValue();
			float revenue = entry.getValue().floatValue();
			ProductLine productLine = (this.getProductLinesById().containsKey(productId)
					? this.getProductLinesById().get(productId) : null);
			if ((productLine == null) && (revenue > 0.0f)) {
				// The default duration and modifier come from GAAPPaidReport for the given service
				// id, as an Integer and a String.
				Object[] product = GAAPPaidReport.getDefaultProductDurationAndModifier(productServiceId,
						this.getProductLineSummaries());
				productLine = new ProductLine(0L, productServiceId, ((Integer) product[0]).intValue(),
						(String) product[1], null, null, false, revenue, 0L, 0L);
			}
			if (productLine != null) {
				// Amounts above 20 or below zero are written to standard output with the line key,
				// invoice id and transaction id.
				if ((revenue > 20.0f) || (revenue < 0.0f)) {
					System.out.println("Adding Inspector Revenue " + productLine.getKey() + ' ' + revenue + ' '
							+ productLine.getInvoiceId() + ' ' + productLine.getTransactionId());
				}
				if (!this.getProductLineSummaries().containsKey(productLine.getKey())) {
					this.getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(),
							productLine.getDuration(), productLine.getModifier(), 0f));
				}
				// Several products can share a key, so revenue is added to the summary rather than
				// set on it.
				this.getProductLineSummaries().get(productLine.getKey()).setRevenue(
						this.getProductLineSummaries().get(productLine.getKey()).getRevenue() + revenue);
			}
		}
	}

	private void addModifications(long invoiceId, Date invoiceDate, Map<String, Float> modifications) {
		for (Entry<String, Float> modification : modifications.entrySet()) {
			// Exact zero amounts are left out of the detail table.
			if (modification.getValue().floatValue() == 0.0f) {
				continue;
			}
			// Each row holds invoice id, invoice date, modification name and amount formatted to
			// two decimals.
			List<String> modificationSummary = new ArrayList<String>();
			modificationSummary.add(Long.toString(invoiceId));
			modificationSummary.add(FormatUtility.getDateString(invoiceDate));
			modificationSummary.add(modification.getKey());
			modificationSummary.add(FormatUtility.formatPrice(modification.getValue().floatValue(), 2));
			this.getModifications().add(modificationSummary);
		}
	}

	private void addInvoiceEntries(long invoiceId, Date invoiceDate, List<InvoiceEntry> invoiceEntries) {
		for (InvoiceEntry invoiceEntry : invoiceEntries) {
			// Entry rows hold invoice id, invoice date, description, class and cost to two
			// decimals; unlike modifications, zero-cost entries are kept.
			List<String> invoiceEntrySummary = new ArrayList<String>();
			invoiceEntrySummary.add(Long.toString(invoiceId));
			invoiceEntrySummary.add(FormatUtility.getDateString(invoiceDate));
			invoiceEntrySummary.add(invoiceEntry.getDescription());
			invoiceEntrySummary.add(invoiceEntry.getClazz());
			invoiceEntrySummary.add(FormatUtility.formatPrice(invoiceEntry.getCost(), 2));
			this.getInvoiceEntries().add(invoiceEntrySummary);
		}
	}

	/**
	 * Runs after all sign filters, so only kept invoices produce rows. Types appear in a fixed
	 * order (inspector, lead recipient, franchise, 3rd party, contractor), but within a type the
	 * order follows HashMap iteration.
	 */
	private void initializeInvoiceRows() {
		for (Entry<Long, Invoice> entry : this.getInvoices().entrySet()) {
			Invoice invoice = entry.getValue();
			float total = InvoiceUtility.getInvoiceTotal(invoice);
			List<String> row = this.createInvoiceRow("Inspector", invoice.getId(), invoice.getInvoiceDate(),
					invoice.getStartDate(), invoice.getEndDate(), total, invoice.getAmountBilled(),
					invoice.getInvoiceState(), invoice.getCompanyId());
			this.getInvoiceRows().add(row);
		}
		for (Entry<Long, LeadRecipientInvoice> entry : this.getLeadRecipientInvoices().entrySet()) {
			LeadRecipientInvoice invoice = entry.getValue();
			float total = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice);
			// Lead recipient, franchise and 3rd party invoices pass no invoice date, so that
			// column is formatted from null.
			List<String> row = this.createInvoiceRow("Lead Recipient", invoice.getId(), null, invoice.getStartDate(),
					invoice.getEndDate(), total, invoice.getAmountBilled(), invoice.getInvoiceState(),
					invoice.getLeadRecipient().getId());
			this.getInvoiceRows().add(row);
		}
		for (Entry<Long, FranchiseInvoice> entry : this.getFranchiseInvoices().entrySet()) {
			FranchiseInvoice invoice = entry.getValue();
			float total = FranchiseInvoiceUtility.getInvoiceTotal(invoice);
			// Franchise and 3rd party invoices carry only a reviewed flag, shown as REVIEWED or
			// left empty.
			List<String> row = this.createInvoiceRow("Franchise", invoice.getId(), null, invoice.getStartDate(),
					invoice.getEndDate(), total, invoice.getAmountBilled(),
					(invoice.isReviewed() ? InvoiceState.REVIEWED : null), invoice.getFranchise().getId());
			this.getInvoiceRows().add(row);
		}
		for (Entry<Long, IntegrationInvoice> entry : this.getIntegrationInvoices().entrySet()) {
			IntegrationInvoice invoice = entry.getValue();
			float total = InvoiceUtility.getInvoiceTotal(invoice);
			List<String> row = this.createInvoiceRow("3rd Party", invoice.getId(), null, invoice.getStartDate(),
					invoice.getEndDate(), total, invoice.getAmountBilled(),
					(invoice.isReviewed() ? InvoiceState.REVIEWED : null), invoice.getIntegrationAccountId());
			this.getInvoiceRows().add(row);
		}
		for (Entry<Long, ContractorInvoice> entry : this.getContractorInvoices().entrySet()) {
			ContractorInvoice invoice = entry.getValue();
			float total = InvoiceUtility.getInvoiceEntryTotal(invoice.getInvoiceEntries());
			// The company column comes from the contractor referral's company.
			List<String> row = this.createInvoiceRow("Contractor", invoice.getId(), invoice.getInvoiceDate(),
					invoice.getStartDate(), invoice.getEndDate(), total, invoice.getAmountBilled(),
					invoice.getInvoiceState(), invoice.getContractorReferral().getCompany().getId());
			this.getInvoiceRows().add(row);
		}
	}

	/**
	 * Builds one nine-column row; the amountPaid argument receives each invoice's amountBilled.
	 */
	private List<String> createInvoiceRow(String invoiceType, long invoiceId, Date invoiceDate, Date startDate,
			Date endDate, float total, float amountPaid, InvoiceState invoiceState, long companyId) {
		List<String> row = new ArrayList<String>();
		row.add(invoiceType);
		row.add(Long.toString(invoiceId));
		row.add(FormatUtility.getDateString(invoiceDate));
		row.add(FormatUtility.getDateString(startDate));
		row.add(FormatUtility.getDateString(endDate));
		row.add(FormatUtility.formatPrice(total, 2));
		row.add(FormatUtility.formatPrice(amountPaid, 2));
		// A null state becomes an empty cell.
		row.add((invoiceState != null ? invoiceState.toString() : ""));
		row.add(Long.toString(companyId));
		return row;
	}

	// Getters/Setters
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

	/**
	 * A list set here before runReport is replaced by initializeInspectorInvoiceIds.
	 */
	public void setInvoiceIds(List<Long> invoiceIds) {
		this.invoiceIds = invoiceIds;
	}

	public Map<Long, ProductLine> getProductLinesById() {
		return productLinesById;
	}

	public void setProductLinesById(Map<Long, ProductLine> productLinesById) {
		this.productLinesById = productLinesById;
	}

	public List<List<String>> getModifications() {
		// Created on first use, so rows can be added without the constructor setting this list.
		if (this.modifications == null) {
			this.modifications = new ArrayList<List<String>>();
		}
		return modifications;
	}

	public void setModifications(List<List<String>> modifications) {
		this.modifications = modifications;
	}

	public List<List<String>> getInvoiceEntries() {
		if (this.invoiceEntries == null) {
			this.invoiceEntries = new ArrayList<List<String>>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<List<String>> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	public List<List<String>> getInvoiceRows() {
		if (this.invoiceRows == null) {
			this.invoiceRows = new ArrayList<List<String>>();
		}
		return invoiceRows;
	}

	public void setInvoiceRows(List<List<String>> invoiceRows) {
		this.invoiceRows = invoiceRows;
	}

	public Map<String, ProductLineSummary> getProductLineSummaries() {
		if (this.productLineSummaries == null) {
			// The fallback is a HashMap, so after a null reset the summaries lose the insertion
			// order the constructor's LinkedHashMap keeps.
			this.productLineSummaries = new HashMap<String, ProductLineSummary>();
		}
		return productLineSummaries;
	}

	public void setProductLineSummaries(Map<String, ProductLineSummary> productLineSummaries) {
		this.productLineSummaries = productLineSummaries;
	}

	public Map<Long, LeadRecipientInvoice> getLeadRecipientInvoices() {
		if (this.leadRecipientInvoices == null) {
			this.leadRecipientInvoices = new HashMap<Long, LeadRecipientInvoice>();
		}
		return leadRecipientInvoices;
	}

	public void setLeadRecipientInvoices(Map<Long, LeadRecipientInvoice> leadRecipientInvoices) {
		this.leadRecipientInvoices = leadRecipientInvoices;
	}

	public Map<Long, FranchiseInvoice> getFranchiseInvoices() {
		if (this.franchiseInvoices == null) {
			this.franchiseInvoices = new HashMap<Long, FranchiseInvoice>();
		}
		return franchiseInvoices;
	}

	public void setFranchiseInvoices(Map<Long, FranchiseInvoice> franchiseInvoices) {
		this.franchiseInvoices = franchiseInvoices;
	}

	public Map<Long, ContractorInvoice> getContractorInvoices() {
		if (this.contractorInvoices == null) {
			this.contractorInvoices = new HashMap<Long, ContractorInvoice>();
		}
		return contractorInvoices;
	}

	public void setContractorInvoices(Map<Long, ContractorInvoice> contractorInvoices) {
		this.contractorInvoices = contractorInvoices;
	}

	public Map<Long, IntegrationInvoice> getIntegrationInvoices() {
		if (this.integrationInvoices == null) {
			this.integrationInvoices = new HashMap<Long, IntegrationInvoice>();
		}
		return integrationInvoices;
	}

	public void setIntegrationInvoices(Map<Long, IntegrationInvoice> integrationInvoices) {
		this.integrationInvoices = integrationInvoices;
	}

	public boolean isPositiveInvoices() {
		return positiveInvoices;
	}

	public void setPositiveInvoices(boolean positiveInvoices) {
		this.positiveInvoices = positiveInvoices;
	}

}
