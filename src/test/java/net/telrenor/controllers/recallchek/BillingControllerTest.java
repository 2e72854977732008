package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;
import net.telrenor.LocalServers;
import net.telrenor.WebAppServer;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;

import org.junit.BeforeClass;
import org.junit.Test;

/** The billing job's monthly run for a given month: the invoices it saves for the month before. */
public class BillingControllerTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void monthRunInvoicesTheRecallCheksOfThePreviousMonth() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Billing Job Inspections");
		company.setEmail("billing@billing-job.example");
		company.getBillingSettings().setCurrency("USD");
		company.getBillingSettings().setRecallchekPrice(12.5f);
		company.getBillingSettings().setPrepaidRecallCheks(0);
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("2 Billing Rd");
		property.setSubmittedBy("Inspector");
		property.setDateSubmitted(FormatUtility.getDateFromField("05/10/2002"));
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setDateSubmitted(FormatUtility.getDateFromField("05/10/2002"));
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		pi.save(recallChek);
		pi.close();
		paidPolicy("2002-05-15");

		// the charge step calls the web application: here, a port where nothing listens
		String appUrl = System.getProperty("app.url");
		System.setProperty("app.url", "http://127.0.0.1:9");
		try {
			BillingController.main("month", "06/01/2002");
		} finally {
			if (appUrl == null) {
				System.clearProperty("app.url");
			} else {
				System.setProperty("app.url", appUrl);
			}
		}

		pi = new PersistenceInterface();
		try {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("companyId", company.getId(), SearchCriteria.searchTypes.EQUALITY));
			List<Invoice> invoices = pi.searchClassByCriteria(Invoice.class, constraints);
			assertEquals(1, invoices.size());
			assertEquals(FormatUtility.getDateFromField("05/01/2002").getTime(), invoices.get(0).getStartDate().getTime());
			assertEquals(12.5f, invoices.get(0).getRecallChekPropertyPrices().get(recallChek.getId()), 0f);
		} finally {
			pi.close();
		}
	}

	/** The charge step asks the web application's ProcessInvoice with its own key: the invoice is processed (no card: NO_CARD). */
	@Test
	public void chargeCallIsAcceptedByProcessInvoice() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Charge Call Inspections");
		pi.save(company);
		Invoice invoice = new Invoice();
		invoice.setCompanyId(company.getId());
		invoice.getModifications().put("Service", 19f);
		pi.save(invoice);
		pi.close();

		WebAppServer web = new WebAppServer().start();
		String appUrl = System.getProperty("app.url");
		System.setProperty("app.url", web.url(""));
		pi = new PersistenceInterface();
		try {
			BillingController.chargeInvoices(pi, Collections.singletonList(invoice.getId()));
		} finally {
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
			assertEquals(Invoice.InvoiceState.NO_CARD, ((Invoice) pi.getSession().get(Invoice.class, invoice.getId())).getInvoiceState());
		} finally {
			pi.close();
		}
	}

	/** A paid warranty policy of the "rws" database: the monthly run reads the month's commissions first and expects one. */
	static void paidPolicy(String day) throws Exception {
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
