/*
 * Serves the SOAP property endpoint declared by SubmitProperty. Each operation opens a
 * PersistenceInterface and checks the integrator and inspector logins through
 * IntegrationServletUtility before doing anything else. The persistence interface is closed in a
 * finally block before the collected errors are copied onto the response. Fetching loads a
 * property by id and returns it only if it belongs to the inspector's billable group. Submitting
 * checks required fields and emails, then saveProperty either saves a new property or merges the
 * request into an existing one, returning that property's id as the confirmation. Errors are kept
 * in maps keyed by message text, so two errors with the same message keep only the last.
 */
package net.telrenor.servlets.soap.recallchek;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jws.WebService;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.soap.recallchek.EmailPair;
import net.telrenor.data.integration.soap.recallchek.SoapError;
import net.telrenor.data.integration.soap.recallchek.SoapRecallChekProperty;
import net.telrenor.data.integration.soap.recallchek.SoapResponse;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.telrenor.util.SoapUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

@WebService(endpointInterface = "net.telrenor.servlets.soap.recallchek.SubmitProperty", serviceName = "submitRecallChekProperty")
public class SubmitPropertyImpl implements SubmitProperty {
	private static Logger log = Logger.getLogger(SubmitPropertyImpl.class);
	
	/**
	 * Returns the stored property for the request's id, with that id echoed back as the
	 * confirmation.
	 */
	public SoapResponse getAProperty(SoapRecallChekProperty property) {
		SoapResponse response = new SoapResponse();
		Map<String, SoapError> errors = null;
        PersistenceInterface pi = null;
        
        try {
	        pi = new PersistenceInterface();
	        errors = validateUserCredentials(property, pi);
	        
	        // Login failures return at once, without any property lookup; the finally block still
	        // closes the persistence interface.
	        if (errors.size() > 0) {
	        	response.setErrors(SoapErrorMapToArray(errors));
	        	
	        	return response;
	        }
	        
        	// Assumes at least one billable group exists for the inspector username; only the
        	// first one is used for the ownership comparison.
        	BillableGroup company = pi.searchBillableGroupsByUser(property.getInspectorusername()).get(0);
	        long propertyId = property.getPropertyId();	        
	        ResidentialProperty existingProperty = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
	        
	        // A missing property and one owned by another company both give the same 433 error, so
	        // the caller cannot tell which case occurred.
	        if (existingProperty == null || company.getId() != existingProperty.getCompany().getId()) {
	        	SoapError error = new SoapError();
				error.setError("Invalid confirmation");
				error.setErrorCode("433");
				errors.put("Invalid confirmation", error);
	        } else {
	        	response.setProperty(SoapUtility.residentialPropertyToSoapRecallChekProperty(existingProperty));
	        	response.setConfirmation(Long.toString(propertyId));
	        }
        } finally {
    		if (pi != null){
    			pi.close();
    		}
        }
        
   	    // On success the map is empty, so the response carries a zero-length error array rather
   	    // than none.
   	    response.setErrors(SoapErrorMapToArray(errors));
		    
   	    return response;
	}

	/**
	 * Runs its checks in stages: fields are validated only after the logins pass, and saving
	 * happens only after the fields pass. Each response therefore reports errors from one stage,
	 * plus any save failure.
	 */
	public SoapResponse submitAProperty(SoapRecallChekProperty property) {
		SoapResponse response = new SoapResponse();
        PersistenceInterface pi = null;
        Map<String, SoapError> errors = null;
        
    	try {
	        pi = new PersistenceInterface();
	        errors = validateUserCredentials(property, pi);
        
	        if (errors.size() == 0) {
	        	// Replaces the empty login error map. saveProperty then adds its 432 or 442
	        	// failures into this same map, which is why the map is passed in.
	        	errors = validateProperty(property);
	        	
	        	if (errors.size() == 0) {
	        		// The confirmation stays null when saving fails.
	        		response.setConfirmation(saveProperty(property, errors, pi));
	        	}
	        }
    	} finally {
    		if (pi != null){
    			pi.close();
    		}
    	}
	    
   	    response.setErrors(SoapErrorMapToArray(errors));
	    
   	    return response;
	}
	
	/**
	 * Copies the error values into an array in the map's iteration order, which is unpredictable
	 * for a HashMap, and logs each one at info level.
	 */
	private SoapError[] SoapErrorMapToArray(Map<String, SoapError> errors) {
		SoapError[] errorArray = new SoapError[errors.size()];
		int i = 0;
		
	    for (Map.Entry<String, SoapError> entry : errors.entrySet()) {
	    	errorArray[i] = entry.getValue();
			log.info("Error in submission: " + entry.getValue().getErrorCode() + " - " + entry.getValue().getError());
			i++;
	    }
		
		return errorArray;
	}
	
	private Map<String, SoapError> validateUserCredentials(SoapRecallChekProperty property, PersistenceInterface pi) {
		Map<String, SoapError> errors = new HashMap<String, SoapError>();
		String integrationUserName = property.getIntegratorsusername();
		String integrationPassword = property.getIntegratorspassword();
		String inspectorUserName = property.getInspectorusername();
		String inspectorPassword = property.getInspectorpassword();
		// An empty SOAP error map is converted to the integration error type so the shared login
		// check can fill it. The return statement converts it back for the SOAP response.
		Map<String, IntegrationError> integrationErrors = IntegrationServletUtility.soapErrorsToIntegrationErrors(errors);
		
		IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName,
				inspectorPassword, integrationErrors);
		
		return IntegrationServletUtility.integrationErrorsToSoapErrors(integrationErrors);
	}
	
	/**
	 * Expects the logins to have been validated already: the integration account, user and
	 * billable group are each taken as the first match by username. Returns the saved or updated
	 * property id, or null after adding a 432 or 442 error to errors.
	 */
	private String saveProperty(SoapRecallChekProperty property, Map<String, SoapError> errors, PersistenceInterface pi) {
		log.info("Got valid login information for integration/SubmitProperty Request");
		String confirmationNumber = null;
		String integrationUserName = property.getIntegratorsusername();
		String inspectorUserName = property.getInspectorusername();
		IntegrationAccount integrationAccount = pi.getIntegrationAccountByUserName(integrationUserName).get(0);
		User currentUser = pi.getUserByName(property.getInspectorusername()).get(0);
		
		log.info("Saving a property through soap/SubmitProperty Request");
		
		/* If all error checks are resolved, the submission itself */
		BillableGroup company = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
		ResidentialProperty recallChekProperty = SoapUtility.soapRecallChekPropertyToRecallChekProperty(property);
        
		// The company, its new-leads program and the integrator id are set on the converted
		// request first. The default-product step, the lookup by details and the merge below all
		// use this object.
		recallChekProperty.setCompany(company);
		recallChekProperty.setNewLeadsProgram(company.getNewLeadsProgram());
		recallChekProperty.setIntegratorId(integrationAccount.getId());
		// A pending request starts as PENDING_DATA; this relies on the converted property having a
		// RecallChek.
		if(property.isPending()){
			recallChekProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA);
		}
		net.telrenor.servlets.integration.recallchek.SubmitProperty.addDefaultProducts(company, recallChekProperty);

		// Looks for a stored property matching the request's details; this match is used only when
		// no propertyId is given.
		ResidentialProperty existingProperty = net.telrenor.servlets.integration.recallchek.SubmitProperty.getExistingPropertyByInfo(
				recallChekProperty, pi);

		RecallUtility.updatePropertyZipcode(pi, recallChekProperty);

		// A new property is saved only when no id was sent (0) and nothing matched by details; in
		// every other case the request updates an existing property.
		if (property.getPropertyId() == 0 && existingProperty == null) {
			// Success needs both save and close to return true. Because && short-circuits, close
			// is skipped when save fails, and submitAProperty's finally block calls close again
			// either way.
			if (pi.save(recallChekProperty) && pi.close()) {
				log.info("Saved property through SOAP " + recallChekProperty.getId());
				confirmationNumber = Long.toString(recallChekProperty.getId());
			} else {
				SoapError error = new SoapError("An error occurred while trying to save the property."
						+ "  Property not submitted", "432");
				errors.put("An error occurred while trying to save the property."
						+ "  Property not submitted", error);
				log.info("Save property failed through SOAP " + recallChekProperty.getIntegratorId());
			}
		} else {
			// A nonzero propertyId takes precedence over the match by details. For example, id 57
			// loads property 57 even if the details matched a different property.
			existingProperty = property.getPropertyId() != 0 ? DatabaseRoutines.getObjectById(pi,
					property.getPropertyId(), ResidentialProperty.class) : existingProperty;
			// A property loaded by id that belongs to a different company is treated as missing,
			// so it yields the same 442 error as an unknown id.
			if (property.getPropertyId() != 0 && existingProperty != null
					&& company.getId() != existingProperty.getCompany().getId()) {
				existingProperty = null;
			}
			if (existingProperty == null) {
				SoapError error = new SoapError("Existing property does not exist for propertyId submitted",
						"442");
				errors.put("Existing property does not exist for propertyId submitted", error);
				log.info("No existing property found for property " + property.getPropertyId());
			} else {
				// Merges the request's form values into the loaded property under the computed
				// input conditions, passing the integration account and the current user.
				PropertyInputConditions inputConditions = net.telrenor.servlets.integration.recallchek.SubmitProperty.
						getPropertyInputConditions(recallChekProperty, pi);
				Map<String, Object> values = net.telrenor.servlets.integration.recallchek.SubmitProperty.getFormValues(recallChekProperty);
				net.telrenor.servlets.integration.recallchek.SubmitProperty.mergeProperties(values, inputConditions, existingProperty, recallChekProperty, false, false, 
						integrationAccount, currentUser);
				// Release status after the merge works as follows. With no RecallChek it is left
				// alone. A pending request sets PENDING_DATA. An existing PENDING_DATA property
				// gets the current time as its submitted date and becomes UNRELEASED, unless the
				// request is PENDING_IMAGE_ENTRY. Any other status is unchanged.
				if (existingProperty.getRecallChek() == null) {
					log.info("Not updating release status on non-existing RecallChek for property " + property.getPropertyId());
				} else if (property.isPending()) {
					existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA);
				} else if (RecallChek.ReleaseStatus.PENDING_DATA.equals(existingProperty.getRecallChek().getReleaseStatus())) {
					existingProperty.getRecallChek().setDateSubmitted(new Date());
					if (recallChekProperty.getRecallChek() != null && RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY.equals(
							recallChekProperty.getRecallChek().getReleaseStatus())) {
						//If the new property is pending_image_entry, leave the existing one as pending data
						log.info("New property submitted is pending image entry so leave existing property as such");
					} else {
						existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
					}
				}
				
				// No save call is made for an update; success is judged only by close's result.
				if (pi.close()) {
					log.info("Saved property through SOAP " + existingProperty.getId());
					confirmationNumber = Long.toString(existingProperty.getId());
				} else {
					SoapError error = new SoapError("An error occurred while trying to save the property."
							+ "  Property not submitted", "432");
					errors.put("An error occurred while trying to save the property."
							+ "  Property not submitted", error);
					log.info("Update existing property(" + property.getPropertyId() + ") failed through SOAP " + recallChekProperty.getIntegratorId());
				}
				
			}
		}
		
		return confirmationNumber;
	}
	
	/**
	 * Collects one error per missing or malformed required field, keyed by message; an empty map
	 * means the property passes.
	 */
	private Map<String, SoapError> validateProperty(SoapRecallChekProperty property) {
        Map<String, SoapError> invalidMap = new HashMap<String, SoapError>();
        
        //Required: first name, last name, email addresses, address, City or Zipcode, State or Zipcode, inspectionDate
        
	    if (!ServletUtility.isValidString(property.getFirstname())){
	    	invalidMap.put("Provide firstName", new SoapError("Provide firstName", "426"));
	    }
	    if (!ServletUtility.isValidString(property.getLastname())) {
	    	invalidMap.put("Provide lastName", new SoapError("Provide lastName", "427"));
	    }
	    
	    validateEmails(property.getEmails(), invalidMap);
	    
	    if (!ServletUtility.isValidString(property.getAddress_street())) {
	    	invalidMap.put("Provide address", new SoapError("Provide address", "425"));
	    }
	    // A valid zipcode stands in for both city and state. For example, a blank city with
	    // zipcode 12345 is accepted, but a blank city with no zipcode gives 423.
	    if (!ServletUtility.isValidString(property.getCity()) 
	    	&& !ValidationUtility.isValidZipcode(property.getZipcode())) {
	    	invalidMap.put("Provide city", new SoapError("Provide city", "423"));
	    }
	    if (!ServletUtility.isValidString(property.getState()) 
	    	&& !ValidationUtility.isValidZipcode(property.getZipcode())) {
	    	invalidMap.put("Provide state", new SoapError("Provide state", "424"));
	    }
	    if (property.getInspectiondate() == null) {
	    	invalidMap.put("Provide inspectionDate", new SoapError("Provide inspectionDate", "429"));
	    }
	    
	    // A non-blank invalid zipcode gives 422; a blank one gives 422 only when city or state is
	    // also missing. For example, a set city with blank state and blank zipcode gives both 424
	    // and 422. Both branches use the same key, so at most one 422 is stored.
	    if (property.getZipcode() != null && property.getZipcode().trim().length() != 0 
	    		&& !ValidationUtility.isValidZipcode(property.getZipcode())){
	    	invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format"
	    			, new SoapError("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
	    } else if (!ValidationUtility.isValidZipcode(property.getZipcode()) &&
    			(!ServletUtility.isValidString(property.getState())
    				|| !ServletUtility.isValidString(property.getCity()))){
    		invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", new SoapError("Provide zipcode in"
					+ " XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
    	}
	    
	    return invalidMap;
	}

	/**
	* Validate that all emails in each emailPair are valid emails and their respective
	* email type is valid and in the ResidentialProperty.EmailType enum. Add errors
	* to the errors map
	* @param emailPairs
	* @param errors
	*/
    private void validateEmails(EmailPair[] emailPairs, Map<String, SoapError> errors) {
	    // Every email error uses the same key, so only the last one survives: with two bad
	    // addresses, only the second is reported.
	    if (emailPairs != null && emailPairs.length > 0) {
	    	for (int i = 0; i < emailPairs.length; i++) {
	    		String emailString = emailPairs[i].getEmail();
	    		String emailType = emailPairs[i].getEmailType();
	    		// A pair's email string can yield several addresses, and each is checked
	    		// separately. The type is checked once per address, so a pair whose string yields
	    		// no addresses never has its type checked.
	    		for (String email : SendEmail.getEmailList(emailString)) {
		    		if (!ValidationUtility.isValidEmail(email)) {
		    			errors.put("email must be in xxx@xxx.xxx format", 
								new SoapError("Invalid email " + email, "428"));
		    			log.info("Invalid email submitted: **" + email + "** for email number " + i + " with emailType " + 
		    						emailType + " from emailString " + emailString + ".");
		    		}
		    		try {
		    			// valueOf throws both for a name not in the enum and for null, and either
		    			// case is reported as an invalid type.
		    			ResidentialProperty.EmailType.valueOf(emailType);
		    		} catch (RuntimeException e) {
		    			errors.put("email must be in xxx@xxx.xxx format", 
								new SoapError("Invalid email type " + emailType, "428"));
		    		}
	    		}
	    	}
	    } else {
	    	// A null or empty array produces a single 428 error.
	    	errors.put("email must be in xxx@xxx.xxx format", new SoapError("No emails provided", "428"));
	    }
	}
}
