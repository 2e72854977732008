package net.telrenor.servlets.inspectors.agents;

import java.io.IOException;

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
 * This servlet is used when an inspection company user selects a manage agent link
 * on from an agent search result list.  It displays the agent's company name, first
 * name and RecallChek account username (if applicable).
 * It is a read only screen and only displays information about the agent selected.
 */
public class InspectorManageAgent extends HttpServlet{

	private static final long serialVersionUID = -8706521746398095656L;
	private static Logger log = Logger.getLogger(InspectorManageAgent.class);
	public static final String INSPECTION_COMPANY_NAME = "inspectionCompanyName";
	public static final String INSPECTION_COMPANY_CONTACT = "inspectionCompanyContact";
	public static final String AGENT_USERNAME = "agentUsername";
	public static final String AGENT_NAME = "agentName";

	private static final String JSP = "/isg/inspectors/agents/InspectorManageAgent.fjsp";

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		HttpSession session = request.getSession();
		//Get agent Id passed from agent search result list (if any)
		String agentIdString = request.getParameter("agentId");
		//Get a possible agent id stored on a previous page for screen population
		long agentId = session.getAttribute("agentId") != null && agentIdString == null ? (Long) session.getAttribute("agentId") : 0;
		long companyId = (Long) session.getAttribute("companyId");

		if(agentIdString == null && agentId == 0){
			//If no agent id redirect to the agent search screen
			response.sendRedirect(SearchAgents.FORM_ACTION);
			response.flushBuffer();

		}else if(agentId == 0){

			try{
				agentId = Long.parseLong(agentIdString);
			}catch(NumberFormatException e){
				log.warn(e, e);
			}

			if(agentId == 0){
				//If no agent id redirect to the agent search screen
				response.sendRedirect(SearchAgents.FORM_ACTION);
				response.flushBuffer();

			}else{
				PersistenceInterface pi = null;
				try{
					pi = new PersistenceInterface();
					Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
					boolean allowUnlinkedAgentModification = session.getAttribute("allowUnlinkedAgentModification") != null && (Boolean) session.getAttribute("allowUnlinkedAgentModification");
					if(agent == null || (agent.getSignupCompanyId() != companyId && !allowUnlinkedAgentModification)){
						//Redirect if an invalid agent id is passed or if the company doesn't have
						//access to the requested agent.
						response.sendRedirect(SearchAgents.FORM_ACTION);
						response.flushBuffer();
					}else{

						BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

						request.setAttribute(AGENT_NAME, agent.getFirstName());

						if(agent.getUserName() != null){
							User user = pi.getUserByName(agent.getUserName()).get(0);
							request.setAttribute(AGENT_USERNAME, user.getUserName());
						}

						request.setAttribute(INSPECTION_COMPANY_CONTACT, company.getContactName());
						request.setAttribute(INSPECTION_COMPANY_NAME, company.getCompanyName());
						session.setAttribute("agentId", agentId);
						request.getRequestDispatcher(JSP).forward(request, response);
					}
				}finally{
					if(pi != null){
						pi.close();
					}
				}
			}
		}else{
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		doGet(request, response);
	}
}
