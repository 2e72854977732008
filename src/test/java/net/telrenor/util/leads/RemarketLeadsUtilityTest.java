/*
 * Checks the remarket job, which copies properties inspected on a campaign's call day into the
 * lead recipient's CRM database. remarket() saves a property inspected three days ago, an active
 * recipient whose CRM is "directprotect" and a remarket campaign that calls on day 3. The campaign
 * covers either the property's zip code or, when flagged, Canada. It then runs the job and returns
 * the CRM's copies of the property, found by the original id. The tests vary the leads per day and
 * the Canada flag.
 */
package net.telrenor.util.leads;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.rws.common.data.HibernateString;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.PersistenceInterface;

import org.joda.time.DateTime;
import org.junit.Test;

/** The remarket job: a property inspected on the campaign's call day is copied into the recipient's CRM. */
public class RemarketLeadsUtilityTest {

	@Test
	public void propertyInTheCallWindowAndAreaIsRemarketedToTheRecipientsCrm() {
		// This session is opened on the same database the recipient names as its CRM, so it sees
		// the job's copies.
		PersistenceInterface crm = new PersistenceInterface("directprotect");
		try {
			List<?> copies = remarket(crm, "6 Remarket Blvd", "64111", "Remarket Test", 10, false);
			assertEquals(1, copies.size());
			ResidentialProperty copy = (ResidentialProperty) copies.get(0);
			assertEquals("6 Remarket Blvd", copy.getStreet());
			assertEquals(1, copy.getProducts().size());
		} finally {
			crm.close();
		}
	}

	@Test
	public void campaignTakingNoLeadsADayGetsNone() {
		PersistenceInterface crm = new PersistenceInterface("directprotect");
		try {
			// With zero leads per day, the property is not copied even though it is in the
			// campaign's area.
			assertEquals(0, remarket(crm, "7 Remarket Blvd", "64199", "Remarket Test None", 0, false).size());
		} finally {
			crm.close();
		}
	}

	@Test
	public void campaignFlaggedForCanadaGetsAPropertyWithACanadianPostalCode() {
		PersistenceInterface crm = new PersistenceInterface("directprotect");
		try {
			// The Canada flag replaces the zip-code area, so a Canadian postal code is still
			// matched.
			assertEquals(1, remarket(crm, "8 Remarket Blvd", "T2P 1J9", "Remarket Test Canada", 10, true).size());
		} finally {
			crm.close();
		}
	}

	/**
	 * A property inspected three days ago, a remarket campaign calling on day 3 in its zip code (or,
	 * flagged for Canada, in all of Canada), the job run; the CRM's copies of it.
	 */
	private static List<?> remarket(PersistenceInterface crm, String street, String zipcode, String campaignName, int leadsPerDay, boolean canada) {
		PersistenceInterface pi = new PersistenceInterface();
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet(street);
		property.setZipcode(zipcode);
		// When nanoTime is positive its remainder is 0 to 8999, which gives a four-digit suffix;
		// for example, a remainder of 1234 gives 8165552234.
		property.setPhoneNumber("816555" + (1000 + System.nanoTime() % 9000));
		// Noon three days ago matches setWhenToCall(3) within the one-day call window.
		property.setInspectionDate(new DateTime().minusDays(3).withTime(12, 0, 0, 0).toDate());
		pi.save(property);
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Remarket Test Co");
		recipient.setActive(true);
		recipient.setCrmDB("directprotect");
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setCampaignName(campaignName);
		campaign.setActive(true);
		campaign.setSpecialService(LeadRecipientCampaign.SPECIAL_SERVICE_REMARKET);
		campaign.setWhenToCall(3);
		campaign.setCallWindow(1);
		campaign.setLeadsPerDay(leadsPerDay);
		// A Canada campaign gets no zip codes, and any other campaign covers only the property's
		// zip code.
		if (canada) {
			campaign.setCanada(true);
		} else {
			campaign.getAvailabilityArea().add(new HibernateString(zipcode));
		}
		pi.save(campaign);
		pi.close();

		RemarketLeadsUtility.main();

		// Copies point back to the original through recallChekPropertyId.
		return crm.getSession().createQuery("from ResidentialProperty where recallChekPropertyId = :id")
				.setParameter("id", property.getId()).list();
	}
}
