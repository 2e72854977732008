/*
 * Emails a stored custom proposal to a property's client and reports the result as a small HTML
 * page. doGet loads the property, the proposal template and the sending user by id, fills
 * wildcards in the template's subject and body with the property, the user's full name and a phone
 * number, and sends an HTML email from the user's address. A successful send is recorded as an
 * EmailEvent on the property's lead; every outcome ends in a message with a close button.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.EmailProposal;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;

public class SendCustomProposal extends HttpServlet  {
	private static final long serialVersionUID = -7813277493219203673L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		long proposalId = Long.parseLong(request.getParameter("id"));
		long userId = Long.parseLong(request.getParameter(ISGServletConstants.USER_ID));
		long propertyId = Long.parseLong(request.getParameter("propertyId"));
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			EmailProposal emailProposal = DatabaseRoutines.getObjectById(pi, proposalId, EmailProposal.class);
			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
	
			// Fallback phone used in the wildcards when the user has no number; otherwise the
			// user's number is formatted.
			String phone = "1-800-555-0100";
			
			// Built from the property's client email field before the null check below.
			List<String> recipients = SendEmail.getEmailList(property.getClientEmails());
			
			if (user.getPhoneNumber() != null) {
				phone = FormatUtility.formatPhoneNumber(user.getPhoneNumber());
			}
			
			// Only a null field stops here; an empty but non-null value goes on to the send
			// attempt.
			if (property.getClientEmails() == null) {
				response.getOutputStream().println("<body>No client email address set" + this.getCloseButton() + "</body>");
			}
			else if (SendEmail.sendHtmlEmail(recipients, user.getEmail(), 
					LeadUtility.setWildCards(emailProposal.getSubject(), property, 
							user.getFirstName() + " " + user.getLastName(), phone) + 
							" for " + property.getStreet() + " " + property.getCity() + 
							", " + property.getState(), 
							LeadUtility.setWildCards(emailProposal.getEmail(), property, 
									user.getFirstName() + " " + user.getLastName(), phone),
									user.getEmail())) {
				// Reached only when sendHtmlEmail returned true. The subject sent was the filled
				// template subject plus " for " and the address, e.g. "Offer" at "1 Main St",
				// "Springfield", "IL" gives "Offer for 1 Main St Springfield, IL". The event label
				// carries the proposal id.
				property.getLead().getEmailEvents().add(new EmailEvent(property.getClientEmails(), "Lead Proposal" + proposalId, true));
				response.getOutputStream().println("<body>Proposal sent to " + property.getClientEmails() + this.getCloseButton() + "</body>");
			}
			else {
				response.getOutputStream().println("<body>Proposal failed to send to " + property.getClientEmails() + this.getCloseButton() + "</body>");
			}			
			// Flushes whichever of the three messages was written.
			response.getOutputStream().flush();
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Closes the browser window via window.close().
	 */
	private String getCloseButton() {
		return "<br/><br/><form method=\"post\"><input type=\"button\" value=\"Close Window\" onclick=\"window.close()\"></form>";
	}	
}
