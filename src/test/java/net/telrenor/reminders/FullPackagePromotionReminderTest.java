/*
 * Runs the full package promotion reminder directly, twice, for one company and counts the Fliers
 * Alert change events recorded for it, expecting exactly one. The company is set up with a Signup
 * change event naming the promotion and with twenty properties submitted now. All of this is saved
 * and committed before the reminder runs.
 */
package net.telrenor.reminders;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import net.rws.common.data.FieldChangeEvent;
import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reminder job's quarter-hourly run. ReminderController acts only at minutes :00, :15, :30 and
 * :45, so its reminder is run here directly.
 */
public class FullPackagePromotionReminderTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
	}

	@Test
	public void flierAlertIsSentOnceForAPromotionCompanyWithTwentySubmissions() {
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Promotion Fliers Inspections");
		pi.save(company);
		// A Signup event records the promotion as the new value of the promotions field on this
		// company.
		FieldChangeEvent signup = new FieldChangeEvent();
		signup.setObjectClass(BillableGroup.class);
		signup.setObjectId(company.getId());
		signup.setFieldName("Specials/Promotions/Campaigns");
		signup.setNewValue("$20 Full Package 90 Day Upgrade w/ 500 Free Brochures");
		signup.setDescription("Signup");
		pi.save(signup);
		// Twenty submissions, the count named in the test.
		for (int i = 0; i < 20; i++) {
			ResidentialProperty property = new ResidentialProperty();
			property.setCompany(company);
			property.setDateSubmitted(new java.util.Date());
			pi.save(property);
		}
		pi.close();

		// Run twice: the second run must see the alert recorded by the first and add none.
		new FullPackagePromotionReminder().sendQuarterHourlyReminders();
		new FullPackagePromotionReminder().sendQuarterHourlyReminders();

		pi = new PersistenceInterface();
		try {
			// The native count query returns a BigInteger, hence the comparison with
			// BigInteger.ONE.
			assertEquals(BigInteger.ONE, pi.getSession().createSQLQuery("select count(id) from fieldchangevent where objectid="
					+ company.getId() + " and description='Fliers Alert'").list().get(0));
		} finally {
			pi.close();
		}
	}
}
