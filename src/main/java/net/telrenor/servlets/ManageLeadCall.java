/*
 * Serves the page on which a lead, found by the propertyId request parameter, asks to be called.
 * GET loads the property and gives the JSP its page values: the concierge flag, the current
 * disposition, and the company name and logo. POST loads the same property and handles each
 * campaign assignment on its lead. It schedules or delivers the lead, updates the copy in the
 * recipient's CRM, and either opts the lead in through PorchUtility or emails the recipient. It
 * then clears the lead's disposition. Each request opens its own PersistenceInterface and closes
 * it in a finally block before forwarding to the JSP.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadCallNotes;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.reports.DailyLeadsReportGenerator;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

@WebServlet(urlPatterns={"/ManageLeadCall"})
public class ManageLeadCall extends GenericForm {
   // A missing property, or one without a lead, gives ERROR_NO_RECORD under the key "error" and
   // leaves values null. Otherwise getFormValues builds the values while the persistence session
   // is still open, before the finally block closes it.
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      PersistenceInterface pi = null;
      ResidentialProperty property = null;
      long propertyId = FormatUtility.parseLong(request.getParameter("propertyId"));
      Map<String, String> errors = new HashMap<String, String>();
      Map<String, Object> values = null;
      try {
         pi = new PersistenceInterface();
         property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
         if (property == null || property.getLead() == null) {
            errors.put("error", ERROR_NO_RECORD);
         } else {
            values = getFormValues(null, property, request);
         }
      } finally {
         if (pi != null) {
            pi.close();
         }
      }
      setRequiredAttributes(request, null, "/ManageLeadCall", FORM_NAME, HEADER);
      setInputsAttribute(request, null);
      setValuesAttribute(request, values);
      request.setAttribute("error", errors);
      request.getRequestDispatcher(JSP).forward(request, response);
   }
   
   
   // The values read by getValuesMap are replaced with an empty map before forwarding, so the page
   // shows only the thank-you message or the error.
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      PersistenceInterface pi = null;
      ResidentialProperty property = null;
      long propertyId = FormatUtility.parseLong(request.getParameter("propertyId"));
      Map<String, String> errors = new HashMap<String, String>();
      Map<String, Object> values = getValuesMap(request, errors);
      String message = null;
      try {
         pi = new PersistenceInterface();
         property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
         if (property == null || property.getLead() == null) {
            errors.put("error", ERROR_NO_RECORD);
         } else {
         	// Runs before the local disposition is cleared. Inside it, the CRM copy of each
         	// assignment's lead gets the Client_Request disposition.
         	sendOptInRequests(request, pi, property);
            property.getLead().setDisposition(null);
            message = "Thank your for your request. We have placed you on our call schedule and you will receive a call regarding your "
                 + "special offers very soon.";
         }
      } catch (RowsExceededException e) {
         log.error(e, e);
      } catch (WriteException e) {
         log.error(e, e);
      } finally {
         if (pi != null) {
            pi.close();
         }
      }
      values = new HashMap<String, Object>();
      setRequiredAttributes(request, null, "/ManageLeadCall", FORM_NAME, HEADER);
      setInputsAttribute(request, null);
      setValuesAttribute(request, values);
      request.setAttribute("message", message);
      request.setAttribute("error", errors);
      request.getRequestDispatcher(JSP).forward(request, response);
   }
   
   
   private void sendOptInRequests(HttpServletRequest request, PersistenceInterface pi, ResidentialProperty property)
        throws RowsExceededException, WriteException, IOException {
      // notes is reset at the top of each loop pass, so the text does not pile up across
      // assignments.
      String notes = "";
      String subject = "Acme Lead Call Request - " + property.getStreet();
      for (CampaignAssignment assignment : property.getLead().getCampaignAssignments()) {
      	LeadRecipientCampaign campaign = assignment.getLeadRecipientCampaign();
      	notes = "";
      	// True only for the lead recipient whose id equals PorchUtility.LEAD_RECIPIENT_PORCH_ID.
      	// That recipient is opted in instead of emailed below.
      	boolean isPorch = campaign.getLeadRecipient().getId() == PorchUtility.LEAD_RECIPIENT_PORCH_ID;
      	// Uses the optInEmail alert address when the recipient defines one, and otherwise the
      	// campaign's own recipient list string.
      	String recipient = campaign.getLeadRecipient().getAlertEmails().containsKey("optInEmail") 
      			? campaign.getLeadRecipient().getAlertEmails().get("optInEmail") : campaign.getLeadRecipients();
      	// Requests made during hours 22 or 23, in the JVM's default time zone, get the start of
      	// the next day. Any other hour gets the start of today. Example: a request at 22:15 on day
      	// D yields midnight of D+1, while one at 21:59 yields midnight of D.
      	Date sendOn = new Date().getHours() != 22 && new Date().getHours() != 23
      				? FormatUtility.adjustDateBeginningOfDay(new Date())
      				: FormatUtility.adjustDateBeginningOfDay((new DateTime()).plusDays(1).toDate());
			String body = "The following lead has requested a call:"
					+ "<br/><br/>Acme ID: " + property.getId()
					+ "<br/>Name: " + property.getFirstName() + " " + property.getLastName()
					+ "<br/>Phone: " + FormatUtility.formatPhoneNumber(property.getPhoneNumber())
					+ "<br/>Email: " + (ValidationUtility.isValidEmail(property.getClientEmails()) ? property.getClientEmails() : "N/A")
					+ "<br/>Address: " + property.getStreet() + " " + property.getCity() + ", " + property.getState() + "<br/><br/>";
			// This is the same "Concierge" or "Porch" lead-type test as isConcierge, applied to
			// this one campaign.
			boolean isConcierge = "Concierge".equals(campaign.getLeadType()) || "Porch".equals(campaign.getLeadType());
			if (isConcierge) {
				body += "<b>Interested Services:</b><br/><br/>";
				// A service is listed whenever its parameter is present, whatever its value, as a
				// checked checkbox would send it.
				body += (request.getParameter(UTILITY_SETUP) != null ? "Utility Setup<br/>" : "");
				body += (request.getParameter(TV) != null ? "Satellite / Cable<br/>" : "");
				body += (request.getParameter(INTERNET) != null ? "Internet<br/>" : "");
				body += (request.getParameter(SECURITY) != null ? "Home Security<br/>" : "");
				body += "<br/>";
				notes += "Interested Services:\n\n";
				notes += (request.getParameter(UTILITY_SETUP) != null ? "Utility Setup\n" : "");
				notes += (request.getParameter(TV) != null ? "Satellite / Cable\n" : "");
				notes += (request.getParameter(INTERNET) != null ? "Internet\n" : "");
				notes += (request.getParameter(SECURITY) != null ? "Home Security\n" : "");
			}
			if (ValidationUtility.isValidString(request.getParameter(NOTES))) {
				// The special instructions are HTML-escaped for the email body but kept raw in the
				// CRM notes text.
				body += "Special Instructions: " + escapeHtml(request.getParameter(NOTES)) + "<br/><br/>";
				notes += "Special Instructions: " + request.getParameter(NOTES);
			}
			// Only assignments not yet sent get a sendOn date and delivery. An assignment already
			// sent still gets the CRM update and the opt-in or email below.
			if (assignment.getLeadSent() == null) {
                assignment.setSendOn(sendOn);
				// Delivery needs the recipient's CRM database. Custom-delivery recipients go
				// through handleCustomDelivery with a one-item list, and the others go through
				// exportLeadToCrm.
				if (campaign.getLeadRecipient().getCrmDB() != null) {
					if (campaign.getLeadRecipient().isCustomDelivery()) {
						DailyLeadsReportGenerator.handleCustomDelivery(pi, campaign,
						Arrays.asList(assignment));
					} else {
						DailyLeadsReportGenerator.exportLeadToCrm(assignment);
					}
				}
			}
			
			// Set transfer info and disposition in the concierge crm
			if (campaign.getLeadRecipient().getCrmDB() != null) {
				// setTransferInfo opens and closes its own session on the CRM database, separate
				// from pi.
				setTransferInfo(property.getId(), assignment.getLeadRecipientCampaign(),
					 LeadCallEvent.Disposition.Client_Request, notes);
			}
			if (isPorch) {
				if (assignment.getLeadSent() != null) {
					PorchUtility.optInLead(assignment);
				} else {
					// When the assignment has not been sent yet, the porchOptIN key is stored in
					// the property's options and no opt-in call is made now.
					property.getOptions().put("porchOptIN", "");
				}
			} else {
                // The boolean result is stored on an EmailEvent added to the campaign, so both
                // failed and successful sends are recorded there.
                boolean sent = SendEmail.sendMandrillHtmlEmail("info@sender.example", "info@sender.example",
                    SendEmail.getEmailList(recipient), SendEmail.getEmailList("leads@copy.example"), subject, body);
				// Record the email on the campaign
				EmailEvent emailEvent = new EmailEvent(recipient, "Lead Call Request", sent);
				emailEvent.setDescription("Lead Id: " + property.getId() + " - Street: " + property.getStreet());
				campaign.getEmailEvents().add(emailEvent);
			}
      }
   }
   
   
   /**
    * Escapes text for inclusion in the html email body
    */
   private static String escapeHtml(String text) {
      // "&" is replaced first so the entities added by the later replacements are not escaped
      // twice. Example: "<b>" becomes "&lt;b&gt;".
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
   
   
   /**
    * Sets transfer info in the concierge crm
    * 
    */
   public static void setTransferInfo(long rcPropertyId,
   		LeadRecipientCampaign campaign, LeadCallEvent.Disposition disposition, String notes) {
      // Returns without opening a session when there is no campaign, no lead recipient, or no CRM
      // database.
      LeadRecipient leadRecipient = campaign != null ? campaign.getLeadRecipient() : null;
      if (leadRecipient == null || leadRecipient.getCrmDB() == null) {
      	return;
      } else {
         PersistenceInterface pi = new PersistenceInterface(leadRecipient.getCrmDB());
         try {
         // rcPropertyId is the property id in this application's database; the CRM copy is matched
         // on its recallChekPropertyId field.
         ResidentialProperty property = getCRMProperty(pi, rcPropertyId);
         // A transfer rep id of 0 means none. The rep is set only when the CRM lead has no
         // assignee yet, so an existing assignee is never overwritten.
         User assignedTo = leadRecipient.getTransferRep() != 0L ? 
       		  DatabaseRoutines.getObjectById(pi, leadRecipient.getTransferRep(), User.class) : null;
         Lead lead = null;
         if (property == null) {
         	// Returning inside the try still runs the finally block, so the CRM session is closed.
         	return;
         }
         lead = property.getLead();
         if (lead.getAssignedTo() == null) {
         	lead.setAssignedTo(assignedTo);
         }
         // A call-notes entry is added only for a non-empty notes string, but the disposition and
         // a call-back date of now are set on every call that reaches here.
         if (ValidationUtility.isValidString(notes)) {
            LeadCallNotes lcn = new LeadCallNotes();
            lcn.setNotes(notes);
            lcn.setLead(lead);
            lead.getCallNotes().add(lcn);
         }
         lead.setDisposition(disposition);
         lead.setCallBackDate(new Date());
         } finally {
            pi.close();
         }
      }
   }
   
   
   // Returns the first CRM property whose recallChekPropertyId equals the given id, or null when
   // none match. If several match, the search order decides which is returned.
   private static ResidentialProperty getCRMProperty(PersistenceInterface pi, long rcPropertyId) {
      List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
      List<ResidentialProperty> properties = null;
      constraints.add(new SearchCriteria("recallChekPropertyId", rcPropertyId, SearchCriteria.searchTypes.EQUALITY));
      properties = (List<ResidentialProperty>) pi.searchClassByCriteria(ResidentialProperty.class, constraints);
      return properties.size() > 0 ? properties.get(0) : null;
   }
   
   
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// The object must be a ResidentialProperty with a lead and a company. doGet checks the
		// property and lead for null before calling this.
		ResidentialProperty property = (ResidentialProperty) object;
		Lead lead = property.getLead();
		List<CampaignAssignment> campaignAssignments = lead.getCampaignAssignments();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(CONCIERGE, isConcierge(campaignAssignments));
		values.put(CURRENT_DISPOSITION, lead.getDisposition());
		values.put("propertyId", property.getId());
		values.put("companyName", property.getCompany().getCompanyName());
		// companyLogo holds the company id, not the logo itself, and is set only when a default
		// logo exists.
		if (property.getCompany().getLogos().getDefaultLogo() != null) {
			values.put("companyLogo", property.getCompany().getId());
		}
		return values;
	}

	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// An empty list means the form generates no inputs, so the page is drawn from the values
		// map alone.
		return new ArrayList<Element>();
	}

	
	/**
	 * Returns true if any of the campaign assignments is for a concierge or porch service
	 * 
	 * @param campaignAssignments
	 * @return
	 */
   protected boolean isConcierge(List<CampaignAssignment> campaignAssignments) {
      // An empty list returns false. Example: lead types ["Other", "Porch"] stop the loop at the
      // second element and return true.
      boolean isConcierge = false;
      LeadRecipientCampaign campaign = null;
      for (CampaignAssignment campaignAssignment : campaignAssignments) {
      	campaign = campaignAssignment.getLeadRecipientCampaign();
      	isConcierge = "Concierge".equals(campaign.getLeadType()) || "Porch".equals(campaign.getLeadType());
      	if (isConcierge) { break; }
      }
      return isConcierge;
   }
   
   
   // Looks up the transfer rep User in the recipient's CRM database. Returns null when the rep id
   // is 0 or no CRM database is set.
   private User getTransferRep(LeadRecipientCampaign lrc) {
      PersistenceInterface pi = null;
      User user = null;
      if (lrc.getLeadRecipient().getTransferRep() != 0L && lrc.getLeadRecipient().getCrmDB() != null) {
         pi = new PersistenceInterface(lrc.getLeadRecipient().getCrmDB());
         user = DatabaseRoutines.getObjectById(pi, lrc.getLeadRecipient().getTransferRep(), User.class);
      }
      return user;
   }
   
   
   private static final long serialVersionUID = 8458664052017103136L;
   private static Logger log = Logger.getLogger(ManageLeadCall.class);
   // Request parameter names for the service checkboxes and the free-text notes that
   // sendOptInRequests reads.
   public static final String UTILITY_SETUP = "utilitySetup";
   public static final String TV = "tv";
   public static final String INTERNET = "internet";
   public static final String SECURITY = "security";
   public static final String NOTES = "notes";
   // Keys in the values map that getFormValues hands to the JSP.
   public static final String CURRENT_DISPOSITION = "currentDisposition";
   public static final String CONCIERGE = "concierge";
   public static final String ERROR_NO_RECORD = "Oops! We were unable to locate your record. Please ensure that you are "
        + "using the complete link provided in your email.";
   private static final String FORM_NAME = "ManageLeadCall";
   private static final String HEADER = "Manage Lead Call";
   private static final String JSP = "/ManageLeadCall.fjsp";
}
