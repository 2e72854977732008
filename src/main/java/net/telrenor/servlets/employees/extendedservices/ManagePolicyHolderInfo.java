/*
 * Lets an employee view and edit a policy holder's name, email and password on an extended service
 * account. doGet loads the account by "id", turns it into form values with getFormValues and
 * forwards to the JSP. doPost reads the submitted values and checks them against the stored
 * account while the "recalls" connection is open. It applies them with updateAccount only when no
 * error was found, then forwards back to the same JSP with the errors and any message. The email
 * also serves as the username.
 */
package net.telrenor.servlets.employees.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

/**
 * Servlet implementation class ManagePolicyHolderInfo
 */
@WebServlet(urlPatterns = { "/isg/employees/extendedservices/ManagePolicyHolderInfo" })
@ServletSecurity(value = @HttpConstraint(transportGuarantee = TransportGuarantee.CONFIDENTIAL, rolesAllowed = { "admin", "employeeadmin", "employee" }))
public class ManagePolicyHolderInfo extends GenericForm {
	public static final String PASSWORD = "password";
	private static final String FORM_NAME = "ManagePolicyHolderInfo";
	private static final String HEADER = "Manage Policy Holder Info";
	private static final String JSP = "/isg/employees/extendedservices/ManagePolicyHolderInfo.jsp";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		PersistenceInterface pi = null;
		ExtendedServiceAccount account = null;
		long accountId = Long.parseLong(request.getParameter("id"));
		Map<String, Object> values = null;
		
		try {
			pi = new PersistenceInterface("recalls");
			account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
			values = getFormValues(ExtendedServiceAccount.class, account, request);
			
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		setRequiredAttributes(request, null, "/isg/employees/extendedservices/ManagePolicyHolderInfo", FORM_NAME, HEADER);
		setInputsAttribute(request, null);
		setValuesAttribute(request, values);

		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		// errors is passed to getValuesMap first; errors from validateInput are then merged in
		// with putAll, a later entry replacing an earlier one with the same key.
		Map<String, Object> values = getValuesMap(request, errors);
		
		PersistenceInterface pi = null;
		ExtendedServiceAccount account = null;
		long accountId = Long.parseLong(request.getParameter("id"));

		//open connection to persistence layer, validate the submission and update the account
		try {
			pi = new PersistenceInterface("recalls");
			account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
			errors.putAll(validateInput(pi, values, account));
			
			// Any error skips the update, yet the submitted values are still set on the request so
			// the form shows what was entered.
			if(errors.size() == 0) {
				updateAccount(values, account);
				request.setAttribute("message", "Policy Holder Info Updated");
			}				
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		//set the attributes in the request to display the jsp
		request.setAttribute("error", errors);
		setRequiredAttributes(request, null, "/isg/employees/extendedservices/ManagePolicyHolderInfo", FORM_NAME, HEADER);
		setInputsAttribute(request, null);
		setValuesAttribute(request, values);

		//call the jsp by forwarding the request to it
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	// Copies the submitted fields onto the loaded account and writes the email as the user's
	// username as well. A null, empty or whitespace-only password leaves the stored password
	// unchanged.
	private void updateAccount(Map<String, Object> values, ExtendedServiceAccount account) {
		String firstName = (String) values.get("clientFirstName");
		String lastName = (String) values.get("clientLastName");
		String email = (String) values.get("clientEmail");
		String password = (String) values.get(PASSWORD);
		
		account.setFirstName(firstName);
		account.setLastName(lastName);
		account.setEmail(email);
		account.getUser().setUserName(email);
		if(password != null && password.trim().length() > 0) {
			account.getUser().setPassword(password);
		}
	}
	
	// Runs the generic required-field checks, then adds two more: a changed email must not already
	// belong to a user, and a submitted password must be longer than six characters. Each failure
	// also sets the general "error" message.
	private Map<String, String> validateInput(PersistenceInterface pi, Map<String, Object> values, ExtendedServiceAccount account) {
		//verify all fields specified
    	Map<String, String> errors = super.validateInput(values, null);
		String email = (String)values.get("clientEmail");
		boolean didEmailChange = !account.getEmail().equals(email);
		
    	//ensure the email is not already taken
    	if(!errors.containsKey("clientEmail") && didEmailChange && pi.getUserByName(email).size() > 0) {
    		errors.put("clientEmail", "*User Exists w/ Provided Email");
    		errors.put("error", "*There was a problem with your submission - Check messages below.");
    	}
    	
    	//ensure password is correct length    	
    	if(values.containsKey(PASSWORD) && ((String)values.get(PASSWORD)).length() <= 6) {
    		errors.put(PASSWORD, "*Must be at least 7 characters");
    		errors.put("error", "*There was a problem with your submission - Check messages below.");
    	}
    	
    	return errors;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		ExtendedServiceAccount account = (ExtendedServiceAccount) object;
		Map<String, Object> values = new HashMap<String, Object>();
		// The ids are stored as Strings for the hidden fields, and no password entry is added, so
		// a GET never puts the stored password into the form values.
		values.put("id", "" + account.getId());
		values.put("propertyId", "" + account.getReferringProperty().getId());
		values.put("clientFirstName", account.getFirstName());
		values.put("clientLastName", account.getLastName());
		values.put("clientEmail", account.getEmail());
		
		return values;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		
		elements.add(new Hidden("id", "", true, "", ""));
		elements.add(new Hidden("propertyId", "", true, "", ""));
		elements.add(new Text("clientFirstName", "First Name", true, Input.Validation.STRING));
		elements.add(new Text("clientLastName", "Last Name", true, Input.Validation.STRING));
		elements.add(new Text("clientEmail", "Email/Username", true, Input.Validation.EMAIL_SINGLE));
		elements.add(new Password(PASSWORD, "Password", false, "", "*"));
		
		return elements;
	}
}
