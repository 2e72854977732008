/*
 * Serves a form through which the agent named by the session's agentId requests a concierge call
 * for a client property. GET and POST both load that agent and the agent's recent inspections.
 * They turn the distinct street names into autocomplete suggestions and pass them as the single
 * input condition that getPossibleElements unpacks. POST validates the submitted values and, when
 * no errors remain, builds a ResidentialProperty from them, saves it under the fixed concierge
 * company, sends a notification email and reports the new id. Both paths finish by forwarding to
 * the same JSP with the recent inspections attached.
 */
package net.telrenor.servlets.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

public class RequestConciergeCall extends GenericForm {
	private static final long serialVersionUID = 7770354980340702479L;
	
	public static final String FORM_ACTION = "/isg/agents/RequestConciergeCall";
	public static final String FORM_NAME = "RequestConciergeCall";
	public static final String HEADING = "Request Concierge Call";
	private static final String JSP = "/isg/agents/RequestConciergeCall.fjsp";
	/**
	 * Positions of the columns in each recent-inspection row, matching the order of the select
	 * list given in doGet and doPost, so changing one means changing the other.
	 */
	public static final int PROPERTY_ID_INDEX = 0;
	public static final int FIRST_NAME_INDEX = 1;
	public static final int LAST_NAME_INDEX = 2;
	public static final int STREET_INDEX = 3;
	public static final int CITY_INDEX = 4;
	public static final int STATE_INDEX = 5;
	public static final int ZIP_INDEX = 6;
	public static final int INSPECTION_DATE_INDEX = 7;
	public static final int PHONE_INDEX = 8;
	public static final int ALT_PHONE_INDEX = 9;
	public static final int EMAIL_INDEX = 10;
	public static final int COMPANY_NAME_INDEX = 11;
	public static final String RECENT_INSPECTIONS = "recentInspections";
	/**
	 * Id of the BillableGroup that saveProperty assigns to every concierge submission.
	 */
	public static final long AGENT_CONCIERGE_COMPANY = 127317987L;
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		Object[] inputConditions = null;
		// The session must hold agentId as a Long; if the attribute is absent, unboxing it fails
		// before any database work.
		long agentId = (Long)request.getSession().getAttribute("agentId");
		PersistenceInterface pi = null;
		Agent agent = null;
		List<Object[]> recentInspections = null; 
		List<String> streets = null;
		
		try {
			pi = new PersistenceInterface("recalls");
			
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			// Rows come back as Object arrays in select-list order; doPost repeats the same column
			// list.
			recentInspections = DatabaseRoutines.getPropertyInfoByAgentEmails(pi, agent.getEmails(), 
					"distinct(p.id), p.firstname, p.lastname, p.street, p.city, p.state, p.zipcode, p.inspectiondate, p.phonenumber, p.alternatephonenumber, p.clientemails, c.companyname");
			streets = getStreets(recentInspections);
			
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// getPossibleElements expects an Object array with the street list at index 0.
		inputConditions = new Object[] {streets};
		
		request.setAttribute(RECENT_INSPECTIONS, recentInspections);
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Object[] inputConditions = null;
		Map<String, String> errors = new HashMap<String, String>();
		// Parsing the form values can already record errors, and these are kept together with the
		// validation errors added below.
		Map<String, Object> values = getValuesMap(request, errors);
		long agentId = (Long)request.getSession().getAttribute("agentId");
		PersistenceInterface pi = null;
		Agent agent = null;
		List<Object[]> recentInspections = null; 
		List<String> streets = null;
		
		try {
			pi = new PersistenceInterface("recalls");
			
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			recentInspections = DatabaseRoutines.getPropertyInfoByAgentEmails(pi, agent.getEmails(), 
					"distinct(p.id), p.firstname, p.lastname, p.street, p.city, p.state, p.zipcode, p.inspectiondate, p.phonenumber, p.alternatephonenumber, p.clientemails, c.companyname");
			streets = getStreets(recentInspections);
			// validateInput receives the same conditions that build the form elements, including
			// the street suggestions.
			inputConditions = new Object[] {streets};
			errors.putAll(validateInput(values, inputConditions));
			
			// Only an error-free submission is saved. The returned property id becomes the
			// message, and values are replaced by an empty map so the form renders blank after
			// success.
			if (errors.size() == 0) {
				request.setAttribute("message", saveProperty(pi, values, agentId, agent.getPrimaryEmail()));
				values = new HashMap<String, Object>();
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// On failure the entered values and errors go back to the page so the user can correct
		// them.
		setValuesAttribute(request, values);
		request.setAttribute("error", errors);
		request.setAttribute(RECENT_INSPECTIONS, recentInspections);
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	
	/**
	 * Builds the property from the form and stamps submitter and last editor as "<agentId>,
	 * agent". It records the agent's primary email as buyer's agent and attaches the concierge
	 * company, then saves. The id is read after pi.save for both the notification email subject
	 * and the return value.
	 */
	private long saveProperty(PersistenceInterface pi, Map<String, Object> values, long agentId, 
			String buyersAgentEmail) {
		ResidentialProperty property = getPropertyFromForm(values);
		BillableGroup company = new BillableGroup();
		
		company.setId(AGENT_CONCIERGE_COMPANY);
		property.setSubmittedBy(agentId + ", agent");
		property.setLastEdited(agentId + ", agent");
		property.setBuyersAgentEmails(buyersAgentEmail);
		property.setCompany(company);
		
		pi.save(property);
		pi.close();
		
		SendEmail.sendHtmlEmail("submissions@mailhost.example", "New Agent Concierge Submission - " + property.getId(), 
				"New Agent Concierge Submission - " + property.getId() + " - " + buyersAgentEmail);

		
		return property.getId();
	}
	
	
	/**
	 * Maps form keys onto a new ResidentialProperty. propertyId comes from the hidden field and
	 * defaults to 0 when the key is absent; it is stored as the ADT property bean id, so a hidden
	 * value "42" gives setAdtPropertyBeanId(42).
	 */
	private ResidentialProperty getPropertyFromForm(Map<String, Object> values) {
		ResidentialProperty property = new ResidentialProperty();
		long propertyId = values.containsKey("propertyId") ? Long.parseLong((String)values.get("propertyId")) : 0l;
		String firstName = (String)values.get("clientFirstName");
		String lastName = (String)values.get("clientLastName");
		String phone = (String)values.get("clientPhoneNumber");
		String altPhone = (String)values.get("alternateClientPhoneNumber");
		String email = (String)values.get("clientEmail");
		String street = (String)values.get("address");
		String city = (String)values.get("city");
		String state = (String)values.get("state");
		String zipCode = (String)values.get("zipcode");
		Date inspectionDate = FormatUtility.getDateFromField((String)values.get("inspectionDate"));
		
		property.setAdtPropertyBeanId(propertyId);
		property.setFirstName(firstName);
		property.setLastName(lastName);
		property.setPhoneNumber(phone);
		property.setAlternatePhoneNumber(altPhone);
		property.setClientEmails(email);
		property.setStreet(street);
		property.setCity(city);
		property.setState(state);
		property.setZipcode(zipCode);
		property.setInspectionDate(inspectionDate);
		
		return property;
	}
	
	
	@Override
	protected Map<String, Object> getFormValues(@SuppressWarnings("rawtypes") Class clazz, Object object, 
			HttpServletRequest request) {
		return null;
	}

	/**
	 * Builds the form from the street list at index 0 of the conditions. The list is registered
	 * under the key "streets", which the address field names as its suggestion source.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] conditionsArray = (Object[])inputConditions;
		@SuppressWarnings("unchecked")
		List<String> streets = (List<String>)conditionsArray[0];
		List<Element> elements = new ArrayList<Element>();
		AutoCompleteArrays arrays = new AutoCompleteArrays();
		
		Input input = null;
		
		arrays.getAutoCompleteArrays().put("streets", streets);
		elements.add(arrays);
		elements.add(new Hidden("propertyId", "", false, "", ""));
		elements.add(new Text("clientFirstName", "First Name", true, Input.Validation.STRING));
		elements.add(new Text("clientLastName", "Last Name", true, Input.Validation.STRING));
		
		elements.add(new Text("city", "City", true, Input.Validation.STRING));
		elements.add(new Text("state", "State", true, Input.Validation.STATE));
		elements.add(new Text("zipcode", "Zip Code", true, Input.Validation.ZIPCODE));
		elements.add(new Text("clientPhoneNumber", "Phone Number", true, Input.Validation.PHONE, "*", "* DDD-DDD-DDDD Format"));
		elements.add(new Text("alternateClientPhoneNumber", "Alternate Phone Number", false, Input.Validation.PHONE, "*", "* DDD-DDD-DDDD Format"));
		elements.add(new Text("clientEmail", "Email", false, Input.Validation.EMAIL, "*", "* XXX@XXX.XXX Format"));
		elements.add(new DatePicker("inspectionDate", "Inspection Date", true, "*", "*"));
	
		// The address field's onkeyup handler calls filterRecentInspections with the field as the
		// user types.
		input = new AutoCompleteText("address", "Street", true, Input.Validation.STRING, "*", "", "streets");
		input.getAttributes().put("onkeyup", "filterRecentInspections(this)");
		elements.add(input);
		
		// Styling is applied last so it reaches every text, date and autocomplete field added
		// above.
		setInputStyle(elements);
		
		return elements;
	}
	
	
	/**
	 * Gives text, date-picker and autocomplete inputs a fixed width and bottom margin; all other
	 * elements are left unstyled.
	 */
	private void setInputStyle(List<Element> elements) {
		for (Element element : elements) {
			if (element instanceof Text || element instanceof DatePicker || element instanceof AutoCompleteText) {
				element.getAttributes().put("style", "width: 175px; margin-bottom: 10px");
			}
		}
	}
	
	
	/**
	 * Collects the street column of each row without duplicates, keeping first-seen order. For
	 * example, rows with streets A, B, A give [A, B], and an empty list of rows gives an empty
	 * list.
	 */
	private List<String> getStreets(List<Object[]> recentInspections) {
		List<String> streets = new ArrayList<String>();
		
		for (Object[] recentInspection : recentInspections) {
			String street = (String)recentInspection[STREET_INDEX];
			
			if (!streets.contains(street)) {
				streets.add(street);
			}
		}
		return streets;
	}
}
