/*
 * Receives an integration request and either relays it to an external lab service or creates or
 * updates a stored appointment from the submitted fields. doGet reads the request into a values
 * map, and hasPriorityLabServices picks the route. If any listed lab service is flagged "true",
 * handleGetPriorityLab posts every request parameter to a configured URL and writes back the
 * reply. Otherwise handleGetISG checks credentials, builds an Appointment with
 * getAppointmentFromForm and validates it. It then merges the appointment into a matching stored
 * one, or saves it as new, and answers with a confirmation number or an error list. A
 * PersistenceInterface is opened for each request and closed in a finally block.
 */
package net.telrenor.servlets.integration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Appointment;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.AddressUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.HibernateString;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class CreateUpdateAppointment extends GenericForm {
	private static Logger log = Logger.getLogger(CreateUpdateAppointment.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds, for each
	 * outbound HTTP call.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
    protected static final int MAX_FILE_SIZE = 20000000;
    /**
     * Service ids that send a request down the forwarding path; a request matches when any one of
     * these keys holds the exact string "true".
     */
    private static final String[] PRIORITYLAB_SERVICES = {"breezeRadonTest", "moldTest"};
    

	/**
	 * getValuesMap fills both maps; errorsMap is only consulted on the appointment path, and the
	 * forwarding path ignores it.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Map<String, String> errorsMap = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(req, errorsMap);
		if (hasPriorityLabServices(values)) {
			handleGetPriorityLab(req, res, values);
		} else {
			handleGetISG(req, res, values, errorsMap);
		}
	}

	
	/**
	 * POST requests follow exactly the same logic as GET.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	

	private void handleGetPriorityLab(HttpServletRequest req, HttpServletResponse res, Map<String, Object> values) throws IOException {
		// The target is the base URL from the partnerlab.url system property, or its built-in
		// default, with this request's own URI path appended, so the remote side sees the same
		// path.
		String urlPath = System.getProperty("partnerlab.url", "https://partner-lab.example") + req.getRequestURI();
		// Multi-valued parameters are flattened to one value per name before posting.
		Map<String, String> parameters = getParameterMap(req.getParameterMap());

		String responseString = postWebPage(urlPath, parameters);
		PrintWriter out = res.getWriter();
		// parameters carry credentials, so only the target path is logged
		log.info("Received PriorityLab Request: Sending to " + urlPath);
		// A null body means postWebPage hit an IOException; an empty body is then written and no
		// error status is set.
		if (responseString != null) {
			out.print(responseString);
		}
		out.flush();
		out.close();
	}

	/**
	 * Processes property submission via the RecallChek API
	 * @param request The request object
	 * @param response The response object
	 * @param values The request values
	 * @param errorsMap List of errors with the request 
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleGetISG(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> values, Map<String, String> errorsMap) throws ServletException, IOException {
		// Stays null until the credential presence check passes, so the finally block only closes
		// an interface that was actually created.
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		String confirmationNumber = null;
		
		// The mere presence of a "json" key selects JSON output, whatever its value.
		boolean jsonResponse = values.containsKey("json");
		try {
			String integrationUserName = (String) values.get("integrationUserName");
			String integrationPassword = (String) values.get("integrationPassword");
			String inspectorUserName = (String) values.get("inspectorUserName");
			String inspectorPassword = (String) values.get("inspectorPassword");
			// errors while reading the request
			if (errorsMap.size() > 0) {
				// Reading problems are not detailed to the caller; they all collapse into the
				// single code 451.
				errors.put("451", new IntegrationError("*A network error occurred during transmission.  Please try submitting again", "451"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			// Checks run in order: all four credentials present, then a login check against
			// persistence; each stage that fails returns at once with its own errors.
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			if (errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			pi = new PersistenceInterface();
			IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			if (errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}

			// Takes the first match for both the inspector and the integration account; an empty
			// result throws, and the catch turns that into error 499.
			BillableGroup inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			
			IntegrationAccount integrationAccount = pi.getIntegrationAccountByUserName(integrationUserName).get(0);
			
			// The inspector's company preferences are passed in because they supply the default
			// for forBuyer.
			Appointment appointment = getAppointmentFromForm(values, new Appointment(), integrationAccount.getId(), inspector.getCompanyPreferences().getPreferences());
			Appointment existingAppointment = null;
			
			// The company has to be set before the lookup below, because it is one of the search
			// criteria.
			appointment.setCompany(inspector);
		
			// The lookup runs even when an explicit propertyId was sent; in that case the id wins
			// at the update step.
			existingAppointment = getExistingAppointmentByInfo(appointment, pi);
			
			// Validation errors are merged into the shared map, so only fully valid data reaches
			// the update or save branches.
			errors.putAll(validateFormData(appointment));
			
			if (errors.size() <= 0) {
				if (appointment.getId() != 0 || existingAppointment != null) {
					// An explicit id is loaded directly; otherwise the single match from the
					// address lookup is used.
					existingAppointment = appointment.getId() != 0 ? DatabaseRoutines.getObjectById(pi, appointment.getId(), Appointment.class) : existingAppointment;
					// The record must belong to the inspector's own company. For example, a
					// propertyId owned by another company produces error 442 instead of an update.
					if (existingAppointment != null && existingAppointment.getCompany().getId() == inspector.getId()) {
						log.info("Updating appointment " + existingAppointment.getId() + (appointment.getId() == 0 ? " from address lookup." : " from passed property id"));
						mergeAppointments(existingAppointment, appointment);
						confirmationNumber = "" + existingAppointment.getId();
					} else {
						errors.put("Existing property does not exist for propertyId submitted", 
								new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
					}
				} else {
					// Geocoding runs only for new records, before the save.
					appointment.updateGeoCoding();
					confirmationNumber = saveNewProperty(pi, appointment, integrationAccount, errors);
					log.info("Property " + confirmationNumber + " saved through API");
				}
			}
			
		} catch (Exception e) {
			log.error(e, e);
			// Any exception, including a failed get(0) above, is reported only as the generic code
			// 499.
			errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// The error list is null when there are no errors, so a successful response carries only
		// the confirmation number.
		IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
		String xmlResponse = integrationReponse.getResponse(jsonResponse);
		out.print(xmlResponse);
		out.flush();
		out.close();
	}
	
	/**
	 * Saves a new property
	 * @param pi The persistence interface
	 * @param appointment The appointment to save
	 * @param integrationAccount The integration account that is being used to save the property
	 * @param errors Errors are put in this map
	 * @return The confirmation number for the created appointment, or null on failure
	 */
	protected String saveNewProperty(PersistenceInterface pi, Appointment appointment, IntegrationAccount integrationAccount, Map<String, IntegrationError> errors) {
		String confirmationNumber = null;
		// The integration account id is stamped on the appointment before saving.
		appointment.setIntegratorId(integrationAccount.getId());
    	// Both save and close must return true; because && short-circuits, close is skipped when
    	// save fails. The id read afterwards is the one assigned during the save.
    	if (pi.save(appointment) && pi.close()) {
			confirmationNumber = Long.toString(appointment.getId());
		} else {
			IntegrationError error = new IntegrationError("An error occurred while trying to save the property.  Property not submitted", "432");
			// Errors are keyed by their message text, so an identical message only appears once in
			// the map.
			errors.put("An error occurred while trying to save the property.  Property not submitted", error);
		}
    	return confirmationNumber;
	}
	
	/**
	 * Fills the passed appointment in place and returns that same instance; every value read here
	 * is cast to String.
	 */
	protected Appointment getAppointmentFromForm(Map<String, Object> values, Appointment appointment, long integrationId, Map<String, String> preferences) throws IOException {
		appointment.setInspectorName((String) values.get("inspectorName"));
		appointment.setFirstName((String) values.get("firstName"));
		appointment.setLastName((String) values.get("lastName"));
		String phoneNumber = (String) values.get("phoneNumber");
		String cellPhoneNumber = (String) values.get("cellPhoneNumber");
		String workPhoneNumber = (String) values.get("workPhoneNumber");
		// Primary phone precedence is phoneNumber, then cell, then work. The alternate takes the
		// first of cell or work not used as primary. Example: phone, cell and work all sent gives
		// phone as primary, cell as alternate, and work dropped.
		if (phoneNumber != null && phoneNumber.trim().length() > 0) {
			appointment.setPhoneNumber(phoneNumber);
		} 
		// if there is a cell phone number and...
		if (cellPhoneNumber != null && cellPhoneNumber.length() > 0) {
			// if there was a client specified phone number
			if (appointment.getPhoneNumber() == null || appointment.getPhoneNumber().trim().length() == 0) {
				appointment.setPhoneNumber(cellPhoneNumber);
			} else {
				appointment.setAlternatePhoneNumber(cellPhoneNumber);
			}
		}
		// if there is a work phone number and...
		if (workPhoneNumber != null && workPhoneNumber.length() > 0) {
			// if there was a client specified phone number
			if (appointment.getPhoneNumber() == null || appointment.getPhoneNumber().trim().length() == 0) {
				appointment.setPhoneNumber(workPhoneNumber);
			} else {
				if (appointment.getAlternatePhoneNumber() == null || appointment.getAlternatePhoneNumber().trim().length() == 0) {
					appointment.setAlternatePhoneNumber(workPhoneNumber);
				}
			}
		}
		
		
		// add emails to the appointments
		String numEmails = (String) values.get("numEmails");
		// A missing or non-numeric numEmails makes Integer.parseInt throw, which is logged and
		// leaves zero emails to read.
		int maxEmails = 0;
		try {
			maxEmails = Integer.parseInt(numEmails);
		} catch (NumberFormatException e) {
			log.warn("Invalid value for numEmails: " + numEmails);
		}
		// Emails arrive as indexed pairs emailType0/email0 up to numEmails-1; a pair with either
		// part missing or invalid is skipped.
		for (int i = 0; i < maxEmails; i++) {
			String emailType = (String) values.get("emailType" + i);
			String email = (String) values.get("email" + i);
			if (ServletUtility.isValidString(emailType) && ServletUtility.isValidString(email)) {
				ResidentialProperty.EmailType emailTypeEnum = null;
				try {
					// Type names that do not map to a known enum constant fall back to OTHER.
					emailTypeEnum = ResidentialProperty.EmailType.valueOf(ResidentialProperty.EmailType.webStringToEnumString(emailType));
				} catch (IllegalArgumentException e) {
					log.warn(e, e);
					log.info("Setting Email Type to Other.  Got " + emailType);
					emailTypeEnum = ResidentialProperty.EmailType.OTHER;
				}
				String fieldValue = email;
				if (appointment.getEmails().containsKey(emailTypeEnum)) {
					fieldValue = appointment.getEmails().get(emailTypeEnum) + ";" + email;
				}
				if (ResidentialProperty.EmailType.CLIENT.equals(emailTypeEnum)) {
					appointment.setClientEmails(fieldValue);
				} else if (ResidentialProperty.EmailType.BUYERS_AGENT.equals(emailTypeEnum)) {
					appointment.setBuyersAgentEmails(fieldValue);
				} else if (ResidentialProperty.EmailType.SELLERS_AGENT.equals(emailTypeEnum) || ResidentialProperty.EmailType.LISTING_AGENT.equals(emailTypeEnum)) {
					appointment.setSellersAgentEmails(fieldValue);
				} else if (ResidentialProperty.EmailType.OTHER.equals(emailTypeEnum)) { 
					appointment.setOtherEmails(fieldValue);
				} else {
					// append to any existing other emails
					if (appointment.getEmails().containsKey(ResidentialProperty.EmailType.OTHER)) {
						fieldValue = appointment.getEmails().get(ResidentialProperty.EmailType.OTHER) + ";" + email;
					}
					appointment.setOtherEmails(fieldValue);
				}
			}
		}
		
		// Only the exact string "true" sets new construction; a missing key means false.
		appointment.setNewHomeConstruction(values.containsKey("newHomeConstruction") && values.get("newHomeConstruction").equals("true") ? true : false);
		
		appointment.setStreet((String) values.get("address"));
		appointment.setCity((String) values.get("city"));
		appointment.setState((String) values.get("state"));
		
		// A state whose uppercase form is a key in the abbreviations map is replaced by the mapped
		// value; any other state is kept as sent.
		if (appointment.getState() != null && AddressUtility.getStateAbbreviations().containsKey(appointment.getState().toUpperCase())) {
			appointment.setState(AddressUtility.getStateAbbreviations().get(appointment.getState().toUpperCase()));
		}
		appointment.setZipcode((String) values.get("zipcode"));
		appointment.setCountry((String) values.get("country"));
		appointment.setInspectionDate(FormatUtility.getDateFromField((String) values.get("inspectionDate")));
		appointment.setLastEdited((String) values.get("integrationUserName"));
		// The integration user is recorded as the last editor and, with an ", integration" suffix,
		// as the submitter.
		appointment.setSubmittedBy(((String) values.get("integrationUserName")) + ", integration");
		String propertyIdString = (String)values.get("propertyId");
		if (propertyIdString != null) {
			try {
				// A non-numeric propertyId is logged and ignored, which leaves the appointment's
				// id as it was.
				long propertyId = Long.parseLong(propertyIdString);
				appointment.setId(propertyId);
			} catch (NumberFormatException e) {
				log.warn(e, e);
			}
		}
		String squareFootageString = (String)values.get("squareFootage");
		// A missing or invalid square footage is stored as 0, which getFormValues later maps back
		// to null.
		int squareFootage = ValidationUtility.isValidInteger(squareFootageString) ? Integer.parseInt(squareFootageString) : 0;
		appointment.setSquareFootage(squareFootage);
		// The appointment counts as residential unless the value is exactly "false", so a missing
		// value means residential.
		appointment.setResidential(!"false".equals((String) values.get("residentialOrCommercial")));
		
		appointment.setForBuyer(getServiceFor((String) values.get("forBuyer"), preferences));
		
		// closing date
		appointment.setClosingDate(FormatUtility.getDateFromField((String)values.get("closingDate")));
		
		// notes
		appointment.setNotes((String)values.get("notes"));
		
		// Options are built by SubmitProperty from the integration account id and the raw values.
		appointment.setOptions(SubmitProperty.getOptions(integrationId, values));
		
		addServices(getSpecifiedServices(values), appointment);
		return appointment;
	}
	
	/**
	 * An explicit request value of "true" or "false" wins. Otherwise the company's serviceFor
	 * preference applies, and the default is true when the preference is absent or unrecognised.
	 * Example: request "yes" with preference "false" yields false.
	 */
	private boolean getServiceFor(String requestValue, Map<String, String> companyPreferences) {
		boolean serviceFor = true;
		if (Boolean.TRUE.toString().equals(requestValue)) {
			serviceFor = true;
		} else if (Boolean.FALSE.toString().equals(requestValue)) {
			serviceFor = false;
		} else if (!companyPreferences.containsKey("serviceFor")) {
			serviceFor = true;
		} else if (Boolean.TRUE.toString().equals(companyPreferences.get("serviceFor"))) {
			serviceFor = true;
		} else if (Boolean.FALSE.toString().equals(companyPreferences.get("serviceFor"))) {
			serviceFor = false;
		}
		return serviceFor;
	}
	
	

	/**
	 * Validates form data
	 * @param appointment The appointment to validate
	 * @return Map of error strings
	 */
	private Map<String, IntegrationError> validateFormData(Appointment appointment) {
		// Errors are keyed by message, so identical problems collapse into one entry; the caller
		// merges this map into its own.
		Map<String, IntegrationError> invalidMap = new HashMap<String, IntegrationError>();
		
		// check name
		if (!ServletUtility.isValidString(appointment.getFirstName())) {
			invalidMap.put("Provide firstName", new IntegrationError("Provide firstName", "426"));
		}
		if (!ServletUtility.isValidString(appointment.getLastName())) {
			invalidMap.put("Provide lastName", new IntegrationError("Provide lastName", "427"));
		}
		
		// check emails
		if (appointment.getEmails().size() > 0) {
			for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
				// Each type's stored value, including a semicolon-joined list, is passed to
				// isValidEmail as one string.
				String emailString = appointment.getEmails().get(emailType);
				if (emailString != null && !ValidationUtility.isValidEmail(emailString)) {
					// The message uses the type name with underscores turned into spaces and
					// lowercased, for example "sellers agent".
					String invalidString = emailString + " is invalid, " + emailType.toString().replace("_", " ").toLowerCase() + " email must be in xxx@xxx.xxx format";
					invalidMap.put(invalidString, new IntegrationError(invalidString, "428"));
				}
			}
		}

		// check property address
				
		if (!ServletUtility.isValidString(appointment.getStreet())) {
			invalidMap.put("Provide address", new IntegrationError("Provide address", "Provide address"));
		}
		// City and state may be omitted when the zipcode validates.
		if (!ServletUtility.isValidString(appointment.getCity()) && !ValidationUtility.isValidZipcode(appointment.getZipcode())) {
			invalidMap.put("Provide city", new IntegrationError("Provide city", "Provide city"));
		}
		if (!ServletUtility.isValidString(appointment.getState()) && !ValidationUtility.isValidZipcode(appointment.getZipcode())) {
			invalidMap.put("Provide state", new IntegrationError("Provide state", "Provide state"));
		}
		if (appointment.getInspectionDate() == null) {
			invalidMap.put("Provide inspectionDate", new IntegrationError("Provide inspectionDate", "Provide inspectionDate"));
		}
		// A non-blank zipcode that fails validation always gives 422. A zipcode that is otherwise
		// invalid only gives 422 when city or state is also missing.
		if (appointment.getZipcode() != null && appointment.getZipcode().trim().length() != 0 && !ValidationUtility.isValidZipcode(appointment.getZipcode())) {
			invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", new IntegrationError("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
		} else if (!ValidationUtility.isValidZipcode(appointment.getZipcode())) {
			if (!(ServletUtility.isValidString(appointment.getState()) && ServletUtility.isValidString(appointment.getCity()))) {
				invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", new IntegrationError("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
			}
		}
		// check services
		if (appointment.getServices().size() == 0) {
			invalidMap.put("No services were able to be associated with this property", new IntegrationError("No services were able to be associated with this property", "443"));
		}
		
		return invalidMap;
	}
	
	/**
	 * Adds a service string for each entry whose value is true; entries from getSpecifiedServices
	 * are always true.
	 */
	protected void addServices(Map<String, Boolean> specifiedServices, Appointment appointment) {
		for(Map.Entry<String, Boolean> entry : specifiedServices.entrySet()) {
			if (entry.getValue()) {
				log.info("Adding service " + entry.getKey() + " to appointment");
				appointment.getServices().add(new HibernateString(entry.getKey()));
			}
		}
	}
	/**
	 * Merges values in "formAppointment" into "mainAppointment"
	 * @param mainAppointment
	 * @param formAppointment
	 */
	public static void mergeAppointments(Appointment mainAppointment, Appointment formAppointment) {
		mainAppointment.setCity(formAppointment.getCity());
		mainAppointment.setClientEmails(formAppointment.getClientEmails());
		mainAppointment.setFirstName(formAppointment.getFirstName());
		mainAppointment.setInspectionDate(formAppointment.getInspectionDate());
		mainAppointment.setInspectorName(formAppointment.getInspectorName());
		mainAppointment.setLastName(formAppointment.getLastName());
		mainAppointment.setPhoneNumber(formAppointment.getPhoneNumber());
		mainAppointment.setAlternatePhoneNumber(formAppointment.getAlternatePhoneNumber());
		mainAppointment.setResidential(formAppointment.isResidential());
		mainAppointment.setState(formAppointment.getState());
		mainAppointment.setStreet(formAppointment.getStreet());
		mainAppointment.setZipcode(formAppointment.getZipcode());
		mainAppointment.setCountry(formAppointment.getCountry());

		mainAppointment.setNewHomeConstruction(formAppointment.isNewHomeConstruction());
		mainAppointment.setResidential(formAppointment.isResidential());
		mainAppointment.setSquareFootage(formAppointment.getSquareFootage());

		mainAppointment.setClosingDate(formAppointment.getClosingDate());
		mainAppointment.setForBuyer(formAppointment.isForBuyer());
		mainAppointment.setNotes(formAppointment.getNotes());
		
		// add new services
		for (HibernateString formService: formAppointment.getServices()) {
			boolean hasService = false;
			for (HibernateString mainService : mainAppointment.getServices()) {
				if (formService.getValue().equals(mainService.getValue())) {
					hasService = true;
					break;
				}
			}
			if (!hasService) {
				log.info("Adding " + formService.getValue() + " service to appointment " + mainAppointment.getId());
				mainAppointment.getServices().add(new HibernateString(formService.getValue()));
			}
		}
		
		mainAppointment.setBuyersAgentEmails(formAppointment.getBuyersAgentEmails());
		mainAppointment.setOtherEmails(formAppointment.getOtherEmails());
		mainAppointment.setSellersAgentEmails(formAppointment.getSellersAgentEmails());
		mainAppointment.getOptions().putAll(formAppointment.getOptions());
	}
	
	/**
	 * Turns an appointment back into a form-style map: dates are formatted as strings, a square
	 * footage of 0 becomes null, and each service id maps to true.
	 */
	public static Map<String, Object> getFormValues(Object object) {
		Appointment appointment = (Appointment) object;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("propertyId", appointment.getId());
		values.put("city", appointment.getCity());
		values.put("clientEmail", appointment.getClientEmails());
		values.put("closingDate", FormatUtility.getDateString(appointment.getClosingDate()));
		values.put("clientFirstName", appointment.getFirstName());
		values.put("inspectionDate", FormatUtility.getDateTimeString(appointment.getInspectionDate()));
		values.put("inspectorName", appointment.getInspectorName());
		values.put("clientLastName", appointment.getLastName());
		values.put("clientPhoneNumber", appointment.getPhoneNumber());
		values.put("state", appointment.getState());
		values.put("address", appointment.getStreet());
		values.put("zipcode", appointment.getZipcode());
		values.put("country", appointment.getCountry());
		values.put("squareFootage",  appointment.getSquareFootage() == 0 ? null : appointment.getSquareFootage());
		values.put("residentialOrCommercial", appointment.isResidential());
		values.put("newHomeConstruction", appointment.isNewHomeConstruction());
		values.put("forBuyer", appointment.isForBuyer());
		
		//services
		for (HibernateString serviceString : appointment.getServices()) {
			values.put(serviceString.getValue(), true);
		}
		
		return values;
	}
	
	/**
	 * Tries to find an existing appointment.
	 * @param formAppointment The appointment object (usually constructed from the form)
	 * @param pi The persistence interface
	 * @return The existing appointment or null if it couldn't be found or multiple appointments could potentially be found
	 */
	public static Appointment getExistingAppointmentByInfo(Appointment formAppointment, PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("street", formAppointment.getStreet(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("city", formAppointment.getCity(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("state", formAppointment.getState(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("firstName", formAppointment.getFirstName(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("lastName", formAppointment.getLastName(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("company", formAppointment.getCompany(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("inspectionDate", formAppointment.getInspectionDate(), SearchCriteria.searchTypes.EQUALITY));
		
		List<Appointment> appointments = (List<Appointment>) pi.searchClassByCriteria(Appointment.class, constraints, 25, 0);
		if (appointments.size() == 1) {
			return appointments.get(0);
		}
		return null;
		
	}
	
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
	/**
	 * Checks every product's service id; only the exact string "true" counts, so the map only ever
	 * holds true values.
	 */
	protected Map<String, Boolean> getSpecifiedServices(Map<String, Object> values) {
		Map<String, Boolean> specifiedServices = new HashMap<String, Boolean>();
		for(Product product : AvailableFields.products) {
			String serviceValue = (String) values.get(product.getServiceId());
			if ("true".equals(serviceValue)) {
				specifiedServices.put(product.getServiceId(), true);
			}
		}
		return specifiedServices;
	}
	
	/**
	 * Example: {"moldTest":"true"} returns true, while "TRUE" does not match because the
	 * comparison is case-sensitive.
	 */
	private boolean hasPriorityLabServices(Map<String, Object> values) {
		boolean hasServices = false;
		for (String priorityLabService : PRIORITYLAB_SERVICES) {
			if (values.containsKey(priorityLabService) && Boolean.TRUE.toString().equals(values.get(priorityLabService))) {
				hasServices = true;
				break;
			}
		}
		return hasServices;
	}
	
	
	@SuppressWarnings("unused")
	private String getWebPage(String url) {
		String content = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		DefaultHttpClient httpclient=new DefaultHttpClient(httpParams);
		HttpPost get = new HttpPost(url);
		try {
			HttpResponse response=httpclient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity=response.getEntity();
				content = "";
				BufferedReader reader=new BufferedReader(new InputStreamReader(entity.getContent()));
				String line;
				while ((line=reader.readLine())!=null) {
					// Each line is joined with "\n", so the content always ends with a newline.
					content = content + line + "\n";
				}
				reader.close();
			} else {
				log.warn("Received status code " + response.getStatusLine().getStatusCode() + " for request " + url);
			}
		} catch (IOException e) {
			log.error(e, e);
		}
		return content;
	}
	
	/**
	 * Form-encodes the parameters as UTF-8 and reads the reply body whatever the status code. It
	 * returns null on IOException, and the client's connection manager is shut down in finally, so
	 * each call uses its own client.
	 */
	private String postWebPage(String url, Map<String, String> parameters) {
		String content = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpClient httpclient=new DefaultHttpClient(httpParams);
		HttpPost post = new HttpPost(url);
		List<NameValuePair> nvps = HttpUtil.getNameValuePairs(parameters);
		BufferedReader reader = null;
		String line = null;
		try {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			// No charset is given, so the reply is decoded with the platform default.
			reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			content = "";
			while ((line=reader.readLine())!=null) {
				content = content + line + "\n";
			}
			reader.close();
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return content;
	}
	
	/**
	 * Keys are trimmed and later values overwrite earlier ones. For example, a=[1,2] becomes a=2,
	 * and " a" and "a" collide under the same key.
	 */
	private Map<String, String> getParameterMap(Map<String, String[]> arrayParameters) {
		Map<String, String> parameterMap = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : arrayParameters.entrySet()) {
			// Parameters with a null value array are skipped.
			if (entry.getValue() == null) {
				continue;
			}
			for (String string : entry.getValue()) {
				parameterMap.put(entry.getKey().trim(), string);
			}
		}
		return parameterMap;
	}
}
