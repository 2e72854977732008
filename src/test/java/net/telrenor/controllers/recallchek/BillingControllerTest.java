/*
 * Integration tests for the billing job and the lead recipient invoicing helpers it relies on.
 * Each test seeds rows through a PersistenceInterface and closes or flushes it before calling the
 * code under test. Results are read back in a fresh session, or taken from the helper's return
 * value. The month test also writes a paid policy into the separate "rws" database through
 * paidPolicy, and the two lead tests share the lead built by sentLead. Tests that repoint the
 * app.url system property put the earlier value back in a finally block.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;
import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/** The billing job's monthly run for a given month: the invoices it saves for the month before. */
public class BillingControllerTest {

	/**
	 * Runs once before any test of the class, so that the sessions and jobs below have the local
	 * servers from LocalServers.start() to connect to.
	 */
	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	/**
	 * Worked case: with a price of 12.5 and no prepaid RecallCheks, the single RecallChek
	 * submitted 05/10/2002 is billed 12.5 on one invoice starting 05/01/2002, the month before the
	 * 06/01/2002 run date.
	 */
	@Test
	public void monthRunInvoicesTheRecallCheksOfThePreviousMonth() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Billing Job Inspections");
		company.setEmail("billing@billing-job.example");
		company.getBillingSettings().setCurrency("USD");
		company.getBillingSettings().setRecallchekPrice(12.5f);
		// With zero prepaid RecallCheks the RecallChek is not covered, so the assertion below can
		// expect its full 12.5 on the invoice.
		company.getBillingSettings().setPrepaidRecallCheks(0);
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("2 Billing Rd");
		property.setSubmittedBy("Inspector");
		// 05/10/2002 lies inside May, the month the June run bills.
		property.setDateSubmitted(FormatUtility.getDateFromField("05/10/2002"));
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setDateSubmitted(FormatUtility.getDateFromField("05/10/2002"));
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		pi.save(recallChek);
		// The seeded rows leave this session before the job runs, and the results are read in a
		// new one afterwards.
		pi.close();
		// The policy's transaction day, 2002-05-15, falls in the billed month, as the run needs.
		paidPolicy("2002-05-15");

		// the charge step calls the web application: here, a port where nothing listens
		String appUrl = System.getProperty("app.url");
		System.setProperty("app.url", "http://127.0.0.1:9");
		try {
			// The arguments are the run kind and the run date in MM/dd/yyyy form.
			BillingController.main("month", "06/01/2002");
		} finally {
			// A property that was absent is cleared rather than set back, because
			// System.setProperty throws on a null value.
			if (appUrl == null) {
				System.clearProperty("app.url");
			} else {
				System.setProperty("app.url", appUrl);
			}
		}

		pi = new PersistenceInterface();
		try {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			// Filtering on this company's id keeps invoices saved by other tests out of the count.
			constraints.add(new SearchCriteria("companyId", company.getId(), SearchCriteria.searchTypes.EQUALITY));
			List<Invoice> invoices = pi.searchClassByCriteria(Invoice.class, constraints);
			assertEquals(1, invoices.size());
			// Comparing epoch milliseconds checks the instant, whatever Date subclass the invoice
			// returns.
			assertEquals(FormatUtility.getDateFromField("05/01/2002").getTime(), invoices.get(0).getStartDate().getTime());
			// The price map is keyed by RecallChek id, and a delta of 0 demands exactly 12.5.
			assertEquals(12.5f, invoices.get(0).getRecallChekPropertyPrices().get(recallChek.getId()), 0f);
		} finally {
			pi.close();
		}
	}

	/** The charge step asks the web application's ProcessInvoice with its own key: the invoice is processed (no card: NO_CARD). */
	@Test
	public void chargeCallIsAcceptedByProcessInvoice() throws Exception {
		// Seeds a company with no card and an invoice holding one 19.0 "Service" modification,
		// which is why NO_CARD is the expected state.
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Charge Call Inspections");
		pi.save(company);
		Invoice invoice = new Invoice();
		invoice.setCompanyId(company.getId());
		invoice.getModifications().put("Service", 19f);
		pi.save(invoice);
		pi.close();

		// A real web application is started and app.url points at its root, so the charge request
		// reaches ProcessInvoice.
		WebAppServer web = new WebAppServer().start();
		String appUrl = System.getProperty("app.url");
		System.setProperty("app.url", web.url(""));
		pi = new PersistenceInterface();
		try {
			// chargeInvoices takes the invoice ids, not the Invoice objects.
			BillingController.chargeInvoices(pi, Collections.singletonList(invoice.getId()));
		} finally {
			// The session, the server and then the property are released whether or not the charge
			// call throws.
			pi.close();
			web.stop();
			if (appUrl == null) {
				System.clearProperty("app.url");
			} else {
				System.setProperty("app.url", appUrl);
			}
		}

		pi = new PersistenceInterface();
		try {
			// Reading through a new session picks up the state written by the web application, not
			// the copy cached here.
			assertEquals(Invoice.InvoiceState.NO_CARD, ((Invoice) pi.getSession().get(Invoice.class, invoice.getId())).getInvoiceState());
		} finally {
			pi.close();
		}
	}

	/** Lead recipient billing: a lead billed earlier and then marked invalid is credited what it was billed. */
	@Test
	public void leadMarkedInvalidAfterItsInvoiceIsCredited() throws Exception {
		// The earlier invoice ended five days ago and billed the lead 40, while the Invalid_Number
		// disposition was set today.
		PersistenceInterface pi = new PersistenceInterface();
		CampaignAssignment assignment = sentLead(pi, Disposition.Invalid_Number);
		LeadRecipientInvoice billed = new LeadRecipientInvoice();
		billed.setLeadRecipient(assignment.getLeadRecipientCampaign().getLeadRecipient());
		billed.setEndDate(new DateTime().minusDays(5).toDate());
		billed.getLeadsBilled().put(assignment.getLead().getId(), 40f);
		pi.save(billed);
		// The flush writes the invoice so that generateInvoice's queries in this same session can
		// find it.
		pi.flush();
		try {
			// The period runs from today's midnight to tomorrow's midnight, which covers today's
			// disposition change. The last argument is an empty sale commission map.
			LeadRecipientInvoice invoice = LeadRecipientInvoiceUtility.generateInvoice(pi, billed.getLeadRecipient(),
					new DateTime().withTimeAtStartOfDay().toDate(), new DateTime().plusDays(1).withTimeAtStartOfDay().toDate(), "Monthly",
					"Per Lead", 0, Collections.singletonList(assignment.getLeadRecipientCampaign()), new HashMap<Long, List<InvoiceEntry>>());
			// The credit equals the 40 billed earlier.
			assertEquals(Float.valueOf(40f), invoice.getLeadsCredited().get(assignment.getLead().getId()));
		} finally {
			pi.close();
		}
	}

	/** Lead recipient billing: an installed sale whose commission another invoice holds is not billed again. */
	@Test
	public void saleCommissionOnAnEarlierInvoiceIsNotBilledAgain() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		// The invoice entry points at the assignment by class string and id. Class.toString()
		// gives "class " followed by the full class name.
		CampaignAssignment assignment = sentLead(pi, Disposition.Sold_Installed);
		LeadRecipientInvoice billed = new LeadRecipientInvoice();
		billed.setLeadRecipient(assignment.getLeadRecipientCampaign().getLeadRecipient());
		InvoiceEntry entry = new InvoiceEntry();
		entry.setClazz(CampaignAssignment.class.toString());
		entry.setClazzId(assignment.getId());
		billed.getInvoiceEntries().add(entry);
		pi.save(billed);
		pi.flush();
		try {
			Map<Long, List<InvoiceEntry>> commissions = LeadRecipientInvoiceUtility.getAlarmSaleCommissions(pi,
					new DateTime().withTimeAtStartOfDay().toDate(), new DateTime().plusDays(1).withTimeAtStartOfDay().toDate(), 0);
			// A null entry means no commission list was built for this recipient.
			assertNull(commissions.get(billed.getLeadRecipient().getId()));
		} finally {
			pi.close();
		}
	}

	/** A lead sent ten days ago on a Per Lead campaign with a sale commission, its disposition changed today. */
	private static CampaignAssignment sentLead(PersistenceInterface pi, Disposition disposition) {
		// Saves, in order, a recipient, a Per Lead campaign with a -75 sale commission, a property
		// inspected now, a lead, and an assignment sent ten days ago. nanoTime keeps each lead's
		// encrypted id distinct between calls.
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Billing Job Alarm Co");
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setBillingMethod("Per Lead");
		campaign.setSaleCommission(-75f);
		pi.save(campaign);
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("8 Billing Rd");
		property.setInspectionDate(new Date());
		pi.save(property);
		Lead lead = new Lead();
		lead.setProperty(property);
		lead.setEncryptedId("billing" + System.nanoTime());
		pi.save(lead);
		CampaignAssignment assignment = new CampaignAssignment();
		assignment.setLead(lead);
		assignment.setLeadRecipientCampaign(campaign);
		assignment.setLeadSent(new DateTime().minusDays(10).toDate());
		pi.save(assignment);
		// Adding the assignment to the lead's own list keeps the in-memory lead consistent with
		// the saved assignment.
		lead.getCampaignAssignments().add(assignment);
		pi.flush();
		// The disposition is set only after the first flush has stored the lead and its
		// assignment, and it is flushed on its own, so it is written as a change made today.
		lead.setDisposition(disposition);
		pi.flush();
		return assignment;
	}

	/** A paid warranty policy of the "rws" database: the monthly run reads the month's commissions first and expects one. */
	static void paidPolicy(String day) throws Exception {
		// Opens the "rws" database and runs the whole rws.sql script before inserting. It then
		// adds coverage, policy, ordered coverage and transaction rows that all share one nanoTime
		// id. The policy is 'Paid', and the transaction is 'Approved' for 400 at exchange rate 1
		// on the given day.
		PersistenceInterface rws = new PersistenceInterface("rws");
		Statement sql = rws.getSession().connection().createStatement();
		sql.execute(new String(Files.readAllBytes(Paths.get("src/main/sql/rws.sql"))));
		long id = System.nanoTime();
		sql.execute("insert into coverage (id, coveragetype, warrantytype) values (" + id + ", 'Base', '1 Year')");
		sql.execute("insert into policy (id, inspectionpropertyid, policynumber, status, coverage) values (" + id + ", -1, 'P" + id + "', 'Paid', 'Buyers')");
		sql.execute("insert into orderedcoverage (id, policy_id, coverage_id) values (" + id + ", " + id + ", " + id + ")");
		sql.execute("insert into transaction (id, policy_id, datecreated, amount, exchangerate, status) values (" + id + ", " + id + ", '" + day + "', 400, 1, 'Approved')");
		rws.close();
	}
}
