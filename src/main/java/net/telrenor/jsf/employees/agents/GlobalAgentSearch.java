package net.telrenor.jsf.employees.agents;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.dto.agents.GlobalAgentDTO;
import net.telrenor.dto.agents.GlobalPropertyDTO;
import net.telrenor.dto.agents.GlobalServiceDTO;
import net.rws.common.CommonBean;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;

/**
 * Session-scoped bean that holds the search fields, the matched agents and the properties of the
 * agent being viewed, so results stay in place between requests.
 */
@ManagedBean
@SessionScoped
public class GlobalAgentSearch extends CommonBean implements Serializable {
  private static final long serialVersionUID = 3530393224418267401L;

  private static Logger log = Logger.getLogger(GlobalAgentSearch.class);

  private String email;
  private String firstName;
  private String lastName;

  private List<GlobalAgentDTO> globalAgents;
  private List<GlobalPropertyDTO> globalProperties;

  /**
   * Applied after agent-record and inspection-only entries are merged. Inspection-only entries are
   * appended last, so they are the first to be cut.
   */
  private static final int MAX_RESULTS = 75;

  public GlobalAgentSearch() {
  }

  //---------------------------------------
  // Search Methods
  //---------------------------------------

  /**
   * Runs search if one or more of the search fields were provided
   */
  public void search() {
    // Any one field passing isValidString is enough. Otherwise a global message is queued, since
    // the client id is null, and the previous results stay as they were.
    if (validateSearchConstraints()) {
      search(this.getEmail(), this.getFirstName(), this.getLastName());
    } else {
      FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Error: Provide at least one Search Constraint", ""));
    }
  }

  /**
   * Runs the search for agents with various search criteria
   *
   * @param email
   * @param firstName
   * @param lastName
   */
  public void search(String email, String firstName, String lastName) {
    // Both lookups share one "recalls" connection, which the finally block closes even if a query
    // throws.
    PersistenceInterface rcPi = null;

    List<Object[]> agentRecords = null;
    List<String> inspectionEmails = null;
    List<GlobalAgentDTO> globalAgentDTOs = null;

    try {
      // Get Persistence Interfaces
      rcPi = new PersistenceInterface("recalls");

      // Search Agent Records using constraints
      agentRecords = searchAgentRecords(rcPi, email, firstName, lastName);

      // Search Inspection Records for additional agent emails
      inspectionEmails = searchInspectionRecords(rcPi, email);

      // Compile Global Agents
      globalAgentDTOs = compileGlobalAgentDTOs(agentRecords, inspectionEmails);
    }
    finally {
      if (rcPi != null) {
        rcPi.close();
      }
    }

    // Set the global agents to the table
    this.setGlobalProperties(null);
    this.setGlobalAgents(globalAgentDTOs);
    // A single match opens its properties at once, which saves an extra click.
    if (globalAgentDTOs.size() == 1) {
      viewAgent(0);
    }
  }

  /**
   * Creates GlobalAgentDTO objects from agent and inspection records info based on unique agent records
   *
   * @param agentRecords
   * @param inspectionEmails
   * @return
   */
  private List<GlobalAgentDTO> compileGlobalAgentDTOs(List<Object[]> agentRecords, List<String> inspectionEmails) {
    // The join yields one row per agent email. The id map folds rows of the same agent into one
    // DTO, and the list keeps the order of first appearance from the query's ORDER BY.
    List<String> agentRecordEmails = new ArrayList<String>();
    List<GlobalAgentDTO> globalAgentDTOs = new ArrayList<GlobalAgentDTO>();

    Map<Long, GlobalAgentDTO> globalAgentDTOsByAgentId = new HashMap<Long, GlobalAgentDTO>();
    GlobalAgentDTO globalAgentDTO = null;

    long agentId;
    String firstName, lastName, email;

    // Create Global Agent DTOs for all agent records found
    for (Object[] agentRecord : agentRecords) {
      // The native query returns numeric ids as BigInteger.
      agentId = ((BigInteger) agentRecord[0]).longValue();
      firstName = (String) agentRecord[1];
      lastName = (String) agentRecord[2];
      email = (String) agentRecord[3];

      // If existing global agent, just add a new email to the record
      // Otherwise, create a new Global Agent DTO
      if (globalAgentDTOsByAgentId.containsKey(agentId)) {
        globalAgentDTOsByAgentId.get(agentId).addEmail(email);
        agentRecordEmails.add(email.toLowerCase());
      } else {
        globalAgentDTO = new GlobalAgentDTO(firstName, lastName, email, agentId);
        globalAgentDTOs.add(globalAgentDTO);
        globalAgentDTOsByAgentId.put(agentId, globalAgentDTO);
        agentRecordEmails.add(email.toLowerCase());
      }
    }

    // Create Global Agent DTOs for inspection records only if their emails do not match an existing email from the agent records found
    for (String inspectionEmail : inspectionEmails) {
      // This is exact equality against the lowercased agent record emails. Inspection emails arrive
      // already lowercased from addMatchingEmails. Adding each one to agentRecordEmails also keeps it from being added
      // twice.
      if (!agentRecordEmails.contains(inspectionEmail)) {
        globalAgentDTO = new GlobalAgentDTO(null, null, inspectionEmail, null);
        globalAgentDTOs.add(globalAgentDTO);
        agentRecordEmails.add(inspectionEmail);
      }
    }

    // Truncate down to 75 records
    globalAgentDTOs = globalAgentDTOs.size() > MAX_RESULTS ? new ArrayList<GlobalAgentDTO>(globalAgentDTOs.subList(0, MAX_RESULTS)) : globalAgentDTOs;

    return globalAgentDTOs;
  }

  /**
   * Returns true if any of the string fields are valid ones
   *
   * @return
   */
  private boolean validateSearchConstraints() {
    return ValidationUtility.isValidString(this.getEmail()) || ValidationUtility.isValidString(this.getFirstName()) || ValidationUtility.isValidString(this.getLastName());
  }

  /**
   * Filters Inspection records based on the email provided
   *
   * @param inspectionRecords
   * @param email
   * @return
   */
  private List<String> filterInspectionRecords(List<Object[]> inspectionRecords, String email) {
    List<String> emails = new ArrayList<String>();

    String buyersAgentEmails;
    String listingAgentEmails;

    // Inspection Records are returned with buyersagentemails and sellersagentemails as the 2 values in the Object[]
    for (Object[] inspectionRecord : inspectionRecords) {
      buyersAgentEmails = (String) inspectionRecord[0];
      listingAgentEmails = (String) inspectionRecord[1];

      addMatchingEmails(emails, buyersAgentEmails, email);
      addMatchingEmails(emails, listingAgentEmails, email);
    }

    return emails;
  }

  /**
   * Adds only matching emails from an emails string
   *
   * @param matchedEmails
   * @param emails
   * @param emailToMatch
   */
  private void addMatchingEmails(List<String> matchedEmails, String emails, String emailToMatch) {
    for (String email : SendEmail.getEmailList(emails)) {
      if (!matchedEmails.contains(email)) {
        // This is a case-insensitive substring test, like the SQL ilike. Matches are stored
        // lowercased.
        if (email.toLowerCase().contains(emailToMatch.toLowerCase())) {
          matchedEmails.add(email.toLowerCase());
        }
      }
    }
  }

  /**
   * Searches the Inspection records based on the email provided
   *
   * @param rcPi
   * @param email
   * @return
   */
  private List<String> searchInspectionRecords(PersistenceInterface rcPi, String email) {
    List<Object[]> results = null;
    String query = null;

    List<String> emails = null;

    // Create query based on email constraint
    if (ValidationUtility.isValidString(email)) {
      // Without a valid email no query runs and the result is empty, so searches by name only
      // produce no inspection-only entries. emailToMatch is then never dereferenced, because there
      // are no rows to filter.
      query = "select buyersagentemails, sellersagentemails from newproperties where buyersagentemails ilike :email or sellersagentemails ilike :email";
    }

    // Run Inspection record search on Recalls
    results = query != null ? rcPi.getSession().createSQLQuery(query).setParameter("email", "%" + email + "%").list() : new ArrayList<Object[]>();

    // Filter Inspection records based on email constraint
    emails = filterInspectionRecords(results, email);

    // Sort matching records into a list of emails
    Collections.sort(emails);

    return emails;
  }

  /**
   * Runs agent record search based on one or more search criteria
   *
   * @param rcPi
   * @param email
   * @param firstName
   * @param lastName
   * @return
   */
  private List<Object[]> searchAgentRecords(PersistenceInterface rcPi, String email, String firstName, String lastName) {
    List<Object[]> results = null;
    // The inner join means agents with no email row are never returned, and an agent with n emails
    // returns n rows.
    String query = "select a.id, a.firstname, a.lastname, ae.element from agents a inner join agents_emails ae on ae.agents_id=a.id where ";

    // Stays empty until a first condition is added, so only the second and later conditions are
    // prefixed with "and". At least one of the three arguments must pass isValidString, or the
    // WHERE has no condition.
    String andQuery = "";

    // Create query based on all valid search constraints
    if (ValidationUtility.isValidString(email)) {
      query = query + "ae.element ilike :email ";
      andQuery = "and ";
    }
    if (ValidationUtility.isValidString(firstName)) {
      query = query + andQuery + "a.firstname ilike :firstName ";
      andQuery = "and ";
    }
    if (ValidationUtility.isValidString(lastName)) {
      query = query + andQuery + "a.lastName ilike :lastName ";
      andQuery = "and ";
    }

    // Add order query
    query = query + "order by a.firstname, a.lastname, ae.element";

    SQLQuery sqlQuery = rcPi.getSession().createSQLQuery(query);
    // These checks must mirror the clause-building checks above. Each named parameter is bound
    // only when its clause was added to the SQL.
    if (ValidationUtility.isValidString(email)) {
      sqlQuery.setParameter("email", "%" + email + "%");
    }
    if (ValidationUtility.isValidString(firstName)) {
      sqlQuery.setParameter("firstName", "%" + firstName + "%");
    }
    if (ValidationUtility.isValidString(lastName)) {
      sqlQuery.setParameter("lastName", "%" + lastName + "%");
    }

    // Run Agent Record search on Recalls
    results = sqlQuery.list();

    return results;
  }

  /**
   * Searches all inspections and policies for the selected Global Agent's emails
   *
   * @param index
   */
  public void viewAgent(int index) {
    // index refers to the current globalAgents list and must be within its bounds.
    GlobalAgentDTO dto = getGlobalAgents().get(index);

    List<GlobalPropertyDTO> dtos = null;

    // Search inspections for provided emails
    dtos = searchInspections(dto.getEmails());

    // Add 1 Year Policy records if Global Agent has an Agent ID/RC ID
    if (dto.getAgentId() != null) {
      // Add 1 year policies to the list of results
      dtos.addAll(search1YearPolicies(dto.getAgentId()));
    }

    // Sort the properties by date descending
    Collections.sort(dtos, new SortGlobalProperty());

    // Set the global properties for the global agent
    this.setGlobalProperties(dtos);
  }

  /**
   * Returns 1 Year Policies for a particular Agent ID/RC ID
   * @param agentId
   * @return
   */
  private List<GlobalPropertyDTO> search1YearPolicies(long agentId) {
    List<GlobalPropertyDTO> dtos = null;

    PersistenceInterface rwsPi = null;

    try {
      // Policies live in the separate "rws" store, which has its own connection closed in finally.
      rwsPi = new PersistenceInterface("rws");

      dtos = search1YearPolicies(rwsPi, agentId);
    } finally {
      if (rwsPi != null) {
        rwsPi.close();
      }
    }

    return dtos;
  }

  /**
   * Runs the SQL query to retrieve all 1 Year Policies for an agent
   *
   * @param rwsPi
   * @param agentId
   * @return
   */
  private List<GlobalPropertyDTO> search1YearPolicies(PersistenceInterface rwsPi, long agentId) {
    // agentId is a long, so only digits are concatenated into the SQL. The company comes from the
    // linked inspection's company when inspectionpropertyid is non-zero, otherwise from
    // inspectioncompanyid, otherwise null. Grouping on the first 13 columns gives one row per
    // policy. With the left join on claim, count(claim.id) is 0 for a policy with no claims. The
    // column order must match the indexes read in convertPoliciesToGlobalPropertyDTOs.
    String query = "select p.id, p.policynumber, p.coverage, p.startdate, p.enddate, p.firstname, p.lastname, p.policystreet, p.policycity," +
      " case when p.inspectionpropertyid != 0 then (select c1.companyname from newproperties p1 inner join billablegroups c1 on c1.id=p1.company where p1.id=p.inspectionpropertyid) when p.inspectioncompanyid != 0 then (select c2.companyname from billablegroups c2 where c2.id=p.inspectioncompanyid) else null end as companyname," +
      " case when p.inspectionpropertyid != 0 then (select c1.contactname from newproperties p1 inner join billablegroups c1 on c1.id=p1.company where p1.id=p.inspectionpropertyid) when p.inspectioncompanyid != 0 then (select contactname from billablegroups where id=p.inspectioncompanyid) else null end as contactname," +
      " ba.rcagentid as barc, la.rcagentid as larc, count(claim.id)" +
      " from policy p" +
      " left join claim claim on claim.policy_id=p.id" +
      " left join policyagent bpa on bpa.id=p.buyerspolicyagent_id" +
      " left join agentprofile ba on ba.id=bpa.agentprofile_id" +
      " left join policyagent lpa on lpa.id=p.listingpolicyagent_id" +
      " left join agentprofile la on la.id=lpa.agentprofile_id" +
      " where (ba.rcagentid=" + agentId + " or la.rcagentid=" + agentId + ")" +
      " group by 1,2,3,4,5,6,7,8,9,10,11,12,13" +
      " order by p.startdate desc;";

    List<Object[]> results = rwsPi.getSession().createSQLQuery(query).list();
    List<GlobalPropertyDTO> dtos = convertPoliciesToGlobalPropertyDTOs(agentId, results);

    return dtos;
  }

  /**
   * Converts 1 Year Policy records into GlobalPropertyDTOs
   *
   * @param agentId
   * @param results
   * @return
   */
  private List<GlobalPropertyDTO> convertPoliciesToGlobalPropertyDTOs(long agentId, List<Object[]> results) {
    List<GlobalPropertyDTO> dtos = new ArrayList<GlobalPropertyDTO>();

    long policyId;
    String policyNumber;
    String productName = "1 Yr Policy";
    String coverage;
    Date startDate;
    Date endDate;
    String firstName;
    String lastName;
    String street;
    String city;
    String companyName;
    String companyContact;
    Long buyersAgentId;
    Long listingAgentId;
    int claims;

    // For each record, create a GlobalPropertyDTO object
    for (Object[] result : results) {
      policyId = ((BigInteger) result[0]).longValue();
      policyNumber = (String) result[1];
      coverage = (String) result[2];
      startDate = (Date) result[3];
      endDate = (Date) result[4];
      firstName = (String) result[5];
      lastName = (String) result[6];
      street = (String) result[7];
      city = (String) result[8];
      companyName = (String) result[9];
      companyContact = (String) result[10];
      // The agent joins are left joins, so either side can be null.
      buyersAgentId = result[11] != null ? ((BigInteger) result[11]).longValue() : null;
      listingAgentId = result[12] != null ? ((BigInteger) result[12]).longValue() : null;
      // count() comes back as BigInteger.
      claims = ((BigInteger) result[13]).intValue();

      GlobalPropertyDTO dto = new GlobalPropertyDTO(policyId, policyNumber, productName, coverage, startDate, endDate,
                                                    firstName, lastName, street, city,
                                                    companyName, companyContact,
                                                    get1YrPolicyAgentType(agentId, buyersAgentId, listingAgentId));
      dto.setTotalClaims(claims);

      dtos.add(dto);
    }

    return dtos;
  }

  /**
   * Searches inspections for a list of emails
   *
   * @param emails
   * @return
   */
  private List<GlobalPropertyDTO> searchInspections(List<String> emails) {
    PersistenceInterface rcPi = null;

    List<GlobalPropertyDTO> propertyDTOs = null;

    try {
      // Get Persistence Interface for Recalls
      rcPi = new PersistenceInterface("recalls");

      // Search Inspections using email constraints
      propertyDTOs = searchInspections(rcPi, emails);
    }
    finally {
      if (rcPi != null) {
        rcPi.close();
      }
    }

    return propertyDTOs;
  }

  /**
   * Runs the SQL query to retrieve Inspections based on email constraints
   *
   * @param rcPi
   * @param emails
   * @return
   */
  private List<GlobalPropertyDTO> searchInspections(PersistenceInterface rcPi, List<String> emails) {
    // There is one pair of ilike conditions per email, named by list index. For example, two
    // emails give "buyersagentemails ilike :email0 or sellersagentemails ilike :email0 or
    // buyersagentemails ilike :email1 or sellersagentemails ilike :email1". The GROUP BY on 15
    // columns yields one row per product with its claim count. Ordering by propertyid keeps a
    // property's products adjacent.
    String emailsQuery = getInspectionEmailsQuery(emails);
    String query = "select p.id as propertyid, p.inspectiondate, p.firstname, p.lastname, p.street, p.city, p.state, p.zipcode, p.buyersagentemails, p.sellersagentemails," +
                   " c.companyname, c.contactname, prod.serviceid, prod.modifier, prod.id as prodid, count(claim.id)" +
                   " from newproperties p inner join products prod on prod.property=p.id" +
                   " inner join billablegroups c on c.id=p.company" +
                   " left join claimsv2 claim on claim.product=prod.id" +
                   " where " + emailsQuery +
                   " group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14, 15" +
                   " order by propertyid desc, prod.serviceid asc";
    SQLQuery sqlQuery = rcPi.getSession().createSQLQuery(query);
    // Binds the same index numbers that getInspectionEmailsQuery used, so the two loops must stay
    // aligned.
    for (int i = 0; i < emails.size(); i++) {
      sqlQuery.setParameter("email" + i, "%" + emails.get(i) + "%");
    }
    List<Object[]> results = sqlQuery.list();

    List<GlobalPropertyDTO> propertyDTOs = convertInspectionsToGlobalPropertyDTOs(results, emails);

    return propertyDTOs;
  }

  /**
   * Retrieves 1 Year Policy Agent Type based on 1 Year Policy query data
   * @param agentId
   * @param buyersAgentId
   * @param listingAgentId
   * @return
   */
  private String get1YrPolicyAgentType(long agentId, Long buyersAgentId, Long listingAgentId) {
    boolean buyersAgent, listingAgent;

    // Long against long unboxes, so == compares values here. The policy query's WHERE guarantees
    // at least one side matches agentId.
    buyersAgent = buyersAgentId != null && buyersAgentId == agentId;
    listingAgent = listingAgentId != null && listingAgentId == agentId;

    String agentType = null;
    if (buyersAgent && listingAgent) {
      agentType = "Both";
    } else if (buyersAgent) {
      agentType = "Buyer";
    } else if (listingAgent) {
      agentType = "Seller";
    }

    return agentType;
  }

  /**
   * Converts a Service ID and Modifier into a legible string
   *
   * @param serviceId
   * @param modifier
   * @return
   */
  private String getServiceName(String serviceId, String modifier) {
    Product product = Product.getProductFromServiceId(serviceId);
    product.setModifier(modifier);

    return product.getServiceName();
  }

  /**
   * Processes query results from inspection query and turns them into GlobalPropertyDTOs
   *
   * @param results
   * @param agentEmails
   * @return
   */
  private List<GlobalPropertyDTO> convertInspectionsToGlobalPropertyDTOs(List<Object[]> results, List<String> agentEmails) {
    // Properties By Property ID
    Map<Long, GlobalPropertyDTO> propertyDTOsByPropertyId = new HashMap<Long, GlobalPropertyDTO>();

    List<GlobalPropertyDTO> dtos = new ArrayList<GlobalPropertyDTO>();

    // Property Fields
    long propertyId;
    Date inspectionDate;
    String firstName;
    String lastName;
    String street;
    String city;
    String buyersAgentEmails;
    String listingAgentEmails;
    String companyName;
    String contactName;

    // Service Fields
    long productId;
    String serviceId;
    String serviceModifier;
    String reportLink;
    int numClaims;

    // Calculated Properties
    String agentType;

    // Create GlobalPropertyDTOs
    GlobalPropertyDTO propertyDTO;
    GlobalServiceDTO serviceDTO;
    for (Object[] result : results) {
      // Create Global Service Object
      propertyId = ((BigInteger) result[0]).longValue();
      inspectionDate = (Date) result[1];
      firstName = (String) result[2];
      lastName = (String) result[3];
      street = (String) result[4];
      city = (String) result[5];
      buyersAgentEmails = (String) result[8];
      listingAgentEmails = (String) result[9];
      companyName = (String) result[10];
      contactName = (String) result[11];

      serviceId = (String) result[12];
      serviceModifier = (String) result[13];
      productId = ((BigInteger) result[14]).longValue();
      numClaims = ((BigInteger) result[15]).intValue();
      // Every row of a property has the same email columns, so the type from its first row holds
      // for all its services.
      agentType = getInspectionAgentType(agentEmails, buyersAgentEmails, listingAgentEmails);
      reportLink = getReportLink(serviceId, propertyId);

      serviceDTO = new GlobalServiceDTO(productId, getServiceName(serviceId, serviceModifier), reportLink, numClaims);

      // If Property already exists, add a new service to it
      // Else create a new Global Property
      propertyDTO = null;
      // The map merges products of the same property whatever the row order. The list keeps the
      // first-seen order, which is propertyid descending.
      if (!propertyDTOsByPropertyId.containsKey(propertyId)) {
        // The property id is shown as the number, and "Inspection" is used as the product name.
        propertyDTO = new GlobalPropertyDTO(propertyId, "" + propertyId, "Inspection", inspectionDate, firstName, lastName, street, city, companyName, contactName, agentType);
        propertyDTOsByPropertyId.put(propertyId, propertyDTO);
        dtos.add(propertyDTO);
      } else {
        propertyDTO = propertyDTOsByPropertyId.get(propertyId);
      }

      propertyDTO.addService(serviceDTO);
    }

    return dtos;
  }

  /**
   * Returns the report link based on product
   * @param serviceId
   * @param propertyId
   * @return
   */
  private String getReportLink(String serviceId, long propertyId) {
    String reportLink = null;

    // Only recallchek services get a report link; all others get null.
    if ("recallchek".equals(serviceId)) {
      reportLink = "/isg/employees/recallchek/ShowReport?id=" + propertyId;
    }

    return reportLink;
  }

  /**
   * Retrieves the Agent Type based on agent emails and buyersagentemails/sellersagentemails in an inspection record
   *
   * @param agentEmails
   * @param buyersAgentEmails
   * @param listingAgentEmails
   * @return
   */
  private String getInspectionAgentType(List<String> agentEmails, String buyersAgentEmails, String listingAgentEmails) {
    boolean buyersAgent, listingAgent;
    buyersAgent = foundEmail(agentEmails, buyersAgentEmails);
    listingAgent = foundEmail(agentEmails, listingAgentEmails);

    String agentType = null;
    if (buyersAgent && listingAgent) {
      agentType = "Both";
    } else if (buyersAgent) {
      agentType = "Buyer";
    } else if (listingAgent) {
      agentType = "Seller";
    }

    return agentType;
  }

  /**
   * Verifies if one of the emails in the inspection emails string is found in the agentEmails list
   *
   * @param agentEmails
   * @param inspectionEmails
   * @return
   */
  private boolean foundEmail(List<String> agentEmails,
                             String inspectionEmails) {
    boolean foundEmail = false;

    for (String inspectionEmail : SendEmail.getEmailList(inspectionEmails)) {
      // This is case-insensitive equality against the agent's stored emails.
      for (String agentEmail : agentEmails) {
        if (inspectionEmail.equalsIgnoreCase(agentEmail)) {
          foundEmail = true;
          break;
        }
      }
      if (foundEmail) {
        break;
      }
    }

    return foundEmail;
  }

  /**
   * Builds the query constraint for inspections based on a list of emails
   *
   * @param emails
   * @return
   */
  private String getInspectionEmailsQuery(List<String> emails) {
    String query = "";
    for (int i = 0; i < emails.size(); i++) {
      if (i != 0) {
        query = query + " or ";
      }

      query = query + "buyersagentemails ilike :email" + i + " or sellersagentemails ilike :email" + i;
    }

    return query;
  }

  //------------------------------------------------------------------------------------------
  //
  // Getters/Setters
  //
  //------------------------------------------------------------------------------------------

  /**
   * @return the email
   */
  public String getEmail() {
    return this.email;
  }

  /**
   * @param email the email to set
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * @return the firstName
   */
  public String getFirstName() {
    return this.firstName;
  }

  /**
   * @param firstName the firstName to set
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * @return the lastName
   */
  public String getLastName() {
    return this.lastName;
  }

  /**
   * @param lastName the lastName to set
   */
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * @return the globalAgents
   */
  public List<GlobalAgentDTO> getGlobalAgents() {
    return this.globalAgents;
  }

  /**
   * @param globalAgents the globalAgents to set
   */
  public void setGlobalAgents(List<GlobalAgentDTO> globalAgents) {
    this.globalAgents = globalAgents;
  }

  /**
   * @return the globalProperties
   */
  public List<GlobalPropertyDTO> getGlobalProperties() {
    return this.globalProperties;
  }

  /**
   * @param globalProperties the globalProperties to set
   */
  public void setGlobalProperties(List<GlobalPropertyDTO> globalProperties) {
    this.globalProperties = globalProperties;
  }
}
