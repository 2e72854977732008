/*
 * Serves an integration request for a company's appointments and answers in XML, or in JSON when a
 * json key is present. doGet checks that both credential pairs were sent, then has
 * IntegrationServletUtility.validateLogin check them against the database. It then searches
 * appointments by company, by inspector for most companies, and by the service ids named in the
 * request. Each matching appointment becomes an IntegrationProperty, enriched with active agents
 * whose emails match its buyer's agent emails; one query fetches the agents for the whole batch.
 * Errors at any step go out in the same response format.
 */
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

import net.telrenor.data.Appointment;
import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAgent;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationProperty;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Keeps no per-request fields; all request data lives in locals of doGet.
 */
public class PullAppointments extends GenericForm {
  private static Logger log = Logger.getLogger(PullAppointments.class);
  private static final long serialVersionUID = -3242304565319439793L;
  /**
   * Count used when numAppointments is absent or not an integer; e.g. numAppointments=abc logs a
   * warning and 15 is used.
   */
  private static final int DEFAULT_APPOINTMENTS = 15;
  
  /**
   * Fixed positions 0 to 19, one per appointment field; each value is distinct.
   */
  public static final int BUYERS_AGENT_EMAIL_INDEX = 0;
  public static final int BUYERS_ATTORNEY_EMAIL_INDEX = 1;
  public static final int CITY_INDEX = 2;
  public static final int CLIENT_EMAIL_INDEX = 3;
  public static final int ESCROW_AGENT_EMAIL_INDEX = 4;
  public static final int FIRST_NAME_INDEX = 5;
  public static final int INSPECTION_DATE_INDEX = 6;
  public static final int INSPECTOR_NAME_INDEX = 7;
  public static final int LAST_NAME_INDEX = 8;
  public static final int OTHER_EMAIL_INDEX = 9;
  public static final int PHONE_NUMBER_INDEX = 10;
  public static final int ID_INDEX = 11;
  public static final int SELLERS_AGENT_EMAIL_INDEX = 12;
  public static final int SELLERS_ATTORNEY_EMAIL_INDEX = 13;
  public static final int STATE_INDEX = 14;
  public static final int STREET_INDEX = 15;
  public static final int TRANSACTION_COORDINATOR_EMAIL_INDEX = 16;
  public static final int ZIPCODE_INDEX = 17;
  public static final int COUNTRY_INDEX = 18;
  public static final int NOTES_INDEX = 19;

  private static final String NUM_APPOINTMENTS = "numAppointments";
  
  /**
   * The PersistenceInterface is opened only once both credential pairs are present. The finally
   * block closes it on every later exit, including the early returns for a failed login or a
   * missing service.
   */
  @SuppressWarnings("unchecked")
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PersistenceInterface pi = null;
    PrintWriter out = response.getWriter();
    Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
    // Values keyed by parameter name; the presence of a key, not its value, selects JSON output
    // and the services to search.
    Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
    
    String confirmationNumber = null;
    String integrationUserName = (String) values.get("integrationUserName");
    String integrationPassword = (String) values.get("integrationPassword");
    String inspectorUserName = (String) values.get("inspectorUserName");
    String inspectorPassword = (String) values.get("inspectorPassword");
    IntegrationResponse integrationReponse = null;
    boolean jsonResponse = values.containsKey("json");
    
    log.info("Got a integration/PullAppointments Request for " + integrationUserName + " - " + inspectorUserName);
    
    try {
      // Both checks run before any database work, so a request missing both pairs reports codes
      // 421 and 420 together.
      if (integrationUserName == null || integrationPassword == null) {
        IntegrationError error = new IntegrationError("Invalid Integration Username/Password Combination", "421");
        errors.put("Invalid Integration Username/Password Combination", error);
      }
      if (inspectorUserName == null || inspectorPassword == null) {
        IntegrationError error = new IntegrationError("Invalid Inspector Username/Password Combination", "420");
        errors.put("Invalid Inspector Username/Password Combination", error);
      }
      BillableGroup company = null;
      Inspector inspector = null;
      // With any credential missing the database is never touched and the else branch below builds
      // the error response.
      if (errors.size() == 0) {
        log.info("Got valid login information for integration/PullAppointments Request " + integrationUserName + " - " + inspectorUserName);
        pi = new PersistenceInterface();
        String numAppointmentsString = request.getParameter(NUM_APPOINTMENTS);
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        int numAppointments = DEFAULT_APPOINTMENTS;
        // validateLogin adds its own errors to the same map, so a non-empty map here means the
        // credentials did not check out and the response is sent at once.
        IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
        
        if (errors.size() > 0) {
          IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
          return;
        }
        // company starts as the group found for the user name and is replaced by the inspector's
        // own company when an inspector record exists.
        company = DatabaseRoutines.getCompanyByUsername(pi, inspectorUserName);
        inspector = DatabaseRoutines.getInspectorByUserName(pi, inspectorUserName);
        if (inspector != null) {
          company = inspector.getCompany();
          // Except for company 1181, only the inspector's own appointments are returned
          if (inspector.getCompany().getId() != 1181) {
            constraints.add(new SearchCriteria("inspectorName", inspector.getInspectorName(), SearchCriteria.searchTypes.EQUALITY));
          }
        }
        
        // A non-numeric count is logged and ignored, keeping the default; a numeric one is used as
        // given.
        if (numAppointmentsString != null) {
          try {
            numAppointments = Integer.parseInt(numAppointmentsString);
          } catch (NumberFormatException e) {
            log.warn(e, e);
          }
        }
        // The alias lets the service.value criteria below refer to each appointment's services;
        // results are ordered oldest submission first.
        constraints.add(new SearchCriteria("services", "service", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("company", company, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        // Each product whose service id appears as a request key adds an equality criterion on
        // service.value. With none the request fails with 443 before any search runs.
        boolean hasService = false;
        for (Product product : AvailableFields.products) {
          if (values.containsKey(product.getServiceId())) {
            constraints.add(new SearchCriteria("service.value", product.getServiceId(), SearchCriteria.searchTypes.EQUALITY));
            hasService = true;
          }
        }
        if (!hasService) {
          errors.put("No services were able to be associated with this property", new IntegrationError("No services were able to be associated with this property", "443"));
          IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
          return;
        }

        List<Appointment> appointments = pi.searchClassByCriteria(Appointment.class, constraints, numAppointments, 0);
        List<IntegrationProperty> properties = new ArrayList<IntegrationProperty>();
        // Each email is both key and value, so an address listed on several appointments is
        // collected once; e.g. two appointments naming the same agent give one entry.
        Map<String, String> emails = new HashMap<String, String>();
        for (Appointment appointment : appointments) {
          String buyersAgentEmails = appointment.getBuyersAgentEmails();
          if (buyersAgentEmails != null) {
            for (String email : SendEmail.getEmailList(buyersAgentEmails)) {
              emails.put(email, email);
            }
          }
        }
        List<String> agentEmails = (List) ConversionUtility.mapToList(emails);
        // One lookup covers every appointment; when no appointment has a buyer's agent email the
        // query is skipped and an empty list is used.
        List<Agent> agents = agentEmails.size() > 0 ? DatabaseRoutines.getAgentsByEmails(pi, agentEmails) : new ArrayList();

        // Second pass: each appointment becomes an IntegrationProperty and its buyer's agent
        // emails are matched against the fetched agents.
        for (Appointment appointment : appointments) {
          IntegrationProperty property = IntegrationServletUtility.getIntegrationProperty(appointment);
          if (property.getBuyersAgentEmails() != null) {
            // Ids of agents already applied to this property, reset for each property; an agent
            // matched by one listed email is skipped for the later ones.
            List<Long> appliedAgents = new ArrayList<Long>();
            for (String email : SendEmail.getEmailList(property.getBuyersAgentEmails())) {
              for (Agent agent : agents) {
                // Inactive agents are never applied, even when an email matches.
                if (agent.isActive()) {
                  if (!appliedAgents.contains(agent.getId())) {
                    for (String agentEmail : agent.getEmails()) {
                      if (email.toLowerCase().equals(agentEmail.toLowerCase())) {
                        IntegrationAgent integrationAgent = IntegrationServletUtility.getIntegrationAgent(agent);
                        property.setAgent(integrationAgent);
                        appliedAgents.add(Long.valueOf(agent.getId()));
                      }
                    }
                  }
                }
              }
            }
          }
          properties.add(property);
        }
        // A successful response carries no confirmation number and no errors, only the properties.
        integrationReponse = new IntegrationResponse(null, null, properties);
      } else {
        log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
        // Reached only when a credential was missing, so errors is non-empty here.
        integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
      }
      // The full response text is logged before it is written and the writer closed.
      String xmlResponse = integrationReponse.getResponse(jsonResponse);
      log.info(xmlResponse);
      out.print(xmlResponse);
      out.flush();
      out.close();
    } finally {
      if (pi != null) {
        pi.close();
      }
    }
  }

  /**
   * POST is handled exactly as GET.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * Returns null; doGet reads the request through getValuesMap and does not use this.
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
