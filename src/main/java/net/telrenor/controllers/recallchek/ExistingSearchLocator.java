/*
 * Takes a batch of RecallChek ids, loads those records in its own persistence session, and turns
 * each appliance's cached recall search results into identified recalls or deletes them as
 * excluded. Within a RecallChek, only appliances in "Check Existing" status are worked. Model-only
 * appliances go through state-exclusion and duplicate checks. Appliances with a serial number go
 * through state and serial exclusions and then serial matching. When no appliance of a RecallChek
 * keeps a cached result, its cached appliances are deleted and its release status advanced. Counts
 * gather in a local array and are added to a shared stats array under its lock, while volatile
 * flags let another thread poll progress or ask it to stop between RecallCheks.
 */
package net.telrenor.controllers.recallchek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.data.recallchek.search.matcher.SerialNumberMatcher;
import net.telrenor.data.recallchek.search.matcher.SerialNumberMatcherFactory;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

class ExistingSearchLocator implements Runnable {
	
	private static Logger log = Logger.getLogger(ExistingSearchLocator.class);

	private List<Long> recallChekIds = null;
	/**
	 * Three running totals, held by reference and shared with the caller; run changes them only
	 * through mergeStats, which locks on the array itself.
	 */
	private Integer[] stats = null;
	private Map<String, List<String>> commonAppliances = null;
	private Map<String, List<String>> commonBrands = null;
	/**
	 * Written in run before the volatile isRunning is cleared, so a caller that has seen
	 * isRunning() return false also sees this value.
	 */
	private Exception exception; 
	/**
	 * Starts true and is cleared only in run's finally block, so a poller treats a locator that
	 * was never started as still running.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Checked only before each RecallChek, so a stop request lets the current one finish; the
	 * partial counts gathered so far are still merged.
	 */
	private volatile boolean stopThread = false;
	
	public ExistingSearchLocator(List<Long> recallChekIds, Integer[] stats, Map<String, List<String>> commonAppliances, Map<String, List<String>> commonBrands) {
		setRecallChekIds(recallChekIds);
		setStats(stats);
		setCommonAppliances(commonAppliances);
		setCommonBrands(commonBrands);
	}
		
	@Override
	public void run() {
		PersistenceInterface pi = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<RecallChek> recallCheks = null;
		// Indexed like the shared stats: [0] appliances worked in "Check Existing" status, [1]
		// those that had cached recall results, [2] reviewable appliances identified.
		Integer[] statsLocal = {0,0,0};
		
		// Loads the whole batch with a single IN query on the ids.
		constraints.add(new SearchCriteria("id", getRecallChekIds(), SearchCriteria.searchTypes.IN));

		try {
			pi = new PersistenceInterface();
			recallCheks = (List<RecallChek>) pi.searchClassByCriteria(RecallChek.class, constraints);

			for (RecallChek recallChek: recallCheks) {
				if(isStopThread()) {
					log.info("Stopping Thread " + this);
					break;
				}
				identifyRecallsAndExclusions(pi, statsLocal, recallChek);
			}

			// Reached only without an exception; on failure nothing from this batch is added to
			// the shared totals, and deletes already issued through pi are not undone here.
			mergeStats(stats, statsLocal);
		} catch (Exception e) {
			log.error(e, e);
			setException(e);
		} finally {
			// Cleared before the session is closed, and in every outcome, so a poller never waits
			// on a failed locator.
			setRunning(false);
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	private void mergeStats(Integer[] stats, Integer[] statsLocal) {
		// Integer += is an unbox, add and rebox, so concurrent locators merging into the same
		// array would lose counts without this lock.
		synchronized (stats) {
			stats[0] += statsLocal[0];
			stats[1] += statsLocal[1];
			stats[2] += statsLocal[2];
		}
	}
	
	private void identifyRecallsAndExclusions(PersistenceInterface pi, Integer[] stats, RecallChek recallChek) {
		// Starts from the running totals and writes [0] and [1] back at each exit; [2] is updated
		// directly inside the array by the per-appliance overload, so it is not copied here.
		int totalAppliances = stats[0];
		int reviewableAppliances = stats[1];
		int identifiedReviewableAppliances = stats[2];
		boolean canRelease = true;
		CachedAppliance cachedAppliance = null;
		
		for (Appliance appliance : recallChek.getAppliances1()) {
			cachedAppliance = appliance.getCachedAppliance();
			if(cachedAppliance == null) {
				log.info("No Cached Appliance for " + appliance.getId());
				// Leaves the whole RecallChek unreleased; the [0] and [1] counts gathered for it
				// so far are written back first.
				stats[0] = totalAppliances;
				stats[1] = reviewableAppliances;
				return;
			}

			// Appliances in any other status are neither counted nor changed, yet they still take
			// part in the release check below.
			if(!"Check Existing".equals(cachedAppliance.getStatus())) {
				log.info("Cached Appliance " + appliance.getId() + " not eligible for Check Existing with state " + cachedAppliance.getStatus());
				continue;				
			}
			
			if(appliance.getCachedAppliance().getRecallIds().size() != 0) {
				reviewableAppliances++;
				identifyRecallsAndExclusions(pi, stats, appliance);
			}
			totalAppliances++;
			// The status is cleared even when cached results remain, so a later pass over the same
			// appliance stops at the status check above.
			appliance.getCachedAppliance().setStatus(null);
		}
		
		// Reached only when every appliance had a cached appliance, because the first loop returns
		// on a null one. A single leftover result on any appliance, skipped ones included, blocks
		// release.
		for (Appliance appliance : recallChek.getAppliances1()) {
			if(appliance.getCachedAppliance().getRecallIds().size() > 0) {
				canRelease = false;
				break;
			}
		}
		
		if(canRelease) {
			for (Appliance appliance : recallChek.getAppliances1()) {
				cachedAppliance = appliance.getCachedAppliance();
				// The link is cleared before the delete so the appliance no longer refers to the
				// removed row.
				appliance.setCachedAppliance(null);
				pi.delete(cachedAppliance);
			}
			
			// A RecallChek in RT_REVIEW goes straight to RELEASED; any other status, null
			// included, becomes PENDING_RELEASE.
			if(RecallChek.ReleaseStatus.RT_REVIEW.equals(recallChek.getReleaseStatus())) {
				log.info("Releasing RecallTrak for property " + recallChek.getProperty().getId());
				recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
			}
			else {
				log.info("Releasing RecallChek for property " + recallChek.getProperty().getId());
				recallChek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_RELEASE);
			}
		}

		stats[0] = totalAppliances;
		stats[1] = reviewableAppliances;
	}
		
	private boolean isStateExcluded(Appliance appliance, Recall recall) {
		boolean stateExcluded = false;
		// Exclusions are a comma list with spaces stripped, and both the list and the property
		// state are upper-cased. For example " CA, nv" gives [CA, NV]: states "ca" and "NV" both
		// match.
		List<String> excludedStates = ValidationUtility.isValidString(recall.getExcludeState()) ? Arrays.asList(recall.getExcludeState().toUpperCase().replace(" ", "").split(",")) : new ArrayList<String>();
		
		if(excludedStates.size() > 0) {
			// No exclusion list, or a property without a state, leaves the result false.
			String state = appliance.getRecallChek().getProperty().getState();
			if(state != null && excludedStates.contains(state.toUpperCase())) {
				log.info("     Found Excluded State for Recall: " + recall.getReleaseNumber1() + "-" + recall.getReleaseNumber2() + " and state " + state.toUpperCase());
				stateExcluded = true;
			}
		}
							
		return stateExcluded;		
	}
	
	private void identifyRecallsAndExclusions(PersistenceInterface pi, Integer[] stats, Appliance appliance) {
		// Works on stats[2] directly; for example, with stats[2] at 4 and a model-only appliance
		// whose results all get removed, stats[2] becomes 5. Without a model number it returns
		// before touching stats.
		int identifiedReviewableAppliances = stats[2];
		CachedAppliance cachedAppliance = appliance.getCachedAppliance();
		
		if(!ValidationUtility.isValidString(appliance.getModelNumber())) {
			return;
		}

		if(cachedAppliance.getRecallIds().size() > 0) {
			if(!ValidationUtility.isValidString(appliance.getSerialNumber())) {
				log.info("Checking Inclusions for model only appliance: " + appliance.getBrand() + " " + appliance.getNameOfProduct() + " " + appliance.getModelNumber() + ": " + appliance.getId());
			
				// Each removal shifts the list left, so i-- re-reads the same index. For example,
				// with [r1, r2, r3] and r1 state-excluded, r1 is removed, i goes to -1 and then 0,
				// and r2 is checked next.
				for(int i=0; i < cachedAppliance.getRecallIds().size(); i++) {
					CachedSearchResult cachedSearchResult = cachedAppliance.getRecallIds().get(i);
					Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());

					if(isStateExcluded(appliance, recall)) {
						log.info("     Removing recall, state excluded " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - " + cachedSearchResult.getSimilarity());
						pi.delete(cachedAppliance.getRecallIds().remove(i));
						i--;
					} else if(hasRecallBeenAdded(appliance, cachedSearchResult.getRecallId())){
						log.info("     Removing recall, recall already added for " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - " + cachedSearchResult.getSimilarity());
						pi.delete(cachedAppliance.getRecallIds().remove(i));
						i--;
					} else if(cachedAppliance.isExistingSearch()) {						
						log.info("     Adding recall " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - " + cachedSearchResult.getSimilarity());						
						IdentifiedRecall identifiedRecall = new IdentifiedRecall(recall, cachedSearchResult.getSimilarity());
						appliance.getIdentifiedRecalls().add(identifiedRecall);
						pi.delete(cachedAppliance.getRecallIds().remove(i));
						i--;
					}
				}
				
				// Only an appliance whose every cached result was removed counts as identified.
				if(appliance.getCachedAppliance().getRecallIds().size() == 0) {
					identifiedReviewableAppliances++;
				}
			} else {
				// Adds 0 or 1, depending on whether exclusions or matching cleared the appliance.
				identifiedReviewableAppliances += identifyRecallsAndExclusionsWithSerial(pi, appliance);
			}
		}
		
		stats[2] = identifiedReviewableAppliances;
	}
	
		private void removeExcludedRecalls(PersistenceInterface pi, Appliance appliance) {
		CachedAppliance cachedAppliance = appliance.getCachedAppliance();

		log.info("Checking Recall Exclusions for " + appliance.getNameOfProduct() + " " + appliance.getBrand() + " " + appliance.getModelNumber() + " " + appliance.getSerialNumber() + " " + appliance.getId());

		// The checks run in order (state, serial prefix, serial suffix, regex), and the first that
		// applies removes the result, so one result is deleted at most once.
		for(int i=0; i < cachedAppliance.getRecallIds().size(); i++) {
			CachedSearchResult cachedSearchResult = cachedAppliance.getRecallIds().get(i);
			Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());			
			String excludeSerialNumberStartsWith = recall.getExcludeSerialNumberStartsWith();
			String excludeSerialNumberEndsWith = recall.getExcludeSerialNumberEndsWith();
			String excludeSerialNumberRegex = recall.getExcludeSerialNumberRegex();
			
			if(isStateExcluded(appliance, recall)) {
				cachedAppliance.getRecallIds().remove(i);
				pi.delete(cachedSearchResult);
				log.info("     Recall Excluded by State " + appliance.getRecallChek().getProperty().getState() + " " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber());
				i--;
			} else if(excludeSerialNumberStartsWith != null && SearchController.doesSerialNumberMatch(appliance.getSerialNumber(), excludeSerialNumberStartsWith.split(","), true)) {
				cachedAppliance.getRecallIds().remove(i);
				pi.delete(cachedSearchResult);
				log.info("     Recall Excluded by S/N Starts With " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber());
				i--;
			} else if(excludeSerialNumberEndsWith != null && SearchController.doesSerialNumberMatch(appliance.getSerialNumber(), excludeSerialNumberEndsWith.split(","), false)) {
				cachedAppliance.getRecallIds().remove(i);
				pi.delete(cachedSearchResult);
				log.info("     Recall Excluded by S/N Ends With " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber());
				i--;
			} else if (ValidationUtility.isValidString(excludeSerialNumberRegex) && SearchController.doesSerialNumberMatchRegex(appliance.getSerialNumber(), excludeSerialNumberRegex)) {
				cachedAppliance.getRecallIds().remove(i);
				pi.delete(cachedSearchResult);
				log.error("     Recall Excluded by S/N Regex With " + recall.getModelNumber() + " " + appliance.getSerialNumber() + " " + excludeSerialNumberRegex);
				i--;
			}
		}
	}
	
		private int identifyRecalls(PersistenceInterface pi, Appliance appliance) {
		int identifiedReviewableAppliances = 0;
		CachedAppliance cachedAppliance = appliance.getCachedAppliance();
		boolean recallNeedsSerialNumber = false;
		
		// If any cached recall needs a serial number, every result goes through serial matching
		// below; otherwise all are accepted as they stand.
		for(CachedSearchResult cachedSearchResult : cachedAppliance.getRecallIds()) {
			Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());
			if(recall.isRequiresSerialNumber()) {
				recallNeedsSerialNumber = true;
				break;
			}
		}

		if(!recallNeedsSerialNumber) {
			log.info("Existing Search Does not Require Serial # for appliance: " + appliance.getBrand() + " " + appliance.getNameOfProduct() + " " + appliance.getModelNumber() + ": " + appliance.getId() + " with recalls w/o serial #, setting identified recalls and removing cached appliance results");
			
			// Drains from the head, keeping each result's own similarity for the identified
			// recall; the appliance counts as identified once the list is empty.
			while(cachedAppliance.getRecallIds().size() > 0) {
				CachedSearchResult cachedSearchResult  = cachedAppliance.getRecallIds().remove(0);
				Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());
				IdentifiedRecall identifiedRecall = new IdentifiedRecall(recall, cachedSearchResult.getSimilarity());
				log.info("     Adding recall " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - " + cachedSearchResult.getSimilarity());						
				appliance.getIdentifiedRecalls().add(identifiedRecall);	
				pi.delete(cachedSearchResult);
			}
			
			identifiedReviewableAppliances++;
		} else {
			int matchedRecalls = 0;
			
			// Results are only read in this loop; deletion waits until after it, since removing
			// from the list inside the for-each would disturb its iteration.
			for(CachedSearchResult cachedSearchResult : cachedAppliance.getRecallIds()) {
				Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());				
				float minimumSimilarity = cachedSearchResult.getSimilarity();
				boolean doesSerialNumberMatch = false;
				String serialNumberRegexes = recall.getSerialNumberRegex();
				String serialNumberStartsWith = recall.getSerialNumberStartsWith();
				String serialNumberEndsWith = recall.getSerialNumberEndsWith();
				SerialNumberMatcher serialNumberMatcher = new SerialNumberMatcherFactory(recall).getMatcher();
				
				// A recall that needs no serial is accepted at 0.95 or above. From 0.9 up, the
				// serial tests decide, combined with OR. For example, 0.92 on a recall that needs
				// no serial skips the first branch and is matched only by serial, and 0.85 never
				// matches.
				if(!recall.isRequiresSerialNumber() && minimumSimilarity >= 0.95F) {
					doesSerialNumberMatch = true;					
				} else if(minimumSimilarity >= 0.9F) {					
					// The factory may give no matcher, and then the regex and list tests alone
					// decide.
					if(serialNumberMatcher != null) {
						doesSerialNumberMatch = serialNumberMatcher.matchField(appliance); 
					}
					
					if(ValidationUtility.isValidString(serialNumberRegexes)) {
						doesSerialNumberMatch = doesSerialNumberMatch || SearchController.doesSerialNumberMatchRegex(appliance.getSerialNumber(), serialNumberRegexes);
						if(doesSerialNumberMatch) {
							log.error("Matched Recall on Serial # " + appliance.getSerialNumber() + " using Regex " + serialNumberRegexes);
						}
					}

					if(serialNumberStartsWith != null) {
						doesSerialNumberMatch = doesSerialNumberMatch || SearchController.doesSerialNumberMatch(appliance.getSerialNumber(), serialNumberStartsWith.split(","), true);
					}
					
					if(serialNumberEndsWith != null) {
						doesSerialNumberMatch = doesSerialNumberMatch || SearchController.doesSerialNumberMatch(appliance.getSerialNumber(), serialNumberEndsWith.split(","), false);
					}
				}
				
				if(doesSerialNumberMatch) {
					log.info("Found existing result for appliance: " + appliance.getBrand() + " " + appliance.getNameOfProduct() + " " + appliance.getModelNumber() + " " + appliance.getSerialNumber() + ": " + appliance.getId() + " with recalls, setting identified recalls and removing cached appliance results");
					if(hasRecallBeenAdded(appliance, recall.getId())) {
						log.info("     Not Adding matched recall, recall already added for " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - 0.95");						
					} else {
						log.info("     Adding matched recall " + recall.getBrand() + " " + recall.getNameOfProduct() + " " + recall.getModelNumber() + " - 0.95");						
						// A matched recall is recorded at a fixed 0.95, whatever the cached
						// similarity was.
						IdentifiedRecall identifiedRecall = new IdentifiedRecall(recall, 0.95F);
						appliance.getIdentifiedRecalls().add(identifiedRecall);						
					}
					matchedRecalls++;
				}
			}
			// One match clears all cached results, unmatched ones too; with no match they all
			// stay, so the RecallChek is not released.
			if(matchedRecalls > 0) {
				deleteCachedSearchResults(pi, appliance.getCachedAppliance());
				identifiedReviewableAppliances++;
			}
		}
		
		return identifiedReviewableAppliances;
	}
	
	private void deleteCachedSearchResults(PersistenceInterface pi, CachedAppliance cachedAppliance) {
		// Removes from the head and deletes each result until the list is empty.
		while(cachedAppliance.getRecallIds().size() > 0) {
			pi.delete(cachedAppliance.getRecallIds().remove(0));
		}
	}
	
	private int identifyRecallsAndExclusionsWithSerial(PersistenceInterface pi, Appliance appliance) {
		int identifiedReviewableAppliances = 0;

		// Exclusions run first, so matching only sees results that survived them.
		removeExcludedRecalls(pi, appliance);
		
		// If exclusions removed every result, the appliance counts as identified without any
		// matching.
		if(appliance.getCachedAppliance().getRecallIds().size() == 0) {
			identifiedReviewableAppliances = 1;
		} else {
			// When the search is not existing, the remaining results stay and 0 is returned.
			if(appliance.getCachedAppliance().isExistingSearch()) {
				identifiedReviewableAppliances = identifyRecalls(pi, appliance);
			}
		}
		
		return identifiedReviewableAppliances;
	}
	
	/**
	 * A linear scan by recall id over recalls already attached to the appliance, used to keep the
	 * same recall from being added twice.
	 */
	private boolean hasRecallBeenAdded(Appliance appliance, long recallId) {
		boolean hasRecallBeenAdded = false;
			
		for(IdentifiedRecall recall : appliance.getIdentifiedRecalls()) {
			if(recall.getRecall().getId() == recallId) {
				hasRecallBeenAdded = true;
				break;
			}
		}
		
		return hasRecallBeenAdded;
	}

	private void unlikelyMatching() {
	}	

	public List<Long> getRecallChekIds() {
		return recallChekIds;
	}
		
	public void setRecallChekIds(List<Long> recallChekIds) {
		this.recallChekIds = recallChekIds;
	}
	
	public Integer[] getStats() {
		return stats;
	}
	
	public void setStats(Integer[] stats) {
		this.stats = stats;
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
		// Takes effect at the next check in run's loop; the current RecallChek is always finished
		// first.
		this.stopThread = stopThread;
	}
	
}
