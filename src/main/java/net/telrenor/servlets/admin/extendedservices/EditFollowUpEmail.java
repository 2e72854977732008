/*
 * Edit form for a follow-up email. It moves the generic submit button into the first table and
 * adds a Cancel button that returns to the edit page of the email's extended service.
 */
package net.telrenor.servlets.admin.extendedservices;

import java.util.List;

import net.telrenor.data.extendedservices.FollowUpEmail;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericEditForm;

/**
 * Update Follow Up Email form.
 */
public class EditFollowUpEmail extends GenericEditForm {

	private static final long serialVersionUID = -8664006538529439493L;

	private static final String HEADER = "Update Follow Up Email";
	public static final String FORM_ACTION = "/isg/admin/extendedservices/EditFollowUpEmail";
	private static final String FORM_NAME = "UpdateFollowUpEmail";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return HEADER;
	}

	protected Class getDesignatedClass() {
		return FollowUpEmail.class;
	}

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);

		// The generic edit form's list is taken to have the submit button second from last and the
		// table at index 0; both the removal and the cast depend on that layout.
		Submit submit = (Submit) elements.remove(elements.size() - 2);
		Submit cancel = new Submit("Cancel", "Cancel");

		Table table = (Table) elements.get(0);

		// The fourth entry of inputConditions is the email being edited. Its extended service must
		// be non-null, or getId throws.
		FollowUpEmail followUpEmail = (FollowUpEmail) ((Object[]) inputConditions)[3];
		long extendedServiceId = followUpEmail.getExtendedService().getId();

		table.getElements().add(submit);
		table.getElements().add(cancel);

		// Cancel navigates away and returns false to stop the form from posting. The id is a long,
		// so it is concatenated into the script as digits only.
		cancel.getAttributes().put("onClick", "window.location = '" + EditExtendedService.FORM_ACTION + "?id=" + extendedServiceId + "'; return false;");

		return elements;
	}
}
