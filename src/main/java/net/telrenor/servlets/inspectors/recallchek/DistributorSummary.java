package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Home page for distributors
 */
public class DistributorSummary extends HttpServlet {
	
	// serialization version id
	private static final long serialVersionUID = -5835546050930571734L;
	
	// used for logging messages 
	private static Logger log = Logger.getLogger(DistributorSummary.class);
	
	// String literal for saying which data the JSP is looking at
	public static final String DATA = "data";
	
	// path to JSP needed to display the objects
	private static final String JSP = "/isg/inspectors/recallchek/DistributorSummary.fjsp";
	
	/**
	 * Gets the data needed for display
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// A missing companyId session attribute fails when it is unboxed to a long below, before
		// any query runs.
		HttpSession sess = req.getSession(true);
		PersistenceInterface pi = null;
		List<Object[]> companyData = new ArrayList<Object[]>();		
		try {
			pi = new PersistenceInterface();
			// get the rows to display 
			//get the logged in company's id
			long companyId = (Long) sess.getAttribute("companyId");
			
			// get the logged in inspection company
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			//get the beginning of the month and today
			Date beginDate = RecallUtility.getBeginningOfMonth();
			Date endDate = new Date();
			
			//get parameters
			String companyIdParameter = req.getParameter("companyId");
			
			//if companyId != null - they have logged into a distributor
			if (companyIdParameter != null) {
				List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("referredById", companyId, SearchCriteria.searchTypes.EQUALITY));
				// Requiring referredById to equal the session company limits the selection to
				// companies it refers. A match-free search fails at get(0), and a non-numeric
				// parameter fails in parseLong.
				constraints.add(new SearchCriteria("id", Long.parseLong(companyIdParameter), SearchCriteria.searchTypes.EQUALITY));			
				//change their inspection company group to the distributor they selected
				currentInspectorGroup = (BillableGroup) pi.searchClassByCriteria(BillableGroup.class, constraints).get(0);
			}
			
			// get all of the companyids and information we need
			List<Long> distributorOwnedCompanies = DatabaseRoutines.getReferredCompanyIds(pi, currentInspectorGroup.getId(), false);
			// These rows are read below as id at index 0, name at 1 and phone at 2.
			List<Object[]> distributorOwnedDistributors = DatabaseRoutines.getReferredCompanyInfo(pi, currentInspectorGroup.getId(), true);
			
			// if there were no companies we don't have to query
			if (distributorOwnedCompanies.size() > 0) {
				// now get all of the builders distributed by the distributor and the stats
				List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				// This date range must stay at index 0, because the all-time query changes it
				// through constraints.get(0).
				SearchCriteria criteria = new SearchCriteria("dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
				criteria.setValue2(endDate);
				constraints.add(criteria);
				
				// get recallChek and LW properties
				criteria = new SearchCriteria("product.serviceId", new SearchCriteria("product.serviceId", "recallchek", SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR);
				criteria.setValue2(new SearchCriteria("product.serviceId", "limitedWarranty", SearchCriteria.searchTypes.EQUALITY));
				constraints.add(criteria);
				
				// don't get promotional products
				constraints.add(new SearchCriteria("product.promo", false, SearchCriteria.searchTypes.EQUALITY));	
				
				// companies they manage
				constraints.add(new SearchCriteria("company", RecallUtility.getCompaniesFromId(distributorOwnedCompanies), SearchCriteria.searchTypes.IN));
				
				// build up the groupings and stuff
				constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
				// The grouping order makes each result row read as name, phone, count, which is
				// the layout mergeData indexes.
				constraints.add(new SearchCriteria("company.companyName", "", SearchCriteria.searchTypes.GROUP));
				constraints.add(new SearchCriteria("company.phoneNumber", "", SearchCriteria.searchTypes.GROUP));
				constraints.add(new SearchCriteria("company.companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
				// distinct count of properties in each group to get number of closed properties
				constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.DISTINCT_COUNT));
				
				List<Object[]> monthlyData = (List<Object[]>) pi.searchClassByCriteria(ResidentialProperty.class, constraints);
				
				// now set the new begin date and get the data combined
				constraints.get(0).setValue1(FormatUtility.getDateFromField("1/1/2009"));
				// This reuses the same constraints with only the begin date moved back to the
				// fixed start, so both counts cover the same companies and products.
				List<Object[]> allTimeData = (List<Object[]>) pi.searchClassByCriteria(ResidentialProperty.class, constraints);
				
				// combine the data
				companyData.addAll(mergeData(distributorOwnedCompanies,monthlyData,allTimeData,pi));
			}
			
			// add all of the distributor data to companyData
			for (Object[] array : distributorOwnedDistributors) {
				log.info("Adding data for distributor " + array[0]);
				// Distributor rows use the same six-slot layout as company rows: name, phone,
				// monthly, all-time, true to flag a distributor, and id.
				Object[] data = new Object[] {(String) array[1], (String) array[2], RecallUtility.getDistributorCommissions(pi,(Long) array[0],beginDate,endDate,1), RecallUtility.getDistributorCommissions(pi,(Long) array[0],FormatUtility.getDateFromField("1/1/2009"),endDate,1), true, array[0]};
				companyData.add(data);
			}
			// set data to be displayed
			req.setAttribute(DATA, companyData);
		} finally {
			// close database connection
			if (pi != null) {
				// Closing in finally releases the connection even when a query throws; the forward
				// then only runs on success.
				pi.close();
			}
		}
		// send request to JSP to be displayed
		RequestDispatcher dispatcher = req.getRequestDispatcher(JSP);
		dispatcher.forward(req, resp);
	}
	
	
	/**
	 * Gets all of the data from the queries and maps them into one object
	 * 
	 * @param companyIds
	 * @param monthlyData
	 * @param allTimeData
	 * @param pi
	 * @return list of object map data
	 */
	private List<Object[]> mergeData(List<Long> companyIds, List<Object[]> monthlyData, List<Object[]> allTimeData, PersistenceInterface pi) {
		List<Object[]> mergedData = new ArrayList<Object[]>();
		// LinkedHashMap keeps companyIds order in the output, not the query's name ordering.
		Map<String,Object[]> mergedDataMap = new LinkedHashMap<String,Object[]>();
		
		// add each of the keys into the map
		for (Long companyId : companyIds) {
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// companyname, phone number
			String key = company.getCompanyName() + ", " + company.getPhoneNumber();
			
			// Counts start at 0, so companies with no matching properties still appear. Companies
			// sharing a name and phone collapse into one entry under the later id.
			mergedDataMap.put(key, new Object[] {company.getCompanyName(),company.getPhoneNumber(), 0, 0, false, companyId});			
		}
		
		for(Object[] objectArray : monthlyData) {
			// This key is built the same way as above, so null names or phones still match as
			// text.
			String key = objectArray[0] + ", " + objectArray[1];
			Object[] data = mergedDataMap.get(key);			
			// Slot 2 holds the monthly count and slot 3 the all-time count. A row whose key is
			// absent gives null here and fails.
			data[2] = objectArray[2];
		}
		
		for(Object[] objectArray : allTimeData) {
			String key = objectArray[0] + ", " + objectArray[1];
			Object[] data = mergedDataMap.get(key);			
			data[3] = objectArray[2];
		}
		
		// hash map to array
		for (Map.Entry<String, Object[]> entry : mergedDataMap.entrySet()) {
			mergedData.add(entry.getValue());
		}
		
		return mergedData;
	}
}
