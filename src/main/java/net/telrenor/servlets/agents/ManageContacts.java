/*
 * Lets the logged-in agent choose which contacts receive marketing, with one checkbox per contact.
 * GET and POST both build the same list: the agent's saved contacts, plus contacts that
 * AgentUtility returns for property ids found by the agent's emails and not yet covered by saved
 * contacts, inserted at the front and then sorted alphabetically. Each checkbox is named contact
 * followed by its index in that sorted list, so POST can match posted boxes to contacts only
 * because it rebuilds the list in the same order. POST sets each contact's market-to flag from the
 * posted values and redisplays the page.
 */
package net.telrenor.servlets.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.AgentContact;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;

public class ManageContacts extends GenericForm {

	private static final long serialVersionUID = -240871627673234320L;
	private static final String FORM_ACTION = "/isg/agents/ManageContacts";
	private static final String FORM_NAME = "manageContacts";
	private static final String HEADING = "Manage Contacts";
	/**
	 * Request attribute name under which the contact list is handed to the page.
	 */
	public static final String CONTACTS = "contacts";
	public static final String CONTACT = "contact";
	private static final String JSP = "/isg/agents/ManageContacts.fjsp";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
        long agentId = (Long) session.getAttribute("agentId");
		try {
			pi = new PersistenceInterface();
			Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			// Property ids linked to any of the agent's emails; those already present among saved
			// contacts are subtracted next, and the rest are turned into contacts at the front of
			// the list.
			List<Long> recallchekIds = DatabaseRoutines.getPropertyIdsByAgentEmails(pi, agent.getEmails());
			List<Long> unsavedRecallChekIds = AgentUtility.subtractPropertyIds(agent.getContacts(), recallchekIds);
			agent.getContacts().addAll(0, AgentUtility.getAgentContacts(pi,unsavedRecallChekIds));
            // Sorting fixes the index order that names the checkboxes, and it must match the order
            // built in doPost.
            AgentUtility.sortAgentContactsAlphabetical(agent.getContacts());
			setRequiredAttributes(request, agent.getContacts(), FORM_ACTION, FORM_NAME, HEADING);
	        // Each checkbox starts in its contact's current market-to state.
	        setValuesAttribute(request, getFormValues(null, agent.getContacts(), request));
	        request.setAttribute(CONTACTS, agent.getContacts());
			request.getRequestDispatcher(JSP).forward(request, response);
		}
		finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
        long agentId = (Long) session.getAttribute("agentId");
        Map<String,String> errors = new HashMap<String,String>();
		try {
			pi = new PersistenceInterface();
			Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			List<Long> recallchekIds = DatabaseRoutines.getPropertyIdsByAgentEmails(pi, agent.getEmails());
			List<Long> unsavedRecallChekIds = AgentUtility.subtractPropertyIds(agent.getContacts(), recallchekIds);
			// The same merge and sort as doGet, so index i here is the contact shown as box i,
			// provided the set of contacts has not changed between the two requests.
			agent.getContacts().addAll(0, AgentUtility.getAgentContacts(pi,unsavedRecallChekIds));
			AgentUtility.sortAgentContactsAlphabetical(agent.getContacts());
			Map<String, Object> values = getValuesMap(request, errors);
			// Flags are set on the contacts loaded in this persistence session, which is closed in
			// finally.
			updateAgentContacts(agent.getContacts(), values);
			setRequiredAttributes(request, agent.getContacts(), FORM_ACTION, FORM_NAME, HEADING);
	        request.setAttribute(CONTACTS, agent.getContacts());
	        setValuesAttribute(request, getFormValues(null, agent.getContacts(), request));
			// The message is set whenever the update loop finishes.
			request.setAttribute("message", "Contacts Updated");
			request.getRequestDispatcher(JSP).forward(request, response);
		}
		finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Every contact in the list gets its flag set, and a box missing from the posted values clears
	 * it. Example: with three contacts and only contact0 and contact2 posted, the first and third
	 * are marked and the second is cleared.
	 */
	private void updateAgentContacts(List<AgentContact> contacts, Map<String,Object> values) {
		for (int i=0; i<contacts.size(); i++) {
			AgentContact contact = contacts.get(i);
			String key = "contact"+i;
			boolean isMarketTo = values.containsKey(key);
			contact.setMarketTo(isMarketTo);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,HttpServletRequest request) {
		List<AgentContact> agentContacts = (List<AgentContact>) object;
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i=0; i<agentContacts.size(); i++) {
			AgentContact agentContact = agentContacts.get(i);
			// Keys match the checkbox names built in getPossibleElements for the same index.
			values.put("contact"+i, agentContact.isMarketTo());
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<AgentContact> agentContacts = (List<AgentContact>) inputConditions;

		List<Element> inputs = new ArrayList<Element>();
		for (int i=0; i<agentContacts.size(); i++) {
			AgentContact agentContact = agentContacts.get(i);
			// The label joins last name, first name, street, city and email, with HTML line breaks
			// between name, address and email.
			String label = agentContact.getLastName()+", "+agentContact.getFirstName()+
				"<br/>"+agentContact.getStreet()+" "+agentContact.getCity()+
				"<br>"+agentContact.getEmail();
			Input input = new CheckBox("contact"+i, label, "", "");
			inputs.add(input);
		}
		// The submit button is added after all checkboxes.
		inputs.add(new Submit("submitButton", "Update Contacts"));

		return inputs;
	}
}
