package net.telrenor.data.export;

import java.util.Base64;

import net.rws.common.util.HttpUtil;
import net.telrenor.data.bam.BAMAPIRequest;
import net.telrenor.data.bam.BAMAgent;
import net.telrenor.data.recallchek.Agent;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import com.google.gson.Gson;

/**
 * Keeps the agents of the BAM dashboard in step with ours. The dashboard is at the setting
 * bam.url; calls POST a BAMAPIRequest as JSON to /api/agents/save or /api/agents/delete and get
 * back {"status":"OK", "id":<BAM agent id>} (anything else is logged as a failure).
 */
public class BAMDashboardAPI {
	private static Logger log = Logger.getLogger(BAMDashboardAPI.class);

	static String getUrl() {
		return System.getProperty("bam.url", "https://bam.example");
	}

	/**
	 * Sends the changed agent (and, when given, its new photo or company logo) to the dashboard,
	 * under the BAM id and office of the stored agent. A new BAM id is kept on the changed agent.
	 */
	public static void addUpdateAgent(Agent changedAgent, Agent existingAgent, byte[] agentPhoto, byte[] companyLogo, long signupCompanyId) {
		BAMAgent bamAgent = toBAMAgent(changedAgent);
		bamAgent.setId(existingAgent.getBamAgentId());
		bamAgent.setOffice_id(existingAgent.getBamOfficeId());
		bamAgent.setRcAgentId("" + existingAgent.getId());
		if (agentPhoto != null) {
			bamAgent.setUploaded_agent_photo(Base64.getEncoder().encodeToString(agentPhoto));
		}
		if (companyLogo != null) {
			bamAgent.setUploaded_logo_photo(Base64.getEncoder().encodeToString(companyLogo));
		}
		BAMAPIRequest request = new BAMAPIRequest();
		request.setClientCode(existingAgent.getBamDB());
		request.setRcCompanyId(signupCompanyId);
		request.setAgent(bamAgent);
		JSONObject reply = post("/api/agents/save", request);
		if (reply != null && reply.optInt("id", 0) > 0 && existingAgent.getBamAgentId() == null) {
			changedAgent.setBamAgentId(reply.optInt("id"));
		}
	}

	/**
	 * Removes the agent from the company's dashboard.
	 */
	public static void delete(long agentId, long signupCompanyId) {
		BAMAgent bamAgent = new BAMAgent();
		bamAgent.setRcAgentId("" + agentId);
		BAMAPIRequest request = new BAMAPIRequest();
		request.setRcCompanyId(signupCompanyId);
		request.setAgent(bamAgent);
		post("/api/agents/delete", request);
	}

	static BAMAgent toBAMAgent(Agent agent) {
		BAMAgent bamAgent = new BAMAgent();
		bamAgent.setRcAgentId("" + agent.getId());
		bamAgent.setFname(agent.getFirstName());
		bamAgent.setLname(agent.getLastName());
		bamAgent.setEmail(agent.getPrimaryEmail());
		bamAgent.setCellphone(agent.getPhoneNumber());
		bamAgent.setWebsite(agent.getWebsite());
		bamAgent.setCompany(agent.getCompanyName());
		bamAgent.setConciergeStatus(agent.getConciergeStatus());
		return bamAgent;
	}

	/**
	 * Posts the request as JSON to the path of the dashboard. Returns the reply when its status is
	 * "OK", otherwise null.
	 */
	static JSONObject post(String path, Object request) {
		String response = HttpUtil.postJson(getUrl() + path, new Gson().toJson(request));
		JSONObject reply = null;
		try {
			reply = response != null ? new JSONObject(response) : null;
		} catch (Exception e) {
			log.error("Unreadable BAM reply to " + path + ": " + response);
		}
		if (reply == null || !"OK".equals(reply.optString("status"))) {
			log.error("BAM call " + path + " failed: " + response);
			return null;
		}
		return reply;
	}
}
