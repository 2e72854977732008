/*
 * Serves an employee search over residential properties and their products, answering GET and POST
 * with one of three result pages or a spreadsheet. A GET re-runs the criteria saved in the
 * session, or runs a default search for the current day's RecallChek submissions. A POST validates
 * the form, saves its values in the session and runs the chosen search. handleSearch picks a
 * per-property list, per-company product counts or a leads-program summary. Each builds
 * SearchCriteria lists, queries through one PersistenceInterface opened and closed per request,
 * and leaves its results as request attributes, which both the JSP page and the Excel export read,
 * so a search must run before either.
 */
package net.telrenor.servlets.employees;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.ResidentialPropertyUtil;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Relies on GenericForm for getValuesMap, validateInput, setRequiredAttributes and
 * setValuesAttribute; the static franchise cache below is shared by all instances and requests.
 */
public class SearchProperties extends GenericForm {

	private static final long serialVersionUID = 626491046968628440L;

	private static Logger log = Logger.getLogger(SearchProperties.class);
	
	/**
	 * Names of the search form's inputs and the keys read back from the submitted values; several,
	 * such as street, city, state and zipcode, are also used unchanged as property field names in
	 * the criteria, so renaming one changes both the form and the queried field.
	 */
	protected static final String CLEAR = "clear";
	protected static final String BEGIN_DATE = "beginDate";
	protected static final String END_DATE = "endDate";
	protected static final String INSPECTION_BEGIN_DATE = "inspectionBeginDate";
	protected static final String INSPECTION_END_DATE = "inspectionEndDate";
	protected static final String RELEASED = "releaseStatus";
	protected static final String COMPANY_ID = "companyId";
	protected static final String COMPANY_NAME = "companyName";
	protected static final String COMPANY_PHONE = "phoneNumber";
	protected static final String FIRST_NAME = "firstName";
	protected static final String LAST_NAME = "lastName";
	protected static final String ADDRESS = "street";
	protected static final String CITY = "city";
	protected static final String STATE = "state";
	protected static final String ZIPCODE = "zipcode";
	protected static final String CLIENT_EMAIL = "clientEmails";
	protected static final String CLIENT_PHONE_NUMBER = "clientPhoneNumber";
	protected static final String BUYERS_AGENT_EMAIL = "buyersAgentEmails";
	protected static final String LISTING_AGENT_EMAIL = "sellersAgentEmails";
	protected static final String ENTERED_BY = "submittedBy";
	protected static final String NXT_SELLERS_REGISTERED = "nxtSellersRegistered";
	
	/**
	 * Checkbox keys; the first two switch handleSearch away from the per-property list, while MIC
	 * and RT_TERRITORY are read straight from request parameters by the grouped search.
	 */
	protected static final String GROUPED_BY_COMPANY = "groupedByCompany";
	protected static final String LEADS_SUMMARY = "leadsSummary";
	protected static final String MIC = "mic";
	protected static final String RT_TERRITORY = "rtTerritoryHolder";
	protected static final String INSPECTOR_NAME = "inspectorName";
	
	/**
	 * Property field names used in criteria and sorting; PERFORMED_SERVICE_FOR is the form key
	 * whose true or false value becomes a forBuyer filter.
	 */
	protected static final String DATE_SUBMITTED = "dateSubmitted";
	protected static final String DATE_INSPECTED = "inspectionDate";
	protected static final String PERFORMED_SERVICE_FOR = "serviceFor";
	
	/**
	 * Pseudo status offered to admins in the release status select; the criteria builders check
	 * for it before calling ReleaseStatus.valueOf and turn it into a
	 * release-status-not-PENDING_DATA filter.
	 */
	protected static final String RELEASE_STATUS_DATA_SUBMITTED = "DATA SUBMITTED";
	/**
	 * Key of the product service id chosen in the Property Type select, where the Any option
	 * carries an empty value; also set as a request attribute for the page.
	 */
	public static final String PROPERTY_TYPE = "propertyType";
	/**
	 * Used as the franchisor select's name, as the company's franchisor field, and as the alias
	 * given to that franchisor in criteria.
	 */
	public static final String FRANCHISE = "franchisor";
	
	/**
	 * Hidden input and request attribute holding the zero-based offset of the current page; a
	 * blank or missing value means the first page.
	 */
	public static final String FIRST_RESULT = "firstResult";
	
	/**
	 * Field names and aliases shared by the criteria builders: PROPERTY aliases the property seen
	 * from a product, COMPANY the property's company, PRODUCT a property's products.
	 */
	protected static final String ID = "id";
	protected static final String PROPERTY = "property";
	protected static final String COMPANY = "company";
	protected static final String PRODUCT = "product";
	
	/**
	 * Must match the three Sort selects built in getPossibleElements; getSearchCriteria reads
	 * sort0..sort2 and sortOrder0..sortOrder2 up to this bound.
	 */
	protected static final int MAX_SORTS = 3;
	protected static final String SORT = "sort";
	protected static final String SORT_ORDER = SORT + "Order";
	/**
	 * Sort labels double as select values and are compared by string equality in the criteria
	 * builders, so changing a label changes which ORDER_BY is produced.
	 */
	protected static final String SORT_DATE = "Date Submitted";
	protected static final String SORT_DATE_INSPECTED = "Date Inspected";
	protected static final String SORT_LAST_NAME = "Client Last Name";
	protected static final String SORT_COMPANY = "Company Name";
	protected static final String SORT_INSPECTOR = "Inspector Name";
	protected static final String SORT_CITY = "City";
	protected static final String SORT_STATE = "State";
	protected static final String SORT_ZIPCODE = "Zipcode";
	/**
	 * Only the exact value Ascending gives an ascending sort; Descending, a missing order or any
	 * other value gives descending.
	 */
	protected static final String ASC = "Ascending";
	protected static final String DESC = "Descending";
	/**
	 * Passed to getPossibleSortValues, whose HashMap does not keep this order.
	 */
	protected static final String[] sortOptions = {SORT_DATE, SORT_DATE_INSPECTED, SORT_COMPANY, SORT_CITY, SORT_LAST_NAME, SORT_INSPECTOR, SORT_ZIPCODE, SORT_STATE};
	protected static final String[] sortOrderOptions = {ASC, DESC};
	
	/**
	 * Page size of the paged property search; a page that comes back this full triggers the
	 * separate count query in handleBasicSearch.
	 */
	public static final int FETCH_SIZE = 50;
	
	/**
	 * Forward targets returned by handleSearch; the basic page is also where validation and search
	 * errors are shown.
	 */
	protected static final String BASIC_SEARCH_JSP = "/isg/employees/BasicSearch.fjsp";
	protected static final String GROUP_BY_COMPANY_SEARCH_JSP = "/isg/employees/GroupByCompanySearch.fjsp";
	protected static final String LEAD_SUMMARY_SEARCH_JSP = "/isg/employees/LeadSummarySearch.fjsp";
	
	/**
	 * Request attribute names under which the searches leave their results; getExcelRows reads
	 * PROPERTY_RESULTS and COMPANY_RESULTS back in the same request.
	 */
	public static final String PROPERTY_RESULTS = "propertyResults";
	public static final String COMPANY_RESULTS = "companyResults";
	public static final String RC_UTILIZED = "rcUtilized";
	public static final String LIMITED_90_UTILIZED = "limited90Utilized";
	public static final String LIMITED_100_UTILIZED = "limited100Utilized";
	public static final String MOUNTAIN_UTILIZED = "mountainUtilized";
	public static final String TERMITE_UTILIZED = "termiteUtilized";
	public static final String LEAD_UTILIZED = "leadUtilized";
	public static final String SEWERGARD_UTILIZED = "sewerGardUtilized";
	public static final String RADON_UTILIZED = "radonUtilized";
	public static final String MOLDSAFE_UTILIZED = "moldSafeUtilized";
	public static final String NXT_STRUCTURAL_UTILIZED = "nxtStructuralUtilized";
	public static final String ROOF_PROTECTION_UTILIZED = "roofProtectionPlanUtilized";

	/**
	 * Leads summary attributes: maps of counts keyed by program or campaign name. TOTAL_RESULTS
	 * holds an Integer total for the property list but an eleven-element Long array for the leads
	 * summary.
	 */
	public static final String LEADS_LEADS_UTILIZED = "leadsLeadsUtilized";
	public static final String LEADS_RC_UTILIZED = "leadsRcUtilized";
	public static final String LEADS_WARRANTIES_UTILIZED = "leadsWarrantiesUtilized";
	public static final String LEAD_CAMPAIGNS_LEADS_UTILIZED = "leadCampaignsLeadsUtilized";
	public static final String LEAD_CAMPAIGNS_RC_UTILIZED = "leadCampaignsRcUtilized";
	public static final String LEAD_CAMPAIGNS_WARRANTIES_UTILIZED = "leadCampaignsWarrantiesUtilized";
	public static final String TOTAL_RESULTS = "totalResults";
	
	public static final String LEADS_PROGRAMS = "leadsPrograms";
	public static final String LEAD_CAMPAIGNS = "leadCampaigns";
	
	public static final String BASIC_OPTIONS_MENU = "basicPropertyOptions";
	public static final String RC_OPTIONS_MENU = "rcPropertyOptions";
	public static final String WARRANTY_OPTIONS_MENU = "warrantyPropertyOptions";
	
	/**
	 * Form action, name and heading handed to setRequiredAttributes whenever the form is rendered.
	 */
	protected static final String FORM_ACTION = "/isg/employees/SearchProperties";
	public static final String FORM_NAME = "propertySearchForm";
	protected static final String HEADING = "Property Search";
	
	/**
	 * Names of the two submit buttons; the presence of EXPORT_RESULTS among the submitted values
	 * is what marks a POST as an export.
	 */
	private static final String SEARCH_PROPERTIES = "searchProperties";
	protected static final String EXPORT_RESULTS = "exportResults";
	
	/**
	 * Franchise rows kept in a static field; getFranchises fills it on first use, with the null
	 * check and the load both done under updateLock.
	 */
	protected static List<Object[]> franchises = null;
	/**
	 * Time of the last franchise load, reset by setStaticObjects.
	 */
	protected static Date lastStaticUpdate = new Date();
	protected static Object updateLock = new Object();
	
	/**
	 * Loads the franchise list the first time it is asked for and returns the cached list
	 * afterwards; holding updateLock across the check and the load means concurrent first requests
	 * cause one load, not several.
	 */
	protected static List<Object[]> getFranchises() {
		synchronized (updateLock) {
			// load the franchises on first use
			if (franchises == null) {
				setStaticObjects();
			}
		}
		return franchises;
	}

	/**
	 * Runs only from getFranchises, under updateLock; queries the franchises through a new
	 * PersistenceInterface and stamps lastStaticUpdate.
	 */
	private static void setStaticObjects() {
		PersistenceInterface pi = new PersistenceInterface();
    	franchises = CompanyLookup.getFranchises(pi);
    	
    	lastStaticUpdate = new Date();
	}
	
	/**
	 * Renders the search page with results, either for the criteria a previous POST saved or for a
	 * default. The session must already hold Boolean handlesInspectors and handlesTechnicians,
	 * since unboxing a missing value throws NullPointerException. Unlike doPost, search exceptions
	 * are not caught here; only the PersistenceInterface is closed in finally.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
		HttpSession session = request.getSession(true);
		// doPost stores this map after validation passes; when present it is reused as the
		// criteria without being validated again.
		Map<String, Object> formValues = (Map<String, Object>) session.getAttribute("searchCriteria");
		String destination = null;
		
		PersistenceInterface pi = null;
		boolean handlesInspectors = (Boolean) session.getAttribute("handlesInspectors");
		boolean handlesTechnicians = (Boolean) session.getAttribute("handlesTechnicians");
		String userRole = (String)session.getAttribute("userRole");
		// Make sure the next servlet knows where their search originated
		session.setAttribute("reviewingProperties", "recallchekSearch");
		
		try {
			pi = new PersistenceInterface();
			// Leads summaries are offered only to users who handle both inspectors and
			// technicians; this flag decides whether getPossibleElements adds the Leads Summary
			// checkbox.
			boolean showSummaries = handlesInspectors && handlesTechnicians;
			List<Object[]> franchises = getFranchises();
			
			// Positional inputs for the form helpers: products, persistence, showSummaries,
			// franchises, isAdmin; getPossibleElements reads them by index, so the order must stay
			// fixed.
			Object[] inputConditions = new Object[] {AvailableFields.getProducts(), pi, showSummaries, franchises, request.isUserInRole("admin")};
			
			if (formValues != null) {
				// A previous search is stored in the session, redisplay its results
				destination = handleSearch(request, pi, formValues, false, userRole, handlesInspectors, handlesTechnicians);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
				request.setAttribute("inputs", getPossibleElements(inputConditions));
				setValuesAttribute(request, formValues);
				request.setAttribute(PROPERTY_TYPE, (String) formValues.get(PROPERTY_TYPE));
				request.getRequestDispatcher(destination).forward(request , response);
			}
			else {
				// No previous search, run the default search
				formValues = new HashMap<String, Object>();
				
				// Add the default start date of today to the criteria
				formValues.put(BEGIN_DATE, FormatUtility.getDateString(new Date()));
				// The default limits results to RecallChek products; because only BEGIN_DATE is
				// set, getSearchCriteria turns it into a range covering that single day.
				formValues.put(PROPERTY_TYPE, new RecallChek().getServiceId());
				// All three sort slots use Date Submitted with no sort order, which
				// getSearchCriteria reads as descending, so newest submissions come first.
				formValues.put("sort0", SORT_DATE);
				formValues.put("sort1", SORT_DATE);
				formValues.put("sort2", SORT_DATE);
				
				// These defaults are not saved in the session, so a GET before any POST recomputes
				// them for the current day.
				destination = handleSearch(request, pi, formValues, false, userRole, handlesInspectors, handlesTechnicians);

				setValuesAttribute(request, formValues);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
				request.setAttribute("inputs", getPossibleElements(inputConditions));
				request.setAttribute(PROPERTY_TYPE, new RecallChek().getServiceId());
				request.getRequestDispatcher(destination).forward(request , response);
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
			
		}
	}
	
	/**
	 * Validates the submitted form and either forwards to a result page or streams an Excel file.
	 * Validation or search errors send the user back to the basic page under the error attribute.
	 * The persistence object is closed before the export is written, which works because the
	 * export reads only request attributes the search already set.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException , IOException {
		HttpSession session = request.getSession(true);
		
		Map<String, String> errors = new HashMap<String, String>();
		// Errors gathered here and those added from validateInput both count toward the check that
		// gates the search and the export.
		Map<String, Object> formValues = getValuesMap(request, errors);

		// Export is chosen by the presence of the EXPORT_RESULTS key, whatever its value.
		boolean isExport = formValues.containsKey(EXPORT_RESULTS);
		
		String destination = null;
		PersistenceInterface pi = null;
		boolean handlesInspectors = (Boolean) session.getAttribute("handlesInspectors");
		boolean handlesTechnicians = (Boolean) session.getAttribute("handlesTechnicians");
		String userRole = (String)session.getAttribute("userRole");
		try {
			pi = new PersistenceInterface();
			boolean showSummaries = (Boolean) session.getAttribute("handlesInspectors") &&
									(Boolean) session.getAttribute("handlesTechnicians");

			List<Object[]> franchises = getFranchises();
			
			Object[] inputConditions = new Object[] {AvailableFields.getProducts(), pi, showSummaries, franchises, request.isUserInRole("admin")};
			
			errors.putAll(validateInput(formValues, inputConditions));
			//make sure the next JSP knows where their search origiated
			session.setAttribute("reviewingProperties", "recallchekSearch");
			
			if (errors.size() == 0) {
				// Store the criteria so a later GET can redisplay the results
				session.setAttribute("searchCriteria", formValues);
				
				// A search failure becomes an error message; because errors is then non-empty, the
				// export branch below is skipped and the basic page is shown.
				try {
					destination = handleSearch(request, pi, formValues, isExport, userRole, handlesInspectors, handlesTechnicians);
				}
				catch (Exception ex) {
					log.error(ex, ex);
					errors.put("search", "The search could not be completed");
					destination = BASIC_SEARCH_JSP;
					request.setAttribute("error", errors);
				}
			}
			else {
				// redisplay the submission form with the errors found
				destination = BASIC_SEARCH_JSP;
				request.setAttribute("error", errors);
			}
			
			// These run after a search error too, so the basic page can redraw the form with the
			// submitted values.
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
			request.setAttribute("inputs", getPossibleElements(inputConditions));
			setValuesAttribute(request, formValues);
			request.setAttribute(PROPERTY_TYPE, (String) formValues.get(PROPERTY_TYPE));
		}
		catch (Exception ex) {
			log.error(ex, ex);
			errors.put("search", "The search could not be completed");
			destination = BASIC_SEARCH_JSP;
			request.setAttribute("error", errors);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// Export runs only when no error was recorded; handleSearch with isExport true has already
		// stored the unpaged results in the request attributes that getExcel reads.
		if (isExport && errors.size() == 0) {
			// Generate an Excel doc
			ByteArrayOutputStream baos = getExcel(request, formValues);

			// Send output to the browser
	        response.setContentType("application/excel");
	        // Sent as a named file with headers asking clients to revalidate rather than reuse a
	        // stored copy; Content-Length comes from the finished buffer, so the whole sheet is
	        // built in memory first.
	        response.setHeader("Content-Disposition", "filename=\"results.xls\"");
	        response.setHeader("Expires", "0");
	        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
	        response.setHeader("Pragma", "public");
		    
	        response.setContentLength(baos.size());
		    baos.writeTo(response.getOutputStream());
		    response.getOutputStream().flush();
		}
		else {
			request.getRequestDispatcher(destination).forward(request , response);
		}
	}

	/**
	 * Builds a one-sheet workbook named Results from getExcelRows and returns it as an in-memory
	 * byte stream.
	 */
	protected ByteArrayOutputStream getExcel(HttpServletRequest request, Map<String, Object> values) {
		List<List<String>> rows = getExcelRows(request, values);
		Map<String, List<List<String>>> sheets = new HashMap<String, List<List<String>>>();
		sheets.put("Results", rows);

		return ReportsGenerator.generateBAOS(sheets);
	}

	/**
	 * Turns the results already stored in the request into spreadsheet rows, header first, so it
	 * must run after handleSearch in the same request. A grouped search reads COMPANY_RESULTS, a
	 * plain search PROPERTY_RESULTS, and a leads summary exports only its empty header row.
	 */
	private List<List<String>> getExcelRows(HttpServletRequest request, Map<String, Object> values) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String[]> results = null;

		rows.add(getExcelHeader(values));

		if (values.get(GROUPED_BY_COMPANY) != null) {
			results = (List<String[]>) request.getAttribute(COMPANY_RESULTS);
		}
		else if (values.get(LEADS_SUMMARY) != null) { // There is currently no export of lead summaries
			results = new ArrayList<String[]>();
		}
		else {
			results = (List<String[]>) request.getAttribute(PROPERTY_RESULTS);
		}

		// A plain search row picks 15 of the 35 columns built by getSearchPropertiesRows, in
		// header order; for example columns 33 and 34, state and zip code, follow the address at
		// column 4. Grouped rows are copied whole, all 14 columns.
		for (String[] result : results) {
			List<String> row = new ArrayList<String>();
			if (values.get(LEADS_SUMMARY) == null && values.get(GROUPED_BY_COMPANY) == null) { // If this isn't a summary search
				row.add(result[0]);
				row.add(result[1]);
				row.add(result[2]);
				row.add(result[3]);
				row.add(result[4]);
				row.add(result[33]);
				row.add(result[34]);
				row.add(result[5]);
				row.add(result[8]);
				row.add(result[10]);
				row.add(result[11]);
				row.add(result[12]);
				row.add(result[13]);
				row.add(result[14]);
				row.add(result[18]);
			}
			else { // Otherwise just do a straight dump
				for (String resultString : result) {
					row.add(resultString);
				}
			}

			rows.add(row);
		}
		
		return rows;
	}

	/**
	 * The branches mirror getExcelRows: 14 columns for grouped rows, 15 for the plain list, none
	 * for a leads summary, so a new column has to be added here, in getExcelRows and in the row
	 * builder.
	 */
	private List<String> getExcelHeader(Map<String, Object> values) {
		List<String> header = new ArrayList<String>();
		if (values.get(GROUPED_BY_COMPANY) != null) {
			header.add("Company Id");
			header.add("Company Name");
			header.add("Total RC");
			header.add("Billable RC");
			header.add("90 Day");
			header.add("100 Day");
			header.add("Mountain Warranty");
			header.add("Termite Protection");
			header.add("Leads");
			header.add("SewerGard");
			header.add("Radon Protection");
			header.add("Mold Safe");
			header.add("NXT Structural");
			header.add("Roof Protection");
		}
		else if (values.get(LEADS_SUMMARY) == null) {
			header.add("Property Id");
			header.add("Company Name");
			header.add("Company Phone");
			header.add("Name");
			header.add("Address");
			header.add("State");
			header.add("Zip Code");
			header.add("Date Submitted");
			header.add("Release Status");
			header.add("Date Inspected");
			header.add("Inspected By");
			header.add("Client Email");
			header.add("Client Phone Number");
			header.add("Disposition");
			header.add("COC Status");
		}
		return header;
	}

	/**
	 * Pairs a grouped company row with its RecallChek total so addSortResultRows can order rows by
	 * that number without parsing the string columns.
	 */
	protected class ResultRow {
		private long totalRecalls;
		private String[] results;
		public ResultRow(long totalRecalls, String[] results) {
			this.totalRecalls = totalRecalls;
			this.results = results;
		}
		public long getTotalRecalls() {
			return totalRecalls;
		}
		public String[] getResults() {
			return results;
		}
	}
	
	/**
	 * Company filters plus an id projection, so the company query returns ids instead of whole
	 * companies; because the projection is always added, this list is never empty and
	 * handleGroupedByCompanySearch always runs that query.
	 */
	protected List<SearchCriteria> getCompanyGroupBySearchCriteria(Map<String, Object> formValues) {
		List<SearchCriteria> constraints = getCompanySearchCriteria(formValues);
		
		constraints.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}
	
	/**
	 * Builds company-level filters from the form: id equality, name LIKE, exact phone, and two
	 * franchise routes. A non-null company id or franchise value that is not a number throws
	 * NumberFormatException; an id of 0 counts as not given.
	 */
	protected List<SearchCriteria> getCompanySearchCriteria(Map<String, Object> formValues) {
		List<SearchCriteria> companySearchCriteria = new ArrayList<SearchCriteria>();
		
		String companyName = (String) formValues.get(COMPANY_NAME);
		String companyPhone = (String) formValues.get(COMPANY_PHONE);
		// Read under the franchisor key; franchiseId below comes from a different key, franchise,
		// and either or both may add a filter.
		String franchise = (String) formValues.get("franchisor");

		long companyId = formValues.get(COMPANY_ID) != null ? Long.parseLong((String) formValues.get(COMPANY_ID)) : 0;
		long franchiseId = formValues.containsKey("franchise") ? Long.parseLong((String) formValues.get("franchise")) : 0;
		
		if (companyId != 0) {
			companySearchCriteria.add(new SearchCriteria(ID, companyId, SearchCriteria.searchTypes.EQUALITY));
		}
		if (ServletUtility.isValidString(companyName)) {
			companySearchCriteria.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(companyPhone)) {
			companySearchCriteria.add(new SearchCriteria(COMPANY_PHONE, companyPhone, SearchCriteria.searchTypes.EQUALITY));
		}
		// Compares against a Franchisor built here with only the chosen id set, not loaded from
		// the database.
		if (ServletUtility.isValidString(franchise)) {
			long franchisorId = Long.parseLong(franchise);
			Franchisor franchisor = new Franchisor();
			franchisor.setId(franchisorId);
			companySearchCriteria.add(new SearchCriteria(FRANCHISE, franchisor, SearchCriteria.searchTypes.EQUALITY));
		}
		// This route instead aliases the franchisor and compares its id; a value of 0 adds
		// nothing.
		if (franchiseId != 0) {
			companySearchCriteria.add(new SearchCriteria(FRANCHISE, FRANCHISE, SearchCriteria.searchTypes.ALIAS));
			companySearchCriteria.add(new SearchCriteria(FRANCHISE + ".id", franchiseId, SearchCriteria.searchTypes.EQUALITY));
		}
		
		return companySearchCriteria;
	}
	
	/**
	 * Returns {begin date string, end date-time string} for the leads summary. A lone begin or end
	 * date D gives D as the begin and D adjusted to end of day as the end. If any inspection date
	 * parses, its range replaces the submitted-date range entirely. With no parsable date both
	 * entries stay null.
	 */
	protected String[] getDateStrings(Map<String, Object> formValues) {
		String[] strings = new String[2];
		
		String beginDate = (String) formValues.get(BEGIN_DATE);
		String endDate = (String) formValues.get(END_DATE);
		String inspectionBeginDate = (String) formValues.get(INSPECTION_BEGIN_DATE);
		String inspectionEndDate = (String) formValues.get(INSPECTION_END_DATE);
		String beginDateString = null;
		String endDateString = null;
		
		if (FormatUtility.getDateFromField(beginDate) != null || FormatUtility.getDateFromField(endDate) != null) {
			if (FormatUtility.getDateFromField(beginDate) != null && FormatUtility.getDateFromField(endDate) != null) {
				Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate));
				beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(beginDate));
				endDateString = FormatUtility.getDateTimeString(dateEnd);
	        }
	        else if (FormatUtility.getDateFromField(beginDate) != null) {
	        	Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(beginDate));
	        	beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(beginDate));
	        	endDateString = FormatUtility.getDateTimeString(dateEnd);
	        } 
	        else if (FormatUtility.getDateFromField(endDate) != null) {
	        	Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate));
	        	beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(endDate));
				endDateString = FormatUtility.getDateTimeString(dateEnd);
	        }
		}
		
		// Checked after the submitted dates, so an inspection range overwrites a submitted range
		// instead of narrowing it.
		if (FormatUtility.getDateFromField(inspectionBeginDate) != null || FormatUtility.getDateFromField(inspectionEndDate) != null) {
			if (FormatUtility.getDateFromField(inspectionBeginDate) != null && FormatUtility.getDateFromField(inspectionEndDate) != null) {
				Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate));
				beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(inspectionBeginDate));
				endDateString = FormatUtility.getDateTimeString(dateEnd);
	        }
	        else if (FormatUtility.getDateFromField(inspectionBeginDate) != null) {
	        	Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionBeginDate));
	        	beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(inspectionBeginDate));
	        	endDateString = FormatUtility.getDateTimeString(dateEnd);
	        } 
	        else if (FormatUtility.getDateFromField(inspectionEndDate) != null) {
	        	Date dateEnd = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate));
	        	beginDateString = FormatUtility.getDateString(FormatUtility.getDateFromField(inspectionEndDate));
				endDateString = FormatUtility.getDateTimeString(dateEnd);
	        }
		}
        strings[0] = beginDateString;
        strings[1] = endDateString;
        
        return strings;
	}
	
	/**
	 * Inserts the row before the first existing row whose total is not larger, keeping descending
	 * order. Example: totals [5, 3] plus a new 3 give [5, new 3, old 3], so equal totals end up in
	 * reverse arrival order. Returning right after the insert means the loop never continues over
	 * the list it just changed.
	 */
	protected void addSortResultRows(List<ResultRow> resultRows, ResultRow resultRow) {
		for (ResultRow existingResultRow : resultRows) {
			if (resultRow.getTotalRecalls() >= existingResultRow.getTotalRecalls()) {
				// indexOf finds the existing row by identity, since ResultRow does not override
				// equals.
				resultRows.add(resultRows.indexOf(existingResultRow), resultRow);
				return;
			}
		}
		
		// No row with a smaller or equal total was found, so the new row goes last; this also
		// covers an empty list.
		resultRows.add(resultRow);
	}
	
	/**
	 * Builds ten-column display rows from projected arrays, reading positions 0 to 9 with company
	 * name at 8 and phone at 9; column 2 shows N/A for warranties. An empty list comes back for
	 * null or empty input or a grouped request.
	 */
	protected List<String[]> getSearchPropertiesRows(List<Object[]> properties, HttpServletRequest request, boolean isWarranty) {
		List<String[]> rows = new ArrayList<String[]>();
		if (properties != null && properties.size() > 0 && request.getParameter(GROUPED_BY_COMPANY) == null) {
			for (int i = 0; i < properties.size(); i++) {
				Object[] property = properties.get(i);
				String[] row = new String[10];
				row[0] = "" + property[0];
				row[1] = "" + property[8];
				if (isWarranty) {
					row[2] = "N/A";
				}
				else {
					row[2] = "" + property[9];
				}
				// Client name is shown last name first: positions 2 and 1 joined by a comma.
				row[3] = property[2] + ", " + property[1];
				row[4] = "" + property[3];
				row[5] = ServletUtility.getDateString((Date) property[4]);
				row[6] = "" + property[5];
				row[7] = "" + property[6];
				row[8] = "" + property[7];
				row[9] = "" + property[0];
				
				rows.add(row);
			}
		}
		return rows;
	}
	
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Builds a franchise select from the database, starting with a blank option so no franchise is
	 * preselected; options map name to id string, so two franchisors with the same name leave a
	 * single option.
	 */
	public static Select getFranchiseSelect(PersistenceInterface pi) {
		Select select = new Select(FRANCHISE, "Franchise", false, Input.Validation.STRING, "", "", 40);

		List<Franchisor> franchisors = DatabaseRoutines.getFranchisors(pi);
		select.getPossibleValues().put("", "");
		for (Franchisor franchisor : franchisors) {
			select.getPossibleValues().put(franchisor.getName(), "" + franchisor.getId());
		}
		return select;
	}
	
	/**
	 * Offers Any with an empty value plus one option per product; all LimitedWarranty products
	 * share the label Limited Warranty, so only the last one's service id remains as that option's
	 * value.
	 */
	protected Select getPropertyTypeSelect(List<Product> availableProducts) {
		Select select = new Select(PROPERTY_TYPE, "Property Type", false, Input.Validation.STRING, "", "", 40);
		select.getPossibleValues().put("Any", "");
		for (Product product : availableProducts) {
			if (product instanceof LimitedWarranty) {
				select.getPossibleValues().put("Limited Warranty", product.getServiceId());
			}
			else {
				select.getPossibleValues().put(product.getServiceName(), product.getServiceId());
			}
		}
		return select;
	}

	/**
	 * Builds the form's inputs in display order from the positional inputConditions array. Index 1
	 * is not read here, and isAdmin is false unless the array has exactly five entries.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Product> availableProducts = (List<Product>) ((Object[]) inputConditions)[0];
		boolean showSummaries = ((Boolean) ((Object[]) inputConditions)[2]).booleanValue();
		List<Object[]> franchises = (List<Object[]>) ((Object[]) inputConditions)[3];
		boolean isAdmin = ((Object[]) inputConditions).length == 5 ? ((Boolean) ((Object[]) inputConditions)[4]).booleanValue() : false;

		List<Element> inputs = new ArrayList<Element>();
		
		Input input = null;
		// Created first but inserted at the front only after the styling loop, so it does not
		// carry the searchFields class that its own onClick script clears.
		CheckBox clear = new CheckBox(CLEAR, "Clear");
		input = getPropertyTypeSelect(availableProducts);
		inputs.add(input);
		inputs.add(new Hidden(FIRST_RESULT , "" , false , Input.Validation.INTEGER , "" , ""));
		input = new Text(ID, "Confirmation #:", false, Input.Validation.INTEGER, "", "*Must be a number", 15);
		inputs.add(input);
		input = new Text(BEGIN_DATE, "Begin Date Submitted:", false, Input.Validation.DATE, "", "*Invalid date format, MM/DD/YYYY", 25);
		inputs.add(input);
		input = new Text(END_DATE, "End Date Submitted:", false, Input.Validation.DATE, "", "*Invalid date format, MM/DD/YYYY", 25);
		inputs.add(input);
		input = new Text(INSPECTION_BEGIN_DATE, "Inspection Begin Date:", false, Input.Validation.DATE, "", "*Invalid date format, MM/DD/YYYY", 25);
		inputs.add(input);
		input = new Text(INSPECTION_END_DATE, "Inspection End Date:", false, Input.Validation.DATE, "", "*Invalid date format, MM/DD/YYYY", 25);
		inputs.add(input);
		Select select = new Select(RELEASED, "Release Status:", false, "", "");
		select.getPossibleValues().put("", "");
		// Labels are enum names with underscores turned into spaces while the value stays the enum
		// name, so getSearchCriteria can pass it to ReleaseStatus.valueOf; PENDING_DATA, for
		// example, is shown as PENDING DATA.
		for (RecallChek.ReleaseStatus releaseStatus : RecallChek.ReleaseStatus.values()) {
			select.getPossibleValues().put(releaseStatus.toString().replace("_", " "), releaseStatus.toString());
		}
		// The DATA SUBMITTED pseudo status is offered only to users in the admin role.
		if (isAdmin)
			select.getPossibleValues().put(RELEASE_STATUS_DATA_SUBMITTED, RELEASE_STATUS_DATA_SUBMITTED);
		inputs.add(select);
		input = new Text(COMPANY_ID, "Company ID:", false, Input.Validation.INTEGER, "", "Company id must be a number", 25);
		inputs.add(input);
		input = new Text(COMPANY_NAME, "Company Name:", false, Input.Validation.STRING, "", "", 25);
		inputs.add(input);
		input = new Text(COMPANY_PHONE, "Company Phone:", false, Input.Validation.STRING, "", "", 25);
		inputs.add(input);
		// Built from the cached franchise rows rather than a fresh database read, unlike the
		// static getFranchiseSelect above.
		inputs.add(CompanyLookup.getFranchiseSelect(franchises));
		input = new Text(INSPECTOR_NAME, "Inspector Name:", false, Input.Validation.STRING, "", "", 25);
		inputs.add(input);
		input = new Text(FIRST_NAME, "First Name:", false, Input.Validation.STRING, "", "*", 25);
		inputs.add(input);
		input = new Text(LAST_NAME, "Last Name:", false, Input.Validation.STRING, "", "*", 25);
		inputs.add(input);
		input = new Text(ADDRESS, "Address:", false, Input.Validation.STRING, "", "*", 25);
		inputs.add(input);
		input = new Text(CITY, "City:", false, Input.Validation.STRING, "", "*", 25);
		inputs.add(input);
		input = new Text(STATE, "State/Province:", false, Input.Validation.STATE, "", "*", 25);
		inputs.add(input);
		input = new Text(ZIPCODE, "Zipcode:", false, Input.Validation.ZIPCODE, "", "*Invalid zipcode format DDDDD, DDDDD-DDDD, or DADADA", 25);
		inputs.add(input);
		input = new Text(CLIENT_PHONE_NUMBER, "Client Phone:", false, Input.Validation.PHONE_AS_KEY, "", "*Invalid Phone: DDDDDDDDDD", 25);
		inputs.add(input);
		input = new Text(CLIENT_EMAIL, "Client Email:", false, Input.Validation.EMAIL, "", "*Invalid email", 25);
		inputs.add(input);
		input = new Text(BUYERS_AGENT_EMAIL, "Buyer's Agent Email:", false, Input.Validation.EMAIL, "", "*Invalid Email", 25);
		inputs.add(input);
		input = new Text(LISTING_AGENT_EMAIL, "Listing Agent Email:", false, Input.Validation.EMAIL, "", "*Invalid Email", 25);
		inputs.add(input);
		input = new Text(ENTERED_BY, "Entered By:", false, Input.Validation.STRING, "", "", 25);
		inputs.add(input);
		Select performedServiceFor = new Select(PERFORMED_SERVICE_FOR, "Performed Service For:", false, "", "");
		performedServiceFor.getPossibleValues().put("", "");
		// Buyer and Seller send the strings true and false, which getSearchCriteria parses back
		// into the forBuyer boolean.
		performedServiceFor.getPossibleValues().put("Buyer", Boolean.TRUE.toString());
		performedServiceFor.getPossibleValues().put("Seller", Boolean.FALSE.toString());
		inputs.add(performedServiceFor);
		Select nxtSellersRegisteredSelect = new Select(NXT_SELLERS_REGISTERED, "NXT Sellers Registered:", false, "", "");
		nxtSellersRegisteredSelect.getPossibleValues().put("", "");
		// Yes and No are plain strings; getSearchCriteria maps Yes to true and any other non-empty
		// value to false, and only for the nxtStructuralWarranty product type.
		nxtSellersRegisteredSelect.getPossibleValues().put("Yes", "Yes");
		nxtSellersRegisteredSelect.getPossibleValues().put("No", "No");
		inputs.add(nxtSellersRegisteredSelect);
		input = new CheckBox(GROUPED_BY_COMPANY, "Group By Company:", "", "");
		inputs.add(input);
		// The Leads Summary checkbox is added only when showSummaries is true.
		if (showSummaries) {
			input = new CheckBox(LEADS_SUMMARY, "Leads Summary:", "", "");
			inputs.add(input);
		}
		input = new CheckBox(MIC, "MIC Member:", "", "");
		inputs.add(input);
		input = new CheckBox(RT_TERRITORY, "RT Territory Holder:", "", "");
		inputs.add(input);
		
		// Each sort slot pairs a field select named sortN with an order select named sortOrderN, N
		// from 0 to 2, matching the keys getSearchCriteria reads.
		MultiElement multiElement = new MultiElement("Sort 1:");
		select = new Select(SORT + "0", "", false, Input.Validation.STRING, "", "", 200);
		select.getPossibleValues().putAll(getPossibleSortValues(sortOptions));
		multiElement.getElements().add(select);
		select = new Select(SORT_ORDER + "0", "", false, Input.Validation.STRING, "", "");
		select.getPossibleValues().putAll(getPossibleSortValues(sortOrderOptions));
		multiElement.getElements().add(select);
		inputs.add(multiElement);
		
		multiElement = new MultiElement("Sort 2:");
		select = new Select(SORT + "1", "", false, Input.Validation.STRING, "", "", 200);
		select.getPossibleValues().putAll(getPossibleSortValues(sortOptions));
		multiElement.getElements().add(select);
		select = new Select(SORT_ORDER + "1", "", false, Input.Validation.STRING, "", "");
		select.getPossibleValues().putAll(getPossibleSortValues(sortOrderOptions));
		multiElement.getElements().add(select);
		inputs.add(multiElement);
		
		multiElement = new MultiElement("Sort 3:");
		select = new Select(SORT + "2", "", false, Input.Validation.STRING, "", "", 200);
		select.getPossibleValues().putAll(getPossibleSortValues(sortOptions));
		multiElement.getElements().add(select);
		select = new Select(SORT_ORDER + "2", "", false, Input.Validation.STRING, "", "");
		select.getPossibleValues().putAll(getPossibleSortValues(sortOrderOptions));
		multiElement.getElements().add(select);
		inputs.add(multiElement);
		
		// Tags each input built so far with the searchFields class that the Clear script targets;
		// the Clear box and the two submit buttons are added afterwards and so are left alone by
		// it.
		for (Element existingInput : inputs) {
			existingInput.getAttributes().put("class", "searchFields");
		}
		
		Submit export = new Submit(EXPORT_RESULTS, "Export Search Results");
		export.setLockUi(false);
		// Empties and unchecks each element with the searchFields class on the page.
		clear.getAttributes().put("onClick", "$('.searchFields').val(''); $('.searchFields').removeAttr('checked')");
		inputs.add(0, clear);
		inputs.add(new Submit(SEARCH_PROPERTIES, "Perform Search"));
		inputs.add(export);
		
		return inputs;
	}
	
	/**
	 * Maps each option to itself as both label and value; a HashMap keeps no insertion order.
	 */
	protected Map<String, String> getPossibleSortValues(String[] values) {
		Map<String, String> possibleValues = new HashMap<String, String>();
		for (String value : values) {
			possibleValues.put(value, value);
		}
		return possibleValues;
	}

	/**
	 * Runs the per-property search: builds filters, adds role restrictions, derives a count query
	 * from the same filters, appends the column projections and fetches one page, or every match
	 * for an export. Results go to PROPERTY_RESULTS as 35-column rows, with TOTAL_RESULTS and
	 * FIRST_RESULT for paging.
	 */
	protected void handleBasicSearch(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> formValues, boolean isExport, String userRole, boolean handlesInspectors, boolean handlesTechnicians) {
		List<Object[]> residentialProperties = null;
		
		List<SearchCriteria> searchCriteria = getSearchCriteria(formValues);
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(userRole);
		
		// getSearchCriteria always starts with two alias entries, so this branch always runs and
		// residentialProperties is set.
		if (searchCriteria.size() > 0) {
			// The count list is assembled from searchCriteria before any projections are added, so
			// it carries the same filters but no projected columns. product.valid is added earlier
			// so both lists have it. The account-type restriction is added earlier too, so both
			// lists have it.
			List<SearchCriteria> constraintsForCount = new ArrayList<SearchCriteria>();
			String propertyType = (String) formValues.get(PROPERTY_TYPE);
			
			// Keeps only valid products; added before the copy below, so the count query shares
			// it.
			searchCriteria.add(new SearchCriteria("product.valid", true, SearchCriteria.searchTypes.EQUALITY));
			
			// Employee roles are limited by account type: without inspectors only
			// service-technician companies match, without technicians those companies are
			// excluded, and with both, or for a non-employee role, nothing is added.
			if (isEmployee && !handlesInspectors) {
				searchCriteria.add(new SearchCriteria(COMPANY + ".accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.EQUALITY));
			}
			else if (isEmployee && !handlesTechnicians) {
				searchCriteria.add(new SearchCriteria(COMPANY + ".accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.INEQUALITY));
			}
			
			// The copy then loses its ORDER_BY entries, since ordering plays no part in a count,
			// and the index steps back after each removal so the entry that slid into that slot is
			// still checked.
			constraintsForCount.addAll(searchCriteria);
			
			for (int i = 0; i < constraintsForCount.size(); i++) {
				SearchCriteria criteria = constraintsForCount.get(i);
				if (criteria.getSearchType().equals(SearchCriteria.searchTypes.ORDER_BY)) {
					constraintsForCount.remove(i);
					i--;
				}
			}
			
			// Counting distinct ids means repeated rows for one property id count once, matching
			// the distinct id projection of the main query.
			constraintsForCount.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.DISTINCT_COUNT));

			
			// Projection order fixes the positions read by getSearchPropertiesRows: 0 id, 1 first
			// name, 2 last name, 3 street, 4 date submitted, 5 submitted by, 7 and 8 company name
			// and phone, 9 inspection date, 10 inspector. Adding, removing or reordering a
			// projection shifts every later position.
			searchCriteria.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.DISTINCT_PROJECTION));
			searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria(LAST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria(ADDRESS, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			// With a product type chosen, the date comes from the product instead of the property,
			// matching the prefix used for the date filter and the date sort.
			if (propertyType != null) {
				searchCriteria.add(new SearchCriteria(PRODUCT + "." + DATE_SUBMITTED, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			else {
				searchCriteria.add(new SearchCriteria("dateSubmitted", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			searchCriteria.add(new SearchCriteria("submittedBy", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("lastEdited", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria(COMPANY + ".companyName", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria(COMPANY + ".phoneNumber", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("inspectionDate", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("inspectorName", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("lastEdited", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			// Position 12 holds the release status only for recallchek; otherwise a first-name
			// filler keeps later positions in place, and row column 8 then shows the first name.
			if ("recallchek".equals(propertyType)) {
				searchCriteria.add(new SearchCriteria(PRODUCT + ".releaseStatus", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			else {
				searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			}
			searchCriteria.add(new SearchCriteria(CLIENT_EMAIL, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("phoneNumber", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			// Position 15 carries the disposition only for inspection leads; anything there that
			// is not a Disposition, including this filler, is displayed as Pending.
			if ("inspectionLead".equals(propertyType)) {
				searchCriteria.add(new SearchCriteria(PRODUCT + ".disposition", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			else {
				searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			}
			// Position 16 is the company id, shown in row column 15.
			searchCriteria.add(new SearchCriteria(COMPANY + ".id", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			// Positions 17 and 18 feed ResidentialPropertyUtil.getWarrantyFlierName, which gets
			// position 17 cast to String and position 18 cast to Integer and unboxed, so both
			// slots must hold values of those types, non-null at 18, whatever the product type.
			if ("limitedWarranty".equals(propertyType)) {
				searchCriteria.add(new SearchCriteria(PRODUCT + ".division", "division", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria(PRODUCT + ".duration", "division", SearchCriteria.searchTypes.PROJECTION));
			}
			else {
				searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
				searchCriteria.add(new SearchCriteria("squareFootage", FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			}
			// Position 19 is the property id when no type is chosen and the product id otherwise.
			if (propertyType == null) {
				searchCriteria.add(new SearchCriteria(ID, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			else {
				searchCriteria.add(new SearchCriteria(PRODUCT + "." + ID, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			}
			// Positions 20 to 23 are fillers; 24 to 26 are inspection date, state and zip code,
			// copied into row columns 21, 33 and 34.
			searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			searchCriteria.add(new SearchCriteria(FIRST_NAME, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION)); // filler
			searchCriteria.add(new SearchCriteria(DATE_INSPECTED, FIRST_NAME, SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
			searchCriteria.add(new SearchCriteria("zipcode", "zipcode", SearchCriteria.searchTypes.PROJECTION));

			// The service filter is added only when propertyType equals a listed product's service
			// id; a null or unmatched type leaves both queries open to all product types.
			for (Product product : AvailableFields.getProducts()) {
				if (product.getServiceId().equals(propertyType)) {
					searchCriteria.add(new SearchCriteria(PRODUCT + ".serviceId", product.getServiceId(), SearchCriteria.searchTypes.EQUALITY));
					// The same filter goes into the count list so the total and the page agree.
					constraintsForCount.add(new SearchCriteria(PRODUCT + ".serviceId", product.getServiceId(), SearchCriteria.searchTypes.EQUALITY));
					break;
				}
			}
			
			// Offset taken from the request rather than from formValues; blank or missing means 0,
			// and a non-numeric value throws NumberFormatException.
			int firstResult = request.getParameter(FIRST_RESULT) != null && request.getParameter(FIRST_RESULT).trim().length() > 0 ? Integer.parseInt(request.getParameter(FIRST_RESULT)) : 0;
			
			// An export fetches every match; otherwise at most FETCH_SIZE rows starting at
			// firstResult.
			residentialProperties = isExport ? pi.searchClassByCriteria(ResidentialProperty.class, searchCriteria) : pi.searchClassByCriteria(ResidentialProperty.class, searchCriteria, FETCH_SIZE, firstResult);
			
			// The count query runs only for a paged search past the first page or whose page came
			// back full; otherwise the page size is the total. Example: 30 rows at offset 0 gives
			// 30 with no count query, while 50 rows triggers it. The count is read as an Integer.
			int totalProperties = (!isExport && (firstResult != 0 || residentialProperties.size() >= SearchProperties.FETCH_SIZE)) ? ((Integer) pi.searchClassByCriteria(ResidentialProperty.class, constraintsForCount).get(0)).intValue() : residentialProperties.size();
			
			request.setAttribute(TOTAL_RESULTS , (Integer) totalProperties);
			request.setAttribute(FIRST_RESULT , (Integer) firstResult);
		}
		
		// The two-argument row builder returns an empty list when the request carries the grouped
		// or leads summary parameter.
		request.setAttribute(PROPERTY_RESULTS, getSearchPropertiesRows(residentialProperties, request));
	}

	/**
	 * Counts products per company for the grouped view. It finds matching company ids, restricts
	 * product queries to them, runs one grouped count per product type on a shared criteria list
	 * that is changed and restored between queries, then joins the counts onto the company list
	 * and sorts rows by RecallChek total.
	 */
	protected void handleGroupedByCompanySearch(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> formValues) {

		List<SearchCriteria> searchCriteria = getGroupByCompanySearchCriteria(formValues);
		List<SearchCriteria> companySearchCriteria = getCompanyGroupBySearchCriteria(formValues);
		// The criteria list is never empty, so this query always runs and yields company ids.
		List<Long> companies = companySearchCriteria.size() > 0 ? (List<Long>) pi.searchClassByCriteria(BillableGroup.class, companySearchCriteria) : null;
		boolean mic = request.getParameter(MIC) != null;
		boolean rtTerritory = request.getParameter(RT_TERRITORY) != null;
		// Account-type limits here follow the stored user's flags, not the session attributes; the
		// remote user must resolve to at least one user or get(0) throws.
		User user = pi.getUserByName(request.getRemoteUser()).get(0);

		// Ticking MIC or RT Territory replaces the company list from the form with companies
		// flagged that way; when both are ticked, both filters are applied together.
		if (mic || rtTerritory) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

			if (mic) {
				constraints.add(new SearchCriteria("mic", mic, SearchCriteria.searchTypes.EQUALITY));
			}
			if (rtTerritory) {
				constraints.add(new SearchCriteria("rtTerritoryHolder", rtTerritory,SearchCriteria.searchTypes.EQUALITY));
			}

			companies = (List<Long>) pi.searchClassByCriteria(BillableGroup.class, constraints);
		}

		// A non-empty list limits properties to those companies; an empty list pins the search to
		// company id 1 instead of dropping the company filter.
		if (companies != null && companies.size() > 0) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + COMPANY + ".id", companies, SearchCriteria.searchTypes.IN));
		}
		else if (companies != null) {
			BillableGroup company = new BillableGroup();
			company.setId(1L);
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + COMPANY + ".id", 1, SearchCriteria.searchTypes.EQUALITY));
		}
		
		// The queries below run against product classes, so the property and its company are
		// aliased and property fields carry the property prefix.
		searchCriteria.add(new SearchCriteria(PROPERTY, PROPERTY, SearchCriteria.searchTypes.ALIAS));
		searchCriteria.add(new SearchCriteria(PROPERTY + "." + COMPANY, COMPANY, SearchCriteria.searchTypes.ALIAS));
		
		if (!user.isHandlesInspectors()) {
			searchCriteria.add(new SearchCriteria(COMPANY + ".accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.EQUALITY));
		}
		else if (!user.isHandlesTechnicians()) {
			searchCriteria.add(new SearchCriteria(COMPANY + ".accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.INEQUALITY));
		}
		
		// Product validity, then grouping by company id with a count of property ids, so each
		// result is an array of company id and count.
		searchCriteria.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
		searchCriteria.add(new SearchCriteria(COMPANY + ".id", COMPANY + ".id", SearchCriteria.searchTypes.GROUP));
		searchCriteria.add(new SearchCriteria(PROPERTY + ".id", "id", SearchCriteria.searchTypes.COUNT));
		
		// The company list that drives the rows applies the same account-type limit but none of
		// the form's filters, returning id, name and phone for companies of the allowed type.
		List<SearchCriteria> companyCountConstraint = new ArrayList<SearchCriteria>();
		if (!user.isHandlesInspectors()) {
			companyCountConstraint.add(new SearchCriteria("accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.EQUALITY));
		}
		else if (!user.isHandlesTechnicians()) {
			companyCountConstraint.add(new SearchCriteria("accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.INEQUALITY));
		}
		companyCountConstraint.add(new SearchCriteria(ID, COMPANY + ".id", SearchCriteria.searchTypes.PROJECTION));
		companyCountConstraint.add(new SearchCriteria("companyName", COMPANY + ".companyName", SearchCriteria.searchTypes.PROJECTION));
		companyCountConstraint.add(new SearchCriteria("phoneNumber", COMPANY + ".phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		
		List<Object[]> companiesCount = (List<Object[]>) pi.searchClassByCriteria(BillableGroup.class, companyCountConstraint);
		
		// count the products per company, separating consumer submissions from billed ones
		searchCriteria.add(new SearchCriteria(PROPERTY + ".submittedBy", "Consumer", SearchCriteria.searchTypes.INEQUALITY));
		// Each temporary criterion is appended and then removed from the end, so the shared list
		// is back to its earlier state before the next query.
		List<Object[]> billedCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(RecallChek.class, searchCriteria);
		searchCriteria.remove(searchCriteria.size() - 1);
		searchCriteria.add(new SearchCriteria(PROPERTY + ".submittedBy", "Consumer", SearchCriteria.searchTypes.EQUALITY));
		List<Object[]> consumersCount = (List<Object[]>) pi.searchClassByCriteria(RecallChek.class, searchCriteria);
		searchCriteria.remove(searchCriteria.size() - 1);

		// Release status filters only the RecallChek counts; it is removed before counting the
		// other product types.
		removeCriteria("releaseStatus", searchCriteria);
		List<Object[]> termiteCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(TermiteProtectionPlan.class, searchCriteria);

		List<Object[]> leadCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(Lead.class, searchCriteria);

		List<Object[]> sewerGardCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(SewerGuard.class, searchCriteria);

		List<Object[]> radonCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(RadonProtectionPlan.class, searchCriteria);

		List<Object[]> moldSafeCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(MoldSafe.class, searchCriteria);
		
		List<Object[]> nxtStructuralCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(NXTStructuralWarranty.class, searchCriteria);
		
		List<Object[]> roofProtectionCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(RoofProtectionPlan.class, searchCriteria);	
		
		// Limited warranties are split by division and duration. Trace: Residential Warranty
		// Services with 90, then with 100; the division is then swapped for Mountain Association
		// while duration 100 is still present, so the mountain count also requires duration 100.
		searchCriteria.add(new SearchCriteria("division", "Residential Warranty Services", SearchCriteria.searchTypes.EQUALITY));
		searchCriteria.add(new SearchCriteria("duration", 90, SearchCriteria.searchTypes.EQUALITY));
		List<Object[]> warranty90CompaniesCount = (List<Object[]>) pi.searchClassByCriteria(LimitedWarranty.class, searchCriteria);
		removeCriteria("duration", searchCriteria);
		searchCriteria.add(new SearchCriteria("duration", 100, SearchCriteria.searchTypes.EQUALITY));
		List<Object[]> warranty100CompaniesCount = (List<Object[]>) pi.searchClassByCriteria(LimitedWarranty.class, searchCriteria);
		removeCriteria("division", searchCriteria);
		searchCriteria.add(new SearchCriteria("division", "Mountain Association", SearchCriteria.searchTypes.EQUALITY));
		List<Object[]> warrantyMountainCompaniesCount = (List<Object[]>) pi.searchClassByCriteria(LimitedWarranty.class, searchCriteria);
		
		removeCriteria("division", searchCriteria);
		removeCriteria("duration", searchCriteria);

		removeCriteria(PROPERTY + ".id", searchCriteria);
		searchCriteria.add(new SearchCriteria("chainOfCustody", "coc", SearchCriteria.searchTypes.ALIAS));
		searchCriteria.add(new SearchCriteria("coc.moldSamples", "moldSample", SearchCriteria.searchTypes.ALIAS));
		searchCriteria.add(new SearchCriteria("moldSample.id", "moldSample", SearchCriteria.searchTypes.COUNT));
				
		// Keyed by company id so each company's count for a product type is a map lookup rather
		// than a list scan.
		Map<Long, Object[]> billedCountMap = getMapFromList(billedCompaniesCount);
		Map<Long, Object[]> consumerCountMap = getMapFromList(consumersCount);
		Map<Long, Object[]> warranty90CountMap = getMapFromList(warranty90CompaniesCount);
		Map<Long, Object[]> warranty100CountMap = getMapFromList(warranty100CompaniesCount);
		Map<Long, Object[]> warrantyMountainCountMap = getMapFromList(warrantyMountainCompaniesCount);
		Map<Long, Object[]> termiteCountMap = getMapFromList(termiteCompaniesCount);
		Map<Long, Object[]> leadCountMap = getMapFromList(leadCompaniesCount);
		Map<Long, Object[]> sewerGardCountMap = getMapFromList(sewerGardCompaniesCount);
		Map<Long, Object[]> radonCountMap = getMapFromList(radonCompaniesCount);
		Map<Long, Object[]> moldSafeCountMap = getMapFromList(moldSafeCompaniesCount);
		Map<Long, Object[]> nxtStructuralCountMap = getMapFromList(nxtStructuralCompaniesCount);
		Map<Long, Object[]> roofProtectionCountMap = getMapFromList(roofProtectionCompaniesCount);
		
		List<String[]> rows = new ArrayList<String[]>();
		List<ResultRow> resultRows = new ArrayList<ResultRow>();
		int recallcheksUtilized = 0;
		int limitedWarranties90Utilized = 0;
		int limitedWarranties100Utilized = 0;
		int mountainWarranties100Utilized = 0;
		int termitePlansUtilized = 0;
		int leadsUtilized = 0;
		int sewerGardsUtilized = 0;
		int radonsUtilized = 0;
		int moldSafesUtilized = 0;
		int nxtStructuralUtilized = 0;
		int roofProtectionsUtilized = 0;
		// Walks every company from companiesCount, not only those the product queries returned,
		// and keeps a row only when at least one product count exists for it.
		for (Object[] object : companiesCount) {
			boolean foundCompany = false;
			
			long companyId = (Long) object[0];
			String companyName = (String) object[1];
			long totalProperties = 0;
			long billedProperties = 0;
			long consumerProperties = 0;
			long promoProperties = 0;
			long warranty90Properties = 0;
			long warranty100Properties = 0;
			long warrantyMountainProperties = 0;
			long termiteProperties = 0;
			long leadProperties = 0;
			long sewerGardProperties = 0;
			long radonProperties = 0;
			long moldSafeProperties = 0;
			long nxtStructuralProperties = 0;
			long roofProtectionProperties = 0;

			Object[] billedCount = billedCountMap.get(companyId);

			Object[] consumerCount = consumerCountMap.get(companyId);

			Object[] warranty90Count = warranty90CountMap.get(companyId);

			Object[] warranty100Count = warranty100CountMap.get(companyId);

			Object[] warrantyMountainCount = warrantyMountainCountMap.get(companyId);

			Object[] termiteCount = termiteCountMap.get(companyId);

			Object[] leadCount = leadCountMap.get(companyId);

			Object[] sewerGardCount = sewerGardCountMap.get(companyId);

			Object[] radonCount = radonCountMap.get(companyId);

			Object[] moldSafeCount = moldSafeCountMap.get(companyId);

			Object[] nxtStructuralCount = nxtStructuralCountMap.get(companyId);

			Object[] roofProtectionCount = roofProtectionCountMap.get(companyId);
			
        	if (billedCount != null) {
        		foundCompany = true;
    			// Counts sit at index 1 and are cast to Integer, so the grouped count queries must
    			// return Integer counts.
    			billedProperties = ((Integer) billedCount[1]).intValue();
        	}
			if (consumerCount != null) {
				foundCompany = true;
				consumerProperties = ((Integer) consumerCount[1]).intValue();
			}
			if (warranty90Count != null) {
				foundCompany = true;
				warranty90Properties = ((Integer) warranty90Count[1]).intValue();
			}
			if (warranty100Count != null) {
				foundCompany = true;
				warranty100Properties = ((Integer) warranty100Count[1]).intValue();
			}
			if (warrantyMountainCount != null) {
				foundCompany = true;
				warrantyMountainProperties = ((Integer) warrantyMountainCount[1]).intValue();
			}
			if (termiteCount != null) {
				foundCompany = true;
				termiteProperties = ((Integer) termiteCount[1]).intValue();
			}
			if (leadCount != null) {
				foundCompany = true;
				leadProperties = ((Integer) leadCount[1]).intValue();
			}
			if (sewerGardCount != null) {
				foundCompany = true;
				sewerGardProperties = ((Integer)sewerGardCount[1]).intValue();
			}
			if (radonCount != null) {
				foundCompany = true;
				radonProperties = ((Integer) radonCount[1]).intValue();
			}
			if (moldSafeCount != null) {
				foundCompany = true;
				moldSafeProperties = ((Integer) moldSafeCount[1]).intValue();
			}
			if (nxtStructuralCount != null) {
				foundCompany = true;
				nxtStructuralProperties = ((Integer) nxtStructuralCount[1]).intValue();
			}
			if (roofProtectionCount != null) {
				foundCompany = true;
				roofProtectionProperties = ((Integer) roofProtectionCount[1]).intValue();
			}

			// The RecallChek total is billed plus consumer submissions. Example: billed 4 and
			// consumer 2 give a total of 6 and a billed column of 4.
			totalProperties = billedProperties + consumerProperties;
			billedProperties -= promoProperties;
			
			if (foundCompany) {
				// Column order must match the grouped export header: id, name, total, billed, then
				// the product counts.
				String[] row = new String[14];
				row[0] = "" + companyId;
				row[1] = "" + companyName;
				row[2] = "" + totalProperties;
				row[3] = "" + billedProperties;
				row[4] = "" + warranty90Properties;
				row[5] = "" + warranty100Properties;
				row[6] = "" + warrantyMountainProperties;
				row[7] = "" + termiteProperties;
				row[8] = "" + leadProperties;
				row[9] = "" + sewerGardProperties;
				row[10] = "" + radonProperties;
				row[11] = "" + moldSafeProperties;
				row[12] = "" + nxtStructuralProperties;
				row[13] = "" + roofProtectionProperties;
				// Page totals are summed from kept rows only, so a company without any count adds
				// nothing; with billed 4 and consumer 2 this adds 6.
				recallcheksUtilized += totalProperties;
				limitedWarranties90Utilized += warranty90Properties;
				limitedWarranties100Utilized += warranty100Properties;
				mountainWarranties100Utilized += warrantyMountainProperties;
				termitePlansUtilized += termiteProperties;
				leadsUtilized += leadProperties;
				sewerGardsUtilized += sewerGardProperties;
				radonsUtilized += radonProperties;
				moldSafesUtilized += moldSafeProperties;
				nxtStructuralUtilized += nxtStructuralProperties;
				roofProtectionsUtilized += roofProtectionProperties;
				// Rows stay in descending order of RecallChek total as they are added.
				addSortResultRows(resultRows, new ResultRow(totalProperties, row));
			}
		}
		
		for (ResultRow resultRow : resultRows) {
			rows.add(resultRow.getResults());
		}
		
		// The page gets the sorted rows plus one total per product type.
		request.setAttribute(COMPANY_RESULTS, rows);
		request.setAttribute(RC_UTILIZED, recallcheksUtilized);
		request.setAttribute(LIMITED_90_UTILIZED, limitedWarranties90Utilized);
		request.setAttribute(LIMITED_100_UTILIZED, limitedWarranties100Utilized);
		request.setAttribute(MOUNTAIN_UTILIZED, mountainWarranties100Utilized);
		request.setAttribute(TERMITE_UTILIZED, termitePlansUtilized);
		request.setAttribute(LEAD_UTILIZED, leadsUtilized);
		request.setAttribute(SEWERGARD_UTILIZED, sewerGardsUtilized);
		request.setAttribute(RADON_UTILIZED, radonsUtilized);
		request.setAttribute(MOLDSAFE_UTILIZED, moldSafesUtilized);
		request.setAttribute(NXT_STRUCTURAL_UTILIZED, nxtStructuralUtilized);
		request.setAttribute(ROOF_PROTECTION_UTILIZED, roofProtectionsUtilized);
	}

	/**
	 * Drops criteria whose name equals fieldName whatever their search type, so removing by field
	 * name also takes out a sort or date range on that same field.
	 */
	private void removeCriteria(String fieldName, List<SearchCriteria> constraints) {
		for (int i = 0; i < constraints.size(); i++) {
			SearchCriteria constraint = constraints.get(i);
			if (constraint.getName().equals(fieldName)) {
				constraints.remove(i);
			}
		}
	}

	/**
	 * Keeps the active programs that LeadUtility recognises as RecallChek leads programs, in the
	 * map's iteration order; the leads summary calls this afresh for each constraint list it
	 * builds.
	 */
	public static List<LeadsProgram> getFreeRCLeadsPrograms(Map<Long, LeadsProgram> activeLeadsProgram) {
		List<LeadsProgram> leadsPrograms = new ArrayList<LeadsProgram>();
		for (Map.Entry<Long, LeadsProgram> leadsProgram : activeLeadsProgram.entrySet()) {
			if (LeadUtility.isRCLeadsProgram(leadsProgram.getValue())) {
				leadsPrograms.add(leadsProgram.getValue());
			}
		}
		return leadsPrograms;
	}

	/**
	 * Returns five programs known only by fixed ids; each is a new LeadsProgram with just its id
	 * set, which is enough for the IN comparison in the constraint builders.
	 */
	protected List<LeadsProgram> getFreeWarrantyLeadsPrograms() {
		List<LeadsProgram> leadsPrograms = new ArrayList<LeadsProgram>();
		leadsPrograms.add(getLeadsProgram(6905967L));
		leadsPrograms.add(getLeadsProgram(6905972L));
		leadsPrograms.add(getLeadsProgram(6906001L));
		leadsPrograms.add(getLeadsProgram(6906013L));
		leadsPrograms.add(getLeadsProgram(6906011L));
		return leadsPrograms;
	}
	
	protected LeadsProgram getLeadsProgram(long leadsProgramId) {
		LeadsProgram leadsProgram = new LeadsProgram();
		leadsProgram.setId(leadsProgramId);
		return leadsProgram;
	}
	
	/**
	 * Builds a count query for valid products of the queried class whose property is in one of the
	 * given leads programs and has a phone number, and whose valid lead product has no disposition
	 * or one outside LeadUtility's invalid set. The submitted-date range is added only when both
	 * bounds are given. The last entry is the id count, so callers read the count as element 0.
	 */
	public static List<SearchCriteria> getFreeALPProductConstraints(String beginDate, String endDate, List<LeadsProgram> freeLeadsPrograms) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria(PROPERTY, PROPERTY, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PROPERTY + ".products", PRODUCT, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PROPERTY + ".phoneNumber", new Lead().getServiceId(), SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria(PRODUCT + ".serviceId", new Lead().getServiceId(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PRODUCT + ".valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PROPERTY + ".newLeadsProgram", freeLeadsPrograms, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria(PRODUCT + ".disposition", 
											new SearchCriteria(PRODUCT + ".disposition", "disposition", SearchCriteria.searchTypes.NULL),
											new SearchCriteria(PRODUCT + ".disposition", LeadUtility.getInvalidDispositions(), SearchCriteria.searchTypes.NOT_IN), SearchCriteria.searchTypes.OR));
		if (beginDate != null && endDate != null) {
			constraints.add(new SearchCriteria("dateSubmitted", 
					FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
		}
		constraints.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.COUNT));
		return constraints;
	}

	/**
	 * Inserts the release status filter two places from the end: with dates that is just before
	 * the date range, without dates just before the disposition OR. Either way it comes ahead of
	 * the final count.
	 */
	public static List<SearchCriteria> getFreeALPRecallCheksByReleaseStatusConstraints(String beginDate, String endDate, List<LeadsProgram> freeLeadsPrograms, RecallChek.ReleaseStatus releaseStatus) {
		List<SearchCriteria> constraints = getFreeALPProductConstraints(beginDate, endDate, freeLeadsPrograms);
		constraints.add(constraints.size() - 2, new SearchCriteria("releaseStatus", releaseStatus, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}
	
	/**
	 * Counts lead products delivered to a recipient campaign: it follows the product's campaign
	 * assignments, requires a sent lead, and excludes the invalid dispositions plus opt-out and
	 * duplicate ones. A campaignId of 0 adds no campaign filter, counting across all campaigns.
	 */
	public static List<SearchCriteria> getALPProductsSold3rdParyConstraints(String beginDate, String endDate, List<LeadsProgram> leadsPrograms, long campaignId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<LeadCallEvent.Disposition> invalidDispositions = LeadUtility.getInvalidDispositions();

		// Also exclude the unpaid dispositions
		invalidDispositions.add(LeadCallEvent.Disposition.Email_Opt_Out);
		invalidDispositions.add(LeadCallEvent.Disposition.Duplicate_Number);
		constraints.add(new SearchCriteria(PRODUCT + ".campaignAssignments", "campaignAssignment", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("campaignAssignment.leadRecipientCampaign", "campaign", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PROPERTY, PROPERTY, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PROPERTY + ".products", PRODUCT, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PRODUCT + ".serviceId", new Lead().getServiceId(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PRODUCT + ".valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("campaignAssignment.leadSent", "id", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria(PROPERTY + ".newLeadsProgram", leadsPrograms, SearchCriteria.searchTypes.IN));
		if (campaignId != 0) {
			constraints.add(new SearchCriteria("campaign.id", campaignId, SearchCriteria.searchTypes.EQUALITY));
		}
		constraints.add(new SearchCriteria(PRODUCT + ".disposition",
				new SearchCriteria(PRODUCT + ".disposition", "disposition", SearchCriteria.searchTypes.NULL),
				new SearchCriteria(PRODUCT + ".disposition", invalidDispositions, SearchCriteria.searchTypes.NOT_IN), SearchCriteria.searchTypes.OR));
		if (beginDate != null && endDate != null) {
			constraints.add(new SearchCriteria("dateSubmitted", 
					FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
		}
		constraints.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.COUNT));
		return constraints;
	}

	/**
	 * Same program, disposition and date filters as the third-party count, but with no campaign or
	 * sent-lead requirement, no top-level valid check, and an alias on the product's assignee.
	 */
	public List<SearchCriteria> getALPProductsInternallyAssignedConstraints(String beginDate, String endDate, List<LeadsProgram> leadsPrograms) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<LeadCallEvent.Disposition> invalidDispositions = LeadUtility.getInvalidDispositions();

		// Also exclude the unpaid dispositions
		invalidDispositions.add(LeadCallEvent.Disposition.Email_Opt_Out);
		invalidDispositions.add(LeadCallEvent.Disposition.Duplicate_Number);
		constraints.add(new SearchCriteria(PROPERTY, PROPERTY, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PROPERTY + ".products", PRODUCT, SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PRODUCT + ".serviceId", new Lead().getServiceId(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PRODUCT + ".valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria(PRODUCT + ".assignedTo", "assignedTo", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria(PROPERTY + ".newLeadsProgram", leadsPrograms, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria(PRODUCT + ".disposition",
				new SearchCriteria(PRODUCT + ".disposition", "disposition", SearchCriteria.searchTypes.NULL),
				new SearchCriteria(PRODUCT + ".disposition", invalidDispositions, SearchCriteria.searchTypes.NOT_IN), SearchCriteria.searchTypes.OR));
		if (beginDate != null && endDate != null) {
			constraints.add(new SearchCriteria("dateSubmitted", 
					FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
		}
		constraints.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.COUNT));
		return constraints;
	}

	/**
	 * Fills the leads summary: overall product counts, free and paid splits for program
	 * RecallCheks and warranties, then per-program and per-campaign counts. All counts use the
	 * date range from getDateStrings.
	 */
	protected void leadsSummarySearch(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> formValues) {

		Map<Long, LeadsProgram> leadsPrograms = DatabaseRoutines.getActiveLeadsPrograms(pi);
		List<LeadRecipientCampaign> leadRecipientCampaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, null, "campaignName", false);

		// Get what to look through
		String[] dateStrings = getDateStrings(formValues);

		// Find the results of the search
		Long[] results = new Long[11];

		long totalRecallCheks = DatabaseRoutines.getPropertiesCount(pi, dateStrings[0], dateStrings[1], RecallChek.class);
		long totalWarranties = DatabaseRoutines.getPropertiesCount(pi, dateStrings[0], dateStrings[1], LimitedWarranty.class);
		long totalLeads = DatabaseRoutines.getPropertiesCount(pi, dateStrings[0], dateStrings[1], Lead.class);

		long pendingDataRCs = DatabaseRoutines.getPropertiesCountByReleaseStatus(pi, dateStrings[0], dateStrings[1], RecallChek.ReleaseStatus.PENDING_DATA);

		// Free RecallCheks are those whose property is in an RC leads program; the pending-data
		// subset is counted on its own so the uncharged pending ones can be added below.
		long alpRecallCheksFree = ((Integer) pi.searchClassByCriteria(RecallChek.class, getFreeALPProductConstraints(dateStrings[0], dateStrings[1], getFreeRCLeadsPrograms(leadsPrograms))).get(0)).intValue();
		long alpPendingDataRecallCheksFree = ((Integer) pi.searchClassByCriteria(RecallChek.class, getFreeALPRecallCheksByReleaseStatusConstraints(dateStrings[0], dateStrings[1], getFreeRCLeadsPrograms(leadsPrograms), RecallChek.ReleaseStatus.PENDING_DATA)).get(0)).intValue();

		// Add the uncharged Pending Data RCs to the free count
		alpRecallCheksFree += (pendingDataRCs - alpPendingDataRecallCheksFree);
		log.info("Pending Data RCs: " + pendingDataRCs + "\tALP Pending Data RCs: " + alpPendingDataRecallCheksFree + "\tUncharged Pending Data RCs: " + (pendingDataRCs - alpPendingDataRecallCheksFree));

		// Paid is what remains after the adjusted free count. Example: 100 RecallCheks, 20 free
		// from programs, 10 pending data of which 4 are in programs: free becomes 20 + (10 - 4) =
		// 26 and paid 74.
		long recallCheksPaid = totalRecallCheks - alpRecallCheksFree;
		// Both RecallChek follow-ups count Lead products of properties in the RC programs rather
		// than RecallChek rows.
		long alpRecallCheksSold3rdParty = ((Integer) pi.searchClassByCriteria(Lead.class, getALPProductsSold3rdParyConstraints(dateStrings[0], dateStrings[1], getFreeRCLeadsPrograms(leadsPrograms), 0)).get(0)).intValue();
		long alpRecallCheksInternallyAssigned = ((Integer) pi.searchClassByCriteria(Lead.class, getALPProductsInternallyAssignedConstraints(dateStrings[0], dateStrings[1], getFreeRCLeadsPrograms(leadsPrograms))).get(0)).intValue();

		long alpWarrantiesFree = ((Integer) pi.searchClassByCriteria(LimitedWarranty.class, getFreeALPProductConstraints(dateStrings[0], dateStrings[1], getFreeWarrantyLeadsPrograms())).get(0)).intValue();

		// Warranties use the five fixed programs, with no pending-data adjustment.
		long alpWarrantiesPaid = totalWarranties - alpWarrantiesFree;
		long alpWarrantiesSold3rdParty = ((Integer) pi.searchClassByCriteria(LimitedWarranty.class, getALPProductsSold3rdParyConstraints(dateStrings[0], dateStrings[1], getFreeWarrantyLeadsPrograms(), 0)).get(0)).intValue();
		long alpWarrantiesInternallyAssigned = ((Integer) pi.searchClassByCriteria(LimitedWarranty.class, getALPProductsInternallyAssignedConstraints(dateStrings[0], dateStrings[1], getFreeWarrantyLeadsPrograms())).get(0)).intValue();

		// Positions the summary reads: 0 to 2 are the totals, 3 to 6 RecallChek free, paid, third
		// party and internal, and 7 to 10 the same four for warranties.
		results[0] = totalRecallCheks;
		results[1] = totalWarranties;
		results[2] = totalLeads;
		results[3] = alpRecallCheksFree;
		results[4] = recallCheksPaid;
		results[5] = alpRecallCheksSold3rdParty;
		results[6] = alpRecallCheksInternallyAssigned;
		results[7] = alpWarrantiesFree;
		results[8] = alpWarrantiesPaid;
		results[9] = alpWarrantiesSold3rdParty;
		results[10] = alpWarrantiesInternallyAssigned;

		// LinkedHashMaps keep program and campaign order so the counts line up with the name lists
		// set below; two programs or campaigns with the same name share one map entry while the
		// name list repeats the name.
		Map<String, Long> leadsRecallCheksByProgram = new LinkedHashMap<String, Long>();
		Map<String, Long> leadsWarrantiesByProgram = new LinkedHashMap<String, Long>();
		Map<String, Long> leadsLeadsByProgram = new LinkedHashMap<String, Long>();

		Map<String, Long> leadsRecallCheksByRecipient = new LinkedHashMap<String, Long>();
		Map<String, Long> leadsWarrantiesByRecipient = new LinkedHashMap<String, Long>();
		Map<String, Long> leadsLeadsByRecipient = new LinkedHashMap<String, Long>();

		for (Map.Entry<Long, LeadsProgram> entry : leadsPrograms.entrySet()) {
			LeadsProgram leadsProgram = entry.getValue();
			long leadsProgramId = leadsProgram.getId();

			long recallcheks = DatabaseRoutines.getLeadsPropertiesCount(pi, leadsProgramId, dateStrings[0], dateStrings[1], RecallChek.class);
			long warranties = DatabaseRoutines.getLeadsPropertiesCount(pi, leadsProgramId, dateStrings[0], dateStrings[1], LimitedWarranty.class);
			long leads = DatabaseRoutines.getLeadsPropertiesCount(pi, leadsProgramId, dateStrings[0], dateStrings[1], Lead.class);

			leadsRecallCheksByProgram.put(leadsProgram.getProgramName(), recallcheks);
			leadsWarrantiesByProgram.put(leadsProgram.getProgramName(), warranties);
			leadsLeadsByProgram.put(leadsProgram.getProgramName(), leads);
		}

		// Per campaign, RecallChek and warranty counts reuse the third-party builder with that
		// campaign's id, while lead counts come from DatabaseRoutines.
		for (LeadRecipientCampaign campaign : leadRecipientCampaigns) {
			long campaignId = campaign.getId();
			long recallcheks = ((Integer) pi.searchClassByCriteria(Lead.class, getALPProductsSold3rdParyConstraints(dateStrings[0], dateStrings[1], getFreeRCLeadsPrograms(leadsPrograms), campaignId)).get(0)).intValue();
			long warranties = ((Integer) pi.searchClassByCriteria(LimitedWarranty.class, getALPProductsSold3rdParyConstraints(dateStrings[0], dateStrings[1], getFreeWarrantyLeadsPrograms(), campaignId)).get(0)).intValue();
			long leads = DatabaseRoutines.getLeadsPropertiesCountByCampaign(pi, campaignId, dateStrings[0], dateStrings[1], Lead.class);

			leadsRecallCheksByRecipient.put(campaign.getCampaignName(), recallcheks);
			leadsWarrantiesByRecipient.put(campaign.getCampaignName(), warranties);
			leadsLeadsByRecipient.put(campaign.getCampaignName(), leads);
		}

		request.setAttribute(LEADS_PROGRAMS, leadsProgramNames(leadsPrograms));
		request.setAttribute(LEADS_LEADS_UTILIZED, leadsLeadsByProgram);
		request.setAttribute(LEADS_RC_UTILIZED, leadsRecallCheksByProgram);
		request.setAttribute(LEADS_WARRANTIES_UTILIZED, leadsWarrantiesByProgram);
		request.setAttribute(LEAD_CAMPAIGNS, leadCampaignNames(leadRecipientCampaigns));
		request.setAttribute(LEAD_CAMPAIGNS_LEADS_UTILIZED, leadsLeadsByRecipient);
		request.setAttribute(LEAD_CAMPAIGNS_RC_UTILIZED, leadsRecallCheksByRecipient);
		request.setAttribute(LEAD_CAMPAIGNS_WARRANTIES_UTILIZED, leadsWarrantiesByRecipient);
		request.setAttribute(TOTAL_RESULTS, results);
	}

	/**
	 * Dispatches on the checkboxes: grouped wins over leads summary when both are set, and neither
	 * gives the plain list. Returns the page to forward to; only the plain list uses isExport and
	 * the role flags.
	 */
	protected String handleSearch(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> formValues, boolean isExport, String userRole, boolean handlesInspectors, boolean handlesTechnicians) throws IOException , ServletException {
		String destination = null;
		
		if (formValues.get(GROUPED_BY_COMPANY) != null) {
			handleGroupedByCompanySearch(request, pi, formValues);
			destination = GROUP_BY_COMPANY_SEARCH_JSP;
		}
		else if (formValues.get(LEADS_SUMMARY) != null) {
			leadsSummarySearch(request, pi, formValues);
			destination = LEAD_SUMMARY_SEARCH_JSP;
		}
		else {
			// do the normal handling of the search, just display all matching properties
			handleBasicSearch(request, pi, formValues, isExport, userRole, handlesInspectors, handlesTechnicians);
			destination = BASIC_SEARCH_JSP;
		}
		return destination;
	}
	
	/**
	 * Builds filters and sorts for the plain list, rooted at ResidentialProperty with company and
	 * products aliased first. Text fields use LIKE, except state, which ignores case, and the
	 * client and company phones, which must match exactly. A date for which getDateFromField
	 * returns null adds nothing, but a non-numeric id, company id or franchise throws
	 * NumberFormatException.
	 */
	private List<SearchCriteria> getSearchCriteria(Map<String, Object> formValues) {
		String id = (String) formValues.get(ID);
		String propertyType = (String) formValues.get(PROPERTY_TYPE);
		String beginDate = (String) formValues.get(BEGIN_DATE);
		String endDate = (String) formValues.get(END_DATE);
		String inspectionBeginDate = (String) formValues.get(INSPECTION_BEGIN_DATE);
		String inspectionEndDate = (String) formValues.get(INSPECTION_END_DATE);
		String releaseStatus = (String)formValues.get(RELEASED);
		String firstName = (String)formValues.get(FIRST_NAME);
		String lastName = (String)formValues.get(LAST_NAME);
		String address = (String)formValues.get(ADDRESS);
		String city = (String)formValues.get(CITY);
		String state = (String)formValues.get(STATE);
		String zipcode = (String)formValues.get(ZIPCODE);
		String clientPhoneNumber = (String)formValues.get(CLIENT_PHONE_NUMBER);
		String clientEmail = (String)formValues.get(CLIENT_EMAIL);
		String buyersAgentEmail = (String)formValues.get(BUYERS_AGENT_EMAIL);
		String listingAgentEmail = (String)formValues.get(LISTING_AGENT_EMAIL);
		String enteredBy = (String)formValues.get(ENTERED_BY);
		String performedServiceFor = (String)formValues.get(PERFORMED_SERVICE_FOR);
		String nxtSellersRegistered = (String) formValues.get(NXT_SELLERS_REGISTERED);
		String inspectorName = (String) formValues.get(INSPECTOR_NAME);
		String companyName = (String)formValues.get(COMPANY_NAME);
		String companyPhone = (String)formValues.get(COMPANY_PHONE);
		
		long companyId = formValues.get(COMPANY_ID) != null ? Long.parseLong((String) formValues.get(COMPANY_ID)) : 0;
		long franchiseId = formValues.containsKey("franchise") ? Long.parseLong((String) formValues.get("franchise")) : 0;
		
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		
		searchCriteria.add(new SearchCriteria(COMPANY, COMPANY, SearchCriteria.searchTypes.ALIAS));
		searchCriteria.add(new SearchCriteria("products", PRODUCT, SearchCriteria.searchTypes.ALIAS));

		// A lone begin or end date becomes a one-day range ending at end of that day; both give
		// begin through the end of the end date. With a product type chosen the product's
		// submitted date is filtered instead of the property's.
		if (FormatUtility.getDateFromField(beginDate) != null || FormatUtility.getDateFromField(endDate) != null) {
	        String prefix = propertyType != null ? PRODUCT + "." : "";
	        if (FormatUtility.getDateFromField(beginDate) != null && FormatUtility.getDateFromField(endDate) != null) {
	        	searchCriteria.add(new SearchCriteria(prefix + "dateSubmitted", 
	        			FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
	        }
	        else if (FormatUtility.getDateFromField(beginDate) != null) {
	        	searchCriteria.add(new SearchCriteria(prefix + "dateSubmitted", 
	        			FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(beginDate)), SearchCriteria.searchTypes.DATE));
	        } 
	        else if (FormatUtility.getDateFromField(endDate) != null) {
	        	searchCriteria.add(new SearchCriteria(prefix + "dateSubmitted", 
	        			FormatUtility.getDateFromField(endDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
	        }
		}

		if (FormatUtility.getDateFromField(inspectionBeginDate) != null || FormatUtility.getDateFromField(inspectionEndDate) != null) {
			if (FormatUtility.getDateFromField(inspectionBeginDate) != null && FormatUtility.getDateFromField(inspectionEndDate) != null) {
				searchCriteria.add(new SearchCriteria(DATE_INSPECTED, FormatUtility.getDateFromField(inspectionBeginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate)), SearchCriteria.searchTypes.DATE));
	        }
	        else if (FormatUtility.getDateFromField(inspectionBeginDate) != null) {
	        	searchCriteria.add(new SearchCriteria(DATE_INSPECTED, FormatUtility.getDateFromField(inspectionBeginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionBeginDate)), SearchCriteria.searchTypes.DATE));
	        } 
	        else if (FormatUtility.getDateFromField(inspectionEndDate) != null) {
	        	searchCriteria.add(new SearchCriteria(DATE_INSPECTED, FormatUtility.getDateFromField(inspectionEndDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate)), SearchCriteria.searchTypes.DATE));
	        }
		}
        
		if (ServletUtility.isValidString(id)) {
			searchCriteria.add(new SearchCriteria(ID, Long.parseLong(id), SearchCriteria.searchTypes.EQUALITY));
		}
		if (ServletUtility.isValidString(firstName)) {
			searchCriteria.add(new SearchCriteria(FIRST_NAME, firstName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(lastName)) {
			searchCriteria.add(new SearchCriteria(LAST_NAME, lastName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(address)) {
			searchCriteria.add(new SearchCriteria(ADDRESS, address, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(city)) {
			searchCriteria.add(new SearchCriteria(CITY, city, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(state)) {
			searchCriteria.add(new SearchCriteria(STATE, state, SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		}
		if (ServletUtility.isValidString(zipcode)) {
			searchCriteria.add(new SearchCriteria(ZIPCODE, zipcode, SearchCriteria.searchTypes.LIKE));
		}
		// The client phone matches either the main or the alternate number.
		if (ServletUtility.isValidString(clientPhoneNumber)) {
			searchCriteria.add(new SearchCriteria("or", new SearchCriteria("phoneNumber", clientPhoneNumber, SearchCriteria.searchTypes.EQUALITY), 
					new SearchCriteria("alternatePhoneNumber", clientPhoneNumber, SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));
		}
		if (ServletUtility.isValidString(clientEmail)) {
			searchCriteria.add(new SearchCriteria(CLIENT_EMAIL, clientEmail, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(buyersAgentEmail)) {
			searchCriteria.add(new SearchCriteria(BUYERS_AGENT_EMAIL, buyersAgentEmail, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(listingAgentEmail)) {
			searchCriteria.add(new SearchCriteria(LISTING_AGENT_EMAIL, listingAgentEmail, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(enteredBy)) {
			searchCriteria.add(new SearchCriteria(ENTERED_BY, enteredBy, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(inspectorName)) {
			searchCriteria.add(new SearchCriteria(INSPECTOR_NAME, inspectorName, SearchCriteria.searchTypes.LIKE));
		}
		if (companyId != 0) {
			searchCriteria.add(new SearchCriteria(COMPANY + ".id", companyId, SearchCriteria.searchTypes.EQUALITY));
		}
		if (ServletUtility.isValidString(companyName)) {
			searchCriteria.add(new SearchCriteria(COMPANY + ".companyName", companyName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(companyPhone)) {
			searchCriteria.add(new SearchCriteria(COMPANY + ".phoneNumber", companyPhone, SearchCriteria.searchTypes.EQUALITY));
		}
		// Only the franchise key is read here; the franchisor key that getCompanySearchCriteria
		// reads has no effect on this list.
		if (franchiseId != 0) {
			searchCriteria.add(new SearchCriteria(COMPANY + "." + FRANCHISE, FRANCHISE, SearchCriteria.searchTypes.ALIAS));
			searchCriteria.add(new SearchCriteria(FRANCHISE + ".id", franchiseId, SearchCriteria.searchTypes.EQUALITY));
		}
		// Boolean.valueOf gives true only for true, ignoring case, so the Seller option yields
		// forBuyer false.
		if (ValidationUtility.isValidString(performedServiceFor)) {
			searchCriteria.add(new SearchCriteria("forBuyer", Boolean.valueOf(performedServiceFor), SearchCriteria.searchTypes.EQUALITY));
		}
		// Sorts are added in slot order, so slot 0 is the primary ordering; a slot with no field
		// adds nothing, and a label matching no branch adds nothing either.
		for (int i = 0; i < SearchProperties.MAX_SORTS; i++) {
			if (formValues.get(GROUPED_BY_COMPANY) == null && formValues.get(LEADS_SUMMARY) == null && formValues.get(SORT + i) != null) {
			    String sortField = (String) formValues.get(SORT + i);
			    String sortOrder = (String) formValues.get(SORT_ORDER + i);
			    
			    sortOrder = ASC.equals(sortOrder) ? "ASC" : "DESC";
			    // "Company Name" orders by the aliased company's name.
			    if (sortField.equals(SORT_DATE)) {
			        if (propertyType == null) {
			            searchCriteria.add(new SearchCriteria(DATE_SUBMITTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			        }
			        else {
			            searchCriteria.add(new SearchCriteria(PRODUCT + "." + DATE_SUBMITTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			        }
			    }
			    else if (sortField.equals(SORT_DATE_INSPECTED)) {
			        searchCriteria.add(new SearchCriteria(DATE_INSPECTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_LAST_NAME)) {
			        searchCriteria.add(new SearchCriteria(LAST_NAME, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_CITY)) {
			        searchCriteria.add(new SearchCriteria(CITY, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_STATE)) {
			        searchCriteria.add(new SearchCriteria(STATE, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_ZIPCODE)) {
			        searchCriteria.add(new SearchCriteria(ZIPCODE, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_INSPECTOR)) {
			        searchCriteria.add(new SearchCriteria(INSPECTOR_NAME, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_COMPANY)) {
			        searchCriteria.add(new SearchCriteria(COMPANY + ".companyName", sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			}
		}
		// Release status applies only to recallchek: DATA SUBMITTED means any status but
		// PENDING_DATA, and any other non-empty value must be an enum constant name or valueOf
		// throws IllegalArgumentException.
		if ("recallchek".equals(propertyType)) {
			if (ValidationUtility.isValidString(releaseStatus)) {
				if (RELEASE_STATUS_DATA_SUBMITTED.equals(releaseStatus)) {
					searchCriteria.add(new SearchCriteria(PRODUCT + ".releaseStatus", RecallChek.ReleaseStatus.PENDING_DATA, SearchCriteria.searchTypes.INEQUALITY));
				}
				else {
					RecallChek.ReleaseStatus releaseStatusEnum = RecallChek.ReleaseStatus.valueOf(releaseStatus);
					searchCriteria.add(new SearchCriteria(PRODUCT + ".releaseStatus", releaseStatusEnum, SearchCriteria.searchTypes.EQUALITY));
				}
			}
		}
		else if ("nxtStructuralWarranty".equals(propertyType)) {
			// Yes gives true and any other non-empty value false.
			if (nxtSellersRegistered != null && !"".equals(nxtSellersRegistered)) {
				searchCriteria.add(new SearchCriteria(PRODUCT + "." + NXT_SELLERS_REGISTERED, "Yes".equals(nxtSellersRegistered), SearchCriteria.searchTypes.EQUALITY));
			}
		}
		return searchCriteria;
	}
	
	/**
	 * Same property filters as getSearchCriteria, but rooted at a product, so property fields
	 * carry the property prefix while dateSubmitted is the product's own. Company fields, listing
	 * agent email and performed-service-for are not read; company filtering goes through
	 * getCompanyGroupBySearchCriteria instead.
	 */
	private List<SearchCriteria> getGroupByCompanySearchCriteria(Map<String, Object> formValues) {
		String id = (String) formValues.get(ID);
		String propertyType = (String) formValues.get(PROPERTY_TYPE);
		String beginDate = (String) formValues.get(BEGIN_DATE);
		String endDate = (String) formValues.get(END_DATE);
		String inspectionBeginDate = (String) formValues.get(INSPECTION_BEGIN_DATE);
		String inspectionEndDate = (String) formValues.get(INSPECTION_END_DATE);
		String releaseStatus = (String)formValues.get(RELEASED);
		String firstName = (String)formValues.get(FIRST_NAME);
		String lastName = (String)formValues.get(LAST_NAME);
		String address = (String)formValues.get(ADDRESS);
		String city = (String)formValues.get(CITY);
		String state = (String)formValues.get(STATE);
		String zipcode = (String)formValues.get(ZIPCODE);
		String clientPhoneNumber = (String)formValues.get(CLIENT_PHONE_NUMBER);
		String clientEmail = (String)formValues.get(CLIENT_EMAIL);
		String buyersAgentEmail = (String)formValues.get(BUYERS_AGENT_EMAIL);
		String enteredBy = (String)formValues.get(ENTERED_BY);
		String nxtSellersRegistered = (String) formValues.get(NXT_SELLERS_REGISTERED);
		String inspectorName = (String) formValues.get(INSPECTOR_NAME);
		
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		
		if (FormatUtility.getDateFromField(beginDate) != null || FormatUtility.getDateFromField(endDate) != null) {
	        if (FormatUtility.getDateFromField(beginDate) != null && FormatUtility.getDateFromField(endDate) != null) {
	        	searchCriteria.add(new SearchCriteria(DATE_SUBMITTED, FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
	        }
	        else if (FormatUtility.getDateFromField(beginDate) != null) {
	        	searchCriteria.add(new SearchCriteria(DATE_SUBMITTED, FormatUtility.getDateFromField(beginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(beginDate)), SearchCriteria.searchTypes.DATE));
	        } 
	        else if (FormatUtility.getDateFromField(endDate) != null) {
	        	searchCriteria.add(new SearchCriteria(DATE_SUBMITTED, FormatUtility.getDateFromField(endDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)), SearchCriteria.searchTypes.DATE));
	        }
		}

		if (FormatUtility.getDateFromField(inspectionBeginDate) != null || FormatUtility.getDateFromField(inspectionEndDate) != null) {
			if (FormatUtility.getDateFromField(inspectionBeginDate) != null && FormatUtility.getDateFromField(inspectionEndDate) != null) {
				searchCriteria.add(new SearchCriteria(PROPERTY + "." + DATE_INSPECTED, FormatUtility.getDateFromField(inspectionBeginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate)), SearchCriteria.searchTypes.DATE));
	        }
	        else if (FormatUtility.getDateFromField(inspectionBeginDate) != null) {
	        	searchCriteria.add(new SearchCriteria(PROPERTY + "." + DATE_INSPECTED, FormatUtility.getDateFromField(inspectionBeginDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionBeginDate)), SearchCriteria.searchTypes.DATE));
	        } 
	        else if (FormatUtility.getDateFromField(inspectionEndDate) != null) {
	        	searchCriteria.add(new SearchCriteria(PROPERTY + "." + DATE_INSPECTED, FormatUtility.getDateFromField(inspectionEndDate), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(inspectionEndDate)), SearchCriteria.searchTypes.DATE));
	        }
		}
		
		if (ServletUtility.isValidString(id)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + ID, Long.parseLong(id), SearchCriteria.searchTypes.EQUALITY));
		}
		if (ServletUtility.isValidString(firstName)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + FIRST_NAME, firstName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(lastName)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + LAST_NAME, lastName, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(address)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + ADDRESS, address, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(city)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + CITY, city, SearchCriteria.searchTypes.LIKE));
		}
		// State is matched exactly here, unlike the case-insensitive match in the plain search.
		if (ServletUtility.isValidString(state)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + STATE, state, SearchCriteria.searchTypes.EQUALITY));
		}
		if (ServletUtility.isValidString(zipcode)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + ZIPCODE, zipcode, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(clientPhoneNumber)) {
			searchCriteria.add(new SearchCriteria("or", 
					new SearchCriteria(PROPERTY + "." + "phoneNumber", clientPhoneNumber, SearchCriteria.searchTypes.EQUALITY), 
					new SearchCriteria(PROPERTY + "." + "alternatePhoneNumber", clientPhoneNumber, SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));
		}
		if (ServletUtility.isValidString(clientEmail)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + CLIENT_EMAIL, clientEmail, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(buyersAgentEmail)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + BUYERS_AGENT_EMAIL, buyersAgentEmail, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(enteredBy)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + ENTERED_BY, enteredBy, SearchCriteria.searchTypes.LIKE));
		}
		if (ServletUtility.isValidString(inspectorName)) {
			searchCriteria.add(new SearchCriteria(PROPERTY + "." + INSPECTOR_NAME, inspectorName, SearchCriteria.searchTypes.LIKE));
		}
		for (int i = 0; i < SearchProperties.MAX_SORTS; i++) {
			if (formValues.get(GROUPED_BY_COMPANY) == null && formValues.get(LEADS_SUMMARY) == null && formValues.get(SORT + i) != null) {
			    String sortField = (String) formValues.get(SORT + i);
			    String sortOrder = (String) formValues.get(SORT_ORDER + i);
			    
			    sortOrder = ASC.equals(sortOrder) ? "ASC" : "DESC";
			    if (sortField.equals(SORT_DATE)) {
			        if (propertyType == null) {
			            searchCriteria.add(new SearchCriteria(PROPERTY + "." + DATE_SUBMITTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			        }
			        else {
			            searchCriteria.add(new SearchCriteria(DATE_SUBMITTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			        }
			    }
			    else if (sortField.equals(SORT_DATE_INSPECTED)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + DATE_INSPECTED, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_LAST_NAME)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + LAST_NAME, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_CITY)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + CITY, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_STATE)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + STATE, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_ZIPCODE)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + ZIPCODE, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			    else if (sortField.equals(SORT_INSPECTOR)) {
			        searchCriteria.add(new SearchCriteria(PROPERTY + "." + INSPECTOR_NAME, sortOrder, SearchCriteria.searchTypes.ORDER_BY));
			    }
			}
		}
		// Release status is checked on the product's own field: DATA SUBMITTED becomes
		// not-PENDING_DATA, and other non-empty values go through valueOf.
		if ("recallchek".equals(propertyType)) {
			if (RELEASE_STATUS_DATA_SUBMITTED.equals(releaseStatus)) {
				searchCriteria.add(new SearchCriteria(RELEASED, RecallChek.ReleaseStatus.PENDING_DATA, SearchCriteria.searchTypes.INEQUALITY));
			}
			else if (releaseStatus != null && !"".equals(releaseStatus)) {
				RecallChek.ReleaseStatus releaseStatusEnum = RecallChek.ReleaseStatus.valueOf(releaseStatus);
				searchCriteria.add(new SearchCriteria(RELEASED, releaseStatusEnum, SearchCriteria.searchTypes.EQUALITY));
			}
		}
		return searchCriteria;
	}

	/**
	 * Converts each projected array from handleBasicSearch into a 35-column string row for the
	 * page and the export. Column numbers differ from projection positions, and columns 22 to 32
	 * stay null. Returns an empty list for null or empty input, or when the request names the
	 * grouped or leads summary option.
	 */
	protected List<String[]> getSearchPropertiesRows(List<Object[]> properties, HttpServletRequest request) {
		List<String[]> rows = new ArrayList<String[]>();
		if (properties != null && properties.size() > 0 && request.getParameter(GROUPED_BY_COMPANY) == null && request.getParameter(LEADS_SUMMARY) == null) {
			for (int i = 0; i < properties.size(); i++) {
				Object[] property = properties.get(i);
				String[] row = new String[35];
				row[0] = "" + property[0]; // id
				row[1] = "" + property[7]; // company name
				row[2] = "" + property[8]; // company phone
				row[3] = property[2] + ", " + property[1]; // client
				row[4] = "" + property[3]; // street
				row[5] = FormatUtility.getDateString((Date) property[4]); // date submitted
				row[6] = "" + property[5]; // submitted by
				row[7] = "" + property[6]; // last edited
				row[8] = "" + property[12]; // release status
				row[9] = "" + property[0]; // id
				row[10] = FormatUtility.getDateString((Date) property[9]); // date inspected
				row[11] = (String) property[10]; // inspected by
				row[12] = (String) property[13]; // client email
				row[13] = FormatUtility.getHtmlString((String) property[14]); // client phone number
				// Anything that is not a Disposition, such as the first-name filler for other
				// product types or a null, shows as Pending.
				LeadCallEvent.Disposition disposition = property[15] instanceof LeadCallEvent.Disposition ? (LeadCallEvent.Disposition) property[15] : null;
				row[14] = disposition == null ? "Pending" : disposition.toString();
				row[15] = "" + property[16];
				// Position 17 is cast to String and position 18 to Integer before unboxing, so a
				// null at 18 throws NullPointerException.
				String warrantyFlierName = ResidentialPropertyUtil.getWarrantyFlierName(true, (String)property[17], ((Integer) property[18]).intValue());
				row[16] = warrantyFlierName;
				row[17] = "" + property[19];
				row[18] = (String) property[20];
				row[19] = "" + property[21];
				row[20] = "" + property[22];
				row[21] = FormatUtility.getDateString((Date) property[24]); // date inspected
				row[33] = (String) property[25]; // state
				row[34] = (String) property[26]; // zip code
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Indexes grouped count rows by the company id at element 0; a later row with the same id
	 * replaces the earlier one.
	 */
	private Map<Long, Object[]> getMapFromList(List<Object[]> objectArrays) {
		Map<Long, Object[]> objectArrayMap = new HashMap<Long, Object[]>();

		for (Object[] objectArray : objectArrays) {
			objectArrayMap.put((Long) objectArray[0], objectArray);
		}

		return objectArrayMap;
	}

	/**
	 * Program names in the same iteration order as the per-program count maps.
	 */
	private List<String> leadsProgramNames(Map<Long, LeadsProgram> leadsProgramsMap) {
		List<String> leadsPrograms = new ArrayList<String>();
		for (Map.Entry<Long, LeadsProgram> entry : leadsProgramsMap.entrySet()) {
			leadsPrograms.add(entry.getValue().getProgramName());
		}
		return leadsPrograms;
	}

	/**
	 * Campaign names in list order, matching the per-campaign count maps.
	 */
	private List<String> leadCampaignNames(List<LeadRecipientCampaign> campaigns) {
		List<String> leadsPrograms = new ArrayList<String>();
		for (LeadRecipientCampaign campaign : campaigns) {
			leadsPrograms.add(campaign.getCampaignName());
		}
		return leadsPrograms;
	}

}
