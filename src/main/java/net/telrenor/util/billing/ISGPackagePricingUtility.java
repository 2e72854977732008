/*
 * Holds fixed per-service price tables and applies one of them to a company's billing data. A
 * singleton built at class load nests the prices four levels deep: program name, package name,
 * volume tier, then service id to price. A null program key holds retail pricing without
 * concierge. Apart from getInstance, updateCompanyPricing is the only public method. It resolves
 * the program and picks one table for lead-program preferences and one for the billing-settings
 * defaults. It enables the table's services for packages other than A La Carte, and writes
 * durations and a monthly program price.
 */
package net.telrenor.util.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class ISGPackagePricingUtility {
    /**
     * Used only by updateDefaultPricing, to report a service id that has no matching
     * BillingSettings field.
     */
    private static Logger log = Logger.getLogger(ISGPackagePricingUtility.class);  
    
    /**
     * Second-level keys. updateCompanyPricing and the duration helpers compare against the same
     * values, so a package name passed in must match one of these exactly, including case.
     */
    public static final String PACKAGE_FULL = "Full Package";
    public static final String PACKAGE_WARRANTY_LITE = "Warranty Lite";
    public static final String PACKAGE_A_LA_CARTE = "A La Carte";
    
    /**
     * Top-level keys of pricing and programPricing. Retail Concierge is a pricing key but has no
     * programPricing entry.
     */
    public static final String PROGRAM_SUMMIT = "Summit";
    public static final String PROGRAM_SUMMIT_VETERANS = "Summit Veterans";
    public static final String PROGRAM_LEGACY = "Legacy";
    public static final String PROGRAM_RETAIL_CONCIERGE = "Retail Concierge";
    
    /**
     * Third-level keys. Every package table built below has exactly these three tiers, so the
     * volume argument must be one of them.
     */
    public static final String VOLUME_LOW = "Low";
    public static final String VOLUME_MEDIUM = "Medium";
    public static final String VOLUME_HIGH = "High";
    
    // Pricing with service ids and volume groups <program type, <package type, <volume, <service id, price>>>>
    private Map<String, Map<String, Map<String, Map<String, Float>>>> pricing = null;
    /**
     * Monthly price per program, applied by updateDefaultPricing through
     * setPricePerMonthTOPMarketing. Only Legacy, Summit Veterans and Summit have entries, so a
     * null program or Retail Concierge finds no key and that setting keeps its old value. Declared
     * before instance, so it is already filled when the singleton is created.
     */
    private static Map<String, Float> programPricing = getProgramPricing();
   
    /**
     * Created eagerly during class initialization, so getInstance has no lazy check and every
     * caller shares the same tables.
     */
    private static ISGPackagePricingUtility instance = new ISGPackagePricingUtility();
    
    /**
     * Private, so the static field holds the only instance. The nested tables are built once here,
     * and nothing in this class writes to them afterward.
     */
    private ISGPackagePricingUtility() {
        this.pricing = getPricing(); 
    }
    
    public static ISGPackagePricingUtility getInstance() {       
        return instance;
    }
    
    /**
     * Builds the top level, keyed by program name. Summit, Summit Veterans and Legacy each offer
     * Full Package, Warranty Lite and A La Carte. The two retail entries offer only Full Package
     * and A La Carte.
     */
    private Map<String, Map<String, Map<String, Map<String, Float>>>> getPricing() {
        Map<String, Map<String, Map<String, Map<String, Float>>>>  pricing = new HashMap<String, Map<String, Map<String, Map<String, Float>>>>();
        
        // Summit Programs
        pricing.put(PROGRAM_SUMMIT, getSummitPricing());
        // The Summit Veterans key receives the table from getSummitSeniorsPricing. Callers pass
        // the key value, not the method name.
        pricing.put(PROGRAM_SUMMIT_VETERANS, getSummitSeniorsPricing());        
        pricing.put(PROGRAM_LEGACY, getLegacyPricing());
        
        // Retail       
        pricing.put(PROGRAM_RETAIL_CONCIERGE, getRetailConciergePricing());
        // HashMap accepts one null key. This entry is reached when updateCompanyPricing gets a
        // null program and the company has no new leads program. It is also the source of the
        // default A La Carte prices for every program.
        pricing.put(null, getRetailNoConciergePricing());     
        
        return pricing;
    }
    
    /**
     * Retail Concierge has no Warranty Lite entry. Asking for that package under this program
     * yields null at the package level, and the chained lookup in updateCompanyPricing then throws
     * NullPointerException.
     */
    private Map<String, Map<String, Map<String, Float>>> getRetailConciergePricing() {
        Map<String, Map<String, Map<String, Float>>> pricing = new HashMap<String, Map<String, Map<String, Float>>>();
        
        pricing.put(PACKAGE_FULL, getRetailConciergeFullPackagePricing());
        pricing.put(PACKAGE_A_LA_CARTE, getRetailConciergeALaCartePricing());
        
        return pricing;
    }
    
    /**
     * Eight services per tier. Compared with the retail table without concierge, limitedWarranty
     * is five lower at each tier (10 against 15 at Low), and recallchek is 0 instead of 10, 9.50
     * and 9. The other six services match.
     */
    private Map<String, Map<String, Float>> getRetailConciergeALaCartePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        // All three tier maps must be put before the price puts below, because each price is added
        // through pricing.get(tier), which would return null for a missing tier. Every builder in
        // this class follows the same order.
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 10F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 6F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 7F);
        pricing.get(VOLUME_LOW).put("radonProtection", 3.00F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 3F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 5.50F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.50F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 4.50F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2.50F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 2.50F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 9F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 5F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 4F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 2F);
        
        return pricing;
    }
    
    /**
     * Five services only, with no nxtStructuralWarranty, radonProtection or termiteProtection. A
     * company moved to this package therefore keeps whatever billing prices those three services
     * had before.
     */
    private Map<String, Map<String, Float>> getRetailConciergeFullPackagePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 10F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 4F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 4F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 4F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.50F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 4F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 9F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 4.50F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 3.50F);
        
        return pricing;
    }
    
    /**
     * Reached through the null program key. It offers the same two packages as Retail Concierge.
     */
    private Map<String, Map<String, Map<String, Float>>> getRetailNoConciergePricing() {
        Map<String, Map<String, Map<String, Float>>> pricing = new HashMap<String, Map<String, Map<String, Float>>>();
        
        pricing.put(PACKAGE_FULL, getRetailNoConciergeFullPackagePricing());
        pricing.put(PACKAGE_A_LA_CARTE, getRetailNoConciergeALaCartePricing());
        
        return pricing;
    }
    
    /**
     * Read by updateCompanyPricing as the default A La Carte table for any program, Summit and
     * Legacy included. The lead-program preferences use the program's own A La Carte table
     * instead.
     */
    private Map<String, Map<String, Float>> getRetailNoConciergeALaCartePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 15F);
        pricing.get(VOLUME_LOW).put("recallchek", 10F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 6F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 7F);
        pricing.get(VOLUME_LOW).put("radonProtection", 3.00F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 3F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 14.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 5.50F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.50F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 4.50F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2.50F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 2.50F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 14F);
        pricing.get(VOLUME_HIGH).put("recallchek", 9F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 5F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 4F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 2F);
        
        return pricing;
    }
    
    /**
     * Unlike the concierge Full Package table, this one lists all eight services. sewerGuard and
     * roofProtectionPlan are priced below the A La Carte figures, for example 3 against 6 for
     * sewerGuard at Low.
     */
    private Map<String, Map<String, Float>> getRetailNoConciergeFullPackagePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 15F);
        pricing.get(VOLUME_LOW).put("recallchek", 10F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 3F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 3F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 7F);
        pricing.get(VOLUME_LOW).put("radonProtection", 3.00F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 3F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 14.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 3F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.50F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 2.50F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2.50F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 2.50F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 14F);
        pricing.get(VOLUME_HIGH).put("recallchek", 9F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 2F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 2F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 2F);
        
        return pricing;
    }
    
    /**
     * Summit offers all three packages.
     */
    private Map<String, Map<String, Map<String, Float>>> getSummitPricing() {
        Map<String, Map<String, Map<String, Float>>> pricing = new HashMap<String, Map<String, Map<String, Float>>>();
        
        pricing.put(PACKAGE_FULL, getSummitFullPackagePricing());
        pricing.put(PACKAGE_WARRANTY_LITE, getSummitWarrantyLitePricing());
        pricing.put(PACKAGE_A_LA_CARTE, getSummitALaCartePricing());
        
        return pricing;
    }
    
    /**
     * Seven services. termiteProtection is absent, so its billing price is not touched when this
     * table is applied. recallchek is 0 in every tier.
     */
    private Map<String, Map<String, Float>> getSummitFullPackagePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 10F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 2F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 1F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 2F);
        pricing.get(VOLUME_LOW).put("radonProtection", 3.00F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 1F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 4F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 1F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 1.50F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 3F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 9F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 1F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 4F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 1F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 1F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 3F);
        
        return pricing;
    }
    
    /**
     * Warranty Lite lists only limitedWarranty, recallchek, sewerGuard, moldSafe and
     * roofProtectionPlan. Every program that offers this package uses the same five keys.
     */
    private Map<String, Map<String, Float>> getSummitWarrantyLitePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 10F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 1.5F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 1.5F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 1.5F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 4F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 1F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 9F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 1F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 4F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 1F);
        
        return pricing;
    }
    
    /**
     * Eight services. moldSafe stays at 4, and limitedWarranty steps down by 0.50 per tier: 10,
     * 9.50 and 9.
     */
    private Map<String, Map<String, Float>> getSummitALaCartePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 10F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 6F);
        pricing.get(VOLUME_LOW).put("moldSafe", 4F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_LOW).put("radonProtection", 3.00F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 3.50F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9.50F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 5F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 4F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 3F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 3.50F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 9F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 5F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 4F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 6F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 3F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 3F);
        
        return pricing;
    }
    
    /**
     * Built for the Summit Veterans key, with the same three packages as Summit.
     */
    private Map<String, Map<String, Map<String, Float>>> getSummitSeniorsPricing() {
        Map<String, Map<String, Map<String, Float>>> pricing = new HashMap<String, Map<String, Map<String, Float>>>();
        
        pricing.put(PACKAGE_FULL, getSummitSeniorsFullPackagePricing());
        pricing.put(PACKAGE_WARRANTY_LITE, getSummitSeniorsWarrantyLitePricing());
        pricing.put(PACKAGE_A_LA_CARTE, getSummitSeniorsALaCartePricing());
        
        return pricing;
    }
    
    /**
     * The same seven services as the Summit Full Package table. Each tier's limitedWarranty is
     * 0.50 below Summit's, for example 9.5 against 10 at Low.
     */
    private Map<String, Map<String, Float>> getSummitSeniorsFullPackagePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 9.5F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 2.5F);
        pricing.get(VOLUME_LOW).put("moldSafe", 3.5F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 2F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 2F);
        pricing.get(VOLUME_LOW).put("radonProtection", 2.5F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 1F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.5F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 1F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 1F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2.5F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 8.5F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 0.5F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3.5F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 0.5F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 0.5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2.5F);
        
        return pricing;
    }
    
    /**
     * At High, sewerGuard and roofProtectionPlan are 0. These services are still enabled by
     * updateSubmissionSettings, but they are priced at 0.
     */
    private Map<String, Map<String, Float>> getSummitSeniorsWarrantyLitePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 9.5F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 2F);
        pricing.get(VOLUME_LOW).put("moldSafe", 3.5F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 2F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 1.5F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.5F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 1F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 8.5F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 0F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3.5F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 0F);
        
        return pricing;
    }
    
    /**
     * Eight services. termiteProtection is 3 at Low and Medium and drops to 2.5 only at High.
     */
    private Map<String, Map<String, Float>> getSummitSeniorsALaCartePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 9.5F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 5.5F);
        pricing.get(VOLUME_LOW).put("moldSafe", 3.5F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 5.5F);
        pricing.get(VOLUME_LOW).put("radonProtection", 2.5F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 3F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 9F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 4.5F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3.5F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 5.5F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2.5F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 3F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 8.5F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 4.5F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3.5F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 5.5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2.5F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 2.5F);
        
        return pricing;
    }
    
    /**
     * Legacy, like Summit, offers all three packages.
     */
    private Map<String, Map<String, Map<String, Float>>> getLegacyPricing() {
        Map<String, Map<String, Map<String, Float>>> pricing = new HashMap<String, Map<String, Map<String, Float>>>();
        
        pricing.put(PACKAGE_FULL, getLegacyFullPackagePricing());
        pricing.put(PACKAGE_WARRANTY_LITE, getLegacyWarrantyLitePricing());
        pricing.put(PACKAGE_A_LA_CARTE, getLegacyALaCartePricing());
        
        return pricing;
    }
    
    /**
     * Seven services, with no termiteProtection. radonProtection stays at 2 and moldSafe at 3
     * across all tiers.
     */
    private Map<String, Map<String, Float>> getLegacyFullPackagePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 9F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 2F);
        pricing.get(VOLUME_LOW).put("moldSafe", 3F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 2F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 2F);
        pricing.get(VOLUME_LOW).put("radonProtection", 2F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 8.5F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 1.5F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 1.5F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 1.5F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 8F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 1F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 0.5F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 0.5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2F);
        
        return pricing;
    }
    
    /**
     * limitedWarranty is 8 at both Low and Medium and drops to 7 only at High. recallchek is 0
     * throughout.
     */
    private Map<String, Map<String, Float>> getLegacyWarrantyLitePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 8F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 4F);
        pricing.get(VOLUME_LOW).put("moldSafe", 2F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 3F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 8F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 3F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 2F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 2F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 7F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 2F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 2F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 1F);
        
        return pricing;
    }
    
    /**
     * Eight services. roofProtectionPlan and nxtStructuralWarranty are 5 at every tier.
     */
    private Map<String, Map<String, Float>> getLegacyALaCartePricing() {
        Map<String, Map<String, Float>> pricing = new HashMap<String, Map<String, Float>>();
        pricing.put(VOLUME_LOW, new HashMap<String, Float>());
        pricing.put(VOLUME_MEDIUM, new HashMap<String, Float>());
        pricing.put(VOLUME_HIGH, new HashMap<String, Float>());
        
        pricing.get(VOLUME_LOW).put("limitedWarranty", 9F);
        pricing.get(VOLUME_LOW).put("recallchek", 0.00F);
        pricing.get(VOLUME_LOW).put("sewerGuard", 5F);
        pricing.get(VOLUME_LOW).put("moldSafe", 3F);
        pricing.get(VOLUME_LOW).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_LOW).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_LOW).put("radonProtection", 2F);
        pricing.get(VOLUME_LOW).put("termiteProtection", 2.5F);
        
        pricing.get(VOLUME_MEDIUM).put("limitedWarranty", 8.5F);
        pricing.get(VOLUME_MEDIUM).put("recallchek", 0.00F);
        pricing.get(VOLUME_MEDIUM).put("sewerGuard", 4F);
        pricing.get(VOLUME_MEDIUM).put("moldSafe", 3F);
        pricing.get(VOLUME_MEDIUM).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_MEDIUM).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_MEDIUM).put("radonProtection", 2F);
        pricing.get(VOLUME_MEDIUM).put("termiteProtection", 2F);
        
        pricing.get(VOLUME_HIGH).put("limitedWarranty", 8F);
        pricing.get(VOLUME_HIGH).put("recallchek", 0.00F);
        pricing.get(VOLUME_HIGH).put("sewerGuard", 4F);
        pricing.get(VOLUME_HIGH).put("moldSafe", 3F);
        pricing.get(VOLUME_HIGH).put("roofProtectionPlan", 5F);
        pricing.get(VOLUME_HIGH).put("nxtStructuralWarranty", 5F);
        pricing.get(VOLUME_HIGH).put("radonProtection", 2F);
        pricing.get(VOLUME_HIGH).put("termiteProtection", 2F);
        
        return pricing;
    }
    
    /**
     * Precondition: the resolved program, the package and the volume must name an existing table.
     * Otherwise one of the chained get calls returns null and the next call throws
     * NullPointerException. A null summitProgram is allowed and selects retail pricing. The
     * company's billing settings and preferences are dereferenced without checks.
     */
    public void updateCompanyPricing(BillableGroup company, String summitProgram, String packageDescription, String volume) {
        // A company has a leads program only when getNewLeadsProgram is non-null. Its id drives
        // both the program fallback and which branch runs below.
        Long leadsProgramId = (company.getNewLeadsProgram() != null) ? company.getNewLeadsProgram().getId() : null;
        // Falls back to Retail Concierge only when no program was passed and a leads program
        // exists. With neither, program stays null and selects the null-keyed retail table. This
        // literal must stay equal to PROGRAM_RETAIL_CONCIERGE for the lookup to find that table.
        String program = ((summitProgram == null) && (leadsProgramId != null)) ? "Retail Concierge" : summitProgram;
        
        // Example: program Summit, Full Package, Medium gives limitedWarranty 9.50, sewerGuard 1,
        // moldSafe 4 and four more services.
        Map<String, Float> leadsProgramPricing = pricing.get(program).get(packageDescription).get(volume);
        // For A La Carte the defaults always come from the null-keyed retail table, whatever the
        // program. Example: no program, a leads program present, A La Carte, Low. The lead
        // preferences get limitedWarranty 10 and recallchek 0 from the concierge table, while the
        // defaults get 15 and 10. For other packages both variables hold the same table.
        Map<String, Float> defaultPricing = (ISGPackagePricingUtility.PACKAGE_A_LA_CARTE.equals(packageDescription)) ? pricing.get(null).get(packageDescription).get(volume) : pricing.get(program).get(packageDescription).get(volume);
        
        // Update submission settings if applicable
        if(!ISGPackagePricingUtility.PACKAGE_A_LA_CARTE.equals(packageDescription)) {
            // Skipped for A La Carte, so choosing that package enables no services and changes no
            // submission defaults. Services already enabled are not removed here.
            updateSubmissionSettings(company, leadsProgramPricing);
        } 
        
        // With a leads program, both the lead-program preferences and the billing defaults are
        // written, possibly from different tables. Without one, only the defaults are written.
        if(leadsProgramId != null) {
            updateLeadsProgramPricing(company, leadsProgramId, leadsProgramPricing);
            // Passes summitProgram rather than the resolved program. After a Retail Concierge
            // fallback, updateDefaultPricing therefore receives null, programPricing finds no
            // entry, and the monthly program price keeps its old value.
            updateDefaultPricing(company, summitProgram, packageDescription, defaultPricing);  
        } else {
            // Here program equals summitProgram, because the fallback happens only when a leads
            // program exists.
            updateDefaultPricing(company, summitProgram, packageDescription, leadsProgramPricing);
        }
        
    }
    
    /**
     * Takes a primitive long, so the Long from updateCompanyPricing is unboxed. The caller must
     * check it is non-null first, as updateCompanyPricing does. Only services present in the table
     * are written, so preferences for any other service stay as they were.
     */
    private void updateLeadsProgramPricing(BillableGroup company, long leadsProgramId, Map<String, Float> pricing) {
        for(Entry<String, Float> entry : pricing.entrySet()) {
            // The key combines the leads program id, a fixed 0 and the service id, so each service
            // gets its own preference under this program.
            String prefsKey = LeadUtility.getALPPricingKey(leadsProgramId, 0, entry.getKey());
            // The Float price is stored as text produced by FormatUtility.formatPrice, with 2 and
            // false as its other arguments.
            company.getCompanyPreferences().getPreferences().put(prefsKey, FormatUtility.formatPrice(entry.getValue(), 2, false));
        }
    }
    
    /**
     * Copies each price into the BillingSettings field that matches its service id, then sets the
     * monthly program price and the three durations. Services absent from the table keep their
     * previous billing price.
     */
    private void updateDefaultPricing(BillableGroup company, String program, String packageDescription, Map<String, Float> pricing) {
        BillingSettings billingSettings = company.getBillingSettings();
        // Yields 125 for Full Package when the program passes isValidString, and 90 otherwise.
        int warrantyDuration = getWarrantyDuraion(program, packageDescription, billingSettings.getWarrantyDuration());
        // Sewer guard and mold safe share this one value.
        int sgMSDuration = getSGMSDuraion(program, packageDescription);         
        
        // HashMap iteration order does not matter here, because each key sets a different field.
        for(Entry<String, Float> entry : pricing.entrySet()) {
            String key = entry.getKey();
            if("limitedWarranty".equals(key)) {
                billingSettings.setPrice90Day(entry.getValue());
            } else if("recallchek".equals(key)) {
                billingSettings.setRecallchekPrice(entry.getValue());
            } else if("sewerGuard".equals(key)) {
                billingSettings.setPriceSewerGuard(entry.getValue());
            } else if("moldSafe".equals(key)) {
                billingSettings.setPriceMoldSafe(entry.getValue());
            } else if("roofProtectionPlan".equals(key)) {
                billingSettings.setPriceRoofProtectionPlan(entry.getValue());
            } else if("nxtStructuralWarranty".equals(key)) {
                billingSettings.setPriceNXT3StructuralWarranty(entry.getValue());
            } else if("radonProtection".equals(key)) {
                billingSettings.setPriceRadon(entry.getValue());
            } else if("termiteProtection".equals(key)) {
                billingSettings.setPriceTermiteWarranties(entry.getValue());
            } else {
                // Unknown ids are logged and skipped, and the remaining entries are still applied.
                // None of the tables built in this class contains such a key.
                log.error("Invalid or unconfigured service id when updating default pricing: " + entry.getKey());
            }
        }
        
        // Example: Summit sets 450 and Legacy 250. A null program or Retail Concierge leaves the
        // existing value.
        if(programPricing.containsKey(program)) {
            billingSettings.setPricePerMonthTOPMarketing(programPricing.get(program));
        }
        // Written on every call, so moving from Full Package to another package brings these
        // durations back to 90.
        billingSettings.setWarrantyDuration(warrantyDuration);
        billingSettings.setSewerGardDuration(sgMSDuration);
        billingSettings.setMoldSafeDuration(sgMSDuration);        
    }
    
    /**
     * Enables each service in the table. The service id is stored as both key and value in the
     * add-property defaults and in the integration defaults, then added to the enabled services.
     */
    private void updateSubmissionSettings(BillableGroup company, Map<String, Float> pricing) {
        for(Entry<String, Float> entry : pricing.entrySet()) {
            company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().put(entry.getKey(), entry.getKey());
            company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().put(entry.getKey(), entry.getKey());
            // The contains check stops a second copy of a service from being added when the same
            // package is applied again.
            if(!company.getEnabledServices().contains(entry.getKey())) company.getEnabledServices().add(entry.getKey());
        }
    }
    
    /**
     * Static because programPricing is filled during class initialization, before any instance
     * exists.
     */
    private static Map<String, Float> getProgramPricing() {
        Map<String, Float> pricing = new HashMap<String, Float>();
        pricing.put(PROGRAM_LEGACY, 250F);
        pricing.put(PROGRAM_SUMMIT_VETERANS, 350F);
        pricing.put(PROGRAM_SUMMIT, 450F);
        return pricing;
    }
    
    /**
     * Starts at 90 and returns 125 only when ValidationUtility.isValidString accepts the program
     * and the package is Full Package. Example: Legacy with Warranty Lite gives 90, and Legacy
     * with Full Package gives 125.
     */
    private static int getWarrantyDuraion(String summitProgram, String packageDescription, int currentWarrantyDuration) {
        int warrantyDuration = 90;
        if(ValidationUtility.isValidString(summitProgram)) {
            if(ISGPackagePricingUtility.PACKAGE_FULL.equals(packageDescription)) {
                warrantyDuration = 125;
            } else {
                if(currentWarrantyDuration == 100) {
                    warrantyDuration = 90;
                }
            }           
        }
        return warrantyDuration;
    }
    
    /**
     * Uses the same program and package test as getWarrantyDuraion. Example: Summit with Full
     * Package gives 125, and Summit with A La Carte gives 90.
     */
    private static int getSGMSDuraion(String summitProgram, String packageDescription) {
        int warrantyDuration = 90;
        if(ValidationUtility.isValidString(summitProgram) && ISGPackagePricingUtility.PACKAGE_FULL.equals(packageDescription)) {
            warrantyDuration = 125;
        }
        return warrantyDuration;
    }
}
