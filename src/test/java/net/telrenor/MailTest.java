package net.telrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.telrenor.data.alarmleads.CallLog;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.reports.LeadSalesReportGenerator;
import net.telrenor.users.User;
import net.telrenor.util.leads.AlarmLeadsInternalUtil;
import stubs.partners.PartnerServer;

/** Mail out through SMTP and the call-log inbox over IMAP, against GreenMail on this machine. */
public class MailTest {

	@BeforeClass
	public static void servers() {
		// Touching LocalServers runs its static initializer, which starts the servers and sets the
		// host and port properties. The method body is empty, so calls after the first do nothing
		// more.
		LocalServers.start();
	}

	@Before
	public void emptyMailboxes() throws Exception {
		// Removes mail left by earlier tests, so the count waited for and getReceivedMessages()[0]
		// refer only to this test's message.
		LocalServers.MAIL.purgeEmailFromAllMailboxes();
	}

	@Test
	public void reportIsMailedToItsRecipientsWithItsAttachment() throws Exception {
		LeadSalesReportGenerator.sendByte("Lead Sales Call Summary", Arrays.asList("summary.xls"), "1,2".getBytes(),
				new String[] { "sales-lead@company.example" });

		// Waits up to 5000 ms for at least one message; false means nothing reached the SMTP port
		// given by the smtp.* properties.
		assertTrue(LocalServers.MAIL.waitForIncomingEmail(5000, 1));
		MimeMessage mail = LocalServers.MAIL.getReceivedMessages()[0];
		assertEquals("Lead Sales Call Summary", mail.getSubject());
		assertEquals("sales-lead@company.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		// The mail must be multipart with the named file as body part 0.
		assertEquals("summary.xls", ((Multipart) mail.getContent()).getBodyPart(0).getFileName());
	}

	@Test
	public void callLogMailedIntoTheInboxIsStoredForItsCaller() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		User caller = new User();
		// The nanoTime suffix keeps both the username and the call-log address built from it
		// unique from run to run.
		caller.setUserName("caller" + System.nanoTime());
		caller.setEmailCallLog("phone-" + caller.getUserName() + "@company.example");
		pi.save(caller);
		// The user is saved and its session closed before the inbox is read, because the program
		// looks the caller up through its own persistence session.
		pi.close();
		byte[] csv = "number,date,duration\n5550100,2024-05-01 10:00,65".getBytes();
		mailCallLog(caller.getEmailCallLog(), csv);
		// a second call log of the same caller in the same run is stored too
		mailCallLog(caller.getEmailCallLog(), "number,date,duration\n5550101,2024-05-02 11:00,30".getBytes());

		// Reads the inbox over IMAP and stores each attached call log for the user whose call-log
		// address matches the sender.
		AlarmLeadsInternalUtil.saveCallLogsFromInbox();

		pi = new PersistenceInterface();
		List<?> logs = pi.getSession().createCriteria(CallLog.class).add(Restrictions.eq("caller.id", caller.getId())).list();
		// Both mails came from the caller's address, so two rows are expected even though the
		// attachment name is the same.
		assertEquals(2, logs.size());
		boolean stored = false;
		// Every stored log must keep the attachment name; at least one must hold the first CSV's
		// bytes once line ends are normalised.
		for (Object log : logs) {
			assertEquals("callLog.csv", ((CallLog) log).getFileName());
			// text parts travel with CRLF line ends
			stored |= new String(csv).equals(new String(((CallLog) log).getFile().getFileBytes()).replace("\r\n", "\n"));
		}
		assertTrue(stored);
		pi.close();
	}

	@Test
	public void callLogFromAnAddressThatOnlyContainsAUsersIsNotStoredForThatUser() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		User caller = new User();
		caller.setUserName("caller" + System.nanoTime());
		// Here the stored address has no "phone-" prefix, and the mail below comes from "phone-"
		// plus that address. The sender only contains the user's address, so the zero count at the
		// end requires a whole-address match, not a substring match.
		caller.setEmailCallLog(caller.getUserName() + "@company.example");
		pi.save(caller);
		pi.close();
		mailCallLog("phone-" + caller.getEmailCallLog(), "number,date,duration\n".getBytes());

		AlarmLeadsInternalUtil.saveCallLogsFromInbox();

		pi = new PersistenceInterface();
		assertEquals(0, pi.getSession().createCriteria(CallLog.class).add(Restrictions.eq("caller.id", caller.getId())).list().size());
		pi.close();
	}

	/** The company welcome posts the password to its mail page, not in the address; a page that can't be fetched is reported as not sent. */
	@Test
	public void companyWelcomePostsThePasswordToTheMailPageInsteadOfPuttingItInTheAddress() throws Exception {
		BillableGroup company = new BillableGroup();
		company.setContactName("Pat Doe");
		company.setEmail("welcome@inspect.example");
		company.setUser(new User());
		company.getUser().setUserName("patdoe");
		System.setProperty("app.url", "http://127.0.0.1:" + LocalServers.PARTNERS.port());
		try {
			SendEmail.sendCompanyWelcomeInspector(company, "s3cret pw");
			List<PartnerServer.Received> fetches = LocalServers.PARTNERS.received("/isg/emails/CompanyWelcome.jsp");
			// The newest fetch is taken, because earlier tests in the same JVM may also have
			// recorded fetches of this path.
			PartnerServer.Received fetch = fetches.get(fetches.size() - 1);
			assertEquals("POST", fetch.method);
			// The form encoding turns the space into "+", so the password is found in the POST
			// body rather than in the URL.
			assertTrue(fetch.text(), fetch.text().contains("password=s3cret+pw"));

			// Nothing listens on loopback port 1, so the page fetch fails and the send must return
			// false.
			System.setProperty("app.url", "http://127.0.0.1:1");
			assertFalse(SendEmail.sendCompanyWelcomeInspector(company, "s3cret pw"));
		} finally {
			// Cleared in finally, so later tests never inherit either app.url.
			System.clearProperty("app.url");
		}
	}

	/** A phone's call-log mail: the CSV as the attachment callLog.csv, to the call-log inbox. */
	private static void mailCallLog(String from, byte[] csv) throws Exception {
		// The session gets empty properties; the SMTP host and port are given to connect below
		// instead.
		Session session = Session.getInstance(new java.util.Properties());
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress(from));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress("calllog-inbox@company.example"));
		mail.setSubject("Call log");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("attached");
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(csv, "text/csv")));
		file.setFileName("callLog.csv");
		MimeMultipart parts = new MimeMultipart();
		parts.addBodyPart(text);
		parts.addBodyPart(file);
		mail.setContent(parts);
		// saveChanges fills in the MIME headers from the multipart content before the message is
		// sent.
		mail.saveChanges();
		Transport transport = session.getTransport("smtp");
		// GreenMail runs with authentication disabled, so the fixed "phone" credentials are
		// accepted.
		transport.connect(System.getProperty("smtp.host"), Integer.getInteger("smtp.port"), "phone", "phone");
		transport.sendMessage(mail, mail.getAllRecipients());
		transport.close();
	}
}
