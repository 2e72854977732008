/*
 * Checks the pre-billing monthly run on one lead. The lead is assigned to a user, marked Sold,
 * already paid 99, and its property is on a program whose tier 0 pays 35 per sale. A paid policy
 * dated 2003-07-15 is written through BillingControllerTest.paidPolicy. The job then runs in its
 * own JVM for the 08/01/2003 run date. The test expects exit status 0 and a payout of 35, the tier
 * value rather than the 99 paid.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;

import java.io.File;

import net.rws.common.FormatUtility;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.users.User;

import org.junit.Test;

/** The pre-billing job's monthly run: it stores the sale payout of each sold lead on the lead. */
public class PreBillingControllerTest {

	@Test
	public void monthRunStoresTheSalePayoutOfAnInternallySoldLead() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		LeadsProgram program = new LeadsProgram();
		program.setDisplayName("Pre-Billing Alarm Program");
		Tier tier = new Tier();
		tier.getProducts().put("salePayout", 35f);
		program.getTiers().put(0, tier);
		pi.save(program);
		BillableGroup company = new BillableGroup();
		company.setCompanyName("Pre-Billing Inspections");
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setNewLeadsProgram(program);
		property.setDateSubmitted(FormatUtility.getDateFromField("07/10/2003"));
		pi.save(property);
		User seller = new User();
		pi.save(seller);
		Lead lead = new Lead();
		lead.setProperty(property);
		lead.setAssignedTo(seller);
		lead.setDisposition(LeadCallEvent.Disposition.Sold);
		lead.setPaid(99f);
		pi.save(lead);
		pi.close();
		BillingControllerTest.paidPolicy("2003-07-15");

		// a JVM of its own, as the job starts: the lead programs are read once, when billing first loads
		Process job = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				PreBillingController.class.getName(), "month", "08/01/2003").redirectErrorStream(true)
				.redirectOutput(File.createTempFile("prebilling", ".log")).start();
		// waitFor returns the child's exit code, and 0 means the job ended normally.
		assertEquals(0, job.waitFor());

		pi = new PersistenceInterface();
		try {
			assertEquals(35f, ((Lead) pi.getSession().get(Lead.class, lead.getId())).getPayout(), 0f);
		} finally {
			pi.close();
		}
	}
}
