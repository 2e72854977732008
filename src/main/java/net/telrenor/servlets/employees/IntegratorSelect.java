/*
 * Lets an employee pick one integration account from a list of matches, then routes to the account
 * page or back to the search. The list arrives as a request attribute under POSSIBLE_INTEGRATORS,
 * which doGet passes to getPossibleElements to fill a select box whose option values are account
 * ids. doPost checks which submit key is present: a selection stores the id in the session and
 * redirects, the back button redirects to the lookup, and anything else redraws the list.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Returns a list of possible integrator values and routes employee accordingly
 *
 */
public class IntegratorSelect extends GenericForm {
	private static Logger log = Logger.getLogger(IntegratorSelect.class);
	private static final long serialVersionUID = 1855166945902462663L;
	private static final String HEADING = "Select Integrator";
	private static final String FORM_ACTION = "/isg/employees/IntegratorSelect";
	private static final String FORM_NAME = "integratorSelectForm";
	/**
	 * Public because IntegratorLookup stores its match list under this request attribute name; the
	 * select box uses the same name, so the chosen id comes back under it.
	 */
	public static final String POSSIBLE_INTEGRATORS = "possibleIntegrators";
	private static final String SELECT_INTEGRATOR_SUBMIT = "selectIntegrator";
	private static final String BACK_TO_SEARCH_SUBMIT = "backToSearch";

	/**
	 * Returns form with selection of possible integrators
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		log.info("Calling GET IntegratorSelect by user " + request.getRemoteUser());
		String jsp = "/GenericForm.fjsp";
		// When this servlet is requested directly, the attribute is absent and the select box is
		// empty.
		setInputsAttribute(request, request.getAttribute(POSSIBLE_INTEGRATORS));
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
		dispatcher.forward(request, response);
	}

	/**
	 * Routes users based on the submit button selected
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		log.info("Calling POST IntegratorSelect by user " + request.getRemoteUser());
		HttpSession session = request.getSession(true);
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		String integrator = (String)values.get(POSSIBLE_INTEGRATORS);
		// The id is parsed only when the select button was pressed, reading found no errors and a
		// non-blank value was chosen; a non-numeric value would make Long.parseLong throw
		// NumberFormatException.
		if (values.containsKey(SELECT_INTEGRATOR_SUBMIT) && errors.isEmpty()
				&& integrator != null && integrator.trim().length() > 0) {
			long companyId = Long.parseLong(integrator.trim());
			session.setAttribute("integratorId", companyId);
			response.sendRedirect("/isg/employees/ManageIntegrationAccount");
		}
		else if (values.containsKey(BACK_TO_SEARCH_SUBMIT)) {
			response.sendRedirect("/isg/employees/IntegratorLookup");
		}
		else {
			// Falling back to doGet redraws the list from the request attribute, which is present
			// when IntegratorLookup forwarded here.
			doGet(request, response);
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		// Anything other than a List gives an empty list, so the form still renders with an empty
		// select box.
		List<IntegrationAccount> companies = (inputConditions != null &&
				inputConditions instanceof List ? (List<IntegrationAccount>)inputConditions :
					new ArrayList<IntegrationAccount>());
		Input input = new Select(POSSIBLE_INTEGRATORS, "Possible Integrators",
				false, "", "");
		// Each option is labelled with company name, contact phone and contact name, and its value
		// is the account id as a string, which doPost parses back.
		for (IntegrationAccount company : companies) {
			((Select)input).getPossibleValues().put(company.getCompanyName() + ", " +
					company.getContactPhoneNumber() + ", " + company.getContactName(),
					Long.toString(company.getId()));
		}
		inputs.add(input);
		input = new Submit(SELECT_INTEGRATOR_SUBMIT, "Select Integrator");
		inputs.add(input);
		input = new Submit(BACK_TO_SEARCH_SUBMIT, "Back to Search");
		inputs.add(input);
		return inputs;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
}
