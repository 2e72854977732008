/*
 * Creates an agent for an integration account through the API. validate requires several things
 * before it passes: an agent with a valid email, a nonzero external id, a company id, and an
 * existing agency. It also requires that no agent in the company is mapped to that external id or
 * uses that email, and that any phone number given is well formed. performAction stores the
 * request id as metadata under the account's key and saves the agent as a new row. It then records
 * a signup-date change event and answers with the new internal id.
 */
package net.telrenor.servlets.api.agent;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.util.FieldChangeEventUtility;

import org.apache.log4j.Logger;

public class AddAgent extends AgentCommonMethod {
	private static final long serialVersionUID = 4736831811601978518L;
	private static Logger log = Logger.getLogger(AddAgent.class);

	/**
	 * Field name for the signup change event, whose old value is null and whose new value is the
	 * save time as an SQL date-time string.
	 */
	private static final String SIGNUP_DATE = "signupDate";

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		PersistenceInterface pi = null;
		APIRequest apiRequest = getAPIRequest(requestBody);
		BillableGroup company = null;
		Agent agent = apiRequest.getAgent();
		Agency agency = null;
		User user = null;
		Long existingAgencyId = null;

		try {
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, metaData.getCompanyId(), BillableGroup.class);
			if (company != null) {
				// The agency id is resolved through lookupAgency rather than used as given;
				// validate requires it to be nonzero and known.
				existingAgencyId = lookupAgency(metaData, agent.getAgency());
				agency = DatabaseRoutines.getObjectById(pi, existingAgencyId, Agency.class);
				// The acting user is the first user whose name matches the integration account's
				// user name; an empty result makes get(0) throw, which the catch turns into the
				// generic error.
				user = pi.getUserByName(metaData.getIntegrationAccount().getUserName()).get(0);
				// Re-set the email so the setter applies its formatting
				agent.setPrimaryEmail(agent.getPrimaryEmail());
				agent.setSignupCompanyId(company.getId());
				agent.setAgency(agency);
				// Must run before the id is zeroed, since the request's id is the external system
				// id kept here as metadata: account 7 with request id 1234 stores
				// "externalSystemID-7" -> "1234".
				agent.getMetaData().put(getExternalSystemIdKey(metaData.getIntegrationAccount().getId()), Long.toString(agent.getId()));
				// An id of 0 makes save insert a new row instead of targeting an existing agent
				// with that number.
				agent.setId(0);
				pi.save(agent);
				// Flushing writes the insert before the change event that refers to the agent's id
				// is saved.
				pi.flush();
				saveSignupDateFieldChangeEvent(pi, agent.getId(), user.getId());
				apiResponse.setStatus("OK");
				// The message carries the new internal id, not the external id sent in the
				// request.
				apiResponse.setMessage(Long.toString(agent.getId()));
			}
			else {
				apiResponse.setStatus("ERROR");
				apiResponse.setMessage("Could not locate company record from companyId");
			}
		}
		catch(Exception e) {
			// Any failure, including a missing agency or user, ends in the same generic message;
			// the details go only to the log.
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
			}
			else if (!ValidationUtility.isValidEmailSingle(apiRequest.getAgent().getPrimaryEmail())) {
				validated = false;
				apiResponse.setMessage("Invalid Email");
			}
			else if (apiRequest.getAgent().getId() == 0) {
				validated = false;
				apiResponse.setMessage("Invalid ID. Provide Extenral System Id");
			}
			else if (metaData.getCompanyId() == 0) {
				validated = false;
				apiResponse.setMessage("Could not locate company record from companyId");				
			}
			else if (apiRequest.getAgent().getAgency() != null && apiRequest.getAgent().getAgency().getId() != 0 && doesAgencyExist(metaData, apiRequest.getAgent().getAgency())) {
				// Matches either this account's external id mapping or an agent whose own id
				// equals the request id; the found id is also stored in metaData.
				if (doesAgentExist(metaData, apiRequest.getAgent())) {
					validated = false;
					apiResponse.setMessage("Agent with External ID Exists. Cannot Create/Update");
				}
				else if (doesAgentExist(metaData.getCompanyId(), apiRequest.getAgent().getPrimaryEmail())) {
					validated = false;
					apiResponse.setMessage("Agent already exists with email provided. Cannot create.");					
				}
				else if (ValidationUtility.isValidString(apiRequest.getAgent().getPhoneNumber()) && !ValidationUtility.isValidPhoneNumberFormatMany(apiRequest.getAgent().getPhoneNumber())) {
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
	 * Opens its own persistence session for one lookup by email within the company and closes it
	 * even when the lookup throws.
	 */
	private boolean doesAgentExist(long companyId, String email) {
		PersistenceInterface pi = null;
		Agent agent = null;
		
		try {
			pi = new PersistenceInterface();
			agent = DatabaseRoutines.getAgentByEmail(pi, email, companyId);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		return (agent != null);
	}

	private void saveSignupDateFieldChangeEvent(PersistenceInterface pi, long agentId, long userId) throws InvocationTargetException, IllegalAccessException {
		// The agent id serves as both the object id and the parent id of the event.
		FieldChangeEvent fieldChangeEvent = new FieldChangeEvent(agentId, agentId, Agent.class, userId, new Date(), SIGNUP_DATE, null, FormatUtility.getDateTimeSQLString(new Date()));
		FieldChangeEventUtility.saveFieldChangeEvents(pi, Collections.singletonList(fieldChangeEvent));
	}

	@Override
	protected boolean authenticateInspector() {
		return true;
	}
}
