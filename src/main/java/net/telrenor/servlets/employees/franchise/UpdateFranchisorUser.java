/*
 * Shows and processes a form that creates or edits the login user attached to a franchisor. doGet
 * loads the stored User when an id is given and forwards to the shared generic form page. doPost
 * validates the submitted values, then takes one of two paths. It either creates a user with role
 * franchisor and links it to the franchisor, or it updates the existing user. An id of 0, which is
 * also what a missing parameter becomes, selects the create path in both methods. Each request
 * opens its own PersistenceInterface and closes it in a finally block.
 */
package net.telrenor.servlets.employees.franchise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.Franchisor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

//simple form for adding or updating the login user of a franchisor
public class UpdateFranchisorUser extends GenericForm {


	private static final long serialVersionUID = -7837474452134595751L;
	
	public static final String 		CONFIRM_PASSWORD = "confirmPassword";
	public static final String 		FRANCHISOR_ID = "franchisorId";
	public static final String	    FORM_ACTION = "/isg/employees/franchise/UpdateFranchisorUser";
	public static final String 		FORM_NAME = "UpdateFranchisorUser";
	public static final String 		HEADER = "Update Franchisor User";	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException {
		
		// the following objects will be put into the servlet request for
		// use by the jsp
		Map<String, Object> values = new HashMap<String, Object>();
		
		//the user id is only present when editing an existing user,
		//when adding a user there's no id to be had
		long userId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0L;		
		// A missing parameter becomes 0, but a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		long franchisorId = request.getParameter("franchisorId") != null ? Long.parseLong(request.getParameter("franchisorId")) : 0L;				

		PersistenceInterface pi = null;
		try {
			// Only an existing user needs a lookup, so no PersistenceInterface is opened when
			// adding.
			if(userId != 0L) {	
				pi = new PersistenceInterface();
				User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
				values.putAll(getFormValues(User.class, user, request));
			}
		} finally {
			if (pi != null) { pi.close(); }
		}

		// id and franchisorId are written after any stored values so the hidden fields always
		// carry them.
		values.put("id", userId);
		values.put(FRANCHISOR_ID, franchisorId);
		
		// franchisorId is passed as the input conditions; getPossibleElements casts it back to
		// Long for the back link.
		setRequiredAttributes(request, franchisorId, FORM_ACTION, FORM_NAME, HEADER);     
		setValuesAttribute(request, values);		
	    setInputsAttribute(request, franchisorId);

		// use this dispatcher object to forward the request on to the jsp
		RequestDispatcher dispatch = request
				.getRequestDispatcher("/GenericForm.fjsp");
		dispatch.forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		long userId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0L;
		long franchisorId = request.getParameter("franchisorId") != null ? Long.parseLong(request.getParameter("franchisorId")) : 0L;		
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		
		// The password match check runs only when neither password field already has an error from
		// the generic checks.
		errors.putAll(validateInput(values,franchisorId)); 
		//the form shows no password: left blank, an existing user keeps the stored one
		if (userId != 0L && values.get("password") == null && values.get(CONFIRM_PASSWORD) == null) {
			errors.remove("password");
			errors.remove(CONFIRM_PASSWORD);
		}
		
		if (errors.size() == 0) {
			
			// no errors to show so user info is correctly formatted and accepted 
			
			PersistenceInterface pi = null;
		
			try {
				pi = new PersistenceInterface();
				User existingUser = null;
				// newUser only holds the submitted name and password; mergeUsers copies them onto
				// existingUser, which is the object that gets stored.
				User newUser = getUser(values);
						
				// Create path: a fresh User with role franchisor is attached to the franchisor
				// loaded by franchisorId and saved below.
				if(userId == 0L) {
					
					// add a new user to the franchisor selected 
					Franchisor franchisor = DatabaseRoutines.getObjectById(pi, franchisorId, Franchisor.class);
					existingUser = new User();
					existingUser.setRole("franchisor");
					franchisor.setUser(existingUser);
					
				} else {
					existingUser = DatabaseRoutines.getObjectById(pi, userId, User.class);
				}
	
				//the user name may stay unchanged or be changed to one that is not taken yet
				if(existingUser != null && (newUser.getUserName().equals(existingUser.getUserName()) || RecallUtility.isUserNameAvailable(pi, newUser.getUserName())    )) {
					
					mergeUsers(existingUser, newUser);				
					
					if (userId == 0L) {
						pi.save(existingUser);
						// The save is flushed before the message reads the new user's id.
						pi.flush();
						request.setAttribute("message", "*New user added - " + existingUser.getId());
						// Emptying values leaves the redisplayed form blank apart from id and
						// franchisorId, which are put back below; id stays 0, so another submit
						// creates another user.
						values = new HashMap<String, Object>();
					} else {
						request.setAttribute("message", "*User updated - " + existingUser.getId());
					}
					
				} else {
					errors.put("userName", "*Username not available");
				}
				
			} finally {
				if (pi != null) { pi.close(); }
			}
		}
		
		// The success path and the error path both end here and redisplay the same form with the
		// message or errors.
		values.put("id", userId);
		values.put(FRANCHISOR_ID, franchisorId);
		request.setAttribute("error", errors);
		setValuesAttribute(request, values);		
	    setRequiredAttributes(request, franchisorId, FORM_ACTION, FORM_NAME, HEADER);
	    setInputsAttribute(request, franchisorId);
		
		// use this dispatcher object to forward the request on to the jsp
		RequestDispatcher dispatch = request
				.getRequestDispatcher("/GenericForm.fjsp");
		dispatch.forward(request, response);
	}

	/**
	 * The user name is always copied, but the password only when one was submitted, so a blank
	 * password keeps the stored one.
	 */
	private void mergeUsers(User existingUser, User newUser) {
		
		existingUser.setUserName(newUser.getUserName());
		if (newUser.getPassword() != null) {
			existingUser.setPassword(newUser.getPassword());
		}
	
	}
	
	
	/**
	 * Adds "*Passwords must match" under password; for example "abcdefg" against "abcdefh" fails,
	 * while a field that was already missing skips the comparison.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		if (!errors.containsKey("password") && !errors.containsKey(CONFIRM_PASSWORD)) {
			String password = (String) values.get("password");
			String confirmPassword = (String) values.get(CONFIRM_PASSWORD);
			if (!password.equals(confirmPassword)) {
				errors.put("password", "*Passwords must match");
			} 
		}
		
		return errors;
	}

	
	protected User getUser(Map<String, Object> values) {
			
		User user = new User();

		user.setUserName((String) values.get("userName"));
		user.setPassword((String) values.get("password"));
		
		return user;
	}
	

	/**
	 * Only the user name is loaded; both password fields start as empty strings, so the stored
	 * password is never sent to the page.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		
		Map<String, Object> values = new HashMap<String, Object>();
		User user = (User) object;
		values.put("userName", user.getUserName());
		values.put("password", "");
		values.put(CONFIRM_PASSWORD, "");
		
		return values;
	}



	/**
	 * inputConditions must be the franchisorId as a Long; the back link is added only when it is
	 * non-zero.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		List<Element> elements = new ArrayList<Element>();
		long franchisorId = (Long) inputConditions;
		
		elements.add(new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(FRANCHISOR_ID, "", true, Input.Validation.INTEGER, "", ""));
		
		if(franchisorId != 0L) {
			elements.add(new Element("<a href=\"/isg/employees/franchise/EditFranchisor?id=" + franchisorId + "\">Back to Edit Franchisor</a>"));
		}
		
		elements.add(new Text("userName", "User Name", true, Input.Validation.STRING));
		// Both password inputs are required here, but doPost drops those errors for an existing
		// user who leaves both blank.
		elements.add(new Password("password", "Password", true, "*Password required", "*Password must be 7 characters"));
		elements.add(new Password(CONFIRM_PASSWORD, "Confirm Password", true, "*Confirm Password required", "*Password must be 7 characters"));
		elements.add(new Submit("submit", "Update User"));
		
		return elements;
	}
	

}
