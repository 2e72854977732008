/*
 * Builds and handles a form for previewing the RecallTrak agent mailer, working through inherited
 * GenericForm helpers. doGet sets the form's action, name and header and forwards to the shared
 * generic form page. doPost reads the submitted values, validates them against the inputs from
 * getPossibleElements, and forwards the request to the mailer servlet when nothing fails.
 * Otherwise it stores the errors and entered values and reuses doGet to show the form again.
 */
package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

public class PreviewRecallTrakMailer extends GenericForm {

	/**
	 * Default serial version id
	 */
	private static final long serialVersionUID = 5699904343037782911L;

	/**
	 * These are the request parameter names of the inputs built in getPossibleElements.
	 */
	private static final String PROPERTY_ID = "propertyId";
	private static final String MONTH = "monthOfMailer";
	private static final String INCREMENTAL_MONTH = "monthsFromInspection";

	private static final String FORM_ACTION = "/isg/employees/recallchek/PreviewRecallTrakMailer";
	private static final String FORM_NAME = "previewAgentMailer";
	private static final String HEADER = "Preview RecallTrak Mailer";


	/**
	 * Handles a get request
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Set the required attributes
		this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		this.setInputsAttribute(request, null);

		// forward the page
		RequestDispatcher dispatcher = request
				.getRequestDispatcher("/GenericForm.fjsp");
		dispatcher.forward(request, response);
	}

	/**
	 * Handles a post request
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		Map<String, String> errors = new HashMap<String, String>();
		// The same errors map is handed to getValuesMap, so problems found while reading values
		// are kept together with the validation errors merged in next.
		Map<String, Object> values = this.getValuesMap(request, errors);

		// Next, validate the input
		errors.putAll(this.validateInput(values, null));

		// Forward to the mailer only when there are no errors
		if (errors.size() == 0) {
			// A forward keeps the original request, so the mailer servlet receives the same
			// propertyId, email, monthOfMailer and monthsFromInspection parameters.
			RequestDispatcher dispatcher = request
					.getRequestDispatcher("/isg/emails/RecallTrakAgentMailer");
			dispatcher.forward(request, response);
		} else {
			// Show the form again with the errors and the values entered
			request.setAttribute("error", errors);
			// Values are stored before calling doGet so the redisplayed form keeps what the user
			// typed; doGet then sets the form attributes again and forwards.
			this.setValuesAttribute(request, values);
			this.doGet(request, response);
		}

	}

	/**
	 * No stored object fills this form, so there are no values to return.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		// Do Nothing
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();

		inputs.add(new Text(PROPERTY_ID, "Property Id:", true,
				Input.Validation.STRING, "*Property Id Required",
				"*Valid Property Id Required"));
		inputs.add(new Text("email", "Email:", true, Input.Validation.EMAIL,
				"*Email Required", "*Valid email is Required"));

		// Monthly information
		Input input = new Select(MONTH, "Month:", true,
				Input.Validation.INTEGER, "", "");
		((Select) input).getPossibleValues().put("January", "0");
		((Select) input).getPossibleValues().put("February", "1");
		((Select) input).getPossibleValues().put("March", "2");
		((Select) input).getPossibleValues().put("April", "3");
		((Select) input).getPossibleValues().put("May", "4");
		((Select) input).getPossibleValues().put("June", "5");
		((Select) input).getPossibleValues().put("July", "6");
		((Select) input).getPossibleValues().put("August", "7");
		((Select) input).getPossibleValues().put("September", "8");
		((Select) input).getPossibleValues().put("October", "9");
		((Select) input).getPossibleValues().put("November", "10");
		((Select) input).getPossibleValues().put("December", "11");
		inputs.add((Element) input);
		
		// The labels run from 1 to 12 but each posted value is one less, so choosing "12" posts
		// 11.
		input = new Select(INCREMENTAL_MONTH, "Incremental Month:", true,
				Input.Validation.INTEGER, "", "");
		((Select) input).getPossibleValues().put("1", "0");
		((Select) input).getPossibleValues().put("2", "1");
		((Select) input).getPossibleValues().put("3", "2");
		((Select) input).getPossibleValues().put("4", "3");
		((Select) input).getPossibleValues().put("5", "4");
		((Select) input).getPossibleValues().put("6", "5");
		((Select) input).getPossibleValues().put("7", "6");
		((Select) input).getPossibleValues().put("8", "7");
		((Select) input).getPossibleValues().put("9", "8");
		((Select) input).getPossibleValues().put("10", "9");
		((Select) input).getPossibleValues().put("11", "10");
		((Select) input).getPossibleValues().put("12", "11");
		inputs.add((Element) input);

		// Submit to preview the mailer
		inputs.add(new Submit("submitButton", "Preview"));

		return inputs;
	}
}
