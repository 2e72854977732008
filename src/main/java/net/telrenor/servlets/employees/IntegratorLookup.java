/*
 * Searches integration accounts by name or phone and routes the employee according to how many
 * match. GET renders an empty two-field form. POST checks that at least one field was given,
 * builds search criteria and queries through a PersistenceInterface that is closed in a finally
 * block. Zero matches redraws the form with an error, one match stores its id under the session
 * key integratorId and redirects to the account page, and several matches are handed to
 * IntegratorSelect through a request attribute.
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

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Looks up Integrators based on companyName or phone number
 *
 */
public class IntegratorLookup extends GenericForm {
	private static Logger log = Logger.getLogger(IntegratorLookup.class);
	private static final long serialVersionUID = 1855166945902462663L;
	private static final String INTEGRATOR_NAME = "integratorName";
	private static final String INTEGRATOR_PHONE = "integratorPhone";
	private static final String HEADING = "Integration Account Lookup";
	private static final String FORM_ACTION = "/isg/employees/IntegratorLookup";
	private static final String FORM_NAME = "integratorLookupForm";

	/**
	 * Returns empty form for entering key fields to lookup integrator
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		log.info("Calling GET IntegratorLookup by user " + request.getRemoteUser());
		String jsp = "/GenericForm.fjsp";
		// getFormValues returns null here, so the form starts with no preset values.
		setValuesAttribute(request, getFormValues(null, null, request));
		setInputsAttribute(request, null);
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
		dispatcher.forward(request, response);
	}

	/**
	 * Looks up an integrator with the key fields submitted
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		log.info("Calling POST IntegratorLookup by user " + request.getRemoteUser());
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		String jsp = "/GenericForm.fjsp";
		try {
			pi = new PersistenceInterface();
			Map<String, String> errors = new HashMap<String, String>();
			Map<String, Object> values = getValuesMap(request, errors);
			// Errors from reading the request are kept and the validation errors are added to
			// them, so either kind stops the search.
			errors.putAll(validateInput(values, null));
			if (errors.size() == 0) {
				List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				// The name is matched with LIKE, so a partial company name can match several
				// accounts, while the phone must match exactly.
				if (values.containsKey(INTEGRATOR_NAME)) {
					String companyName = (String)values.get(INTEGRATOR_NAME);
					log.info("Searching for company " + companyName);
					searchCriteria.add(new SearchCriteria("companyName", companyName,
							SearchCriteria.searchTypes.LIKE));
				}
				if (values.containsKey(INTEGRATOR_PHONE)) {
					String phoneNumber = (String)values.get(INTEGRATOR_PHONE);
					log.info("Searching for phonenumber " + phoneNumber);
					searchCriteria.add(new SearchCriteria("contactPhoneNumber", phoneNumber,
							SearchCriteria.searchTypes.EQUALITY));
				}
				// When both fields are filled, both criteria go into the same search.
				List<IntegrationAccount> companies = pi.searchClassByCriteria(IntegrationAccount.class,
						searchCriteria);
				if (companies.size() == 0) {
					errors.put("error", "No Integrators found");
					request.setAttribute("error", errors);
					setValuesAttribute(request, values);
					setInputsAttribute(request, null);
					setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
					log.info("No integrators found");
					RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
					dispatcher.forward(request, response);
				}
				else if (companies.size() == 1) {
					log.info("Integrator found, sending to /isg/employees/ManageIntegrationAccount");
					// integratorId is the same session key IntegratorSelect sets, so both paths
					// reach the account page the same way; the redirect works because the id
					// travels in the session, not the request.
					session.setAttribute("integratorId", companies.get(0).getId());
					response.sendRedirect("/isg/employees/ManageIntegrationAccount");
				}
				else {
					log.info("Multiple integrators found, sending to /isg/employees/IntegratorSelect");
					// A forward keeps the POST method, so IntegratorSelect.doPost receives this
					// request; the lookup form has no select or back button, so it falls through
					// to doGet, which reads this attribute to fill the selection list.
					request.setAttribute(IntegratorSelect.POSSIBLE_INTEGRATORS, companies);
					RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/employees/IntegratorSelect");
					dispatcher.forward(request, response);
				}
			}
			else {
				// Reached when reading the request failed or validateInput found neither field;
				// the form is redrawn with the submitted values and the errors.
				log.info("Invalid data submitted");
				request.setAttribute("error", errors);
				setValuesAttribute(request, values);
				setInputsAttribute(request, null);
				setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
				RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
				dispatcher.forward(request, response);
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Adds one rule to the base checks: when those pass and neither the name nor the phone key is
	 * in the values, a single error is recorded under the phone field, so the message appears next
	 * to that input. If the base checks already failed, this rule is skipped.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = new HashMap<String, String>();
		errors.putAll(super.validateInput(values, inputConditions));
		if (errors.size() == 0 && !values.containsKey(INTEGRATOR_NAME) &&
				!values.containsKey(INTEGRATOR_PHONE)) {
			errors.put(INTEGRATOR_PHONE, "*Please specify a company name or phone number");
		}
		return errors;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		// Both text fields are optional to the base validation; the at-least-one rule lives in
		// validateInput.
		Input input = new Text(INTEGRATOR_NAME, "Integrator Name",
				false, Input.Validation.STRING, "", "");
		inputs.add(input);
		input = new Text(INTEGRATOR_PHONE, "Integrator Phone", false,
				Input.Validation.STRING, "", "*Phone number must be in XXXXXXXXXX format");
		inputs.add(input);
		// The submit button has an empty name; doPost does not check which button was pressed.
		input = new Submit("", "Find Integrator");
		inputs.add(input);
		return inputs;
	}
}
