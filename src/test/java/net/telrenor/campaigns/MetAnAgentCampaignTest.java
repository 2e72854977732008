/*
 * Sets up a company with an active Met-An-Agent config that imports from inspections, plus one
 * manual agent whose next send date lies a day back. It also saves two properties submitted at
 * noon yesterday: one with a buyer's agent email, one with a mixed-case seller's agent email.
 * After MetAnAgentCampaign.main runs, the test finds the mail stub request naming the due agent
 * and checks its text. In a new session it then checks the agent's template counter and email
 * events, and that the buyer's agent was imported once with origin Inspection Submission. Finally
 * it checks that doesAgentExist finds the mixed-case address.
 */
package net.telrenor.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.rws.common.data.ImageWrapper;
import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.agentmarketing.MetAnAgent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.MetAnAgentConfig;
import net.telrenor.data.export.PersistenceInterface;
import stubs.partners.PartnerServer.Received;

/**
 * The Met-An-Agent job: an active agent whose send date has passed is mailed the first template page of
 * the web application, and the buyer's agent of yesterday's inspection is imported as a new agent.
 */
public class MetAnAgentCampaignTest {
	/**
	 * Shared by the class: started in servers and stopped in stopWeb.
	 */
	private static WebAppServer web;

	@BeforeClass
	public static void servers() throws Exception {
		LocalServers.start();
		web = new WebAppServer().start();
		// Points app.url at the root of the local web app; stopWeb clears it so it does not carry
		// over to other test classes in the same JVM.
		System.setProperty("app.url", web.url(""));
	}

	@AfterClass
	public static void stopWeb() throws Exception {
		System.clearProperty("app.url");
		web.stop();
	}

	@Test
	public void dueAgentIsMailedAndInspectionAgentIsImported() {
		// The nanoTime suffix makes each address unique per run, so rows left by earlier runs
		// cannot match and the exact counts below hold.
		String due = "due" + System.nanoTime() + "@realty.example";
		String buyersAgent = "buyers" + System.nanoTime() + "@realty.example";
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Met Agent Inspections");
		company.setEmail("office@metagent.example");
		MetAnAgentConfig config = new MetAnAgentConfig();
		config.setCompany(company);
		config.setActive(true);
		config.setImportFromInspections(true);
		config.setEmailHeader(new ImageWrapper("header".getBytes(), "header.png"));
		company.setMetAnAgentConfig(config);
		pi.save(company);
		MetAnAgent agent = new MetAnAgent();
		agent.setCompany(company);
		agent.setCreatedBy(company.getUser());
		agent.setEmail(due);
		agent.setFirstName("Dana");
		agent.setOrigin("Manual");
		// One day in the past, so the send date has already passed when the job runs.
		agent.setNextSendDate(new DateTime().minusDays(1).toDate());
		pi.save(agent);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setBuyersAgentEmails(buyersAgent);
		// Start of yesterday plus 12 hours: a run at 09:00 gives 12:00 the previous day, so the
		// time falls inside yesterday whatever the hour of the run.
		property.setDateSubmitted(new DateTime().minusDays(1).withTimeAtStartOfDay().plusHours(12).toDate());
		pi.save(property);
		String mixedCase = "Listing" + System.nanoTime() + "@Realty.example";
		ResidentialProperty listed = new ResidentialProperty();
		listed.setCompany(company);
		listed.setSellersAgentEmails(mixedCase);
		listed.setDateSubmitted(property.getDateSubmitted());
		pi.save(listed);
		pi.close();

		MetAnAgentCampaign.main();

		Received mail = null;
		// Keeps the last received request whose text contains the due address; earlier matches are
		// overwritten, and null remains if none match.
		for (Received received : LocalServers.PARTNERS.received("/sendgrid/mail/send")) {
			mail = received.text().contains(due) ? received : mail;
		}
		assertTrue("no mail to " + due, mail != null);
		assertTrue(mail.text().contains("Inspections You and Your Clients Can Count On"));
		assertTrue(mail.text().contains("Met An Agent 1"));
		pi = new PersistenceInterface();
		try {
			agent = (MetAnAgent) pi.getSession().get(MetAnAgent.class, agent.getId());
			// One template sent and one email event, matching the single mail found above.
			assertEquals(1, agent.getLastTemplateSent());
			assertEquals(1, agent.getEmailEvents().size());
			// Filtering by both email and company id counts only this test's imported agent.
			List<?> imported = pi.getSession().createQuery("from MetAnAgent where email = :email and company.id = :company")
					.setString("email", buyersAgent).setLong("company", company.getId()).list();
			assertEquals(1, imported.size());
			assertEquals("Inspection Submission", ((MetAnAgent) imported.get(0)).getOrigin());
			assertTrue("imported " + mixedCase + " is found again", MetAnAgentCampaign.getInstance().doesAgentExist(pi, mixedCase, company.getId()));
		} finally {
			pi.close();
		}
	}
}
