/*
 * Edit form for an existing extended service that adds, on top of the generic edit form, the
 * create form's marketing email table and a table listing the service's follow-up emails.
 * getFormValues fills the marketing rows from the stored map, and getFormObject rebuilds the map
 * from the submitted rows. mergeDBObjects then replaces the stored map as a whole with the
 * submitted one. Follow-up email rows link to EditFollowUpEmail, and the heading links to
 * AddFollowUpEmail for this service.
 */
package net.telrenor.servlets.admin.extendedservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.FollowUpEmail;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericEditForm;

/**
 * Edit extended service form.
 */
public class EditExtendedService extends GenericEditForm {

	private static final long serialVersionUID = 3560434239990097684L;

	public static final String FORM_ACTION = "/isg/admin/extendedservices/EditExtendedService";
	private static final String FORM_NAME = "EditExtendedService";
	private static final String HEADER = "Edit Extended Service";
	private static final int MAX_FILE_SIZE = 10000000;

	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return "Update Extended Service";
	}

	protected Class getDesignatedClass() {
		return ExtendedService.class;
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
	protected DBObject getFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		DBObject object = super.getFormObject(clazz, values, request);
		CreateExtendedService.setMarketingEmails(object, values);

		return object;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);

		// The fourth entry of inputConditions is taken to be the service being edited.
		ExtendedService extendedService = (ExtendedService) ((Object[]) inputConditions)[3];

		elements.add(CreateExtendedService.getMarketingEmailsTable());
		elements.add(getFollowUpEmailsTable(extendedService.getId(), extendedService.getFollowUpEmails()));

		return elements;
	}

	@Override
	protected void mergeDBObjects(Class designatedClass, DBObject existingObject, DBObject formObject, HttpServletRequest request) {
		ExtendedService existingService = (ExtendedService) existingObject;
		ExtendedService formService = (ExtendedService) formObject;

		// The generic merge runs first. The map is then replaced rather than merged, so rows
		// cleared on the form are removed from the stored service.
		super.mergeDBObjects(designatedClass, existingObject, formObject, request);

		existingService.getMarketingEmails().clear();
		existingService.getMarketingEmails().putAll(formService.getMarketingEmails());
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		ExtendedService extendedService = (ExtendedService) object;
		Map<String, Object> values = super.getFormValues(clazz, object, request);

		int i = 0;
		// Rows are numbered in the map's iteration order. Entries past the fourth get value keys
		// that have no matching inputs in the marketing email table.
		for (Map.Entry<Integer, String> entry : extendedService.getMarketingEmails().entrySet()) {
			values.put(CreateExtendedService.DURATION + i, entry.getKey());
			values.put(CreateExtendedService.MARKETING_EMAIL + i, entry.getValue());
			i++;
		}

		return values;
	}

	/**
	 * @param extendedServiceId The id of the extended service containing the emails.
	 * @param followUpEmails The follow up emails for the specified extended service.
	 *
	 * @return The table of follow up emails.
	 */
	public static Table getFollowUpEmailsTable(long extendedServiceId, List<FollowUpEmail> followUpEmails) {
		List<Element> elements = new ArrayList<Element>();

		Table table = new Table(elements, 3);
		// With an id of 0 the heading has no "(Add New)" link.
		String addNewLink = (extendedServiceId != 0 ? " <a href=\"" + AddFollowUpEmail.FORM_ACTION + "?id=" + extendedServiceId + "\">(Add New)</a>" : "");
		Element element = new Element("Follow Up Emails" + addNewLink);
		// Three columns: a heading spanning all three, a View/Description/Active header row, then
		// one row per follow-up email.
		table.getAttributes().put("style", "border-spacing: 15px");
		table.setColspan(3);
		element.setColspan(3);
		elements.add(element);

		elements.add(new Element("View"));
		elements.add(new Element("Description"));
		elements.add(new Element("Active"));

		for (FollowUpEmail followUpEmail : followUpEmails) {
			elements.add(new Element("<a href=\"" + EditFollowUpEmail.FORM_ACTION + "?id=" + followUpEmail.getId() + "\">Edit</a>"));
			// The description is escaped before it is placed in the page. The other cells embed
			// only the numeric id and a boolean.
			elements.add(new Element(Element.escape(followUpEmail.getDescription())));
			elements.add(new Element("" + followUpEmail.isActive()));
		}

		return table;
	}
}
