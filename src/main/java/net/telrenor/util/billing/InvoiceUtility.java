package net.telrenor.util.billing;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccountItem;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class InvoiceUtility {

    private static Logger log = Logger.getLogger(InvoiceUtility.class);

    private static final float RETAIL_RECALLCHEK_PRICE = 9.0f;

    private static final float REFERRED_COMPANY_RC_COMMISSION = 1.0f;
    private static final float SIMPLE_WARRANTY_COMMISSION = 20.0f;

    private static final long ALP_ELITE = 11032010l;
    private static final long ALP_D = 6905989l;

    /**
     * Parsed once at class load; every later comparison uses this fixed instant.
     */
    private static final Date HIP_RC_FREE_DATE = FormatUtility.getDateFromField("2022-07-31 23:59:59");

    /**
     * 1000*60*60*24 is 86,400,000, which is computed in int but fits. The multiples below are
     * computed in long because DAY is long.
     */
    private static final long DAY = 1000*60*60*24;
    private static final long COLLECTIONS_PERIOD = DAY * 21;//21 days
    private static final long DEMAND_PERIOD = DAY * 30; //30 days
    private static final long PAST_DUE_PERIOD = DAY * 15;//15 days

    public static final int LEAD_PAYOUT_MONTHS_BEHIND = 1;

    public static final int MAX_CHARGE_ATTEMPTS = 10;

    private static final float MINIMUM_AMOUNT_OUTSTANDING_FOR_DEMAND = 250f;

    private static final String EXCHANGE_RATE_API = "http://openexchangerates.org/api/latest.json?app_id=";

    // column positions in the product info rows returned by the lead queries
    private static int PRODUCT_ID_INDEX = 0;
    private static int PROPERTY_ID_INDEX = 1;
    private static int LEADS_PROGRAM_ID_INDEX = 2;
    private static int SERVICE_ID_INDEX = 3;
    private static int DATE_SUBMITTED_INDEX = 4;
    private static int PROMO_INDEX = 5;
    private static int STREET_INDEX = 6;
    private static int CITY_INDEX = 7;
    private static int STATE_INDEX = 8;
    private static int FIRST_NAME_INDEX = 9;
    private static int LAST_NAME_INDEX = 10;
    private static int PHONE_NUMBER_INDEX = 11;
    private static int ALTERNATE_PHONE_NUMER_INDEX = 12;
    private static int SUBMITTED_BY_INDEX = 13;
    private static int INSPECTION_FEE_INDEX = 14;
    private static int RELEASE_STATUS_INDEX = 15;
    private static int PRICE_INDEX = 16;
    private static int DISPOSITION_INDEX = 15;
    private static int MODIFIER_INDEX = 15;
    
    /**
     * Runs a database query when the class is first loaded. If that query fails, the class cannot
     * be initialized.
     */
    private static Map<Long, LeadsProgram> leadsProgramMap = getLeadsProgramMap();
    private static Map<Long, Map<String, Float>> alpPrices = null;

    private static Map<Long, LeadsProgram> getLeadsProgramMap() {
        PersistenceInterface pi = null;
        List<LeadsProgram> leadsPrograms = null;
        Map<Long, LeadsProgram> leadsProgramsMap = new HashMap<Long, LeadsProgram>();
        try {
            pi = new PersistenceInterface();
            leadsPrograms = (List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, new ArrayList());
            for(LeadsProgram leadsProgram : leadsPrograms) {
                leadsProgramsMap.put(leadsProgram.getId(), leadsProgram);
            }
        } finally {
            if(pi != null) {pi.close();}
        } 
        return leadsProgramsMap;
    }

    public static float getInvoiceTotal(Invoice invoice) {

        float inspectionProceeds = getLongMapTotal(invoice.getInspectionPropertyPrices());

        float recallChekProceeds = getLongMapTotal(invoice.getRecallChekPropertyPrices());

        float warrantyProceeds = getLongMapTotal(invoice.getWarrantyPropertyPrices());

        float termiteProceeds = getLongMapTotal(invoice.getTermitePropertyPrices());

        float sewerGardProceeds = getLongMapTotal(invoice.getSewerGuardPropertyPrices());
        
        float radonProceeds = getLongMapTotal(invoice.getRadonPropertyPrices());
        
        float moldSafeProceeds = getLongMapTotal(invoice.getMoldSafePropertyPrices());

        float roofProtectionPlanProceeds = getLongMapTotal(invoice.getRoofProtectionPlanPropertyPrices());      

        float agentMarketingProceeds = getLongMapTotal(invoice.getPrintOrderPrices());

        float consumerCost = getLongMapTotal(invoice.getConsumerRecallChekPropertyPrices());

        float leadsProceeds = getLongMapTotal(invoice.getLeadPayOuts());

        float modificationsProceeds = getStringMapTotal(invoice.getModifications());

        float invoiceItemsCost = getInvoiceItemsCost(invoice.getSubAccountPropertyProceeds());

        float invoiceCredit = invoice.getAmountCredited();

        float prepaidOrderProceeds = invoice.getPrepaidOrder() != null ? invoice.getPrepaidOrder().getTotalCost() : 0.0f;
        
        float productSalesCommissions = getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
        float buyBackGuaranteeProceeds = getLongMapTotal(invoice.getBuyBackGuarantees());
        float nxtStructuralWarrantyProceeds = getLongMapTotal(invoice.getNxtStructuralWarranties());

        float callCenterTotal = invoice.getCallcenterStats() != null ? invoice.getCallcenterStats().getTotal() : 0.0f;
        
        float invoiceEntriesTotal = getInvoiceEntryTotal(invoice.getInvoiceEntries());

        // Consumer cost, lead payouts, invoice credit and product sale commissions reduce the
        // total; every other amount adds to it. A negative result means the company is owed money.
        float total =
                inspectionProceeds + recallChekProceeds + warrantyProceeds + termiteProceeds +
                sewerGardProceeds + radonProceeds + moldSafeProceeds + roofProtectionPlanProceeds + agentMarketingProceeds + buyBackGuaranteeProceeds + modificationsProceeds - consumerCost - leadsProceeds +
                invoiceItemsCost - invoiceCredit + prepaidOrderProceeds - productSalesCommissions + callCenterTotal + invoiceEntriesTotal + nxtStructuralWarrantyProceeds;

        // Rounds to two decimals by formatting and parsing back, so float drift such as 10.000001
        // becomes 10.0 and the zero checks in the caller can match.
        return Float.parseFloat(FormatUtility.formatPrice(total, 2, false));
    }

    public static float getInvoiceEntryTotal(List<InvoiceEntry> invoiceEntries) {
        float amount = 0f;
        for(InvoiceEntry entry : invoiceEntries) {
            amount += entry.getCost();
        }
        return Float.parseFloat(FormatUtility.formatPrice(amount, 2, false));
    }

    public static float getInvoiceTotal(IntegrationInvoice invoice) {
        // Commission is a flat amount per payable property, e.g. 1.0 across 12 properties gives
        // 12.0.
        float recallChekCommissions = invoice.getCommissionAmount() * invoice.getCommissionPayableProperties();
        // Adds up the per-key counts and prices them at one bill amount, e.g. counts 3 and 2 at
        // 9.0 give 45.0.
        float billed = getMapTotal(invoice.getRecallCheksToBill()) * invoice.getBillAmount();
        float modifications = getStringMapTotal(invoice.getModifications());
        float payForServices = getStringMapTotal(invoice.getPayForServices());

        return Float.parseFloat(FormatUtility.formatPrice(billed - recallChekCommissions + modifications - payForServices, 2, false));
    }

    public static float getProductSalesCommissionTotal(Map<Long, String> productSaleCommissions) {
        float total = 0.0f;
        for(Map.Entry<Long, String> entry : productSaleCommissions.entrySet()) {
            String summary = (String)entry.getValue();
            String summaries[] = summary.split("\t");
            // Each summary must be tab-separated with the commission as a number in the second
            // field, e.g. "name\t12.50" adds 12.5. A value with no tab or with a non-numeric
            // second field throws.
            float commission = Float.parseFloat(summaries[1]);
            total += commission;
        }
        return total;
    }

    private static int getMapTotal(Map<Long, Integer> integerMap) {
        int total = 0;
        for (Map.Entry<Long, Integer> entry : integerMap.entrySet()) {
            total += entry.getValue();
        }

        return total;
    }

    public static float getStringMapTotal(Map<String, Float> priceMap) {
        float total = 0.0f;

        for (Map.Entry<String, Float> entry : priceMap.entrySet()) {
            float price = entry.getValue().floatValue();
            total += price;
        }

        return total;
    }

    public static float getLongMapTotal(Map<Long, Float> priceMap) {
        // With the threshold at 0, zero and negative prices are dropped, so {5.0, 0.0, -2.0} sums
        // to 5.0. A negative adjustment must go through another path to reduce the total.
        return getLongMapTotal(priceMap, 0.0f);
    }

    private static float getLongMapTotal(Map<Long, Float> priceMap, float includeGreaterThanAmount) {
        float total = 0.0f;

        for (Map.Entry<Long, Float> entry : priceMap.entrySet()) {
            float price = entry.getValue().floatValue();
            // only prices above the threshold are counted
            if (price > includeGreaterThanAmount) {
                total += price;
            }
        }

        return total;
    }

    private static float getInvoiceItemsCost(List<SubAccountItem> invoiceItems) {
        float total = 0.0f;

        for (SubAccountItem invoiceItem : invoiceItems) {
            total += invoiceItem.getCost();
        }

        return total;
    }

    public static List<String> generateLeadsPayoutByCompany(PersistenceInterface pi, BillableGroup company, Date beginDate, Date endDate,
            List<Invoice> invoices, Invoice applicableInvoice, int tier, Map<Long, List<InvoiceEntry>> rwsPolicyCommissions,
            Map<Long, List<InvoiceEntry>> smartCommissions, Map<Long, List<InvoiceEntry>> conciergeCommissions, Map<Long, List<InvoiceEntry>> cmsCommissions) {

        List<String> updateQueries = new ArrayList<String>();

        long companyId = company.getId();

        // The payout window is the month before beginDate: with beginDate at the start of a month,
        // leads run from the start of the previous month to one millisecond before beginDate.
        Date leadPayoutBeginDate = new DateTime(beginDate).minusMonths(1).toDate();

        // Subtracting one millisecond keeps the upper bound from overlapping the next window when
        // the date query is inclusive on both ends.
        Date leadPayoutEndDate = new DateTime(leadPayoutBeginDate).plusMonths(1).minusMillis(1).toDate();
        List<Object[]> leadPropertyIds = (List<Object[]>) pi.searchClassByCriteria(
                Lead.class, DatabaseRoutines.getLeadInfoByCompany(leadPayoutBeginDate, leadPayoutEndDate, companyId));

        // An existing invoice is changed in place and never added to invoices. Its prepaid
        // balances are kept, since only a new bill is seeded from the company settings.
        Invoice bill = applicableInvoice != null ? applicableInvoice : new Invoice();

        bill.setLeadPayoutDate(leadPayoutBeginDate);
        bill.setStartDate(beginDate);
        bill.setEndDate(endDate);
        bill.setCompanyId(companyId);
        bill.setCompanyName(company.getCompanyName());
        bill.setTier(tier);
        if(company.getNewLeadsProgram() != null) {
            bill.setLeadsProgramId(company.getNewLeadsProgram().getId());
            bill.setLeadsProgram(company.getNewLeadsProgram().getDisplayName());
        }

        //initialize prepaids
        if(applicableInvoice == null) {
            initializePrepaids(company, bill);
        }

        // process new leads purchased
        handleCashLeads(leadPropertyIds, bill, company);
        
        updateQueries.addAll(handleAlarmSalesEligibleLeads(pi, company, bill));
        
        handleProductSalesCommissions(pi, company, bill, beginDate, endDate);

        // RWS policy commissions are added only when the company offers the one-year warranty or
        // is a warranty dealer. The warranty preferences must be non-null for any company that has
        // an entry in the map.
        if(rwsPolicyCommissions.containsKey(bill.getCompanyId()) && 
               (company.getOneYearWarrantyPreferences().isOffer1YearWarranty() ||
                company.getOneYearWarrantyPreferences().isWarrantyDealer())) {
            bill.getInvoiceEntries().addAll(rwsPolicyCommissions.get(bill.getCompanyId()));
        }
        
        if(smartCommissions.containsKey(bill.getCompanyId())) {
            bill.getInvoiceEntries().addAll(smartCommissions.get(bill.getCompanyId()));
        }

        if(conciergeCommissions.containsKey(bill.getCompanyId())) {
            bill.getInvoiceEntries().addAll(conciergeCommissions.get(bill.getCompanyId()));
        }

        if(cmsCommissions.containsKey(bill.getCompanyId())) {
            bill.getInvoiceEntries().addAll(cmsCommissions.get(bill.getCompanyId()));
        }
        
        // Collected after all commission entries are appended, so queries from every source are
        // included, along with any already on a reused invoice.
        updateQueries.addAll(getUpdateQueries(bill.getInvoiceEntries()));
        
        boolean isBillEmpty = isBillEmpty(bill);

        // only include invoices into the list of invoices to process if there's actually something being invoiced for
        if (!isBillEmpty)
        {
            // A zero total is marked reviewed. A negative total is marked unreviewed with a
            // negative balance. A positive total keeps its current state.
            float total = getInvoiceTotal(bill);
            if (total == 0.0f){
                bill.setReviewed(true);
                bill.setInvoiceState(Invoice.InvoiceState.REVIEWED);
            } else if (total < 0.0f) { //situation where agent owes rws
                bill.setReviewed(false);
                bill.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
            }
            
            // A new bill is added only when it has content. A reused invoice is already tracked by
            // the caller, so here it is only logged.
            if(applicableInvoice == null) {
                log.info("Invoice for inspector commissions created for " + company.getId() + " with tier " + tier);
                invoices.add(bill);
            } else if (bill.getLeadPayOuts().size() > 0 || bill.getProductSaleCommissions().size() > 0 || bill.getInvoiceEntries().size() > 0) {
                log.info("Inspector Commissions added to main invoice for " + company.getId() + " with tier " + tier);
            }
        }
        
        return updateQueries;
    }

    /**
     * Entries whose update query is not a valid string are skipped, so the result may be shorter
     * than the entry list.
     */
    public static List<String> getUpdateQueries(List<InvoiceEntry> invoiceEntries) {
        List<String> updateQueries = new ArrayList<String>();
        for(InvoiceEntry entry : invoiceEntries) {
            if(ValidationUtility.isValidString(entry.getUpdateQuery())) {
                updateQueries.add(entry.getUpdateQuery());
            }
        }
        return updateQueries;
    }

    /**
     * The company is matched by id alone through a stub BillableGroup. The order date must fall
     * between beginDate and endDate.
     */
    public static List<SearchCriteria> getPrintOrderIdsByCompanyConstraints(Date beginDate, Date endDate, long companyId)
    {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);

        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("agentMarketingProduct", "agentMarketing", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("agentMarketing.property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
        SearchCriteria searchCriteria = new SearchCriteria("orderDate", beginDate, SearchCriteria.searchTypes.DATE);
        searchCriteria.setValue2(endDate);
        searchConstraints.add(searchCriteria);
        return searchConstraints;
    }
    
    private static List<Long> getPropertyIds(List<Object[]> productInfos) {
        List<Long> propertyIds = new ArrayList<Long>();
        for(Object[] productInfo : productInfos) {
            // The projected property id is unboxed, so a null in that column throws.
            long propertyId = (Long)productInfo[PROPERTY_ID_INDEX];
            propertyIds.add(propertyId);
        }
        return propertyIds;
    }

    private static List<SearchCriteria> getValidLeadPropertyIdsByPropertyConstraints(
            List<Long> propertyIds) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
        constraints.add(new SearchCriteria("valid", Boolean.valueOf(true), SearchCriteria.searchTypes.EQUALITY));
        // Only property ids are returned, limited to valid records whose property is in the given
        // list.
        constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.PROJECTION));
        return constraints;
    }

    /**
     * Writes the invoice's remaining balances back to the company. This is the reverse of
     * initializePrepaids.
     */
    public static void updateCompanyPrepaids(BillableGroup company, Invoice invoice) {
        company.getBillingSettings().setPrepaidRecallCheks(invoice.getPrepaidRecallCheksRemaining());
        company.getBillingSettings().setPrepaid90DayWarranties(invoice.getPrepaidWarrantiesRemaining());
        company.getBillingSettings().setPrepaidTermiteWarranties(invoice.getPrepaidTermitesRemaining());
        company.getBillingSettings().setPrepaidSewerGuards(invoice.getPrepaidSewerGuardsRemaining());
        company.getBillingSettings().setPrepaidRadons(invoice.getPrepaidRadonsRemaining());
        company.getBillingSettings().setPrepaidMoldSafes(invoice.getPrepaidMoldSafesRemaining());
        company.getBillingSettings().setPrepaidRoofProtectionPlans(invoice.getPrepaidRoofProtectionPlansRemaining());
        company.getBillingSettings().setInvoiceCredit(invoice.getCreditRemaining());

        // Cleared first so that prepaid items used up on the invoice do not stay in the company
        // settings.
        company.getBillingSettings().getPrepaidItems().clear();
        company.getBillingSettings().getPrepaidItems().putAll(invoice.getPrepaidItemsRemaining());
    }

    /**
     * Seeds a new bill with the company's current prepaid counts and credit. Billing then draws
     * them down, and updateCompanyPrepaids stores what is left.
     */
    public static void initializePrepaids(BillableGroup company, Invoice bill) {
        bill.setPrepaidRecallCheksRemaining(company.getBillingSettings().getPrepaidRecallCheks());
        bill.setPrepaidWarrantiesRemaining(company.getBillingSettings().getPrepaid90DayWarranties());
        bill.setPrepaidTermitesRemaining(company.getBillingSettings().getPrepaidTermiteWarranties());
        bill.setPrepaidSewerGuardsRemaining(company.getBillingSettings().getPrepaidSewerGuards());
        bill.setPrepaidRadonsRemaining(company.getBillingSettings().getPrepaidRadons());
        bill.setPrepaidMoldSafesRemaining(company.getBillingSettings().getPrepaidMoldSafes());
        bill.setPrepaidRoofProtectionPlansRemaining(company.getBillingSettings().getPrepaidRoofProtectionPlans());
        bill.setCreditRemaining(company.getBillingSettings().getInvoiceCredit());

        // Merges into the bill's existing map; keys already present are overwritten by the
        // company's values.
        bill.getPrepaidItemsRemaining().putAll(company.getBillingSettings().getPrepaidItems());
    }
}
