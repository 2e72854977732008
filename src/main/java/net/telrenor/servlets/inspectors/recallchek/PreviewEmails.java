/*
 * Loads the company whose id is in the session's companyId attribute and forwards it under
 * EmailScripts.COMPANY to the email preview page, closing the PersistenceInterface after the
 * forward returns.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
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

/**
 * Forwards to the email preview page for the current company.
 */
public class PreviewEmails extends HttpServlet {
	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(PreviewEmails.class);
	
	/**
	 * Read-only: changes no preferences, and the page gets the whole company object as its one
	 * attribute.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// companyId must be a Long in the session; a missing value throws NullPointerException
			// when unboxed, before anything is forwarded.
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);
			Map<String, String> emailScripts = currentInspectorGroup.getCompanyPreferences().getEmailScripts();
			for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
				if (emailScripts.containsKey(emailType.toString())) {
				}
			}

			// forward request to the preview page, as EmailScripts does
			request.setAttribute(EmailScripts.COMPANY, currentInspectorGroup);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/PreviewEmails.fjsp");
			// The forward completes before the finally block closes pi.
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
}
