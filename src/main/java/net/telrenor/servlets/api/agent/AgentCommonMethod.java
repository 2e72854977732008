package net.telrenor.servlets.api.agent;

import java.util.List;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.api.agency.AgencyCommonMethod;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Shared agent lookup, keyed by the integration account's external system id.
 */
public abstract class AgentCommonMethod extends AgencyCommonMethod {
	private static final long serialVersionUID = 6571384409729195953L;
	private static Logger log = Logger.getLogger(AgentCommonMethod.class);

	private static final String EXTERNAL_SYSTEM_ID_KEY = "externalSystemID";

	/**
	 * Searches within the company for an agent whose metadata maps the request id under this
	 * account's key, or whose own id equals it. Returns the first match or null, taking a match
	 * through this account's key before a match on the agent's own id. More than one match is only logged.
	 */
	protected Long lookupAgent(APIMetaData metaData, Agent agent) {
		PersistenceInterface pi = null;
		String query = "select agent.id from agents agent inner join agency agency on agency.id=agent.agency_id " + 
			"left join agents_metadata am on am.agents_id=agent.id where agency.company_id=" + metaData.getCompanyId() + 
			" and ((mapkey='" + getExternalSystemIdKey(metaData.getIntegrationAccount().getId()) + "' and element='" + agent.getId() + "') or agent.id=" + agent.getId() + ")" +
			" order by case when mapkey=:key and element=:element then 0 else 1 end, agent.id";
		List<Long> agentIds = null;
		
		try {
			pi = new PersistenceInterface("recalls");
			agentIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
				.setString("key", getExternalSystemIdKey(metaData.getIntegrationAccount().getId())).setString("element", "" + agent.getId()).list();
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		if (agentIds.size() > 1) {
			log.error("Multiple Agents Associated with " + getExternalSystemIdKey(metaData.getIntegrationAccount().getId()) + " Agency Id " + agent.getId());
		}
		
		return (agentIds.size() > 0) ? agentIds.get(0) : null;	
	}

	protected boolean doesAgentExist(APIMetaData metaData, Agent agent) {
		Long agentId = lookupAgent(metaData, agent);
		// Stores the result, possibly null, for later checks that compare against the resolved
		// agent.
		metaData.setInternalId(agentId);
		return (agentId != null);
	}

	@Override
	protected String getExternalSystemIdKey(long integrationAccountId) {
		// For example, account 7 gives "externalSystemID-7".
		return EXTERNAL_SYSTEM_ID_KEY + "-" + integrationAccountId;
	}
}
