/*
 * Lets a consumer set up the login for a RecallChek record found by matching the "propertyId"
 * parameter against encryptedId. doGet looks the record up and, depending on its user and its
 * property's HOR user, does one of four things: links that existing user, shows the signup form
 * prefilled with the email, reports the account as already registered, or forwards to the error
 * page. doPost validates the form, including username availability, and gives a record with no
 * user yet a new consumer User. On success it puts the credentials in the session and redirects to
 * /LoginRouting.
 */
package net.telrenor.servlets.consumers.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.HomeOwnersResource;
import net.telrenor.data.products.RecallChek;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class RegisterProperty extends GenericForm {

	private static final long serialVersionUID = -3212271548526744909L;
	private static Logger log = Logger.getLogger(RegisterProperty.class);
	
	/**
	 * Field names shared by the form inputs, the values map and validation.
	 */
	private static String EMAIL = "email";
	private static String USERNAME = "username";
	private static String PASSWORD = "password";
	private static String CONFIRM_PASSWORD = "confirmPassword";
	
	/**
	 * Post target and form name handed to setRequiredAttributes for GenericForm.fjsp.
	 */
	private static String FORM_ACTION = "/isg/signup/consumers/recallchek/RegisterProperty";
	public static String FORM_NAME = "registerPropertyFrom";
	private static String HEADER = "Register RecallTrak Account";
	private static final String DESCRIPTION =  "Please set up your own Username and Password for your account. This account will allow you to edit your contact information and appliances at anytime at no cost! This service was a part of your full home inspection that was performed.";
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		PersistenceInterface pi = null;
		String encryptedPropertyId = request.getParameter("propertyId");
		String email = request.getParameter(EMAIL);
		
		//Description defaults here and is overridden below when an existing account is linked
		request.setAttribute("description", DESCRIPTION);
		
		// Without both parameters nothing is forwarded or written, so the response stays empty.
		if(encryptedPropertyId != null && email != null) {
			try {
				pi = new PersistenceInterface();
				List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
				searchConstraints.add(new SearchCriteria("encryptedId", encryptedPropertyId, SearchCriteria.searchTypes.EQUALITY));
				List<RecallChek> recallCheks = pi.searchClassByCriteria(RecallChek.class, searchConstraints);
				RecallChek recallchek = null;
				
				// Zero or several matches both count as no record and lead to the error page.
				recallchek = (recallCheks.size() == 1) ? recallCheks.get(0) : null;
				
				// Branch order matters: this HOR case must be tested first, because its conditions
				// also satisfy the next branch.
				if(recallchek != null && recallchek.isValid() && recallchek.getUser() == null 
					&& recallchek.getProperty().getHOR() != null
					&& recallchek.getProperty().getHOR().isValid() 
					&& recallchek.getProperty().getHOR().getUser() != null) {
					
					//NOTE: Already a valid HOR Account Exists.  Just link them up.
					log.info("Property " + recallchek.getProperty().getId() 
								+ " already registered for Home Owners Resource. Updating RecallChek with account info");
					
					HomeOwnersResource hor = recallchek.getProperty().getHOR();
					User user = hor.getUser();
					// The existing HOR user becomes this record's user, so no new credentials are
					// asked for. setInputsAttribute is not called on this path.
					recallchek.setUser(user);
					
					request.setAttribute("description", "<b>Because you have already registered for Home Owners Resource you're account has been automatically activated for RecallTrak. " +
										"This account will allow you to edit your contact information and appliances at anytime at no cost! " +
										"This service was a part of your full home inspection that was performed.<br/><br/>" +
										"You may login to the following sites using your existing Home Owners Resource credentials.<br/><br/>" +
										"<a target=\"_blank\" href=\"http://site-one.example\">RecallTrak</a><br/>" +
										"<a target=\"_blank\" href=\"http://site-two.example\">Home Owners Resource</a><br/><br/>" +
										"Use Login Help if you need to recover your account info." +
										"</b>");
					
					setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
					request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
					
				} else if(recallchek != null && recallchek.isValid() && recallchek.getUser() == null) {
					//Valid account that needs to be made
					Map<String, Object> valuesMap = new HashMap<String, Object>();
					// The email prefills the username, and the propertyId value fills the hidden
					// field so doPost can find the same record.
					valuesMap.put(USERNAME, email);
					setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
					setInputsAttribute(request, null);
					valuesMap.put("propertyId", encryptedPropertyId);
					setValuesAttribute(request, valuesMap);
					request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
				} else if(recallchek != null && recallchek.isValid() && recallchek.getUser() != null) {
					
					// Reported under the "error" attribute, the same name doPost uses for field
					// errors.
					Map<String, String> errors = new HashMap<String, String>();
					errors.put("error", "Account has already been registered.  Use Login Help to recover your account info");
					request.setAttribute("error", errors);
					setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
					request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
				} else {
					log.warn("Invalid propertyid " + encryptedPropertyId);
					request.getRequestDispatcher("/error.fhtml").forward(request, response);
				}
			} finally {
				if(pi != null) 
					pi.close();
			}
		} 
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();		

		
		request.setAttribute("description", DESCRIPTION);
		try {
			pi = new PersistenceInterface();
			Map<String, Object> valuesMap = getValuesMap(request, errors);
			// Any error from base validation or the username check re-sends the form with the
			// entered values.
			errors.putAll(validateInput(valuesMap, null, pi));
			
			if (errors.size() == 0){
				String encryptedPropertyId = request.getParameter("propertyId");
				RecallChek recallchek = null;
				if(encryptedPropertyId != null) {
					List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
					searchConstraints.add(new SearchCriteria("encryptedId", encryptedPropertyId, SearchCriteria.searchTypes.EQUALITY));
					List<RecallChek> recallCheks = pi.searchClassByCriteria(RecallChek.class, searchConstraints);
					recallchek = (recallCheks.size() == 1) ? recallCheks.get(0) : null;
				}
				
				ResidentialProperty property = (recallchek != null) ? recallchek.getProperty() : null;
				// Only used in log messages, and 0 when no property was found.
				long propertyId = (property != null) ? property.getId() : 0;
				String username = (String)valuesMap.get(USERNAME);
				String password = (String)valuesMap.get(PASSWORD);
				
				// A missing record, or one that already has a user, ends the request after logging
				// the client address, with nothing forwarded.
				if(property == null || property.getRecallChek().getUser() != null) {
					log.error("Invalid Post Detected.  Attempted to reset username on property with username already set " + encryptedPropertyId
							  + " IP: " + request.getRemoteAddr());
					return;
				}				
				
				// New accounts always get the "consumer" role.
				User user = new User();
				user.setUserName(username);
				user.setPassword(password);
				user.setRole("consumer");
				
				property.getRecallChek().setUser(user);
				// The boolean from pi.close chooses between the login redirect and the error page.
				if(pi.close()) {
					log.info("Registered new Consumer Account " + user.getId() + " for property " + propertyId);
	
					HttpSession session = request.getSession(true);					
					// These session keys carry the new credentials to /LoginRouting.
					session.setAttribute("j_username", username);
					session.setAttribute("j_password", password);
					
					response.sendRedirect("/LoginRouting");
					response.flushBuffer();
					return;
				} else { //Error
					log.warn("An error occurred registering property " + propertyId);
					request.getRequestDispatcher("/error.fhtml").forward(request, response);
				}
			} else {
				request.setAttribute("error", errors);
				setValuesAttribute(request, valuesMap);
				setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
				setInputsAttribute(request, null);
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
			}
		} finally {
			if(pi != null) 
				pi.close();
		}
	}
	
	/**
	 * The availability lookup runs only when the inherited validation left no error on the
	 * username.
	 */
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions, PersistenceInterface pi)
	{
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		//if the username passes all validation, check that the username is available.
		if(!errors.containsKey(USERNAME))
			if(!RecallUtility.isUserNameAvailable(pi, (String)values.get(USERNAME)))
				errors.put(USERNAME, "*The username is not available");
		
		return errors;
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// Nothing to be done here.
		return null;
	}


	/**
	 * Builds the signup inputs in display order: hidden propertyId, username, password, password
	 * confirmation and a Continue button. Each required field carries its own missing and invalid
	 * messages.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) 
	{		
		List<Element> inputs = new ArrayList<Element>();
		
		inputs.add(new Hidden("propertyId", "", true,
							   Input.Validation.STRING, "", ""));
		
		Input input = new Text(USERNAME, "UserName:", true, 
									   Input.Validation.STRING, "*Username required to setup your account", "");
		inputs.add(input);
		
		input = new Password(PASSWORD, "Password:", true, 
							   "*Password required to setup your account",
							   "*Password must be 5 characters long");
		inputs.add(input);
		
		input = new Password(CONFIRM_PASSWORD, "Confirm Password:", true, 
							   "*Confirm your password",
							   "*Passwords must match");
		inputs.add(input);
		
		input = new Submit("submitButton", "Continue");
		inputs.add(input);

		return inputs;
	}
}
