/*
 * Picks inspected residential properties from the "recalls" database and copies each qualifying
 * one, with a new lead, into the CRM database of one active "Remarket" campaign's recipient.
 * Campaigns are first expanded into two lookup maps, inspection day to campaigns and zipcode or
 * country key to campaigns, plus one CRM connection per recipient and phone and email lists of
 * company, agent and inspector contacts. Each day's properties are filtered against those lists,
 * their lead disposition and the CRM databases. Each survivor goes to the first campaign for its
 * day that has room and covers its area. The day map and the per-campaign counts are shared,
 * mutable state: every assignment can shrink the day map and stop later properties from being
 * assigned.
 */
package net.telrenor.util.leads;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class RemarketLeadsUtility
{
	private static Logger			log			= Logger.getLogger(RemarketLeadsUtility.class);

	/**
	 * Runs one remarketing pass; the arguments are ignored.
	 */
	public static void main(String... strings)
	{
		remarketLeads();
	}

	/**
	 * All lookup data is built once before the loop, so blacklist or campaign changes made during
	 * a run are not seen. Connections are closed only after every date has been processed.
	 */
	public static void remarketLeads()
	{
		PersistenceInterface rcPi = new PersistenceInterface("recalls");
		List<LeadRecipientCampaign> campaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(rcPi, "Remarket", "whenToCall", false);
		Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign = getAvailabilityAreasByCampaign(campaigns);
		Map<Date, List<LeadRecipientCampaign>> eligibleDatesByCampaign = getEligibleDatesByCampaign(campaigns);
		Map<LeadRecipientCampaign, Integer> assignmentsByCampaign = new HashMap<LeadRecipientCampaign, Integer>();
		// Holds one connection per distinct recipient and is shared by the CRM lookups and the
		// saves below.
		Map<LeadRecipient, PersistenceInterface> dbConnections = getCRMDBConnections(campaigns);
		List<String> phoneNumberBlackList = getPhoneNumberBlackList(rcPi);
		List<String> emailBlackList = getEmailBlackList(rcPi);

		// iterate over a copy, dates are removed from the map once their campaigns are full
		for (Map.Entry<Date, List<LeadRecipientCampaign>> entry : new ArrayList<Map.Entry<Date, List<LeadRecipientCampaign>>>(eligibleDatesByCampaign.entrySet()))
		{
			log.info("Getting eligible properties with inspection date " + entry.getKey());
			// Each date is queried even if its campaigns have since filled, because the loop walks
			// a copy; such properties are then skipped inside remarketProperty by its containsKey
			// check.
			List<ResidentialProperty> eligibleProperties = getEligibleProperties(rcPi, dbConnections, phoneNumberBlackList, emailBlackList, entry.getKey());
			for (ResidentialProperty property : eligibleProperties)
			{
				remarketProperty(dbConnections, assignmentsByCampaign, eligibleDatesByCampaign, availabilityAreasByCampaign, property);
			}
		}

		closeDBConnections(dbConnections);
		rcPi.close();
	}

	private static void closeDBConnections(Map<LeadRecipient, PersistenceInterface> dbConnections)
	{
		for (Map.Entry<LeadRecipient, PersistenceInterface> entry : dbConnections.entrySet())
		{
			entry.getValue().close();
		}
	}

	/**
	 * Builds a lowercased, trimmed, duplicate-free list from company email and email1 columns, the
	 * agents_emails table and the inspectors' inspectoremail column.
	 */
	private static List<String> getEmailBlackList(PersistenceInterface pi)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<String> blackList = new ArrayList<String>();
		constraints.add(new SearchCriteria("email", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("email1", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));

		// The two projections come back as Object[] rows in the order they were added, so index 0
		// is email and index 1 is email1.
		for (Object[] companyInfo : (List<Object[]>) pi.searchClassByCriteria(BillableGroup.class, constraints))
		{
			String email = (String) companyInfo[0];
			String email1 = (String) companyInfo[1];
			addEmailToBlackList(blackList, email, "Company");
			addEmailToBlackList(blackList, email1, "Company");
		}

		for (String email : (List<String>) pi.getSession().createSQLQuery("select element from agents_emails;").list())
		{
			addEmailToBlackList(blackList, email, "Agent");
		}

		for (String email : (List<String>) pi.getSession().createSQLQuery("select inspectoremail from inspectors;").list())
		{
			addEmailToBlackList(blackList, email, "Inspector");
		}

		return blackList;
	}

	/**
	 * A value failing isValidEmail adds nothing; a passing one is split by SendEmail.getEmailList
	 * and each piece is normalized the same way isEmailBlackListed normalizes client emails, so
	 * the contains checks compare like with like.
	 */
	private static void addEmailToBlackList(List<String> blackList, String email, String type)
	{
		if (ValidationUtility.isValidEmail(email))
		{
			for (String splitEmail : SendEmail.getEmailList(email))
			{
				if (!blackList.contains(splitEmail.toLowerCase().trim()))
				{
					blackList.add(splitEmail.toLowerCase().trim());
				}
			}
		}
	}

	/**
	 * Unlike the email list, no duplicate check is made here, so a number shared by a company and
	 * an agent appears twice; only contains is used on it, so this does not change results.
	 */
	private static List<String> getPhoneNumberBlackList(PersistenceInterface pi)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<String> blackList = null;
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		// Company, agent and inspector numbers are all stripped before they are added.
		blackList = new ArrayList<String>();
		for (String phoneNumber : (List<String>) pi.searchClassByCriteria(BillableGroup.class, constraints))
		{
			if (ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber))
			{
				blackList.add(FormatUtility.stripPhoneNumber(phoneNumber));
			}
		}

		for (String phoneNumber : (List<String>) pi.searchClassByCriteria(Agent.class, constraints))
		{
			if (ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber))
			{
				String formattedPhone = FormatUtility.stripPhoneNumber(phoneNumber);
				blackList.add(formattedPhone);
			}
		}

		// Inspectors are matched on their cellPhone field, so a new projection list replaces the
		// phoneNumber one used for companies and agents.
		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("cellPhone", "cellPhone", SearchCriteria.searchTypes.PROJECTION));
		for (String phoneNumber : (List<String>) pi.searchClassByCriteria(Inspector.class, constraints))
		{
			if (ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber))
			{
				String formattedPhone = FormatUtility.stripPhoneNumber(phoneNumber);
				blackList.add(formattedPhone);
			}
		}

		return blackList;
	}

	/**
	 * Assigns the property to at most one campaign: campaigns for its day are tried in list order
	 * and the loop breaks after the first assignment.
	 */
	private static void remarketProperty(Map<LeadRecipient, PersistenceInterface> dbConnections, Map<LeadRecipientCampaign, Integer> assignmentsByCampaign,
			Map<Date, List<LeadRecipientCampaign>> eligibleDatesByCampaign, Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign, ResidentialProperty property)
	{
		// Map keys are built at the beginning of the day, so the inspection time must be cut the
		// same way or the lookup would miss.
		Date inspectionDate = FormatUtility.adjustDateBeginningOfDay(property.getInspectionDate());
		if (eligibleDatesByCampaign.containsKey(inspectionDate))
		{
			String zipcode = FormatUtility.formatZipcode(property.getZipcode());
			for (LeadRecipientCampaign campaign : eligibleDatesByCampaign.get(inspectionDate))
			{
				// A campaign flagged for the whole country is listed under "usa" or "canada".
				boolean inArea = (availabilityAreasByCampaign.containsKey(zipcode) && availabilityAreasByCampaign.get(zipcode).contains(campaign))
						|| (ValidationUtility.isValidZipcodeUS(zipcode) && availabilityAreasByCampaign.containsKey("usa") && availabilityAreasByCampaign.get("usa").contains(campaign))
						|| (ValidationUtility.isValidZipcodeCanadian(zipcode) && availabilityAreasByCampaign.containsKey("canada") && availabilityAreasByCampaign.get("canada").contains(campaign));
				// Conditions run left to right, so the CRM query for the recipient runs only when
				// leadsPerDay is positive and runs before the area test. For example, zipcode
				// 12345 with no direct entry still passes when it is a valid US zipcode and the
				// campaign is in the "usa" list.
				if (campaign.getLeadsPerDay() > 0 && !wasPropertySoldToRecipient(dbConnections.get(campaign.getLeadRecipient()), property.getId()) && inArea)
				{
					// Writes one tab-separated row per assigned property to standard output,
					// separate from the log.
					System.out.println(property.getFirstName() + "\t" + property.getLastName() + "\t" + property.getStreet() + "\t" + property.getCity() + "\t"
							+ property.getState() + "\t" + property.getZipcode() + "\t" + property.getPhoneNumber() + "\t" + property.getAlternatePhoneNumber() + "\t"
							+ FormatUtility.getDateString(property.getInspectionDate()));
					remarketProperty(dbConnections.get(campaign.getLeadRecipient()), property, campaign);
					if (!assignmentsByCampaign.containsKey(campaign))
					{
						assignmentsByCampaign.put(campaign, 0);
					}
					// Counts start at zero on first use, so after a campaign with leadsPerDay 3
					// gets its third property, the call below drops it from every date before the
					// next property is tried.
					assignmentsByCampaign.put(campaign, assignmentsByCampaign.get(campaign) + 1);
					updateEligibleDates(assignmentsByCampaign, eligibleDatesByCampaign);
					break;
				}
			}
		}
	}

	/**
	 * Counts run over the whole run, not per date. Once a campaign's count reaches leadsPerDay it
	 * is dropped from every date; a campaign with leadsPerDay 0 is never assigned at all.
	 * Campaigns already dropped are removed again without effect.
	 */
	private static void updateEligibleDates(Map<LeadRecipientCampaign, Integer> assignmentsByCampaign, Map<Date, List<LeadRecipientCampaign>> eligibleDatesByCampaign)
	{
		for (Map.Entry<LeadRecipientCampaign, Integer> entry : assignmentsByCampaign.entrySet())
		{
			if (entry.getValue() >= entry.getKey().getLeadsPerDay())
			{
				log.info("Removing Campaign " + entry.getKey().getCampaignName() + " from Eligibility");
				removeCampaign(entry.getKey(), eligibleDatesByCampaign);
			}
		}
	}

	/**
	 * Iterates over a copy of the map because removing a key from the map while walking its own
	 * entry set would fail. A date whose list becomes empty is removed, which is how
	 * remarketProperty learns that no campaign wants that day any more.
	 */
	private static void removeCampaign(LeadRecipientCampaign campaign, Map<Date, List<LeadRecipientCampaign>> eligibleDatesByCampaign)
	{
		Map<Date, List<LeadRecipientCampaign>> tempEligibleDatesByCampaign = new HashMap<Date, List<LeadRecipientCampaign>>();
		tempEligibleDatesByCampaign.putAll(eligibleDatesByCampaign);
		for (Map.Entry<Date, List<LeadRecipientCampaign>> entry : tempEligibleDatesByCampaign.entrySet())
		{
			eligibleDatesByCampaign.get(entry.getKey()).remove(campaign);
			if (eligibleDatesByCampaign.get(entry.getKey()).size() == 0)
			{
				eligibleDatesByCampaign.remove(entry.getKey());
			}
		}
	}

	/**
	 * Builds the CRM-side record: a fresh property copied from the source, a blank company, and a
	 * lead linked to the property in both directions. The recipient's crmProgram id is looked up
	 * as a LeadsProgram in the same CRM database the property is saved to.
	 */
	private static void remarketProperty(PersistenceInterface crmPi, ResidentialProperty property, LeadRecipientCampaign campaign)
	{
		ResidentialProperty crmProperty = getCRMProperty(property);
		BillableGroup crmCompany = getCRMCompany();
		Lead crmLead = new Lead();
		LeadsProgram program = DatabaseRoutines.getObjectById(crmPi, campaign.getLeadRecipient().getCrmProgram(), LeadsProgram.class);

		crmLead.setProperty(crmProperty);
		crmProperty.setCompany(crmCompany);
		crmProperty.getProducts().add(crmLead);
		crmProperty.setNewLeadsProgram(program);

		log.info("Remarketing Property: " + property.getId() + " w/ inspection date " + FormatUtility.getDateString(property.getInspectionDate()));
		crmPi.save(crmProperty);
	}

	/**
	 * Returns a new company on every call with each text field set to an empty string.
	 */
	public static BillableGroup getCRMCompany()
	{
		BillableGroup newCompany = new BillableGroup();
		newCompany.setCompanyName("");
		newCompany.setPhoneNumber("");
		newCompany.setAddress("");
		newCompany.setCity("");
		newCompany.setState("");
		newCompany.setZipcode("");
		return newCompany;
	}

	/**
	 * Copies contact and address fields only; emails and the inspection date are not carried over.
	 * The source id stored in recallChekPropertyId is what wasPropertySoldToRecipient searches for
	 * later.
	 */
	public static ResidentialProperty getCRMProperty(ResidentialProperty property)
	{
		ResidentialProperty crmProperty = new ResidentialProperty();
		crmProperty.setAlternatePhoneNumber(property.getAlternatePhoneNumber());
		crmProperty.setCity(property.getCity());
		crmProperty.setFirstName(property.getFirstName());
		crmProperty.setLastName(property.getLastName());
		crmProperty.setPhoneNumber(property.getPhoneNumber());
		crmProperty.setRecallChekPropertyId(property.getId());
		crmProperty.setSquareFootage(property.getSquareFootage());
		crmProperty.setState(property.getState());
		crmProperty.setStreet(property.getStreet());
		crmProperty.setZipcode(property.getZipcode());
		return crmProperty;
	}

	/**
	 * The recipient's crmDB value is passed as the database name to PersistenceInterface, and
	 * recipients already seen are skipped, so each one gets a single connection.
	 */
	private static Map<LeadRecipient, PersistenceInterface> getCRMDBConnections(List<LeadRecipientCampaign> campaigns)
	{
		Map<LeadRecipient, PersistenceInterface> dbConnections = new HashMap<LeadRecipient, PersistenceInterface>();
		for (LeadRecipientCampaign campaign : campaigns)
		{
			if (dbConnections.containsKey(campaign.getLeadRecipient()))
			{
				continue;
			}
			PersistenceInterface pi = new PersistenceInterface(campaign.getLeadRecipient().getCrmDB());
			dbConnections.put(campaign.getLeadRecipient(), pi);
		}
		return dbConnections;
	}

	/**
	 * The query takes properties with a non-null phone number whose inspection falls between the
	 * start and end of the given day. The checks below run in order and the first one that fails
	 * logs its reason and skips the property. The already-remarketed check is last, so its query
	 * to every CRM database runs only for properties that passed all cheaper checks.
	 */
	private static List<ResidentialProperty> getEligibleProperties(PersistenceInterface rcPi, Map<LeadRecipient, PersistenceInterface> crmPis, List<String> phoneNumberBlackList,
			List<String> emailBlackList, Date date)
	{
		List<ResidentialProperty> properties = null;
		List<ResidentialProperty> eligibleProperties = new ArrayList<ResidentialProperty>();
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("inspectionDate", date, FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.NOT_NULL));
		properties = (List<ResidentialProperty>) rcPi.searchClassByCriteria(ResidentialProperty.class, constraints);

		for (ResidentialProperty property : properties)
		{
			if (!ValidationUtility.isValidPhoneNumberFormatMany(property.getPhoneNumber()))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " has invalid phone number");
				continue;
			}
			else if (phoneNumberBlackList.contains(FormatUtility.stripPhoneNumber(property.getPhoneNumber()))
					|| (ValidationUtility.isValidPhoneNumber(property.getAlternatePhoneNumber()) && phoneNumberBlackList.contains(FormatUtility.stripPhoneNumber(property.getAlternatePhoneNumber()))))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " Phone belongs to Agent/HI");
				continue;
			}
			else if (isEmailBlackListed(emailBlackList, property.getClientEmails()))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " Email belongs to Agent/HI");
				continue;
			}
			else if (property.getLead() != null && LeadCallEvent.Disposition.Sold.equals(property.getLead().getDisposition()))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " marked sold");
				continue;
			}
			else if (property.getLead() != null && property.getLead().getDisposition() != null && !isLeadDispositionRemarketable(property.getLead().getDisposition()))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " disposition " + property.getLead().getDisposition());
				continue;
			}
			else if (wasPropertyRemarketed(crmPis, property.getPhoneNumber())
					|| (ValidationUtility.isValidPhoneNumber(property.getAlternatePhoneNumber()) && wasPropertyRemarketed(crmPis, property.getAlternatePhoneNumber())))
			{
				log.info("Ineligible Property to Remarket: " + property.getId() + " already remarketed");
				continue;
			}
			eligibleProperties.add(property);
		}
		return eligibleProperties;
	}

	/**
	 * The client email field may hold several addresses; it returns true at the first address
	 * found in the list, and false when the field fails isValidEmail.
	 */
	private static boolean isEmailBlackListed(List<String> emailBlackList, String clientEmails)
	{
		boolean blackListed = false;
		if (ValidationUtility.isValidEmail(clientEmails))
		{
			for (String email : SendEmail.getEmailList(clientEmails))
			{
				if (emailBlackList.contains(email.toLowerCase().trim()))
				{
					blackListed = true;
					break;
				}
			}
		}
		return blackListed;
	}

	/**
	 * Matches any CRM property carrying this source id, whatever its leads program, in the one
	 * recipient database given.
	 */
	private static boolean wasPropertySoldToRecipient(PersistenceInterface crmDB, long propertyId)
	{
		List<SearchCriteria> constraints = null;
		boolean foundRemarketedProperty = false;
		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recallChekPropertyId", Long.valueOf(propertyId), SearchCriteria.searchTypes.EQUALITY));
		foundRemarketedProperty = crmDB.searchClassByCriteria(ResidentialProperty.class, constraints).size() > 0;
		return foundRemarketedProperty;
	}

	/**
	 * Checks every recipient's CRM database for a property whose main or alternate phone equals
	 * the given number and whose newLeadsProgram is that recipient's crmProgram. The alias joins
	 * newLeadsProgram under the name leadsProgram so its id can be constrained, and the search
	 * stops at the first recipient with a match.
	 */
	private static boolean wasPropertyRemarketed(Map<LeadRecipient, PersistenceInterface> crmDbs, String phoneNumber)
	{
		List<SearchCriteria> constraints = null;
		boolean foundRemarketedProperty = false;

		for (Map.Entry<LeadRecipient, PersistenceInterface> entry : crmDbs.entrySet())
		{
			long crmProgramId = entry.getKey().getCrmProgram();
			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("or", new SearchCriteria("phoneNumber", phoneNumber, SearchCriteria.searchTypes.EQUALITY), new SearchCriteria("alternatePhoneNumber", phoneNumber,
					SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));
			constraints.add(new SearchCriteria("newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("leadsProgram.id", Long.valueOf(crmProgramId), SearchCriteria.searchTypes.EQUALITY));
			foundRemarketedProperty = entry.getValue().searchClassByCriteria(ResidentialProperty.class, constraints).size() > 0;
			if (foundRemarketedProperty)
			{
				break;
			}
		}
		return foundRemarketedProperty;
	}

	/**
	 * The listed cases fall through into one another, so each of the seven dispositions ends with
	 * valid false at the single break, while any other value keeps true.
	 */
	private static boolean isLeadDispositionRemarketable(LeadCallEvent.Disposition disposition)
	{
		boolean valid = true;
		switch (disposition)
		{
			case Agent_Opt_Out:
				valid = false;
			case Invalid_Number:
				valid = false;
			case Agent_Phone_Number:
				valid = false;
			case Wrong_Number:
				valid = false;
			case Disconnected:
				valid = false;
			case Failed_Inspection:
				valid = false;
			case Rental_Property:
				valid = false;
				break;
			default:
				break;
		}
		return valid;
	}

	/**
	 * For each campaign, the days run from today minus whenToCall, cut to the beginning of the
	 * day, back through callWindow consecutive days. For example, whenToCall 3 and callWindow 2 on
	 * the 10th give the 7th and the 6th; a callWindow of 0 adds nothing. The linked map keeps days
	 * in the order they were first added, and each day's list keeps campaign order, which decides
	 * priority in remarketProperty.
	 */
	private static Map<Date, List<LeadRecipientCampaign>> getEligibleDatesByCampaign(List<LeadRecipientCampaign> campaigns)
	{
		Map<Date, List<LeadRecipientCampaign>> eligibleDates = new LinkedHashMap<Date, List<LeadRecipientCampaign>>();
		for (LeadRecipientCampaign campaign : campaigns)
		{
			int daysFromInspection = campaign.getWhenToCall();
			int callWindow = campaign.getCallWindow();

			Date closestDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(daysFromInspection).toDate());
			for (int i = 0; i < callWindow; i++)
			{
				if (!eligibleDates.containsKey(closestDate))
				{
					eligibleDates.put(closestDate, new ArrayList<LeadRecipientCampaign>());
				}
				eligibleDates.get(closestDate).add(campaign);
				closestDate = new DateTime(closestDate).minusDays(1).toDate();
			}
		}
		return eligibleDates;
	}

	/**
	 * A campaign's own availability area is used when it is non-empty; otherwise its recipient's
	 * area applies. Entries become keys exactly as converted, and remarketProperty looks them up
	 * with the formatted property zipcode, so the two forms must match. The usa and canada flags
	 * add the campaign under those fixed keys.
	 */
	private static Map<String, List<LeadRecipientCampaign>> getAvailabilityAreasByCampaign(List<LeadRecipientCampaign> campaigns)
	{
		Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign = new HashMap<String, List<LeadRecipientCampaign>>();
		for (LeadRecipientCampaign campaign : campaigns)
		{
			List<String> availabilityArea = ConversionUtility.hibernateStringToString(campaign.getAvailabilityArea().size() > 0 ? campaign.getAvailabilityArea() : campaign
					.getLeadRecipient().getAvailabilityArea());
			for (String zipcode : availabilityArea)
			{
				if (!availabilityAreasByCampaign.containsKey(zipcode))
				{
					availabilityAreasByCampaign.put(zipcode, new ArrayList<LeadRecipientCampaign>());
				}
				availabilityAreasByCampaign.get(zipcode).add(campaign);
			}
			if (campaign.isUsa())
			{
				if (!availabilityAreasByCampaign.containsKey("usa"))
				{
					availabilityAreasByCampaign.put("usa", new ArrayList<LeadRecipientCampaign>());
				}
				availabilityAreasByCampaign.get("usa").add(campaign);
			}
			if (campaign.isCanada())
			{
				if (!availabilityAreasByCampaign.containsKey("canada"))
				{
					availabilityAreasByCampaign.put("canada", new ArrayList<LeadRecipientCampaign>());
				}
				availabilityAreasByCampaign.get("canada").add(campaign);
			}
		}
		return availabilityAreasByCampaign;
	}
}
