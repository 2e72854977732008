/*
 * Serves the employee form for adding a residential property to the company whose id is stored in
 * the session. doGet fills a blank form from company settings, and doPost rebuilds the form state
 * from the submitted values. The form state is a PropertyInputConditions object that every helper
 * reads and updates, and doPost validates it, then handles the panel-toggle and appliance buttons.
 * A clean, ordinary submit builds a ResidentialProperty, saves it and redirects to company lookup;
 * anything else re-renders the same form with the values and errors. Each request opens one
 * PersistenceInterface, shares it through the input conditions and closes it in a finally block.
 */
package net.telrenor.servlets.employees;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Appointment;
import net.telrenor.data.Notes;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.company.SubmissionSettings;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Form servlet whose overridable hooks (form action, name, header, default release status, product
 * field and value handlers) let subclasses reuse the same add flow with different settings.
 */
public class AddProperty extends GenericForm {
	
	private static Logger log = Logger.getLogger(AddProperty.class);
	
	private static final long serialVersionUID = -5119874852611498227L;
	private static final String HEADER = "Add Property";
	private static final String FORM_ACTION = "/isg/employees/AddProperty";
	
	public static final String FORM_NAME = "AddPropertyForm";
	/**
	 * Default number of appliance rows shown, used when the form carries no numAppliance count and
	 * as the extra rows added beyond existing appliances.
	 */
	public static final int APPLIANCES_TO_SHOW = 15;
	/**
	 * Upload limit of 30,000,000 bytes, exposed through getMaxFileSize.
	 */
	protected static final int MAX_FILE_SIZE = 30000000;
	
	/**
	 * Session attribute key under which doPost stores a map of cached upload bytes whenever it
	 * re-renders the form.
	 */
	public static final String FILE_CACHE = "fileCache";
	
	
	/**
	 * Requires a Long companyId in the session; if it is absent, unboxing the null attribute
	 * throws before any database work starts.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		long companyId = (Long)session.getAttribute("companyId");
		PersistenceInterface pi = null;
		
		try{
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			Map<String, Object> values = new HashMap<String, Object>();
			PropertyInputConditions inputConditions = getPropertyInputConditions(request, company, pi);
			
			// A confirmation number may already be on the request as an attribute; otherwise the
			// form shows 0.
			long confirmationNumber = request.getAttribute("confirmationNumber") != null ? (Long)request.getAttribute("confirmationNumber") : 0;
			values.put("confirmationNumber", confirmationNumber);
			values.put("leadPaid", 0);
			// Marks the company's add-property default products as checked, so their checkboxes
			// start selected.
			values.putAll(getProductsValues(inputConditions.getSelectedProducts()));
			setDefaultServiceFor(values, company.getCompanyPreferences().getPreferences());
			setHiddenValues(values, inputConditions);
			
			// All request attributes are set while the persistence interface is still open,
			// because the input conditions hold that same instance for building autocomplete
			// lists.
			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getCompanyHeader(company));
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			// The on-load script shows or hides each product's fields to match its initial
			// checkbox state and centres the map on the company address.
			request.setAttribute("onLoad", getOnload(inputConditions));
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// The forward runs after the finally block, so the JSP renders with the persistence
		// interface already closed.
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		return;
	}
	
	/**
	 * Sets the serviceFor value based on the serviceFor preference of the company, defaulting to "T"
	 * @param values
	 * @param companyPreferences
	 */
	protected void setDefaultServiceFor(Map<String,Object> values, Map<String, String> companyPreferences) {
		// Example: a preference of "true" (any case) gives "T", "false" or any other text gives
		// "F" because parseBoolean only accepts "true", and a missing preference gives "T".
		values.put("serviceFor", companyPreferences.containsKey("serviceFor") ? (Boolean.parseBoolean(companyPreferences.get("serviceFor")) ? "T" : "F") : "T");
	}
	
	
	/**
	 * Flow: parse values, rebuild conditions, validate, apply alternate buttons, then either save
	 * and redirect or fall through to re-render the form with errors.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		HttpSession session = request.getSession();
		long companyId = (Long)session.getAttribute("companyId");
		long userId = (Long)session.getAttribute(ISGServletConstants.USER_ID);
		PersistenceInterface pi = null;
		Map<String,String> errors = new HashMap<String, String>();
		
		try{
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			// Parsing may already record errors, for example for a bad upload; those skip full
			// validation below.
			Map<String, Object> values = getValuesMap(request, errors);
			PropertyInputConditions inputConditions = getPropertyInputConditions(request, values, company, pi);
			
			// Full validation runs only when parsing succeeded, so parse errors are not buried
			// under follow-on messages.
			if (errors.size() == 0) {
				errors.putAll(validateInput(values, inputConditions));
			}
			
			// Runs even when there are errors, so a toggle or more-appliances press always takes
			// effect and always refreshes the show flags in the conditions.
			handleAlternateSubmits(values, company.getCompanyPreferences(), inputConditions);
			
			// A toggle press or a validation failure skips saving; the session's upload cache is
			// then replaced with a new empty map.
			if (inputConditions.getAlternateSubmit() || errors.size() > 0) {
				Map<String, byte[]> fileCache = new HashMap<String, byte[]>();
				session.setAttribute(FILE_CACHE, fileCache);
			} else {
				// Reached only for a real submit with no errors.
				ResidentialProperty property = getResidentialProperty(values, inputConditions, company);
				
				// Non-empty notes become one Notes record attributed to the logged-in user.
				String propertyNotes = (String)values.get("propertyNotes");
				if (ValidationUtility.isValidString(propertyNotes)) {
					Notes note = new Notes();
					note.setNotes(propertyNotes);
					note.setUser(user);
					property.getNotes().add(note);
				}
				
				// Updates the appliance count and selected products from the built property, so a
				// failed save re-renders them as submitted.
				updatePropertyInputConditions(inputConditions, property);
				
				property.setCompany(company);
				property.setNewLeadsProgram(company.getNewLeadsProgram());
				
				// Stored as "remoteUser, role", while lastEdited holds only the remote user.
				property.setSubmittedBy(request.getRemoteUser() + ", " + ServletUtility.getUserRole(request));
				property.setLastEdited(request.getRemoteUser());
				
				if (property.getLead() != null) {
					property.getLead().setOriginatingIP(request.getRemoteAddr());
				}
				
				// The zipcode update and geocoding run before save, so the stored property already
				// carries them.
				RecallUtility.updatePropertyZipcode(pi, property);
				
				property.updateGeoCoding();
				
				// Redirect happens only if both save and close report success; a new interface is
				// then opened so the finally block closes an open instance.
				if (pi.save(property)) {
					if (pi.close()) {
						pi = new PersistenceInterface();
						log.info("New Property Saved for company " + company.getId() + " with confirmation id " + property.getId());

						// Dropping companyId means any later company-specific page needs a company
						// chosen again through lookup.
						session.removeAttribute("companyId");
						// The message carries the new property id and is URL-encoded as UTF-8 so
						// spaces and the colon survive in the query string.
						response.sendRedirect("/isg/employees/CompanyLookup?message=" + URLEncoder.encode("Property Saved - Confirmation Number: " + property.getId(), "UTF-8"));
						response.getWriter().close();
						return;
					}
				}
				// Reached when save or close returns false.
				errors.put("error", "*An unexpected error occurred saving the property");
			}
			
			// Marks every available product as selected before re-rendering, so mergeProductFields
			// emits every product's fields and the on-load script hides the unchecked ones
			// client-side.
			inputConditions.setSelectedProducts(inputConditions.getAvailableProducts());
			setHiddenValues(values, inputConditions);
			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getCompanyHeader(company));
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			
			// Errors are not shown after a toggle or more-appliances press, so a half-filled form
			// raises no messages.
			if (!inputConditions.getAlternateSubmit()) {
				request.setAttribute("error", errors);
			}
			request.setAttribute("onLoad", getOnload(inputConditions));
		} finally {
			if (pi != null) {
				pi.close();				
			}
		}
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		return;
	}
	
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
	/**
	 * Returns the first appointment whose associatedPropertyId matches, or null; an id of 0 means
	 * no saved property and returns null without a query.
	 */
	@SuppressWarnings("unchecked")
	private static Appointment getExistingAppointmentByPropertyId(PersistenceInterface pi, long propertyId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Appointment appointment = null;
		List<Appointment> appointments = null;
		
		if (propertyId == 0) {
			return appointment;
		}
		
		constraints.add(new SearchCriteria("associatedPropertyId", propertyId, SearchCriteria.searchTypes.EQUALITY));
		appointments = (List<Appointment>)pi.searchClassByCriteria(Appointment.class, constraints);
		if (appointments.size() > 0) {
			appointment = appointments.get(0);
		}
		return appointment;
	}
	
	
	
	/**
	 * Restores cached uploads for rows where the current submit brought no new file. Example: with
	 * 2 rows, a cached appliancePhoto1fileBytes and none submitted, that entry is copied and true
	 * is returned. The home photo is restored the same way but never changes the return value.
	 */
	protected boolean setCachedApplianceImages(int numAppliances, Map<String, Object> values, Map<String, byte[]> fileCache) {
		boolean setImage = false;
		for (int i = 0; i < numAppliances; i++) {
			String key = "appliancePhoto" + i + "fileBytes";
			if (!values.containsKey(key) && fileCache.containsKey(key)) {
				values.put("appliancePhoto" + i + "fileBytes" , fileCache.get("appliancePhoto" + i + "fileBytes"));
				setImage = true;
			}
		}
		if (!values.containsKey("homePhotofileBytes") && fileCache.containsKey("homePhotofileBytes")) {
			values.put("homePhotofileBytes" , fileCache.get("homePhotofileBytes"));
		}
		return setImage;
	}
	

	/**
	 * Collects each byte-array value, that is each uploaded file's contents, keyed by its form
	 * field name.
	 */
	protected Map<String,byte[]> getFileCache(Map<String, Object> values) {
		Map<String, byte[]> fileCache = new HashMap<String, byte[]>(); 
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() instanceof byte[]) {
				fileCache.put(entry.getKey(), (byte[])entry.getValue());
			}
		}
		return fileCache;
	}
	

	/**
	 * Builds the body-load script from two parts, product visibility toggles and the map
	 * initialisation call.
	 */
	protected String getOnload(PropertyInputConditions inputConditions) {
		StringBuilder string = new StringBuilder();
		// For each available product, shows elements of its HTML class when its checkbox (id =
		// service id) is checked and hides them otherwise.
		for (Product product : inputConditions.getAvailableProducts()) {
			string.append("if ($('#" + product.getServiceId() + "').attr('checked')) {$('." + product.getHtmlClass() + "').show();} else {$('." + product.getHtmlClass() + "').hide();}");
		}
		String address = inputConditions.getAddress();
		// Escape the address for use inside a single-quoted JavaScript string
		if (address != null) {
			// Backslashes are doubled first so the escapes added next are not doubled again.
			// Example: O'Hara becomes O\x27Hara, and "<" is escaped so the text cannot close a
			// script tag.
			address = address.replace("\\", "\\\\").replace("'", "\\x27").replace("\"", "\\x22").replace("<", "\\x3C");
		}
		// A null address is concatenated as the text null.
		string.append("initialize('" + address + "');");
		
		return string.toString();
	}
	
	/**
	 * Adds product rules on top of the base validation: at least one service, and RecallChek
	 * checks when that product is selected and valid.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		if (propertyInputConditions.getSelectedProducts().size() == 0) {
			log.info("One Service must be selected");
			// The message is keyed to the first available product's checkbox so it shows at the
			// top of the product list; this needs at least one enabled product.
			errors.put(propertyInputConditions.getAvailableProducts().get(0).getServiceId(), "*Select at least one service");
		}
		
		
		// getProductFrom returns the matching product from the selected list, or null when
		// RecallChek is not selected.
		RecallChek recallChek = (RecallChek)new RecallChek().getProductFrom(propertyInputConditions.getSelectedProducts());
		if (recallChek != null && recallChek.isValid()) {
			errors.putAll(validateRecallChekInput(values, propertyInputConditions));
		}
		
		// A general banner is added only when some field error exists and no specific "error"
		// message was set.
		if (errors.size() > 0 && !errors.containsKey("error")) {
			errors.put("error", "*There was a problem with your submission - Check messages below.");
		}
		
		return errors;
	}
	
	/**
	 * Checks that at least one contact email was given, that every filled appliance row names a
	 * type and brand with a valid photo, and that some appliance exists unless waived.
	 */
	protected Map<String, String> validateRecallChekInput(Map<String, Object> values, PropertyInputConditions inputConditions) {
		Map<String, String> errors = new HashMap<String, String>();
		
		// Only key presence in the values map is tested across the six email fields.
		if (!values.containsKey("clientEmail") && !values.containsKey("buyersAgentEmail") && 
				!values.containsKey("sellersAgentEmail") && !values.containsKey("buyersAttorneyEmail") && 
				!values.containsKey("sellersAttorneyEmail") && !values.containsKey("otherEmail")) {
			log.info("One Email Address Required");
			errors.put("clientEmail", "*Provide at least one email address");
		}
		
		boolean hasAppliance = false;
		for (int i = 0; i < inputConditions.getNumberOfAppliances(); i++) {
			// A row counts as filled if any one of its six fields is present.
			boolean applianceDataExists = values.containsKey("appliancePhoto" + i + "fileBytes") || 
					values.containsKey("appliance" + i) ||
					values.containsKey("make" + i) || values.containsKey("model" + i) ||
					values.containsKey("serial" + i) || values.containsKey("notes" + i);
			log.info("Appliance Data Exists for " + i + ": " + applianceDataExists);
			
			// A photo is accepted only when ImageIO can decode it; unreadable bytes and read
			// failures give the same message.
			if (values.containsKey("appliancePhoto" + i + "fileBytes")) {
				byte[] imageFile = (byte[])values.get("appliancePhoto" + i + "fileBytes");
				try {
					// ImageIO returns null when no reader recognises the data
					if (ImageIO.read(new ByteArrayInputStream(imageFile)) == null) {
						errors.put("appliancePhoto" + i, "*Invalid image.  Must be a valid .png, .jpg, or .gif");
					}
				} catch (IOException e) {
					errors.put("appliancePhoto" + i, "*Invalid image.  Must be a valid .png, .jpg, or .gif");
				}
			}
			
			// Messages for several rows accumulate under one "appliance" key, joined by <br/>.
			// Example: rows 0 and 2 without a type give "...Appliance 1<br/>...Appliance 3", using
			// one-based numbers.
			if (applianceDataExists && (!values.containsKey("appliance" + i) || !values.containsKey("make" + i))) {
				String errorMessage = errors.containsKey("appliance") ? 
											errors.get("appliance") + "<br/>" : "";
				errorMessage += "*Appliance Type and Brand Required, for Appliance " + (i+1) ;											
				errors.put("appliance", errorMessage);
			}
			
			if (applianceDataExists) { hasAppliance = true; }
		}
		
		// Without a status on the conditions, the overridable default (UNRELEASED here) is used.
		RecallChek.ReleaseStatus releaseStatus = inputConditions.getRcReleaseStatus() == null ? getDefaultReleaseStatus() : inputConditions.getRcReleaseStatus();
		boolean clearAppliances = values.get("clearAppliances") != null;
		
		// The appliance requirement is waived by a clearAppliances value or a PENDING_DATA status.
		// It only fires when no row is filled, so it cannot overwrite per-row messages.
		if (!clearAppliances && !hasAppliance && !RecallChek.ReleaseStatus.PENDING_DATA.equals(releaseStatus)) {
			log.info("Provide at least one appliance");
			errors.put("appliance", "*Provide at least one appliance");
		}
		return errors;
	}
	
	/**
	 * Hook for subclasses that need another starting release status.
	 */
	protected RecallChek.ReleaseStatus getDefaultReleaseStatus() {
		return RecallChek.ReleaseStatus.UNRELEASED;
	}

	/**
	 * Writes the row count into the form so the next POST reads it back as numAppliance.
	 */
	protected void setHiddenValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		values.put("numAppliance", inputConditions.getNumberOfAppliances());
	}
	
	/**
	 * Builds a new unsaved property from the form: shared fields first, then the selected products
	 * with company billing settings, then each product's own form values.
	 */
	protected ResidentialProperty getResidentialProperty(Map<String, Object> values, PropertyInputConditions inputConditions, BillableGroup company) {
		ResidentialProperty property = new ResidentialProperty();
		
		setDefaultPropertyFields(property, values, inputConditions);
		
		property.getProducts().addAll(inputConditions.getSelectedProducts());
		for(Product product : property.getProducts()) {
			// Products are linked back to the property only when propertyId is 0, that is for a
			// new property.
			if (inputConditions.getPropertyId() == 0) {
				product.setProperty(property);
			}
			// Only the first matching type applies. Radon plans get a modifier but no duration,
			// MoldSafe gets a duration but no modifier, and other products keep the modifier
			// chosen in getSelectedProducts.
			if (product instanceof LimitedWarranty) {
				LimitedWarranty warranty = (LimitedWarranty)product;
				String modifier = CompanyUtility.getLimitedWarrantyModifier(company);
				warranty.setDuration(company.getBillingSettings().getWarrantyDuration());
				warranty.setDivision(company.getDivision());
				warranty.setModifier(modifier);
			}
			else if (product instanceof TermiteProtectionPlan) {
				TermiteProtectionPlan tpp = (TermiteProtectionPlan)product;
				String modifier = CompanyUtility.getClaimableProductModifier(company);
				tpp.setDuration(company.getBillingSettings().getTppDuration());
				tpp.setModifier(modifier);
			}
			else if (product instanceof SewerGuard) {
				SewerGuard sewerGard = (SewerGuard)product;
				String modifier = CompanyUtility.getClaimableProductModifier(company);
				sewerGard.setDuration(company.getBillingSettings().getSewerGardDuration());
				sewerGard.setModifier(modifier);
			}
			else if (product instanceof RadonProtectionPlan) {
				RadonProtectionPlan rpp = (RadonProtectionPlan)product;
				String modifier = CompanyUtility.getClaimableProductModifier(company);
				rpp.setModifier(modifier);
			} else if (product instanceof MoldSafe) {
				MoldSafe moldSafe = (MoldSafe)product;
				moldSafe.setDuration(company.getBillingSettings().getMoldSafeDuration());				
			}
			
			
			// Runs after the company settings for each product, so the product's own setValues
			// sees them already applied.
			setProductValues(values, inputConditions, product);
		}
		
		return property;
	}
	
	
	/**
	 * Copies form fields onto the property; getFormValues maps the same keys back for editing.
	 */
	protected void setDefaultPropertyFields(ResidentialProperty property, Map<String, Object> values, PropertyInputConditions inputConditions) {
		property.setCity((String)values.get("city"));
		property.setClientEmails((String)values.get("clientEmail"));
		property.setClosingDate(FormatUtility.getDateFromField(((String)values.get("closingDate"))));
		property.setFirstName((String)values.get("clientFirstName"));
		property.setInspectionDate(FormatUtility.getDateFromField((((String)values.get("inspectionDate")))));
		property.setInspectorName((String)values.get("inspectorName"));
		property.setLastName((String)values.get("clientLastName"));
		property.setPhoneNumber((String)values.get("clientPhoneNumber"));
		property.setResidential(true);
		property.setState((String)values.get("state"));
		property.setStreet((String)values.get("address"));
		property.setZipcode((String)values.get("zipcode"));
		// When present, squareFootage must parse as an int, otherwise parseInt throws; when absent
		// it becomes 0.
		property.setSquareFootage(values.containsKey("squareFootage") ? Integer.parseInt((String)values.get("squareFootage")) : 0);
		// forBuyer is true only for the exact value "T"; a missing value means false.
		property.setForBuyer(values.containsKey("serviceFor") && values.get("serviceFor").equals("T"));
		
		// Adds the start time's hour and minute to the inspection date. Example: a start time with
		// hour 14 and minute 30 moves the date 14 hours 30 minutes later.
		if (values.get("inspectionStartTime") != null) {
			DateTime startDate = new DateTime(FormatUtility.getTimeFromString((String)values.get("inspectionStartTime")));
			DateTime inspectionDate = new DateTime(property.getInspectionDate());
			inspectionDate = inspectionDate.plusHours(startDate.getHourOfDay());
			inspectionDate = inspectionDate.plusMinutes(startDate.getMinuteOfHour());
			property.setInspectionDate(inspectionDate.toDate());
		}
		
		// The home photo is stored with the uploaded file name, which comes from a separate values
		// key.
		if (values.get("homePhotofileBytes") != null) {
			byte[] homePhoto = (byte[])values.get("homePhotofileBytes");
			ImageWrapper imageWrapper = new ImageWrapper(homePhoto, (String)values.get("homePhotofileName"));
			property.setHomePhoto(imageWrapper);
		}
		
		// An unchecked box removes the option, so clearing it on an existing property takes
		// effect.
		if (values.containsKey("rwsInsuranceClaim")) {
			property.getOptions().put("rwsInsuranceClaim", Boolean.TRUE.toString());
		} else {
			property.getOptions().remove("rwsInsuranceClaim");
		}
	}
	

	
	/**
	 * GET-time conditions, taken wholly from company configuration with the default appliance row
	 * count.
	 */
	protected PropertyInputConditions getPropertyInputConditions(HttpServletRequest request, BillableGroup company, PersistenceInterface pi) {
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		
		inputConditions.setAccountType(company.getAccountType());
		inputConditions.setAvailableProducts(company.getEnabledProducts());
		// Pre-selects products from the company's add-property default service ids.
		inputConditions.setSelectedProducts(SubmissionSettings.serviceIdsToProducts(company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults()));
		inputConditions.setCompanyId(company.getId());
		inputConditions.setPi(pi);
		inputConditions.setShowNotes(company.getCompanyPreferences().isShowNotesForm());
		inputConditions.setShowSN(company.getCompanyPreferences().isShowSNForm());
		inputConditions.setShowImages(company.getCompanyPreferences().isShowImagesForm());
		inputConditions.setFormName(getFormName());
		inputConditions.getAgentEmails().addAll(company.getBuyersAgentEmails());
		inputConditions.getInspectorNames().addAll(RecallUtility.getInspectorNames(company.getInspectors()));
		inputConditions.setNewLeadsProgram(company.getNewLeadsProgram());
		// Company address plus zipcode is the starting point for the map.
		inputConditions.setAddress(company.getAddress() + " " + company.getZipcode());
		inputConditions.setNumberOfAppliances(APPLIANCES_TO_SHOW);
		// The UI is locked on submit only when the company does not ask for confirmation first.
		inputConditions.setLockUI(!company.getCompanyPreferences().isConfirmBeforeSubmitProperty());
		// Holds the server host name, which getPossibleElements checks before adding the map.
		inputConditions.setRequestURI(request.getServerName());
		
		return inputConditions;
	}


	/**
	 * POST-time conditions, rebuilt from submitted values; the show flags are left for
	 * handleAlternateSubmits to fill in.
	 */
	protected PropertyInputConditions getPropertyInputConditions(HttpServletRequest request, Map<String, Object> values, 
																 BillableGroup company, PersistenceInterface pi) {
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		List<Product> availableProducts = company.getEnabledProducts();
		List<Product> selectedProducts = getSelectedProducts(company, values);
		// Reads back the hidden row count written by setHiddenValues, falling back to 15.
		int numAppliances = values.get("numAppliance") != null ? Integer.parseInt((String)values.get("numAppliance")) : APPLIANCES_TO_SHOW;
		String propertyIdString = (String)values.get("propertyId");
		// A blank or missing propertyId means a new property (0); otherwise it must parse as a
		// long.
		long propertyId = propertyIdString != null && propertyIdString.trim().length() > 0 ? Long.parseLong((String)values.get("propertyId")) : 0;
		String street = (String)values.get("address");
		String zipcode = (String)values.get("zipcode");
		
		inputConditions.setAccountType(company.getAccountType());
		inputConditions.setAvailableProducts(availableProducts);
		inputConditions.setSelectedProducts(selectedProducts);
		inputConditions.setNumberOfAppliances(numAppliances);
		inputConditions.setCompanyId(company.getId());
		inputConditions.setPi(pi);
		inputConditions.setPropertyId(propertyId);
		inputConditions.setFormName(getFormName());
		inputConditions.getAgentEmails().addAll(company.getBuyersAgentEmails());
		inputConditions.setNewLeadsProgram(company.getNewLeadsProgram());
		inputConditions.setLockUI(!company.getCompanyPreferences().isConfirmBeforeSubmitProperty());
		
		// The map follows the typed address only when the zipcode is valid; otherwise it goes back
		// to the company address.
		if (street != null && ValidationUtility.isValidZipcode(zipcode)) {
			inputConditions.setAddress(street + " " + zipcode);
		} else {
			inputConditions.setAddress(company.getAddress() + " " + company.getZipcode());
		}
		
		// Keeps uploaded bytes on the conditions so they can be offered again on re-render.
		inputConditions.getFileCache().putAll(getFileCache(values));
		inputConditions.setRequestURI(request.getServerName());
		return inputConditions;
	}
	
	
	protected void updatePropertyInputConditions(PropertyInputConditions inputConditions, ResidentialProperty property) {
		// Shows existing appliances plus 15 empty rows. Example: 4 appliances give 19 rows.
		int numAppliances = property.getRecallChek() != null ? property.getRecallChek().getAppliances1().size() + 15 : APPLIANCES_TO_SHOW;
		
		inputConditions.setNumberOfAppliances(numAppliances);
		inputConditions.setSelectedProducts(property.getProducts());
	}
	

	/**
	 * Builds fresh product instances for each known product whose checkbox came back with a value.
	 */
	protected List<Product> getSelectedProducts(BillableGroup company, Map<String, Object> values) {
		List<Product> selectedProducts = new ArrayList<Product>();
		for (Product product : AvailableFields.products) {
			if (values.get(product.getServiceId()) != null) {
				try {
					// Needs a public no-argument constructor; any reflection failure is logged and
					// that product is skipped.
					Product selectedProduct = product.getClass().getConstructor().newInstance();				
					
					// A company default mapped to its own service id means "selected with no
					// modifier". Example: {X: "X"} keeps the template modifier, while {X: "B"}
					// uses "B".
					String defaultSubmissionSettingModifier = (company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().containsKey(product.getServiceId())
							&& !product.getServiceId().equals(company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().get(product.getServiceId()))) ?
							company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().get(product.getServiceId()) : 
							null;


					selectedProduct.setModifier(defaultSubmissionSettingModifier != null ? defaultSubmissionSettingModifier : product.getModifier());
					selectedProducts.add(selectedProduct);
				}  catch (IllegalArgumentException e) {
					log.error(e, e);
				} catch (SecurityException e) {
					log.error(e, e);
				} catch (InstantiationException e) {
					log.error(e, e);
				} catch (IllegalAccessException e) {
					log.error(e, e);
				} catch (InvocationTargetException e) {
					log.error(e, e);
				} catch (NoSuchMethodException e) {
					log.error(e, e);
				}
			}
		}
		return selectedProducts;
	}
	
	
	/**
	 * Header HTML adds " : TOP Member" only when the company has a top program.
	 */
	protected String getCompanyHeader(BillableGroup company) {
		String topMember = company.getTopProgram() != null ? " : TOP Member" : "";
		return getHeader() + " for <font color=\"black\">" + company.getCompanyName() + topMember + ", " + company.getAddress() + " " + company.getCity() + ", " + company.getState() + " - " + company.getPhoneNumber() + "</font>";
	}
	
	
	protected String getHeader() {
		return HEADER;
	}
	protected String getFormName() {
		return FORM_NAME;
	}



	/**
	 * Each product's checkbox is set true, and an NXT structural warranty also preselects its tier
	 * from its modifier.
	 */
	protected Map<String, Object> getProductsValues(List<Product> products) {
		Map<String, Object> values = new HashMap<String, Object>();
		for(Product product : products) {
			values.put(product.getServiceId(), true);
			if (product instanceof NXTStructuralWarranty) {
				values.put("nxtStructuralWarrantyTier", product.getModifier());
			}
		}
		return values;
	}
	
	/**
	 * Expects a two-element array of property then conditions; any other argument fails on the
	 * casts.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Object[] objectArray = (Object[])object;
		ResidentialProperty property = (ResidentialProperty)objectArray[0];
		PropertyInputConditions inputConditions = (PropertyInputConditions)objectArray[1];
		
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("propertyId", property.getId());
		values.put("city", property.getCity());
		values.put("clientEmail", property.getClientEmails());
		values.put("closingDate", FormatUtility.getDateString(property.getClosingDate()));
		values.put("clientFirstName", property.getFirstName());
		// The inspection timestamp fills both the date and the start-time fields.
		values.put("inspectionDate", property.getInspectionDate());
		values.put("inspectionStartTime", property.getInspectionDate());
		values.put("inspectorName", property.getInspectorName());
		values.put("clientLastName", property.getLastName());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("state", property.getState());
		values.put("address", property.getStreet());
		values.put("zipcode", property.getZipcode());
		// A zero square footage is sent as null so the field renders empty.
		values.put("squareFootage", property.getSquareFootage() == 0 ? null : property.getSquareFootage());
		values.put("serviceFor", property.isForBuyer() ? "T" : "F");
		
		// Only valid products get a checked box, but every product adds its field values.
		for(Product product : property.getProducts()) {		
			if (product.isValid()) {
				values.put(product.getServiceId(), true);
			}
			
			values.putAll(getProductValues(inputConditions, product));
		}
		if (property.getOptions().containsKey("rwsInsuranceClaim")) {
			values.put("rwsInsuranceClaim", Boolean.TRUE.toString());
		}
		return values;
	}
	
	
	/**
	 * Sets autocomplete arrays for available products
	 * @param propertyInputConditions
	 * @param elements
	 */
	protected void setAutoCompleteArrays(PropertyInputConditions propertyInputConditions, List<Element> elements) {
		long companyId = propertyInputConditions.getCompanyId();
		String applianceArray = "applianceArray";
		String makeArray = "makeArray";
		String notesArray = "notesArray";
		String agentEmailsArray = "buyersAgentEmailArray";
		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";
		
		PersistenceInterface pi = propertyInputConditions.getPi();
		AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();
		
		// Appliance, brand and notes suggestions are loaded only when the company offers
		// RecallChek.
		if (new RecallChek().isContainedBy(propertyInputConditions.getAvailableProducts())) {
			autoCompleteArrays.getAutoCompleteArrays().put(applianceArray, RecallUtility.getUniqueAppliances(pi, propertyInputConditions.getPi().getRecalls()));
			autoCompleteArrays.getAutoCompleteArrays().put(makeArray, RecallUtility.getUniqueBrands(pi, propertyInputConditions.getPi().getRecalls()));
			autoCompleteArrays.getAutoCompleteArrays().put(notesArray, RecallUtility.getNotes(pi));
		}
		
		// Address suggestions are offered only for a new property; an existing one gets an empty
		// list.
		if (propertyInputConditions.getPropertyId() == 0) {
			autoCompleteArrays.getAutoCompleteArrays().put(streetsArray, RecallUtility.getUniqueAddresses(propertyInputConditions.getPi(), companyId));
		} else {
			autoCompleteArrays.getAutoCompleteArrays().put(streetsArray, new ArrayList<String>());
		}

		autoCompleteArrays.getAutoCompleteArrays().put(agentEmailsArray, propertyInputConditions.getAgentEmails());
		autoCompleteArrays.getAutoCompleteArrays().put(inspectorNamesArray, propertyInputConditions.getInspectorNames());
		
		elements.add(autoCompleteArrays);
		return;
	}
	
	/**
	 * Lays out three cells per product (name, checkbox, note) in a 3-column table; the header plus
	 * two blanks fill the first row.
	 */
	protected Table getProductsTable(PropertyInputConditions propertyInputConditions) {
		List<Product> availableProducts = propertyInputConditions.getAvailableProducts();
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("<h2>Products</h2>", Element.Alignment.left));
		elements.add(new Element(""));
		elements.add(new Element(""));
		
		for(Product product : availableProducts) {
			// Lead products are labelled with the company's new-leads program name, and their note
			// cell carries the billing warning.
			if (product instanceof Lead) {
				Element element = new Element(propertyInputConditions.getNewLeadsProgram().getDisplayName() + " " + product.getServiceName(), Element.Alignment.right);
				element.setWidth("225px");
				elements.add(element);
			} else {
				Element element = new Element(product.getServiceName(), Element.Alignment.right);
				element.setWidth("225px");
				elements.add(element);
			}
			
			CheckBox checkBox = new CheckBox(product.getServiceId(), "", "", "");
			// Same show/hide logic as getOnload, animated when the checkbox changes.
			checkBox.getAttributes().put("onChange", "if ($('#" + product.getServiceId() + "').attr('checked')) {$('." + product.getHtmlClass() + "').show('slow');} else {$('." + product.getHtmlClass() + "').hide('slow');}");
			elements.add(checkBox);
			checkBox.setWidth("20px");

			if (product instanceof Lead) {
				Element element = new Element("<font color=\"red\">*Deselecting this box will result in you, the inspector, being billed for selected sevices.</font>", Element.Alignment.left);
				element.setWidth("275px");
				elements.add(element);
			} else {
				Element element = new Element("");
				element.setWidth("275px");
				elements.add(element);
			}
		}
		
	
		// Adds the existing properties select box to the bottom of the form
		elements.add(new Element("Existing Properties", Element.Alignment.right));
		// Spans two columns so it lines up beside its label; clicking an entry calls loadProperty
		// with the edit servlet path.
		Select select = new Select("existingProperties", "", false, "", "");
		select.setColspan(2);
		select.getAttributes().put("size", "2");
		select.getAttributes().put("style", "width:295px");
		select.getAttributes().put("id", "existingProperties");
		select.getAttributes().put("onClick", "loadProperty('/isg/employees/EditProperty', this)");
		elements.add(select);
		
		Table productsTable = new Table(elements, 3);
		productsTable.setValignment(Element.VerticalAlignment.top);
		return productsTable;
	}
	
	
	/**
	 * Assembles the page: stylesheet and script tags, autocomplete arrays, product and map tables,
	 * a hidden submit, the merged fields and a visible submit.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		List<Element> elements = new ArrayList<Element>();
		
		Table mapTable = getMapTable();
		
		elements = new ArrayList<Element>();
		elements.add(getProductsTable(propertyInputConditions));
		
		// The map appears only when a host name is known and does not contain "directprotect";
		// otherwise a blank cell keeps the 2-column layout.
		if (propertyInputConditions.getRequestURI() != null && propertyInputConditions.getRequestURI().contains("directprotect") == false) {
			elements.add(mapTable);
		}
		else {
			elements.add(new Element(""));
		}
		
		Table productsMapTable = new Table(elements, 2);
		elements = new ArrayList<Element>();
		
		Script googleMapsImport = new Script();
		googleMapsImport.getAttributes().put("src", "https://maps.googleapis.com/maps/api/js?key=YOUR_GOOGLE_MAPS_API_KEY");
		googleMapsImport.getAttributes().put("type", "text/javascript");
		// Sets the attribute with a null value, presumably rendered as a bare attribute name.
		googleMapsImport.getAttributes().put("asynch", null);
		
		Script anyTimeImport = new Script();
		anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
		anyTimeImport.getAttributes().put("language", "javascript");
		anyTimeImport.getAttributes().put("type", "text/javascript");
		
		elements.add(new Element("<link href=\"/styles/shadowbox.css\" rel=\"stylesheet\" type=\"text/css\" media='screen'/>" +
				"<link href=\"/styles/extras.css\" rel=\"stylesheet\" type=\"text/css\" media='screen'/>" +
				"<script type='text/javascript' src='/javascript/shadowbox.js'></script>" +
				
				"<script type=\"text/javascript\">var shadowbox_conf = {" +
				"animate: true," +
				"animateFade: true," +
				"animSequence: \"sync\"," +
				
				"autoDimensions: false," +
				"modal: false," +
				"showOverlay: true," +
				"overlayColor: \"#000\"," +
				"overlayOpacity: 0.8," +
				
				"flashBgColor: \"#00000\"," +
				"autoplayMovies: true," +
				"showMovieControls: true," +
				"slideshowDelay: 0," +
				
				"resizeDuration: 0.35," +
				"fadeDuration: 0.35," +
				
				"displayNav: true," +
				"continuous: false," +
				"displayCounter: true," +
				"counterType: \"default\"," +
				"counterLimit: 10," +

				"viewportPadding: 20," +
				"handleOversize: \"resize\"," +
				"handleUnsupported: \"link\"," +

				"initialHeight: 160," +
				"initialWidth: 320," +

				"enableKeys: true," +
				"skipSetup: false," +
				
				"flashParams: {bgcolor:\"#000000\", allowFullScreen:true}," +
				"flashVars: {}," +
				"flashVersion: \"9.0.0\"" +
				"};" +
				"Shadowbox.init(shadowbox_conf);" +
				"</script>"));
	
		// Uses the same host check as the map table, so the maps script loads only when the map is
		// shown.
		if (propertyInputConditions.getRequestURI() != null && propertyInputConditions.getRequestURI().contains("directprotect") == false) {
			elements.add(googleMapsImport);
		}
		elements.add(anyTimeImport);
		
		setAutoCompleteArrays(propertyInputConditions, elements);
		
		elements.add(productsMapTable);
		// Sits first in the form ahead of all fields, so pressing Enter triggers a submit with the
		// same name without locking the UI.
		Submit hiddenSubmit = new Submit("saveUpdateProperty", "Submit Property");
		hiddenSubmit.getAttributes().put("style", "display: none");
		hiddenSubmit.setLockUi(false);
		elements.add(hiddenSubmit);
		elements.add(new Element("<h2>Property Info</h2>", Element.Alignment.left));
		elements.addAll(mergeProductFields(propertyInputConditions));
		elements.add(new Submit("saveUpdateProperty", "Submit Property"));
		
		return elements;
	}
	
	
	/**
	 * Collects product fields by key, keeping the first-seen order. Every available product's
	 * fields go in as optional; each valid selected product's version then replaces an entry
	 * unless a required version is already there. The priority list sets the final order.
	 */
	protected List<Element> mergeProductFields(PropertyInputConditions inputConditions) {
		Map<String, Element> inputMap = new LinkedHashMap<String, Element>();
		List<Element> elements = new ArrayList<Element>();
		
		for (Product product : inputConditions.getAvailableProducts()) { 
			Map<String, Element> productInputFields = getProductInputFields(inputConditions, product);
			for (Map.Entry<String, Element> entry : productInputFields.entrySet()) {
				Element element = entry.getValue();
				if (element instanceof Input) {
					Input input =  (Input)element;
					input.setRequired(false);
				}
				
			}
			// Later products overwrite earlier ones that share a field key.
			inputMap.putAll(productInputFields);
		}
		
		
		for (Product product : inputConditions.getSelectedProducts()) { 
			if (product.isValid()) {
				for (Map.Entry<String, Element> entry : getProductInputFields(inputConditions, product).entrySet()) {
					if (inputMap.containsKey(entry.getKey())) {
						Element element = entry.getValue();
						if (element instanceof Input) {
							// Assumes the earlier entry under this key is also an Input.
							Input input = (Input)inputMap.get(entry.getKey());
							if (!input.isRequired()) {
								inputMap.put(entry.getKey(), entry.getValue());								
							}
						} else {
							inputMap.put(entry.getKey(), entry.getValue());
						}
					} else {
						inputMap.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		
		// Always added, as read-only, so the option is visible but cannot be changed from this
		// form.
		inputMap.put("rwsInsuranceClaim", new CheckBox("rwsInsuranceClaim", "RWS Insurance Claim"));
		((CheckBox)inputMap.get("rwsInsuranceClaim")).setReadOnly(true);
		
		// Only keys in the priority list are output, in that order; propertyNotes gets a default
		// text area when no product supplies one.
		for(String prioritizedField : AvailableFields.getPriorities(inputConditions)) {
			if (inputMap.containsKey(prioritizedField)) {
				elements.add(inputMap.get(prioritizedField));
			} else if ("propertyNotes".equals(prioritizedField)){
				elements.add(new TextArea("propertyNotes", "Add Property Notes", false, "", "", 400, 50));
			}
		}
			return elements;
	}
	
	
	/**
	 * Overridable hooks that hand field building, reading and writing to the product itself.
	 */
	protected Map<String, Element> getProductInputFields(PropertyInputConditions inputConditions, Product product) {
		return product.getInputFields(inputConditions);
	}

	protected Map<String, Object> getProductValues(PropertyInputConditions inputConditions, Product product) {
		return product.getValues(inputConditions);
	}
	
	protected void setProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		product.setValues(values, inputConditions);
	}
	
	/**
	 * Removes every row's appliance fields, including photos, before the product reads the values,
	 * leaving it no appliances to load.
	 */
	protected void clearProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		for (int i = 0; i < inputConditions.getNumberOfAppliances(); i++) {
			values.remove("appliance" + i);
			values.remove("make" + i);
			values.remove("model" + i);
			values.remove("serial" + i);
			values.remove("notes" + i);
			values.remove("appliancePhoto" + i + "fileBytes");
		}		
		product.setValues(values, inputConditions);
	}
	
	
	/**
	 * Copies form fields onto the stored property and merges options; form keys win, stored-only
	 * keys remain.
	 */
	protected void mergeProperties(Map<String, Object> values, PropertyInputConditions inputConditions, 
			ResidentialProperty mainProperty, ResidentialProperty formProperty) {
		setDefaultPropertyFields(mainProperty, values, inputConditions);
		mainProperty.getOptions().putAll(formProperty.getOptions());
		
		// Products present only on the form are linked to the stored property and added.
		for (Product product : formProperty.getProducts()) {
			Product mainProduct = product.getProductFrom(mainProperty.getProducts());
			if (mainProduct == null) {
				product.setProperty(mainProperty);
				mainProperty.getProducts().add(product);
			} 
		}
		
		// Stored products missing from the form are marked invalid rather than removed.
		for (Product product : mainProperty.getProducts()) {
			if (!product.isContainedBy(formProperty.getProducts())) {
				product.setValid(false);
			}
		}
	}
	
	/**
	 * Handles at most one extra button per request, checked in this order, and flags the submit so
	 * nothing is saved.
	 */
	protected void handleAlternateSubmits(Map<String, Object> values, CompanyPreferences companyPrefs, PropertyInputConditions inputConditions) {
		if (values.get("showHideNotes") != null) {
			// Flips the company preference on the loaded object; the flag is then copied into the
			// conditions below.
			companyPrefs.setShowNotesForm(!companyPrefs.isShowNotesForm());
			inputConditions.setAlternateSubmit(true);
		} else if (values.get("showHideSN") != null) {
			companyPrefs.setShowSNForm(!companyPrefs.isShowSNForm());
			inputConditions.setAlternateSubmit(true);
		} else if (values.get("moreAppliances") != null) {
			// A temporary RecallChek on a temporary property reads the submitted rows to count
			// them, and 15 more are added.
			RecallChek recallChek = new RecallChek();
			recallChek.setProperty(new ResidentialProperty());
			setProductValues(values, inputConditions, recallChek);
			inputConditions.setAlternateSubmit(true);
			inputConditions.setNumberOfAppliances(recallChek.getAppliances1().size() + 15);
		} else if (values.get("searchRecalls") != null) {
			inputConditions.setAlternateSubmit(true);
		} else if (values.get("showHideImages") != null) {
			companyPrefs.setShowImagesForm(!companyPrefs.isShowImagesForm());
			inputConditions.setAlternateSubmit(true);
		} 
		
		// Always run, because the POST conditions start without these show flags.
		inputConditions.setShowImages(companyPrefs.isShowImagesForm());
		inputConditions.setShowNotes(companyPrefs.isShowNotesForm());
		inputConditions.setShowSN(companyPrefs.isShowSNForm());
	}
	
	/**
	 * Empties the appliance fields, sets the status to PENDING_DATA, which waives the
	 * one-appliance rule, and marks the submit as an alternate so nothing is saved.
	 */
	protected void handleClearAppliances(Map<String, Object> values, PropertyInputConditions inputConditions, RecallChek recallChek) {	
		clearProductValues(values, inputConditions, recallChek);
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA);
		inputConditions.setAlternateSubmit(true);
	}

	
	/**
	 * Hook returning the 30,000,000-byte limit.
	 */
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
	
	
	/**
	 * @return the elements of the map table for Google Maps
	 */
	protected Table getMapTable() {
		List<Element> elements = new ArrayList<Element>();

		// The map_canvas div is the map's container, and the NoResults div holds the
		// no-exact-match message.
		Element mapElement = new Element("<div id=\"map_canvas\" style=\"width: 320px; height: 220px\"></div><br/>" +
				"<div id=\"NoResults\"><font color=\"red\">*An exact address match could not be found</font></div>");
		mapElement.setAlignment(Element.Alignment.right);
		mapElement.setWidth("350px");
		elements.add(mapElement);
		// A 2-column table with one cell, used as the right-hand cell beside the products table.
		return new Table(elements, 2);
	}
}
