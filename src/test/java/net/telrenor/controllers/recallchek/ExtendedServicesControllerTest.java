/*
 * Tests for the extended services job. One runs ExtendedServicesController.main over an Active
 * account whose next billing date is 40 days past and expects it to become Past Due. The other
 * calls sendPaymentReceipts for an account with an approved payment today and no referring
 * property, and it passes only if no exception escapes.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import net.telrenor.LocalServers;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.Transaction;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/** The extended services job: among its steps, each account's status follows its billing profile. */
public class ExtendedServicesControllerTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void anAccountWhosePaymentIsOverAMonthLateBecomesPastDue() {
		PersistenceInterface pi = new PersistenceInterface();
		// the job reads the first day of the SMART service's marketing emails when it loads
		ExtendedService smart = new ExtendedService();
		smart.setName("SMART");
		smart.setServiceId("smart");
		// A single entry is enough for the job to find a first day when it loads.
		smart.getMarketingEmails().put(45, "SMART offer");
		pi.save(smart);
		ExtendedServiceAccount account = new ExtendedServiceAccount();
		account.setStatus("Active");
		account.setRecurringBillingProfile(new RecurringBillingProfile());
		// Forty days overdue is more than a month, so the account should move from "Active" to
		// "Past Due".
		account.getRecurringBillingProfile().setNextBillingDate(new DateTime().minusDays(40).toDate());
		pi.save(account);
		pi.close();

		ExtendedServicesController.main();

		pi = new PersistenceInterface();
		try {
			account = (ExtendedServiceAccount) pi.getSession().get(ExtendedServiceAccount.class, account.getId());
			assertEquals("Past Due", account.getStatus());
		} finally {
			pi.close();
		}
	}

	@Test
	public void aReceiptForAnAccountWithoutReferringPropertyEndsTheReceiptRunNormally() {
		PersistenceInterface pi = new PersistenceInterface();
		ExtendedService service = new ExtendedService();
		service.setName("Receipt Test Plan");
		service.setServiceId("receiptTest");
		service.setMarketingEmail("plans@receipt-test.example");
		// The receipt template uses the $CLIENT_NAME placeholder.
		service.setPaymentReceiptEmail("Thank you $CLIENT_NAME");
		pi.save(service);
		ExtendedServiceAccount paid = new ExtendedServiceAccount();
		paid.setStatus("Active");
		paid.setEmail("paid" + System.nanoTime() + "@receipt-test.example");
		paid.setExtendedService(service);
		paid.setRecurringBillingProfile(new RecurringBillingProfile());
		// The next billing is 20 days away, so the account stays current, and its one payment is
		// approved today.
		paid.getRecurringBillingProfile().setNextBillingDate(new DateTime().plusDays(20).toDate());
		Transaction payment = new Transaction();
		payment.setStatus("Approved");
		payment.setTransactionDate(new Date());
		paid.getRecurringBillingProfile().getTransactions().add(payment);
		pi.save(paid);
		pi.close();

		// the receipts are one of main's steps; a failing account stopped them and every later step
		ExtendedServicesController.sendPaymentReceipts();
	}
}
