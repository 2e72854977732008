/*
 * Drives the ASAP reviews job against the local mail and database servers and an in-process web
 * server, whose address the job reads from the app.url system property. Each test saves a fresh
 * company that asks for reviews, with a property and a RecallChek submitted a minute earlier. It
 * runs the job, then reloads the property to see whether the ASAP_REVIEWS option was recorded. One
 * test points app.url at an unreachable port and expects the option to stay unset; the other
 * checks the mail, its one-row CSV attachment and the set option.
 */
package net.telrenor.data.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.products.RecallChek;

/** The ASAP reviews job: a property just submitted for a company that asked for reviews is mailed as a one-row CSV, once. */
public class ASAPReviewsTest {
	/**
	 * Shared by both tests and started once for the class. Its url is restored after the test that
	 * redirects app.url.
	 */
	private static WebAppServer web;

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
		web = new WebAppServer().start();
		// Must be set before any test runs, because the job reads the page address from this
		// property.
		System.setProperty("app.url", web.url(""));
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		// Cleared before stopping, so no later test class sees the address of a stopped server.
		System.clearProperty("app.url");
		web.stop();
	}

	@Test
	public void propertyWhoseMailPageCannotBeFetchedIsLeftForALaterRun() throws Exception {
		ResidentialProperty property = saveRecentlySubmittedProperty("ASAP " + System.nanoTime());

		// Port 1 on loopback normally refuses connections, so fetching the mail page fails.
		System.setProperty("app.url", "http://127.0.0.1:1");
		try {
			ASAPReviews.sendClientInfos("RS");
		} finally {
			System.setProperty("app.url", web.url(""));
		}

		PersistenceInterface pi = new PersistenceInterface();
		try {
			property = (ResidentialProperty) pi.getSession().get(ResidentialProperty.class, property.getId());
			assertFalse(property.getOptions().containsKey(CompanyPreferences.ASAP_REVIEWS));
		} finally {
			pi.close();
		}
	}

	@Test
	public void recentlySubmittedPropertyIsMailedAndMarkedDone() throws Exception {
		String name = "ASAP " + System.nanoTime();
		ResidentialProperty property = saveRecentlySubmittedProperty(name);

		ASAPReviews.main("RS");

		MimeMessage mail = null;
		// Scans every received message because the mailbox is not purged between these tests. The
		// last message with this run's subject is the one kept.
		for (MimeMessage received : LocalServers.MAIL.getReceivedMessages()) {
			mail = ("Inspection Review for " + name).equals(received.getSubject()) ? received : mail;
		}
		assertNotNull("no mail for " + name, mail);
		assertEquals("office@review-partner.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		Multipart parts = (Multipart) mail.getContent();
		assertTrue(String.valueOf(parts.getBodyPart(0).getContent()).contains("street: 12 Oak St"));
		assertEquals("12 Oak St.csv", parts.getBodyPart(1).getFileName());
		String csv = new String(parts.getBodyPart(1).getInputStream().readAllBytes());
		// Two lines after trimming: a header plus one data row. The pattern accepts both CRLF and
		// LF line ends.
		assertEquals(2, csv.trim().split("\r?\n").length);
		assertTrue(csv, csv.contains("12 Oak St") && csv.contains(name));
		PersistenceInterface pi = new PersistenceInterface();
		try {
			property = (ResidentialProperty) pi.getSession().get(ResidentialProperty.class, property.getId());
			assertTrue(property.getOptions().containsKey(CompanyPreferences.ASAP_REVIEWS));
		} finally {
			pi.close();
		}
	}

	/** A property at 12 Oak St of a new company (the name) that asked for reviews, its RecallChek submitted a minute ago. */
	private static ResidentialProperty saveRecentlySubmittedProperty(String name) {
		// The company's name is the caller's unique name, which the mail subject and the CSV later
		// carry.
		BillableGroup company = new BillableGroup();
		company.setCompanyName(name);
		// The preference goes straight into the company's preference map before the save.
		company.getCompanyPreferences().getPreferences().put(CompanyPreferences.ASAP_REVIEWS, "true");
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("12 Oak St");
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		// One minute ago, so the submission is recent when the job runs.
		recallChek.setDateSubmitted(new Date(System.currentTimeMillis() - 60000));
		PersistenceInterface pi = new PersistenceInterface();
		// Saved in reference order: the company, then the property that points to it, then the
		// RecallChek that points to the property.
		pi.save(company);
		pi.save(property);
		pi.save(recallChek);
		pi.close();
		return property;
	}
}
