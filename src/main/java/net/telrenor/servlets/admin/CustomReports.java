/*
 * Serves a report download page. GET shows a select of the reports the session's role may run,
 * plus a date range picker. POST checks the choice against that same role-based list, builds the
 * chosen report for the date range and streams it back as an Excel file or a zip. The offered list
 * merges a fixed catalog of built-in admin reports with scheduled reports found in the database
 * for the role. It is keyed by display name, with the report name or the scheduled report id as
 * value. On validation errors the form is rendered again with its messages and the submitted
 * values.
 */
package net.telrenor.servlets.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.reports.gaap.CreateGAAPMonthlyPackage;
import net.telrenor.reports.gaap.GAAPBilledByCompanyReport;
import net.telrenor.reports.kpi.KPIPolicyCountByCompanyReport;
import net.telrenor.reports.kpi.SoldServicesCountByCompanyReport;
import net.telrenor.reports.sheets.ISGClaimsReport;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.report.ScheduledReport;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ScheduledReportHandler;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class CustomReports extends GenericForm {
	private static final long serialVersionUID = -7889287521471550285L;
	private static Logger log = Logger.getLogger(CustomReports.class); 
	private static final String HEADER = "Custom Reports";
	private static final String FORM_ACTION = "/isg/admin/CustomReports";
	private static final String FORM_NAME = "CustomReports";
	public static final String REPORT_TYPE = "reportType";
	public static final String DATE_RANGE = "dateRange";
	
	/**
	 * Each built-in report name serves as both label and posted value, and doPost matches that
	 * value to pick a generator.
	 */
	public static final String GAAP_MONTHLY_PACKAGE = "GAAP Monthly Package";
	public static final String ISG_CLAIMS = "ISG Claims";
	public static final String BILLED_SERVICES_COUNT_BY_COMPANY = "Billed Services Count by Company";
	public static final String SOLD_SERVICES_COUNT_BY_COMPANY = "Sold Services Count by Company";
	public static final String GAAP_BILLED_BY_COMPANY = "GAAP Billed by Company";

	/**
	 * Starts from the fixed catalog, then adds each scheduled report found by a LIKE search on the
	 * role followed by a comma, mapping subject to id as a string. A role missing from the catalog
	 * gets an entry only if such reports exist. When scheduled reports share a subject, the last
	 * id found wins.
	 */
	private Map<String, Map<String, String>> getReportsByUserRole(PersistenceInterface pi, String userRole) {
		Map<String, Map<String, String>> reports = getReportsByUserRole();
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<ScheduledReport> scheduledReports = null;
		constraints.add(new SearchCriteria("role", userRole + ",", SearchCriteria.searchTypes.LIKE));
		scheduledReports = pi.searchClassByCriteria(ScheduledReport.class, constraints);
		for(ScheduledReport scheduledReport : scheduledReports) {
			if(!reports.containsKey(userRole))
				reports.put(userRole, new LinkedHashMap<String, String>());
			reports.get(userRole).put(scheduledReport.getSubject(), "" + scheduledReport.getId());
		}
		return reports;
	}

	/**
	 * Fixed catalog: admin gets five built-in reports, while employeeadmin and employee start
	 * empty and can only gain scheduled reports. A new map is built on each call, so additions
	 * never carry over between requests.
	 */
	private Map<String, Map<String, String>> getReportsByUserRole() {
		Map<String, Map<String, String>> reports = new HashMap<String, Map<String,String>>();
		reports.put("admin", new LinkedHashMap<String, String>());
		reports.put("employeeadmin", new LinkedHashMap<String, String>());		
		reports.put("employee", new LinkedHashMap<String, String>());		
		reports.get("admin").put(BILLED_SERVICES_COUNT_BY_COMPANY, BILLED_SERVICES_COUNT_BY_COMPANY);
		reports.get("admin").put(SOLD_SERVICES_COUNT_BY_COMPANY, SOLD_SERVICES_COUNT_BY_COMPANY);
		reports.get("admin").put(GAAP_BILLED_BY_COMPANY, GAAP_BILLED_BY_COMPANY);
		reports.get("admin").put(GAAP_MONTHLY_PACKAGE, GAAP_MONTHLY_PACKAGE);
		reports.get("admin").put(ISG_CLAIMS, ISG_CLAIMS);
		return reports;
	}
	/**
	 * Wraps the role's report map, which may be null, as the single condition read by
	 * getPossibleElements.
	 */
	private Object[] getInputConditions(PersistenceInterface pi, String userRole) {
		Object[] inputConditions = new Object[1];
		Map<String, String> reports = getReportsByUserRole(pi, userRole).get(userRole);
		inputConditions[0] = reports;
		return inputConditions;
	}
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Object[] inputConditions = null;
		PersistenceInterface pi = null;
		// The role is read from the session rather than from the request parameters.
		String userRole = (String)request.getSession().getAttribute("userRole");
		try{
			pi = new PersistenceInterface("recalls");
			// Only the report list needs the database, so the connection is closed before the form
			// is rendered.
			inputConditions = getInputConditions(pi, userRole);
		}
		finally{
			if(pi != null)
				pi.close();
		}

		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);		
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}


	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ByteArrayOutputStream baos = null; 
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		String reportType = (String)values.get(REPORT_TYPE);
		// Dates come from the two fields posted by the date range picker; a null here means that
		// field gave no date.
		Date startDate = FormatUtility.getDateFromField((String)values.get("dateRangeBegin"));
		Date endDate = FormatUtility.getDateFromField((String)values.get("dateRangeEnd"));
		String userRole = (String)request.getSession().getAttribute("userRole");
		Object[] inputConditions = null;
		// Default file name, replaced in every named report branch below.
		String fileName = reportType + ".xls";
		//fill a missing end of the range from the other one
		startDate = (startDate == null) && endDate != null 
						? endDate : startDate;
		// Example: if only dateRangeBegin is given, both ends become that day, and the end is then
		// moved to the end of that day.
		endDate = endDate == null && startDate != null
						?  startDate : endDate;
		endDate = endDate != null ? FormatUtility.adjustDateEndOfDay(endDate) : null;
		// validateInput gets an empty report map because the offered list is checked separately
		// below.
		errors.putAll(validateInput(values, new Object[]{new HashMap<String, String>()}));		
		try{
			pi = new PersistenceInterface("recalls");
			Map<String, String> offeredReports = getReportsByUserRole(pi, userRole).get(userRole);
			// The posted type must be one of the role's offered values (a built-in name or a
			// scheduled id); otherwise the report error is set and nothing runs.
			if(errors.size() == 0 && (offeredReports == null || !offeredReports.containsValue(reportType))) {
				errors.put(REPORT_TYPE, "*Select a report");
			}
			if(errors.size() == 0) {
				// ISG claims builds its sheets without using the date range.
				if(ISG_CLAIMS.equals(reportType)) {
					sheets = ISGClaimsReport.getSheets();
					fileName = "ISGClaimsReort.xls";
				} 
				else if(GAAP_MONTHLY_PACKAGE.equals(reportType)) {
					// Built-in reports default to the current month: with no dates given, the
					// range runs from the start of this month to the end of that month. Given
					// dates are widened to whole days.
					startDate = (startDate == null) ? FormatUtility.adjustDateBeginningOfMonth(new Date()) :
					FormatUtility.adjustDateBeginningOfDay(startDate);
					endDate = (endDate == null) ? FormatUtility.adjustDateEndOfMonth(startDate) : 
					FormatUtility.adjustDateEndOfDay(endDate);
					// The monthly package returns its bytes directly as a zip, so the workbook
					// step below is skipped for it.
					baos = new CreateGAAPMonthlyPackage(startDate, endDate).runReport();
					
					fileName = "ISGGAAPMonthlyPackage_" 
						+ FormatUtility.getDateYYYYMMDD(startDate) 
						+ "-" + FormatUtility.getDateYYYYMMDD(endDate) + ".zip";
				}
				else if (BILLED_SERVICES_COUNT_BY_COMPANY.equals(reportType)) {
					startDate = (startDate == null) ? FormatUtility.adjustDateBeginningOfMonth(new Date()) :
								FormatUtility.adjustDateBeginningOfDay(startDate);
					endDate = (endDate == null) ? FormatUtility.adjustDateEndOfMonth(startDate) : 
								FormatUtility.adjustDateEndOfDay(endDate);
					log.debug("Running KPI report with " + startDate + "/" + endDate);
					sheets = new KPIPolicyCountByCompanyReport(startDate, endDate).runReport().getSheets();
					fileName = "isgbilledservicescountsbycompany.xls";
				}
				else if (SOLD_SERVICES_COUNT_BY_COMPANY.equals(reportType)) {
					startDate = (startDate == null) ? FormatUtility.adjustDateBeginningOfMonth(new Date()) :
						FormatUtility.adjustDateBeginningOfDay(startDate);
					endDate = (endDate == null) ? FormatUtility.adjustDateEndOfMonth(startDate) : 
						FormatUtility.adjustDateEndOfDay(endDate);
					log.debug("Running Services Count report with " + startDate + "/" + endDate);
					sheets = new SoldServicesCountByCompanyReport(startDate, endDate).runReport().getSheets();
					fileName = "isgallservicescountsbycompany.xls";
				}
				else if (GAAP_BILLED_BY_COMPANY.equals(reportType)) {
					startDate = (startDate == null) ? FormatUtility.adjustDateBeginningOfMonth(new Date()) :
						FormatUtility.adjustDateBeginningOfDay(startDate);
					endDate = (endDate == null) ? FormatUtility.adjustDateEndOfMonth(startDate) : 
						FormatUtility.adjustDateEndOfDay(endDate);
					sheets = new GAAPBilledByCompanyReport(startDate, endDate).runReport().getSheets();
					fileName = "isgbilledbycompany.xls";
				}
				else if(ValidationUtility.isValidLong(reportType)) {
					// A numeric type is a scheduled report id. With no dates given its range is
					// today only, from start to end of day.
					ScheduledReport report = DatabaseRoutines.getObjectById(pi, Long.parseLong(reportType), ScheduledReport.class);
					startDate = (startDate == null) ? FormatUtility.adjustDateBeginningOfDay(new Date()) :
						FormatUtility.adjustDateBeginningOfDay(startDate);
					endDate = (endDate == null) ? FormatUtility.adjustDateEndOfDay(startDate) : 
						FormatUtility.adjustDateEndOfDay(endDate);
					sheets = ScheduledReportHandler.getSheets(pi, report.getExcelSheets(), startDate, endDate, null);
					// Spaces are removed from the subject to form the file name.
					fileName = report.getSubject().replace(" ", "") + ".xls";
				}
				// Reports that produced sheets are turned into a workbook here; a non-null baos
				// means the monthly package already produced the output.
				baos = (baos == null) ? ReportsGenerator.generateBAOS(sheets) :
						baos;
				// The content type follows the file extension, so only the monthly package is sent
				// as a zip.
				response.setContentType(fileName.endsWith(".zip") ? "application/zip" : "application/excel");
				response.setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
				response.setHeader("Expires", "0");
				response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
				response.setHeader("Pragma", "public");
				// The length comes from the buffered output, which is why the whole report is
				// built in memory before any of it is written.
				response.setContentLength(baos.size());
				baos.writeTo(response.getOutputStream());
				response.getOutputStream().flush();			
			}
			else {
				// The offered list is rebuilt for the form while the connection is still open.
				inputConditions = getInputConditions(pi, userRole);
				request.setAttribute("error", errors);
				setValuesAttribute(request, values);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);		
				setInputsAttribute(request, inputConditions);
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
			}
		}catch(Exception ex){
			// Any failure, including from report generation or forwarding, is logged and rethrown
			// wrapped in a ServletException; finally then closes the connection.
			log.error(ex,ex);
			throw new ServletException(ex);
		}finally{
			if(pi != null)
				pi.close();
		}
	}
	/**
	 * No stored object backs this form, so there are no values to derive from one.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	/**
	 * Adds the date-range check to the inherited input rules.
	 */
	protected  Map<String,String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String,String> errors = super.validateInput(values, inputConditions);
		
		//a date range is required
		if (!values.containsKey("dateRangeBegin") || !values.containsKey("dateRangeEnd")) {
			// Set when either picker field is absent from the values map.
			errors.put(DATE_RANGE, "*Specify a date range");
		}
		// The summary banner is added only when exactly one error exists so far. For example, a
		// missing date range on its own yields both the dateRange message and this banner.
		if(errors.size() == 1)
			errors.put("error", "*There was a problem with your submission - Check messages below.");
		
		return errors;
		
	}

	/**
	 * Builds, in order, the picker script, the report select, the date range picker, an empty
	 * one-column table and the submit button.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Object[] conditionsArray = (Object[]) inputConditions;
		Map<String, String> reports = (Map<String,String>)conditionsArray[0];
		Select reportTypeSelect = new Select(REPORT_TYPE, "Report:", true);
		DateRangePicker dateRange = new DateRangePicker(DATE_RANGE, "Date Range:", false, new DatePicker("", "", false, "", ""));
		Submit submit = new Submit("Download Report", "Download Report", false);
		Script anyTime = new Script();
		anyTime.getAttributes().put("src","/javascript/anytimec.js?1");
		// The select starts with a blank option so that no report is chosen by default.
		reportTypeSelect.getPossibleValues().put("", "");
		// Sorting the keys gives an alphabetical list whatever the map order, with built-in and
		// scheduled reports mixed together.
		SortedSet<String> reportKeys = new TreeSet<String>(reports.keySet());
		for(String reportKey : reportKeys) {
			reportTypeSelect.getPossibleValues().put(reportKey, reports.get(reportKey));
		}
		elements.add(anyTime);
		elements.add(reportTypeSelect);
		elements.add(dateRange);	
		elements.add(new Table(new ArrayList<Element>(), 1));
		elements.add(submit);
		return elements;
	}

}
