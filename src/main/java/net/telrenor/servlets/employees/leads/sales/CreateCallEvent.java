/*
 * Serves the form on which a sales employee records a call on a property's lead. GET loads the
 * property, the employee, the buyer's agent and the email proposals, fills default values through
 * getFormValues, and passes flags about the Full Concierge API to the JSP. POST reloads the same
 * objects, validates the submission, and then either updates the lead and redirects to ManageLead
 * or shows the form again with its errors. Both requests build the same five-item inputConditions
 * array, and getPossibleElements unpacks it by position to lay out the form with the static table
 * builders below. A PersistenceInterface is opened for each request and closed in a finally block.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.EmailProposal;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadCallNotes;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.Product;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.data.TimeZones;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DateTimePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Element.Alignment;
import net.rws.common.html.Element.VerticalAlignment;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.joda.time.DateTime;

public class CreateCallEvent extends GenericForm {
	private static final long serialVersionUID = 3260082604831093437L;
	private static Logger log = Logger.getLogger(CreateCallEvent.class);
	/**
	 * Target of the form's submission. It is handed to setRequiredAttributes on both GET and POST,
	 * so the redisplayed form posts back here.
	 */
	public static final String FORM_ACTION = "/isg/employees/leads/sales/CreateCallEvent";
	private static final String FORM_NAME = "createLeadCallEvent";
	private static final String HEADING = "Create Call Event";
	
	//inputs not belonging to lead
	public static final String TIMEZONE = "timeZone";
	/**
	 * Input names for values taken from the property's company and inspector and from the buyer's
	 * agent, not from the lead. getFormValues fills them and getPossibleElements adds the matching
	 * fields only when the data exists.
	 */
	protected static final String INSPECTION_COMPANY = "inspectionCompany";
	protected static final String INSPECTION_COMPANY_PHONE = "inspectionCompanyPhone";
	protected static final String INSPECTOR_NAME = "inspectorName";
	protected static final String AGENT_OFFICE = "agentOffice";
	protected static final String AGENT_NAME = "agentName";
	
	/**
	 * Offset, in days from now, of the default call back date that getFormValues puts in the form.
	 */
	private static final int CALL_BACK_DAYS = 1;
	private static final int FIELD_WIDTH = 40;
	
	/**
	 * Request attribute names for the flags and the special instructions that both doGet and
	 * doPost set before forwarding to the JSP.
	 */
	public static final String IS_PROPERTY_TRANSFERRED = "isPropertyTransferred";
	public static final String IS_FC_API_UP = "isFCAPIUp";
	public static final String IS_ALARM_ONLY = "isAlarmOnly";
	public static final String SPECIAL_INSTRUCTIONS = "specialInstructions";
	private static final String JSP = "/isg/employees/leads/sales/CreateCallEvent.fjsp";
	
	/**
	 * Shows the form for the property named by the propertyId parameter. A non-numeric id makes
	 * Long.parseLong throw NumberFormatException out of the method. The first user returned for
	 * the remote user name is taken as the caller, so that lookup must return at least one user.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Without a propertyId the request is only logged, and the method returns before reaching
		// the forward at its end.
		if (request.getParameter("propertyId") != null) {
			long propertyId = Long.parseLong(request.getParameter("propertyId"));
			PersistenceInterface pi = null;
			String username = request.getRemoteUser();
			ResidentialProperty property;
			User user;
			Agent agent;
			Map<String, Object> values;
			List<EmailProposal> emailProposals;
			Object[] inputConditions;
			boolean isAlarmOnly = false;
			boolean isPropertyTransferred = false;
			boolean isFCAPIUp = false;
			
			try {
				pi = new PersistenceInterface();
				property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				user = pi.getUserByName(username).get(0);
				agent = AgentUtility.getBuyersAgentForRecallTrak(property.getId(), property.getBuyersAgentEmails(), pi, null);
				// The property and agent go in as a two-item array because getFormValues casts its
				// object argument to Object[] and reads them back by index.
				values = getFormValues(null, new Object[]{property, agent}, request);
				emailProposals = DatabaseRoutines.getEmailProposals(pi);
				// The order here is a contract: getPossibleElements reads pi at index 0, property
				// at 1, user at 2, agent at 3 and the proposals at 4.
				inputConditions = new Object[]{pi, property, user, agent, emailProposals};
				
				// A lead program whose special instructions contain "Alarm Only" never queries the
				// Concierge API. isFCAPIUp stays false, so isPropertyTransferred also stays false.
				isAlarmOnly = property.getNewLeadsProgram().getSpecialInstructions() != null && property.getNewLeadsProgram().getSpecialInstructions().contains("Alarm Only");
				isFCAPIUp = isAlarmOnly ? false : FullConciergeAPI.isAPIUp();
				if (isFCAPIUp) {
					// Asks whether the property was already submitted. It uses the RecallChek
					// property id when one is set (non-zero) and otherwise the property's own id.
					// For example, a RecallChek id of 0 and a property id of 812 checks 812.
					isPropertyTransferred = property.getRecallChekPropertyId() != 0 ? FullConciergeAPI.isPropertySubmitted(property.getRecallChekPropertyId()) : FullConciergeAPI.isPropertySubmitted(property.getId());
				}
				request.setAttribute(TIMEZONE, TimeZones.getTimezonesByState().get(property.getState()));
				request.setAttribute(IS_ALARM_ONLY, isAlarmOnly);
				request.setAttribute(IS_FC_API_UP, isFCAPIUp);
				request.setAttribute(IS_PROPERTY_TRANSFERRED, isPropertyTransferred);
				request.setAttribute(SPECIAL_INSTRUCTIONS, property.getNewLeadsProgram().getSpecialInstructions());
				// All attributes that may use pi are set inside the try block, because
				// inputConditions carries pi and the finally block closes it.
				setInputsAttribute(request, inputConditions);
				setValuesAttribute(request, values);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
				
			} catch (JSONException e) {
				log.error(e, e);
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		} else {
			log.error("Null value passed by user " + request.getRemoteUser());
			return;
		}
		
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	/**
	 * Handles a submitted call event. getValuesMap collects the posted fields and records format
	 * errors in the errors map, and validateInput adds its own errors. With no errors the lead is
	 * updated and the browser is redirected. Otherwise the same attributes as in doGet are rebuilt
	 * and the form is forwarded again, now with the errors and the posted values.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		String username = request.getRemoteUser();
		PersistenceInterface pi = null;
		ResidentialProperty property;
		User user;
		Agent agent;
		List<EmailProposal> emailProposals;
		Object[] inputConditions;
		boolean isAlarmOnly = false;
		boolean isPropertyTransferred = false;
		boolean isFCAPIUp = false;

		
		try {
			pi = new PersistenceInterface();
			// The property id comes back from the hidden propertyId field as a String, unlike in
			// doGet where it is read straight from the request parameter.
			long propertyId = Long.parseLong((String)values.get("propertyId"));
			property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			user = pi.getUserByName(username).get(0);
			agent = AgentUtility.getBuyersAgentForRecallTrak(property.getId(), property.getBuyersAgentEmails(), pi, null);
			emailProposals = DatabaseRoutines.getEmailProposals(pi);
			// Same positional layout as in doGet, so getPossibleElements can rebuild the form if
			// validation fails.
			inputConditions = new Object[]{pi, property, user, agent, emailProposals};
			
			errors.putAll(validateInput(values, inputConditions));
			// The lead is changed only when both getValuesMap and validateInput report nothing.
			if (errors.size() == 0) {
				LeadCallEvent callEvent = new LeadCallEvent();
				String callBackDate = (String)values.get("callBackDate");
				String inspectionComments = (String)values.get("inspectionNotes");
				String inspectorSurvey = (String)values.get("inspectionSurvey");
				String notes = (String)values.get("leadNotes");
				
				callEvent.setCaller(user);
				// Disposition.valueOf needs the posted text to match an enum constant name
				// exactly. getDispositionSelect supplies those names, plus blank and separator
				// entries that validation has to reject.
				callEvent.setDisposition(Disposition.valueOf((String)values.get("disposition")));
				callEvent.setLead(property.getLead());
				
				// only dispositions that still need follow-up get a call back date
				if (Disposition.New_Lead.equals(callEvent.getDisposition()) || Disposition.Interested.equals(callEvent.getDisposition()) || Disposition.Call_Back.equals(callEvent.getDisposition()) || Disposition.Left_Message.equals(callEvent.getDisposition()) || Disposition.No_Answer.equals(callEvent.getDisposition()) || Disposition.Pitch_Pending.equals(callEvent.getDisposition())) {
					// The call back date is copied onto the lead as well. For any disposition
					// outside these six, neither the event nor the lead gets a new call back date,
					// so the lead keeps its previous one.
					callEvent.setCallBackDate(FormatUtility.getDateTimeFromString(callBackDate));
					property.getLead().setCallBackDate(callEvent.getCallBackDate());
				}
				
				// Notes that are null or blank after trimming create no LeadCallNotes row.
				// Non-empty notes are saved right away through pi.
				if (notes != null && notes.trim().length() > 0) {
					LeadCallNotes callNotes = new LeadCallNotes();
					callNotes.setUser(user);
					callNotes.setNotes(notes);
					callNotes.setLead(property.getLead());
					pi.save(callNotes);
				}
				
				// The new event is attached to the lead's collection, and the lead's disposition,
				// inspection comments and survey score are overwritten with the submitted ones.
				property.getLead().getCallEvents().add(callEvent);
				property.getLead().setDisposition(callEvent.getDisposition());
				property.getLead().setInspectionComments(inspectionComments);
				property.getLead().setInspectorSurvey(inspectorSurvey);
				// Redirects to the lead's ManageLead page instead of rendering. A browser refresh
				// then reloads that page rather than re-posting this form.
				response.sendRedirect("/isg/employees/leads/sales/ManageLead?propertyId=" + propertyId);
			} else {
				// Recomputes the same flags as doGet so the redisplayed JSP looks as it did on the
				// first load.
				isAlarmOnly = property.getNewLeadsProgram().getSpecialInstructions() != null && property.getNewLeadsProgram().getSpecialInstructions().contains("Alarm Only");
				isFCAPIUp = isAlarmOnly ? false : FullConciergeAPI.isAPIUp();
				if (isFCAPIUp) {
					isPropertyTransferred = property.getRecallChekPropertyId() != 0 ? FullConciergeAPI.isPropertySubmitted(property.getRecallChekPropertyId()) : FullConciergeAPI.isPropertySubmitted(property.getId());
				}
				request.setAttribute(TIMEZONE, TimeZones.getTimezonesByState().get(property.getState()));
				request.setAttribute(IS_FC_API_UP, isFCAPIUp);
				request.setAttribute(IS_PROPERTY_TRANSFERRED, isPropertyTransferred);
				request.setAttribute(IS_ALARM_ONLY, isAlarmOnly);
				request.setAttribute(SPECIAL_INSTRUCTIONS, property.getNewLeadsProgram().getSpecialInstructions());
				// The validation messages go under the "error" attribute, keyed as returned by
				// getValuesMap and validateInput.
				request.setAttribute("error", errors);
				setValuesAttribute(request, values);
				setInputsAttribute(request, inputConditions);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
				request.getRequestDispatcher(JSP).forward(request, response);
			}
		} catch (JSONException e) {
			log.error(e, e);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Builds the initial form values from a two-item array of property and agent. The clazz
	 * argument is ignored. Keys match the input names used in getPossibleElements, so each field
	 * starts filled in.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Object[] objectArray = (Object[])object;
		ResidentialProperty property = (ResidentialProperty)objectArray[0];
		Agent agent = (Agent)objectArray[1];
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("propertyId", property.getId());
		values.put(INSPECTION_COMPANY, property.getCompany().getCompanyName());
		values.put(INSPECTION_COMPANY_PHONE, property.getCompany().getPhoneNumber());
		values.put(INSPECTOR_NAME, property.getInspectorName());
		values.put("clientFirstName", property.getFirstName());
		values.put("clientLastName", property.getLastName());
		values.put("address", property.getStreet());
		values.put("city", property.getCity());
		values.put("state", property.getState());
		values.put("zipcode", property.getZipcode());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("alternateClientPhoneNumber", property.getAlternatePhoneNumber());
		values.put("clientEmail", property.getClientEmails());
		values.put("inspectionDate", FormatUtility.getDateString(property.getInspectionDate()));
		// Default call back time: now plus CALL_BACK_DAYS (one day), passed through
		// FormatUtility.adjustDateBeginningOfDay and formatted as a date-time string. A form
		// opened on any day therefore proposes the next day.
		values.put("callBackDate", FormatUtility.getDateTimeString(FormatUtility.adjustDateBeginningOfDay((new DateTime()).plusDays(CALL_BACK_DAYS).toDate())));
		// Square footage is stored as text, with a value of 0 becoming "0". getPossibleElements
		// shows the field only when the value is non-zero.
		values.put("squareFootage", "" + property.getSquareFootage());
		values.put("closingDate", FormatUtility.getDateString(property.getClosingDate()));
		values.put("inspectionNotes", property.getLead().getInspectionComments());
		// Each valid product puts its service id mapped to true. The same service ids name the
		// checkboxes built in getProductsTable.
		for (Product product : property.getProducts()) {
			if (product.isValid()) {
				values.put(product.getServiceId(), true);
			}
		}
		// Agent values are added only when a buyer's agent was found. The name is joined as "first
		// last", so a missing part shows as the text null.
		if (agent != null) {
			values.put(AGENT_NAME, agent.getFirstName() + " " + agent.getLastName());
			values.put(AGENT_OFFICE, agent.getCompanyName());
		}
		
		return values;
	}
	
	/**
	 * Builds the form's elements, in display order, from the inputConditions array that doGet and
	 * doPost prepare. It queries the products offered in the property's zip code through pi, so pi
	 * must still be open. Remarketed leads, identified by the program description "Remarketed
	 * Leads", get no inspection company, inspection date, survey or inspection notes fields.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] array = null;
		PersistenceInterface pi = null;
		ResidentialProperty property = null;
		User user = null;
		Agent agent = null;
		List<EmailProposal> emailProposals = null;
		List<LeadProduct> availableProducts = null;
		
		array = (Object[])inputConditions;
		pi = (PersistenceInterface)array[0];
		property = (ResidentialProperty)array[1];
		user = (User)array[2];
		agent = (Agent)array[3];
		emailProposals = (List<EmailProposal>)array[4];
		availableProducts = getAvailableProducts(pi, property.getZipcode());
		boolean isRemarketing = "Remarketed Leads".equals(property.getNewLeadsProgram().getDescription());
		
		List<Element> elements = new ArrayList<Element>();
		// The services table and an empty cell form the two cells of a one-row table that sits
		// above the editable fields.
		elements.add(getProductsTable(property.getProducts()));
		elements.add(new Element(""));
		Table productsMapTable = new Table(elements, 2);
		// Script tags load jQuery and the anytime picker script, which the DateTimePicker and the
		// transfer link's onclick rely on in the page.
		Script jqueryImport = new Script();
		jqueryImport.getAttributes().put("src", "/javascript/jQuery.js");
		jqueryImport.getAttributes().put("language", "javascript");
		jqueryImport.getAttributes().put("type", "text/javascript");
		Script anyTimeImport = new Script();
		anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
		anyTimeImport.getAttributes().put("language", "javascript");
		anyTimeImport.getAttributes().put("type", "text/javascript");
		elements = new ArrayList<Element>();
		elements.add(jqueryImport);
		elements.add(anyTimeImport);
		elements.add(new Element("<a href=\"/isg/employees/leads/sales/ManageLead?propertyId=" + property.getId() + "\">back to Manage Lead</a>", Alignment.left));
		// Hidden field that carries propertyId, so doPost can reload the same property.
		elements.add(new Hidden("propertyId", "", true, Validation.INTEGER, "", ""));
		elements.add(productsMapTable);
		if (!isRemarketing) {
		elements.add(new Text(INSPECTION_COMPANY, "Inspection Company:", true, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text(INSPECTION_COMPANY_PHONE, "Inspection Company Phone:", true, Validation.STRING, "", "", true, FIELD_WIDTH));
		}
		// Optional fields appear only when their data is present. These checks mirror what
		// getFormValues filled in, such as a non-null inspector name, agent company and name,
		// closing date, and a non-zero square footage.
		if (property.getInspectorName() != null) {
			elements.add(new Text(INSPECTOR_NAME, "Inspector Name:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		}
		
		if (agent != null) {
			elements.add(new Element("<br/>"));
			if (agent.getCompanyName() != null) {
				elements.add(new Text(AGENT_OFFICE, "Buyer's Agent Office:", true, Validation.STRING, "", "", true, FIELD_WIDTH));
			}
			if (agent.getFirstName() != null && agent.getLastName() != null) {
				elements.add(new Text(AGENT_NAME, "Buyer's Agent:", true, Validation.STRING, "", "", true, FIELD_WIDTH));
			}
		}
		elements.add(new Element("<br/>"));
		elements.add(new Text("clientFirstName", "First Name:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("clientLastName", "Last Name:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("address", "Street:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("city", "City:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("state", "State:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("zipcode", "Zipcode:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("clientPhoneNumber", "Phone Number:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("alternateClientPhoneNumber", "Alternate Phone Number:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		elements.add(new Text("clientEmail", "Client Email:", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		if (!isRemarketing) {
		elements.add(new Text("inspectionDate", "Inspection Date", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		}
		if (property.getClosingDate() != null) {
			elements.add(new Text("closingDate", "Closing Date", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		}
		if (property.getSquareFootage() != 0) {
			elements.add(new Text("squareFootage", "Square Footage", false, Validation.STRING, "", "", true, FIELD_WIDTH));
		}
		elements.add(new Element("<br/>"));
		// Passing a null user lists every disposition, because getDispositionSelect applies no
		// profile filter without a user.
		elements.add(getDispositionSelect(true, null));
		elements.add(new DateTimePicker("callBackDate", "Call Back Date", false, "", ""));
		// The Concierge transfer link is offered only for properties with a non-zero RecallChek
		// id, and that id is placed in the link's query string.
		if (property.getRecallChekPropertyId() != 0) {
			MultiElement dtvTransfer = new MultiElement("Other Services?");
			String transferLink = "http://partner-portal.example/isg/integration/leads/ServiceTransfer?id=" + property.getRecallChekPropertyId() + "&serviceFor=TV&key=YOUR_SERVICE_TRANSFER_KEY";
			String onclick = "return showTransferBox('" + transferLink + "')";
			dtvTransfer.getElements().add(new Element("<a href=\"#\" onclick=\"" + onclick + "\">Transfer to Concierge</a>"));
			elements.add(new Element("<br/>"));
			elements.add(dtvTransfer);
		}
		if (!isRemarketing) {
			elements.add(new Element("<br/>"));
		// The inspection survey offers a blank entry and scores 1 to 5. doPost stores the chosen
		// text on the lead unchanged.
		Select surveySelect = new Select("inspectionSurvey", "Inspection Survey", false, "", "");
		surveySelect.getPossibleValues().put("", "");
		surveySelect.getPossibleValues().put("1", "1");
		surveySelect.getPossibleValues().put("2", "2");
		surveySelect.getPossibleValues().put("3", "3");
		surveySelect.getPossibleValues().put("4", "4");
		surveySelect.getPossibleValues().put("5", "5");
		elements.add(surveySelect);

		elements.add(new TextArea("inspectionNotes", "Comments on Inspection", false, "", "", 600, 100));
		}
		
		// The product, proposal, purchase and call notes tables are added only when their lists
		// are non-empty, so no empty headers appear.
		if (availableProducts.size() > 0) {
			elements.add(getAvailableProductsTable(availableProducts, property, user));
		}
		
		if (emailProposals.size() > 0) {
			elements.add(getCustomEmailProposalsTable(pi, property, emailProposals, user));
		}
		
		if (property.getLead().getPurchasedItems().size() > 0) {
			
			elements.add(getPurchasedProductsTable(property.getLead().getPurchasedItems()));
		}
		
		if (property.getLead().getCallNotes().size() > 0) {
			elements.add(getLeadCallNotesTable(property.getLead().getCallNotes()));
		}
		
		elements.add(new TextArea("leadNotes", "Notes", false, "", "", 600, 150));
		elements.add(new Submit("createCallEvent", "Create Call Event"));
		
		return elements;
	}

	/**
	 * Builds a four-column table of a lead's call notes with a title row, column headings, and one
	 * row per note in list order. Each row holds an Edit link to EditLeadCallNotes by note id, the
	 * author's user name (empty when the note has no user), the creation time, and the notes
	 * passed through FormatUtility.getHtmlString.
	 */
	public static Table getLeadCallNotesTable(List<LeadCallNotes> callNotes) {
		Table callNotesTable = null;
		List<Element> elements = new ArrayList<Element>();
		Element element = new Element("<br/>Call Notes", Alignment.center);
		element.setColspan(4);
		elements.add(element);
		element = new Element("");
		elements.add(element);
		element = new Element("User");
		element.setWidth("75px");
		elements.add(element);
		element = new Element("Date");
		element.setWidth("150px");
		elements.add(element);
		element = new Element("Notes");
		element.setWidth("400px");
		elements.add(element);
		for (LeadCallNotes callNote : callNotes) {
			String username = callNote.getUser() != null ? callNote.getUser().getUserName() : "";
				elements.add(new Element("<a href=\"/isg/employees/leads/sales/EditLeadCallNotes?id=" + callNote.getId() + "\">Edit</a>", Alignment.left));
				
			elements.add(new Element(username, Alignment.left));
			elements.add(new Element(FormatUtility.getDateTimeString(callNote.getCreationDate()), Alignment.center));
			elements.add(new Element(FormatUtility.getHtmlString(callNote.getNotes()), Alignment.left));
		}
		element = new Element("<br/>", Alignment.center);
		element.setColspan(4);
		elements.add(element);
		callNotesTable = new Table(elements, 4);
		callNotesTable.getAttributes().put("align", "center");
		callNotesTable.getAttributes().put("cellpadding", "10");
		
		return callNotesTable;
	}
	
	/**
	 * Builds a six-column table with one row per purchased item. Each row shows product company
	 * and name, close date and time, installation date, confirmation number, rebate and the
	 * seller's user name. Blank rows spanning all six columns frame the table.
	 */
	public static Table getPurchasedProductsTable(List<LeadProductSale> purchasedItems) {
		Table purchasedProductsTable = null;
		List<Element> elements = new ArrayList<Element>();
		Element element = new Element("<br/>", Alignment.center);
		element.setColspan(6);
		elements.add(element);
		element = new Element("Purchased Products", Alignment.center);
		element.setColspan(6);
		elements.add(element);
		elements.add(new Element("Product"));
		elements.add(new Element("Close Date"));
		elements.add(new Element("Installation Date"));
		elements.add(new Element("Confirmation Code"));
		elements.add(new Element("Rebate Amount"));
		elements.add(new Element("Sold By"));
		for (LeadProductSale sale : purchasedItems) {
			elements.add(new Element(sale.getProductSold().getCompany() + " " + sale.getProductSold().getProductName()));
			elements.add(new Element(FormatUtility.getDateTimeString(sale.getCloseDate())));
			elements.add(new Element(FormatUtility.getDateString(sale.getInstallationDate())));
			elements.add(new Element(sale.getSaleConfirmationNumber()));
			elements.add(new Element("" + sale.getRebate()));
			elements.add(new Element(sale.getSoldBy().getUserName()));
		}
		element = new Element("<br/>", Alignment.center);
		element.setColspan(6);
		elements.add(element);
		
		purchasedProductsTable = new Table(elements, 6);
		purchasedProductsTable.getAttributes().put("align", "center");
		
		return purchasedProductsTable;
	}
	
	/**
	 * Lists the custom email proposals in three columns: label, subject and a Send link. The user
	 * is dereferenced for its id here, so the caller must pass a non-null user.
	 * getAvailableProductsTable, by contrast, maps a null user to 0.
	 */
	public static Table getCustomEmailProposalsTable(PersistenceInterface pi, ResidentialProperty property, List<EmailProposal> emailProposals, User user) {
		List<Element> elements = new ArrayList<Element>();
		Element element = new Element("Custom Email Proposals", Alignment.center);
		element.setColspan(3);
		elements.add(element);
		element = new Element("Description");
		element.setWidth("200px");
		elements.add(element);
		element = new Element("Subject");
		element.setWidth("400px");
		elements.add(element);
		element = new Element("");
		element.setWidth("75px");
		elements.add(element);
		
		for (EmailProposal emailProposal : emailProposals) {
			elements.add(new Element(emailProposal.getLabel()));
			elements.add(new Element(emailProposal.getSubject()));
			elements.add(new Element(getSendCustomProposalLink(emailProposal.getId(), user.getId(), property.getId(), property.getLead().getEmailEvents())));
		}
		
		Table table = new Table(elements, 3);
		table.getAttributes().put("align", "center");
		return table;
	}
	
	/**
	 * Builds the table of products offered for the property, one row per product. Each row has a
	 * name link whose hover title is the description, a Send proposal link, the time of the latest
	 * proposal email for that product, and a Signup link. A null user becomes user id 0, and the
	 * links then carry no target.
	 */
	public static Table getAvailableProductsTable(List<LeadProduct> availableProducts, ResidentialProperty property, User user) {
		Lead lead = property.getLead();
		List<Element> elements = new ArrayList<Element>();
		Element element = new Element("<br/>", Alignment.center);
		element.setColspan(4);
		elements.add(element);
		element = new Element("Available Products", Alignment.center);
		element.setColspan(5);
		elements.add(element);
		element = new Element("Product", Alignment.center);
		element.setWidth("300px");
		elements.add(element);
		element = new Element("Proposal", Alignment.center);
		elements.add(element);
		element = new Element("Last Sent", Alignment.center);
		elements.add(element);
		element = new Element("Signup", Alignment.center);
		elements.add(element);
		
		long userId = user == null ? 0 : user.getId();
		
		for (LeadProduct leadProduct : availableProducts) {
			// The latest matching proposal is looked up once and used for the Last Sent column.
			// getSendProposalLink repeats the lookup for its hover title.
			EmailEvent mostRecent = getMostRecentProposal(leadProduct.getId(), lead.getEmailEvents());
			elements.add(new Element("<a href=\"#\" title=\"" + leadProduct.getDescription() + "\">" + leadProduct.getCompany() + " " + leadProduct.getProductType() + " " + leadProduct.getProductName() + "</a>", Alignment.left));

			elements.add(new Element(getSendProposalLink(leadProduct.getId(), userId, property.getId(), lead.getEmailEvents()), Alignment.center));
			elements.add(new Element(FormatUtility.getDateTimeString(mostRecent != null ? mostRecent.getEventDate() : null), Alignment.center));
			elements.add(new Element(getPurchaseLink(leadProduct.getId(), userId, property.getId()), Alignment.center));
		}
		element = new Element("<br/>", Alignment.center);
		element.setColspan(4);
		elements.add(element);
		Table table = new Table(elements, 4);
		table.getAttributes().put("align", "center");
		return table;
	}
	
	/**
	 * Returns the Signup anchor, which asks for confirmation before it opens PurchaseProduct with
	 * the product, user and property ids. For user id 0 it returns an empty string, so the cell
	 * stays blank.
	 */
	private static String getPurchaseLink(long productId, long userId, long propertyId) {
		String link = "";
		
		if (userId != 0) {
			String onClick = "onclick=\"return confirm('Make sure all client information is correct before proceeding')\"";
			String href = "href=\"/isg/employees/leads/sales/PurchaseProduct?leadProductId=" + productId + "&" + ISGServletConstants.USER_ID + "=" + userId + "&propertyId=" + propertyId + "\"";
			link = "<a " + href + " " + onClick + ">Signup</a>";
		} 
		
		return link;
	}
	
	/**
	 * Finds the active lead products for a zip code. The first query projects the ids of active
	 * products whose unavailability area contains the zip. The second loads active products whose
	 * availability area contains the zip, excluding those ids. The third adds active products with
	 * no availability area at all, with the same exclusion. A null zip code skips the area rules
	 * and returns every active product.
	 */
	public static List<LeadProduct> getAvailableProducts(PersistenceInterface pi, String zipcode) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<LeadProduct> availableProducts;
		
		constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
		if (zipcode != null) {
			// ZIP+4 codes are reduced to the five-digit part
			zipcode = zipcode.length() == 10 ? zipcode.split("-")[0] : zipcode;
			constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("unavailabilityArea", "nonarea", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("nonarea.value", zipcode, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("id", zipcode, SearchCriteria.searchTypes.PROJECTION));
			List<Long> unavailableProductIds = pi.searchClassByCriteria(LeadProduct.class, constraints);
			// The constraint list is replaced after each query, so criteria from one search never
			// carry into the next.
			constraints = new ArrayList<SearchCriteria>();
			
			// The NOT_IN criterion is added only when there are excluded ids, so an empty list is
			// never passed to it.
			if (unavailableProductIds.size() > 0) {
				constraints.add(new SearchCriteria("id", unavailableProductIds, SearchCriteria.searchTypes.NOT_IN));
			}
			constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("availabilityArea", "area", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("area.value", zipcode, SearchCriteria.searchTypes.EQUALITY));
			availableProducts = pi.searchClassByCriteria(LeadProduct.class, constraints);
			constraints = new ArrayList<SearchCriteria>();
			if (unavailableProductIds.size() > 0) {
				constraints.add(new SearchCriteria("id", unavailableProductIds, SearchCriteria.searchTypes.NOT_IN));
			}
			constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("availabilityArea", "id", SearchCriteria.searchTypes.IS_EMPTY));
			availableProducts.addAll(pi.searchClassByCriteria(LeadProduct.class, constraints));
		} else {
			constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
			availableProducts = pi.searchClassByCriteria(LeadProduct.class, constraints);
		}
		
		return availableProducts;
	}
	
	/**
	 * Builds a Send anchor that opens SendCustomProposal in a small popup window. Its hover title
	 * gives the time and address of the latest proposal email whose type mentions this proposal
	 * id. With user id 0 the anchor is still rendered, but window.open gets an empty URL.
	 */
	private static String getSendCustomProposalLink(long proposalId, long userId, long propertyId, List<EmailEvent> emailEvents) {
		EmailEvent mostRecent = getMostRecentProposal(proposalId, emailEvents);
		String link = "";
		String title = "";
		
		if (userId != 0) {
			link = "/isg/employees/leads/sales/SendCustomProposal?propertyId=" + propertyId + "&" + ISGServletConstants.USER_ID + "=" + userId + "&id=" + proposalId;
		}
		if (mostRecent != null) {
			title = title + "Proposal last sent: " + FormatUtility.getDateTimeString(mostRecent.getEventDate()) + " " + mostRecent.getEmail();
		}
		
		return "<a href=\"#\" title=\"" + title + "\" onclick=\"window.open('" + link + "', 'newwindow', config='height=100, width=400, toolbar=no, menubar=no, resizable=no, location=no, directories=no, status=no')\">Send</a>";
	}
	
	/**
	 * Same as getSendCustomProposalLink, except that the popup opens SendProductProposal with a
	 * leadProductId parameter.
	 */
	private static String getSendProposalLink(long productId, long userId, long propertyId, List<EmailEvent> emailEvents) {
		EmailEvent mostRecent = getMostRecentProposal(productId, emailEvents);
		String link = "";
		String title = "";
		
		if (userId != 0) {
			link = "/isg/employees/leads/sales/SendProductProposal?propertyId=" + propertyId + "&" + ISGServletConstants.USER_ID + "=" + userId + "&leadProductId=" + productId;
		}
		if (mostRecent != null) {
			title = title + "Proposal last sent: " + FormatUtility.getDateTimeString(mostRecent.getEventDate()) + " " + mostRecent.getEmail();
		}
		
		return "<a href=\"#\" title=\"" + title + "\" onclick=\"window.open('" + link + "', 'newwindow', config='height=100, width=400, toolbar=no, menubar=no, resizable=no, location=no, directories=no, status=no')\">Send</a>";
	}
	
	// searches from the newest event backwards for a proposal email mentioning the id
	private static EmailEvent getMostRecentProposal(long productId, List<EmailEvent> emailEvents) {
		EmailEvent emailEvent = null;
		for (int i = emailEvents.size()-1; i >= 0; i--) {
			EmailEvent tempEmailEvent = emailEvents.get(i);
			if (tempEmailEvent.getEmailType().contains("Lead Proposal") && tempEmailEvent.getEmailType().contains("" + productId)) {
				emailEvent = tempEmailEvent;
				break;
			}
		}
		
		return emailEvent;
	}
	
	/**
	 * Builds the disposition drop-down in three labelled groups: valid, invalid, and an admin
	 * group holding only Sold_Installed. Values mapped to "disabled" serve as group headers and
	 * spacers. When a user with a non-empty list of searchable dispositions is given, only those
	 * dispositions appear in the first two groups. A null user, a user without a profile, or an
	 * empty list shows them all.
	 */
	public static Select getDispositionSelect(boolean required, User user) {
		Select select = new Select("disposition", "Disposition", required, "*Specify the call disposition", "*Specify the call disposition");
		select.getPossibleValues().put("", "");
		select.getPossibleValues().put("--Valid Dispositions--", "disabled");
		// Each group walks the sequence returned by sort() on a Disposition constant and splits it
		// on isInvalid(). Sold_Installed is skipped in both groups so it appears only once, under
		// the admin heading.
		for (Disposition disposition :Disposition.Agent_Phone_Number.sort()) {
			if (!disposition.isInvalid() && !Disposition.Sold_Installed.equals(disposition) && (user == null || user.getUserProfile() == null || user.getUserProfile().getSearchableDispositions().size() == 0 || user.getUserProfile().getSearchableDispositions().contains(disposition))) {
				select.getPossibleValues().put(disposition.toString(), disposition.toString());
			}
		}
		// The spacers use " " and "  " as separate keys because the possible values are a map, and
		// one key would keep only a single entry.
		select.getPossibleValues().put(" ", "disabled");
		select.getPossibleValues().put("--Invalid Dispositions--", "disabled");
		for (Disposition disposition : Disposition.Agent_Phone_Number.sort()) {
			if (disposition.isInvalid() && !Disposition.Sold_Installed.equals(disposition) && (user == null || user.getUserProfile() == null || user.getUserProfile().getSearchableDispositions().size() == 0 || user.getUserProfile().getSearchableDispositions().contains(disposition))) {
				select.getPossibleValues().put(disposition.toString(), disposition.toString());
			}
		}

		select.getPossibleValues().put("  ", "disabled");
		select.getPossibleValues().put("--Admin Dispositions--", "disabled");
		select.getPossibleValues().put(Disposition.Sold_Installed.toString(), Disposition.Sold_Installed.toString());
		
		return select;
	}
	
	/**
	 * Builds the four-column "Services Performed" table. Each valid product adds four cells: a
	 * hidden checkbox and a label, both named by its service id, then a visible disabled checkbox
	 * with the same name and a spacer. Invalid products add nothing. Leads are labelled with their
	 * program name in front of the service name.
	 */
	public static Table getProductsTable(List<Product> selectedProducts) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("<h2>Services Performed</h2>", Alignment.left));
		elements.add(new Element(""));
		elements.add(new Element(""));
		
		for (Product product : selectedProducts) {
			if (product instanceof Lead && product.isValid()) {
				Lead lead = (Lead)product;
				CheckBox checkBox = new CheckBox(product.getServiceId(), "", "", "");
				checkBox.getAttributes().put("style", "visibility:hidden");
				elements.add(checkBox);
				Element element = new Element(lead.getProperty().getNewLeadsProgram().getProgramName() + " - " + product.getServiceName(), Alignment.right);
				element.setWidth("225px");
				elements.add(element);
			} else if (product.isValid()) {
				CheckBox checkBox = new CheckBox(product.getServiceId(), "", "", "");
				checkBox.getAttributes().put("style", "visibility:hidden");
				elements.add(checkBox);
				Element element = new Element(product.getServiceName(), Alignment.right);
				element.setWidth("225px");
				elements.add(element);
			}
			if (product.isValid()) {
			
				CheckBox checkBox = new CheckBox(product.getServiceId(), "", "", "");
				elements.add(checkBox);
				checkBox.setWidth("20px");
				checkBox.getAttributes().put("disabled","disabled");
				Element element = new Element("");
				element.setWidth("275px");
				elements.add(element);
			}
		}
		
		Table productsTable = new Table(elements, 4);
		productsTable.setValignment(VerticalAlignment.top);
		
		return productsTable;
	}
	
	/**
	 * Inline CSS for the form: a solid red border 5 pixels wide.
	 */
	protected String getStyle() {
		return "border-style : solid; border-width : 5px; border-color : red";
	}
}
