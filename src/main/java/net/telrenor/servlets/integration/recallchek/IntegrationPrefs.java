/*
 * Shows and replaces the option list of the signed-in user's integration account. Both handlers
 * open a PersistenceInterface, take the first account for the resolved user name, put its options
 * under "options" and forward to the JSP. The finally block closes the persistence object whether
 * or not forwarding succeeds. A POST first rebuilds the options from numbered request parameters.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;

import org.apache.log4j.Logger;

public class IntegrationPrefs extends HttpServlet {
	
	private static Logger log = Logger.getLogger(IntegrationPrefs.class);
	private static final long serialVersionUID = -3242304565319439793L;
	public static final int OPTIONS_SHOWN = 5;
	public static final String OPTIONS = "options";
	public static final String OPTION = "option";
	public static final String DESCRIPTION = "description";
	public static final String USER = "user";
	public static final String JSP = "/isg/integration/IntegrationPrefs.fjsp";

	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response) 
		throws ServletException,IOException {
		log.info("GET IntegrationPrefs");
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			// The user parameter counts only when it equals getRemoteUser, so the result is always
			// the remote user, or null when there is none.
			String userName = 
				(request.getParameter(USER)!=null && request.getParameter(USER).equals(request.getRemoteUser())) ? 
					request.getParameter(USER):
					request.getRemoteUser();
			
			IntegrationAccount integrationAccount = pi.getIntegrationAccountByUserName(userName).get(0);
			request.setAttribute(OPTIONS,integrationAccount.getOptions());

			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) pi.close();
		}
	}

	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) 
		throws ServletException,IOException {

		log.info("POST IntegrationPrefs");
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			String userName = 
				(request.getParameter(USER)!=null && request.getParameter(USER).equals(request.getRemoteUser())) ? 
						request.getParameter(USER):
						request.getRemoteUser();
			
			IntegrationAccount integrationAccount = pi.getIntegrationAccountByUserName(userName).get(0);
			Map<String,String> options = getOptionsFromRequest(request);
			// Clearing before putAll makes the posted set replace the old options instead of
			// merging with them.
			integrationAccount.getOptions().clear();
			integrationAccount.getOptions().putAll(options);
			request.setAttribute(OPTIONS,integrationAccount.getOptions());

			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
			dispatcher.forward(request, response);
		} finally {
			if (pi!=null) pi.close();
		}
		
	}
	
	private Map<String,String> getOptionsFromRequest(HttpServletRequest request) {
		Map<String,String> options = new HashMap<String,String>();
		
		// The scan stops at the first missing optionN. With option0="a", option1="  ", option2="b"
		// and no option3, the result is {a=description0, b=description2}, but if option1 were
		// absent, option2 would be skipped. A repeated name keeps the later description.
		for (int i=0; request.getParameter(OPTION+i)!=null; i++) {
			String option = request.getParameter(OPTION+i);
			String description = request.getParameter(DESCRIPTION+i);
			if (option.trim().length()>0) {
				options.put(option,description);
			}
		}
		
		return options;
		
		
	}

}
