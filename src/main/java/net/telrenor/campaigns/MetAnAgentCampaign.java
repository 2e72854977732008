/*
 * Runs an email drip campaign to real-estate agents stored as MetAnAgent records, and adds new
 * records from two import sources. main runs three passes in order. sendEmails finds agents that
 * are due, picks each one's next enabled template (1 to 15 in a cycle) and skips it when a
 * recent-email check, a template-overlap check or a per-origin daily limit blocks it. It fetches
 * the rendered JSP body using the parameters from getEmailNVPS, sends through SendGrid or
 * Mandrill, and records an EmailEvent and the next send date. importFromInspections and
 * importFromBAM create records from the previous day's inspection submissions or from a
 * per-company MySQL database, skipping emails the company already has; the singleton's
 * disabledAPIKeys and the static emailsSentByOrigin counts last for the whole process.
 */
package net.telrenor.campaigns;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.EmailEventLink;
import net.telrenor.data.EmailEventLinkEmail;
import net.telrenor.data.Inspector;
import net.telrenor.data.agentmarketing.MetAnAgent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.MetAnAgentConfig;
import net.telrenor.data.company.MetAnAgentCustomContent;
import net.telrenor.data.company.OneYearWarrantyPreferences;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.export.recallchek.SendMandrillEmail;
import net.telrenor.data.export.recallchek.SendSendGridEmail;
import net.telrenor.data.mandrill.SendError;
import net.telrenor.data.mandrill.SendResult;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * Single shared instance; callers reach it through getInstance because the constructor is private.
 */
public class MetAnAgentCampaign {

	private static Logger log = Logger.getLogger( MetAnAgentCampaign.class );

	/**
	 * The company id is appended; this link is used only when the company's one-year warranty
	 * preferences have no valid inspection order link.
	 */
	private static final String DEFAULT_WARRANTY_DEALER_LINK = "https://signup.homecover.example/SimpleWarrantySignup?companyId=";
	/**
	 * The MetAnAgent id is appended, so each unsubscribe link identifies one agent record.
	 */
	private static final String UNSUBSCRIBE_LINK_URL = "https://portal.example/StopSoliciting?metAnAgentId=";
	/**
	 * Used for cpeWebsite when the company preferences have no clientProtectionExpertWebsite key.
	 */
	private static final String DEFAULT_CPE_WEBSITE = "http://protectionexpert.example";
	/**
	 * Used for cpeBanner when the config has no certification banner image.
	 */
	private static final String DEFAULT_CPE_BANNER = "http://portal.example/images/metagent/CPE Banner.jpg";
	/**
	 * Keys of the parameter map that getEmailNVPS builds and sendEmail sends as query parameters
	 * to the template page.
	 */
	public static final String HEADER_IMAGE_ID = "headerImageId";
	public static final String COMPANY_WEBSITE = "companyWebsite";
	public static final String COMPANY_WEBSITE_FORMATTED = "companyWebsiteFormatted";
	public static final String COMPANY_LICENSE_NUMBER = "companyLicenseNumber";
	public static final String WARRANTY_DEALER_WEBSITE = "warrantyDealerWebsite";
	public static final String AGENT_FIRST_NAME = "agentFirstName";
	public static final String AGENT_LAST_NAME = "agentLastName";
	public static final String UNSUBSCRIBE_LINK = "unsubscribeLink";
	public static final String CPE_WEBSITE = "cpeWebsite";
	public static final String CPE_BANNER = "cpeBanner";
	public static final String TOP_WEBSITE = "topWebsite";
	public static final String MEASUREMENT_CHECKLIST = "measurementCheckList";
	public static final String WARRANTY_DURATION = "warrantyDuration";
	/**
	 * Prefix only; addCustomContentParameters appends the field number, giving keys such as
	 * customField3.
	 */
	public static final String CUSTOM_FIELD = "customField";
	public static final String TEMPLATE_NUMBER = "templateNumber";
	public static final String SCHEDULE_INSPECTION_WEBSITE = "scheduleInspectionWebsite";
	/**
	 * The company id is appended in getEmailNVPS.
	 */
	public static final String MEASUREMENT_CHECKLIST_LINK = "https://www.portal.example/isg/GetFlier?id=342999336&companyId=";
	public static final String WALKTHROUGH_CHECKLIST_LINK = "https://signup.homecover.example/forms/Closing Walkthrough Checklist.pdf";
	/**
	 * Used for topWebsite when the 100PageDIYWebsite preference is absent or null.
	 */
	public static final String DEFAULT_REPAIR_GUIDE = "https://maintenanceguide.homecover.example/";

	/**
	 * Templates are numbered 1 through this value; getAvailableTemplates builds its list from it,
	 * and initializeEmailSubject holds one subject per number.
	 */
	private static final int NUM_EMAIL_TEMPLATES = 15;
	private static final String EMAIL_NUMBER_KEY = "$EMAIL_NUMBER";
	/**
	 * The placeholder is replaced by the template number, so template 7 resolves to
	 * /isg/emails/metagent/v1/7.jsp.
	 */
	private static final String EMAIL_TEMPLATE_URL = "/isg/emails/metagent/v1/$EMAIL_NUMBER.jsp";
	/**
	 * Number of days checked by emailedRecently.
	 */
	private static final int RECENT_EMAIL_WINDOW = 2;
	/**
	 * Shared SendGrid key used when a company config has neither a SendGrid nor a Mandrill key; it
	 * is read once, when the class loads.
	 */
	public static final String RWS_SENDGRID_PASSWORD = PasswordManager.getInstance().getSendGridAPIKey();
	private static final String MANDRILL_REJECT_REASON_HARD_BOUNCE = "hard-bounce";
	private static final String MANDRILL_REJECT_REASON_SOFT_BOUNCE = "soft-bounce";
	private static final String MANDRILL_REJECT_REASON_UNSIGNED = "unsigned";
	private static final String MANDRILL_REJECT_REASON_SPAM = "spam";
	/**
	 * Compared with the status of the first Mandrill SendResult in updateInvalidKeysMapMandrill.
	 */
	private static final String MANDRILL_STATUS_QUEUED = "queued";
	
	/**
	 * Maps template number to subject line; filled once at class load.
	 */
	private static Map<Integer, String> emailSubject = initializeEmailSubject();
	
	/**
	 * Created on the first getInstance call.
	 */
	private static MetAnAgentCampaign instance = null;
	/**
	 * API keys that have failed. Once a key is listed, sendEmail skips it and returns no event for
	 * every company using that key, for as long as this instance lives.
	 */
	private List<String> disabledAPIKeys = new ArrayList<String>(); 

	/**
	 * Company id, then agent origin, then the number of email events recorded. The count grows for
	 * every event returned, sent or not. The shown code only adds to it, so it covers every
	 * sendEmails call in the process.
	 */
	private static Map<Long, Map<String, Integer>> emailsSentByOrigin = new HashMap<Long, Map<String, Integer>>();
	
	private static final int MAX_DAILY_SENDS_WEBSITE_UPLOAD = 50;
	/**
	 * Only the "Website Upload" origin has a cap; any other origin has no entry and is never
	 * limited.
	 */
	private static Map<String, Integer> maxDailySendsByOrigin = initializeMaxDailySendsByOrigin();
	
	/**
	 * Agents with these addresses skip the recent-email and template-overlap checks in sendEmails,
	 * but the daily origin limit still applies to them.
	 */
	private static final String[] unrestrictedAgents = new String[]{ "unrestricted.agent@mail.example" };
	
	private MetAnAgentCampaign() {
	}

	/**
	 * The passes run in a fixed order inside one try. An exception in sendEmails or
	 * importFromInspections is logged, and the later passes do not run.
	 */
	public static void main( String ...args ) {
		try {

			MetAnAgentCampaign.getInstance().sendEmails();
			MetAnAgentCampaign.getInstance().importFromInspections();
			MetAnAgentCampaign.getInstance().importFromBAM();	
			
		} catch( Exception e ) {
			log.error( e, e );
		}
	}

	/**
	 * Lazily creates the single instance on first use.
	 */
	public static MetAnAgentCampaign getInstance() {
		if( instance == null ) {
			instance = new MetAnAgentCampaign();
		}
		return instance;		
	}
	
	/**
	 * Returns the same parameters that sendEmail sends to the template page, encoded by HttpUtil
	 * as a parameter string.
	 */
	public String getParameterString( PersistenceInterface pi, BillableGroup company, MetAnAgent agent, int templateNumber ) {
		Map<String, String> nvps = getEmailNVPS( pi, company, agent, templateNumber );
		return HttpUtil.getParameterString( nvps );
	}
	
	private String getWebsite( String website ) {
		return website != null && !website.contains( "http" ) 
			? "http://" + website
			: website;		
	}
	
	/**
	 * Builds the name/value pairs a template page needs: company links, contact data, agent names,
	 * the unsubscribe link and custom-content versions. A null value is stored for the license
	 * number outside Texas and for preferences whose key exists with a null value.
	 */
	public Map<String, String> getEmailNVPS( PersistenceInterface pi, BillableGroup company, MetAnAgent agent, int templateNumber ) {
		Map<String, String> nvps = new HashMap<String, String>();	

		MetAnAgentConfig metAnAgentConfig = company.getMetAnAgentConfig();
		OneYearWarrantyPreferences oneYearPrefs = company.getOneYearWarrantyPreferences();
		Map<String, String> companyPreferences = company.getCompanyPreferences().getPreferences();

		// A valid inspection order link wins; otherwise the default signup link for this company
		// id is used.
		String warrantyDealerLink = ValidationUtility.isValidString( oneYearPrefs.getInspectionOrderLink() ) 
				? getWebsite( oneYearPrefs.getInspectionOrderLink() )  
				:  DEFAULT_WARRANTY_DEALER_LINK + company.getId();
		String unsubscribeLink = UNSUBSCRIBE_LINK_URL + agent.getId();
		String companyWebsite = getWebsite( company.getWebsite() );
		// The license number is only passed for companies whose state is exactly "TX"; for every
		// other state the key maps to null.
		String licenseNumber = "TX".equals( company.getState() )
				? company.getLicenseNumber() 
				: null;

		String topWebsite = getWebsite( companyPreferences.get( "100PageDIYWebsite" ) ) != null 
				? getWebsite( companyPreferences.get( "100PageDIYWebsite" ) )
				: DEFAULT_REPAIR_GUIDE;
		
		// Only the presence of the key decides here. A key present with a null value gives a null
		// cpeWebsite, not the default.
		String cpeWebsite = companyPreferences.containsKey( "clientProtectionExpertWebsite" ) 
				? getWebsite( companyPreferences.get( "clientProtectionExpertWebsite" ) )
				: DEFAULT_CPE_WEBSITE;

		// Falls back to the already-prefixed company website.
		String scheduleInspectionWebsite = companyPreferences.containsKey( "ScheduleInspectionWebsite" ) 
				? getWebsite( companyPreferences.get( "ScheduleInspectionWebsite" ) ) 
				: companyWebsite;
				
		// The header image id is added only when both the config and its header exist.
		if( metAnAgentConfig != null && metAnAgentConfig.getEmailHeader() != null ) {
			nvps.put( HEADER_IMAGE_ID, "" + metAnAgentConfig.getEmailHeader().getId() );
		}				

		if( metAnAgentConfig != null && metAnAgentConfig.getCpeCertificationBanner() != null ) {
			nvps.put( CPE_BANNER, "http://portal.example/ShowImage?id=" + metAnAgentConfig.getCpeCertificationBanner().getId() );
		} else {
			nvps.put( CPE_BANNER, DEFAULT_CPE_BANNER );
		}

		nvps.put( COMPANY_WEBSITE, companyWebsite );
		nvps.put( COMPANY_LICENSE_NUMBER, licenseNumber );
		nvps.put( COMPANY_WEBSITE_FORMATTED, company.getWebsite() );

		nvps.put( WARRANTY_DEALER_WEBSITE, warrantyDealerLink );		

		// Blank or missing names are left out of the map entirely, so templates must handle the
		// missing keys.
		if( ValidationUtility.isValidString( agent.getFirstName() ) ) {
			nvps.put( AGENT_FIRST_NAME, agent.getFirstName() );
		}

		if( ValidationUtility.isValidString( agent.getLastName() ) ) {
			nvps.put( AGENT_LAST_NAME, agent.getLastName() );
		}

		nvps.put( UNSUBSCRIBE_LINK, unsubscribeLink );				
		nvps.put( CPE_WEBSITE, cpeWebsite );				
		nvps.put( TOP_WEBSITE, topWebsite );				
		nvps.put( SCHEDULE_INSPECTION_WEBSITE, scheduleInspectionWebsite );				
		nvps.put( "companyId", "" + company.getId() );			
		nvps.put( "companyName", company.getCompanyName() );			
		nvps.put( "companyPhone", company.getPhoneNumber() );			
		nvps.put( "companyEmail", company.getEmail() );						
		nvps.put( MEASUREMENT_CHECKLIST, MEASUREMENT_CHECKLIST_LINK + company.getId() );
		nvps.put( WARRANTY_DURATION, "" + company.getBillingSettings().getWarrantyDuration() );
		
		// Adds one customFieldN entry per active custom content row for this template and company.
		addCustomContentParameters( pi, nvps, templateNumber, company.getId() );
				
		return nvps;
	}
	
	/**
	 * For each active row the field number forms the key and the version the value; for example,
	 * field 3 at version 2 gives customField3=2. A later row with the same field number overwrites
	 * an earlier one.
	 */
	private void addCustomContentParameters( PersistenceInterface pi, Map<String, String> nvps, int templateNumber, long companyId ) {
		List<MetAnAgentCustomContent> customContents = getCustomContent( pi, templateNumber, companyId );		
		for( MetAnAgentCustomContent customContent : customContents ) {
			if( !customContent.isActive() ) {
				continue;
			}
			nvps.put( CUSTOM_FIELD + customContent.getFieldNumber(), "" + customContent.getVersion() );			
		}		
	}
	
	/**
	 * Opens and closes its own "recalls" session, takes the first row matching company, template
	 * and field, and returns that row's text for the given version. It returns null when no row
	 * matches or the version is absent.
	 */
	public String getCustomContent( int templateNumber, int fieldNumber, int versionNumber, long companyId ) {
		
		List<MetAnAgentCustomContent> customContents = null;
		MetAnAgentCustomContent customContent = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		PersistenceInterface pi = null;
		String content = null;
		
		// The aliases join custom content to its config, and the config to its company, so the
		// company id constraint can apply.
		constraints.add( new SearchCriteria( "metAnAgentConfig", "config", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "config.company", "company", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "company.id", companyId, searchTypes.EQUALITY ) );
		constraints.add( new SearchCriteria( "templateNumber", templateNumber, searchTypes.EQUALITY ) );
		constraints.add( new SearchCriteria( "fieldNumber", fieldNumber, searchTypes.EQUALITY ) );

		try {
			
			pi = new PersistenceInterface( "recalls" );
			customContents = pi.searchClassByCriteria( MetAnAgentCustomContent.class, constraints );			
			// When several rows match, the first one returned is used; no ordering is set in the
			// constraints.
			customContent = customContents.size() > 0 
					? customContents.get(0)
					: null;
			
			// getContent is a map keyed by version number.
			content = customContent != null && customContent.getContent().containsKey( versionNumber )
					? customContent.getContent().get( versionNumber )
					: null;
			
		} finally {
			if( pi != null ) {
				pi.close();
			}
		}
		
		return content;

	}
	
	/**
	 * Uses the caller's session and leaves it open. It returns every row for the template and
	 * company, active or not; the caller filters.
	 */
	public List<MetAnAgentCustomContent> getCustomContent( PersistenceInterface pi, int templateNumber, long companyId ) {
		
		List<MetAnAgentCustomContent> customContents = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add( new SearchCriteria( "metAnAgentConfig", "config", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "config.company", "company", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "company.id", companyId, searchTypes.EQUALITY ) );
		constraints.add( new SearchCriteria( "templateNumber", templateNumber, searchTypes.EQUALITY ) );

		customContents = pi.searchClassByCriteria( MetAnAgentCustomContent.class, constraints );

		return customContents;

	}	

	/**
	 * Sends at most one email per due agent in one pass. Agent changes are made to objects loaded
	 * through the current session.
	 */
	public void sendEmails() {

		PersistenceInterface pi = new PersistenceInterface( "recalls" );
		try {
		// Selects active agents whose company config is active, whose nextSendDate is before now,
		// and whose config has an emailHeader alias.
		List<SearchCriteria> constraints = getEligibleAgentsForEmailConstraints( new Date() );

		// The PROJECTION constraint makes the search return ids rather than entities, so each
		// agent is loaded one at a time below.
		List<Long> agentIds = pi.searchClassByCriteria( MetAnAgent.class, constraints );
		
		for( int i=0; i<agentIds.size(); i++ ) {
			long agentId = agentIds.get(i);
			
			MetAnAgent agent = DatabaseRoutines.getObjectById( pi, agentId, MetAnAgent.class );

			// Skips agents whose company has disabled every template; this also protects
			// getTemplateNumber, which needs a non-empty list.
			List<Integer> availableTemplates = getAvailableTemplates( agent.getCompany().getMetAnAgentConfig().getDisabledTemplates() );
			if( availableTemplates.size() == 0 ) {
				continue;
			}			
			
			// Next enabled template after the last one sent, wrapping to the first.
			int templateNumber = getTemplateNumber( agent.getLastTemplateSent(), availableTemplates );

			// Agents not in unrestrictedAgents are restricted.
			boolean restrictedAgent = !Arrays.asList( unrestrictedAgents ).contains( agent.getEmail() );			
			// Order matters because of short-circuiting. For a restricted agent, emailedRecently
			// is checked first. Only when it passes is templateNumber reassigned by
			// getNextSendableTemplate, where -1 means every template collides. The daily origin
			// limit is checked last and applies to all agents.
			if( availableTemplates.size() == 0 || 			
				( restrictedAgent && emailedRecently( pi, agent ) ) ||
				( restrictedAgent && ( templateNumber = getNextSendableTemplate( pi, agent, templateNumber, availableTemplates ) ) == -1 ) ||
				hasReachedDailyLimitByOrigin( agent ) ) {
				continue;
			}
			
			sendEmail( pi, agent, templateNumber, availableTemplates.size() );

			// Replaces the session after every 100 indices to drop loaded objects. i counts
			// skipped agents too, and continue bypasses this block, so the swap happens only when
			// the agent at index 100, 200 and so on was actually sent to.
			if( i != 0 && i % 100 == 0  ) {
				pi.close();
				pi = new PersistenceInterface( "recalls" );				
			}

		}

		} finally {
			pi.close();
		}

	}

	/**
	 * Looks up how many events this process has already recorded for the agent's company and
	 * origin. For example, a "Website Upload" agent whose company already has 50 recorded returns
	 * true; origins without a cap always return false.
	 */
	private boolean hasReachedDailyLimitByOrigin( MetAnAgent agent ) {
		long companyId = agent.getCompany().getId();
		String origin = agent.getOrigin();
		
		int emailsSent = emailsSentByOrigin.containsKey( companyId ) && emailsSentByOrigin.get( companyId ).containsKey( origin ) 
				? emailsSentByOrigin.get( companyId ).get( origin )
						: 0;
		Integer maxDailyEmails = maxDailySendsByOrigin.containsKey( origin ) ? maxDailySendsByOrigin.get( origin ) : null;
		boolean exceededDailyLimit = false;
		
		if( maxDailyEmails != null && (emailsSent >= maxDailyEmails) ) {
			log.info( "Company " + companyId + " has reached daily limit of " + maxDailyEmails + " for agents originating from " + origin );
			exceededDailyLimit = true;
		}
		
		return exceededDailyLimit;
		
	}

	/**
	 * Only agents with no template sent yet (lastTemplateSent 0) are steered. Starting from
	 * templateNumber, it steps through the enabled cycle past templates that other records with
	 * the same email were sent or are projected to get. For example, with 1 and 2 taken and a
	 * start of 1, it returns 3. If it comes back to the start, it returns -1.
	 */
	public int getNextSendableTemplate( PersistenceInterface pi, MetAnAgent agent, int templateNumber, List<Integer> availableTemplates ) {
		int nextSendableTemplate = templateNumber;
		List<Integer> emailTemplatesSentInLastMonth = getEmailTemplateSentInSurroundingMonth( pi, agent, availableTemplates );
		
		// Only restrict templates that are going out as part of the series for new agents...
		boolean agentStarting = agent.getLastTemplateSent() == 0;

		while( agentStarting && emailTemplatesSentInLastMonth.contains( nextSendableTemplate ) ) {
			nextSendableTemplate = getTemplateNumber( nextSendableTemplate, availableTemplates );
			if( nextSendableTemplate == templateNumber ) {
				nextSendableTemplate = -1;
			}
		}
		return nextSendableTemplate;
	}

	private List<Integer> getEmailTemplateSentInSurroundingMonth( PersistenceInterface pi, MetAnAgent agent, List<Integer> availableTemplates ) {
		List<Integer> emailTemplatesSentInSurroundingMonth = new ArrayList<Integer>();
		
		// The window runs from four weeks minus one day ago to four weeks minus one day ahead,
		// both at the start of the day. Only the start bounds the query; the end bounds the
		// projection.
		Date startTargetDate = FormatUtility.adjustDateBeginningOfDay( new DateTime().minusWeeks(4).plusDays(1).toDate() );
		Date endTargetDate = FormatUtility.adjustDateBeginningOfDay( new DateTime().plusWeeks(4).minusDays(1).toDate() );
		String startTargetDateString = FormatUtility.getDateTimeSQLString( startTargetDate );
		
		// Sent email events of other MetAnAgent records that share this agent's email address, on
		// or after the window start.
		String query =
				"select a.id, e.description, e.eventdate "
				+ "from metanagent a "
				+ "inner join metanagent_emailevents me on me.metanagent_id=a.id "
				+ "inner join emailevents e on e.id=me.emailevents_id "
				+ "where a.id != " + agent.getId() + " and a.email=:email "
				+ "and e.eventdate >= '" + startTargetDateString + "' "
				+ "and e.sent is true";

		// Each row holds the record id as a BigInteger, the event description and the event date.
		List<Object[]> emails = pi.getSession().createSQLQuery( query ).setString( "email", agent.getEmail() ).list();
		
		MetAnAgent conflictingAgent;
		long agentId;
		int templateNumber;
		Date eventDate;
		String emailDescription;
		
		List<Long> conflictingAgentsProjected = new ArrayList<Long>();
		
		for( Object[] email : emails ) {
			agentId = ((BigInteger)email[0]).longValue();
			emailDescription = (String)email[1];
			eventDate = (Date)email[2];
			// The description must be in the "Template N" form written by sendEmail; any other
			// text makes parseInt throw.
			templateNumber = Integer.parseInt( emailDescription.replace( "Template ", "" ) );				

			conflictingAgent = DatabaseRoutines.getObjectById( pi, agentId, MetAnAgent.class );
			
			emailTemplatesSentInSurroundingMonth.add( templateNumber );
			
			log.info( "Email Template " + templateNumber + " Sent on " + FormatUtility.getDateString( eventDate ) + " for " + agent.getEmail() );
			
			// Each conflicting record is projected only once, however many past events it has.
			if( !conflictingAgentsProjected.contains( agentId ) ) {
				conflictingAgentsProjected.add( agentId );
				emailTemplatesSentInSurroundingMonth.addAll( getProjectedTemplates( pi, conflictingAgent, endTargetDate, availableTemplates ) );
			}
			
		}
		
		return emailTemplatesSentInSurroundingMonth;
	}

	/**
	 * Simulates another record's future sends, from its nextSendDate up to endTargetDate,
	 * collecting the template each step would use. Cadence and numbering use this agent's
	 * available templates. For example, with 2 sent, a next date 3 days out and 15 templates,
	 * weekly steps give days 3, 10, 17 and 24, so four templates.
	 */
	private List<Integer> getProjectedTemplates( PersistenceInterface pi, MetAnAgent agent, Date endTargetDate, List<Integer> availableTemplates ) {
		List<Integer> templatesSent = new ArrayList<Integer>();
		int emailsSent = getEmailsSent( pi, agent );
		
		Date nextSendDate = agent.getNextSendDate();
		int templateNumber = getTemplateNumber( agent.getLastTemplateSent(), availableTemplates );

		while( nextSendDate.before( endTargetDate ) ) {
			templatesSent.add( templateNumber );
			log.info( "Projected Email " + templateNumber + " sent on " + FormatUtility.getDateString( nextSendDate ) + " for " + agent.getEmail() );
			// Incremented before computing the next date, matching sendEmail, where the count
			// includes the email just sent.
			emailsSent++;
			nextSendDate = getNextSendDate( emailsSent, availableTemplates.size(), nextSendDate );			
			templateNumber = getTemplateNumber( templateNumber, availableTemplates );
		}
		
		return templatesSent;
		
	}

	/**
	 * Looks at the latest sent event across other records with the same email address. max over no
	 * rows gives a null date, so an address never emailed elsewhere returns false; otherwise it
	 * returns true when that date falls within the last RECENT_EMAIL_WINDOW days.
	 */
	private boolean emailedRecently( PersistenceInterface pi, MetAnAgent agent ) {
		boolean emailedRecently = false;

		String query =
				"select max(e.eventdate) "
				+ "from metanagent a "
				+ "inner join metanagent_emailevents me on me.metanagent_id=a.id "
				+ "inner join emailevents e on e.id=me.emailevents_id "
				+ "where a.id != " + agent.getId() + " and a.email=:email and e.sent is true";

		Date lastEmail = (Date)pi.getSession().createSQLQuery( query ).setString( "email", agent.getEmail() ).list().get( 0 );

		emailedRecently = lastEmail != null && lastEmail.after( new DateTime().minusDays( RECENT_EMAIL_WINDOW ).toDate() );		
		
		if( emailedRecently ) {
			log.warn( "Agent " + agent.getId() + " / " + agent.getEmail() + " was emailed recently on " + lastEmail );
		}
		
		return emailedRecently;
	}

	/**
	 * The Mandrill result is either a SendError or a list of SendResult. The key is disabled on a
	 * SendError, or when the first result's reject reason is "unsigned" or its status is "queued".
	 * A null result or an empty list leaves the key enabled.
	 */
	private void updateInvalidKeysMapMandrill( Object result, String mandrillAPIKey ) {
		SendError sendError = result != null && result instanceof SendError
				? (SendError)result
				: null;

		List<SendResult> sendResults = result != null && sendError == null
				? (List<SendResult>)result
				: null;

		if( sendError != null ) {
			getDisabledAPIKeys().add( mandrillAPIKey );
		} else if( sendResults != null && sendResults.size() > 0 ) {
			SendResult sendResult = sendResults.get( 0 );
			String rejectionReason = sendResult.getReject_reason();
			String status = sendResult.getStatus();

			if( MANDRILL_REJECT_REASON_UNSIGNED.equals( rejectionReason ) ) {
				getDisabledAPIKeys().add( mandrillAPIKey );
			}  else if( MANDRILL_STATUS_QUEUED.equals( status ) ) {
				getDisabledAPIKeys().add( mandrillAPIKey );
			}
		}
	}
	
	/**
	 * Chooses the provider in a fixed order: the company SendGrid key, then the company Mandrill
	 * key, then the shared SendGrid key. It returns null, so nothing is recorded, when the chosen
	 * company key is already disabled. A SendGrid failure disables that company key for the rest
	 * of the process; the shared key is never disabled.
	 */
	private EmailEvent sendEmail( String to, String from, String subject, String body, int templateNumber,
			String contentUrl, String mandrillAPIKey, String sendGridAPIKey ) {
		
		EmailEvent emailEvent = null;
		Object result;
		boolean sent;
		
		if( ValidationUtility.isValidString( sendGridAPIKey ) ) {
			if( !getDisabledAPIKeys().contains( sendGridAPIKey ) ) {
				sent = SendSendGridEmail.getInstance().sendEmail( sendGridAPIKey, to, from, subject, body );
				// The event keeps the content URL so resendEmail can fetch the same body again.
				emailEvent = new EmailEvent( to, "Met An Agent", sent, contentUrl );
				// Other methods parse this "Template N" description back into a template number.
				emailEvent.setDescription( "Template " + templateNumber );
				if( !sent ) {
					disabledAPIKeys.add( sendGridAPIKey );
				}
			}
		} else if( ValidationUtility.isValidString( mandrillAPIKey ) ) {
			if( !getDisabledAPIKeys().contains( mandrillAPIKey ) ) {
				result = SendMandrillEmail.getInstance().sendEmail( mandrillAPIKey, to, from, subject, body );
				emailEvent = getEmailEvent( to, templateNumber, contentUrl, result );
				updateInvalidKeysMapMandrill( result, mandrillAPIKey );
			}
		} else {
			sent = SendSendGridEmail.getInstance().sendEmail( RWS_SENDGRID_PASSWORD, to, from, subject, body );
			emailEvent = new EmailEvent( to, "Met An Agent", sent, contentUrl );
			emailEvent.setDescription( "Template " + templateNumber );
		}
		
		return emailEvent;
		
	}

	/**
	 * Returns 1 through NUM_EMAIL_TEMPLATES in ascending order without the disabled numbers; for
	 * example, disabled [2, 15] gives [1, 3, ..., 14]. getTemplateNumber depends on the ascending
	 * order because it takes the last element as the maximum.
	 */
	public List<Integer> getAvailableTemplates( List<Integer> disabledTemplates ) {
		
		List<Integer> availableTemplates = new ArrayList<Integer>();

		for( int i=1; i<=MetAnAgentCampaign.NUM_EMAIL_TEMPLATES; i++ ) {
			if( !disabledTemplates.contains( i ) ) {
				availableTemplates.add( i );
			}
		}

		return availableTemplates;

	}

	/**
	 * Returns the first enabled number after lastTemplateSent, wrapping past the maximum to 1 and
	 * scanning upward. With available [1, 3, 4]: last 1 gives 3, last 4 gives 1, last 0 gives 1.
	 * An empty list makes get(-1) throw.
	 */
	public int getTemplateNumber( int lastTemplateSent, List<Integer> availableTemplates ) {
	
		int templateNumber = lastTemplateSent + 1;
		int maxTemplateNumber = availableTemplates.get(availableTemplates.size() - 1);

		if( templateNumber > maxTemplateNumber ) {
			templateNumber = 1;
		}

		while( !availableTemplates.contains( templateNumber ) ) {
			templateNumber++;
			if( templateNumber > maxTemplateNumber ) {
				templateNumber = 1;
			}
		}
	
		return templateNumber;
		
	}

	/**
	 * Counts sent events linked to this record; the native count comes back as a BigInteger.
	 */
	private int getEmailsSent( PersistenceInterface pi, MetAnAgent agent ) {
		int emailsSent;
		emailsSent = ((BigInteger)pi.getSession().createSQLQuery( "select count(me.emailevents_id) "
				+ "from metanagent_emailevents me "
				+ "inner join emailevents e on e.id=me.emailevents_id "
				+ "where me.metanagent_id=" + agent.getId() + " and e.sent is true" ).list().get( 0 ) ).intValue();
		return emailsSent;
	}

	/**
	 * Returns without recording anything when the fetched body is blank. On a successful send it
	 * advances nextSendDate and lastTemplateSent. On a failed send the event is still attached,
	 * but the dates stay unchanged, so the agent remains due next run. The origin counter grows
	 * whenever an event is returned.
	 */
	private void sendEmail( PersistenceInterface pi, MetAnAgent agent, int templateNumber, int numTemplates ) {
		int emailsSent = getEmailsSent( pi, agent );
		
		Map<String, String> parameters = getEmailNVPS( pi, agent.getCompany(), agent, templateNumber );
		String subject = emailSubject.get( templateNumber );
		String contentUrl = System.getProperty( "app.url", "http://portal.example" ) + EMAIL_TEMPLATE_URL.replace( EMAIL_NUMBER_KEY, "" + templateNumber ) + HttpUtil.getParameterString( parameters );
		String body = HttpUtil.getWebPage( contentUrl );
		long companyId = agent.getCompany().getId();
			
		if( !ValidationUtility.isValidString( body ) ) {
			return;
		}
		
		String mandrillApiKey = agent.getCompany().getMetAnAgentConfig().getMandrillAPIKey();
		String sendGridApiKey = agent.getCompany().getMetAnAgentConfig().getSendGridAPIKey();
		String to = agent.getEmail();
		String from = getFromEmail( pi, agent );	

		EmailEventLinkEmail emailEventLinkEmail = new EmailEventLinkEmail( body );
		EmailEvent emailEvent = null;
		Date nextSendDate = null;
		
		// The body is replaced by the version EmailEventLinkEmail produces; its links are attached
		// to the event below.
		body = emailEventLinkEmail.getBody();		
		
		emailEvent = sendEmail( to, from, subject, body, templateNumber, contentUrl, mandrillApiKey, sendGridApiKey );

		if( emailEvent != null ) {
			agent.getEmailEvents().add( emailEvent );
			for( EmailEventLink emailEventLink : emailEventLinkEmail.getEmailEventLinks() ) {
				emailEventLink.setEmailEvent( emailEvent );
				emailEvent.getLinks().add( emailEventLink );
			}			
			
			// emailsSent then includes this email, so the next date is one week away while the
			// total is below the number of enabled templates, and one month away after that. With
			// 15 templates, the 14th email gives a week and the 15th a month.
			if( emailEvent.isSent() ) {
				emailsSent++;
				nextSendDate = getNextSendDate( emailsSent, numTemplates, new Date() );		
				agent.setNextSendDate( nextSendDate );
				agent.setLastTemplateSent( templateNumber );
			}
			
			if( !emailsSentByOrigin.containsKey( companyId ) ) {
				emailsSentByOrigin.put( companyId, new HashMap<String, Integer>() ); 				
			}
			if( !emailsSentByOrigin.get( companyId ).containsKey( agent.getOrigin() ) ) {
				emailsSentByOrigin.get( companyId ).put( agent.getOrigin(), 0 );			
			}
			emailsSentByOrigin.get( companyId ).put( agent.getOrigin(), emailsSentByOrigin.get( companyId ).get( agent.getOrigin() ) + 1 );
			
			log.info( "Sent Email " + templateNumber + " / " + emailsSent + " for Agent " + agent.getId() + " w/ send status " + emailEvent.isSent() 
					+ " and next email date of " + FormatUtility.getDateString( agent.getNextSendDate() ) );
		}
		
	}

	/**
	 * Fetches the stored URL again, reuses the template number from the description and sends
	 * under the same provider rules as sendEmail. It attaches a new event but does not change
	 * nextSendDate or lastTemplateSent. It returns false when no event comes back or the send
	 * failed.
	 */
	public boolean resendEmail( PersistenceInterface pi, EmailEvent emailEvent, MetAnAgent agent ) {
		String url = emailEvent.getEmailUrl();
		String body = HttpUtil.getWebPage( url );
		EmailEvent newEmailEvent = null;
		int templateNumber = Integer.parseInt( emailEvent.getDescription().replace( "Template ", "" ) );
		String subject = emailSubject.get( templateNumber );
		String to = agent.getEmail();
		String from = getFromEmail( pi, agent );
		String mandrillApiKey = agent.getCompany().getMetAnAgentConfig().getMandrillAPIKey();
		String sendGridApiKey = agent.getCompany().getMetAnAgentConfig().getSendGridAPIKey();

		EmailEventLinkEmail emailEventLinkEmail = new EmailEventLinkEmail( body );		
		body = emailEventLinkEmail.getBody();		

		newEmailEvent = sendEmail( to, from, subject, body, templateNumber, url, mandrillApiKey, sendGridApiKey );
		if( newEmailEvent != null ) {
			agent.getEmailEvents().add( newEmailEvent );
			for( EmailEventLink emailEventLink : emailEventLinkEmail.getEmailEventLinks() ) {
				emailEventLink.setEmailEvent( newEmailEvent );
				newEmailEvent.getLinks().add( emailEventLink );
			}			
		}
		boolean sent = newEmailEvent != null && newEmailEvent.isSent();
		
		log.info( "Resent Email " + templateNumber + " for Agent " + agent.getId() + " w/ send status " + sent 
				+ " and next email date of " + FormatUtility.getDateString( agent.getNextSendDate() ) );	
		
		return sent;
		
	}

	/**
	 * Both results are moved to the start of the day. For example, with 3 sent of 15, a send today
	 * gives the start of the day one week later; with 15 of 15, the same day next month.
	 */
	private Date getNextSendDate( int emailsSent, int numTemplates, Date today ) {
		Date nextSendDate = null;
		if( emailsSent < numTemplates ) {
			nextSendDate = FormatUtility.adjustDateBeginningOfDay( new DateTime( today ).plusWeeks( 1 ).toDate() );	
		} else {
			nextSendDate = FormatUtility.adjustDateBeginningOfDay( new DateTime( today ).plusMonths( 1 ).toDate() );
		}
		return nextSendDate;
	}

	/**
	 * Marks the event as sent only when the result is non-null, is not a SendError, and its first
	 * SendResult has no reject reason.
	 */
	private EmailEvent getEmailEvent( String to, int templateNumber, String contentUrl, Object result ) {
		SendError sendError = result != null && result instanceof SendError
				? (SendError)result
				: null;

		List<SendResult> sendResults = result != null && sendError == null
				? (List<SendResult>)result
				: null;

		boolean notSent = result == null || sendError != null || !didSend( sendResults );

		EmailEvent emailEvent = new EmailEvent( to, "Met An Agent", !notSent, contentUrl );
		emailEvent.setDescription( "Template " + templateNumber );
		return emailEvent;
	}

	/**
	 * An empty list is given a placeholder reason, so it counts as not sent.
	 */
	private boolean didSend( List<SendResult> sendResults ) {			

		SendResult sendResult = sendResults.size() > 0 ? sendResults.get( 0 ) : null;
		String rejectReason = sendResult != null ? sendResult.getReject_reason() : "No Send Result from Mandrill";

		return rejectReason == null;
	}

	/**
	 * Prefers the email of the inspector matched to the creating user's name, but only if that
	 * inspector's user is active and the address is valid. Otherwise it uses the first address of
	 * the company's email list, and returns null with a log entry when there is no company.
	 */
	private String getFromEmail( PersistenceInterface pi, MetAnAgent agent ) {
		String from = null;
		User user = agent.getCreatedBy();
		Inspector inspector = net.telrenor.util.DatabaseRoutines.getInspectorByUserName( pi, user.getUserName() );
		BillableGroup company = agent.getCompany();

		if( inspector != null && inspector.getUser().isActive() && ValidationUtility.isValidEmail( inspector.getInspectorEmail() ) ) {
			from = inspector.getInspectorEmail();
		} else if( company != null ) {

			from = SendEmail.getEmailList( company.getEmail() ).get( 0 );						

		} else {
			log.error( "Could not determine company or inspector from Met an Agent created by: " + user.getId() );
		}

		return from;
	}

	/**
	 * Sorts by nextSendDate, then dateCreated, both ascending, so the longest-waiting agents come
	 * first.
	 */
	private List<SearchCriteria> getEligibleAgentsForEmailConstraints( Date targetDate ) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add( new SearchCriteria( "company", "company", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "company.metAnAgentConfig", "metAnAgentConfig", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "metAnAgentConfig.emailHeader", "emailHeader", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "metAnAgentConfig.active", true, searchTypes.EQUALITY ) );
		constraints.add( new SearchCriteria( "status", "Active", searchTypes.EQUALITY ) );
		// Strictly before the target date, which sendEmails sets to now.
		constraints.add( new SearchCriteria( "nextSendDate", targetDate, searchTypes.LESS_THAN ) );
		constraints.add( new SearchCriteria( "id", "id", searchTypes.PROJECTION ) );
		constraints.add( new SearchCriteria( "nextSendDate", "ASC", searchTypes.ORDER_BY ) );
		constraints.add( new SearchCriteria( "dateCreated", "ASC", searchTypes.ORDER_BY ) );

		return constraints;
	}

	/**
	 * Every number up to NUM_EMAIL_TEMPLATES needs an entry here, or get returns a null subject.
	 */
	private static Map<Integer, String> initializeEmailSubject() {
		Map<Integer, String> emailSubject = new HashMap<Integer, String>();
		emailSubject.put( 1, "Inspections You and Your Clients Can Count On" );
		emailSubject.put( 2, "Check Out How We Measure Up Against the Competition" );
		emailSubject.put( 3, "We Offer More Coverage to Ensure a Great Client Experience" );
		emailSubject.put( 4, "What Are The Top 5 Reasons to Hire a Real Estate Agent?" );
		emailSubject.put( 5, "Protect Your Clients' Pockets with our SewerGard Warranty" );
		emailSubject.put( 6, "Free Homeowner's Walk-Through Checklist" );
		emailSubject.put( 7, "5 Tips to Keep Your HVAC Unit Running Smoothly" );
		emailSubject.put( 8, "We Back Every Inspection with $100K in Warranty Coverage" );
		emailSubject.put( 9, "Did You Know We Also Cover the Sellers?" );
		emailSubject.put( 10, "View Our Free Home Repair Guide" );
		emailSubject.put( 11, "Protecting Against Structural Failures and Mechanical Problems for Your Buyers" );
		emailSubject.put( 12, "We Cover Homes of All Ages with Our NXT Structural Warranty" );
		emailSubject.put( 13, "RWS launches free Inspection Response utility for agents, and it works with any inspection software!" );
		emailSubject.put( 14, "Free coverage for underground Sewer and Water lines for your clients." );
		emailSubject.put( 15, "No Inspection Contingency?  No problem!" );
		return emailSubject;
	}

	private static Map<String, Integer> initializeMaxDailySendsByOrigin() {
		Map<String, Integer> maxDailySendsByOrigin = new HashMap<String, Integer>();
		maxDailySendsByOrigin.put( "Website Upload", MAX_DAILY_SENDS_WEBSITE_UPLOAD );
		return maxDailySendsByOrigin;
	}

	/**
	 * Imports yesterday's submissions, from the start of the day to the end of the day. The
	 * session used to list flagged companies is closed before the loop, and each company gets its
	 * own session.
	 */
	public void importFromInspections() {
		PersistenceInterface rcPi = new PersistenceInterface( "recalls" );
		List<Long> companyIds = (List<Long>) rcPi.getSession().createSQLQuery(
				"select c.id from billablegroups c "
				+ "inner join metanagentconfig manac on manac.company_id=c.id "
				+ "where manac.importFromInspections is true" ).addScalar( "id", Hibernate.LONG ).list();
		Date startDate = FormatUtility.adjustDateBeginningOfDay( new DateTime().minusDays( 1 ).toDate() );
		Date endDate = FormatUtility.adjustDateEndOfDay( startDate );
		
		rcPi.close();
		
		for( Long companyId : companyIds ) {
			importFromInspections( startDate, endDate, companyId );			
		}		
	}

	/**
	 * Skips emails the company already has. When an Agent record matches the email, any of that
	 * Agent's emails already on file also skips it. Otherwise it creates a record created by the
	 * company user, with the email lowercased and name and phone copied from the Agent only when
	 * valid.
	 */
	private void importFromInspections( Date startDate, Date endDate, long companyId ) {
		PersistenceInterface rcPi = new PersistenceInterface( "recalls" );
		try {
		BillableGroup company = DatabaseRoutines.getObjectById( rcPi, companyId, BillableGroup.class );
		List<String> agentsToAdd = getInspectionAgentsToAdd( rcPi, startDate, endDate, companyId );
		
		for( String agentEmail : agentsToAdd ) {
			
			Agent agent = null;
			MetAnAgent mana = null;
			
			if( doesAgentExist( rcPi, agentEmail, companyId ) ) {
				log.warn( "Not Importing MANA from Inspection Agent " + agentEmail );
				continue;
			}
			
			agent = net.telrenor.util.DatabaseRoutines.getAgentByEmail( rcPi, agentEmail );
			
			// Two agents could share an email, so we should double check that this agent doesn't exist 
			// with a different listed email...
			if( agent != null && doesAgentExist( rcPi, agent, companyId ) ) {
				log.warn( "Not Importing MANA from Existing Inspection Agent " + agentEmail );
				continue;
			}
			
			mana = new MetAnAgent();
			
			mana.setCompany( company );
			mana.setCreatedBy( company.getUser() );
			mana.setEmail( agentEmail.toLowerCase() );
			mana.setFirstName( agent != null && ValidationUtility.isValidString( agent.getFirstName() ) 
					? agent.getFirstName()
					: null );
			mana.setLastName( agent != null && ValidationUtility.isValidString( agent.getLastName() ) 
					? agent.getLastName()
					: null );
			mana.setOrigin( "Inspection Submission" );
			mana.setPhoneNumber( agent != null && ValidationUtility.isValidPhoneNumber( agent.getPhoneNumber() ) 
					? agent.getPhoneNumber()
					: null );			
			
			log.info( "Importing MANA from Inspection Agent " + agentEmail );
			rcPi.save( mana );
		}
		
		} finally {
			rcPi.close();
		}
	}

	/**
	 * Reads the buyer and seller agent columns of the company's submissions in the window. A buyer
	 * agent is added on first-ever submission or after 90 days with no buyer submissions; a seller
	 * agent only on first submission. Duplicates are dropped by exact string match.
	 */
	private List<String> getInspectionAgentsToAdd( PersistenceInterface rcPi, Date startDate, Date endDate, long companyId ) {
		
		String startDateString = FormatUtility.getDateTimeSQLString( startDate );
		String endDateString = FormatUtility.getDateTimeSQLString( endDate );
		
		String query =
				"select buyersagentemails, sellersagentemails "
				+ "from newproperties "
				+ "where company=" + companyId + " "
				+ "and datesubmitted between '" + startDateString + "' and '" + endDateString + "' "
				+ "and (buyersagentemails is not null or sellersagentemails is not null)";
				
		List<Object[]> agents = rcPi.getSession().createSQLQuery( query ).list();
		
		String buyersAgent;
		String listingAgent;
		List<String> agentEmailsToAdd = new ArrayList<String>();
		
		for( Object[] agent : agents ) {
			
			buyersAgent = (String)agent[0];
			listingAgent = (String)agent[1];
			
			for( String email : SendEmail.getEmailList( buyersAgent ) ) {
				if( agentEmailsToAdd.contains( email ) ) {
					continue;
				} else if( agentFirstSubmission( rcPi, email, startDateString ) ) {
					agentEmailsToAdd.add( email );
				} else if( agentNoSubmissionInLast90Days( rcPi, email, startDate ) ) {
					agentEmailsToAdd.add( email );
				}
				
			}
			
			for( String email : SendEmail.getEmailList( listingAgent ) ) {
				if( agentEmailsToAdd.contains( email ) ) {
					continue;
				} else if( agentFirstSubmission( rcPi, email, startDateString ) ) {
					agentEmailsToAdd.add( email );
				}
			}
			
		}
		
		return agentEmailsToAdd;

	}

	/**
	 * Counts buyer-column submissions from 90 days before startDate up to one millisecond before
	 * it. ilike with %email% matches case-insensitively and as a substring, so a longer address
	 * containing this one also counts.
	 */
	private boolean agentNoSubmissionInLast90Days( PersistenceInterface rcPi, String agentEmail, Date startDate ) {
		
		Date adjustedStartDate = new DateTime( startDate ).minusDays( 90 ).toDate();
		
		String startDateString = FormatUtility.getDateTimeSQLString( adjustedStartDate );
		String endDateString = FormatUtility.getDateTimeSQLString(  new DateTime( startDate ).minusMillis( 1 ).toDate() ); 
		String query =
				"select count(id) from newproperties where datesubmitted between '" + startDateString + "' and '" + endDateString 
				+ "' and buyersagentemails ilike :agentEmail";

		int numSubmissions = ((BigInteger)rcPi.getSession().createSQLQuery( query ).setString( "agentEmail", "%" + agentEmail + "%" ).list().get( 0 ) ).intValue(); 

		return numSubmissions == 0;
		
	}

	/**
	 * Looks for any submission before the window start, in either column; a count of zero means
	 * this is the agent's first submission.
	 */
	private boolean agentFirstSubmission( PersistenceInterface rcPi, String agentEmail, String startDateString ) {

		String query =
				"select count(id) from newproperties where datesubmitted < '" + startDateString 
				+ "' and (buyersagentemails ilike :agentEmail "
				+ "or sellersagentemails ilike :agentEmail)";

		int numSubmissions =  ((BigInteger)rcPi.getSession().createSQLQuery( query ).setString( "agentEmail", "%" + agentEmail + "%" ).list().get( 0 ) ).intValue(); 

		return numSubmissions == 0;
		
	}
	
	/**
	 * Same shape as importFromInspections, but for companies flagged with importFromBAM.
	 */
	public void importFromBAM() {
		PersistenceInterface rcPi = new PersistenceInterface( "recalls" );
		List<Long> companyIds = (List<Long>) rcPi.getSession().createSQLQuery(
				"select c.id from billablegroups c "
				+ "inner join metanagentconfig manac on manac.company_id=c.id "
				+ "where manac.importFromBAM is true" ).addScalar( "id", Hibernate.LONG ).list();
		Date startDate = FormatUtility.adjustDateBeginningOfDay( new DateTime().minusDays( 1 ).toDate() );
		Date endDate = FormatUtility.adjustDateEndOfDay( startDate );
		
		rcPi.close();
		
		for( Long companyId : companyIds ) {
			importFromBAM( startDate, endDate, companyId );			
		}
		
	}	
	
	/**
	 * Does nothing when no single BAM database name is found for the company. A null agent list,
	 * returned after a query error, imports nothing.
	 */
	private void importFromBAM( Date startDate, Date endDate, long companyId ) {

		PersistenceInterface rcPi = null;

		String bamDBName = getBAMDBName( companyId );
		Map<String, User> usersByEmail = null;
		BillableGroup company = null;
		User defaultUser = null;

		List<Object[]> bamAgents = null;

		if( bamDBName == null ) {
			return;
		}

		rcPi = new PersistenceInterface( "recalls" );
		try {
		company = DatabaseRoutines.getObjectById( rcPi, companyId, BillableGroup.class );			
		defaultUser = company.getUser();
		usersByEmail = getUsersByEmail( rcPi, companyId );
		bamAgents = getAgentsByDateCreated( companyId, bamDBName, startDate, endDate );
		
		if( bamAgents != null ) {
			
			log.info( "Importing " + bamAgents.size() + " BAM Agents for " + companyId + " from DB " + bamDBName );
			
			for( Object[] bamAgent : bamAgents ) {
				importFromBAM( rcPi, bamAgent, company, usersByEmail, defaultUser );
			}
		}

		} finally {
			rcPi.close();
		}
	}

	/**
	 * The array indexes follow the column order of the query in getAgentsByDateCreated: first
	 * name, last name, email, phone, rep email.
	 */
	private void importFromBAM( PersistenceInterface rcPi, Object[] bamAgent, BillableGroup company, Map<String, User> usersByEmail, User defaultUser ) {
		
		String firstName = (String)bamAgent[0];
		String lastName = (String)bamAgent[1];
		String email = ((String)bamAgent[2]).toLowerCase();
		String phoneNumber = FormatUtility.stripPhoneNumber( (String)bamAgent[3] );
		String userEmail = (String)bamAgent[4];
		// Map keys are lowercased inspector emails, so userEmail is lowercased for the lookup. When
		// nothing matches, the company user becomes the creator.
		User createdBy = userEmail != null && usersByEmail.containsKey( userEmail.toLowerCase() ) ? usersByEmail.get( userEmail.toLowerCase() ) : defaultUser;		
		MetAnAgent mana = null;
		
		// Lookup is by company and lowercased email, so an address already stored is not
		// duplicated.
		if( doesAgentExist( rcPi, email, company.getId() ) ) {
			log.warn( "Not Importing BAM Agent " + email );
			return;
		}
		
		mana = new MetAnAgent();
		
		mana.setCompany( company );
		mana.setCreatedBy( createdBy );
		mana.setEmail( email );
		mana.setFirstName( firstName );
		mana.setLastName( lastName );
		mana.setOrigin( "BAM" );
		mana.setPhoneNumber( phoneNumber );
		rcPi.save( mana );
		
		log.info( "Imported BAM Agent " + email + " to MANA by user " + createdBy.getId() + "/" + createdBy.getRole() + " mapped from " + userEmail );
	}

	/**
	 * Returns true as soon as any of the Agent's emails exists for the company.
	 */
	private boolean doesAgentExist( PersistenceInterface pi, Agent agent, long companyId ) {
		boolean doesAgentExist = false;
		
		for( String email : agent.getEmails() ) {
			doesAgentExist = doesAgentExist( pi, email, companyId );
			if( doesAgentExist ) {
				break;
			}
		}
		
		return doesAgentExist;
	}
	
	/**
	 * Lowercases the argument before comparing; both import paths store emails lowercased, so
	 * matching holds for those records.
	 */
	public boolean doesAgentExist( PersistenceInterface pi, String email, long companyId ) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<MetAnAgent> agents = null;
		
		constraints.add( new SearchCriteria( "company", "company", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "company.id", companyId, searchTypes.EQUALITY ) );
		constraints.add( new SearchCriteria( "email", email.toLowerCase(), searchTypes.EQUALITY ) );
		
		agents = pi.searchClassByCriteria( MetAnAgent.class, constraints );
		
		return agents.size() > 0;
	}

	/**
	 * Opens a session to the company's own MySQL database under the "bam" config and reads agents
	 * created in the window, with the email of the rep linked to each. On any exception it logs
	 * and returns null. The session is always closed in finally.
	 */
	private List<Object[]> getAgentsByDateCreated( long companyId, String dbName, Date startDate, Date endDate ) {
		PersistenceInterface bamPi = null;			

		String query =
				"select a.fname as firstname, a.lname as lastname, a.email as email, "
				+ "a.cellphone as phone, u.email as useremail "
				+ "from agents a "
				+ "inner join users u on u.id=a.rep_id "
				+ "where a.dte_created between '" 
				+ FormatUtility.getDateTimeSQLString( startDate ) + "' and '" + FormatUtility.getDateTimeSQLString( endDate ) + "'";
				 
		List<Object[]> results = null;
		
		try {
			bamPi = new PersistenceInterface( "bam", "jdbc:mysql://" + System.getProperty( "bam.db.host", "db.example" ) + "/" + dbName );
			results = bamPi.getSession().createSQLQuery( query ).addScalar( "firstname", Hibernate.STRING ).addScalar( "lastname", Hibernate.STRING )
					.addScalar( "email", Hibernate.STRING ).addScalar( "phone", Hibernate.STRING ).addScalar( "useremail", Hibernate.STRING ).list();
		} catch( Exception e )  {
			log.error( "Error importing agents from " + dbName + " for " + companyId );
			log.error( "Remote Access Query: insert into mysql.db values('203.0.113.10', '" + dbName + "', 'bamdashb_dbuser', " +
					"'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'N', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y', 'Y');" );
			log.error( e, e);
			return results;
		} finally {
			if( bamPi != null ) {
				bamPi.close();
			}
		}		

		return results;
		
	}

	/**
	 * Keys are lowercased inspector emails. When two inspectors share an email, the later one in
	 * the result wins.
	 */
	private Map<String, User> getUsersByEmail( PersistenceInterface rcPi, long companyId ) {
		List<SearchCriteria> constraints = getInspectorsByEmailConstraints( companyId );
		List<Inspector> inspectors = rcPi.searchClassByCriteria( Inspector.class, constraints );
		Map<String, User> usersByEmail = new HashMap<String, User>();
		
		for( Inspector inspector : inspectors ) {
			usersByEmail.put( inspector.getInspectorEmail().toLowerCase(), inspector.getUser() );		
		}
		
		return usersByEmail;
	}

	private List<SearchCriteria> getInspectorsByEmailConstraints( long companyId ) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add( new SearchCriteria( "company", "company", searchTypes.ALIAS ) );
		constraints.add( new SearchCriteria( "company.id", companyId, searchTypes.EQUALITY ) );
		
		return constraints;
	}

	/**
	 * Reads clientcode from the master database's signups table by company id. It returns a name
	 * only when exactly one row matches; zero or several rows give null and a log entry.
	 */
	private String getBAMDBName( long companyId ) {
		PersistenceInterface bamPi = new PersistenceInterface( "bam", "jdbc:mysql://" + System.getProperty( "bam.db.host", "db.example" ) + "/bamdashb_master" );
		String bamDBName = null;
		String query = "select clientcode from signups where rcid=" + companyId;
		try {
			List<String> bamDBNames = bamPi.getSession().createSQLQuery( query ).list();
			
			if( bamDBNames.size() == 0 ) {
				log.warn( "Could not locate BAM DB for company " + companyId );
			} else if( bamDBNames.size() == 1 ) {
				bamDBName = bamDBNames.get( 0 );
			} else {
				log.error( "Multiple BAM DBs for company " + companyId );
			}
		} finally {
			bamPi.close();
		}
		return bamDBName;
	}
	
	public List<String> getDisabledAPIKeys() {
		return disabledAPIKeys;
	}

	/**
	 * Replaces the list wholesale; sendEmail and updateInvalidKeysMapMandrill then read and add to
	 * the new list.
	 */
	public void setDisabledAPIKeys( List<String> disabledAPIKeys ) {
		this.disabledAPIKeys = disabledAPIKeys;
	}	
	
}
