/*
 * Handles agent self-registration. A GET with propertyId prefills email and username when the
 * email parameter matches a buyer's or seller's agent email on that property. A GET with agentId
 * prefills the form from an Agent record that is not yet active and stores its id in the session,
 * or shows a notice if the account is already active. The POST validates fields, the password
 * confirmation and username uniqueness. It then either activates and updates the session's
 * existing agent or saves a new one, creates a login User with role "agent", pushes the agent to
 * the dashboard API and redirects to login routing.
 */
package net.telrenor.servlets.agents.signup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.BAMDashboardAPI;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class AgentSignup
 */
public class AgentSignup extends GenericForm {
	private static final long serialVersionUID = 4849096555745991458L;
	private static Logger log = Logger.getLogger(AgentSignup.class);
	/**
	 * Form field names, shared by the element list, the prefilled value maps, getAgent and
	 * getFormValues.
	 */
	protected static String FIRST_NAME = "firstName";
	protected static String LAST_NAME = "lastName";
	protected static String COMPANY_NAME = "companyName";
	protected static String PHONE = "phonenumber";
	protected static String EMAIL = "email";
	protected static String STREET = "street";
	protected static String CITY = "city";
	protected static String STATE = "state";
	protected static String ZIP = "zip";
	protected static String WEBSITE = "website";
	protected static String USERNAME = "username";
	protected static String PASSWORD = "password";
	protected static String CONFIRM_PASSWORD = "confirmPassword";
	private static final String FORM_ACTION = "/isg/signup/agents/AgentSignup";
	private static final String FORM_NAME = "agentsignup";
	private static final String HEADING = "Agent Signup";
	protected static final String JSP = "/isg/signup/agents/AgentSignup.jsp";
       
    
    public AgentSignup() {
        super();
    }
    
    /**
     * Prefills registration from an agent record already in the database. A non-numeric id or a
     * missing record ends the request without forwarding. An active agent gets a message with the
     * username and an empty input list instead of the form.
     */
    public void doGetAgent(HttpServletRequest request, HttpServletResponse response, String agentIdString) throws ServletException, IOException {
    	long agentId = 0;
    	log.info("Registering a pre-registered agent with agentId=" + agentIdString);
    	
    	PersistenceInterface pi;
		
    	try {
			agentId = Long.parseLong(agentIdString);
			// Assigned here so pi is definitely assigned when the finally block below reads it; a
			// parse failure returns before that block.
			pi = null;
		} catch (NumberFormatException e) {
			log.warn(e, e);
			return;
		}

		try {
			pi = new PersistenceInterface();
			Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			
			if (agent == null) {
				log.warn("No Agent record found for id " + agentId);
				return;
			} else if (agent.isActive()) {
				request.setAttribute("message", "Your account has already been registered.  To login, use the login form to the right.  Your username is " + agent.getUserName() + ". If you do not know your password, click on Login Help to the right and enter the username provided. An email will be sent to the address on file with your password.");
				setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
				request.setAttribute("inputs", new ArrayList<Element>());
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
				return;
			}
			
			Map<String, Object> values = new HashMap<String, Object>();
			values.put(EMAIL, agent.getPrimaryEmail());
			values.put(FIRST_NAME, agent.getFirstName());
			values.put(LAST_NAME, agent.getLastName());
			values.put(COMPANY_NAME, agent.getCompanyName());
			values.put(PHONE, agent.getPhoneNumber());
			values.put(STREET, agent.getAddress());
			values.put(CITY, agent.getCity());
			values.put(STATE, agent.getState());
			values.put(ZIP, agent.getZipcode());
			values.put(WEBSITE, agent.getWebsite());
			// The username falls back to the primary email when the record has none.
			values.put(USERNAME, agent.getUserName() != null ? agent.getUserName() : agent.getPrimaryEmail());
			HttpSession session = request.getSession(true);
			// doPost reads this session id to update the existing record instead of creating a new
			// agent.
			session.setAttribute("agentId", agentId);
			
			setInputsAttribute(request, getPossibleElements(null));
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
			setValuesAttribute(request, values);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
    }
    
    /**
     * Lets an agent named on a property register. The property must exist and have a RecallChek
     * record, and the email request parameter must match one of its agent emails; otherwise
     * nothing is forwarded. Only email and username are prefilled, both from that parameter, and
     * no agentId is put in the session.
     */
    public void doGetProperty(HttpServletRequest request, HttpServletResponse response, String propertyIdString) throws ServletException, IOException {
    	String agentEmail = request.getParameter(EMAIL);
    	long propertyId = 0;
    	PersistenceInterface pi;
		
    	try {
			propertyId = Long.parseLong(propertyIdString);
			pi = null;
		} catch (NumberFormatException e) {
			log.warn(e, e);
			return;
		}

		try {
			pi = new PersistenceInterface();
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			
			if (property == null || property.getRecallChek() == null || !validateEmail(property.getEmails(), agentEmail)) {
				return;
			}
			
			Map<String, Object> values = new HashMap<String, Object>();
			values.put(EMAIL, agentEmail);
			values.put(USERNAME, agentEmail);
			
			setInputsAttribute(request, getPossibleElements(null));
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
			setValuesAttribute(request, values);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
    }
    
    /**
     * propertyId takes priority over agentId; with neither parameter, nothing is forwarded.
     */
    @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	String propertyIdString = request.getParameter("propertyId");
    	String agentIdString = request.getParameter("agentId");
    	
    	if (propertyIdString != null) {
    		doGetProperty(request, response, propertyIdString);
    	} else if (agentIdString != null) {
    		doGetAgent(request, response, agentIdString);
    	}
	}
    
    
    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			
			// Field validation runs first so validateUserInfo can skip the database lookup when
			// the username already has an error.
			errors.putAll(validateInput(values, null));
			validateUserInfo(values, errors, pi);
			
			if (errors.size() == 0) {
				HttpSession session = request.getSession(true);
				// A session agentId, set by doGetAgent, selects the update path; 0 means a new
				// agent.
				long agentId = session.getAttribute("agentId") == null ? 0 : (Long)session.getAttribute("agentId");
				Agent agent = getAgent(values);
				Agent existingAgent = null;

				// Form values are copied onto the stored record and it is marked active. This
				// record, not the newly built Agent, is what the dashboard receives.
				if (agentId != 0) {
					existingAgent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
					existingAgent.setActive(true);
					existingAgent.setAddress(agent.getAddress());
					existingAgent.setCity(agent.getCity());
					existingAgent.setCompanyName(agent.getCompanyName());
					existingAgent.setFirstName(agent.getFirstName());
					existingAgent.setLastName(agent.getLastName());
					existingAgent.setPassword(agent.getPassword());
					existingAgent.setPhoneNumber(agent.getPhoneNumber());
					existingAgent.setPrimaryEmail(agent.getPrimaryEmail());
					existingAgent.setState(agent.getState());
					existingAgent.setUserName(agent.getUserName());
					existingAgent.setWebsite(agent.getWebsite());
					existingAgent.setZipcode(agent.getZipcode());
					
					for (String s : existingAgent.getConciergeServices()) { }
				}
				
				User user = new User();
				user.setUserName(agent.getUserName());
				user.setPassword(agent.getPassword());
				user.setRole("agent");
				
				// With an existing agent, the short-circuit skips saving the new Agent. Saving the
				// user and closing must both return true before the redirect; any false result
				// falls through to the generic error message.
				if (((existingAgent != null) || pi.save(agent)) && pi.save(user) && pi.close()) {
					agent = existingAgent == null ? agent : existingAgent;
					BAMDashboardAPI.addUpdateAgent(agent, agent, null, null, 0);
					
					// The username and password are placed in the session before redirecting to
					// /LoginRouting.
					session.setAttribute("j_username", agent.getUserName());
					session.setAttribute("j_password", agent.getPassword());
					response.sendRedirect("/LoginRouting");
					response.flushBuffer();
					return;
				} else {
					log.error("Error saving agent " + agent.getFirstName() + " " + agent.getLastName() + " " + agent.getPrimaryEmail());
					errors.put("error", "An unexpected error occurred registering your account.  Please try again");
				}
			} 	
			// Reached when validation or saving failed; the form is shown again with the submitted
			// values and errors.
			setInputsAttribute(request, getPossibleElements(null));
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
			setValuesAttribute(request, values);
			request.setAttribute("error", errors);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
    }
    
    /**
     * Adds an "in use" error when any user already has this username. The lookup is skipped if the
     * username already has a field error.
     */
    protected void validateUserInfo(Map<String, Object> values, Map<String, String> errors, PersistenceInterface pi) {
    	String username = (String)values.get(USERNAME);
    	
    	if (!errors.containsKey(USERNAME)) {
    		if (pi.getUserByName(username).size() > 0) {
    			errors.put(USERNAME, "*Username is already in use");
    		}
    	}
    }
    
    /**
     * Adds a mismatch error to the password field when the two password values differ, unless the
     * password already failed the base checks. The comparison is exact and case-sensitive, so
     * "abc" and "abC" give "*Passwords do not match".
     */
    @Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		if (!errors.containsKey(PASSWORD)) {
			if (!values.get(PASSWORD).equals(values.get(CONFIRM_PASSWORD))) {
				errors.put(PASSWORD, "*Passwords do not match.  Please re-enter");
			}
		}
		return errors;
	}
    
    /**
     * True only if the candidate matches the buyer's agent or seller's agent email entry. Null or
     * blank candidates are rejected before any lookup, and entry types that are absent are
     * skipped.
     */
    private boolean validateEmail(Map<ResidentialProperty.EmailType, String> emails, String emailToMatch) {
    	if (emailToMatch == null || emailToMatch.trim().length() == 0) {
    		return false;
    	}
    	if (emails.containsKey(ResidentialProperty.EmailType.BUYERS_AGENT)) {
    		if (matchesEmail(emails.get(ResidentialProperty.EmailType.BUYERS_AGENT), emailToMatch)) {
    			return true;
    		}
    	}
    	if (emails.containsKey(ResidentialProperty.EmailType.SELLERS_AGENT)) {
    		if (matchesEmail(emails.get(ResidentialProperty.EmailType.SELLERS_AGENT), emailToMatch)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Splits the stored value into individual addresses with ValidationUtility and compares each
     * one, ignoring case, to the trimmed candidate.
     */
    private boolean matchesEmail(String stored, String emailToMatch) {
    	for (String s : ValidationUtility.getEmailList(stored)) {
    		if (s.equalsIgnoreCase(emailToMatch.trim())) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Builds an unsaved Agent from the form values; doPost either saves it or copies its fields
     * onto an existing record.
     */
    protected Agent getAgent(Map<String, Object> values) {
    	Agent agent = new Agent();
    	
    	agent.setAddress((String)values.get(STREET));
    	agent.setCity((String)values.get(CITY));
    	agent.setCompanyName((String)values.get(COMPANY_NAME));
    	agent.setPrimaryEmail((String)values.get(EMAIL));
    	agent.setFirstName((String)values.get(FIRST_NAME));
    	agent.setLastName((String)values.get(LAST_NAME));
    	agent.setPassword((String)values.get(PASSWORD));
    	agent.setPhoneNumber((String)values.get(PHONE));
    	agent.setState((String)values.get(STATE));
    	agent.setUserName((String)values.get(USERNAME));
    	agent.setWebsite((String)values.get(WEBSITE));
    	agent.setZipcode((String)values.get(ZIP));
    	
    	return agent;
    }

	/**
	 * Converts an Agent back into form values, filling both password fields with the stored
	 * password so the confirmation check in validateInput passes.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Agent agent = (Agent)object;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(FIRST_NAME, agent.getFirstName());
		values.put(LAST_NAME, agent.getLastName());
		values.put(COMPANY_NAME, agent.getCompanyName());
		values.put(PHONE, agent.getPhoneNumber());
		values.put(EMAIL, agent.getPrimaryEmail());
		values.put(STREET, agent.getAddress());
		values.put(CITY, agent.getCity());
		values.put(STATE, agent.getState());
		values.put(ZIP, agent.getZipcode());
		values.put(WEBSITE, agent.getWebsite());
		values.put(USERNAME, agent.getUserName());
		values.put(PASSWORD, agent.getPassword());
		values.put(CONFIRM_PASSWORD, agent.getPassword());
		
		return values;
	}

	/**
	 * Builds the same fixed registration form for every call, ignoring inputConditions, and ends
	 * with the Register submit button.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		
		inputs.add(new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(COMPANY_NAME, "Company Name:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(PHONE, "Phone Number:", true, Input.Validation.PHONE, "*", "* DDD-DDD-DDDD format"));
		inputs.add(new Text(EMAIL, "Email:", true, Input.Validation.EMAIL, "*", "* XXX@XXX.XXX format"));
		inputs.add(new Text(STREET, "Office Street:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(CITY, "Office City:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(STATE, "Office State/Province:", true, Input.Validation.STRING, "*", ""));
		inputs.add(new Zipcode(ZIP, "Office Zipcode:", true, getFormName()));
		inputs.add(new Text(WEBSITE, "Website:", false, Input.Validation.STRING, "*", ""));
		inputs.add(new Text(USERNAME, "Username:", true, Input.Validation.STRING, "*", "*Username in use"));
		inputs.add(new Password(PASSWORD, "Password:", true, "*", "*Invalid password"));
		inputs.add(new Password(CONFIRM_PASSWORD, "Confirm Password:", true, "*Invalid password", ""));
		inputs.add(new Submit("submitButton", "Register"));
		
		return inputs;
	}

	/**
	 * Supplies the form name that getPossibleElements passes to the Zipcode element.
	 */
	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

}
