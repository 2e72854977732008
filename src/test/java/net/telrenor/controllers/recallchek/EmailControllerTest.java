/*
 * Tests for the mail job and the helpers behind its messages. One test releases a pending
 * RecallChek report through EmailController.main and checks the local mail server's inbox, first
 * running the controller in test mode to show that nothing is released that way. Another sends a
 * one-on-one no-show mail while a WebAppServer is started. Two quick checks cover LeadUtility's
 * duplicate count and the registration link in SendEmail's client report body. Results are read
 * from a fresh PersistenceInterface session or from the returned value.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.mail.internet.MimeMessage;

import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.LeadUtility;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mail job: a RecallChek report pending release whose delay has passed is mailed and released, unless the controller is made in test mode. */
public class EmailControllerTest {

	/**
	 * Besides starting the local servers, this sets db.host to the loopback address and
	 * analyze.sql to the project's script before any test runs a job.
	 */
	@BeforeClass
	public static void servers() {
		LocalServers.start();
		System.setProperty("db.host", "127.0.0.1");
		System.setProperty("analyze.sql", "src/main/sql/analyze.sql");
	}

	@Test
	public void pendingReportIsMailedToTheClientAndReleased() throws Exception {
		// Purging first makes the wait below count only mail sent during this test.
		LocalServers.MAIL.purgeEmailFromAllMailboxes();
		// The nanoTime suffix makes the client address unique, so this test's message can be
		// picked out among all received ones.
		String client = "client" + System.nanoTime() + "@home.example";
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Email Job Inspections");
		// The company lists CLIENT among its emails to send, so the client address is a recipient.
		company.getCompanyPreferences().getEmailsToSend().add(ResidentialProperty.EmailType.CLIENT.toString());
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("3 Mail St");
		property.setClientEmails(client);
		// The inspection was yesterday, so the report's release delay has passed.
		property.setInspectionDate(new DateTime().minusDays(1).toDate());
		// the job takes the oldest submission first and ends its loop at a pending property with no
		// inspection date, which other tests may leave: this one goes first
		property.setDateSubmitted(new DateTime(1900, 1, 1, 0, 0).toDate());
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setDateSubmitted(new Date());
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_RELEASE);
		pi.save(recallChek);
		pi.close();

		// the controller made in test mode sends nothing: the report stays pending
		new EmailController(true);
		pi = new PersistenceInterface();
		try {
			assertEquals(RecallChek.ReleaseStatus.PENDING_RELEASE,
					((RecallChek) pi.getSession().get(RecallChek.class, recallChek.getId())).getReleaseStatus());
		} finally {
			pi.close();
		}

		EmailController.main();

		// Waits up to 10000 ms for at least one message.
		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		boolean mailed = false;
		for (MimeMessage mail : LocalServers.MAIL.getReceivedMessages()) {
			// `|=` keeps the flag true once any message's first recipient matches the client.
			mailed |= mail.getAllRecipients()[0].toString().equals(client);
		}
		assertTrue(mailed);
		pi = new PersistenceInterface();
		try {
			recallChek = (RecallChek) pi.getSession().get(RecallChek.class, recallChek.getId());
			assertEquals(RecallChek.ReleaseStatus.RELEASED, recallChek.getReleaseStatus());
		} finally {
			pi.close();
		}
	}

	@Test
	public void companyThatMissedYesterdaysOneOnOneIsMailed() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("No Show Inspections");
		company.setEmail("noshow" + System.nanoTime() + "@inspect.example");
		// The one-on-one was at 15:00 yesterday, which the no-show step treats as missed.
		company.setOneOnOne(new DateTime().withTimeAtStartOfDay().minusDays(1).plusHours(15).toDate());
		pi.save(company);
		pi.close();

		WebAppServer web = new WebAppServer().start();
		// app.url is cleared afterwards, whatever value it had before.
		System.setProperty("app.url", web.url(""));
		try {
			EmailController.sendOneOnOneNoShow();
		} finally {
			System.clearProperty("app.url");
			web.stop();
		}

		pi = new PersistenceInterface();
		try {
			company = (BillableGroup) pi.getSession().get(BillableGroup.class, company.getId());
			// Exactly one email event is expected, and its type begins with "One On One No Show".
			assertEquals(1, company.getEmailEvents().size());
			assertTrue(company.getEmailEvents().get(0).getEmailType().startsWith("One On One No Show"));
		} finally {
			pi.close();
		}
	}

	@Test
	public void leadWithoutAValidPhoneNumberHasNoDuplicates() {
		PersistenceInterface pi = new PersistenceInterface();
		try {
			// A saved lead with a ten-digit phone exists as a possible match. The checked lead,
			// with phone "none", is never saved and must still count 0 duplicates.
			ResidentialProperty other = new ResidentialProperty();
			other.setPhoneNumber("8165550142");
			pi.save(other);
			Lead otherLead = new Lead();
			otherLead.setProperty(other);
			otherLead.setDateSubmitted(new Date());
			pi.save(otherLead);
			Lead lead = new Lead();
			lead.setProperty(new ResidentialProperty());
			lead.getProperty().setPhoneNumber("none");

			assertEquals(0, LeadUtility.getNumberOfDuplicates(pi, lead));
		} finally {
			pi.close();
		}
	}

	@Test
	public void registrationLinkCarriesTheClientEmailWhole() {
		String body = SendEmail.getRecallReportBodyByType(ResidentialProperty.EmailType.CLIENT.toString(), "home+owner@home.example",
				"77", new BillableGroup());
		// "+" and "@" must appear percent-encoded as %2B and %40. The closing quote checks that
		// the link ends right after the address.
		assertTrue(body, body.contains("RegisterProperty?propertyId=77&email=home%2Bowner%40home.example\""));
	}
}
