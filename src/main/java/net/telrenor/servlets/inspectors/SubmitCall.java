/*
 * Serves a form for logging a phone call: GET renders it empty, and POST validates the entry,
 * saves it as a CallTracking record, emails a notification and renders the form again. Both
 * handlers set the same request attributes and forward to one JSP, so the page always receives the
 * heading, values and an onLoad script. The element list from getPossibleElements drives
 * validation, the stored follow-up question label and the generated scripts. Each of these finds a
 * call type's follow-up field by the name call type plus "FollowUp". The company name and the ids
 * of the user and company are read from the session.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.callcenter.CallTracking;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class SubmitCall extends GenericForm {

	/**
	 * FOLLOW_UP is appended to a call type to name its follow-up field, so "Quote" gives
	 * "QuoteFollowUp", and OTHER + FOLLOW_UP gives "OtherFollowUp", the free-text field shared by
	 * every follow-up.
	 */
	public static final String 	ORDER_ID = "orderId",
								CALL_TYPE = "callType",
								CALL_DETAILS = "callDetails",
								FOLLOW_UP = "FollowUp";
	
	public static final String 	BOOKING = "Booking",
								QUOTE = "Quote",
								CANCELLATION = "Cancellation",
								ADJUSTMENT_TO_APPOINTMENT = "Adjustment to Appointment",
								QUESTION_FOR_INSPECTOR = "Question for the Inspector",
								CALLER_REQUESTING_CALL_BACK = "Caller Requesting Call Back",
								CLIENT_CALLED_IN_TO_PAY = "Client Called in to Pay",
								SALES_CALL = "Sales Call",
								HANG_UP = "Hang Up / Wrong Number",
								OTHER = "Other";
	
	/**
	 * getCallTypeSelectOnChange and getOnLoad loop over this array, and the script compares the
	 * selected option value against these exact strings, so each entry must match its option
	 * value.
	 */
	public static final String[] callTypes = {BOOKING, QUOTE, CANCELLATION, ADJUSTMENT_TO_APPOINTMENT, QUESTION_FOR_INSPECTOR, CALLER_REQUESTING_CALL_BACK, CLIENT_CALLED_IN_TO_PAY, SALES_CALL, HANG_UP, OTHER};
	
	// quote vars
	public static final String WHY_NOT_SCHEDULED = "Why did they not schedule?";
	/**
	 * Option order here follows the order in which getSelect adds the values.
	 */
	public static final String[] whyNotScheduledOptions = {
		"Price Shopper", "Need Inspection Sooner", "Balked on Price", "Coordinating Schedule", "Asking for Discount", "Other"
	};
	
	// cancel vars
	public static final String REASON_FOR_CANCELLATION = "What was the reason for cancellation?";	
	public static final String[] reasonForCancellationOptions = {
		"Transaction Cancelled", "Lost to Competitor", "Pricing Issue", "Scheduling Conflict", "Utilities are not on", "Financing Fell Through", "Needed inspection sooner", "Other"
	};
	
	// adjustment vars
	public static final String WHAT_ADJUSTMENT_WAS_MADE = "What adjustment was made?";
	public static final String[] whatAdjustmentWasMadeOptions = {
		"Reschedule", "Service Added", "Service Removed", "Inspector Change", "Other"
	};
	
	// qfi vars
	public static final String WHO_TRYING_TO_REACH = "Who were they trying to reach?";
	
	// cback vars
	public static final String REASON_FOR_CALL_BACK = "Reason for call back?";
	public static final String[] reasonForCallBackOptions = {
		"Specific questions we could not answer", "Questions about report", "Refused to schedule with us", "Personal Business", "Other"
	};
	
	// conditionals
	public static final String[] orderIdRequired = {
		BOOKING, CANCELLATION, ADJUSTMENT_TO_APPOINTMENT, CLIENT_CALLED_IN_TO_PAY
	};
	
	/**
	 * Call types for which the script shows the order id field; Quote and Question for the
	 * Inspector show it without requiring it.
	 */
	public static final String[] showOrderId = {
		BOOKING, QUOTE, CANCELLATION, ADJUSTMENT_TO_APPOINTMENT, QUESTION_FOR_INSPECTOR, CLIENT_CALLED_IN_TO_PAY
	};
	
	private static final String FORM_ACTION = "/isg/inspectors/SubmitCall";
	private static final String FORM_NAME = "SubmitCall";
	private static final String HEADING = "Submit Call for ";
	private static final String JSP = "/isg/inspectors/SubmitCall.fjsp";
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// A missing attribute appears as "null" in the heading, because string concatenation turns
		// null into that text.
		String companyName = (String) req.getSession().getAttribute("companyName");
		setInputsAttribute(req, null);
		setRequiredAttributes(req, null, FORM_ACTION, FORM_NAME, getHeading(companyName));
		// An empty values map makes every field render blank.
		setValuesAttribute(req, new HashMap<String,Object>());
		req.setAttribute("onLoad", getOnLoad());
		req.getRequestDispatcher(JSP).forward(req, resp);
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String companyName = (String) req.getSession().getAttribute("companyName");
		Map<String, String> errors = new HashMap<String, String>();
		// The same errors map receives anything getValuesMap reports, before the validation errors
		// are merged into it.
		Map<String, Object> values = getValuesMap(req, errors);
		PersistenceInterface pi = null;
		CallTracking callTracking = null;
		
		errors.putAll(validateInput(values, null));
		
		// The record is saved only when no error of any kind was found; otherwise the submitted
		// values return to the form with the error map.
		if(errors.size() == 0){
			try{
				pi = new PersistenceInterface("recalls");
				callTracking = getCallTracking(req.getSession(), pi, values);
				pi.save(callTracking);
				pi.flush();
				// The id is read only after save and flush.
				req.setAttribute("message", "Call Tracking Event Saved for " + companyName + ": " + callTracking.getId());
				sendNotification(callTracking);
				// On success the values are cleared so the form comes back blank for the next
				// call; after a failure the entered values stay.
				values = new HashMap<String, Object>();
			}finally {
				if(pi != null){ pi.close(); }
			}
		}
		
		setValuesAttribute(req, values);
		setRequiredAttributes(req, null, FORM_ACTION, FORM_NAME, getHeading(companyName));
		setInputsAttribute(req, null);
		req.setAttribute("onLoad", getOnLoad());
		// The error map is set even when empty.
		req.setAttribute("error", errors);
		req.getRequestDispatcher(JSP).forward(req, resp);
	}
	
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		
		// The base class checks run first; the conditional rules below add to its map.
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		String callType = (String) values.get(CALL_TYPE);
		
		// "Cancellation" looks up "CancellationFollowUp". Booking, Sales Call, Hang Up / Wrong
		// Number and Client Called in to Pay have no such element, giving null. For call type
		// "Other" the lookup finds the "OtherFollowUp" text field, so its free text becomes
		// required.
		Element followupElement = callType != null ? getElement(callType + FOLLOW_UP, getPossibleElements(inputConditions)) : null;
		
		boolean 
			isOrderIdRequired = callType != null && Arrays.asList(orderIdRequired).contains(callType),
			isOtherFollowupRequired = followupElement != null && OTHER.equals((String) values.get(followupElement.getName()));
		
		// validate the follow-up
		if(callType != null
				&& followupElement != null
				&& !ValidationUtility.isValidString((String) values.get(followupElement.getName())))
			errors.put(followupElement.getName(), "*");
		
		if(isOrderIdRequired 
				&& !ValidationUtility.isValidString((String) values.get(ORDER_ID)))
			errors.put(ORDER_ID, "*");
		
		if(isOtherFollowupRequired
				&& !ValidationUtility.isValidString((String) values.get("OtherFollowUp")))
			errors.put("OtherFollowUp", "*");
		
		// A summary entry keyed "error" is added alongside the per-field markers whenever any
		// check failed.
		if(errors.size() > 0)
			errors.put("error", "*There was a problem with your submission - Check messages below.");
		
		return errors;
	}
	
	/**
	 * Returns HTML markup with the company name inserted as given.
	 */
	private String getHeading(String companyName) {
		
		return HEADING
				+ "<span style=\"color: black\">"
				+ companyName
				+ "</span>";
	}

	private CallTracking getCallTracking(HttpSession session, PersistenceInterface pi, Map<String, Object> values){
		
		// Unboxing requires both session attributes to be set as Long; a missing one throws
		// NullPointerException.
		long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID),
			companyId = (Long) session.getAttribute("companyId");
		
		// additionalQuestion is the follow-up's label, such as "What was the reason for
		// cancellation?", or null when the call type has no follow-up.
		String 	callType = (String) values.get(CALL_TYPE),
				orderId = (String) values.get(ORDER_ID),
				callDetails = (String) values.get(CALL_DETAILS),
				additionalQuestion = 
					getElement(callType + FOLLOW_UP, getPossibleElements(null)) != null ?
							getElement(callType + FOLLOW_UP, getPossibleElements(null)).getLabel() :
							null,
				additionalQuestionAnswer = (String) values.get(callType + FOLLOW_UP),
				otherQuestionAnswer = (String) values.get("OtherFollowUp");
		
		User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
		CallTracking callTracking = new CallTracking(user);
		
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				
		// For a Quote answered "Other" with the text "Wants a weekend slot", the stored answer is
		// that text. For call type Other both sources read "OtherFollowUp", so the typed text is
		// stored.
		callTracking.setAdditionalQuestion(additionalQuestion);
		// set the additional question answer, expanding it if it was "Other"
		if(OTHER.equals(callType) || OTHER.equals(additionalQuestionAnswer))
			callTracking.setAdditionalQuestionAnswer(otherQuestionAnswer);
		else
			callTracking.setAdditionalQuestionAnswer(additionalQuestionAnswer);
		callTracking.setCallDetails(callDetails);
		callTracking.setCallType(callType);
		callTracking.setCompany(company);
		callTracking.setOrderId(orderId);
		
		return callTracking;
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object inputConditions, HttpServletRequest req) {
		return null;
	}

	/**
	 * Builds a fresh list on every call. Every element except the call type is optional here; the
	 * conditional requirements live in validateInput.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		List<Element> elements = new ArrayList<Element>();
		String onchange = getCallTypeSelectOnChange();

		// getSelect adds a blank first option, so an untouched select submits an empty value and
		// fails the required check.
		Select callTypeSelect = getSelect(CALL_TYPE, "Call Type: ", true, callTypes); //yes, required
		
		elements.add(callTypeSelect);
		elements.add(new Text(ORDER_ID, "Order ID: ", false, Input.Validation.STRING)); //not required here yet
		elements.add(new TextArea(CALL_DETAILS, "Additional Call Details", false, 200, 50)); //not required
		
		// follow ups
		elements.add(getSelect(QUOTE + FOLLOW_UP, WHY_NOT_SCHEDULED, false, whyNotScheduledOptions)); //required upon selection above, not here
		elements.add(getSelect(CANCELLATION + FOLLOW_UP, REASON_FOR_CANCELLATION, false, reasonForCancellationOptions)); //required upon selection above, not here
		elements.add(getSelect(ADJUSTMENT_TO_APPOINTMENT + FOLLOW_UP, WHAT_ADJUSTMENT_WAS_MADE, false, whatAdjustmentWasMadeOptions)); //required upon selection above, not here
		elements.add(new Text(QUESTION_FOR_INSPECTOR + FOLLOW_UP, WHO_TRYING_TO_REACH, false, Input.Validation.STRING)); //required upon selection above, not here
		elements.add(getSelect(CALLER_REQUESTING_CALL_BACK + FOLLOW_UP, REASON_FOR_CALL_BACK, false, reasonForCallBackOptions)); //required upon selection above, not here

		// One free-text field serves every follow-up select and the call type Other.
		elements.add(new Text("OtherFollowUp", "Specify Other: ", false, Input.Validation.STRING)); //required upon selection of "Other" above, not here
		
		elements.add(new Submit("submit", "Submit Call"));
		
		// set up onchanges
		callTypeSelect.getAttributes().put("onchange", onchange); // hook into the onload too
		// Only the select follow-ups get this handler; the Question for the Inspector follow-up is
		// a text field and has no options to test.
		getElement(QUOTE + FOLLOW_UP, elements).getAttributes().put("onchange", getFollowUpOnChange());
		getElement(CANCELLATION + FOLLOW_UP, elements).getAttributes().put("onchange", getFollowUpOnChange());
		getElement(ADJUSTMENT_TO_APPOINTMENT + FOLLOW_UP, elements).getAttributes().put("onchange", getFollowUpOnChange());
		getElement(CALLER_REQUESTING_CALL_BACK + FOLLOW_UP, elements).getAttributes().put("onchange", getFollowUpOnChange());
		
		return elements;
	}
	
	/**
	 * Shows or hides the element with id "OtherFollowUpdiv" depending on whether the selected
	 * option's value is "Other".
	 */
	private String getFollowUpOnChange(){
		
		String onChange = "";
		
		onChange += "if (this.options[this.selectedIndex].value == '" + OTHER + "') {";
		onChange += "document.getElementById('" + OTHER + FOLLOW_UP + "div').style.display='';";
		onChange += "} else {";
		onChange += "document.getElementById('" + OTHER + FOLLOW_UP + "div').style.display='none';";
		onChange += "}";
		
		return onChange;
	}

	/**
	 * Runs the call type toggle first; that toggle hides the shared Other box whenever the call
	 * type is not Other. The loop then re-shows the box when the selected type's follow-up select
	 * already holds "Other", which restores a redisplayed form with errors.
	 */
	private String getOnLoad(){
		
		String js = "";
		js += "var callType = document.getElementById('callType');";
		js += "var callTypeValue = callType.options[callType.selectedIndex].value;";
		js += getCallTypeSelectOnChange();
		
		for(String callType : callTypes){
			
			// The element list is rebuilt once per call type; only Select follow-ups pass the
			// check below, so Question for the Inspector and Other emit nothing.
			Element element = getElement(callType + FOLLOW_UP, getPossibleElements(null));
			
			if(element != null && element instanceof Select){
				
				// Spaces and slashes are stripped to make a JavaScript identifier, so "Hang Up /
				// Wrong Number" becomes "HangUpWrongNumberFollowUp".
				String variableName = callType.replace(" ", "").replace("/", "") + FOLLOW_UP;
				
				js += "var " + variableName + " = document.getElementById('" + callType + FOLLOW_UP + "');";
				js += "var otherDiv = document.getElementById('" + OTHER + FOLLOW_UP + "div');";
				js +="if (callTypeValue == '" + callType + "' && " + variableName +  " != null && " + variableName + ".options[" + variableName + ".selectedIndex].value == 'Other') {";
				js += "otherDiv.style.display='';";
				// The else branch is limited to the selected call type, so blocks for other call
				// types leave the box alone.
				js += "} else if (callTypeValue == '" + callType + "'){";
				js += "otherDiv.style.display='none';";
				js += "}";
			}
		}
		
		return js;
	}
	
	/**
	 * For each call type, emits script that shows that type's follow-up div only while it is
	 * selected and sets the order id div for it. Because "Other" is also a call type, its block
	 * shows "OtherFollowUpdiv" only when the call type is Other and hides it otherwise.
	 */
	public static String getCallTypeSelectOnChange(){
		
		String js = "";
		
		for(String callType : callTypes){
			boolean isShowOrderId = Arrays.asList(showOrderId).contains(callType);
			String variableName = callType.replace(" ", "").replace("/", "") + FOLLOW_UP;
			
			js += "var " + variableName + " = document.getElementById('" + callType + FOLLOW_UP + "div');";
			// JavaScript allows the var to be redeclared in every block, so each block just
			// overwrites it.
			js += "var callType = document.getElementById('" + CALL_TYPE + "').value;";
			js += "if (" + variableName + " != null && callType == '" + callType + "') {";
			js += variableName + ".style.display='';";
			js += "} else if (" + variableName + " != null){";
			js += variableName + ".style.display='none';";
			js += "}";
			js += "if (callType == '" + callType + "') {";
			
			// showOrderId decides this at generation time, so the script carries a fixed show or
			// hide for each call type.
			if(isShowOrderId)
				js += "document.getElementById('" + ORDER_ID + "div').style.display='';";
			else
				js += "document.getElementById('" + ORDER_ID + "div').style.display='none';";
			
			js += "}";
		}
		
		return js;
	}
	
	private Select getSelect(String name, String label, boolean required, String[] possibleValues){
		
		Select select = new Select(name, label, required);
		
		// The blank entry comes first so no real option is preselected; each option's value and
		// label are the same string.
		select.getPossibleValues().put("", "");
		for(String callType : possibleValues)
			select.getPossibleValues().put(callType, callType);
		
		return select;
	}
	
	/**
	 * The subject and body use the record's call type and creation time. Optional lines appear
	 * only for non-empty values, and user-entered text is escaped before it goes into the HTML.
	 */
	private void sendNotification(CallTracking callTracking){
		
		String subject = "ISG Call Center Call Event: " + callTracking.getCallType() + " - " + FormatUtility.getDateTimeString(callTracking.getDateCreated());
		
		String body = "";
		body += "A new ISG Call Center Call Event has been logged<br/><br/>";
		body += "<b>Call Type: </b>" + escapeHtml(callTracking.getCallType()) + "<br/>";
		body += "<b>Call Date: </b>" + FormatUtility.getDateTimeString(callTracking.getDateCreated()) + "<br/>";
		body += 
				ValidationUtility.isValidString(callTracking.getOrderId()) ? 
						"<b>Order ID: </b>" + escapeHtml(callTracking.getOrderId()) + "<br/>" : "";
		body += 
				ValidationUtility.isValidString(callTracking.getAdditionalQuestion()) ? 
						"<b>Followup Question: </b>" + escapeHtml(callTracking.getAdditionalQuestion()) + "<br/>" : "";
		body += 
				ValidationUtility.isValidString(callTracking.getAdditionalQuestionAnswer()) ? 
						"<b>Followup Question Answer: </b>" + escapeHtml(callTracking.getAdditionalQuestionAnswer()) + "<br/>" : "";
		body += 
				ValidationUtility.isValidString(callTracking.getCallDetails()) ? 
						"<b>Additional Details: </b>" + escapeHtml(callTracking.getCallDetails()) + "<br/>" : "";
		
		// The sender values are fixed. Recipient lists are built from the company's email and from
		// the email of the user who created the record.
		SendEmail.sendMandrillHtmlEmail(
				"info@callcenter.example", 
				"info@callcenter.example",
				SendEmail.getEmailList(callTracking.getCompany().getEmail()),
				SendEmail.getEmailList(callTracking.getCreatedBy().getEmail()), 
				subject,
				body);
	}
	
	/**
	 * Escapes the five HTML-special characters and returns null for null. Example: "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text){
		
		if(text == null)
			return null;
		
		// The capacity is only a starting size; the builder grows when characters expand into
		// entities.
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		
		return sb.toString();
	}
}
