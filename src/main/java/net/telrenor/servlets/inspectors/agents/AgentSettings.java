/*
 * Shows and saves the session company's default agent settings: four on/off flags kept in the
 * company's preferences. doGet loads the company named by the Long "companyId" session attribute,
 * turns its preferences into a values map with getFormValues and forwards to the generic form
 * page. doPost parses and validates the submitted values. When there are no errors, it writes them
 * onto the loaded company through updateAgentSettings, then re-renders the same form.
 * getPossibleElements lays the checkboxes out in a three-column table, and the persistence
 * interface is closed in a finally block on both paths.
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
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

/**
 * This class handles saving and retrieving agent default settings in the effect
 * for the inspection company at the time of an agent's signup.
 */
public class AgentSettings extends GenericForm {

	private static final long serialVersionUID = -9188545412803874016L;

	/**
	 * These four keys serve as the checkbox input names and as the keys of the values map, and
	 * AGENT_API_SYNCH is also the key in the company's generic preferences map, so renaming one
	 * changes all three.
	 */
	protected static String SEND_MONTHLY_SAMPLE = "sendMonthlySample";
	protected static String SEND_NEW_RECALL_ALERT = "sendNewRecallAlerts";
	protected static String REMOVE_AGENT_RECALLTRAK= "removeAgentRecallTrak";
	protected static String AGENT_API_SYNCH = "agentAPISynch";

	private static final String FORM_ACTION = "/isg/inspectors/agents/AgentSettings";
	private static final String FORM_NAME = "agentSettings";
	private static final String HEADING = "DEFAULT AGENT SETTINGS";


	@SuppressWarnings( { "unchecked" })
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		
		try{
			pi = new PersistenceInterface();
			// Unboxing the session attribute throws a NullPointerException if "companyId" is
			// missing from the session.
			long companyId = (Long) session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// getFormValues only reads its object argument here, so the class is passed as null.
			Map<String, Object> values = getFormValues(null, company, request);
			setValuesAttribute(request, values);
		}finally{
			if(pi != null){
				pi.close();
			}
		}

		// Form attributes are set after the persistence interface is closed because they need only
		// the values map already stored on the request.
		setRequiredAttributes(request, false, FORM_ACTION, FORM_NAME, HEADING);
		setInputsAttribute(request, false);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);

		// Parse errors from getValuesMap and validation errors are merged into one map, so a
		// single non-empty map blocks the update.
		errors.putAll(validateInput(values, null));

        // With any error the company is not loaded or changed, and the form is redrawn with the
        // submitted values and the errors.
        if(errors.size()==0){
        	PersistenceInterface pi = null;
    		HttpSession session = request.getSession();

    		try{
    			pi = new PersistenceInterface();
    			long companyId = (Long) session.getAttribute("companyId");
    			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
    			// The loaded company's preferences are changed in place before the persistence
    			// interface is closed.
    			updateAgentSettings(values, company);
                request.setAttribute("message", "Updated Agent Settings");
    		}finally{
    			if(pi != null){
    				pi.close();
    			}
    		}
        }

        setInputsAttribute(request, null);
        setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
        // The submitted values, not freshly loaded ones, are shown again, so the user sees exactly
        // what they sent.
        setValuesAttribute(request, values);
        request.setAttribute("error", errors);
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}


	/** Update an inspection company's agent settings with values received from the form. */
	private void updateAgentSettings(final Map<String, Object> values, final BillableGroup existingCompany){

		// A flag is on only when its key maps to a non-null value; a checkbox missing from the
		// submitted values turns the flag off.
		existingCompany.getCompanyPreferences().setMonthlyRTSampleToAgents(values.get(SEND_MONTHLY_SAMPLE) != null);
		existingCompany.getCompanyPreferences().setNewRTRecallAlertsToAgents(values.get(SEND_NEW_RECALL_ALERT) != null);
		existingCompany.getCompanyPreferences().setRemoveAgentRecallTrak(values.get(REMOVE_AGENT_RECALLTRAK) != null);
		// This setting has no typed setter and is stored as the string "true" or "false", which
		// getFormValues reads back by comparing with "true".
		existingCompany.getCompanyPreferences().getPreferences().put(AGENT_API_SYNCH, values.containsKey(AGENT_API_SYNCH) ? "true" : "false");
	}


	@Override
	protected Map<String, Object> getFormValues(final Class clazz, final Object object, final HttpServletRequest request) {

		BillableGroup company = (BillableGroup) object;

		Map<String, Object> values = new HashMap<String, Object>();
		values.put(SEND_MONTHLY_SAMPLE, company.getCompanyPreferences().isMonthlyRTSampleToAgents());
		values.put(SEND_NEW_RECALL_ALERT, company.getCompanyPreferences().isNewRTRecallAlertsToAgents());
		values.put(REMOVE_AGENT_RECALLTRAK, company.getCompanyPreferences().isRemoveAgentRecallTrak());
		// A missing key or any stored string other than "true" shows the checkbox unchecked.
		values.put(AGENT_API_SYNCH, "true".equals(company.getCompanyPreferences().getPreferences().get(AGENT_API_SYNCH) ));
		
		return values;
	}


	@Override
	protected List<Element> getPossibleElements(final Object inputConditions) {

		List<Element> elements = new ArrayList<Element>();
		List<Element> tableElements = new ArrayList<Element>();
		// Three columns per row: a right-aligned label, the checkbox, and a third cell that is
		// blank except on the API synch row, where it holds the explanatory text.
		Table table = new Table(tableElements, 3);
		Element element = null;

	    element = new Element("Send Monthly RecallTrak Sample:", Element.Alignment.right);
	    element.getAttributes().put("style", "width: 250px;");
	    tableElements.add(element);
	    element = new CheckBox(SEND_MONTHLY_SAMPLE, "");
	    element.getAttributes().put("style", "width: 20px");
	    tableElements.add(element);
	    tableElements.add(new Element(""));
	    tableElements.add(new Element("Notify Agents of Client's New Recalls:", Element.Alignment.right));
		tableElements.add(new CheckBox(SEND_NEW_RECALL_ALERT, ""));
		tableElements.add(new Element(""));
		tableElements.add(new Element("Remove Agent's Info from RecallTrak Fliers:", Element.Alignment.right));
		tableElements.add(new CheckBox(REMOVE_AGENT_RECALLTRAK, ""));
		tableElements.add(new Element(""));
		tableElements.add(new Element("Agent API Synch:", Element.Alignment.right));
		tableElements.add(new CheckBox(AGENT_API_SYNCH, ""));
		// This description fills the third cell of the API synch row, in place of the blank
		// element used on the other rows.
		element = new Element("Enable Agent API Synch to allow a 3rd Party, such as ISN, to add and update your RecallChek agent records.<br/>DISCLAIMER: Agent data is synchornized by the agent's email. Invalid or duplicate emails in your 3rd Party agent records can result in inaccurate data being written to your RecallChek agent records.", Element.Alignment.left);
		element.getAttributes().put("style", "font-weight: normal;");
		tableElements.add(element);
		tableElements.add(new Submit("submitButton", "Update Default Agent Settings"));
		elements.add(table);

		return elements;
	}
}
