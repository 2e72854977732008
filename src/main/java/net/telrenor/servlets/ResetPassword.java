/*
 * Handles password reset links whose query string is an encoded token that decodes to userId and
 * requestTime pairs. doGet checks that the user exists, that the token is still a key in the
 * user's preferences, and that it is under 30 minutes old; if so, it shows a form carrying the
 * token in a hidden field. doPost repeats those checks with the posted token after validating that
 * the two passwords match and have at least 7 characters. On success it removes the token and sets
 * the new password. Both render through the shared GenericForm page.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.CryptoUtility;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class ResetPassword extends GenericForm {
	private static final long serialVersionUID = -5856546050930571734L;
	// Log4j static constants and initialization
	private static Logger log = Logger.getLogger(ResetPassword.class);

	public static final String PASSWORD = "password";
	public static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String QUERY_STRING = "queryString";
	
	public static final String FORM_ACTION = "/isg/ResetPassword";
	private static final String FORM_NAME = "resetPassword";
	private static final String HEADING = "Reset Password";
	
	/**
	 * Scans name=value pairs and keeps the last userId found; 0 means absent. A userId with no
	 * value or non-digits throws.
	 */
	private int getUserId (String[] query) {
		int userId = 0;
		for(String param : query) {
			String [] data = param.split("=");
			if("userId".equals(data[0])) {
				userId = Integer.parseInt(data[1]);
			}
		}
		return userId;
	}
	
	/**
	 * Returns the last requestTime value found, or null when there is none.
	 */
	private String getRequestTimeStr (String[] query) {
		String requestTimeStr = null;
		for(String param : query) {
			String [] data = param.split("=");
			if("requestTime".equals(data[0])) {
				requestTimeStr = data[1];
			}
		}
		return requestTimeStr;
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		// On GET these empty conditions only feed setInputsAttribute and setRequiredAttributes.
		Object[] inputConditions = new Object[] { "", "" };
		
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		
		//Parse out userId and requestTime from URL
		String encodedQuery = request.getQueryString();
		// The raw query string is the token itself; it is decoded and split on & into pairs.
		String[] query = encodedQuery == null ? new String[0] : CryptoUtility.decode(encodedQuery).split("&");
	
		int userId = getUserId(query);
		String requestTimeStr = getRequestTimeStr(query);
		log.info("Reset Password Request: " + userId + " - " + requestTimeStr);
		if(userId == 0 || requestTimeStr == null) {
			errors.put("error", "You are trying to access a wrong URL. Please try again, or call 1-800-555-0100 for assistance.");
		} else {
			try { 
				pi = new PersistenceInterface();
				User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
				
				//The user could not be found
				if(user == null) {
					errors.put("error", "Your password reset link is invalid. Please ensure the link is correct by copy and pasting the full link from the email into your web browser.");
				//The user has already requested a password reset and used it
				} else if (!user.getPreferences().containsKey(encodedQuery)){
					errors.put("error", "Your password reset link has already been used and is no longer valid. If you still need to reset your password please click <a href=\"/isg/ForgotPassword.fjsp\">here</a> to reset your " +
							"password.");
				} else {
					Date requestTime = FormatUtility.getDateFromField(requestTimeStr);
					// Expires 1,800,000 ms after requestTime; e.g. a request at 10:00 is valid
					// until 10:30.
					Date expirationTime = new Date(requestTime.getTime() + (1000*60*30)); //30 minutes
					//It has been more than 30 minutes since the user requested a password reset
					if(expirationTime.before(new Date())) {
						user.getPreferences().remove(encodedQuery);
						errors.put("error", "The link you are trying to use has expired. If you still need to reset your password please click <a href=\"/isg/ForgotPassword.fjsp\">here</a> to reset your password.");
					} else {
						// Only a valid link gets the token copied into the hidden field and the
						// inputs set; otherwise only the error is shown.
						values.put(QUERY_STRING, encodedQuery);
						setInputsAttribute(request, inputConditions);
					}
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		
		setValuesAttribute(request, values);
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		request.setAttribute("error", errors);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;		
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		
		String password = (String) values.get(PASSWORD);
		String confirmPassword = (String) values.get(CONFIRM_PASSWORD);
		String encodedQuery = (String) values.get(QUERY_STRING);
		// The token comes back from the hidden field and is decoded the same way as in doGet.
		String[] query = encodedQuery == null ? new String[0] : CryptoUtility.decode(encodedQuery).split("&");
		int userId = getUserId(query);
		
		Object[] inputConditions = new Object[] { password, confirmPassword };

		errors.putAll(validateInput(values, inputConditions));
		
		if (errors.size() == 0) {
			try { 
				pi = new PersistenceInterface();
				String requestTimeStr = getRequestTimeStr(query);
				// A token lacking userId or requestTime is treated like an unknown user.
				User user = (userId == 0 || requestTimeStr == null) ? null : DatabaseRoutines.getObjectById(pi, userId, User.class);
				
				//The user could not be found
				if(user == null) {
					errors.put("error", "Your password reset link is invalid. Please ensure the link is correct by copy and pasting the full link from the email into your web browser.");
				//The user has already requested a password reset and used it
				} else if (!user.getPreferences().containsKey(encodedQuery)) {
					errors.put("error", "Your password reset link has already been used and is no longer valid. If you still need to reset your password please click <a href=\"/isg/ForgotPassword.fjsp\">here</a> to reset your " +
							"password.");
				} else {
					Date requestTime = FormatUtility.getDateFromField(requestTimeStr);
					Date expirationTime = new Date(requestTime.getTime() + (1000*60*30)); //30 minutes
					//It has been more than 30 minutes since the user requested a password reset
					if(expirationTime.before(new Date())) {
						user.getPreferences().remove(encodedQuery);
						errors.put("error", "The link you are trying to use has expired. If you still need to reset your password please click <a href=\"/isg/ForgotPassword.fjsp\">here</a> to reset your password.");
					} else {
						//Remove this password reset request
						user.getPreferences().remove(encodedQuery);
						user.setPassword(password);
						request.setAttribute("message", "Your password has been changed successfully. You can login now using new credentials");
						// Clearing values leaves the redisplayed form empty after a successful
						// change.
						values = new HashMap<String, Object>();
					}
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		} else {
			// Inputs are set only when validation fails, so the form is shown again for
			// correction.
			setInputsAttribute(request, inputConditions);
		}
		
		request.setAttribute("error", errors);
		setValuesAttribute(request, values);
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	
	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#validateInput(java.util.Map, java.lang.Object)
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		// Matching is checked before length, and only when the base validation found no password
		// error; e.g. abc123 twice matches but fails the 7-character minimum.
		if(!errors.containsKey(PASSWORD) && !values.get(PASSWORD).equals(values.get(CONFIRM_PASSWORD))){
			errors.put(PASSWORD, "Passwords do not match. Please re-enter");
		} else if (!errors.containsKey(PASSWORD) && values.get(PASSWORD).toString().length() < 7) {
			errors.put(PASSWORD, "Password must be at least 7 characters long.");
		}
		
		return errors;
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// Neither handler here uses this; values come from getValuesMap instead.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		
		// The hidden token field is required; if it is missing, the form reports Invalid URL.
		inputs.add(new Hidden(QUERY_STRING, "", true, Input.Validation.STRING, "*Invalid URL", "*Invalid URL"));
		inputs.add(new Password(PASSWORD, "Password:", true, "Password Required", "Password Required"));
		inputs.add(new Password(CONFIRM_PASSWORD, "Confirm Password:", true, "Confirm Password Required", "Confirm Password Required"));
		inputs.add(new Submit("submit", "Reset Password"));

		return inputs;
	}
}
