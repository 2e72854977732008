/*
 * Runs the RecallTrak job end to end against the database. It saves an unreviewed recall, then a
 * company, a property, a released RecallChek and an appliance whose brand, product name and model
 * equal the recall's apart from case. The session is closed so the job sees committed rows, and a
 * new session reads the results back after the job. It expects the RecallChek to reach RT_REVIEW,
 * the appliance's cache to hold the recall's id as its first result, and the recall to be marked
 * reviewed.
 */
package net.telrenor.controllers.recallchek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.Recall;

import org.junit.Test;

/**
 * The RecallTrak job: a new recall is searched against released RecallCheks; the one whose
 * appliance it matches goes to RecallTrak review with the match cached, and the recall is marked
 * reviewed.
 */
public class RecallTrakSearchControllerTest {

	@Test
	public void newRecallPutsTheMatchingReleasedRecallChekUnderReview() {
		// The model number differs on each run: nanoTime modulo one million gives up to six
		// digits, for example RTK482913. Recalls left in the shared database by earlier runs
		// therefore do not match this appliance.
		String model = "RTK" + System.nanoTime() % 1000000;
		PersistenceInterface pi = new PersistenceInterface();
		Recall recall = new Recall();
		recall.setBrand("ACMETRAK");
		recall.setNameOfProduct("DISHWASHER");
		recall.setModelNumber(model);
		recall.setReviewed(false);
		pi.save(recall);
		BillableGroup company = new BillableGroup();
		company.setCompanyName("RecallTrak Test Inspections");
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		property.setStreet("8 Trak St");
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setValid(true);
		recallChek.setDateSubmitted(new Date());
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.RELEASED);
		pi.save(recallChek);
		Appliance appliance = new Appliance();
		appliance.setRecallChek(recallChek);
		// These are mixed case against the recall's upper case, so the match must not depend on
		// case.
		appliance.setNameOfProduct("Dishwasher");
		appliance.setBrand("Acmetrak");
		appliance.setModelNumber(model);
		pi.save(appliance);
		// Closed before the job runs so that the saved rows are committed and visible to the job's
		// own sessions.
		pi.close();

		RecallTrakSearchController.main();

		// A fresh session, so the entities below are read back from the database rather than taken
		// from the first session's objects.
		pi = new PersistenceInterface();
		try {
			recallChek = (RecallChek) pi.getSession().get(RecallChek.class, recallChek.getId());
			assertEquals(RecallChek.ReleaseStatus.RT_REVIEW, recallChek.getReleaseStatus());
			assertFalse(recallChek.isUnderRTReview());
			appliance = (Appliance) pi.getSession().get(Appliance.class, appliance.getId());
			// The recall's id was assigned when it was saved above, and it must equal the id in
			// the first cached result.
			assertEquals(recall.getId(), appliance.getCachedAppliance().getRecallIds().get(0).getRecallId());
			assertTrue(((Recall) pi.getSession().get(Recall.class, recall.getId())).isReviewed());
		} finally {
			pi.close();
		}
	}
}
