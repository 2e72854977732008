/*
 * Serves the ClaimContractor edit form on top of GenericEditForm. It mirrors the add form's
 * settings but uses its own action, name, header and labels. The same duplicate phone-number check
 * runs after base validation, and it excludes the record being edited by comparing against the
 * submitted "id". A GET with a "js" parameter returns a submit function that also posts that id.
 * Any other GET renders the base form with a button that calls the function. Field changes are
 * logged against the session's user id.
 */
package net.telrenor.servlets.employees.claims.contractors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.claims.ClaimContractor;
import net.telrenor.servlets.ISGServletConstants;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class EditClaimContractor extends GenericEditForm {
	private static final long serialVersionUID = -1195907532788970039L;
	private static Logger log = Logger.getLogger(EditClaimContractor.class);
	
	public static final String FORM_ACTION = "/isg/employees/claims/contractors/EditClaimContractor";
	public static final String FORM_NAME = "editContractor";
	
	/**
	 * The header links reopen the contractor search in the popup or close the popup.
	 */
	private static final String HEADER = "Edit Contractor - <a href=\"\" onclick=\"return loadPopup('popup', '/isg/employees/claims/contractors/SearchClaimContractor');\" >Search</a> - <a href=\"\" onclick=\"return closePopup();\">(X)</a>";
	private static final String JSP = "/GenericForm.jsp";
	
	protected String getJsp() {
		return JSP;
	}
	
	/**
	 * Opens a new connection on every call, so each caller must close it; validateInput does this
	 * in a finally block.
	 */
	protected PersistenceInterface getPersistenceInterface() {
	    return new PersistenceInterface("recalls");
	}
	
	protected String getSubmitLabel() {
		return "Edit Contractor";
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	protected Class getDesignatedClass() {
		return ClaimContractor.class;
	}
	
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		// When base validation already failed, it returns those errors without opening a
		// connection or checking for duplicates.
		Map<String, String> errors = super.validateInput(values, inputConditions);
		PersistenceInterface pi = null;
		
		if (errors.size() == 0) {
			String phoneNumberField = getFieldName("phoneNumber", getDesignatedClass());
			
			try {
				pi = getPersistenceInterface();
				validatePhoneNumber(pi, errors, values, phoneNumberField);
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
			
			// Exactly one error after a clean base pass means only the phone check failed, so a
			// general message is added alongside it. Example: {} becomes {phone error}, then two
			// entries.
			if (errors.size() == 1) {
				errors.put("error", "*There was a problem with your submission - Check messages below.");
			}
		}
		
		return errors;
	}
	
	/**
	 * The email is compared in lowercase. Input that SendEmail.getEmailList splits into several
	 * addresses is reported first. Otherwise, a contractor with this email is an error only if its
	 * id differs from "id" in the values. Example: editing contractor 9 while contractor 4 holds
	 * the email gives 4 != 9, so an error.
	 */
	public static void validateEmail(PersistenceInterface pi, Map<String, String> errors, Map<String, Object> values, String emailField) {
		if (!values.containsKey(emailField)) {
			return;
		}
		
		String email = ((String) values.get(emailField)).toLowerCase();
		ClaimContractor existingContractor = getExistingClaimContractor(pi, email, null);
		long currentContractorId = values.containsKey("id") ? Long.parseLong((String) values.get("id")) : 0;
		
		if (SendEmail.getEmailList(email).size() > 1) {
			errors.put(emailField, "* Only 1 email allowed");
		} else if (existingContractor != null && existingContractor.getId() != currentContractorId) {
			errors.put(emailField, "* Contractor already exists for email");
		}
	}
	
	/**
	 * After stripPhoneNumber, a blank result skips the lookup. Because the edit form posts its
	 * "id", a contractor keeping its own number matches itself and is not reported. Example:
	 * contractor 9 keeping its own number gives 9 == 9, so no error.
	 */
	public static void validatePhoneNumber(PersistenceInterface pi, Map<String, String> errors, Map<String, Object> values, String phoneNumberField) {
		if (!values.containsKey(phoneNumberField)) {
			return;
		}
		
		String phoneNumber = FormatUtility.stripPhoneNumber((String) values.get(phoneNumberField));
		if (!ValidationUtility.isValidString(phoneNumber)) {
			return;
		}
		ClaimContractor existingContractor = getExistingClaimContractor(pi, null, phoneNumber);
		long currentContractorId = values.containsKey("id") ? Long.parseLong((String) values.get("id")) : 0;
		
		if (existingContractor != null && existingContractor.getId() != currentContractorId) {
			errors.put(phoneNumberField, "* Contractor already exists for phone #");
		}
	}
	
	/**
	 * Builds one EQUALITY criterion per non-blank email or phone argument. More than one match is
	 * logged as an error and the first is returned; no match returns null.
	 */
	@SuppressWarnings("unchecked")
	private static ClaimContractor getExistingClaimContractor(PersistenceInterface pi, String email, String phoneNumber) {
		List<SearchCriteria> constraints = new ArrayList<>();
		List<ClaimContractor> contractors = null;
		
		if (ValidationUtility.isValidString(email)) {
			constraints.add(
				new SearchCriteria("email", email, SearchCriteria.searchTypes.EQUALITY)
			);
		}
		
		if (ValidationUtility.isValidString(phoneNumber)) {
			constraints.add(
				new SearchCriteria("phoneNumber", phoneNumber, SearchCriteria.searchTypes.EQUALITY)
			);
		}
		
		contractors = (List<ClaimContractor>) pi.searchClassByCriteria(ClaimContractor.class, constraints);
		
		if (contractors.size() > 1) {
			log.error("Multiple Claim Contractors w/ Email " + email + " and/or Phone # " + phoneNumber);
		}

		return (contractors.size() > 0) ? contractors.get(0) : null;
	}

	/**
	 * Enables field change event logging in the base edit form.
	 */
	protected boolean isLogFieldEvents() {
		return true;
	}

	/**
	 * Reads USER_ID from the session, casting and unboxing it to long.
	 */
	protected long getUserId(HttpServletRequest request) {
		return (long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The presence of "js" alone, whatever its value, switches the response to the script.
		if (request.getParameter("js") != null) {
			String js = getJSSubmit();

			response.getWriter().print(js);
			response.flushBuffer();
			response.getWriter().close();
		} else {
			super.doGet(request, response);
		}
	}
	
	/**
	 * Replaces the base submit element with a button that calls submitEditClaimContractor, so
	 * submission goes through the script instead of a plain form post.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		Element submit = getElement("submit", elements);
		
		elements.remove(submit);
		elements.add(new Element("<button class=\"submitbutton\" onclick=\"return submitEditClaimContractor()\">Edit Contractor</button>"));
		
		return elements;
	}
	
	/**
	 * Like the add script, but it also reads the form's id field and posts it as "id". The
	 * server-side duplicate checks need that id so they do not count the edited contractor against
	 * itself. The fields go as multipart data to FORM_ACTION via postMultiPartData and
	 * loadFunction. The popup then shows a loader and is cleared, and returning false cancels the
	 * default submit.
	 */
	private String getJSSubmit() {
		StringBuilder js = new StringBuilder();
		
		js.append("function submitEditClaimContractor() {\n");
		js.append("var element = document.getElementById('popup');\n");
		js.append("var formData = new FormData();\n");
		js.append("var id = document." + getFormName() + ".id.value;\n");
		js.append("var name = document." + getFormName() + ".ClaimContractorname.value;\n");
		js.append("var phoneNumber = document." + getFormName() + ".ClaimContractorphoneNumber.value;\n");
		js.append("var email = document." + getFormName() + ".ClaimContractoremail.value;\n");
		js.append("var street1 = document." + getFormName() + ".ClaimContractorstreet1.value;\n");
		js.append("var street2 = document." + getFormName() + ".ClaimContractorstreet2.value;\n");
		js.append("var city = document." + getFormName() + ".ClaimContractorcity.value;\n");
		js.append("var state = document." + getFormName() + ".ClaimContractorstate.value;\n");
		js.append("var zipCode = document." + getFormName() + ".ClaimContractorzipCode.value;\n");
		js.append("var notes = document." + getFormName() + ".ClaimContractornotes.value;\n");
		js.append("formData.append(\"id\", id);\n");
		js.append("formData.append(\"ClaimContractorname\", name);\n");
		js.append("formData.append(\"ClaimContractorphoneNumber\", phoneNumber);\n");
		js.append("formData.append(\"ClaimContractoremail\", email);\n");
		js.append("formData.append(\"ClaimContractorstreet1\", street1);\n");
		js.append("formData.append(\"ClaimContractorstreet2\", street2);\n");
		js.append("formData.append(\"ClaimContractorcity\", city);\n");
		js.append("formData.append(\"ClaimContractorstate\", state);\n");
		js.append("formData.append(\"ClaimContractorzipCode\", zipCode);\n");
		js.append("formData.append(\"ClaimContractornotes\", notes);\n");
		js.append("postMultiPartData(formData, '" + getFormAction() + "', loadFunction);\n");
		js.append("element.style.backgroundImage=\"url('/images/loader.gif')\";\n");
		js.append("element.innerHTML = '';\n");
		js.append("return false;");
		js.append("}\n");
		
		return js.toString();
	}

}
