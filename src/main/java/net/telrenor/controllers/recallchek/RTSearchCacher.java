/*
 * Runs on a worker thread to recompute recall matches for one batch of residential properties and
 * store them as cached appliance searches. run loads the batch by id, moves each valid RecallChek
 * into a review status and passes it to cacheApplianceSearch. cacheApplianceSearch matches
 * appliances against the given recalls, drops recalls already identified, and saves or deletes
 * CachedAppliance rows. The controller polls isRunning and getException, and can ask the worker to
 * stop through the stop flag, which is checked between properties. When the loop ends, the shared
 * pause monitor is consulted and the batch's underrtreview flags are set to false.
 */
package net.telrenor.controllers.recallchek;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telrenor.controllers.recallchek.marketing.ContentRetriever;
import net.telrenor.controllers.recallchek.marketing.PauseMonitor;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.util.RecallUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

class RTSearchCacher implements Runnable {
	private static Logger log = Logger.getLogger(RTSearchCacher.class);
	
	/**
	 * Similarity floors passed to RecallUtility.getMatchingRecalls; model-only and wildcard
	 * matches need a higher score than the general match.
	 */
	private static final float BOTTOM_SIM = 0.79f;
	
	private static final float MODEL_ONLY_BOTTOM_SIM = 0.89f;
	
	private static final float WILDCARD_BOTTOM_SIM = 0.96f;
	
	/**
	 * Ids of the batch this worker owns; the controller builds a separate list of at most 100 ids
	 * for each worker.
	 */
	private List<Long> uncachedPropertyIds;
	
	private List<Recall> recalls;
	
	private PauseMonitor pauseMonitor;
	
	/**
	 * Set when run fails; the controller reads it once isRunning turns false and rethrows it.
	 */
	private Exception exception;
	
	/**
	 * Both flags are volatile because one thread writes them and another reads them; isRunning
	 * starts true so a just-started worker is not taken as finished before run begins.
	 */
	private volatile boolean isRunning = true;
	
	private volatile boolean stopThread = false;

	public RTSearchCacher(PauseMonitor pauseMonitor, List<Long> uncachedPropertyIds, List<Recall> recalls) {
		setUncachedPropertyIds(uncachedPropertyIds);
		setRecalls(recalls);
		setPauseMonitor(pauseMonitor);
	}

	/**
	 * Loads the whole batch with one IN query on id.
	 */
	private List<ResidentialProperty> getProperties(PersistenceInterface pi, List<Long> propertyIds) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("id", propertyIds, SearchCriteria.searchTypes.IN));
		
		return pi.searchClassByCriteria(ResidentialProperty.class, constraints) ;
	}

	@Override
	public void run() {
    	PersistenceInterface pi = null;
    	List<ResidentialProperty> properties = null;
    	
        try {
        	pi = new PersistenceInterface();
    		properties = getProperties(pi, getUncachedPropertyIds());
    		
    		for (ResidentialProperty property : properties) {
    			// A stop request is honoured only between properties; the return still runs the
    			// finally block, so the pause check and flag update happen for the whole batch.
    			if (isStopThread()) {
    				log.info("Stopping Thread " + this);
    				
    				return;
    			}
    			
    			// Properties without a RecallChek, or with one that is not valid, are left
    			// untouched.
    			if (property.getRecallChek() == null || !property.getRecallChek().isValid()) {
    				continue;
    			}
    			
	        	long propertyId = property.getId();
	        	
	        	// RELEASED becomes RT_REVIEW and is searched, RT_REVIEW is skipped as already
	        	// under review, and any other status (such as PENDING_RELEASE or FAILED, which the
	        	// controller also flags) becomes UNRELEASED before the search.
	        	if (RecallChek.ReleaseStatus.RELEASED.equals(property.getRecallChek().getReleaseStatus())) {
	        		log.info("Searching property " + propertyId + " setting to RT Review");						        		
	        		property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.RT_REVIEW);							        		
	        	} else if (RecallChek.ReleaseStatus.RT_REVIEW.equals(property.getRecallChek().getReleaseStatus())) {
	        		log.info("Skipping property " + propertyId + ", already in RecallTrak Review");
	        		
	        		continue;
	        	} else {
	        		log.info("Searching property " + propertyId + " setting to Unreleased");	
	        		property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);									
	        	} 
	        	
	        	cacheApplianceSearch(pi, property, getRecalls(), BOTTOM_SIM, MODEL_ONLY_BOTTOM_SIM, WILDCARD_BOTTOM_SIM);	
        	}
        } catch (Exception e) {
        	// The exception is stored instead of rethrown so the controller's polling can see it;
        	// the loop ends at the first failing property.
        	log.error(e, e);
        	
        	setException(e);
        } finally {
        	log.info("Finished Caching " + getUncachedPropertyIds().size() + " properties");
        	
        	// handlePause may hand back a different or null persistence interface; pi is closed
        	// and the flags updated only when it is non-null.
        	pi = ContentRetriever.handlePause(pi, getPauseMonitor(), "RT Search Controller");
        	
        	// Running is cleared before the flag update, so the controller may drop this worker
        	// while updateRTPropertyIds is still writing.
        	setRunning(false);
        	
        	if (pi != null) {
	            pi.close();        		
        		updateRTPropertyIds(getUncachedPropertyIds());
        	}
        }
	}

	/**
	 * Writes underrtreview='false' for the batch through the controller's static helper on a fresh
	 * persistence interface.
	 */
	private void updateRTPropertyIds(List<Long> propertyIds) {
		PersistenceInterface pi = new PersistenceInterface();
		RecallTrakSearchController.updateRTPropertyIds(pi, getUncachedPropertyIds(), false);
		pi.close();
	}

	public List<Long> getUncachedPropertyIds() {
		return uncachedPropertyIds;
	}

	public void setUncachedPropertyIds(List<Long> uncachedPropertyIds) {
		this.uncachedPropertyIds = uncachedPropertyIds;
	}

	public List<Recall> getRecalls() {
		return recalls;
	}

	public void setRecalls(List<Recall> recalls) {
		this.recalls = recalls;
	}

	public PauseMonitor getPauseMonitor() {
		return pauseMonitor;
	}

	public void setPauseMonitor(PauseMonitor pauseMonitor) {
		this.pauseMonitor = pauseMonitor;
	}

	protected void cacheApplianceSearch(PersistenceInterface pi, ResidentialProperty property, List<Recall> recalls, float bottomSimilarity,
			float modelOnlySimilarity, float wildcardBottomSimilarity) {
		log.info("Caching property " + property.getId());
		
		List<IdentifiedRecall> reportedRecalls;
        List<CachedSearchResult> cachedSearchResults;
        boolean autorelease = true;

        // Matches every appliance of the RecallChek in one call; the result maps appliance id to
        // its matching recalls, and an appliance with no match may have no entry.
        Map<Long, List<IdentifiedRecall>> searchResults = RecallUtility.getMatchingRecalls(property.getRecallChek()
                .getAppliances1(), recalls, bottomSimilarity, modelOnlySimilarity, wildcardBottomSimilarity);

		for (Appliance appliance : property.getRecallChek().getAppliances1()) {
			
			// A missing map entry becomes an empty list, so the size check below never sees null.
			reportedRecalls = searchResults.get(Long.valueOf(appliance.getId())) != null ? searchResults.get(Long.valueOf(appliance.getId()))
                    : new ArrayList<IdentifiedRecall>();
			
			// Recalls already identified on the appliance are taken out, so only newly found ones
			// count as reported; matches for recalls 5 and 7 with 7 already identified leave just
			// 5.
			removeIdentifiedRecalls(reportedRecalls, appliance.getIdentifiedRecalls());
			
			cachedSearchResults = ApplianceSearchCacher.getCachedSearchResults(reportedRecalls);

			// An existing cached search for the appliance is reused when one is found; otherwise a
			// new CachedAppliance is built from the appliance's own fields, and only then are the
			// fresh cachedSearchResults used.
			CachedAppliance cachedAppliance = new RTApplianceSearchCacher(SearchController.commonAppliances, SearchController.commonBrands).getCachedApplianceFromExistingSearch(pi, appliance);
			
			cachedAppliance = (cachedAppliance == null) ? new CachedAppliance(appliance, appliance.getNameOfProduct(),
                    appliance.getBrand(), appliance.getModelNumber(), appliance.getSerialNumber(), appliance
                            .getAppliancePhoto() != null, cachedSearchResults, null, false) : cachedAppliance;
            
            // One appliance with a new recall blocks auto-release for the whole property.
            if (reportedRecalls.size() > 0) {
            	autorelease = false;
            }
            
            appliance.setCachedAppliance(cachedAppliance);
            
            pi.save(cachedAppliance);
		}
		
		// With no new recalls on any appliance, UNRELEASED becomes PENDING_RELEASE and RT_REVIEW
		// goes back to RELEASED, and the cached appliances saved above are deleted again.
		if (autorelease) {
            if (RecallChek.ReleaseStatus.UNRELEASED.equals(property.getRecallChek().getReleaseStatus())) {
    			log.info("Auto releasing " + property.getId());
    			            	
    			property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_RELEASE);					            	
            } else if (RecallChek.ReleaseStatus.RT_REVIEW.equals(property.getRecallChek().getReleaseStatus())) {
            	property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
            }
            
            for (Appliance appliance : property.getRecallChek().getAppliances1()) {
            	CachedAppliance cachedAppliance = appliance.getCachedAppliance();
            	
            	//FIXME - Need a better way to tell Hibernate the relationship goes away here
            	appliance.setCachedAppliance(null);	            	
            	pi.delete(cachedAppliance);
            }
            
	    } else if (RecallChek.ReleaseStatus.FAILED.equals(property.getRecallChek().getReleaseStatus())
				|| RecallChek.ReleaseStatus.PENDING_RELEASE.equals(property.getRecallChek().getReleaseStatus())) {		
			// A new recall was found; a property still marked FAILED or PENDING_RELEASE goes back
			// to UNRELEASED, while the UNRELEASED or RT_REVIEW status set in run is kept.
			property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
		}
	}
	
	/**
	 * Removes in place every entry of newRecalls whose recall id also appears in
	 * identifiedRecalls; after a removal i steps back so the element shifted into slot i is
	 * checked next.
	 */
	protected void removeIdentifiedRecalls(List<IdentifiedRecall> newRecalls, List<IdentifiedRecall> identifiedRecalls) {
		for (int i=0; i<newRecalls.size(); i++) {
			for (IdentifiedRecall identifiedRecall : identifiedRecalls) {
				if (identifiedRecall.getRecall().getId() == newRecalls.get(i).getRecall().getId()) {
					newRecalls.remove(i);
					i--;
					
					break;
				}
			}
		}
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public boolean isStopThread() {
		return stopThread;
	}

	public void setStopThread(boolean stopThread) {
		this.stopThread = stopThread;
	}
}
