/*
 * Builds and stores CachedAppliance records that hold recall-match results for a property's
 * appliances. cacheApplianceSearch matches every appliance of a property against a recall list in
 * one RecallUtility call. For each appliance it prefers results from an earlier released appliance
 * with the same formatted model number, found by getCachedApplianceFromExistingSearch. It saves
 * each cache through the given PersistenceInterface and moves a failed or pending release back to
 * unreleased. The static cacheAppliance path rebuilds one appliance's cache by id, replacing any
 * old cache while keeping its status; the brand and product-name maps given to the constructor
 * widen the existing-search lookup.
 */
package net.telrenor.controllers.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class ApplianceSearchCacher {
    
    private static Logger log = Logger.getLogger(ApplianceSearchCacher.class);
    /**
     * Both maps take a trimmed value (product name here, brand below) to more values tried after
     * it in the existing-search lookup; containsKey matches keys exactly, so case must agree.
     */
    private Map<String, List<String>> commonAppliances = null;
    private Map<String, List<String>> commonBrands = null;
    /**
     * Caps how many fresh matches getCachedSearchResults keeps; results copied from an existing
     * search are not capped.
     */
    private static final int MAX_SEARCH_RESULTS = 12;
    private static final int MODEL_NUMBER_LENGTH_REQUIREMENT_FOR_OR_RESTRICTION = 6; //model numbers have to be at least a certain length to go down the wide search

    public ApplianceSearchCacher(Map<String, List<String>> commonAppliances,
            Map<String, List<String>> commonBrands) {
        this.setCommonAppliances(commonAppliances);
        this.setCommonBrands(commonBrands);
    }

    /**
     * For each appliance, fresh matches from the supplied recalls are built first but used only
     * when no earlier released appliance with the same model number supplies results. Each
     * resulting cache is linked to the appliance and saved.
     */
    public void cacheApplianceSearch(PersistenceInterface pi, ResidentialProperty property, List<Recall> recalls) {
        log.info("Caching property " + property.getId());        
        boolean autorelease = true;
        Map<Long, List<IdentifiedRecall>> searchResults = RecallUtility.getMatchingRecalls(property.getRecallChek().getAppliances1(), recalls);
        
        for(Appliance appliance : property.getRecallChek().getAppliances1()) {
            List<IdentifiedRecall> reportedRecalls = searchResults.get(appliance.getId());
            List<CachedSearchResult> cachedSearchResults = getCachedSearchResults(reportedRecalls);
           
            // Returns null when no reusable search exists, including when the model number, brand
            // or name is blank.
            CachedAppliance cachedAppliance = getCachedApplianceFromExistingSearch(pi, appliance);            

            // A fresh cache gets status "Check Existing" and false as its last argument; a reused
            // one comes back from the lookup with true.
            cachedAppliance = (cachedAppliance == null)?
                                new CachedAppliance(appliance, appliance.getNameOfProduct(), appliance.getBrand(), appliance.getModelNumber(), appliance.getSerialNumber(), appliance.getAppliancePhoto() != null, cachedSearchResults, "Check Existing", false):
                                    cachedAppliance;

            // A blank or whitespace-only raw model number empties the freshly built result list
            // before the cache is saved.
            if(appliance.getModelNumber() == null || appliance.getModelNumber().trim().length() == 0) {
                cachedSearchResults.clear();
            } else if(cachedAppliance.getRecallIds().size() > 0){
                autorelease = false;
            }
            
            appliance.setCachedAppliance(cachedAppliance);
            pi.save(cachedAppliance);
        }
        
        // Only FAILED and PENDING_RELEASE are moved back to UNRELEASED after re-caching; RELEASED
        // and other statuses are left as they are.
        if(RecallChek.ReleaseStatus.FAILED.equals(property.getRecallChek().getReleaseStatus()) || 
            RecallChek.ReleaseStatus.PENDING_RELEASE.equals(property.getRecallChek().getReleaseStatus())) {
            property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
        }
    }
    
    /**
     * Searches released appliances that are not under review for one whose formatted model number
     * equals this one's and whose serial number is null or empty. It turns that appliance's
     * identified recalls into a new CachedAppliance. Returns null when the model number, brand or
     * trimmed name is not a valid string, or when nothing matches.
     */
    public CachedAppliance getCachedApplianceFromExistingSearch(PersistenceInterface pi, Appliance appliance) {
        log.info("Checking for existing search on appliance "+appliance.getId());
        
        String applianceName = (appliance.getNameOfProduct() != null)? appliance.getNameOfProduct().trim(): "";
        String brand = (appliance.getBrand() != null)? appliance.getBrand().trim(): "";
        String modelNumber = RecallUtility.formatModelNumber(appliance.getModelNumber());
        List<String> applianceNames = new ArrayList<String>();
        List<String> brands = new ArrayList<String>();
        
        CachedAppliance cachedAppliance = null;
        SearchCriteria.searchTypes applianceNameBrandSearchType = null;
        
        //bail if no model number
        if(!ValidationUtility.isValidString(modelNumber)){
            return cachedAppliance;
        }
        
        //bail if no name and brand
        if(!ValidationUtility.isValidString(brand) || !ValidationUtility.isValidString(applianceName)){
            return cachedAppliance;
        }
        
        // The appliance's own brand and name go first, so they are tried before any values
        // appended from the maps.
        brands.add(brand);
        applianceNames.add(applianceName);
        
        if(this.getCommonBrands().containsKey(brand)) {
            brands.addAll(this.getCommonBrands().get(brand));
        }
        
        if(this.getCommonAppliances().containsKey(applianceName)) {
            applianceNames.addAll(this.getCommonAppliances().get(applianceName));
        }
        
        //appliance name/brand search type will be an AND if the modelNumber is too small, the search is cast too wide
        applianceNameBrandSearchType = (modelNumber.length() >= MODEL_NUMBER_LENGTH_REQUIREMENT_FOR_OR_RESTRICTION ? SearchCriteria.searchTypes.OR : SearchCriteria.searchTypes.AND);
        
        //loop setup this way so that the closest match is always used
        for(String commonBrand : brands) {
            // The inner break only leaves the name loop, so this flag is what stops the brand loop
            // after the first hit. Tries run own brand with own name, then own brand with the
            // other names, then each further brand in list order.
            boolean breakout = false;
            for(String commonApplianceName : applianceNames) {
                List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
                SearchCriteria applianceNameBrandConstraint = new SearchCriteria("and/or", 
                        new SearchCriteria("nameOfProduct", commonApplianceName, SearchCriteria.searchTypes.EQUALS_IGNORE_CASE), 
                        new SearchCriteria("brand", commonBrand, SearchCriteria.searchTypes.EQUALS_IGNORE_CASE),
                        applianceNameBrandSearchType);
                
                // ALIAS_LEFT on recallReviewBy lets the later check accept appliances with no
                // reviewer as well as those reviewed by the admin role.
                constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
                constraints.add(new SearchCriteria("recallReviewBy", "recallReviewBy", SearchCriteria.searchTypes.ALIAS_LEFT));
                            
                // Only appliances whose RecallChek is RELEASED and not under RT review are
                // candidates.
                constraints.add(new SearchCriteria("recallChek.releaseStatus", RecallChek.ReleaseStatus.RELEASED, SearchCriteria.searchTypes.EQUALITY));
                constraints.add(new SearchCriteria("recallChek.underRTReview",false, SearchCriteria.searchTypes.EQUALITY));
                constraints.add(applianceNameBrandConstraint);

                // only match appliances without a serial number
                constraints.add(new SearchCriteria("formattedModelNumber", modelNumber, SearchCriteria.searchTypes.EQUALITY));
                constraints.add(new SearchCriteria("or", new SearchCriteria("serialNumber", modelNumber, SearchCriteria.searchTypes.NULL),
                            new SearchCriteria("serialNumber", "", SearchCriteria.searchTypes.EQUALITY),
                            SearchCriteria.searchTypes.OR));
                
                constraints.add(new SearchCriteria("or", new SearchCriteria("recallReviewBy", "recallReviewBy", SearchCriteria.searchTypes.NULL),
                        new SearchCriteria("recallReviewBy.role", "admin", SearchCriteria.searchTypes.EQUALITY),
                        SearchCriteria.searchTypes.OR));

                // Sorting by id descending and projecting only the id makes the search return ids,
                // newest first; only appliances.get(0) is loaded.
                constraints.add(new SearchCriteria("id", "DESC", SearchCriteria.searchTypes.ORDER_BY));
                constraints.add(new SearchCriteria("id", "DESC", SearchCriteria.searchTypes.PROJECTION));
                
                List<Long> appliances = pi.searchClassByCriteria(Appliance.class, constraints, 1, 0);
                
                
                if(appliances.size() > 0) {
                    Appliance matchedAppliance = DatabaseRoutines.getObjectById(pi, appliances.get(0), Appliance.class);
                    
                    // Results come from the matched appliance's identified recalls, using each
                    // linked Recall's id, with no MAX_SEARCH_RESULTS cap; the last argument is
                    // true here, where a fresh cache gets false.
                    cachedAppliance = new CachedAppliance(appliance, appliance.getNameOfProduct(), appliance.getBrand(), appliance.getModelNumber(), appliance.getSerialNumber(), appliance.getAppliancePhoto() != null, getExistingSearchCachedSearchResults(matchedAppliance.getIdentifiedRecalls()), "Check Existing", true);
                    
                    log.info("Caching appliance: " + appliance.getBrand() + " " + appliance.getNameOfProduct() + " " + appliance.getModelNumber() + ": " + appliance.getId());
                    log.info("     With Matched Existing Search from appliance: " + matchedAppliance.getBrand() + " " + matchedAppliance.getNameOfProduct() + " " + matchedAppliance.getModelNumber() + ": " + matchedAppliance.getId() + ": Recalls " + cachedAppliance.getRecallIds().size());
                    log.info("     ");
                    
                    breakout = true;
                    break;
                }
            }
            
            if(breakout)
                break;
        }
        
        return cachedAppliance;
    }
    
    /**
     * Maps each identified recall to its Recall's id and minimum similarity, keeping list order;
     * an empty list gives an empty result.
     */
    private static List<CachedSearchResult> getExistingSearchCachedSearchResults(List<IdentifiedRecall> identifiedRecalls) {
        List<CachedSearchResult> cachedSearchResults = new ArrayList<CachedSearchResult>();
        
        for(IdentifiedRecall identifiedRecall : identifiedRecalls) {
            CachedSearchResult cachedSearchResult = new CachedSearchResult(identifiedRecall.getRecall().getId(), identifiedRecall.getMinimumSimilarity());
            cachedSearchResults.add(cachedSearchResult);
        }
        
        return cachedSearchResults;
    }

    /**
     * Copies at most the first MAX_SEARCH_RESULTS entries, in order, keyed by the
     * IdentifiedRecall's own id; e.g. 20 reported recalls yield 12 results, and 3 yield 3.
     */
    protected static List<CachedSearchResult> getCachedSearchResults(List<IdentifiedRecall> reportedRecalls) {
        List<CachedSearchResult> cachedSearchResults = new ArrayList<CachedSearchResult>();
        for(int i = 0;i < reportedRecalls.size() && i < MAX_SEARCH_RESULTS;i++) {
            IdentifiedRecall reportedRecall = reportedRecalls.get(i);
            CachedSearchResult cachedSearchResult = new CachedSearchResult(reportedRecall.getId(), reportedRecall.getMinimumSimilarity());
            cachedSearchResults.add(cachedSearchResult);
        }
        return cachedSearchResults;
    }
    
    /**
     * Takes the id as text: Long.parseLong throws NumberFormatException for non-numeric input, and
     * the PersistenceInterface opened here is closed in finally even if caching fails.
     */
    public static void cacheAppliance(String applianceIdString) throws IOException {
        long applianceId = Long.parseLong(applianceIdString);
        PersistenceInterface pi = new PersistenceInterface();
        try {
            cacheAppliance(pi, applianceId);
        } finally {
            pi.close();
        }
    }
    
    /**
     * Rebuilds one appliance's cache against every recall from pi.getRecalls(). An existing cache
     * is deleted and its status carried over to the new one; otherwise the status starts as
     * "Expire".
     */
    private static void cacheAppliance(PersistenceInterface pi, long applianceId) throws IOException {
        log.info("Caching Appliance "+applianceId);
        Appliance appliance = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
        List<IdentifiedRecall> reportedRecalls = RecallUtility.getMatchingRecalls(appliance, pi.getRecalls());
        
        String status = "Expire";
        if(appliance.getCachedAppliance() != null) {
            log.info("Existing Appliance Cache for "+ applianceId + ". Deleting");
            status = appliance.getCachedAppliance().getStatus();
            pi.delete(appliance.getCachedAppliance());
        }
        
        List<CachedSearchResult> cachedSearchResults = getCachedSearchResults(reportedRecalls);
       
        CachedAppliance cachedAppliance = new CachedAppliance(appliance, appliance.getNameOfProduct(), appliance.getBrand(), appliance.getModelNumber(), appliance.getSerialNumber(), appliance.getAppliancePhoto() != null, cachedSearchResults, null, false);
        // Status is set after construction because the constructor is given null for it here.
        cachedAppliance.setStatus(status);

        appliance.setCachedAppliance(cachedAppliance);
        log.info("Cached Appliance "+applianceId);
    }

    public Map<String, List<String>> getCommonAppliances() {
        return commonAppliances;
    }

    public void setCommonAppliances(Map<String, List<String>> commonAppliances) {
        this.commonAppliances = commonAppliances;
    }

    public Map<String, List<String>> getCommonBrands() {
        return commonBrands;
    }

    public void setCommonBrands(Map<String, List<String>> commonBrands) {
        this.commonBrands = commonBrands;
    }
}
