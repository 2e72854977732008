/*
 * Deletes an agent for an integration account through the API. validate requires a nonzero request
 * id, a company id, and an agent found by lookupAgent, which matches either the account's external
 * id mapping or the agent's own id. performAction resolves that id again and removes the agent. It
 * also removes the change-event rows whose parent id is that agent, then answers with the deleted
 * agent's internal id.
 */
package net.telrenor.servlets.api.agent;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class DeleteAgent extends AgentCommonMethod {
	private static final long serialVersionUID = 4736831811601978518L;
	private static Logger log = Logger.getLogger(DeleteAgent.class);

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		PersistenceInterface pi = null;
		APIRequest apiRequest = getAPIRequest(requestBody);
		BillableGroup company = null;
		Agent existingAgent = null;
		Agent requestAgent = apiRequest.getAgent();
		Long requestAgentId = null;

		try {
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi,metaData.getCompanyId(), BillableGroup.class);
			if (company != null) {
				// The id is looked up again here instead of reading the internal id that validate
				// stored in metaData.
				requestAgentId = lookupAgent(metaData,requestAgent);
				existingAgent = DatabaseRoutines.getObjectById(pi,requestAgentId,Agent.class);
				pi.delete(existingAgent);
				// Change events are stored with the agent id as parent id, as in AddAgent, so this
				// removes the agent's change history.
				pi.getSession().createSQLQuery(" delete from fieldchangevent where parentid = " + requestAgentId).executeUpdate();
				apiResponse.setStatus("OK");
				// The reply gives the internal id, which can differ from the external id in the
				// request.
				apiResponse.setMessage(Long.toString(existingAgent.getId()));
			} 
			else {
				apiResponse.setStatus("ERROR");
				apiResponse.setMessage("Could not locate company record from companyId");
			}
		} 
		catch (Exception e) {
			log.error(e, e);
			apiResponse.setStatus("ERROR");
			apiResponse.setMessage("An unexpected error has occurred");
		} 
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	@Override
	protected boolean validate(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		APIRequest apiRequest = getAPIRequest(requestBody);
		boolean validated = super.validate(apiResponse, metaData, requestBody);

		if (validated) {
			if (apiRequest.getAgent() == null) {
				validated = false;
				apiResponse.setMessage("Invalid JSON Request");
			} else if (apiRequest.getAgent().getId() == 0) {
				validated = false;
				apiResponse.setMessage("Invalid Agent ID");
			} else if (metaData.getCompanyId() == 0) {
				validated = false;
				apiResponse.setMessage("Could not locate company record from companyId");
			} else if (!doesAgentExist(metaData, apiRequest.getAgent())) {
				validated = false;
				apiResponse.setMessage("Invalid Agent ID");				
			}
		}

		return validated;
	}

	@Override
	protected boolean authenticateInspector() {
		return true;
	}
}
