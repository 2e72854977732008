/*
 * Lets a consumer forward the RecallChek portal link to up to five recipients. doGet reads the
 * sender name and the fields email0 to email4, and records a field error for a blank sender or any
 * non-blank invalid address. With no errors, it loads the property by the confirmation id and
 * mails every collected entry the same HTML message built around that property's company portal
 * link. With errors, it hands the entered addresses back for redisplay. Either way the request is
 * forwarded to the forward page, and doPost simply delegates to doGet.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.inspectors.recallchek.Resources;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class ForwardConsumerPortal extends HttpServlet {
	private static Logger log = Logger.getLogger(ForwardConsumerPortal.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Request attribute and parameter keys that this servlet shares with the forward page.
	 */
	public static final String ERROR = "forwardErrors";
	public static final String MESSAGE = "message";
	public static final String SENDER = "sender";
	public static final String EMAIL = "email";
	/**
	 * Number of recipient fields read, named email0 through email4.
	 */
	public static final int TOTAL_EMAILS = 5;
	private static final String JSP = "/isg/recallchek/consumers/forward.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String sender = request.getParameter(SENDER);
		List<String> emails = new ArrayList<String>();
		Map<String, String> errors = new HashMap<String, String>();
		// A missing or non-numeric confirmation parameter makes parseLong throw before any
		// validation runs.
		long confirmationId = Long.parseLong(request.getParameter("confirmation"));

		if (sender == null || sender.trim().length() == 0) {
			errors.put(SENDER, "*Please enter your name");
		}

		// The list always ends up with exactly five entries in index order: valid addresses,
		// invalid non-blank ones (each with an error under its own key), and "" for blanks, so the
		// page can refill each field by position.
		for (int i = 0; i < TOTAL_EMAILS; i++) {
			String email = request.getParameter(EMAIL + i);
			if (ValidationUtility.isValidEmail(email)) {
				emails.add(email);
			} else if (email != null && email.trim().length() > 0) {
				errors.put(EMAIL + i, "*Invalid email address");
				emails.add(email);
			} else {
				emails.add("");
			}
		}

		if (errors.size() == 0) {
			PersistenceInterface pi = null;
			try {
				pi = new PersistenceInterface();
				ResidentialProperty property = pi.getPropertyById(confirmationId);
				// Receives all five list entries, including the "" placeholders for blank fields.
				sendEmails(sender, emails, property.getCompany());
			} finally {
				// Closing in finally releases the persistence interface even if the lookup or the
				// mail sending throws.
				if (pi != null) {
					pi.close();
				}
			}
			request.setAttribute(MESSAGE, "A link to the RecallChek portal has been sent to your recipients.  Thank you for using RecallChek.<br/><br/>");
		} else {
			request.setAttribute(MESSAGE, "");
			// The addresses are attached only on the error path, where the page has to show them
			// again.
			request.setAttribute(EMAIL, emails);
		}

		// The error map is always set, and is empty on success. The confirmation id is echoed back
		// so that a resubmitted form still carries it.
		request.setAttribute(ERROR, errors);
		request.setAttribute("confirmation", confirmationId);

		RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
		dispatcher.forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	/**
	 * Builds the subject and body once and sends the identical HTML to each list entry. Only the
	 * body escapes the sender name; the link markup comes from Resources and is keyed by the
	 * company id.
	 */
	private void sendEmails(String sender, List<String> emails, BillableGroup company) {
		String subject = "A message from " + sender;

		String html = "<html><body><div style=\"width:800px; height:auto\">" + "<div><img src=\"http://mailer.example/images/logo12.png\" width=300px height=66px /></div>"
				+ "<div><br/>Greetings,<br/><br/>You are receiving this email as a courtesy from " + escapeHtml(sender)
				+ ".  A new service called RecallChek is being made available to you.  RecallChek is an appliance recall reporting system that accepts the model numbers from the appliances in your home, and reports back to you any potential recalls in your home.  There are over 195 million recalled appliances in our database, most of them fire hazards.  Since manufacturers of these appliances are not required to contact the owners of their recalled appliances, most recalls are never known by the consumer, until now.  Click the button below to get your RecallChek today!<br/><br/>";

		html += Resources.getPortalLink(company.getId());
		html += "</body></html>";

		for (String email : emails) {
			SendEmail.sendHtmlEmail(email, subject, html);
		}

	}

	// The sender name comes from the request and is placed into HTML mail
	private static String escapeHtml(String text) {
		// Replacing "&" first keeps the ampersands of entities added later from being escaped
		// again; for example, a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
