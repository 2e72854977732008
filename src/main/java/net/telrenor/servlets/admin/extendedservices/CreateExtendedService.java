/*
 * Admin form that creates an extended service together with up to four marketing emails, each
 * keyed by a duration. getPossibleElements appends a table of paired inputs named duration0 to
 * duration3 and marketingEmail0 to marketingEmail3. After submission, getFormObject lets the
 * generic form build the object, and setMarketingEmails turns those pairs into the service's
 * marketing email map. The edit form reuses both static helpers, so the two pages share the same
 * field names.
 */
package net.telrenor.servlets.admin.extendedservices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.extendedservices.ExtendedService;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericAddForm;

/**
 * Create Extended Service form.
 */
public class CreateExtendedService extends GenericAddForm {

	private static final long serialVersionUID = -9216408795368306923L;

	public static final String FORM_ACTION = "/isg/admin/extendedservices/CreateExtendedService";
	private static final String FORM_NAME = "CreateExtendedService";
	private static final String HEADER = "Create Extended Service";
	/**
	 * Number of duration/email rows; the table builder and setMarketingEmails both loop this many
	 * times, so the rows and the fields that are read stay aligned.
	 */
	private static final int MAX_MARKETING_EMAILS = 4;

	/**
	 * Field name prefixes to which a row index from 0 to MAX_MARKETING_EMAILS-1 is appended, for
	 * example "duration2".
	 */
	public static final String DURATION = "duration";
	public static final String MARKETING_EMAIL = "marketingEmail";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return HEADER;
	}

	protected Class getDesignatedClass() {
		return ExtendedService.class;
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
	protected DBObject getFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		DBObject object = super.getFormObject(clazz, values, request);
		setMarketingEmails(object, values);
		return object;
	}

	public static void setMarketingEmails(DBObject object, Map<String, Object> values) {
		ExtendedService extendedService = (ExtendedService) object;

		for (int i = 0; i < MAX_MARKETING_EMAILS; i++) {
			// A missing key gives null and the row is skipped, but a present key with an empty or
			// non-numeric value makes parseInt throw NumberFormatException.
			Integer duration = (values.containsKey(DURATION + i) ? Integer.parseInt((String) values.get(DURATION + i)) : null);
			String marketingEmail = (String) values.get(MARKETING_EMAIL + i);
			// A row is kept only when it has both a duration and a non-blank email. Because the
			// map is keyed by duration, duration0=30 and duration2=30 leave only marketingEmail2.
			if ((duration != null) && (marketingEmail != null) && (marketingEmail.trim().length() > 0)) {
				extendedService.getMarketingEmails().put(duration, marketingEmail);
			}
		}
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);

		elements.add(getMarketingEmailsTable());

		return elements;
	}

	/**
	 * @return The table of marketing emails.
	 */
	public static Table getMarketingEmailsTable() {
		List<Element> elements = new ArrayList<Element>();

		// Two columns: a heading spanning both, then the "Duration" and "Email" header cells, then
		// one integer-validated Text and one TextArea for each row.
		Table table = new Table(elements, 2);
		Element element = new Element("Marketing Emails");
		table.setColspan(2);
		element.setColspan(2);
		elements.add(element);

		elements.add(new Element("Duration"));
		elements.add(new Element("Email"));

		for (int i = 0; i < MAX_MARKETING_EMAILS; i++) {
			elements.add(new Text(DURATION + i, "", false, Input.Validation.INTEGER));
			elements.add(new TextArea(MARKETING_EMAIL + i, "", false, 500, 400));
		}

		return table;
	}
}
