/*
 * Serves an admin form that creates and edits LeadRecipient records on top of GenericForm. doGet
 * loads the recipient named by the OBJECT_ID request parameter, or uses a blank one, turns it into
 * a value map with getFormValues and forwards to the shared form page. doPost collects and
 * validates the submitted values, copies them onto a LeadRecipient with getLeadRecipient, and
 * saves the record when its id is zero. It then either redirects to FORM_ACTION with an "s"
 * appended or shows the form again with the errors. getPossibleElements defines the inputs, adding
 * a campaigns table when a recipient is passed in, and an uploaded spreadsheet can replace the
 * recipient's zip-code availability area.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.HibernateString;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.html.TimePicker;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

/**
 * 
 * This servlet is for the management of LeadRecipient objects.
 * 
 */
public class ManageLeadRecipient extends GenericForm {

	private static final long serialVersionUID = -1919703256193137035L;

	private static Logger log = Logger.getLogger(ManageLeadRecipient.class);

	private String HEADER = "Manage Lead Recipient";

	/**
	 * Target of the form and, with "s" appended, the redirect target after a post with no errors.
	 */
	public static String FORM_ACTION = "/isg/admin/leads/ManageLeadRecipient";

	private static String FORM_NAME = "ManageLeadRecipient";

	/**
	 * Column key read from each spreadsheet row map when importing the availability area.
	 */
	private static String ZIPCODE = "ZIPCODE";

	/**
	 * Evaluates to "idManageLeadRecipient"; it names both the GET parameter that selects a
	 * recipient and the hidden form field that carries its id back on POST.
	 */
	public static final String OBJECT_ID = "id" + FORM_NAME;

	/**
	 * Upload limit handed to GenericForm through getMaxFileSize.
	 */
	protected static final int MAX_FILE_SIZE = 10000000;

	/**
	 * Called by the server (via the <code>service</code> method) to allow a
	 * servlet to handle a GET request.
	 * 
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @throws ServletException
	 *             if the request could not be handled
	 * @throws IOException
	 *             if an input or output error is detected
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// A missing parameter means a new recipient is being created.
		String leadRecipientIdString = request.getParameter(OBJECT_ID);
		Map<String, Object> values = null;
		LeadRecipient leadRecipient = null;
		PersistenceInterface pi = null;

		if (leadRecipientIdString != null) {
			// Parsed before the session is opened, so a non-numeric id throws
			// NumberFormatException without touching persistence.
			long leadRecipientId = Long.parseLong(leadRecipientIdString);
			try {
				pi = new PersistenceInterface();

				// The loaded recipient is kept as the input conditions so that getPossibleElements
				// can build its payment link and campaigns table.
				leadRecipient = DatabaseRoutines.getObjectById(pi, leadRecipientId, LeadRecipient.class);

				setInputsAttribute(request, leadRecipient);
				setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
				values = getFormValues(null, leadRecipient, request);
			} finally {
				if (pi != null) {
					// Runs even if loading or form building throws, so the session opened above is
					// released on every path.
					pi.getSession().close();
				}
			}
		} else {
			// A blank recipient supplies the default values, while null input conditions leave out
			// the campaigns table.
			leadRecipient = new LeadRecipient();
			setInputsAttribute(request, null);
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			values = getFormValues(null, leadRecipient, request);
		}

		// Both branches end here, so the form page always receives a value map.
		setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		// getValuesMap may add errors of its own, and validateInput's errors are merged into the
		// same map, so one check of its size covers both.
		Map<String, Object> values = getValuesMap(request, errors);
		errors.putAll(validateInput(values, null));

		if (errors.size() == 0) {
			try {
				pi = new PersistenceInterface();
				// Populating a fresh object first is how the submitted id is read, since
				// getLeadRecipient copies OBJECT_ID onto it.
				LeadRecipient leadRecipient = getLeadRecipient(values, new LeadRecipient(), pi);

				// Zero means the hidden id field came back as the id getFormValues rendered for a
				// recipient not yet stored, so the object is saved as new.
				if (leadRecipient.getId() == 0l) {
					// Because of short-circuit evaluation, close is called here only when save
					// returns false, and the error is recorded only when both calls return false.
					if (!pi.save(leadRecipient) && !pi.close()) {
						errors.put("error", "*Unexpected error occurred while saving LeadRecipient");
					}
					setInputsAttribute(request, null);
				} else {
					// For an update, the stored recipient is loaded in the same session and the
					// form values are copied onto it.
					LeadRecipient existingLeadRecipient = DatabaseRoutines.getObjectById(pi, leadRecipient.getId(), LeadRecipient.class);

					setInputsAttribute(request, existingLeadRecipient);
					existingLeadRecipient = getLeadRecipient(values, existingLeadRecipient, pi);
				}

			} finally {
				if (pi != null) {
					// Closes the interface whether or not saving or loading threw.
					pi.close();
				}

			}
		}

		if (errors.size() == 0) {
			// The redirect happens only when validation and saving produced no errors.
			response.sendRedirect(FORM_ACTION + "s");
		} else {
			// On failure the submitted values, not stored ones, refill the form, so the user's
			// input is kept.
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			setInputsAttribute(request, null);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);

		}
	}

	/**
	 * Returns a LeadRecipient object. If the values contain a non-zero id, the LeadRecipient is an update
	 * of a LeadRecipient currently in persistence. If not, then a new LeadRecipient object is being created.
	 * @param values a map of String to Object
	 * @param leadRecipient The lead recipient to populate, must NOT be null
	 * @param pi PersistenceInterface object, must NOT be null
	 * @return a LeadRecipient object populated with values in the values map
	 */
	private LeadRecipient getLeadRecipient(Map<String, Object> values, LeadRecipient leadRecipient, PersistenceInterface pi) {

		// Every required numeric field below is parsed directly, so a missing or malformed value
		// throws NumberFormatException; validateInput is what keeps those values well-formed.
		leadRecipient.setId(Long.parseLong((String) values.get(OBJECT_ID)));
		leadRecipient.setCompany((String) values.get("company"));
		// Checkbox fields are only tested for presence, so any submitted value counts as true and
		// an absent key as false.
		leadRecipient.setActive(values.get("active") != null);
		leadRecipient.setItemizeInvoice(values.get("itemizeInvoice") != null);
		leadRecipient.setSaturdayDelivery(values.get("saturdayDelivery") != null);
		leadRecipient.setCustomDelivery(values.get("customDelivery") != null);
		leadRecipient.setCampaignCode((String) values.get("campaignCode"));
		leadRecipient.setLeadRecipients((String) values.get("leadRecipients"));
		// Parsed as a float because the field is validated as currency, so "12.50" becomes 12.5f.
		leadRecipient.setCostToCompany(Float.parseFloat((String) values.get("costToCompany")));
		leadRecipient.setEmailDaysPrior(Integer.parseInt((String) values.get("emailDaysPrior")));
		leadRecipient.setWhenToCall(Integer.parseInt((String) values.get("whenToCall")));
		leadRecipient.setLeadsPerDay(Integer.parseInt((String) values.get("leadsPerDay")));
		leadRecipient.setPriority(Integer.parseInt((String) values.get("priority")));
		leadRecipient.setCrmDB((String) values.get("crmDB"));
		// Optional long fields default to 0 when the key is absent, but a present key is still
		// parsed, so its value must be numeric.
		leadRecipient.setCrmProgram(values.containsKey("crmProgram") ? Long.parseLong((String) values.get("crmProgram")) : 0l);
		leadRecipient.setTransferRep(values.containsKey("transferRep") ? Long.parseLong((String) values.get("transferRep")) : 0l);
		leadRecipient.setAreaDescription((String) values.get("areaDescription"));
		leadRecipient.setCallWindow(Integer.parseInt((String) values.get("callWindow")));
		leadRecipient.setDeliveryTime(FormatUtility.getTimeFromString((String) values.get("deliveryTime")));
		leadRecipient.setSdm(values.get("sdm") != null);
		leadRecipient.setRequiresEmail(values.get("requiresEmail") != null);
		leadRecipient.setStartDate(FormatUtility.getDateFromField((String) values.get("startDate")));
		leadRecipient.setStopDate(FormatUtility.getDateFromField((String) values.get("stopDate")));
		leadRecipient.setPrepaidBalance(Integer.parseInt((String) values.get("prepaidBalance")));
		leadRecipient.setBillingEmail((String) values.get("billingEmail"));
		// An absent discount yields null instead of a number.
		leadRecipient.setNoEmailDiscount(values.containsKey("noEmailDiscount") ? Integer.parseInt((String) values.get("noEmailDiscount")) : null);

		// Each alert email is stored under a fixed key in the recipient's alert map; a blank field
		// removes the entry instead of storing an empty address.
		setMapValue(leadRecipient.getAlertEmails(), "optInEmail", (String) values.get("optInEmail"));
		setMapValue(leadRecipient.getAlertEmails(), "optOutEmail", (String) values.get("optOutEmail"));
		setMapValue(leadRecipient.getAlertEmails(), "eventsSummaryEmail", (String) values.get("eventsSummaryEmail"));

		// The import runs only when a file name was submitted, so posting without a file leaves
		// the existing availability area unchanged.
		if (values.get("availabilityAreafileName") != null) {

			byte[] zipcodeFile = (byte[]) values.get("availabilityAreafileBytes");
			GenericExcelReader reader = new GenericExcelReader();

			try {
				// The spreadsheet is parsed before anything is deleted, so a file that raises
				// BiffException or IOException leaves the current zip codes in place.
				List<Map<String, String>> rows = reader.getRowMaps(zipcodeFile);

				// Remove and delete every existing zipcode before importing the uploaded file
				for (int i = 0; i < leadRecipient.getAvailabilityArea().size(); i++) {
					// Removing index i and then decrementing i keeps the loop at index 0, so each
					// pass takes the first element until the list is empty, and every removed
					// entry is also deleted from the session.
					HibernateString zipcode = leadRecipient.getAvailabilityArea().remove(i);
					pi.getSession().delete(zipcode);
					i--;
				}
				for (Map<String, String> row : rows) {
					// Every row must carry a ZIPCODE value, because replace is called on it
					// directly; all spaces are stripped, so "90 210" is stored as "90210".
					String zipcode = row.get(ZIPCODE).replace(" ", "");
					HibernateString zipcodeToInsert = new HibernateString(zipcode);
					// Duplicates within the file are skipped according to HibernateString's
					// equals.
					if (!leadRecipient.getAvailabilityArea().contains(zipcodeToInsert)) {
						leadRecipient.getAvailabilityArea().add(zipcodeToInsert);
					}
				}
			} catch (BiffException e) {
				// Read errors are only logged, and the recipient is still returned with its other
				// fields set, so the post can still succeed.
				log.error(e, e);
			} catch (IOException e) {
				log.error(e, e);
			}
		}

		return leadRecipient;
	}

	/**
	 * Puts formValue under key when ValidationUtility accepts it, and otherwise clears that key so
	 * the stored map follows the form.
	 */
	private void setMapValue(Map<String, String> map, String key, String formValue) {
		if (ValidationUtility.isValidString(formValue)) {
			map.put(key, formValue);
		} else {
			map.remove(key);
		}
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		LeadRecipient leadRecipient = (LeadRecipient) object;
		Map<String, Object> values = new HashMap<String, Object>();

		// The id is stored as a string so that the hidden field posts back text that
		// getLeadRecipient can parse with Long.parseLong.
		values.put(OBJECT_ID, "" + leadRecipient.getId());
		values.put("company", leadRecipient.getCompany());
		// Checkbox values are Booleans here, while getLeadRecipient on post only checks whether
		// the key is present.
		values.put("active", leadRecipient.isActive());
		values.put("itemizeInvoice", leadRecipient.isItemizeInvoice());
		values.put("saturdayDelivery", leadRecipient.isSaturdayDelivery());
		values.put("customDelivery", leadRecipient.isCustomDelivery());
		values.put("campaignCode", leadRecipient.getCampaignCode());
		values.put("crmDB", leadRecipient.getCrmDB());
		values.put("crmProgram", leadRecipient.getCrmProgram());
		values.put("transferRep", leadRecipient.getTransferRep());
		values.put("leadRecipients", leadRecipient.getLeadRecipients());
		values.put("costToCompany", leadRecipient.getCostToCompany());
		values.put("whenToCall", leadRecipient.getWhenToCall());
		values.put("priority", leadRecipient.getPriority());
		values.put("emailDaysPrior", leadRecipient.getEmailDaysPrior());
		values.put("leadsPerDay", leadRecipient.getLeadsPerDay());
		values.put("areaDescription", leadRecipient.getAreaDescription());
		values.put("callWindow", leadRecipient.getCallWindow());
		// Dates and times are formatted with FormatUtility so that getTimeFromString and
		// getDateFromField can read them back on submit.
		values.put("deliveryTime", FormatUtility.getTimeString(leadRecipient.getDeliveryTime()));
		values.put("sdm", leadRecipient.isSdm());
		values.put("requiresEmail", leadRecipient.isRequiresEmail());
		values.put("startDate", FormatUtility.getDateString(leadRecipient.getStartDate()));
		values.put("stopDate", FormatUtility.getDateString(leadRecipient.getStopDate()));
		values.put("prepaidBalance", leadRecipient.getPrepaidBalance());
		values.put("billingEmail", leadRecipient.getBillingEmail());
		values.put("noEmailDiscount", leadRecipient.getNoEmailDiscount());
		// Alert emails missing from the map come out as null, which leaves those fields empty.
		values.put("optInEmail", leadRecipient.getAlertEmails().get("optInEmail"));
		values.put("optOutEmail", leadRecipient.getAlertEmails().get("optOutEmail"));
		values.put("eventsSummaryEmail", leadRecipient.getAlertEmails().get("eventsSummaryEmail"));

		return values;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();

		Script anyTimeImport = new Script();
		Script jqueryImport = new Script();

		// The input conditions are either the loaded recipient or null, as set by doGet and
		// doPost.
		LeadRecipient leadRecipient = (inputConditions != null) ? (LeadRecipient) inputConditions : null;

		anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
		anyTimeImport.getAttributes().put("language", "javascript");
		anyTimeImport.getAttributes().put("type", "text/javascript");

		// Unlike anyTimeImport, jqueryImport is added without any attributes set.
		elements.add(jqueryImport);
		elements.add(anyTimeImport);

		elements.add(new Hidden(OBJECT_ID, "", true, "", ""));
		// Without a recipient the payment link points at id 0.
		elements.add(new Element("<a href=\"/isg/admin/leads/recipients/PaymentMethod?id=" + ((leadRecipient != null) ? leadRecipient.getId() : 0l) + "\">Payment Methods</a>"));
		elements.add(new Text("company", "Company Name", true, Input.Validation.STRING, "*Please specify a company name", ""));
		elements.add(new Text("leadRecipients", "Lead Recipients", true, Input.Validation.EMAIL, "*", "*Required in XXX@XXX.XXX format"));
		elements.add(new Text("billingEmail", "Billing Email", false, Input.Validation.EMAIL, "", "*Required in XXX@XXX.XXX format"));
		elements.add(new Text("optInEmail", "Opt-In Email", false, Input.Validation.EMAIL, "", "*Required in XXX@XXX.XXX format"));
		elements.add(new Text("optOutEmail", "Opt-Out Email", false, Input.Validation.EMAIL, "", "*Required in XXX@XXX.XXX format"));
		elements.add(new Text("eventsSummaryEmail", "Events Summary Email", false, Input.Validation.EMAIL, "", "*Required in XXX@XXX.XXX format"));
		elements.add(new CheckBox("active", "Active"));
		elements.add(new CheckBox("itemizeInvoice", "Itemize Invoice"));
		elements.add(new CheckBox("saturdayDelivery", "Saturday Delivery"));
		elements.add(new CheckBox("customDelivery", "Custom Delivery to Alarm Provider"));
		elements.add(new Text("campaignCode", "Campaign Code", false, Input.Validation.STRING, "", ""));
		elements.add(new CheckBox("sdm", "Security Dealer Marketing Delivery"));
		elements.add(new Text("crmDB", "CRM DB", false, Input.Validation.STRING, "", ""));
		elements.add(new Text("crmProgram", "CRM Program", false, Input.Validation.LONG, "", ""));
		elements.add(new Text("transferRep", "Transfer Rep", false, Input.Validation.LONG, "", ""));
		elements.add(new Text("leadsPerDay", "Leads Sent Per Day", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new Text("costToCompany", "Company's Cost", true, Input.Validation.CURRENCY, "*Please specify the company's cost", "*Speciy cost in valid format"));
		elements.add(new Text("noEmailDiscount", "No Email Discount", false, Input.Validation.LONG, "*", "*"));
		elements.add(new Text("prepaidBalance", "Prepaid Balance", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new TextArea("areaDescription", "Area Description", true, "*Required", "", 200, 50));
		// The upload field name matches the availabilityAreafileName and availabilityAreafileBytes
		// keys that getLeadRecipient reads.
		elements.add(new File("availabilityArea", "Availability Area File", false, "", ""));
		elements.add(new Text("whenToCall", "Call Days from Inspection", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new Text("priority", "Priority", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new Text("callWindow", "Call Window", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new CheckBox("requiresEmail", "Requires Email"));
		elements.add(new Text("emailDaysPrior", "Email Days Prior to First Call", true, Input.Validation.INTEGER, "*required", "*required"));
		elements.add(new TimePicker("deliveryTime", "Delivery Time", true, "*Specify delivery time", ""));
		elements.add(new DatePicker("startDate", "Start Date", false, "", ""));
		elements.add(new DatePicker("stopDate", "Stop Date", false, "", ""));

		// The campaigns table needs an existing recipient, so it appears only when one was passed
		// in.
		if (leadRecipient != null) {
			elements.add(getLeadRecipientCampaignsTable(leadRecipient));
		}

		// Added after the optional table, so Submit is always the last element.
		elements.add(new Submit("submitLeadRecipient", "Submit"));

		return elements;
	}

	private Table getLeadRecipientCampaignsTable(LeadRecipient leadRecipient) {
		List<Element> elements = new ArrayList<Element>();
		// The table has six columns, so every row below must add exactly six elements to stay
		// aligned; with two campaigns the list holds 1 + 6 + 12 = 19 elements.
		Table table = new Table(elements, 6);

		Element header = new Element("Campaigns(<a href=\"/isg/admin/leads/recipients/ManageLeadRecipient.xhtml?leadRecipientId=" + leadRecipient.getId() + "\">"
				+ "Add Campaign</a>)", Element.Alignment.center);
		// The title cell spans all six columns, so on its own it fills the first row.
		header.setColspan(6);
		elements.add(header);
		// Headers
		elements.add(new Element(""));
		elements.add(new Element("Campaign Name"));
		elements.add(new Element("Campaign Code"));
		elements.add(new Element("Leads Per Day"));
		elements.add(new Element("Start Date"));
		elements.add(new Element("End Date"));

		// Each campaign fills one row: an edit link followed by five data cells.
		for (LeadRecipientCampaign campaign : leadRecipient.getCampaigns()) {
			// Null dates are shown as empty strings instead of being passed to FormatUtility.
			String startDate = (campaign.getStartDate() == null) ? "" : FormatUtility.getDateString(campaign.getStartDate());
			String endDate = (campaign.getStopDate() == null) ? "" : FormatUtility.getDateString(campaign.getStopDate());
			elements.add(new Element("<a href=\"/isg/admin/leads/recipients/ManageLeadRecipient.xhtml?id=" + campaign.getId() + "\">Edit</a>"));
			elements.add(new Element(campaign.getCampaignName()));
			elements.add(new Element(campaign.getCampaignCode()));
			elements.add(new Element("" + campaign.getLeadsPerDay()));
			elements.add(new Element(startDate));
			elements.add(new Element(endDate));

		}

		table.setAlignment(Element.Alignment.center);
		return table;
	}

	@Override
	protected int getMaxFileSize() {
		// Lets GenericForm apply the MAX_FILE_SIZE limit of 10000000 to uploads such as the
		// availability spreadsheet.
		return MAX_FILE_SIZE;
	}

}
