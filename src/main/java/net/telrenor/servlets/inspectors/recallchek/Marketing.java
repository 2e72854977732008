/*
 * Serves a page for editing a company's email message texts, held in three Integer-keyed maps on
 * the company preferences: one read by getSolicitationsByMonth, one by getSolicitations and one by
 * getMaintenanceMinuteByMonth. Both handlers load the company named by the session's companyId
 * through a new PersistenceInterface. Each then picks a map from whichever selector parameter is
 * present and puts the chosen key and the message text (attribute rte) on the request before
 * forwarding to the page from getJsp. GET only reads a map, while POST first stores or removes an
 * entry. The PersistenceInterface is closed in a finally block after the forward returns.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

public class Marketing extends HttpServlet {
	private static final long serialVersionUID = 626491046968628440L;
	private static Logger log = Logger.getLogger(Marketing.class);
	
	/**
	 * Upper bound on the posted message length, measured after anchor formatting and trimming, so
	 * markup counts toward it; a 5001-character text is rejected and nothing is stored.
	 */
	public static final int MAX_LENGTH = 5000;
	
	/**
	 * These names serve both as request parameter names and as request attribute names, so the
	 * page reads back the same key it posts; MONTH, MONTH_COUNT and MAINTENANCE_MINUTE_MONTH each
	 * select one of the three message maps.
	 */
	public static final String MAINTENANCE_MINUTE_MONTH ="mainenanceMinuteMonth";
	public static final String MONTH = "month";
	public static final String MONTH_COUNT = "monthCount";
	public static final String RTE = "rte";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	private static final String MARKETING_JSP = "/isg/inspectors/recallchek/Marketing.fjsp";

	/**
	 * Shows one stored message. Selectors are tested in the order month, monthCount,
	 * maintenanceMinuteMonth, and the first one present wins; with none present the
	 * maintenance-minute map is shown for the current month. A selector that is not an integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		response.setContentType("text/html");
		HttpSession session = request.getSession(true);
		
		log.info("GET called on Marketing");
		
		try {
			pi = new PersistenceInterface();
			// The session must hold a Long under companyId; if it is absent, unboxing null throws
			// NullPointerException before anything is forwarded.
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			String month = request.getParameter(MONTH);
			String monthCount = request.getParameter(MONTH_COUNT);
			String maintenanceMinuteMonth = request.getParameter(MAINTENANCE_MINUTE_MONTH);
			int monthInt;
			String rte = "";
			
			if (month == null && monthCount == null && maintenanceMinuteMonth == null) {
				// show based upon current month
				int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
				// Calendar.MONTH is zero-based, so in March currentMonth is 2 and key 2 of the
				// maintenance-minute map is shown; the key is set under MAINTENANCE_MINUTE_MONTH,
				// just as an explicit maintenanceMinuteMonth selection would be.
				Map<Integer, String> solicitations = company.getCompanyPreferences().getMaintenanceMinuteByMonth();
				// A key with no entry yields an empty message rather than null, and the same holds
				// in every branch below.
				rte = solicitations.containsKey(Integer.valueOf(currentMonth))? solicitations.get(Integer.valueOf(currentMonth)) : "";
				request.setAttribute(MAINTENANCE_MINUTE_MONTH, currentMonth);
			} else if (month != null) {
				// show the requested month's value
				monthInt = Integer.parseInt(month);
				Map<Integer, String> solicitations = company.getCompanyPreferences().getSolicitationsByMonth();
				rte = solicitations.containsKey(Integer.valueOf(monthInt))? solicitations.get(Integer.valueOf(monthInt)) : "";
				request.setAttribute(MONTH, monthInt);
			} else {
				// Reached only when month is absent and at least one of the other two selectors is
				// present, so one of these inner branches always runs.
				if (monthCount != null) {
					monthInt = Integer.parseInt(monthCount);
					Map<Integer, String> solicitations = company.getCompanyPreferences().getSolicitations();
					rte = solicitations.containsKey(Integer.valueOf(monthInt))? solicitations.get(Integer.valueOf(monthInt)) : "";
					request.setAttribute(MONTH_COUNT, monthInt);
				} else if (maintenanceMinuteMonth != null) {
					monthInt = Integer.parseInt(maintenanceMinuteMonth);
					Map<Integer, String> solicitations = company.getCompanyPreferences().getMaintenanceMinuteByMonth();
					rte = solicitations.containsKey(Integer.valueOf(monthInt))? solicitations.get(Integer.valueOf(monthInt)) : "";
					request.setAttribute(MAINTENANCE_MINUTE_MONTH, monthInt);
				}
			}
			
			
			
			request.setAttribute(RTE, rte);
	
			// forward request
			RequestDispatcher dispatcher = request.getRequestDispatcher(getJsp());
			// forward returns only after the target page has run, so the finally block closes pi
			// after rendering.
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	
	/**
	 * Stores or removes one message for the first selector present. If the text is over
	 * MAX_LENGTH, ERROR is set and nothing changes. A non-blank text other than a lone <br>
	 * replaces the entry, and a blank or <br> text removes an existing entry. A blank text with no
	 * entry changes nothing and sets no SUCCESS, and with no selector only a warning is logged.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		response.setContentType("text/html");
		HttpSession session = request.getSession(true);
		
		log.info("POST called on Marketing");
		
		try {
			pi = new PersistenceInterface();
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			String month = request.getParameter(MONTH);
			String monthCount = request.getParameter(MONTH_COUNT);
			String maintenanceMinuteMonth = request.getParameter(MAINTENANCE_MINUTE_MONTH);
			String rte = request.getParameter(RTE);
			int monthInt;
			
			// The formatted, trimmed text is what gets measured, stored and echoed back to the
			// page, so the page shows it even when the length check fails.
			rte = FormatUtility.formatAnchorUrlsInHtml(rte).trim();
			
			if (month != null) {
				monthInt = Integer.parseInt(month);
				// post for the selected month
				if (rte.length() > MAX_LENGTH) {
					// This path leaves the map untouched but still sets the selector attribute
					// below, so the page stays on the same month.
					request.setAttribute(ERROR, "*The maximum character limit of "+MAX_LENGTH+" has been reached.  Please reduce the amount of content.  Characters include any white space, returns, and special html formatting associated with font types, sizing, etc. that may not be visible in the editor.  Selecting \"View Source\" will show the actual characters being used.");
				} else if (rte.trim().length() > 0 && !"<br>".equals(rte.trim())) {
					// overwrite new month's value with the posted message
					company.getCompanyPreferences().getSolicitationsByMonth().put(monthInt, rte);
					request.setAttribute(SUCCESS, "Updated Monthly Email Message");
				} else if (company.getCompanyPreferences().getSolicitationsByMonth().containsKey(monthInt)) {
					// remove new month's value because the posted message is empty
					company.getCompanyPreferences().getSolicitationsByMonth().remove(Integer.valueOf(monthInt));
					request.setAttribute(SUCCESS, "Updated Monthly Email Message");
				}
				request.setAttribute(MONTH, monthInt);
			} else if (monthCount != null) {
				int monthCountInt = Integer.parseInt(monthCount);
				if (rte.length() > MAX_LENGTH) {
					request.setAttribute(ERROR, "*The maximum character limit of "+MAX_LENGTH+" has been reached.  Please reduce the amount of content.  Characters include any white space, returns, and special html formatting associated with font types, sizing, etc. that may not be visible in the editor.  Selecting \"View Source\" will show the actual characters being used.");
				} else if (rte.trim().length() > 0 && !"<br>".equals(rte.trim())) {
					// overwrite new month's value with the posted message
					company.getCompanyPreferences().getSolicitations().put(monthCountInt, rte);
					// The label adds one to the key, so monthCount 0 is reported as Month 1.
					request.setAttribute(SUCCESS, "Updated Month "+(monthCountInt +1)+" Email Message");
				} else if (company.getCompanyPreferences().getSolicitations().containsKey(monthCountInt)) {
					// remove new month's value because the posted message is empty
					company.getCompanyPreferences().getSolicitations().remove(Integer.valueOf(monthCountInt));
					request.setAttribute(SUCCESS, "Updated Monthly Email Message");
				}
				request.setAttribute(MONTH_COUNT, monthCountInt);
			} else if (maintenanceMinuteMonth != null) {
				int monthCountInt = Integer.parseInt(maintenanceMinuteMonth);
				if (rte.length() > MAX_LENGTH) {
					request.setAttribute(ERROR, "*The maximum character limit of "+MAX_LENGTH+" has been reached.  Please reduce the amount of content.  Characters include any white space, returns, and special html formatting associated with font types, sizing, etc. that may not be visible in the editor.  Selecting \"View Source\" will show the actual characters being used.");
				} else if (rte.trim().length() > 0 && !"<br>".equals(rte.trim())) {
					// overwrite new month's value with the posted message
					company.getCompanyPreferences().getMaintenanceMinuteByMonth().put(monthCountInt, rte);
					request.setAttribute(SUCCESS, "Updated Monthly Maintenance Minute Email Message");
				} else if (company.getCompanyPreferences().getMaintenanceMinuteByMonth().containsKey(monthCountInt)) {
					// remove new month's value because the posted message is empty
					company.getCompanyPreferences().getMaintenanceMinuteByMonth().remove(Integer.valueOf(monthCountInt));
					request.setAttribute(SUCCESS, "Updated Monthly Maintenance Minute Email Message");
				}
				request.setAttribute(MAINTENANCE_MINUTE_MONTH, monthCountInt);
			} else {
				// Nothing is stored and no selector attribute is set, but the page is still
				// forwarded with the posted text.
				log.warn("No month value posted for /recallchek/inspectors/Marketing");
			}
			
			request.setAttribute(RTE, rte);
	
			// forward request
			RequestDispatcher dispatcher = request.getRequestDispatcher(getJsp());
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Both handlers forward to the page returned here, so a subclass can render a different page
	 * by overriding it.
	 */
	protected String getJsp() {
		return MARKETING_JSP;
	}
}
