/*
 * Returns an agent's history to an integration account on behalf of a company. doGet runs its
 * checks in stages, each running only while the shared error map is still empty: integration
 * credentials present, integration login (which yields the IntegrationAccount), parameter
 * validation, then the lookup. The agent is found by id when agentId is sent, otherwise by email.
 * Its history is attached only if the agent belongs to the company and the company belongs to the
 * integrator. Every outcome, exceptions included, ends in one IntegrationResponse whose error list
 * is set from the map and which is printed as JSON when a json parameter is present.
 */
package net.telrenor.servlets.integration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.AgentHistory;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class GetAgentHistory
 */
public class GetAgentHistory extends HttpServlet
{
	private static Logger log = Logger.getLogger(GetAgentHistory.class);
	private static final long serialVersionUID = -3242304565319439793L;
	private static final String AGENT_EMAIL = "agentEmail";
	private static final String COMPANY_ID = "companyId";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {   
        PrintWriter out = response.getWriter();
		
		String agentEmail = request.getParameter("agentEmail"), agentIdString = request.getParameter("agentId");
		String companyIdString = request.getParameter("companyId");
		String integrationUserName = request.getParameter("integrationUserName");
		String integrationPassword = request.getParameter("integrationPassword");
		
		// Keyed by message text, so each distinct message appears at most once.
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		
		// Created up front so that the shared tail can always print it.
		IntegrationResponse integrationResponse = new IntegrationResponse();
		
		PersistenceInterface pi = null;
		IntegrationAccount integrationAccount = null;
		
        try
        {
			IntegrationServletUtility.validateIntegrationCredentialsPresent(integrationUserName, integrationPassword, errors);
			
			// The connection opens only once credentials are present; otherwise pi stays null,
			// which the finally block allows for.
			if(errors.size() == 0)
			{
				pi = new PersistenceInterface();
				
				integrationAccount = IntegrationServletUtility.validateIntegrationLogin(pi, integrationUserName, integrationPassword, errors);
			}
			
			// Parameter errors are reported only to callers whose integration login succeeded.
			if(errors.size() == 0)
				validateParameters(agentEmail, agentIdString, companyIdString, errors);
			
			if(errors.size() == 0)
			{
				// validateParameters has already confirmed that companyId is present and passes
				// isValidLong.
				long companyId = Long.parseLong(companyIdString);
				Agent agent = null;
				
				// agentId wins when both identifiers are sent; the email is then checked for
				// format but not used for the lookup.
				if(agentIdString != null)
				{
					long agentId = Long.parseLong(agentIdString);
					
					agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
				}
				else
					agent = DatabaseRoutines.getAgentByEmail(pi, agentEmail);
				
				// Permission needs both conditions: the agent's id is in the company's agent list,
				// and the company belongs to the calling integration account. Failing either gives
				// code 449, while a missing agent gives 450.
				List<Long> allowedAgents = DatabaseRoutines.getAgentIdsByCompany(pi, companyId);
				
				if(agent == null)
		    		errors.put("An agent could not be located for the passed parameters", 
			    				new IntegrationError("An agent could not be located for the passed parameters", "450"));
				else if(!allowedAgents.contains(agent.getId()) || !DatabaseRoutines.isCompanyOfIntegrator(pi, integrationAccount.getId(), companyId))
		    		errors.put("The agent was located, but the inspector does not have permission to view their information", 
		    				new IntegrationError("The agent was located, but the inspector does not have permission to view their information", "449"));
				else
				{
					AgentHistory history = AgentUtility.getAgentHistory(pi, companyId, agent);
					
					integrationResponse.setAgentHistory(history);					
				}
			}
        }
        catch(Exception e)
        {
        	// An exception adds generic code 499, and any errors already gathered stay in the map
        	// and are reported alongside it.
        	log.error("Error retrieving agent history", e);
        	errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
        }
        finally
        {
        	if(pi != null)
        		pi.close();	    		
        }
        
    	// Always called, so the reply carries an error list even when it is empty.
    	integrationResponse.setErrors(IntegrationServletUtility.getErrorListFromMap(errors));
    	String xmlResponse = integrationResponse.getResponse(request.getParameter("json") != null);
    	
        out.print(xmlResponse);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	doGet(request, response);
    }
    
    /**
     * Each check is independent and adds its own entry, so one call can record several errors. For
     * example, agentId "abc" with no companyId records 446 and 452, and the lookup stage is then
     * skipped. Missing both agent id and email records two entries, 444 and 451.
     */
    private void validateParameters(String agentEmail, String agentId, String companyId, Map<String, IntegrationError> errors)
    {
		if(agentEmail == null && agentId == null)
		{
    		errors.put("No agent email address submitted", new IntegrationError("No agent email address submitted", "444"));
    		errors.put("No agent id or primary email submitted", new IntegrationError("No agent id or primary email submitted", "451"));
		}
		
		if(companyId == null)
    		errors.put("No company id submitted", new IntegrationError("No company id submitted", "446"));
		
		if(agentEmail != null && !ValidationUtility.isValidEmail(agentEmail))
    		errors.put("Agent email submitted is in an invalid format", 
    				new IntegrationError("Agent email submitted is in an invalid format", "445"));

		if(agentId != null && !ValidationUtility.isValidLong(agentId))
    		errors.put("Agent id submitted is in an invalid format", 
    				new IntegrationError("Agent id submitted is in an invalid format", "452"));
		
		if(companyId != null && !ValidationUtility.isValidLong(companyId))
    		errors.put("Inspector phone number must be a number", 
    				new IntegrationError("Inspector phone number must be a number", "447"));
    }
}
