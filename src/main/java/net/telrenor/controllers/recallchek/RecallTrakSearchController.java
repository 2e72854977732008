/*
 * Rechecks properties against recalls not yet reviewed, spreading the work over RTSearchCacher
 * threads. performRTSearchCaching flags every RecallChek in RELEASED, PENDING_RELEASE or FAILED
 * status as under review, reads those property ids, splits them into batches of 100 and starts one
 * worker per batch. At most 62 workers are held at a time, polled every ten seconds, and a failing
 * worker stops the rest and its exception propagates. After all workers finish, the recalls that
 * were searched are marked reviewed. A PauseMonitor thread runs alongside and is told to end when
 * the batching finishes.
 */
package net.telrenor.controllers.recallchek;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.controllers.recallchek.marketing.PauseMonitor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Recall;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class RecallTrakSearchController extends SearchController {
	private static Logger log = Logger.getLogger(RecallTrakSearchController.class);
	
	private static final int PROPERTY_ID_SUBSET = 100;
	
	private static final int MAX_THREADS = 62;
	
	/**
	 * Statuses are written as enum ordinals, so reordering ReleaseStatus changes which rows this
	 * update flags.
	 */
	private static final String QUERY_SET_UNDER_RT_REVIEW = "update products set underrtreview = 'true' where dtype='RecallChek' and releasestatus in (" 
			+ RecallChek.ReleaseStatus.RELEASED.ordinal() + ", " + RecallChek.ReleaseStatus.PENDING_RELEASE.ordinal() + ", " + RecallChek.ReleaseStatus.FAILED.ordinal() + ");"; 
	
	/**
	 * Orders flagged properties by user, then newest submission first; this order decides which
	 * batch each property lands in.
	 */
	private static final String QUERY_GET_UNDER_RT_REVIEW = "select property from products where dtype='RecallChek' and underrtreview='true' order by user_id asc, datesubmitted desc";
	
	/**
	 * Runs one pass and logs any exception instead of letting it escape.
	 */
	public static void main(String ... args) {
		try {
			new RecallTrakSearchController().performRTSearchCaching();
		} catch (Exception e) {
			log.error(e, e);
		}
	}
	
	/**
	 * This method calls cacheApplianceSearch with the list of recalls that we want to find matches for
	 */
	public void performRTSearchCaching() {
		log.info("Performing RecallTrak Search Caching");
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
	        
			List<Recall> newRecalls = getNewRecalls(pi);
			
			if (newRecalls.size() > 0) {
	            log.info(newRecalls.size() + " new recalls found");	
	            
				// Flags all matching rows at once; each worker clears the flag for its own batch
				// when it finishes.
				pi.getSession().createSQLQuery(QUERY_SET_UNDER_RT_REVIEW).executeUpdate();
								
				List<Long> propertyIds = pi.getSession().createSQLQuery(QUERY_GET_UNDER_RT_REVIEW).addScalar("property", Hibernate.LONG).list();
				
				// Closed before the long worker phase, since each worker opens its own persistence
				// interface.
				pi.close();
            	
            	cacheApplianceSearch(propertyIds, newRecalls);
            	
            	// Re-queried after all workers finish; only the recalls that were searched are
            	// marked reviewed.
            	pi = new PersistenceInterface();
            	// Recalls are compared by id, so a recall added while workers were running is not
            	// in newRecalls and stays unreviewed for the next pass.
            	List<Recall> searchedRecalls = new ArrayList<Recall>();
            	for (Recall recall : getNewRecalls(pi)) {
            		if (containsRecall(newRecalls, recall)) {
            			searchedRecalls.add(recall);
            		}
            	}
            	setRecallsToReviewed(searchedRecalls);
            } else {
            	log.info("No new recalls found");
            }          
        } catch (Exception e) {
        	log.error(e, e);
        } finally {
        	if (pi != null) {
        		pi.close();
        	}
        }
	}
	
	/**
	 * Works on a copy, so the caller's list is untouched, and builds UPDATE statements of up to
	 * 10000 ids each; 25000 ids give statements of 10000, 10000 and 5000. pi is closed at the end,
	 * so callers must not use it afterwards.
	 */
	public static void updateRTPropertyIds(PersistenceInterface pi, List<Long> propertyIds, boolean underRTReview) {
    	List<Long> tempPropertyIds = new ArrayList<Long>();
    	int j = 1;
    	tempPropertyIds.addAll(propertyIds);
    	
    	while (tempPropertyIds.size() > 0) {
	    	String query = "update products set underrtreview='" + underRTReview + "' where dtype='RecallChek' and property in ( ";
	    	
	    	for (int i=0; i<10000 && tempPropertyIds.size()>0; i++) {
	    		query += tempPropertyIds.remove(0) + ", ";
	    	}
	    	
	    	// Strips the trailing ", " left by the loop before closing the IN list.
	    	query = query.substring(0, query.length() - 2) + ")";
	    	log.info(query);
	    	
	    	// j counts statements from 1, so a fresh session replaces the old one before
	    	// statements 10, 20 and so on.
	    	if (j%10 == 0) {
	    		pi.close();
	    		pi = new PersistenceInterface();
	    	}
	    	
	    	pi.getSession().createSQLQuery(query).executeUpdate();
	    	j++;
    	}
    	
    	pi.close();
    }

	/**
	 * Splits the properties into subsets and caches their searches on worker threads
	 */
	protected void cacheApplianceSearch(List<Long> uncachedPropertyIds, List<Recall> recalls) throws InterruptedException, Exception {
		// Empties uncachedPropertyIds by moving ids from the front into batches of at most 100;
		// 250 ids give batches of 100, 100 and 50.
		log.info("Uncached Properties:  " + uncachedPropertyIds.size());
		
		PauseMonitor pauseMonitor = null;
		Thread pauseMonitorThread = null;
		
		//threads to perform all the work
		List<RTSearchCacher> rtSearchers = new ArrayList<RTSearchCacher>();
		
		pauseMonitor = new PauseMonitor();
		pauseMonitorThread = new Thread(pauseMonitor);
		pauseMonitorThread.start();
		
		try {
			while (uncachedPropertyIds.size() > 0) {
				List<Long> propertyIdsSubset = new ArrayList<Long>();
	    		
				for (int i=0; i<PROPERTY_ID_SUBSET && uncachedPropertyIds.size()>0; i++) {
					propertyIdsSubset.add(uncachedPropertyIds.remove(0));
				}
				
				// Blocks until a worker slot is free, then starts a worker on this batch.
				manageThreads(rtSearchers, pauseMonitor, propertyIdsSubset, recalls);         		
	    	}       	
			
			
			// After the last batch has started, polls every ten seconds until every worker has
			// been removed or one has failed.
			while (rtSearchers.size() > 0) {
				updateThreads(rtSearchers);
				
				Thread.sleep(10000);	
			}
		} finally {
			// Runs even when a worker's exception is rethrown, so the monitor thread is always
			// told its parent has ended.
			pauseMonitor.setParentRunning(false);
		}
	}

	private static boolean containsRecall(List<Recall> recalls, Recall recall) {
		for (Recall r : recalls) {
			if (r.getId() == recall.getId()) {
				return true;
			}
		}
		return false;
	}

	private boolean manageThreads(List<RTSearchCacher> rtSearchers, PauseMonitor pauseMonitor, List<Long> propertyIds, List<Recall> recalls) throws InterruptedException, Exception {
		boolean exitOnError = false;
		
		/**
		 * Loop to keep trying to add a thread
		 */
		while (!addThread(rtSearchers, pauseMonitor, propertyIds, recalls)) {
			Thread.sleep(10000);
		
			updateThreads(rtSearchers);
		}
		
		return exitOnError;
	}
	
	private boolean addThread(List<RTSearchCacher> rtSearchCachers, PauseMonitor pauseMonitor, List<Long> propertyIds, List<Recall> recalls) {
		boolean addThread = false;
		
		// The cap counts workers still held in the list, including finished ones not yet removed.
		if (rtSearchCachers.size() < MAX_THREADS) {
			RTSearchCacher rtSearchCacher = new RTSearchCacher(pauseMonitor, propertyIds, recalls);
			Thread rtSearchCacherThread = new Thread(rtSearchCacher);
			
			rtSearchCacherThread.start();					
			
			rtSearchCachers.add(rtSearchCacher);
			addThread = true;
			
			log.info("Started new Thread " +  rtSearchCacher + " with " + propertyIds.size() + " properties");
		}
	
		return addThread;
	}

	private void updateThreads(List<RTSearchCacher> rtSearchCachers) throws Exception {
		// The index advances only past running workers, and at most one finished worker is removed
		// per call, so freeing several slots takes several polls.
		for (int i=0; i<rtSearchCachers.size();) {			
			RTSearchCacher rtSearchCacher = rtSearchCachers.get(i);
			
			if (rtSearchCacher.isRunning()) {
				i++;
			} else if (rtSearchCacher.getException() != null) {
				stopThreads(rtSearchCachers);
				throw rtSearchCacher.getException();
			} else {
				rtSearchCachers.remove(i);
				
				log.info("Removing finished Thread " + rtSearchCacher);	
				
				break;
			}
		}
	}

	private void stopThreads(List<RTSearchCacher> rtSearchCachers) {
		for (RTSearchCacher rtSearchCacher : rtSearchCachers) {
			rtSearchCacher.setStopThread(true);
		}
	}
	
	private List<Recall> getNewRecalls(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// New recalls are those whose reviewed flag is false.
		constraints.add(new SearchCriteria("reviewed", Boolean.valueOf(false), SearchCriteria.searchTypes.EQUALITY));
		 		
		return pi.searchClassByCriteria(Recall.class, constraints) ;
	}
	
	private void setRecallsToReviewed(List<Recall> recalls) {
		// Flips reviewed on the recall objects loaded by the second getNewRecalls query.
		for (Recall recall : recalls) {
			log.info("Setting recall " + recall.getId() + " to reviewed");	 	
			
			recall.setReviewed(true);	 	        		
	 	}
	}
}
