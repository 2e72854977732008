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
		PersistenceInterface pi = new PersistenceInterface();
		ResidentialProperty property = new ResidentialProperty();
		property.setStreet("6 Remarket Blvd");
		property.setZipcode("64111");
		property.setPhoneNumber("816555" + (1000 + System.nanoTime() % 9000));
		property.setInspectionDate(new DateTime().minusDays(3).withTime(12, 0, 0, 0).toDate());
		pi.save(property);
		LeadRecipient recipient = new LeadRecipient();
		recipient.setCompany("Remarket Test Co");
		recipient.setActive(true);
		recipient.setCrmDB("directprotect");
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setCampaignName("Remarket Test");
		campaign.setActive(true);
		campaign.setSpecialService(LeadRecipientCampaign.SPECIAL_SERVICE_REMARKET);
		campaign.setWhenToCall(3);
		campaign.setCallWindow(1);
		campaign.setLeadsPerDay(10);
		campaign.getAvailabilityArea().add(new HibernateString("64111"));
		pi.save(campaign);
		pi.close();

		RemarketLeadsUtility.main();

		PersistenceInterface crm = new PersistenceInterface("directprotect");
		try {
			List<?> copies = crm.getSession().createQuery("from ResidentialProperty where recallChekPropertyId = :id")
					.setParameter("id", property.getId()).list();
			assertEquals(1, copies.size());
			ResidentialProperty copy = (ResidentialProperty) copies.get(0);
			assertEquals("6 Remarket Blvd", copy.getStreet());
			assertEquals(1, copy.getProducts().size());
		} finally {
			crm.close();
		}
	}
}
