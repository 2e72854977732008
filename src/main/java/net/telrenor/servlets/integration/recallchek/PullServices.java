/*
 * Lists the names of the services an authenticated inspector's company has enabled, plus
 * inspectionLead when the company has a new-leads program, together with the account status.
 * Missing parameters and failed logins each answer with errors and return before any company data
 * is read, and the presence check runs before a PersistenceInterface is opened. The
 * PersistenceInterface is closed in finally on every path.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;

import org.apache.log4j.Logger;

public class PullServices extends HttpServlet {
	private static Logger log = Logger.getLogger(PullServices.class);
	private static final long serialVersionUID = -3242304565319439793L;
	
	/**
	 * Returns the inspector's enabled services
	 * @param request - Http request
	 * @param response - Http response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		String confirmationNumber = null;
		String integrationUserName = request.getParameter("integrationUserName");
		String integrationPassword = request.getParameter("integrationPassword");
		String inspectorUserName = request.getParameter("inspectorUserName");
		String inspectorPassword	= request.getParameter("inspectorPassword");
		IntegrationResponse integrationReponse = null;
		// Any json parameter, whatever its value, switches the response to JSON.
		boolean jsonResponse = request.getParameter("json") != null;
		
		try {
			BillableGroup company = null;
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			List<String> services = new ArrayList<String>();
			if(errors.size()>0) {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			pi = new PersistenceInterface();
			IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			
			if(errors.size()>0) {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			log.info("Got valid login information for integration/PullServices Request " + inspectorUserName + " - " + integrationUserName);
			
			// Uses the first billable group found for the inspector; an empty result makes get(0)
			// throw, and with no catch the exception propagates after the finally block.
			company = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			// Names are copied in the order getEnabledServices returns them, with no defaults or
			// modifiers attached.
			for(String enabledService : company.getEnabledServices()) {
				services.add(enabledService);
			}
			// inspectionLead is appended last, and only when a new-leads program exists.
			if(company.getNewLeadsProgram() != null) {
				services.add("inspectionLead");
			}
			integrationReponse = new IntegrationResponse();
			integrationReponse.setServices(services);
			integrationReponse.setAccountStatus(company.getAccountStatus().toString());
			
			String xmlResponse = integrationReponse.getResponse(jsonResponse);

			// Written directly instead of through sendResponse; the writer is then flushed and
			// closed.
			out.print(xmlResponse);
			out.flush();
			out.close();
		}
		finally {
			if(pi != null) pi.close();
		}
	}
	
	/**
	 * Routes post requests to doGet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
