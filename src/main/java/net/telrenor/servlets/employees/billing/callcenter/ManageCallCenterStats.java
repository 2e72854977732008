/*
 * Imports call-center order spreadsheets into per-company billing stats and lets staff search,
 * total and invoice those stats. A POST either validates and imports uploaded .xls files and then
 * searches, or only searches; each successful search stores its form values in the session under
 * SEARCH_CACHE. A later GET reads that cached map to run the same search again, and creates
 * invoices when the invoice parameter is present. Search rows are untyped Object arrays whose
 * positions are fixed by getProjections, and getTotalsSummary and createInvoices read fields by
 * those same indexes, so the three must change together.
 */
package net.telrenor.servlets.employees.billing.callcenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.read.biff.BiffException;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.callcenter.CallCenterOrder;
import net.telrenor.data.billing.callcenter.CallCenterStats;
import net.telrenor.data.company.BillableGroup;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;

public class ManageCallCenterStats extends GenericForm {

	private static final long serialVersionUID = -7985640353178385895L;
	
	private static Logger log = Logger.getLogger(ManageCallCenterStats.class);
	
	/**
	 * Session key under which the last successful search's form values are kept so that doGet can
	 * rerun the search.
	 */
	private static final String SEARCH_CACHE = "manageCallCenterStatsCache";
	
	public static final String FORM_NAME = "ManageCallCenterStats";
	public static final String FORM_ACTION = "/isg/employees/billing/callcenter/ManageCallCenterStats";
	public static final String HEADER = "Manage Call Center Stats";
	
	private static final String JSP = "/isg/employees/billing/callcenter/ManageCallCenterStats.fjsp";
	
	public static final String SUBMIT_SEARCH = "submitSearch";
	public static final String SUBMIT_IMPORT = "submitImport";
	
	public static final String SEARCH_DATE = "searchDate";
	public static final String INVOICE_DATE = "invoiceDate";
	public static final String EXCEL = "excel";
	public static final String INVOICE = "invoice";
	public static final String INVOICE_REVIEWED = "invoiceReviewed";
	
	public static final String OID = "OID";
	public static final String ADDRESS = "ADDRESS";
	public static final String COMPANY_ID = "COMPANY ID";
	public static final String PRICE = "PRICE";
	/**
	 * Headings every uploaded sheet must have in its first row; PRICE is read when present but is
	 * not required.
	 */
	public static final String[] excelHeadings = {OID, ADDRESS, COMPANY_ID};
	
	public static final String RESULTS = "results";
	public static final String TOTALS_SUMMARY = "totalsSummary";
	
	private static final String TOTAL = "Total";
	private static final String MONTHLY_FEE_TOTAL = "Monthly Fee";
	private static final String ORDERS_TOTAL = "Orders";
	private static final String MINIMUM_INSPECTION_FEE_TOTAL = "Minimum Inspection Fee";
	private static final String PHONE_TREE_REMOVAL_FEE_TOTAL = "Phone Tree Removal Fee";
	private static final String OUTBOUND_SERVICE_FEE_TOTAL = "Outbound Service Fee";
	
	/**
	 * Keys of the totals map; getTotalsSummaryInitizlied seeds each one with zero, which
	 * addSummaryValue relies on.
	 */
	public static final String[] TOTAL_SUMMARY_VALUES = {TOTAL, MONTHLY_FEE_TOTAL, ORDERS_TOTAL, MINIMUM_INSPECTION_FEE_TOTAL, 
		PHONE_TREE_REMOVAL_FEE_TOTAL, OUTBOUND_SERVICE_FEE_TOTAL};
	
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		/**
		 * If we are doing a get request, we are coming back to the page, check for variables
		 */
		
		HttpSession session = request.getSession();
		// A null map means no search has succeeded in this session yet, so the page is shown with
		// no results.
		Map<String, Object> values = session.getAttribute(SEARCH_CACHE) != null ? (Map<String, Object>) session.getAttribute(SEARCH_CACHE) : null;
		// A GET never imports, so only the search inputs are marked required.
		boolean importing = false;
		List<Object[]> results = null;
		PersistenceInterface pi = null;
		
		String message = null;
		
		if(values != null) {
			
			try {
				
				pi = new PersistenceInterface("recalls");
				
				// Reruns the cached search with the same criteria as the last successful POST,
				// including any search dates that an import put there.
				results = getSearchResults(pi, values);
				
				if(request.getParameter(INVOICE) != null) {
					// Runs against the rows just fetched, so only stats that match the current
					// search get invoices.
					message = createInvoices(pi, results);
				}
				
			} finally {
				
				if(pi != null) {
					pi.close();
				}
				
			}
			
			
		}
		
		request.setAttribute("message", message);
		request.setAttribute(RESULTS, results);
		if(results != null) {
		request.setAttribute(TOTALS_SUMMARY, getTotalsSummary(results));
		}
		setValuesAttribute(request, values);
		setRequiredAttributes(request, importing, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, importing);
		
		RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
		dispatcher.forward(request, response);
		
	}
	
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<String, String>(); 
		Map<String, Object> values = getValuesMap(request, errors);
		
		// The import path is chosen only by the presence of the import submit button's key; any
		// other submit is treated as a search.
		boolean importing = values.containsKey(SUBMIT_IMPORT) ? true : false;
		List<Object[]> results = null;
		String message = null;
		PersistenceInterface pi = null;
		
		// Base and form-specific errors are merged, and any error stops both the import and the
		// search.
		errors.putAll(validateInput(values, importing));
		
		if(errors.size() == 0) {
			try {
				
				if(importing) {
					pi = new PersistenceInterface("recalls");
					// Can add errors, for example an unknown company id, and then saves nothing.
					message = importStats(pi, errors, values);
					pi.close();
				}
				
				// Checked again because the import may have added errors; the search runs, and the
				// values are cached, only when it did not.
				if(errors.size() == 0) {
					pi = new PersistenceInterface("recalls");
					results = getSearchResults(pi, values);
					// Caching happens only after a search succeeds, so a failed post leaves the
					// previous cached search in place.
					session.setAttribute(SEARCH_CACHE, values);
					
				}
				
			} catch (BiffException e) {
				// Raised by the spreadsheet reader when a file cannot be parsed; the user sees
				// only a generic error.
				errors.put("error", "Unexpected Error");
			} finally {
				if(pi != null) {
					pi.close();
				}
			}
		}
		
		request.setAttribute("error", errors);
		request.setAttribute("message", message);
		request.setAttribute(RESULTS, results);
		if(results != null) {
			request.setAttribute(TOTALS_SUMMARY, getTotalsSummary(results));
		}
		setValuesAttribute(request, values);
		setRequiredAttributes(request, importing, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, importing);

		RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
		dispatcher.forward(request, response);
	}
	
	@SuppressWarnings("unchecked")
	protected List<Object[]> getSearchResults(PersistenceInterface pi, Map<String, Object> values) {
		
		// A missing companyId becomes 0, and 0 means no company filter below.
		long companyId = values.containsKey("companyId") ? Long.parseLong((String) values.get("companyId")) : 0;
		String companyPhone = (String) values.get("companyPhone");
		Date startDate =  FormatUtility.getDateFromField((String) values.get("searchDateBegin"));
		Date endDate = FormatUtility.getDateFromField((String) values.get("searchDateEnd"));
		String invoiceReviewed = (String) values.get("invoiceReviewed");
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		// A one-sided range is widened into a single day: with only a begin date of the 5th, both
		// ends become the 5th, and the end is pushed to the end of that day.
		startDate = startDate != null ? startDate : endDate;
		endDate = endDate != null ? endDate : startDate;
		
		// The company join is an inner alias, while invoice and orders are left joins, so stats
		// with no invoice or no orders still appear.
		constraints.add(new SearchCriteria("company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("invoice", "invoice", searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("orders", "order", searchTypes.ALIAS_LEFT));
		
		if(companyId != 0) {
			constraints.add(new SearchCriteria("company.id", companyId, searchTypes.EQUALITY));
		}
		if(companyPhone != null) {
			constraints.add(new SearchCriteria("company.phoneNumber", companyPhone, searchTypes.EQUALITY));
		}
		
		if(startDate != null && endDate != null) {
			// A stats record matches when either its start or its end date falls within the range,
			// so periods that only partly overlap the range are included.
			constraints.add(new SearchCriteria("OR",
					new SearchCriteria("startDate", startDate, FormatUtility.adjustDateEndOfDay(endDate), searchTypes.DATE),
					new SearchCriteria("endDate", startDate, FormatUtility.adjustDateEndOfDay(endDate), searchTypes.DATE), searchTypes.OR));
		}
		
		if(invoiceReviewed != null) {
			// Only the exact text Yes filters for reviewed invoices; any other non-null value
			// filters for unreviewed ones.
			if("Yes".equals(invoiceReviewed)) {
				constraints.add(new SearchCriteria("invoice.reviewed", true, searchTypes.EQUALITY));
			} else {
				constraints.add(new SearchCriteria("invoice.reviewed", false, searchTypes.EQUALITY));
			}
		}
		
		// Projections must come before the ordering criteria so each row comes back as an Object
		// array in the order getProjections defines.
		constraints.addAll(getProjections());
		constraints.add(new SearchCriteria("startDate", "ASC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("company.companyName", "ASC", searchTypes.ORDER_BY));
		
		return  (List<Object[]>) pi.searchClassByCriteria(CallCenterStats.class, constraints);
	}
	
	/**
	 * Defines the row layout: 0 id, 1 startDate, 2 endDate, 3 monthlyFee, 4 company id, 5 company
	 * name, 6 invoice id, 7 reviewed, 8 invoice state, 9 inspection fee, 10 phone tree removal
	 * fee, 11 outbound fee, 12 minimum inspections, 13 sum of order cost, 14 count of orders.
	 */
	protected List<SearchCriteria> getProjections() {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("startDate", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("endDate", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("monthlyFee", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.companyName", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("invoice.id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("invoice.reviewed", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("invoice.invoiceState", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("inspectionFee", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneTreeRemovalFee", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("monthlyOutboundServiceFee", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("minimumInspections", "id", searchTypes.PROJECTION));
		// The sum and count aggregate over the left-joined orders, which is why every plain
		// projection is also listed as a group below.
		constraints.add(new SearchCriteria("order.cost", "id", searchTypes.SUM));
		constraints.add(new SearchCriteria("order.id", "id", searchTypes.COUNT));
		
		// Each projected column is grouped so there is one row per stats record, with its orders
		// summed and counted.
		constraints.add(new SearchCriteria("id", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("startDate", "id", searchTypes.GROUP)); 
		constraints.add(new SearchCriteria("endDate", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("monthlyFee", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("inspectionFee", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("phoneTreeRemovalFee", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("monthlyOutboundServiceFee", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("minimumInspections", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.id", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("company.companyName", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("invoice.id", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("invoice.reviewed", "id", searchTypes.GROUP));
		constraints.add(new SearchCriteria("invoice.invoiceState", "id", searchTypes.GROUP));
		
		return constraints;
		
	}
	
	/**
	 * Adds each row's fees into running sums keyed by the TOTAL_SUMMARY_VALUES labels; the per-row
	 * minimum inspection fee and grand total come from CallCenterStats' static helpers.
	 */
	protected Map<String, Float> getTotalsSummary(List<Object[]> results) {
		
		Map<String, Float> totalsSummary = getTotalsSummaryInitizlied();
		
		for(Object[] result : results) {
			float monthlyFee = (Float) result[3];
			float inspectionFee = (Float) result[9];
			float phoneTreeRemovalFee = (Float) result[10];
			float monthlyOutboundServiceFee =  (Float) result[11];
			int minimumInspections = (Integer) result[12];
			// The order sum is null for stats with no orders because of the left join, so it is
			// counted as zero.
			float ordersTotal = result[13] != null ? (Float) result[13] : 0;
			int numberOfOrders = (Integer) result[14];
			float minimumInspectionFee = CallCenterStats.getMissingInspectionsFee(inspectionFee, minimumInspections, numberOfOrders);
			float total = CallCenterStats.getTotal(monthlyFee, ordersTotal, inspectionFee, minimumInspections, numberOfOrders, phoneTreeRemovalFee, monthlyOutboundServiceFee);
			
			addSummaryValue(totalsSummary, TOTAL, total);
			addSummaryValue(totalsSummary, MONTHLY_FEE_TOTAL, monthlyFee);
			addSummaryValue(totalsSummary, ORDERS_TOTAL, ordersTotal);
			addSummaryValue(totalsSummary, MINIMUM_INSPECTION_FEE_TOTAL, minimumInspectionFee);
			addSummaryValue(totalsSummary, PHONE_TREE_REMOVAL_FEE_TOTAL, phoneTreeRemovalFee);
			addSummaryValue(totalsSummary, OUTBOUND_SERVICE_FEE_TOTAL, monthlyOutboundServiceFee);
			
		}
		
		return totalsSummary;
		
	}
	
	/**
	 * The key must already be in the map; a missing key returns null, and unboxing null for the
	 * addition would throw.
	 */
	private void addSummaryValue(Map<String, Float> totalsSummary, String key, float value) {
		totalsSummary.put(key, totalsSummary.get(key) + value);
	}

	private Map<String, Float> getTotalsSummaryInitizlied() {
		Map<String, Float> totalsSummary = new HashMap<String, Float>();
		for(String summaryValue : TOTAL_SUMMARY_VALUES) {
			totalsSummary.put(summaryValue, 0f);
		}
		return totalsSummary;
	}
	
	/**
	 * Reads every uploaded file into one list of rows, groups the rows by company, builds one
	 * unsaved stats record per company, and saves them only when no error was recorded.
	 */
	@SuppressWarnings("unchecked")
	protected String importStats(PersistenceInterface pi, Map<String, String> errors, Map<String, Object> values) throws BiffException, IOException {
		
		Date startDate = FormatUtility.getDateFromField((String) values.get("invoiceDateBegin"));
		Date endDate = FormatUtility.getDateFromField((String) values.get("invoiceDateEnd")); 
		List<byte[]> excels = getExcelFiles(values);
		GenericExcelReader reader = new GenericExcelReader();
		List<CallCenterStats> callCenterStats = null;
		String message = null;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<Long, List<CallCenterOrder>> ordersByCompanyId = null;
		
		// Rows from all files are pooled before grouping, so one company's orders spread over
		// several files end up in a single stats record.
		for(byte[] excel : excels) {
			rows.addAll(reader.getRowMaps(excel));
		}
		
		ordersByCompanyId = getOrdersByCompanyId(rows);
		callCenterStats = getCallCenterStats(pi, errors, ordersByCompanyId, startDate, endDate);
		
		if(errors.size() == 0 ) {
			for(CallCenterStats stat : callCenterStats) {
				pi.save(stat);
				// Flushing after each save ensures the record has an id for the log line that
				// follows.
				pi.flush();
				log.info("Saving Call Center Stat " + stat.getId() + " for " + stat.getCompany().getCompanyName());
			}
			
			message = "Imported Orders for " + callCenterStats.size() + " companies<br/>" + rows.size() + " total orders from " + excels.size() + " files";
			log.info(message);
			// Copies the import period into the search fields so that the search run right after
			// the import, and the cached search, show the stats just created.
			values.put("searchDateBegin", FormatUtility.getDateString(startDate));
			values.put("searchDateEnd", FormatUtility.getDateString(endDate));
			
		} else {
			log.info("Errors Occurred: " + errors.size() + ": Not importing call center stats");
		}
		
		return message;
		
	}
	
	@SuppressWarnings("unchecked")
	protected List<byte[]> getExcelFiles(Map<String, Object> values) {
		
		List<byte[]> excels = new ArrayList<byte[]>();
		
		if(values.containsKey("excelfileBytes")) {
		
			if(values.get("excelfileBytes") instanceof byte[]) {
				excels.add((byte[]) values.get("excelfileBytes"));
			} else {
				excels.addAll((List<byte[]>) values.get("excelfileBytes"));
			}
		}
		
		return excels;
		
	}
	
	/**
	 * Each stats record takes its fees, minimums and included-inspection count from the company's
	 * billing settings at import time, so later changes to those settings do not alter records
	 * already imported.
	 */
	protected List<CallCenterStats> getCallCenterStats(PersistenceInterface pi, Map<String, String> errors,
			Map<Long, List<CallCenterOrder>> ordersByCompanyId, Date startDate, Date endDate) {
		
		List<CallCenterStats> callCenterStats = new ArrayList<CallCenterStats>();
		
		for(Map.Entry<Long, List<CallCenterOrder>> entry : ordersByCompanyId.entrySet()) {
			
			BillableGroup company = DatabaseRoutines.getObjectById(pi, entry.getKey(), BillableGroup.class);
			
			if(company == null) {
				errors.put("excel", "Invalid Company Id " + entry.getKey());
				// Stops at the first unknown company id; importStats sees the error and saves none
				// of the records built so far.
				break;
			}
			
			int inspectionsIncluded = company.getBillingSettings().getCallCenterInspectionsIncluded();
			CallCenterStats stats = new CallCenterStats();
			
			stats.setCompany(company);
			stats.setEndDate(endDate);
			stats.setStartDate(startDate);
			stats.setOrders(entry.getValue());
			stats.setMonthlyFee(company.getBillingSettings().getCallCenterMonthly());
			stats.setInspectionFee(company.getBillingSettings().getCallCenterPerInspection());
			stats.setMinimumInspections(company.getBillingSettings().getCallCenterMinimumInspections());
			stats.setPhoneTreeRemovalFee(company.getBillingSettings().getCallCenterPhoneTreeRemoval());
			stats.setMonthlyOutboundServiceFee(company.getBillingSettings().getCallCenterMonthlyOutboundServiceFee());
			stats.setInspectionsIncluded(inspectionsIncluded);
			
			for(CallCenterOrder order : entry.getValue()) {
				
				// A cost of -1 marks a row with no valid price, and it is charged the company's
				// per-inspection fee.
				float cost = order.getCost() == -1 ? company.getBillingSettings().getCallCenterPerInspection() : order.getCost();
				
				// Included inspections make the first chargeable orders free. Example: with two
				// included, costs of -1, 5, 0 and 7 and a per-inspection fee of 4, they become 0,
				// 0, 0 and 7; the zero-cost order does not use up an included inspection.
				if(cost > 0 && inspectionsIncluded > 0) {
					cost = 0;
					inspectionsIncluded--;
				}
				
				// Links each order back to its stats record so they are saved together with the
				// relationship set.
				order.setCallCenterStats(stats);
				order.setCost(cost);
			}
			
			callCenterStats.add(stats);
		}
		
		return callCenterStats;
		
	}
	
	/**
	 * Groups rows by their COMPANY ID column and keeps each company's orders in row order; parsing
	 * relies on validateExcel having rejected ids that are not longs.
	 */
	protected Map<Long, List<CallCenterOrder>> getOrdersByCompanyId(List<Map<String, String>> rows) {

		Map<Long, List<CallCenterOrder>> ordersByCompanyId = new HashMap<Long, List<CallCenterOrder>>();
		
		for(Map<String, String> row : rows) {
			
			long companyId = Long.parseLong(row.get(COMPANY_ID));
			CallCenterOrder order = getCallCenterOrder(row);
			
			if(!ordersByCompanyId.containsKey(companyId)) {
				ordersByCompanyId.put(companyId, new ArrayList<CallCenterOrder>());
			}
			
			ordersByCompanyId.get(companyId).add(order);
		}
		
		return ordersByCompanyId;
	}

	protected CallCenterOrder getCallCenterOrder(Map<String, String> row) {
		
		CallCenterOrder order = new CallCenterOrder();
		
		String oid = row.get(OID);
		String address = row.get(ADDRESS);
		// A missing or invalid price becomes -1, which getCallCenterStats replaces with the
		// company's per-inspection fee.
		float cost = row.get(PRICE) != null && ValidationUtility.isValidCurrency(row.get(PRICE)) ? Float.parseFloat(row.get(PRICE)) : -1;
		
		order.setOid(oid);
		order.setAddress(address);
		order.setCost(cost);
		
		return order;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values,Object inputConditions) {
		
		Map<String, String> errors = super.validateInput(values, inputConditions);
		// For this form the input conditions are the importing flag passed by doGet and doPost.
		boolean importing = (Boolean) inputConditions;
		
		if(importing) {
			String invoiceDateBegin = INVOICE_DATE + "Begin";
			String invoiceDateEnd = INVOICE_DATE + "End";
			
			// The import period is required only when importing; a missing or unparseable begin or
			// end date sets one error under the invoice date field.
			if(FormatUtility.getDateFromField((String) values.get(invoiceDateBegin)) == null
				|| FormatUtility.getDateFromField((String) values.get(invoiceDateEnd)) == null ) {
				errors.put(INVOICE_DATE, "*");
			}
		}
		
		// Files are checked only when base validation has not already flagged the file input, so
		// its message is not overwritten.
		if(!errors.containsKey(EXCEL) && values.containsKey("excelfileBytes")) {
					
			byte[] excel = values.get("excelfileBytes") instanceof byte[] ? (byte[]) values.get("excelfileBytes") : null;
			
			if(excel != null) {
				validateExcel(errors, excel);
			} else {
				for(byte[] file : (List<byte[]>) values.get("excelfileBytes")) {
					validateExcel(errors, file);
				}
			}
		}
		
		return errors;
	}

	/**
	 * Checks that the file opens, has at least one row, has the required headings, and that each
	 * row has an OID and ADDRESS and a numeric COMPANY ID; messages for all bad cells are joined
	 * into one error.
	 */
	protected void validateExcel(Map<String, String> errors, byte[] excel) {
		
		GenericExcelReader reader = new GenericExcelReader();
		String invalidString = "";

		try {

			List<Map<String, String>> rows = reader.getRowMaps(excel);
			
			if(rows.isEmpty()) {
				// A file with no rows gets the same message as one that fails to parse.
				errors.put(EXCEL, "*Error opening file");
				return;
			}
			
			// Headings are checked only on the first row's keys; if any are missing the rows are
			// not checked.
			if(!validExcelHeadings(errors, rows.get(0))) {
				return;
			}
			
			for (int i = 0; i < rows.size(); i++) {
	
				Map<String, String> row = rows.get(i);
				String oid = row.get(OID);
				String address = row.get(ADDRESS);
				String companyId = row.get(COMPANY_ID);
				// Reported row numbers start at 1 for the first data row.
				int rowCount = i + 1;
	
				invalidString += validCell(oid, OID, rowCount);
				invalidString += validCell(address, ADDRESS, rowCount);
				invalidString += validCell(companyId, COMPANY_ID, rowCount);
	
			}
		} catch (IOException e) {
			errors.put(EXCEL, "*IO Exception opening file");
		} catch (BiffException e) {
			errors.put(EXCEL, "*Error opening file");
		} 
		
		// Cell errors are stored last, so they replace any earlier EXCEL message for this file;
		// with several files the last file that has an error decides the message shown.
		if(invalidString.length() > 0) {
			errors.put(EXCEL, invalidString);
		}
	}

	/**
	 * Returns an HTML message line for a bad cell or an empty string; COMPANY ID must be a valid
	 * long and the other columns valid strings.
	 */
	protected String validCell(String value, String parameter, int row) {
		
		String invalidString = "";
		
		if(COMPANY_ID.equals(parameter)) {
			if(!ValidationUtility.isValidLong(value)) {
				invalidString += "Invalid " + parameter + " in row " + row + "<br/>";
			}
		} else {
			if(!ValidationUtility.isValidString(value)) {
				invalidString += "Invalid " + parameter + " in row " + row + "<br/>";
			}
		}
		
		return invalidString;
		
	}

	/**
	 * Adds a Missing line for each required heading not found and stores them under EXCEL only
	 * when at least one is missing.
	 */
	protected boolean validExcelHeadings(Map<String, String> errors, Map<String, String> row) {
		
		boolean validHeadings = true;
		String invalidHeadings = "";
		
		for(String heading : excelHeadings) {
			if(!row.containsKey(heading)) {
				invalidHeadings += "Missing " + heading + "<br/>";
				validHeadings = false;
			}
		}
		
		if(!validHeadings) {
			errors.put(EXCEL, invalidHeadings);
		}
		
		return validHeadings;
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		List<Element> elements = new ArrayList<Element>();
		
		// Search and import inputs are always both added; the importing flag only decides whether
		// the file input is required.
		boolean importing = (Boolean) inputConditions;
		
		Select invoiceStatus = new Select(INVOICE_REVIEWED, "Invoice Reviewed", false);
		File excelFile = new File(EXCEL, "Excel File:", importing, Validation.EXCEL_FILE, "*", "*Only .xls");
		// The multiple attribute lets several files come in one upload, which is why the file
		// bytes may arrive as a list.
		excelFile.getAttributes().put("multiple", "multiple");
		
		invoiceStatus.getPossibleValues().put("", "");
		invoiceStatus.getPossibleValues().put("Yes", "Yes");
		invoiceStatus.getPossibleValues().put("No", "No");

		elements.add(new Text("companyId", "Company ID:", false, Validation.INTEGER));
		elements.add(new Text("companyPhone", "Company Phone:", false, Validation.PHONE_AS_KEY));
		elements.add(new DateRangePicker(SEARCH_DATE, "Invoice Date:", false, new DatePicker()));
		elements.add(invoiceStatus);
		
		//Import Exclusives
		elements.add(new DateRangePicker(INVOICE_DATE, "Invoice Date:", false, new DatePicker()));
		elements.add(excelFile);
		elements.add(new Submit("submitImport", "Import Stats"));
		elements.add(new Submit("submitSearch", "Search Stats"));
		
		return elements;
		
	}

	/**
	 * Creates an invoice only for result rows with no invoice id and returns a message with the
	 * count created.
	 */
	private String createInvoices(PersistenceInterface pi, List<Object[]> results) {
		
		int invoicesCreated = 0;
		String message = null;
		
		for(Object[] result : results) {
			
			long id = (Long) result[0];  
			Date startDate = (Date) result[1];
			Date endDate = (Date) result[2];
			long recordCompanyId  = (Long) result[4];
			String companyName = (String) result[5];
			long invoiceId = result[6] != null ? (Long) result[6] : 0;
			
			if(invoiceId == 0) {
				
				Invoice invoice = new Invoice();
				// A stats object with only its id set links the new invoice to the existing stats
				// record without loading it.
				CallCenterStats stats = new CallCenterStats();
				stats.setId(id);
				
				invoice.setCompanyId(recordCompanyId);
				invoice.setCompanyName(companyName);
				invoice.setEndDate(endDate);
				invoice.setInvoiceDate(new Date());
				invoice.setStartDate(startDate);
				invoice.setCallcenterStats(stats);
				invoice.setChargeProfile("Call Center Profile");
				pi.save(invoice);
				
				// Flushing gives the invoice its id, which is written back into the row so the
				// page shows the new invoice without another search.
				pi.flush();
				
				result[6] = invoice.getId();
				invoicesCreated++;
				
			}
		}
		
		message = "Created " + invoicesCreated + " new invoices";
		
		return message;
	}
}
