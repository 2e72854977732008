/*
 * Shows and saves a company's report display preferences, which are seven on/off flags plus a
 * report style string. GET copies each preference into a request attribute named by the matching
 * constant. POST sets every preference from the request parameters, then copies them back the same
 * way along with a SUCCESS message. Each handler loads the company from the session's companyId
 * through a new PersistenceInterface and closes it after forwarding to the settings page.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Allows the inspector to customize the company's report settings
 */
public class ReportPrefs extends HttpServlet {
	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(ReportPrefs.class);
	
	/**
	 * Each flag constant is both the form parameter name read by doPost and the request attribute
	 * name set for the page.
	 */
	public static final String SUCCESS = "success";
	public static final String ANONYMIZE_MODEL = "anonymizeModelNumber";
	public static final String SHOW_SERIAL = "showSerialNumber";
	public static final String SHOW_NOTES = "showNotes";
	public static final String SHOW_GENERAL_NOTICES = "showGeneralNotices";
	public static final String SHOW_LOGO_ON_COVER = "showLogoOnCover";
	public static final String SHOW_LOGO_ON_2ND_PAGE = "showLogoOn2ndPage";
	public static final String RC_REPORT_STYLE = "rcReportStyle";
	public static final String SHOW_INSPECTORS_NAME = "showInspectorsName";
	
	private static final String JSP = "/isg/inspectors/recallchek/ReportPrefs.fjsp";
	
	
	/**
	 * Fills the eight attributes from the current preferences so the page can preset its controls;
	 * nothing is written.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// The session must hold a Long under companyId; if it is absent, unboxing null throws
			// NullPointerException.
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			log.info("Showing Report settings for " + currentInspectorGroup.getId() + " - " + currentInspectorGroup.getCompanyName() + " - " + currentInspectorGroup.getPhoneNumber());
			
			request.setAttribute(ANONYMIZE_MODEL,currentInspectorGroup.getCompanyPreferences().isAnonymizeModelNumbers());
			request.setAttribute(SHOW_SERIAL, currentInspectorGroup.getCompanyPreferences().isShowSerialNumber());
			request.setAttribute(SHOW_NOTES, currentInspectorGroup.getCompanyPreferences().isShowNotes());
			request.setAttribute(SHOW_GENERAL_NOTICES, currentInspectorGroup.getCompanyPreferences().isShowGeneralSafetyNotices());
			request.setAttribute(SHOW_LOGO_ON_COVER, currentInspectorGroup.getCompanyPreferences().isShowLogoCover());
			request.setAttribute(SHOW_LOGO_ON_2ND_PAGE, currentInspectorGroup.getCompanyPreferences().isShowLogoSecondPage());
			// The only non-boolean value; it is handed to the page as the stored string.
			request.setAttribute(RC_REPORT_STYLE, currentInspectorGroup.getCompanyPreferences().getRecallChekReportStyle());
			request.setAttribute(SHOW_INSPECTORS_NAME, currentInspectorGroup.getCompanyPreferences().isShowInspectorsNameReport());

			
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
	 * Every flag is rewritten on each post: a flag becomes true only if its parameter is present,
	 * whatever its value, which matches HTML checkboxes, whose unchecked boxes are not submitted.
	 * A post that omits showNotes therefore turns notes off.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			log.info("Updating Report settings for " + currentInspectorGroup.getId() + " - " + currentInspectorGroup.getCompanyName() + " - " + currentInspectorGroup.getPhoneNumber());
			
			currentInspectorGroup.getCompanyPreferences().setAnonymizeModelNumbers(request.getParameter(ANONYMIZE_MODEL)!=null);			
			currentInspectorGroup.getCompanyPreferences().setShowSerialNumber(request.getParameter(SHOW_SERIAL)!=null);			
			currentInspectorGroup.getCompanyPreferences().setShowNotes(request.getParameter(SHOW_NOTES)!=null);			
			currentInspectorGroup.getCompanyPreferences().setShowGeneralSafetyNotices(request.getParameter(SHOW_GENERAL_NOTICES)!=null);			
			currentInspectorGroup.getCompanyPreferences().setShowLogoCover(request.getParameter(SHOW_LOGO_ON_COVER)!=null);			
			currentInspectorGroup.getCompanyPreferences().setShowLogoSecondPage(request.getParameter(SHOW_LOGO_ON_2ND_PAGE)!=null);			
			// The style is copied as posted; if the parameter is absent, getParameter returns null
			// and that null goes to the setter.
			currentInspectorGroup.getCompanyPreferences().setRecallChekReportStyle(request.getParameter(RC_REPORT_STYLE));			
			currentInspectorGroup.getCompanyPreferences().setShowInspectorsNameReport(request.getParameter(SHOW_INSPECTORS_NAME)!=null);			

			// Set on every post, whether or not any value changed.
			request.setAttribute(SUCCESS, "Report Settings Updated");
			
			// Reading back through the getters shows the page the values the preferences object
			// now holds, not the raw parameters.
			request.setAttribute(ANONYMIZE_MODEL,currentInspectorGroup.getCompanyPreferences().isAnonymizeModelNumbers());
			request.setAttribute(SHOW_SERIAL, currentInspectorGroup.getCompanyPreferences().isShowSerialNumber());
			request.setAttribute(SHOW_NOTES, currentInspectorGroup.getCompanyPreferences().isShowNotes());
			request.setAttribute(SHOW_GENERAL_NOTICES, currentInspectorGroup.getCompanyPreferences().isShowGeneralSafetyNotices());
			request.setAttribute(SHOW_LOGO_ON_COVER, currentInspectorGroup.getCompanyPreferences().isShowLogoCover());
			request.setAttribute(SHOW_LOGO_ON_2ND_PAGE, currentInspectorGroup.getCompanyPreferences().isShowLogoSecondPage());
			request.setAttribute(RC_REPORT_STYLE, currentInspectorGroup.getCompanyPreferences().getRecallChekReportStyle());
			request.setAttribute(SHOW_INSPECTORS_NAME, currentInspectorGroup.getCompanyPreferences().isShowInspectorsNameReport());
			
			// forward request
			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Returns the page doGet forwards to; doPost forwards to JSP directly.
	 */
	protected String getJsp() {
		return JSP;
	}
	
}
