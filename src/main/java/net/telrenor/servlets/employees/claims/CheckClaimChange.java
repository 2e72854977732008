/*
 * Tells a client whether a claim still looks unchanged since it read it. doGet reads id,
 * serverTimeStamp and claimStatus, opens one PersistenceInterface, compares the stored status
 * through getCurrentStatus and, once ten minutes have passed since the timestamp, fetches the
 * latest change through getLastChanged. The interface is closed in a finally block and the body is
 * "OK" when the claim is judged unchanged, empty otherwise.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.claims.ClaimV2;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CheckClaimChange extends GenericForm{

	private static final long serialVersionUID = 7355337034860973646L;
	private static Logger log = Logger.getLogger(CheckClaimChange.class);
	/**
	 * Milliseconds added to the client timestamp: 600000 ms is ten minutes, during which change
	 * history is not consulted.
	 */
	private static int THRESHOLD = 600000; 

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		// A missing or non-numeric id becomes 0, which the guard below rejects.
		long claimId = ValidationUtility.isValidLong((String)values.get("id")) ? Long.parseLong((String)values.get("id")) : 0;
		Date serverTimeStamp = FormatUtility.getDateTimeFromString((String)values.get("serverTimeStamp"));
		String serverStatus = (String)values.get("claimStatus");
		PersistenceInterface rcPi = null;
		Date lastChanged = null;
		String message = "";
		String currentStatus  = null;
		boolean hasThresholdElapsed = false;
		// All three inputs must be valid; otherwise only an error is logged and no body is
		// written.
		if(claimId != 0 && serverTimeStamp != null && ValidationUtility.isValidString(serverStatus)){
			try {
				rcPi = new PersistenceInterface("recalls");
				currentStatus = getCurrentStatus(rcPi, claimId);	//check current status against the status sent by the client
				if(serverStatus.equals(currentStatus)){
					// Example: timestamp 12:00, now 12:05 gives false, lastChanged stays null and
					// the answer is OK; at 12:11 it is true and change history decides.
					hasThresholdElapsed = new Date().after(new DateTime(serverTimeStamp).plusMillis(THRESHOLD).toDate());
					lastChanged = hasThresholdElapsed ? getLastChanged(rcPi, claimId): null;
					// A last change at 12:08 against a 12:00 timestamp is not before it, so the
					// message stays empty; an equal time also fails.
					if(lastChanged == null  || lastChanged.before(serverTimeStamp)) {
						message = "OK";
					}
				}
			} finally {
				// Runs even when a query throws; the exception then skips the write below.
				if(rcPi != null) {
					rcPi.close();
				}
			}
		  response.getWriter().write(message);
		  response.getWriter().flush();
		  response.getWriter().close();
		} else {
			log.error("Invalid Params for " + this.getClass());
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		//not implemented
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		//not implemented
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		//not implemented
		return null;
	}
	
	private Date getLastChanged(PersistenceInterface rcPi, long objectId){
		Date lastChanged = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Date> changeEvents = null;
		// Matches change events recorded on the claim itself or on records whose parentId is the
		// claim.
		constraints.add(new SearchCriteria("or", new SearchCriteria("parentId", objectId, SearchCriteria.searchTypes.EQUALITY),
												 new SearchCriteria("objectId", objectId, SearchCriteria.searchTypes.EQUALITY),  
												 SearchCriteria.searchTypes.OR));
		constraints.add(new SearchCriteria("changeDate", objectId, SearchCriteria.searchTypes.MAX));
		changeEvents = rcPi.searchClassByCriteria(FieldChangeEvent.class, constraints);
		// Anything other than exactly one result gives null, which doGet treats as no recorded
		// change.
		lastChanged = changeEvents.size() == 1 ? changeEvents.get(0) : null; 
		return lastChanged;
	}
	
	@SuppressWarnings("unchecked")
	private String getCurrentStatus(PersistenceInterface rcPi, long claimId){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Object> results = null;
		constraints.add(new SearchCriteria("id", claimId, SearchCriteria.searchTypes.EQUALITY));
		// Projects just the status column, so the results are strings.
		constraints.add(new SearchCriteria("status", "status", SearchCriteria.searchTypes.PROJECTION));
		results = rcPi.searchClassByCriteria(ClaimV2.class, constraints);
		// No matching claim gives null, which never equals the client status, so doGet answers
		// empty.
		return results.size() > 0 ? (String)results.get(0) : null;
	}

}
