package net.telrenor.data.api;

import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;

/**
 * JSON body of a call to the public API: the caller's credentials and the agency or agent the
 * call is about.
 */
public class APIRequest {

	private String userName;
	private String password;
	private Long companyId;
	private Agency agency;
	private Agent agent;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Agency getAgency() {
		return agency;
	}

	public void setAgency(Agency agency) {
		this.agency = agency;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}
}
