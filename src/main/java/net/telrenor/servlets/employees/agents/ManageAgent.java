/*
 * Opens the staff page for managing one agent, chosen by an agentId request parameter or, if none
 * is given, by the agentId remembered in the session. A valid parameter loads the agent and its
 * signup company's details into request attributes and stores the id in the session. A missing,
 * unparseable or unknown id redirects to the agent search. POST is handled the same as GET.
 */
package net.telrenor.servlets.employees.agents;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ManageAgent
 */
public class ManageAgent extends HttpServlet {
	
	private static final long serialVersionUID = -8706521746398095656L;

	private static Logger log = Logger.getLogger(ManageAgent.class);
	
	private static final String JSP = "/isg/employees/agents/EmployeeManageAgent.fjsp";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
		String agentIdString = request.getParameter("agentId");
		// The session id is used only when no request parameter is present; a parameter always
		// forces a fresh load. With no parameter and no session value, agentId stays 0 and the
		// user is redirected.
		long agentId = (session.getAttribute("agentId") == null || agentIdString != null) ? 0 : (Long)session.getAttribute("agentId");
	    if(agentIdString == null && agentId == 0) {
	    	response.sendRedirect("/isg/employees/agents/SearchAgents");
	    	response.flushBuffer();
	    } else if (agentId == 0) {
	    	try {
	    		// A bad parameter such as "abc" is logged, agentId stays 0, and the next check
	    		// redirects to the search page.
	    		agentId = Long.parseLong(agentIdString);
	    	} catch (NumberFormatException e) {
	    		log.warn(e,e);
	    	}
	    	if (agentId == 0) {
	    		response.sendRedirect("/isg/employees/agents/SearchAgents");
		    	response.flushBuffer();
	    	} else {
	    		PersistenceInterface pi = null;
				try {
					pi = new PersistenceInterface();
					Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
					if (agent != null) {
						// The name, username and company attributes are set only for agents with a
						// nonzero signup company id, so other agents reach the page without them.
						if (agent.getSignupCompanyId() != 0) {
							BillableGroup company = DatabaseRoutines.getObjectById(pi, agent.getSignupCompanyId(), BillableGroup.class);
							request.setAttribute("agentName", (agent.getFirstName()));
							List<?> users = agent.getUserName() != null ? pi.getUserByName(agent.getUserName()) : null;
							if (users != null && !users.isEmpty()) {
								User user = (User) users.get(0);
								request.setAttribute("agentUsername", user.getUserName());
							}
							if (company != null) {
								request.setAttribute("inspectionCompanyContact", company.getContactName());
								request.setAttribute("inspectionCompanyName", company.getCompanyName());
							}
						}
						// The id is stored in the session only after the agent has loaded, which
						// lets later requests without a parameter reopen the same agent.
						session.setAttribute("agentId", agentId);
						request.getRequestDispatcher(JSP).forward(request, response);
					} else {
						response.sendRedirect("/isg/employees/agents/SearchAgents");
				    	response.flushBuffer();
					}
				} finally {
					if (pi != null)
						pi.close();
				}
				
				
	    	}
	    } else {
	    	// The session path forwards straight to the page without reloading the agent or
	    	// setting any of its attributes.
	    	request.getRequestDispatcher(JSP).forward(request, response);
	    }
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
