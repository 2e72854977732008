/*
 * Resends the registration email to the agent named by the "agentId" request parameter, but only
 * when that agent's signup company is the session's company. doGet parses the id, loads the agent
 * and its signup company, and calls EmailUtility.sendAgentRegistration. The outcome goes onto the
 * request either as a "message" or as an "error" map entry, and the generic form page is rendered
 * with no inputs. doPost simply delegates to doGet.
 */
package net.telrenor.servlets.inspectors.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * This servlet resends the agent registration email to an agent
 * if requested.
 */
@SuppressWarnings("unchecked")
public class ResendAgentEmail extends GenericForm {

	private static final long serialVersionUID = 2739491365847219602L;
	private static Logger log = Logger.getLogger(ResendAgentEmail.class);


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		String agentIdString = request.getParameter("agentId");
		long agentId = 0;
		Map<String, String> errors = new HashMap<String, String>();

		try{
			// A missing or non-numeric parameter makes parseLong throw, which leaves agentId at 0
			// so the request is reported as an invalid agent id.
			agentId = Long.parseLong(agentIdString);
		}catch(NumberFormatException e){
			log.error(e, e);
		}

		if(agentId != 0){
			PersistenceInterface pi = null;
			try{
				pi = new PersistenceInterface();

				Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
				// The signup company is looked up before the ownership check but is only used once
				// the agent passes it.
				BillableGroup company = agent == null ? null : DatabaseRoutines.getObjectById(pi, agent.getSignupCompanyId(), BillableGroup.class);

		    	// Long.equals compares against the raw session object, so a missing companyId or
		    	// one of another type also counts as an invalid agent.
		    	if(agent == null || !Long.valueOf(agent.getSignupCompanyId()).equals(request.getSession().getAttribute("companyId"))){
					log.warn("Invalid agent id " + agentId);
					errors.put("error", "Invalid agent id.");

		    	}else if(company == null){
		    		log.info("No signup company id for this agent");
		    		errors.put("error", "No agent signup company id.");
				}else{

					if(!EmailUtility.sendAgentRegistration(request, agent, company)){
						log.error("Error resending agent registration email for agentid " + agentId);
						errors.put("error", "An error occurred sending the agent registraion email.  Our tech support staff has been notified and and email will be sent shortly.");
					}else{
						request.setAttribute("message", "Agent registration email successfully sent to " + agent.getPrimaryEmail());
					}
				}
			}finally{
				if(pi != null){
					pi.close();
				}
			}
		}else{
			log.warn("Invalid agent id " + agentId);
			errors.put("error", "Invalid agent id.");
		}

		request.setAttribute("error", errors);
		// Action, name and heading are empty because the page only shows the message or error,
		// never an editable form.
		setRequiredAttributes(request, null, "", "", "");
		setInputsAttribute(request, null);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		doGet(request, response);
	}

	/**
	 * No form values or inputs are needed, since the page only reports a result.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) { return null; }

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) { return new ArrayList<Element>(); }
}
