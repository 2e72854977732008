/*
 * Shows and edits the logged-in agent's monthly marketing email text in a rich text editor. For a
 * given month, GET shows the agent's own text if the agent's solicitations-by-month map has an
 * entry for it, and otherwise the general content for that month from the first RecallTrakContent
 * record. POST stores the posted editor text under the month, or removes the agent's entry when
 * the text is empty so that the general content shows again. Both methods pass the month, the
 * editor text and a fixed editor width to the same page.
 */
package net.telrenor.servlets.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.RecallTrakContent;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class MarketingContent extends HttpServlet {
	
	private static final long serialVersionUID = 626491046968628440L;
	
	private static Logger log = Logger.getLogger(MarketingContent.class);

	/**
	 * Upper limit on the posted editor text in characters, HTML markup included.
	 */
	public static final int MAX_LENGTH = 50000;
	public static final String MONTH = "month";
	/**
	 * Request parameter and attribute name for the editor content; POST reads it and both methods
	 * write it back.
	 */
	public static final String RTE = "rte1";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	private static final String MARKETING_JSP = "/isg/agents/MarketingContent.fjsp";
	public static final String FORM_NAME = "agentMarketingContent";
	public static final String FORM_ACTION = "/isg/agents/MarketingContent";
    private static final String RTE_WIDTH = "550";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
    	HttpSession session = request.getSession(true);
    	log.info("GET called on Marketing");
		try {
	    	pi = new PersistenceInterface();
	        long agentId = (Long) session.getAttribute("agentId");
	        Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
	        String month = request.getParameter(MONTH);
	        String rte = "";
	        // Default content comes from the first record of an unfiltered search; get(0) throws
	        // IndexOutOfBoundsException when no record exists.
	        RecallTrakContent recallContent = (RecallTrakContent)pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList()).get(0);
	        
	        if (month==null) {
	        	// Calendar.MONTH is zero-based, and the same number is used as the month key, so
	        	// in March this is 2.
	        	int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
	        	Map<Integer, String> solicitations = agent.getSolicitationsByMonth();
	        	String agentContentKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.General_Content, currentMonth);
	        	// The agent's own entry takes precedence over the default. For example, with an
	        	// entry under key 2, March shows that text; without one it shows the general
	        	// content stored under the key for month 2.
	        	rte = (solicitations.containsKey(currentMonth) ? solicitations.get(currentMonth) : recallContent.getContent().get(agentContentKey));
	        	request.setAttribute(MONTH, currentMonth);
	        }
	        else if (month != null) {
	        	// A posted month is used as given; a non-numeric value makes parseInt throw
	        	// NumberFormatException.
	        	int monthInt = Integer.parseInt(month);
	        	Map<Integer, String> solicitations = agent.getSolicitationsByMonth();
	        	String agentContentKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.General_Content, monthInt);
	        	rte = (solicitations.containsKey(monthInt) ? solicitations.get(monthInt) : recallContent.getContent().get(agentContentKey));
	        	request.setAttribute(MONTH, monthInt);
	        }
	        
	        request.setAttribute("rteWidth", RTE_WIDTH);
	        request.setAttribute(RTE, rte);
	        
	        RequestDispatcher dispatcher = request.getRequestDispatcher(MARKETING_JSP);
			dispatcher.forward(request, response);
		}
		finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession(true);
		log.info("POST called on agents/MarketingContent");
		try {
			pi = new PersistenceInterface();
			long agentId = (Long) session.getAttribute("agentId");
			Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			String month = request.getParameter(MONTH);
			String rte = request.getParameter(RTE);
			
			if (month!=null) {
				int monthInt = Integer.parseInt(month);
				// Text over the limit is not saved; the error is shown and the posted text is sent
				// back for editing.
				if (rte.length()>MAX_LENGTH) {
		        	request.setAttribute(ERROR, "*The maximum character limit of "+MAX_LENGTH+" has been reached.  Please reduce the amount of content." +
		        			"  Characters include any white space, returns, and special html formatting associated with font types, sizing, etc." +
		        			" that may not be visible in the editor.  Selecting \"View Source\" will show the actual characters being used.");
				}
				else {
					// Text that is blank or only a single <br>, as an editor cleared of content
					// may post, counts as empty.
					if (rte.trim().length()>0 && !"<br>".equals(rte.trim())) {
						// The change is made on the agent loaded in this persistence session,
						// which is closed in finally.
						agent.getSolicitationsByMonth().put(monthInt, rte);
						request.setAttribute(SUCCESS, "Updated Monthly Email Message");
					} else {
						// Empty text removes the agent's text for that month, and the success
						// message appears only if there was an entry to remove.
						if (agent.getSolicitationsByMonth().containsKey(monthInt)) {
							agent.getSolicitationsByMonth().remove(monthInt);
							request.setAttribute(SUCCESS, "Updated Monthly Email Message");
						}
					}
				}
				request.setAttribute(MONTH, monthInt);
			} else {
				// Without a month nothing is changed, and the page is redisplayed without a month
				// attribute.
				log.warn("No month value posted for "+MARKETING_JSP);
			}
			request.setAttribute("rteWidth", RTE_WIDTH);
			// The posted text is returned to the editor whatever the outcome.
			request.setAttribute(RTE, rte);
			RequestDispatcher dispatcher = request.getRequestDispatcher(MARKETING_JSP);
			dispatcher.forward(request, response);
		}
		finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}

}
