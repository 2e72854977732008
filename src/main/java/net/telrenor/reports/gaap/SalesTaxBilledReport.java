/*
 * Builds a per-state summary of billed revenue for a date range by adding amounts into named
 * summary rows, each keyed by a product-line key or a fixed label. runReport drives a fixed
 * sequence. It loads inspector invoice ids and contractor invoices, then reads product prices from
 * each services table into Invoice objects and ProductLine records. GAAPPaidReport helpers then
 * fill in more invoice data, the summary rows are created, and contractor totals, extended-service
 * sums and per-invoice amounts are added into them. All steps share the instance maps, and each
 * step reads what earlier steps filled, so the order inside runReport matters.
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

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;

public class SalesTaxBilledReport {
    /**
     * Bounds of the billing period; both queries use them as an inclusive range on the invoice
     * start date.
     */
    private Date startDate;
    private Date endDate;
    /**
     * The inspector query compares it with upper(c.state), so it must be passed in upper case to
     * match there; the contractor criteria compare ignoring case.
     */
    private String state;
    /**
     * Keyed by invoice id; initializePolicyProductLine creates an empty Invoice the first time a
     * product row names an id.
     */
    private Map<Long, Invoice> invoices;
    private Map<Long, ContractorInvoice> contractorInvoices;
    /**
     * Replaced wholesale by the list returned from initializeInspectorInvoiceIds, so the ArrayList
     * made in the constructor is dropped.
     */
    private List<Long> invoiceIds;
    /**
     * Keyed by product id; holds only rows whose service id passed
     * ValidationUtility.isValidString.
     */
    private Map<Long, ProductLine> productLinesById;
    /**
     * Keyed by a fixed label or by ProductLine.getKey(); each value's revenue is a running sum
     * over all invoices.
     */
    private Map<String, ProductLineSummary> productLineSummaries;

    /**
     * contractorInvoices is not set here; getContractorInvoices creates it on first use.
     */
    public SalesTaxBilledReport(Date startDate, Date endDate, String state) {
        setStartDate(startDate);
        setEndDate(endDate);
        setState(state);
        setInvoices(new HashMap<Long, Invoice>());
        setInvoiceIds(new ArrayList<Long>());
        setProductLinesById(new HashMap<Long, ProductLine>());
        setProductLineSummaries(new LinkedHashMap<String, ProductLineSummary>());
    }

    /**
     * initializeInvoices must run first, because every later step uses the invoice id list it
     * stores. initializeProductLineSummaries must run before setCMSRevenue,
     * setExtendedServicesPayables and generateInspectorRevenues, which look rows up by key and
     * would get null for rows not yet created.
     */
    public void runReport() {
        initializeInvoices();
        initializeProductLines();
        initializeModifications();
        initializeInvoiceEntries();
        initalizeCallCenterStats();
        // Both calls receive the shared map and id list, so whatever they set on the Invoice
        // objects is visible to addInspectorPayable; the second call gets a fresh empty map as its
        // third argument.
        GAAPPaidReport.initializeProductSalesCommissions(getInvoices(), getInvoiceIds());
        GAAPPaidReport.initializeInvoiceInfo(getInvoices(), getInvoiceIds(), new HashMap<>());
        initializeProductLineSummaries();
        setCMSRevenue();
        setExtendedServicesPayables();
        generateInspectorRevenues();
    }

    /**
     * One session serves both loads and is closed in the finally block even when a query throws.
     */
    private void initializeInvoices() {
        PersistenceInterface pi = new PersistenceInterface("recalls");
        try {
            initializeInspectorInvoiceIds(pi);
            initializeContractorInvoices(pi);
        } finally {
            pi.close();
        }
    }

    /**
     * The first criterion filters startDate between the two report dates. The two ALIAS criteria
     * join through contractorReferral to contractor, so the last criterion can compare the
     * contractor's state ignoring case.
     */
    protected void initializeContractorInvoices(PersistenceInterface pi) {
        List<SearchCriteria> constraints = Arrays.asList(new SearchCriteria("startDate", getStartDate(), getEndDate(), SearchCriteria.searchTypes.DATE),
                new SearchCriteria("contractorReferral", "contractorReferral", SearchCriteria.searchTypes.ALIAS),
                new SearchCriteria("contractorReferral.contractor", "contractor", SearchCriteria.searchTypes.ALIAS),
                new SearchCriteria("contractor.state", getState(), SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
        List<ContractorInvoice> invoices = pi.searchClassByCriteria(ContractorInvoice.class, constraints);
        for (ContractorInvoice invoice : invoices) {
            // These collections are forced to load while the session is open, because
            // setCMSRevenue reads the invoice entries after pi has been closed.
            Hibernate.initialize(invoice.getInvoiceEntries());
            Hibernate.initialize(invoice.getCrossNetworkQuoteRequestFeesByCompany());
            Hibernate.initialize(invoice.getModifications());
            Hibernate.initialize(invoice.getContractorReferral());
            Hibernate.initialize(invoice.getContractorReferral().getContractor());
            getContractorInvoices().put(invoice.getId(), invoice);
        }
    }

    protected void initializeInspectorInvoiceIds(PersistenceInterface pi) {
        // Native SQL: both dates are formatted into SQL literals by FormatUtility, while state is
        // bound as the named parameter :state.
        String query = "select i.id from bills i inner join billablegroups c on c.id=i.companyid "
                + "where startdate between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '"
                + FormatUtility.getDateTimeSQLString(getEndDate()) + "' and upper(c.state)=:state";
        // addScalar maps the id column to Long, so the list holds Long values suited to the later
        // IN clause.
        List<Long> invoiceIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
                .setString("state", getState()).list();
        setInvoiceIds(invoiceIds);
    }

    /**
     * Each table gets its own session, opened and closed around that table's query, so a failure
     * on one table still closes its session before the exception propagates.
     */
    private void initializeProductLines() {
        for(String table : GAAPPaidReport.policyServicesTables) {
            PersistenceInterface pi = new PersistenceInterface("recalls");
            try {
                initializePolicyProductLine(pi, table);
            } finally {
                pi.close();
            }
        }
        for(String table : GAAPPaidReport.nonPolicyServicesTables) {
            PersistenceInterface pi = new PersistenceInterface("recalls");
            try {
                initializePolicyProductLine(pi, table);
            } finally {
                pi.close();
            }
        }
    }

    /**
     * Columns by index are: 0 invoice id, 1 product id, 2 price as float, 3 service id, 4
     * duration, 5 modifier, 6 inspection date. The IN list is the joined invoice ids, for example
     * ids 7 and 9 give "in (7, 9)".
     */
    private void initializePolicyProductLine(PersistenceInterface pi, String table) {
        //Extracts the product line entries stored in the given table
        String query = "select i.id, ipl.mapkey, cast(ipl.element as float), prod.serviceid, prod.duration, prod.modifier, p.inspectiondate from bills i"
                + " inner join " + table + " ipl on ipl.bills_id=i.id"
                + " left join products prod on prod.id=ipl.mapkey "
                + " left join newproperties p on p.id=prod.property"
                + " where i.id in (" + StringUtils.join(getInvoiceIds(), ", ") + ")";
        // Prints the full SQL text, including every invoice id, to standard output on each table.
        System.out.println("Init ProductLine Query: " + query);
        // An empty id list would give "in ()", so the query only runs when there is at least one
        // id; otherwise the loop sees no rows.
        List<Object[]> results = getInvoiceIds().size() > 0 ? pi.getSession().createSQLQuery(query).list() : new ArrayList<Object[]>();
        for (Object[] result : results) {
            long invoiceId = ((BigInteger) result[0]).longValue();
            long productId = ((BigInteger) result[1]).longValue();
            double cost = (Double) result[2];
            // The products and newproperties joins are left joins, so serviceId, modifier and
            // inspectionDate can be null when no match exists.
            String serviceId = (String) result[3];
            String modifier = (String) result[5];
            Date inspectionDate = (Date) result[6];
            ProductLine productLine = new ProductLine();
            productLine.setDuration(0);
            productLine.setId(productId);
            productLine.setInspectionDate(inspectionDate);
            productLine.setInvoiceId(invoiceId);
            productLine.setModifier(null);
            productLine.setProduct(serviceId);
            // Rows without a valid service id still add their price to the invoice below; they
            // just get no ProductLine, so addInspectorRevenue later treats their product id as
            // unknown.
            if (ValidationUtility.isValidString(serviceId)) {
                getProductLinesById().put(productId, productLine);
            }
            // The Invoice is created on the first row for an id and reused for that id's later
            // rows and tables.
            if (!getInvoices().containsKey(invoiceId)) {
                getInvoices().put(invoiceId, new Invoice());
            }
            // new BigDecimal(cost).floatValue() gives the same float as a plain cast; for example
            // 19.99 becomes the nearest float, about 19.9899998.
            GAAPPaidReport.populateInvoiceProductMap(getInvoices().get(invoiceId), table, productId, new BigDecimal(cost).floatValue());
        }
    }

    /**
     * These three wrappers pass the shared invoice map and id list to GAAPPaidReport; runReport
     * calls them after initializeProductLines, so the Invoice objects for ids with product rows
     * already exist.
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
     * Several product ids that share one key produce a single zero row, because of the containsKey
     * test. The fixed labels below are written with put, so a product key equal to one of them is
     * reset to zero. A LinkedHashMap keeps that reset key in its first position.
     */
    private void initializeProductLineSummaries() {
        for (Map.Entry<Long, ProductLine> entry : getProductLinesById().entrySet()) {
            ProductLine productLine = entry.getValue();
            if (!getProductLineSummaries().containsKey(productLine.getKey())) {
                getProductLineSummaries().put(productLine.getKey(), new ProductLineSummary(productLine.getProduct(), productLine.getDuration(), productLine.getModifier(), 0.0f));
            }
        }
        // One zero row per separate service name; addInspectorPayable moves matching modification
        // amounts into these rows.
        for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
            getProductLineSummaries().put(separateServices, new ProductLineSummary(separateServices, 0, null, 0.0f));
        }
        // Every label created here is fetched with get(...) and no null check in
        // addInspectorPayable and setCMSRevenue, so removing one would make those lines throw.
        getProductLineSummaries().put("Per Inspection Fee", new ProductLineSummary("Per Inspection Fee", 0, null, 0.0f));
        getProductLineSummaries().put("(+) Modifications", new ProductLineSummary("(+) Modifications", 0, null, 0.0f));
        getProductLineSummaries().put("(+) Invoice Entries", new ProductLineSummary("(+) Invoice Entries", 0, null, 0.0f));
        getProductLineSummaries().put("Lead Sales", new ProductLineSummary("Lead Sales", 0, null, 0.0f));
        getProductLineSummaries().put("Lead Payouts", new ProductLineSummary("Lead Payouts", 0, null, 0.0f));
        getProductLineSummaries().put("Call Center", new ProductLineSummary("Call Center", 0, null, 0.0f));
        getProductLineSummaries().put("ISC Tickets/Booths", new ProductLineSummary("ISC Tickets/Booths", 0, null, 0.0f));
        getProductLineSummaries().put("Invoice Credits", new ProductLineSummary("Invoice Credits", 0, null, 0.0f));
        getProductLineSummaries().put("(-) Modifications", new ProductLineSummary("(-) Modifications", 0, null, 0.0f));
        getProductLineSummaries().put("(-) Invoice Entries", new ProductLineSummary("(-) Invoice Entries", 0, null, 0.0f));
        getProductLineSummaries().put("Dealer Referall Commission", new ProductLineSummary("Dealer Referall Commission", 0, null, 0.0f));
        getProductLineSummaries().put("Warranty Dealer Commission", new ProductLineSummary("Warranty Dealer Commission", 0, null, 0.0f));
        getProductLineSummaries().put("ALP Incentive", new ProductLineSummary("ALP Incentive", 0, null, 0.0f));
        // Four porch bundle rows, for rates 0.05, 0.1, 0.15 and 0.2. The keys come from
        // InvoiceUtility so they match modification keys; addInspectorPayable looks a matching
        // modification up under its own key.
        getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.05f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.05f), 0, null, 0.0f));
        getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.1f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.1f), 0, null, 0.0f));
        getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.15f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.15f), 0, null, 0.0f));
        getProductLineSummaries().put(InvoiceUtility.getPorchBundleModificationKey(0.2f), new ProductLineSummary(InvoiceUtility.getPorchBundleModificationKey(0.2f), 0, null, 0.0f));
        getProductLineSummaries().put("SMART Commission", new ProductLineSummary("SMART Commission", 0, null, 0.0f));
        getProductLineSummaries().put("CMS Revenue", new ProductLineSummary("CMS Revenue", 0, null, 0.0f));
        getProductLineSummaries().put("CMS Commissions", new ProductLineSummary("CMS Commissions", 0, null, 0.0f));
        getProductLineSummaries().put("Refunds", new ProductLineSummary("Refunds", 0, null, 0.0f));
    }

    /**
     * Sums the entry totals of every contractor invoice loaded for the state and period, using the
     * entries forced to load in initializeContractorInvoices.
     */
    private void setCMSRevenue() {
        float total = 0.0f;
        List<Long> toRemove = new ArrayList<Long>();
        for (Map.Entry<Long, ContractorInvoice> entry : getContractorInvoices().entrySet()) {
            float invoiceTotal = InvoiceUtility.getInvoiceEntryTotal(entry.getValue().getInvoiceEntries());
            total += invoiceTotal;
        }
        for (Long id : toRemove) {
            getContractorInvoices().remove(id);
        }
        // The CMS Revenue row's value is replaced, not added to; for example, two invoices with
        // entry totals 100 and 50 set it to 150.
        getProductLineSummaries().get("CMS Revenue").setRevenue(new BigDecimal(total).floatValue());
    }

    /**
     * Sums recurring billing amounts per extended-service name, counting only accounts and
     * profiles whose status is not 'Inactive'. The query has no date filter, so the sums do not
     * depend on startDate or endDate.
     */
    private void setExtendedServicesPayables() {
        PersistenceInterface pi = new PersistenceInterface("recalls");
        String query = "select es.name, cast(sum(rbp.amount) as float) from extendedserviceaccount esa"
                + " inner join extendedservice es on es.id=esa.extendedservice_id"
                + " inner join recurringbillingprofile rbp on rbp.id=esa.recurringbillingprofile_id"
                + " where esa.status != 'Inactive' and rbp.status != 'Inactive' "
                + "and upper(esa.state)=:state group by 1;";
        try {
            List<Object[]> results = pi.getSession().createSQLQuery(query).setString("state", getState()).list();
            for (Object[] result : results) {
                String extendedService = (String) result[0];
                double amount = (Double) result[1];
                // Each row gets duration 30 and the summed amount; group by 1 yields one result
                // per service name.
                ProductLineSummary productLineSummary = new ProductLineSummary(extendedService + " (Policy Extension Month to Month)", 30, null, new BigDecimal(amount).floatValue());
                getProductLineSummaries().put(productLineSummary.getProduct() + " (Policy Extension Month to Month)", productLineSummary);
            }
        } finally {
            pi.close();
        }
    }

    /**
     * Every loaded invoice adds into the shared summary rows, so each row ends as the total over
     * all invoices.
     */
    private void generateInspectorRevenues() {
        List<Long> toRemove = new ArrayList<Long>();
        for (Map.Entry<Long, Invoice> entry : getInvoices().entrySet()) {
            Invoice invoice = entry.getValue();
            addInspectorPayable(invoice);
        }
        for (Long id : toRemove) {
            getInvoices().remove(id);
        }
    }

    /**
     * The entries and modifications are copied into local collections, so the removals and
     * filtering below change only these copies and not the Invoice. Each amount is taken out of
     * the copies once it has gone to a specific row, so the generic positive and negative totals
     * do not count it again.
     */
    private void addInspectorPayable(Invoice invoice) {
        List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>(invoice.getInvoiceEntries());
        Map<String, Float> modifications = new HashMap<String, Float>(invoice.getModifications());
        float creditUsed = invoice.getAmountCredited();
        // Lead payouts and product-sale commissions are combined here and subtracted from the Lead
        // Payouts row further down.
        float leadPayouts = InvoiceUtility.getLongMapTotal(invoice.getLeadPayOuts())
                + InvoiceUtility.getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
        float negativeModifications = 0f;
        float negativeInvoiceEntries = 0f;
        float positiveModifications = 0f;
        float positiveInvoiceEntries = 0f;
        // An invoice without call center stats contributes zero to the Call Center row.
        float callCenterTotal = (invoice.getCallcenterStats() != null) ? invoice.getCallcenterStats().getTotal() : 0f;
        float perInspectionFeeRevenue = InvoiceUtility.getLongMapTotal(invoice.getInspectionPropertyPrices());
        // The first argument filters by entry class name and the second by description prefix; the
        // ALP incentive sums three description prefixes.
        float warrantyDealerCommission = GAAPPaidReport.extractInvoiceEntries("com.rws.data.policy.Policy", null, invoiceEntries);
        float alpIncentive = GAAPPaidReport.extractInvoiceEntries(null, "Internet Sales - ", invoiceEntries)
                + GAAPPaidReport.extractInvoiceEntries(null, "DirecTV Sales - ", invoiceEntries)
                + GAAPPaidReport.extractInvoiceEntries(null, "Cable Sales - ", invoiceEntries);
        float cmsCommissions = GAAPPaidReport.extractInvoiceEntries("ContractorInvoice", null, invoiceEntries);
        float smartCommissions = GAAPPaidReport.extractInvoiceEntries("SMART", null, invoiceEntries);
        Map<String, Float> tempModificationsMap = new HashMap<String, Float>(modifications);
        // The loop walks a copy, so entries can be removed from the local modifications copy
        // during iteration without a ConcurrentModificationException.
        for (Map.Entry<String, Float> entry : tempModificationsMap.entrySet()) {
            float revenue = entry.getValue();
            // The "ISC" test is case-sensitive, while the full phrase is matched on the
            // upper-cased key. For example, "ISC Booth" and "Inspection Super Conference" both
            // match, but "isc booth" does not.
            if (entry.getKey().contains("ISC") || entry.getKey().toUpperCase().contains("INSPECTION SUPER CONFERENCE")) {
                getProductLineSummaries().get("ISC Tickets/Booths").setRevenue(getProductLineSummaries().get("ISC Tickets/Booths").getRevenue() + revenue);
                modifications.remove(entry.getKey());
            } else if (entry.getKey().equals("Dealer Referall Commission")) {
                getProductLineSummaries().get("Dealer Referall Commission").setRevenue(getProductLineSummaries().get("Dealer Referall Commission").getRevenue() + revenue);
                modifications.remove(entry.getKey());
            } else if (entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount"))) {
                // Only the porch bundle keys pre-created in initializeProductLineSummaries
                // have a summary row; for any other such key, get returns null here.
                getProductLineSummaries().get(entry.getKey()).setRevenue(getProductLineSummaries().get(entry.getKey()).getRevenue() + revenue);
                modifications.remove(entry.getKey());
            }
        }
        // Each separate service present in the modifications goes to its own row and leaves the
        // local copy.
        for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES) {
            if (modifications.containsKey(separateServices)) {
                float revenue = modifications.get(separateServices);
                getProductLineSummaries().get(separateServices).setRevenue(getProductLineSummaries().get(separateServices).getRevenue() + revenue);
                modifications.remove(separateServices);
            }
        }
        // Out-of-scope items are dropped first, then the remainder is split into negative and
        // positive totals, with the boolean choosing the sign.
        GAAPPaidReport.removeOutOfScopeModifications(modifications);
        GAAPPaidReport.removeOutOfScopeInvoiceEntries(invoiceEntries);
        negativeModifications = GAAPPaidReport.getModificationsTotal(modifications, false);
        negativeInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, false);
        positiveModifications = GAAPPaidReport.getModificationsTotal(modifications, true);
        positiveInvoiceEntries = GAAPPaidReport.getInvoiceEntriesTotal(invoiceEntries, true);
        getProductLineSummaries().get("Per Inspection Fee").setRevenue(getProductLineSummaries().get("Per Inspection Fee").getRevenue() + perInspectionFeeRevenue);
        getProductLineSummaries().get("Call Center").setRevenue(getProductLineSummaries().get("Call Center").getRevenue() + callCenterTotal);
        getProductLineSummaries().get("(+) Modifications").setRevenue(getProductLineSummaries().get("(+) Modifications").getRevenue() + positiveModifications);
        getProductLineSummaries().get("(-) Modifications").setRevenue(getProductLineSummaries().get("(-) Modifications").getRevenue() + negativeModifications);
        getProductLineSummaries().get("(+) Invoice Entries").setRevenue(getProductLineSummaries().get("(+) Invoice Entries").getRevenue() + positiveInvoiceEntries);
        getProductLineSummaries().get("(-) Invoice Entries").setRevenue(getProductLineSummaries().get("(-) Invoice Entries").getRevenue() + negativeInvoiceEntries);
        // Credits and lead payouts are subtracted, so these rows build up negative values; for
        // example, a credit of 25 lowers Invoice Credits by 25.
        getProductLineSummaries().get("Invoice Credits").setRevenue(getProductLineSummaries().get("Invoice Credits").getRevenue() - creditUsed);
        getProductLineSummaries().get("Lead Payouts").setRevenue(getProductLineSummaries().get("Lead Payouts").getRevenue() - leadPayouts);
        getProductLineSummaries().get("Warranty Dealer Commission").setRevenue(getProductLineSummaries().get("Warranty Dealer Commission").getRevenue() + warrantyDealerCommission);
        getProductLineSummaries().get("ALP Incentive").setRevenue(getProductLineSummaries().get("ALP Incentive").getRevenue() + alpIncentive);
        getProductLineSummaries().get("CMS Commissions").setRevenue(getProductLineSummaries().get("CMS Commissions").getRevenue() + cmsCommissions);
        getProductLineSummaries().get("SMART Commission").setRevenue(getProductLineSummaries().get("SMART Commission").getRevenue() + smartCommissions);
        // Each per-product price map is routed to rows by product id; the second argument is the
        // service id used when a product id has no ProductLine.
        addInspectorRevenue(invoice.getRecallChekPropertyPrices(), "recallchek");
        addInspectorRevenue(invoice.getWarrantyPropertyPrices(), "limitedWarranty");
        addInspectorRevenue(invoice.getTermitePropertyPrices(), "termiteProtection");
        addInspectorRevenue(invoice.getSewerGuardPropertyPrices(), "sewerGuard");
        addInspectorRevenue(invoice.getRadonPropertyPrices(), "radonProtection");
        addInspectorRevenue(invoice.getRoofProtectionPlanPropertyPrices(), "roofProtectionPlan");
        addInspectorRevenue(invoice.getMoldSafePropertyPrices(), "moldSafe");
        addInspectorRevenue(invoice.getNxtStructuralWarranties(), "nxtStructuralWarranty");
        addInspectorRevenue(invoice.getBuyBackGuarantees(), "buyBackGuarantee");
        // Receives only the modifications and entries left after the steps above removed and
        // filtered them.
        addModifications(invoice.getId(), invoice.getInvoiceDate(), modifications);
        addInvoiceEntries(invoice.getId(), invoice.getInvoiceDate(), invoiceEntries);
    }

    /**
     * Uses the ProductLine read from the services tables when the product id is known. An unknown
     * id with a positive price is counted under a new ProductLine built from productServiceId, and
     * an unknown id with zero or negative revenue adds nothing.
     */
    private void addInspectorRevenue(Map<Long, Float> productsMap, String productServiceId) {
        for (Map.Entry<Long, Float> entry : productsMap.entrySet()) {
            long productId = entry.getKey();
            float revenue = entry.getValue();
            ProductLine productLine = (getProductLinesById().containsKey(productId)) ? getProductLinesById().get(productId) : null;
            if (productLine == null && revenue > 0.0f) {
                GAAPPaidReport.getDefaultProductDurationAndModifier(productServiceId, getProductLineSummaries());
                productLine = new ProductLine(0l, productServiceId, 0, null, null, null, false, revenue, 0l, 0l);
            }
            if (productLine != null) {
                // A key with no summary row is reported on standard output and skipped, so its
                // revenue goes to no row.
                if (!getProductLineSummaries().containsKey(productLine.getKey())) {
                    System.out.println("Product Line Not Initialized for " + productLine.getKey());
                    continue;
                }
                getProductLineSummaries().get(productLine.getKey()).setRevenue(getProductLineSummaries().get(productLine.getKey()).getRevenue() + revenue);
            }
        }

    }

    /**
     * Zero-valued modifications are skipped. Every other one is formatted as invoice id, date, key
     * and a price with two decimals.
     */
    private void addModifications(long invoiceId, Date invoiceDate, Map<String, Float> modifications) {
        for (Map.Entry<String, Float> modification : modifications.entrySet()) {
            if (modification.getValue() == 0.0f) {
                continue;
            }
            List<String> modificationSummary = new ArrayList<String>();
            modificationSummary.add(Long.toString(invoiceId));
            modificationSummary.add(FormatUtility.getDateString(invoiceDate));
            modificationSummary.add(modification.getKey());
            modificationSummary.add(FormatUtility.formatPrice(modification.getValue(), 2));
        }
    }

    /**
     * Each entry is formatted as invoice id, date, description, class and a price with two
     * decimals; unlike addModifications, zero-cost entries are not skipped.
     */
    private void addInvoiceEntries(long invoiceId, Date invoiceDate, List<InvoiceEntry> invoiceEntries) {
        for (InvoiceEntry invoiceEntry : invoiceEntries) {
            List<String> invoiceEntrySummary = new ArrayList<String>();
            invoiceEntrySummary.add(Long.toString(invoiceId));
            invoiceEntrySummary.add(FormatUtility.getDateString(invoiceDate));
            invoiceEntrySummary.add(invoiceEntry.getDescription());
            invoiceEntrySummary.add(invoiceEntry.getClazz());
            invoiceEntrySummary.add(FormatUtility.formatPrice(invoiceEntry.getCost(), 2));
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

    public Map<String, ProductLineSummary> getProductLineSummaries() {
        // Lazily creates a HashMap only if the field is null; the constructor sets a
        // LinkedHashMap, which keeps row order, whereas this fallback does not.
        if (productLineSummaries == null) {
            productLineSummaries = new HashMap<String, ProductLineSummary>();
        }
        return productLineSummaries;
    }

    public void setProductLineSummaries(Map<String, ProductLineSummary> productLineSummaries) {
        this.productLineSummaries = productLineSummaries;
    }

    public Map<Long, ContractorInvoice> getContractorInvoices() {
        // The constructor leaves this null, so the first call creates the map that
        // initializeContractorInvoices fills.
        if (contractorInvoices == null) {
            contractorInvoices = new HashMap<Long, ContractorInvoice>();
        }
        return contractorInvoices;
    }

    public void setContractorInvoices(Map<Long, ContractorInvoice> contractorInvoices) {
        this.contractorInvoices = contractorInvoices;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
