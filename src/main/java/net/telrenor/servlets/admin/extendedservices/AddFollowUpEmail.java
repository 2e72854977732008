/*
 * Builds the admin form that creates a follow-up email for the extended service whose id arrives
 * as the request's "id" parameter. getPossibleElements reshapes the generic add form: it carries
 * the id in a hidden field, moves the submit button into the last table and adds a Cancel button
 * back to that service's edit page. getFormValues copies the id into the form values, and
 * alterObject later reads it back to attach the new email to the service.
 */
package net.telrenor.servlets.admin.extendedservices;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.FollowUpEmail;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericAddForm;

/**
 * Create Follow Up Email form.
 */
public class AddFollowUpEmail extends GenericAddForm {

	private static final long serialVersionUID = 27325573316238113L;

	private static final String HEADER = "Create Follow Up Email";
	public static final String FORM_ACTION = "/isg/admin/extendedservices/AddFollowUpEmail";
	private static final String FORM_NAME = "CreateFollowUpEmail";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return HEADER;
	}

	protected Class getDesignatedClass() {
		return FollowUpEmail.class;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);

		// The generic add form's element list is taken to end with its submit button, which is
		// removed here so it can sit inside the table beside Cancel.
		Submit submit = (Submit) elements.remove(elements.size() - 1);
		Submit cancel = new Submit("Cancel", "Cancel");

		// Once the submit button is removed, the last element must be a Table or this cast fails.
		Table table = (Table) elements.get(elements.size() - 1);

		HttpServletRequest request = (HttpServletRequest) ((Object[]) inputConditions)[0];
		String extendedServiceId = request.getParameter("id");

		// Placed at the front so the id round-trips through the post; its value comes from the map
		// built by getFormValues.
		elements.add(0, new Hidden("id", "id", true, Input.Validation.STRING, "", ""));

		table.getElements().add(submit);
		table.getElements().add(cancel);

		// Only digits of the request id go into the script to keep it from injecting code
		String safeExtendedServiceId = (extendedServiceId == null ? null : extendedServiceId.replaceAll("[^0-9]", ""));
		// Clicking Cancel goes to the service's edit page, and "return false" stops the form from
		// posting. With no id parameter the URL ends in "?id=null".
		cancel.getAttributes().put("onClick", "window.location = '" + EditExtendedService.FORM_ACTION + "?id=" + safeExtendedServiceId + "'; return false;");

		return elements;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {

		Map<String, Object> values = super.getFormValues(clazz, object, request);

		// The id is re-read from each request, so the hidden field keeps it between display and
		// submission.
		values.put("id", request.getParameter("id"));

		return values;
	}

	protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values, DBObject formObject) {
		FollowUpEmail followUpEmail = (FollowUpEmail) formObject;

		ExtendedService extendedService = new ExtendedService();
		// Long.parseLong throws NumberFormatException if the id is missing or not numeric; only
		// the id is set on the new ExtendedService before it is linked to the email.
		long extendedServiceId = Long.parseLong((String) values.get("id"));
		extendedService.setId(extendedServiceId);

		followUpEmail.setExtendedService(extendedService);
	}
}
