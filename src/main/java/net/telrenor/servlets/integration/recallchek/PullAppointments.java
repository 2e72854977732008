/*
 * Answers an integration request for RecallChek records that are still waiting for data, and
 * writes them back as XML or JSON. doGet checks that both credential pairs are present and valid.
 * It then queries the oldest valid records in pending-data status for the inspector's company, up
 * to a requested count. Each record comes back as an Object[] of projected columns, is rebuilt
 * into a ResidentialProperty, converted to an IntegrationProperty, and given its matched buyer's
 * agent and a multiple-inspector flag. Static helpers parse, validate, default, merge and look up
 * property data for form submissions.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAgent;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationProperty;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PullAppointments extends GenericForm {
	
	private static Logger log = Logger.getLogger(PullAppointments.class);

	private static final long serialVersionUID = -3242304565319439793L;
	
	/**
	 * Row limit used when the numAppointments parameter is absent or is not an integer.
	 */
	private static final int DEFAULT_APPOINTMENTS = 15;
	
	/**
	 * Positions within each projected row. They follow the order in which getPropertyProjections
	 * adds its PROJECTION criteria, for example typeOfProperty first at 0 and appliances1 last at
	 * 22, so reordering either side shifts every read in getPropertyFromProjections.
	 */
	public static final int PROPERTY_TYPE_INDEX = 0;
	public static final int BUYERS_AGENT_EMAIL_INDEX = 1;
	public static final int BUYERS_ATTORNEY_EMAIL_INDEX = 2;
	public static final int CITY_INDEX = 3;
	public static final int CLIENT_EMAIL_INDEX = 4;
	public static final int ESCROW_AGENT_EMAIL_INDEX = 5;
	public static final int FIRST_NAME_INDEX = 6;
	public static final int INSPECTION_DATE_INDEX = 7;
	public static final int INSPECTOR_NAME_INDEX = 8;
	public static final int LAST_NAME_INDEX = 9;
	public static final int OTHER_EMAIL_INDEX = 10;
	public static final int PHONE_NUMBER_INDEX = 11;
	public static final int ID_INDEX = 12;
	public static final int SELLERS_AGENT_EMAIL_INDEX = 13;
	public static final int SELLERS_ATTORNEY_EMAIL_INDEX = 14;
	public static final int STATE_INDEX = 15;
	public static final int STREET_INDEX = 16;
	public static final int TRANSACTION_COORDINATOR_EMAIL_INDEX = 17;
	public static final int ZIPCODE_INDEX = 18;
	public static final int COUNTRY_INDEX = 19;
	public static final int FOR_BUYER_INDEX = 20;
	public static final int SEWER_SCOPE_INDEX = 21;
	public static final int APPLIANCES_INDEX = 22;
	
	/**
	 * Request parameter read directly from the request, not from the values map, to set the row
	 * limit.
	 */
	private static final String NUM_APPOINTMENTS = "numAppointments";

	/**
	 * Credentials and the json flag come from the values map, while userAmpersand and
	 * numAppointments are read as raw request parameters. A missing credential pair skips all
	 * database work and produces an error response. If validateLogin rejects the credentials, an
	 * error response is sent and the method returns early. Otherwise a success response carries
	 * the found properties. In every case the PersistenceInterface opened here is closed in the
	 * finally block.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		
		String confirmationNumber = null;
		String integrationUserName = (String)values.get("integrationUserName");
		String integrationPassword = (String)values.get("integrationPassword");
		String inspectorUserName = (String)values.get("inspectorUserName");
		String inspectorPassword = (String)values.get("inspectorPassword");
		// Only the presence of the parameter matters, so any value, even an empty one, keeps the
		// ampersands. The variable name differs from the parameter name "userAmpersand".
		boolean useAmpersand = request.getParameter("userAmpersand") != null;
		// The presence of a json key selects JSON output, whatever its value.
		boolean jsonResponse = values.containsKey("json");
		
		IntegrationResponse integrationReponse = null;
		log.info("Got a /recallchek/integration/PullAppointments Request for " + integrationUserName +
				 " - " + inspectorUserName);
		
		
		try {
			// Errors are keyed by their message, so each problem is recorded at most once. Code
			// 421 marks the integration pair and 420 marks the inspector pair.
			if(integrationUserName == null || integrationPassword == null) {
				IntegrationError error = new IntegrationError("Invalid Integration Username/Password Combination", 
															  "421");
				errors.put("Invalid Integration Username/Password Combination", error);
			}
			
			if(inspectorUserName == null || inspectorPassword == null) {
				IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", 
															  "420");
				errors.put("Invalid Inspector Username/Password Combination", error);
			}
			
			BillableGroup company = null;
			Inspector inspector = null;
			List<String> inspectorNames = null;
			
			// Reached only when both the integration and the inspector username/password pairs
			// were supplied.
			if(errors.size() == 0) {
				log.info("Got valid login information for /recallchek/integration/PullAppointments Request " + integrationUserName +
						 " - " + inspectorUserName);
				// Opened only on this branch, which is why the finally block tests pi for null
				// before closing it.
				pi = new PersistenceInterface();

				String numAppointmentsString = request.getParameter(NUM_APPOINTMENTS);
				
				List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				int numAppointments = DEFAULT_APPOINTMENTS;

				// validateLogin may add errors to the same map. If it does, the response is sent
				// with a null confirmation number and the method returns, and the finally block
				// still closes pi.
				IntegrationServletUtility.validateLogin(pi,
														integrationUserName, integrationPassword, 
														inspectorUserName, inspectorPassword, 
														errors);
				
				if(errors.size() > 0) {
					IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
					return;
				}
				// This lookup by username is the company used when no inspector matches. When an
				// inspector is found, the company is replaced by the inspector's own company and
				// rows are narrowed with a LIKE on that inspector's name.
				company = DatabaseRoutines.getCompanyByUsername(pi, inspectorUserName);
				//attempt to get inspector
				inspector = DatabaseRoutines.getInspectorByUserName(pi, inspectorUserName);
				
				if(inspector != null) {
					company = inspector.getCompany();
					constraints.add(new SearchCriteria("property.inspectorName", inspector.getInspectorName(), SearchCriteria.searchTypes.LIKE));
				}

				// A non-numeric value is logged and the default of 15 is kept.
				if(numAppointmentsString != null) {
					try {
						numAppointments = Integer.parseInt(numAppointmentsString);
					} catch(NumberFormatException e) {
						log.warn(e,e);
					}
				}
				
				// All inspector names of the company plus the company contact name.
				// hasMultipleInspectors compares each property's inspector name against this list.
				inspectorNames = pi.getSession().createSQLQuery("select inspectorname from inspectors where company = '" + company.getId() + "'").list();
				inspectorNames.add(company.getContactName());
				
				// The aliases let the criteria below refer to property.* and company.* paths. Rows
				// are limited to this company, PENDING_DATA status and valid=true, and are sorted
				// by dateSubmitted ascending, so with the default limit the 15 oldest pending
				// records are returned.
				constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("company.id", company.getId(), SearchCriteria.searchTypes.EQUALITY));
				constraints.add(new SearchCriteria("releaseStatus", RecallChek.ReleaseStatus.PENDING_DATA, SearchCriteria.searchTypes.EQUALITY));
				constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
				constraints.add(new SearchCriteria("dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));

				// The projection criteria go last. They turn each result into an Object[] rather
				// than an entity.
				constraints.addAll(getPropertyProjections());

				// numAppointments and 0 are passed along with the criteria. Each returned row is
				// read through the *_INDEX constants.
				List<Object[]> propertyInfos = pi.searchClassByCriteria(RecallChek.class, constraints, numAppointments, 0);
				List<IntegrationProperty> properties = new ArrayList<IntegrationProperty>();
				// Used as a set: keys and values are the same address, so an email shared by
				// several rows is kept once and all agents are fetched in a single query.
				Map<String, String> agentEmailsMap = new HashMap<String, String>();
				
				// First pass: gather every buyer's agent address across all rows before any agent
				// lookup.
				for(Object[] propertyInfo : propertyInfos) {
					String buyersAgentEmails = propertyInfo[BUYERS_AGENT_EMAIL_INDEX] != null ? (String)propertyInfo[BUYERS_AGENT_EMAIL_INDEX] : null;
					if(buyersAgentEmails != null) {
						for(String email : SendEmail.getEmailList(buyersAgentEmails)) {
							agentEmailsMap.put(email, email);
						}
					}
				}
	
				List<String> agentEmails = ConversionUtility.mapToList(agentEmailsMap);
				// The agent query is skipped when no row has a buyer's agent email, leaving an
				// empty list.
				List<Agent> availableAgents = agentEmails.size() > 0 ? DatabaseRoutines.getAgentsByEmails(pi, agentEmails) : new ArrayList<Agent>();

				// Options for all rows are loaded in one query and then looked up per property by
				// id.
				Map<Long, Map<String, String>> optionsByProperty = getOptionsByProperties(pi, propertyInfos);
				
				// Second pass: rebuild and convert each row, keeping the query's dateSubmitted
				// order.
				for(Object[] propertyInfo : propertyInfos) {
					ResidentialProperty residentialProperty = getPropertyFromProjections(propertyInfo, optionsByProperty);
					IntegrationProperty property = IntegrationServletUtility.getIntegrationProperty(residentialProperty);
					property.setMultipleInspectors(hasMultipleInspectors(inspectorNames, property.getInspectorName()));
					
					if(property.getBuyersAgentEmails() != null) {
						List<Long> appliedAgents = new ArrayList<Long>();
						for(String email : SendEmail.getEmailList(property.getBuyersAgentEmails())) {
							for(Agent availableAgent : availableAgents) {
								if(availableAgent.isActive() && !appliedAgents.contains(availableAgent.getId())) {
									for(String agentEmail : availableAgent.getEmails()) {
										if(email.toLowerCase().equals(agentEmail.toLowerCase())) {
											IntegrationAgent integrationAgent = IntegrationServletUtility.getIntegrationAgent(availableAgent);
											property.setAgent(integrationAgent);
											appliedAgents.add(availableAgent.getId());
										}
									}
								}
							}
						}
					}
					properties.add(property);
				}
				
				// A success response has no confirmation number and no errors, only the list of
				// properties, which may be empty.
				integrationReponse = new IntegrationResponse(null, null, properties);
			} else {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				// Reached only when a credential pair was missing, so the error map is non-empty
				// and is turned into an error list.
				integrationReponse = new IntegrationResponse(confirmationNumber, 
															 errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
			}
			
			// The json flag selects the rendering, and xmlResponse holds the result whichever
			// format was chosen.
			String xmlResponse = integrationReponse.getResponse(jsonResponse);
			// Unless a userAmpersand parameter is present, every escaped "&amp;" in the rendered
			// XML or JSON is replaced by the word "and". For example, "Smith &amp; Jones" is sent
			// as "Smith and Jones".
			xmlResponse = useAmpersand ? xmlResponse : xmlResponse.replace("&amp;", "and");
			// The full response body is logged at info level before it is written.
			log.info(xmlResponse);
			out.print(xmlResponse);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * POST requests are handled exactly like GET.
	 */
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Builds one IN query from the rows' property ids, for example ids 7 and 9 give "in (7, 9)".
	 * Each result row is read as property id, value, key, and grouped into a key-to-value map per
	 * property. If a key repeats for one property, the later row overwrites the earlier one. With
	 * no rows, no query runs and an empty map is returned.
	 */
	private Map<Long, Map<String, String>> getOptionsByProperties(PersistenceInterface pi, List<Object[]> propertyInfos) {
		Map<Long, Map<String, String>> optionsByProperties = new HashMap<Long, Map<String, String>>();
		
		List<Long> propertyIds = getPropertyIds(propertyInfos);
		
		if(propertyIds.size() > 0) {
			String propertyIdsString = StringUtils.join(propertyIds, ", ");

			String query = "select * from newproperties_options where newproperties_id in (" + 
					propertyIdsString + ")";

			List<Object[]> options = pi.getSession().createSQLQuery(query).list();
			
			for(Object[] option : options) {
				// The native SQL id arrives as a BigInteger. Converting it to long means the map
				// keys are boxed as Long, matching the Long lookups made with ID_INDEX values in
				// getPropertyFromProjections.
				long propertyId = ((BigInteger)option[0]).longValue();
				String value = (String)option[1];
				String mapKey = (String)option[2];
				
				// Creates the inner map on the first option row seen for a property.
				if(!optionsByProperties.containsKey(propertyId)) {
					optionsByProperties.put(propertyId, new HashMap<String, String>());
				}
				
				optionsByProperties.get(propertyId).put(mapKey, value);
			}
		}
		
		return optionsByProperties;
	}

	/**
	 * Collects the ID_INDEX column from each row, in row order. The value is cast to Long, so that
	 * column must hold a Long.
	 */
	private List<Long> getPropertyIds(List<Object[]> propertyInfos) {
		List<Long> propertyIds = new ArrayList<Long>();
		
		for(Object[] propertyInfo : propertyInfos) {
			propertyIds.add((Long)propertyInfo[ID_INDEX]);
		}
		
		return propertyIds;
	}

	/**
	 * Counts distinct names from the list that occur as case-sensitive substrings of the
	 * property's inspector name, and returns true at two or more. For example, the list ["Ann
	 * Lee", "Bob Roy", "Ann Lee"] against "Ann Lee / Bob Roy" counts Ann Lee once and Bob Roy
	 * once, giving 2 and true. A null inspectorName stops the loop before it starts, giving false,
	 * and null list entries are skipped.
	 */
	private boolean hasMultipleInspectors(List<String> inspectorNames, String inspectorName) {
		int numInspectors = 0;
		List<String> namesIdentified = new ArrayList<String>();
 		
		for(int i = 0; i < inspectorNames.size() && inspectorName != null; i++) {
			String inspectorNameToSearch = inspectorNames.get(i);
			
			if(inspectorNameToSearch != null && !namesIdentified.contains(inspectorNameToSearch) && inspectorName.contains(inspectorNameToSearch)) {
				namesIdentified.add(inspectorNameToSearch);
				numInspectors++;
			}
		}
		
		return numInspectors > 1;
	}

	/**
	 * Rebuilds a ResidentialProperty from one projected row. A missing options entry and a null
	 * appliance column become an empty map and an empty list. The id, forBuyer and sewerScope
	 * columns are unboxed into primitives, so a null in any of them throws a NullPointerException.
	 */
	private ResidentialProperty getPropertyFromProjections(Object[] projections, Map<Long, Map<String, String>> optionsByProperty) {
		ResidentialProperty property = new ResidentialProperty();
		RecallChek recallChek = new RecallChek();
		
		String buyersAgentEmails = (String)projections[BUYERS_AGENT_EMAIL_INDEX];
		String buyersAttorneyEmails = (String)projections[BUYERS_ATTORNEY_EMAIL_INDEX];
		String city = (String)projections[CITY_INDEX];
		String clientEmails = (String)projections[CLIENT_EMAIL_INDEX];
		String escrowAgentEmails = (String)projections[ESCROW_AGENT_EMAIL_INDEX];
		String firstName = (String)projections[FIRST_NAME_INDEX];
		Date inspectionDate = (Date)projections[INSPECTION_DATE_INDEX];
		String inspectorName = (String)projections[INSPECTOR_NAME_INDEX];
		String lastName = (String)projections[LAST_NAME_INDEX];
		String otherEmails = (String)projections[OTHER_EMAIL_INDEX];
		String phoneNumber = (String)projections[PHONE_NUMBER_INDEX];
		long id = (Long)projections[ID_INDEX];
		String sellersAgentEmails = (String)projections[SELLERS_AGENT_EMAIL_INDEX];
		String sellersAttorneyEmails = (String)projections[SELLERS_ATTORNEY_EMAIL_INDEX];
		String state = (String)projections[STATE_INDEX];
		String street = (String)projections[STREET_INDEX];
		String transactionCoordinatorEmails = (String)projections[TRANSACTION_COORDINATOR_EMAIL_INDEX];
		String zipcode = (String)projections[ZIPCODE_INDEX];
		String country = (String)projections[COUNTRY_INDEX];
		boolean forBuyer = (Boolean)projections[FOR_BUYER_INDEX];
		boolean sewerScope = (Boolean)projections[SEWER_SCOPE_INDEX];
		String propertyType = (String)projections[PROPERTY_TYPE_INDEX];
		// The appliances1 projection is cast unchecked to a List of Appliance.
		List<Appliance> appliances = projections[APPLIANCES_INDEX] != null ? (List<Appliance>)projections[APPLIANCES_INDEX] : new ArrayList<Appliance>();
		Map<String, String> options = optionsByProperty.containsKey(id) ? optionsByProperty.get(id) : new HashMap<String, String>();
		
		property.setBuyersAgentEmails(buyersAgentEmails);
		property.setBuyersAttorneyEmails(buyersAttorneyEmails);
		property.setCity(city);
		property.setClientEmails(clientEmails);
		property.setEscrowAgentEmails(escrowAgentEmails);
		property.setFirstName(firstName);
		property.setInspectionDate(inspectionDate);
		property.setInspectorName(inspectorName);
		property.setLastName(lastName);
		property.setOtherEmails(otherEmails);
		property.setPhoneNumber(phoneNumber);
		property.setSellersAgentEmails(sellersAgentEmails);
		property.setSellersAttorneyEmails(sellersAttorneyEmails);
		property.setState(state);
		property.setStreet(street);
		property.setTransactionCoordinatorEmails(transactionCoordinatorEmails);
		property.setZipcode(zipcode);
		property.setCountry(country);
		property.setForBuyer(forBuyer);
		property.setSewerScope(sewerScope);
		property.setOptions(options);
		property.setTypeOfProperty(propertyType);
		property.setId(id);
		
		// The new RecallChek holds only the appliance list. It is added as the property's product
		// so later conversion can find it.
		recallChek.setAppliances1(appliances);
		
		property.getProducts().add(recallChek);
		
		return property;
	}

	/**
	 * Each PROJECTION criterion contributes one column, in the order added here. This order
	 * defines the row positions named by the *_INDEX constants, so a new column needs both a
	 * criterion here and a matching constant.
	 */
	private List<SearchCriteria> getPropertyProjections() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property.typeOfProperty", "property.typeOfProperty", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.buyersAgentEmails", "property.buyersAgentEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.buyersAttorneyEmails", "property.buyersAttorneyEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.city", "property.city", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.clientEmails", "property.clientEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.escrowAgentEmails", "property.escrowAgentEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.firstName", "property.firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectionDate", "property.inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectorName", "property.inspectorName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName", "property.lastName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.otherEmails", "property.otherEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.phoneNumber", "property.phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.id", "property.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.sellersAgentEmails", "property.sellersAgentEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.sellersAttorneyEmails", "property.sellersAttorneyEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state", "property.state", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street", "property.street", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.transactionCoordinatorEmails", "property.transactionCoordinatorEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.zipcode", "property.zipcode", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.country", "property.country", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.forBuyer", "property.forBuyer", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.sewerScope", "property.sewerScope", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("appliances1", "appliances1", SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}

	/**
	 * Logs the client and address, then adds one IntegrationError per invalid-field key. The error
	 * code is looked up by that key in IntegrationConstants, and a key missing from that map gets
	 * a null code. Errors are keyed by message, so a key already in errors is replaced.
	 */
	private void setErrors(Map<String, IntegrationError> errors,
			   			   Map<String, Boolean> invalidFieldMap,
			   			   String integrationUserName,
			   			   String inspectorUserName,
			   			   ResidentialProperty property) {

		log.warn("Invalid data submitted to integration/SubmitProperty " + integrationUserName + ", " + inspectorUserName +
				 " ClientName: " + property.getFirstName() + " " + property.getLastName() +
				 " Address: " + property.getStreet());
		Set<String> keys = invalidFieldMap.keySet();
		
		for(String key : keys) {
			IntegrationError error = new IntegrationError(key, IntegrationConstants.getErrorCodeMap().get(key));
			errors.put(key, error);
			log.warn("Error: " + error.getError());
		}
	}

	protected ResidentialProperty getPropertyFromForm(HttpServletRequest request, ResidentialProperty property) {
		property.setInspectorName(request.getParameter("inspectorName"));
		property.setFirstName(request.getParameter("firstName"));
		property.setLastName(request.getParameter("lastName"));
		property.setPhoneNumber(request.getParameter("phoneNumber"));
		
		String numEmails = request.getParameter("numEmails");
		int maxEmails = 0;
		
		try {
			// A missing parameter also throws NumberFormatException, so maxEmails stays 0 and no
			// emails are read.
			maxEmails = Integer.parseInt(numEmails);
		} catch(NumberFormatException e) {
			log.warn("Invalid value for numEmails: " + numEmails);
		}
		
		for(int i = 0; i < maxEmails; i++) {
			String emailType = request.getParameter("emailType" + i);
			String email = request.getParameter("email" + i);
			
			if(ServletUtility.isValidString(emailType) && ServletUtility.isValidString(email)) {
				email = email.trim();
				emailType = emailType.trim();
				EmailType emailTypeEnum = null;
				
				try {
					// A type string that does not map to an EmailType constant is stored as OTHER.
					emailTypeEnum = EmailType.valueOf(EmailType.webStringToEnumString(emailType));
				} catch(IllegalArgumentException e) {
					log.warn(e);
					log.info("Setting Email Type to Other.  Got " + emailType);
					emailTypeEnum = EmailType.OTHER;
				}
				
				String fieldValue = email;
				
				if(property.getEmails().containsKey(emailTypeEnum)) {
					fieldValue = property.getEmails().get(emailTypeEnum) + ";" + email;
				}
				
				if(EmailType.CLIENT.equals(emailTypeEnum)) {
					property.setClientEmails(fieldValue);
				} else if(EmailType.BUYERS_AGENT.equals(emailTypeEnum)) {
					property.setBuyersAgentEmails(fieldValue);
				} else if(EmailType.BUYERS_ATTORNEY.equals(emailTypeEnum)) {
					property.setBuyersAttorneyEmails(fieldValue);
				} else if(EmailType.SELLERS_AGENT.equals(emailTypeEnum)) {
					property.setSellersAgentEmails(fieldValue);
				} else if(EmailType.SELLERS_ATTORNEY.equals(emailTypeEnum)) {
					property.setSellersAttorneyEmails(fieldValue);
				} else if(EmailType.OTHER.equals(emailTypeEnum)) {
					property.setOtherEmails(fieldValue);
				} else {
					if(property.getEmails().containsKey(EmailType.OTHER)) {
						fieldValue = property.getEmails().get(EmailType.OTHER) + ";" + email;
					} 
					
					property.setOtherEmails(fieldValue);
				}
			}
		}
		
		property.setStreet(request.getParameter("address"));
		property.setCity(request.getParameter("city"));
		property.setState(request.getParameter("state"));
		property.setZipcode(request.getParameter("zipcode"));
		property.setInspectionDate(FormatUtility.getDateFromField(request.getParameter("inspectionDate")));
		property.setDateSubmitted(new Date());
		
		// The RecallChek is linked to the property and added to the products before the appliances
		// are read, because each Appliance is constructed with this RecallChek.
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		property.getProducts().add(recallChek);
		
		property.getRecallChek().setAppliances1(getAppliancesFromForm(request, recallChek));
		// The integration username becomes the last editor, and the submitter is recorded as
		// "<username>, integration".
		property.setLastEdited(request.getParameter("integrationUserName"));
		property.setSubmittedBy(request.getParameter("integrationUserName") + ", integration");
		
		String propertyIdString = request.getParameter("propertyId");
		
		// propertyId is optional. A non-numeric value is logged and the id is left unset.
		if(propertyIdString != null) {
			try {
				long propertyId = Long.parseLong(propertyIdString);
				property.setId(propertyId);
			} catch(NumberFormatException e) {
				log.warn(e, e);
			}
		}
		
		return property;
	}

	/**
	 * Returns a map keyed by error message, and an empty map means the property is valid. Having
	 * no emails at all, or any address that fails validation, flags "email". City and state are
	 * each required only when the zipcode is invalid. For example, a blank city with state "OH"
	 * and a valid "44101" passes, while a blank zipcode and a blank city flag both the city and
	 * the zipcode messages.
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
			int i = 0;
			for(EmailType emailType : EmailType.values()) {
				if(property.getEmails().containsKey(emailType)) {
					String emailString = property.getEmails().get(emailType);
					for(String email : SendEmail.getEmailList(emailString)) {
						if(!ValidationUtility.isValidEmail(email)) {
							invalidMap.put("email", true);
						}
						
						i++;
					}
				}
			}
		} else {
			invalidMap.put("email", true);
		}

		if(!ServletUtility.isValidString(property.getStreet())) {
			invalidMap.put("Provide address", true);
		}
		
		if(!ServletUtility.isValidString(property.getCity()) && 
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
		
		// A non-blank invalid zipcode is always flagged. A blank or otherwise invalid one is
		// flagged only when the city or the state is also missing.
		if(property.getZipcode() != null && 
		   property.getZipcode().trim().length() != 0 && !ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
		} else if(!ValidationUtility.isValidZipcode(property.getZipcode()) && 
					(!ServletUtility.isValidString(property.getState()) || !ServletUtility.isValidString(property.getCity()))) {
			invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
		}
		
		return invalidMap;
	}

	/**
	 * Reads numAppliances indexed rows of appliance, model, make, serial number and notes. A row
	 * becomes an Appliance only if its name, model or make is non-blank, so a row holding just a
	 * serial number "123" is skipped. A missing or non-numeric count yields an empty list.
	 */
	private List<Appliance> getAppliancesFromForm(HttpServletRequest request, RecallChek recallChek) {
		List<Appliance> appliances = new ArrayList<Appliance>();
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		String numAppliances = request.getParameter("numAppliances");
		int maxAppliances = 0;
		
		try {
			maxAppliances = Integer.parseInt(numAppliances);
		} catch(NumberFormatException e) {
			log.warn("Invalid argument for numAppliances");
		}
		
		for(int i = 0; i < maxAppliances; i++) {
			String appliance = ServletUtility.getFormValues(request, map, "appliance" + i);
			String modelNumber = ServletUtility.getFormValues(request, map, "model" + i);
			String make = ServletUtility.getFormValues(request, map, "make" + i);
			String serialNumber = ServletUtility.getFormValues(request, map, "serialNumber" + i);
			String notes = ServletUtility.getFormValues(request, map, "notes" + i);

			if((appliance != null && appliance.trim().length() != 0) ||
			   (modelNumber != null && modelNumber.trim().length() != 0) ||
			   (make != null && make.trim().length() != 0)) {
				Appliance newAppliance = new Appliance(recallChek);

				newAppliance.setNameOfProduct(appliance);
				newAppliance.setModelNumber(modelNumber);
				newAppliance.setBrand(make);
				newAppliance.setSerialNumber(serialNumber);
				newAppliance.setNotes(notes);
				
				appliances.add(newAppliance);
			}
		}
		
		return appliances;
	}

	/**
	 * Adjusts the products from the company's integration defaults. If "recallchek" is absent, the
	 * product at index 0 is removed, which expects the RecallChek added by getPropertyFromForm to
	 * be first. Each present key for limited warranty, termite, sewer, radon or lead then appends
	 * that product linked to the property, in this order.
	 */
	public static void addDefaultProducts(BillableGroup inspector, ResidentialProperty property) {
		if(!inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("recallchek")) {
			property.getProducts().remove(0);
		}
		
		if(inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("limitedWarranty")) {
			String modifier = CompanyUtility.getLimitedWarrantyModifier(inspector);
			LimitedWarranty warranty = new LimitedWarranty(inspector.getBillingSettings().getWarrantyDuration(), inspector.getDivision(), modifier);
			warranty.setProperty(property);
			
			property.getProducts().add(warranty);
		}
		
		if(inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("termiteProtection")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			TermiteProtectionPlan termite = new TermiteProtectionPlan(inspector.getBillingSettings().getTppDuration(), modifier);
			termite.setProperty(property);
			
			property.getProducts().add(termite);
		}
		
		if(inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("sewerGuard")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			// The sewer product is built with the claimable-product modifier and a fixed 90.
			SewerGuard sewerGard = new SewerGuard(modifier, 90);
			sewerGard.setProperty(property);
			
			property.getProducts().add(sewerGard);
		}
		
		if(inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("radonProtection")) {
			String modifier = CompanyUtility.getClaimableProductModifier(inspector);
			RadonProtectionPlan radon = new RadonProtectionPlan(modifier);
			radon.setProperty(property);
			
			property.getProducts().add(radon);
		}
		
		if(inspector.getCompanyPreferences().getSubmissionSettings().getIntegrationDefaults().containsKey("inspectionLead")) {
			Lead lead = new Lead();
			lead.setProperty(property);
			
			property.getProducts().add(lead);
		}
	}
	
	/**
	 * The property's own product list serves as both the available and the selected products. The
	 * appliance count is set only when the property has a RecallChek.
	 */
	public static PropertyInputConditions getPropertyInputConditions(ResidentialProperty property, PersistenceInterface pi) {
		PropertyInputConditions inputConditions = new PropertyInputConditions();
		
		inputConditions.setNewLeadsProgram(property.getNewLeadsProgram());
		inputConditions.setAvailableProducts(property.getProducts());
		inputConditions.setSelectedProducts(property.getProducts());
		
		if(property.getRecallChek() != null) {
			inputConditions.setNumberOfAppliances(property.getRecallChek().getAppliances1().size());
		}
		
		inputConditions.setPi(pi);
		
		return inputConditions;
	}	
	
	/**
	 * Copies the form values onto mainProperty's basic fields first. Then, for each form product
	 * with no match in mainProperty (as decided by getProductFrom), the form product is moved onto
	 * mainProperty. A matching main product is instead updated from the values map.
	 */
	public static void mergeProperties(Map<String, Object> values, PropertyInputConditions inputConditions, ResidentialProperty mainProperty, ResidentialProperty formProperty) {
		setDefaultPropertyFields(mainProperty, values, inputConditions);

		for(Product product : formProperty.getProducts()) {
			Product mainProduct = product.getProductFrom(mainProperty.getProducts());
			
			if(mainProduct == null) {
				product.setProperty(mainProperty);
				mainProperty.getProducts().add(product);
			} else {
				mainProduct.setProperty(mainProperty);
				mainProduct.setValuesRestricted(values, inputConditions);
				
				log.info("Products property Id " + mainProduct.getProperty().getId());
			}
		}
	}

	/**
	 * Reads the same keys that getFormValues writes, for example clientFirstName into first name.
	 * A key absent from values makes the setter receive null, and the property is always marked
	 * residential.
	 */
	private static void setDefaultPropertyFields(ResidentialProperty property, Map<String, Object> values, PropertyInputConditions inputConditions) {
		property.setCity((String)values.get("city"));
		property.setClientEmails((String)values.get("clientEmail"));
		property.setFirstName((String)values.get("clientFirstName"));
		property.setInspectionDate(FormatUtility.getDateFromField((String)values.get("inspectionDate")));
		property.setInspectorName((String)values.get("inspectorName"));
		property.setLastName((String)values.get("clientLastName"));
		property.setPhoneNumber((String)values.get("clientPhoneNumber"));
		property.setResidential(true);
		property.setState((String)values.get("state"));
		property.setStreet((String)values.get("address"));
		property.setZipcode((String)values.get("zipcode"));
	}

	/**
	 * Builds the values map used by mergeProperties from a property. A square footage of 0 becomes
	 * null. Each valid product adds its service id mapped to true, and every product's restricted
	 * values are added with a fresh PropertyInputConditions, so a later product overwrites an
	 * earlier one on the same key.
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
		values.put("inspectionDate", FormatUtility.getDateString(property.getInspectionDate()));
		values.put("inspectorName", property.getInspectorName());
		values.put("clientLastName", property.getLastName());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("state", property.getState());
		values.put("address", property.getStreet());
		values.put("zipcode", property.getZipcode());
		values.put("squareFootage", property.getSquareFootage() == 0 ? null : property.getSquareFootage());
		
		for(Product product : property.getProducts()) {
			if(product.isValid()) {
				values.put(product.getServiceId(), true);
			}
			
			values.putAll(product.getValuesRestricted(inputConditions));
		}
		
		return values;
	}
	
	/**
	 * Looks for a property with exactly equal street, city, state, first name, last name and
	 * inspection date. A result is returned only when exactly one matches, and zero or several
	 * matches give null.
	 */
	public static ResidentialProperty getExistingPropertyByInfo(ResidentialProperty formProperty, PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("street", formProperty.getStreet(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("city", formProperty.getCity(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("state", formProperty.getState(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("firstName", formProperty.getFirstName(), SearchCriteria.searchTypes.EQUALITY));		
		constraints.add(new SearchCriteria("lastName", formProperty.getLastName(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("inspectionDate", formProperty.getInspectionDate(), SearchCriteria.searchTypes.EQUALITY));
		
		List<ResidentialProperty> properties = pi.searchClassByCriteria(ResidentialProperty.class, constraints); 
		
		if(properties.size() == 1) {
			return properties.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Both GenericForm hooks return null here.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
