/*
 * Emails a product's built-in proposal to a property's client and reports the result as a small
 * HTML page. doGet loads the property, product and sending user by id, then sends only if the
 * client email field is set and the product's proposal text is non-blank. The body comes from the
 * product filled with the property, the user's full name and a phone number, under a fixed
 * subject, and a successful send is recorded as an EmailEvent on the lead. Each outcome writes one
 * message with a close button.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

public class SendProductProposal extends HttpServlet  {
	private static final long serialVersionUID = -7813277493219203673L;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		long productId = Long.parseLong(request.getParameter("leadProductId"));
		long userId = Long.parseLong(request.getParameter(ISGServletConstants.USER_ID));
		long propertyId = Long.parseLong(request.getParameter("propertyId"));
		
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			LeadProduct product = DatabaseRoutines.getObjectById(pi, productId, LeadProduct.class);
			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			
			// Prefixed to the status messages below.
			String proposalFor = product.getCompany() + " " + product.getProductName();
			// Fallback phone, replaced by the user's formatted number when one is set.
			String phone = "1-800-555-0100";
			
			if (user.getPhoneNumber() != null) {
				phone = FormatUtility.formatPhoneNumber(user.getPhoneNumber());
			}
			
			// Only a null field stops here; an empty string continues to the proposal check.
			if (property.getClientEmails() == null) {
				response.getOutputStream().println("<body>No client email address set" + this.getCloseButton() + "</body>");
			}
			else if (product.getEmailProposal() != null && product.getEmailProposal().trim().length() != 0) {
				
				// The blank check above uses the no-argument getEmailProposal, while the body sent
				// comes from the three-argument overload.
				if (SendEmail.sendHtmlEmail(SendEmail.getEmailList(property.getClientEmails()), 
						"Special Alarm System Offers From Example Home Company", 
						product.getEmailProposal(
								property, 
								user.getFirstName() + " " + user.getLastName(), 
								phone), 
								user.getEmail())) {
					// The event label carries the product id, so repeated sends of the same
					// product share a label.
					property.getLead().getEmailEvents().add(new EmailEvent(property.getClientEmails(), "Lead Proposal" + productId, true));
					
					response.getOutputStream().println("<body>" + proposalFor + "Proposal sent to " + property.getClientEmails() + this.getCloseButton() + "</body>");
				}
				else {
					response.getOutputStream().println("<body>" + proposalFor + "Proposal failed to send to " + property.getClientEmails() + this.getCloseButton() + "</body>");
				}
			}
			else {
				// No email is sent and no event is recorded when the product has no proposal text.
				response.getOutputStream().println("<body>No Email Proposal configured for " + product.getProductName() + ".  Not sending proposal." + this.getCloseButton() + "</body>");
			}
			
			// Flushes whichever message the branches above wrote.
			response.getOutputStream().flush();
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	private String getCloseButton() {
		return "<br/><br/><form method=\"post\"><input type=\"button\" value=\"Close Window\" onclick=\"window.close()\"></form>";
	}
}
