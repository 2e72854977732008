/*
 * Creates, updates and deletes BAM dashboard offices and agents from our agencies and agents. Each
 * method builds a BAMAPIRequest, hands it to BAMDashboardAPI.post, and returns true when that
 * gives back a reply; it returns false on a null input or a failed call. The create methods write
 * the positive id from the reply onto the object passed in, and that object's update calls then
 * send the same id.
 */
package net.telrenor.data.export;

import net.telrenor.data.bam.BAMAPIRequest;
import net.telrenor.data.bam.BAMAgent;
import net.telrenor.data.bam.BAMOffice;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;

import org.codehaus.jettison.json.JSONObject;

/**
 * The BAM dashboard's office and agent calls run by the trigger events: each POSTs a
 * BAMAPIRequest as JSON to bam.url + /api/v2/offices/{create,update,delete} or
 * /api/v2/agents/{create,update,delete} and is handled when the reply's status is "OK" (see
 * BAMDashboardAPI). A created agency or agent keeps the BAM id the reply gives.
 */
public class BAMDashboardAPI2 {

	/**
	 * Returns false without a call when agency is null. The id is copied only when the reply's id
	 * is above 0, so an "OK" reply with no id still returns true but leaves bamOfficeId unchanged.
	 */
	public static boolean createAgency(Agency agency) {
		if (agency == null) {
			return false;
		}
		JSONObject reply = BAMDashboardAPI.post("/api/v2/offices/create", officeRequest(agency));
		if (reply != null && reply.optInt("id", 0) > 0) {
			agency.setBamOfficeId(reply.optInt("id"));
		}
		return reply != null;
	}

	/**
	 * Sends the same office fields as create, including the stored BAM id; a null agency returns
	 * false with no call made.
	 */
	public static boolean updateAgency(Agency agency) {
		return agency != null && BAMDashboardAPI.post("/api/v2/offices/update", officeRequest(agency)) != null;
	}

	/**
	 * Sends only the office's BAM id and the company id, with no other agency fields.
	 */
	public static boolean deleteAgency(long isgCompanyId, int bamOfficeId) {
		BAMOffice office = new BAMOffice();
		office.setId(bamOfficeId);
		BAMAPIRequest request = new BAMAPIRequest();
		request.setRcCompanyId(isgCompanyId);
		request.setOffice(office);
		return BAMDashboardAPI.post("/api/v2/offices/delete", request) != null;
	}

	/**
	 * Works like createAgency: a null agent returns false, and the BAM agent id is set only from a
	 * positive id in an "OK" reply.
	 */
	public static boolean createAgent(Agent agent) {
		if (agent == null) {
			return false;
		}
		JSONObject reply = BAMDashboardAPI.post("/api/v2/agents/create", agentRequest(agent));
		if (reply != null && reply.optInt("id", 0) > 0) {
			agent.setBamAgentId(reply.optInt("id"));
		}
		return reply != null;
	}

	public static boolean updateAgent(Agent agent) {
		return agent != null && BAMDashboardAPI.post("/api/v2/agents/update", agentRequest(agent)) != null;
	}

	/**
	 * Sends only the BAM agent id and the company id, unlike BAMDashboardAPI.delete, which names
	 * the agent by our id.
	 */
	public static boolean deleteAgent(long isgCompanyId, int bamAgentId) {
		BAMAgent bamAgent = new BAMAgent();
		bamAgent.setId(bamAgentId);
		BAMAPIRequest request = new BAMAPIRequest();
		request.setRcCompanyId(isgCompanyId);
		request.setAgent(bamAgent);
		return BAMDashboardAPI.post("/api/v2/agents/delete", request) != null;
	}

	/**
	 * Shared by create and update. The office id sent is whatever the agency holds, so on create
	 * it is the agency's value before any reply.
	 */
	private static BAMAPIRequest officeRequest(Agency agency) {
		BAMOffice office = new BAMOffice();
		office.setId(agency.getBamOfficeId());
		office.setRcAgencyId("" + agency.getId());
		office.setName(agency.getCompanyName());
		office.setAddress(agency.getAddress());
		office.setCity(agency.getCity());
		office.setState(agency.getState());
		office.setZip(agency.getZipCode());
		office.setPhone(agency.getPhoneNumber());
		BAMAPIRequest request = new BAMAPIRequest();
		// The check avoids a NullPointerException when the agency has no company; the request then
		// carries a null company id.
		request.setRcCompanyId(agency.getCompany() != null ? agency.getCompany().getId() : null);
		request.setOffice(office);
		return request;
	}

	/**
	 * Starts from BAMDashboardAPI.toBAMAgent, then adds the agent's own BAM ids, client code and
	 * signup company; unlike addUpdateAgent, every value comes from this one agent object.
	 */
	private static BAMAPIRequest agentRequest(Agent agent) {
		BAMAgent bamAgent = BAMDashboardAPI.toBAMAgent(agent);
		bamAgent.setId(agent.getBamAgentId());
		bamAgent.setOffice_id(agent.getBamOfficeId());
		BAMAPIRequest request = new BAMAPIRequest();
		request.setClientCode(agent.getBamDB());
		request.setRcCompanyId(agent.getSignupCompanyId());
		request.setAgent(bamAgent);
		return request;
	}
}
