/*
 * Servlet that lets the logged-in user change their own password, reusing the form helpers
 * inherited from AddUser. Both GET and POST find the user by the username stored in the session
 * and open their own PersistenceInterface, which the finally block closes. GET fills the generic
 * form from that user's stored fields. POST checks that password and confirmation match, then
 * saves and reloads the form with a message, or rebuilds the form from the submitted values with
 * an error map. Either way the request is forwarded to /GenericForm.fjsp.
 */
package net.telrenor.servlets.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;

import org.apache.log4j.Logger;

public class ChangePassword extends AddUser {
	private static Logger log = Logger.getLogger(ChangePassword.class);
	private static final long serialVersionUID = -3242304565319439793L;
	protected static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String FORM_ACTION = "/isg/admin/ChangePassword";
	private static final String FORM_NAME = "changePasswordForm";

	private static final String HEADING = "Change A User Password";

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// get(0) needs the session username to match at least one user. An empty list throws
			// IndexOutOfBoundsException, and the finally block still closes pi.
			handleGetRequest(request, pi, pi.getUserByName((String)request.getSession().getAttribute(ISGServletConstants.USERNAME)).get(0));
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/** The form filled with the user's own account. */
	private void handleGetRequest(HttpServletRequest request, PersistenceInterface pi, User user) {
		// The same array goes to both inherited helpers, so the inputs and the required attributes
		// come from the same conditions. The third element is the preference count, matching the
		// preferenceName0..n-1 keys that getFormValues writes.
		Object[] inputConditions = new Object[] {new ArrayList<User>(), true, user.getPreferences().size()};
		setValuesAttribute(request, getFormValues(null, user, request));
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		setInputsAttribute(request, inputConditions);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		try {
			pi = new PersistenceInterface();
			// getValuesMap may already add errors, and validatePassword only checks when the map
			// is still empty, so earlier errors are the ones shown.
			Map<String, Object> formValues = this.getValuesMap(request,
					errors);

			validatePassword((String) formValues.get("password"),
					(String) formValues.get(CONFIRM_PASSWORD), errors);
			if (errors.size() == 0) {
				List<User> users = pi.getUserByName((String)request.getSession().getAttribute(ISGServletConstants.USERNAME));
				User user = users.get(0);
				user.setPassword((String)formValues.get("password"));
				pi.save(user);
				// Flushing writes the new password before the finally block closes the session.
				// The form is then rebuilt from the updated user with blank password fields.
				pi.flush();
				handleGetRequest(request, pi, user);
				request.setAttribute("message", "Password chanbged");

			} else {
				// The form is first built from the stored user and then its values are replaced by
				// what was submitted, so the user sees their own input next to the errors.
				handleGetRequest(request, pi, pi.getUserByName((String)request.getSession().getAttribute(ISGServletConstants.USERNAME)).get(0));
				this.setValuesAttribute(request, formValues);
				request.setAttribute("error", errors);
			}
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	protected void validatePassword(String password, String confirmPassword,
			Map<String, String> errors) {
		// A null password gives "required". Otherwise any mismatch, including a null confirmation
		// (equals returns false), gives "must match"; for example "abc" with "abd".
		if (errors.size() == 0) {
			if (password == null) {
				errors.put("password", "*Password required");
			} else if (!password.equals(confirmPassword)) {
				errors.put("password", "*Passwords must match");
			}
		}

	}

	protected void validateUserName(String username, PersistenceInterface pi,
			Map<String, String> errors) {
		if (errors.size() == 0) {

			// An error is added when any existing user already has this name.
			if (pi.getUserByName(username).size() > 0) {
				errors.put("userName", "*Username already in use");
			}
		}

	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		User user = (User) object;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", user.getId());
		values.put("email", user.getEmail());
		values.put("firstName", user.getFirstName());
		values.put("lastName", user.getLastName());
		// Both password fields are always sent blank, so the stored password never reaches the
		// form.
		values.put("password", "");
		values.put(CONFIRM_PASSWORD, "");
		values.put("role", user.getRole());
		values.put("userName", user.getUserName());
		values.put("phoneNumber", user.getPhoneNumber());
		values.put("timezone", user.getTimeZone());
		values.put("handlesInspectors", user.isHandlesInspectors());
		values.put("handlesTechnicians", user.isHandlesTechnicians());
		values.put("active", user.isActive());
		// Preferences are numbered from 0 in the map's iteration order; for example, two
		// preferences give preferenceName0/preferenceValue0 and preferenceName1/preferenceValue1.
		int i = 0;
		for (Map.Entry<String, String> entry : user.getPreferences().entrySet()) {
			values.put("preferenceName" + i, entry.getKey());
			values.put("preferenceValue" + i, entry.getValue());
			i += 1;
		}

		return values;
	}

}
