/*
 * Runs the daily recurring billing against the database for one profile due today. It checks what
 * the run leaves: one declined transaction of the profile's amount and an unchanged next billing
 * date. The profile is saved and its session closed before the run, then re-read in a new session.
 */
package net.telrenor.creditcardprocessing;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import net.rws.common.FormatUtility;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.export.PersistenceInterface;

import org.junit.Test;

/** The billing job's daily recurring billing: a due profile's charge is recorded; a declined one leaves the date. */
public class ScheduledPaymentUtilityTest {

	@Test
	public void declinedChargeIsRecordedAndTheProfileStaysDue() {
		// The start of today, so the stored date and the one compared after the run are equal to
		// the millisecond.
		Date due = FormatUtility.adjustDateBeginningOfDay(new Date());
		PersistenceInterface pi = new PersistenceInterface();
		RecurringBillingProfile profile = new RecurringBillingProfile();
		profile.setAmount(19.99f);
		// Unique per run, so this profile does not collide with profiles saved by earlier runs.
		profile.setCIMId("recurring-" + System.nanoTime());
		profile.setDefaultPaymentProfile("1");
		profile.setNextBillingDate(due);
		pi.save(profile);
		pi.close();

		ScheduledPaymentUtility.runScheduledBilling("recalls");

		pi = new PersistenceInterface();
		try {
			profile = (RecurringBillingProfile) pi.getSession().get(RecurringBillingProfile.class, profile.getId());
			assertEquals(1, profile.getTransactions().size());
			assertEquals("Declined", profile.getTransactions().get(0).getStatus());
			assertEquals(19.99f, profile.getTransactions().get(0).getAmount(), 0f);
			// Must still equal the start-of-day value saved above.
			assertEquals(due, profile.getNextBillingDate());
		} finally {
			pi.close();
		}
	}
}
