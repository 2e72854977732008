/*
 * Authenticates partner integration requests and converts internal records and error maps into the
 * objects that integration responses carry. Login checks run in two stages: first a presence check
 * of the four credentials, then database lookups of the integration account and of the inspector
 * or company user. Each check adds to a caller-supplied error map keyed by error message, so
 * repeated failures of one kind collapse into a single entry. The other helpers map properties,
 * appointments, appliances and agents to integration types, translate between SOAP and integration
 * errors, clean labelled appliance text, and price a company's per-inspection cost to decide its
 * Porch lead settings.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.telrenor.data.Appointment;
import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationAgent;
import net.telrenor.data.integration.recallchek.IntegrationAppliance;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationProperty;
import net.telrenor.data.integration.recallchek.IntegrationRecall;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.integration.soap.recallchek.Authorization;
import net.telrenor.data.integration.soap.recallchek.SoapError;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.InvoiceUtility;

import org.apache.log4j.Logger;

public class IntegrationServletUtility {
	private static Logger log = Logger.getLogger(IntegrationServletUtility.class);

	/**
	 * Inclusive lower bound on the summed per-inspection cost at which upgradeCompanyToPorch also
	 * sets the "Free ISN" lead modifier.
	 */
	private static float FREE_ISN_THRESHOLD = 10F;
	
	/**
	 * Unpacks the four credentials from the SOAP authorization header and returns the same
	 * two-element array as validateLogin.
	 */
	public static Object[] validateIntegrationLogin(PersistenceInterface pi, Authorization authorization, Map<String, IntegrationError> errors) {
		return validateLogin(pi, authorization.getIntegrationUsername(), authorization.getIntegrationPassword(), authorization.getInspectorUsername(), authorization.getInspectorPassword(), errors);
	}
	
	/**
	 * Adds a 420 error when either inspector credential is null; an empty string counts as present
	 * here and fails later at lookup.
	 */
	public static Map<String, IntegrationError> validateCredentialsPresent(String integrationUserName, String integrationPassword, String inspectorUserName, String inspectorPassword, Map<String, IntegrationError> errors) {
		validateIntegrationCredentialsPresent(integrationUserName, integrationPassword, errors);
		
		if (inspectorUserName == null || inspectorPassword == null) {
			IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", "420");
			errors.put("Invalid Inspector Username/Password Combination", error);
		}
		
		return errors;
	}
	
	/**
	 * Adds a 421 error when either integration credential is null and returns the same map it was
	 * given.
	 */
	public static Map<String, IntegrationError> validateIntegrationCredentialsPresent(String integrationUserName, String integrationPassword, Map<String, IntegrationError> errors) {
		if (integrationUserName == null || integrationPassword == null) {
			IntegrationError error = new IntegrationError("Invalid Integration Username/Password Combination", "421");
			errors.put("Invalid Integration Username/Password Combination", error);
		}
		
		return errors;
	}
	
	/**
	 * Returns the matched integration account, or null with a 421 error added. A missing username
	 * and a wrong password give the same message.
	 */
	public static IntegrationAccount validateIntegrationLogin(PersistenceInterface pi, String integrationUserName, String integrationPassword, Map<String, IntegrationError> errors) {
		IntegrationAccount integrationAccount = null;
		validateIntegrationCredentialsPresent(integrationUserName, integrationPassword, errors);
		
		// Lookups run only when the map is still empty, so errors the caller added earlier also
		// skip the database check.
		if (errors.size() == 0) {
			List<IntegrationAccount> integrators = pi.getIntegrationAccountByUserName(integrationUserName);
			if (integrators.size() > 0) {
				// found integrator.
				IntegrationAccount integrator = integrators.get(0);
				User user = pi.getUserByName(integrator.getUserName()).get(0);
				
				if (!passwordMatches(user.getPassword(), integrationPassword)) {
					log.warn("Invalid integration password for " + user.getUserName());
					
					IntegrationError error = new IntegrationError("Invalid Integration Username/Password Combination", "421");
					errors.put("Invalid Integration Username/Password Combination", error);
				} else {
					// valid integration credentials.
					log.info("Valid integration credentials received for " + user.getUserName());
					integrationAccount = integrator;
				}
			} else {
				// integration username submitted, but not found.
				log.warn("Invalid integration username " + integrationUserName);
				
				IntegrationError error = new IntegrationError("Invalid Integration Username/Password Combination", "421");
				errors.put("Invalid Integration Username/Password Combination", error);
			}
		}
		
		
		return integrationAccount;
	}
	
	/**
	 * Returns {integrationAccount, inspectorUser}; either slot is null when its check failed, and
	 * the errors map says why.
	 */
	public static Object[] validateLogin(PersistenceInterface pi, String integrationUserName, String integrationPassword, String inspectorUserName, String inspectorPassword, Map<String, IntegrationError> errors) {
		IntegrationAccount integrationAccount = null;
		User inspectorAccount = null;
		PersistenceInterface localPi = null;

		validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
		
		try {
			// The inspector lookup below runs even when the integration login has just added a 421
			// error, so one call can report both failures.
			if (errors.size() == 0) {
				// With no caller-supplied persistence, one is opened here and closed in the
				// finally block; a caller's instance is left open.
				localPi = pi != null ? pi : new PersistenceInterface();
				
				integrationAccount = validateIntegrationLogin(localPi, integrationUserName, integrationPassword, errors);
				
				BillableGroup company = null;
				Inspector inspector = null;
				User user = null;
				
				company = DatabaseRoutines.getCompanyByUsername(localPi, inspectorUserName);
				inspector = DatabaseRoutines.getInspectorByUserName(localPi, inspectorUserName);
				
				// A company match takes precedence over an inspector with the same username; only
				// the chosen user's password is checked.
				if (company != null) {
					user = company.getUser();
				} else if (inspector != null) {
					user = inspector.getUser();
				}
				
				if (user != null) {
					if (!passwordMatches(user.getPassword(), inspectorPassword)) {
						log.warn("Invalid inspector password for *" + user.getUserName() + "*");
						
						IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", "420");
						errors.put("Invalid Inspector Username/Password Combination", error);
					} else if (!user.isActive()) {
						log.warn("Account deactivated for *" + user.getUserName() + "*");
						
						IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", "420");
						errors.put("Invalid Inspector Username/Password Combination", error);
					} else {
						inspectorAccount = user;
					}
				} else {
					log.warn("Invalid inspector username *" + inspectorUserName + "*");
					
					IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", "420");
					errors.put("Invalid Inspector Username/Password Combination", error);
				} 
			}
		} finally {
			if (pi == null && localPi != null) {
				localPi.close();
			}
		}
		
		
		return new Object[]{integrationAccount, inspectorAccount};
	}
	
	/**
	 * Returns null on success, or a message naming the failure; it opens and closes its own
	 * persistence for the single lookup.
	 */
	private static String validateUserAccount(String username, String password) {
		PersistenceInterface pi = null;
		String returnValue = null;
		
		try {
			pi = new PersistenceInterface();
			List<User> users = pi.getUserByName(username);
			
			if (users.size() == 0) {
				returnValue = "Invalid User Name";
			} else {
				User user = users.get(0);
				if (!passwordMatches(user.getPassword(), password)) {
					returnValue = "Invalid User Name/Password Combination";
				}
			}
		} finally {
			pi.close();
		}
		
		return returnValue;
	}
	
	/**
	 * Compares the UTF-8 bytes of the stored and supplied strings for exact equality with
	 * MessageDigest.isEqual; a null supplied password never matches.
	 */
	public static boolean passwordMatches(String storedPassword, String suppliedPassword) {
		if (suppliedPassword == null) {
			return false;
		}
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(storedPassword.getBytes(utf8), suppliedPassword.getBytes(utf8));
	}
	
	/**
	 * Copies the map's values in the map's own iteration order and logs each one's code and
	 * message.
	 */
	public static List<IntegrationError> getErrorListFromMap(Map<String, IntegrationError> errorMap) {
		List<IntegrationError> errorList = new ArrayList<IntegrationError>();
		
		Set<String> keys = errorMap.keySet();
		
		for (String key : keys) {
			IntegrationError error = errorMap.get(key);
			errorList.add(error);
			log.info("Error in submission: " + error.getErrorCode() + " - " + error.getError());
		}
		
		return errorList;
	}
	
	
	/**
	 * Keeps each entry's key and copies message and code into the other error type;
	 * integrationErrorsToSoapErrors below does the reverse.
	 */
	public static Map<String, IntegrationError> soapErrorsToIntegrationErrors(Map<String, SoapError> soapErrors) {
		Map<String, IntegrationError> integrationErrors = new HashMap<String, IntegrationError>();
		
		for (Map.Entry<String, SoapError> entry : soapErrors.entrySet()) {
			IntegrationError error = new IntegrationError(entry.getValue().getError(), entry.getValue().getErrorCode());
			integrationErrors.put(entry.getKey(), error);
		}
		
		return integrationErrors;
	}
	
	public static Map<String, SoapError> integrationErrorsToSoapErrors(Map<String, IntegrationError> integrationErrors) {
		Map<String, SoapError> soapErrors = new HashMap<String, SoapError>();

		for (Map.Entry<String, IntegrationError> entry : integrationErrors.entrySet()) {
			SoapError error = new SoapError(entry.getValue().getError(), entry.getValue().getErrorCode());
			soapErrors.put(entry.getKey(), error);
		}
		
		return soapErrors;
	}
	
	/**
	 * Drops the keys, so one SoapError per map entry is returned.
	 */
	public static List<SoapError> integrationErrorsToSoapErrorsList(Map<String, IntegrationError> integrationErrors) {
		List<SoapError> soapErrors = new ArrayList<SoapError>();
		for (Map.Entry<String, IntegrationError> entry : integrationErrors.entrySet()) {
			SoapError error = new SoapError(entry.getValue().getError(), entry.getValue().getErrorCode());
			soapErrors.add(error);
		}
		
		return soapErrors;		
	}
	
	/**
	 * Keys each error by its message, so two list errors with the same message leave only the
	 * later one in the map.
	 */
	public static Map<String, SoapError> soapErrorListToMap(List<SoapError> errorList) {
		Map<String, SoapError> errorMap = new HashMap<String, SoapError>();
		for (SoapError error : errorList) {
			errorMap.put(error.getError(), error);
		}
		
		return errorMap;
	}
	
	public static List<IntegrationProperty> getIntegrationProperties(List<ResidentialProperty> properties) {
		List<IntegrationProperty> integrationProperties = new ArrayList<IntegrationProperty>();
		
		for (ResidentialProperty property : properties) {
			integrationProperties.add(IntegrationServletUtility.getIntegrationProperty(property));
		}
		
		return integrationProperties;
	}

	/**
	 * Copies the stored property into its integration form; the property id becomes the
	 * integration propertyId.
	 */
	public static IntegrationProperty getIntegrationProperty(ResidentialProperty property) {
		IntegrationProperty integrationProperty = new IntegrationProperty();
		
		integrationProperty.setBuyersAgentEmails(property.getBuyersAgentEmails());
		integrationProperty.setBuyersAttorneyEmails(property.getBuyersAttorneyEmails());
		integrationProperty.setCity(property.getCity());
		integrationProperty.setClientEmails(property.getClientEmails());
		integrationProperty.setEscrowAgentEmails(property.getEscrowAgentEmails());
		integrationProperty.setFirstName(property.getFirstName());
		integrationProperty.setInspectionDate(property.getInspectionDate());
		integrationProperty.setInspectorName(property.getInspectorName());
		integrationProperty.setLastName(property.getLastName());
		integrationProperty.setOtherEmails(property.getOtherEmails());
		integrationProperty.setPhoneNumber((property.getPhoneNumber()));
		integrationProperty.setPropertyId(property.getId());
		integrationProperty.setSellersAgentEmails(property.getSellersAgentEmails());
		integrationProperty.setSellersAttorneyEmails(property.getSellersAttorneyEmails());
		integrationProperty.setState(property.getState());
		integrationProperty.setStreet(property.getStreet());
		integrationProperty.setTransactionCoordinatorEmails(property.getTransactionCoordinatorEmails());
		integrationProperty.setZipcode(property.getZipcode());
		integrationProperty.setCountry(property.getCountry());
		integrationProperty.setForBuyer(property.isForBuyer());
		integrationProperty.setPropertyType(property.getTypeOfProperty());
		integrationProperty.setSewerScope(property.isSewerScope());
		
		// The NXT package is set only when the options map has that key, so absent options leave
		// the field unset.
		if (property.getOptions().containsKey("NXTPackage")) {
			integrationProperty.setNxtPackage(property.getOptions().get("NXTPackage"));
		}
		
		if (property.getRecallChek() != null) {
			// Appliances are copied without recall data, so property listings never carry recall
			// details.
			integrationProperty.getAppliances().addAll(IntegrationServletUtility.getIntegrationAppliances(property.getRecallChek().getAppliances1(), false));
		}
		
		
		return integrationProperty;
	}
	
	/**
	 * Builds one integration appliance per input, in order. When provideRecallData is true, each
	 * identified recall is attached except those whose recall is a class action lawsuit.
	 */
	public static List<IntegrationAppliance> getIntegrationAppliances(List<Appliance> appliances, boolean provideRecallData) {
		List<IntegrationAppliance> integrationAppliances = new ArrayList<IntegrationAppliance>();
		
		for (Appliance appliance : appliances) {
			IntegrationAppliance integrationAppliance = getIntegrationAppliance(appliance);
			integrationAppliances.add(integrationAppliance);
			
			if (provideRecallData) {
				for (IdentifiedRecall recall : appliance.getIdentifiedRecalls()) {
					if (!recall.getRecall().isClassActionLawsuit()) {
						integrationAppliance.getRecalls().add(new IntegrationRecall(recall));
					}
				}
			}
		}
		
		return integrationAppliances;
	}
	
	/**
	 * Maps an appointment rather than a stored property: there are no attorney, escrow or
	 * transaction coordinator emails, but closing date, new-construction flag, square footage and
	 * notes are copied, and the appointment id becomes the propertyId.
	 */
	public static IntegrationProperty getIntegrationProperty(Appointment appointment) {
		IntegrationProperty integrationProperty = new IntegrationProperty();
		
		integrationProperty.setBuyersAgentEmails(appointment.getBuyersAgentEmails());
		integrationProperty.setCity(appointment.getCity());
		integrationProperty.setClientEmails(appointment.getClientEmails());
		integrationProperty.setFirstName(appointment.getFirstName());
		integrationProperty.setInspectionDate(appointment.getInspectionDate());
		integrationProperty.setInspectorName(appointment.getInspectorName());
		integrationProperty.setLastName(appointment.getLastName());
		integrationProperty.setOtherEmails(appointment.getOtherEmails());
		integrationProperty.setPhoneNumber((appointment.getPhoneNumber()));
		integrationProperty.setPropertyId(appointment.getId());
		integrationProperty.setSellersAgentEmails(appointment.getSellersAgentEmails());
		integrationProperty.setState(appointment.getState());
		integrationProperty.setStreet(appointment.getStreet());
		integrationProperty.setZipcode(appointment.getZipcode());
		integrationProperty.setCountry(appointment.getCountry());
		integrationProperty.setClosingDate(appointment.getClosingDate());
		integrationProperty.setForBuyer(appointment.isForBuyer());
		integrationProperty.setNewHomeConstruction(appointment.isNewHomeConstruction());
		integrationProperty.setSquareFootage(appointment.getSquareFootage());
		integrationProperty.setNotes(appointment.getNotes());
		
		return integrationProperty;
	}
	
	
	/**
	 * Copies only the descriptive fields; recalls are added by getIntegrationAppliances when asked
	 * for.
	 */
	private static IntegrationAppliance getIntegrationAppliance(Appliance appliance) {
		IntegrationAppliance integrationAppliance = new IntegrationAppliance();
		
		integrationAppliance.setBrand(appliance.getBrand());
		integrationAppliance.setModelNumber(appliance.getModelNumber());
		integrationAppliance.setNameOfProduct(appliance.getNameOfProduct());
		integrationAppliance.setCannotIdentifyReason(appliance.getCannotIdentifyReason());
		integrationAppliance.setNotes(appliance.getNotes());
		integrationAppliance.setSerialNumber(appliance.getSerialNumber());
		
		return integrationAppliance;
	}
	
	/**
	 * The numeric agent id is turned into a string, and concierge services are copied one by one
	 * into the integration agent's own list.
	 */
	public static IntegrationAgent getIntegrationAgent(Agent agent) {
		IntegrationAgent integrationAgent = new IntegrationAgent();
		
		integrationAgent.setAgentId("" + agent.getId());
		integrationAgent.setAddress(agent.getAddress());
		integrationAgent.setCity(agent.getCity());
		integrationAgent.setCompanyName(agent.getCompanyName());
		integrationAgent.setFirstName(agent.getFirstName());
		integrationAgent.setLastName(agent.getLastName());
		integrationAgent.setPhoneNumber((agent.getPhoneNumber()));
		integrationAgent.setPrimaryEmail(agent.getPrimaryEmail());
		integrationAgent.setState(agent.getState());
		integrationAgent.setWebsite(agent.getWebsite());
		integrationAgent.setZipcode(agent.getZipcode());
		integrationAgent.setConciergeStatus(agent.getConciergeStatus());
		for (String conciergeService : agent.getConciergeServices()) {
			integrationAgent.getConciergeServices().add(conciergeService);
		}
		
		// A link is set only when the agent has the image; the two links differ only in their
		// logoType parameter, and both use the agent id.
		if (agent.getLogo() != null) {
			String logoLink = "http://recall-service.example/ShowLogo?agentId=" + agent.getId() + "&logoType=agentPhoto";
			integrationAgent.setAgentPictureLogoLink(logoLink);
		}
		
		if (agent.getCompanyLogo() != null) {
			String logoLink = "http://recall-service.example/ShowLogo?agentId=" + agent.getId() + "&logoType=agentLogo";
			integrationAgent.setAgentCompanyLogoLink(logoLink);
		}
		
		return integrationAgent;
	}
	
	/**
	 * A null error list tells the response there were no errors. The serialized body goes to the
	 * writer unflushed, so the caller must still set the content type, for example with
	 * getContentType.
	 */
	public static void sendResponse(String confirmationNumber, Map<String, IntegrationError> errors, boolean jsonResponse, PrintWriter out) {
		IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : getErrorListFromMap(errors));
		
		String xmlResponse = integrationReponse.getResponse(jsonResponse);
		
		log.debug("Integration Response - " + xmlResponse);
		
		out.print(xmlResponse);
	}
	
	/**
	 * Maps field-name errors through the fixed table from getErrorResponseMapping.
	 */
	public static Map<String, IntegrationError> getErrorResponse(Map<String, String> errors) {
		return getErrorResponse(errors, getErrorResponseMapping());
	}
	
	/**
	 * Field names missing from the mapping are dropped. Results are keyed by message, so
	 * inspectorUserName and inspectorPassword errors together yield one 420 entry.
	 */
	public static Map<String, IntegrationError> getErrorResponse(Map<String, String> errors, Map<String, IntegrationError> errorMapping) {
		Map<String, IntegrationError> errorResponses = new HashMap<String, IntegrationError>();
		
		for (Map.Entry<String, String> error : errors.entrySet()) {
			IntegrationError integrationError = errorMapping.get(error.getKey());
			
			if (integrationError == null) {
				continue;
			}
			
			errorResponses.put(integrationError.getError(), integrationError);
		}
		
		return errorResponses;
	}
	
	/**
	 * Built anew on each call, so callers may change the returned map freely.
	 */
	private static Map<String, IntegrationError> getErrorResponseMapping() {
		Map<String, IntegrationError> errorResponses = new HashMap<String, IntegrationError>();
		errorResponses.put("confirmation", new IntegrationError("Appointment does not exist for propertyId submitted", "456"));
		errorResponses.put("inspectorUserName", new IntegrationError("Invalid Inspector Username/Password Combination", "420"));
		errorResponses.put("inspectorPassword", new IntegrationError("Invalid Inspector Username/Password Combination", "420"));
		errorResponses.put("integrationUserName", new IntegrationError("Invalid Integration Username/Password Combination", "421"));
		
		return errorResponses;
	}
	
	/**
	 * Replaces each String value with its filtered form; values that are not Strings, null
	 * included, are left as they are.
	 */
	public static void filterValues(Map<String, Object> values) {
		for (Map.Entry<String, Object> value : values.entrySet()) {
			if (value.getValue() instanceof String) {
				// Putting to a key that already exists only changes its value, so the map is not
				// structurally changed during the loop.
				values.put(value.getKey(), filterApplianceValue(value.getKey(), (String)value.getValue()));
			}
		}
	}
	
	/**
	 * Only fields whose names start with appliance, make, model or serialNumber are cleaned. One
	 * trailing period is dropped first, then the first matching leading label and the whitespace
	 * after it.
	 */
	private static String filterApplianceValue(String name, String value) {
		String filteredValue = value;
		
		if (name.startsWith("appliance") || name.startsWith("make") || name.startsWith("model") || name.startsWith("serialNumber")) {
			if (filteredValue.endsWith(".")) {
				filteredValue = filteredValue.substring(0, filteredValue.length() - 1);
			}
			
			// Array order matters: longer labels come before their prefixes, so the colon is
			// removed too. For "Model #: ABC123.", the period goes, no earlier label matches,
			// "Model #:" matches before "Model #", and trimming leaves "ABC123".
			for (String filter : getApplianceValuesToFilter()) {
				// Each label is tried as written and then fully upper-cased before the next label,
				// so "MODEL #2 X" gives "X"; mixed-case variants other than these are not
				// stripped.
				if (filteredValue.startsWith(filter)) {
					filteredValue = filteredValue.substring(filter.length()).trim();
					break;
				} else if (filteredValue.startsWith(filter.toUpperCase())) {
					filteredValue = filteredValue.substring(filter.toUpperCase().length()).trim();
					break;
				}
			}
		}
		
		return filteredValue;
	}
	
	private static String[] getApplianceValuesToFilter() {
		return new String[]{"Appliance Type:", "Appliance Type",
				"Manufacturer:", "manufacturer:", "Manufacturer", "manufacturer", "#2 Manufacturer:",
				"Model #2:", "Model Number 2:", "Model #2", "Model Number 2", "Model 2:", "Model # :", "Model #:", "Model Number:", "Model #", "Model Number", "Model:",
				"Serial #2:", "Serial Number 2:", "Serial #2", "Serial Number 2", "Serial 2:", "Serial # :", "Serial #:", "Serial Number:", "Serial #", "Serial Number", "Serial:", 
				"Brand:", "Brand"};
	}

	/**
	 * Sets a company's lead type to Porch and, when the cost per inspection reaches
	 * the threshold, marks it for a free ISN.
	 * @param company
	 * @return the cost per inspection, or 0 when the company has no leads program
	 */
	public static float upgradeCompanyToPorch(BillableGroup company) {
		// Without a leads program nothing is changed and 0 is returned.
		if (company.getNewLeadsProgram() == null) {
			return 0.0f;
		}
		
		float costPerInspection = getCostPerInspection(company);
		// Example: a cost of exactly 10.0 qualifies, 9.99 does not. Below the threshold any
		// existing leadModifier is left untouched.
		boolean freeISN = (costPerInspection >= FREE_ISN_THRESHOLD);
		
		company.getCompanyPreferences().getPreferences().put("leadType", "Porch");
		if (freeISN) {
			company.getCompanyPreferences().getPreferences().put("leadModifier", "Free ISN");
		}
		
		return costPerInspection;
	}
	
	/**
	 * Starts from the leads program's inspection fee and adds one price per add-property default;
	 * only each entry's key counts, and its value is ignored.
	 */
	private static float getCostPerInspection(BillableGroup company) {
		float inspectionCost = company.getNewLeadsProgram() != null ? company.getNewLeadsProgram().getInspectionFee() : 0;
		
		for (Map.Entry<String, String> entry : company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().entrySet()) {
			float productCost = 0;
			LeadsProgram leadsProgram = company.getNewLeadsProgram();
			TrialPeriod trialPeriod = company.getTrialPeriod();
			
			// A price in the top tier's product table wins over the named product prices below.
			// Keys found in neither add nothing.
			if (leadsProgram != null && leadsProgram.getTiers().get(leadsProgram.getMaxTier()).getProducts().containsKey(entry.getKey())) {
				productCost = leadsProgram.getTiers().get(leadsProgram.getMaxTier()).getProducts().get(entry.getKey());
			} else if ("recallchek".equals(entry.getKey())) {
				// Named products are charged at the billing price only when today falls outside
				// that product's trial period.
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getRecallChekStartDate(), trialPeriod.getRecallChekDuration())) {
					productCost = company.getBillingSettings().getRecallchekPrice();
				}
			} else if ("limitedWarranty".equals(entry.getKey())) {
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getLimitedWarrantyStartDate(), trialPeriod.getLimitedWarrantyDuration())) {
					productCost = company.getBillingSettings().getPrice90Day();
				}
			} else if ("sewerGuard".equals(entry.getKey())) {
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getSewerGuardStartDate(), trialPeriod.getSewerGuardDuration())) {
					productCost = company.getBillingSettings().getPriceSewerGuard();
				}
			} else if ("moldSafe".equals(entry.getKey())) {
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getMoldSafeStartDate(), trialPeriod.getMoldSafeDuration())) {
					productCost = company.getBillingSettings().getPriceMoldSafe();
				}
			} else if ("termiteProtection".equals(entry.getKey())) {
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getTermiteStartDate(), trialPeriod.getTermiteDuration())) {
					productCost = company.getBillingSettings().getPriceTermiteWarranties();
				}
			} else if ("radonProtection".equals(entry.getKey())) {
				if (!InvoiceUtility.isInTrialPeriod(new Date(), trialPeriod.getRadonStartDate(), trialPeriod.getRadonDuration())) {
					productCost = company.getBillingSettings().getPriceRadon();
				}
			}
			
			// Example: fee 5, defaults recallchek and sewerGuard, top tier prices sewerGuard at 3,
			// and recallchek's trial is over with a price of 4; the total is 5 + 3 + 4 = 12, which
			// meets the free ISN threshold.
			inspectionCost += productCost;
		}
		
		return inspectionCost;
	}
	
	/**
	 * Matches the body format that sendResponse writes for the same jsonResponse flag.
	 */
	public static String getContentType(boolean jsonResponse) {
		String contentType = null;
		
		if (jsonResponse) {
			contentType = "application/json";
		} else {
			contentType = "text/plain";
		}
		
		return contentType;
	}
}
