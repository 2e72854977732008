/*
 * Computes the commission credits owed to companies and returns them as negative-cost invoice
 * entries grouped by company id. The sources are paid warranty policies, SMART extended-service
 * transactions and ISN alarm lead sales; deposit invoices are also derived from commission
 * invoices. For policies, get1YearPolicyCommissions loads its lookup data once from the "rws"
 * database (policies, transactions) and the "recalls" database (companies, preferences, past
 * invoice entries). It then chooses a selling and an inspecting company for each policy, prices
 * each one, and runs a flat ADV pass that can replace entries. RIAMarketingConfig objects are
 * shared mutable state: creating an entry decrements a campaign's remaining count and bumps its
 * used count, so the marketing roll-up must run after every entry is built.
 */
package net.telrenor.util.billing;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.OneYearWarrantyPreferences;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.SMART;
import net.telrenor.servlets.admin.leads.UploadLeadStatusReports;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class InspectorCommissionUtility {
    private static Logger log = Logger.getLogger(InspectorCommissionUtility.class);

    /**
     * Row id of the coverage whose presence on a policy marks it premium in
     * getPremiumCoveragePolicies.
     */
    private static final long PREMIUM_COVERAGE_ID = 1652331L;

    /**
     * Stored as the clazz of every policy commission entry; get1YearPolicyPaidCommissions filters
     * on it to find policies already credited.
     */
    public static final String POLICY_CLASS = "com.rws.data.policy.Policy";
    /**
     * Flat credit per approved SMART transaction, already negative because credits are negative
     * costs.
     */
    private static final float SMART_COMMISSION = -20.0f;
    private static final long SMART_EXTENDED_SERVICE_ID = 159325952L;
    /**
     * The first id is also the fallback company for ADV policies whose company cannot be resolved.
     */
    private static Long[] AARDVARK_COMPANY_IDS = new Long[] { 20316865L, 1015107L };
    /**
     * Flat ADV policy commission, negated where it is used.
     */
    private static Float AARDVARK_COMMISSION = 200f;
    private static Float AARDVARK_ROYALTY = 5f;
    private static Float AARDVARK_MINIMUM_ROYALTY = 1000f;
    /**
     * Nxt Structural policies earn 15% of their net paid total instead of the fixed amounts, e.g.
     * 400.00 gives -60.
     */
    private static final Float NXT_STRUCTURAL_COMMISSION_PERCENTAGE = 0.15f;
    private static Long ELITE_GROUP_COMPANY_ID = 1665L;
    private static Long ACE_PREFERRED_COMPANY_ID = 1357L;
    public static Long PORCH_COMPANY_ID = 257870123L;
    /**
     * Only this company's entry list receives the marketing campaign roll-up entries.
     */
    private static Long RIA_COMPANY_ID = 127934210L;
    private final static String SIMPLE = "Simple";
    private final static String ADVANTAGE_PLAN = "Advantage Plan";
    /**
     * Compared against the coverage's warranty type to choose the percentage pricing path.
     */
    private final static String NXT_STRUCTURAL = "Nxt Structural";
    private final static int CONCIERGE_CLOSE_RATE = 3;

    /**
     * Builds one config per company from rows shaped (company, preference key, value), where each
     * company can contribute one row per marketing key. The first row seen for a company creates
     * its config, and later rows fill in the remaining fields.
     */
    private static Map<Long, RIAMarketingConfig> getRIAMarketingConfigs(PersistenceInterface rcPi) {
        Map<Long, RIAMarketingConfig> riaMarketingConfigs = new HashMap<Long, RIAMarketingConfig>();
        // The IN list is built by joining the preference key names with "', '" between the
        // surrounding quotes, so the keys come from the constant list rather than from input.
        String query = "select c.id, cp.companypreferences_id, cp.mapkey, cp.element, c.companyname, c.contactname from billablegroups c inner join companypreferences_preferences cp on cp.companypreferences_id=c.companypreferences_id where cp.mapkey in ('" + StringUtils.join(OneYearWarrantyPreferences.RIA_MARKETING_PREFS, "', '") + "')";

        List<Object[]> results = rcPi.getSession().createSQLQuery(query).list();

        for (Object[] result : results) {
            // The native query returns the id columns as BigInteger here, so they are narrowed to
            // long.
            long companyId = ((BigInteger) result[0]).longValue();
            long companyPreferencesId = ((BigInteger) result[1]).longValue();
            String mapKey = (String) result[2];
            String value = (String) result[3];
            String companyDescription = (String) result[4] + " " + (String) result[5];

            RIAMarketingConfig riaMarketingConfig = null;

            // Only the first row for a company fixes the preferences id and the description; later
            // rows reuse the stored config.
            if (!riaMarketingConfigs.containsKey(companyId)) {
                riaMarketingConfigs.put(companyId, new RIAMarketingConfig(companyPreferencesId, companyDescription));
            }

            riaMarketingConfig = riaMarketingConfigs.get(companyId);

            if ("riaMarketingCampaignEnabled".equals(mapKey)) {
                riaMarketingConfig.setEnabled(Boolean.TRUE.toString().equals(value));
            } else if ("riaMarketingCampaignDealerCommission".equals(mapKey)) {
                // A value that fails the currency check falls back to the default, so a malformed
                // preference does not stop the run.
                riaMarketingConfig.setDealerCommission(ValidationUtility.isValidCurrency(value) ? Float.parseFloat(value) : OneYearWarrantyPreferences.RIA_MARKETING_CAMPAIGN_DEFAULT_DEALER_COMMISSION.floatValue());
            } else if ("riaMarketingCampaignRIACommission".equals(mapKey)) {
                riaMarketingConfig.setRiaCommission(ValidationUtility.isValidCurrency(value) ? Float.parseFloat(value) : OneYearWarrantyPreferences.RIA_MARKETING_CAMPAIGN_DEFAULT_RIA_COMMISSION.floatValue());
            } else if ("riaMarketingCampaignCommissionsRemaining".equals(mapKey)) {
                // A non-integer count becomes 0, and 0 disables the campaign because pricing and
                // entry creation both require a count above zero.
                riaMarketingConfig.setCommissionsRemaining(ValidationUtility.isValidInteger(value) ? Integer.parseInt(value) : 0);
            }
        }

        return riaMarketingConfigs;
    }

    // The selling company is, in order: the procuring buyers agent's dealer, the procuring listing agent's dealer,
    // the order portal company, then the inspecting company.
    private static Long[] getCommissionEligibleCompanies(long orderPortalCompanyId, Long inspectedByCompanyId, Long buyersAgentDealerId, boolean buyersAgentProcured, Long listingAgentDealerId, boolean listingAgentProcured) {
        // Returns [sellingCompany, inspectingCompany]. The first slot is null only when no agent
        // dealer applies, the portal id is 0 and no inspecting company is known; the caller then
        // skips the policy.
        Long soldById = null;

        if (buyersAgentProcured && buyersAgentDealerId != null) {
            soldById = buyersAgentDealerId;
        } else if (listingAgentProcured && listingAgentDealerId != null) {
            soldById = listingAgentDealerId;
        } else if (orderPortalCompanyId != 0) {
            soldById = orderPortalCompanyId;
        } else if (inspectedByCompanyId != null) {
            soldById = inspectedByCompanyId;
        }

        // Example: portal 0, inspected by 55 and no procuring agent gives [55, 55], which the
        // caller treats as one company doing both.
        return new Long[] { soldById, inspectedByCompanyId };
    }

    /**
     * Maps each policy's inspection property id (column 2 of the policy rows) to that property's
     * company in the recalls database. Properties with no match are absent, so a lookup returns
     * null and the policy has no inspecting company.
     */
    private static Map<Long, Long> getCompaniesByPropertyId(PersistenceInterface rcPi, List<Object[]> commissionEligiblePolicies) {
        Map<Long, Long> companiesByPropertyId = new HashMap<Long, Long>();
        List<Long> propertyIds = getIdsFromResults(commissionEligiblePolicies, 2);
        // One criteria query for all properties instead of one query per policy.
        List<Object[]> propertyCompanyInfos = rcPi.searchClassByCriteria(ResidentialProperty.class, getPropertyCompanyInfosConstraints(propertyIds));

        for (Object[] propertyCompanyInfo : propertyCompanyInfos) {
            long propertyId = (Long) propertyCompanyInfo[0];
            long companyId = (Long) propertyCompanyInfo[1];
            // A repeated property id overwrites the same key with its company, so the map holds at
            // most one company per property.
            companiesByPropertyId.put(propertyId, companyId);
        }

        return companiesByPropertyId;
    }

    /**
     * Joins the property's company under an alias and restricts to the given ids. The two
     * projections make each result row [propertyId, companyId], which is the order
     * getCompaniesByPropertyId reads.
     */
    private static List<SearchCriteria> getPropertyCompanyInfosConstraints(List<Long> propertyIds) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("id", propertyIds, SearchCriteria.searchTypes.IN));
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
        constraints.add(new SearchCriteria("company.id", "company.id", SearchCriteria.searchTypes.PROJECTION));

        return constraints;
    }

    /**
     * Returns company id to commission entries for policies whose latest transaction falls between
     * the dates. Every lookup is loaded before the loop so that each policy is priced from
     * in-memory lists and maps; only entry creation changes state, through the marketing configs.
     */
    public static Map<Long, List<InvoiceEntry>> get1YearPolicyCommissions(Date startDate, Date endDate) {
        PersistenceInterface rwsPi = new PersistenceInterface("rws");
        PersistenceInterface rcPi = new PersistenceInterface("recalls");

        try {
        Map<Long, List<InvoiceEntry>> invoiceEntries = new HashMap<Long, List<InvoiceEntry>>();
        // Loaded first, because the same config objects are decremented while entries are built
        // and are then read by addRIAMarketingCommission.
        Map<Long, RIAMarketingConfig> riaMarketingConfigs = getRIAMarketingConfigs(rcPi);
        List<Object[]> commissionEligiblePolicies = get1YearPolicyCommissionEligiblePolicies(rwsPi, startDate, endDate);
        Map<Long, Long> companiesByPropertyId = getCompaniesByPropertyId(rcPi, commissionEligiblePolicies);
        // Column 0 of each policy row is the policy id. These ids drive the premium and total
        // lookups, so both are limited to this run's policies.
        List<Long> policyIds = getIdsFromResults(commissionEligiblePolicies, 0);
        List<Long> dealers = get1YearPolicyDealerCompanies(rcPi);
        List<Long> premiumPolicies = getPremiumCoveragePolicies(rwsPi, policyIds);
        // Ids of every policy ever credited with a policy-class entry, not just those in this date
        // range, so a policy is never credited twice across runs.
        List<Long> previouslyPaidCommissions = get1YearPolicyPaidCommissions(rcPi);
        Map<Long, Double> policyTotals = get1YearPolicyTotals(rwsPi, policyIds);
        Map<Long, Float> dealerCommissionOverride = getDealerCommissionOveride(rcPi);
        Map<Long, Float> dealerBonuses = getDealerBonuses(rcPi);
        List<Long> brokerDealers = getBrokerDealers(rcPi);

        for (Object[] commissionEligiblePolicy : commissionEligiblePolicies) {
            // The wrapper reads the policy row columns together with the dealer, total and premium
            // lookups.
            CommissionEligiblePolicy policy = new CommissionEligiblePolicy(commissionEligiblePolicy, dealers, policyTotals, premiumPolicies);
            Long[] commissionEligibleCompanies = getCommissionEligibleCompanies(policy.getCompanyId(), companiesByPropertyId.get(policy.getPropertyId()), policy.getBuyersAgentDealerId(), policy.isBuyersAgentProcured(), policy.getListingAgentDealerId(), policy.isListingAgentProcured());

            // The selling slot is non-null only if some company can be credited; null-selling
            // policies and already-paid policies produce no entries.
            if (!previouslyPaidCommissions.contains(policy.getPolicyId()) && commissionEligibleCompanies[0] != null) {
                addCommissionEligibleCompanyCommissions(invoiceEntries, policy, commissionEligibleCompanies, dealers, dealerCommissionOverride, riaMarketingConfigs, dealerBonuses, brokerDealers);
            }
        }

        // Runs after the regular pass because it removes a company's existing entry for the same
        // policy and adds the flat ADV amount in its place.
        addAardvarkPolicyCommissions(rcPi, rwsPi, startDate, endDate, invoiceEntries, previouslyPaidCommissions);

        // Passes null when the marketing company earned no entries this run, and the roll-up then
        // adds nothing.
        addRIAMarketingCommission(invoiceEntries.get(RIA_COMPANY_ID), riaMarketingConfigs);

        return invoiceEntries;
        } finally {
            // Both connections are closed whether the run returns or throws.
            rwsPi.close();
            rcPi.close();
        }
    }

    /**
     * Appends an entry under a company, creating the list on first use, and logs it tab-separated.
     */
    private static void addInvoiceEntry(Map<Long, List<InvoiceEntry>> invoiceEntries, Long companyId, InvoiceEntry invoiceEntry) {
        // Zero-cost entries are dropped, so a company whose only commissions price to 0 gets no
        // list at all.
        if (invoiceEntry.getCost() == 0) {
            return;
        }

        if (!invoiceEntries.containsKey(companyId)) {
            invoiceEntries.put(companyId, new ArrayList<InvoiceEntry>());
        }

        invoiceEntries.get(companyId).add(invoiceEntry);
        log.info(companyId + "\t" + invoiceEntry.getClazz() + "\t" + invoiceEntry.getClazzId() + "\t" + invoiceEntry.getCost() + "\t" + invoiceEntry.getDescription());
    }

    /**
     * Credits the selling and inspecting companies of one policy. Whether a company is a dealer,
     * its override, its marketing config and its bonus are all looked up by that company's id, so
     * the two companies can be priced differently.
     */
    private static void addCommissionEligibleCompanyCommissions(Map<Long, List<InvoiceEntry>> invoiceEntries, CommissionEligiblePolicy policy, Long[] commissionEligibleCompanies, List<Long> dealers, Map<Long, Float> dealerCommissionOverride, Map<Long, RIAMarketingConfig> riaMarketingConfigs, Map<Long, Float> dealerBonuses, List<Long> brokerDealers) {
        // The caller guarantees slot 0 is non-null, so equals is safe here.
        if (commissionEligibleCompanies[0].equals(commissionEligibleCompanies[1])) {
            // Selling and inspecting company are the same: one entry covering both the inspection and the order.
            Long companyId = commissionEligibleCompanies[0];
            boolean isDealer = dealers.contains(companyId);
            // Priced as both inspection and sale. A dealer with no override on a non-premium
            // policy gets -30 - 20 = -50; a premium policy adds -25 for -75.
            float commissionAmount = get1YearPolicyCommissionAmount(policy, true, true, isDealer, dealerCommissionOverride.get(companyId), riaMarketingConfigs.get(companyId), dealerBonuses.get(companyId));
            InvoiceEntry invoiceEntry = get1YearPolicyInvoiceEntry(policy, commissionAmount, riaMarketingConfigs.get(companyId));

            addInvoiceEntry(invoiceEntries, companyId, invoiceEntry);
        } else {
            // Selling and inspecting company differ: the selling company is credited when the inspecting company
            // is not a dealer or the selling company is a broker dealer; the inspecting company, if any, is credited
            // for the inspection.
            boolean portalOrderNonTOPInspection = commissionEligibleCompanies[0] != null && (commissionEligibleCompanies[1] == null || !dealers.contains(commissionEligibleCompanies[1]));
            // Broker dealers are credited for the sale even when the inspecting company is itself
            // a dealer.
            boolean brokerDealerOrder = commissionEligibleCompanies[0] != null && brokerDealers.contains(commissionEligibleCompanies[0]);

            // Example: seller A is a non-dealer and inspector B is a dealer, so A gets nothing
            // unless A is a broker dealer. If B were a non-dealer, A would get -20, or -30 if A
            // were a dealer.
            if (portalOrderNonTOPInspection || brokerDealerOrder) {
                Long companyId = commissionEligibleCompanies[0];
                boolean isDealer = dealers.contains(companyId);
                float commissionAmount = get1YearPolicyCommissionAmount(policy, false, true, isDealer, dealerCommissionOverride.get(companyId), riaMarketingConfigs.get(companyId), dealerBonuses.get(companyId));
                // The amount and the entry both use the selling company's marketing config, so
                // that company's campaign counter is the one decremented.
                InvoiceEntry invoiceEntry = get1YearPolicyInvoiceEntry(policy, commissionAmount, riaMarketingConfigs.get(companyId));

                addInvoiceEntry(invoiceEntries, commissionEligibleCompanies[0], invoiceEntry);
            }

            // The inspecting company is credited independently of the selling branch, so a policy
            // can yield two entries.
            if (commissionEligibleCompanies[1] != null) {
                Long companyId = commissionEligibleCompanies[1];
                boolean isDealer = dealers.contains(companyId);
                // Priced as inspection only. A non-dealer inspector gets a flat -20 and its
                // override is not applied; a dealer inspector gets -50, or -75 on a premium
                // policy.
                float commissionAmount = get1YearPolicyCommissionAmount(policy, true, false, isDealer, dealerCommissionOverride.get(companyId), riaMarketingConfigs.get(companyId), dealerBonuses.get(companyId));
                InvoiceEntry invoiceEntry = get1YearPolicyInvoiceEntry(policy, commissionAmount, riaMarketingConfigs.get(companyId));

                addInvoiceEntry(invoiceEntries, companyId, invoiceEntry);
            }
        }
    }

    /**
     * Adds one negative entry per campaign that was used during this run to the marketing
     * company's list. These entries carry no clazzId.
     */
    private static void addRIAMarketingCommission(List<InvoiceEntry> riaInvoiceEntries, Map<Long, RIAMarketingConfig> riaMarketingConfigs) {
        if (riaInvoiceEntries == null) {
            return;
        }

        for (Map.Entry<Long, RIAMarketingConfig> entry : riaMarketingConfigs.entrySet()) {
            // A campaign that issued no commissions this run is skipped, whether or not it is
            // enabled.
            if (entry.getValue().getCommissionsUsed() > 0) {
                InvoiceEntry invoiceEntry = new InvoiceEntry();
                invoiceEntry.setClazz(POLICY_CLASS);
                // Example: 3 commissions used at a marketing commission of 10 gives a cost of -30.
                invoiceEntry.setCost(-1 * entry.getValue().getRiaCommission() * entry.getValue().getCommissionsUsed());
                invoiceEntry.setDescription(entry.getValue().getCommissionsUsed() + " Marketing Campaign Commissions for " + entry.getValue().getCompanyDescription());

                riaInvoiceEntries.add(invoiceEntry);
            }
        }
    }

    /**
     * Returns the first company on the property row, or null when the property does not exist.
     */
    private static Long getCompanyIdForProperty(PersistenceInterface rcPi, long propertyId) {
        List<Long> companyIds = rcPi.getSession().createSQLQuery("select company from newproperties where id=" + propertyId).addScalar("company", Hibernate.LONG).list();

        return companyIds.size() > 0 ? companyIds.get(0) : null;
    }

    /**
     * Credits a flat ADV commission to each paid ADV buyers policy in the range, resolving its
     * company from the policy or, failing that, from its inspection property. The entry is built
     * with no marketing config, so no campaign counter changes in this pass.
     */
    private static void addAardvarkPolicyCommissions(PersistenceInterface rcPi, PersistenceInterface rwsPi, Date startDate, Date endDate, Map<Long, List<InvoiceEntry>> invoiceEntries, List<Long> paidCommissions) {
        List<Object[]> commissionEligiblePolicies = get1YearADVPolicyCommissionEligiblePolicies(rwsPi, startDate, endDate);

        for (Object[] commissionEligiblePolicy : commissionEligiblePolicies) {
            long policyId = ((BigInteger) commissionEligiblePolicy[0]).longValue();
            long companyId = ((BigInteger) commissionEligiblePolicy[1]).longValue();
            long inspectionPropertyId = ((BigInteger) commissionEligiblePolicy[2]).longValue();
            String warrantyType = (String) commissionEligiblePolicy[9];
            // Every ADV policy gets -200 regardless of dealer status, override, bonus or premium
            // coverage.
            float commissionAmount = -1 * AARDVARK_COMMISSION;
            String address = commissionEligiblePolicy[3] + " " + commissionEligiblePolicy[4] + ", " + commissionEligiblePolicy[5];
            String policyNumber = (String) commissionEligiblePolicy[6];
            String policyHolder = commissionEligiblePolicy[7] + " " + commissionEligiblePolicy[8];
            // Column layout matches get1YearADVPolicyCommissionEligiblePolicies: id, company,
            // property, street, city, state, number, first name, last name, warranty type.
            InvoiceEntry invoiceEntry = get1YearPolicyInvoiceEntry(policyId, warrantyType, address, policyNumber, policyHolder, commissionAmount, null);

            // Policies credited in earlier runs are skipped; the skip comes after the entry is
            // built, so it only discards that entry.
            if (paidCommissions.contains(policyId)) {
                continue;
            }

            // A company id of 0 means the policy carries no inspection company; the SQL guarantees
            // a property id is set in that case.
            if (companyId == 0) {
                Long companyIdFromProperty = getCompanyIdForProperty(rcPi, inspectionPropertyId);

                if (companyIdFromProperty == null) {
                    log.error("Could not Determine Aardvark Company Id for policy " + policyId);
                    // Unresolvable policies are still credited, to the first ADV company id, with
                    // an error in the log.
                    companyId = AARDVARK_COMPANY_IDS[0];
                } else {
                    companyId = companyIdFromProperty;
                }
            }

            if (!invoiceEntries.containsKey(companyId)) {
                invoiceEntries.put(companyId, new ArrayList<InvoiceEntry>());
            }

            // Removes at most the first entry for this policy, and only in the resolved company's
            // list. A regular entry under a different company for the same policy stays.
            for (int i = 0; i < invoiceEntries.get(companyId).size(); i++) {
                InvoiceEntry existingInvoiceEntry = invoiceEntries.get(companyId).get(i);
                if (existingInvoiceEntry.getClazzId() == invoiceEntry.getClazzId()) {
                    invoiceEntries.get(companyId).remove(i);
                    break;
                }
            }

            log.info(invoiceEntry.getClazz() + "\t" + invoiceEntry.getClazzId() + "\t" + invoiceEntry.getCost() + "\t" + invoiceEntry.getDescription());
            // Added directly rather than through addInvoiceEntry; the amount is never zero, so the
            // zero filter would not apply anyway.
            invoiceEntries.get(companyId).add(invoiceEntry);
        }
    }

    private static void addAardvarkRoyaltyCommission(Map<Long, List<InvoiceEntry>> invoiceEntries) {
        InvoiceEntry invoiceEntry = getAardvarkRoyaltyCommission(invoiceEntries);
        long companyId = AARDVARK_COMPANY_IDS[0];

        if (!invoiceEntries.containsKey(companyId)) {
            invoiceEntries.put(companyId, new ArrayList<InvoiceEntry>());
        }

        invoiceEntries.get(companyId).add(invoiceEntry);
    }

    private static boolean isEligibleForRoyalty(long companyId) {
        return companyId != AARDVARK_COMPANY_IDS[0] && companyId != AARDVARK_COMPANY_IDS[1] && companyId != ELITE_GROUP_COMPANY_ID && companyId != ACE_PREFERRED_COMPANY_ID;
    }

    private static InvoiceEntry getAardvarkRoyaltyCommission(Map<Long, List<InvoiceEntry>> invoiceEntries) {
        InvoiceEntry invoiceEntry = new InvoiceEntry();
        int numPolicies = 0;
        float royaltyAmount = 0;

        for (Map.Entry<Long, List<InvoiceEntry>> entry : invoiceEntries.entrySet()) {
            if (!isEligibleForRoyalty(entry.getKey())) {
                continue;
            }

            for (InvoiceEntry companyInvoiceEntry : entry.getValue()) {
                if (!companyInvoiceEntry.getDescription().contains(InspectorCommissionUtility.NXT_STRUCTURAL)) {
                    numPolicies++;
                }
            }
        }

        royaltyAmount = numPolicies * AARDVARK_ROYALTY;
        royaltyAmount = royaltyAmount < AARDVARK_MINIMUM_ROYALTY ? AARDVARK_MINIMUM_ROYALTY : royaltyAmount;

        invoiceEntry.setClazz(POLICY_CLASS);
        invoiceEntry.setCost(-1f * royaltyAmount);
        invoiceEntry.setDescription("Warranty Dealer Royalty");

        return invoiceEntry;
    }

    /**
     * Unpacks a policy wrapper into the field-level overload below.
     */
    private static InvoiceEntry get1YearPolicyInvoiceEntry(CommissionEligiblePolicy policy, float commissionMaount, RIAMarketingConfig riaMarketingConfig) {
        return get1YearPolicyInvoiceEntry(policy.getPolicyId(), policy.getWarrantyType(), policy.getAddress(), policy.getPolicyNumber(), policy.getPolicyHolder(), commissionMaount, riaMarketingConfig);
    }

    /**
     * Builds a policy-class entry and, when the given marketing campaign still has commissions
     * left, charges the entry against it. Pricing in get1YearPolicyCommissionAmount must run
     * first, because it checks the same remaining count before this method lowers it.
     */
    private static InvoiceEntry get1YearPolicyInvoiceEntry(long policyId, String warrantyType, String address, String policyNumber, String policyHolder, float commissionAmount, RIAMarketingConfig riaMarketingConfig) {
        InvoiceEntry invoiceEntry = new InvoiceEntry();

        invoiceEntry.setClazz(POLICY_CLASS);
        invoiceEntry.setClazzId(policyId);
        invoiceEntry.setCost(commissionAmount);
        // Example description: "Simple Warranty: P-100 - Jane Roe - 12 Elm St Springfield, IL".
        invoiceEntry.setDescription(warrantyType + " Warranty: " + policyNumber + " - " + policyHolder + " - " + address);

        // The same three-part check as in pricing, so an entry consumes a campaign slot exactly
        // when its amount included the marketing dealer commission.
        if (riaMarketingConfig != null && riaMarketingConfig.isEnabled() && riaMarketingConfig.getCommissionsRemaining() > 0) {
            riaMarketingConfig.setCommissionsRemaining(riaMarketingConfig.getCommissionsRemaining() - 1);
            riaMarketingConfig.setCommissionsUsed(riaMarketingConfig.getCommissionsUsed() + 1);
            // The entry carries an update statement with the new remaining count, e.g. 5 remaining
            // becomes 4 and the statement sets element to '4'.
            invoiceEntry.setUpdateQuery("update companypreferences_preferences set element='" + riaMarketingConfig.getCommissionsRemaining() + "' where companypreferences_id=" + riaMarketingConfig.getCompanyPreferencesId() + " and mapkey='riaMarketingCampaignCommissionsRemaining'");
        }

        return invoiceEntry;
    }

    /**
     * Returns a non-positive credit for one company on one policy. isInspection selects the
     * inspection or the selling schedule, and the dealer flag, override, bonus and marketing
     * config come from that company.
     */
    private static float get1YearPolicyCommissionAmount(CommissionEligiblePolicy policy, boolean isInspection, boolean isOrderPortal, boolean isDealer, Float dealerCommissionOverride, RIAMarketingConfig riaMarketingConfig, Float dealerBonus) {
        float commission = 0f;

        // Nxt Structural ignores every other input, including dealer status, bonus and marketing.
        if (NXT_STRUCTURAL.equals(policy.getWarrantyType())) {
            commission -= policy.getPolicyTotal() * NXT_STRUCTURAL_COMMISSION_PERCENTAGE;
        } else {
            // A dealer's base 30 is replaced, not added to, by its override.
            if (isDealer) {
                if (dealerCommissionOverride != null) {
                    commission -= dealerCommissionOverride;
                } else {
                    commission -= 30;
                }
            }

            // Inspection always adds 20. A non-dealer seller adds 20 or its override instead,
            // while a dealer seller adds nothing more here, so a dealer's override counts only
            // once.
            if (isInspection) {
                commission -= 20;
            } else if (!isDealer) {
                commission -= dealerCommissionOverride != null ? dealerCommissionOverride : 20;
            }

            // The premium add-on applies only to a dealer credited for the inspection.
            if (isDealer && isInspection && policy.isPremium()) {
                commission -= 25;
            }

            if (dealerBonus != null) {
                // The bonus is a percentage applied before the marketing amount. Example: -75 with
                // a bonus of 10 becomes -75 × 1.1 = -82.5.
                commission *= (1 + (dealerBonus / 100));
            }

            // Added after the bonus, so the marketing dealer commission is never scaled. Example:
            // -82.5 with a marketing commission of 15 becomes -97.5.
            if (riaMarketingConfig != null && riaMarketingConfig.isEnabled() && riaMarketingConfig.getCommissionsRemaining() > 0) {
                commission -= riaMarketingConfig.getDealerCommission();
            }
        }

        // Positive results, for example from a negative override, are clamped to 0, and
        // addInvoiceEntry then drops them.
        return commission > 0f ? 0f : commission;
    }

    /**
     * Returns raw rows for paid buyers policies with an ADV base coverage whose most recent
     * transaction lies in the range. Each row is in the column order that
     * addAardvarkPolicyCommissions reads by index.
     */
    public static List<Object[]> get1YearADVPolicyCommissionEligiblePolicies(PersistenceInterface rwsPi, Date startDate, Date endDate) {
        List<Object[]> results = null;
        String dateStartString = FormatUtility.getDateTimeSQLString(startDate);
        String dateEndString = FormatUtility.getDateTimeSQLString(endDate);

        // The correlated subquery keeps only policies whose latest transaction falls in the range.
        // A policy paid before the range but later adjusted inside it therefore qualifies again,
        // and the paid-commission check in the caller prevents a second credit.
        String query = "select distinct(policy.id), policy.inspectioncompanyid, policy.inspectionpropertyid, policy.policystreet, policy.policycity, policy.policystate, policy.policynumber, policy.firstname, policy.lastname, c.warrantytype " +
                "from policy policy " +
                "inner join transaction transaction on policy.id=transaction.policy_id " +
                " inner join orderedcoverage oc on policy.id=oc.policy_id " +
                "inner join coverage c on oc.coverage_id=c.id " +
                "where transaction.datecreated between '" + dateStartString + "' and '" + dateEndString + "' " +
                "and transaction.datecreated = (select max(datecreated) from transaction where policy_id=policy.id) " +
                "and policy.status='Paid' and (policy.inspectioncompanyid != 0 or policy.inspectionpropertyid != 0) " +
                "and policy.coverage='Buyers' and c.coveragecode like 'ADV%' and c.coveragetype='Base' " +
                "group by policy.id, c.warrantytype "
                + "order by policy.policynumber";

        // Rows are ordered by policy number, so entries appear in that order within each company.
        results = rwsPi.getSession().createSQLQuery(query).list();

        return results;
    }

    /**
     * Like the ADV query, but covers buyers and competitor renewal policies of any base coverage,
     * and adds the agents' dealer ids and procured flags as columns 10 to 13.
     */
    public static List<Object[]> get1YearPolicyCommissionEligiblePolicies(PersistenceInterface rwsPi, Date startDate, Date endDate) {
        List<Object[]> results = null;
        String dateStartString = FormatUtility.getDateTimeSQLString(startDate);
        String dateEndString = FormatUtility.getDateTimeSQLString(endDate);

        // A policy also qualifies with no inspection data when a procuring buyers or listing agent
        // has a dealer. Grouping by warranty type and both dealer ids means a policy with more
        // than one such combination yields more than one row.
        String query = "select distinct(policy.id), policy.inspectioncompanyid, policy.inspectionpropertyid, policy.policystreet, policy.policycity, policy.policystate, policy.policynumber, policy.firstname, policy.lastname, c.warrantytype, ba.dealerid as badealerid, policy.buyersagentprocured, la.dealerid as ladealerid , policy.listingagentprocured " +
                "from policy policy " +
                "inner join transaction transaction on policy.id=transaction.policy_id " +
                "inner join orderedcoverage oc on policy.id=oc.policy_id " +
                "inner join coverage c on oc.coverage_id=c.id " +
                "left join policyagent ba on ba.id=policy.buyerspolicyagent_id " +
                "left join policyagent la on la.id = policy.listingpolicyagent_id " +
                "where transaction.datecreated between '" + dateStartString + "' and '" + dateEndString + "' " +
                "and transaction.datecreated = (select max(datecreated) from transaction where policy_id=policy.id) " +
                "and policy.status='Paid' and c.coveragetype='Base' and policy.coverage in('Buyers', 'Competitor Renewal') and (policy.inspectioncompanyid != 0 or policy.inspectionpropertyid != 0 or " +
                "(policy.buyersagentprocured is true and ba.dealerid is not null) or " +
                "(policy.listingagentprocured is true and la.dealerid is not null)) " +
                "group by policy.id, c.warrantytype, ba.dealerid, la.dealerid "
                + "order by policy.policynumber";

        // The row order is by policy number, which fixes the order entries are added per company.
        results = rwsPi.getSession().createSQLQuery(query).list();

        return results;
    }

    private static List<Long> get1YearPolicyPaidCommissions(PersistenceInterface rcPi) {
        // Returns every policy id ever placed on an invoice entry of the policy class.
        String query = "select clazzid from invoiceentry where clazz='" + POLICY_CLASS + "'";
        return (List<Long>) rcPi.getSession().createSQLQuery(query).addScalar("clazzid", Hibernate.LONG).list();
    }

    public static List<Long> getBrokerDealers(PersistenceInterface rcPi) {
        List<Long> dealerCompanies = null;
        // Broker dealers are warranty dealers whose stored account type equals the ordinal of
        // BROKER, so reordering that enum changes which companies match.
        String query = "select c.id from billablegroups c inner join oneyearwarrantypreferences o on o.company_id=c.id where warrantydealer is true and c.accounttype="+ BillableGroup.AccountType.BROKER.ordinal();

        dealerCompanies = (List<Long>) rcPi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();

        return dealerCompanies;
    }

    private static List<Long> get1YearPolicyDealerCompanies(PersistenceInterface rcPi) {
        List<Long> dealerCompanies = null;
        // Dealer status is a flag in the warranty preferences; a company without a preferences row
        // is never a dealer.
        String query = "select company_id from oneyearwarrantypreferences where warrantydealer is true";

        dealerCompanies = (List<Long>) rcPi.getSession().createSQLQuery(query).addScalar("company_id", Hibernate.LONG).list();

        return dealerCompanies;
    }

    /**
     * Returns the ids, among those given, of policies holding the premium coverage; ids absent
     * from the result are treated as non-premium.
     */
    private static List<Long> getPremiumCoveragePolicies(PersistenceInterface rwsPi, List<Long> policyIds) {
        List<Long> premiumCoveragePolicies = null;
        String query = "select policy.id from policy policy inner join orderedcoverage coverage on policy.id=coverage.policy_id where coverage.coverage_id='" + PREMIUM_COVERAGE_ID + "' and policy.id in ($POLICY_IDS);";
        String policyIdsString = getIdsString(policyIds);
        // The id list is substituted as literal text into the IN clause.
        query = query.replace("$POLICY_IDS", policyIdsString);

        premiumCoveragePolicies = rwsPi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();

        return premiumCoveragePolicies;
    }

    /**
     * Joins ids with ", " and trims the trailing separator; for example, [7, 9] builds "7, 9, "
     * and returns "7, 9".
     */
    private static String getIdsString(List<Long> ids) {
        String idsString = "";

        for (Long id : ids) {
            idsString += id + ", ";
        }

        idsString = idsString.substring(0, idsString.length() - 2);
        return idsString;
    }

    /**
     * Reads one BigInteger column from native query rows as a list of longs, in row order.
     */
    public static List<Long> getIdsFromResults(List<Object[]> results, int index) {
        List<Long> ids = new ArrayList<Long>();

        for (Object[] result : results) {
            ids.add(((BigInteger) result[index]).longValue());
        }

        return ids;
    }

    /**
     * Credits the company of each SMART account's referring property with a flat amount for every
     * approved SMART transaction in the range. The clazzId is the transaction id, so each
     * transaction is one entry.
     */
    public static Map<Long, List<InvoiceEntry>> getSMARTCommissions(Date startDate, Date endDate) {
        PersistenceInterface rcPi = new PersistenceInterface("recalls");
        Map<Long, List<InvoiceEntry>> invoiceEntries = new HashMap<Long, List<InvoiceEntry>>();

        // Row columns: company id, property street, first name, last name, transaction id.
        List<Object[]> results = rcPi.getSession().createSQLQuery(getSMARTCommissionsQuery(startDate, endDate)).list();

        for (Object[] result : results) {
            String description = "SMART Commission: " + result[1] + " - " + result[2] + " " + result[3];
            long companyId = ((BigInteger) result[0]).longValue();
            long transactionId = ((BigInteger) result[4]).longValue();

            InvoiceEntry invoiceEntry = new InvoiceEntry();
            // Uses the SMART class name as the clazz, keeping these entries apart from
            // policy-class ones.
            invoiceEntry.setClazz(SMART.class.getSimpleName());
            invoiceEntry.setClazzId(transactionId);
            // Every transaction gets the same amount, with no dealer, bonus or zero-cost handling.
            invoiceEntry.setCost(SMART_COMMISSION);
            invoiceEntry.setDescription(description);

            if (!invoiceEntries.containsKey(companyId)) {
                invoiceEntries.put(companyId, new ArrayList<InvoiceEntry>());
            }

            log.info(invoiceEntry.getClazz() + "\t" + invoiceEntry.getClazzId() + "\t" + invoiceEntry.getCost() + "\t" + invoiceEntry.getDescription());
            invoiceEntries.get(companyId).add(invoiceEntry);
        }

        rcPi.close();

        return invoiceEntries;
    }

    private static String getSMARTCommissionsQuery(Date startDate, Date endDate) {
        String startDateString = FormatUtility.getDateTimeSQLString(startDate);
        String endDateString = FormatUtility.getDateTimeSQLString(endDate);
        // Joins approved transactions through the recurring billing profile to SMART
        // extended-service accounts, then to the referring property and its company, ordered by
        // street.
        String query = "select company.id, property.street, property.firstname, property.lastname, transaction.id from transaction transaction inner join recurringbillingprofile_transaction rt on rt.transactions_id = transaction.id inner join extendedserviceaccount esa on rt.recurringbillingprofile_id=esa.recurringbillingprofile_id inner join newproperties property on property.id=esa.referringproperty_id inner join billablegroups company on company.id=property.company where transaction.status='Approved' and transaction.transactiondate between '" + startDateString + "' and '" + endDateString
                + "' and esa.extendedservice_id='" + SMART_EXTENDED_SERVICE_ID + "' order by property.street";

        return query;
    }

    /**
     * Builds one negative-balance invoice per company from the unpaid sold leads of company
     * 264925, crediting that company and each matched inspection company. Marking the leads paid
     * and saving the invoices happen in one session, and the catch block rolls both back together.
     */
    public static void createISNAlarmSaleInvoices() {
        // Unpaid sold ISN alarm leads are marked paid and credited on invoices for ISN and the matched inspection company.
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        PersistenceInterface pi = new PersistenceInterface("recalls");
        // Each lead is marked paid with the combined 250, while the invoices split it as 50 and
        // 200.
        float isnCommission = 50f, inspectorCommission = 200f;
        float totalCommission = isnCommission + inspectorCommission;

        try {
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        // Either sold disposition qualifies. paid equal to 0 selects leads not yet credited, and
        // setting paid below excludes them next time.
        constraints.add(new SearchCriteria("or", new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY), new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold_Installed, SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));
        constraints.add(new SearchCriteria("paid", 0f, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("company.id", 264925L, SearchCriteria.searchTypes.EQUALITY));

        List<Lead> leads = pi.searchClassByCriteria(Lead.class, constraints);
        Map<BillableGroup, List<String>> invoiceEntries = new HashMap<BillableGroup, List<String>>();

        for (Lead lead : leads) {
            ResidentialProperty property = lead.getProperty();
            BillableGroup isn = property.getCompany();
            Map<String, String> options = property.getOptions();
            String output = "ISN Alarm Sale: " + property.getFirstName() + " " + property.getLastName() + " " + property.getStreet() + " " + property.getCity() + ", " + property.getState();
            String inspectorContact = options.get("InspectionContact");
            String inspectorPhone = FormatUtility.stripPhoneNumber(options.get("InspectionPhone"));
            String inspectorEmail = options.get("InspectionEmail").toLowerCase();
            List<SearchCriteria> companyConstraints = new ArrayList<SearchCriteria>();
            List<SearchCriteria> inspectorConstraints = new ArrayList<SearchCriteria>();

            inspectorConstraints.add(new SearchCriteria("inspectorEmail", inspectorEmail, SearchCriteria.searchTypes.LIKE));
            // A company matches on email, phone or contact name, all LIKE comparisons against the
            // lead property's inspection options.
            companyConstraints.add(new SearchCriteria("or", new SearchCriteria("or", new SearchCriteria("email", inspectorEmail, SearchCriteria.searchTypes.LIKE), new SearchCriteria("phoneNumber", inspectorPhone, SearchCriteria.searchTypes.LIKE), SearchCriteria.searchTypes.OR), new SearchCriteria("contactName", inspectorContact, SearchCriteria.searchTypes.LIKE), SearchCriteria.searchTypes.OR));

            List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, companyConstraints);
            // Inspectors are searched by email only when no company matched, and the inspector's
            // company is then used.
            List<Inspector> inspectors = companies.size() == 0 ? pi.searchClassByCriteria(Inspector.class, inspectorConstraints) : new ArrayList<Inspector>();
            // The first match wins when several companies or inspectors match.
            BillableGroup inspectionCompany = companies.size() > 0 ? companies.get(0) : inspectors.size() > 0 ? inspectors.get(0).getCompany() : null;

            if (inspectionCompany != null) {
                output += "<br/>Home Inspector: " + inspectionCompany.getCompanyName() + " - " + inspectionCompany.getContactName();
            } else {
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    output += "\t" + entry.getKey() + " - " + entry.getValue();
                }
            }

            if (!invoiceEntries.containsKey(isn)) {
                invoiceEntries.put(isn, new ArrayList<String>());
            }

            // A lead with no matched inspector still credits company 264925; its line then lists
            // all property options so the inspector can be found by hand.
            if (inspectionCompany != null && !invoiceEntries.containsKey(inspectionCompany)) {
                invoiceEntries.put(inspectionCompany, new ArrayList<String>());
            }

            invoiceEntries.get(isn).add(output);
            if (inspectionCompany != null) {
                invoiceEntries.get(inspectionCompany).add(output);
            }
            // Marks the lead with the full 250 even when no inspector was matched and only 50 is
            // invoiced.
            lead.setPaid(totalCommission);
            System.out.println(output);
        }

        System.out.println("");

        for (Map.Entry<BillableGroup, List<String>> entry : invoiceEntries.entrySet()) {
            Invoice invoice = new Invoice();
            invoice.setCompanyId(entry.getKey().getId());
            invoice.setCompanyName(entry.getKey().getCompanyName());
            // Each invoice covers today only: start and invoice date at the beginning of the day,
            // end date at its end.
            invoice.setEndDate(FormatUtility.adjustDateEndOfDay(new Date()));
            invoice.setInvoiceDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
            invoice.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
            invoice.setLeadsProgram("ALP - A");
            invoice.setLeadsProgramId(34337908L);
            invoice.setStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
            invoice.setTier(entry.getKey().getTier());

            for (String modification : entry.getValue()) {
                // Company 264925 receives 50 per lead and any other company 200 per lead.
                float cost = entry.getKey().getId() == 264925L ? isnCommission : inspectorCommission;
                // Modifications are keyed by the output text, so two leads producing identical
                // text for one company collapse into one modification.
                invoice.getModifications().put(modification, cost * -1);
            }

            pi.save(invoice);
            pi.flush();
            System.out.println("Saving ISN Alarm Sale Invoice: " + invoice.getId());
        }
        } catch (RuntimeException e) {
            // Leads marked paid are not committed without their invoices.
            pi.getSession().getTransaction().rollback();
            throw e;
        } finally {
            pi.close();
        }
    }

    /**
     * Returns each policy's net paid amount: approved total minus refunded total, rounded to
     * cents. It runs two queries per policy id.
     */
    private static Map<Long, Double> get1YearPolicyTotals(PersistenceInterface rwsPi, List<Long> policyIds) {
        Map<Long, Double> policyTotals = new HashMap<Long, Double>();

        for (Long policyId : policyIds) {
            // The sum is null when no transaction has that status, and it is then treated as 0.
            Object totalApprovedResult = rwsPi.getSession().createSQLQuery("select cast(sum(amount) as float) from transaction where policy_id = " + policyId + " and status='Approved'").list().get(0);
            Object totalRefundedResult = rwsPi.getSession().createSQLQuery("select cast(sum(amount) as float) from transaction where policy_id = " + policyId + " and status='Refund'").list().get(0);

            double totalApproved = totalApprovedResult != null ? (Double) totalApprovedResult : 0.0;
            double totalRefunded = totalRefundedResult != null ? (Double) totalRefundedResult : 0.0;
            // Example: 500 approved and 120.5 refunded gives 379.5, which the Nxt Structural rule
            // turns into 379.5 × 0.15 = -56.925.
            double total = Double.parseDouble(FormatUtility.formatPrice(totalApproved - totalRefunded, 2, false));

            policyTotals.put(policyId, total);
        }

        return policyTotals;
    }

    /**
     * Builds a deposit invoice that mirrors a commission invoice's company, program, tier and
     * period. Each commission entry's clazzId is read as a policy id and gets one deposit entry.
     * Returns null when the commission invoice has no entries.
     */
    public static Invoice createPorchDepositInvoice(PersistenceInterface rcPi, Invoice commissionInvoice) {
        PersistenceInterface rwsPi = new PersistenceInterface("rws");
        try {
        Invoice depositInvoice = new Invoice();

        List<InvoiceEntry> invoiceEntries = commissionInvoice.getInvoiceEntries();
        depositInvoice.setCompanyId(commissionInvoice.getCompanyId());
        depositInvoice.setCompanyName(commissionInvoice.getCompanyName());
        depositInvoice.setEndDate(commissionInvoice.getEndDate());
        // Only the invoice date is new; the period is copied from the commission invoice.
        depositInvoice.setInvoiceDate(new Date());
        depositInvoice.setLeadsProgram(commissionInvoice.getLeadsProgram());
        depositInvoice.setLeadsProgramId(commissionInvoice.getLeadsProgramId());
        depositInvoice.setStartDate(commissionInvoice.getStartDate());
        depositInvoice.setTier(commissionInvoice.getTier());

        for (InvoiceEntry invoiceEntry : invoiceEntries) {
            long policyId = invoiceEntry.getClazzId();
            // Sums approved and refund amounts together, unlike get1YearPolicyTotals, which
            // subtracts refunds.
            float amountPaid = (Float) rwsPi.getSession().createSQLQuery("select sum(amount) from transaction where policy_id = " + policyId + " and status in ('Approved', 'Refund')").addScalar("sum", Hibernate.FLOAT).list().get(0);
            float respaAmount = 0;

            // The row holds both procured flags and both agents' commissions; left joins leave a
            // commission null when that agent is absent.
            Object[] agentInfo = (Object[]) rwsPi.getSession().createSQLQuery("select buyersagentprocured, listingagentprocured, cast(buyersagent.commission as float), cast(listingagent.commission as float) from policy p left join policyagent buyerspolicyagent on p.buyerspolicyagent_id=buyerspolicyagent.id left join agentprofile buyersagent on buyersagent.id=buyerspolicyagent.agentprofile_id left join policyagent listingpolicyagent on p.listingpolicyagent_id=listingpolicyagent.id left join agentprofile listingagent on listingagent.id=listingpolicyagent.agentprofile_id where p.id=" + policyId).list().get(0);
            boolean buyersAgentProcured = (Boolean) agentInfo[0];
            boolean listingAgentProcured = (Boolean) agentInfo[1];
            float depositAmount = 0;

            if (buyersAgentProcured) {
                respaAmount += (Double) agentInfo[2];
            }

            if (listingAgentProcured) {
                respaAmount += (Double) agentInfo[3];
            }

            // The commission cost is negative, so adding it subtracts the commission. Example: 600
            // paid, cost -50 and a procured buyers agent at 100 gives 600 - 50 - 100 = 450.
            depositAmount = amountPaid + invoiceEntry.getCost() - respaAmount;
            log.info("Porch Deposit: " + policyId + "\tAmount Paid: " + amountPaid + "\tRESPA: " + respaAmount + "\tDeposit: " + depositAmount);

            InvoiceEntry depositInvoiceEntry = new InvoiceEntry();
            depositInvoiceEntry.setClazz(invoiceEntry.getClazz());
            depositInvoiceEntry.setClazzId(invoiceEntry.getClazzId());
            // Stored negated like the other credits, so 450 becomes -450.
            depositInvoiceEntry.setCost(depositAmount * -1);
            depositInvoiceEntry.setDescription("Deposit - " + invoiceEntry.getDescription());

            depositInvoice.getInvoiceEntries().add(depositInvoiceEntry);
        }

        // A null result tells the caller there is nothing to deposit.
        return depositInvoice.getInvoiceEntries().size() > 0 ? depositInvoice : null;
        } finally {
            rwsPi.close();
        }
    }

    public static Map<Long, List<InvoiceEntry>> getConciergeCommissions(PersistenceInterface pi, Date startDate, Date endDate) {
        return new HashMap<Long, List<InvoiceEntry>>();
    }

    private static Map<String, Float> getProductCommissions(PersistenceInterface pi) {
        Map<String, Float> productCommissions = new HashMap<String, Float>();

        for (Map.Entry<String, Long> entry : UploadLeadStatusReports.getProductMapping().entrySet()) {
            LeadProduct leadProduct = DatabaseRoutines.getObjectById(pi, entry.getValue(), LeadProduct.class);
            productCommissions.put(entry.getKey(), leadProduct.getInspectorCommission() * -1);
        }

        return productCommissions;
    }

    private static List<InvoiceEntry> getConciergeCommissions(Map<String, Float> productCommissions, int submissions, Date startDate) {
        return new ArrayList<InvoiceEntry>();
    }

    private static InvoiceEntry getInvoiceEntry(Map<String, Float> productCommissions, Date startDate) {
        InvoiceEntry invoiceEntry = null;

        if (startDate.getMonth() % 3 == 0) {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(productCommissions.get("TV - DIRECTV"));
            invoiceEntry.setDescription("DirecTV Sales - " + 1);
        } else if (startDate.getMonth() % 3 == 1) {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(productCommissions.get("Internet"));
            invoiceEntry.setDescription("Internet Sales - " + 1);
        } else {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(productCommissions.get("Cable"));
            invoiceEntry.setDescription("Cable Sales - " + 1);
        }

        return invoiceEntry;
    }

    private static List<InvoiceEntry> getInvoiceEntries(Map<String, Float> productCommissions, int dtvCounts, int internetCounts, int cableCounts) {
        List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>();
        InvoiceEntry invoiceEntry = null;

        if (dtvCounts > 0) {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(dtvCounts * productCommissions.get("TV - DIRECTV"));
            invoiceEntry.setDescription("DirecTV Sales - " + dtvCounts);
            invoiceEntries.add(invoiceEntry);
        }

        if (internetCounts > 0) {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(internetCounts * productCommissions.get("Internet"));
            invoiceEntry.setDescription("Internet Sales - " + internetCounts);
            invoiceEntries.add(invoiceEntry);
        }

        if (cableCounts > 0) {
            invoiceEntry = new InvoiceEntry();
            invoiceEntry.setCost(cableCounts * productCommissions.get("Cable"));
            invoiceEntry.setDescription("Cable Sales - " + cableCounts);
            invoiceEntries.add(invoiceEntry);
        }

        return invoiceEntries;
    }

    /**
     * Returns each company's commission bonus percentage, omitting companies with a null or zero
     * bonus, so a missing key means no bonus.
     */
    public static Map<Long, Float> getDealerBonuses(PersistenceInterface rcPi) {
        String query = "select company_id, commissionbonus from oneyearwarrantypreferences where commissionbonus != 0 and commissionbonus is not null";
        // The scalars force long and float types, so the casts below need no BigInteger
        // conversion.
        List<Object[]> results = rcPi.getSession().createSQLQuery(query).addScalar("company_id", Hibernate.LONG).addScalar("commissionbonus", Hibernate.FLOAT).list();
        Map<Long, Float> bonuses = new HashMap<Long, Float>();

        for (Object[] result : results) {
            long companyId = (Long) result[0];
            Float commission = (Float) result[1];
            // A value of 10 is read as ten percent; the pricing multiplies by 1 + 10 / 100.
            bonuses.put(companyId, commission);
        }

        return bonuses;
    }

    /**
     * Returns each company's dealerCommissionOverride preference as a positive amount. Pricing
     * subtracts it in place of 30 for a dealer, or in place of 20 for a non-dealer seller.
     */
    private static Map<Long, Float> getDealerCommissionOveride(PersistenceInterface rcPi) {
        String query = "select c.id, cp.element from billablegroups c " +
                "inner join companypreferences_preferences cp on cp.companypreferences_id=c.companypreferences_id " +
                "where cp.mapkey='dealerCommissionOverride'";
        List<Object[]> results = rcPi.getSession().createSQLQuery(query).list();
        Map<Long, Float> commissions = new HashMap<Long, Float>();

        for (Object[] result : results) {
            long companyId = ((BigInteger) result[0]).longValue();
            // Unlike the marketing preferences, the value is not validated first; a non-numeric
            // element makes Float.parseFloat throw NumberFormatException, which ends
            // get1YearPolicyCommissions.
            Float commission = Float.parseFloat((String) result[1]);
            commissions.put(companyId, commission);
        }

        return commissions;
    }
}
