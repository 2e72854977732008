/*
 * Inspector-facing property editor that narrows the employee edit form: product fields use their
 * restricted variants, notes are hidden, and inputs turn read-only once the company's lock period
 * after the inspection date has passed. doGet resolves the property id from the request or the
 * session, checks the property belongs to the user's company or one of its sub-accounts, and
 * renders GenericForm.fjsp. doPost repeats that check, validates, and on a plain submit with no
 * errors merges the form into the stored property, moves a RecallChek out of PENDING_DATA, saves
 * by closing the persistence interface and redirects to the property search. Otherwise it
 * redisplays the form, keeping uploaded files in the session fileCache between requests.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateTimePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class EditProperty extends net.telrenor.servlets.employees.EditProperty {
  private static Logger log = Logger.getLogger (net.telrenor.servlets.inspectors.EditProperty.class);
  
	private static final long serialVersionUID = 5296302021762244468L;
	private static final String HEADER = "Edit Property";
	public static final String FORM_ACTION = "/isg/inspectors/EditProperty";
	private static final String REDIRECT = "/isg/inspectors/SearchProperties";
	public static final int APPLIANCES_TO_SHOW = 15;
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		// A request parameter wins; the session copy lets the form reopen without one, and it is
		// rewritten below so the last property opened is remembered.
		String propertyId = request.getParameter("propertyId");
		PersistenceInterface pi = null;
		long companyId = (Long)session.getAttribute("companyId");
		
		if (propertyId == null)
			propertyId = (String)session.getAttribute("propertyId");
		if (propertyId == null) {
			response.sendRedirect(getRedirect());
			return;
		}
		session.setAttribute("propertyId", propertyId);
    log.info("Get by " + request.getRemoteUser() + " for property " + propertyId);
    try {
      pi = new PersistenceInterface();
  		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
      ResidentialProperty property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
  		BillableGroup propertyCompany = property.getCompany();
  		boolean lockData = lockData(property);
  		// A property outside the user's company and its sub-accounts ends the request with no
  		// forward or response body.
  		if (!this.getAvailableCompanyIds(company).contains(propertyCompany.getId()))
  			return;
  		PropertyInputConditions inputConditions = getPropertyInputConditionsGet(session, request, property, company, pi);
  		// Form values are read from the stored property before the lock flag is set;
  		// getPossibleElements later reads that flag to make inputs read-only.
  		Map<String, Object> values = getFormValues(null, new Object[] {property, inputConditions}, request);
  		inputConditions.setLockData(lockData);
  		// Opening the form discards files cached by any earlier unfinished edit.
  		session.setAttribute("fileCache", null);
  		updatePropertyInputConditions(inputConditions, property);
  		setHiddenValues(values, inputConditions);
  		this.setRequiredAttributes(request, inputConditions, this.getFormAction(), "EditPropertyForm", HEADER);
  		setInputsAttribute(request, inputConditions);
  		setValuesAttribute(request, values);
  		request.setAttribute("onLoad", getOnload(inputConditions));
    }
    finally {
      if (pi != null)
        pi.close();
    }
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		// Parse problems in the posted fields go straight into errors, so they block saving just
		// like validation errors.
		Map<String, Object> values = getValuesMap(request, errors);
		// The id comes from the posted values, not the session; a missing value makes parseLong
		// throw NumberFormatException.
		String propertyId = (String)values.get("propertyId");
		long companyId = (Long)session.getAttribute("companyId");
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
			BillableGroup propertyCompany = property.getCompany();
			// Files uploaded on earlier submits of this form survive redisplays in the session.
			Map<String, byte[]> fileCache = (session.getAttribute("fileCache") != null ? 
					(Map<String, byte[]>)session.getAttribute("fileCache") : new HashMap<String, byte[]>());
			boolean lockData = lockData(property);
			if (!this.getAvailableCompanyIds(company).contains(propertyCompany.getId()))
				return;
			PropertyInputConditions inputConditions = getPropertyInputConditions(session, request, values, property, pi);
			errors.putAll(validateInput(values, inputConditions));
			inputConditions.setLockData(lockData);
			// When handleAlternateSubmits marks the conditions as an alternate submit, both the
			// save branch and the error display below are skipped.
			handleAlternateSubmits(values, propertyCompany.getCompanyPreferences(), inputConditions);
			if (values.get("clearAppliances") != null && property.getRecallChek() != null)
				handleClearAppliances(values, inputConditions, property.getRecallChek());
			setCachedApplianceImages(inputConditions.getNumberOfAppliances(), values, fileCache);
			if (!inputConditions.getAlternateSubmit() && errors.size() == 0) {
				// Captured before mergeProperties, so the status transition below is decided by
				// the status the property had before this edit.
				RecallChek.ReleaseStatus existingReleaseStatus = (property.getRecallChek() != null ? property.getRecallChek().getReleaseStatus() : null);
				ResidentialProperty formProperty = this.getResidentialProperty(values, inputConditions, company);
				this.updatePropertyInputConditions(inputConditions, formProperty);
				this.mergeProperties(values, inputConditions, property, formProperty);
				property.setLastEdited(request.getRemoteUser());
				this.updateLeadsProgram(property, company);
				// A RecallChek that was PENDING_DATA and now has at least one entry in its first
				// appliance list moves to UNRELEASED without images or to PENDING_IMAGE_ENTRY with
				// images, and both cases stamp the submission date; with no appliances it stays
				// PENDING_DATA.
				if (RecallChek.ReleaseStatus.PENDING_DATA.equals(existingReleaseStatus) && property.getRecallChek().getAppliances1().size() > 0 && !property.getRecallChek().hasImages()) {
				  log.info("Setting RecallChek for property " + property.getId() + " from Pending_Data to Unreleased");
				  property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
					property.getRecallChek().setDateSubmitted(new Date());
				} else if (RecallChek.ReleaseStatus.PENDING_DATA.equals(existingReleaseStatus) && property.getRecallChek().getAppliances1().size() > 0 && property.getRecallChek().hasImages()) {
          log.info("Setting RecallChek for property " + property.getId() + " from Pending_Data to PENDING_IMAGE_ENTRY");
          property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY);
					property.getRecallChek().setDateSubmitted(new Date());
				}
	  		RecallUtility.updatePropertyZipcode(pi, property);
				// close returns true when the changes were saved; only then is the cache cleared
				// and the user redirected to the search page, ending the request.
				if (pi.close()) {
					log.info("Property Updated for company " + propertyCompany.getId() + " with confirmation id " + property.getId());
					session.setAttribute("fileCache", null);
					response.sendRedirect(getRedirect());
					response.flushBuffer();
					response.getWriter().close();
					return;
				}
				else
					errors.put("error", "*An unexpected error occurred saving the property");
			}
			// On any redisplay this request's files are added to the cache so later submits still
			// have them.
			fileCache.putAll(this.getFileCache(values));
			session.setAttribute("fileCache", fileCache);
			this.setHiddenValues(values, inputConditions);
			this.setRequiredAttributes(request, inputConditions, this.getFormAction(), "EditPropertyForm", getCompanyHeader(propertyCompany));
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			// A clear-appliances submit that reaches the redisplay shows a success message and
			// clears its errors.
			if (values.get("clearAppliances") != null && property.getRecallChek() != null) {
				  log.info("Property Updated for company " + company.getId() + " with confirmation id " + property.getId());
				  request.setAttribute("message", "Property has been successfully updated");
					errors.clear();
			}
			// Errors are shown only for a real submit, not an alternate one.
			if (!inputConditions.getAlternateSubmit())
				request.setAttribute("error", errors);
			request.setAttribute("onLoad", getOnload(inputConditions));
		}
		finally {
			if (pi != null)
				pi.close();
		}
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	/**
	 * Locks when the company preference lockProperties, a day count, is set and the inspection
	 * date is earlier than now minus that many days; with 30, an inspection 45 days ago is locked
	 * and one 10 days ago is not. A non-numeric preference makes parseInt throw; without the
	 * preference nothing locks.
	 */
	private boolean lockData(ResidentialProperty property) {
		BillableGroup company = property.getCompany();
		boolean lockData = false;
		if (company.getCompanyPreferences().getPreferences().containsKey("lockProperties")) {
			int daysFromInspection = Integer.parseInt(company.getCompanyPreferences().getPreferences().get("lockProperties"));
			lockData = new DateTime().minusDays(daysFromInspection).toDate().after(property.getInspectionDate()); 
		}
		return lockData;
	}

	/**
	 * Inspectors get the product's restricted input fields; the two overrides below use the
	 * matching restricted value getter and setter.
	 */
	@Override
	protected Map<String, Element> getProductInputFields(PropertyInputConditions inputConditions, Product product) {
		return product.getRestrictedInputFields(inputConditions);
	}
	
	@Override
	protected Map<String, Object> getProductValues(PropertyInputConditions inputConditions, Product product) {
		return product.getValuesRestricted(inputConditions);
	}
	
	@Override
	protected void setProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		product.setValuesRestricted(values, inputConditions);
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Starts from the employee form's elements and removes the notes field and notes table by
		// name.
		List<Element> elements = super.getPossibleElements(inputConditions);
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;		
		removeElement("propertyNotes", elements);
		removeElement("notesTable", elements);
		// When RecallChek is a selected product, the last element is taken to be a Table; if it
		// holds exactly three elements, its last two are removed, leaving the first.
		if (new RecallChek().getProductFrom(propertyInputConditions.getSelectedProducts()) != null) {
			Table table = (Table)elements.get(elements.size() - 1);
			if (table.getElements().size() == 3) {
				table.getElements().remove(table.getElements().size() - 1);
				table.getElements().remove(table.getElements().size() - 1);
			}
		}
		// Locking runs after the removals, so only the remaining elements are made read-only.
		if (propertyInputConditions.isLockData())
			lockInputs(elements);
		return elements;
	}
	
	/**
	 * Sets read-only on each listed input type and recurses into every element's children, so
	 * inputs nested inside tables are locked too; elements of other types stay editable.
	 */
	private void lockInputs(List<Element> elements) {
		for (Element element: elements) {
			if (element instanceof Text)
				((Text)element).setReadOnly(true);
			else if (element instanceof Zipcode)
				((Zipcode)element).setReadOnly(true);
			else if (element instanceof AutoCompleteText)
				((AutoCompleteText)element).setReadOnly(true);
			else if (element instanceof DatePicker)
				((DatePicker)element).setReadOnly(true);
			else if (element instanceof DateTimePicker)
				((DateTimePicker)element).setReadOnly(true);
			else if (element instanceof CheckBox)
				((CheckBox)element).setReadOnly(true);
			else if (element instanceof File)
				((File)element).setReadOnly(true);
			else if (element instanceof Select)
				((Select)element).setReadOnly(true);
			lockInputs(element.getElements());
		}
	}
	
	@Override
	protected String getFormName() {
		return "EditPropertyForm";
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
	/**
	 * Holds the company's own id and the id of each sub-account it returns, used to decide which
	 * properties the user may edit.
	 */
	private List<Long> getAvailableCompanyIds(BillableGroup company) {
		List<Long> companyIds = new ArrayList<Long>();
		companyIds.add(company.getId());
		for (SubAccount subAccount: company.getSubAccounts())
			companyIds.add(subAccount.getId());
		return companyIds;
	}
	
	/**
	 * Target after a successful save and when doGet has no property id.
	 */
	protected String getRedirect() {
		return REDIRECT;
	}

	@Override
	protected Element getClaimableProduct3rdColumn(PropertyInputConditions propertyInputConditions, Product product) {
		Element element = new Element("");
		element.setWidth("275px");
		return element;
	}
	
}
