/*
 * Checks monthly invoicing and charging. The first test saves a company with a price per
 * RecallChek and one released RecallChek inside the current month, then generates that month's
 * invoice. It expects a single invoice, added to the given list, that totals one price. The second
 * test charges an invoice for a company with a stored payment profile. Because the charge is
 * declined, the invoice must be DECLINED with nothing billed and no transactions, and the
 * profile's attempt count must go up.
 */
package net.telrenor.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;

import org.joda.time.DateTime;
import org.junit.Test;

/** Invoicing a company for its month, and charging the invoice through the payment gateway. */
public class InvoiceUtilityTest {

	@Test
	public void monthlyInvoiceTotalsTheProductsSoldThatMonth() {
		// begin is midnight on the first of this month, and end is one millisecond before the
		// first of the next month, so the range covers the whole month.
		Date begin = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay().toDate();
		Date end = new DateTime(begin).plusMonths(1).minusMillis(1).toDate();
		PersistenceInterface pi = new PersistenceInterface();
		try {
			BillableGroup company = company(pi);
			// A price of 12.5 with no prepaid RecallCheks means the one RecallChek below is billed
			// at the full 12.5.
			company.getBillingSettings().setRecallchekPrice(12.5f);
			company.getBillingSettings().setPrepaidRecallCheks(0);
			ResidentialProperty property = new ResidentialProperty();
			property.setCompany(company);
			property.setStreet("1 Main St");
			property.setSubmittedBy("Inspector");
			pi.save(property);
			RecallChek recallChek = new RecallChek();
			recallChek.setProperty(property);
			recallChek.setValid(true);
			// Two days after begin always falls inside the month.
			recallChek.setDateSubmitted(new DateTime(begin).plusDays(2).toDate());
			recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
			pi.save(recallChek);
			pi.flush();

			List<Invoice> invoices = new ArrayList<Invoice>();
			Invoice bill = InvoiceUtility.generateInvoicesByCompany(pi, company, begin, end, invoices, 1, 0,
					new HashMap<String, Float>(), null, false);

			// The returned invoice must also be the only one added to the list that was passed in.
			assertEquals(Arrays.asList(bill), invoices);
			// Prices are keyed by RecallChek id, so this shows the RecallChek created here was
			// billed.
			assertEquals(12.5f, bill.getRecallChekPropertyPrices().get(recallChek.getId()), 0f);
			assertEquals(12.5f, InvoiceUtility.getInvoiceTotal(bill), 0f);
		} finally {
			pi.close();
		}
	}

	@Test
	public void declinedChargeLeavesTheInvoiceUnpaid() {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = company(pi);
		company.setCimId("900001");
		// The invoice's charge profile, "Default Profile", maps through this entry to profile id
		// 800001.
		company.getPaymentProfiles().put("Default Profile", "800001");
		Invoice invoice = new Invoice();
		invoice.setCompanyId(company.getId());
		invoice.setChargeProfile("Default Profile");
		invoice.setStartDate(new Date());
		invoice.getModifications().put("Monthly fee", 40f);
		pi.save(invoice);
		pi.close();

		// processInvoices takes invoice ids and loads the invoices itself, which is why the
		// session was closed first.
		InvoiceUtility.processInvoices(Arrays.asList(invoice.getId()));

		pi = new PersistenceInterface();
		try {
			invoice = DatabaseRoutines.getObjectById(pi, invoice.getId(), Invoice.class);
			company = DatabaseRoutines.getObjectById(pi, company.getId(), BillableGroup.class);
			assertEquals(Invoice.InvoiceState.DECLINED, invoice.getInvoiceState());
			assertEquals(0f, invoice.getAmountBilled(), 0f);
			assertTrue(invoice.getTransactions().isEmpty());
			// Attempts are counted by profile id rather than profile name, so one declined charge
			// gives 1 under "800001".
			assertEquals(Integer.valueOf(1), company.getPaymentProfileAttempts().get("800001"));
		} finally {
			pi.close();
		}
	}

	/**
	 * The company is flushed so it has its id before callers use it.
	 */
	private static BillableGroup company(PersistenceInterface pi) {
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Invoice Test Inspections");
		company.setEmail("billing@invoice-test.example");
		company.getBillingSettings().setCurrency("USD");
		pi.save(company);
		pi.flush();
		return company;
	}
}
