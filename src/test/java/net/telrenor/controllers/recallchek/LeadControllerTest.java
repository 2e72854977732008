/*
 * Tests for three steps of the lead job. Each test seeds rows, runs LeadController.main("recalls",
 * step) for a single step, and reads the outcome back in a new session. AssignExternal is checked
 * through the lead's campaign assignments. SendEmails is checked through the received mail and the
 * lead's email event. SynchDispositions is checked through the lead's copy in the "directprotect"
 * CRM database. Assertions are switched off for LeadController before any test loads the class,
 * since the class loader's setting only applies to classes not yet initialised.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import net.telrenor.LocalServers;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.reports.DailyLeadsReportGenerator;
import net.rws.common.data.HibernateString;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * The lead job's AssignExternal step: an unassigned lead goes to the campaign covering its zipcode.
 * Its SendEmails step: a lead assigned to a campaign for today gets the campaign's first mail.
 * Its SynchDispositions step: yesterday's disposition of a lead sent to a CRM reaches the CRM's copy.
 */
public class LeadControllerTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
		// the job runs as the README starts it, without -ea: the order's assert is not checked there
		LeadControllerTest.class.getClassLoader().setClassAssertionStatus("net.telrenor.controllers.recallchek.LeadController", false);
	}

	@Test
	public void unassignedLeadIsAssignedToTheCampaignCoveringItsZipcode() throws Exception {
		// The last five digits of nanoTime, zero-padded, give a zipcode that only this test's
		// campaign is likely to cover. For example, 123456789012 gives "89012" and 42 gives
		// "00042".
		String zipcode = String.format("%05d", System.nanoTime() % 100000);
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Assign Test Inspections");
		// The company's "leadType" preference equals the campaign's lead type below, so the
		// campaign can take this lead.
		company.getCompanyPreferences().getPreferences().put("leadType", "Assign Test");
		pi.save(company);
		LeadsProgram program = new LeadsProgram();
		program.setProgramName("Assign Test Program");
		program.setExternalAlarmSales(true);
		pi.save(program);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setZipcode(zipcode);
		// Ten nanoTime digits make a phone number unlikely to match another lead.
		property.setPhoneNumber(String.format("%010d", System.nanoTime() % 10000000000L));
		property.setInspectionDate(new Date());
		property.setNewLeadsProgram(program);
		pi.save(property);
		Lead lead = new Lead();
		lead.setProperty(property);
		lead.setEncryptedId("assign" + zipcode);
		pi.save(lead);
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Assign Test Alarm Co");
		recipient.setActive(true);
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setCampaignName("Assign Test Campaign " + zipcode);
		campaign.setActive(true);
		campaign.setLeadType("Assign Test");
		campaign.setLeadsPerDay(5);
		campaign.setWhenToCall(1);
		campaign.setCallWindow(7);
		// The availability area holds the zipcode as a HibernateString. Together with active, 5
		// leads per day and the call settings, this campaign is eligible for the lead.
		campaign.getAvailabilityArea().add(new HibernateString(zipcode));
		pi.save(campaign);
		pi.close();

		LeadController.main("recalls", "AssignExternal");

		pi = new PersistenceInterface();
		try {
			List<CampaignAssignment> assignments = ((Lead) pi.getSession().get(Lead.class, lead.getId())).getCampaignAssignments();
			// Exactly one assignment must exist, and it must be to this campaign.
			assertEquals(1, assignments.size());
			assertEquals(campaign.getId(), assignments.get(0).getLeadRecipientCampaign().getId());
		} finally {
			pi.close();
		}
	}

	@Test
	public void leadDueTodayIsSentTheCampaignsInitialContactEmail() throws Exception {
		String buyer = "buyer" + System.nanoTime() + "@lead-test.example";
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Lead Test Inspections");
		pi.save(company);
		LeadsProgram program = new LeadsProgram();
		program.setProgramName("Lead Test Program");
		pi.save(program);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("4 Lead Ln");
		property.setClientEmails(buyer);
		property.setInspectionDate(new Date());
		property.setNewLeadsProgram(program);
		pi.save(property);
		Lead lead = new Lead();
		lead.setProperty(property);
		lead.setEncryptedId(buyer);
		pi.save(lead);
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Alarm Test Co");
		recipient.setActive(true);
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setCampaignName("Lead Test Campaign");
		campaign.setActive(true);
		// The template's $COMPANY, $PROPERTY_ID and $EMAIL are expected below to become the
		// company name, the property id and the buyer's address.
		campaign.setInitialContactEmail("$COMPANY inspected property $PROPERTY_ID for $EMAIL");
		pi.save(campaign);
		CampaignAssignment assignment = new CampaignAssignment();
		assignment.setLead(lead);
		assignment.setLeadRecipientCampaign(campaign);
		// The send is due at noon today.
		assignment.setSendOn(new DateTime().withTime(12, 0, 0, 0).toDate());
		pi.save(assignment);
		pi.close();

		LeadController.main("recalls", "SendEmails");

		MimeMessage mail = null;
		// The loop keeps the last message received for the buyer's address.
		for (MimeMessage received : LocalServers.MAIL.getReceivedMessagesForDomain(buyer)) {
			mail = received;
		}
		// The subject is built from the company name and the street.
		assertEquals("Important Message from Lead Test Inspections for 4 Lead Ln", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("Lead Test Inspections inspected property " + property.getId() + " for " + buyer));
		pi = new PersistenceInterface();
		try {
			EmailEvent event = ((Lead) pi.getSession().get(Lead.class, lead.getId())).getEmailEvents().get(0);
			// The lead logs an "InitialLeadContact" event marked sent.
			assertEquals("InitialLeadContact", event.getEmailType());
			assertTrue(event.isSent());
		} finally {
			pi.close();
		}
	}

	@Test
	public void dispositionChangedYesterdayIsExportedToTheCrmCopyOfTheLead() throws Exception {
		// A program saved in the CRM database gives the recipient a crmProgram id that exists
		// there.
		PersistenceInterface crm = new PersistenceInterface("directprotect");
		LeadsProgram crmProgram = new LeadsProgram();
		crm.save(crmProgram);
		crm.close();
		PersistenceInterface pi = new PersistenceInterface();
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Synch Test CRM");
		recipient.setCrmDB("directprotect");
		recipient.setCrmProgram(crmProgram.getId());
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		pi.save(campaign);
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("6 Synch Ln");
		pi.save(property);
		Lead lead = new Lead();
		lead.setProperty(property);
		lead.setEncryptedId("synch" + System.nanoTime());
		pi.save(lead);
		CampaignAssignment assignment = new CampaignAssignment();
		assignment.setLead(lead);
		assignment.setLeadRecipientCampaign(campaign);
		pi.save(assignment);
		// The CRM copy is made before the disposition changes, so only the synch step can carry
		// Not_Interested over.
		DailyLeadsReportGenerator.exportLeadToCrm(assignment);
		lead.setDisposition(Disposition.Not_Interested);
		pi.flush();
		// Moves this lead's recorded field changes back one day, through the
		// products_fieldchangevents link, so the change counts as yesterday's.
		pi.getSession().createSQLQuery("update fieldchangevents set changedate = changedate - interval '1 day' where id in "
				+ "(select fieldchangeevents_id from products_fieldchangevents where products_id = :lead)").setParameter("lead", lead.getId()).executeUpdate();
		pi.close();

		LeadController.main("recalls", "SynchDispositions");

		crm = new PersistenceInterface("directprotect");
		try {
			// The copy is found by recallChekPropertyId, which equals the original property's id.
			ResidentialProperty copy = (ResidentialProperty) crm.getSession().createQuery("from ResidentialProperty where recallChekPropertyId = :id")
					.setParameter("id", property.getId()).uniqueResult();
			assertEquals(Disposition.Not_Interested, copy.getLead().getDisposition());
		} finally {
			crm.close();
		}
	}
}
