package net.telrenor.servlets.integration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.inspectors.agents.AddAgent;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Servlet implementation class AddUpdateAgent
 */
public class AddUpdateAgent extends GenericForm {
	
	private static Logger log = Logger.getLogger(AddUpdateAgent.class);
	private static final long serialVersionUID = -3242304565319439793L;
	
	private static final String COMPANY_ID = "companyId";
	private static final String COMPANY_NAME = "companyName";
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String ADDRESS = "address";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String ZIPCODE = "zipcode";
	private static final String WEBSITE = "website";
	private static final String PRIMARY_EMAIL = "primaryEmail";
	private static final String PHOTO = "photo";
	private static final String LOGO = "logo";

	private static final String CONCIERGE_STATUS = AddAgent.CONCIERGE_STATUS;
	private static final String BAM_DB = "bamDB";
	private static final String BAM_REP_ID = "bamRepId";
	private static final String BAM_OFFICE_ID = "bamOfficeId";
	private static final String RWS = "xrdoe";
	private static final List<String> bamRepDbs = getBAMRepDBs();

	private static List<String> getBAMRepDBs() {
		List<String> bamRepDbs = new ArrayList<String>();
		bamRepDbs.add(RWS);
		return bamRepDbs;
	}

	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public AddUpdateAgent() {
		super();
	}
	
	/**
	 * This service allows for updating of an agent.  The agent is looked up by primary key, or if one is not passed, then by primary email.  
	 * If an agent is not found, then a new agent will be created. 
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException 
	 * @throws IOException  
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		PrintWriter out = response.getWriter();
		
		String agentIdString = request.getParameter("agentId");
		String companyIdString = request.getParameter("companyId");
		String primaryEmail = request.getParameter("primaryEmail");

		String integrationUserName = request.getParameter("integrationUserName");
		String integrationPassword = request.getParameter("integrationPassword");
		String inspectorUserName = request.getParameter("inspectorUserName");
		String inspectorPassword = request.getParameter("inspectorPassword");

		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		IntegrationResponse integrationResponse = new IntegrationResponse();
		PersistenceInterface pi = null;
		IntegrationAccount integrationAccount = null;
		Map<String, String> formErrors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, formErrors);
		long companyId = 0L;
		long agentId = 0L;
		
		boolean validateInspector = (inspectorUserName != null || inspectorPassword != null);
		boolean godmode = bamRepDbs.contains(request.getParameter(BAM_DB));

		try{

			//Validate the credentials are present
			if(validateInspector){
				IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			}else{
				IntegrationServletUtility.validateIntegrationCredentialsPresent(integrationUserName, integrationPassword, errors);
			}

			if(errors.size() == 0){
				pi =  new PersistenceInterface();
				if(validateInspector){
					//Validate the login information before checking the params
					IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
				}else{
					//Validate the login information before checking the params
					integrationAccount = IntegrationServletUtility.validateIntegrationLogin(pi, integrationUserName, integrationPassword, errors);
				}
			}

			//Validate the parameters
			if(errors.size() == 0){
				validateParameters(agentIdString, companyIdString, primaryEmail, validateInspector, formErrors, errors);
			}

			//Make sure the inspector is setup for using the agent api
			if(errors.size() == 0 && validateInspector){
				BillableGroup company = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
				companyId = company.getId();
				//If the company does not have the access to agent API
				if(!"true".equals(company.getCompanyPreferences().getPreferences().get("agentAPISynch"))){
					errors.put("The agent was located, but the inspector does not have permission to view their information", new IntegrationError("The agent was located, but the inspector does not have permission to view their information", "449"));
				}
			}

			//Without the inspector's login, the integration account acts only for a company it serves
			if(errors.size() == 0 && !validateInspector && !DatabaseRoutines.isCompanyOfIntegrator(pi, integrationAccount.getId(), Long.parseLong(companyIdString))){
				errors.put("The agent was located, but the inspector does not have permission to view their information", new IntegrationError("The agent was located, but the inspector does not have permission to view their information", "449"));
			}
			
			if(errors.size() == 0 ){
				Agent agent;
				companyId = (validateInspector) ? companyId : Long.parseLong(companyIdString);
				agentId = (agentIdString != null) ? Long.parseLong(agentIdString) : 0L;

				agent = lookupAgent(pi, errors, agentId, companyId, primaryEmail);

				//Return the errors if any (the method will add them to the map)
				if(agent != null){

					List<Long> allowedAgents = DatabaseRoutines.getAgentIdsByCompany(pi, companyId);
					if( ! godmode && ! (allowedAgents.contains(agent.getId()))){
						errors.put("The agent was located, but the inspector does not have permission to view their information", new IntegrationError("The agent was located, but the inspector does not have permission to view their information", "449"));
					}else{
						//Update the agent
						this.updateAgent(values, agent, godmode);
					}

					integrationResponse.setConfirmation("" + agent.getId());

				}else if(errors.size() == 0){

					//The call does not have any errors so create a new agent for the passed account and return the confirmation with the new agent id
					//The agent is added to the company id passed in the request since that is the inspector info that has been validated as correct
					String confirmationNumber = this.addAgent(pi, errors, companyId, primaryEmail, values, godmode);
					integrationResponse.setConfirmation(confirmationNumber);

				}// end if(errors.size == 0)-->call has no errors
			}

		}catch(Exception e){
			log.error("Error adding or updating agent", e);
			errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
		}finally{
			if(pi != null){pi.close();}
		}

		//Get the response in xml or json based upon the response from the client
		integrationResponse.setErrors(IntegrationServletUtility.getErrorListFromMap(errors));
		String xmlResponse = integrationResponse.getResponse(request.getParameter("json") != null);
		out.print(xmlResponse);
		out.flush();
		out.close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		//This just needs to exist for the integration servlet to not break
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		//This just needs to exist for the integration servlet to not break
		return null;
	}


	
	/**
	 * This method adds the agent to the database
	 * 
	 * @param pi
	 * @param errors
	 * @param companyId
	 * @param primaryEmail
	 * @param values
	 * @param godmode
	 * @return the id of the new agent
	 */
	private String addAgent(PersistenceInterface pi, Map<String, IntegrationError> errors, long companyId, 
					String primaryEmail, Map<String, Object> values, boolean godmode){
				
		//Save the new agent
		String confirmationNumber = null;
		Agent agent = new Agent();
		agent.setActive(false);
		//New agents added via the agent api should be tied to the inspector that added them
		agent.setSignupCompanyId(companyId);
		this.updateAgent(values, agent, godmode);

		//Save the agent
		pi.save(agent);
		pi.flush();
		
		log.info("Added agent " + agent.getId());
		confirmationNumber = ""+agent.getId();
		
		return confirmationNumber;
	}
	
	private List<SearchCriteria> getPropertiesForBuyersAgent(String primaryEmail, long companyId) {

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("buyersAgentEmails", primaryEmail, SearchCriteria.searchTypes.LIKE));
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));

		return constraints;
	}
	

	/**
	 * @param pi
	 * @param errors
	 * @param agentId
	 * @param companyId
	 * @param primaryEmail
	 * @return the agent found, or null
	 */
	private Agent lookupAgent(PersistenceInterface pi, Map<String, IntegrationError> errors, long agentId, long companyId, String primaryEmail) {

		Agent agent = null;

		//Get the agent
		if(agentId != 0){
			log.info("Looking for agent with id " + agentId);
			agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);

			//If an agent could not be found
			if(agent == null){
				log.warn("No agent found for id " +  agentId);
				errors.put("An agent could not be located for the passed parameters", new IntegrationError("An agent could not be located for the passed parameters", "450"));
			}

		}else if(primaryEmail != null){
			List<String> emails = SendEmail.getEmailList(primaryEmail);
			//Try to look the agent up by email until it has been found
			for(String email : emails){
				agent = DatabaseRoutines.getAgentByEmail(pi, email);
				if(agent != null){break;}
			}
		}

		return agent;
	}
	
	
	/**
	 * @param values
	 * @param agent
	 * @param godmode
	 */
	private void updateAgent(Map<String, Object> values, Agent agent, boolean godmode) {
		
		//Get the uploaded field values
		String companyName = (String)values.get(COMPANY_NAME);
		String firstName = (String)values.get(FIRST_NAME);
		String lastName = (String)values.get(LAST_NAME);
		String phoneNumber = (String)values.get(PHONE_NUMBER);
		String address = (String)values.get(ADDRESS);
		String city = (String)values.get(CITY);
		String state = (String)values.get(STATE);
		String zipcode = (String)values.get(ZIPCODE);
		String website = (String)values.get(WEBSITE);
		String primaryEmail = (String)values.get(PRIMARY_EMAIL);
		byte[] photoBytes = (values.containsKey("photofileBytes")) ? (byte[])values.get("photofileBytes") : null;
		String photoFileName = (String)values.get("photofileName");
		byte[] logoBytes = (values.containsKey("logofileBytes")) ? (byte[])values.get("logofileBytes") : null;
		String logoFileName = (String)values.get("logofileName");
		
		//If any of the agent fields are filled, then update them
		if(companyName != null){
			agent.setCompanyName(companyName);
		}
		
		if(firstName != null){
			agent.setFirstName(firstName);
		}

		
		if(lastName != null){
			agent.setLastName(lastName);
		}

		
		if(phoneNumber != null){
			agent.setPhoneNumber(phoneNumber);
		}
		
		
		if(address != null){
			agent.setAddress(address);
		}

		
		if(city != null){
			agent.setCity(city);
		}

		
		if(state != null){
			agent.setState(state);
		}

		
		if(zipcode != null){
			agent.setZipcode(zipcode);
		}

		
		if(website != null){
			agent.setWebsite(website);
		}

		if (godmode) {
			this.setConciergeFields(values, agent);
		}


		if(primaryEmail != null){
			
			List<String> emails = SendEmail.getEmailList(primaryEmail);
			
			if(emails.size() == 1){
				agent.setPrimaryEmail(primaryEmail);
			}else{
				//With several emails, an existing primary email is kept
				if(agent.getPrimaryEmail() == null){
					agent.setPrimaryEmail(emails.get(0));
				}			
			}
				
			//Add any emails that have not already been used
			for(String email : emails){
				if(!agent.getEmails().contains(email)){
					agent.getEmails().add(email);
				}
			}
		}
		
		
		//If a photo was passed
		if(photoBytes != null){
			
			//If the agent already has a logo then the file will be saved to their existing logo
			if(agent.getLogo() != null){
				agent.getLogo().saveFile(photoBytes, photoFileName);
			}else{
				agent.setLogo(new ImageWrapper(photoBytes, photoFileName));
			}
			
		}
		
		//If a logo was passed
		if(logoBytes != null){
			
			//If the agent already has a company logo then the file will be saved to their existing company logo
			if(agent.getCompanyLogo() != null){
				agent.getCompanyLogo().saveFile(logoBytes, logoFileName);
			}else{
				agent.setCompanyLogo(new ImageWrapper(logoBytes, logoFileName));
			}
			
		}
	}

	private void setConciergeFields(Map<String, Object> values, Agent agent) {

		String conciergeStatus = (String) values.get(CONCIERGE_STATUS);
		String bamRepId = (String) values.get(BAM_REP_ID);
		String bamDB = (String) values.get(BAM_DB);
		int bamOfficeId = (values.containsKey(BAM_OFFICE_ID)) ? Integer.parseInt((String) values.get(BAM_OFFICE_ID)) : 0;
		// Update concierge fields if any are set
		if (conciergeStatus != null) {
			agent.setConciergeStatus(conciergeStatus);
		}

		if ("Active".equals(conciergeStatus)) {
			for (String conciergeService : Agent.CONCIERGE_SERVICES) {
				if ("true".equals(values.get(conciergeService))) {
					if ( ! (agent.getConciergeServices().contains(conciergeService))) {
						agent.getConciergeServices().add(conciergeService);
					}
				} else {
					agent.getConciergeServices().remove(conciergeService);
				}

			}
		}

		PersistenceInterface rwsPi = null;
		try{
			rwsPi =  new PersistenceInterface("rws");
			agent.setBamDB(bamDB);
			agent.setBamOfficeId(bamOfficeId);
		}finally{
			if(rwsPi != null){rwsPi.close();}
		}


	}


	
	/**
	 * Validate that fields are not passed in the wrong format
	 * 
	 * @param agentId
	 * @param companyId
	 * @param primaryEmail
	 * @param validateInspector
	 * @param formErrors
	 * @param errors
	 */
	private void validateParameters(String agentId, String companyId, String primaryEmail, boolean validateInspector, Map<String, String> formErrors, Map<String, IntegrationError> errors){
		
		if(formErrors.size() > 0){
			errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));
			return;
		}
		
		if(agentId == null && primaryEmail == null){
			errors.put("No agent id or primary email submitted", new IntegrationError("No agent id or primary email submitted", "451"));
		}
		
		//The company id is only required when the inspector is not being validated
		if(!validateInspector && companyId == null){
			errors.put("No company id submitted", new IntegrationError("No company id submitted", "446"));
		}
		
		//If the agent id was passed and it is not a valid long
		if(agentId != null && !ValidationUtility.isValidLong(agentId)){
			errors.put("Agent id submitted is in an invalid format", new IntegrationError("Agent id submitted is in an invalid format", "452"));
		}
		
		//If the company id was passed and it is not a valid long
		if(companyId != null && (!ValidationUtility.isValidLong(companyId) || Long.parseLong(companyId) == 0)){
			errors.put("Inspector phone number must be a number", new IntegrationError("Inspector phone number must be a number", "447"));
		}

		if(primaryEmail != null && !ValidationUtility.isValidEmail(primaryEmail)){
			errors.put("Agent email submitted is in an invalid format", new IntegrationError("Agent email submitted is in an invalid format", "445"));
		}
		
	}

	/**
	 * Maps BAM ids to user ids
	 *
	 * @param rwsPi
	 * @return the user ids by BAM id
	 */
	private static Map<Integer, Long> getUsersByBAMID(PersistenceInterface rwsPi) {
		List<Object[]> userInfos = rwsPi.getSession().createSQLQuery("select users_id, element from users_preferences " +
				"where mapkey in ('salesRepBAM ID', 'salesRepAdminBAM ID')").addScalar("users_id", Hibernate.LONG).
				addScalar("element", Hibernate.INTEGER).list();
		Map<Integer, Long> usersByBAMID = new HashMap<Integer, Long>();
		for (Object[] userInfo : userInfos) {
			long userId = (Long) userInfo[0];
			int bamId =   (Integer) userInfo[1];
			if (usersByBAMID.containsKey(bamId)) {
				log.error("Duplicate BAM ID: " + bamId + " for user " + userId);
			}
			usersByBAMID.put(bamId, userId);
		}

		return usersByBAMID;
	}
}
