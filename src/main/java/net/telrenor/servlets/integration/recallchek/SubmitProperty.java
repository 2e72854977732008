/*
 * Handles a property submission from an integration account and answers with a confirmation number
 * or a list of coded errors, in XML or, when a json key is sent, in JSON. doGet reads and filters
 * the request values, checks that credentials are present and valid, and builds a
 * ResidentialProperty with its phones, emails, appliances, products, photo and options. It then
 * validates that property and looks for a matching property of the same inspector company. With no
 * match it saves a new property; with a match it merges the submission into the stored one. A
 * single PersistenceInterface, opened in doGet after the credential check, is passed to every
 * database helper and closed in the finally block. Order matters: getPropertyFromForm puts
 * RecallChek first in the product list, which addDefaultProducts relies on, and product validity
 * is adjusted only after the products are added.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.BuyBackGuarantee;
import net.telrenor.data.products.HomeOwnersResource;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.users.User;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.AddressUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.LOBWrapper;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ImageUtility;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.joda.time.DateTime;

/**
 * Servlet built on GenericForm; doPost delegates to doGet, and all request data travels in local
 * maps, so instances keep no per-request state in fields.
 */
public class SubmitProperty extends GenericForm {
	private static Logger log = Logger.getLogger(SubmitProperty.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Upload limit in bytes (20,000,000), handed to the superclass through getMaxFileSize.
	 */
	protected static final int MAX_FILE_SIZE = 20000000; //20 MB
	/**
	 * Option key whose presence in the submitted options is compared by
	 * verifyISNPorchConfiguration with the company's leadType preference.
	 */
	private static final String PORCH_ISN_FLAG = "porch_isg_package";
	/**
	 * Integrator account id for which checkLeadOptOut and verifyISNPorchConfiguration act;
	 * submissions from any other integrator skip both checks.
	 */
	private static final long ISN_INTEGRATOR_ID = 710549L;
	/**
	 * Option key that, when present on a submission from ISN_INTEGRATOR_ID, switches the lead
	 * disposition to Agent_Opt_Out.
	 */
	private static final String LEAD_OPT_OUT_FLAG = "leadOptOut";
	
	/**
	 * Ids compared with company.getId() in verifyISNPorchConfiguration; a listed company gets no
	 * alert email even on a mismatch.
	 */
	private static final Long[] ISN_CONFIG_DISCREPANCY_IGNORE_COMPANIES = { 48010205L }; //companies excluded from the porch configuration check
	
	/**
	 * Runs the full request: read values, check credentials, build and validate the property, then
	 * save it as new or merge it into an existing one. Each early return sends the collected
	 * errors with a null confirmation number. Any exception adds code 499 to the errors gathered
	 * so far.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		// Errors are keyed by message (or code), so each distinct problem appears once in the
		// final response.
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		// Filled by getValuesMap when the request body could not be read in full.
		Map<String, String> errorsMap = new HashMap<String, String>();
		String confirmationNumber = null;
		Object[] accounts = null;
		IntegrationAccount integrationAccount = null;
		User inspectorAccount = null;
		boolean jsonResponse = false;
		
		try {
			// Values come from the superclass request reader, then
			// IntegrationServletUtility.filterValues (see getValuesMap below).
			Map<String, Object> values = getValuesMap(request, errorsMap);
			String integrationUserName = (String)values.get("integrationUserName");
			String integrationPassword = (String)values.get("integrationPassword");
			String inspectorUserName = (String)values.get("inspectorUserName");
			String inspectorPassword = (String)values.get("inspectorPassword");
			// Only the exact string "true" enables multi-inspector mode; any other value,
			// including "TRUE", leaves it off.
			boolean multiInspectorSubmit = "true".equals((String)values.get("multiInspectorSubmit"));
			//a multi inspector submit is final once it is no longer pending
			boolean multiInspectorSubmitFinalize = multiInspectorSubmit && "false".equals((String)values.get("pending"));
			
			// The key's presence alone selects JSON output; its value is never read.
			jsonResponse = values.containsKey("json");
			
			//set before any error response is sent
			response.setContentType(IntegrationServletUtility.getContentType(jsonResponse));
			
			if(errorsMap.size() > 0) { //the request could not be read completely
				errors.put("451", new IntegrationError("*A network error occurred during transmission.  Please try submitting again", "451"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			// Adds an entry to errors for each missing credential; nothing touches the database
			// before this check passes.
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			
			if(errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			pi = new PersistenceInterface();
			
			// On success, returns the IntegrationAccount at index 0 and the inspector User at
			// index 1, which are read below.
			accounts = IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			
			if(errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			log.info("Got valid login information for integration/SubmitProperty Request - " + inspectorUserName);
			
			BillableGroup inspector = null;
			
			// Turns %23 and %26 back into # and & in every string value before the property is
			// built, so "Apt %231" is stored as "Apt #1".
			fixAdamsEncodingIssue(values);
			
			integrationAccount = (IntegrationAccount)accounts[0];
			inspectorAccount = (User)accounts[1];
			
			// Built on a fresh object, so the product list starts with only the RecallChek added
			// inside getPropertyFromForm.
			ResidentialProperty property = getPropertyFromForm(values, new ResidentialProperty(), integrationAccount, inspectorAccount, multiInspectorSubmit, multiInspectorSubmitFinalize);
			// Each key is a human-readable message that setErrors later turns into the error text
			// and looks up as an error code.
			Map<String, Boolean> invalidFieldMap = validateFormDataLocal(property);
			
			ResidentialProperty existingProperty = null;
			// Holds only the services the request sent as "false"; see getSpecifiedServices.
			Map<String, Boolean> specifiedServices = getSpecifiedServices(values);
			
			// Takes the first billable group found for the inspector user name; an empty result
			// throws, which the catch block reports as 499. The company must be set before
			// getExistingPropertyByInfo, which reads its id.
			inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			property.setCompany(inspector);
			
			// For the integration user "inspectorrecall", a request with no inspectionDate value
			// has its missing-date error dropped, so the property can still be saved or matched
			// without a date.
			if("inspectorrecall".equals(integrationUserName) && (String)values.get("inspectionDate") == null && invalidFieldMap.containsKey("Provide inspectionDate")) {
				invalidFieldMap.remove("Provide inspectionDate"); //this integrator may omit the inspection date
			}
			
			// Products are attached before the duplicate lookup and before saving, because both
			// the save path and the merge path work from property.getProducts().
			addDefaultProductsLocal(specifiedServices, inspector, property);
			
			//only look for an existing property when the submitted data is valid
			if(invalidFieldMap.size() == 0) {
				// Needs the company id set above and validated names, street and date, since all
				// of them go into the lookup query.
				existingProperty = getExistingPropertyByInfo(property, pi);
			}
			
			// Three outcomes: invalid data becomes errors; no propertyId and no match means a new
			// property; otherwise the stored property (by id or by match) is updated.
			if(invalidFieldMap.size() > 0) {
				setErrors(errors, invalidFieldMap, integrationUserName, inspectorUserName, property);
			} else if(property.getId() == 0 && existingProperty == null) {
				//this is a new property
				
				if(property.getId() == 0) {
					// The company's default serviceFor is filled in only for new properties, and
					// it must run before handleSellersInspection, which reads the value it may
					// set.
					injectServiceForValue(values, inspector.getCompanyPreferences().getPreferences());
					handleSellersInspection(property, values);
					handlePropertyType(property, values); //product validity must be set before the property is saved
					// Returns null and adds error 443 or 432 when nothing could be saved; the
					// response then carries those errors.
					confirmationNumber = saveNewProperty(pi, request.getRemoteAddr(),  property, inspector, integrationAccount, errors);
					TriggerEventUtility.addPropertyTriggerEvent(pi, property);
					log.info("Property " + confirmationNumber + " saved through API");
				}
			} else {
				// An explicit propertyId wins over any match found by address, name and date.
				existingProperty = (property.getId() != 0) ? 
									DatabaseRoutines.getObjectById(pi, property.getId(), ResidentialProperty.class)
									: existingProperty;
				
				// Updates are allowed only when the stored property belongs to the same company as
				// the inspector; a missing or foreign property falls through to the "does not
				// exist" error.
				if(existingProperty != null && existingProperty.getCompany().getId() == inspector.getId()) {
					log.info("Updating property " + existingProperty.getId() + (property.getId() == 0 ? " from address lookup." : " from passed property id"));
					// Built from the submitted property, not the stored one, so the appliance
					// count reflects what this request carried; mergeProperties merges appliances
					// only when that count is above zero.
					PropertyInputConditions inputConditions = getPropertyInputConditions(property, pi);
					// Rebuilds a value map from the parsed property under the key names
					// (clientFirstName, address and so on) that setDefaultPropertyFields reads
					// during the merge.
					Map<String, Object> propertyValues = getFormValues(property);

					// Read before the merge so the release decision below uses the status the
					// property had before this request.
					RecallChek.ReleaseStatus existingReleaseStatus = existingProperty.getRecallChek() != null ? 
										existingProperty.getRecallChek().getReleaseStatus() : null;
					
				    // specifiedServices.size() > 0 is true whenever any service was sent as
				    // "false", which changes how mergeProperties adds and invalidates products.
				    mergeProperties(propertyValues, inputConditions, existingProperty, property, (specifiedServices.size() > 0),  multiInspectorSubmit, integrationAccount, inspectorAccount);
					handleSellersInspection(existingProperty, values);
					handlePropertyType(existingProperty, values);
					
					confirmationNumber = "" + existingProperty.getId();
					
					// Release status changes only for a property that was waiting on more data: it
					// stays PENDING_DATA while more appliances are expected, and otherwise becomes
					// PENDING_IMAGE_ENTRY when hasImages reports images on the stored appliances,
					// or UNRELEASED when it does not.
					if(RecallChek.ReleaseStatus.PENDING_DATA.equals(existingReleaseStatus)) {
						String pending = (String)values.get("pending");
						boolean pendingNotSet = (pending == null || "false".equalsIgnoreCase(pending));
						// Finalizes on a multi-inspector final submit, or when pending is absent
						// or "false" and the stored RecallChek already has at least one appliance.
						// For example, pending="true" on a single-inspector submit keeps the
						// property in PENDING_DATA.
						boolean finalize = multiInspectorSubmitFinalize || 
								(pendingNotSet && existingProperty.getRecallChek() != null
								&& existingProperty.getRecallChek().getAppliances1().size() > 0);
					
						//add more appliances operation
						if(!finalize) {
							existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA, inspectorAccount);
						} else {
							if(SubmitAppliance.hasImages(existingProperty.getRecallChek().getAppliances1())) {
								existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY, inspectorAccount);
							} else {
								existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED, inspectorAccount);
							}
						}
					}
				} else {
					invalidFieldMap.put("Existing property does not exist for propertyId submitted", true);
					// The property passed may be null here; setErrors then logs without client
					// details.
					setErrors(errors, invalidFieldMap, integrationUserName, inspectorUserName, existingProperty);
				}
			}
			// The error list is null when there were no errors, so a successful response carries
			// only the confirmation number.
			IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, (errors.size() == 0) ? null : IntegrationServletUtility.getErrorListFromMap(errors));
			String xmlResponse = integrationReponse.getResponse(jsonResponse);
			out.print(xmlResponse);
			out.flush();
			out.close();
		} catch(Exception e) {
			log.error(e, e);

			// Added to whatever errors were already collected, so an exception after validation
			// still reports the earlier problems.
			errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
			IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
			return;
		} finally {
			// Closes the session on every path once it exists, including the early returns after
			// login validation.
			if(pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Fills serviceFor only when the request value is not one of "true", "Buyer", "false" or
	 * "Seller". With no company preference it becomes "Buyer"; a preference of "true" gives
	 * "Buyer" and "false" gives "Seller". Any other preference value leaves it unset, so
	 * handleSellersInspection then changes nothing.
	 */
	private void injectServiceForValue(Map<String, Object> values, Map<String, String> companyPreferences) {
		String requestValue = (String)values.get("serviceFor");
		
		if(!Boolean.TRUE.toString().equals(requestValue) && !"Buyer".equals(requestValue)
				&& !Boolean.FALSE.toString().equals(requestValue) && !"Seller".equals(requestValue)) {
			if(!companyPreferences.containsKey("serviceFor")){
				values.put("serviceFor", "Buyer");
			} else if(Boolean.TRUE.toString().equals(companyPreferences.get("serviceFor"))) {
				values.put("serviceFor", "Buyer");
			} else if(Boolean.FALSE.toString().equals(companyPreferences.get("serviceFor"))) {
				values.put("serviceFor", "Seller");
			}
		}
	}
	
	/**
	 * POST requests take exactly the same path as GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * A submitted propertyType replaces the stored type before validity is recomputed. Without
	 * one, a type already on the property is still applied, because the products may have been
	 * added or merged since it was set. With neither, product validity is left alone.
	 */
	protected void handlePropertyType(ResidentialProperty property, Map<String, Object> values) {
		String propertyType = (String)values.get("propertyType");
		
		if(propertyType != null) {
			property.setTypeOfProperty(propertyType);
			handlePropertyType(property);
		} else if(property.getTypeOfProperty() != null) {
			handlePropertyType(property);
		}
	}
	
	/**
	 * "Condominium" makes SewerGuard, RoofProtectionPlan and NXTStructuralWarranty invalid. Any
	 * other type, or null, sets each present one to valid, replacing whatever validity it had
	 * before this call.
	 */
	protected void handlePropertyType(ResidentialProperty property) {
		if(property.getSewerGard() != null) {
			property.getSewerGard().setValid(!"Condominium".equals(property.getTypeOfProperty()));
		}
		
		if(property.getRoofProtectionPlan() != null) {
			property.getRoofProtectionPlan().setValid(!"Condominium".equals(property.getTypeOfProperty()));
		}
		
		if(property.getNXTStructualWarranty() != null) {
			property.getNXTStructualWarranty().setValid(!"Condominium".equals(property.getTypeOfProperty()));
		}
	}
	
	protected void handleSellersInspection(ResidentialProperty property, Map<String, Object> values) {
		// "Buyer" or "true" and "Seller" or "false" act here. Any other value leaves forBuyer and
		// the lead as they were.
		boolean serviceForBuyer = "Buyer".equals(values.get("serviceFor")) || Boolean.TRUE.toString().equals(values.get("serviceFor"));
		boolean serviceForSeller = "Seller".equals(values.get("serviceFor")) || Boolean.FALSE.toString().equals(values.get("serviceFor"));
		
		log.info("Service For: " + values.get("serviceFor"));
		
		if(serviceForBuyer) {
			property.setForBuyer(true);
		} else if(serviceForSeller) {
			property.setForBuyer(false);
		}
		
		// The lead stays valid only for buyer-side work; a seller submission invalidates an
		// existing lead. Unrecognized serviceFor values leave the lead untouched.
		if((serviceForBuyer || serviceForSeller) && property.getLead() != null) {
			property.getLead().setValid(property.isForBuyer());
		}
		
		log.info("For Buyer: " + property.isForBuyer());
	}
	
	/**
	 * Replaces the values of keys that are already in the map; this does not change the HashMap's
	 * structure, so it may happen while the map is being iterated.
	 */
	protected void fixAdamsEncodingIssue(Map<String, Object> values) {
		for(Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			
			if(value != null && value instanceof String) {
				String stringValue = (String)value;
				
				stringValue = stringValue.replace("%23", "#").replace("%26", "&");
				values.put(entry.getKey(), stringValue);
			}
		}
	}
	
	/**
	 * Sets the company, leads program and integrator id first, because the ISN checks below read
	 * the integrator id and the company. The zipcode update and geocoding run before the save so
	 * the stored row includes them. Returns the new id as text, or null after adding error 443 (no
	 * products) or 432 (save or flush failed).
	 */
	protected String saveNewProperty(PersistenceInterface pi, String originatingIp,  ResidentialProperty property, BillableGroup inspector, IntegrationAccount integrationAccount, Map<String, IntegrationError> errors) {
		log.info("Saving a property through integration/SubmitProperty Request");
		
		String confirmationNumber = null;
		
		property.setCompany(inspector);
		property.setNewLeadsProgram(inspector.getNewLeadsProgram());
		property.setIntegratorId(integrationAccount.getId());
		
		if(property.getLead() != null) {
			property.getLead().setOriginatingIP(originatingIp);
		}
		
		RecallUtility.updatePropertyZipcode(pi, property);
		property.updateGeoCoding();
		verifyISNPorchConfiguration(property);
		
		checkLeadOptOut(property);
		
		// The list can be empty when addDefaultProducts dropped RecallChek and the company
		// defaults add nothing else.
		if(property.getProducts().size() == 0) {
			IntegrationError error = new IntegrationError("No services were able to be associated with this property", "443");
			
			errors.put("No services were able to be associated with this property", error);
		} else if(pi.save(property) && pi.flush()) {
			confirmationNumber = Long.toString(property.getId());
		} else {
			IntegrationError error = new IntegrationError("An error occurred while trying to save the property.  Property not submitted", "432");
			
			errors.put("An error occurred while trying to save the property.  Property not submitted", error);
		}
		
		return confirmationNumber;
	}
	
	/**
	 * For ISN submissions carrying LEAD_OPT_OUT_FLAG in their options, the lead, if any, is marked
	 * Agent_Opt_Out before it is saved.
	 */
	private void checkLeadOptOut(ResidentialProperty property) {
		if(ISN_INTEGRATOR_ID != property.getIntegratorId()) {
			return;
		}
		
		boolean leadOptOut = property.getOptions().containsKey(LEAD_OPT_OUT_FLAG);
		
		if(leadOptOut && property.getLead() != null) {
			log.info("Property " + property.getStreet() + " opted out of lead call from ISN.  Changing to agent opt out.");
			property.getLead().setDisposition(LeadCallEvent.Disposition.Agent_Opt_Out);
		}
	}
	
	/**
	 * For ISN submissions only, compares whether the company's leadType preference equals the
	 * value checked here (porchEnabled) with whether the options carry PORCH_ISN_FLAG. When they
	 * disagree and the company is not excluded, support is emailed with the direction of the
	 * mismatch, the inspector contact and the client address.
	 */
	private void verifyISNPorchConfiguration(ResidentialProperty property) {
		if(ISN_INTEGRATOR_ID != property.getIntegratorId()) {
			return;
		}
		
		BillableGroup company = property.getCompany();
		// A missing leadType preference gives null, which counts as not enabled.
		boolean porchEnabled = "Porch".equals(property.getCompany().getCompanyPreferences().getPreferences().get("leadType"));
		boolean porchSubmitted = property.getOptions().containsKey(PORCH_ISN_FLAG);
		
		// Example: preference set but flag absent gives true != false, so an alert is sent unless
		// the company id is in the ignore list.
		if(porchEnabled != porchSubmitted && !Arrays.asList(ISN_CONFIG_DISCREPANCY_IGNORE_COMPANIES).contains(company.getId())) {
			String subject = "ISN Porch Configuration Discrepancy for " + company.getCompanyName() + " - " + company.getId();
			String body = porchEnabled ? ("Porch is Enabled in RC.com but is not enabled in ISN for company " + company.getCompanyName() + " - " + company.getId()) :
										("Porch is Not Enabled in RC.com but is enabled in ISN for company " + company.getCompanyName() + " - " + company.getId());
			
			body += "<br/><br/>Contact Inspector for Verification. " + company.getContactName() + " - " + FormatUtility.formatPhoneNumber(company.getPhoneNumber());
			body += "<br/><br/>Event triggered by submission for " + property.getFirstName() + " " + property.getLastName() + " " +
					property.getStreet() + " " + property.getCity() + ", " + property.getState();
			
			SendEmail.sendMandrillHtmlEmail("alerts@company.example", "alerts@company.example", SendEmail.getEmailList("support@company.example; partner@vendor.example"),
								new ArrayList<String>(), subject, body);
		}
	}
	
	/**
	 * Turns each invalid-field message into an IntegrationError keyed by that same message. The
	 * code comes from IntegrationConstants and is null for a message that has no entry.
	 */
	private void setErrors(Map<String, IntegrationError> errors, 
							Map<String, Boolean> invalidFieldMap, 
							String integrationUserName,
							String inspectorUserName,
							ResidentialProperty property) {
		String propertyInfoString = (property != null) ? (" ClientName: " + property.getFirstName() + " " + property.getLastName() + " Address: " + property.getStreet()) : "";
		log.warn("Invalid data submitted to integration/SubmitProperty " + integrationUserName + ", " + inspectorUserName + propertyInfoString);
		
		Set<String> keys = invalidFieldMap.keySet();
		
		for(String key : keys) {
			String errorCode = IntegrationConstants.getErrorCodeMap().get(key);
			
			//special case for emails
			if(key.contains("email must be in xxx@xxx.xxx format")) {
				errorCode = IntegrationConstants.getErrorCodeMap().get("email must be in xxx@xxx.xxx format");
			}
			
			IntegrationError error = new IntegrationError(key, errorCode);
			
			errors.put(key, error);
			
			log.warn("Error: " + error.getError());
		}
	}
	
	/**
	 * Pairs each key containing "optionName" with the key formed by replacing that text with
	 * "optionValue", so "optionName3" pairs with "optionValue3". The names appointment_key and
	 * company_key get the integrator id appended, so with id 7 "company_key" becomes
	 * "company_key_7". Names without a value are dropped, and when two entries share a name, the
	 * one iterated last (in HashMap order) wins.
	 */
	public static Map<String, String> getOptions(long integrationId, Map<String, Object> values) {
		Map<String, String> options = new HashMap<String, String>();
		
		for(Map.Entry<String, Object> entry : values.entrySet()) {
		    if(entry.getKey().contains("optionName")) {
		    	String valueKey = "optionValue" + entry.getKey().replace("optionName", "");
		    	String optionName = (String)entry.getValue();
		    	String optionValue = (String)values.get(valueKey);
		    	optionName = (!"appointment_key".equals(optionName) && !"company_key".equals(optionName)) ? optionName : optionName + "_" + integrationId;
		    	
		    	if(optionValue != null) {
		    		options.put(optionName, optionValue);
		    	}
		    }
		}
		
		return options;
	}
	
	//multiInspectorFinalize - final submit from multi inspector appliance addition
	//multiInspectorSubmit - submit from multi inspector appliance addition
	protected ResidentialProperty getPropertyFromForm(Map<String, Object> values, ResidentialProperty property, IntegrationAccount integrator, User inspectorAccount, boolean multiInspectorSubmit, boolean multiInspectorFinalize) throws IOException {
		property.setInspectorName((String)values.get("inspectorName")); //expected in the form First Name Last Name
		property.setFirstName((String)values.get("firstName"));
		property.setLastName((String)values.get("lastName"));
		property.setPhoneNumber((String)values.get("phoneNumber"));
		
		String phoneNumber = (String)values.get("phoneNumber");
		String cellPhoneNumber = (String)values.get("cellPhoneNumber");
		String workPhoneNumber = (String)values.get("workPhoneNumber");
		
		// Phone priority: a non-blank phoneNumber is primary. cellPhoneNumber becomes primary when
		// no primary exists, otherwise it becomes the alternate. workPhoneNumber fills whichever
		// slot is still empty. Example: blank phone, cell A, work B gives primary A and alternate
		// B.
		if(phoneNumber != null && phoneNumber.trim().length() > 0) {
			property.setPhoneNumber(phoneNumber);
		}
		
		if(cellPhoneNumber != null && cellPhoneNumber.length() > 0) {
			if(property.getPhoneNumber() != null && property.getPhoneNumber().trim().length() != 0) {
				property.setAlternatePhoneNumber(cellPhoneNumber);
			} else {
				property.setPhoneNumber(cellPhoneNumber);
			}
		}
		
		if(workPhoneNumber != null && workPhoneNumber.length() > 0) {
			if(property.getPhoneNumber() != null && property.getPhoneNumber().trim().length() != 0) {
				if(property.getAlternatePhoneNumber() == null || property.getAlternatePhoneNumber().trim().length() == 0) {
					property.setAlternatePhoneNumber(workPhoneNumber);
				}
			} else {
				property.setPhoneNumber(workPhoneNumber);
			}
		}
		
		// A missing or non-numeric numEmails (Integer.parseInt(null) also throws
		// NumberFormatException) leaves the count at 0, so no emails are read.
		String numEmails = (String)values.get("numEmails");
		int maxEmails = 0;
		
		try {
			maxEmails = Integer.parseInt(numEmails);
		} catch(NumberFormatException e) {
			log.warn("Invalid value for numEmails: " + numEmails);
		}
		
		for(int i=0; i<maxEmails; i++) {
			String emailType = (String)values.get("emailType" + i);
			String email = (String)values.get("email" + i);
			
			// Entries with an invalid type or an invalid address are skipped entirely.
			if(ServletUtility.isValidString(emailType) && ServletUtility.isValidString(email)) {
				email = email.trim();
				emailType = emailType.trim();
				
				EmailType emailTypeEnum = null;
				try {
					// Unrecognized type strings are stored as OTHER instead of failing the
					// request.
					emailTypeEnum = EmailType.valueOf(EmailType.webStringToEnumString(emailType));
				} catch(IllegalArgumentException e) {
					log.warn(e);
					
					log.info("Setting Email Type to Other.  Got " + emailType);
					
					emailTypeEnum = EmailType.OTHER;
				}
				String fieldValue = email;
				
				// A repeated type appends the new address after ";", so two CLIENT entries end up
				// in one field as "x;y".
				if(property.getEmails().containsKey(emailTypeEnum)) {
					fieldValue = property.getEmails().get(emailTypeEnum) + ";" + email;
				}
				
				if(EmailType.CLIENT.equals(emailTypeEnum)) {
					property.setClientEmails(fieldValue);
				} else if(EmailType.BUYERS_AGENT.equals(emailTypeEnum)) {
					property.setBuyersAgentEmails(fieldValue);
				} else if(EmailType.BUYERS_ATTORNEY.equals(emailTypeEnum)) {
					property.setBuyersAttorneyEmails(fieldValue);
				} else if(EmailType.SELLERS_AGENT.equals(emailTypeEnum) || EmailType.LISTING_AGENT.equals(emailTypeEnum)) {
					property.setSellersAgentEmails(fieldValue);
				} else if(EmailType.SELLERS_ATTORNEY.equals(emailTypeEnum)) {
					property.setSellersAttorneyEmails(fieldValue);
				} else if(EmailType.OTHER.equals(emailTypeEnum)) {
					property.setOtherEmails(fieldValue);
				} else {
					//anything that doesn't match a category falls under other.
					if(property.getEmails().containsKey(EmailType.OTHER)) {
						fieldValue = property.getEmails().get(EmailType.OTHER) + ";" + email;
					}
					
					property.setOtherEmails(fieldValue);
				}
			}
		}
		
		// newHomeConstruction must be exactly "true"; sewerScope accepts "true" in any letter
		// case.
		property.setNewHomeConstruction(values.containsKey("newHomeConstruction") && values.get("newHomeConstruction").equals("true"));
		property.setSewerScope(values.containsKey("sewerScope") && Boolean.TRUE.toString().equalsIgnoreCase((String)values.get("sewerScope")));
		property.setStreet((String)values.get("address"));
		property.setCity((String)values.get("city"));
		property.setState((String)values.get("state"));
		
		// A state whose upper-cased form is a key of the abbreviations map is replaced by the
		// mapped value; other values are kept as sent.
		if(property.getState() != null && AddressUtility.getStateAbbreviations().containsKey(property.getState().toUpperCase())) {
			property.setState(AddressUtility.getStateAbbreviations().get(property.getState().toUpperCase()));
		}
		
		property.setZipcode((String)values.get("zipcode"));
		property.setCountry((String)values.get("country"));
		property.setInspectionDate(FormatUtility.getDateFromField((String)values.get("inspectionDate")));
		property.setDateSubmitted(new Date());
		
		// RecallChek is always the first product, which addDefaultProducts relies on when it
		// removes index 0.
		RecallChek recallChek = new RecallChek();
		
		recallChek.setProperty(property);
		property.getProducts().add(recallChek);
		
		// Appliances are parsed here, and a photo on any of them sets the RecallChek to
		// PENDING_IMAGE_ENTRY; the pending check below can still override that status.
		property.getRecallChek().setAppliances1(getAppliancesFromForm(values, recallChek, integrator, inspectorAccount));
		property.setLastEdited((String)values.get("integrationUserName"));
		property.setSubmittedBy((String)values.get("integrationUserName") + ", integration");
		
		// A non-numeric propertyId is logged and leaves the id unchanged, so the request is
		// handled as a new or matched property.
		String propertyIdString = (String)values.get("propertyId");
		
		if(propertyIdString != null) {
			try {
				long propertyId = Long.parseLong(propertyIdString);
				
				property.setId(propertyId);
			} catch(NumberFormatException e) {
				log.warn(e, e);
			}
		}
		
		// Pending when a multi-inspector submit is not final, or when a single submit carries any
		// pending value at all. Example: pending="false" on a single submit still sets
		// PENDING_DATA here.
		boolean pendingData = (multiInspectorSubmit && !multiInspectorFinalize) || (!multiInspectorSubmit && values.get("pending") != null);
		
		if(pendingData) {
			property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA);
		}
		
		if(values.containsKey("homePhotofileBytes")) {
			byte[] homePhoto = (byte[])values.get("homePhotofileBytes");
			String homePhotoName = (String)values.get("homePhotofileName");
			Integer[] dimensions = ImageUtility.getImageDimensions(new ByteArrayInputStream(homePhoto));
			
			// Only photos 1500 pixels or more on either side are scaled to fit 1500 by 1500; a
			// 3000 by 1000 image is resized, while 1200 by 900 is kept.
			if(dimensions[0] >= 1500 || dimensions[1] >= 1500) {
				homePhoto = ImageUtility.sizeImage(homePhoto, 1500, 1500);
			}
			
			property.setHomePhotoBytes(homePhoto);
			property.setHomePhoto(new ImageWrapper(homePhoto, homePhotoName));
		}

		// Computed last, with the integrator id used for the key suffixes in getOptions.
		property.setOptions(getOptions(integrator.getId(), values));
		
		return property;
	}
	
	/**
	 * Overridable hook; the default applies the static validateFormData rules.
	 */
	protected Map<String, Boolean> validateFormDataLocal(ResidentialProperty property) {
		return validateFormData(property);
	}

	/**
	 * Returns a map whose keys are error messages; an empty map means the property passed. City
	 * and state are required only when the zipcode is not valid. The inspection date and the first
	 * and last names are always required.
	 */
	public static Map<String, Boolean> validateFormData(ResidentialProperty property) {
		Map<String, Boolean> invalidMap = new HashMap<String, Boolean>();
		
		if(!ServletUtility.isValidString(property.getFirstName())) {
			invalidMap.put("Provide firstName", true);
		}
		
		if(!ServletUtility.isValidString(property.getLastName())) {
			invalidMap.put("Provide lastName", true);
		}
		
		if(property.getEmails().size() > 0) {
			for(EmailType emailType : EmailType.values()) {
				if(property.getEmails().containsKey(emailType)) {
					String emailString = property.getEmails().get(emailType);
					for(String email : SendEmail.getEmailList(emailString)) {
						if(!ValidationUtility.isValidEmail(email)) {
							// The message names the type in lower case with spaces, so
							// BUYERS_AGENT reads "buyers agent"; each bad address gets its own
							// key.
							invalidMap.put(email + " is invalid, " + emailType.toString().replace("_", " ").toLowerCase() + " email must be in xxx@xxx.xxx format", true);
						}
					}
				}
			}
		}
		
		if(!ServletUtility.isValidString(property.getStreet())) {
			invalidMap.put("Provide address", true);
		}
		
		if(!(ServletUtility.isValidString(property.getCity())) &&
				!ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("Provide city", true);
		}
		
		if(!ServletUtility.isValidString(property.getState()) &&
				!ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("Provide state", true);
		}
		
		if(property.getInspectionDate() == null) {
			invalidMap.put("Provide inspectionDate", true);
		}

		// A non-blank but malformed zipcode is always an error. Otherwise a zipcode that is not
		// valid is flagged only when city or state is also missing, so with both city and state
		// present, a blank zipcode raises no error from this block.
		if(property.getZipcode() != null && property.getZipcode().trim().length() != 0 && !ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
		} else if(!ValidationUtility.isValidZipcode(property.getZipcode()) &&
				(!ServletUtility.isValidString(property.getState()) ||
				 !ServletUtility.isValidString(property.getCity()))) {
			invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
		}

		return invalidMap;
	}
	
	/**
	 * Reads numAppliances indexed groups (appliance0, model0, make0 and so on) and removes
	 * carriage returns and line feeds from each value. A group is kept only when its name, model
	 * or make is non-blank; a serial number or notes alone do not create an appliance. A missing
	 * or non-numeric count gives an empty list.
	 */
	private List<Appliance> getAppliancesFromForm(Map<String, Object> values, RecallChek recallChek, IntegrationAccount integrator, User inspectorAccount) {
		List<Appliance> appliances = new ArrayList<Appliance>();
		Map<String, Boolean> map = new HashMap<String, Boolean>(); //we don't care about change map at this point

		String numAppliances = (String)values.get("numAppliances");
		int maxAppliances = 0;

		try {
			maxAppliances = Integer.parseInt(numAppliances);
		} catch(NumberFormatException e) {
			log.warn("Invalid argument for numAppliances");
		}

		for(int i=0; i<maxAppliances; i++) {
			String appliance = ServletUtility.getFormValues((String)values.get("appliance" + i), map, "appliance" + i).replace("\r", "").replace("\n", "");
			String modelNumber = ServletUtility.getFormValues((String)values.get("model" + i), map, "model" + i).replace("\r", "").replace("\n", "");
			String make = ServletUtility.getFormValues((String)values.get("make" + i), map, "make" + i).replace("\r", "").replace("\n", "");
			String serialNumber = ServletUtility.getFormValues((String)values.get("serialNumber" + i), map, "serialNumber" + i).replace("\r", "").replace("\n", "");
			String notes = ServletUtility.getFormValues((String)values.get("notes" + i), map, "notes" + i).replace("\r", "").replace("\n", "");

			if((appliance != null && appliance.trim().length() != 0) || (modelNumber != null && modelNumber.trim().length() != 0) || (make != null && make.trim().length() != 0)) {
				Appliance newAppliance = new Appliance(recallChek);
				Object image = values.get("appliancePhoto" + i + "fileBytes");
				
				setAppliancePhoto(image, recallChek, newAppliance);				
				
				newAppliance.setNameOfProduct(appliance);
				newAppliance.setModelNumber(modelNumber);
				newAppliance.setBrand(make);
				newAppliance.setSerialNumber(serialNumber);
				newAppliance.setNotes(notes);
				newAppliance.setIntegrator(integrator);
				newAppliance.setSubmittedBy(inspectorAccount);
				
				appliances.add(newAppliance);
			}
		}

		return appliances;
	}
	
	/**
	 * Adds the company's default products, then adjusts validity from the services named in the
	 * request. When any value is true, products not named become invalid. Otherwise, products
	 * named false become invalid. Example: termiteProtection=false adds the termite plan, then
	 * marks it invalid.
	 */
	protected void addDefaultProductsLocal(Map<String, Boolean> specifiedServices, BillableGroup inspector, ResidentialProperty property) {
		if(specifiedServices.containsValue(true)) { //if any service is true, do not respect service==false constraint.  Just set to valid those products with service==true, others set to invalid
			addDefaultProducts(inspector, property);
			
			for(Product product : property.getProducts()) {
				if(!specifiedServices.containsKey(product.getServiceId())) {
					log.info("Setting product.valid to false for " + product.getServiceId() + " because service!=true");
					product.setValid(false);
				}
			}
		} else if(specifiedServices.containsValue(false)) { //if any service is false and there are no services == true, set the services specified false to invalid
			addDefaultProducts(inspector, property);
			
			for(Product product : property.getProducts()) {
				if(specifiedServices.containsKey(product.getServiceId())) {
					log.info("Setting product.valid to false for " + product.getServiceId() + " because service=false");
					product.setValid(false);
				}
			}
		} else { //no specified services, set as per integration defaults
			addDefaultProducts(inspector, property);
		}
	}
	
	/**
	 * Picks the new-construction defaults or the standard defaults from the company settings.
	 * Index 0 must hold the RecallChek added by getPropertyFromForm; it is removed when the
	 * company lacks recallchek or the defaults omit it, and also when it has no appliances and is
	 * not PENDING_DATA. Each default key present then appends its product, configured from the
	 * company's billing settings, in the fixed order below.
	 */
	public static void addDefaultProducts(BillableGroup inspector, ResidentialProperty property) {
		Map<String, String> defaultProducts = (!property.isNewHomeConstruction()) ? inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults() : inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationNewHomeConstructionDefaults(); 
				
		if(inspector.getEnabledServices().contains("recallchek") && defaultProducts.containsKey("recallchek")) {
			if(property.getRecallChek().getAppliances1().size() == 0 && !RecallChek.ReleaseStatus.PENDING_DATA.equals(property.getRecallChek().getReleaseStatus())) {
				property.getProducts().remove(0); //recallchek is the first product added
			}
		} else {
			// Only on this path is the removed RecallChek detached from the property.
			property.getProducts().remove(0).setProperty(null); //recallchek is the first product added
		}
		
		if(defaultProducts.containsKey("limitedWarranty")) {
			String modifier = CompanyUtility.getLimitedWarrantyModifier(inspector);
			
			LimitedWarranty warranty = new LimitedWarranty(inspector.getBillingSettings().getWarrantyDuration(), inspector.getDivision(), modifier);
			
			warranty.setProperty(property);
			property.getProducts().add(warranty);
		}
		
		if(defaultProducts.containsKey("termiteProtection")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			TermiteProtectionPlan termite = new TermiteProtectionPlan(inspector.getBillingSettings().getTppDuration(), modifier);
			
			termite.setProperty(property);
			property.getProducts().add(termite);
		}
		
		if(defaultProducts.containsKey("radonProtection")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			RadonProtectionPlan radon = new RadonProtectionPlan(modifier);
 
			radon.setProperty(property);
			property.getProducts().add(radon);
		}
		
		if(defaultProducts.containsKey("inspectionLead")) {
			Lead lead = new Lead();
			
			lead.setProperty(property);
			property.getProducts().add(lead);
		}
		
		if(defaultProducts.containsKey("sewerGuard")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			int duration = inspector.getBillingSettings().getSewerGardDuration();
			SewerGuard sewerGard = new SewerGuard(modifier, duration);
			
			sewerGard.setProperty(property);
			property.getProducts().add(sewerGard);
		}
		
		if(defaultProducts.containsKey("moldSafe")) {
			int duration = inspector.getBillingSettings().getMoldSafeDuration();
			MoldSafe moldSafe = new MoldSafe(duration);
			
			moldSafe.setProperty(property);
			property.getProducts().add(moldSafe);
		}
		
		if(defaultProducts.containsKey("homeOwnersResource")) {
			HomeOwnersResource hor = new HomeOwnersResource();
			
			hor.setProperty(property);
			property.getProducts().add(hor);
		}
		
		if(defaultProducts.containsKey("roofProtectionPlan")) {
			RoofProtectionPlan rpp = new RoofProtectionPlan();
			rpp.setProperty(property);
			property.getProducts().add(rpp);
		}
		
		if(defaultProducts.containsKey("buyBackGuarantee")) {
			BuyBackGuarantee bbg = new BuyBackGuarantee();
			
			bbg.setProperty(property);
			property.getProducts().add(bbg);
		}
		
		if(defaultProducts.containsKey("nxtStructuralWarranty")) {
			NXTStructuralWarranty warranty = new NXTStructuralWarranty();
			warranty.setProperty(property);
			property.getProducts().add(warranty);
			// The NXT warranty always starts with this fixed modifier; mergeProperties copies the
			// submitted modifier onto an existing warranty.
			warranty.setModifier("3 ($100k)");
		}
	}
	
	/**
	 * Treats the given property's products as both the allowed and the selected set, and records
	 * its appliance count for the RecallChek appliance merge.
	 */
	public static PropertyInputConditions getPropertyInputConditions(ResidentialProperty property, PersistenceInterface pi) {
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		
		inputConditions.setNewLeadsProgram(property.getNewLeadsProgram());
		inputConditions.setAvailableProducts(property.getProducts()); //set available products to pre-existing products since they are all that is allowed.
		inputConditions.setSelectedProducts(property.getProducts());
		
		if(property.getRecallChek() != null) {
			inputConditions.setNumberOfAppliances(property.getRecallChek().getAppliances1().size());
		}
		
		inputConditions.setPi(pi);
		
		return inputConditions;
	}
	
	/**
	 * Copies a submission onto a stored property. Base fields come first, then the form products
	 * are added or revalidated, then stored products missing from the form are invalidated, and
	 * finally the emails, options and integrator id are updated. The specifiedServices flag
	 * decides whether the form may add new products and invalidate missing ones.
	 */
	public static void mergeProperties(Map<String, Object> values, PropertyInputConditions inputConditions, ResidentialProperty mainProperty, ResidentialProperty formProperty, boolean specifiedServices, boolean multiInspectorSubmit, IntegrationAccount integrator, User currentUser) {
		//passive updates only overwrite fields that were supplied
		setDefaultPropertyFields(mainProperty, integrator.isPassiveUpdate(), values, inputConditions);
		mainProperty.setLastEdited(formProperty.getLastEdited());
		
		if(formProperty.getHomePhotoBytes() != null) {
			mainProperty.setHomePhoto(new ImageWrapper(formProperty.getHomePhotoBytes(), null));
		}
		
		for(Product product : formProperty.getProducts()) {
			Product mainProduct = product.getProductFrom(mainProperty.getProducts());
			
			// Only valid form products are merged.  Without specified services, products other than recallchek and
			// nxtStructuralWarranty are skipped when they are missing or invalid on the existing property.
			if(product.isValid() && 
					!((!specifiedServices && mainProduct == null && 
					!"recallchek".equals(product.getServiceId())
					&& !"nxtStructuralWarranty".equals(product.getServiceId())) ||
					(!specifiedServices && mainProduct != null && !mainProduct.isValid() && !"recallchek".equals(product.getServiceId()) 
					&& !"nxtStructuralWarranty".equals(product.getServiceId())))) {
				if(mainProduct == null) {
					// A product not yet on the stored property is moved over from the form
					// property as is.
					product.setProperty(mainProperty);
					mainProperty.getProducts().add(product);
				} else {
					if(product instanceof RecallChek) {
						mainProduct.setValid(true);
						mainProduct.setProperty(mainProperty);

						// Appliances merge only when the submission carried at least one; the
						// count comes from the input conditions built from the form property.
						if(inputConditions.getNumberOfAppliances() > 0) {
							((RecallChek)mainProduct).setAppliances(values, inputConditions, integrator, currentUser, multiInspectorSubmit);
							//allow porch recalls to be sent again
							mainProperty.getOptions().remove("porchRecallsSent");
						}
					} else if(product instanceof NXTStructuralWarranty) {
						mainProduct.setValid(true);
						mainProduct.setProperty(mainProperty);
						
						//keep the submitted modifier
						((NXTStructuralWarranty)mainProduct).setModifier(((NXTStructuralWarranty)product).getModifier());
					} else {
						mainProduct.setValid(true);
						mainProduct.setProperty(mainProperty);
						// Other products take the restricted values from the rebuilt value map.
						mainProduct.setValuesRestricted(values, inputConditions);
					}
				}
			}
		}
		
		// NXTStructuralWarranty becomes invalid only when the form lacks it. Other products,
		// except RecallChek, become invalid only when services were specified and the form has no
		// valid copy. Example: a stored termite plan with the request sending only
		// sewerGuard=false is invalidated.
		for(Product product : mainProperty.getProducts()) {
			Product formProduct = product.getProductFrom(formProperty.getProducts());
			boolean validFormProduct = (formProduct != null && formProduct.isValid());
			
			if(product instanceof NXTStructuralWarranty) { //invalidated only when absent from the form
				if(formProduct == null) {
					product.setValid(false);
				}
			} else if(!(product instanceof RecallChek) && !validFormProduct && specifiedServices) { //recallchek validity is handled above
				log.info("Property " + mainProperty.getId() + ":  setting " + product.getServiceId() + " to invalid.  Product not present on formProduct");
				product.setValid(false);
			} 
		}
		
		// A property that gains a lead but has no leads program takes the company's program.
		if(mainProperty.getLead() != null && mainProperty.getNewLeadsProgram() == null) {
			mainProperty.setNewLeadsProgram(mainProperty.getCompany().getNewLeadsProgram());
		}
		
		// See canUpdate: for a passive integrator, a null form value keeps the stored field;
		// otherwise the form value, even null, replaces it.
		if(canUpdate(formProperty.getBuyersAgentEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setBuyersAgentEmails(formProperty.getBuyersAgentEmails());
		}
		
		if(canUpdate(formProperty.getBuyersAttorneyEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setBuyersAttorneyEmails(formProperty.getBuyersAttorneyEmails());
		}
		
		if(canUpdate(formProperty.getEscrowAgentEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setEscrowAgentEmails(formProperty.getEscrowAgentEmails());
		}
		
		if(canUpdate(formProperty.getOtherEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setOtherEmails(formProperty.getOtherEmails());
		}
		
		if(canUpdate(formProperty.getSellersAgentEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setSellersAgentEmails(formProperty.getSellersAgentEmails());
		}
		
		if(canUpdate(formProperty.getSellersAttorneyEmails(), integrator.isPassiveUpdate())) {
			mainProperty.setSellersAttorneyEmails(formProperty.getSellersAttorneyEmails());
		}
		
		// These four updates ignore passive mode; options are merged, with submitted keys
		// overwriting stored ones and other stored keys kept.
		mainProperty.setSewerScope(formProperty.isSewerScope());
		mainProperty.setMappedZipcode(formProperty.getMappedZipcode());
		mainProperty.getOptions().putAll(formProperty.getOptions());
		mainProperty.addIntegratorId(integrator.getId());
	}
	
	/**
	 * Reads the keys produced by getFormValues. Most fields, names and address included, are
	 * overwritten even when the value is null. Only clientEmail and inspectorName respect passive
	 * mode, and the phone is replaced, in stripped form, only when its format is valid.
	 */
	private static void setDefaultPropertyFields(ResidentialProperty property, boolean passiveUpdate, Map<String, Object> values, PropertyInputConditions inputConditions) {
		property.setCity((String)values.get("city"));
		
		if(canUpdate((String)values.get("clientEmail"), passiveUpdate)) {
			property.setClientEmails((String)values.get("clientEmail"));
		}
		
		property.setFirstName((String)values.get("clientFirstName"));
		property.setInspectionDate(FormatUtility.getDateFromField((String)values.get("inspectionDate")));
		
		if(canUpdate((String)values.get("inspectorName"), passiveUpdate)) {
			property.setInspectorName((String)values.get("inspectorName")); 
		}
		
		property.setLastName((String)values.get("clientLastName"));
		
		if(ValidationUtility.isValidPhoneNumberFormatMany((String)values.get("clientPhoneNumber"))) {
			property.setPhoneNumber(FormatUtility.stripPhoneNumber((String)values.get("clientPhoneNumber")));
		}
		
		property.setResidential(true);
		property.setState((String)values.get("state"));
		property.setStreet((String)values.get("address"));
		
		property.setZipcode((String)values.get("zipcode"));
		property.setCountry((String)values.get("country"));
		// getFormValues does not put this key itself, so the flag is true only when a product's
		// restricted values supply the String "true".
		property.setNewHomeConstruction(values.containsKey("newHomeConstruction") && values.get("newHomeConstruction").equals("true"));
	}

	/**
	 * Non-passive integrators always update; passive ones update only with a non-null value. A
	 * passive null returns false.
	 */
	private static boolean canUpdate(String value, boolean passiveUpdate) {
		return (!passiveUpdate || value != null);
	}
	
	/**
	 * Flattens a property into the key names used by the merge. A square footage of 0 becomes
	 * null, each valid product adds its service id mapped to true, and every product's restricted
	 * values are added using empty input conditions. Appliance photo bytes go under
	 * appliancePhotoNfileBytes, where N is the position in the appliance list.
	 */
	public static Map<String, Object> getFormValues(Object object) {
		ResidentialProperty property = (ResidentialProperty)object;
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		Map<String, Object> values = new HashMap<String, Object>();

		values.put("propertyId", property.getId());
		
		values.put("city", property.getCity());
		values.put("clientEmail", property.getClientEmails());
		values.put("closingDate", FormatUtility.getDateString(property.getClosingDate()));
		values.put("clientFirstName", property.getFirstName());
		values.put("inspectionDate", FormatUtility.getDateTimeString(property.getInspectionDate()));
		values.put("inspectorName", property.getInspectorName());
		values.put("clientLastName", property.getLastName());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("state", property.getState());
		values.put("address", property.getStreet());
		values.put("zipcode", property.getZipcode());
		values.put("country", property.getCountry());
		values.put("squareFootage", (property.getSquareFootage() == 0) ? null : property.getSquareFootage());
		
		for(Product product : property.getProducts()) {
			if(product.isValid()) {
				values.put(product.getServiceId(), true);
			}
			
			values.putAll(product.getValuesRestricted(inputConditions));
		}
		
		if(property.getRecallChek() != null) {
			for(int i=0; i<property.getRecallChek().getAppliances1().size(); i++) {
				Appliance appliance = property.getRecallChek().getAppliances1().get(i);
				
				if(appliance.getAppliancePhoto() != null) {
					log.info("Found photo for appliance " + i + " adding to values map");
					byte[] photoBytes = appliance.getAppliancePhoto().getTransientFileBytes();
					
					values.put("appliancePhoto" + i + "fileBytes", photoBytes);
				}
			}
		}
		
		return values;
	}
	
	/**
	 * Looks for a stored property of the same company with a matching client email, phone or full
	 * name, an inspection date within 21 days, and the same normalized street, newest id first.
	 * Ids that no longer load, and properties whose only product is HomeOwnersResource, are
	 * skipped. The first remaining property is returned; if a second exists, it is logged and
	 * ignored.
	 */
	public static ResidentialProperty getExistingPropertyByInfo(ResidentialProperty formProperty, net.rws.common.data.PersistenceInterface pi) {
		ResidentialProperty property = null;
		long companyId = formProperty.getCompany().getId();
		
		Map<String, String> parameters = new HashMap<String, String>();
		String query = "select id from newproperties where company = " + companyId;
		
		query += " and " + getNameIdConstraint(formProperty, parameters);
		query += " and " + getInspectionDateConstraint(formProperty.getInspectionDate());
		query += " and " + getAddressConstraint(formProperty.getStreet(), parameters);
		query += " order by id desc";
		
		SQLQuery sqlQuery = pi.getSession().createSQLQuery(query);
		sqlQuery.addScalar("id", Hibernate.LONG);
		
		// Binds each named parameter collected by the constraint builders, so submitted values
		// reach the query as bound strings.
		for(Map.Entry<String, String> parameter : parameters.entrySet()) {
			sqlQuery.setString(parameter.getKey(), parameter.getValue());
		}
		
		List<Long> propertyIds = sqlQuery.list();
		
		for(Long propertyId : propertyIds) {
			ResidentialProperty localProperty = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			
			if(localProperty == null) {
				continue;
			}
			
			if(localProperty.getProducts().size() == 1 &&
					localProperty.getProducts().get(0) instanceof HomeOwnersResource) {
				continue;
			}
		
			if(localProperty != null && property != null) {
				log.error("Multiple existing properties for " + formProperty.getStreet() + " - " + companyId);
				break;
			}
			
			property = localProperty;
			
		}
		
		return property;
	}
	
	/**
	 * Builds the street comparison with the value embedded and single quotes doubled. A null
	 * normalized address produces the literal 'null'.
	 */
	public static String getAddressConstraint(String street) {
		String queryPart = "";
		String normalizedAddress = AddressUtility.normalizeAddress(street);
		String fieldValue = AddressUtility.getNormalizeAddressRegExpReplaceStatements("street", street);

		queryPart = fieldValue + " = '" + (normalizedAddress != null ? normalizedAddress.replace("'", "''") : null) + "'";
		
		return queryPart;
	}
	
	/**
	 * Same comparison with the value bound as :normalizedAddress; String.valueOf turns a null
	 * address into "null".
	 */
	private static String getAddressConstraint(String street, Map<String, String> parameters) {
		String normalizedAddress = AddressUtility.normalizeAddress(street);
		String fieldValue = AddressUtility.getNormalizeAddressRegExpReplaceStatements("street", street);
		
		parameters.put("normalizedAddress", String.valueOf(normalizedAddress));
		
		return fieldValue + " = :normalizedAddress";
	}
	
	/**
	 * ORs one ilike clause per client email (parameters clientEmail0, clientEmail1 and so on,
	 * wrapped in %), a phone clause when the format is valid, and the full-name clause. Because
	 * the name clause is always added, cutting the final " or " (4 characters) never goes out of
	 * range. Example: one email gives "(lower(clientemails) ilike :clientEmail0 or
	 * lower(concat(firstname, ' ', lastname)) = lower(:clientName))".
	 */
	private static String getNameIdConstraint(ResidentialProperty property, Map<String, String> parameters) {
		String queryPart = "";
		int emailIndex = 0;
		
		for(String email : SendEmail.getEmailList(property.getClientEmails())) {
			String parameterName = "clientEmail" + emailIndex++;
			
			queryPart += "lower(clientemails) ilike :" + parameterName + " or ";
			parameters.put(parameterName, "%" + email + "%");
		}
		
		if(ValidationUtility.isValidPhoneNumberFormatMany(property.getPhoneNumber())) {
			queryPart += "phonenumber = :phoneNumber or ";
			parameters.put("phoneNumber", FormatUtility.stripPhoneNumber(property.getPhoneNumber()));
		}
		
		queryPart += "lower(concat(firstname, ' ', lastname)) = lower(:clientName) or ";
		parameters.put("clientName", property.getFirstName() + " " + property.getLastName());
		
		return "(" + queryPart.substring(0, queryPart.length() - 4) + ")";
	}
	
	/**
	 * Inclusive window from 21 days before to 21 days after the date, for example the 1st to the
	 * 43rd day of a 43-day span centered on day 22. Joda treats a null date as the current time,
	 * so a missing date centers the window on now.
	 */
	public static String getInspectionDateConstraint(Date inspectionDate) {
		String queryPart = "";
		
		DateTime startDate = new DateTime(inspectionDate).minusDays(21);
		DateTime endDate = new DateTime(inspectionDate).plusDays(21);
		
		queryPart = "inspectiondate between '" + FormatUtility.getDateTimeSQLString(startDate.toDate())
				   + "' and '" + FormatUtility.getDateTimeSQLString(endDate.toDate()) + "'";
		
		return queryPart;
	}
	
	/**
	 * Literal form of the name, email and phone match; quotes in emails and names are doubled, and
	 * the phone is inserted after stripping.
	 */
	public static String getNameIdConstraint(ResidentialProperty property) {
		String queryPart = "";
		
		for(String email : SendEmail.getEmailList(property.getClientEmails())) {
			queryPart += "lower(clientemails) ilike '%" + email.replace("'", "''") + "%' or ";
		}
		
		if(ValidationUtility.isValidPhoneNumberFormatMany(property.getPhoneNumber())) {
			queryPart += "phonenumber = '" + FormatUtility.stripPhoneNumber(property.getPhoneNumber()) + "' or ";
		}
		
		queryPart += "lower(concat(firstname, ' ', lastname)) = lower('" + 
					 property.getFirstName().replace("'", "''") + " " + property.getLastName().replace("'", "''") + "') or ";
		
		return "(" + queryPart.substring(0, queryPart.length() - 4) + ")";
	}
	
	/**
	 * Unlike the home photo, an appliance photo is always passed through sizeImage with a 1500 by
	 * 1500 bound. It is stored as image.jpg with transient bytes kept so getFormValues can copy
	 * them, and it moves the RecallChek to PENDING_IMAGE_ENTRY.
	 */
	private void setAppliancePhoto(Object value, RecallChek recallchek, Appliance appliance) {
		if(value != null) {
			byte[] appliancePhoto =null;
			appliancePhoto = ImageUtility.sizeImage((byte[])value, 1500, 1500);

			appliance.setAppliancePhoto(new LOBWrapper(appliancePhoto, true, "image.jpg"));
			appliance.getAppliancePhoto().setTransientFileBytes(appliancePhoto);
			
			recallchek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY); //if an image has been edited or added, we need to have it inspected before release
		}
	}
	
	//Not needed here, but present since we extend genericform
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	//Not needed here, but present since we extend genericform
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
	
	/**
	 * Checks each known product's service id in the request. Only the value "false" records an
	 * entry (as false); "true", absent or any other value adds nothing. Example: sewerGuard=false
	 * gives {sewerGuard=false}.
	 */
	protected Map<String, Boolean> getSpecifiedServices(Map<String, Object> values) {
		Map<String, Boolean> specifiedServices = new HashMap<String, Boolean>();
		
		for(Product product : AvailableFields.products) {
			String serviceValue = (String)values.get(product.getServiceId());
			
			if(!"true".equals(serviceValue) && "false".equals(serviceValue)) {
				specifiedServices.put(product.getServiceId(), false);
			}
		}
		
		return specifiedServices;
	}
	
	/**
	 * filterValues works on the map in place; any return value it has is not used.
	 */
	@Override
	protected Map<String, Object> getValuesMap(HttpServletRequest request, Map<String, String> errors) {
		Map<String, Object> values = super.getValuesMap(request, errors);

		IntegrationServletUtility.filterValues(values);
		return values;
	}
}
