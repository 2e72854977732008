/*
 * Edits which lead call dispositions are searchable for one user, shown as one checkbox per
 * LeadCallEvent.Disposition value. doGet loads the user from the "id" parameter and checks the
 * boxes already in the user's profile. doPost creates a profile when the user has none and syncs
 * its disposition list with the submitted boxes. There is no explicit save call: changes are made
 * on the user loaded through pi before pi.close().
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

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.telrenor.users.UserProfile;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class ManageSearchableDispositions extends GenericForm {

	private static final long serialVersionUID = 2322287288487337119L;
	private static final String FORM_ACTION = "/isg/admin/ManageSearchableDispositions";
	private static final String FORM_NAME = "ManageSearchableDispositions";
	private static final String HEADER = "Manage Searchable Dispositions";
	
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		long userId = Long.parseLong(request.getParameter("id"));
		User user = null;
		Map<String, Object> values = null;
		try {
			pi = new PersistenceInterface();
			user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			values = getFormValues(UserProfile.class, user, request);
			this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			this.setInputsAttribute(request, user);
			this.setValuesAttribute(request, values);
		} finally {
			if (pi != null) {pi.close();}
		}
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		long userId = Long.parseLong(request.getParameter("id"));
		User user = null;
		UserProfile profile = null;
		// Errors from reading the request go into a throwaway map, so they never reach the page.
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		try {
			pi = new PersistenceInterface();
			user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			profile = user.getUserProfile();
			if (profile == null) {
				profile = new UserProfile();
				user.setUserProfile(profile);
			}
			setSearchableDispositions(values, profile.getSearchableDispositions());
			// The message is set whenever the update runs without throwing.
			request.setAttribute("message", "Searchable Dispositions Updated");
			this.setInputsAttribute(request, user);
			this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			this.setValuesAttribute(request, values);
		} finally {
			if (pi != null) {pi.close();}
		}
        // Forwarded after the finally block, so pi is already closed while the page renders.
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		User user = object != null ? (User) object : null;
		Map<String, Object> values = new HashMap<String, Object>();
		// Each disposition in the profile becomes a key equal to its name with value true,
		// checking the box of the same name; with no profile only the id is set.
		values.put("id", ""+user.getId());
		if (user.getUserProfile() != null) {
			for (LeadCallEvent.Disposition disposition : user.getUserProfile().getSearchableDispositions()) {
				values.put(disposition.toString(), true);
			}
		}
		return values;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("<a href=\"/isg/admin/AddUser\">Users</a>"));
		// The hidden id carries the user id back on submit, where doPost reads it as a request
		// parameter.
		elements.add(new Hidden("id", "", true, "", ""));
		for (LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values()) {
			elements.add(new CheckBox(disposition.toString(), disposition.toString()));
		}
		elements.add(new Submit("Submit", "Update Searchable Dispositions"));
		return elements;
	}
	
	/**
	 * Visits every Disposition value. A key present in the values adds that disposition if absent,
	 * so no duplicates appear; an absent key removes it, since unchecked boxes are not submitted.
	 * For example, stored [A] with only B checked becomes [B].
	 */
	private void setSearchableDispositions(Map<String, Object> values, List<LeadCallEvent.Disposition> searchableDispositions) {
		for (LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values()) {
			if (values.containsKey(disposition.toString())) {
				if (!searchableDispositions.contains(disposition)) {searchableDispositions.add(disposition);}
			} else {
				searchableDispositions.remove(disposition);
			}
		}
	}
}
