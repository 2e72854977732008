/*
 * Builds the edit form for company leads on GenericEditForm. getFormValues refills the assignee as
 * "Last, First" and ticks the saved services. getPossibleElements adds a link back to the search,
 * the service checkboxes and a table of existing notes. alterObject reuses CreateCompanyLead's
 * parsing and note logic. mergeDBObjects then adds the new call events onto the stored lead and
 * replaces its services. After saving, a follow-up email may be sent, with its subject and page
 * chosen by the lead status.
 */
package net.telrenor.servlets.employees.companyleads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.company.CompanyLead;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericEditForm;
import net.rws.common.util.HttpUtil;

public class EditCompanyLead extends GenericEditForm {

  /** Serial Version UID. */
  private static final long serialVersionUID = 3742059866040667406L;

  /** Form Action. */
  public static final String FORM_ACTION = "/isg/employees/companyleads/EditCompanyLead";
  
  /** Form Name. */
  public static final String FORM_NAME = "EidtCompanyLead";
  
  /** Header. */
  public static final String HEADER = "Edit Company Lead";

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
    return "Update Company Lead";
  }

  @Override
  protected Class getDesignatedClass() {
    return CompanyLead.class;
  }
  
  @Override
  protected Map<String, Object> getFormValues(Class clazz, Object object,
      HttpServletRequest request) {
    // The assignee is written back in the "Last, First" form that alterObjectImplementation
    // splits. Each stored service sets its checkbox key to true.
    Map<String, Object> values = super.getFormValues(clazz, object, request);
    CompanyLead companyLead = (CompanyLead) object;
    
    if (companyLead != null && companyLead.getAssignedTo() != null) {
      User assignedTo = companyLead.getAssignedTo();
      String firstName = assignedTo.getFirstName();
      String lastName = assignedTo.getLastName();
      String combinedName = lastName + ", " + firstName;
      
      values.put("CompanyLeadassignedTo", combinedName);
    }
    
    if (companyLead != null) {
      for (String service : companyLead.getInterestedServices()) {
        values.put("CompanyLead" + service, true);
      }
    }
    return values;
  }
  
  @Override
  protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values,
      DBObject formObject) {
    CreateCompanyLead.alterObjectImplementation(request, pi, values, formObject);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    List<Element> elements = super.getPossibleElements(inputConditions);
    // Here the third-to-last element is the field Table, and inputConditions is read as an
    // Object[] with the CompanyLead at index 3. The table is picked before the return link is
    // inserted at position 0, so that insert does not change which element is chosen.
    List<Element> tableElements = ((Table) elements.get(elements.size() - 3)).getElements();
    CompanyLead companyLead = (CompanyLead) ((Object[]) inputConditions)[3];
    Map<String, String> callEvents = companyLead.getCallEvents();
    Table interestedServicesTable = CreateCompanyLead.getInterestedServicesTable();
    
    elements.add(0, new Element("<a href=\"/isg/employees/companyleads/SearchCompanyLeads\">" +
    		"Return to Search Results</a>"));
    tableElements.add(18, interestedServicesTable);
    tableElements.add(18, new Element("Interested Services", Element.Alignment.right));
    // The notes section is appended after all other fields, and only when the lead has call
    // events, because the summary table is empty otherwise.
    Table notesSummaryTable = getNotesSummaryTable(callEvents);
    if (notesSummaryTable.getElements().size() > 0) {
      tableElements.add(new Element("Existing Notes", Element.Alignment.right));
      tableElements.add(notesSummaryTable);
    }
    return elements;
  }
  
  
  /**
   * Builds two columns: a "Note Info" header 150px wide and a "Notes" header, then one key/value
   * pair per call event in the map's iteration order. Both cells pass through
   * FormatUtility.getHtmlString. With no events, nothing is added and no styling is set.
   */
  protected Table getNotesSummaryTable(Map<String, String> callEvents) {
    List<Element> elements = new ArrayList<Element>();
    Table table = new Table(elements, 2);
    if (callEvents.size() > 0) {
      Element eventInfoHeader = new Element("Note Info");
      eventInfoHeader.setWidth("150px");
      elements.add(eventInfoHeader);
      elements.add(new Element("Notes"));
      for (Map.Entry<String, String> entry : callEvents.entrySet()) {
        String eventInfo = entry.getKey();
        String note = entry.getValue();
        Element noteInfoElement = new Element(FormatUtility.getHtmlString(eventInfo));
        Element notesElement = new Element(FormatUtility.getHtmlString(note));
        elements.add(noteInfoElement);
        elements.add(notesElement);
      }
      table.getAttributes().put("style", "text-align: left; width: 550px;");
      table.getAttributes().put("cellpadding", "10");
    }
    return table;
  }
  
  @Override
  protected void mergeDBObjects(Class designatedClass, DBObject existingObject,
      DBObject formObject, HttpServletRequest request) {
    // After the base merge, the form's call events are added to the stored ones. Earlier notes are
    // kept, and only an identical key is overwritten. The service set is replaced outright by the
    // form's set.
    super.mergeDBObjects(designatedClass, existingObject, formObject, request);
    CompanyLead existingCompanyLead = (CompanyLead) existingObject;
    CompanyLead formCompanyLead = (CompanyLead) formObject;
    
    existingCompanyLead.getCallEvents().putAll(formCompanyLead.getCallEvents());
    existingCompanyLead.getInterestedServices().clear();
    existingCompanyLead.getInterestedServices().addAll(formCompanyLead.getInterestedServices());
  }
  
  @Override
  protected void performActionPostSave(DBObject formObject, DBObject existingObject,
      Map<String, String> errors, Map<String, Object> values, HttpServletRequest request) {
    CompanyLead companyLead = (CompanyLead) formObject;
    
    super.performActionPostSave(formObject, existingObject, errors, values, request);
    if (companyLead.isSendFollowupEmail()) {
      // The subject is looked up by lead status. "More Info" uses ContactCompanyLead.jsp, and
      // every other status uses NoContactCompanyLead.jsp. A status missing from the map gives a
      // null subject, so no email is sent, although the page is still fetched.
      String subject = getEmailSubjectsByLeadStatus().get(companyLead.getLeadStatus());
      String jsp = "More Info".equals(companyLead.getLeadStatus()) ? "ContactCompanyLead.jsp" : "NoContactCompanyLead.jsp";
      String url = System.getProperty("app.url", "http://mailhost.example") + "/isg/emails/companyleads/" + jsp + "?" +
      CreateCompanyLead.emailInfoPageParameters(companyLead);
      String body = HttpUtil.getWebPage(url);
      
      if (subject != null && !SendEmail.sendHtmlEmail("followup@sender.example", companyLead.getCompanyEmail(), subject, body))
        errors.put("error", "Failed to send followup email");
    }
  }
  
  /**
   * A new map is built on every call. "Disconnected" and "Wrong Number" share one subject, and
   * "More Info", "Call Back" and "Not Interested" share another.
   */
  private static Map<String, String> getEmailSubjectsByLeadStatus() {
    Map<String, String> emailSubjectsByLeadStatus = new HashMap<String, String>();
    
    emailSubjectsByLeadStatus.put("Left Message", "Example Company Follow Up to Left Message Today");
    emailSubjectsByLeadStatus.put("Disconnected", "Example Company Tried to Call You but Phone Did Not Ring");
    emailSubjectsByLeadStatus.put("Wrong Number", "Example Company Tried to Call You but Phone Did Not Ring");
    emailSubjectsByLeadStatus.put("No Contact", "Example Company Called But No Message Left");
    emailSubjectsByLeadStatus.put("More Info", "Example Company - Information Requested");
    emailSubjectsByLeadStatus.put("Call Back", "Example Company - Information Requested");
    emailSubjectsByLeadStatus.put("Not Interested", "Example Company - Information Requested");
    
    return emailSubjectsByLeadStatus;
  }
}
