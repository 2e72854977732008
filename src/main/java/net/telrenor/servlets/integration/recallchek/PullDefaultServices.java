/*
 * Lists the services that an authenticated inspector's company has enabled, each with whether the
 * company's integration defaults include it and an optional default modifier, plus the account
 * status. The parameters are checked for presence before a PersistenceInterface is opened, and
 * then the login is checked; if either fails, the servlet answers with errors and returns. On
 * success the response is written straight to the writer, which is then closed. The
 * PersistenceInterface is closed in finally.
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
import net.telrenor.data.integration.recallchek.Service;

import org.apache.log4j.Logger;

public class PullDefaultServices extends HttpServlet {
	private static Logger log = Logger.getLogger(PullDefaultServices.class);
	private static final long serialVersionUID = -3242304565319439793L;
	
	/**
	 * Returns the inspector's enabled services with their integration defaults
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
		// Any json parameter, even an empty one, selects the JSON form of the response.
		boolean jsonResponse = request.getParameter("json") != null;
		
		try {
			BillableGroup company = null;
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			List<Service> services = new ArrayList<Service>();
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
			// Uses the first billable group found for the inspector; there is no catch block, so
			// an empty result or any other exception propagates after finally closes the
			// PersistenceInterface.
			company = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			for(String enabledService : company.getEnabledServices()) {
				// The modifier is the default stored for the service, unless that default equals
				// the service's own name. For example, if the defaults map X to X and Z to W,
				// service X gets null, Z gets W, and a service Y with no entry gets null.
				String defaultModifier = company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey(enabledService) && !enabledService.equals(company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().get(enabledService))?company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().get(enabledService):null;
				// The default flag is true whenever the defaults map holds the service key, even
				// when the modifier is null.
				services.add(new Service(enabledService,company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey(enabledService), defaultModifier));
			}
			// inspectionLead is added only for companies with a new-leads program; its flag comes
			// from the same defaults map, and it never has a modifier.
			if(company.getNewLeadsProgram() != null) {
				services.add(new Service("inspectionLead",company.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("inspectionLead"), null));
			}
			integrationReponse = new IntegrationResponse();
			integrationReponse.setDefaultServices(services);
			integrationReponse.setAccountStatus(company.getAccountStatus().toString());
			
			String xmlResponse = integrationReponse.getResponse(jsonResponse);

			// The success answer skips sendResponse and goes straight to the writer.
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
