/*
 * Serves a form for editing one of the logged-in agent's saved contacts. GET loads the contact
 * named by the contact id parameter and the agent named by the session's agentId, checks that the
 * contact is among the agent's contacts, turns it into a field-name-to-value map and forwards to
 * the shared generic form page. POST validates the posted fields, builds a detached contact from
 * them, loads the stored contact by the posted id, repeats the ownership check and copies the
 * editable fields onto the stored contact before closing the persistence session. The form
 * elements, the values map and getAgentContact all use the same field-name constants.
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
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageContact extends GenericForm {

	private static final long serialVersionUID = 4849096555745991458L;
	
    private static Logger log = Logger.getLogger(ManageContact.class);

	/**
	 * Field names shared by the form elements in getPossibleElements, the map built in
	 * getFormValues and the lookups in getAgentContact, so renaming one without the others breaks
	 * the round trip.
	 */
	private static String FIRST_NAME = "firstName";
	private static String LAST_NAME = "lastName";
	private static String EMAIL = "email";
	private static String STREET = "street";
	private static String CITY = "city";
	private static String MARKET_TO = "marketTo";
	
	private static final String FORM_ACTION = "/isg/agents/ManageContact";
	private static final String FORM_NAME = "manageContact";
	private static final String HEADING = "Manage Contact";
    
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		String contactIdString = request.getParameter(ISGServletConstants.CONTACT_ID);
        // The agent id must already be in the session; unboxing a missing attribute throws
        // NullPointerException.
        long agentId = (Long) session.getAttribute("agentId");
        long contactId;
        PersistenceInterface pi = null;
        try {
        	// A missing or non-numeric contact id is logged and the method returns without
        	// forwarding, so no form is rendered.
        	contactId = Long.parseLong(contactIdString);
        } catch(NumberFormatException e){
        	log.warn(e,e);
        	return;
        }
        try {
	        pi = new PersistenceInterface();
	        AgentContact agentContact = DatabaseRoutines.getObjectById(pi, contactId, AgentContact.class);
	        Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
	        // The contact is shown only if it is in the agent's own contact list, compared with
	        // the contact type's equals; otherwise the request is logged and nothing is forwarded.
	        if (!agent.getContacts().contains(agentContact)) {
	            log.warn("Agent "+request.getRemoteUser()+" requested to ManageContact for unauthorized contact "+contactId);
	            return;
	        }
	        
	        // The map includes the stored contact's id, which fills the hidden contact id input so
	        // the later POST names the contact to update.
	        Map<String,Object> values = getFormValues(null, agentContact, request);
	        setInputsAttribute(request, getPossibleElements(null));
	        setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
	        setValuesAttribute(request, values);
	        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
        }
        finally {
        	if (pi!=null) {
        		pi.close();
        	}
        }
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String,String> errors = new HashMap<String,String>();
		// Errors found while reading the posted values go into the same map that validateInput's
		// results are added to below.
		Map<String, Object> values = getValuesMap(request, errors);
		
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			errors.putAll(validateInput(values, null));
			// The update runs only when no field failed; otherwise the form is redisplayed with
			// the posted values and the errors.
			if (errors.size() == 0) {
				// getAgentContact parses the hidden id with Long.parseLong, which the INTEGER
				// validation on that input has already checked.
				AgentContact agentContact = getAgentContact(values);
				AgentContact existingAgentContact = DatabaseRoutines.getObjectById(pi, agentContact.getId(), AgentContact.class);
				long agentId = (Long) request.getSession().getAttribute("agentId");
				Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
				// The ownership check is repeated because the id comes from the posted hidden
				// field, not from the GET that rendered it.
				if (!agent.getContacts().contains(existingAgentContact)) {
					log.warn("Agent "+request.getRemoteUser()+" requested to ManageContact for unauthorized contact "+agentContact.getId());
					return;
				}
				// Only email, street, city and the market-to flag are copied; the stored first and
				// last name stay as they were, whatever was posted.
				mergeContacts(existingAgentContact, agentContact);
		        // A false result from close is treated as a failed update and reported on the
		        // form; true shows the success message.
		        if (!pi.close()) {
					log.error("Error updating agent " + agentContact.getId());
					errors.put("error", "An unexpected error occurred updating your contact.  Please try again");
				}
				else {
					request.setAttribute("message", "Contact Successfully Updated");
				}
			}
			
	        // The form is redisplayed from the posted values, not reloaded, so the user sees what
	        // they entered.
	        setInputsAttribute(request, getPossibleElements(null));
	        setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
	        setValuesAttribute(request, values);
	        request.setAttribute("error", errors);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
		finally {
			if (pi!=null) {
				pi.close();
			}
		}
	}

    /**
     * Writes the posted values onto the loaded instance; newContact only carries them and is not
     * passed to the persistence layer.
     */
    private void mergeContacts(AgentContact existingContact, AgentContact newContact) {
        existingContact.setEmail(newContact.getEmail());
        existingContact.setStreet(newContact.getStreet());
        existingContact.setCity(newContact.getCity());
        existingContact.setMarketTo(newContact.isMarketTo());
    }

    protected AgentContact getAgentContact(Map<String, Object> values) {
        AgentContact agentContact = new AgentContact();
        agentContact.setStreet((String)values.get(STREET));
        agentContact.setCity((String)values.get(CITY));
        agentContact.setEmail((String)values.get(EMAIL));
        agentContact.setFirstName((String)values.get(FIRST_NAME));
        agentContact.setLastName((String)values.get(LAST_NAME));
        agentContact.setId(Long.parseLong((String)values.get(ISGServletConstants.CONTACT_ID)));
        // The checkbox counts as checked whenever its key is present, whatever its value: a posted
        // marketTo=on gives true, an absent key gives false.
        agentContact.setMarketTo(values.get(MARKET_TO)!=null);
        return agentContact;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,HttpServletRequest request) {
		AgentContact agentContact = (AgentContact) object;
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put(FIRST_NAME, agentContact.getFirstName());
		values.put(LAST_NAME, agentContact.getLastName());
		values.put(EMAIL, agentContact.getEmail());
		values.put(STREET, agentContact.getStreet());
		values.put(CITY, agentContact.getCity());
		// Stored as a Boolean here, while getAgentContact reads only whether the key is present.
		values.put(MARKET_TO, agentContact.isMarketTo());
		values.put(ISGServletConstants.CONTACT_ID, agentContact.getId());
		
		return values;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		
		// The hidden id is required and validated as an integer, which is what lets
		// getAgentContact parse it.
		inputs.add(new Hidden(ISGServletConstants.CONTACT_ID, "", true, Input.Validation.INTEGER, "", ""));
		inputs.add(new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "", "", true));
		inputs.add(new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "", "", true));
		// Email uses email validation, with separate messages for a missing value and for a badly
		// formed one.
		inputs.add(new Text(EMAIL, "Email:", true, Input.Validation.EMAIL, "*Email Required", "*Email Required in XXX@XXX.XXX format"));
		inputs.add(new Text(STREET, "Street Address:", true, Input.Validation.STRING, "*Street address required", ""));
		inputs.add(new Text(CITY, "City:", true, Input.Validation.STRING, "*City Required", ""));
		inputs.add(new CheckBox(MARKET_TO, "Market To:", "", ""));
		inputs.add(new Submit("submitButton", "Update Contact"));
		
		return inputs;
	}
}
