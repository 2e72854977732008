/*
 * Serves an admin page for creating employee accounts. GET renders a generic form filled with
 * defaults and a table of existing employee-role users. POST validates the submission, saves a new
 * User when no errors remain, and renders the same form again. Each handler opens a
 * PersistenceInterface for the request and closes it in finally. Both pass a three-slot condition
 * array (user list, active flag, extra preference rows) that getPossibleElements unpacks to build
 * the inputs. Preferences travel as numbered preferenceName/preferenceValue field pairs, which
 * getUserFromForm and getFormValues convert to and from the user's preference map.
 */
package net.telrenor.servlets.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Element.Alignment;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Password;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class AddUser extends GenericForm {
	private static Logger log = Logger.getLogger(AddUser.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Name of the second password field; validatePassword compares its value with the "password"
	 * field.
	 */
	protected static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String FORM_ACTION = "/isg/admin/AddUser";
	private static final String FORM_NAME = "addUserForm";
	private static final String HEADING = "Add New Employee Account";
	private static final String EMPLOYEE_STATUS = "employeeStatus";
	/**
	 * Number of blank preference rows shown beyond numPrefs; with numPrefs 0 the table offers
	 * slots 0 through 4.
	 */
	private static final int PREFS_TO_SHOW = 5;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface();
			// Conditions read by getPossibleElements: [0] the users to list, [1] which active
			// state to list, [2] extra preference rows. The first page lists active users with
			// only the default preference rows.
			Object[] inputConditions = new Object[3];
			List<User> users = DatabaseRoutines.getUsers(pi, ServletConstants.EMPLOYEE_ROLES);
			Map<String, Object> values = getDefaultValues();
			inputConditions[0] = users;
			inputConditions[1] = true;
			inputConditions[2] = 0;
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
			setValuesAttribute(request, values);
			request.setAttribute("inputs", getPossibleElements(inputConditions));
			request.setAttribute("opener", "0");
			request.setAttribute("closer", "0");
			// The shared form page does the rendering from the attributes set above.
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
		finally{
			// Closed in finally so the persistence session is released even if loading users or
			// forwarding throws.
			if(pi != null)
				pi.close();
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		try{
			// Errors from reading the request are collected first. validateInput then adds
			// failures of the declared input rules, given an empty user list because only the
			// input rules matter here.
			Map<String, Object> formValues = getValuesMap(request, errors);
			errors.putAll(validateInput(formValues, new Object[]{new ArrayList<User>(), true, 0}));
			pi = new PersistenceInterface();

			// Both checks run only when no earlier error exists. At most one of username-taken or
			// password-mismatch is reported, and only after every declared input passes.
			validateUserName((String)formValues.get("userName"), pi, errors);
			validatePassword((String)formValues.get("password"), (String)formValues.get(CONFIRM_PASSWORD), errors);
	
			// Save and flush happen only when every check passed. On failure the submitted values
			// are sent back so nothing has to be retyped.
			if(errors.size() == 0) {
				User user = getUserFromForm(formValues);
				pi.save(user);
				pi.flush();
				request.setAttribute("message", "New User Created");
			} else {
				setValuesAttribute(request, formValues);
			}
			// The user list is reloaded after a save so the new account appears in the table.
			List<User> users = DatabaseRoutines.getUsers(pi, ServletConstants.EMPLOYEE_ROLES);
			Object[] inputConditions = new Object[3];
			inputConditions[0] = users;
			// The status select submits the form when changed, so its value picks which users are
			// listed. A post without employeeStatus, or with Inactive, lists inactive users.
			inputConditions[1] = "Active".equals(formValues.get(EMPLOYEE_STATUS));
			inputConditions[2] = 0;
			setRequiredAttributes(request, new Object[] {new ArrayList(), Boolean.valueOf(true), Integer.valueOf(0)},
					FORM_ACTION, FORM_NAME, HEADING);		
			// errors is set even when empty; an empty map alongside the message marks a successful
			// save.
			request.setAttribute("error", errors);
			request.setAttribute("inputs", getPossibleElements(inputConditions));
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
		finally{
			if(pi != null)
				pi.close();
		}
	}
	
	/**
	 * Values for a blank form: active, employee role, handles inspectors checked, and preference
	 * slot 0 seeded with a name and a value.
	 */
	private Map<String, Object> getDefaultValues() {
		Map<String, Object> values = new HashMap<String, Object>();

		values.put("active", Boolean.TRUE);
		values.put("role", "employee");
		values.put("handlesInspectors", Boolean.TRUE);
		values.put("preferenceName0", "maxClaimApprovalAmount");
		values.put("preferenceValue0", "250");
		
		return values;
	}
	
	/**
	 * Objects.equals treats two nulls as equal, so the error needs one side missing or differing
	 * text. The check is skipped when any error already exists.
	 */
	protected void validatePassword(String password, String confirmPassword, Map<String, String> errors) {
		if(errors.size() == 0 && !Objects.equals(password, confirmPassword)) {
			errors.put("password", "*Passwords must match");
		}
	}
	/**
	 * A non-empty result from getUserByName means the name is taken. The lookup is skipped when
	 * earlier errors exist.
	 */
	protected void validateUserName(String username,  PersistenceInterface pi, Map<String, String> errors) {

		if(errors.size() == 0 && pi.getUserByName(username).size() > 0) {
				errors.put("userName", "*Username already in use");
		}
	
	}
	
	/**
	 * Builds an unsaved User from posted values. Checkbox fields count as true when any value is
	 * present and false when absent.
	 */
	protected User getUserFromForm(Map<String, Object> values) {
		User user = new User();
		
		user.setEmail((String)values.get("email"));
		user.setFirstName((String)values.get("firstName"));
		user.setLastName((String)values.get("lastName"));
		user.setPassword((String)values.get("password"));
		user.setRole((String)values.get("role"));
		user.setUserName((String)values.get("userName"));
		user.setPhoneNumber((String)values.get("phoneNumber"));
		user.setTimeZone((String)values.get("timezone"));
		user.setHandlesInspectors(values.get("handlesInspectors") != null);
		user.setHandlesTechnicians(values.get("handlesTechnicians") != null);
		user.setActive(values.get("active") != null);
		
		String preferenceName;
		String preferenceValue;
		
		// Scans slots 0 to 49 however many rows the form showed. A pair is kept only when both
		// name and value pass isValidString, and a repeated name in a later slot overwrites the
		// earlier value.
		for(int i = 0; i < 50; i++) {
			preferenceName = (String)values.get("preferenceName" + i);
			preferenceValue = (String)values.get("preferenceValue" + i);
			if(ValidationUtility.isValidString(preferenceName) && ValidationUtility.isValidString(preferenceValue))
				user.getPreferences().put(preferenceName, preferenceValue);
		}
		
		return user;
	}



	/**
	 * Maps a stored User into form field names, the reverse of getUserFromForm. Both password
	 * fields are blanked so the stored password is never sent back to the form.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		User user = (User)object;
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put("id", user.getId());
		values.put("email", user.getEmail());
		values.put("firstName", user.getFirstName());
		values.put("lastName", user.getLastName());
		values.put("password", "");
		values.put(CONFIRM_PASSWORD, "");
		values.put("role", user.getRole());
		values.put("userName", user.getUserName());
		values.put("phoneNumber", user.getPhoneNumber());
		values.put("timezone", user.getTimeZone());
		values.put("handlesInspectors", user.isHandlesInspectors());
		values.put("handlesTechnicians", user.isHandlesTechnicians());
		values.put("active", user.isActive());

		// Preferences are numbered from slot 0 in map iteration order; two preferences fill
		// preferenceName0/preferenceValue0 and preferenceName1/preferenceValue1.
		int i = 0;
		for (Map.Entry<String, String> entry : user.getPreferences().entrySet()) {
			values.put("preferenceName" + i, entry.getKey());
			values.put("preferenceValue" + i, entry.getValue());
			i++;
		}
		
		return values;
	}

	/**
	 * Unpacks the three-slot array (users, active flag, extra preference rows) and returns the
	 * inputs in display order. The casts require exactly that layout and those types.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] inputConditionsArray = (Object[])inputConditions;
		List<User> users = (List<User>)inputConditionsArray[0];
		boolean active = ((Boolean)inputConditionsArray[1]).booleanValue();
		int numPrefs = ((Integer)inputConditionsArray[2]).intValue();
		
		List<Element> inputs = new ArrayList<Element>();
		Input input = null;
		
		inputs.add(new Hidden("id", "", false, Validation.INTEGER, "", ""));
		// Created up front but added only when there are users to list, which places it just above
		// the user table.
		Select select = new Select(EMPLOYEE_STATUS, "Employee Status", false, "", "");
		// Changing the status posts the whole form, so the list is filtered again on the server.
		select.getAttributes().put("onChange", "document.addUserForm.submit()");
		select.getPossibleValues().put("Active", "Active");
		select.getPossibleValues().put("Inactive", "Inactive");
		input = new CheckBox("active", "Active:");
		inputs.add(input);
		input = new Text("firstName", "First Name:", true, Validation.STRING, "*First Name required", "");
		inputs.add(input);
		input = new Text("lastName", "Last Name:", true, Validation.STRING, "*Last Name required", "");
		inputs.add(input);
		input = new Text("email", "Email:", true, Validation.STRING, "*Email required", "");
		inputs.add(input);
		input = new Text("phoneNumber", "Phone Number:", false, Validation.PHONE_AS_KEY, "", "*Required in DDDDDDDDDD format");
		inputs.add(input);
		input = new Text("userName", "User Name:", true, Validation.STRING, "*Username required", "*Username in use");
		inputs.add(input);
		input = new Password("password", "Password:", true, "*Password required", "*Passwords must match");
		inputs.add(input);
		input = new Password("confirmPassword", "Confirm Password:", true, "*Confirm Password Required", "");
		inputs.add(input);
		input = new Select("role", "Role:", true, "*Select a role", "");
		// Role and timezone choices come from the shared constants, each option using the same
		// string as key and value.
		for(String role : ServletConstants.EMPLOYEE_ROLES)
			((Select)input).getPossibleValues().put(role, role);
		inputs.add(input);
		input = new Select("timezone", "Timezone:", true, "*Select a timezone", "");
		for(String timezone : ServletConstants.TIME_ZONES)
			((Select)input).getPossibleValues().put(timezone, timezone);
		inputs.add(input);
		inputs.add(new CheckBox("handlesInspectors", "Handles Inspectors"));
		inputs.add(new CheckBox("handlesTechnicians", "Handles Technicians"));
		inputs.add(getPreferencesTable(numPrefs));
		input = new Submit("", "Add User");
		inputs.add(input);

		// With no employee users, neither the status select nor the table is added.
		if(users.size() > 0) {
			inputs.add(select);
			// Cells fill a seven-column table row by row: seven header cells, then seven cells for
			// each listed user.
			List<Element> tableElements = new ArrayList<Element>();
			Element element = new Element("", Alignment.center);
			tableElements.add(element);
			element = new Element("Name", Alignment.center);
			tableElements.add(element);
			element = new Element("Username", Alignment.center);
			tableElements.add(element);
			element = new Element("Email", Alignment.center);
			tableElements.add(element);
			element = new Element("Role", Alignment.center);
			tableElements.add(element);
			element = new Element("", Alignment.center);
			tableElements.add(element);
			element = new Element("", Alignment.center);
			tableElements.add(element);
			for(User user : users) {
				// Only users whose active state matches the selected status are listed.
				if(active != user.isActive())
					continue;
				// Link cells embed the user id directly. Text taken from user fields goes through
				// Element.escape before it is placed in HTML.
				element = new Element("<a href=\"/isg/admin/EditUser?id=" + user.getId() + "\">Edit</a>", Alignment.left);
				tableElements.add(element);
				element = new Element(Element.escape(user.getLastName()) + ", " + Element.escape(user.getFirstName()), Alignment.left);
				tableElements.add(element);
				element = new Element(Element.escape(user.getUserName()), Alignment.left);
				tableElements.add(element);
				element = new Element(Element.escape(user.getEmail()), Alignment.left);
				tableElements.add(element);
				element = new Element(Element.escape(user.getRole()), Alignment.left);
				tableElements.add(element);
				element = new Element("<a href=\"/isg/admin/ManageSearchableDispositions?id=" 
						+ user.getId() + "\">Searchable Dispositions</a>", Alignment.left);
				tableElements.add(element);
				element = new Element("<a href=\"/isg/admin/DeleteUser?id=" + user.getId() + "\">Delete</a>", Alignment.left);
				tableElements.add(element);
			}	
			inputs.add(new Table(tableElements, 7));
		}
		return inputs;
	}

	/**
	 * Two-column table: a heading row, a Name/Value row, then one row of text inputs for each slot
	 * from 0 to numPrefs + PREFS_TO_SHOW - 1.
	 */
	private Table getPreferencesTable(int numPrefs) {
		List<Element> elements = new ArrayList<Element>();
		Table table = new Table(elements, 2);
		elements.add(new Element("Preferences"));
		elements.add(new Element(""));
		elements.add(new Element("Name"));
		elements.add(new Element("Value"));
		for(int i = 0; i < numPrefs + PREFS_TO_SHOW; i++) {
			Text prefName = new Text("preferenceName" + i, false, Input.Validation.STRING);
			Text prefValue = new Text("preferenceValue" + i, false, Input.Validation.STRING);
			elements.add(prefName);
			elements.add(prefValue);
			// Only the name column gets a fixed width.
			prefName.getAttributes().put("style", "width: 170px");
		}
		return table;
	}
	
}
