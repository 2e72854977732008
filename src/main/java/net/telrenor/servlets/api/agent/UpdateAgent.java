/*
 * Updates an existing agent for an integration account through the API. validate requires the
 * agent to exist and the agency to be known. It also requires a valid email not used by a
 * different agent in the company, and a well-formed phone number if one is given. performAction
 * resolves the agent and agency, normalizes the request's email and phone through their setters,
 * and computes change events against the stored agent. It then copies six fields onto that agent
 * and saves the events; the events must be computed before the copy, because afterwards the stored
 * agent holds the new values and no difference remains.
 */
package net.telrenor.servlets.api.agent;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.util.FieldChangeEventUtility;

import org.apache.log4j.Logger;

public class UpdateAgent extends AgentCommonMethod {
	private static final long serialVersionUID = 4736831811601978518L;
	private static Logger log = Logger.getLogger(UpdateAgent.class);

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		PersistenceInterface pi = null;
		APIRequest apiRequest = getAPIRequest(requestBody);
		BillableGroup company = null;
		Agency requestAgency = null;
		Agent existingAgent = null;
		Agent requestAgent = apiRequest.getAgent();
		Long requestAgencyId = null;
		Long requestAgentId = null;
		User user = null;
		List<FieldChangeEvent> fieldChangeEvents = null;

		try {
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, metaData.getCompanyId(), BillableGroup.class);
			if (company != null) {
				// Both ids come from lookups, so the agent may be addressed by the account's
				// external id or by its own internal id.
				requestAgencyId = lookupAgency(metaData,requestAgent.getAgency());
				requestAgentId = lookupAgent(metaData, requestAgent);
				requestAgency = DatabaseRoutines.getObjectById(pi,requestAgencyId, Agency.class);
				existingAgent = DatabaseRoutines.getObjectById(pi,requestAgentId, Agent.class);
				user = pi.getUserByName(metaData.getIntegrationAccount().getUserName()).get(0);
				// Formatting the request values first keeps a difference that lies only in
				// formatting from being recorded as a change.
				triggerFormatting(requestAgent);
				// Must precede mergeAgents, since after the merge the two agents agree on the
				// copied fields and those changes would not be found.
				fieldChangeEvents = getFieldChangeEvents(existingAgent,requestAgent, requestAgency, user);
				mergeAgents(existingAgent, requestAgent, requestAgency);
				FieldChangeEventUtility.saveFieldChangeEvents(pi,fieldChangeEvents);
				apiResponse.setStatus("OK");
				// The reply holds the internal id of the updated agent, not the request's id.
				apiResponse.setMessage(Long.toString(existingAgent.getId()));
			} else {
				apiResponse.setStatus("ERROR");
				apiResponse.setMessage("Could not locate company record from companyId");
			}
		} catch (Exception e) {
			log.error(e, e);
			apiResponse.setStatus("ERROR");
			apiResponse.setMessage("An unexpected error has occurred");
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	private void triggerFormatting(Agent agent) {
		agent.setPhoneNumber(agent.getPhoneNumber());
		agent.setPrimaryEmail(agent.getPrimaryEmail());
	}

	private List<FieldChangeEvent> getFieldChangeEvents(Agent existingAgent,Agent requestAgent, Agency requestAgency, User user) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// All of the agent's fields are compared. Only the fields copied by mergeAgents can change,
		// so differences in any other field are filtered out below.
		List<FieldChangeEvent> fces = FieldChangeEventUtility.getChangedFields(existingAgent, requestAgent, Agent.class,existingAgent.getId(), user.getId(), existingAgent.getId());
		String[] mergedFCEFieldNames = { "firstName", "lastName", "primaryEmail", "phoneNumber", "website", "agency" };

		// Agency changes are compared by id: moving from agency 5 to 9 adds an event with old
		// value "5" and new value "9".
		if (requestAgency.getId() != existingAgent.getAgency().getId()) {
			fces.add(new FieldChangeEvent(existingAgent.getId(), existingAgent.getId(), Agent.class, user.getId(), new Date(), "agency", Long.toString(existingAgent.getAgency().getId()), Long.toString(requestAgency.getId())));
		}

		// Removing shifts later entries down, so i is stepped back to recheck the same slot: with
		// [firstName, X, website], X at index 1 is removed, website moves to index 1, i becomes 0,
		// and the next pass checks index 1 again.
		for (int i = 0; i < fces.size(); i++) {
			if (!Arrays.asList(mergedFCEFieldNames).contains(fces.get(i).getFieldName())) {
				fces.remove(i);
				i--;
			}
		}

		return fces;
	}

	@Override
	protected boolean validate(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		APIRequest apiRequest = getAPIRequest(requestBody);
		boolean validated = super.validate(apiResponse, metaData, requestBody);

		if (validated) {
			if (apiRequest.getAgent() == null) {
				validated = false;
				apiResponse.setMessage("Invalid JSON Request");
			} else if (!ValidationUtility.isValidEmailSingle(apiRequest.getAgent().getPrimaryEmail())) {
				validated = false;
				apiResponse.setMessage("Invalid Email");
			} else if (apiRequest.getAgent().getId() == 0) {
				validated = false;
				apiResponse.setMessage("Invalid Agent ID");
			} else if (metaData.getCompanyId() == 0) {
				validated = false;
				apiResponse.setMessage("Could not locate company record from companyId");
			} else if (apiRequest.getAgent().getAgency() != null && apiRequest.getAgent().getAgency().getId() != 0 && doesAgencyExist(metaData, apiRequest.getAgent().getAgency())) {
				// Besides checking existence, this stores the found agent's internal id in
				// metaData, which doesOtherAgentExistWithEmail compares against, so the two calls
				// must stay in this order.
				if (!doesAgentExist(metaData, apiRequest.getAgent())) {
					validated = false;
					apiResponse.setMessage("Invalid Agent ID");
				} else if (doesOtherAgentExistWithEmail(metaData, apiRequest.getAgent().getPrimaryEmail())) {
					validated = false;
					apiResponse.setMessage("Agent already exists with email provided. Cannot create.");
				} else if (ValidationUtility.isValidString(apiRequest.getAgent().getPhoneNumber()) && !ValidationUtility.isValidPhoneNumberFormatMany(apiRequest.getAgent().getPhoneNumber())) {
					validated = false;
					apiResponse.setMessage("Invalid Phone Number Format");
				}
			}
			else {
				validated = false;
				apiResponse.setMessage("A Valid Agency ID must be provided");
			}
		}

		return validated;
	}

	/**
	 * Copies exactly the fields named in getFieldChangeEvents' list; a field added here needs its
	 * name added there too, or its change is filtered out of the events.
	 */
	private void mergeAgents(Agent existingAgent, Agent requestAgent, Agency requestAgency) {
		existingAgent.setFirstName(requestAgent.getFirstName());
		existingAgent.setLastName(requestAgent.getLastName());
		existingAgent.setPrimaryEmail(requestAgent.getPrimaryEmail());
		existingAgent.setPhoneNumber(requestAgent.getPhoneNumber());
		existingAgent.setWebsite(requestAgent.getWebsite());
		existingAgent.setAgency(requestAgency);
	}

	/**
	 * Uses its own session, closed even on failure, and relies on metaData.getInternalId() having
	 * been set by doesAgentExist; a null internal id fails the unboxing in the comparison.
	 */
	private boolean doesOtherAgentExistWithEmail(APIMetaData metaData, String primaryEmail) {
		PersistenceInterface pi = null;
		Agent agent = null;
		boolean agentExists = false;
		
		try {
			pi = new PersistenceInterface();
			agent = DatabaseRoutines.getAgentByEmail(pi,primaryEmail, metaData.getCompanyId());
			if (agent != null && agent.getId() != metaData.getInternalId()) {
				agentExists = true;
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		return agentExists;
	}

	@Override
	protected boolean authenticateInspector() {
		return true;
	}
}
