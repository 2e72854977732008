/*
 * Builds, recalculates and charges monthly billing invoices for companies and integration
 * accounts. generateInvoicesByCompany queries the products of each type for a period and passes
 * the rows to per-product handlers. The handlers write a price per product id into the Invoice's
 * maps and draw down prepaid counters that initializePrepaids copied from the company's billing
 * settings. Modifications, the invoice state and any applied credit then follow from
 * getInvoiceTotal, and generateLeadsPayoutByCompany adds lead payouts and commission entries to
 * that invoice or to a new one. recalculateInvoices returns used prepaid units to the company,
 * regenerates, copies the new maps onto the stored invoice and writes the balances back through
 * updateCompanyPrepaids. processInvoices charges balances through the Authorize.Net CIM API, and
 * setCompanyBillingStatus derives the account status from unreviewed invoices.
 */
package net.telrenor.util.billing;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.math.BigDecimal;
import java.math.BigInteger;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccountItem;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.agentmarketing.PrintOrder;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.BuyBackGuarantee;
import net.telrenor.data.products.LeadCash;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.consumers.ConsumerPortalConstants;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;
import net.authorize.APIUtilities;
import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionRequest;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.authorize.transform.CIMRequestTransform;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.type.FloatType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Holds only static members. Methods that read the database use the PersistenceInterface passed
 * in, except recalculateInvoices, processInvoices, setCompanyBillingStatus(long) and the loaders
 * of the two cached maps, which open their own.
 */
public class InvoiceUtility {

    private static Logger log = Logger.getLogger(InvoiceUtility.class);

    private static final float RETAIL_RECALLCHEK_PRICE = 9.0f;

    private static final float REFERRED_COMPANY_RC_COMMISSION = 1.0f;
    private static final float SIMPLE_WARRANTY_COMMISSION = 20.0f;

    /**
     * Leads program ids compared in recalculateInvoice: a company on either of these programs does
     * not have its lead payouts recalculated.
     */
    private static final long ALP_ELITE = 11032010l;
    private static final long ALP_D = 6905989l;

    /**
     * Parsed once when the class loads. For a company flagged hipCompany, RecallCheks submitted
     * strictly after this moment are priced at 0 in handleRecallChek.
     */
    private static final Date HIP_RC_FREE_DATE = FormatUtility.getDateFromField("2022-07-31 23:59:59");

    /**
     * The int product is 86,400,000, which fits in an int, and the periods below multiply this
     * long value, so their arithmetic is done in long.
     */
    private static final long DAY = 1000*60*60*24;
    private static final long COLLECTIONS_PERIOD = DAY * 21;//21 days
    /**
     * Thirty days is 2,592,000,000 ms and fifteen days is 1,296,000,000 ms.
     * setCompanyBillingStatus compares both against the age of each outstanding invoice.
     */
    private static final long DEMAND_PERIOD = DAY * 30; //30 days
    private static final long PAST_DUE_PERIOD = DAY * 15;//15 days

    /**
     * With beginDate on the first of month M, generateLeadsPayoutByCompany pays on leads from the
     * first of month M-1 through one millisecond before the first of M.
     * getUsingCompaniesProjection widens its search back by the same amount.
     */
    public static final int LEAD_PAYOUT_MONTHS_BEHIND = 1;

    /**
     * processInvoice skips charging a payment profile once its stored failure count reaches this
     * value. Each decline or missing gateway response adds one to the count, and an approved
     * charge removes it.
     */
    public static final int MAX_CHARGE_ATTEMPTS = 10;

    /**
     * Applies when a company has an invoice older than DEMAND_PERIOD: an outstanding sum of 250.00
     * or more gives Demand, while 249.99 gives Past_Due.
     */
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
    /**
     * Index 15 holds a different column depending on the query. It is the release status on
     * RecallChek rows, the disposition on lead rows read by handleCashLeads, and the modifier on
     * the NXT rows that getProductInfos builds.
     */
    private static int DISPOSITION_INDEX = 15;
    private static int MODIFIER_INDEX = 15;
    
    /**
     * Built once while the class initializes, so programs added or changed later are not seen
     * until the class is loaded again. Keyed by program id and read by isLeadsProduct,
     * getLeadsProductCost and the alarm sale payouts.
     */
    private static Map<Long, LeadsProgram> leadsProgramMap = getLeadsProgramMap();
    /**
     * Null until the first getALPPrices call fills it. From then on that call returns this same
     * map.
     */
    private static Map<Long, Map<String, Float>> alpPrices = null;

    /**
     * Opens its own PersistenceInterface, loads LeadsProgram rows with an empty criteria list, and
     * indexes them by id. The finally block closes the session even if the search throws; such an
     * exception escapes static initialization of the class.
     */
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

    /**
     * Each per-product map is summed by getLongMapTotal, which counts only values above zero.
     * Consumer RecallChek net proceeds, lead payouts, applied credit and product sale commissions
     * are subtracted, and everything else is added. Example: inspection fees 50, RecallCheks 18,
     * lead payouts 25 and credit 10 give 50 + 18 - 25 - 10 = 33.00.
     */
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

        // These values are net proceeds owed to the company, so they reduce the total. A consumer
        // price at or below 9.00 gives a non-positive value, which getLongMapTotal drops, so such
        // a sale changes nothing.
        float consumerCost = getLongMapTotal(invoice.getConsumerRecallChekPropertyPrices());

        float leadsProceeds = getLongMapTotal(invoice.getLeadPayOuts());

        float modificationsProceeds = getStringMapTotal(invoice.getModifications());

        // Each SubAccountItem carries the negated inspector share set in handleSubAccounts.
        // Positive proceeds therefore lower the total here.
        float invoiceItemsCost = getInvoiceItemsCost(invoice.getSubAccountPropertyProceeds());

        float invoiceCredit = invoice.getAmountCredited();

        float prepaidOrderProceeds = invoice.getPrepaidOrder() != null ? invoice.getPrepaidOrder().getTotalCost() : 0.0f;
        
        // Each commission is parsed from the text after the tab in the summary that
        // handleProductSalesCommissions writes.
        float productSalesCommissions = getProductSalesCommissionTotal(invoice.getProductSaleCommissions());
        float buyBackGuaranteeProceeds = getLongMapTotal(invoice.getBuyBackGuarantees());
        float nxtStructuralWarrantyProceeds = getLongMapTotal(invoice.getNxtStructuralWarranties());

        float callCenterTotal = invoice.getCallcenterStats() != null ? invoice.getCallcenterStats().getTotal() : 0.0f;
        
        float invoiceEntriesTotal = getInvoiceEntryTotal(invoice.getInvoiceEntries());

        float total =
                inspectionProceeds + recallChekProceeds + warrantyProceeds + termiteProceeds +
                sewerGardProceeds + radonProceeds + moldSafeProceeds + roofProtectionPlanProceeds + agentMarketingProceeds + buyBackGuaranteeProceeds + modificationsProceeds - consumerCost - leadsProceeds +
                invoiceItemsCost - invoiceCredit + prepaidOrderProceeds - productSalesCommissions + callCenterTotal + invoiceEntriesTotal + nxtStructuralWarrantyProceeds;

        // Rounds to two decimals by formatting the float and parsing the text back. Callers
        // compare the result with == 0, which works because of this rounding.
        return Float.parseFloat(FormatUtility.formatPrice(total, 2, false));
    }

    /**
     * Adds every entry's cost with no sign filter, unlike getLongMapTotal, so negative entries
     * lower the sum. The sum is rounded to cents the same way getInvoiceTotal rounds.
     */
    public static float getInvoiceEntryTotal(List<InvoiceEntry> invoiceEntries) {
        float amount = 0f;
        for(InvoiceEntry entry : invoiceEntries) {
            amount += entry.getCost();
        }
        return Float.parseFloat(FormatUtility.formatPrice(amount, 2, false));
    }

    /**
     * The billed part is the summed per-company RecallChek counts times the bill amount;
     * commission amount times payable properties is taken off, modifications added and
     * pay-for-services subtracted. Example: 12 RecallCheks at 5.00 and 3 payable properties at
     * 1.50 give 60 - 4.50 = 55.50.
     */
    public static float getInvoiceTotal(IntegrationInvoice invoice) {
        float recallChekCommissions = invoice.getCommissionAmount() * invoice.getCommissionPayableProperties();
        float billed = getMapTotal(invoice.getRecallCheksToBill()) * invoice.getBillAmount();
        float modifications = getStringMapTotal(invoice.getModifications());
        float payForServices = getStringMapTotal(invoice.getPayForServices());

        return Float.parseFloat(FormatUtility.formatPrice(billed - recallChekCommissions + modifications - payForServices, 2, false));
    }

    /**
     * Each value is "description<TAB>commission". A value without a tab throws
     * ArrayIndexOutOfBoundsException, and non-numeric text after the tab throws
     * NumberFormatException. An empty map gives 0.
     */
    public static float getProductSalesCommissionTotal(Map<Long, String> productSaleCommissions) {
        float total = 0.0f;
        for(Map.Entry<Long, String> entry : productSaleCommissions.entrySet()) {
            String summary = entry.getValue();
            String summaries[] = summary.split("\t");
            float commission = Float.parseFloat(summaries[1]);
            total += commission;
        }
        return total;
    }

    /**
     * Integer sum of the per-company counts in an integration invoice's RecallCheks-to-bill map.
     */
    private static int getMapTotal(Map<Long, Integer> integerMap) {
        int total = 0;
        for (Map.Entry<Long, Integer> entry : integerMap.entrySet()) {
            total += entry.getValue();
        }

        return total;
    }

    /**
     * Sums every value, negatives included. Termite, referral and porch bundle entries are stored
     * as negative modifications, so they reduce totals through this method.
     */
    public static float getStringMapTotal(Map<String, Float> priceMap) {
        float total = 0.0f;

        for (Map.Entry<String, Float> entry : priceMap.entrySet()) {
            float price = entry.getValue().floatValue();
            total += price;
        }

        return total;
    }

    public static float getLongMapTotal(Map<Long, Float> priceMap) {
        return getLongMapTotal(priceMap, 0.0f);
    }

    /**
     * The comparison is strict: with a threshold of 10, prices of 10.00 and 9.99 are left out and
     * 12.50 counts. handlePorchBundleDiscount relies on this to discount only warranties priced
     * above 10.
     */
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

    /**
     * Adds what the company earns to an invoice: lead cash for leads from the previous month's
     * window, alarm sale payouts, product sale commissions, and the precomputed entries held for
     * this company id in the four maps. Given applicableInvoice, everything goes onto that invoice
     * and nothing is appended to invoices. Otherwise a new invoice starts from the company's
     * prepaid balances and is appended if it is not empty. Returns SQL update statements that the
     * caller must run.
     */
    public static List<String> generateLeadsPayoutByCompany(PersistenceInterface pi, BillableGroup company, Date beginDate, Date endDate,
            List<Invoice> invoices, Invoice applicableInvoice, int tier, Map<Long, List<InvoiceEntry>> rwsPolicyCommissions,
            Map<Long, List<InvoiceEntry>> smartCommissions, Map<Long, List<InvoiceEntry>> conciergeCommissions, Map<Long, List<InvoiceEntry>> cmsCommissions) {

        List<String> updateQueries = new ArrayList<String>();

        long companyId = company.getId();

        Date leadPayoutBeginDate = new DateTime(beginDate).minusMonths(LEAD_PAYOUT_MONTHS_BEHIND).toDate();

        // Covers one full month that ends the millisecond before the month after
        // leadPayoutBeginDate. For example, a beginDate on the first of month M gives the first of
        // M-1 through the last millisecond of M-1.
        Date leadPayoutEndDate = new DateTime(leadPayoutBeginDate).plusMonths(1).minusMillis(1).toDate();
        List<Object[]> leadPropertyIds = (List<Object[]>) pi.searchClassByCriteria(
                Lead.class, DatabaseRoutines.getLeadInfoByCompany(leadPayoutBeginDate, leadPayoutEndDate, companyId));

        // Reusing applicableInvoice changes the caller's object: the fields set below overwrite
        // its dates, tier and leads program.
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
            // Skipped for an existing invoice, because copying the company's balances again would
            // overwrite the remaining counts that the main invoice already drew down.
            initializePrepaids(company, bill);
        }

        // process new leads purchased
        handleCashLeads(leadPropertyIds, bill, company);
        
        // Lead cash and alarm payouts are both keyed by product id in the same map. If an id
        // appears in both, the alarm payout written here replaces the lead cash amount.
        updateQueries.addAll(handleAlarmSalesEligibleLeads(pi, company, bill));
        
        handleProductSalesCommissions(pi, company, bill, beginDate, endDate);

        // Warranty policy commissions are added only when the company offers the one-year warranty
        // or is a warranty dealer; the other three maps are added with no such condition. The
        // preferences object is read only when the map holds this company.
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
        
        // Runs after all entries are added, so when applicableInvoice already had entries, their
        // update queries are returned again as well.
        updateQueries.addAll(getUpdateQueries(bill.getInvoiceEntries()));
        
        boolean isBillEmpty = isBillEmpty(bill);

        // only include invoices into the list of invoices to process if there's actually something being invoiced for
        if (!isBillEmpty)
        {
            // A zero total marks the invoice reviewed, and a negative total flags it for review as
            // money owed to the company. A positive total keeps whatever state the handlers set.
            float total = getInvoiceTotal(bill);
            if (total == 0.0f){
                bill.setReviewed(true);
                bill.setInvoiceState(Invoice.InvoiceState.REVIEWED);
            } else if (total < 0.0f) { //situation where agent owes rws
                bill.setReviewed(false);
                bill.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
            }
            
            // A merged invoice is already owned by the caller, so the only action in the other
            // branch is a log line.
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
     * Entries whose update query fails isValidString are skipped; the order of the others is kept.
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
     * Selects ids of print orders dated within the period whose marketing product's property
     * belongs to the company. A new BillableGroup that carries only the id is used as the equality
     * value.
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
    
    /**
     * Duplicates are kept, so a property with several products appears once per row. The list only
     * feeds an IN query.
     */
    private static List<Long> getPropertyIds(List<Object[]> productInfos) {
        List<Long> propertyIds = new ArrayList<Long>();
        for(Object[] productInfo : productInfos) {
            long propertyId = (Long)productInfo[PROPERTY_ID_INDEX];
            propertyIds.add(propertyId);
        }
        return propertyIds;
    }

    /**
     * Selects the property ids of valid leads whose property is in the list, projecting the
     * property id.
     */
    private static List<SearchCriteria> getValidLeadPropertyIdsByPropertyConstraints(
            List<Long> propertyIds) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
        constraints.add(new SearchCriteria("valid", Boolean.valueOf(true), SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.PROJECTION));
        return constraints;
    }

    /**
     * Reverse of initializePrepaids: the invoice's remaining balances and credit become the
     * company's balances. Generic prepaid items are cleared and refilled, so keys absent from the
     * invoice disappear from the company.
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

        company.getBillingSettings().getPrepaidItems().clear();
        company.getBillingSettings().getPrepaidItems().putAll(invoice.getPrepaidItemsRemaining());
    }

    /**
     * Handlers decrement these copies, so this must run before any product is priced. Generic
     * prepaid items are merged into the invoice's map with putAll instead of replacing it.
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

        bill.getPrepaidItemsRemaining().putAll(company.getBillingSettings().getPrepaidItems());
    }
	
	/**
	 * Builds the services invoice for one company and period. It loads product rows by type, finds
	 * properties with valid leads, and prices each product through the handlers. It then adds
	 * sub-account invoices, referral and termite commissions, monthly program fees, the porch
	 * bundle discount and the given miscellaneous fees. A non-empty bill gets credit applied and a
	 * state, is appended to invoices and returned. An empty bill returns null and nothing is
	 * appended.
	 */
	public static Invoice generateInvoicesByCompany( final PersistenceInterface pi, final BillableGroup company, final Date beginDate, 
			final Date endDate, final List<Invoice> invoices, final int tier, long existingInvoiceId, final Map<String, Float> alpPricing, 
			final List<InvoiceEntry> miscellaneousMonthlyFees, final boolean hipCompany )
	{
		
		long companyId = company.getId();
		
		// handleInspectionFees walks every list in this map, including the three extra warranty
		// lists; each product handler gets only its own list.
		Map<String, List<Object[]>> productInfos = getProductInfos(pi, beginDate, endDate, companyId);
		
		List<Object[]> recallChekPropertyIds = productInfos.get("recallchek");
		List<Object[]> warrantyPropertyIds = productInfos.get("limitedWarranty");
		List<Object[]> termitePropertyIds = productInfos.get("termiteProtection");
		List<Object[]> sewerGuardPropertyIds = productInfos.get("sewerGuard");
		List<Object[]> radonPropertyIds = productInfos.get("radonProtection");
		List<Object[]> moldSafePropertyIds = productInfos.get("moldSafe");
		List<Object[]> roofProtectionPlanPropertyIds = productInfos.get("roofProtectionPlan");
		List<Object[]> buyBackGuaranteePropertyids = productInfos.get("buyBackGuarantee");
		List<Object[]> nxtStructuralWarrantyPropertyIds = productInfos.get("nxtStructuralWarranty");
		
		List<Long> printOrderIds= pi.searchClassByCriteria(PrintOrder.class, getPrintOrderIdsByCompanyConstraints(beginDate, endDate, companyId));
		
		List<Object[]> leadPropertyIds = pi.searchClassByCriteria(Lead.class, DatabaseRoutines.getLeadInfoByCompany( beginDate, endDate, companyId));
	
		// Radon rows are not included, so a property whose only product is a radon plan never
		// counts as a valid lead in handleInspectionFees.
		List<Long> propertyIds = getPropertyIds(recallChekPropertyIds);
		propertyIds.addAll(getPropertyIds(warrantyPropertyIds));
		propertyIds.addAll(getPropertyIds(termitePropertyIds));
		propertyIds.addAll(getPropertyIds(sewerGuardPropertyIds));
		propertyIds.addAll(getPropertyIds(moldSafePropertyIds));
		propertyIds.addAll(getPropertyIds(roofProtectionPlanPropertyIds));
		propertyIds.addAll(getPropertyIds(buyBackGuaranteePropertyids));
		propertyIds.addAll(getPropertyIds(nxtStructuralWarrantyPropertyIds));
		
		// When no property ids were found, the lead query is skipped and the list is empty.
		List<Long> validLeadPropertyids = propertyIds.size()==0?new ArrayList():(List<Long>)pi.searchClassByCriteria(Lead.class, getValidLeadPropertyIdsByPropertyConstraints(propertyIds));
					
		boolean previousProgram = wasOnPreviousProgram( pi, companyId );					
		Invoice bill = new Invoice();
		bill.setDivision("ISG");
		bill.setStartDate(beginDate);
		bill.setEndDate(endDate);
		bill.setCompanyId(companyId);
		bill.setCompanyName(company.getCompanyName());
		bill.setChargeProfile("Default Profile");
		
		if ( company.getNewLeadsProgram() != null )
		{
			bill.setLeadsProgramId( company.getNewLeadsProgram().getId() );
			bill.setLeadsProgram(company.getNewLeadsProgram().getDisplayName());
		}

						
		// A company with leads in the earlier window is priced at tier 3 while its tier is below
		// 3, unless its program is one of the two excluded names. Example: tier 1 is raised to 3
		// for the handlers and restored to 1 afterwards.
		if(previousProgram &&  tier < 3 && company.getNewLeadsProgram() != null && !company.getNewLeadsProgram().getProgramName().equals("ALP B") && !company.getNewLeadsProgram().getProgramName().equals("CPI - B")){
			bill.setTier(3);
		} else {
			bill.setTier(tier);
		}
		
		// The handlers below decrement these counters, so the copy has to happen first.
		initializePrepaids(company, bill);	
	
		// A non-zero billedBy names the integration account that bills this company (see
		// getCompaniesProjection). Its RecallCheks are then billed on that account's integration
		// invoice instead of here.
		if(company.getBillingSettings().getBilledBy()==0)
			handleRecallCheks(pi, recallChekPropertyIds, validLeadPropertyids, bill, company, alpPricing, hipCompany);
		
		// Inspection fees are recorded before the other products are priced because
		// handleBroadviewProduct uses a leads cost of 0 for any property already in the inspection
		// map. RecallCheks are priced earlier and do not see these fees.
		handleInspectionFees(productInfos, validLeadPropertyids, bill, company, tier, alpPricing);
		handleLimitedWarranties(pi, warrantyPropertyIds, validLeadPropertyids, bill, company, alpPricing);
		
		handleTermiteProtectionPlans(pi, termitePropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleSewerGuards( pi, sewerGuardPropertyIds, validLeadPropertyids, bill, company, alpPricing);
		// Radon plans take no valid-lead list or ALP pricing; they are priced only on promo, trial
		// and prepaid balance.
		handleRadons( pi, radonPropertyIds, bill, company );
		handleMoldSafes( pi, moldSafePropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleBuyBackGuarantees( pi, buyBackGuaranteePropertyids, validLeadPropertyids, bill, company, alpPricing );
		handleRoofProtectionPlans( pi, roofProtectionPlanPropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleAgentMarketing(pi, printOrderIds, bill, company );
		handleNXTStructuralWarranties( pi, nxtStructuralWarrantyPropertyIds, validLeadPropertyids, bill, company, alpPricing );

		// Restores the passed tier, so the possible tier-3 raise affects only the pricing done
		// above.
		bill.setTier(tier);
		
		// Consumer proceeds from sub-accounts are added to this bill as items. Each sub-account's
		// own bill is kept only if isBillEmpty says it has content.
		List<Invoice> subAccountInvoices = handleSubAccounts(pi, bill, company );
		for(Invoice subAccountInvoice : subAccountInvoices )
		{
			if ( !isBillEmpty(subAccountInvoice) )
				invoices.add(subAccountInvoice);
		}

		handleDistributorsRecallChekReferalls(pi, bill, company, beginDate, endDate, invoices);
		handleMonthlyFeePrograms(pi, bill, company, leadPropertyIds);
		handlePorchBundleDiscount( bill, company );
		
		// Each termite customer earns the company's TPP signup commission as one negative
		// modification; for example, 4 customers at 12.50 give -50.00. The count is part of the
		// key.
		int termiteCustomerCount = DatabaseRoutines.getTermiteCustomers(pi, true, company.getId()).size();
		
		if ( termiteCustomerCount > 0 )
		{ 
			bill.getModifications().put(
					"Extended Termite Protection Plan Commissions: " + termiteCustomerCount, 
					((float)termiteCustomerCount) * -1.0f *
							company.getBillingSettings().getTppSignupCommission() );
		}
		
		if ( miscellaneousMonthlyFees != null )
		{
			bill.getInvoiceEntries().addAll(miscellaneousMonthlyFees);
		}
		
		// NO_PREPAID means a product was charged after the prepaid units ran out. The flag stays
		// only if the count below finds at least one invoice of this company with a prepaid order.
		if ( Invoice.InvoiceState.NO_PREPAID.equals(bill.getInvoiceState()) )
		{
			// they didn't have enough funds to pay the monthly bill do they have unspent purchases?
			List<SearchCriteria> constraints = new ArrayList();
			constraints.add( new SearchCriteria("prepaidOrder", "prepaidOrder", SearchCriteria.searchTypes.ALIAS) );
			constraints.add( new SearchCriteria("companyId", company.getId(), SearchCriteria.searchTypes.EQUALITY) );
			constraints.add( new SearchCriteria("prepaidOrder.id", company.getId(), SearchCriteria.searchTypes.COUNT) );
			List<Object> results = pi.searchClassByCriteria(Invoice.class, constraints);
			
			int prepaidPurchases=0;
			if ( results.size() >0 )
			{
				prepaidPurchases = (Integer)results.get(0);
			}
			
			if ( prepaidPurchases == 0 )
			{
				// no unspent purchases; don't warn them
				bill.setInvoiceState(null);
			}
		}
	
		
		boolean isBillEmpty= isBillEmpty(bill);
		if(!isBillEmpty)
		{
			float total = getInvoiceTotal( bill );
			
			if ( total < 0 )
			{
				// company is in the negative
//				mark the bill to alert
				bill.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
				
			} else if ( bill.getCreditRemaining() > 0f )
			{
				
				// Credit covers at most the total. For example, a total of 80 with 50 credit
				// applies 50, leaves 0 credit and a total of 30, while a total of 30 with 50
				// credit applies 30 and leaves 20. A zero total applies 0.
				float amountToCredit = total > bill.getCreditRemaining()?bill.getCreditRemaining():total;				
				bill.setCreditRemaining( bill.getCreditRemaining() - amountToCredit );
				bill.setAmountCredited(amountToCredit);
				total = getInvoiceTotal( bill );
			}
			
			// Uses the total after credit, so a fully credited bill is marked reviewed.
			if ( total == 0 )
			{
				bill.setReviewed(true);
				bill.setInvoiceState(Invoice.InvoiceState.REVIEWED);
			}
			invoices.add( bill );
			log.info("Invoice created for " + company.getCompanyName() + " - " + companyId + " for " + FormatUtility.getDateString(beginDate) );
		} else {
			// Null tells the caller that no services invoice was produced; recalculateInvoice
			// tests this for combined invoices.
			bill = null;
		}
		
		return bill;
	}

	/**
	 * The percent is a fraction read from the company's default pricing map. Only 90-day
	 * warranties above 10, sewer guards, mold safes, termite, radon and NXT plans count. Example:
	 * 0.10 on 200 of warranties plus 50 of sewer guards gives a -25.00 modification. Runs after
	 * the product handlers because it reads their maps.
	 */
	private static void handlePorchBundleDiscount( final Invoice bill, final BillableGroup company )
	{
		float discountPercent = company.getBillingSettings().getDefaultPricingMap().containsKey("porchBundleDiscount")?
				company.getBillingSettings().getDefaultPricingMap().get("porchBundleDiscount"):0.0f;

		float totalDiscount = 0f;

		if( discountPercent > 0f )
		{
			float applicable90DayTotal = getLongMapTotal( bill.getWarrantyPropertyPrices(), 10f );
			float applicableSewerGardTotal = getLongMapTotal( bill.getSewerGuardPropertyPrices() );
			float applicableMoldSafeTotal = getLongMapTotal( bill.getMoldSafePropertyPrices() );
			float applicableTPPTotal = getLongMapTotal( bill.getTermitePropertyPrices() );
			float applicableRPPTotal = getLongMapTotal( bill.getRadonPropertyPrices() );
			float applicableNXTTotal = getLongMapTotal( bill.getNxtStructuralWarranties() );

			totalDiscount = (applicable90DayTotal + applicableSewerGardTotal + applicableMoldSafeTotal + applicableTPPTotal + applicableRPPTotal + applicableNXTTotal ) * discountPercent;

			if ( totalDiscount > 0f )
			{
				bill.getModifications().put( getPorchBundleModificationKey(discountPercent), totalDiscount * -1f );
			}
		}
	}

	/**
	 * Appends the percent with no decimals, so 0.15 gives "… of 15%".
	 * removePorchBundleModification finds these entries by the label prefix, so the percent may
	 * change between runs.
	 */
	public static String getPorchBundleModificationKey( float discountPercent )
	{
		return FormatUtility.getLabelFromFieldName("porchBundleDiscount") + " of " + FormatUtility.formatPrice( discountPercent * 100f, 0 ) + "%";
	}
	
	/**
	 * Runs one query per product type for the company and period. The results go into a
	 * LinkedHashMap, so iteration follows insertion order. Each row is an Object[] read through
	 * the *_INDEX constants.
	 */
	public static Map<String,List< Object[] >> getProductInfos(final PersistenceInterface pi, Date beginDate, Date endDate, long companyId)
	{
		Map<String,List< Object[] >> productInfos = new LinkedHashMap();
		List<Object[]> recallChekPropertyIds = pi.searchClassByCriteria(RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warrantyPropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarrantyInfoByCompany( beginDate, endDate, companyId));
		log.debug("****** Retrieved " + warrantyPropertyIds.size() + " warranty properties");
		List<Object[]> warranty90PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty90InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warranty100PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty100InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warranty125PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty125InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> termitePropertyIds = pi.searchClassByCriteria(TermiteProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		
		List<Object[]> sewerGuardPropertyIds = pi.searchClassByCriteria(SewerGuard.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> radonPropertyIds = pi.searchClassByCriteria(RadonProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> moldSafePropertyIds = pi.searchClassByCriteria(MoldSafe.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> roofProtectionPlanPropertyIds = pi.searchClassByCriteria(RoofProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));

		List<Object[]> buyBackGuaranteePropertyids = pi.searchClassByCriteria(BuyBackGuarantee.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		
		List<SearchCriteria> nxtStructuralConstraints = DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId );
		List<Object[]> nxtStructuralWarrantyPropertyIds = null;
		// The modifier projection is added only to the NXT constraints list;
		// handleNXTStructuralWarranties reads it at MODIFIER_INDEX.
		nxtStructuralConstraints.add( new SearchCriteria("modifier","modifier",SearchCriteria.searchTypes.PROJECTION) );
		nxtStructuralWarrantyPropertyIds = pi.searchClassByCriteria(NXTStructuralWarranty.class, nxtStructuralConstraints );

		
		productInfos.put("recallchek", recallChekPropertyIds);
		productInfos.put("limitedWarranty", warrantyPropertyIds);
		productInfos.put("limitedWarranty90", warranty90PropertyIds);
		productInfos.put("limitedWarranty100", warranty100PropertyIds);
		productInfos.put("limitedWarranty125", warranty125PropertyIds);
		productInfos.put("termiteProtection", termitePropertyIds);
		productInfos.put("sewerGuard", sewerGuardPropertyIds);
		productInfos.put("moldSafe", moldSafePropertyIds);
		productInfos.put("roofProtectionPlan", roofProtectionPlanPropertyIds);
		productInfos.put("radonProtection", radonPropertyIds);
		productInfos.put("buyBackGuarantee", buyBackGuaranteePropertyids);
		productInfos.put("nxtStructuralWarranty", nxtStructuralWarrantyPropertyIds);		
		return productInfos;
				
	}
	
	/**
	 * Reads PRODUCT_ID_INDEX, so lead rows yield lead ids. getValidLeadsForProperties matches them
	 * against the Lead id, although the caller names them propertyIds.
	 */
	private static List<Long> getProductIds(List<Object[]> productInfos) 
	{
		List<Long> productIds = new ArrayList();
		Iterator<Object[]> pi = productInfos.iterator();
		
		while ( pi.hasNext() )
		{
			Object[] productInfo = pi.next();
			long productId = (Long)productInfo[PRODUCT_ID_INDEX];
			productIds.add(productId);
		}
		
		return productIds;
	}
	
	/**
	 * Applies only to programs with a positive maximum monthly cost. The fee is the maximum less
	 * the per-lead deduction for each valid lead, floored at 0 and then raised to the program
	 * minimum. Example: a maximum of 300, a deduction of 25 and 8 leads give 100, or 150 if the
	 * minimum is 150. Charged when submissions fall short or a minimum cost exists, and only if
	 * positive.
	 */
	private static void handleMonthlyFeePrograms( final PersistenceInterface pi, final Invoice invoice, final BillableGroup company, final  List<Object[]> leadInfos  )
	{
		
		LeadsProgram leadsProgram = company.getNewLeadsProgram();
		
		
//		 not charging non-program companies
		if ( leadsProgram != null && leadsProgram.getMaximumMonthlyCost() > 0 )
		{
			List<Long> propertyIds = getProductIds(leadInfos);
			int validLeadsSubmitted = getValidLeadsForProperties( pi, propertyIds );
			
//			if they haven't met their minimum submission requirement, charge them the maximum price then rebate based on leads submitted			
			if ( validLeadsSubmitted < leadsProgram.getMinimumSubmissions() || leadsProgram.getMinimumMonthlyCost() > 0 )
			{
				float deductionFromTotal = (float)validLeadsSubmitted * leadsProgram.getDeductionPerLead();
				float monthlyFee = leadsProgram.getMaximumMonthlyCost() - deductionFromTotal;
								
				monthlyFee = monthlyFee<0f?0f:monthlyFee;
				monthlyFee = monthlyFee < leadsProgram.getMinimumMonthlyCost()?leadsProgram.getMinimumMonthlyCost():monthlyFee;
						
//				don't enter a fee for 0  
				if ( monthlyFee > 0 )
				{
					invoice.getModifications().put("Monthly fee for " + leadsProgram.getMainCompany(), monthlyFee);
				}
			}
		}
	}
	
	/**
	 * Returns 0 for an empty list without querying. Otherwise it counts valid leads among the ids
	 * whose property has a phone number and whose disposition is null or not in the invalid list.
	 */
	private static int getValidLeadsForProperties(PersistenceInterface pi, List<Long> propertyIds) 
	{
		List<SearchCriteria> constraints=null;
		if ( propertyIds.size() == 0 ) return  0;

		constraints=new ArrayList();
		constraints.add( new SearchCriteria("id", propertyIds,SearchCriteria.searchTypes.IN));
		constraints.add( new SearchCriteria("property","property",SearchCriteria.searchTypes.ALIAS) );
		constraints.add( new SearchCriteria("property.phoneNumber","property",SearchCriteria.searchTypes.NOT_NULL) );
		constraints.add( new SearchCriteria("valid",true,SearchCriteria.searchTypes.EQUALITY) );
		// The OR accepts a null disposition as well as one outside the invalid list, so leads with
		// no call outcome still count.
		constraints.add( new SearchCriteria( "disposition", new SearchCriteria("disposition", LeadUtility.getInvalidDispositions(), SearchCriteria.searchTypes.NULL), 
				new SearchCriteria("disposition", LeadUtility.getInvalidDispositions(), SearchCriteria.searchTypes.NOT_IN), SearchCriteria.searchTypes.OR ) );
		constraints.add( new SearchCriteria("id","id",SearchCriteria.searchTypes.COUNT) );
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
			
	}
	
	/**
	 * Each sale is stored under its sale id as "type-name sold for street<TAB>commission", the
	 * format that getProductSalesCommissionTotal parses back.
	 */
	private static void handleProductSalesCommissions(
			PersistenceInterface pi, BillableGroup company,	Invoice bill, Date beginDate, Date endDate)	
	{
		
		List<Object[]>productSales = getProductSales( pi, company, beginDate, endDate );
		
		for(Object[]productSale:productSales)
		{
			long lpsId = (Long)productSale[0];
			float commission = (Float)productSale[1];
			String productName = (String)productSale[2];
			String productType = (String)productSale[3];
			String street = (String)productSale[4];
			
			String summary = productType + "-" + productName + " sold for " + street + "\t" +  commission;
			bill.getProductSaleCommissions().put(lpsId, summary);
		}
	}
	
	/**
	 *  Records the sale payouts of third party and internal alarm sales on the bill
	 *  and returns the statements that store those payouts on the products.
	 * 
	 * @param pi
	 * @param company
	 * @param bill
	 */
	private static List<String> handleAlarmSalesEligibleLeads(
			PersistenceInterface pi, BillableGroup company, Invoice bill) {
		long productId,propertyId;
		long leadsProgramId;
		float payout;
		List<String> updateQueries = new ArrayList();

		// Both queries select leads whose stored payout is still 0. The returned statements set
		// that payout, so once they have been run those leads no longer match and are not paid
		// again.
		List<Object[]> thirdPartySales = getAlarmSalesBy3rdParty(pi, company);
		List<Object[]> internalSales = getInternalAlarmSales(pi, company);
		
		for(Object[] leadInfo : thirdPartySales )
		{
			productId = (Long)leadInfo[PRODUCT_ID_INDEX];			
			propertyId = (Long)leadInfo[PROPERTY_ID_INDEX];
			// A lead with no program gets id 0 and is paid only if the program map holds that id.
			leadsProgramId = leadInfo[LEADS_PROGRAM_ID_INDEX]!=null?(Long)leadInfo[LEADS_PROGRAM_ID_INDEX]:0L;
						

//			the salePayout is set on the leads program the lead was submitted under	
			payout =  leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().containsKey("salePayout")?
					leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().get("salePayout"):0f;
			// The payout is the "salePayout" price of the lead's own program at the company's tier
			// as capped by getMaxTier. Only positive payouts are recorded.
			if ( payout > 0 )
			{
				bill.getLeadPayOuts().put(productId, payout);
				updateQueries.add("update products set payout='" + payout + "' where id = '" + productId + "';" );

			}
		}
		
		for(Object[] leadInfo : internalSales )
		{
			productId = (Long)leadInfo[PRODUCT_ID_INDEX];
			
			propertyId = (Long)leadInfo[PROPERTY_ID_INDEX]; 
			leadsProgramId = leadInfo[LEADS_PROGRAM_ID_INDEX]!=null?(Long)leadInfo[LEADS_PROGRAM_ID_INDEX]:0L;
			
			
			// the salePayout is set on the leads program the lead was submitted under	
			payout =  leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().containsKey("salePayout")?
					leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().get("salePayout"):0F;
			if ( payout > 0 )
			{
				bill.getLeadPayOuts().put(productId, payout);
				updateQueries.add("update products set payout='" + payout + "' where id = '" + productId + "';" );

			}
			
			
		}
	
		
		return updateQueries;
	}

	/**
	 * Sold leads on the company's properties with payout 0 and a non-zero paid amount. The left
	 * alias keeps leads whose property has no program; their projected program id is null.
	 */
	private static List<Object[]> getInternalAlarmSales(PersistenceInterface pi, BillableGroup company) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("assignedTo", "assignedTo", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
		// Constraint to search on property's company, not the employee assigned
		constraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Agent Set Them to Sold...
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Payout Is Zero
		constraints.add(new SearchCriteria("payout", 0f, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Paid Is Not Zero
		constraints.add(new SearchCriteria("paid", 0f, SearchCriteria.searchTypes.INEQUALITY));
		// Projection For ID
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
		return (List<Object[]>) pi.searchClassByCriteria(Lead.class, constraints);
	}

	/**
	 * Native SQL over lead product sales closed within the period on the company's properties that
	 * carry a positive inspector commission. addScalar fixes each column's Java type, which makes
	 * the Long and Float casts in handleProductSalesCommissions hold.
	 */
	private static List<Object[]> getProductSales(PersistenceInterface pi, BillableGroup company, Date startDate, Date endDate) {
		long companyId = company.getId();
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString   = FormatUtility.getDateTimeSQLString(endDate);
		// Leads that led to sales...
		String query = "select lps.id, lps.inspectorcommission, lp.productname, lp.producttype, p.street, l.property ";
		query += "from products l ";
		query += "inner join newproperties p on l.property=p.id ";
		query += "inner join products_leadproductsales pl on l.id=pl.products_id ";
		query += "inner join leadproductsales lps on pl.purchaseditems_id=lps.id ";
		query += "inner join leadproducts lp on lps.leadproduct_id = lp.id ";
		query += "where lps.closedate between '" + startDateString + "' and '" + endDateString + "' ";
		query += "and p.company='" + companyId + "' and lps.inspectorcommission > 0";
		List<Object[]> salesList =pi.getSession()
				.createSQLQuery(query)
				.addScalar("id", new LongType())
				.addScalar("inspectorcommission", new FloatType())
				.addScalar("productname", new StringType())
				.addScalar("producttype", new StringType())
				.addScalar("street", new StringType())
				.addScalar("property", new LongType())
				.list();
		return salesList;
	}

	/**
	 * Leads with a campaign assignment on the company's properties whose disposition is Sold or
	 * Sold_Installed and whose payout is still 0. The projections are product id, property id and
	 * program id.
	 */
	private static List<Object[]> getAlarmSalesBy3rdParty(PersistenceInterface pi, BillableGroup company) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
		// Only Show Leads Which Are Sold Or Sold And Installed
		constraints.add(
			new SearchCriteria(
				"or",
				new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold_Installed, SearchCriteria.searchTypes.EQUALITY),
				new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY),
				SearchCriteria.searchTypes.OR
			)
		);
		// Leads Where Payout Is Zero
		constraints.add(new SearchCriteria("payout", 0f, SearchCriteria.searchTypes.EQUALITY));
		// Projection For ID
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
		return (List<Object[]>) pi.searchClassByCriteria(Lead.class, constraints);
	}

	/**
	 * Returns the first invoice for the company, or null if none matches. getCompanyInvoice
	 * returns the last match instead.
	 */
	public static Invoice getInvoice(List<Invoice> invoices, long companyId) {
		for (Invoice invoice : invoices) {
			if (invoice.getCompanyId() == companyId) {
				return invoice;
			}
		}
		return null;
	}


	/**
	 * Check for Distributor<->Recall-Chek Referalls
	 */
	private static void handleDistributorsRecallChekReferalls(PersistenceInterface pi, Invoice bill, BillableGroup company, Date beginDate, Date endDate, List<Invoice> invoices) {
		List<Long> referredCompanyIds = DatabaseRoutines.getReferredCompanyIds(pi, company.getId(), false);
		referredCompanyIds.addAll(DatabaseRoutines.getReferredCompanyIds(pi, company.getId(), true));

		if (referredCompanyIds.size() > 0) {
			List<SearchCriteria> constraints = new ArrayList<>();
			constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("company.id", referredCompanyIds, SearchCriteria.searchTypes.IN));
			constraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
			int commissionEligibleProperties = ((List<Integer>) pi.searchClassByCriteria(ResidentialProperty.class, constraints)).get(0).intValue();
			if (commissionEligibleProperties > 0 && company.getBillingSettings().getDistributorCommission() > 0) {
				float commission = -1 * company.getBillingSettings().getDistributorCommission() * commissionEligibleProperties;
				log.info("Company " + company.getId() + " has " + commissionEligibleProperties + " Dealer Referall Properties");
				bill.getModifications().put("Dealer Referall Commission", commission);
			}
		}
	}

	private static int getPrePaidCommissionProperties(PersistenceInterface pi, Date beginDate, Date endDate, long companyId) {
		int commissionProperties = 0;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriteria = new SearchCriteria("dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
		searchCriteria.setValue2(endDate);
		constraints.add(searchCriteria);
		constraints.add(new SearchCriteria("companyId", companyId, SearchCriteria.searchTypes.EQUALITY));
		List<PrePaidOrder> prepaidOrders = pi.searchClassByCriteria(PrePaidOrder.class, constraints);
		for (PrePaidOrder prepaidOrder : prepaidOrders) {
			commissionProperties = commissionProperties + prepaidOrder.getPrePaidRecalls();
		}
		return commissionProperties;
	}

	/**
	 * True only when the program id is in the cached map and its product map at getMaxTier(tier)
	 * contains the service id.
	 */
	private static boolean isLeadsProduct(long leadsProgramId, String serviceId, int tier) {
		return leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().containsKey(serviceId);
	}

	/**
	 * Gives 0 for non-leads products. For leads products, a company ALP override for the program,
	 * tier and service wins, with the tier capped at the program's maximum: tier 5 on a program
	 * whose maximum is 3 looks up the tier-3 key. Without an override, the program's price at
	 * getMaxTier(tier) applies.
	 */
	private static float getLeadsProductCost(long leadsProgramId, int tier, String serviceId, Map<String, Float> alpPricing) {
		float cost = 0f;
		boolean isLeads = leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().containsKey(serviceId);	
		int maxTier = leadsProgramMap.containsKey(leadsProgramId) ? leadsProgramMap.get(leadsProgramId).getMaxTier() : 1000;
		int adjustedTier = tier > maxTier ? maxTier : tier;
		if (isLeads) {
			// If the company has custom ALP pricing, use that cost...
			cost = (alpPricing != null && alpPricing.containsKey(LeadUtility.getALPPricingKey(leadsProgramId, adjustedTier, serviceId)))
						? alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, adjustedTier, serviceId)) : leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().get(serviceId);
		}
		return cost;
	}

	/**
	 * Pays the program's lead cash amount for the company's tier on each lead with a valid phone
	 * or alternate phone, or with one of the listed dispositions. Returns early when there are no
	 * rows, no program, no lead cash product at the tier, or an amount of 0.
	 */
	private static void handleCashLeads(List<Object[]> productInfos, Invoice bill, BillableGroup company) {
		int currentTier = bill.getTier();
		float payout = 0f;
		if (productInfos.size() == 0 || company.getNewLeadsProgram() == null || !company.getNewLeadsProgram().getMaxTier(currentTier).getProducts().containsKey(new LeadCash().getServiceId())) {
			// Nothing to pay or company is not set up for Lead Cash
			return;
		}

		payout = company.getNewLeadsProgram().getMaxTier(currentTier).getProducts().get(new LeadCash().getServiceId());
		if (payout == 0) {
			return;
		}

		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) productInfo[DISPOSITION_INDEX];

			if (
				ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber) ||
				ValidationUtility.isValidPhoneNumberFormatMany(alternatePhoneNumber) ||
				LeadCallEvent.Disposition.Agent_Phone_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Wrong_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Disconnected.equals(disposition) ||
				LeadCallEvent.Disposition.Expired.equals(disposition) ||
				// Duplicate Number is pay eligible....
				LeadCallEvent.Disposition.Duplicate_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Invalid_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Too_Many_Duplicates.equals(disposition)
			) {
				// Lead has a valid phone number or a pay eligible disposition.
				bill.getLeadPayOuts().put(productId, payout);
			}
		}
	}

	/**
	 * Promo and price are unboxed from the row, so a null in either column throws
	 * NullPointerException.
	 */
	private static void handleRecallCheks(PersistenceInterface pi, List<Object[]> recallChekInfos, List<Long> validLeadPropertyIds, Invoice bill, BillableGroup company, Map<String, Float> alpPricing, boolean hipCompany) {
		for (Object[] productInfo : recallChekInfos) {
			long productId              = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId             = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId         = productInfo[LEADS_PROGRAM_ID_INDEX] == null ? 0l : (Long) productInfo[LEADS_PROGRAM_ID_INDEX];
			String serviceId            = (String) productInfo[SERVICE_ID_INDEX];
			boolean isValidLead         = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted          = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo               = (Boolean) productInfo[PROMO_INDEX];
			String street               = (String) productInfo[STREET_INDEX];
			String city                 = (String) productInfo[CITY_INDEX];
			String state                = (String) productInfo[STATE_INDEX];
			String firstName            = (String) productInfo[FIRST_NAME_INDEX];
			String lastName             = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber          = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			RecallChek.ReleaseStatus releaseStatus = (RecallChek.ReleaseStatus)productInfo[RELEASE_STATUS_INDEX];
			String submittedBy          = (String) productInfo[SUBMITTED_BY_INDEX];
			float price                 = (Float) productInfo[PRICE_INDEX];

			handleRecallChek(productId, propertyId, leadsProgramId, serviceId, isValidLead, dateSubmitted, promo, street, city, state, firstName, lastName, phoneNumber, alternatePhoneNumber, releaseStatus, submittedBy, price, bill, company, alpPricing, hipCompany);
		}
	}

	/**
	 * Pricing order: PENDING_DATA rows are skipped, consumer submissions go to
	 * handleConsumerProperty, and trial, promo or HIP-free products get 0. Complete-lead products
	 * go through handleBroadviewProduct; the rest use a prepaid unit at 0 or the company's
	 * RecallChek price. Incomplete lead info is recorded before pricing, consumer rows included.
	 */
	private static void handleRecallChek(long productId, long propertyId, long leadsProgramId, String serviceId, boolean isValidLead,
			Date dateSubmitted, boolean isPromo, String street, String city, String state, String firstName, String lastName, String phoneNumber,
			String alternatePhoneNumber, RecallChek.ReleaseStatus releaseStatus, String submittedBy, float consumerPrice, Invoice bill, BillableGroup company,
			Map<String, Float> alpPricing, boolean hipCompany) {
		float pricePerRecallChek = company.getBillingSettings().getRecallchekPrice();
		boolean isTrial = InvoiceUtility.isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRecallChekStartDate(), company.getTrialPeriod().getRecallChekDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "recallchek", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
		// after() is strict, so a submission at exactly HIP_RC_FREE_DATE is still charged.
		// dateSubmitted must not be null here.
		boolean hipFree = hipCompany && dateSubmitted.after(HIP_RC_FREE_DATE);

		if (RecallChek.ReleaseStatus.PENDING_DATA.equals(releaseStatus)) {
			return;	
		}
		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if ("Consumer".equals(submittedBy)) {
			handleConsumerProperty(productId, consumerPrice, bill, company);
		} else if (!isTrial && !isPromo && !hipFree) {
			if (isCompleteLeadInfo) {
				// When the property carries an inspection fee, the leads cost is 0: the product is
				// listed at 0 and no prepaid unit is drawn, since a unit is used only for a
				// positive cost.
				int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getRecallChekPropertyPrices(), bill.getTier(), propertyId, productId, serviceId, leadsProgramId, company.getBillingSettings().getRecallchekPrice(), 0f, bill.getPrepaidRecallCheksRemaining(), alpPricing);
				// Units used are the drop in balance, 1 when handleBroadviewProduct drew a unit
				// and 0 otherwise.
				int prepaidRecallCheksUsed = bill.getPrepaidRecallCheksRemaining() - prepaidBalance;
				bill.setPrepaidRecallCheksRemaining(prepaidBalance);
				bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + prepaidRecallCheksUsed);
			} else if (bill.getPrepaidRecallCheksRemaining() > 0) {
				bill.getRecallChekPropertyPrices().put(productId, 0.0f);
				bill.setPrepaidRecallCheksRemaining(bill.getPrepaidRecallCheksRemaining() - 1);
				bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + 1);
			} else {
				bill.getRecallChekPropertyPrices().put(productId, pricePerRecallChek);
				// NO_PREPAID is set only when earlier products on this bill used prepaid units
				// before they ran out. A company that used none is charged without the flag.
				if (bill.getPrepaidRecallCheksUsed() > 0) {
					bill.setInvoiceState(Invoice.InvoiceState.NO_PREPAID);
				}
			}
		} else {
			// Trial, promo and HIP-free RecallCheks are still listed, at 0, so they appear on the
			// invoice.
			bill.getRecallChekPropertyPrices().put(productId, 0f);
		}
	}

	/**
	 * The window runs from startDate through startDate plus duration days, passed through
	 * adjustDateEndOfDay, and both ends are inclusive. For example, a start on day 1 with duration
	 * 30 ends on day 31. A null start or a duration of 0 or less means no trial.
	 */
	public static boolean isInTrialPeriod(Date dateSubmitted, Date startDate, int duration) {
		if (startDate != null && duration > 0) {
			DateTime dateTime = new DateTime(startDate);
			dateTime = dateTime.plusDays(duration);
			Date endDate = FormatUtility.adjustDateEndOfDay(dateTime.toDate());
			if (!dateSubmitted.before(startDate) && !dateSubmitted.after(endDate)) {
				return true;
			}
		}

		return false;
	}

	public static boolean isTrialExpired(Date startDate, int duration) {
		if (startDate == null) {
			return true;
		} else {
			DateTime dateTime = new DateTime(startDate);
			dateTime = dateTime.plusDays(duration);
			return dateTime.isAfter(new Date().getTime());
		}
	}

	/**
	 * Uses the lower of the leads program cost and defaultCost, and the leads cost is 0 for a
	 * property already in the inspection map. A positive cost draws a prepaid unit and lists 0;
	 * otherwise the price is cost plus extraCost. Example: cost 15, default 20 and 2 units give 0
	 * and return 1; with no units, the price is 15 + extra. A cost of 0 still adds extraCost.
	 */
	private static int handleBroadviewProduct(Map<Long, Float> alpInspectionFees, Map<Long, Float> propertyPrices, int tier, long propertyId, long productId, String serviceId, long leadsProgramId, float defaultCost, float extraCost, int prepaidBalance, Map<String, Float> alpPricing) {
		float leadsProgramCost = alpInspectionFees.containsKey(propertyId) ? 0f : getLeadsProductCost(leadsProgramId, tier, serviceId, alpPricing);
		float cost = leadsProgramCost < defaultCost ? leadsProgramCost : defaultCost;
		if (cost > 0 && prepaidBalance > 0) {
			propertyPrices.put(productId, 0.0f);
			return prepaidBalance - 1;
		} else {
			propertyPrices.put(productId, (cost + extraCost));
			return prepaidBalance;
		}
	}

	/**
	 * With the prepaid consumer portal on and a unit left, the full consumer price is listed and
	 * one unit is used. Otherwise 9.00 is kept back, so a price of 25 lists 16. getInvoiceTotal
	 * subtracts these values.
	 */
	private static void handleConsumerProperty(long productId, float price, Invoice bill, BillableGroup company) {
		if (company.getBillingSettings().isEnablePrepaidConsumerPortal() && bill.getPrepaidRecallCheksRemaining() > 0) {
			bill.getConsumerRecallChekPropertyPrices().put(productId, price);
			bill.setPrepaidRecallCheksRemaining(bill.getPrepaidRecallCheksRemaining() - 1);
			bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + 1);
		} else {
			float netProceeds = price - 9.0f;
			bill.getConsumerRecallChekPropertyPrices().put(productId, netProceeds);
		}
	}

	/**
	 * Service ids other than the five listed and roofProtectionPlan log a warning. Both those
	 * cases return null, which isInTrialPeriod treats as no trial.
	 */
	private static Date getTrialStartDate(TrialPeriod trialPeriod, String serviceId) {
		Date startDate = null;
		if ("recallchek".equals(serviceId)) {
			startDate = trialPeriod.getRecallChekStartDate();
		} else if ("limitedWarranty".equals(serviceId)) {
			startDate = trialPeriod.getLimitedWarrantyStartDate();
		} else if ("sewerGuard".equals(serviceId)) {
			startDate = trialPeriod.getSewerGuardStartDate();
		} else if ("moldSafe".equals(serviceId)) {
			startDate = trialPeriod.getMoldSafeStartDate();
		} else if ("termiteProtection".equals(serviceId)) {
			startDate = trialPeriod.getTermiteStartDate();
		} else if ("roofProtectionPlan".equals(serviceId)) {
			// HACK... We don't currently have trial periods for Roof Protection
			startDate = null;
		} else {
			log.warn("Could not determine trial start date for serviceId " + serviceId);
		}
		return startDate;
	}

	/**
	 * Unlisted service ids return 0, which also disables the trial check.
	 */
	private static int getTrialDuration(TrialPeriod trialPeriod, String serviceId) {
		int trialDuration = 0;
		if ("recallchek".equals(serviceId)) {
			trialDuration = trialPeriod.getRecallChekDuration();
		} else if ("limitedWarranty".equals(serviceId)) {
			trialDuration = trialPeriod.getLimitedWarrantyDuration();
		} else if ("sewerGuard".equals(serviceId)) {
			trialDuration = trialPeriod.getSewerGuardDuration();
		} else if ("moldSafe".equals(serviceId)) {
			trialDuration = trialPeriod.getMoldSafeDuration();
		} else if ("termiteProtection".equals(serviceId)) {
			trialDuration = trialPeriod.getTermiteDuration();
		}
		return trialDuration;
	}

	/**
	 * Sums the leads costs of the property's products, one row per product type, counting only
	 * leads products with complete info and skipping products in trial. Returns true when that sum
	 * is at least the inspection fee. Example: a fee of 40 against costs of 15 and 30 gives 45 ≥
	 * 40, so the fee is charged. A row with no fee stops the loop and returns false.
	 */
	private static boolean chargeALPInspectionFee(
			List<Long> validLeadPropertyIds,
			Map<String, List<Object[]>> productInfos,
			Invoice bill,
			long propertyId,
			BillableGroup company,
			int tier,
			Map<String, Float> alpPricing) {

		float inspectionFee = 0f;
		float inspectionCost = 0f;

		List<Object[]> productInfo = getProductInfo(productInfos, propertyId);
		for (Object[] info : productInfo) {
			long productId = (Long) info[PRODUCT_ID_INDEX];
			long leadsProgramId = info[LEADS_PROGRAM_ID_INDEX] != null ? (Long) info[LEADS_PROGRAM_ID_INDEX] : 0;
			String serviceId = (String) info[SERVICE_ID_INDEX];
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			String phoneNumber = (String) info[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) info[ALTERNATE_PHONE_NUMER_INDEX];
			Date dateSubmitted = (Date) info[DATE_SUBMITTED_INDEX];
			inspectionFee = info[INSPECTION_FEE_INDEX] != null ? (Float) info[INSPECTION_FEE_INDEX] : 0;
			// A company ALP override for "inspectionFee" at this program and tier replaces the
			// row's fee before the zero test, so an override of 0 also ends the loop.
			inspectionFee = alpPricing != null && alpPricing.containsKey(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) ?
					alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) :
						inspectionFee;

			boolean isTrial = isInTrialPeriod(
					dateSubmitted,
					getTrialStartDate(company.getTrialPeriod(), serviceId),
					getTrialDuration(company.getTrialPeriod(), serviceId)
					);

			// No inspection fee stops the check; products in trial are skipped
			if (inspectionFee == 0f)
				break;
			
			else if (isTrial) {
				log.info("Product " + serviceId + " for property " + propertyId + " is in trial");
				continue;
			}

			boolean isLeads = isLeadsProduct(leadsProgramId, serviceId, bill.getTier());
			boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
			if (isLeads && isCompleteLeadInfo) {
				float leadsProgramCost = getLeadsProductCost(leadsProgramId, bill.getTier(), serviceId, alpPricing);
				inspectionCost += leadsProgramCost;
			}
		}

		// inspectionFee holds the value from the last row processed.
		return inspectionFee != 0f && (inspectionFee <= inspectionCost);
	}

	/**
	 * Takes at most one row per product list, the first whose property matches. A property with
	 * two products of the same type therefore contributes one cost.
	 */
	private static List<Object[]> getProductInfo(Map<String, List<Object[]>> productInfos, long propertyId) {
		List<Object[]> propertyProductInfos = new ArrayList<Object[]>();
		for (Map.Entry<String, List<Object[]>> entry : productInfos.entrySet()) {
			for (Object[] productInfo : entry.getValue()) {
				long productPropertyId = (Long) productInfo[PROPERTY_ID_INDEX];
				if (productPropertyId == propertyId) {
					propertyProductInfos.add(productInfo);
					break;
				}
			}
		}

		return propertyProductInfos;
	}

	/**
	 * Handles inspection fees
	 * 
	 * @param productInfos lists of product info
	 */
	private static void handleInspectionFees(
			Map<String, List<Object[]>> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			int tier,
			Map<String, Float> alpPricing) {
		// The containsKey check lets a property receive at most one fee, from the first qualifying
		// row in map order. A row qualifies when its fee is positive, its product is a leads
		// product with complete lead info, and chargeALPInspectionFee agrees. The ALP override
		// then replaces the fee.
		for (Map.Entry<String, List<Object[]>> entry : productInfos.entrySet()) {
			for (Object[] productInfo : entry.getValue()) {
				long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
				long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
				String serviceId = (String) productInfo[SERVICE_ID_INDEX];
				boolean isValidLead = validLeadPropertyIds.contains(propertyId);
				String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
				String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
				float inspectionFee = productInfo[INSPECTION_FEE_INDEX] != null ? (Float) productInfo[INSPECTION_FEE_INDEX] : 0;
				boolean isLeads = isLeadsProduct(leadsProgramId, serviceId, bill.getTier());
				boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
				
				if (inspectionFee > 0f && isCompleteLeadInfo && !bill.getInspectionPropertyPrices().containsKey(propertyId) &&
						chargeALPInspectionFee(validLeadPropertyIds, productInfos, bill, propertyId, company, tier, alpPricing)) {
					inspectionFee = alpPricing != null && alpPricing.containsKey(
							LeadUtility.getALPPricingKey(
									leadsProgramId, tier, "inspectionFee")
							) ?
									alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) :
										inspectionFee;
					bill.getInspectionPropertyPrices().put(propertyId, inspectionFee);
				}
			}
		}	
	}

	/**
	 * Handles limited warranties
	 * 
	 * @param pi PersistenceInterface
	 * @param warrantyInfos list of warranty info
	 */
	private static void handleLimitedWarranties(
			PersistenceInterface pi,
			List<Object[]> warrantyInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// The row's own service id is passed on and used for the leads cost lookup, while leads
		// eligibility is checked under "limitedWarranty".
		for (Object[] productInfo : warrantyInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			String serviceId = (String) productInfo[SERVICE_ID_INDEX];
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);

			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleStructuralWarranty(
					productId,
					propertyId,
					leadsProgramId,
					serviceId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing);
		}
	}

	/**
	 * Handles Termite Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleTermiteProtectionPlans(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// The service column is not read here; handleTermiteWarranty always uses
		// "termiteProtection".
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleTermiteWarranty(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Sewer Guards
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleSewerGuards(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleSewerGuard(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Mold Safes
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleMoldSafes(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleMoldSafe(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Buyback Guarantees
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleBuyBackGuarantees(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleBuyBackGuarantee(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Roof Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleRoofProtectionPlans(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleRoofProtectionPlan(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Radon Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleRadons(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			Invoice bill,
			BillableGroup company) {
		// Only id, date and promo are read. Radon plans are priced without leads program logic or
		// lead info checks.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];

			handleRadonProtectionPlan(
					productId,
					dateSubmitted,
					promo,
					bill,
					company
					);
		}
	}

	/**
	 * Handles NXT Structural Warranties
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleNXTStructuralWarranties(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// The modifier column exists only in the NXT query; it selects the price level in
		// handleNXTStructuralWarranty.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			String modifier = (String) productInfo[MODIFIER_INDEX];

			handleNXTStructuralWarranty(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing,
					modifier
					);
		}
	}

	/**
	 * Handles Agent Marketing products
	 * 
	 * @param pi PersistenceInterface
	 * @param productIds ids of the print orders
	 */
	private static void handleAgentMarketing(
			PersistenceInterface pi,
			List<Long> productIds,
			Invoice bill,
			BillableGroup company
			) {
		// Loads each PrintOrder by id and lists its cost, with no trial or prepaid handling.
		for (Long productId : productIds) {
			PrintOrder printOrder = DatabaseRoutines.getObjectById(pi, productId, PrintOrder.class);
			bill.getPrintOrderPrices().put(printOrder.getId(), printOrder.getCost());
		}
	}

	/**
	 * Charges the 90-day price plus the warranty extra cost. Promo or trial gives 0, complete lead
	 * info goes through handleBroadviewProduct with the same two amounts, and otherwise a
	 * remaining prepaid warranty gives 0 and uses one unit. Unlike the plans below, a prepaid unit
	 * is drawn even when the price is 0.
	 */
	private static void handleStructuralWarranty(long productId, long propertyId, long leadsProgramId, String serviceId,
			boolean isValidLead, Date dateSubmitted, boolean isPromo, String street, String city, String state, String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerWarranty = company.getBillingSettings().getPrice90Day();
		float extraCost = company.getBillingSettings().getWarrantyExtraCost();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getLimitedWarrantyStartDate(), company.getTrialPeriod().getLimitedWarrantyDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "limitedWarranty", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getWarrantyPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getWarrantyPropertyPrices(), bill.getTier(), propertyId, productId, serviceId, leadsProgramId, company.getBillingSettings().getPrice90Day(), company.getBillingSettings().getWarrantyExtraCost(), bill.getPrepaidWarrantiesRemaining(), alpPricing);
			int prepaidWarrantiesUsed = bill.getPrepaidWarrantiesRemaining() - prepaidBalance;
			bill.setPrepaidWarrantiesRemaining(prepaidBalance);
			bill.setPrepaidWarrantiesUsed(bill.getPrepaidWarrantiesUsed() + prepaidWarrantiesUsed);
		} else if (bill.getPrepaidWarrantiesRemaining() > 0) {
			bill.setPrepaidWarrantiesRemaining(bill.getPrepaidWarrantiesRemaining() - 1);
			bill.setPrepaidWarrantiesUsed(bill.getPrepaidWarrantiesUsed() + 1);
			bill.getWarrantyPropertyPrices().put(productId, 0.0f);
		} else {
			bill.getWarrantyPropertyPrices().put(productId, pricePerWarranty + extraCost);

			// mark the invoice when prepaid warranties have run out
			if (bill.getPrepaidWarrantiesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	/**
	 * Prepaid units are drawn only when the termite price is positive, so a company priced at 0
	 * keeps its balance. NO_PREPAID follows the same rule as for RecallCheks.
	 */
	private static void handleTermiteWarranty(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerTermite = company.getBillingSettings().getPriceTermiteWarranties();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getTermiteStartDate(), company.getTrialPeriod().getTermiteDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "termiteProtection", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getTermitePropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getTermitePropertyPrices(), bill.getTier(), propertyId, productId, "termiteProtection", leadsProgramId, company.getBillingSettings().getPriceTermiteWarranties(), 0.0f, bill.getPrepaidTermitesRemaining(), alpPricing);
			int prepaidTPPsUsed = bill.getPrepaidTermitesRemaining() - prepaidBalance;
			bill.setPrepaidTermitesRemaining(prepaidBalance);
			bill.setPrepaidTermitesUsed(bill.getPrepaidTermitesUsed() + prepaidTPPsUsed);
		} else if (pricePerTermite > 0 && bill.getPrepaidTermitesRemaining() > 0) {
			bill.setPrepaidTermitesRemaining(bill.getPrepaidTermitesRemaining() - 1);
			bill.setPrepaidTermitesUsed(bill.getPrepaidTermitesUsed() + 1);
			bill.getTermitePropertyPrices().put(productId, 0.0f);
		} else {
			bill.getTermitePropertyPrices().put(productId, pricePerTermite);

			// mark the invoice when prepaid termite plans have run out
			if (bill.getPrepaidTermitesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	/**
	 * Same order as handleTermiteWarranty, using the sewer guard price and counters;
	 * handleBroadviewProduct receives no extra cost.
	 */
	private static void handleSewerGuard(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerSewerGuard = company.getBillingSettings().getPriceSewerGuard();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getSewerGuardStartDate(), company.getTrialPeriod().getSewerGuardDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "sewerGuard", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getSewerGuardPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getSewerGuardPropertyPrices(), bill.getTier(), propertyId, productId, "sewerGuard", leadsProgramId, company.getBillingSettings().getPriceSewerGuard(), 0.0f, bill.getPrepaidSewerGuardsRemaining(), alpPricing);
			int prepaidSGsUsed = bill.getPrepaidSewerGuardsRemaining() - prepaidBalance;
			bill.setPrepaidSewerGuardsRemaining(prepaidBalance);
			bill.setPrepaidSewerGuardsUsed(bill.getPrepaidSewerGuardsUsed() + prepaidSGsUsed);
		} else if (pricePerSewerGuard > 0 && bill.getPrepaidSewerGuardsRemaining() > 0) {
			bill.setPrepaidSewerGuardsRemaining(bill.getPrepaidSewerGuardsRemaining() - 1);
			bill.setPrepaidSewerGuardsUsed(bill.getPrepaidSewerGuardsUsed() + 1);
			bill.getSewerGuardPropertyPrices().put(productId, 0.0f);
		} else {
			bill.getSewerGuardPropertyPrices().put(productId, pricePerSewerGuard);

			// mark the invoice when prepaid sewer guards have run out
			if (bill.getPrepaidSewerGuardsUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	/**
	 * Same order as handleTermiteWarranty, using the mold safe price, trial dates and counters.
	 */
	private static void handleMoldSafe(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerMoldSafe = company.getBillingSettings().getPriceMoldSafe();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getMoldSafeStartDate(), company.getTrialPeriod().getMoldSafeDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "moldSafe", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getMoldSafePropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getMoldSafePropertyPrices(), bill.getTier(), propertyId, productId, "moldSafe", leadsProgramId, company.getBillingSettings().getPriceMoldSafe(), 0.0f, bill.getPrepaidMoldSafesRemaining(), alpPricing);
			int prepaidMoldSafesUsed = bill.getPrepaidMoldSafesRemaining() - prepaidBalance;
			bill.setPrepaidMoldSafesRemaining(prepaidBalance);
			bill.setPrepaidMoldSafesUsed(bill.getPrepaidMoldSafesUsed() + prepaidMoldSafesUsed);
		} else if (pricePerMoldSafe > 0 && bill.getPrepaidMoldSafesRemaining() > 0) {
			bill.setPrepaidMoldSafesRemaining(bill.getPrepaidMoldSafesRemaining() - 1);
			bill.setPrepaidMoldSafesUsed(bill.getPrepaidMoldSafesUsed() + 1);
			bill.getMoldSafePropertyPrices().put(productId, 0.0f);
		} else {
			bill.getMoldSafePropertyPrices().put(productId, pricePerMoldSafe);

			// mark the invoice when prepaid mold safes have run out
			if (bill.getPrepaidMoldSafesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	/**
	 * The roof trial dates are read directly from TrialPeriod, so roof trials apply here even
	 * though getTrialStartDate returns null for roof plans.
	 */
	private static void handleRoofProtectionPlan(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerRoofProtectionPlan = company.getBillingSettings().getPriceRoofProtectionPlan();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRoofProtectionPlanStartDate(), company.getTrialPeriod().getRoofProtectionPlanDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "roofProtectionPlan", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getRoofProtectionPlanPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getRoofProtectionPlanPropertyPrices(), bill.getTier(), propertyId, productId, "roofProtectionPlan", leadsProgramId, company.getBillingSettings().getPriceRoofProtectionPlan(), 0.0f, bill.getPrepaidRoofProtectionPlansRemaining(), alpPricing);
			int prepaidRoofProtectionPlansUsed = bill.getPrepaidRoofProtectionPlansRemaining() - prepaidBalance;
			bill.setPrepaidRoofProtectionPlansRemaining(prepaidBalance);
			bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidRoofProtectionPlansUsed() + prepaidRoofProtectionPlansUsed);
		} else if (pricePerRoofProtectionPlan > 0 && bill.getPrepaidRoofProtectionPlansRemaining() > 0) {
			bill.setPrepaidRoofProtectionPlansRemaining(bill.getPrepaidRoofProtectionPlansRemaining() - 1);
			bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidRoofProtectionPlansUsed() + 1);
			bill.getRoofProtectionPlanPropertyPrices().put(productId, 0.0f);
		} else {
			bill.getRoofProtectionPlanPropertyPrices().put(productId, pricePerRoofProtectionPlan);

			// mark the invoice when prepaid roof protection plans have run out
			if (bill.getPrepaidRoofProtectionPlansUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	/**
	 * No trial and no prepaid units. Promo gives 0, and complete lead info is priced by
	 * handleBroadviewProduct with a balance of 0, whose return value is ignored. Anything else
	 * gets the company price.
	 */
	private static void handleBuyBackGuarantee(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		float pricePerBuyBackGuarantee = company.getBillingSettings().getPriceBuyBackGuarantee();
		boolean isLeads = isLeadsProduct(leadsProgramId, "buyBackGuarantee", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo) {
			bill.getBuyBackGuarantees().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getBuyBackGuarantees(), bill.getTier(), propertyId, productId, "buyBackGuarantee", leadsProgramId, company.getBillingSettings().getPriceBuyBackGuarantee(), 0.0f, 0, alpPricing);
		} else {
			bill.getBuyBackGuarantees().put(productId, pricePerBuyBackGuarantee);
		}
	}

	/**
	 * The modifier text selects one of three company prices; any other modifier leaves the price
	 * at 0. Complete-lead products use the third-level price as the default and the generic
	 * prepaid item count. Other products draw a prepaid item when priced above 0. Running out sets
	 * no NO_PREPAID state here.
	 */
	private static void handleNXTStructuralWarranty(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing, String modifier) {
		float price = 0.0f;
		if ("1 ($10k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT1StructuralWarranty();
		} else if ("2 ($25k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT2StructuralWarranty();
		} else if ("3 ($100k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT3StructuralWarranty();
		}

		// Only the third modifier level is checked against the NXT trial dates.
		boolean isTrial = "3 ($100k)".equals(modifier) && isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getNxt1StartDate(), company.getTrialPeriod().getNxt1Duration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "nxtStructuralWarranty", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrial) {
			bill.getNxtStructuralWarranties().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidsRemaining = bill.getPrepaidItemsRemaining().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") : 0;
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getNxtStructuralWarranties(), bill.getTier(), propertyId, productId, "nxtStructuralWarranty", leadsProgramId, company.getBillingSettings().getPriceNXT3StructuralWarranty(), 0.0f, prepaidsRemaining, alpPricing);
			int prepaidsUsed = prepaidsRemaining - prepaidBalance;
			if (prepaidsUsed > 0) {
				bill.getPrepaidItemsRemaining().put("nxtStructuralWarrantyTier", prepaidBalance);
				bill.getPrepaidItemsUsed().put("nxtStructuralWarranty", bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + prepaidsUsed : prepaidsUsed);
				bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + prepaidsUsed : prepaidsUsed);
			}
		} else if (price > 0 && bill.getPrepaidItemsRemaining().containsKey("nxtStructuralWarranty") && bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") > 0) {
			bill.getPrepaidItemsRemaining().put("nxtStructuralWarranty", bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") - 1);
			bill.getPrepaidItemsUsed().put("nxtStructuralWarranty", bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + 1 : 1);
			bill.getNxtStructuralWarranties().put(productId, 0.0f);
		} else {
			bill.getNxtStructuralWarranties().put(productId, price);
		}
	}

	/**
	 * Promo or trial gives 0. Otherwise a prepaid unit is used when the price is positive, or else
	 * the company's radon price is listed and NO_PREPAID is set if units were used earlier.
	 */
	private static void handleRadonProtectionPlan(long productId, Date dateSubmitted, boolean isPromo, Invoice bill, BillableGroup company) {
		float pricePerRadonProtectionPlan = company.getBillingSettings().getPriceRadon();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRadonStartDate(), company.getTrialPeriod().getRadonDuration());

		if (isPromo || isTrialPeriod) {
			bill.getRadonPropertyPrices().put(productId, 0.0f);
		} else {
			if (pricePerRadonProtectionPlan > 0 && bill.getPrepaidRadonsRemaining() > 0) {
				bill.setPrepaidRadonsRemaining(bill.getPrepaidRadonsRemaining() - 1);
				bill.setPrepaidRadonsUsed(bill.getPrepaidRadonsUsed() + 1);
				bill.getRadonPropertyPrices().put(productId, 0.0f);
			} else {
				bill.getRadonPropertyPrices().put(productId, pricePerRadonProtectionPlan);

				// mark the invoice when prepaid radon plans have run out
				if (bill.getPrepaidRadonsUsed() > 0) {
                	bill.setInvoiceState(InvoiceState.NO_PREPAID);
				}
			}
		}
	}

    /**
     * For each sub-account, finds RecallCheks submitted under its id in the bill's period and
     * splits each consumer sale's net, the price less 9.00. A percent gives the sub-account that
     * share; otherwise a fixed fee capped at the net. Example: a price of 29 at 25% gives a net of
     * 20, 5 to the sub-account and an item cost of -15. Sub-accounts with no rows produce no
     * invoice.
     */
    private static List<Invoice> handleSubAccounts(PersistenceInterface pi, Invoice bill, BillableGroup company) {
    	List<Invoice> subAccountInvoices = new ArrayList<Invoice>();
        Date beginDate = bill.getStartDate();
        Date endDate = bill.getEndDate();
        for (SubAccount subAccount : company.getSubAccounts()) {
            List<Object[]> productInfos = (List<Object[]>) pi.searchClassByCriteria(
                    RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany(beginDate, endDate, subAccount.getId()));
            
        
            Invoice subAccountBill = new Invoice();
            subAccountBill.setCompanyId(subAccount.getId());
            subAccountBill.setStartDate(beginDate);
            subAccountBill.setEndDate(endDate);
            subAccountBill.setCompanyName(subAccount.getCompanyName());
            
            if(productInfos.size() == 0) {
            	continue;
            }
            float subAccountTotalProceeds = 0.0f;
            for(Object[] productInfo : productInfos) {
            	long productId = (Long)productInfo[PRODUCT_ID_INDEX];
            	String submittedBy = (String)productInfo[SUBMITTED_BY_INDEX];
            	float price = (Float)productInfo[PRICE_INDEX];
            	// Only consumer submissions are split; a null submittedBy throws
            	// NullPointerException here.
            	if(!submittedBy.equals("Consumer")) {
            		continue;
            	}
                float netProceeds = price - 9.0f;

                float inspectorProceeds = 0.0f;
                float subAccountProceeds = 0.0f;

                SubAccountItem invoiceItem = new SubAccountItem();
                invoiceItem.setCompanyId(company.getId());
                invoiceItem.setSubAccountId(subAccount.getId());
                invoiceItem.setPropertyId(productId);


                // A net of 0 or less all goes to the inspector: a price of 7 gives -2, recorded as
                // an item cost of +2.
                if (netProceeds <= 0) {
                    inspectorProceeds = netProceeds;
                } else if (subAccount.getPercentOfProceeds() != 0) {
                    // Going through Double.toString turns the double setting into the float
                    // nearest its decimal text.
                    float percentToSubAccount = Float.parseFloat(Double.toString(subAccount.getPercentOfProceeds()));
                    subAccountProceeds = (percentToSubAccount / 100) * netProceeds;
                    inspectorProceeds = netProceeds - subAccountProceeds;
                } else if (subAccount.getFixedFee() != 0) {
                    float fixedFee = Float.parseFloat(Double.toString(subAccount.getFixedFee()));
                    subAccountProceeds = (fixedFee <= netProceeds ? fixedFee : netProceeds);
                    inspectorProceeds = netProceeds - fixedFee;
                } else {
                    inspectorProceeds = netProceeds;
                }
                subAccountTotalProceeds += subAccountProceeds;
                invoiceItem.setCost(-1 * inspectorProceeds);
                bill.getSubAccountPropertyProceeds().add(invoiceItem);

                // The sub-account's share becomes a consumer price on its own bill, which is what
                // isBillEmpty later finds there.
                subAccountBill.getConsumerRecallChekPropertyPrices().put(productId, subAccountProceeds);
            }
            subAccountInvoices.add(subAccountBill);
        }
        return subAccountInvoices;
	}
	
	
	/**
	 * Only map sizes are tested, so a bill whose entries are all priced 0 still counts as
	 * non-empty.
	 */
	public static boolean isBillEmpty(Invoice invoice) {
		return isBillEmptyWithoutModifications(invoice) && invoice.getModifications().size() == 0;
	}

    private static boolean isBillEmptyWithoutModifications(Invoice invoice) {
        if(isServicesInvoice(invoice)) {
    		return false;
    	} else if(isCommissionInvoice(invoice)) {
    		return false;
    	}
    	return true;
    }
	
    /**
     * Call center stats on their own are enough to make this true.
     */
    private static boolean isServicesInvoice(Invoice invoice) {
        return invoice.getConsumerRecallChekPropertyPrices().size() != 0 ||
        invoice.getRecallChekPropertyPrices().size() != 0 ||
        invoice.getSubAccountPropertyProceeds().size() != 0 ||
        invoice.getWarrantyPropertyPrices().size() != 0 ||
        invoice.getSewerGuardPropertyPrices().size() != 0 ||
        invoice.getMoldSafePropertyPrices().size() != 0 ||	      	
        invoice.getRadonPropertyPrices().size() != 0 ||
        invoice.getRoofProtectionPlanPropertyPrices().size() != 0 ||
        invoice.getInspectionPropertyPrices().size() != 0 ||
        invoice.getBuyBackGuarantees().size() != 0 ||
        invoice.getTermitePropertyPrices().size() != 0 ||
        invoice.getCallcenterStats() != null;
    }
	
	/**
	 * Any lead payout, product sale commission or invoice entry makes this true.
	 */
	private static boolean isCommissionInvoice(Invoice invoice) {
		return invoice.getLeadPayOuts().size() != 0 || 
		invoice.getProductSaleCommissions().size() != 0 ||
		invoice.getInvoiceEntries().size() > 0;
	}

	/**
	 * For each company billed by the account, counts the RecallChecks in the period that are not
	 * leads products at the company's tier and keeps non-zero counts. If the account pays
	 * commission, each of its RecallCheks is payable when the company is eligible and either leads
	 * are covered or the product isn't a leads product, unless that company is billed here.
	 * Otherwise it is tallied as ineligible. A total of exactly 0 marks the invoice reviewed.
	 */
	public static IntegrationInvoice generateIntegrationInvoice(PersistenceInterface pi, IntegrationAccount integrationAccount, Date beginDate, Date endDate) {
		IntegrationInvoice invoice = new IntegrationInvoice();
		log.info("Generating integration invoice for "+integrationAccount.getCompanyName());
		List<Object> companyIdsToBill = getCompaniesProjection(pi, integrationAccount.getId());
		log.info(companyIdsToBill.size()+" companies billed by this company");
		for(Object companyIdObject : companyIdsToBill) {
			long companyId = (Long)companyIdObject;
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			List<Object[]> productIds = (List<Object[]>) pi.searchClassByCriteria(
	                RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany(beginDate, endDate, companyId));
			int rcCount = 0;
			for(Object[] productIdObject : productIds) {
				long leadsProgramId = productIdObject[LEADS_PROGRAM_ID_INDEX]!=null?(Long)productIdObject[LEADS_PROGRAM_ID_INDEX]:0;
		        if(!isLeadsProduct(leadsProgramId,"recallchek", company.getTier())) {
		        	rcCount++;
		        }
			}
			if(rcCount > 0) {
				invoice.getRecallCheksToBill().put(companyId,rcCount);
			}
		}
		List<Long> productIds = DatabaseRoutines.getProductIdsByIntegrationAccount(pi, beginDate, endDate, integrationAccount.getId(), RecallChek.class);
		if(integrationAccount.getCommission() > 0) {
			for(Long productId : productIds) {
				RecallChek recallchek = DatabaseRoutines.getObjectById(pi, productId, RecallChek.class);
				BillableGroup company = recallchek.getProperty().getCompany();
				long leadsProgramId = recallchek.getProperty().getNewLeadsProgram()!=null?recallchek.getProperty().getNewLeadsProgram().getId():0;
				// Commission eligibility needs the company flag plus either a non-zero commission
				// on leads or a product that is not a leads product.
				if(company.getBillingSettings().isThirdPartySubmissionCommissionEligible() && (integrationAccount.getCommissionOnLeads() != 0 || !isLeadsProduct(leadsProgramId,"recallchek", recallchek.getProperty().getCompany().getTier()))) {
					if(!invoice.getRecallCheksToBill().containsKey(recallchek.getProperty().getCompany().getId())) {
						invoice.setCommissionPayableProperties(invoice.getCommissionPayableProperties()+1);
					}
				} else {
					if(!invoice.getCommissionInelegibleProperties().containsKey(company.getId())) {
						invoice.getCommissionInelegibleProperties().put(company.getId(),0);
					}
					invoice.getCommissionInelegibleProperties().put(company.getId(), invoice.getCommissionInelegibleProperties().get(company.getId())+1);
				}
			}
		}
		invoice.getPayForServices().putAll(getPayForServices(pi, integrationAccount, beginDate, endDate));
		invoice.setCommissionAmount(integrationAccount.getCommission());
		invoice.setEndDate(endDate);
		invoice.setIntegrationAccountId(integrationAccount.getId());
		invoice.setCompanyName(integrationAccount.getCompanyName());
		invoice.setStartDate(beginDate);
		invoice.setBillAmount(integrationAccount.getBillAmount());
		invoice.setReviewed(InvoiceUtility.getInvoiceTotal(invoice) == 0);
		return invoice;
	}
	

	/**
	 * For each service the account pays for, lists valid products of that service submitted in the
	 * period, with no company filter. Each cost is keyed "serviceId<TAB>productId", so the
	 * integration total subtracts it once per product.
	 */
	private static Map<String, Float> getPayForServices(PersistenceInterface pi, IntegrationAccount integrationAccount, Date beginDate, Date endDate) {
		Map<String, Float> payForServices = new HashMap<String, Float>();
		for(Map.Entry<String, Float> entry : integrationAccount.getPayForServices().entrySet()) {
			String serviceId = entry.getKey();
			Float cost = entry.getValue();
			// The ids come back from the native query as BigInteger and are written into the key
			// as decimal text.
			List<BigInteger> productIds = pi.getSession().createSQLQuery("select id from products where serviceId=:serviceId and valid='true' and dateSubmitted between '"+FormatUtility.getDateTimeSQLString(beginDate)+"' and '"+FormatUtility.getDateTimeSQLString(endDate)+"'").setString("serviceId", entry.getKey()).list();
			for(BigInteger productId : productIds) {
				payForServices.put(serviceId+"\t"+productId, cost);
			}
		}
		return payForServices;
	}


	/**
	 * Returns at most one invoice, created when the first enrolled company is found. Every
	 * enrolled company of every fee-charging program adds a negative modification of the program's
	 * third-party monthly fee, keyed by an HTML block of its contact details. An empty list
	 * results when no company is enrolled.
	 */
	public static List<IntegrationInvoice> generateLeadsProgramFeeInvoices(
			PersistenceInterface pi,
			IntegrationAccount integrator,
			Date beginDate,
			Date endDate) {
		List<LeadsProgram> leadsProgramsWithFees = getLeadsProgramsByThirdPartyFee(pi, integrator.getId());
		List<IntegrationInvoice> invoices = new ArrayList<IntegrationInvoice>();
		if (leadsProgramsWithFees.size() == 0) {
			return invoices;
		}
		IntegrationInvoice invoice=null;
		for(LeadsProgram leadsProgram:leadsProgramsWithFees){
			List<BillableGroup> companiesEnrolled = (List<BillableGroup>)pi.searchClassByCriteria(BillableGroup.class, 
					getBillableGroupsByProgram(leadsProgram));
			for (BillableGroup company: companiesEnrolled) {
				log.info("Company "+company.getId()+" is enrolled in leads program "+leadsProgram.getId()+" with third party fee to "+leadsProgram.getThirdPartyId());
				if(invoice==null){
					invoice = new IntegrationInvoice(integrator, beginDate, endDate);
					invoices.add(invoice);
				}
				invoice.getModifications().put(leadsProgram.getMainCompany()+" Fee<br/><br/>"+company.getCompanyName()+"<br/>"+company.getContactName()+"<br/>"+company.getPhoneNumber()+"<br/>"+company.getAddress()+" "+company.getCity()+", "+company.getState()+" "+company.getZipcode()+"<br/>", -1*leadsProgram.getThirdPartyMonthlyFee());
			}
		}
		return invoices;
	}

	private static List<SearchCriteria> getBillableGroupsByProgram(LeadsProgram leadsProgram) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("newLeadsProgram", leadsProgram, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}


	/**
	 * Programs that pay this integrator a non-zero third-party monthly fee.
	 */
	private static List<LeadsProgram> getLeadsProgramsByThirdPartyFee(
			PersistenceInterface pi, long integratorId) {
		List<LeadsProgram> leadsProgram = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("thirdPartyId",integratorId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("thirdPartyMonthlyFee",0.0f, SearchCriteria.searchTypes.INEQUALITY));
		leadsProgram = (List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, constraints);
		return leadsProgram;
	}



	/**
	 * Ids of companies whose billing settings name this integration account in billedBy.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> getCompaniesProjection(PersistenceInterface pi, long integrationId) {
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
    	searchConstraints.add(new SearchCriteria("billingSettings.billedBy", integrationId, SearchCriteria.searchTypes.EQUALITY));
    	searchConstraints.add(new SearchCriteria("billingSettings", "billingSettings", SearchCriteria.searchTypes.ALIAS));
    	searchConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		return (List<Object>)pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
	}


	/**
	 * Sends an auth-capture against the stored customer and payment profile to the Authorize.Net
	 * XML API, with credentials from PasswordManager. The gateway response is returned for the
	 * caller to inspect.
	 */
	public static ANetApiResponse chargeCustomerAccount(PersistenceInterface pi,
            String cimId, 
            String cimPaymentId, 
            float amountToCharge) {
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		// Rounds to cents and removes commas from the formatted text before BigDecimal parses it.
		BigDecimal roundedAmountToCharge = new BigDecimal(FormatUtility.formatPrice(amountToCharge,2).replace(",", ""));
		CreateCustomerProfileTransactionRequest transactionRequest = CIMRequestTransform.createAuthCaptureTransaction(
				login, 
				transactionKey,
				cimId,
				cimPaymentId,
				roundedAmountToCharge);
		ANetApiResponse transactionResponse = (ANetApiResponse) APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", transactionRequest, CreateCustomerProfileTransactionResponse.class);
		return transactionResponse;
	}

	/**
	 * Complete means a valid lead on the property plus at least one phone number that passes the
	 * format check.
	 */
	private static boolean isCompleteLeadInfo(boolean isValidLead,
			String phoneNumber, String alternatePhoneNumber) {
		boolean isComplete = false;
		isComplete = isValidLead &&
				(ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber) ||
				ValidationUtility.isValidPhoneNumberFormatMany(alternatePhoneNumber));
		return isComplete;
	}

	/**
	 * Matches invoices whose start and end dates equal the given ones exactly.
	 */
	@SuppressWarnings("unchecked")
	public static List<Invoice> getInvoices(PersistenceInterface pi, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("startDate", startDate, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("endDate", endDate, SearchCriteria.searchTypes.EQUALITY));
		return (List<Invoice>)pi.searchClassByCriteria(Invoice.class, constraints);
	}


	/**
	 * Dispatches each id by invoice class and recalculates it only while it is still open. The
	 * counter starts at 1 and the session is replaced before the 50th, 100th and later ids, so the
	 * first session handles 49 invoices and each later one 50.
	 */
	public static void recalculateInvoices(List<Long> invoiceIds) {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			int i = 1;
			for(Long invoiceId : invoiceIds) {
				if(i % 50 == 0)  {
					pi.close();
					pi = new PersistenceInterface();
				}
				Object invoiceObject = getInvoice(pi, invoiceId.longValue());
				if(invoiceObject instanceof Invoice) {
					Invoice invoice = (Invoice)invoiceObject;
					// An invoice holding only modifications is not regenerated; only a negative
					// total is flagged on it.
					if(InvoiceUtility.isBillEmptyWithoutModifications(invoice) && invoice.getModifications().size() > 0) {
						log.info("Skipping invoice "+invoiceId+" because it is empty but has modifications.");
						float total = InvoiceUtility.getInvoiceTotal(invoice);
						if(total < 0) {
							invoice.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
						}
					} else if(!invoice.isReviewed()) {
						log.info("Recalculating invoice "+invoice.getId());
						
						// Must come before recalculateInvoice. Generation starts from the
						// company's current balances, which would otherwise already lack the units
						// this invoice consumed.
						rollBackPrepaidItems(pi, invoice);

						recalculateInvoice(pi, invoice);
						BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
						setCompanyBillingStatus(pi, company);
					}
				} else if(invoiceObject instanceof IntegrationInvoice) {
					IntegrationInvoice integrationInvoice = (IntegrationInvoice)invoiceObject;
					// Rebuilt only while the amount billed is exactly 0, so an integration invoice
					// with any payment keeps its figures.
					if(integrationInvoice.getAmountBilled() == 0) {
						log.info("Recalculating integration invoice "+integrationInvoice.getId());
						recalculateIntegrationInvoice(pi, integrationInvoice);
					}
				} else if(invoiceObject instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice leadRecipientInvoice = (LeadRecipientInvoice) invoiceObject;
					if(!leadRecipientInvoice.isReviewed()) {
						log.info("Recalculating lead recipient invoice "+invoiceId);
						LeadRecipientInvoiceUtility.recalculateInvoice(pi, leadRecipientInvoice);
					}
				} else if(invoiceObject instanceof FranchiseInvoice) {
					FranchiseInvoice franchiseInvoice = (FranchiseInvoice) invoiceObject;
					if(!franchiseInvoice.isReviewed()) {
						log.info("Recalculating lead recipient invoice "+invoiceId);
						FranchiseInvoiceUtility.recalculateInvoice(pi, franchiseInvoice);
					}

				}
				i++;
			}
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
	}

	/**
	 * Generates a fresh invoice for the same account and period and copies its counts, amounts and
	 * maps onto the stored one. The stored invoice's modifications and reviewed flag are not
	 * touched.
	 */
	private static void recalculateIntegrationInvoice(PersistenceInterface pi,
			IntegrationInvoice invoice) {
		IntegrationAccount integrationAccount = DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);
		IntegrationInvoice newInvoice = generateIntegrationInvoice(pi, integrationAccount, invoice.getStartDate(), invoice.getEndDate());
		invoice.getRecallCheksToBill().clear();
		invoice.getCommissionInelegibleProperties().clear();
		invoice.getPayForServices().clear();
		invoice.getRecallCheksToBill().putAll(newInvoice.getRecallCheksToBill());
		invoice.setBillAmount(newInvoice.getBillAmount());
		invoice.setCommissionAmount(newInvoice.getCommissionAmount());
		invoice.setCommissionPayableProperties(newInvoice.getCommissionPayableProperties());
		invoice.setCompanyName(newInvoice.getCompanyName());
		invoice.getCommissionInelegibleProperties().putAll(newInvoice.getCommissionInelegibleProperties());
		invoice.getPayForServices().putAll(newInvoice.getPayForServices());
	}

	/**
	 * Adds back the units this invoice used and the credit it applied; for example, 3 RecallCheks
	 * on the company plus 5 used gives 8. When the invoice carries a prepaid order,
	 * rollbackPrepaidOrder then takes that order's units off again.
	 */
	public static void rollBackPrepaidItems(PersistenceInterface pi,
			Invoice invoice) {
        int prepaidRecalls = invoice.getPrepaidRecallCheksUsed();
        int prepaidWarranties = invoice.getPrepaidWarrantiesUsed();
        int prepaidTermites = invoice.getPrepaidTermitesUsed();
        int prepaidSewerGards = invoice.getPrepaidSewerGuardsUsed();
        int prepaidRadons =  invoice.getPrepaidRadonsUsed();
        int prepaidMoldSafes = invoice.getPrepaidMoldSafesUsed();
        int prepaidRoofProtectionPlans = invoice.getPrepaidRoofProtectionPlansUsed();
		
        
        BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
        company.getBillingSettings().setPrepaidRecallCheks(company.getBillingSettings().getPrepaidRecallCheks()+prepaidRecalls);
        company.getBillingSettings().setPrepaid90DayWarranties(company.getBillingSettings().getPrepaid90DayWarranties()+prepaidWarranties);
        company.getBillingSettings().setPrepaidTermiteWarranties(company.getBillingSettings().getPrepaidTermiteWarranties()+prepaidTermites);
        company.getBillingSettings().setPrepaidSewerGuards(company.getBillingSettings().getPrepaidSewerGuards()+prepaidSewerGards);
        company.getBillingSettings().setPrepaidRadons(company.getBillingSettings().getPrepaidRadons()+prepaidRadons);
        company.getBillingSettings().setPrepaidMoldSafes(company.getBillingSettings().getPrepaidMoldSafes()+prepaidMoldSafes);
        company.getBillingSettings().setPrepaidRoofProtectionPlans(company.getBillingSettings().getPrepaidRoofProtectionPlans()+prepaidRoofProtectionPlans);
        CompanyUtility.addPrepaidItems(invoice.getPrepaidItemsUsed(), company.getBillingSettings().getPrepaidItems());
        company.getBillingSettings().setInvoiceCredit(company.getBillingSettings().getInvoiceCredit()+invoice.getAmountCredited());
        if(invoice.getPrepaidOrder() != null) {
        	rollbackPrepaidOrder(pi, invoice.getCompanyId(), invoice.getPrepaidOrder());
        }
	}
	
	/**
	 * Subtracts purchased plus free units for the five types the order carries; for example, 10
	 * prepaid and 2 free RecallCheks remove 12.
	 */
	private static void rollbackPrepaidOrder(PersistenceInterface pi, long companyId, PrePaidOrder order) {
		int prepaidRecalls = order.getPrePaidRecalls() + order.getFreeRecalls();
		int prepaidWarranties = order.getPrePaidWarranties() + order.getFreeWarranties();
		int prepaidTermites = order.getPrePaidTermiteWarranties() + order.getFreeTermiteWarranties();
		int prepaidSewerGards = order.getPrePaidSewerGards() + order.getFreeSewerGards();
		int prepaidMoldSafes = order.getPrePaidMoldSafes() +  order.getFreeMoldSafes();
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		company.getBillingSettings().setPrepaidRecallCheks(company.getBillingSettings().getPrepaidRecallCheks() - prepaidRecalls);
		company.getBillingSettings().setPrepaid90DayWarranties(company.getBillingSettings().getPrepaid90DayWarranties() - prepaidWarranties);
		company.getBillingSettings().setPrepaidTermiteWarranties(company.getBillingSettings().getPrepaidTermiteWarranties() - prepaidTermites);
		company.getBillingSettings().setPrepaidSewerGuards(company.getBillingSettings().getPrepaidSewerGuards() - prepaidSewerGards);
		company.getBillingSettings().setPrepaidMoldSafes(company.getBillingSettings().getPrepaidMoldSafes() - prepaidMoldSafes);
	}
	
	/**
	 * Classifies the stored invoice as services only, commissions only, or both, and regenerates
	 * with the matching generators into newInvoices. The regenerated maps and prepaid counters are
	 * then copied onto the stored invoice. Invoices with call center stats are left alone, and if
	 * no regenerated invoice exists for the company, the stored one is deleted.
	 */
	private static void recalculateInvoice(PersistenceInterface pi, Invoice invoice) {
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		List<Invoice> newInvoices = new ArrayList<Invoice>();
		Invoice newInvoice = null;
		boolean servicesInvoice = isServicesInvoice(invoice) && !isCommissionInvoice(invoice);
		boolean commissionInvoice = !isServicesInvoice(invoice) && isCommissionInvoice(invoice);
		boolean servicesAndCommissionInvoice = isServicesInvoice(invoice) && isCommissionInvoice(invoice);
		// Lead payouts are regenerated only when the invoice has no entries and the company has a
		// program other than the two held in ALP_ELITE and ALP_D. The empty commission maps passed
		// below add no precomputed entries.
		boolean recalculateLeads = invoice.getInvoiceEntries().size() == 0 && company.getNewLeadsProgram() != null && company.getNewLeadsProgram().getId() != ALP_ELITE && company.getNewLeadsProgram().getId() != ALP_D;
		float excessCredit = 0;
		
		// Supplies the hipCompany flag passed to generateInvoicesByCompany for this period.
		List<Long> hipCompanies = CompanyUtility.getHIPCompanies(pi, invoice.getStartDate(), invoice.getEndDate());

		if (invoice.getCallcenterStats() != null)
			return;
		
		if ("static".equals(invoice.getInvoicingStrategy())) {
			newInvoice = recalculateStaticInvoice(pi, company, invoice);
		} else if (servicesInvoice) {
			generateInvoicesByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, invoice.getTier(), invoice.getId(), getALPPrices().get(invoice.getCompanyId()), null, hipCompanies.contains(company.getId()));
		} else if (servicesAndCommissionInvoice) {
			Invoice mainInvoice = generateInvoicesByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, invoice.getTier(), invoice.getId(), getALPPrices().get(invoice.getCompanyId()), null, hipCompanies.contains(company.getId()));
			if (recalculateLeads) { 
				generateLeadsPayoutByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, mainInvoice, invoice.getTier(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>());
			} else if (mainInvoice == null) {
				newInvoice = new Invoice();
			}
		} else if (commissionInvoice) {
			if (!recalculateLeads)
				return;
			generateLeadsPayoutByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, null, invoice.getTier(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>(), new HashMap<Long, List<InvoiceEntry>>());
		}

		// newInvoices can also hold sub-account invoices, so the match is made on the company id.
		for (Invoice searchedInvoice : newInvoices) {
			if (searchedInvoice.getCompanyId() == invoice.getCompanyId()) {
				newInvoice = searchedInvoice;
				break;
			}
		}
		// Nothing billable was regenerated, so the stored invoice is removed through the session.
		if (newInvoice == null) {
			log.info("No new invoice created, deleting original invoice");
			pi.getSession().delete(invoice);
			return;
		}
		
		if (recalculateLeads) {
			invoice.getLeadPayOuts().clear();
			invoice.getProductSaleCommissions().clear();
			invoice.getLeadPayOuts().putAll(newInvoice.getLeadPayOuts());
			invoice.getProductSaleCommissions().putAll(newInvoice.getProductSaleCommissions());
		}

		invoice.getConsumerRecallChekPropertyPrices().clear();
		invoice.getRecallChekPropertyPrices().clear();
		invoice.getSubAccountPropertyProceeds().clear();
		invoice.getWarrantyPropertyPrices().clear();
		invoice.getTermitePropertyPrices().clear();	
		invoice.getSewerGuardPropertyPrices().clear();
		invoice.getRadonPropertyPrices().clear();	
		invoice.getMoldSafePropertyPrices().clear();
		invoice.getRoofProtectionPlanPropertyPrices().clear();
		invoice.getBuyBackGuarantees().clear();
		invoice.getPrintOrderPrices().clear();
		invoice.getIncompleteLeadProperties().clear();
		invoice.getInspectionPropertyPrices().clear();
		invoice.getNxtStructuralWarranties().clear();
		invoice.getPrepaidItemsUsed().clear();
		invoice.getPrepaidItemsRemaining().clear();
		// The porch discount is found by its label prefix because its key includes the percent;
		// the regenerated modifications add the current one back. Other modifications are kept and
		// are replaced only by entries with equal keys.
		removePorchBundleModification(invoice.getModifications());
		
		if (invoice.getDivision() == null || "ISG".equals(invoice.getDivision())) {
			invoice.getConsumerRecallChekPropertyPrices().putAll(newInvoice.getConsumerRecallChekPropertyPrices());
			invoice.getRecallChekPropertyPrices().putAll(newInvoice.getRecallChekPropertyPrices());
			invoice.getSubAccountPropertyProceeds().addAll(newInvoice.getSubAccountPropertyProceeds());
			invoice.getWarrantyPropertyPrices().putAll(newInvoice.getWarrantyPropertyPrices());
			invoice.getTermitePropertyPrices().putAll(newInvoice.getTermitePropertyPrices());
			invoice.getSewerGuardPropertyPrices().putAll(newInvoice.getSewerGuardPropertyPrices());
			invoice.getRadonPropertyPrices().putAll(newInvoice.getRadonPropertyPrices());
			invoice.getMoldSafePropertyPrices().putAll(newInvoice.getMoldSafePropertyPrices());
			invoice.getRoofProtectionPlanPropertyPrices().putAll(newInvoice.getRoofProtectionPlanPropertyPrices());
			invoice.getBuyBackGuarantees().putAll(newInvoice.getBuyBackGuarantees());
			invoice.getPrintOrderPrices().putAll(newInvoice.getPrintOrderPrices());
			invoice.getInspectionPropertyPrices().putAll(newInvoice.getInspectionPropertyPrices());
			invoice.getNxtStructuralWarranties().putAll((newInvoice.getNxtStructuralWarranties()));
			invoice.setPrepaidRecallCheksUsed(newInvoice.getPrepaidRecallCheksUsed());
			invoice.setPrepaidWarrantiesUsed(newInvoice.getPrepaidWarrantiesUsed());
			invoice.setPrepaidTermitesUsed(newInvoice.getPrepaidTermitesUsed());
			invoice.setPrepaidSewerGuardsUsed(newInvoice.getPrepaidSewerGuardsUsed());
			invoice.setPrepaidRadonsUsed(newInvoice.getPrepaidRadonsUsed());
			invoice.setPrepaidMoldSafesUsed(newInvoice.getPrepaidMoldSafesUsed());
			invoice.setPrepaidRoofProtectionPlansUsed(newInvoice.getPrepaidRoofProtectionPlansUsed());
			invoice.setPrepaidRecallCheksRemaining(newInvoice.getPrepaidRecallCheksRemaining());
			invoice.setPrepaidTermitesRemaining(newInvoice.getPrepaidTermitesRemaining());
			invoice.setPrepaidWarrantiesRemaining(newInvoice.getPrepaidWarrantiesRemaining());
			invoice.setPrepaidSewerGuardsRemaining(newInvoice.getPrepaidSewerGuardsRemaining());
			invoice.setPrepaidRadonsRemaining(newInvoice.getPrepaidRadonsRemaining());
			invoice.setPrepaidMoldSafesRemaining(newInvoice.getPrepaidMoldSafesRemaining());
			invoice.setPrepaidRoofProtectionPlansRemaining(newInvoice.getPrepaidRoofProtectionPlansRemaining());
			invoice.getModifications().putAll(newInvoice.getModifications());
			invoice.getIncompleteLeadProperties().putAll(newInvoice.getIncompleteLeadProperties());
		}
		
		invoice.getPrepaidItemsUsed().putAll(newInvoice.getPrepaidItemsUsed());
		invoice.getPrepaidItemsRemaining().putAll(newInvoice.getPrepaidItemsRemaining());
		
		invoice.setAmountCredited(newInvoice.getAmountCredited());
		invoice.setCreditRemaining(newInvoice.getCreditRemaining());
		
		excessCredit = getExcessCredit(invoice);
		if (excessCredit > 0) {
			invoice.setAmountCredited(invoice.getAmountCredited() - excessCredit);
			invoice.setCreditRemaining(invoice.getCreditRemaining() + excessCredit);
		}
		
		// Writes the recomputed balances back to the company, completing the cycle that
		// rollBackPrepaidItems started.
		updateCompanyPrepaids(company, invoice);

		// A PAYMENT_PLAN state is kept, and a null regenerated state leaves the stored state as it
		// is.
		if (!Invoice.InvoiceState.PAYMENT_PLAN.equals(invoice.getInvoiceState()) && newInvoice.getInvoiceState() != null)
			invoice.setInvoiceState(newInvoice.getInvoiceState());
		invoice.setReviewed(newInvoice.isReviewed());
	}
	
	/**
	 * Iterates over a copy so entries can be removed from the original map without a
	 * ConcurrentModificationException.
	 */
	private static void removePorchBundleModification(Map<String, Float> modifications) {
		Map<String, Float> copyModifications = new HashMap<String, Float>(modifications);
		for (Map.Entry<String, Float> entry : copyModifications.entrySet()) {
			if (entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount")))
				modifications.remove(entry.getKey());
		}
	}
	
	/**
	 * Handles each id in its own PersistenceInterface, closed in finally. An uncaught exception
	 * still ends the loop for the remaining ids. Integration and franchise invoices are only
	 * marked reviewed when nothing is due, while regular, lead recipient and contractor invoices
	 * go to their processors.
	 */
	public static void processInvoices(List<Long> invoiceIds) {
		PersistenceInterface pi = null;
		for (Long invoiceId : invoiceIds) {
			log.info("Processing invoice " + invoiceId);
			try {
				pi = new PersistenceInterface();
				Object invoiceObject = getInvoice(pi, invoiceId);
				if (invoiceObject instanceof IntegrationInvoice) {
					IntegrationInvoice integrationInvoice = (IntegrationInvoice) invoiceObject;					
					float amount = getInvoiceTotal(integrationInvoice) - integrationInvoice.getAmountBilled();
					if (amount == 0)
						integrationInvoice.setReviewed(true);
				} else if (invoiceObject instanceof Invoice) {
					Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
					BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
					processInvoice(pi, invoice, company);
					// The company is reloaded in a new session before its billing status is
					// recomputed from its open invoices.
					pi.close();
					pi = new PersistenceInterface();
					company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
					setCompanyBillingStatus(pi, company);
				} else if (invoiceObject instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice invoice = (LeadRecipientInvoice) invoiceObject;
					LeadRecipientInvoiceUtility.processInvoice(pi, invoice);
				} else if (invoiceObject instanceof FranchiseInvoice) {
					FranchiseInvoice invoice = (FranchiseInvoice) invoiceObject;
					float amount = Float.parseFloat(FormatUtility.formatPrice(FranchiseInvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled(), 2, false));
					if (amount == 0)
						invoice.setReviewed(true);
				} else if (invoiceObject instanceof ContractorInvoice) {
					ContractorInvoice invoice = (ContractorInvoice) invoiceObject;
					CMSBillingUtility.processInvoice(pi, invoice);
				}
			} finally {
				if (pi != null)
					pi.close();
			}
		}
	}

	/**
	 * Removes each payment from the invoice's list and deletes it until the list is empty.
	 */
	public static void deleteScheduledPayments(PersistenceInterface pi, Invoice invoice) {
		while(invoice.getScheduledPayments().size() > 0)
			pi.delete(invoice.getScheduledPayments().remove(0));
	}
	
	/**
	 * Checks run in order and the first match decides. No balance marks the invoice reviewed and
	 * flushes; a negative balance, check payers, and a missing CIM id or profile set a state and
	 * return. A profile at MAX_CHARGE_ATTEMPTS, or one that already failed today, is also skipped.
	 */
	private static void processInvoice(PersistenceInterface pi, Invoice invoice, BillableGroup company) {
		float amountToCharge = getInvoiceTotal(invoice) - invoice.getAmountBilled();
		// Falls back to "Default Profile" when the invoice's profile is unknown. cimPaymentId is
		// null when neither profile exists, and the NO_CARD check below catches that case.
		String chargeProfile = company.getPaymentProfiles().containsKey(invoice.getChargeProfile()) ? invoice.getChargeProfile() : "Default Profile"; 
		String cimPaymentId = company.getPaymentProfiles().get(chargeProfile);

		log.info("Processing Invoice " + invoice.getId());
		
		if (amountToCharge == 0) {
			log.info("Marking reviewed, No Balance");
			invoice.setReviewed(true);
			invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
			pi.getSession().flush();
			return;
		} else if (amountToCharge < 0) {
			log.info("Marking negative balance");
			invoice.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
			return;
		} else if (company.getBillingSettings().isPaysByCheck()) {
			log.info("Marking check pay");
			invoice.setInvoiceState(Invoice.InvoiceState.CHECK_PAY);
			return;
		} else if (company.getCimId() == null || !company.getPaymentProfiles().containsKey(chargeProfile)) {
			log.warn("No payment profile for " + company.getCompanyName() + " " + company.getPhoneNumber());
			invoice.setInvoiceState(Invoice.InvoiceState.NO_CARD);
			return;
		} else if (company.getPaymentProfileAttempts().containsKey(cimPaymentId) && company.getPaymentProfileAttempts().get(cimPaymentId) >= MAX_CHARGE_ATTEMPTS) {
			log.warn("Max charge attempts for " + company.getCompanyName() + " " + company.getPhoneNumber() + " on invoice " + invoice.getId() + " - " + chargeProfile + ". Setting to Collections");
			return;
		} else if (company.getPaymentProfileLastFailed().containsKey(cimPaymentId) && company.getPaymentProfileLastFailed().get(cimPaymentId).after(FormatUtility.adjustDateBeginningOfDay(new Date()))) {
			log.warn("Charge Profile for " + company.getCompanyName() + " " + company.getPhoneNumber() + " on invoice " + invoice.getId() + " - " + chargeProfile + " already failed today");
			if (invoice.getInvoiceState() == null)
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			return;
		} else if (BillableGroup.AccountStatus.Collections.equals(company.getAccountStatus()) ||
				   BillableGroup.AccountStatus.Collections_Pending.equals(company.getAccountStatus()) ||
				   BillableGroup.AccountStatus.Demand_Sent.equals(company.getAccountStatus())) {
			log.info("Cannot charge invoice of " + company.getAccountStatus() + " Company " + company.getCompanyName() + " - " + company.getPhoneNumber());
		}

		processInvoiceWithoutAccountStatusChecks(pi, invoice, company);
	}
	
	public static void processInvoiceWithoutAccountStatusChecks(PersistenceInterface pi, Invoice invoice, BillableGroup company) {

		float amountToCharge = getInvoiceTotal(invoice) - invoice.getAmountBilled();
		processInvoiceWithoutAccountStatusChecks(pi, invoice, company, amountToCharge);
	}

	/**
	 * Converts the amount at the company's currency rate and charges the profile. On approval it
	 * records a Transaction for the unconverted amount with the rate, commits, marks the invoice
	 * reviewed if nothing is due, emails it and clears the profile's failure records. A gateway
	 * error sets EXPIRED or DECLINED and a missing response ERROR; both count a failed attempt
	 * dated now.
	 */
	public static void processInvoiceWithoutAccountStatusChecks(PersistenceInterface pi, Invoice invoice, BillableGroup company, float amountToCharge) {

		String chargeProfile = company.getPaymentProfiles().containsKey(invoice.getChargeProfile()) ? invoice.getChargeProfile() : "Default Profile"; 
		String cimPaymentId = company.getPaymentProfiles().get(chargeProfile);
		
		// Currency exchange
		float exchangeRate = getExchangeRate(company.getBillingSettings().getCurrency());
		// Example: 130 in a currency at 1.30 charges 100.
		float adjustedAmountToCharge = adjustAmountByExchangeRate(amountToCharge, exchangeRate, company.getBillingSettings().getCurrency());
		
		// Process the payment
		ANetApiResponse response = chargeCustomerAccount(pi, company.getCimId(), cimPaymentId, adjustedAmountToCharge);
		if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			String transactionId = aimResponse.getTransactionId();
			String recipient = company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0 ? company.getBillingEmail() : company.getEmail();

			// Record the approved payment on the invoice
			Transaction transaction = new Transaction();
			float amountDue = 0;
			transaction.setAmount( amountToCharge );
			transaction.setTransactionId( transactionId );
			transaction.setTransactionDate( new Date() );
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentId);
			transaction.setPaymentType(getCustomerProfileTransactionPaymentType(aimResponse.getMethod(), transactionId));
			transaction.setStatus("Approved");
			transaction.setCurrency(company.getBillingSettings().getCurrency());
			transaction.setExchangeRate(exchangeRate);
			invoice.addTransaction(transaction);
			// Recomputed after addTransaction and rounded to cents. A zero balance marks the invoice
			// reviewed and drops its scheduled payments; a partial payment leaves both as they are.
			amountDue = Float.parseFloat(FormatUtility.formatPrice(getInvoiceTotal(invoice) - invoice.getAmountBilled(), 2, false));
			// The commit persists the payment before the reviewed update and the email, and a new
			// transaction is opened for the changes that follow.
			pi.getSession().flush();
			pi.getSession().getTransaction().commit();
			pi.getSession().beginTransaction();
			// The balance was rounded to cents, so a float residue such as 0.004 counts as fully
			// paid.
			if (amountDue == 0) {
				invoice.setReviewed(true);
				invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
				invoice.setCimPaymentProfileId(cimPaymentId);
				deleteScheduledPayments(pi, invoice);
			}
			EmailUtility.sendInvoice(company, recipient, invoice);
			company.getPaymentProfileAttempts().remove(cimPaymentId);
			company.getPaymentProfileLastFailed().remove(cimPaymentId);
			
		} else if (response != null) {
			String errorCode = ((MessagesType.Message) response.getMessages().getMessage().get(0)).getCode();
			String errorText = ((MessagesType.Message) response.getMessages().getMessage().get(0)).getText();
			log.warn("Error processing payment.  Id:" + errorCode);
			log.warn("Error processing payment.  Text:" + errorText);
			// Only this exact gateway message marks the card expired; any other error counts as a
			// decline.
			if ("The credit card has expired.".equals(errorText))
				invoice.setInvoiceState(Invoice.InvoiceState.EXPIRED);
			else
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			incrementPaymentProfileAttempts(cimPaymentId, company.getPaymentProfileAttempts());
			company.getPaymentProfileLastFailed().put(cimPaymentId, new Date());
		} else {
			log.error("No response returned from payment gateway when processing invoice payments");
			invoice.setInvoiceState(Invoice.InvoiceState.ERROR);
			incrementPaymentProfileAttempts(cimPaymentId, company.getPaymentProfileAttempts());
			company.getPaymentProfileLastFailed().put(cimPaymentId, new Date());
		}
	}
	
	/**
	 * method is compared with the upper-cased literal "ECHECK", so only that exact form yields
	 * "eCheck". A missing method is logged and reported as "Credit Card".
	 */
	public static String getCustomerProfileTransactionPaymentType(String method, String transactionId) {
		String paymentType = "Credit Card";
		if (!ValidationUtility.isValidString(method)) {
			log.error("No Method returned for transaction " + transactionId);
		} else if ("eCheck".toUpperCase().equals(method)) {
			paymentType = "eCheck"; 				
		}
		return paymentType;
	}

	/**
	 * A profile starts at 0 before the increment, so its first failure stores 1.
	 */
	private static void incrementPaymentProfileAttempts(String chargeProfile, Map<String, Integer> paymentProfileAttempts) {
		if (!paymentProfileAttempts.containsKey(chargeProfile)) {
			paymentProfileAttempts.put(chargeProfile, 0);
		}
		paymentProfileAttempts.put(chargeProfile, paymentProfileAttempts.get(chargeProfile) + 1);
	}

	/**
	 * Divides by the rate; for example, 50 at 1.25 gives 40.
	 */
	public static float adjustAmountByExchangeRate(float amount, float exchangeRate, String currency) {
		float adjustedTotal = amount / exchangeRate;
		log.info("Converting $" + FormatUtility.formatPrice(amount, 2) + "(" + currency + ") to USD: $" + FormatUtility.formatPrice(adjustedTotal, 2) + "(USD)");
		return adjustedTotal;
	}

	/**
	 * Each invoice total is rounded to cents, but their sum is not rounded again.
	 */
	public static float getInvoicesTotal(List<Invoice> invoices) {
		float total = 0.0f;

		for (Invoice invoice : invoices) {
			total += getInvoiceTotal(invoice);
		}

		return total;
	}

	public static float getInvoicesAmountPaid(List<Invoice> invoices) {
		float amountPaid = 0.0f;

		for (Invoice invoice : invoices) {
			amountPaid += invoice.getAmountBilled();
		}

		return amountPaid;
	}

	/**
	 * Opens and closes its own session around the status update.
	 */
	public static void setCompanyBillingStatus(long companyId) {
		PersistenceInterface pi = null;
		BillableGroup company = null;

		try {
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			setCompanyBillingStatus(pi, company);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Payment_Plan and Do_Not_Call companies keep their status. For all others, every unreviewed
	 * invoice of the company feeds the status rules.
	 */
	public static void setCompanyBillingStatus(PersistenceInterface pi, BillableGroup company) {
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
		// amountOutstanding sums every applicable invoice. Example: invoices 40 and 10 days old
		// with 180 outstanding give Past_Due, because the older one sets demand but 180 is below
		// 250. A Demand_Sent company with no overdue invoice left becomes Active.
		List<Invoice> applicableInvoices = new ArrayList<Invoice>();
		BillableGroup.AccountStatus currentAccountStatus = company.getAccountStatus();
		DateTime today = new DateTime();
		boolean demandSent = BillableGroup.AccountStatus.Demand_Sent.equals(currentAccountStatus);
		// getDemandSentDate returns null when no Demand_Sent event exists, which keeps the
		// collections move off.
		Date demandSentDate = demandSent ? getDemandSentDate(pi, company.getId()) : null;
		// The window is COLLECTIONS_PERIOD, 21 days (1,814,400,000 ms). It applies
		// only when the company is in Demand_Sent and a Demand_Sent change event exists; otherwise
		// demandSentDate is null and this stays false.
		boolean setToCollectionsPending = (demandSentDate != null) && ((today.getMillis() - demandSentDate.getTime()) > COLLECTIONS_PERIOD);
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
			if (differenceInMs > DEMAND_PERIOD) {
				demand = true;
			}
			// set to past due if billing period is older than 15 days
			else if (differenceInMs > PAST_DUE_PERIOD) {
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
			if (amountOutstanding >= MINIMUM_AMOUNT_OUTSTANDING_FOR_DEMAND) {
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

		// Records the old and new status as a field change by the system automation user.
		FieldChangeEventUtility.saveFieldChangeEvent(pi, currentAccountStatus, company.getAccountStatus(), BillableGroup.class, "accountStatus", company.getId(), company.getId(), ISGServletConstants.SYSTEM_AUTOMATION_USER);
	}

	/**
	 * Returns the most recent date the company had their account status set to demand sent status
	 */
	private static Date getDemandSentDate(PersistenceInterface pi, long companyId) {
		Date demandSentDate = null;
		String query = "select max(changeDate) from fieldchangevent where objectid=" + companyId + " and fieldname='accountstatus' and newvalue='" + BillableGroup.AccountStatus.Demand_Sent + "'";
		List<Object> results = pi.getSession().createSQLQuery(query).list();

		if (results.size() > 0) {
			demandSentDate = (Date)results.get(0);
		}

		return demandSentDate;
	}

	/**
	 * A transaction from an earlier day is refunded; one from today is voided. On success a
	 * reviewed invoice is reopened with no state. A refund adds a negative Transaction linked from
	 * the original, while a void zeroes the original and calls setAmountBilled(). Gateway errors
	 * are logged and return false.
	 */
	public static boolean processRefund(PersistenceInterface pi, Invoice invoice, Transaction transaction) {
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);

		ANetApiResponse response = null;
		// Start-of-day values are compared, so a transaction made at any time today is voided
		// rather than refunded.
		boolean isRefundable = !FormatUtility.adjustDateBeginningOfDay(transaction.getTransactionDate()).equals(FormatUtility.adjustDateBeginningOfDay(new Date()));

		if (isRefundable) {
			log.info("Refunding transaction " + transaction.getId());

			response = refundInvoice(transaction, login, transactionKey, company.getCimId(), "https://api.authorize.net/xml/v1/request.api");
		}
		else {
			log.info("Voiding invoice " + invoice.getId());

			response = voidInvoice(login, transactionKey, company.getCimId(), invoice.getCimPaymentProfileId(), transaction.getTransactionId(), "https://api.authorize.net/xml/v1/request.api");
		}

		// if the transaction went through then record it on the invoice
		if (response != null && response instanceof CreateCustomerProfileTransactionResponse && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse)response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(((CreateCustomerProfileTransactionResponse)(transactionResponse)).getDirectResponse(), ",");

			// mark a reviewed invoice as needing review again
			if (invoice.isReviewed()) {
				invoice.setReviewed(false);
				invoice.setInvoiceState(null);
			}

			if (isRefundable) {
				Transaction refundTransaction = new Transaction();
				// A 100.00 payment gives a -100.00 refund transaction.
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
				// The voided charge keeps its row but now carries a zero amount.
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

	/**
	 * Converts the stored amount back by the transaction's rate, so 130 at 1.30 refunds 100. A
	 * rate of 0 leaves the amount unconverted.
	 */
	public static ANetApiResponse refundInvoice(Transaction transaction, String login, String transactionKey, String cimId, String cimUrl) {
		// calculate the amount to use for the transaction
		float adjustedAmountBilled = transaction.getExchangeRate() != 0 ? transaction.getAmount() / transaction.getExchangeRate() : transaction.getAmount();

		CreateCustomerProfileTransactionRequest request = CIMRequestTransform.createRefundTransaction(login, transactionKey, cimId, transaction.getPaymentProfileId(), transaction.getTransactionId(), new BigDecimal(FormatUtility.formatPrice(adjustedAmountBilled, 2).replace(",", "")));
		ANetApiResponse transactionResponse = (ANetApiResponse)APIUtilities.sendRequest(cimUrl, request, CreateCustomerProfileTransactionResponse.class);

		return transactionResponse;
	}

	/**
	 * Voids by transaction id against the customer and payment profile; no amount is sent.
	 */
	public static ANetApiResponse voidInvoice(String login, String transactionKey, String cimId, String paymentId, String transactionId, String cimUrl) {
		CreateCustomerProfileTransactionRequest request = CIMRequestTransform.createVoidTransaction(login, transactionKey, cimId, paymentId, transactionId);
		ANetApiResponse transactionResponse = (ANetApiResponse)APIUtilities.sendRequest(cimUrl, request, CreateCustomerProfileTransactionResponse.class);

		return transactionResponse;
	}

	/**
	 * Counts the company's leads whose property has a program other than the one excluded by id
	 * and was submitted inside the fixed window below; any such lead makes this true.
	 */
	public static boolean wasOnPreviousProgram(PersistenceInterface pi, long companyId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "id", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("newLeadsProgram.id", 6905997l, SearchCriteria.searchTypes.INEQUALITY));
		// The window bounds are parsed from fixed text on every call, and the end is moved to the
		// end of its day.
		constraints.add(new SearchCriteria("property.dateSubmitted", FormatUtility.getDateFromField("4/15/2011"), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField("9/16/2011")), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));

		int numLeads = ((Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0)).intValue();

		return numLeads > 0;
	}

	/**
	 * Ids from property submissions and monthly-fee programs are merged through a map, so each
	 * appears once. Commission-map ids not already present are appended after them. contains() on
	 * the list makes each append a linear scan.
	 */
	public static List<Long> getBillableCompanies(PersistenceInterface pi, Date beginDate, Date endDate, Map<Long, List<InvoiceEntry>> smartCommissions, Map<Long, List<InvoiceEntry>> rwsPolicyCommissions, Map<Long, List<InvoiceEntry>> cmsCommissions) {
		Map<Long, Long> companyIdsMap = new HashMap<Long, Long>();
		List<Long> companyIds = new ArrayList<Long>();

		companyIdsMap.putAll(getUsingCompaniesProjection(pi, beginDate, endDate));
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

	/**
	 * Groups submitted properties by company over the payout window, so a company with only last
	 * month's leads is still billed for their payouts. Each row is a company id and a count; only
	 * the id is kept.
	 */
	public static Map<Long, Long> getUsingCompaniesProjection(PersistenceInterface pi, Date beginDate, Date endDate) {
		// get leads submitted from one month before the begin date through the end date
		Date leadPayoutBeginDate = new DateTime(beginDate).minusMonths(LEAD_PAYOUT_MONTHS_BEHIND).toDate();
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
			if (object[0] == null) {
				continue;
			}

			long companyId = ((Long)object[0]).longValue();

			companyIds.put(companyId, companyId);
		}

		return companyIds;
	}
	
	/**
	 * Companies whose program has a non-zero maximum monthly cost, billed each period whether or
	 * not they submitted anything.
	 */
	private static Map<Long, Long> getMonthlyFeeCompaniesProjection(PersistenceInterface pi) {
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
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

	/**
	 * USD gives 1.0. Other currencies read rates[currency] from the latest rates JSON; a number or
	 * JSON failure is logged and 0.0 is returned.
	 */
	public static float getExchangeRate(String currency) {
		float exchangeRate = 0.0f;

		if ("USD".equals(currency)) {
			exchangeRate = 1.0f;
		}
		else {
			try {
				// The base URL can be overridden with the openexchangerates.url system property.
				exchangeRate = Float.parseFloat(FullConciergeAPI.getJSONObject(HttpUtil.getWebPage(System.getProperty("openexchangerates.url", "http://openexchangerates.org") + "/api/latest.json?app_id=")).getJSONObject("rates").getString(currency));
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
	 * Tries each invoice class in this order and returns the first found, or null. An id present
	 * in more than one table resolves to the earlier class.
	 */
	public static Object getInvoice(net.rws.common.data.PersistenceInterface pi, long invoiceId) {
		Object invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);

		if (invoice == null) {
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
		}

		if (invoice == null) {
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
		}

		if (invoice == null) {
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
		}

		if (invoice == null) {
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
		}

		return invoice;
	}

	/**
	 * Prices outside MERCHANT_CURRENCY are divided by the rate and rounded to cents; for example,
	 * 65 at 1.30 becomes 50.00.
	 */
	public static void setCostForDifferentCurrency(BillingInfo billingInfo) {
		if (!ConsumerPortalConstants.MERCHANT_CURRENCY.equals(billingInfo.getCurrency())) {
			float exchangeRate = InvoiceUtility.getExchangeRate(billingInfo.getCurrency());
			float adjustedCost = billingInfo.getPrice() / exchangeRate;
			float formattedCost = Float.parseFloat(FormatUtility.formatPrice(adjustedCost, 2));
			billingInfo.setPrice(formattedCost);
			log.info("Updated cost with exchange rate against " + billingInfo.getCurrency() + " at an exchange rate of " + exchangeRate + " to " + formattedCost);
		}
	}

	/**
	 * The first call runs one native query over every company's preferences whose key matches
	 * "ALP-Pricing%" case-insensitively (ilike) and groups the amounts by company id. Later calls
	 * return the cached map, so price changes made after that are not seen.
	 */
	public static Map<Long, Map<String, Float>> getALPPrices() {
		PersistenceInterface pi = null;
		String query = "select company.id, prefs.mapkey, prefs.element from companypreferences_preferences prefs inner join companypreferences cp on prefs.companypreferences_id=cp.id inner join billablegroups company on company.companypreferences_id=cp.id where prefs.mapkey ilike 'ALP-Pricing%'";
		List<Object[]> results = null;

		if (alpPrices != null) {
			return alpPrices;
		}
		else {
			pi = new PersistenceInterface();
			alpPrices = new HashMap<Long, Map<String, Float>>();

			results = pi.getSession().createSQLQuery(query).list();

			for (Object[] result : results) {
				// The native query returns the company id as BigInteger and the amount as text,
				// which is parsed to a float.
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
			if (invoice.getCompanyId() == companyId) {
				companyInvoice = invoice;
			}
		}

		return companyInvoice;
	}

	/**
	 * Returns a new invoice that holds only the company's prepaid balances and credit, copied by
	 * initializePrepaids.
	 */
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
