/*
 * Serves the employee page that resolves one pending warranty validation against existing limited
 * warranties that are not yet validated. doGet loads the validation by id and finds candidate
 * warranties through two property searches, merged by warranty id. It hands the validation and the
 * candidates to GenericForm, which renders the elements built in getPossibleElements. doPost acts
 * on the button pressed: Validate links the validation to a checked property, Create builds a new
 * property, warranty and possibly a lead for a given company, and Delete removes the validation.
 * With no errors the user is redirected to the validations list; otherwise the form is rebuilt and
 * shown with the errors.
 */
package net.telrenor.servlets.employees.warranty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.warranty.WarrantyValidation;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.AddressUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class Validation extends GenericForm{

	private static Logger log = Logger.getLogger(Validation.class);

	private static final long serialVersionUID = -3242304565319439793L;

	public static final String VALIDATION_ID = "validationId";

	public static final String HEADER = "Warranty Validation";
	public static final String FORM_ACTION = "/isg/employees/warranty/Validation";
	public static final String FORM_NAME = "validateWarrantiesForm";
	
	private static final String COMPANY_ID = "companyId";
	
	/**
	 * Each candidate row's checkbox is named with this prefix plus its zero-based row index, such
	 * as checkBox0 or checkBox1, and getSelectedPropertyId rebuilds the same names to read them
	 * back.
	 */
	public static final String CHECKBOX = "checkBox";
	/**
	 * Carried in a hidden field so doPost knows how many checkbox names to scan.
	 */
	public static final String TOTAL_PROPERTIES = "totalProperties";
	public static final String VALIDATE = "validate";
	public static final String DELETE = "delete";
	public static final String CREATE = "create";
	/**
	 * Redirect target after a successful post; it is the path the Validations servlet serves, so
	 * the user returns to the list of pending validations.
	 */
	private static final String VALIDATION_JSP = "/isg/employees/warranty/Validations";
	/**
	 * A lead is only created when the inspection date falls after the point this many days before
	 * now.
	 */
	private static final int LEAD_EXPIRATION = 30; //30 days
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		try {
			log.info("Calling validation for " + req.getRemoteUser());
			pi = new PersistenceInterface();
			// A missing or non-numeric validationId makes parseLong throw NumberFormatException
			// before any form is built.
			long validationId = Long.parseLong(req.getParameter(VALIDATION_ID));
			WarrantyValidation warrantyValidation = DatabaseRoutines
					.getObjectById(pi, validationId, WarrantyValidation.class);
			List<LimitedWarranty> possibleProperties = getPossibleWarranties(pi,
					warrantyValidation);
			// Both handlers give GenericForm this two-element array, with the validation first and
			// the candidate list second, and getPossibleElements casts the entries by that
			// position.
			Object[] inputConditions = {warrantyValidation, possibleProperties};
			Map<String, Object> values = new HashMap<String, Object>();
			// These values fill the two hidden inputs of the same names, so the row count and the
			// validation id come back on post.
			values.put(TOTAL_PROPERTIES, "" + possibleProperties.size());
			values.put(VALIDATION_ID, "" + validationId);
			super.setValuesAttribute(req, values);
			super.setRequiredAttributes(req, inputConditions, FORM_ACTION,
					FORM_NAME, HEADER);
			super.setInputsAttribute(req, inputConditions);
			RequestDispatcher dispatcher =
					req.getRequestDispatcher("/GenericForm.fjsp");
			dispatcher.forward(req, resp);
		} finally {
			// Closing in finally releases the persistence interface even when the lookup or the
			// forward throws.
			if(pi != null)
				pi.close();
		}
	}

	/**
	 * Adds to primary every LimitedWarranty of secondary whose id
	 * is not already present in primary
	 * @param primary list that receives the merged warranties
	 * @param secondary list whose new warranties are appended
	 */
	private void mergeLists(
			List<LimitedWarranty> primary,
			List<LimitedWarranty> secondary){

		// Membership is decided by warranty id, not by equals on the LimitedWarranty objects.
		List<Long> propertyIds = new ArrayList<Long>();

		//record warranty ids in primary
		for(LimitedWarranty warranty : primary)
			propertyIds.add(warranty.getId());

		//add all warranties from secondary not in primary to primary
		for(LimitedWarranty warranty : secondary)
			if(!propertyIds.contains(warranty.getId()))
				primary.add(warranty);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface();
			// Reassigned in the error branch before it is passed to GenericForm; the success
			// branch never reads it.
			Object[] inputConditions =
					{new WarrantyValidation(), new ArrayList<LimitedWarranty>()};
			Map<String, String> errors = new HashMap<String, String>();
			// The same errors map goes to getValuesMap and to the button handlers, and its size
			// alone decides between redirect and redisplay.
			Map<String, Object> values = super.getValuesMap(req, errors);

			int totalProperties = Integer.parseInt(req.getParameter(TOTAL_PROPERTIES));
			// Example: with totalProperties 3 and only checkBox1 submitted as 42, this yields 42;
			// with nothing checked it yields 0.
			long propertyId = getSelectedPropertyId(req, totalProperties);
			long validationId = Long.parseLong(req.getParameter(VALIDATION_ID));
			String validate = req.getParameter(VALIDATE);
			String create = req.getParameter(CREATE);
			String delete = req.getParameter(DELETE);
			// Buttons are checked in the order validate, create, delete, so at most one action
			// runs; if none was submitted nothing changes and, with no errors, the user is simply
			// redirected.
			if(validate != null)
				this.handleValidateProperty(pi, errors, propertyId, validationId);
			else if (create !=null)
				this.createPropertyFromValidation(req, pi, errors, validationId);
			else if (delete != null)
				this.handleDeleteValidation(pi, validationId);
			if(errors.size() == 0)
				resp.sendRedirect(VALIDATION_JSP);
			else{
				// On failure the validation and its candidates are fetched again, so the
				// redisplayed table shows the current database state.
				WarrantyValidation warrantyValidation = DatabaseRoutines.getObjectById(pi, validationId, WarrantyValidation.class);
				List<LimitedWarranty> possibleProperties = this.getPossibleWarranties(pi, warrantyValidation);
				inputConditions = new Object[]{warrantyValidation, possibleProperties};
				// Errors are exposed under "error" for the form page, and the submitted values are
				// kept so the entered fields reappear.
				req.setAttribute("error", errors);
				super.setValuesAttribute(req, values);
				super.setRequiredAttributes(req, inputConditions,
						FORM_ACTION, FORM_NAME, HEADER);
				super.setInputsAttribute(req, inputConditions);
				req.getRequestDispatcher("/GenericForm.fjsp").forward(req, resp);
			}
		}finally{
			if(pi != null)
				pi.close();
		}
	}

	private void handleDeleteValidation(PersistenceInterface pi, long validationId) {
		WarrantyValidation warrantyValidation = DatabaseRoutines.getObjectById(pi, validationId, WarrantyValidation.class);
		pi.delete(warrantyValidation);
	}

	/**
	 * Builds a new property for the company id typed into the form, copies the contact, address
	 * and inspection details from the validation, and attaches an already validated limited
	 * warranty. A company id of 0 is rejected with one error under companyId, and an id with no
	 * matching BillableGroup gives a different error under the same key.
	 */
	private void createPropertyFromValidation(HttpServletRequest req,
			PersistenceInterface pi, Map<String, String> errors, long validationId) {
		String companyIdString = req.getParameter(COMPANY_ID);
		long companyId = FormatUtility.parseLong(companyIdString);
		if(companyId != 0){
			WarrantyValidation warrantyValidation = DatabaseRoutines.getObjectById
					(pi, validationId, WarrantyValidation.class);
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			if(company != null){
				//create property
				ResidentialProperty property = new ResidentialProperty();
				property.setCompany(company);
				property.setFirstName(warrantyValidation.getFirstName());
				property.setLastName(warrantyValidation.getLastName());
				property.setStreet(warrantyValidation.getAddress());
				property.setCity(warrantyValidation.getCity());
				property.setState(warrantyValidation.getState());
				property.setZipcode(warrantyValidation.getZipcode());
				property.setClientEmails(warrantyValidation.getEmail());
				property.setPhoneNumber(warrantyValidation.getPhoneNumber());
				property.setInspectionDate(warrantyValidation.getInspectionDate());
				// Records the employee's login name together with a marker that the property came
				// from a warranty validation.
				property.setSubmittedBy(req.getRemoteUser() + ", warrantyvalidation");
				property.setLastEdited(req.getRemoteUser());
				//create limited warranty
				String modifier = CompanyUtility.getLimitedWarrantyModifier(company);
				// The warranty's duration comes from the company's billing settings, and its
				// division and modifier also come from the company.
				LimitedWarranty warranty = new LimitedWarranty(company.getBillingSettings().
						getWarrantyDuration(), company.getDivision(), modifier);
				warranty.setValidated(true);
				warranty.setProperty(property);
				property.getProducts().add(warranty);
				//create lead if necessary
				if(company.getNewLeadsProgram() != null){
					DateTime inspectionDate = new DateTime(property.getInspectionDate());
					// Example: if now is day 100 and LEAD_EXPIRATION is 30, the cutoff is day 70;
					// an inspection on day 80 is after the cutoff and gets a lead, while one on
					// day 60 does not.
					DateTime leadCutoffDate = new DateTime().minusDays(LEAD_EXPIRATION);
					if(leadCutoffDate.isBefore(inspectionDate)){
						Lead lead = new Lead();
						lead.setProperty(property);
						property.getProducts().add(lead);
						property.setNewLeadsProgram(company.getNewLeadsProgram());
					}
				}
				// The warranty and any lead were added to the property's products before this
				// save; the flush then writes pending changes before the property's id is copied
				// onto the validation.
				pi.save(property);
				pi.getSession().flush();
				// Once warrantyPropertyId is nonzero, the validation no longer matches the
				// Validations list query, which only selects rows where it is 0.
				warrantyValidation.setWarrantyPropertyId(property.getId());
			}else
				errors.put(COMPANY_ID, "*No company found for id");
		}else{
			errors.put(COMPANY_ID, "*Must specify a valid company id");
		}
	}

	/**
	 * Marks the chosen property's limited warranty as validated and links the validation to it.
	 * Phone and email are copied from the validation only when the property's own value is null,
	 * so existing contact data is not replaced.
	 */
	private void handleValidateProperty(PersistenceInterface pi,
			Map<String, String> errors, long propertyId, long validationId) {
		// A propertyId of 0 means no checkbox was ticked, and this is reported under the "error"
		// key.
		if(propertyId != 0){
			ResidentialProperty warrantyProperty =
					DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			WarrantyValidation warrantyValidation =
					DatabaseRoutines.getObjectById(pi, validationId, WarrantyValidation.class);
			warrantyProperty.getLimitedWarranty().setValidated(true);
			warrantyValidation.setWarrantyPropertyId(propertyId);
			if(warrantyProperty.getPhoneNumber() == null)
				warrantyProperty.setPhoneNumber(warrantyValidation.getPhoneNumber());
			if(warrantyProperty.getClientEmails() == null)
				warrantyProperty.setClientEmails(warrantyValidation.getEmail());
		}else
			errors.put("error", "*Invalid property selected");

	}


	/**
	 * Scans checkBox0 through checkBox(totalProperties-1) and returns the first nonzero id found,
	 * so when several boxes are ticked the lowest row index wins. An unchecked box is not
	 * submitted, so its parameter is null and counts as 0.
	 */
	private Long getSelectedPropertyId(HttpServletRequest req, int totalProperties) {

		for(int i = 0; i < totalProperties; i++){
			String key = CHECKBOX + i;
			long invoiceId = req.getParameter(key) != null ?
					Long.parseLong(req.getParameter(key)) :
						0;
			if(invoiceId != 0)
				return invoiceId;
		}
		return 0l;
	}


	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest req) {
		// The form's values are put on the request directly through setValuesAttribute in doGet
		// and doPost instead of being built here.
		return null;
	}

	/**
	 * Lays out the page as two hidden fields, a two-column table of the validation's details, a
	 * seven-column table of candidate properties, and a four-column row of actions.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		Object[] inputConditionsArray = (Object[]) inputConditions;
		WarrantyValidation warrantyValidation =
				(WarrantyValidation) inputConditionsArray[0];
		List<LimitedWarranty> warranties =
				(List<LimitedWarranty>) inputConditionsArray[1];
		List<Element> elements = new ArrayList<Element>();

		//Validation table

		elements.add(new Element("Name:", Element.Alignment.right));
		// Text entered by users goes through escapeHtml before it is placed in the page, while the
		// date is formatted instead.
		elements.add(new Element(escapeHtml(warrantyValidation.getLastName() + ", " +
				warrantyValidation.getFirstName()), Element.Alignment.left));

		elements.add(new Element("Phone Number:", Element.Alignment.right));
		elements.add(new Element(escapeHtml(warrantyValidation.getPhoneNumber()), Element.Alignment.left));

		elements.add(new Element("Email:", Element.Alignment.right));
		elements.add(new Element(escapeHtml(warrantyValidation.getEmail()), Element.Alignment.left));

		elements.add(new Element("Address:", Element.Alignment.right));
		elements.add(new Element(escapeHtml(warrantyValidation.getAddress()), Element.Alignment.left));

		elements.add(new Element("City, State Zipcode:", Element.Alignment.right));
		elements.add(new Element(escapeHtml(warrantyValidation.getCity() + ", " +
				warrantyValidation.getState() + " " + warrantyValidation.getZipcode()),
				Element.Alignment.left));

		elements.add(new Element("Company Name:", Element.Alignment.right));
		elements.add(new Element(escapeHtml(warrantyValidation.getCompanyName()), Element.Alignment.left));

		elements.add(new Element("Inspection Date:", Element.Alignment.right));
		elements.add(new Element(FormatUtility.getDateString(warrantyValidation.
				getInspectionDate()), Element.Alignment.left));

		// Fourteen elements in two columns give seven label and value rows.
		Table validationTable = new Table(elements, 2);

		//Properties table

		elements = new ArrayList<Element>();

		//properties table headers
		elements.add(new Element(""));
		elements.add(new Element("Company Name"));
		elements.add(new Element("Client Name"));
		elements.add(new Element("Address"));
		elements.add(new Element("City, State Zipcode"));
		elements.add(new Element("Inspection Date"));
		elements.add(new Element(""));

		// i must advance exactly once per warranty so the checkbox names line up with
		// TOTAL_PROPERTIES, which doGet set from the size of the same list.
		int i = 0;
		for(LimitedWarranty warranty : warranties){

			ResidentialProperty property = warranty.getProperty();

			// Each row's first cell links to the property's edit page by its id.
			elements.add(new Element("<a href=\"/isg/employees/EditProperty?propertyId="
					+ property.getId() + "\">View</a>"));

			elements.add(new Element(escapeHtml(property.getCompany().getCompanyName())));
			elements.add(new Element(escapeHtml(property.getLastName() + ", " + property.getFirstName())));
			elements.add(new Element(escapeHtml(property.getStreet())));
			elements.add(new Element(escapeHtml(property.getCity() + ", " + property.getState() +
					" " + property.getZipcode())));
			elements.add(new Element(FormatUtility.getDateString(property.getInspectionDate())));
			CheckBox checkBox = new CheckBox(CHECKBOX + i, "");
			// The checkbox value is the property id, not the warranty id, because doPost loads it
			// as a ResidentialProperty.
			checkBox.setValue("" + property.getId());
			elements.add(checkBox);

			i++;
		}

		// Seven cells per row match the seven headers above.
		Table propertiesTable = new Table(elements, 7);

		propertiesTable.getAttributes().put("cellpadding", "10px");
		propertiesTable.getAttributes().put("border", "1");

		//Submission table

		elements = new ArrayList<Element>();

		elements.add(new Submit(VALIDATE, "Validate Property"));
		elements.add(new Submit(DELETE, "Delete Validation"));
		elements.add(new Submit(CREATE, "Create Property From Validation"));
		// The company id is only used by the Create button, and createPropertyFromValidation reads
		// it under the same name.
		elements.add(new Text
				(COMPANY_ID, "Company ID:", false, Input.Validation.INTEGER,
						"*Company Id must be specified to create property",
						"*Company Id must be an integer", 15));

		Table submissionTable = new Table(elements, 4);

		submissionTable.getAttributes().put("cellspacing", "20px");

		//Add tables

		elements = new ArrayList<Element>();

		// Both hidden fields are filled from the values map that doGet or doPost sets on the
		// request.
		elements.add(new Hidden(TOTAL_PROPERTIES, "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(VALIDATION_ID, "", true, Input.Validation.INTEGER, "", ""));
		elements.add(validationTable);
		elements.add(new Element("<h2>Properties Table</h2>"));
		elements.add(propertiesTable);
		elements.add(submissionTable);

		return elements;
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example, A<B & 'C' becomes
	 * A&lt;B &amp; &#39;C&#39;. A null input is returned as null.
	 */
	private static String escapeHtml(String value) {
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Runs two searches for unvalidated limited warranties, each joined through property and
	 * company aliases and each matching the street against a value derived from the validation's
	 * address. The first search also matches zipcode, and the second matches city and state
	 * instead. The zipcode results come first, and any second-search warranty already among them
	 * is dropped.
	 */
	private List<LimitedWarranty> getPossibleWarranties(PersistenceInterface pi,
			WarrantyValidation warrantyValidation) {

		//get query parameters
		String cruft = AddressUtility.getCruft(warrantyValidation.getAddress());
		String zipcode = warrantyValidation.getZipcode();
		String city = warrantyValidation.getCity();
		String state = warrantyValidation.getState();

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria
				("property.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria
				("validated", false, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria
				("property.street", cruft, SearchCriteria.searchTypes.LIKE));
		constraints.add(new SearchCriteria
				("property.zipcode", zipcode, SearchCriteria.searchTypes.LIKE));

		List<LimitedWarranty> possibleProperties = pi.searchClassByCriteria
				(LimitedWarranty.class, constraints);

		// Drops the zipcode constraint, which was the last one added, so the second search keeps
		// the aliases, the validated flag and the street match.
		constraints.remove(constraints.size() - 1);

		constraints.add(new SearchCriteria
				("property.city", city, SearchCriteria.searchTypes.LIKE));
		constraints.add(new SearchCriteria
				("property.state", state, SearchCriteria.searchTypes.LIKE));

		List<LimitedWarranty> possibleProperties2 = pi.searchClassByCriteria
				(LimitedWarranty.class, constraints);

		//merge lists, giving possibleProperties priority
		this.mergeLists(possibleProperties, possibleProperties2);

		return possibleProperties;
	}

}
