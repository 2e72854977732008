/*
 * Tests the monthly RecallTrak run against a WebAppServer started once for the class and stopped
 * after it. The test makes sure the first RecallTrakContent row holds this month's maintenance
 * minute and general content. It then seeds a marketable, released RecallChek submitted 1990-01-17
 * and runs MarketingController.main with the server's host and port and the date 02/17/1990.
 * Finally it looks for the client's message among the requests the partner stub received at
 * /sendgrid/mail/send, and checks the EmailEvent logged on the RecallChek.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.rws.common.util.SearchCriteria;
import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.RecallTrakContent;
import stubs.partners.PartnerServer.Received;

/**
 * The monthly RecallTrak job: a marketable RecallChek submitted on the run's day of an earlier month gets
 * the newsletter page of the web application mailed to its client, and the send is logged on the product.
 */
public class MarketingControllerTest {
	private static WebAppServer web;

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
		web = new WebAppServer().start();
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		web.stop();
	}

	@Test
	public void dueClientIsMailedTheNewsletterAndTheSendIsLogged() {
		String client = "client" + System.nanoTime() + "@home.example";
		PersistenceInterface pi = new PersistenceInterface();
		// the month's content, in the row the job and the page read (the first)
		List<?> contents = pi.searchClassByCriteria(RecallTrakContent.class, new ArrayList<SearchCriteria>());
		// Reuses the first stored row if there is one, otherwise saves a new one.
		RecallTrakContent content = contents.isEmpty() ? new RecallTrakContent() : (RecallTrakContent) contents.get(0);
		// Calendar.MONTH counts from 0 for January. Each key is the content key for that month
		// followed by "-" and the year.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String minuteKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.Maintenance_Minute, month) + "-" + year;
		String generalKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.General_Content, month) + "-" + year;
		// putIfAbsent keeps any text already stored. The minute is read back afterwards, so the
		// assertion matches whatever the row holds.
		content.getContent().putIfAbsent(minuteKey, "Clean the dryer vent every month.");
		content.getContent().putIfAbsent(generalKey, "TITLEHome newsTITLE Spring is here.");
		String minute = content.getContent().get(minuteKey);
		pi.save(content);
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Newsletter Inspections");
		company.getCompanyPreferences();
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("17 Newsletter Rd");
		property.setClientEmails(client);
		// submitted on the 17th, before the run's date: no other test's property is due on that run
		property.setDateSubmitted(new DateTime(1990, 1, 17, 12, 0).toDate());
		property.setInspectionDate(new DateTime(1990, 1, 16, 0, 0).toDate());
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setMarketable(true);
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		pi.save(recallChek);
		pi.close();

		MarketingController.main(web.url("").substring("http://".length()), "02/17/1990");

		Received mail = null;
		for (Received received : LocalServers.PARTNERS.received("/sendgrid/mail/send")) {
			// Keeps the last received request whose text mentions the client.
			mail = received.text().contains(client) ? received : mail;
		}
		assertTrue("no newsletter to " + client, mail != null);
		assertTrue(mail.text().contains("RecallChek Update For 17 Newsletter Rd"));
		// The newsletter carries this month's maintenance minute, taken from the web application's
		// page.
		assertTrue(mail.text().contains(minute));
		pi = new PersistenceInterface();
		try {
			List<EmailEvent> events = ((RecallChek) pi.getSession().get(RecallChek.class, recallChek.getId())).getEmailEvents();
			// Exactly one "RecallTrak" event is logged, marked sent, to the client's address.
			assertEquals(1, events.size());
			assertEquals("RecallTrak", events.get(0).getEmailType());
			assertTrue(events.get(0).isSent());
			assertEquals(client, events.get(0).getEmail());
		} finally {
			pi.close();
		}
	}
}
