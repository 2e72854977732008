/*
 * Sends property, lead and appliance data to a partner web API and records each confirmed send in
 * the property's options map. The batch entry points triggerReportLookup and submitAppliances
 * select ids with native SQL through a PersistenceInterface session, load each entity and hand it
 * to a per-item method. The per-item methods build a PorchProgram and PorchLead, serialize them
 * with Gson, pass the text through filterSpecialCharacters and call one of the HTTP helpers. Each
 * helper builds a fresh client with 30 second timeouts, adds the X-Auth-Token header and returns
 * the response body as a string or null. The options keys written after a send are the same keys
 * the batch queries test, so a property is picked up again only while its key is absent or older
 * than new recall data.
 */
package net.telrenor.data.export.leads;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class PorchUtility
{
  private static Logger log = Logger.getLogger( PorchUtility.class );

  public static final long LEAD_RECIPIENT_PORCH_ID = 263660725L;

  /**
   * Sent as the X-Auth-Token header value on every request made by postMethod, putMethod and
   * getMethod.
   */
  private static final String AUTH_TOKEN = "YOUR_PORCH_AUTH_TOKEN";
  private static final String PATH_INSPECTION = "/inspection";
  private static final String PATH_REPORT_AVAILABLE = "/recall-chek/report-available/";
  /**
   * Read once at class load: the porch.url system property overrides the built-in default, so
   * changing the property later at run time has no effect on this or on CONTACT_REPORT_URL.
   */
  private static final String BASE_URL = System.getProperty("porch.url", "https://api.porch.com/partners/residential-warranty-services");
  /**
   * getContactReport appends the property id and "/contact-report" to this.
   */
  private static final String CONTACT_REPORT_URL = BASE_URL + "/signal/";
  /**
   * Consent text that getTCPALanguage picks for the "Alarm" lead type; it goes into the PorchLead
   * payload.
   */
  private static final String TCPA_ALARM = "Your Inspector may have an affiliation with a third-party service provider (\"TPSP\") in order to offer you additional value-added services. By entering into this Agreement, you (a) authorize your inspector to provide your contact information (including by telephone using automated dialing technology) to the TPSP, (b) waive and release any restrictions that may prevent the TPSP from contacting you (including by telephone using automated dialing technology), and (c) authorize the TPSP to contact you (including by telephone using automated dialing technology) regarding special home alarm system offers.";
  /**
   * Consent text that getTCPALanguage picks for the "Concierge" lead type.
   */
  private static final String TCPA_CONCIERGE = "Your Inspector may have an affiliation with a third-party service provider (\"TPSP\") in order to offer you additional value-added services. By entering into this Agreement, you (a) authorize your inspector to provide your contact information (including by telephone using automated dialing technology) to the TPSP, (b) waive and release any restrictions that may prevent the TPSP from contacting you (including by telephone using automated dialing technology), and (c) authorize the TPSP to contact you (including by telephone using automated dialing technology) regarding special home alarm system offers.";
  /**
   * Consent text that getTCPALanguage picks for the "Porch" lead type.
   */
  private static final String TCPA_PORCH = "Providing great service is of the utmost importance to us. In order to confirm you have a great experience and to collect feedback, Porch, an independent 3rd party company will contact you after your inspection to collect a rating and review about the inspection and provide you with $100 or more of handyman services. You consent to have Porch, Porch Connection Specialist, and (only if you request help with specific services) providers of products and services call or text you at the number you have provided, including using automated, prerecorded or autodialed calls. You understand that you will receive an email introduction from Porch, and that you won't be contacted further if you opt-out via that email. You understand that your consent to marketing communications is not required to make a purchase."; 
  /**
   * Options key whose presence makes the submitAppliances query skip a property; submitAppliance
   * writes it only after a confirmed send.
   */
  private static final String PORCH_APPLIANCES_SENT = "porchAppliancesSent";
  /**
   * Options key holding the latest report-available trigger time. The second triggerReportLookup
   * query casts it to a timestamp, so its value must stay in the format that
   * FormatUtility.getDateTimeSQLString writes.
   */
  public static final String PORCH_RECALLS_SENT = "porchRecallsSent";
  /**
   * Lower bound on campaignassignment.leadsent in the submitAppliances query; it is spliced into
   * the SQL as a quoted literal, so it must keep a format the database parses as a timestamp.
   */
  private static final String PORCH_APPLIANCE_START_DATE = "2020-09-14 00:00:00";
  /**
   * Options key that optOutLead sets once the partner confirms the resent lead.
   */
  private static final String PORCH_OPT_OUT = "porchOptOut";
  /**
   * Options key set by optInLead and refreshed by submitLead; its presence turns on the expedited
   * flag through getPorchProgram in submitLead and submitAppliance.
   */
  public static final String PORCH_OPT_IN = "porchOptIN";
  
  // Company id used to identify the inspection company's properties
  private static final long PORCH_INSPECTION_COMPANY_ID = 738507982L;

  /**
   * Finds properties that need a report-available trigger and sends one for each. The first query
   * returns properties that have never been triggered (no PORCH_RECALLS_SENT option). The second
   * returns triggered properties that have an identified recall reported after the stored trigger
   * time. One query needs the option absent and the other needs it present, so the two lists never
   * share an id and concatenating them triggers each property once. Both queries compare
   * releasestatus with the enum ordinal, so reordering RecallChek.ReleaseStatus changes which rows
   * match.
   */
  public static void triggerReportLookup()
  {
    PersistenceInterface pi = new PersistenceInterface();
    // Get ResidentialProperty Id's where RecallChek is RELEASED and property belongs to the inspection company and there are no 'porchRecallsSent' property options yet
    String query = "select p.id from newproperties p " + 
        "left join newproperties_options o on (o.newproperties_id=p.id and o.mapkey='" + PORCH_RECALLS_SENT + "') inner join products rc on (rc.property=p.id and rc.dtype='RecallChek') " +
        "where rc.releasestatus=" + RecallChek.ReleaseStatus.RELEASED.ordinal() + " " +
        "and p.company=" + PORCH_INSPECTION_COMPANY_ID + " and o.mapkey is null";

    // Fetch the list of ResidentialProperty Id's
    @SuppressWarnings("unchecked")
    List<Long> propertyIds = pi.getSession().createSQLQuery(query).addScalar( "id", Hibernate.LONG ).list();

    // Get ResidentialProperty Id's where RecallChek is RELEASED and property belongs to the inspection company and current 'porchRecallsSent' less than any date_reported values (this covers updates/changes)
    query = "select distinct(p.id) from newproperties p inner join newproperties_options o on (o.newproperties_id=p.id and o.mapkey='" + PORCH_RECALLS_SENT + "') " +
        "inner join products rc on (rc.property=p.id and rc.dtype='RecallChek') inner join appliances a on a.recallchek=rc.id " +
        "inner join appliances_identifiedrecall air on air.appliances_id=a.id inner join identifiedrecall ir on ir.id=air.identifiedrecalls_id " +
        "where rc.releasestatus=" + RecallChek.ReleaseStatus.RELEASED.ordinal() + " and p.company=" + PORCH_INSPECTION_COMPANY_ID + " " + 
        "and ir.datereported > cast(o.element as timestamp without time zone)";

    // Fetch the list of ResidentialProperty Id's and add to the main list from above
    propertyIds.addAll(pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list());
    // The lists hold plain ids, so this session can close before the per-property loop opens its
    // own.
    pi.close();
    
    triggerReportLookup(propertyIds);
  }
  
  /**
   * Loads each property by id and triggers its report lookup, replacing the session along the way.
   * The swap happens when the index is a nonzero multiple of 100. With 250 ids the session is
   * replaced after indices 100 and 200, the first session serves 101 properties, and three
   * sessions are used in all.
   */
  private static void triggerReportLookup(List<Long> propertyIds)
  {
    PersistenceInterface pi = new PersistenceInterface();
    for (int i = 0; i < propertyIds.size(); i++)
    {
      long propertyId = propertyIds.get(i);
      // The queries select only properties joined to a RecallChek product, and the log line below
      // relies on that when it reads getRecallChek.
      ResidentialProperty property = DatabaseRoutines.getObjectById( pi, propertyId, ResidentialProperty.class );
      log.info("Triggering Porch Report Lookup for " + property.getId() + "\t" + property.getRecallChek().getReleaseStatus() + "\t" + property.getRecallChek().getAppliances1().size());
      PorchUtility.submitRecallCheckReportAvailable( property );
      if (i != 0 && i % 100 == 0)
      {
        // The old session is closed after the current property has been processed, so the next
        // getObjectById loads from the fresh session.
        pi.close();
        pi = new PersistenceInterface();
      }
    }
    pi.close();
  }
  
  /**
   * Posts with no body to the report-available path for this property and treats only a 204 reply
   * as success. postMethod turns a 204 into the string "204", so any other status, a body returned
   * with another code, or an IOException (null) leaves sent false and only logs an error.
   */
  public static void submitRecallCheckReportAvailable( ResidentialProperty property )
  {
    String response = postMethod( BASE_URL + PATH_REPORT_AVAILABLE + property.getId(), null, AUTH_TOKEN );
    boolean sent = "204".equals( response );
    if (sent )
    {
      // Save the date that Porch was sent
      Date currentDate = new Date();
      // The fixed key holds the latest trigger time and is what the second triggerReportLookup
      // query compares against. The second key adds currentDate.getTime() in milliseconds as a
      // suffix, so each successful trigger keeps its own history entry.
      property.getOptions().put( PORCH_RECALLS_SENT, FormatUtility.getDateTimeSQLString( currentDate ) );
      property.getOptions().put( PORCH_RECALLS_SENT + "_" + currentDate.getTime(), FormatUtility.getDateTimeSQLString( currentDate ) );
    }
    else
    {
      log.error( "Failed to trigger report lookup for property " + property.getId() );
    }
  }
  
  /**
   * Sends appliance data for lead assignments in the two listed campaigns whose lead was sent on
   * or after PORCH_APPLIANCE_START_DATE, whose property has no PORCH_APPLIANCES_SENT option and
   * whose RecallChek has releasestatus 0. Rows come in ascending assignment id, and the session is
   * renewed on the same nonzero-multiple-of-100 schedule as triggerReportLookup.
   */
  public static void submitAppliances()
  {
    PersistenceInterface pi = new PersistenceInterface();
    String query = "select ca.id from newproperties p " +
      "left join newproperties_options o on (o.newproperties_id=p.id and o.mapkey='" + PORCH_APPLIANCES_SENT + "') " +
      "inner join products lead on (lead.property=p.id and lead.dtype='Lead') inner join campaignassignment ca on ca.lead_id=lead.id " + 
      "inner join products rc on (rc.property=p.id and rc.dtype='RecallChek') where ca.leadsent >= '" + PORCH_APPLIANCE_START_DATE + "' and ca.leadrecipientcampaign_id in (274216397, 274216382) and o.mapkey is null and rc.releasestatus=0 order by 1 asc;";
    
    // Fetch the list of CampaignAssignment Id's
    @SuppressWarnings("unchecked")
    List<Long> campaignAssignmentIds = pi.getSession().createSQLQuery(query).addScalar( "id", Hibernate.LONG ).list();
    
    // Loop through the CampaignAssignment records
    for (int i = 0; i < campaignAssignmentIds.size(); i++)
    {
      // Get the associated CampaignAssignment records using their Id's
      Long id = campaignAssignmentIds.get(i);
      CampaignAssignment campaignAssignment = DatabaseRoutines.getObjectById( pi, id, CampaignAssignment.class );
      ResidentialProperty property = campaignAssignment.getLead().getProperty();
      log.info("Sending Appliance Data to Porch for " + property.getId() + "\t" + campaignAssignment.getLeadRecipientCampaign().getCampaignName() + "\t" + campaignAssignment.getLeadSent() + "\t" + property.getRecallChek().getReleaseStatus() + "\t" + property.getRecallChek().getAppliances1().size());
      // The boolean result is not checked here. A failed send leaves PORCH_APPLIANCES_SENT unset,
      // so a later run selects the same assignment again while the other query conditions still
      // hold.
      PorchUtility.submitAppliance( campaignAssignment );
      if (i != 0 && i % 100 == 0)
      {
        pi.close();
        pi = new PersistenceInterface();
      }
    }
    pi.close();
  }
  
  /**
   * Builds the consent text and program from the campaign's lead type, sends the property with its
   * appliance list, and records PORCH_APPLIANCES_SENT only when a reference id comes back. The
   * "porchOptIN" literal checked below is the same key as PORCH_OPT_IN, so a property opted in
   * through optInLead is sent as expedited.
   */
  public static boolean submitAppliance( CampaignAssignment campaignAssignment )
  {
    // Get TCPA language
    String tcpaLanguage = getTCPALanguage(campaignAssignment.getLeadRecipientCampaign().getLeadType() );

    // Check modifiers for the Free ISN flag
    boolean freeISN = campaignAssignment.getModifiers().containsKey("Free ISN");
    
    // Check properties for 'porchOptIN', if it exists set EXPEDITED to "true"
    boolean optIn = campaignAssignment.getLead().getProperty().getOptions().containsKey("porchOptIN");
    
    // Set Porch Segment & Expedited based on Lead Type
    PorchProgram porchProgram = getPorchProgram(campaignAssignment.getLeadRecipientCampaign().getLeadType(), freeISN, optIn);

    // Submit the appliance data
    String confirmation = submitAppliance(campaignAssignment.getLead().getProperty(), porchProgram, tcpaLanguage);

    // Check if it was sent
    boolean sent = (confirmation != null);
    if (sent)
    {
      // Save the date that Porch was sent
      campaignAssignment.getLead().getProperty().getOptions().put( PORCH_APPLIANCES_SENT, FormatUtility.getDateTimeSQLString( new Date() ) );
    }
    // True only for a non-null reference id; an error reply or an empty body both give false.
    return sent;
  }
  
  /**
   * Follows the same request and response flow as the three-argument submitLead, except that the
   * PorchLead also carries the RecallChek appliances. Gson returns null for a null or empty body,
   * and that case is logged as no response. The confirmation comes only from the body's reference
   * id, so a reply that carries an error and no body returns null.
   */
  private static String submitAppliance(ResidentialProperty property, PorchProgram porchProgram, String tcpaLanguage)
  {
    // Create the PorchLead object
    PorchLead porchLead = new PorchLead( property, porchProgram, tcpaLanguage, property.getRecallChek().getAppliances1());
    
    // Convert PorchLead object into JSON format
    String requestJson = filterSpecialCharacters( new Gson().toJson( porchLead ) );
    log.info("Request: " + requestJson);

    // Submit PorchLead object to Porch using PUT method
    String responseJson = putMethod( BASE_URL + PATH_INSPECTION, requestJson, AUTH_TOKEN );
    log.info("Response: " + responseJson);

    // Convert JSON response/confirmation to PorchResponse object
    PorchResponse porchResponse = new Gson().fromJson( responseJson, PorchResponse.class );
    
    // Get the Porch reference Id
    String confirmation = (porchResponse != null && porchResponse.getBody() != null) ? porchResponse.getBody().getReferenceId() : null;
    if (porchResponse == null)
    {
      log.error("No Response from Porch for property " + property.getId());
    }
    else if (porchResponse.getError() != null)
    {
      log.error("Porch Error Code: " + porchResponse.getError().getCode());
      log.error("Porch Error Message: " + porchResponse.getError().getMessage());
    }
    else
    {
      log.info("Porch Confirmation: " + confirmation + " for property " + property.getId());
    }
    
    return confirmation;
  }
  
  /**
   * Sends each assignment in list order through submitLead(CampaignAssignment). Results are not
   * collected, so success shows only in the fields set on each assignment.
   */
  public static void submitLeads(List<CampaignAssignment> campaignAssignments)
  {
    // Loop through the CampaignAssignments
    for (CampaignAssignment ca : campaignAssignments)
    {
      submitLead(ca);
    }
  }
  
  /**
   * Resends the lead with no consent text and expedited left unset, then records PORCH_OPT_OUT on
   * success. Unlike submitLead, it does not change the assignment's confirmation number, send date
   * or destination.
   */
  public static String optOutLead(CampaignAssignment ca)
  {
    // Check modifiers for the Free ISN flag
    boolean freeISN = ca.getModifiers().containsKey("Free ISN");
    
    // Set Porch Segment based on Lead Type without flagging EXPEDITED
    PorchProgram porchProgram = getPorchProgram(ca.getLeadRecipientCampaign().getLeadType(), freeISN, false);

    // Submit the lead data
    String confirmation = submitLead(ca.getLead().getProperty(), porchProgram, null);
      
    // Check if it was sent
    if (confirmation != null)
    {
      ca.getLead().getProperty().getOptions().put( PORCH_OPT_OUT, FormatUtility.getDateTimeSQLString( new Date() ) );
    }

    return confirmation;
  }
  
  /**
   * Resends the lead with the lead type's consent text and expedited forced on, then stamps
   * PORCH_OPT_IN, which later submitLead and submitAppliance calls read to keep the expedited
   * flag.
   */
  public static String optInLead(CampaignAssignment ca)
  {
    // Get TCPA language
    String tcpaLanguage = getTCPALanguage(ca.getLeadRecipientCampaign().getLeadType());

    // Check modifiers for the Free ISN flag
    boolean freeISN = ca.getModifiers().containsKey("Free ISN");
    
    // Set Porch Segment based on Lead Type and EXPEDITED to "true"
    PorchProgram porchProgram = getPorchProgram(ca.getLeadRecipientCampaign().getLeadType(), freeISN, true);

    // Submit the lead data
    String confirmation = submitLead(ca.getLead().getProperty(), porchProgram, tcpaLanguage);
      
    // Check if it was sent
    if (confirmation != null)
    {
      ca.getLead().getProperty().getOptions().put( PORCH_OPT_IN, FormatUtility.getDateTimeSQLString( new Date() ) );
    }

    return confirmation;
  }
  
  /**
   * The main send path for a lead assignment; the expedited flag follows whether the property
   * already has PORCH_OPT_IN. On success the assignment gets the reference id as its confirmation
   * number, the send time and the inspection URL. On failure nothing on the assignment changes and
   * null is returned.
   */
  public static String submitLead(CampaignAssignment ca)
  {
    // Get TCPA language
    String tcpaLanguage = getTCPALanguage(ca.getLeadRecipientCampaign().getLeadType());

    // Check modifiers for the Free ISN flag
    boolean freeISN = ca.getModifiers().containsKey("Free ISN");
    
    // Check properties for 'porchOptIN', if it exists set EXPEDITED to "true"
    boolean optIn = ca.getLead().getProperty().getOptions().containsKey(PORCH_OPT_IN);
    
    // Set Porch Segment & Expedited based on Lead Type
    PorchProgram porchProgram = getPorchProgram(ca.getLeadRecipientCampaign().getLeadType(), freeISN, optIn);

    // Submit the lead data
    String confirmation = submitLead(ca.getLead().getProperty(), porchProgram, tcpaLanguage);
      
    // Check if it was sent
    if (confirmation != null)
    {
      // Set the confirmation
      ca.setConfirmationNumber( confirmation );
      ca.setLeadSent( new Date() );
      ca.setSentTo( BASE_URL + PATH_INSPECTION );
      
      // Refresh property option 'porchOptIN' if the property was opted in
      if (optIn)
      {
        // Only a property that is already opted in gets its PORCH_OPT_IN time refreshed; a send
        // never creates the key.
        ca.getLead().getProperty().getOptions().put(PORCH_OPT_IN, FormatUtility.getDateTimeSQLString(new Date()));
      }
    }
    
    return confirmation;
  }
  
  /**
   * Builds a PorchLead without appliances, PUTs it to the inspection path and returns the body's
   * reference id or null. tcpaLanguage may be null: optOutLead passes null, and getTCPALanguage
   * returns null for lead types other than Alarm, Concierge and Porch.
   */
  public static String submitLead(ResidentialProperty property, PorchProgram porchProgram, String tcpaLanguage)
  {
    // Create the PorchLead object
    PorchLead porchLead = new PorchLead( property, porchProgram, tcpaLanguage);
    
    // Convert PorchLead object into JSON format
    String requestJson = filterSpecialCharacters( new Gson().toJson( porchLead ) );

    log.info("Request: " + requestJson);

    // Submit PorchLead object to Porch using PUT method
    String responseJson = putMethod( BASE_URL + PATH_INSPECTION, requestJson, AUTH_TOKEN );
    
    log.info("Response: " + responseJson);

    // Convert JSON response/confirmation to PorchResponse object
    PorchResponse porchResponse = new Gson().fromJson( responseJson, PorchResponse.class );
    
    // Get the Porch reference Id
    String confirmation = (porchResponse != null && porchResponse.getBody() != null) ? porchResponse.getBody().getReferenceId() : null;
    if (porchResponse == null)
    {
      log.error("No Response from Porch for property " + property.getId());
    }
    else if (porchResponse.getError() != null)
    {
      log.error("Porch Error Code: " + porchResponse.getError().getCode());
      log.error("Porch Error Message: " + porchResponse.getError().getMessage());
    }
    else
    {
      log.info("Porch Confirmation: " + confirmation + " for property " + property.getId());
    }
    
    return confirmation;
  }
  
  /**
   * Fetches the contact report for a property id and returns the whole parsed reply, error object
   * included, so callers must check getError themselves. Null means no usable content was read,
   * because of an IOException or an empty body.
   */
  public static PorchResponse getContactReport( long propertyId )
  {
    String url = CONTACT_REPORT_URL + propertyId + "/contact-report";
    String responseJson = getMethod( url, AUTH_TOKEN );
    
    log.info("Contact Report Response: " + responseJson);
    
    PorchResponse porchResponse = new Gson().fromJson( responseJson, PorchResponse.class );
    
    if (porchResponse == null)
    {
      log.error("No Response from Porch Contract Report for " + propertyId);
    }
    else if (porchResponse.getError() != null)
    {
      log.error("Porch Error Code: " + porchResponse.getError().getCode());
      log.error("Porch Error Message: " + porchResponse.getError().getMessage());
    }
    
    return porchResponse;
  }
  
  /**
   * Sends a POST with the X-Auth-Token header and adds a JSON body only when ValidationUtility
   * accepts json, so a null json sends no body, as in submitRecallCheckReportAvailable. Returns
   * the body text, the string "204" for a 204 status, or null when an IOException happens before
   * any content is read.
   */
  private static String postMethod(String url, String json, String authToken)
  {
    log.info( "Posting to " + url );
    String content = null;
    HttpParams httpParams = new BasicHttpParams();
    // The connect timeout and the socket read timeout are both 30000 milliseconds, which is 30
    // seconds.
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000 );
    HttpConnectionParams.setSoTimeout(httpParams, 30000 );
    HttpClient httpclient = new DefaultHttpClient(httpParams);
    HttpPost post = new HttpPost( url );
    try
    {
      post.addHeader( "X-Auth-Token", authToken );
      if (ValidationUtility.isValidString( json ))
      {
        StringEntity stringEntity = new StringEntity( json );
        post.addHeader( "Content-type", "application/json" );
        post.setEntity(stringEntity);
      }
      HttpResponse response = httpclient.execute(post);
      HttpEntity entity = response.getEntity();
      // A reply may carry no entity, and then content stays null unless the 204 branch below sets
      // it.
      if (entity != null && entity.getContent() != null)
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
        String line; 
        content = "";
        // Lines are joined without separators, so any line breaks in the body are dropped.
        while ((line = reader.readLine()) != null) 
          content += line;
        reader.close();
      }
      // A 204 (No Content) response is reported as the status code itself
      if (response.getStatusLine().getStatusCode() == 204)
      {
        content = Integer.toString( response.getStatusLine().getStatusCode() );
      }
      log.info( "Status: " + response.getStatusLine().getStatusCode() + " " + content );
    }
    catch (IOException e)
    {
      log.error(e,e);
    }
    finally
    {
      // Each call builds a new client and shuts its connection manager down here, so no connection
      // is reused between requests, and the shutdown runs even after an exception.
      httpclient.getConnectionManager().shutdown();
    }
    return content;
  }

  /**
   * Sends a PUT with a JSON body and the auth header and returns the body text joined without line
   * breaks, or null if an IOException is thrown before reading starts. Unlike postMethod, it
   * treats no status code specially, so callers judge success only from the parsed body.
   */
  private static String putMethod(String url, String json, String authToken)
  {
    String content = null;
    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000 );
    HttpConnectionParams.setSoTimeout(httpParams, 30000 );
    HttpClient httpclient = new DefaultHttpClient(httpParams);
    HttpPut put = new HttpPut( url );
    try
    {
      // Both callers pass filtered Gson output, so the request body is always present.
      StringEntity stringEntity = new StringEntity( json );
      put.addHeader( "Content-type", "application/json" );
      put.addHeader("X-Auth-Token", authToken );
      put.setEntity(stringEntity);
      HttpResponse response = httpclient.execute(put);
      HttpEntity entity = response.getEntity();
      BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
      String line; 
      content = "";
      while ((line = reader.readLine()) != null) 
        content += line;
      reader.close();
    }
    catch (IOException e)
    {
      log.error(e,e);
    }
    finally
    {
      httpclient.getConnectionManager().shutdown();
    }
    return content;
  }
  
  /**
   * Uses the same pattern as putMethod for a GET that carries only the auth header;
   * getContactReport is its caller.
   */
  private static String getMethod(String url, String authToken )
  {
    String content = null;
    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, 30000 );
    HttpConnectionParams.setSoTimeout(httpParams, 30000 );
    HttpClient httpclient = new DefaultHttpClient(httpParams);
    HttpGet get = new HttpGet( url );
    try
    {
      get.addHeader( "X-Auth-Token", authToken );
      HttpResponse response = httpclient.execute(get);
      HttpEntity entity = response.getEntity();
      BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
      String line; 
      content = "";
      while ((line = reader.readLine()) != null) 
        content += line;
      reader.close();
    }
    catch (IOException e)
    {
      log.error(e,e);
    }
    finally
    {
      httpclient.getConnectionManager().shutdown();
    }
    return content;
  }
  
  /**
   * Maps the campaign lead type to its consent text by exact, case-sensitive match. Any other
   * value, including null, gives null, and that null is then passed to PorchLead.
   */
  private static String getTCPALanguage( String leadType )
  {
    // Set TCPA language
    String tcpaLanguage = null;
    if ("Alarm".equals(leadType))
    {
      tcpaLanguage = TCPA_ALARM;
    }
    else if ("Concierge".equals(leadType))
    {
      tcpaLanguage = TCPA_CONCIERGE;
    }
    else if ("Porch".equals(leadType))
    {
      tcpaLanguage = TCPA_PORCH;
    }
    return tcpaLanguage;
  }
    
  /**
   * Chooses the segment with the same exact lead-type match as getTCPALanguage and sets expedited
   * only when optIn is true; for an unknown lead type the program is returned with no segment.
   * Example: lead type "Porch" with optIn true gives segment PORCH_CONCIERGE and expedited true.
   */
  private static PorchProgram getPorchProgram( String leadType, boolean freeISN, boolean optIn )
  {
    PorchProgram program = new PorchProgram();
    
    // Set Porch Segment based on Lead Type
    if ("Alarm".equals(leadType))
    {
      program.setSegment( "OFF_BRAND_CONCIERGE_SECURITY_ONLY" );
    }
    else if ("Concierge".equals(leadType))
    {
      program.setSegment( "OFF_BRAND_CONCIERGE" );
    }
    else if ("Porch".equals(leadType))
    {
      program.setSegment( "PORCH_CONCIERGE" );
    }
    if (optIn)
    {
      program.setExpedited( true );
    }
    return program;
  }
  
  /**
   * Splits the emails string with SendEmail.getEmailList and returns the first entry, or null when
   * the list is empty.
   */
  public static String getEmail(String emails)
  {
      List<String> emailList = SendEmail.getEmailList( emails );
      return (emailList.size() > 0) ? emailList.get(0) : null;
  }
  
  public static String filterSpecialCharacters( String value )
  {
    String filteredValue = value;

    // replaceAll treats its first argument as a regex, but none of these single characters has
    // regex meaning, so each one matches literally.
    filteredValue = filteredValue.replaceAll( "\u00EB", "\\\\u00EB" );
    filteredValue = filteredValue.replaceAll( "\u00ED", "\\\\u00ED" );
    filteredValue = filteredValue.replaceAll( "\u00F1", "\\\\u00F1" );
    filteredValue = filteredValue.replaceAll( "\u00E9", "\\\\u00E9" );
    filteredValue = filteredValue.replaceAll( "\u00E8", "\\\\u00E8" );
    filteredValue = filteredValue.replaceAll( "\u00E1", "\\\\u00E1" );
    filteredValue = filteredValue.replaceAll( "\u00C1", "\\\\u00C1" );
    filteredValue = filteredValue.replaceAll( "\u00EA", "\\\\u00EA" );
    filteredValue = filteredValue.replaceAll( "\u00B0", "\\\\u00B0" );
    filteredValue = filteredValue.replaceAll( "\u00C9", "\\\\u00C9" );
    filteredValue = filteredValue.replaceAll( "\u00F3", "\\\\u00F3" );
    filteredValue = filteredValue.replaceAll( "\u00E2", "\\\\u00E2" );
    filteredValue = filteredValue.replaceAll( "\u00E0", "\\\\u00E0" );
    filteredValue = filteredValue.replaceAll( "\u00F4", "\\\\u00F4" );
    filteredValue = filteredValue.replaceAll( "\u00EE", "\\\\u00EE" );
    filteredValue = filteredValue.replaceAll( "\u00FA", "\\\\u00FA" );
    filteredValue = filteredValue.replaceAll( "\u00E3", "\\\\u00E3" );
    // This code point is deleted instead of escaped.
    filteredValue = filteredValue.replaceAll( "\u00AE", "" );
    return filteredValue;
  }
}
