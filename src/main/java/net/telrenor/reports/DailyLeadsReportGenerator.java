package net.telrenor.reports;

import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.ADSUtility;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.products.Lead;

import org.apache.log4j.Logger;

/**
 * Delivers assigned leads to their lead recipients: into the recipient's CRM database, or, for
 * recipients with a custom delivery, through the recipient's own API (Porch, ADS).
 */
public class DailyLeadsReportGenerator {
	private static Logger log = Logger.getLogger(DailyLeadsReportGenerator.class);

	/**
	 * The lead recipient id of ADS (leads go to its partner API, calls are read back from it): the
	 * setting ads.leadrecipient.id; 0, matching no recipient, when unset.
	 */
	public static final long ADS = Long.getLong("ads.leadrecipient.id", 0L);

	/**
	 * Sends the assignments of a custom-delivery campaign through its recipient's API. Recipients
	 * without one are only logged.
	 */
	public static void handleCustomDelivery(PersistenceInterface pi, LeadRecipientCampaign campaign, List<CampaignAssignment> campaignAssignments) {
		long recipientId = campaign.getLeadRecipient().getId();
		if (recipientId == PorchUtility.LEAD_RECIPIENT_PORCH_ID) {
			PorchUtility.submitLeads(campaignAssignments);
		} else if (recipientId == ADS) {
			ADSUtility.submitLeads(campaignAssignments);
		} else {
			log.error("No custom delivery for lead recipient " + recipientId + ", " + campaignAssignments.size() + " leads not sent");
		}
	}

	/**
	 * Copies the lead's property into the recipient's CRM database (pool named by the recipient's
	 * crmDB) under the campaign's CRM leads program, keeping our property id as its
	 * recallChekPropertyId, with a lead of its own, and marks the assignment sent there.
	 */
	public static void exportLeadToCrm(CampaignAssignment campaignAssignment) {
		LeadRecipientCampaign campaign = campaignAssignment.getLeadRecipientCampaign();
		String crmDB = campaign.getLeadRecipient().getCrmDB();
		ResidentialProperty property = campaignAssignment.getLead().getProperty();
		PersistenceInterface crmPi = null;
		try {
			crmPi = new PersistenceInterface(crmDB);
			ResidentialProperty crmProperty = new ResidentialProperty();
			crmProperty.setRecallChekPropertyId(property.getId());
			crmProperty.setFirstName(property.getFirstName());
			crmProperty.setLastName(property.getLastName());
			crmProperty.setStreet(property.getStreet());
			crmProperty.setCity(property.getCity());
			crmProperty.setState(property.getState());
			crmProperty.setZipcode(property.getZipcode());
			crmProperty.setPhoneNumber(property.getPhoneNumber());
			crmProperty.setClientEmails(property.getClientEmails());
			crmProperty.setInspectionDate(property.getInspectionDate());
			crmProperty.setNewLeadsProgram((LeadsProgram) crmPi.getSession().get(LeadsProgram.class, campaign.getCrmProgram()));
			Lead crmLead = new Lead();
			crmLead.setProperty(crmProperty);
			crmProperty.getProducts().add(crmLead);
			if (crmPi.save(crmProperty) && crmPi.close()) {
				campaignAssignment.setLeadSent(new Date());
				campaignAssignment.setSentTo(crmDB);
				log.info("Lead " + property.getId() + " exported to " + crmDB);
			} else {
				log.error("Lead " + property.getId() + " could not be exported to " + crmDB);
			}
		} finally {
			if (crmPi != null)
				crmPi.close();
		}
	}
}
