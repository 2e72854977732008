/*
 * Acts on one extended service account, chosen by the "id" request parameter, through a GET
 * request. The account is loaded through a PersistenceInterface opened on "recalls" and closed in
 * a finally block. The request's parameters select the action, and the reply has no body.
 * ViewExtendedServices builds the send-password link that calls this servlet with
 * sendPassword=true.
 */
package net.telrenor.servlets.employees.extendedservices;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Cancels an extended service account or resends its login info to the policy holder.
 */
@WebServlet(urlPatterns = { "/isg/employees/extendedservices/ExtendedServiceCalls" })
@ServletSecurity(value = @HttpConstraint(transportGuarantee = TransportGuarantee.CONFIDENTIAL, rolesAllowed = { "admin", "employeeadmin", "employee" }))
public class ExtendedServiceCalls extends GenericForm {
	private static final long serialVersionUID = -1703453386502245245L;
	public static final String CANCEL = "cancel";
	public static final String SEND_PASSWORD = "sendPassword";
	private static Logger log = Logger.getLogger(ExtendedServiceCalls.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = null;
		ExtendedServiceAccount account = null;
		// Parsed before the try, so a missing or non-numeric id throws NumberFormatException
		// before any connection is opened.
		long accountId = Long.parseLong(request.getParameter("id"));

		try {
			pi = new PersistenceInterface("recalls");
			account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
			
			// Only the first matching parameter acts: a request carrying both cancel and
			// sendPassword cancels and sends no email.
			if(request.getParameter(CANCEL) != null) {
				account.setStatus("Inactive");
				// The recurring billing profile is marked "Inactive" too, so the account and its
				// billing status stay in step.
				account.getRecurringBillingProfile().setStatus("Inactive");
				log.info("Canceling Extended Service Account for Policy " + accountId + " on property " + account.getReferringProperty().getId());
			}
			else if(request.getParameter(SEND_PASSWORD) != null){
				// The full name is the first and last name joined by one space, and the email goes
				// to the address stored on the account.
				SendEmail.sendUsernameAndPassword(account.getFirstName() + " " + account.getLastName(), account.getUser().getUserName(),
						account.getUser().getPassword(), account.getEmail());
				log.info("Sending Extended Service Account Login Info for Policy " + accountId + " on property " + account.getReferringProperty().getId());
			}
			else {
				log.error("No action request sent");
			}
			
			
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		// Nothing is written, so the flush only commits the status and headers as the whole reply.
		response.flushBuffer();
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
