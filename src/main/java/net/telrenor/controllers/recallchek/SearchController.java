/*
 * Runs a scheduled batch over appliance data. With "cacheAppliance" as the first argument it only
 * hands the second argument to ApplianceSearchCacher. Otherwise, unless another instance of this
 * controller is reported running, it updates appliance image-review states and pending image
 * entries, caches appliance searches for UNRELEASED and RT_REVIEW properties, geo-codes companies
 * and removes appointments. Existing-search checks split RecallChek ids into batches run by at
 * most five ExistingSearchLocator threads, which share one stats array and the static common-name
 * maps loaded at class load. Serial-number helpers match values against regex lists, '*' wildcard
 * patterns and "start-max" ranges that are walked by incrementing alphanumeric strings.
 */
package net.telrenor.controllers.recallchek;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RecallChek.ReleaseStatus;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Appliance.ImageReviewState;
import net.telrenor.data.recallchek.ImageEntryLock;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.MechanicalTurkUtil;
import net.telrenor.util.RecallUtility;
import net.telrenor.util.ResidentialPropertyUtil;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;
import org.hibernate.LockMode;
import org.joda.time.DateTime;

public class SearchController {
	/**
	 * Number of RecallChek ids given to each ExistingSearchLocator thread; 45 ids become batches
	 * of 20, 20 and 5.
	 */
	private static final int PROPERTY_ID_SUBSET=20;
	/**
	 * Cap on concurrently tracked ExistingSearchLocator threads; addExistingSearchThread refuses
	 * to start one when the list already holds this many.
	 */
	private static final int MAX_THREADS=5;
	private static Logger log = Logger.getLogger(SearchController.class);
	/**
	 * Age in hours beyond which an entry in an ImageEntryLock string is dropped by
	 * updateStaleImageEntryLocks.
	 */
	private static final int STALE_IMAGE_ENTRY_LOCK_DURATION=2;
	private static final String PAUSE_SEARCH_CACHING="pauseSearchCaching";
	private static final String PAUSE_IMAGE_PROCESSING="pauseImageProcessing";
	private static final String CACHE_APPLIANCE = "cacheAppliance";
	/**
	 * Keyed by the first ", "-separated field of each resource line, with the remaining fields as
	 * the list; both maps are passed to every ApplianceSearchCacher and ExistingSearchLocator.
	 */
	public static Map<String,List<String>> commonAppliances;
	public static Map<String, List<String>> commonBrands;
	
	static {
		// Runs once at class load, so every later step sees the same maps; an IOException while
		// reading is only logged and leaves the map holding the lines read so far.
		commonAppliances=getCommonNames("CommonApplianceNames.txt");
		commonBrands=getCommonNames("CommonApplianceBrands.txt");
	}
	
	/*
	 * Need to only run if one already isn't running
	 */
	public static void main(String... args) {
		// Argument layout: args[0] is the premium HIT count and args[1] the premium reward,
		// args[2] may be pauseSearchCaching, and pauseImageProcessing anywhere skips the image
		// steps. Any exception is logged here and all later steps of the run are skipped.
		try {
			//If cacheAppliance param, run cache appliance
			boolean cacheAppliance = (args.length > 0 && CACHE_APPLIANCE.equals(args[0]));

			if(cacheAppliance) {
				// Returns right after caching, so neither the single-instance check nor any other
				// step runs in this mode.
				ApplianceSearchCacher.cacheAppliance(args[1]);
				return;
			}
			
			// When another process of this controller is reported, nothing else is done beyond the
			// error log below.
			if(!ControllerUtility.isProcessRunning("net.telrenor.controllers.recallchek.SearchController")) {
				//Image Processing
				if(!Arrays.asList(args).contains(PAUSE_IMAGE_PROCESSING)) {
					// Parsed only when image processing is not paused; a non-numeric or missing
					// value throws, and the catch below then skips caching, geo-coding and
					// appointment removal as well.
					int premiumHITs=Integer.parseInt(args[0]);
					double premiumReward=Double.parseDouble(args[1]);
					MechanicalTurkUtil.runImageOutsourcing(premiumHITs,premiumReward);
					// Runs before updateImageEntryProperties so appliances it sets to REVIEWED in
					// this run can already release their RecallChek in the same run.
					identifyImageReviewAppliances();
					updateCannotIdentifyAppliances();
					//set pending image entries to unreleased if all appliances are correctly labeled and entered
					updateImageEntryProperties();
					//Updates Stale Image Entry Locks
					updateStaleImageEntryLocks();
				}
				//Search Caching
				if((args.length < 3 || !PAUSE_SEARCH_CACHING.equals(args[2]))) {
					// Only args[2] is compared; with "10 0.5 pauseSearchCaching" images are
					// processed and caching is skipped, while "pauseImageProcessing" alone leaves
					// fewer than three arguments so caching still runs.
					SearchController searchController = new SearchController();
					searchController.performRCSearchCaching();
				}
				//geo-code for missing companies
				CompanyUtility.setGeoCodeForCompanies();
				//Remove old appointments for reporting
				ResidentialPropertyUtil.removeAppointments();
			} else {
				log.error("Cannot start SearchController while existing process running. Shutting down");
			}
		} catch(Exception e) {
			log.error(e,e);
		}
	}
	
	/**
	 * Used only for the first cached-property count, which is logged and then replaced after
	 * cleanCache.
	 */
	private List<ReleaseStatus> getExcludeReleaseStatus() {
		List<ReleaseStatus> releaseStatus = new ArrayList<ReleaseStatus>();
		releaseStatus.add(ReleaseStatus.RT_REVIEW);
		releaseStatus.add(ReleaseStatus.UNRELEASED);
		return releaseStatus;
	}
	
	public void performRCSearchCaching() {
		log.info("Performing Search Caching");

		PersistenceInterface pi = null;

		try {
			// One session serves cleaning and both caching passes; it is closed before the
			// threaded existing-search checks, which open their own.
			pi = new PersistenceInterface();
			
			//Cleans Caches if necessary, appliance and search caches should be in sync
			List<Long> cachedPropertyIds = DatabaseRoutines.getCachedPropertyIds(pi,getExcludeReleaseStatus());
			log.info(cachedPropertyIds.size() + " properties are currently cached");
			cleanCache(pi);
			//reload cached property ids
			cachedPropertyIds = DatabaseRoutines.getCachedPropertyIds(pi, null);
			log.info(cachedPropertyIds.size() + " properties are cached after cleaning the cache");
			
			//Cache unreleased properties
			List<Long> unreleasedProperties = DatabaseRoutines.getPropertyIdsByReleaseStatus(pi,ReleaseStatus.UNRELEASED,null);
			List<Long> uncachedProperties = getUncachedPropertyIds(cachedPropertyIds, unreleasedProperties);
			log.info("Caching " + uncachedProperties.size() + " Unreleased properties");
			// The recall list is fetched again for each pass rather than shared between them.
			cacheApplianceSearch(pi, uncachedProperties, pi.getRecalls());
			
			//Cache RTReview Properties
			unreleasedProperties = DatabaseRoutines.getPropertyIdsByReleaseStatus(pi, ReleaseStatus.RT_REVIEW, null);
			uncachedProperties = getUncachedPropertyIds(cachedPropertyIds, unreleasedProperties);
			log.info("Caching " + uncachedProperties.size() + " RTReview properties");
			cacheApplianceSearch(pi, uncachedProperties, pi.getRecalls());

		} catch(Exception e) {
			log.error(e,e);
		} finally{
			if(pi != null) { pi.close(); };			
		}
		
		// Kept in a separate try so a failure in caching does not prevent the existing-search
		// checks; a failure in the UNRELEASED check still skips the RT_REVIEW one.
		try {
			checkForExistingSearch(ReleaseStatus.UNRELEASED);
			checkForExistingSearch(ReleaseStatus.RT_REVIEW);
		} catch(Exception e) {
			log.error(e,e);
		}
	}
	
	//TODO: REMOVE residential properties from old list
	public void cleanCache(PersistenceInterface pi) {
		// Join rows are deleted before the cachedappliance rows so the second delete, which uses
		// the same subquery, leaves no join rows pointing at removed ids. Rows qualify when their
		// status is 'Expire' or the owning product's release status is 0 or 1.
		int result1 = pi.getSession().createSQLQuery("delete from cachedappliance_searchcacheresult where cachedappliance_id in (select cachedappliance.id from appliances inner join products on appliances.recallchek=products.id inner join cachedappliance on appliance=appliances.id where cachedappliance.status = 'Expire' or releasestatus in (0, 1));").executeUpdate();
		int result2 =  pi.getSession().createSQLQuery("delete from cachedappliance where id in (select cachedappliance.id from appliances inner join products on appliances.recallchek=products.id inner join cachedappliance on appliance=appliances.id where cachedappliance.status = 'Expire' or releasestatus in (0, 1))").executeUpdate();
		log.info("Removed " + result2 + " cached appliances and " + result1 + " cached search results"); 
	}
	
	//Find which properties do not have cached appliance entries
	private List<Long> getUncachedPropertyIds(List<Long> cachedPropertyIds, List<Long> unreleasedPropertyIds) {
		List<Long> uncachedPropertyIds= new ArrayList<Long>();
		for(Long unreleasedPropertyId:unreleasedPropertyIds) {
			if(!cachedPropertyIds.contains(unreleasedPropertyId)) {
				uncachedPropertyIds.add(unreleasedPropertyId);
			}
		}
		
		return uncachedPropertyIds;
	}
	
	/**
	 * Each property gets a new ApplianceSearchCacher; flush then clear after each one writes its
	 * changes and detaches loaded entities so the session does not grow across the whole list.
	 */
	protected void cacheApplianceSearch(PersistenceInterface pi, List<Long> uncachedPropertyIds, List<Recall> recalls) {
		ResidentialProperty property = null;
		for(Long uncachedPropertyId : uncachedPropertyIds) {
			property = DatabaseRoutines.getObjectById(pi, uncachedPropertyId, ResidentialProperty.class);		
			new ApplianceSearchCacher(commonAppliances, commonBrands).cacheApplianceSearch(pi, property, recalls);
			// Must run before the flush and clear below, since it edits the company's list on the
			// still-attached property.
			updateAgentEmailList(property);
			pi.getSession().flush();
			pi.getSession().clear();
		}
	}
	
	private void updateAgentEmailList(ResidentialProperty property) {
		if(ValidationUtility.isValidEmail(property.getBuyersAgentEmails())) {
			List<String> buyersAgentEmails = SendEmail.getEmailList(property.getBuyersAgentEmails());
			for(String buyersAgentEmail:buyersAgentEmails) {
				if(!property.getCompany().getBuyersAgentEmails().contains(buyersAgentEmail.toLowerCase())) {
					property.getCompany().getBuyersAgentEmails().add(buyersAgentEmail.toLowerCase());
				}
			}
		}		
	}
	
	/**
	 * Deletes each recall-id entry by removing it from the front of the list, then deletes the
	 * cached appliance and unlinks it from the appliance; a property without a RecallChek is left
	 * untouched.
	 */
	private static void removePropertyFromCache(PersistenceInterface pi, long cachedPropertyId) {
		ResidentialProperty property = DatabaseRoutines.getObjectById(pi, cachedPropertyId, ResidentialProperty.class);
		log.info("Removing property " + cachedPropertyId + " from cache." );
		
		if(property.getRecallChek() != null) {
			for(Appliance appliance : property.getRecallChek().getAppliances1()) {
				if(appliance.getCachedAppliance() != null) {
					CachedAppliance cachedAppliance = appliance.getCachedAppliance();
					while(cachedAppliance.getRecallIds().size() > 0) {
						pi.delete(cachedAppliance.getRecallIds().remove(0));
					}
					pi.delete(cachedAppliance);
					appliance.setCachedAppliance(null);
				}
			}
		}
		
	}
		
	//Removes Stale Image Entry Locks(Releases Appliances back for entry)
	public static void updateStaleImageEntryLocks() {
		PersistenceInterface pi = null;
		List<ImageEntryLock> imageEntryLocks = null;
		
		try {
			pi = new PersistenceInterface();
			// All lock rows are read with LockMode.UPGRADE, so the rows stay locked against
			// concurrent updates while this session holds them.
			imageEntryLocks = pi.searchClassByCriteria(ImageEntryLock.class, new ArrayList<SearchCriteria>(), LockMode.UPGRADE);
			
			for(ImageEntryLock imageEntryLock :imageEntryLocks) {
				// A record with an empty lock string is skipped; later lock rows are still
				// looked at in this run.
				if(imageEntryLock.getLockedAppliances().length() == 0) {
					continue;
				}
				
				// Trimming first drops the trailing tab that a rewritten lock string ends with, so
				// no empty entry is produced.
				String[] locks = imageEntryLock.getLockedAppliances().trim().split("\t");
				String newLock = "";
				
				for(String lock : locks) {
					String[] lockInfo = lock.split(" - ");
					// An entry must have exactly three " - " parts, the second being its
					// timestamp; any other shape is logged and, since it is not appended, removed
					// from the string.
					DateTime dateLocked = (lockInfo.length == 3)?new DateTime(FormatUtility.getDateTimeFromString(lockInfo[1])):null;
					if(dateLocked == null) {
						log.error("Invalid Image Entry Lock: " + lock);
					} else {
						// With a two-hour limit, an entry locked at 09:00 is removed at 11:30
						// because 09:30 is after it, but kept at 10:45.
						if(new DateTime().minusHours(STALE_IMAGE_ENTRY_LOCK_DURATION).isAfter(dateLocked)) {
							log.info("Removing stale lock " + lock);
						} else {
							newLock += lock + "\t";
						}
					}
				}
				
				// Written back even when nothing changed; kept entries each end with a tab, and an
				// all-stale string becomes empty.
				imageEntryLock.setLockedAppliances(newLock);
			}
		} finally {
			if(pi != null) { pi.close(); };
		}
	}
	
	//TODO: update to work with 1 or more appliances
	public static void updateImageEntryProperties() {
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			List<RecallChek> pendingImageEntryRCs = getPendingImageEntryRCs(pi);
			
			//check the appliances for all pending image entry RecallCheks, if they have all of their appliances entered set their releasestatus to unreleased
			for(RecallChek recallChek : pendingImageEntryRCs) {
				boolean allAppliancesEntered = true;
				for(Appliance appliance:recallChek.getAppliances1()) {
					if(appliance.getAppliancePhoto() != null && !ImageReviewState.REVIEWED.equals(appliance.getImageReviewState())) {
						allAppliancesEntered = false;
						break;
					}
				}
				if(allAppliancesEntered) {
					log.info("All image appliances entered for property " + recallChek.getProperty().getId());
					recallChek.setReleaseStatus(ReleaseStatus.UNRELEASED);
				}
			}
		} finally {
			if(pi != null) { pi.close(); };			
		}
	}
	
	private static List<RecallChek> getPendingImageEntryRCs(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();				
		
		constraints.add(new SearchCriteria("releaseStatus",ReleaseStatus.PENDING_IMAGE_ENTRY, SearchCriteria.searchTypes.EQUALITY));
		return pi.searchClassByCriteria(RecallChek.class, constraints);
	}
	
	//the return map consists of the common name key and a list of common names
	private static Map<String,List<String>> getCommonNames(String fileName) {
		BufferedReader reader = null;
		Map<String,List<String>> commonNames = new HashMap<String, List<String>>();
		String line = null;
	
		try {
			reader = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName)));
			while((line = reader.readLine()) != null) {
				String[] values = line.split(", ");
				List<String> names = new ArrayList<String>();
				for(int i=1;i < values.length;i++) {
					names.add(values[i]);
				}
				commonNames.put(values[0], names);				
			}
		} catch (FileNotFoundException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			if(reader != null) { try { reader.close(); } catch (IOException e) { log.error(e, e); } }
		}
		
		return commonNames;
	}
	
	
	/**
	 * Loads only ids (projection) of valid RecallCheks with the given status, hands them to
	 * threads in batches, then waits for all threads before logging the stats that the threads
	 * fill in.
	 */
	public static void checkForExistingSearch(ReleaseStatus releaseStatus) throws Exception  {
		PersistenceInterface pi = new PersistenceInterface();
		try {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("releaseStatus",releaseStatus,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid",true,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.PROJECTION));
		List<Long> recallChekIds = pi.searchClassByCriteria(RecallChek.class, constraints);

		// Shared by every thread started below; the log labels its slots total, reviewable and
		// identified.
		Integer[] stats = new Integer[]{0,0,0};
		List<ExistingSearchLocator> existingSearchLocators = new ArrayList<ExistingSearchLocator>();
		log.info("Found " + recallChekIds.size() + " w/ status " + releaseStatus + " to check for existing search");

		while(recallChekIds.size() > 0) {
			List<Long> recallChekIdsSubset = new ArrayList<Long>();
			for(int i=0;i < PROPERTY_ID_SUBSET && recallChekIds.size() > 0;i++) {
				// Ids are taken from the front, so the source list empties and ends the outer
				// loop.
				recallChekIdsSubset.add(recallChekIds.remove(0));
			}

			if(recallChekIdsSubset.size() != 0) {
				manageExistingSearchThreads(existingSearchLocators, stats, commonAppliances, commonBrands, recallChekIdsSubset);								
			}
		}

		//Waits on all remaining Threads
		while(existingSearchLocators.size() > 0) {
			updateExistingSearchThreads(existingSearchLocators);
			Thread.sleep(10000);
		}

		// Float division means a zero total or zero reviewable count prints NaN or Infinity rather
		// than throwing.
		log.info("Appliance Search Stats: Total: "+stats[0]+" Reviewable: " + stats[1] +" Reviewable %: " + FormatUtility.formatPrice(100*(float)stats[1]/(float)stats[0], 2) + " Identified: " + stats[2] 
				+ " Identified %: " + FormatUtility.formatPrice(100*(float)stats[2]/(float)stats[1], 2) + " Not-Automated %: " + FormatUtility.formatPrice(100*((float)stats[1] - (float)stats[2])/(float)stats[0], 2));
		} finally {
		
		// Runs even when a thread's exception is rethrown, which then reaches the catch in
		// performRCSearchCaching.
		pi.close();
		}
	}
	
	/**
	 * Blocks until the batch gets a thread: each failed attempt sleeps 10 seconds and then reaps
	 * one finished thread before trying again. Callers ignore the result.
	 */
	private static boolean manageExistingSearchThreads(List<ExistingSearchLocator> existingSearchLocators, Integer[] stats, Map<String,List<String>> commonAppliances, Map<String, List<String>> commonBrands, List<Long> recallChekIds) throws Exception  {
		boolean exitOnError = false;
		
		while(!addExistingSearchThread(existingSearchLocators, stats, commonAppliances, commonBrands, recallChekIds)) {
			Thread.sleep(10000);
			updateExistingSearchThreads(existingSearchLocators);									
		}
		
		return exitOnError;
	}
	
	/**
	 * Stops after removing one finished thread, which also avoids skipping the element that shifts
	 * into the removed index. A thread that stopped with an exception makes every tracked thread
	 * get its stop flag and the exception is rethrown.
	 */
	private static void updateExistingSearchThreads(List<ExistingSearchLocator> existingSearchLocators) throws Exception {
		for(int i=0;i < existingSearchLocators.size();i++) {
			ExistingSearchLocator existingSearchLocator = existingSearchLocators.get(i);					

			if(!existingSearchLocator.isRunning()) {
				if(existingSearchLocator.getException() == null) {
					existingSearchLocators.remove(i);
					log.info("Removing finished Thread " + existingSearchLocator);
					break;
				} else {
					stopThreads(existingSearchLocators);
					throw existingSearchLocator.getException();
				}
			} 
		}		
	}
	
	/**
	 * Only sets each flag and does not wait; a thread stops only if its own run loop checks the
	 * flag.
	 */
	private static void stopThreads(List<ExistingSearchLocator> existingSearchLocators) {
		for(ExistingSearchLocator existingSearchLocator:existingSearchLocators) {
			existingSearchLocator.setStopThread(true);
		}
	}
	
	/**
	 * Tracks the Runnable, not the Thread, because the polling uses its isRunning and
	 * getException.
	 */
	private static boolean addExistingSearchThread(List<ExistingSearchLocator> existingSearchLocators, Integer[] stats, 
			Map<String,List<String>> commonAppliances, Map<String, List<String>> commonBrands, List<Long> recallChekIds)  {
		boolean addThread = false;			
		if(existingSearchLocators.size() < MAX_THREADS) {
			ExistingSearchLocator existingSearchLocator = new ExistingSearchLocator(recallChekIds, stats, commonAppliances, commonBrands);
			Thread existingSearchLocatorThread = new Thread(existingSearchLocator);
			existingSearchLocatorThread.start();
			existingSearchLocators.add(existingSearchLocator);
			addThread = true;
			log.info("Started new Thread " + existingSearchLocator + " with " + recallChekIds.size() + " recallcheks");
		}
		
		return addThread;
	}
	
	/**
	 * Selects appliances in any of the three IDENTIFY states, the only states
	 * identifyImageReviewAppliance is fed.
	 */
	private static List<SearchCriteria> getImageReviewAppliances() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<ImageReviewState> imageReviewStates = new ArrayList<ImageReviewState>();
		imageReviewStates.add(ImageReviewState.IDENTIFY_INSPECTOR_REVIEW);
		imageReviewStates.add(ImageReviewState.IDENTIFY_THIRD_PARY_REVIEW);
		imageReviewStates.add(ImageReviewState.IDENTIFY_THIRD_PARTY_REVIEW_2ND);
		constraints.add(new SearchCriteria("imageReviewState",imageReviewStates,SearchCriteria.searchTypes.IN));
		
		return constraints;		
	}
	
	//TODO: Make Generic, will require a 3rd Column Key of original valid value
	//TODO: only works with 2 matching ambiguous statements instead of 3rd party admin review, ensure 2nd turker doesn't get same HIT
	public static void updateCannotIdentifyAppliances() {
		PersistenceInterface pi = new PersistenceInterface();
		try {
		String rcCutoffDate = FormatUtility.getDateTimeSQLString((new DateTime()).minusDays(3).toDate());		
		int updates = pi.getSession().createSQLQuery("update appliances set imagereviewstate=" + ImageReviewState.APPROVE_THIRD_PARTY.ordinal() + " where id in (select hit.associatedid from isghit_values values inner join isghit hit on values.isghit_id = hit.id inner join appliances a on a.id=hit.associatedid inner join products recallchek on a.recallchek=recallchek.id where (a.imagereviewstate=" + ImageReviewState.THIRD_PARTY_REVIEW.ordinal() + " or a.imagereviewstate=" + ImageReviewState.THIRD_PARTY_ADMIN_REVIEW.ordinal() + ") and values.mapkey='cannotIdentify' and values.element!='ambiguous' and recallchek.datesubmitted >= '" + rcCutoffDate + "' group by hit.associatedid, values.element, values.mapkey having count(values.element) > 1)").executeUpdate();
		log.info("Cannot Identify Appliances set to Approve 3rd Party: " + updates);
		// Runs after the approval update, so an appliance moved to admin review here is only
		// considered for approval on a later run.
		updates = pi.getSession().createSQLQuery("update appliances set imagereviewstate=" + ImageReviewState.THIRD_PARTY_ADMIN_REVIEW.ordinal() + " where id in (select hit.associatedid from isghit_values values inner join isghit hit on values.isghit_id = hit.id inner join appliances a on a.id=hit.associatedid where a.imagereviewstate="+ImageReviewState.THIRD_PARTY_REVIEW.ordinal()+" and values.mapkey='cannotIdentify' and values.element='ambiguous' group by hit.associatedid, values.element, values.mapkey having count(values.element) > 1)").executeUpdate();
		log.info("Ambiguous Appliances set to 3rd Party Admin Review: " + updates);
		} finally {
		pi.close();
		}
	}
	
	public static void identifyImageReviewAppliances() {
		PersistenceInterface pi = null;
		List<Appliance> reviewAppliances = null;
		Map<String,String> normalizedModelNumbers = null;
		int reviewableAppliances = 0;
		int identifiedAppliances = 0;
		MutableInt sentTo3rdPartyReview = new MutableInt(0);
		
		try {
			// Opens a session under the name "recalls"; all appliance state changes in this method
			// are made on entities loaded by it.
			pi = new PersistenceInterface("recalls");
			reviewAppliances = pi.searchClassByCriteria(Appliance.class, getImageReviewAppliances());
			normalizedModelNumbers = getNormalizedModelNumbers(pi);
			reviewableAppliances = reviewAppliances.size();
			for(Appliance appliance:reviewAppliances) {
				// Counts only appliances for which identifyImageReviewAppliance returns true;
				// sentTo3rdPartyReview is only used in its log lines.
				identifiedAppliances = (identifyImageReviewAppliance(pi,normalizedModelNumbers,appliance,sentTo3rdPartyReview)?(identifiedAppliances+1):identifiedAppliances);				
			}
		} finally {
			if(pi != null) { pi.close(); }
		}
		
		log.info("Existing Reviewable Appliances: " + reviewableAppliances);
		log.info("Existing Reviewable Appliances Identified: " + identifiedAppliances);
		log.info("Remaining Reviewable Appliances: " + (reviewableAppliances-identifiedAppliances));
	}
	
	/**
	 * Builds a set, using a HashMap with empty-string values, of normalized distinct non-null
	 * model numbers from appliances on RELEASED RecallCheks; blank results of the transform are
	 * not stored.
	 */
	private static Map<String,String> getNormalizedModelNumbers(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recallChek","recallChek",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallChek.releaseStatus",ReleaseStatus.RELEASED,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("modelNumber","leadRecipientCampaign",SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("modelNumber","leadRecipientCampaign",SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		List<String> modelNumbers = pi.searchClassByCriteria(Appliance.class, constraints);
		Map<String,String> normalizedModelNumbers = new HashMap<String, String>();
		
		for(String modelNumber:modelNumbers) {
			String normalizedModelNumber = RecallUtility.getDataPlateTransform(modelNumber);
			if(normalizedModelNumber.trim().length() > 0) {
				normalizedModelNumbers.put(normalizedModelNumber,"");
			}
		}
		
		return normalizedModelNumbers;
	}
	
	/**
	 * Model and serial are normalized with the same transform as the set. A serial is looked up
	 * only when the model is absent; a serial that matches a known model goes to admin review. A
	 * known model with a serial sets REVIEWED for inspector review or APPROVE_THIRD_PARTY
	 * otherwise, and is the only case that returns true. A known model without a serial, an
	 * unknown model or a blank model sends the two first-pass states to SEND_TO_THIRD_PARTY_2ND;
	 * the 2nd-pass state gets APPROVE_THIRD_PARTY, admin review when a cannot-identify reason
	 * exists, or THIRD_PARTY_REVIEW.
	 */
	private static boolean identifyImageReviewAppliance(PersistenceInterface pi, Map<String, String> normalizedModelNumbers, Appliance appliance, MutableInt sentTo3rdPartyReview) {
		String modelNumber = RecallUtility.getDataPlateTransform(appliance.getModelNumber());
		String serialNumber = RecallUtility.getDataPlateTransform(appliance.getSerialNumber());
		boolean didIdentify = false;
		int numAppliancesFoundByModel = 0;
		int numAppliancesFoundBySerial = 0;

		if(modelNumber != null && modelNumber.trim().length() != 0) {
			
			if(modelNumber != null) {
				numAppliancesFoundByModel = normalizedModelNumbers.containsKey(modelNumber)?1:0;
			}
			if(numAppliancesFoundByModel == 0 && serialNumber != null) {
				numAppliancesFoundBySerial = normalizedModelNumbers.containsKey(serialNumber)?1:0;
			}
			if(numAppliancesFoundBySerial > 0) {
				ImageReviewState state = ImageReviewState.THIRD_PARTY_ADMIN_REVIEW;
				log.info("Identified Serial Number: " + serialNumber + " as a model number.  Setting appliance " + appliance.getId() + " to " + state.toString());
				appliance.setImageReviewState(state);
			} else if(numAppliancesFoundByModel > 0) {
				if(serialNumber != null) {
					log.info("Identified " + modelNumber + " as pre-existing.  Setting appliance to reviewed for " + appliance.getId());
					didIdentify = true;
					// Records a fixed entry-by id together with the review date for automatically
					// reviewed appliances.
					appliance.setImageEntryBy(84355L);
					appliance.setDateReviewed(new Date());
					if(ImageReviewState.IDENTIFY_INSPECTOR_REVIEW.equals(appliance.getImageReviewState())) {
						appliance.setImageReviewState(ImageReviewState.REVIEWED);
					} else {
						appliance.setImageReviewState(ImageReviewState.APPROVE_THIRD_PARTY);
					}
				} else {
					if(ImageReviewState.IDENTIFY_INSPECTOR_REVIEW.equals(appliance.getImageReviewState())) {
						log.info("Identified " + modelNumber + " as pre-existing w/o Serial Number present.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
						appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);						
					} else if(ImageReviewState.IDENTIFY_THIRD_PARY_REVIEW.equals(appliance.getImageReviewState())) {
						log.info("Identified " + modelNumber + " as pre-existing w/o Serial Number present.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
						appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
					} else {
						// Reached only from IDENTIFY_THIRD_PARTY_REVIEW_2ND, since the loaded
						// appliances are in one of three states; it approves but still returns
						// false, so it is not counted as identified.
						log.info("Identified " + modelNumber + " as pre-existing w/o Serial Number present on 2nd pass.  Setting appliance to Reviewed for " + appliance.getId());
						appliance.setImageEntryBy(84355L);
						appliance.setDateReviewed(new Date());
						appliance.setImageReviewState(ImageReviewState.APPROVE_THIRD_PARTY);
					}
				}
			} else{				
				//Do not identify
				if(ImageReviewState.IDENTIFY_INSPECTOR_REVIEW.equals(appliance.getImageReviewState())) {
					log.info("Unable to Idenifty " + modelNumber + " as pre-existing.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
					appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
				} else if(ImageReviewState.IDENTIFY_THIRD_PARY_REVIEW.equals(appliance.getImageReviewState())) {
					log.info("Unable to Idenifty " + modelNumber + " as pre-existing.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
					appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
				} else {					
					if(appliance.getCannotIdentifyReason() != null) {
						log.info("Unable to Idenifty " + modelNumber + " as pre-existing on 2nd pass w/ cannot identify reason. Setting appliance to Admin Review for " + appliance.getId());
						appliance.setImageReviewState(ImageReviewState.THIRD_PARTY_ADMIN_REVIEW);						
					} else {
						ImageReviewState imageReviewState = ImageReviewState.THIRD_PARTY_REVIEW;
						log.info("Unable to Idenifty " + modelNumber + " as pre-existing on 2nd pass.  Setting appliance to " + imageReviewState + " for " + appliance.getId() + " : " + sentTo3rdPartyReview.intValue() % 2);
						appliance.setImageReviewState(imageReviewState);
						sentTo3rdPartyReview.increment();
					}					
				}
			}
		} else {
			if(ImageReviewState.IDENTIFY_INSPECTOR_REVIEW.equals(appliance.getImageReviewState())) {
				log.info("No Model Number Present.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
				appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);
			} else if(ImageReviewState.IDENTIFY_THIRD_PARY_REVIEW.equals(appliance.getImageReviewState())) {
				log.info("No Model Number Present.  Setting appliance to Send to 3rd Party 2nd for " + appliance.getId());
				appliance.setImageReviewState(ImageReviewState.SEND_TO_THIRD_PARTY_2ND);				
			} else {			
				ImageReviewState imageReviewState = ImageReviewState.THIRD_PARTY_REVIEW;
				log.info("No Model Number Present on 2nd pass.  Setting appliance to " + imageReviewState  + " for " + appliance.getId() + " : " + sentTo3rdPartyReview.intValue() % 3);				
				appliance.setImageReviewState(imageReviewState);
				sentTo3rdPartyReview.increment();
			}
		}
		
		return didIdentify;
	}
	
	/**
	 * Regexes are separated by "<br/>" and String.matches needs the whole serial to match; "AB12"
	 * against "XX.*<br/>AB\\d+" matches the second. An empty regexes string yields one empty
	 * pattern, which matches only an empty serial.
	 */
	public static boolean doesSerialNumberMatchRegex(String serialNumber, String regexes) {
		boolean doesMatch = false;
		String[] regexesArray = regexes.split("<br/>");		
		
		for(String regex : regexesArray) {
			doesMatch = serialNumber.matches(regex);
			if(doesMatch) {
				break;
			}
		}
			
		return doesMatch;
	}
	
	
	//TODO: MOVE TO APPLIANCE SEARCH CONSTRAINT
	//Case insensitive
	//* as wildcard
	//- as a seq delim
	public static boolean doesSerialNumberMatch(String value, String[] constraints,boolean startsWith) {
		boolean doesMatch = false;
		for(String constraint : constraints) {
			doesMatch = doesSerialNumberMatch(value, constraint.trim(), startsWith);
			if(doesMatch) {
				break;
			}
		}
		
		return doesMatch;
	}
	
	/**
	 * A constraint containing '-' is a range: only its first two parts are used, and the compared
	 * length is the shorter of start and value. Value "A9X77" with "A8 - B1" compares prefix "A9"
	 * and matches, while suffix "77" does not. An empty start gives an empty substring, which
	 * equals the empty start at once and matches. Otherwise the value must be at least as long as
	 * the constraint, and "X*1" against prefix "XY1" becomes "XY1" and matches, ignoring case.
	 */
	public static boolean doesSerialNumberMatch(String value, String constraint,boolean startsWith) {		
		boolean doesMatch = false;		
		
			if(constraint.contains("-")) {
				String[] constraintRange = constraint.split("-");
				String start = constraintRange[0].trim();
				String max = constraintRange[1].trim();
				
				//TODO: need to ensure only taking 1 part of the constraint, grab all parts if wildcard
				int length = start.length() > value.length()?value.length():start.length();
				
				String valueSubString = (startsWith?value.substring(0,length):value.substring(value.length()-length,value.length()));				
				doesMatch = SearchController.matchesIncrementedValue(valueSubString,start,max);
			}  else {
				if(value.length() >= constraint.length()) {
					int length = constraint.length();
					String valueSubString = (startsWith?value.substring(0,length):value.substring(value.length()-length,value.length()));
					String wildCardConstraint = getWildCardConstraint(constraint,valueSubString,startsWith);
					doesMatch = valueSubString.equalsIgnoreCase(wildCardConstraint);				
				}				
			}		
		
		
		
		return doesMatch;
	}
	
	/**
	 * The caller passes a substring exactly as long as the constraint, so both index formulas
	 * reduce to i and the startsWith flag does not change the result.
	 */
	private static String getWildCardConstraint(String constraint, String value,boolean startsWith) {
		String wildCardConstraint = "";
		
		int i=0;
		
		for(char character : constraint.toCharArray()) {			
			if('*' == character) {
				int valueIndex = (startsWith?i:(value.length()-constraint.length()+i));
				wildCardConstraint += value.charAt(valueIndex);
			} else {
				wildCardConstraint += character;	
			}
			i++;
		}
				
		return wildCardConstraint;
	}
	
	/*
	 * Increment char at index
	 * 9 > 0 and Z > A carry over to the previous char
	 */
	//TODO: Take entire string and increment, instead of 1 char at a time in a loop
	private static String getIncrementedValue(String string, int index) {
		String incrementor = string;
		char character = incrementor.charAt(index);
		char[] incrementorArray = incrementor.toCharArray();
		
		if(character== '9') {
			incrementorArray[index]='0';
			if(index-1>=0) {
				incrementor=getIncrementedValue(new String(incrementorArray),index-1);
			} else {
				incrementor = new String(incrementorArray);
			}
		} else if(character == 'Z') {
			incrementorArray[index]='A';
			if(index-1>=0) {
				incrementor=getIncrementedValue(new String(incrementorArray),index-1);
			} else {
				incrementor = new String(incrementorArray);
			}			
		} else if(character >= '0' && character <= '9') {
			character++;
			incrementorArray[index]=character;
			incrementor = new String(incrementorArray);
		} else if(character >= 'A' && character <= 'Z') {
			character++;
			incrementorArray[index]=character;
			incrementor = new String(incrementorArray);
		} else {
			log.error("Invalid character " + character);
		}
		
		return incrementor;
	}
	
	/*
	 * Increments startString until it matches toMatch or reaches max
	 */
	public static boolean matchesIncrementedValue(String toMatch, String startString, String max) {
		boolean matchesIncrementedValue = false;
		// Only the last character is incremented directly; the carry in getIncrementedValue
		// reaches the others.
		int index = startString.length()-1;
		String incrementor = startString;	
		
		// The loop ends on a match, when the value reaches max (both tests ignore case), or when
		// incrementing no longer changes the value or brings it back to the start. Example: start "A8", max "B1", toMatch "A9" tries
		// "A8", then "A9" and matches; toMatch "C0" runs "A8", "A9", "B0", "B1" and stops without
		// a match.
		while(true) {
			if(incrementor.equalsIgnoreCase(toMatch)) {
				matchesIncrementedValue=true;
				break;
			}
			if(max.equalsIgnoreCase(incrementor)) {
				break;
			}			
			String previous = incrementor;
			incrementor = getIncrementedValue(incrementor,index);			
			// The start check ends wrap-around cycles: start "5" with an unreachable max "X" runs
			// 5 through 9, 0 through 4, and stops on returning to "5"; an unchanged value means an
			// invalid character was hit.
			if(incrementor.equals(previous) || incrementor.equals(startString)) {
				break;
			}
		}
		
		return matchesIncrementedValue;		
	}
}
