/*
 * Shows and updates a company's property submission settings on a generic form page. On GET, doGet
 * loads the company by its session id and flattens its SubmissionSettings into form values keyed
 * by product service id plus a section suffix. It then adds a few company preference values and
 * forwards to the shared form view. On POST, doPost rebuilds a fresh SubmissionSettings from the
 * request, writes the flag and preference values onto the company, and replaces the contents of
 * the existing settings collections before showing the form again with a message. Both requests
 * pass {company, uniqueAppliances} to getPossibleElements and close the PersistenceInterface
 * before forwarding.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubmissionSettings;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Product;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageSubmissionSettings extends GenericForm {

	private static final long serialVersionUID = 2412126343024892545L;

	private static Logger log = Logger.getLogger(ManageSubmissionSettings.class);

	//ID's
	public static final String COMPANY = "company";
	private static final String CONFIRMATION_BOX = "confirmationBox";
	private static final String AUTO_FILL = "autoFill";
	/**
	 * ADDPROPERTY, INTEGRATION and NEW_HOME_CONSTRUCTION are appended to a service id to name that
	 * product's checkbox in each section, e.g. "xyz" + "integration" gives "xyzintegration".
	 */
	private static final String ADDPROPERTY = "addProperty";
	private static final String DEFAULT_APPLIANCES = "defaultAppliances";
	/**
	 * Number of default appliance fields, named "defaultAppliances0" through
	 * "defaultAppliances11".
	 */
	private static final int MAX_APPLIANCES = 12;
	private static final String INTEGRATION = "integration";
	private static final String NEW_HOME_CONSTRUCTION = "newHomeConstruction";
	public static final String SUBMIT = "submitButton";

	//FORM INFO
	private static final String FORM_ACTION_UPDATE = "/isg/inspectors/ManageSubmissionSettings";
	private static final String FORM_NAME = "manageSubmissionSettings";
	private static final String HEADING = "Manage Property Submission Settings";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		// Requires a Long "companyId" session attribute; the unboxing fails if it is absent.
		long companyId = (Long) session.getAttribute("companyId");
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			Map<String, Object> values = getFormValues(company.getCompanyPreferences().getSubmissionSettings());
			// Distinct appliance names from the recalls feed the appliance autocomplete fields.
			List<String> uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			Object[] inputConditions = {company, uniqueAppliances};

			// These preference values go under the same ids as the matching inputs, so the form
			// shows the stored settings.
			values.put("complaintSystemEmployeeDelay",
				company.getCompanyPreferences().getPreferences().get("complaintSystemEmployeeDelay"));
			values.put("confirmationBox", company.getCompanyPreferences().isConfirmBeforeSubmitProperty());
			values.put("autoFill", company.getCompanyPreferences().isAutoFillContactName());
			values.put("serviceFor", company.getCompanyPreferences().getPreferences().get("serviceFor"));

			setRequiredAttributes(request, inputConditions, FORM_ACTION_UPDATE, FORM_NAME, HEADING);
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);

		} finally {

			if (pi != null) {
				pi.close();
			}
		}//finally

		RequestDispatcher rd = request.getRequestDispatcher("/GenericForm.fjsp");
		rd.forward(request, response);
	}//doGet

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
		long companyId = (Long) session.getAttribute("companyId");

		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			Map<String, String> errors = new HashMap<String, String>();
			Map<String, Object> values = getValuesMap(request, errors);
			SubmissionSettings settings = getSubmissionSettings(values, company);
			// Checkboxes submit nothing when unchecked, so a non-null value means checked.
			boolean isConfirm = values.get(CONFIRMATION_BOX) != null;
			boolean isAutoFill = values.get(AUTO_FILL) != null;
			// The select submits "true" (Buyer) or "false" (Seller); Boolean.valueOf gives false
			// for null or any other text.
			Boolean serviceFor = Boolean.valueOf((String) values.get("serviceFor"));
			// A missing or non-integer delay is stored as 0, e.g. "abc" gives 0 and "6" gives 6.
			Integer complaintSystemEmployeeDelay = ValidationUtility.isValidInteger(
				(String) values.get("complaintSystemEmployeeDelay")) ? Integer.parseInt(
				(String) values.get("complaintSystemEmployeeDelay")) : 0;
			List<String> uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			Object[] inputConditions = {company, uniqueAppliances};

			company.getCompanyPreferences().setConfirmBeforeSubmitProperty(isConfirm);
			company.getCompanyPreferences().setAutoFillContactName(isAutoFill);
			company.getCompanyPreferences().getPreferences().put("serviceFor", serviceFor.toString());
			company.getCompanyPreferences().getPreferences().put("complaintSystemEmployeeDelay",
				"" + complaintSystemEmployeeDelay);
			// Copies the new settings into the company's existing collections instead of replacing
			// the settings object.
			mergeSubmissionSettings(company.getCompanyPreferences().getSubmissionSettings(), settings);

			request.setAttribute("message", "Submission Settings Updated");

			setRequiredAttributes(request, inputConditions, FORM_ACTION_UPDATE, FORM_NAME, HEADING);
			setInputsAttribute(request, inputConditions);
			// The submitted values are shown again as they were entered, not reloaded from the
			// company.
			setValuesAttribute(request, values);

		} finally {

			if (pi != null) {
				pi.close();
			}
		}//finally

		RequestDispatcher rd = request.getRequestDispatcher("/GenericForm.fjsp");
		rd.forward(request, response);
	}

	/**
	 * @param values
	 * @param company
	 * @return
	 */
	private SubmissionSettings getSubmissionSettings(Map<String, Object> values, BillableGroup company) {
		// Starts empty, so any section or appliance not submitted ends up cleared once merged.
		SubmissionSettings submissionSettings = new SubmissionSettings();

		setSettings(submissionSettings.getAddPropertyDefaults(), values, company, ADDPROPERTY);//Note: products vs serviceIds
		setSettings(submissionSettings.getIntegrationDefaults(), values, company, INTEGRATION);
		setSettings(submissionSettings.getIntegrationNewHomeConstructionDefaults(), values, company, NEW_HOME_CONSTRUCTION);

		// Blank slots are skipped and order is kept. For example, slots 0="Dishwasher", 1="" and
		// 2="Range" give [Dishwasher, Range], so "Range" comes back in slot 1 on the next GET.
		for (int i = 0; i < MAX_APPLIANCES; i++) {
			String value = (String) values.get(DEFAULT_APPLIANCES + i);

			if (value != null && value.trim().length() > 0) {
				submissionSettings.getDefaultAppliances().add(value);
			}//if
		}//for i

		return submissionSettings;
	}//getSubmissionSettings

	/**
	 * @param selections
	 * @param values
	 * @param company
	 * @param type
	 */
	private void setSettings(Map<String, String> selections, Map<String, Object> values, BillableGroup company, String type) {

		// Only the company's enabled products are checked; a field for any other service id is
		// ignored.
		for (Product product : company.getEnabledProducts()) {

			// Selected only when the submitted value is exactly the string "true".
			if (values.containsKey(product.getServiceId() + type) &&
				Boolean.TRUE.toString().equals(values.get(product.getServiceId() + type))) {

				if (product.getServiceId().equals("nxtStructuralWarranty")) {
					// This one service stores a fixed option text instead of its own id.
					selections.put(product.getServiceId(), "3 ($100k)");

				} else {
					selections.put(product.getServiceId(), product.getServiceId());
				}//else

			}//if

		}//for

	}//setSettings

	/**
	 * @param existingSettings
	 * @param newSettings
	 */
	private void mergeSubmissionSettings(SubmissionSettings existingSettings, SubmissionSettings newSettings) {
		// Each collection is cleared and refilled in place, so entries left out of the submission
		// are removed and the collection instances stay the ones the company preferences hold.
		existingSettings.getAddPropertyDefaults().clear();
		existingSettings.getAddPropertyDefaults().putAll(newSettings.getAddPropertyDefaults());
		existingSettings.getDefaultAppliances().clear();
		existingSettings.getDefaultAppliances().addAll(newSettings.getDefaultAppliances());
		existingSettings.getIntegrationDefaults().clear();
		existingSettings.getIntegrationDefaults().putAll(newSettings.getIntegrationDefaults());
		existingSettings.getIntegrationNewHomeConstructionDefaults().clear();
		existingSettings.getIntegrationNewHomeConstructionDefaults().putAll(newSettings.getIntegrationNewHomeConstructionDefaults());
	}//mergeSubmissionSettings

	/**
	 * @param submissionSettings
	 */
	private Map<String, Object> getFormValues(SubmissionSettings submissionSettings) {
		// The reverse of getSubmissionSettings: each stored entry becomes a field value under
		// service id plus section suffix, and each appliance goes to its list index.
		Map<String, Object> formValues = new HashMap<String, Object>();

		for (Map.Entry<String, String> entry : submissionSettings.getAddPropertyDefaults().entrySet()) {
			formValues.put(entry.getKey() + ADDPROPERTY, entry.getValue());
		}//for

		for (Map.Entry<String, String> entry : submissionSettings.getIntegrationDefaults().entrySet()) {
			formValues.put(entry.getKey() + INTEGRATION, entry.getValue());
		}//for

		for (Map.Entry<String, String> entry : submissionSettings.getIntegrationNewHomeConstructionDefaults().entrySet()) {
			formValues.put(entry.getKey() + NEW_HOME_CONSTRUCTION, entry.getValue());
		}//for

		for (int i = 0; i < submissionSettings.getDefaultAppliances().size(); i++) {

			String defaultAppliance = submissionSettings.getDefaultAppliances().get(i);
			formValues.put("defaultAppliances" + i, defaultAppliance);

		}//for

		return formValues;
	}//getFormValues

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class, java.lang.Object, javax.servlet.http.HttpServletRequest)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// Returns null for any object that is not a SubmissionSettings.
		return object instanceof SubmissionSettings ? getFormValues((SubmissionSettings) object) : null;
	}//getFormValues

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Expects the {company, uniqueAppliances} array built by doGet and doPost.
		Object[] conditionsArray = (Object[]) inputConditions;

		BillableGroup company = (BillableGroup) conditionsArray[0];
		List<String> uniqueAppliances = (List<String>) conditionsArray[1];

		List<Element> inputs = new ArrayList<Element>();
		String applianceArray = "applianceArray";

		AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();
		// The appliance fields below refer to this list by the name in applianceArray.
		autoCompleteArrays.getAutoCompleteArrays().put(applianceArray, uniqueAppliances);
		((List) inputs).add(autoCompleteArrays);

		Element input = new Element("<h2>Default Property Submissions Settings</h2>");
		inputs.add(input);

		inputs.add(new CheckBox(CONFIRMATION_BOX, "Confirmation Box Before Submitting Property"));
		inputs.add(new CheckBox(AUTO_FILL, "Auto Fill Inspector Name"));
		((List) inputs).add(getServiceForSelect());

		// The same enabled products get one checkbox in each of the three sections, and their
		// names match the keys that setSettings reads.
		for (Product product : company.getEnabledProducts()) {
			input = new CheckBox(product.getServiceId() + ADDPROPERTY, product.getServiceName());
			inputs.add(input);
		}//for

		// Appliance fields appear only for companies whose enabled services include "recallchek".
		if (company.getEnabledServices().contains("recallchek")) {
			for (int i = 0; i < MAX_APPLIANCES; i++) {
				inputs.add(new AutoCompleteText(DEFAULT_APPLIANCES + i, "Default Appliance " + (i + 1), false,
					Input.Validation.STRING, "", "", applianceArray));
			}//for i
		}//if

		input = new Element("<h2>Default Integration Submissions Settings</h2>");
		inputs.add(input);

		for (Product product : company.getEnabledProducts()) {
			input = new CheckBox(product.getServiceId() + INTEGRATION, product.getServiceName());
			inputs.add(input);
		}//for

		input = new Element("<h2>Default Integration New Home Construction Submission Settings</h2>");
		inputs.add(input);

		for (Product product : company.getEnabledProducts()) {
			input = new CheckBox(product.getServiceId() + NEW_HOME_CONSTRUCTION, product.getServiceName());
			inputs.add(input);
		}//for

		input = new Element("<h2>Complaint System Settings</h2>");
		inputs.add(input);

		inputs.add(new Text("complaintSystemEmployeeDelay", "Employee Visibility Delay(hrs)", false, Input.Validation.INTEGER, 4));
		inputs.add(new Submit(SUBMIT, "Update Settings"));

		return inputs;
	}//getPossibleElements

	private Select getServiceForSelect() {
		Select select = new Select("serviceFor", "Default Service For", true);

		// Keys are the labels shown and values are the strings doPost parses with Boolean.valueOf.
		select.getPossibleValues().put("Buyer", Boolean.TRUE.toString());
		select.getPossibleValues().put("Seller", Boolean.FALSE.toString());

		return select;
	}//getServiceForSelect

}//ManageSubmissionSettings
