/*
 * Checks that the image-outsourcing run sends an appliance waiting for image entry to Mechanical
 * Turk. Open HITs from earlier runs are closed out first. The test then saves a RecallChek in
 * PENDING_IMAGE_ENTRY with an appliance photo and runs the outsourcing. Exactly one ISGHIT must
 * then point at the appliance, the live HIT must have its type id and be Assignable, and the
 * appliance's review state must be SENT_TO_3RD_PARTY.
 */
package net.telrenor.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.rws.common.data.LOBWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;
import net.telrenor.data.mechanicalturk.ISGHIT;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;

import org.junit.Test;

import com.amazonaws.services.mturk.model.HIT;

/** The SearchController job's image outsourcing: appliances awaiting image entry go out as HITs. */
public class MechanicalTurkUtilTest {

	@Test
	public void applianceAwaitingImageEntryIsSentOutAsAHIT() {
		// This uses the common persistence class, opened on the "recalls" unit by name.
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// HITs recorded by earlier runs were kept by another requester session: close them out
		pi.getSession().createQuery("update ISGHIT set dateReceived = :now where dateReceived is null")
				.setParameter("now", new Date()).executeUpdate();
		RecallChek recallChek = new RecallChek();
		// This release status is what puts the RecallChek in line for image entry.
		recallChek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY);
		recallChek.setDateSubmitted(new Date());
		pi.save(recallChek);
		Appliance appliance = new Appliance();
		appliance.setRecallChek(recallChek);
		appliance.setNameOfProduct("Dishwasher");
		appliance.setBrand("Acme");
		appliance.setAppliancePhoto(new LOBWrapper(new byte[] { 1, 2, 3 }));
		pi.save(appliance);
		pi.close();

		MechanicalTurkUtil.runImageOutsourcing(0, .10);

		pi = new PersistenceInterface("recalls");
		try {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			// The EQUALITY criterion on associatedId matches only HITs recorded for this
			// appliance.
			constraints.add(new SearchCriteria("associatedId", appliance.getId(), SearchCriteria.searchTypes.EQUALITY));
			List<ISGHIT> isgHITs = pi.searchClassByCriteria(ISGHIT.class, constraints);
			assertEquals(1, isgHITs.size());
			// The HIT is looked up by its stored id, so the stored type id can be compared with
			// the live one.
			HIT hit = MechanicalTurkUtil.getHIT(isgHITs.get(0).getHitId());
			assertEquals(isgHITs.get(0).getHitTypeId(), hit.getHITTypeId());
			assertEquals("Assignable", hit.getHITStatus());
			appliance = (Appliance) pi.getSession().get(Appliance.class, appliance.getId());
			assertEquals(Appliance.ImageReviewState.SENT_TO_3RD_PARTY, appliance.getImageReviewState());
		} finally {
			pi.close();
		}
	}
}
