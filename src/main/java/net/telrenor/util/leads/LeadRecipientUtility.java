/*
 * Reconciles leads sent to the FC recipients against their system, using the "recalls" database,
 * that system's API, an IMAP inbox and per-recipient CRM databases. Sent leads that still lack a
 * confirmation number are picked by one shared query. sendFullConciergeUnvalidatedLeads mails them
 * as a report, and validateFullConciergeLeads looks each one up through FullConciergeAPI to fill
 * in its confirmation number. updateFCTransferDispositions collects property ids changed in the
 * last day in each transfer-service campaign's CRM database. It then pushes the stored disposition
 * of those leads that have a confirmation number. Each method opens its own PersistenceInterface
 * and closes it when done.
 */
package net.telrenor.util.leads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.leads.FullConciergeAPI;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.util.InboxUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

public class LeadRecipientUtility {
    private static Logger log = Logger.getLogger( LeadRecipientUtility.class );

    /**
     * Labels searched for in confirmation email lines; each is stripped from its line to leave the
     * id after it.
     */
    private static final String FC_LEAD_ID = "FC Lead ID:";
    private static final String RWS_ID = "RWS ID:";
    /**
     * The two lead recipient ids whose campaign assignments are treated as FC leads; the shared
     * query accepts either one.
     */
    private static final long FC_RECIPIENT = 117018663;
    private static final long FC_COMISSION_RECIPIENT = 123274656;
    private static final String FC_EMAIL = "leads-inbox";
    private static final String FC_PASSWORD = "CHANGE_ME";
    private static final String FROM_EMAIL = "Support <support@partner.example>";

    /**
     * Returns true as soon as any sender address, in its toString form, equals FROM_EMAIL exactly;
     * display name and address must both match.
     */
    private static boolean containsAddress( String email, Address[] addresses ) {
	boolean foundEmail = false;
	for( Address address:addresses ) {
	    if( FROM_EMAIL.equals( address.toString() )) {
		foundEmail = true;
		break;
	    }
	}
	return foundEmail;
    }

    /**
     * Builds the filter for assignments whose lead was sent (leadSent and sentTo set) but has no
     * confirmationNumber yet. Both the report and the validation use it, so they act on the same
     * set.
     */
    private static List<SearchCriteria> getUnvalidatedFCLeadsConstraints() {
	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

	// Limit to FC recipients
	constraints.add( new SearchCriteria( "leadRecipientCampaign", "campaign",
		SearchCriteria.searchTypes.ALIAS ));
	constraints.add( new SearchCriteria( "campaign.leadRecipient", "leadRecipient",
		SearchCriteria.searchTypes.ALIAS ));
	// OR of two equality tests, so assignments for either recipient id pass.
	constraints.add(
		new SearchCriteria(
			"leadRecipient.id",
			new SearchCriteria(
				"leadRecipient.id",
				FC_RECIPIENT,
				SearchCriteria.searchTypes.EQUALITY ),
			new SearchCriteria(
				"leadRecipient.id",
				FC_COMISSION_RECIPIENT,
				SearchCriteria.searchTypes.EQUALITY ),
			SearchCriteria.searchTypes.OR ));

	constraints.add(
		new SearchCriteria(
			"leadSent",
			"confirmation",
			SearchCriteria.searchTypes.NOT_NULL ));
	constraints.add(
		new SearchCriteria(
			"sentTo",
			"confirmation",
			SearchCriteria.searchTypes.NOT_NULL ));
	constraints.add(
		new SearchCriteria(
			"confirmationNumber",
			"confirmation",
			SearchCriteria.searchTypes.NULL ));

	return constraints;
    }

    /**
     * Each assignment becomes one tab-separated row ending in "<br/>", in the same column order as
     * the header added below. The connection is closed before any mail is sent.
     */
    public static void sendFullConciergeUnvalidatedLeads() {
	PersistenceInterface pi = null;
	List<SearchCriteria> constraints = getUnvalidatedFCLeadsConstraints();
	List<CampaignAssignment> campaignAssignments = null;
	String body = "";
	try {
	    pi = new PersistenceInterface( "recalls" );
	    campaignAssignments = pi.searchClassByCriteria( CampaignAssignment.class, constraints );
	    for( CampaignAssignment campaignAssignment:campaignAssignments ) {
		Lead lead = campaignAssignment.getLead();
		ResidentialProperty property = lead.getProperty();
		body += property.getFirstName() + "\t" +
		property.getLastName() + "\t" +
		property.getStreet() + "\t" +
		property.getCity() + "\t" +
		property.getState() + "\t" +
		property.getZipcode() + "\t" +
		property.getPhoneNumber() + "\t" +
		FormatUtility.getDateString( property.getInspectionDate() ) + "\t" +
		property.getCompany().getCompanyName() + "\t" +
		property.getId() + "\t" +
		FormatUtility.getDateTimeString( campaignAssignment.getLeadSent() ) + "<br/>";
	    }
	} finally {
	    if( pi != null )pi.close();
	}
	// The header is added and the email sent only when at least one row was built; with no matches
	// nothing is mailed.
	if( body.length() > 0 ) {
	    body = "First Name\tLast Name\tStreet\tCity\tState\tZip Code\tPhone Number\tInspection Date\tCompany\tProperty Id\tDate Sent<br/>" + body;
	    SendEmail.sendHtmlEmail( "reports@company.example","Invalidated Full Concierge Leads",body );
	}
    }

    /**
     * For each unconfirmed assignment, asks the API for the Lead whose Lead_ID__c equals the
     * property id and copies the first record's Id into the assignment's confirmation number. A
     * null response or an empty record list leaves the assignment unchanged. Any HTTP, IO or JSON
     * error ends the loop at once; assignments already updated in memory keep their new values.
     */
    public static void validateFullConciergeLeads() {
	PersistenceInterface pi = null;
	List<SearchCriteria> constraints = getUnvalidatedFCLeadsConstraints();
	List<CampaignAssignment> campaignAssignments = null;
	try {
	    pi = new PersistenceInterface( "recalls" );
	    campaignAssignments = pi.searchClassByCriteria( CampaignAssignment.class, constraints );
	    // Query each of the leads and set its confirmation number
	    for( CampaignAssignment campaignAssignment:campaignAssignments ) {
		Lead lead = campaignAssignment.getLead();
		ResidentialProperty property = lead.getProperty();
		JSONObject apiResponse = FullConciergeAPI.executeQuery(
			"SELECT Id, Lead_ID__c FROM Lead where Lead_ID__c="
				+ "'" + property.getId() + "'" );
		if( apiResponse != null ) {
		    if( apiResponse.getJSONArray( "records" ).length() > 0 ) {
			// Only a non-blank Id is taken; getString throws JSONException when the Id key is
			// absent, which ends the whole run.
			if( apiResponse.getJSONArray( "records" ).getJSONObject( 0 ).getString( "Id" ) != null && apiResponse.getJSONArray( "records" ).getJSONObject( 0 ).getString( "Id" ).trim().length() > 0 ) {
			    String confirmationNumber = apiResponse.getJSONArray( "records" ).getJSONObject( 0 ).getString( "Id" );
			    log.info( "Setting FC Confirmation # for Lead "
				    + property.getId() + " to " + confirmationNumber );
			    campaignAssignment.setConfirmationNumber( apiResponse.getJSONArray( "records" ).getJSONObject( 0 ).getString( "Id" ));
			}
		    }
		}
	    }
	} catch( HttpException e ) {
	    log.error( e,e );
	    return;
	} catch( IOException e ) {
	    log.error( e,e );
	    return;
	} catch( JSONException e ) {
	    log.error( e,e );
	    return;
	} finally {
	    // Close open connections
	    if( pi != null )pi.close();
	}
    }

    /**
     * Reads the INBOX over IMAP and returns [FC lead id, RWS id] pairs from unread messages sent
     * by FROM_EMAIL. The host comes from the imap.host system property, with a fallback default.
     * Messaging and IO errors are logged, and whatever pairs were collected so far are returned.
     * The folder is closed with expunge off because saveFolder stays false.
     */
    private static List<String[]> getFullConciergeConfirmations() {
	List<String[]> confirmations = new ArrayList<String[]>();
	Session session = InboxUtility.getSession( FC_EMAIL,FC_PASSWORD,System.getProperty("imap.host", "smtp.mandrillapp.com"),"mail.smtp.auth" );
	Message[] messages = null;
	Store store = null;
	Folder folder = null;
	boolean saveFolder = false;

	try {
	    store = session.getStore( "imap" );
	    store.connect( System.getProperty("imap.host", "smtp.mandrillapp.com"),FC_EMAIL,FC_PASSWORD );
	    folder = store.getFolder( "INBOX" );
	    folder.open( Folder.READ_WRITE );
	    messages = folder.getMessages();

	    for( Message message:messages ) {
		if( !message.getFlags().contains( Flags.Flag.SEEN ) && containsAddress( FROM_EMAIL,message.getFrom() ) ) {
		    // Assumes every matching message is multipart; other content would throw
		    // ClassCastException, which none of the catches here handle.
		    MimeMultipart content = (MimeMultipart) message.getContent();
		    String[] confirmation = getFullConciergeConfirmation( content );
		    // A pair is kept only when both ids were found; otherwise the subject is logged so the
		    // message can be traced.
		    if( confirmation[0] != null && confirmation[1] != null ) {
			confirmations.add( confirmation );
		    } else {
			log.error( "Failed to pull confirmation from " + message.getSubject() );
		    }
		}
	    }

	} catch( NoSuchProviderException e ) {
	    log.error( e,e );
	} catch( MessagingException e ) {
	    log.error( e,e );
	}catch( IOException e ) {
	    log.error( e,e );
	} finally {
	    try {
		if( folder != null && folder.isOpen() )folder.close( saveFolder );
	    } catch( MessagingException e ) {
		log.error( e,e );
	    }
	    try {
		if( store != null )store.close();
	    } catch( MessagingException e ) {
		log.error( e,e );
	    }
	}
	return confirmations;
    }

    /**
     * Scans only the first text/plain part: the break after its lines stops the loop, and non-text
     * parts before it are skipped. A later line with the same label overwrites an earlier one.
     * Example: "RWS ID: 4821 " yields "4821" in slot 1. Slots stay null when a label or a
     * text/plain part is missing.
     */
    private static String[] getFullConciergeConfirmation( MimeMultipart content ) throws MessagingException, IOException {
	String[] confirmation = new String[2];
	for( int i = 0; i < content.getCount(); i++ ) {
	    BodyPart bodyPart = content.getBodyPart( i );
	    if( !bodyPart.getContentType().contains( "text/plain" ) ) {
		continue;
	    }
	    String[] lines = bodyPart.getContent().toString().split( "\n" );
	    for( String line:lines ) {
		if( line.contains( FC_LEAD_ID ) ) {
		    confirmation[0] = line.replace( FC_LEAD_ID,"" ).trim();
		    log.info( FC_LEAD_ID + confirmation[0] );
		}
		if( line.contains( RWS_ID ) ) {
		    confirmation[1] = line.replace( RWS_ID,"" ).trim();
		    log.info( RWS_ID + confirmation[1] );
		}
	    }
	    break;
	}
	return confirmation;
    }

    /**
     * Property ids from all transfer-service campaigns are looked up in recalls, and each row's
     * disposition is sent with its confirmation number. HTTP, JSON and IO errors propagate to the
     * caller, but the recalls connection is still closed.
     */
    public static void updateFCTransferDispositions() throws HttpException, JSONException, IOException {
	PersistenceInterface pi = new PersistenceInterface( "recalls" );
	try {

	List<LeadRecipientCampaign> transferServiceCampaigns = getTransferServiceCampaigns( pi );

	List<Long> transferredPropertyIds = getTransferredLeadIds( transferServiceCampaigns );
	// The lookup is skipped on an empty id list, so no IN test is built with no values.
	List<Object[]> propertyInfos = transferredPropertyIds.size() > 0 ? getPropertyInfos( pi, transferredPropertyIds ) : new ArrayList<Object[]>();

	for( Object[] propertyInfo:propertyInfos ) {
	    // Indexes follow the projection order in getPropertyInfos: 0 is property.id, 7
	    // disposition, 8 the confirmation number. Reordering those projections breaks these casts.
	    LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) propertyInfo[7];
	    String confirmationNumber = (String) propertyInfo[8];
	    long propertyId = (Long) propertyInfo[0];

	    // Leads with no disposition yet have nothing to report, so the API is not called for them.
	    if( disposition == null ) {
		continue;
	    }

	    JSONObject response = FullConciergeAPI.updateLeadStatus( propertyId, confirmationNumber, disposition );
	    // A null response is logged as "Success"; a non-null one is logged as its JSON text.
	    log.info( "Updating Lead: " + propertyId + " w/ " + disposition + "\t" + confirmationNumber + "\t"
		    + ( response != null ? response.toString() : "Success" ) );
	}
	} finally {
	    pi.close();
	}
    }

    /**
     * Campaigns whose recipient has no crmDB are skipped. Ids from several campaigns are appended
     * without removing duplicates, so a property can be updated more than once.
     */
    private static List<Long> getTransferredLeadIds( List<LeadRecipientCampaign> campaigns ) {
	List<Long> propertyIds = new ArrayList<Long>();
	for( LeadRecipientCampaign campaign:campaigns ) {
	    String crmDB = campaign.getLeadRecipient().getCrmDB();
	    if( crmDB != null ) {
		propertyIds.addAll( getCRMTransferedChangedLeadIds( crmDB,campaign.getCrmProgram() ) );
	    }
	}
	return propertyIds;
    }

    /**
     * Returns one Object[] per matching lead whose campaign assignment has a confirmation number.
     * Element positions match the order of the PROJECTION criteria below, which the caller relies
     * on.
     */
    private static List<Object[]> getPropertyInfos( PersistenceInterface pi,List<Long> propertyIds ) {
	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
	constraints.add( new SearchCriteria( "property", "property", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "campaignAssignments", "campaignAssignment", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "campaignAssignment.confirmationNumber", "campaignAssignment.confirmationNumber", SearchCriteria.searchTypes.NOT_NULL ));
	constraints.add( new SearchCriteria( "property.id", propertyIds, SearchCriteria.searchTypes.IN ) );
	constraints.add( new SearchCriteria( "property.id", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.firstName", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.lastName", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.street", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.city", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.state", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "property.zipcode", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "disposition", "property", SearchCriteria.searchTypes.PROJECTION ) );
	constraints.add( new SearchCriteria( "campaignAssignment.confirmationNumber", "property", SearchCriteria.searchTypes.PROJECTION ) );
	return pi.searchClassByCriteria( Lead.class, constraints );
    }

    /**
     * Like getTransferredLeadIds, but it keeps each campaign's ids apart and takes every lead in
     * the program, not only recently changed ones. Campaigns without a crmDB get no map entry.
     */
    private static Map<LeadRecipientCampaign, List<Long>> getPropertyIdsByCampaign( List<LeadRecipientCampaign> transferServiceCampaigns ) {
	Map<LeadRecipientCampaign, List<Long>> propertyIdsByCampaign = new HashMap<LeadRecipientCampaign, List<Long>>();
	for( LeadRecipientCampaign campaign:transferServiceCampaigns ) {
	    String crmDB = campaign.getLeadRecipient().getCrmDB();
	    if( crmDB != null ) {
		List<Long> propertyIds = getCRMTransferedLeadIds( crmDB, campaign.getCrmProgram() );
		propertyIdsByCampaign.put( campaign, propertyIds );
	    }
	}
	return propertyIdsByCampaign;
    }

    /**
     * Opens a connection to the recipient's own CRM database and returns the recallChekPropertyId
     * of every lead in the given program. The cast to List<Long> is unchecked and relies on that
     * single projection.
     */
    private static List<Long> getCRMTransferedLeadIds( String crmDB,long crmProgram ) {
	List<Long> propertyInfo = new ArrayList<Long>();
	PersistenceInterface pi = new PersistenceInterface( crmDB );
	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
	constraints.add( new SearchCriteria( "property", "property", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "leadsProgram.id",crmProgram, SearchCriteria.searchTypes.EQUALITY ) );
	constraints.add( new SearchCriteria( "property.recallChekPropertyId", "property", SearchCriteria.searchTypes.PROJECTION ) );

	propertyInfo = pi.searchClassByCriteria( Lead.class, constraints );
	pi.close();

	return propertyInfo;
    }

    /**
     * Loads the campaigns that satisfy the transferService alias constraint; these are the
     * campaigns whose CRM databases are scanned for dispositions.
     */
    private static List<LeadRecipientCampaign> getTransferServiceCampaigns( PersistenceInterface pi ) {
	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
	constraints.add( new SearchCriteria( "transferService", "transferService", SearchCriteria.searchTypes.ALIAS ) );
	return pi.searchClassByCriteria( LeadRecipientCampaign.class, constraints );
    }

    /**
     * Same as getCRMTransferedLeadIds, but it also requires a field change event dated between one
     * day before now and now. Example: a run at 09:00 counts changes since 09:00 the previous day.
     * A lead with several changes in that window may appear more than once.
     */
    private static List<Long> getCRMTransferedChangedLeadIds( String crmDB,long crmProgram ) {
	List<Long> propertyInfo = new ArrayList<Long>();
	PersistenceInterface pi = new PersistenceInterface( crmDB );
	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
	constraints.add( new SearchCriteria( "property", "property", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "fieldChangeEvents", "fieldChangeEvent", SearchCriteria.searchTypes.ALIAS ) );
	constraints.add( new SearchCriteria( "leadsProgram.id",crmProgram, SearchCriteria.searchTypes.EQUALITY ) );
	constraints.add( new SearchCriteria( "fieldChangeEvent.changeDate",new DateTime().minusDays( 1 ).toDate(), new Date(),SearchCriteria.searchTypes.DATE) );
	constraints.add( new SearchCriteria( "property.recallChekPropertyId", "property", SearchCriteria.searchTypes.PROJECTION ) );

	propertyInfo = pi.searchClassByCriteria( Lead.class, constraints );
	pi.close();

	return propertyInfo;
    }
}
