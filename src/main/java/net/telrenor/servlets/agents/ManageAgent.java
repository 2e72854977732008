/*
 * Lets the agent whose id is stored in the session view and edit their own profile and login. GET
 * loads the Agent and its User, turns the agent into form values and forwards to the JSP. POST
 * reads the submitted values, validates them, builds a fresh Agent from them and copies the
 * editable fields onto the stored agent and the username and password onto the User. It then
 * re-renders the same form with errors or a success message. The persistence session's close()
 * result is what POST treats as the outcome of the save, and a finally block closes it again on
 * every path.
 */
package net.telrenor.servlets.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.BAMDashboardAPI;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.agents.signup.AgentSignup;
import net.telrenor.servlets.inspectors.agents.AddAgent;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;

import org.apache.log4j.Logger;

public class ManageAgent extends AgentSignup {
  private static final long serialVersionUID = -240871627673234320L;
  private static Logger log = Logger.getLogger(ManageAgent.class);
  /**
   * Form keys for the two newsletter and alert checkboxes, shared by getFormValues, getAgent and
   * getPossibleElements.
   */
  protected static String RECEIVE_MONTHLY_SAMPLE = "receiveMonthlySample";
  protected static String RECEIVE_NEW_RECALL_ALERTS = "receiveNewRecallAlerts";

  private static final String FORM_ACTION = "/isg/agents/ManageAgent";
  private static final String FORM_NAME = "manageagent";
  private static final String HEADING = "";
  private static final String JSP = "/isg/agents/ManageAgent.fjsp";
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    HttpSession session = request.getSession();
    PersistenceInterface pi = null;
    // The session must hold a Long under "agentId"; unboxing a missing attribute throws
    // NullPointerException.
    long agentId = (Long)session.getAttribute("agentId");
    try {
      pi = new PersistenceInterface();
      Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
      // The first User matching the agent's username supplies the password.
      User user = pi.getUserByName(agent.getUserName()).get(0);
      // The password is put on the agent, yet getFormValues still sends empty password fields to
      // the page.
      agent.setPassword(user.getPassword());
      Map<String, Object> values = getFormValues(null, agent, request);
      setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
      setInputsAttribute(request, null);
      setValuesAttribute(request, values);
      request.setAttribute("companyId", agent.getSignupCompanyId());
      request.setAttribute("agentId", agent.getId());
      // The script hides the concierge sections unless the hidden status field reads 'Active'.
      request.setAttribute("onLoad", getOnload());
      request.getRequestDispatcher(JSP).forward(request, response);
    } finally {
      if (pi != null) pi.close();
    }
  }

  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Map<String, String> errors = new HashMap<String, String>();
    Map<String, Object> values = getValuesMap(request, errors);
    HttpSession session = request.getSession();
    PersistenceInterface pi = null;
    long agentId = (Long)session.getAttribute("agentId");
    
    try {
      pi = new PersistenceInterface();
      Agent existingAgent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
      // The form shows no password, so leaving both fields blank keeps the stored one.
      if (!ValidationUtility.isValidString((String) values.get(PASSWORD)) && !ValidationUtility.isValidString((String) values.get(CONFIRM_PASSWORD))) {
        // Both fields receive the same stored password, so they match each other when validated.
        String password = pi.getUserByName(existingAgent.getUserName()).get(0).getPassword();
        values.put(PASSWORD, password);
        values.put(CONFIRM_PASSWORD, password);
      }
      // The inherited validation runs first because validateUserInfo skips the username and email
      // checks for keys that already hold an error.
      errors.putAll(validateInput(values, null));      
      // Passing the stored username keeps an unchanged username from being reported as already
      // taken.
      validateUserInfo(values, errors, pi, existingAgent.getUserName(), agentId);
      
      if (errors.size() == 0) {
        Agent newAgent = getAgent(values);
        User user = pi.getUserByName(existingAgent.getUserName()).get(0);
        
        // The change set must be computed before mergeAgents, which overwrites existingAgent and
        // would leave nothing to compare.
        Agent changedAgent = AgentUtility.getAgentChangeFields(existingAgent, newAgent);
        mergeAgents(existingAgent, newAgent);
        // The User record takes its username and password from the merged agent, so both records
        // hold the same login.
        user.setUserName(existingAgent.getUserName());
        user.setPassword(existingAgent.getPassword());
        // The code treats a false result from close() as a failed save: it logs it, shows an error
        // and leaves the session and external update untouched.
        if (!pi.close()) {
          log.error("Error updating agent " + existingAgent.getId());
          errors.put("error", "An unexpected error occurred updating your profile.  Please try again");
        } else {
          // Session values are refreshed from the merged agent only after a successful save.
          AgentUtility.setSessionVariables(session, existingAgent);
          BAMDashboardAPI.addUpdateAgent(changedAgent, existingAgent, null, null, existingAgent.getSignupCompanyId());        
          request.setAttribute("message", "Profile Successfully Updated");
        }
      }
      setInputsAttribute(request, getPossibleElements(null));
      setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
      // Password fields are blanked before re-rendering, so neither the typed nor the stored
      // password is sent back to the page.
      values.put(PASSWORD, "");
      values.put(CONFIRM_PASSWORD, "");
      setValuesAttribute(request, values);
      // The errors map is set even when empty; the success message is set only on the successful
      // branch.
      request.setAttribute("error", errors);
      request.setAttribute("companyId", existingAgent.getSignupCompanyId());
      request.setAttribute("agentId", existingAgent.getId());
      request.setAttribute("onLoad", getOnload());
      request.getRequestDispatcher(JSP).forward(request, response);
    } finally {
      if (pi != null) pi.close();
    }

  }
  /**
   * The object must be an Agent; clazz and request are not read. The two receive flags go in as
   * Booleans, while the exclude and warranty flags go in as the strings "true" or "false" for
   * their hidden fields.
   */
  protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
    Agent agent = (Agent) object;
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
    values.put(RECEIVE_MONTHLY_SAMPLE, agent.isReceiveMonthlySample());
    values.put(AddAgent.EXCLUDE_FROM_LEADS_PROGRAM, ""+agent.isExcludeFromLeadsProgram());
    values.put(RECEIVE_NEW_RECALL_ALERTS, agent.isReceiveNewRecallAlerts());
    values.put(AddAgent.MARKET_SIMPLE_WARRANTY, ""+agent.isMarketSimpleWarranty());
    values.put(AddAgent.CONCIERGE_STATUS, agent.getConciergeStatus());
    values.put(USERNAME, agent.getUserName());
    values.put(PASSWORD, "");
    values.put(CONFIRM_PASSWORD, "");
    
    // Each concierge service the agent has becomes a key mapped to true, which marks its checkbox
    // as selected.
    for (String conciergeService : agent.getConciergeServices()) {
      values.put(conciergeService, true);
    }

    return values;
  }
  
  /**
   * Rebuilds an Agent purely from submitted values. A checkbox flag is true whenever its key is
   * present in the map, whatever value it holds. Only concierge service names listed in
   * Agent.CONCIERGE_SERVICES are picked up, and other keys are ignored.
   */
  protected Agent getAgent(Map<String, Object> values) {
    Agent agent = new Agent(false);
    agent.setAddress((String) values.get(STREET));
    agent.setCity((String) values.get(CITY));
    agent.setCompanyName((String) values.get(COMPANY_NAME));
    agent.setPrimaryEmail((String) values.get(EMAIL));
    agent.setFirstName((String) values.get(FIRST_NAME));
    agent.setLastName((String) values.get(LAST_NAME));
    agent.setPhoneNumber((String) values.get(PHONE));
    agent.setState((String) values.get(STATE));
    agent.setWebsite((String) values.get(WEBSITE));
    agent.setReceiveMonthlySample(values.get(RECEIVE_MONTHLY_SAMPLE) != null);
    agent.setExcludeFromLeadsProgram(values.get(AddAgent.EXCLUDE_FROM_LEADS_PROGRAM) != null);
    agent.setReceiveNewRecallAlerts(values.get(RECEIVE_NEW_RECALL_ALERTS) != null);
    agent.setZipcode((String) values.get(ZIP));
    agent.setUserName((String) values.get(USERNAME));
    agent.setPassword((String) values.get(PASSWORD));
    agent.setMarketSimpleWarranty(values.containsKey(AddAgent.MARKET_SIMPLE_WARRANTY));
    agent.setConciergeStatus((String)values.get(AddAgent.CONCIERGE_STATUS));
    for (String conciergeService : Agent.CONCIERGE_SERVICES) {
      if (values.containsKey(conciergeService)) agent.getConciergeServices().add(conciergeService);
    }
    
    return agent;
  }
  
  /**
   * Copies contact fields, the two receive flags, username and password onto the stored agent. The
   * concierge service list is cleared and refilled rather than merged. The exclude, warranty and
   * concierge status fields of the stored agent are not touched here.
   */
  private void mergeAgents(Agent existingAgent, Agent updatedAgent) {
    existingAgent.setAddress(updatedAgent.getAddress());
    existingAgent.setCity(updatedAgent.getCity());
    existingAgent.setCompanyName(updatedAgent.getCompanyName());
    existingAgent.setFirstName(updatedAgent.getFirstName());
    existingAgent.setLastName(updatedAgent.getLastName());
    existingAgent.setPhoneNumber(updatedAgent.getPhoneNumber());
    existingAgent.setPrimaryEmail(updatedAgent.getPrimaryEmail());
    existingAgent.setState(updatedAgent.getState());
    existingAgent.setWebsite(updatedAgent.getWebsite());
    existingAgent.setZipcode(updatedAgent.getZipcode());
    existingAgent.setReceiveMonthlySample(updatedAgent.isReceiveMonthlySample());
    existingAgent.setReceiveNewRecallAlerts(updatedAgent.isReceiveNewRecallAlerts());
    existingAgent.getConciergeServices().clear();
    existingAgent.getConciergeServices().addAll(updatedAgent.getConciergeServices());
    existingAgent.setPassword(updatedAgent.getPassword());
    existingAgent.setUserName(updatedAgent.getUserName());
      // The primary email is appended to the agent's email list only if it is not already there,
      // so repeated saves add no duplicates.
      if (!existingAgent.getEmails().contains(existingAgent.getPrimaryEmail())) {
      existingAgent.getEmails().add(existingAgent.getPrimaryEmail());
    }
  }
  
  /**
   * Adds username and email errors that need the database. A username is rejected only if it
   * differs from currentUsername and any user already has it. An email is rejected if it holds
   * more than one address or belongs to an agent with a different id. If both email checks fail,
   * the second message replaces the first because both use the EMAIL key.
   */
  protected void validateUserInfo(Map<String, Object> values, Map<String, String> errors, PersistenceInterface pi, String currentUsername, long agentId) {
    String username = (String)values.get(USERNAME);
    if (!errors.containsKey(USERNAME) && !currentUsername.equals(username) && pi.getUserByName(username).size() > 0) {
      errors.put(USERNAME, "*Username is already in use");
    }
    if (!errors.containsKey(EMAIL)) {
      String email = (String)values.get(EMAIL);
      if (SendEmail.getEmailList(email).size() > 1) {
        errors.put(EMAIL, "*Only 1 email allowed");
      }
      Agent existingAgent = DatabaseRoutines.getAgentByEmail(pi, (String)values.get(EMAIL));
      if (existingAgent != null && existingAgent.getId() != agentId) {
        errors.put(EMAIL, "*Email already exists for another user. Use Login Help to retrieve password.");
      }
    }
  }

  
  @Override
  protected String getFormName() {
    return FORM_NAME;
  }

  /**
   * Builds the form's inputs. The exclude, warranty and concierge status values are carried as
   * hidden inputs, so they round-trip through the page unchanged. Each concierge service gets a
   * checkbox whose name and label are both the service string.
   */
  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    List<Element> inputs = new ArrayList<Element>();
    Input input = null;
    
    input = new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First Name Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last Name Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(COMPANY_NAME, "Company Name:", true, Input.Validation.STRING, "*Company Name Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(PHONE, "Phone Number:", true, Input.Validation.PHONE, "*Phone Number Required", "*Phone number required in DDD-DDD-DDDD format");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    // The email field is still required but hides its asterisk.
    input = new Text(EMAIL, "Email:", true, Input.Validation.EMAIL, "*Email Required", "*Email Required in XXX@XXX.XXX format");
    input.setShowRequiredAsterisk(false);
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(STREET, "Street:", true, Input.Validation.STRING, "*Office street address", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Zipcode(ZIP, "Zip/Postal Code:", true, FORM_NAME);
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(CITY, "City:", true, Input.Validation.STRING, "*Office City Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(STATE, "State/Province:", true, Input.Validation.STRING, "*Office State Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    input = new Text(WEBSITE, "Website:", false, Input.Validation.STRING, "", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    inputs.add(new CheckBox(RECEIVE_MONTHLY_SAMPLE, "Recieve Monthly Newsletter:"));
    inputs.add(new Hidden(AddAgent.EXCLUDE_FROM_LEADS_PROGRAM, "", false, "", ""));
    inputs.add(new Hidden(AddAgent.MARKET_SIMPLE_WARRANTY, "", false, "", ""));
    inputs.add(new Hidden(AddAgent.CONCIERGE_STATUS, "", false, "", ""));
    
    for (String conciergeService : Agent.CONCIERGE_SERVICES) {
      CheckBox conciergeServiceControl = new CheckBox(conciergeService, conciergeService);
      inputs.add(conciergeServiceControl);
    }
    inputs.add(new CheckBox(RECEIVE_NEW_RECALL_ALERTS, "Receive New Recall Alerts:"));
    input = new Text(USERNAME, "Username:", true, Input.Validation.STRING, "*Username Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);
    
    input = new Password(PASSWORD, "Password:", true, "*Password required", "*Password must be at least 7 characters in length");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);
    
    input = new Password(CONFIRM_PASSWORD, "Confirm Password:", true, "*Confirm Password Required", "");
    input.getAttributes().put("style", "width: 160px");
    inputs.add(input);

    inputs.add(new Submit(AddAgent.SUBMIT_BUTTON, "Update Profile"));
    
    return inputs;
  }
  
  /**
   * The status comparison is case-sensitive, so any status other than exactly 'Active', including
   * an empty one, hides both concierge sections.
   */
  protected String getOnload() {
    return "var conciergeStatus = document.getElementById('" + AddAgent.CONCIERGE_STATUS + "'); " +
           "if (conciergeStatus.value != 'Active') { " +
           "document.getElementById('conciergeSettings').style.display='none'; " +
           "document.getElementById('conciergeInfo').style.display='none'; }";
  }
}
