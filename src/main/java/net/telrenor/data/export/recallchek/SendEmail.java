/*
 * Builds and sends the program's outgoing email over authenticated SMTP with JavaMail: account and
 * password notices, contact and signup forwards, terms notices, invoices, attachment mails and
 * per-property recall reports. Most public send methods are thin overloads that fill in the
 * default sender, the relay host, user, password and port constants, and empty CC or BCC lists.
 * They then reach a method that builds a MimeMessage, sets its addresses, connects a Transport,
 * sends to all recipients and closes the transport in a finally block. Report mail runs sendReport
 * then sendMessageByType, which joins getPropertyEmailHeader, an optional agent offer and
 * getRecallReportBodyByType, and lets createMessage choose PDF attachments or inline HTML. Each
 * send path in the class builds its own Session, the class keeps no mutable state, and mail errors
 * are logged and mostly turned into a false return.
 */
package net.telrenor.data.export.recallchek;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.telrenor.data.CustomerContact;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.NewSignup;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.ByteArrayDataSource;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All members are static, so callers use the methods directly and nothing is held per caller.
 */
public class SendEmail {
	
	private static Logger log = Logger.getLogger(SendEmail.class.getName());
	/**
	 * Fixed list of signup-notification recipients; sendMessage(NewSignup, ...) takes its
	 * recipients as a parameter, so this array applies only where callers pass it in.
	 */
	public static final String[] RECALLCHEK_SIGNUP_RECIPIENT = {"user1@company.example","user2@company.example","user3@partner.example"};
	public static final String RWS_ACCOUNTING = "finance@company.example";
	public static final String NATHAN = "user4@personal.example";
	public static final String JENNY = "user5@company.example";
	public static final String JUSTIN = "user6@service.example";
	public static final String MIKE = "user1@company.example";
	public static final String MIKE_RC = "user1@service.example";
	/**
	 * Used as the From address of the report mails built in sendMessageByType.
	 */
	public static final String RECALLCHEK_EMAIL = "reports@service.example";
	public static final String LEGAL_EMAIL = "legal@company.example";
	public static final String AHALL = "user8@company.example";
	public static final String LCLEGG = "user9@company.example";	
	public static final String SVANCE = "user10@company.example";
	public static final String FAST_REPLY = "fastreply@company.example";
	public static final String EMAIL_90_DAY = "90day@company.example";
	/**
	 * Image paths relative to the public image root; the URL constants below prepend that root,
	 * while getPropertyEmailHeader hands the bare recall logo path to getTrackableImage.
	 */
	private static final String RECALL_LOGO_PATH = "/recallcheklogo12.png";
	private static final String ISG_LOGO_PATH = "/isg3.png";
	private static final String ISG_LOGO_COLOR_PATH = "/New-New-ISG-Logo-color.png";
	public static final String RECALL_CHEK_LOGO = "http://service.example/images" + RECALL_LOGO_PATH;
	public static final String ISG_LOGO = "http://service.example/images" + ISG_LOGO_PATH;
	public static final String ISG_LOGO_COLOR = "http://service.example/images" + ISG_LOGO_COLOR_PATH;
	public static final String DO_NOT_REPLY_EMAIL = "donotreply@group.example";
	/**
	 * Default From and reply-to for the convenience overloads; when it is both, the reply-to check
	 * in the generic sender leaves the Reply-To header unset.
	 */
	public static final String INFO_EMAIL = "info@group.example";
	public static final String INFO_EMAIL_RECALLCHEK = "info@service.example";
	/**
	 * Both protocol constants hold the same protocol name and both auth constants hold the same
	 * property key, so picking SMTPS or SMTP, SMTPS_AUTH or SMTP_AUTH gives the same behaviour.
	 */
	public static final String SMTPS = "smtp";
	public static final String SMTP = "smtp";
	public static final String SMTPS_AUTH = "mail.smtp.auth";
	public static final String SMTP_AUTH = "mail.smtp.auth";
	/**
	 * Relay host, overridable with the smtp.host system property; it is never put into the Session
	 * properties but passed to Transport.connect by each sender.
	 */
	public static final String MANDRILL_EMAIL_HOST = System.getProperty("smtp.host", "smtp.mandrillapp.com");
	public static final String MANDRILL_EMAIL_USER = "user6@service.example";
	/**
	 * Read from PasswordManager once, when the class is initialised, so a changed key is only seen
	 * after the class is loaded again.
	 */
	public static final String MANDRILL_EMAIL_PASSWORD = PasswordManager.getInstance().getMandrillAPIKey();
	/**
	 * Submission port, overridable with the smtp.port system property; createSession reads the
	 * same property on its own each time it runs.
	 */
	public static final String MANDRILL_EMAIL_PORT = System.getProperty("smtp.port", "587");

    public static void main(final String... args) {

	}
	
	/**
	 * Builds the URL of the image endpoint with the event id and image path as query parameters,
	 * so a fetch of the image can be tied to that email event; the path is appended as given, e.g.
	 * eventId 42 and "/logo.png" end in "?eventId=42&imagePath=/logo.png".
	 */
	public static String getTrackableImage(final String imagePath, final long eventId)
	{
		return "http://service.example/GetImage?eventId=" + eventId + "&imagePath=" + imagePath;
	}
	
	/**
	 * This will send an email pulling the correct SMTP information from the
	 * PasswordManager
	 *
	 * @param recipient
	 * @param subject
	 * @param html
	 * @return boolean indicating if the email was sent
	 */
	public static boolean sendHtmlEmail(final String recipient, final String subject, final String html) {
		// Splits the recipient string with getEmailList and sends through the relay with
		// INFO_EMAIL as both reply-to and From; because the two are equal, no Reply-To header is
		// written.
		return sendMandrillHtmlEmail(INFO_EMAIL, INFO_EMAIL, getEmailList(recipient), new ArrayList<String>(),
				subject, html);
	}

	/**
	 * Adds an empty BCC list and continues with the full relay overload below.
	 */
	public static boolean sendMandrillHtmlEmail(final String replyTo, final String from, final List<String> recipients,
			final List<String> ccs, final String subject, final String html) {
		return sendMandrillHtmlEmail(replyTo, from, recipients, ccs, new ArrayList<String>(), subject, html);
	}

	/**
	 * Fills in the relay host, user, password and port constants and hands off to the generic SMTP
	 * sender.
	 */
	public static boolean sendMandrillHtmlEmail(final String replyTo, final String from, final List<String> recipients,
			final List<String> ccs, final List<String> bccs, final String subject, final String html) {
		return sendHtmlEmail(MANDRILL_EMAIL_HOST, MANDRILL_EMAIL_USER, MANDRILL_EMAIL_PASSWORD, MANDRILL_EMAIL_PORT,
				replyTo, from, recipients, ccs, bccs, subject, html);
	}

	
	
	/**
	 * Same as the full generic sender, but with no BCC recipients.
	 */
	public static boolean sendHtmlEmail(final String host, final String username, final String password,
			final String port,  final String replyTo,final String from, final List<String> recipients, final List<String> ccs, final String subject, final String html) {
		return sendHtmlEmail(host, username, password, port, replyTo,from, recipients, ccs, new ArrayList<String>(), subject, html);
	}

	/**
	 * Converts each string to an InternetAddress in list order; one malformed entry throws
	 * AddressException and aborts the whole message, and an empty list yields an empty array,
	 * which is why callers check the size first.
	 */
	private static InternetAddress[] getAddressess(final List<String> emails) throws AddressException {
		final InternetAddress[] addresses = new InternetAddress[emails.size()];
		for (int i = 0; i < emails.size(); i++) {
			addresses[i] = new InternetAddress(emails.get(i));
		}
		return addresses;
	}

	/**
	 * Sending an HTML email with a specific SMTP server
	 *
	 *
	 * @param host
	 * @param username
	 * @param password
	 * @param port
	 * @param from
	 * @param recipients
	 * @param subject
	 * @param html
	 * @return
	 */
	public static boolean sendHtmlEmail(final String host, final String username, final String password,
			final String port, final String replyTo, final String from, final List<String> recipients, final List<String> ccs,
			final List<String> bccs, final String subject, final String html) {
		// Only authentication and port go into the properties; the host is supplied directly to
		// connect further down.
		final Properties props = new Properties();
		Transport transport = null;
		props.put(SMTP_AUTH, "true");
		props.put("mail.smtp.port", port);

		try {
			// getInstance gives a new, unshared session for these properties on every call.
			final Session session = Session.getInstance(props);
			final MimeMessage msg = createMimeMessage(session, subject, html);
			// An empty list leaves that header out entirely instead of writing an empty one.
			if (recipients.size() > 0) {
				msg.setRecipients(Message.RecipientType.TO, getAddressess(recipients));
			}
			if (ccs.size() > 0) {
				msg.setRecipients(Message.RecipientType.CC, getAddressess(ccs));
			}
			if (bccs.size() > 0) {
				msg.setRecipients(Message.RecipientType.BCC, getAddressess(bccs));
			}
			// The message from createMimeMessage has no sender yet, so addFrom makes this the
			// single From address.
			msg.addFrom(new InternetAddress[] { new InternetAddress(from) });
			// Reply-To is written only when it is given and differs as a string from the sender;
			// the comparison is exact, so addresses differing only in letter case still produce
			// the header.
			if(replyTo!= null && !replyTo.equals(from))
				msg.setReplyTo(new InternetAddress[] { new InternetAddress(replyTo)});
			// Date and subject were already set in createMimeMessage; they are set again here
			// right before sending.
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			transport = session.getTransport(SMTP);
			transport.connect(host, username, password);
			// getAllRecipients merges TO, CC and BCC, so BCC addresses are delivered even though
			// they were set as a separate type.
			transport.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
			log.error(e);
			return false;
		} catch (final MessagingException e) {
			log.error(e);
			return false;
		} finally {
			// Runs after the return value is fixed; a failure to close is only logged and does not
			// turn a sent message into false.
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (final MessagingException e) {
				log.error(e);
			}
		}
	}

	
	
	/**
	 * Sending an HTML email through the Mandrill SMTP server
	 * 
	 * 
	 * @param replyTo
	 * @param from
	 * @param recipient
	 * @param subject
	 * @param html
	 * @return
	 */
	public static boolean sendHtmlEmail(final String replyTo,final String from, final String recipient, final String subject,
			final String html) {
		// Same pipeline as the generic sender, wired to the relay constants, for exactly one
		// recipient and an explicit From.
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final Properties props = new Properties();
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", SendEmail.MANDRILL_EMAIL_PORT);
		Transport bus = null;

		try {
			final Session session = Session.getInstance(props);
            final MimeMessage msg = createMimeMessage(session, subject, html);
			// The recipient is parsed as one address and not split, unlike the overload that
			// follows.
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			msg.addFrom(new InternetAddress[] {new InternetAddress(from)});
			// Reply-To is always written here, even when it equals the From address.
			msg.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
            log.error(e);
			return false;
		} catch (final MessagingException e) {
            log.error(e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
                log.error(e);
			}
		}
	}

	/**
	 * Reached by four-string calls such as sendCompanyWelcomeTechnician and
	 * sendMessage(CustomerContact): From is always INFO_EMAIL and the caller's first argument
	 * becomes Reply-To.
	 */
	public static boolean sendHtmlEmail(final String replyTo, final String recipient, final String subject,
			final String html) {
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final Properties props = new Properties();
		// The recipient string may hold several addresses; getEmailList splits it here.
		final List<String> recipients = getEmailList(recipient);
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", SendEmail.MANDRILL_EMAIL_PORT);
		Transport bus = null;

		try {
			final Session session = Session.getInstance(props);
            		final MimeMessage msg = createMimeMessage(session, subject, html);
					// The list is joined with ", " and reparsed, so two addresses A and B become
					// "A, B" and then two InternetAddress entries; an empty list leaves the TO
					// header unset.
					if (recipients.size() > 0) {
						msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtils.join(recipients, ", ")));
					}			
			msg.addFrom(new InternetAddress[] {new InternetAddress(INFO_EMAIL)});
			msg.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
            log.error(e);
			return false;
		} catch (final MessagingException e) {
            log.error(e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
                log.error(e);
			}
		}
	}

	/**
	 * Same send without a BCC: passes null for it.
	 */
	public static boolean sendHtmlEmail(final List<String> recipients, final String subject,
			final String html, final String from) {
		return sendHtmlEmail(recipients, null, subject, html, from);
	}

	/**
	 * Sends to a list with an optional single BCC and a caller-chosen From; no Reply-To is
	 * written.
	 */
	public static boolean sendHtmlEmail(final List<String> recipients, final String bcc, final String subject,
			final String html, final String from) {
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final Properties props = new Properties();
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", SendEmail.MANDRILL_EMAIL_PORT);
		Transport bus = null;

		try {
			final Session session = Session.getInstance(props);
            		final MimeMessage msg = createMimeMessage(session, subject, html);
			if (recipients.size() > 0) {
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtils.join(recipients, ", ")));
			}
			// A null BCC adds nothing.
			if(bcc != null)
				msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
			msg.addFrom(new InternetAddress[] {new InternetAddress(from)});
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
            log.error(e);
			return false;
		} catch (final MessagingException e) {
            log.error(e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
                log.error(e);
			}
		}
	}

	/**
	 * Returns a message whose whole body is the given HTML as UTF-8, with date and subject set and
	 * addresses left to the caller; on MessagingException it logs and returns null.
	 */
	public static MimeMessage createMimeMessage(final Session session, final String subject, final String html) {
		MimeMessage msg = null;
		try {
			msg = new MimeMessage(session);
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			
                    msg.setContent(html, "text/html; charset=utf-8");
		
			// saveChanges updates the MIME headers, such as Content-Type, to match the content
			// just set.
			msg.saveChanges();
			return msg;
		} catch (final MessagingException e) {
                    log.error(e);
			return null;
		}
	}
	
	
	
	/**
	 * This will send an an email to the user notifying them of their
	 * username and password at RecallChek
	 *
	 * @param name
	 * @param username
	 * @param companyPassword
	 * @param email
	 * @return
	 */
	public static boolean sendUsernameAndPassword(final String name, final String username, final String companyPassword, final String email) {
		// The name, username and password go into the HTML as given; the mail goes through the
		// three-argument sendHtmlEmail, so the address string may list several recipients.
		final String subject = "Password Request for " + username;
		final String body = "<html><body><div style=\"width:800px; height:auto\"><div><img src=\"" + SendEmail.RECALL_CHEK_LOGO + "\" width=300px height=66px /></div>" + "<div><br/>Dear "
				+ name + ",<br/><br/>Here is the username and password you requested.<br/><br/><b>If you are still unable to login try copy and pasting your username and password instead of typing them.<br/>Your username and password are case sensitive</b><br/><br/>Username: " + username
				+ "<br/>Password: " + companyPassword
				+ "<br/><br/><a href=\"http://service.example\">www.service.example</a><br/><a href=\"http://drain.example\">www.drain.example</a><br/><a href=\"http://pest.example\">www.pest.example</a><br/><br/>If you have any further problems please feel free to call or email.<br/><br/>Sincerely,<br/><br/>The RecallChek Team<br/>(555) 555-0100<br/><br/></div></div></body></html>";
		return sendHtmlEmail(email, subject, body);
	}

	/**
	 * This will send an an email to the company notifying them of their
	 * username and password at RecallChek
	 *
	 * @param company
	 * @return
	 */
	public static boolean sendCompanyWelcome(final BillableGroup company, final String companyPassword) {
		// equals is called on the constant, so a company with no account type takes the inspector
		// branch instead of failing.
		if(BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(company.getAccountType())) {
			return sendCompanyWelcomeTechnician(company, companyPassword);
		}else {
			return sendCompanyWelcomeInspector(company, companyPassword);
		}
	}

	
	/**
	 * This will send an an email to the company notifying them of their
	 * username and password at RecallChek
	 *
	 * @param company
	 * @return
	 */
	private static boolean sendCompanyWelcomeTechnician(final BillableGroup company, final String companyPassword) {
		final String subject = "Welcome To RecallChek";
		String websiteString = "";
		String recallChekContent = "";
		websiteString = "You may now login to www.service.example using your username and password.";
		recallChekContent = "You may choose to change your username/password after you login for the first time.  You can also update your company logo in the system.  It will support jpeg, gif, and png files up to 500KB.<br/><br/>You will find on our website a number of useful items for marketing on the Resources page.  The RecallChek authorized dealer logo can be found on this page as well as the RecallChek Button.  The RecallChek Button can be placed on your website and past clients can submit their own appliance lists for $29.95.<br/><br/>We will keep the cost of 1 RecallChek ($10.00) and credit your account the remaining balance or mail you a check at the end of the month.  This is an awesome way to provide an additional service and put a little money in your pockets.<br/><br/>";
		// The body inlines the contact name, the stored username and the plain password passed in,
		// followed by the fixed technician text.
		final String body = "<html><body><div style=\"width:800px; height:auto\"><div><img src=\"" + SendEmail.RECALL_CHEK_LOGO + "\" width=300px height=66px /></div>" + "<div><br/>Dear "
				+ company.getContactName() + ",<br/><br/>Thank you for registering with RecallChek.<br/><br/>" + websiteString + "<br/><br/>Username: " + company.getUser().getUserName()
				+ "<br/><br/>Password: " + companyPassword + "<br/><br/>" + recallChekContent
				+ "If you have any questions please feel free to call or email.<br/><br/>Sincerely,<br/><br/>Alex Sample<br/>555-555-0101<br/><br/>user11@service.example</div></div></body></html>";
		// Four strings resolve to the overload taking reply-to, recipient, subject and html, so
		// INFO_EMAIL is both From and Reply-To and company.getEmail() may hold several addresses.
		return sendHtmlEmail(INFO_EMAIL, company.getEmail(), subject, body);
	}
	
	/**
	 * This will send an an email to the company notifying them of their
	 * username and password at RecallChek
	 *
	 * @param company
	 * @return
	 */
	public static boolean sendCompanyWelcomeInspector(final BillableGroup company, final String companyPassword) {
		final String subject = "Welcome To Inspector Services Group";
		// The page URL is the app.url system property, or a built-in default, plus the welcome
		// page path; the mail body is whatever that page returns.
		final String websiteString = System.getProperty("app.url", "http://service.example") + "/isg/emails/CompanyWelcome.jsp";
		// posted as a form, so the password is in no address or access log
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		// The LinkedHashMap keeps the parameters in insertion order, so any iteration over them
		// sees contactName, username, password.
		parameters.put("contactName", company.getContactName());
		parameters.put("username", company.getUser().getUserName());
		parameters.put("password", companyPassword);
		final String body = HttpUtil.getWebPage(websiteString, parameters);
		// no page (the fetch failed, and HttpUtil gives null): no mail
		return body != null && sendHtmlEmail(MIKE_RC, company.getEmail(), subject, body);
	}


	/**
	 * Forwards a contact request as HTML; each null field is shown as empty, except the request
	 * URL, which Java string concatenation prints as null.
	 */
	public static boolean sendMessage(final CustomerContact customerContact,final String recipient,final String subject) {
		final String body = "Customer Contact Info<br/>Request From: " + customerContact.getRequestUrl() + "<br/>First Name: "
				+ (customerContact.getFirstName() != null ? customerContact.getFirstName() : "") + "<br/>Last Name: "
				+ (customerContact.getLastName() != null ? customerContact.getLastName() : "") + "<br/>Primary Phone: "
				+ (customerContact.getPrimaryPhone() != null ? customerContact.getPrimaryPhone() : "") + "<br/>Email Address: "
				+ (customerContact.getEmail() != null ? customerContact.getEmail() : "") + "<br/>Comments: "
				+ (customerContact.getComments() != null ? customerContact.getComments() : "") + "<br/>";
		// The customer's own address becomes Reply-To, so replies from the recipient go back to
		// the customer; From stays INFO_EMAIL.
		return SendEmail.sendHtmlEmail(customerContact.getEmail(), recipient, subject, body);
	}
	
	/**
	 * This will send a message that terms and condition need to be accepted
	 * @param company
	 * @return
	 */
	public static boolean sendTermsAndConditionsMessageClient(final BillableGroup company)
	{
		// Unlike the HTML senders, this builds the MimeMessage directly and sends a plain-text
		// body with setText.
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final Properties props = new Properties();
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", SendEmail.MANDRILL_EMAIL_PORT);
		Transport bus = null;
		
		try {
			final Session session = Session.getInstance(props);
			final MimeMessage msg = new MimeMessage(session);
			msg.addFrom(new InternetAddress[] {new InternetAddress("reports@service.example")});
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(company.getEmail()));
			msg.setSentDate(new Date());
			msg.setSubject("RecallChek Terms and Conditions");
			// The link carries the company id as a query parameter, appended to the app.url system
			// property or its default.
			final String body = "Dear Valued Customer,\n\nOur records indicate that you have not yet accepted the Terms and Conditions for the use of RecallChek.  In order for us to continue providing you with the RecallChek service you need to accept the Terms and Conditions found at " + System.getProperty("app.url", "http://service.example") + "/recallchek/AcceptTerms?companyId="
					+ company.getId() + " .\n\nThank you for using RecallChek";
			msg.setText(body);
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
			log.error(e);
			return false;
		} catch (final MessagingException e) {
			log.error(e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
				log.error(e);
			}
		}
	}
	
	
	/**
	 * Sends a plain-text record that a company accepted the terms: the contact fields, the full
	 * default terms text, the time of sending and the caller's IP.
	 */
	public static boolean sendTermsAndConditionsMessage(final BillableGroup company,final String firstName,final String lastName, final String ip, final String recipient)
	{
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final Properties props = new Properties();
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", SendEmail.MANDRILL_EMAIL_PORT);
		Transport bus = null;
		
		try {
			final Session session = Session.getInstance(props);
			final MimeMessage msg = new MimeMessage(session);
			msg.addFrom(new InternetAddress[] {new InternetAddress("reports@service.example")});
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			msg.setSentDate(new Date());
			msg.setSubject("RecallChek Terms and Conditions Response");
			// Null fields print as empty; only the company name passes through
			// FormatUtility.getHtmlString first.
			final String body = "Customer Contact Info\nCompany Name: " + (company.getCompanyName() != null ? FormatUtility.getHtmlString(company.getCompanyName()) : "") + "\nFirst Name: "
					+ (firstName != null ? firstName : "") + "\nLast Name: "
					+ (lastName != null ? lastName : "") + "\nPrimary Phone: "
					+ (company.getPhoneNumber() != null ? company.getPhoneNumber() : "") + "\nEmail Address: "
					+ (company.getEmail() != null ? company.getEmail() : "") + "\n\nTerms and Conditions Agreed To:\n\n" + ServletConstants.DEFAULT_TERMS_CONDITIONS + "\n\n Agreed on: " + FormatUtility.getDateTimeString(Calendar.getInstance(TimeZone.getTimeZone("US/Eastern")).getTime()) + " from IP: " + ip;
			msg.setText(body);
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
			log.error(e);
			return false;
		} catch (final MessagingException e) {
			log.error(e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
				log.error(e);
			}
		}
	}
	

	/**
	 * Forwards a signup as HTML to the given recipients; each null contact field prints as empty,
	 * while the request URL, terms text and IP are concatenated as they are.
	 */
	public static boolean sendMessage(final NewSignup newSignup, final String subject, final String[] recipients) {
		// A referring company id of 0 adds nothing; an id of 7 adds "Referring Company ID: 7"
		// before the inspections count.
		final String referringCompany = newSignup.getReferringCompanyId() == 0 ? "" : "Referring Company ID: " + newSignup.getReferringCompanyId() + "\n";
		final String body = "Customer Contact Info<br/>Request From: " + newSignup.getRequestURL() + "<br/>Company Name: " + (newSignup.getCompanyName() != null ? newSignup.getCompanyName() : "") + "<br/>First Name: "
				+ (newSignup.getFirstName() != null ? newSignup.getFirstName() : "") + "<br/>Last Name: "
				+ (newSignup.getLastName() != null ? newSignup.getLastName() : "") + "<br/>Primary Phone: "
				+ (newSignup.getPhoneNumber() != null ? newSignup.getPhoneNumber() : "") + "<br/>Cell Phone: "
				+ (newSignup.getCellPhoneNumber() != null ? newSignup.getCellPhoneNumber() : "") + "<br/>Address: "
				+ (newSignup.getAddress() != null ? newSignup.getAddress() : "") + "<br/>City: "
				+ (newSignup.getCity() != null ? newSignup.getCity() : "") + "<br/>State: "
				+ (newSignup.getState() != null ? newSignup.getState() : "") + "<br/>Zipcode: "
				+ (newSignup.getZipcode() != null ? newSignup.getZipcode() : "") + "<br/>Email Address: "
				+ (newSignup.getEmail() != null ? newSignup.getEmail() : "") + "<br/>Web Site: "
				+ (newSignup.getWebsite() != null ? newSignup.getWebsite() : "") + "<br/>" + referringCompany
				+ "Inspections Per Month: " + (newSignup.getInspectionsPerMonth() != null ? newSignup.getInspectionsPerMonth() : "") + "<br/><br/>Terms and Conditions Agreed To:<br/>" + newSignup.getTermsConditions()
				+ "<br/><br/> Agreed on: " + FormatUtility.getDateTimeString(Calendar.getInstance(TimeZone.getTimeZone("US/Eastern")).getTime()) + "<br/>From IP: "
				+ newSignup.getIp();
		// The array is turned into the recipient list; INFO_EMAIL as both reply-to and From means
		// no Reply-To header.
		return SendEmail.sendMandrillHtmlEmail(INFO_EMAIL, INFO_EMAIL, ConversionUtility.listToArray(recipients), new ArrayList<String>(), subject, body);
	}
		
	/**
	 * Sends the report email for the given email event, based on the type
	 * of the event.
	 *
	 */
	public static boolean sendReport(final EmailEvent emailEvent, final ResidentialProperty property, final String reportLinks, final boolean signupBuyersAgent) {
		// The result is just that of sendMessageByType, true only when the message was handed to
		// the relay.
		boolean isMessageSent = true;
		isMessageSent = SendEmail.sendMessageByType(property, emailEvent, reportLinks, signupBuyersAgent);
		return isMessageSent;
	}
	
	/**
	 * Shared transport step for prebuilt messages: opens the given protocol, connects with the
	 * explicit host and credentials, sends to all recipients and always tries to close; errors are
	 * logged with their stack trace and give false.
	 */
	public static boolean sendMessage(final Session session, final MimeMessage msg, final String host, final String username, final String password,final String protocol) {
		Transport bus = null;

		try {
			bus = session.getTransport(protocol);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
			log.error(e,e);
			return false;
		} catch (final MessagingException e) {
			log.error(e,e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
                log.error(e,e);
			}
		}
	}

	/**
	 * Using the type of email we are going to send, we build the
	 * HTML message that corresponds to it and send it.
	 *
	 * @param property
	 * @param emailEvent
	 * @param reportLinks
	 * @param signupBuyersAgent
	 * @return
	 */
	private static boolean sendMessageByType(final ResidentialProperty property, final EmailEvent emailEvent, final String reportLinks, final boolean signupBuyersAgent) {
		final String host = SendEmail.MANDRILL_EMAIL_HOST;
		final String username = SendEmail.MANDRILL_EMAIL_USER;
		final String password = SendEmail.MANDRILL_EMAIL_PASSWORD;
		final String port = SendEmail.MANDRILL_EMAIL_PORT;
		final Properties props = new Properties();
		// The property's best recall match score drives both the subject suffix and the X-Priority
		// header below.
		final float highestMatch = property.getRecallChek().getHighestRecallMatch();
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", port);
		Transport bus = null;

		log.info("Sending Report for " + property.getFirstName() + " " + property.getLastName() + " to " + emailEvent.getEmail());
		
		try {
			final Session session = Session.getInstance(props);
			// Body order is the header, two breaks, the agent offer when signupBuyersAgent is set,
			// then the type-specific text together with the company's script.
			String body = getPropertyEmailHeader(property, emailEvent) + "<br/><br/>" + (signupBuyersAgent ? getBuyersAgentSignupOffer(emailEvent.getEmail(), property) : "") + getRecallReportBodyByType(emailEvent.getEmailType(), emailEvent.getEmail(), property.getRecallChek().getEncryptedId(), property.getCompany());

            // Report links are added only for inline mails; when the company wants attachments,
            // createMessage attaches the PDFs instead.
            if (!property.getCompany().getCompanyPreferences().isSendReportAsAttachment()) {
                body += reportLinks;
            }

            // A fixed trademark notice is appended only when the company has a franchisor with
            // that exact name; a null franchisor skips it.
            body += (property.getCompany().getFranchisor() != null && "HouseMaster".equals(property.getCompany().getFranchisor().getName()) ? "<br/><br/>HouseMaster is a registered trademark of DBR Franchising, LLC.  Each HouseMaster franchise is an independently owned and operated business." : "");
            final String recallsInSubject = getRecallsInSubject(property.getRecallChek().getIdentifiedRecalls().size(), highestMatch);
            final boolean hasCityState = property.getCity() != null && property.getState() != null;
            final boolean hasZip = property.getZipcode() != null;
            // City C, state T and zip Z give "C, T Z"; a zip alone gives " Z", and with none of
            // them known the part is empty.
            final String cityInfo = (hasCityState ? property.getCity() + ", " + property.getState() : "") + (hasZip ? " " + property.getZipcode() : "");
            // For street S with that city part and two recalls at score 0.8, the subject ends "for
            // S C, T Z: Potential Recalls Identified".
            final String subject = "RecallChek Report for "+ property.getStreet() + " " + cityInfo + recallsInSubject;
           
            final MimeMessage msg = createMessage(property, session, body, subject);
            // A score of 0.9 sets priority 1, 0.85 sets 3, and 0.5 sets no header, leaving the
            // mail client's default.
            if(highestMatch >= .89){
				msg.setHeader("X-Priority", "1");
			}else{
				if(highestMatch >= .79){
					msg.setHeader("X-Priority", "3");
				}
			}
            // The fixed report address is the sender and the event's single address is the only
            // recipient.
            msg.addFrom(new InternetAddress[] { new InternetAddress(RECALLCHEK_EMAIL)});
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(emailEvent.getEmail()));
			bus = session.getTransport(SendEmail.SMTPS);
			bus.connect(host, username, password);
			bus.sendMessage(msg, msg.getAllRecipients());
			return true;
		} catch (final NoSuchProviderException e) {
			log.error(e,e);
			return false;
		} catch (final MessagingException e) {
			log.error(e,e);
			return false;
		} finally {
			try {
				if (bus != null) {
					bus.close();
				}
			} catch (final MessagingException e) {
                log.error(e,e);
			}
		}
	}

	/**
	 * Builds the subject suffix: zero recalls give ": No Recalls Found", recalls with a best score
	 * below 0.79 give an empty suffix, and otherwise the wording follows the count; 1 recall at
	 * 0.8 gives ": Potential Recall Identified", 3 at 0.5 give "".
	 */
	private static String getRecallsInSubject(final int numRecalls, final float highestMatch) {
		String recallString = "";
		if (numRecalls == 0) {
			recallString = ": No Recalls Found";
		} else {
			if (highestMatch >= .79) {
				recallString = numRecalls == 1 ? ": Potential Recall Identified" : ": Potential Recalls Identified";
			}
		}
		return recallString;
	}

	/**
	 * HTML offer for agents that names the inspecting company twice and links to a signup page
	 * keyed by the company id.
	 */
	private static String getBuyersAgentSignupOffer(final String emailAddress, final ResidentialProperty property) {
		final StringBuilder html = new StringBuilder();	
		html.append("<h3>Important Notice For Agents:</h3>");
		html.append("As part of your inspection with "+property.getCompany().getCompanyName()+", we offer ongoing email marketing from you to your clients for life with our RecallTrak e-newsletter service.  It takes only a few moments to set up, and is a great way to make sure you keep in touch with your best clients.  It works a lot like other email services you may have heard of such as Constant Contact, except it's free to agents who use "+property.getCompany().getCompanyName()+" and it is designed specifically for real estate agents.<br/><br/>It's absolutely free.  Set it up only once for all of your clients.<br/><br/>");
		html.append("<div style=\"text-align:center; margin-left:auto; margin-right:auto\"><a href=\"http://service.example/isg/signup/agents/CompanySignupPortal?companyId="+property.getCompany().getId()+"\"> <img src=\"http://service.example/images/recalltrak/agentsignup/agent1.jpg\" style=\"border:none; width: 100px; height:auto\"/> </a></div><br/><br/>");
				
		return html.toString();
	}

	/**
	 * The built-in text for the type comes first; the company's script for the same type is
	 * appended when it is not blank, with two breaks between them only if built-in text precedes
	 * it.
	 */
	public static String getRecallReportBodyByType(final String emailType, final String email, final String propertyId, final BillableGroup company) {
		final StringBuilder body = new StringBuilder();
    	final CompanyPreferences companyPreferences = company.getCompanyPreferences();
    	// For "companyEmail" the built-in text is empty, so a script such as "Thanks" becomes the
    	// whole body with no leading breaks.
    	body.append(getEmailBodiesByType(companyPreferences.isSendReportAsAttachment(),propertyId,email).get(emailType));
		final String script = companyPreferences.getEmailScripts().get(emailType);
		if(script != null && script.trim().length() > 0){
			if(body.length() > 0){
				body.append("<br/><br/>");
			}
			body.append(companyPreferences.getEmailScripts().get(emailType));
		}
		return body.toString();
	}
	
	/**
	 * Rebuilt on each call because the client text embeds the property id and email and depends on
	 * the attachment setting.
	 */
	private static Map<String,String> getEmailBodiesByType(boolean isAttachment, String propertyId, String email){
		final Map<String,String> bodies = new HashMap<>();
		// The email is URL-encoded so characters such as + or @ survive as a query value; the
		// property id is appended as given.
		final String registrationLink = "http://service.example/isg/signup/consumers/recallchek/RegisterProperty?propertyId="+propertyId+"&email="+URLEncoder.encode(email);
		// These keys map to empty text, so for them only the company's own script appears.
		bodies.put("companyEmail", "");
		bodies.put("companyEmail1", "");
		bodies.put("inspectorEmail", "");
		bodies.put(ResidentialProperty.EmailType.BUYERS_AGENT.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");
		bodies.put(ResidentialProperty.EmailType.BUYERS_ATTORNEY.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");
		// The client text matches how the report is delivered: it mentions attachments when
		// createMessage attaches the PDFs, and links at the bottom when sendMessageByType appends
		// them.
		if(isAttachment){
			bodies.put(ResidentialProperty.EmailType.CLIENT.toString(), "Please find attached your RecallChek report for the above referenced property.  You will also see a second report entitled (For Print) included with this email.  This report copy has had the full color background removed so that you may print the report quickly in black & white.<br/><br/>Steps to Take For Any Potential Recalls Found<br/><br/>1.	Locate the page entitled \"Summary of Findings Continued... Total Potential Recalls\" in your report.<br/>2.	For each recall found, a recommendation on suggested action to take is listed below the appliance information.  If the recommendation is to contact the manufacturer please follow steps 3-5.<br/>3.	Write down the full model number and serial number located on the data plate of your appliance.<br/>4.	Using the information provided in your RecallChek report, contact the manufacturer of the potentially recalled appliance.<br/>5.	Provide the manufacturer with the model and serial number of your appliance to determine if it is included in the recall.<br/><br/>If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.<br/><br/><b>REGISTER <a href=\""+registrationLink+"\">\"HERE\"</a> TO MAKE CHANGES TO YOUR INFORMATION AND APPLIANCES, OR ADD NEWLY PURCHASED APPLIANCES TO THE RECALLCHEK REPORT ABSOLUTELY FREE!</b>");
		}else{
			bodies.put(ResidentialProperty.EmailType.CLIENT.toString(), "Please find the link to download your RecallChek report for the above referenced property at the bottom of this email.  You will also see a second link entitled (For Print) included with this email.  This report copy has had the full color background removed so that you may print the report quickly in black & white.<br/><br/>Steps to Take For Any Potential Recalls Found<br/><br/>1.	Locate the page entitled \"Summary of Findings Continued... Total Potential Recalls\" in your report.<br/>2.	For each recall found, a recommendation on suggested action to take is listed below the appliance information.  If the recommendation is to contact the manufacturer please follow steps 3-5.<br/>3.	Write down the full model number and serial number located on the data plate of your appliance.<br/>4.	Using the information provided in your RecallChek report, contact the manufacturer of the potentially recalled appliance.<br/>5.	Provide the manufacturer with the model and serial number of your appliance to determine if it is included in the recall.<br/><br/>If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.<br/><br/><b>REGISTER <a href=\""+registrationLink+"\">\"HERE\"</a> TO MAKE CHANGES TO YOUR INFORMATION AND APPLIANCES, OR ADD NEWLY PURCHASED APPLIANCES TO THE RECALLCHEK REPORT ABSOLUTELY FREE!</b>");
		}
		bodies.put(ResidentialProperty.EmailType.ESCROW_AGENT.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");		
		bodies.put(ResidentialProperty.EmailType.TRANSACTION_COORDINATOR.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");
		bodies.put(ResidentialProperty.EmailType.OTHER.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");
		bodies.put(ResidentialProperty.EmailType.SELLERS_AGENT.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");
		bodies.put(ResidentialProperty.EmailType.SELLERS_ATTORNEY.toString(), "If you have any questions regarding this report please feel free to contact RecallChek Headquarters at (555) 555-0100 or your home inspector.");		
		return bodies;
	}

	/**
	 * The protocol argument is used as a property key set to "true"; sendInvoice passes
	 * SMTPS_AUTH, giving mail.smtp.auth=true, and the port comes from the smtp.port system
	 * property with the same default as MANDRILL_EMAIL_PORT.
	 */
	public static Session createSession(final String protocol) {
		final Properties props = new Properties();
		props.put(protocol, "true");
		props.put("mail.smtp.port", System.getProperty("smtp.port", "587"));
		return Session.getInstance(props);
	}
	
	/**
	 * Splits the recipient string and sends with INFO_EMAIL as From, no Reply-To and no CC.
	 */
	public static boolean sendHtmlEmailWithAttachments(final String recipient, final List<byte[]> files, final List<String> fileNames, final String subject, final String html) {
		final List<String> recipients = new ArrayList<>();
		for(final String email : getEmailList(recipient)) {
			recipients.add(email);
		}
		return sendHtmlEmailWithAttachments(MANDRILL_EMAIL_HOST, MANDRILL_EMAIL_USER, MANDRILL_EMAIL_PASSWORD, MANDRILL_EMAIL_PORT, null, INFO_EMAIL, recipients, new ArrayList<String>(), subject, html, files, fileNames);
	}

	/**
	 * Both the recipient and CC strings are split by getEmailList; Reply-To is left out.
	 */
	public static boolean sendMandrillHtmlEmailWithAttachments(final String from, final String recipients, final String ccs, final List<byte[]> files, final List<String> fileNames, final String subject, final String html) {
		return sendHtmlEmailWithAttachments(MANDRILL_EMAIL_HOST, MANDRILL_EMAIL_USER, MANDRILL_EMAIL_PASSWORD, MANDRILL_EMAIL_PORT, null, from, getEmailList(recipients), getEmailList(ccs), subject, html, files, fileNames);
	}

	/**
	 * files and fileNames are paired by index, so fileNames needs at least as many entries as
	 * files.
	 */
	public static boolean sendHtmlEmailWithAttachments(final String host, final String username, final String password, final String port, final String  replyTo,final String from, final List<String> recipients, final List<String> ccs,  final String subject, final String html, final List<byte[]> files, final List<String> fileNames) {
		final Properties props = new Properties();		
		props.put(SendEmail.SMTPS_AUTH, "true");
		props.put("mail.smtp.port", port);
		final Session session = Session.getInstance(props);
		final List<ByteArrayDataSource> dataSources = new ArrayList<>();
		for(int i = 0; i < files.size(); i++) {
			final byte[] file = files.get(i);
			final String fileName = fileNames.get(i);
			// Any name containing ".pdf" is typed application/pdf, e.g. "a.pdf" and also
			// "a.pdf.zip"; all other names get application/octet-stream.
			if(fileName.contains(".pdf")) {
				dataSources.add(new ByteArrayDataSource(file, "application/pdf"));
			}else {
				dataSources.add(new ByteArrayDataSource(file, "application/octet-stream"));
			}			
		}
		// The HTML becomes the first body part, ahead of the attachments.
		final MimeMessage msg = createMessageWithAttachments(dataSources, fileNames, subject, html, session);		
		try {
			// Address errors here are logged and return false before any connection is made.
			if (recipients.size() > 0) {
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtils.join(recipients, ", ")));
			}
			if (ccs.size() > 0) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(StringUtils.join(ccs, ", ")));
			}
			msg.addFrom(new InternetAddress[] { new InternetAddress(from)});
			if(replyTo != null)
				msg.setReplyTo(new InternetAddress[] {new InternetAddress(replyTo)});
		} catch (final MessagingException e) {
			log.error(e,e);
			return false;
		}
		// Hands the finished message to sendMessage with the SMTP protocol constant.
		return sendMessage(session, msg, host, username, password, SMTP);
	}

	/**
	 * Mails one PDF statement with no HTML body, from INFO_EMAIL to a single recipient; for
	 * company X and dates S to E the file name starts "X_S_" and the subject ends "X S - E".
	 */
	public static boolean sendInvoice(final byte[] invoicePdf, final String recipient, final String companyName, final String startDate, final String endDate) {
		final Session session = SendEmail.createSession(SMTPS_AUTH);
		final List<ByteArrayDataSource> dataSources = new ArrayList<>();
		final List<String> fileNames = new ArrayList<>();
		dataSources.add(new ByteArrayDataSource(invoicePdf, "application/pdf"));
		fileNames.add(companyName + "_" + startDate + "_RWSISG_Monthly_Statement.pdf");
		final MimeMessage msg = createMessageWithAttachments(dataSources, fileNames, "RWSISG Monthly Statement " + companyName + " "
				+ startDate + " - " + endDate, session);
		// A failure to set From or the recipient is only logged; the send is still attempted and
		// its result returned.
		try {
			msg.addFrom(new InternetAddress[] { new InternetAddress(INFO_EMAIL)});
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		} catch (final MessagingException e) {
			log.error(e,e);
		}
		return sendMessage(session, msg, MANDRILL_EMAIL_HOST, MANDRILL_EMAIL_USER, MANDRILL_EMAIL_PASSWORD, SMTPS);
	}

	/**
	 * Reuses the attachment builder, reads its multipart back through getContent and inserts the
	 * HTML part at index 0 so the text precedes the files.
	 */
	public static MimeMessage createMessageWithAttachments(final List<ByteArrayDataSource> data, final List<String> fileNames, final String subject, final String html, final Session session) {
		MimeMessage msg = null;
		try {
			msg = createMessageWithAttachments(data, fileNames, subject, session);
			final Multipart multipart = (Multipart) msg.getContent();
			final MimeBodyPart mbp = new MimeBodyPart();
			mbp.setContent(html, "text/html; charset=utf-8");
			multipart.addBodyPart(mbp, 0);
			// saveChanges runs again so the headers cover the added HTML part.
			msg.saveChanges();
		} catch (final MessagingException e) {
			log.error(e,e);
		} catch (final IOException e) {
			log.error(e,e);
		}
		return msg;
	}
	
	/**
	 * Each data source becomes one body part in list order; its matching name, when non-empty,
	 * becomes the file name and switches the part to base64 transfer encoding, and unnamed parts
	 * are added without a file name.
	 */
	public static MimeMessage createMessageWithAttachments(final List<ByteArrayDataSource> data, final List<String> fileNames, final String subject, final Session session) {
		MimeMessage msg = null;
		try {
			final Multipart multipart = new MimeMultipart();
			msg = new MimeMessage(session);
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			for (int i = 0; i < data.size(); i++) {
				final ByteArrayDataSource dataSource = data.get(i);
				final String fileName = fileNames.get(i);			
				final MimeBodyPart mbp = new MimeBodyPart();
				mbp.setDataHandler(new DataHandler(dataSource));
				if (fileName != null && fileName.length() > 0) {					
					mbp.setFileName(fileName);
					mbp.setHeader("Content-Transfer-Encoding", "base64");
				}
				multipart.addBodyPart(mbp);
		    }			
			msg.setContent(multipart);
			msg.saveChanges();
		} catch (final MessagingException e) {
			log.error(e,e);
		}

		return msg;
	}		

	/**
	 * With attachments on, builds a multipart of the HTML body and two PDFs from one report
	 * object, createReport(false) and createReport(true), the latter named with a "(For Print)"
	 * prefix; otherwise the HTML alone is the content, and on MessagingException it logs and
	 * returns null.
	 */
	private static MimeMessage createMessage(final ResidentialProperty property, final Session session, final String body, final String subject) {
		MimeMessage msg = null;
		try {
			msg = new MimeMessage(session);
			msg.setSentDate(new Date());
			msg.setSubject(subject);
			if (property.getCompany().getCompanyPreferences().isSendReportAsAttachment()) {
				final RecallChekReport report = RecallUtility.getRecallChekReport(property);
				final MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setDataHandler(new DataHandler(new ByteArrayDataSource(body, "text/html; charset=utf-8")));
				final Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(mbp1);
				final MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.setDataHandler(new DataHandler(new ByteArrayDataSource(report.createReport(false).toByteArray(), "application/pdf")));
				// The street is appended to the fixed file-name prefix, so each property gets its
				// own attachment names.
				mbp2.setFileName("recallchekreport-" + property.getStreet() + ".pdf");
				final MimeBodyPart mbp3 = new MimeBodyPart();
				mbp3.setDataHandler(new DataHandler(new ByteArrayDataSource(report.createReport(true).toByteArray(), "application/pdf")));
				mbp3.setFileName("(For Print)recallchekreport-" + property.getStreet() + ".pdf");
				mbp2.setHeader("Content-Transfer-Encoding", "base64");
				mbp3.setHeader("Content-Transfer-Encoding", "base64");
				multipart.addBodyPart(mbp2);
				multipart.addBodyPart(mbp3);
				msg.setContent(multipart);
			}else {
			    msg.setContent(body, "text/html; charset=utf-8");
			}			
			msg.saveChanges();
			return msg;
		} catch (final MessagingException e) {
            log.error(e);
			return null;
		}
	}
	
	/**
	 * Builds the report intro placed at the top of report mails: tracked logo, fixed notice,
	 * client, address and inspection date, then the inspecting company's details and the recall
	 * count.
	 */
	public static String getPropertyEmailHeader(final ResidentialProperty property, final EmailEvent emailEvent) {
		final StringBuilder body = new StringBuilder();
		final boolean hasCityState = (property.getCity() != null && property.getState() != null);
		final boolean hasZip = property.getZipcode() != null;
		final String cityInfo = (hasCityState ? property.getCity() + ", " + property.getState() : "") + (hasZip ? " " + property.getZipcode() : "");
		// The logo goes through getTrackableImage only when there is an event id to tie it to;
		// with a null event no logo is shown.
		if(emailEvent != null){
			body.append("<div><img src=\""+getTrackableImage(SendEmail.RECALL_LOGO_PATH,emailEvent.getId())+"\" width=300px height=66px /></div>");
		}
		body.append("IMPORTANT:  This is not your inspection report and that will be sent separately. If you are receiving this report and are in the process of a real estate transaction, be advised that the RecallChek report is not a listing of defects and is therefore not information that should be utilized in the inspection response.  All recalls reported are potential, and need to be confirmed with the manufacturer.  If your appliance is part of a recall, the manufacturer should be contacted to schedule a free, in-home repair.<br/><br/>");
		body.append("This RecallChek Report was created for " + property.getFirstName() + " " + property.getLastName()
				+ "<br>For the property located at " + property.getStreet() + " " + cityInfo
				+ "<br>The date of inspection was " + ServletUtility.getDateString(property.getInspectionDate()) + "<br><br>");
		body.append("Information was collected by ");
		// The inspector's name appears only when the company allows it and the name is non-blank.
		if (property.getCompany().getCompanyPreferences().isShowInspectorsNameReport() && property.getInspectorName() != null && property.getInspectorName().trim().length() > 0) {
			body.append(property.getInspectorName() + " with ");
		}
		body.append(property.getCompany().getCompanyName() + "<br>");
		body.append(RecallUtility.formatPhoneNumber(property.getCompany().getPhoneNumber()) + "<br>");
		if (ServletUtility.isValidString(property.getCompany().getWebsite())) {
			body.append(property.getCompany().getWebsite() + "<br>");
		}
		// The company logo is fetched through the logo endpoint, scaled to at most 200 wide and
		// 100 high, only when a default logo exists.
		if (property.getCompany().getLogos().getDefaultLogo() != null) {
			final String parameters = "companyId=" + property.getCompany().getId() + "&logoType=reportCover&maxHeight=100&maxWidth=200";
			body.append("<img src=\"http://service.example/ShowLogo?" + parameters + "\" /><br/><br/>");
		}
		final int recalls = property.getRecallChek().getIdentifiedRecalls().size();
		// 1 gives "1 potential recall was found"; 0 or 3 give "0 potential recalls were found."
		// and "3 potential recalls were found."
		body.append("<br>" + recalls + (recalls == 1 ? " potential recall was found" : " potential recalls were found."));
		return body.toString();
	}
	
	/**
	 * Asks a homeowner to enter again the appliances that could not be read, on the
	 * ApplianceResubmit page of their RecallChek (found by its encrypted id).
	 */
	public static boolean sendApplianceResendEmailHomeowner(final String email, final String encryptedId) {
		// The link is the app.url system property, or its default, plus the resubmit path with the
		// encrypted id as propertyId.
		final String url = System.getProperty("app.url", "https://portal.example") + "/ApplianceResubmit?propertyId=" + encryptedId;
		final String subject = "Please confirm your appliance information";
		final String body = "<html><body><div><img src=\"" + SendEmail.RECALL_CHEK_LOGO + "\" width=300px height=66px /></div>"
				+ "<div><br/>Hello,<br/><br/>Some of the appliances recorded during your home inspection could not be identified. "
				+ "Please confirm their brand, model and serial numbers so we can monitor them for recalls:<br/>"
				+ "<a href=\"" + url + "\">" + url + "</a><br/><br/>Sincerely,<br/><br/>The RecallChek Team</div></body></html>";
		// Goes through the three-argument sendHtmlEmail, so From and reply address are INFO_EMAIL
		// and the address string may hold several recipients.
		return SendEmail.sendHtmlEmail(email, subject, body);
	}

	/**
	 * Tells an inspector that their clients are being asked to confirm appliances that could not
	 * be identified.
	 */
	public static boolean sendApplianceResendEmailInspector(final String email) {
		// Plain notice without a link, sent the same way as the homeowner mail.
		final String subject = "Your clients are asked to confirm their appliances";
		final String body = "<html><body><div><img src=\"" + SendEmail.RECALL_CHEK_LOGO + "\" width=300px height=66px /></div>"
				+ "<div><br/>Hello,<br/><br/>Some appliances in your recent RecallChek reports could not be identified. "
				+ "We have emailed your clients a link to confirm their brand, model and serial numbers, so their appliances can be monitored for recalls.<br/><br/>"
				+ "Sincerely,<br/><br/>The RecallChek Team</div></body></html>";
		return SendEmail.sendHtmlEmail(email, subject, body);
	}

	/**
	 * Turns one address string into a list with ValidationUtility; every string-based overload
	 * here relies on it for splitting.
	 */
	public static List<String> getEmailList(final String emailString){
		return ValidationUtility.getEmailList(emailString);
	}
	

	 /**
	  * The URL is written twice, as link target and as visible text; the 30-minute limit is only
	  * stated in the body and is not tracked by this method.
	  */
	 public static boolean sendResetPasswordURL(String url ,final String name, final String username, final String email)
		{
			final String subject = "Password Request for " + username;
			final String body = "<html><body><div style=\"width:800px; height:auto\"><div><img src=\"" + SendEmail.RECALL_CHEK_LOGO + "\" width=300px height=66px /></div>" + "<div><br/>Dear "
					+ name + ",<br/><br/>Username: " + username + "<br/><br/>Here is the reset password url you requested: <br/><a href=\"" + url + "\">" + url + "</a><br/><b>Please make sure to reset your password before the link expires in 30 minutes</b><br/><b>IMPORTANT: All usernames and passwords are case sensitive</b><br/><br/><a href=\"http://service.example\">www.service.example</a><br/><a href=\"http://drain.example\">www.drain.example</a><br/><a href=\"http://pest.example\">www.pest.example</a><br/><br/>If you have any further problems please feel free to call or email.<br/><br/>Sincerely,<br/><br/>The RecallChek Team<br/>(555) 555-0100<br/><br/></div></div></body></html>";
			return SendEmail.sendHtmlEmail(email, subject, body);
		}

}
