package net.telrenor.campaigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.EmailEventLink;
import net.telrenor.data.NoSolicitation;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.util.CompanyUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * Sends hail damage claim assistance emails, and their followups, to the
 * client emails of properties in the campaign states.
 */
public class OCCHailDamageCampaign {
	private static Logger log = Logger.getLogger(OCCHailDamageCampaign.class);
	private static final String HAIL_DAMAGE_EMAIL_URL = System.getProperty("app.url", "https://login.mailer.example") + "/emails/cms/occ/HailDamageAssistance.jsp";
	private static final String HAIL_DAMAGE_FOLLOWUP_EMAIL_URL = System.getProperty("app.url", "https://login.mailer.example") + "/emails/cms/occ/HailDamageAssistanceFollowup.jsp";

	public static final String EMAIL_DESCRIPTION_HAIL_DAMAGE = "Hail Damage Claim Assistance";
	public static final String EMAIL_DESCRIPTION_HAIL_DAMAGE_FOLLOWUP = "Hail Damage Claim Assistance Followup";

	public static final String HAIL_DAMAGE_CONTACT_LINK = "hailDamageContactLink";
	private static final String HAIL_DAMAGE_CONTACT_LINK_URL = "https://contractors.portal.example/landing/contractor/occ/HailDamageAssistance.xhtml?";
	public static final String LOGO_LINK = "logoLink";

	/**
	 * Service category of roof claim assistance quote requests. Properties
	 * with such a quote request are left out of the campaign.
	 */
	private static final long SERVICE_CATEGORY_ROOF_CLAIM_ASSISTANCE = 545849330l;

	/**
	 * Company emails, used to avoid emailing home inspectors.
	 */
	private static final List<String> homeInspectorEmails = CompanyUtility.getAllCompanyEmails();
	
	private static final String[] CAMPAIGN_STATES = { "CO", "IL", "IN", "KS", "MO", "MN", "NE", "OK", "TX" };
	private static final int MAX_EMAILS_PER_DAY_BY_MARKET = 2000;
	private static OCCHailDamageCampaign instance;

	private OCCHailDamageCampaign() {}

	public static OCCHailDamageCampaign getInstance() {
		if (instance == null)
			instance = new OCCHailDamageCampaign();

		return instance;
	}

	/**
	 * Runs the campaigns for each campaign state.
	 * 
	 * @see #runCampaigns(String)
	 */
	public void runCampaigns() {
		// The per-market cap applies separately to each state.
		for (String state	: CAMPAIGN_STATES) {
			runCampaigns(state);
		}
	}

	/**
	 * Sends the hail damage emails and then the followup emails for properties
	 * in the given state, skipping properties with a roof claim assistance
	 * quote request.
	 * 
	 * @param state the property state
	 */
	public void runCampaigns(String state) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
		List<Long> propertyIds = getHailDamageEligiblePropertyIds(pi, state);
		// Fetched once, for all states, and subtracted from both the initial and the followup
		// lists.
		List<Long> propertyIdsWithHailAssistanceQuoteRequest = getHailAssistanceQuoteRequestProperties(pi);

		// remove properties with a Hail Assistance quote request from the list
		propertyIds.removeAll(propertyIdsWithHailAssistanceQuoteRequest);

		// send hail damage emails
		runHailDamangeCampaign(HAIL_DAMAGE_EMAIL_URL,
				"Recent potential storm damage at ", EMAIL_DESCRIPTION_HAIL_DAMAGE,
				propertyIds);

		// send hail damage followup emails
		propertyIds = getHailDamageFollowupEligiblePropertyIds(pi, state);

		// remove properties with a Hail Assistance quote request from the list
		propertyIds.removeAll(propertyIdsWithHailAssistanceQuoteRequest);

		runHailDamangeCampaign(HAIL_DAMAGE_FOLLOWUP_EMAIL_URL,
				"Follow up on your potential hail damage at ", EMAIL_DESCRIPTION_HAIL_DAMAGE_FOLLOWUP,
				propertyIds);

		} finally {
			pi.close();
		}
	}

	/**
	 * Sends the email at the given url to each property that is not on the
	 * no solicitation list, stopping after {@link #MAX_EMAILS_PER_DAY_BY_MARKET}
	 * emails have been sent.
	 * 
	 * @see SendEmail#sendMandrillHtmlEmail(String, String, List, List, String, String)
	 * @see HttpUtil#getWebPage(String)
	 */
	private void runHailDamangeCampaign(String emailUrl,
			String subject, String emailEventDescription, List<Long> propertyIds) {
		// Each list gets its own interface and its own count. One state can therefore receive up
		// to 2000 initial and 2000 followup emails per run.
		PersistenceInterface pi = null;
		int emailsSent = 0;

		try {
			pi = new PersistenceInterface("recalls");

			for (int i = 0; i < propertyIds.size(); i++) {
				long propertyId = propertyIds.get(i);
				ResidentialProperty property = null;

				// ensure property isn't on no solicitation list
				if (isOnNoSolicitationList(pi, propertyId))
					continue;

				property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);

				if (sendHailDamageEmail(property, emailUrl, subject, emailEventDescription))
					emailsSent++;

				// Only successful sends count. Properties skipped for no solicitation, inspector
				// email or missing content do not use up the cap.
				if (emailsSent >= MAX_EMAILS_PER_DAY_BY_MARKET)
					break;

				// reopen the persistence interface every 10 properties
				if (i != 0 && i % 10 == 0) {
					pi.close();
					pi = new PersistenceInterface("recalls");
				}
			}
		} finally {
			if (pi != null)
				pi.close();
		}
	}

	/**
	 * Checks whether a {@link NoSolicitation} exists for the hail damage email
	 * type of the property.
	 * 
	 * @param pi the PersistenceInterface
	 * @param propertyId the property ID
	 * @return true if property is on no solicitation list
	 */
	private boolean isOnNoSolicitationList(PersistenceInterface pi, long propertyId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The key is the initial email description without spaces, a dash, then the property ID,
		// e.g. "HailDamageClaimAssistance-123". Followup runs check the same key, so one entry
		// blocks both emails.
		constraints.add(new SearchCriteria("emailType", EMAIL_DESCRIPTION_HAIL_DAMAGE
				.replaceAll(" ", "") + "-" + propertyId,
				SearchCriteria.searchTypes.EQUALITY));

		return pi.searchClassByCriteria(NoSolicitation.class, constraints).size() > 0;
	}

	/**
	 * Send the Hail Damage email.
	 * 
	 * @param property the ResidentialProperty
	 * @param emailUrl the email url
	 * @param subjectPrefix the subject prefix
	 * @param emailEventDescription the email event description
	 * @return true if the email was sent
	 * @see SendEmail#sendMandrillHtmlEmail(String, String, List, List, String, String)
	 */
	private boolean sendHailDamageEmail(ResidentialProperty property,
			String emailUrl, String subjectPrefix, String emailEventDescription) {
		boolean sent = false;
		// A property with no product is logged and never emailed.
		Product productForEmailEvent = ContractorNetworkCampaign.getProductForEmailEvent(property);
		String recipients = property.getClientEmails();
		String subject = subjectPrefix + property.getStreet();
		String url = null;
		String content = null;
		EmailEventLink emailEventLink = null;
		Map<String,String> nvps = getHailDamageEmailNVPS(property);
		EmailEventLink logoLink = new EmailEventLink("https://mailer.example/images/logos/Home-Owners-Resource_Logo-Horz-Stacked.jpeg", LOGO_LINK, true);

		// add NVP for email link to include in EmailEvent/EmailEventLink for later tracking
		emailEventLink = new EmailEventLink(nvps.get(HAIL_DAMAGE_CONTACT_LINK), HAIL_DAMAGE_CONTACT_LINK);
		nvps.put(HAIL_DAMAGE_CONTACT_LINK, emailEventLink.getLink());
		nvps.put(LOGO_LINK, logoLink.getLink());
		url = emailUrl + HttpUtil.getParameterString(nvps);
		// The page is fetched before validation, so it is requested even when the checks below
		// stop the send.
		content = HttpUtil.getWebPage(url);

		// validate
		if (isInspectorEmail(homeInspectorEmails, recipients)) {
			log.warn("Not sending email. Identified email " + recipients + " as inspectors for " + property.getId() + " ");
		} else if (!ValidationUtility.isValidString(content)) {
			log.error("Failed to retrieve content from " + url);
		} else if (productForEmailEvent == null) {
			log.warn("No Product for Hail Damage Email Event for " + property.getId());
		} else if (!ValidationUtility.isValidEmail(recipients)) {
			log.warn("Invaid email " + recipients + " for " + property.getId());
		} else {
			// send
			sent = SendEmail.sendMandrillHtmlEmail("info@sender.example", "info@sender.example", SendEmail.getEmailList(recipients),
					new ArrayList<String>(), subject, content);

			// record the email event
			EmailEvent emailEvent = new EmailEvent(recipients, "Contractor Network", sent, url);

			// link the email event and its links
			emailEventLink.setEmailEvent(emailEvent);
			logoLink.setEmailEvent(emailEvent);
			emailEvent.getLinks().add(emailEventLink);
			emailEvent.getLinks().add(logoLink);

			emailEvent.setDescription(emailEventDescription);
			// The event is only attached to the product's collection here.
			productForEmailEvent.getEmailEvents().add(emailEvent);

			log.info("Sent " + emailEventDescription
					+ " Email for property " + property.getId()
					+ " with inspection date "
					+ FormatUtility.getDateString(property.getInspectionDate())
					+ " and storm date " + property.getOptions().get("hailStormDate"));
		}

		return sent;
	}

	/**
	 * Checks whether any address in the given emails belongs to an inspector.
	 * 
	 * @param inspectorEmails the inspector emails
	 * @param agentEmail the emails to check
	 * @return true if one of the emails is an inspector email
	 */
	private boolean isInspectorEmail(List<String> inspectorEmails, String agentEmail) {
		// True as soon as any one address in the list is an inspector email.
		boolean inspectorEmail = false;

		for (String email : SendEmail.getEmailList(agentEmail)) {
			if (inspectorEmails.contains(email)) {
				inspectorEmail = true;
				break;
			}
		}

		return inspectorEmail;
	}

	/**
	 * Hail Damage Claim Assistance Eligible Property IDs
	 * <p>Properties in the state with client emails and a hail storm date within the
	 * last three years that is not before the inspection date, which have not been
	 * sent the hail damage email yet.</p>
	 * 
	 * @param pi
	 *            the PersistenceInterface
	 * @param state
	 *            the property state
	 * @return a List of property IDs
	 */
	private List<Long> getHailDamageEligiblePropertyIds(PersistenceInterface pi, String state) {
		// The storm date must be within three years, and the inspection must be on or before the
		// storm date. Properties already sent the initial email are excluded.
		String stormDateCutoff = FormatUtility.getDateTimeSQLString(new DateTime().minusYears(3)
				.toDate());
		String query = "select distinct(p.id) from newproperties p"
				           + " inner join newproperties_options po on po.newproperties_id=p.id and po.mapkey='hailStormDate'"
				           + " where p.clientemails is not null and p.clientemails != ''"
				           + " and upper(p.state) =:state and cast(po.element as timestamp without time zone) >= '"
				           + stormDateCutoff + "' and p.inspectiondate <= cast(po.element as timestamp without time zone)"
				           + " and p.id not in (select prod.property from products prod"
				                                   + " inner join products_emailevents pe on pe.products_id=prod.id"
				                                   + " inner join emailevents e on e.id=pe.emailevents_id"
				                                   + " where e.description='" + EMAIL_DESCRIPTION_HAIL_DAMAGE + "')"
				           + " and p.company != 1181";

		// State is compared against upper(p.state), so the argument must be uppercase, as
		// CAMPAIGN_STATES are.
		List<Long> propertyIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
				.setString("state", state).list();

		return propertyIds;
	}

	/**
	 * Properties in the state that were sent the hail damage email at least 5 days
	 * ago and have not been sent the followup yet.
	 * 
	 * @param pi the PersistenceInterface
	 * @param state the property state
	 * @return the propertyIds of Hail Damage Claim Assistance followup eligible properties
	 */
	public List<Long> getHailDamageFollowupEligiblePropertyIds(PersistenceInterface pi, String state) {
		// Example: a run at noon on the 10th picks up initial emails with eventdate up to noon on
		// the 5th. Properties already sent the followup are excluded.
		String initialEmailDateBoundary = FormatUtility.getDateTimeSQLString(new DateTime().minusDays(5)
				.toDate());
		String query = "select distinct(p.id) from newproperties p "
				           + "where p.id not in (select prod.property from products prod "
				                                   + "inner join products_emailevents pe on pe.products_id=prod.id "
						                           + "inner join emailevents e on e.id=pe.emailevents_id "
						                           + "where e.description='" + EMAIL_DESCRIPTION_HAIL_DAMAGE_FOLLOWUP + "') "
				           + "and p.id in (select prod.property from products prod "
				                            + "inner join products_emailevents pe on pe.products_id=prod.id "
				                            + "inner join emailevents e on e.id=pe.emailevents_id "
				                            + "where e.description='" + EMAIL_DESCRIPTION_HAIL_DAMAGE + "' and eventdate <= '" + initialEmailDateBoundary + "') "
				           + "and p.company != 1181 and upper(p.state) =:state";

		List<Long> propertyIds = pi.getSession().createSQLQuery(query)
				.addScalar("id", Hibernate.LONG)
				.setString("state", state)
				.list();

		return propertyIds;
	}

	/**
	 * Gets Property IDs with a quote request in the roof claim assistance
	 * service category.
	 * 
	 * @param pi the PersistenceInterface
	 * @return a List of {@code Property} IDs
	 */
	private List<Long> getHailAssistanceQuoteRequestProperties(PersistenceInterface pi) {
		String query = "select distinct(qr.property_id) from quoterequest qr"
				           + " inner join quoterequestdescription qrd on qrd.quoterequest_id = qr.id"
				           + " where qrd.servicecategory_id=" + SERVICE_CATEGORY_ROOF_CLAIM_ASSISTANCE;

		List<Long> propertyIds = pi.getSession().createSQLQuery(query)
				.addScalar("property_id", Hibernate.LONG).list();

		return propertyIds;
	}

	/**
	 * Builds the request parameters for the hail damage email page.
	 * 
	 * @param property
	 *            the ResidentialProperty
	 * @return a Map of <code>&lt;String, String&gt;</code>
	 */
	private Map<String, String> getHailDamageEmailNVPS(ResidentialProperty property) {
		Map<String, String> nvps = new HashMap<String, String>();

		nvps.put("propertyId", Long.toString(property.getId()));
		nvps.put("clientEmail", property.getClientEmails());
		nvps.put("clientFirstName", property.getFirstName());
		nvps.put("hailStormDate", FormatUtility.getDateString(FormatUtility.getDateFromField(property.getOptions().get("hailStormDate"))));
		// The hailSize option must be present and parse as a float, or this throws. It is
		// formatted to two decimals.
		nvps.put("hailSize", FormatUtility.formatPrice(Float.parseFloat(property.getOptions().get("hailSize")),2));
		// The contact URL already ends in "?", so the parameters are appended directly.
		nvps.put(HAIL_DAMAGE_CONTACT_LINK,
				HAIL_DAMAGE_CONTACT_LINK_URL + "propertyId=" + property.getId() +
				           "&companyId=" + property.getCompany().getId());

		return nvps;
	}

}
