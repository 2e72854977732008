/*
 * Renders and processes the inspector form for submitting a residential property, reusing the
 * employee AddProperty servlet and overriding its hooks. doGet builds a fresh form from company
 * and inspector defaults and forwards it to GenericForm.fjsp. doPost merges session-cached
 * appliance images with the posted fields, sends parse errors and reloads back through doGet, and
 * validates the input. A valid post saves a ResidentialProperty and re-enters doGet with the new
 * id as confirmation number, so the user gets a blank form with a success message. The "fileCache"
 * session attribute carries uploaded appliance images across failed posts and is cleared on every
 * render from doGet.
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

import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubmissionSettings;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;

import org.apache.log4j.Logger;

/**
 * The header, form name, form action and product field/value hooks below are what
 * CreateAppointment overrides to reuse this servlet's request handling.
 */
public class AddProperty extends net.telrenor.servlets.employees.AddProperty {
	private static Logger log = Logger.getLogger(AddProperty.class);
	private static final long serialVersionUID = -5119874852611498227L;
	private static final String HEADER = "Add Property";
	public static final String FORM_ACTION = "/isg/inspectors/AddProperty";
	public static final String FORM_NAME = "AddPropertyForm";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		// Requires "companyId" to hold a Long in the session; unboxing a missing attribute throws
		// NullPointerException before any work is done.
		long companyId = (Long)session.getAttribute("companyId");
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			Map<String, Object> values = new HashMap<String, Object>();
			
			PropertyInputConditions inputConditions = getPropertyInputConditions(request, company, pi);
			// doPost sets this request attribute only after a successful save, so a plain visit
			// shows 0 and a post-save render shows the new property id.
			long confirmationNumber = (request.getAttribute("confirmationNumber") != null) ? (Long)request.getAttribute("confirmationNumber") : 0L;
			// A null text means the form submits without asking the user to confirm first.
			String confirmationText = company.getCompanyPreferences().isConfirmBeforeSubmitProperty() ? "Click OK to Submit Property" : null;
			
			// Inspectors get their own name only when their profile enables autofill; any other
			// role gets the company contact name, and only if the company preference allows it.
			if (request.isUserInRole("inspector")) {
				Inspector inspector = DatabaseRoutines.getInspectorByUserName(pi, request.getRemoteUser());
				if (inspector.isAutoFillName()) values.put("inspectorName", inspector.getInspectorName());	
			} else if (company.getCompanyPreferences().isAutoFillContactName()) {
				values.put("inspectorName", company.getContactName());
			}
			
			setDefaultServiceFor(values, company.getCompanyPreferences().getPreferences());
			setDefaultAppliances(company.getCompanyPreferences().getSubmissionSettings(), values);

			// Clears images cached by an earlier failed post so a freshly rendered form never
			// carries them into the next submission.
			session.setAttribute("fileCache", null);
			// doPost makes the same call right after its isReload check, so every rendered form
			// carries newly issued unique-submit values.
			setUniqueSubmitValues(values, session);
			
			//Set confirmation text and number
			request.setAttribute("confirmationText", confirmationText);
			values.put("confirmationNumber", confirmationNumber);
			
			// putAll lets product values replace any earlier default stored under the same key.
			values.putAll(getProductsValues(inputConditions.getSelectedProducts()));
			setHiddenValues(values, inputConditions);
			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getCompanyHeader(company));
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			request.setAttribute("onLoad", getOnload(inputConditions));
		} finally {
			// The persistence interface is closed before the forward, so the JSP renders only from
			// request attributes already set.
			if (pi != null) pi.close();
		}
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		long companyId = (Long)session.getAttribute("companyId");
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			Map<String, String> errors = new HashMap<String, String>();
			Map<String, Object> values = new HashMap<String, Object>();
			// The cached map holds appliance image bytes keyed by field name; they are copied into
			// values first so freshly posted fields with the same key override them.
			Map<String, byte[]> fileCache = (session.getAttribute("fileCache") != null) ? (Map<String, byte[]>)session.getAttribute("fileCache") : new HashMap<String, byte[]>();
			
			//Set appliance images from cache
			values.putAll(fileCache);
			
			//Load in values from other input fields
			values.putAll(getValuesMap(request, errors));
			// Parse errors re-render through doGet, which keeps this error attribute but rebuilds
			// values from defaults and clears the file cache.
			if (errors.size() > 0) {
				request.setAttribute("error", errors);
				doGet(request, response);
				return;
			}
			
			// A reloaded or repeated post is routed to a fresh form without saving anything.
			if (isReload(values, session)) {
				doGet(request, response);
				return;
			}
						
			//Set these to prevent duplicate submission
			setUniqueSubmitValues(values, session);
			
			// Unlike doGet, this overload builds the conditions from the posted values.
			PropertyInputConditions inputConditions = getPropertyInputConditions(request, values, company, pi);
			String confirmationText = company.getCompanyPreferences().isConfirmBeforeSubmitProperty() ? "Click OK to Submit Property" : null;
			
			errors.putAll(validateInput(values, inputConditions));//Validate property input
			// An alternate submit neither saves nor shows validation errors (see the check before
			// setting the error attribute below); the form is simply redisplayed with the updated
			// conditions.
			handleAlternateSubmits(values, company.getCompanyPreferences(), inputConditions);
			
			if (!inputConditions.getAlternateSubmit() && errors.size() == 0) {
				// Cached images are merged only for the number of appliances the conditions
				// report, just before the property is built from values.
				setCachedApplianceImages(inputConditions.getNumberOfAppliances(), values, fileCache);
				ResidentialProperty property = getResidentialProperty(values, inputConditions, company);
				updatePropertyInputConditions(inputConditions, property);
				
				property.setCompany(company);
				property.setNewLeadsProgram(company.getNewLeadsProgram());
				// Recorded as the remote user name, a comma and space, then the role from
				// ServletUtility.
				property.setSubmittedBy(request.getRemoteUser() + ", " + ServletUtility.getUserRole(request));
				property.setLastEdited(request.getRemoteUser());
				if (property.getLead() != null) property.getLead().setOriginatingIP(request.getRemoteAddr());
				
				// The zip code is refreshed before geocoding is updated.
				RecallUtility.updatePropertyZipcode(pi, property);
				property.updateGeoCoding();
				
				// Both save and close must succeed; close is skipped when save fails. A new
				// interface is then opened so the finally block closes an open instance rather
				// than the one already closed.
				if (pi.save(property) && pi.close()) {
					pi = new PersistenceInterface();
					log.info("New Property Saved for company " + company.getId() + " with confirmation id " + property.getId());
					// Read back by doGet as the confirmation number shown on the fresh form.
					request.setAttribute("confirmationNumber", property.getId());
					request.setAttribute("message", "Property Saved - Confirmation Number: " + property.getId());
					// Re-entering doGet clears the file cache and issues new unique-submit values,
					// so the saved form cannot be posted again as-is.
					doGet(request, response);
					return;
				} else {
					errors.put("error", "*An unexpected error occurred saving the property");
				}
			}

			// Kept in the session so the uploaded images survive until the next post of this form.
			session.setAttribute("fileCache", inputConditions.getFileCache());
			setHiddenValues(values, inputConditions);
			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getCompanyHeader(company));
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			// Errors are hidden while the user is only switching form state through an alternate
			// submit.
			if (!inputConditions.getAlternateSubmit()) request.setAttribute("error", errors);
			request.setAttribute("confirmationText", confirmationText);
			request.setAttribute("onLoad", getOnload(inputConditions));
		} finally {
			if (pi != null) pi.close();
		}
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	/**
	 * Assumes the superclass list ends with the Submit element; that element is replaced by a
	 * table wrapping it, unique-submit elements are appended, and both notes elements are removed
	 * for this form.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		
		Submit submitProperty = (Submit)elements.remove(elements.size() - 1);
		elements.add(getSubmitElementsTable(submitProperty, propertyInputConditions.isLockUI(), propertyInputConditions.getAccountType()));
		elements.addAll(getUniqueSubmitElements());
		removeElement("propertyNotes", elements);
		removeElement("notesTable", elements);
		return elements;
	}
	
	/**
	 * Builds a two-column table holding only the existing submit, after applying the lockUI flag
	 * to it.
	 */
	protected Table getSubmitElementsTable(Submit existingSubmit, boolean lockUI, BillableGroup.AccountType accountType) {
		List<Element> elements = new ArrayList<Element>();
		Table submitElementsTable = new Table(elements, 2);
		
		existingSubmit.setLockUi(lockUI);
		elements.add(existingSubmit);
		
		return submitElementsTable;
	}

	/**
	 * CreateAppointment overrides this and the next two methods to use appointment variants
	 * instead of the restricted product views.
	 */
	protected Map<String, Element> getProductInputFields(PropertyInputConditions inputConditions, Product product) {
		return product.getRestrictedInputFields(inputConditions);
	}

	protected Map<String, Object> getProductValues(PropertyInputConditions inputConditions, Product product) {
		return product.getValuesRestricted(inputConditions);
	}
	
	protected void setProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		product.setValuesRestricted(values, inputConditions);
	}

	/**
	 * Ignores the company and returns the fixed header, so subclasses change the title by
	 * overriding getHeader.
	 */
	protected String getCompanyHeader(BillableGroup company) {
		return getHeader();
	}

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormName() {
		return FORM_NAME;
	}
	
	/**
	 * Lays out a three-column table: a heading row padded with two blanks, then for each available
	 * product a label, a checkbox and a note cell, then an "Existing Properties" label followed by
	 * a select spanning two columns. Lead labels are prefixed with the new-leads program display
	 * name. Each checkbox's onChange uses jQuery to show or hide elements carrying the product's
	 * HTML class. Clicking an entry in the select loads that property through the EditProperty
	 * form.
	 */
	protected Table getProductsTable(PropertyInputConditions propertyInputConditions) {
		List<Product> availableProducts = propertyInputConditions.getAvailableProducts();
		List<Element> elements = new ArrayList<Element>();
		
		elements.add(new Element("<h2>Products</h2>", Element.Alignment.left));
		elements.add(new Element(""));
		elements.add(new Element(""));
		
		for (Product product : availableProducts) {
			if (product instanceof Lead) {
				Element e = new Element(propertyInputConditions.getNewLeadsProgram().getDisplayName() + " " + product.getServiceName(), Element.Alignment.right);
				e.setWidth("200px");
				elements.add(e);
			} else {
				Element e = new Element(product.getServiceName(), Element.Alignment.right);
				e.setWidth("200px");
				elements.add(e);
			}
			
			CheckBox checkBox = new CheckBox(product.getServiceId(), "", "", "");
			checkBox.getAttributes().put("onChange", "if ($('#" + product.getServiceId() + "').attr('checked')) {$('." + product.getHtmlClass() + "').show('slow');} else {$('." + product.getHtmlClass() + "').hide('slow');}");
			elements.add(checkBox);
			checkBox.setWidth("20px");
			
			if (product instanceof Lead) {
				Element e = new Element("<font color=\"red\">*Deselecting this box will result in you, the inspector, being billed for selected sevices.</font>", Element.Alignment.left);
				e.setWidth("300px");
				elements.add(e);
			} else {
				Element e = new Element("");
				e.setWidth("300px");
				elements.add(e);
			}
			
		}

		elements.add(new Element("Existing Properties", Element.Alignment.right));
		Select select = new Select("existingProperties", "", false, "", "");
		select.setColspan(2);
		select.getAttributes().put("size", "2");
		select.getAttributes().put("style", "width:295px");
		select.getAttributes().put("id", "existingProperties");
		select.getAttributes().put("onClick", "loadProperty('/isg/inspectors/EditProperty', this)");
		elements.add(select);
		
		// Three columns match the three cells added per row above.
		Table productsTable = new Table(elements, 3);
		productsTable.setValignment(Element.VerticalAlignment.top);
		return productsTable;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}

	/**
	 * Adds a lead-expiry check on top of the superclass validation. It applies only when a valid
	 * Lead is among the selected products and an inspection date was posted.
	 */
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		
		Lead lead = (Lead)(new Lead()).getProductFrom(propertyInputConditions.getSelectedProducts());
		
		if (lead != null && lead.isValid() && values.containsKey("inspectionDate")) {
			// A throwaway property carries the parsed inspection date so LeadUtility can judge
			// expiry from the lead alone.
			ResidentialProperty property = new ResidentialProperty();
			Date inspectionDate = FormatUtility.getDateFromField((String)values.get("inspectionDate"));
			property.setInspectionDate(inspectionDate);
			lead.setProperty(property);
			
			if (LeadUtility.isLeadSubmissionExpired(lead)) {
				// Stored under "error", replacing any superclass error kept under that same key.
				errors.put("error", "*The lead you are trying to submit has expired.  All leads must be submitted within 20 days of the inspection date.  Services may still be submitted by deselecting the Alarm Leads box, but applicable charges will be applied");
			}
			// Detaches the temporary property so it does not stay attached to the lead afterwards.
			lead.setProperty(null);
		}
		
		return errors;
	}
	
	/**
	 * Each default appliance is stored under "appliance" plus its list index; for example, a list
	 * of two entries fills appliance0 and appliance1.
	 */
	protected void setDefaultAppliances(SubmissionSettings submissionSettings, Map<String, Object> values) {
		for (int i = 0; i < submissionSettings.getDefaultAppliances().size(); i++) {
			String defaultAppliance = submissionSettings.getDefaultAppliances().get(i);
			values.put("appliance" + i, defaultAppliance);
		}
	}
}
