/*
 * Builds the add form for company leads on GenericAddForm and adds a block of checkboxes for
 * interested services. Before saving, alterObjectImplementation works out the assigned User from a
 * "Last, First" name. It records a call-event note and brings the interested services in line with
 * the checked boxes. EditCompanyLead reuses that method and getInterestedServicesTable. After the
 * base save, a follow-up HTML email can be sent whose body is a page fetched from the application
 * URL. Validation requires at least one service to be checked.
 */
package net.telrenor.servlets.employees.companyleads;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.company.CompanyLead;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * CreateCompanyLead displays the form for creating a company lead.<br/>
 */
public class CreateCompanyLead extends GenericAddForm {

  /** Private Log Object. */
  private static Logger log = Logger.getLogger(CreateCompanyLead.class);

  /** Serial Version UID. */
  private static final long serialVersionUID = 6459937136220063184L;
  
  /** Form Action. */
  public static final String FORM_ACTION = "/isg/employees/companyleads/CreateCompanyLead";
  
  /** Form Name. */
  public static final String FORM_NAME = "CreateCompanyLead";
  
  /** Header. */
  public static final String HEADER = "Create Company Lead";

  @Override
  protected String getFormAction() {
    return FORM_ACTION;
  }

  @Override
  protected String getFormName() {
    return FORM_NAME;
  }

  @Override
  protected String getHeader() {
    return HEADER;
  }

  @Override
  protected PersistenceInterface getPersistenceInterface() {
    return new PersistenceInterface("recalls");
  }

  @Override
  protected String getSubmitLabel() {
    return "Create Company Lead";
  }

  @Override
  protected Class getDesignatedClass() {
    return CompanyLead.class;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public List<Element> getPossibleElements(Object inputConditions) {
    List<Element> elements = super.getPossibleElements(inputConditions);
    // The second-to-last element is taken to be the main field Table. Both inserts use index 18,
    // so the label pushed in second sits before the checkbox table at 19.
    List<Element> tableElements = ((Table) elements.get(elements.size() - 2)).getElements();
    Table interestedServicesTable = getInterestedServicesTable();
    
    tableElements.add(18, interestedServicesTable);
    tableElements.add(18, new Element("Interested Services", Element.Alignment.right));
    
    return elements;
  }

  /**
   * Builds one checkbox per entry of CompanyLead.services, named "CompanyLead" plus the service.
   * validateInput and alterObjectImplementation test for those same keys.
   */
  public static Table getInterestedServicesTable() {
    List<Element> elements = new ArrayList<Element>();
    Table table = new Table(elements, 3);
    for (String service : CompanyLead.services) {
      elements.add(new CheckBox("CompanyLead" + service, service));
    }
    
    return table;
  }
  
  @Override
  protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values,
      DBObject formObject) {
    alterObjectImplementation(request, pi, values, formObject);
  }
  
  /**
   * Shared with EditCompanyLead. The assignee value is split on the comma, with index 1 as the
   * first name and index 0 as the last name: "Smith, Jane" gives Jane and Smith. A value with no
   * comma throws ArrayIndexOutOfBoundsException. If no User matches both names, get(0) on the
   * empty result throws.
   */
  public static void alterObjectImplementation(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values,
      DBObject formObject) {
    CompanyLead companyLead = (CompanyLead) formObject;
    String selectedUser = (String) values.get("CompanyLeadassignedTo");
    String[] userNames = selectedUser.split(",");
    String firstName = userNames[1].trim();
    String lastName = userNames[0].trim();
    String notes = (String) values.get("CompanyLeadnotes");
    String currentUser = request.getRemoteUser();
    String leadStatus = (String) values.get("CompanyLeadleadStatus");
    List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    
    constraints.add(new SearchCriteria("firstName", firstName, SearchCriteria.searchTypes.EQUALITY));
    constraints.add(new SearchCriteria("lastName", lastName, SearchCriteria.searchTypes.EQUALITY));
    User user = (User) pi.searchClassByCriteria(User.class, constraints).get(0);
    companyLead.setAssignedTo(user);
    log.info("Notes - " + notes + "  -  Follow Up - " + companyLead.isSendFollowupEmail());
    // A call event is written when the notes are not blank or when the follow-up flag is set. Its
    // key is the current date-time, the remote user and the lead status on separate lines, plus
    // "Email Sent" when the flag is set. Blank notes are replaced with "Email Sent" as the value.
    if ((notes != null && notes.trim().length() > 0) || companyLead.isSendFollowupEmail()) {
      String emailSent = (companyLead.isSendFollowupEmail()) ? "\nEmail Sent" : "";
      notes = (notes == null || notes.trim().length() == 0) ? "Email Sent" : notes;
      String notesInfo = FormatUtility.getDateTimeString(new Date()) + "\n" + currentUser + "\n" +
        leadStatus + emailSent;
      companyLead.getCallEvents().put(notesInfo, notes);
    }
    // Brings the lead's services in line with the form. A checked service is added only if it is
    // not already present, so no duplicates appear. An unchecked one is removed.
    for (String service : CompanyLead.services) {
      boolean hasService = values.containsKey("CompanyLead" + service);
      if (hasService && !companyLead.getInterestedServices().contains(service))
        companyLead.getInterestedServices().add(service);
      else if (!hasService)
        companyLead.getInterestedServices().remove(service);
    }
  }

  /**
   * firstName and conference are encoded with URLEncoder's default-charset form. specialOffer is
   * added only when it is non-null. Each service becomes a flag with its spaces removed, so "A B"
   * gives "&AB=true".
   */
  public static String emailInfoPageParameters(CompanyLead lead) {
    String parameters = "";
    
    parameters += "firstName="+URLEncoder.encode(lead.getFirstName());
    parameters += "&conference="+URLEncoder.encode(lead.getNameOfConference());
    if (lead.getSpecialOffer() != null)
      parameters += "&specialOffer="+ URLEncoder.encode(lead.getSpecialOffer());
    for (String service : lead.getInterestedServices())
      parameters += "&"+service.replace(" ", "") + "=true";
    
    return parameters;
  }
  
  @Override
  protected void performActionPostSave(DBObject formObject, DBObject existingObject,
      Map<String, String> errors, Map<String, Object> values, HttpServletRequest request) {
    CompanyLead companyLead = (CompanyLead) formObject;
    
    // The base save runs first. The email body is the HTML of a page under the "app.url" system
    // property, or under the shown default when that property is unset. A failed send adds an
    // entry under "error" in errors.
    super.performActionPostSave(formObject, existingObject, errors, values, request);
    if (companyLead.isSendFollowupEmail()) {
      String subject = "Great Meeting You at " + companyLead.getNameOfConference() + " - Info Requested";
      String url = System.getProperty("app.url", "http://mailhost.example") + "/isg/emails/companyleads/NewCompanyLead.jsp?" + 
        CreateCompanyLead.emailInfoPageParameters(companyLead);
      String body = HttpUtil.getWebPage(url);

      if (!SendEmail.sendHtmlEmail("followup@sender.example", companyLead.getCompanyEmail(), subject, body))
        errors.put("error", "Failed to send followup email");
    }
  }
  
  @Override
  protected DBObject initializeObject(DBObject object) {
    CompanyLead companyLead = (CompanyLead) object;
    
    // New leads start with the follow-up email option set.
    companyLead.setSendFollowupEmail(true);
    return object;
  }
  
  @Override
  protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
    // Stops at the first checked service. If none is checked, it writes the "error" key, replacing
    // any message the base validation put there.
    Map<String, String> errors = super.validateInput(values, inputConditions);
    boolean serviceSelected = false;
    
    for (String service : CompanyLead.services) {
      String serviceId = "CompanyLead" + service;
      if (values.containsKey(serviceId)) {
        serviceSelected = true;
        break;
      }
    }
    
    if (!serviceSelected) {
      errors.put("error", "*Select at least one interested service");
    }
    
    return errors;
  }
}
