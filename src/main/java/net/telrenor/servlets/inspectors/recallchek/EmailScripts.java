/*
 * Serves the page where a company edits the text of each email it sends, one script per email
 * type. Both handlers open a PersistenceInterface per request, load the company named by the
 * session's companyId, and close it in finally. GET picks the requested type if the company's list
 * of emails to send holds it, and otherwise that list's first entry, then hands that type's script
 * to the editor page. POST checks the submitted text's length and type, writes it into the
 * company's script map, then either redisplays the editor or forwards to the preview page.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

import org.apache.log4j.Logger;

public class EmailScripts extends HttpServlet {

	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(EmailScripts.class);
	
	/**
	 * Longest script doPost accepts; the error text in doPost spells out the same 5000, so the two
	 * change together.
	 */
	public static final int MAX_SCRIPT_LENGTH = 5000;
	
	public static final String SAVE = "save";
	public static final String SUCCESS = "success";
	public static final String ERRORS = "errors";
	public static final String EMAIL_TYPE = "emailType";
	/**
	 * Names both the submitted script parameter and the attribute the editor reads back.
	 */
	public static final String RTE = "rte1";
	public static final String POSSIBLE_EMAILS = "possibleEmails";
	public static final String COMPANY = "company";
	
	public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();

			// The unboxing cast throws if the session holds no companyId.
			long companyId = (Long) session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			String emailType = request.getParameter(EMAIL_TYPE);
			
			Map<String, String> emailScripts = currentInspectorGroup.getCompanyPreferences().getEmailScripts();
			List<String> possibleEmails = currentInspectorGroup.getCompanyPreferences().getEmailsToSend();
			Map<String, String> errors = new HashMap<>();
			
			// A null or unlisted type falls to the default branch; in both branches a type without
			// its own script gets whatever the map holds under the empty-string key, or null if
			// that key is absent.
			if (emailType!= null && possibleEmails.contains(emailType)) {
				
				if (emailScripts.containsKey(emailType)) {
					log.info("Loading email script for " + emailType);
					request.setAttribute(RTE, emailScripts.get(emailType));
				} else {
					log.info("No email script found for " + emailType);
					request.setAttribute(RTE, emailScripts.get(""));
				}
			} else {
				// get(0) throws on an empty list, so the company needs at least one email to send.
				emailType = possibleEmails.get(0);
				
				log.info("No emailType specified.  Loading " + emailType);
				if (emailScripts.containsKey(emailType)) {
					log.info("Loading email script for " + emailType);
					request.setAttribute(RTE, emailScripts.get(emailType));
				} else {
					log.info("No email script found for " + emailType);
					request.setAttribute(RTE, emailScripts.get(""));
				}
			}
			request.setAttribute(ERRORS, errors);
			request.setAttribute(EMAIL_TYPE, emailType);
			request.setAttribute(POSSIBLE_EMAILS, possibleEmails);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/EmailScripts.fjsp");
			dispatcher.forward(request, response);
		} finally {

			if (pi!= null ) pi.close();			
		}
	}
	
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession(true);
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			
			long companyId = (Long) session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			
			
			String emailType = request.getParameter(EMAIL_TYPE);
			String rte = request.getParameter(RTE);
			Map<String, String> errors = new HashMap<>();
			
			// Unlike doGet, the type is checked against the fixed list of every known type, not
			// the company's own list.
			List<String> possibleEmails = getPossibleEmailTypes();
			
			// Length is checked first, so an over-long script is refused even for a valid type; an
			// unknown type records neither error nor success and stores nothing.
			if (rte.length() > MAX_SCRIPT_LENGTH) {
				errors.put(RTE, "* 5000 character maximum reached.  Please reduce the length of content");
				
			} else if (possibleEmails.contains(emailType)) {						
				currentInspectorGroup.getCompanyPreferences().getEmailScripts().put(emailType, rte);
				request.setAttribute(SUCCESS, getPossibleEmailTypeLabels().get(emailType) + " Email Script Updated");
			} 
			
			// Save returns to the editor with the submitted text; any other submit previews,
			// whether or not the script was stored.
			if (request.getParameter(SAVE) != null) {
				
				request.setAttribute(ERRORS, errors);
				request.setAttribute(EMAIL_TYPE, emailType);
				request.setAttribute(POSSIBLE_EMAILS, currentInspectorGroup.getCompanyPreferences().getEmailsToSend());
				request.setAttribute(RTE, rte);
				
				RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/EmailScripts.fjsp");
				dispatcher.forward(request, response);
			} else {	

				request.setAttribute(COMPANY, currentInspectorGroup);				
				RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/PreviewEmails.fjsp");
				dispatcher.forward(request, response);
			}
		} finally {
			if (pi != null) pi.close();		
		}
	}

	/**
	 * Three fixed keys first, then each ResidentialProperty.EmailType's toString in enum order; a
	 * new list each call.
	 */
	public static List<String> getPossibleEmailTypes() {
		
		List<String> possibleEmails = new ArrayList<>();
		possibleEmails.add("companyEmail");
		possibleEmails.add("companyEmail1");
		possibleEmails.add("inspectorEmail");
		
		for (ResidentialProperty.EmailType emailType: ResidentialProperty.EmailType.values()) {
			possibleEmails.add(emailType.toString());
		}
		
		return possibleEmails;
	}
	
	/**
	 * Keys must match getPossibleEmailTypes, or doPost's success message shows null for the
	 * missing label.
	 */
	public static Map<String, String> getPossibleEmailTypeLabels() {
		
		Map<String, String> possibleEmailLabels = new HashMap<>();
		possibleEmailLabels.put("companyEmail", "Company");
		possibleEmailLabels.put("companyEmail1", "Company Alternate");
		possibleEmailLabels.put("inspectorEmail", "Inspector");
		
		for (ResidentialProperty.EmailType emailType: ResidentialProperty.EmailType.values()) {
			possibleEmailLabels.put(emailType.toString(), emailType.toWebString());
		}
		
		return possibleEmailLabels;
	}
}
