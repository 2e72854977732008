/*
 * Lets staff choose which active newsletter adds the agent in the session receives, shown as one
 * checkbox per add. doGet checks every add the agent has not excluded and renders the form, or,
 * when the "js" parameter is present, returns the script that posts the checkboxes. doPost
 * rebuilds the agent's excluded set from the boxes left unchecked. Both handlers need the agentId
 * session attribute set by the manage-agent page; without it they return without writing a
 * response.
 */
package net.telrenor.servlets.employees.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

/**
 * Servlet implementation class ManageNewsletterAdds
 */
public class ManageNewsletterAdds extends GenericForm {
	private static final long serialVersionUID = -7253298546731277102L;
	
	public static final String FORM_ACTION = "/isg/employees/agents/ManageNewsletterAdds";
	public static final String FORM_NAME = "ManageNewsletterAdds";
	public static final String HEADER = "Mange Newsletter Adds - <a onclick=\"return closeManageNewsLetterAdds()\" href=\"\">Close Window</a>";
	private static final String JSP = "/GenericForm.jsp";
	
	public static final String JS = "js";
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ManageNewsletterAdds() {
        super();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
		long agentId = session.getAttribute("agentId") == null ? 0 : (Long)session.getAttribute("agentId");
		PersistenceInterface pi = null;
		Agent agent = null;
		List<RecallTrakAdd> rtAdds = null;
		Object inputConditions = null;
		Map<String,Object> values = new HashMap<String,Object>();
		if (agentId == 0)
			return;
		try {
			pi = new PersistenceInterface("recalls");
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			// Adds are loaded for the agent's signup company; the loop then marks an add as
			// checked, keyed by its id as text, unless the agent excludes it.
			rtAdds = net.telrenor.util.DatabaseRoutines.getActiveRecallTrakAdds(pi, agent.getSignupCompanyId());
			// The list of active adds doubles as the input conditions, so getPossibleElements
			// builds one checkbox per add from it.
			inputConditions = rtAdds;
			for(RecallTrakAdd add : rtAdds) {
				if(!agent.getExcludedAdds().contains(add))
					values.put(""+ add.getId(), true);
			}
		} finally {
			if (pi != null)
				pi.close();
		}
		// When the "js" parameter is present, the reply is the submit script, not the form.
		if(request.getParameter(JS) != null) {
			String js = getJSSubmit(rtAdds);
    		response.getWriter().print(js);
    		response.flushBuffer();
    		response.getWriter().close();
		} else {
		    setValuesAttribute(request,values);
		    setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
	    	setInputsAttribute(request, inputConditions);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
		long agentId = session.getAttribute("agentId") == null ? 0 : (Long)session.getAttribute("agentId");
		PersistenceInterface pi = null;
		Agent agent = null;
		List<RecallTrakAdd> rtAdds = null;
		Object inputConditions = null;
		Map<String,Object> values = getValuesMap(request, new HashMap<String,String>());
		if (agentId == 0)
			return;
		try {
			pi = new PersistenceInterface("recalls");
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			rtAdds = net.telrenor.util.DatabaseRoutines.getActiveRecallTrakAdds(pi, agent.getSignupCompanyId());
			// The excluded set is cleared and rebuilt, so an add with no key in the submitted
			// values is excluded. Adds that are not currently active are dropped from the set as
			// well.
			agent.getExcludedAdds().clear();
			inputConditions = rtAdds;
			for(RecallTrakAdd add : rtAdds) {
				if(!values.containsKey(""+ add.getId()))
					agent.getExcludedAdds().add(add);
			}
			// The confirmation message is set whenever the agent loads, without checking whether
			// anything changed.
			request.setAttribute("message", "Newsletter Adds Updated");
		} finally {
			if (pi != null)
				pi.close();
		}
		
	    setValuesAttribute(request,values);
	    setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
    	setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class inputClass,
			Object inputConditions, HttpServletRequest request) {
		
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		 // Each checkbox is named by its add id, which matches the keys used in the values maps.
		 // The final element is the link that runs the generated submit function.
		 List<RecallTrakAdd> activeAdds = (List<RecallTrakAdd>) inputConditions;
		List<Element> elements = new ArrayList<Element>();
		for(RecallTrakAdd add : activeAdds)
			elements.add(new CheckBox(add.getId() + "", add.getCompany()));
		elements.add(new Element("<a onclick=\"return submitManageNewsletterAdds()\" href=\"\">Update Adds</a>"));
		return elements;
	}
    
	private String getJSSubmit(List<RecallTrakAdd> recallTrakAdds) {
    	
    	
    	StringBuilder js = new StringBuilder();
    	js.append("function submitManageNewsletterAdds() {\n");
    	// Finds the container by the lower-cased form name, "managenewsletteradds", which the
    	// generated script expects to be the form's element id.
    	js.append("var element = document.getElementById('" + FORM_NAME.toLowerCase() + "');\n");
    	for(RecallTrakAdd add : recallTrakAdds)
    		js.append("var add_" + add.getId() + " = document.getElementById('" + add.getId() + "').checked ? 'true' : '';");
    	js.append("\n" + "var response = postData({");
    	int i = 0;
    	// The comma goes before every entry except the first, so adds with ids 5 and 9 produce
    	// {'5': add_5,'9': add_9}.
    	for(RecallTrakAdd add : recallTrakAdds) {
    		if (i != 0)
    			js.append(",");
    		js.append("'" + add.getId() + "': add_" + add.getId());
    		i++;
    	}
    	// The values are posted back to this servlet's doPost. The container then shows a loading
    	// image and is emptied until loadFunction puts the response HTML back in.
    	js.append("}, '" + FORM_ACTION + "', loadFunction);\n");
    	js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
    	js.append("element.innerHTML = '';\n");
    	js.append("return false;");
    	js.append("}\n");
    	// Runs as the post callback: it fills the container with the response text and clears the
    	// loading image.
    	js.append("function loadFunction() {\n");
    	js.append("var element = document.getElementById('" + FORM_NAME.toLowerCase() + "');\n");
    	js.append("element.innerHTML = this.responseText;\n");
    	js.append("element.style.backgroundImage='';\n");
    	js.append("}");
    	return js.toString();
    }

}
