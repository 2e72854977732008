/*
 * Runs the trigger cron job once against local stub servers and checks its effect on queued
 * trigger events. For a property, the job must remove the event, store a PriorityLab confirmation
 * option and have sent a submit call carrying the property's id. For an agency queued for both
 * creation and update, the job must empty the queue and leave a positive BAM office id on the
 * agency.
 */
package net.telrenor.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.rws.common.data.TriggerEvent;
import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import stubs.partners.PartnerServer.Received;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trigger cron job: a queued property creation goes to PriorityLab and leaves the queue; a
 * created agency keeps the office id BAM gives, so its update reaches BAM too.
 */
public class RecallChekTriggerEventHandlerCronTest {

	@BeforeClass
	public static void servers() {
		// Starts the local stub servers once, before any test in the class, so the job's outgoing
		// calls have somewhere to go.
		LocalServers.start();
	}

	@Test
	public void queuedPropertyIsSentToPriorityLabAndTheEventIsDeleted() {
		PersistenceInterface pi = new PersistenceInterface();
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("12 Trigger Lane");
		property.setIntegratorId(244587096L);
		pi.save(property);
		// The property row is flushed before a trigger event is queued for it.
		pi.flush();
		TriggerEventUtility.addPropertyTriggerEvent(pi, property);
		pi.close();

		// main() takes no arguments and works through the whole trigger queue, including events
		// left by other tests.
		RecallChekTriggerEventHandlerCron.main();

		pi = new PersistenceInterface();
		try {
			// An event still queued for this record id would mean the job did not finish with it.
			List<?> events = pi.getSession().createQuery("from TriggerEvent where recordId = :id")
					.setParameter("id", property.getId()).list();
			assertEquals(0, events.size());
			property = (ResidentialProperty) pi.getSession().get(ResidentialProperty.class, property.getId());
			String confirmation = property.getOptions().get("PriorityLab Confirmation");
			assertNotNull(confirmation);
			boolean sent = false;
			// The stub keeps every call it has received, so the loop looks for the one whose
			// propertyId matches; |= keeps sent true once a match is found.
			for (Received call : LocalServers.PARTNERS.received("/prioritylab/isg/integration/porch/SubmitPorchProperty")) {
				sent |= call.json().getAsJsonObject().get("propertyId").getAsLong() == property.getId();
			}
			assertTrue(sent);
		} finally {
			pi.close();
		}
	}

	@Test
	public void createdAgencyKeepsItsBamOfficeSoItsUpdateLeavesTheQueue() {
		PersistenceInterface pi = new PersistenceInterface();
		Agency agency = new Agency();
		agency.setCompanyName("Trigger Realty");
		pi.save(agency);
		pi.flush();
		TriggerEventUtility.addCreateAgencyTriggerEvent(pi, agency);
		// Both a create event and an update event are queued for the same agency before the job
		// runs.
		TriggerEventUtility.addUpdateAgencyTriggerEvent(pi, agency);
		pi.close();

		RecallChekTriggerEventHandlerCron.main();

		pi = new PersistenceInterface();
		try {
			assertEquals(0, pi.getSession().createQuery("from TriggerEvent where recordId = :id").setParameter("id", agency.getId()).list().size());
			// The office id from the create step must be stored, since that is what the update is
			// sent with.
			assertTrue(((Agency) pi.getSession().get(Agency.class, agency.getId())).getBamOfficeId() > 0);
		} finally {
			pi.close();
		}
	}
}
