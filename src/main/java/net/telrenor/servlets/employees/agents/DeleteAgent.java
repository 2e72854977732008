/*
 * Deletes Agent records through the generic delete servlet, using a "recalls" persistence session.
 * The alterObject hook also removes the agent's login User and, for agents tied to a signup
 * company, calls the dashboard API's delete.
 */
package net.telrenor.servlets.employees.agents;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.export.BAMDashboardAPI;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;
import net.rws.common.util.SearchCriteria;

/**
 * Servlet implementation class DeleteAgent
 */
public class DeleteAgent extends GenericDeleteObject {
	private static final long serialVersionUID = 9079893908773260903L;
	
    @Override
    protected Class getDesignatedClass() {
        return Agent.class;
    }

    @Override
    protected PersistenceInterface getPersistenceInterface() {
        return new PersistenceInterface("recalls");
    }

    @Override
    protected String getSubmitLabel() {
        return null;
    }
    
    @Override
    protected void alterObject(PersistenceInterface pi, DBObject object) {
    	Agent agent = (Agent) object;
    	deleteAgentUser(pi, agent);
    	if (agent.getSignupCompanyId() != 0)
    		BAMDashboardAPI.delete(agent.getId(), agent.getSignupCompanyId());
    }

	/**
	 * Does nothing for a null agent or one without a user name. Otherwise it looks up Users by
	 * exact user name and deletes only the first match, if there is one.
	 */
	public static void deleteAgentUser(PersistenceInterface pi, Agent agent) {
		if (agent != null && agent.getUserName() != null) {
			String userName = agent.getUserName();
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			User user = null;
			List<User> users = null;
			constraints.add(new SearchCriteria("userName",userName,SearchCriteria.searchTypes.EQUALITY));
			users = (List<User>) pi.searchClassByCriteria(User.class, constraints);
			if (users.size() > 0) {
				user = users.get(0);
				pi.delete(user);
			}
		}
	}
}
