/*
 * Edits an existing user with the form inherited from AddUser. doGet loads the user named by the
 * "id" parameter and renders it prefilled. doPost validates the submitted values and copies them
 * onto the loaded user. It treats a true result from pi.close() as a successful update, then sends
 * an update email and redirects to /isg/admin/AddUser. On any failure it re-renders the form with
 * the submitted values and the errors.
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
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;

/**
 * Servlet implementation class EditUser
 */
public class EditUser extends AddUser {

	private static final long serialVersionUID = -7020624853483219842L;
	private static final String FORM_ACTION = "/isg/admin/EditUser";
	private static final String FORM_NAME = "editUserForm";
	private static final String HEADING = "Edit Employee Account";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		long userId = Long.parseLong(request.getParameter("id"));
		try {
			pi = new PersistenceInterface();
			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			
			Map<String, Object> values = getFormValues(null, user, request);
			this.setValuesAttribute(request, values);
			// The same conditions array goes to setRequiredAttributes and to getPossibleElements,
			// its last entry being the user's preference count.
			this.setRequiredAttributes(request, new Object[]{new ArrayList<String>(), true, user.getPreferences().size()}, FORM_ACTION, FORM_NAME, HEADING);
			request.setAttribute("inputs", getPossibleElements(new Object[]{new ArrayList<String>(), true, user.getPreferences().size()}));
	        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {pi.close();}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map <String, String> errors = new HashMap<String, String>();
		try {
			Map<String, Object> formValues = getValuesMap(request, errors);
			// The id comes from the submitted form values, not the query string; a missing or
			// non-numeric id throws.
			long userId = Long.parseLong((String)formValues.get("id"));
			pi = new PersistenceInterface();
			User existingUser = DatabaseRoutines.getObjectById(pi, userId, User.class);
			
			errors.putAll(validateInput(formValues, new Object[]{new ArrayList<String>(), true, 0}));
			// Only a changed username goes through AddUser's check, so keeping one's own name does
			// not clash with the stored record.
			validateUserName(existingUser, pi, formValues, errors);
			validatePassword((String)formValues.get("password"), (String)formValues.get("confirmPassword"), errors);
			if (errors.size()==0) {
				User user = getUserFromForm(formValues);
				// Captured before updateUser overwrites the email, so addUpdateEmail receives both
				// the old and the new address.
				String previousEmail = existingUser.getEmail();
				updateUser(existingUser, user);
				// The boolean from close decides success; the redirect and return skip the form
				// rendering below.
				if (pi.close()) {
					EmailUtility.addUpdateEmail(user, previousEmail);
					response.sendRedirect("/isg/admin/AddUser");
					return;
				} else {
					errors.put("error", "*Error updating user account");
					this.setValuesAttribute(request, formValues);
				}
			} else {
				this.setValuesAttribute(request, formValues);
			}
			this.setRequiredAttributes(request, new Object[]{new ArrayList<String>(), true, existingUser.getPreferences().size()}, FORM_ACTION, FORM_NAME, HEADING);
			request.setAttribute("error", errors);
			request.setAttribute("inputs", getPossibleElements(new Object[]{new ArrayList<String>(), true, existingUser.getPreferences().size()}));
	        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {pi.close();}
		}
	}
	
	/**
	 * Copies the built user's fields onto the loaded one. The password is set only when the built
	 * user has a non-null one. Preferences are cleared and then refilled, so any not in the new
	 * user are dropped.
	 */
	private void updateUser(User existingUser, User newUser) {
		existingUser.setEmail(newUser.getEmail());
		existingUser.setFirstName(newUser.getFirstName());
		existingUser.setLastName(newUser.getLastName());
		if (newUser.getPassword() != null) {
			existingUser.setPassword(newUser.getPassword());
		}
		existingUser.setRole(newUser.getRole());
		existingUser.setUserName(newUser.getUserName());
		existingUser.setPhoneNumber(newUser.getPhoneNumber());
		existingUser.setTimeZone(newUser.getTimeZone());
		existingUser.setHandlesInspectors(newUser.isHandlesInspectors());
		existingUser.setHandlesTechnicians(newUser.isHandlesTechnicians());
		existingUser.setActive(newUser.isActive());
		existingUser.getPreferences().clear();
		existingUser.getPreferences().putAll(newUser.getPreferences());
	}
	
	private void validateUserName(User existingUser, PersistenceInterface pi, Map<String, Object> values, Map<String, String> errors) {
		String username = (String)values.get("userName");
		if (!existingUser.getUserName().equals(username)) {
			super.validateUserName(username, pi, errors);
		}
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Relabels whatever element is last, so the button label depends on the submit staying
		// last in AddUser's list.
		elements.get(elements.size()-1).setLabel("Update User");
		// the form shows no password: left blank, the stored one stays
		((Input) getElement("password", elements)).setRequired(false);
		((Input) getElement(CONFIRM_PASSWORD, elements)).setRequired(false);
		return elements;
	}

}
