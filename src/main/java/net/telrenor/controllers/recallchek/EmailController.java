/*
 * Runs the scheduled outgoing mail batch for inspected properties and their leads. Each top-level
 * job opens its own PersistenceInterface session, loads entities through search criteria or SQL,
 * changes them and closes the session in a finally block. The entry point refuses to start while
 * another instance runs and launches a database analyze script. It then builds an instance whose
 * constructor sends pending RecallChek reports and then eligible-policy emails, and afterwards
 * sends the one-on-one mails and runs the Porch utility steps. Sending a report changes its
 * release status, records an email event per recipient and, once released, uploads it to
 * NXTInspekt.
 */
package net.telrenor.controllers.recallchek;

import static net.telrenor.data.alarmleads.LeadCallEvent.Disposition.Do_Not_Call;
import static net.telrenor.data.alarmleads.LeadCallEvent.Disposition.Not_Interested;
import static net.telrenor.util.DatabaseRoutines.getAgentByEmail;
import static net.telrenor.util.DatabaseRoutines.getEligiblePoliciesEmailSent;
import static net.telrenor.util.DatabaseRoutines.getObjectById;
import static net.telrenor.util.DatabaseRoutines.getPolicyEligiblePropertiesToEmail;
import static net.telrenor.util.DatabaseRoutines.getPropertyIdsByReleaseStatus;
import static net.telrenor.util.DatabaseRoutines.getWarrantyEmailCompanyProjections;
import static net.telrenor.util.EmailUtility.sendInvalidLeadInfo;
import static net.telrenor.util.LeadUtility.isLeadSubmissionExpired;
import static net.telrenor.util.LeadUtility.isPhoneNumberReal;
import static net.telrenor.util.LeadUtility.isValidlyInvalid;
import static net.telrenor.util.ResidentialPropertyUtil.getEmailsOfType;
import static net.telrenor.util.ResidentialPropertyUtil.getInspector;
import static net.rws.common.FormatUtility.adjustDateBeginningOfDay;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.BillableGroup.AccountStatus;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.export.nxtinspekt.NXTInspekt;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RecallChek.ReleaseStatus;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * Instances hold only the test flag; everything shared between jobs lives in static constants. The
 * static jobs can therefore run without an instance, and constructing an instance is itself what
 * starts the report and warranty runs.
 */
public class EmailController {
    private static Logger log = Logger.getLogger(EmailController.class);

    /**
     * Milliseconds the report sender sleeps before its single retry of a failed send. 60000 ms is
     * one minute, and the whole batch thread is blocked that long for each recipient whose first
     * attempt fails.
     */
    private static final long FAILED_DELAY = 60000;

    /**
     * Character count of each id from generateEncryptedId; these ids are embedded in report and
     * survey links.
     */
    public static int ENCRYPTED_ID_LENGTH = 20;

    /**
     * One shared SecureRandom feeds every generated id, so ids come from a cryptographic generator
     * rather than java.util.Random.
     */
    private static final SecureRandom ENCRYPTED_ID_RANDOM = new SecureRandom();

    private boolean test = false;

    /**
     * Buyer's-agent addresses whose properties must not get a RecallChek release.
     * isEmailNoRecallChek matches them as lowercase substrings of the property's agent email
     * string.
     */
    private static final String[] agentsNoRecallChek = {
            "blocked.agent1@mail.example"
            ,"blocked.agent2@mail.example"
            ,"blocked.agent3@mail.example"
            ,"blocked.agent4@mail.example"
    };

    /**
     * Client addresses that are stripped from a property's client emails before a report goes out;
     * the report is still sent to the other recipient types.
     */
    private static final String[] clientsNoRecallChek = { 
        "blocked.client1@mail.example"
      , "blocked.client2@mail.example"
    };    

    /**
     * Built once, at class load, from getAutoDispositions. validateLeads looks up both property
     * phone numbers here by exact string, so only numbers stored in the same unformatted digit
     * form match.
     */
    private static final Map<String, Disposition> autoDispositions = getAutoDispositions();
    
    /**
     * Shell command line for psql, with host and script path taken from the system properties
     * db.host and analyze.sql when set and from the built-in defaults otherwise. The -w option
     * tells psql never to prompt for a password, so it needs one from elsewhere or fails.
     */
    private static final String ANALYZE_COMMAND = "psql -w -h " + System.getProperty("db.host", "db.portal.example") + " -U postgres -f " + System.getProperty("analyze.sql", "/home/operator/sql/analyze.sql") + " recalls";

    /**
     * Steps run in a fixed order and share one try block, so an exception in any step is logged
     * and skips every later step. Reports and warranties run inside the constructor, before the
     * one-on-one mails.
     */
    public static void main(String... args){
        try {
            // Prevents overlapping runs, since the jobs below read pending work when they start
            // and a second run could pick up the same items.
            if(ControllerUtility.isProcessRunning(EmailController.class.getName())){
                log.error("Cannot start EmailController while existing process running. Shutting down");
                return;
            }
            
            // Runtime.exec starts psql and returns at once; nothing here waits for it or reads its
            // output, so the analyze runs alongside the mail jobs.
            Runtime.getRuntime().exec(ANALYZE_COMMAND);
            
            // The instance is discarded; constructing it is what sends the pending reports and
            // then the warranty policy emails.
            new EmailController();
            
            // The confirmation goes to companies whose one-on-one is tomorrow; the no-show mail
            // goes to those whose one-on-one was yesterday and is still not complete.
            sendOneOnOneConfirmation();
            sendOneOnOneNoShow();
            
            // Porch steps run last, after all mail work, and are skipped if an earlier step threw.
            PorchUtility.submitAppliances();
            PorchUtility.triggerReportLookup();
        } catch (Exception e){
            log.error(e,e);
        }        
    }

    /**
     * Reports run before warranties. sendReports catches its own exceptions, so warranty sending
     * still happens, but an exception from sendWarranties propagates to the caller.
     */
    public EmailController(){
        sendReports();
        sendWarranties();
    }

    /**
     * Passing false behaves exactly like the no-argument constructor.
     */
    public EmailController(boolean test){
        this.test = test; 

        // In test mode nothing is sent; the instance only serves the calls made on it.
        if(!test){
            sendReports();
            sendWarranties();
        }
    }

    /**
     * Scans recent leads that are valid, unapproved, unassigned and without an encrypted id, and
     * settles each one. An inactive program invalidates the lead, and a listed phone number gets a
     * fixed disposition. Otherwise the first check that applies, out of expiry, phone format,
     * phone reality and duplicate count, decides the outcome. Exceptions propagate to the caller
     * after the session is closed.
     */
    public static void validateLeads(){
        PersistenceInterface pi = null;
        
        try {
            pi = new PersistenceInterface();
            
            // The two ALIAS criteria create joins, so the criteria below can filter on property
            // and leads-program fields.
            List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
            constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
            constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS));
            // The window runs from the first moment of the day seven days back up to the moment of
            // the run. A run at any time on day D covers submissions from the start of D-7 onward.
            constraints.add(new SearchCriteria("property.dateSubmitted", FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(7).toDate()), new Date(), SearchCriteria.searchTypes.DATE)); //Get  all leads submitted in past 7 days
            constraints.add(new SearchCriteria("campaignAssignments", "", SearchCriteria.searchTypes.IS_EMPTY)); //Get all leads that have not been assigned
            constraints.add(new SearchCriteria("encryptedId", "", SearchCriteria.searchTypes.NULL)); //Get all leads without encrypted id
            constraints.add(new SearchCriteria("assignedTo", "", SearchCriteria.searchTypes.NULL)); //Get all leads not assigned
            // Only leads still marked valid and not yet approved are selected, so a lead
            // invalidated below, or given an encrypted id, drops out of later runs.
            constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
            constraints.add(new SearchCriteria("approved", false, SearchCriteria.searchTypes.EQUALITY));
            
            // The id projection makes the search return a list of Long ids rather than entities.
            // Each lead is then loaded by id, which lets the session be replaced partway through
            // the loop.
            constraints.add(new SearchCriteria("id", false, SearchCriteria.searchTypes.PROJECTION));

            List<Long> alarmLeads = pi.searchClassByCriteria(Lead.class, constraints);
            int i = 1;
            
            for(Long leadId: alarmLeads){    
                // i starts at 1 and is incremented after this test. The session is therefore
                // closed and reopened just before the 100th, 200th and later leads are loaded, so
                // no session holds more than about a hundred of them.
                if(i % 100 == 0) {
                    pi.close();
                    pi = new PersistenceInterface();
                }
                
                i++;
                
                // Loads through whichever session is current; when no lead is found, the null
                // check below skips the id.
                Lead lead = getObjectById(pi, leadId, Lead.class);
                
                if(lead == null){
                    continue;
                }
                
                ResidentialProperty property = lead.getProperty();
                log.info("Checking lead for property " + property.getId());
                
                // A lead whose program is inactive is invalidated and skipped before the encrypted
                // id step, so it gets neither an id nor a disposition.
                if(!lead.getProperty().getNewLeadsProgram().isActive()) { //Validate the lead
                    lead.setValid(false);
                    continue;
                }
                
                // The query selects only leads without an id, so in practice each lead reaching
                // this point receives a new id of ENCRYPTED_ID_LENGTH characters.
                if(lead.getEncryptedId() == null) {
                    lead.setEncryptedId(generateEncryptedId());//Create encrypted id if null
                }
              
                // A match on either number takes priority over every other check. If both numbers
                // are listed, the primary number's disposition wins because the ternary tests it
                // first. For example, a primary listed as Do_Not_Call and an alternate listed as
                // Not_Interested yield Do_Not_Call.
                if(autoDispositions.containsKey(property.getPhoneNumber()) || autoDispositions.containsKey(property.getAlternatePhoneNumber())){
                    Disposition autoDisposition = autoDispositions.containsKey(property.getPhoneNumber())? autoDispositions.get(property.getPhoneNumber()) : autoDispositions.get(property.getAlternatePhoneNumber()); 
                    log.info("Auto-Dispositioning Lead " + leadId + " to " + autoDisposition);
                    
                    lead.setDisposition(autoDisposition);
                } else {             
                    // Only the first check that applies acts, in this order: expiry, then programs
                    // that do not need a phone (left untouched), then format, reality and
                    // duplicates. A lead that passes all of them keeps its current disposition.
                    if(isLeadSubmissionExpired(lead)) {
                        lead.setDisposition(Disposition.Expired);
                    } else if(!property.getNewLeadsProgram().isRequiresPhoneNumber()) {
                        continue;
                    } else if(!ValidationUtility.isValidPhoneNumberFormatMany(property.getPhoneNumber()) 
                            && !ValidationUtility.isValidPhoneNumberFormatMany(property.getAlternatePhoneNumber())){
                        // Reached only when both numbers fail the format check; one well-formed
                        // number is enough to go on. A missing-info email is sent and both numbers
                        // are cleared, while the disposition is left as it was.
                        EmailUtility.sendMissingLeadInfo(lead);
                        lead.getProperty().setPhoneNumber(null);
                        lead.getProperty().setAlternatePhoneNumber(null);    
                        log.warn("Insufficient Lead Information.  Not sending lead for property " + property.getId());
                    } else if(!isPhoneNumberReal(property.getPhoneNumber()) 
                            && !isPhoneNumberReal(property.getAlternatePhoneNumber())){
                        // As with the format check, a single real number is enough to pass. The
                        // disposition is set before sendInvalidLeadInfo, so the notice carries
                        // Invalid_Number.
                        lead.setDisposition(Disposition.Invalid_Number);   
                        EmailUtility.sendInvalidLeadInfo(lead, lead.getDisposition());
                        log.warn("Invalid Phone Number.  Invalidating lead for property " + property.getId());
                    } else if(LeadUtility.getNumberOfDuplicates(pi, lead) >= LeadUtility.MAX_DUPLICATES) {
                        // Counting uses the current session and runs only after both phone checks
                        // pass. The comparison is >=, so a count equal to MAX_DUPLICATES is
                        // already rejected.
                        lead.setDisposition(Disposition.Too_Many_Duplicates);
                        EmailUtility.sendInvalidLeadInfo(lead, lead.getDisposition());
                        log.warn("Too many phone numbers submitted.  Invalidating lead for property " + property.getId());
                    }
                }
            }           
        } finally {
            // Closes whichever session is current, including one reopened inside the loop.
            if(pi != null){
                pi.close();
            }
        }
    }

    /**
     * Start and end of 0 select the default character range, and the two true flags restrict it to
     * letters and digits. The result is an alphanumeric string of ENCRYPTED_ID_LENGTH characters,
     * used for both lead ids and RecallChek ids.
     */
    private static String generateEncryptedId() {
        return RandomStringUtils.random(ENCRYPTED_ID_LENGTH, 0, 0, true, true, null, ENCRYPTED_ID_RANDOM);
    }

    /**
     * Builds a fresh list on each call. sendReports uses it both to filter the pending-property
     * query and again per property, against the loaded company.
     */
    private List<AccountStatus> getExcludedAccountStatus() {
        List<AccountStatus> excludedAccountStatus = new ArrayList<AccountStatus>();
        excludedAccountStatus.add(AccountStatus.Collections_Pending);
        excludedAccountStatus.add(AccountStatus.Collections);
        return excludedAccountStatus;                
    }


    /**
     * Loads the ids of properties pending release and handles each in turn. Blocked agents
     * invalidate the RecallChek and the property is skipped, blocked clients lose their client
     * emails, companies in collections are skipped, and delayed reports wait for a later run. The
     * single catch surrounds the whole loop, so one exception ends the run for all remaining
     * properties; those stay pending for the next run.
     */
    private void sendReports(){
        PersistenceInterface pi = null;

        try {
            pi = new PersistenceInterface();
            List<AccountStatus> excludedAccountStatus = getExcludedAccountStatus();

            List<Long> pendingPropertyIds = getPropertyIdsByReleaseStatus(pi, ReleaseStatus.PENDING_RELEASE, excludedAccountStatus);
            log.info("There are " + pendingPropertyIds.size() + " properties pending release");

            for(Long propertyId: pendingPropertyIds){
                log.info("Checking property " + propertyId);

                ResidentialProperty property = getObjectById(pi, propertyId, ResidentialProperty.class);
                // Lowercased here because isEmailNoRecallChek compares against lowercased
                // block-list entries; a null field stays null and never matches.
                String buyersAgentEmails = property.getBuyersAgentEmails() != null? property.getBuyersAgentEmails().toLowerCase() : null;
                String clientEmails = property.getClientEmails() != null? property.getClientEmails().toLowerCase() : null;
                BillableGroup company = property.getCompany();
                // An agent match takes precedence over a client match: the RecallChek is set
                // invalid and the property is skipped, so the client check does not run for it.
                if(EmailController.isBuyersAgentNoRecallChek(buyersAgentEmails)){
                    log.info(buyersAgentEmails + " is on the no recallchek for agent list.  Setting rc for property " + propertyId + " to valid = false and not sending report");
                    property.getRecallChek().setValid(false);
                    continue;
                } else if(EmailController.isClientNoRecallChek(clientEmails)){
                    log.info(clientEmails + " is on the no recallchek for clients list.  Removing client email for property " + propertyId);
                    // Removing the client emails still leaves the report going to the other
                    // configured recipient types.
                    property.setClientEmails(null);
                } 

                // Checked per property even though the id query already received the excluded
                // statuses.
                if(getExcludedAccountStatus().contains(company.getAccountStatus())){
                    log.error("Not sending report " + propertyId + " company account status is " + company.getAccountStatus().toString());
                    continue;
                }

                // Delayed properties stay pending and are reconsidered on each run until isDelayed
                // returns false.
                if(!isDelayed(pi, property)){
                    sendReport(property, pi);
                } else {
                    log.info("Report " + propertyId + " Delayed: " + FormatUtility.getDateString(property.getInspectionDate()) + " delayed for " + property.getCompany().getCompanyPreferences().getDaysDelayed());
                    continue;
                }
            }       
        } catch (Exception e){
            log.error(e, e);
        } finally {
            if(pi != null){
                pi.close();
            }
        }
    }

    /**
     * Plain substring search over the whole email string, so an address that merely contains a
     * blocked entry also matches; a null string never matches.
     */
    private static boolean isEmailNoRecallChek(String[] emailsToBlock, String emails){
        if(emails != null) {
            for(String email: emailsToBlock){
                if(emails.contains(email.toLowerCase())){
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isBuyersAgentNoRecallChek(String buyersAgentEmails) {
        return isEmailNoRecallChek(EmailController.agentsNoRecallChek, buyersAgentEmails);
    }

    private static boolean isClientNoRecallChek(String clientEmails) {
        return isEmailNoRecallChek(EmailController.clientsNoRecallChek, clientEmails);
    }

    //Uses the largest report delay among the registered buyers agents
    private static int getAgentDelay(PersistenceInterface pi, ResidentialProperty property) {
        Agent agent = null;
        int agentDelay = 0;
        
        // Each address in the buyer's-agent string is looked up and unregistered addresses are
        // ignored. With no registered agent the result stays 0, so the company setting decides
        // alone.
        for(String buyersAgentEmail: SendEmail.getEmailList(property.getBuyersAgentEmails())){
            agent = getAgentByEmail(pi, buyersAgentEmail);
            
            if(agent  != null && agent .getRcReportDelay() > agentDelay){
                agentDelay = agent.getRcReportDelay();
            }                        
        }
        
        return agentDelay;
    }

    /**
     * Returns true while the report must still wait. The wait is the larger of the agent delay and
     * the company's days-delayed setting, counted in days from the inspection timestamp. For
     * example, a company setting of 2 and an agent delay of 5 give 5 days, or 432,000,000 ms. A
     * report for an inspection at time T is then released once the clock reaches T plus that
     * amount.
     */
    public static boolean isDelayed(PersistenceInterface pi, ResidentialProperty property){
        int agentDaysDelayed = getAgentDelay(pi, property);
        int daysDelayed = agentDaysDelayed > property.getCompany().getCompanyPreferences().getDaysDelayed() ? agentDaysDelayed : property.getCompany().getCompanyPreferences().getDaysDelayed();
        // The 1000L literal forces long arithmetic. With int math, 25 days would already exceed
        // the int range: 25 × 86,400,000 = 2,160,000,000.
        long delayInMs = 1000L * 60 * 60 * 24 * daysDelayed;
        Date inspectionDate = property.getInspectionDate();
        
        Calendar delayedDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        boolean isDelayed = true;
        delayedDate.setTimeInMillis(inspectionDate.getTime() + delayInMs);

        // There are three ways out of the delay: no delay configured, a property submitted by a
        // consumer, or the delay already elapsed. The comparison uses absolute milliseconds, so
        // release happens at the inspection's time of day, not at midnight.
        if(daysDelayed == 0 || "Consumer".equals(property.getSubmittedBy()) 
                || currentDate.getTimeInMillis() >= delayedDate.getTimeInMillis()){  
            isDelayed = false;
        }

        return isDelayed;
    }

    /**
     * Returns an HTML fragment with the survey link when the company conducts email surveys and an
     * empty string otherwise, so callers can append it unconditionally.
     */
    public static String getSurveyLink(ResidentialProperty property, String encryptedId) {
        String surveyLink = "";

        if(property.getCompany().getCompanyPreferences().isConductEmailSurvey()){
            String link = "https://portal.example/TakeSatisfactionSurvey?id=" + encryptedId;
            surveyLink = "<br/><br/>Let us know how we did.  Follow this link to complete our Home Inspection customer" 
            + " satisfaction survey, <a href=\"" + link + "\">" + link + "</a>";
        }

        return surveyLink;
    }


    /**
     * Sends the report to each resolved recipient of one property and settles its release status.
     * Registered agents who opted out of reports are skipped, and unregistered agents get a
     * sign-up offer. A failed send is retried once after FAILED_DELAY; a second failure marks the
     * report FAILED and stops, leaving the remaining recipients unsent. The caller's session is
     * flushed at the end.
     */
    public static void sendReport(ResidentialProperty property, PersistenceInterface pi){
        // A non-blank stored id is reused; otherwise a new one is generated. It is saved on the
        // RecallChek below, before any email goes out.
        String encryptedId = property.getRecallChek().getEncryptedId() != null && property.getRecallChek().getEncryptedId().trim().length() > 0?
                property.getRecallChek().getEncryptedId() : generateEncryptedId();
        String survey = getSurveyLink(property, encryptedId);
        // Report links are built once and shared by all recipients; only the client type gets the
        // survey appended.
        String reportLinks = getReportLinks(encryptedId, property.getId());

        if(encryptedId == null || encryptedId.trim().length() == 0) {
            log.error("No encrypted id set for property " + property.getId());
            return;
        }
        property.getRecallChek().setEncryptedId(encryptedId);

        // Keys are addresses and values are recipient type names, so an address appears only once
        // even when it is configured under several types.
        Map<String, String> propertyRecipients = getPropertyRecipients(property);

       // This only logs. With no configured types the map is empty, the loop does nothing and the
       // fallback after it marks the report released.
       if(property.getCompany().getCompanyPreferences().getEmailsToSend().size() == 0) {
            log.warn("No RecallChek recipients for company " + property.getCompany().getPhoneNumber());
       }

        for(Entry<String, String> entry: propertyRecipients.entrySet()){
            boolean skipAgent = false;
            boolean signupBuyersAgent = false;

            EmailEvent emailEvent = new EmailEvent(entry.getKey(), entry.getValue(), false);

            String links = reportLinks + (EmailType.CLIENT.toString().equals(entry.getValue())? survey : ""); //Only include survey if sending to client 
            // The event is added before the send, so a recipient that is skipped or fails still
            // leaves an event whose sent flag is never set true here.
            property.getRecallChek().getEmailEvents().add(emailEvent);

            // Both buyer's and seller's agents are looked up by address. The lookup decides
            // between skipping, sending normally and sending with a registration offer.
            if(EmailType.BUYERS_AGENT.toString().equals((entry.getValue())) || EmailType.SELLERS_AGENT.toString().equals(entry.getValue())){
                Agent agent = DatabaseRoutines.getAgentByEmail(pi, entry.getKey());

                if(agent == null) {
                    log.info("Buyers/Sellers agent email found that is not registered.  Sending registration offer in email.");
                    signupBuyersAgent = true;
                } else if(agent != null) { //Confirm this agent is set to receive reports
                    skipAgent = !agent.isReceiveRecallChekReports();
                }
            } 

            // A skipped agent does not change the release status; if every recipient is skipped,
            // the fallback after the loop still releases the report.
            if(skipAgent) {
                log.info("Not sending report " + property.getId() + " to agent " + entry.getKey());
                continue;
            } else if(SendEmail.sendReport(emailEvent, property, links, signupBuyersAgent)){
                log.info("Report Sent to " + entry.getKey() + " for property " + property.getId());
                // Any successful send marks the report RELEASED, whatever happened to earlier
                // recipients.
                property.getRecallChek().setReleaseStatus(ReleaseStatus.RELEASED);
                emailEvent.setSent(true);
            } else {
                log.warn("Error sending report to " + entry.getKey() + " for propertyid " + property.getId() + ".  Resending in " + FAILED_DELAY + "ms");

                try {
                    // Sleeping blocks the whole batch thread; if interrupted, the exception is
                    // logged and the retry goes ahead at once.
                    Thread.sleep(FAILED_DELAY);
                } catch (InterruptedException e) {
                    log.error(e);
                }

                if(SendEmail.sendReport(emailEvent, property, links, signupBuyersAgent)){
                    log.info("Report Sent");
                    property.getRecallChek().setReleaseStatus(ReleaseStatus.RELEASED);
                    emailEvent.setSent(true);
                } else {
                    log.error("Error sending report to " + entry.getKey() + " for propertyid " + property.getId());
                    // FAILED overwrites a RELEASED status set for an earlier recipient, and the
                    // break leaves later recipients unsent. The report is then neither uploaded
                    // below nor selected again as pending.
                    property.getRecallChek().setReleaseStatus(ReleaseStatus.FAILED);   
                    break;
                }
            }             
        }

        // Still PENDING_RELEASE only when no send succeeded and none failed twice, for example
        // with no recipients or only skipped agents. Such reports are released so the next run
        // does not pick them up again.
        if(ReleaseStatus.PENDING_RELEASE.equals(property.getRecallChek().getReleaseStatus())) {
            log.info("No emails sent for property " + property.getId() + " - Setting property to released");
            property.getRecallChek().setReleaseStatus(ReleaseStatus.RELEASED);
        }        

        // Only released reports are uploaded, so a FAILED report is never pushed from here.
        if(ReleaseStatus.RELEASED.equals(property.getRecallChek().getReleaseStatus())){
            pushRecallChekTo3rdParty(property.getRecallChek());
        }

        // Flushes the caller's session so the status, encrypted id and email events are written
        // before the caller moves to the next property.
        pi.getSession().flush();
    }

    private static void pushRecallChekTo3rdParty(RecallChek recallChek){
        NXTInspekt.uploadRecallChekReport(recallChek);
    }

    /**
     * Resolves each configured recipient-type string to addresses. Names of EmailType values use
     * getEmailsOfType, three fixed keys pick company or inspector addresses, and any other string
     * is ignored. Results are merged into one map, so an address found under several types keeps
     * the type from the last one in configuration order. That type decides whether the address
     * gets the survey or the agent checks.
     */
    private static Map<String, String> getPropertyRecipients(ResidentialProperty property){
        Map<String, String> recipients = new HashMap<String, String>();

        for(String emailTypeString: property.getCompany().getCompanyPreferences().getEmailsToSend()){
            EmailType emailType = null;
            
            try {
                emailType = EmailType.valueOf(emailTypeString);
            } catch (IllegalArgumentException e){
                //Not an EmailType name; checked against the other recipient keys below
            }

            List<String> emails = null;
            
            if(emailType != null){
                emails = getEmailsOfType(emailType, property);
            } else if("companyEmail".equals(emailTypeString)){
                emails = SendEmail.getEmailList(property.getCompany().getEmail());
            } else if("companyEmail1".equals(emailTypeString)){
                emails = SendEmail.getEmailList(property.getCompany().getEmail1());
            } else if("inspectorEmail".equals(emailTypeString)) {
                // A property without an inspector, or without an inspector email, adds nothing for
                // this key rather than failing.
                Inspector inspector = getInspector(property);
                
                if(inspector == null || inspector.getInspectorEmail() == null){
                    continue;
                }

                emails = SendEmail.getEmailList(inspector.getInspectorEmail());
            } else {
                continue;
            }

            // putAll replaces the type of an address already present from an earlier key.
            recipients.putAll(getPropertyRecipients(emails, emailTypeString));    
        }        

        return recipients;
    }

    /**
     * Each input entry may itself hold several addresses, so it is split again with getEmailList,
     * and every resulting address maps to the same type string.
     */
    private static Map<String, String> getPropertyRecipients(List<String> emails, String emailType){
        Map<String, String> recipients = new HashMap<String, String>();
        
        for(String groupedEmail: emails){
            for(String email: SendEmail.getEmailList(groupedEmail)) {
                recipients.put(email, emailType);
            }
        }

        return recipients;
    }


    /**
     * Builds the report address from the numeric property id and the encrypted id, appended as is.
     * For id 42 with print requested the query is id=42&random=<encrypted id>&forPrint=true;
     * without print the last parameter is absent.
     */
    public static String getReportURL(String encryptedId, long propertyId, boolean forPrint) {
        String url = "https://portal.example/ShowReportNew" + "?" + "id=" + propertyId + "&" + "random=" + encryptedId
                + (forPrint ? "&" + "forPrint=true"  : "");
        return url;
    }

    /**
     * Wraps the URL in an anchor whose text names the report kind instead of showing the address.
     */
    private static String getReportLink(String encryptedId, long propertyId, boolean forPrint) {
        String url = getReportURL(encryptedId, propertyId, forPrint);
        String reportLink = "<a href=\"" + url + "\">" 
            + ((forPrint) ? "Download Printable Report" : "Download Report") 
            + "</a>";
        return reportLink;
    }
    
    /**
     * Same URL, but the anchor text is the URL itself, so a reader can copy it when the labelled
     * link does not work.
     */
    private static String getReportLinkNaked(String encryptedId, long propertyId, boolean forPrint) {
        String url = getReportURL(encryptedId, propertyId, forPrint);
        String reportLink = "<a href=\"" + url + "\">";
        reportLink += url + "</a>";
        return reportLink;
    }
    
    /**
     * Order in the email: labelled normal link, labelled printable link, a help heading, then the
     * two raw URLs in the same order. The result starts with two line breaks, so it is meant to
     * follow existing body text.
     */
    private static String getReportLinks(String encryptedId, long propertyId) {
        StringBuilder string = new StringBuilder();
        
        string.append("<br/><br/>");
        string.append(getReportLink(encryptedId, propertyId, false));
        string.append("<br/>");
        string.append(getReportLink(encryptedId, propertyId, true));
        string.append("<br/><br/>"); 
        string.append("<b>Having Trouble Downloading The Report?</b>");
        string.append("<br/>");
        string.append("You can copy either link below and paste it into your web browser to download the report.");
        string.append("<br/><br/>");
        string.append(getReportLinkNaked(encryptedId, propertyId, false));
        string.append("<br/>");
        string.append(getReportLinkNaked(encryptedId, propertyId, true));
        
        return string.toString();
    } 

    /**
     * Appends each parameter as key=value& after a question mark, leaving a trailing ampersand,
     * and fetches the page through HttpUtil. Values are inserted as given, so callers must encode
     * any that need it, and HashMap order decides the parameter order.
     */
    private String getHtmlPageContents(String url, Map<String, String> parameters){
        String content = null;
        String fullUrl = url + "?";

        for(Entry<String, String> entry: parameters.entrySet()){
            fullUrl += entry.getKey() + "=" + entry.getValue() + "&";
        }

        content = HttpUtil.getWebPage(fullUrl);

        return content;
    }


    /**
     * Renders the buyer's-agent warranty email by requesting a JSP on the given host. Company name
     * and contact name are URL-encoded, while phone, agent email and ids are passed unchanged.
     */
    public String getBuyersAgentEmail(String localhost, LimitedWarranty warranty, String email){
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("companyName", URLEncoder.encode(warranty.getProperty().getCompany().getCompanyName()));
        parameters.put("companyPhone", warranty.getProperty().getCompany().getPhoneNumber()); 
        parameters.put("contactName", URLEncoder.encode(warranty.getProperty().getCompany().getContactName()));
        parameters.put("agentEmail", email);
        parameters.put("propertyId", "" + warranty.getProperty().getId());  
        // Uses the id of the last email event on the warranty, so the caller must add the event
        // for this email first; an empty list makes get(-1) throw.
        parameters.put("eventId", "" + warranty.getEmailEvents().get(warranty.getEmailEvents().size() - 1).getId());   

        String url = "http://" + localhost + "/isg/emails/90DayWarrantyBuyersAgent.jsp";

        return getHtmlPageContents(url, parameters); 
    }
    
    /**
     * Sends an invalid-lead notice for leads whose disposition changed to an invalid value since
     * the start of yesterday. The notice goes out at most once per lead, and only when the lead
     * passes isValidlyInvalid with the argument 90 and carries a cost. Exceptions propagate after
     * the session is closed.
     */
    public static void sendInvalidNumberAlerts(){        
        PersistenceInterface pi = null;
        // Joins on field-change and email events can return the same lead once per matching row,
        // so ids already alerted in this run are tracked here.
        Map<Long, Long> leadsAlerted = new HashMap<Long, Long>();
        
        try {
            pi = new PersistenceInterface();  
            // There is no id projection here, so the list holds Lead entities loaded in this
            // session.
            List<Lead> leads = pi.searchClassByCriteria(Lead.class, getInvalidLeadDispositionConstraints());

            for(Lead lead: leads){
                // Checks run in order: already alerted in this run, a notice recorded in any
                // earlier run (all the lead's email events are scanned), not validly invalid, and
                // no cost. The last three only log and leave the lead for later runs.
                if(leadsAlerted.containsKey(lead.getId())) {
                    log.error("Duplicate Lead returned " + lead.getProperty().getId());
                    continue;
                } else if(invalidNotificationSent(lead.getEmailEvents())){
                    log.info("Invalid Notification already sent for property " + lead.getProperty().getId());
                } else if(!isValidlyInvalid(lead, 90)){
                    log.info("Lead is invalidly invalid for property " + lead.getProperty().getId());
                } else if(!hasCost(lead)){
                    log.info("Lead does not have any cost for property " + lead.getProperty().getId());
                } else {
                    // Recorded before sending, so even a failed send is not retried within this
                    // run.
                    leadsAlerted.put(lead.getId(), lead.getId());
                    
                    // Leads that still lack an encrypted id get one before the notice is sent.
                    if(lead.getEncryptedId() == null) {
                        lead.setEncryptedId(generateEncryptedId());
                    }       
                    
                    sendInvalidLeadInfo(lead, lead.getDisposition());
                }
            }    
        } finally {
            if(pi != null){
                pi.close();
            }
        }
    }
    
    /**
     * A lead counts as costing something only when some campaign assignment charges the company
     * more than zero. In addition, the company must be billed for a product on the property: a
     * limited warranty in the program's max tier with a positive 90-day price, or a RecallChek in
     * that tier with a positive RecallChek price. For example, a campaign cost of 5.0 with only a
     * RecallChek priced at 0 gives false.
     */
    private static boolean hasCost(Lead lead) {
        boolean hasCost = false;       
        ResidentialProperty property = lead.getProperty();
        
        LeadsProgram leadsProgram = property.getNewLeadsProgram();
                
        BillableGroup company = property.getCompany();
        
        int tier = company.getTier();
        BillingSettings billingSettings = company.getBillingSettings();
                
        for(CampaignAssignment campaignAssignment: lead.getCampaignAssignments()){
            if(campaignAssignment.getLeadRecipientCampaign().getCostToCompany() > 0.0f){
                hasCost = true;
                break;
            }
        }
        
        // Because hasCost comes first, the tier and price lookups run only when a paid campaign
        // assignment exists.
        hasCost = hasCost && (
                (property.getLimitedWarranty() != null
                && leadsProgram.getMaxTier(tier).getProducts()    
                .containsKey("limitedWarranty")
                && billingSettings.getPrice90Day() > 0.0f)
                || (property.getRecallChek() != null
                && leadsProgram.getMaxTier(tier).getProducts()    
                .containsKey("recallchek")
                && billingSettings.getRecallchekPrice() > 0.0f)   
        );
                        
        return hasCost;
    }
    
    /**
     * Matches leads whose disposition field was changed since the start of yesterday to an invalid
     * value and whose current disposition is still invalid. Change values are compared as strings
     * and the current disposition as an enum, which is why two parallel lists exist and must name
     * the same dispositions.
     */
    public static List<SearchCriteria> getInvalidLeadDispositionConstraints(){
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        
        constraints.add(new SearchCriteria("fieldChangeEvents", "fieldChangeEvent", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("emailEvents", "emailEvent", SearchCriteria.searchTypes.ALIAS));
        
        // Runs on consecutive days see overlapping windows; the per-lead notice check in
        // sendInvalidNumberAlerts prevents a second notice.
        constraints.add(new SearchCriteria("fieldChangeEvent.changeDate", FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(1).toDate()), new Date(), SearchCriteria.searchTypes.DATE));
        constraints.add(new SearchCriteria("fieldChangeEvent.newValue", getInvalidDispositionsAsStrings(), SearchCriteria.searchTypes.IN));
        constraints.add(new SearchCriteria("fieldChangeEvent.fieldName", "disposition", SearchCriteria.searchTypes.EQUALITY));     
        constraints.add(new SearchCriteria("emailEvent.emailType", "Invalid Lead Notification", SearchCriteria.searchTypes.INEQUALITY));
        constraints.add(new SearchCriteria("disposition", getInvalidDispositions(), SearchCriteria.searchTypes.IN));
        
        return constraints;
    }
    
    /**
     * String forms of the same five dispositions as getInvalidDispositions, compared against the
     * change events' new values. Adding a disposition to only one list changes which leads match.
     */
    private static List<String> getInvalidDispositionsAsStrings(){
        List<String> dispositions = new ArrayList<String>();
        dispositions.add(Disposition.Agent_Phone_Number.toString());
        dispositions.add(Disposition.Invalid_Number.toString());
        dispositions.add(Disposition.Too_Many_Duplicates.toString());
        dispositions.add(Disposition.Wrong_Number.toString());   
        dispositions.add(Disposition.Disconnected.toString());
        
        return dispositions;
    }
    
    public static List<Disposition> getInvalidDispositions(){
        List<Disposition> dispositions = new ArrayList<Disposition>();
        dispositions.add(Disposition.Agent_Phone_Number);
        dispositions.add(Disposition.Invalid_Number);
        dispositions.add(Disposition.Too_Many_Duplicates);
        dispositions.add(Disposition.Wrong_Number);
        dispositions.add(Disposition.Disconnected);
        
        return dispositions;
    }    
    
    /**
     * Compares the email type exactly with the literal used in the query; an empty list gives
     * false.
     */
    public static boolean invalidNotificationSent(List<EmailEvent> events){
        boolean invalidNotificationSent = false;
      
        for(EmailEvent event: events){
            if("Invalid Lead Notification".equals(event.getEmailType())){
                invalidNotificationSent = true;
                break;
            }
        }
        
        return invalidNotificationSent;
    }

    /**
     * Groups company ids by their email delay in days. Each projection row is read as company id
     * (Long) then delay (Integer), matching getWarrantyEmailCompanyProjections. For rows (7, 3),
     * (9, 3) and (12, 5) the result is {3=[7, 9], 5=[12]}.
     */
    private Map<Integer, List<Long>> getWarrantyEmailCompaniesMap(List<Object[]> warrantyCompaniesEmailDelays) {
        Map<Integer, List<Long>> warrantyEmailCompanies = new HashMap<Integer, List<Long>>();

        log.info("Found " + warrantyCompaniesEmailDelays.size() + " companies enabled to email warranty policy");
        
        for(Object[] projection: warrantyCompaniesEmailDelays) {
            long companyId = (Long) projection[0];
            int delay = (Integer) projection[1];

            if(!warrantyEmailCompanies.containsKey(delay)) {
                warrantyEmailCompanies.put(delay, new ArrayList<Long>());
            }

            warrantyEmailCompanies.get(delay).add(companyId);
        }

        return warrantyEmailCompanies;
    }

    /**
     * Each delay group is processed with its own date window, so companies sharing a delay are
     * queried together. There is no catch here, so an exception in one group stops the remaining
     * groups and reaches the constructor's caller.
     */
    public void sendWarranties(){
        // One session serves all groups. It is closed when the method ends.
        PersistenceInterface pi = new PersistenceInterface();
        try {
        // Projection rows come back as Object arrays rather than entities.
        List<Object[]> warrantyCompaniesEmailDelays = pi.searchClassByCriteria(
                BillableGroup.class, 
                getWarrantyEmailCompanyProjections());
        Map<Integer, List<Long>> warrantyEmailCompanies = getWarrantyEmailCompaniesMap(warrantyCompaniesEmailDelays);

        // HashMap iteration means the delay groups are handled in no fixed order.
        for(Entry<Integer, List<Long>> entry: warrantyEmailCompanies.entrySet()) {
            log.info("Sending policies for " + entry.getValue().size() + " companies with a delay of " + entry.getKey());
            sendWarrantiesByCompanyGroup(pi, entry.getKey(), entry.getValue());
        }

        } finally {
        pi.close();
        }
    }

    /**
     * Takes as the inspection day the whole day that was daysFromInspection days ago; for a delay
     * of 3 and a run on day D, inspections on D-3 qualify. The submission window runs from two
     * hours before the start of today to the end of today. Ids found by the first query are passed
     * to the second as exclusions, and only the remaining eligible properties are loaded and
     * emailed.
     */
    private void sendWarrantiesByCompanyGroup(
            PersistenceInterface pi, 
            int daysFromInspection, 
            List<Long> companyIds) {
        Date targetInspectionDate1 = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(daysFromInspection).toDate());
        Date targetInspectionDate2 = FormatUtility.adjustDateEndOfDay(targetInspectionDate1);
        // Start of today minus two hours is 22:00 of the previous day, so submissions made late
        // yesterday also count.
        Date targetSubmissionDate1 = new DateTime(adjustDateBeginningOfDay(new Date())).minusHours(2).toDate();
        Date targetSubmissionDate2 = FormatUtility.adjustDateEndOfDay(new Date());

        // Both SQL strings are built from the same windows and company ids; the ids returned by
        // this first query feed the second query as the list to leave out.
        String excludedPropertiesQuery = getEligiblePoliciesEmailSent(
                targetSubmissionDate1,
                targetSubmissionDate2,
                targetInspectionDate1,
                targetInspectionDate2,
                companyIds);
        List<Long> excludedPropertyIds = pi.getSession()
                .createSQLQuery(excludedPropertiesQuery)
                .addScalar("id", Hibernate.LONG)
                .list();

        String eligiblePropertiesQuery = getPolicyEligiblePropertiesToEmail(
                targetSubmissionDate1,
                targetSubmissionDate2,
                targetInspectionDate1,
                targetInspectionDate2,
                companyIds,
                excludedPropertyIds);
        List<Long> eligiblePropertyIds = pi.getSession()
                .createSQLQuery(eligiblePropertiesQuery)
                .addScalar("id", Hibernate.LONG)
                .list();

        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        log.info("excludedPropertiesQuery: " + excludedPropertiesQuery);
        log.info("eligiblePropertiesQuery: " + eligiblePropertiesQuery);

        // Returning early avoids building an IN criterion from an empty list.
        if(eligiblePropertyIds.size() == 0) {
            log.info("No Eligible Properties");
            return;
        }

        constraints.add(new SearchCriteria("id", eligiblePropertyIds, SearchCriteria.searchTypes.IN));

        List<ResidentialProperty> properties = pi.searchClassByCriteria(ResidentialProperty.class, constraints);

        // Each property is handled independently; a property without client emails sends nothing.
        for(ResidentialProperty property: properties){
             sendWarrantyByProperty(property);
        }
    }


    /**
     * For each client address, fetches the rendered eligible-policies page and mails it as HTML.
     * The EmailEvent is attached to the first policy product found on the property and is marked
     * sent only when the mail call succeeds. When the page comes back empty, nothing is sent and
     * no event is recorded.
     */
    public static void sendWarrantyByProperty(ResidentialProperty property){ 
        // Looked up once before the loop and shared by all client events for this property.
        Product policyProduct = getProductForPolicyEmailEvent(property);

        for(String email: SendEmail.getEmailList(property.getClientEmails())) {
            EmailEvent emailEvent = new EmailEvent();
            // The base comes from the app.url system property, with a built-in default. The URL
            // does not depend on the address, so each client receives the same page content.
            String url = System.getProperty("app.url", "https://portal.example") + "/consumers/PropertyServices?companyId=" 
                    + property.getCompany().getId() + "&propertyId=" + property.getId() + "&email=true";

            emailEvent.setEmail(email);
            emailEvent.setEmailType("Eligible Policies");
            emailEvent.setEmailUrl(url);

            log.info("Sending eligible policies for property " + property.getId() + " to " + email);
            String body = HttpUtil.getWebPage(url);

            // isValidString keeps an empty or missing page from being sent as a blank email.
            if(ValidationUtility.isValidString(body)){
                boolean sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example", 
                        SendEmail.getEmailList(email), new ArrayList<String>(), "Important: Information from your Home Inspection at " 
                                + property.getStreet(), body); 

                if(sent) {
                    emailEvent.setSent(true);
                }

                // Recorded for both sent and unsent mails, as long as the page was fetched.
                policyProduct.getEmailEvents().add(emailEvent);

            } else {
                log.error("Failed to retrivew warranty policy email from " + url);
            }

        }         
    }

    /**
     * Returns the first product type, in AvailableFields.policyProducts order, that the property
     * has, or null when it has none of them.
     */
    public static Product getProductForPolicyEmailEvent(ResidentialProperty property){
        Product selectedPolicyProduct = null;

        for(Product policyProduct: AvailableFields.policyProducts){
            selectedPolicyProduct = policyProduct.getProductFrom(property.getProducts());

            if(selectedPolicyProduct != null){
                break;
            }
        }

        return selectedPolicyProduct;
    }

    /**
     * Targets incomplete one-on-ones from the start of tomorrow up to tomorrow at the current
     * clock time; a run at 08:00 on day D covers D+1 from 00:00 to 08:00. The event type embeds
     * today's date, so a second run on the same day finds the event and sends nothing. The event
     * is recorded only when the send reports success.
     */
    public static void sendOneOnOneConfirmation(){
        PersistenceInterface pi = new PersistenceInterface();
        try {
        DateTime targetOneOnOneDate =  new DateTime(new Date()).plusDays(1);
        List<SearchCriteria> constraints = getOneOnOneCompanyConstraints(targetOneOnOneDate.toDate());

        List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, constraints);
        String eventString = "One On One - " + FormatUtility.getDateString(new Date());

        for(BillableGroup company: companies) {
            boolean oneOnOneConfirmationSent = false;

            // Linear scan over the company's email events; only an event with exactly today's
            // event string counts.
            for(EmailEvent emailEvent: company.getEmailEvents()) {
                if(eventString.equals(emailEvent.getEmailType())){
                    log.info("One On One Confirmation sent for " + company.getCompanyName() + " - " + eventString);
                    oneOnOneConfirmationSent = true;
                    break;
                }
            }

            if(!oneOnOneConfirmationSent) {
                log.info("Sending OneOnOne Email for " + company.getCompanyName() + " - " + eventString);
                
                if(EmailUtility.sendOneOnOneConfirmation(company)) {
                    EmailEvent emailEvent = new EmailEvent(company.getEmail(), eventString, true);
                    company.getEmailEvents().add(emailEvent);
                }
            }
        }    

        } finally {
        pi.close();
        }
    }

    /**
     * The range runs from the start of the target's day up to the target instant itself, plus a
     * filter for incomplete meetings. Callers choose the instant to select either part of a day or
     * the whole day.
     */
    private static List<SearchCriteria> getOneOnOneCompanyConstraints(
            Date targetOneOnOneDate) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("oneOnOne", 
                FormatUtility.adjustDateBeginningOfDay(targetOneOnOneDate), 
                targetOneOnOneDate,
                SearchCriteria.searchTypes.DATE));
        constraints.add(new SearchCriteria("oneOnOneComplete", false, SearchCriteria.searchTypes.EQUALITY));
        return constraints;
    }

    /**
     * End of today minus one day is the last moment of yesterday, so the range covers all of
     * yesterday. As with the confirmation, the dated event string prevents a resend on the same
     * day.
     */
    public static void sendOneOnOneNoShow(){
        PersistenceInterface pi = new PersistenceInterface();
        try {
        DateTime targetOneOnOneDate =  new DateTime(FormatUtility.adjustDateEndOfDay(new Date())).minusDays(1);
        List<SearchCriteria> constraints = getOneOnOneCompanyConstraints(targetOneOnOneDate.toDate());

        List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, constraints);
        String eventString = "One On One No Show - " + FormatUtility.getDateString(new Date());

        for(BillableGroup company: companies) {
            boolean oneOnOneNoShowSent = false;

            for(EmailEvent emailEvent: company.getEmailEvents()) {
                if(eventString.equals(emailEvent.getEmailType())){
                    log.info("One On One No Show sent for " + company.getCompanyName() + " - " + eventString);
                    oneOnOneNoShowSent = true;
                    break;
                }
            }

            if(!oneOnOneNoShowSent) {
                log.info("Sending OneOnOne No Show Email for " + company.getCompanyName() + " - " + eventString);
                
                if(EmailUtility.sendOneOnOneNoShow(company)) {
                    EmailEvent emailEvent = new EmailEvent(company.getEmail(), eventString, true);
                    company.getEmailEvents().add(emailEvent);
                }
            }
        }    

        } finally {
        pi.close();
        }
    }
    
    /**
     * The double-brace initializer creates an anonymous HashMap subclass, which is why the serial
     * warning is suppressed. Keys are ten-digit strings without separators; one entry maps to
     * Do_Not_Call and the rest to Not_Interested.
     */
    @SuppressWarnings("serial")
    private static Map<String, Disposition> getAutoDispositions(){
        Map<String, Disposition> autoDispositions = new HashMap<String, Disposition>(){{
            put("2025550100", Do_Not_Call);
            put("2025550101", Not_Interested);
            put("2025550102", Not_Interested);
            put("2025550103", Not_Interested);
            put("2025550104", Not_Interested);
            put("2025550105", Not_Interested);
            put("2025550106", Not_Interested);
            put("2025550107", Not_Interested);
            put("2025550108", Not_Interested);
            put("2025550109", Not_Interested);
            put("2025550110", Not_Interested);
            put("2025550111", Not_Interested);
            put("2025550112", Not_Interested);
            put("2025550113", Not_Interested);
            put("2025550114", Not_Interested);
            put("2025550115", Not_Interested);
            put("2025550116", Not_Interested);
            put("2025550117", Not_Interested);
            put("2025550118", Not_Interested);
            put("2025550119", Not_Interested);
            put("2025550120", Not_Interested);
            put("2025550121", Not_Interested);
            put("2025550122", Not_Interested);
            put("2025550123", Not_Interested);
            put("2025550124", Not_Interested);
            put("2025550125", Not_Interested);
            put("2025550126", Not_Interested);
            put("2025550127", Not_Interested);
            put("2025550128", Not_Interested);
            put("2025550129", Not_Interested);
            put("2025550130", Not_Interested);
            put("2025550131", Not_Interested);
            put("2025550132", Not_Interested);
            put("2025550133", Not_Interested);
            put("2025550134", Not_Interested);
            put("2025550135", Not_Interested);
            put("2025550136", Not_Interested);
            put("2025550137", Not_Interested);
            put("2025550138", Not_Interested);
            put("2025550139", Not_Interested);
            put("2025550140", Not_Interested);
            put("2025550141", Not_Interested);
            put("2025550142", Not_Interested);
            put("2025550143", Not_Interested);
            put("2025550144", Not_Interested);
            put("2025550145", Not_Interested);
            put("2025550146", Not_Interested);
            put("2025550147", Not_Interested);
            put("2025550148", Not_Interested);
            put("2025550149", Not_Interested);
            put("2025550150", Not_Interested);
            put("2025550151", Not_Interested);        
            put("2025550152", Not_Interested);
            put("2025550153", Not_Interested);
            put("2025550154", Not_Interested);        
            put("2025550155", Not_Interested);
            put("2025550156", Not_Interested);
            put("2025550157", Not_Interested);
            put("2025550158", Not_Interested);
            put("2025550159", Not_Interested);
            put("2025550160", Not_Interested);
            put("2025550161", Not_Interested);
            put("2025550162", Not_Interested);
            put("2025550163", Not_Interested);
            put("2025550164", Not_Interested);
            put("2025550165", Not_Interested);
            put("2025550166", Not_Interested);
            put("2025550167", Not_Interested);
            put("2025550168", Not_Interested);
            put("2025550169", Not_Interested);
            put("2025550170", Not_Interested);
            put("2025550171", Not_Interested);
            put("2025550172", Not_Interested);
            put("2025550173", Not_Interested);
            put("2025550174", Not_Interested);
            put("2025550175", Not_Interested);
            put("2025550176", Not_Interested);
            put("2025550177", Not_Interested);
            put("2025550178", Not_Interested);
            put("2025550179", Not_Interested);
            put("2025550180", Not_Interested);
            put("2025550181", Not_Interested);
            put("2025550182", Not_Interested);
            put("2025550183", Not_Interested);
            put("2025550184", Not_Interested);
            put("2025550185", Not_Interested);
            put("2025550186", Not_Interested);
            put("2025550187", Not_Interested);
            put("2025550188", Not_Interested);
            put("2025550189", Not_Interested);
            put("2025550190", Not_Interested);
            put("2025550191", Not_Interested);
            put("2025550192", Not_Interested);
            put("2025550193", Not_Interested);
            put("2025550194", Not_Interested);
            put("2025550195", Not_Interested);
            put("2025550196", Not_Interested);
            put("2025550197", Not_Interested);
            put("2025550198", Not_Interested);
            put("2025550199", Not_Interested);
            put("2125550100", Not_Interested);
            put("2125550101", Not_Interested);
            put("2125550102", Not_Interested);
            put("2125550103", Not_Interested);
            put("2125550104", Not_Interested);
            put("2125550105", Not_Interested);
            put("2125550106", Not_Interested);
            put("2125550107", Not_Interested);
            put("2125550108", Not_Interested);
            put("2125550109", Not_Interested);
            put("2125550110", Not_Interested);
            put("2125550111", Not_Interested);
            put("2125550112", Not_Interested);
            put("2125550113", Not_Interested);
            put("2125550114", Not_Interested);
            put("2125550115", Not_Interested);
            put("2125550116", Not_Interested);
            put("2125550117", Not_Interested);
            put("2125550118", Not_Interested);
            put("2125550119", Not_Interested);
            put("2125550120", Not_Interested);
            put("2125550121", Not_Interested);
            put("2125550122", Not_Interested);
            put("2125550123", Not_Interested);
            put("2125550124", Not_Interested);
            put("2125550125", Not_Interested);
            put("2125550126", Not_Interested);
            put("2125550127", Not_Interested);
            put("2125550128", Not_Interested);
            put("2125550129", Not_Interested);
            put("2125550130", Not_Interested);
            put("2125550131", Not_Interested);
            put("2125550132", Not_Interested);
            put("2125550133", Not_Interested);
            put("2125550134", Not_Interested);
            put("2125550135", Not_Interested);
            put("2125550136", Not_Interested);
            put("2125550137", Not_Interested);
            put("2125550138", Not_Interested);
            put("2125550139", Not_Interested);
            put("2125550140", Not_Interested);
            put("2125550141", Not_Interested);
            put("2125550142", Not_Interested);
            put("2125550143", Not_Interested);
            put("2125550144", Not_Interested);
            put("2125550145", Not_Interested);
            put("2125550146", Not_Interested);
            put("2125550147", Not_Interested);
            put("2125550148", Not_Interested);
            put("2125550149", Not_Interested);
            put("2125550150", Not_Interested);
            put("2125550151", Not_Interested);
            put("2125550152", Not_Interested);
            put("2125550153", Not_Interested);
            put("2125550154", Not_Interested);
            put("2125550155", Not_Interested);
            put("2125550156", Not_Interested);
            put("2125550157", Not_Interested);
            put("2125550158", Not_Interested);
            put("2125550159", Not_Interested);
            put("2125550160", Not_Interested);
            put("2125550161", Not_Interested);
            put("2125550162", Not_Interested);
            put("2125550163", Not_Interested);
            put("2125550164", Not_Interested);
            put("2125550165", Not_Interested);
            put("2125550166", Not_Interested);
            put("2125550167", Not_Interested);
            put("2125550168", Not_Interested);
            put("2125550169", Not_Interested);
            put("2125550170", Not_Interested);
            put("2125550171", Not_Interested);
            put("2125550172", Not_Interested);
            put("2125550173", Not_Interested);
            put("2125550174", Not_Interested);
            put("2125550175", Not_Interested);
            put("2125550176", Not_Interested);
            put("2125550177", Not_Interested);
            put("2125550178", Not_Interested);
            put("2125550179", Not_Interested);
            put("2125550180", Not_Interested);
            put("2125550181", Not_Interested);
            put("2125550182", Not_Interested);
            put("2125550183", Not_Interested);
            put("2125550184", Not_Interested);
            put("2125550185", Not_Interested);
            put("2125550186", Not_Interested);
            put("2125550187", Not_Interested);
            put("2125550188", Not_Interested);
            put("2125550189", Not_Interested);
            put("2125550190", Not_Interested);
            put("2125550191", Not_Interested);
            put("2125550192", Not_Interested);
            put("2125550193", Not_Interested);
            put("2125550194", Not_Interested);
            put("2125550195", Not_Interested);
            put("2125550196", Not_Interested);
            put("2125550197", Not_Interested);
            put("2125550198", Not_Interested);
            put("2125550199", Not_Interested);
            put("3035550100", Not_Interested);
            put("3035550101", Not_Interested);
            put("3035550102", Not_Interested);
            put("3035550103", Not_Interested);
            put("3035550104", Not_Interested);
            put("3035550105", Not_Interested);
            put("3035550106", Not_Interested);
            put("3035550107", Not_Interested);
            put("3035550108", Not_Interested);
            put("3035550109", Not_Interested);
            put("3035550110", Not_Interested);
            put("3035550111", Not_Interested);
            put("3035550112", Not_Interested);
            put("3035550113", Not_Interested);
            put("3035550114", Not_Interested);
            put("3035550115", Not_Interested);
            put("3035550116", Not_Interested);
            put("3035550117", Not_Interested);
            put("3035550118", Not_Interested);
            put("3035550119", Not_Interested);
            put("3035550120", Not_Interested);
            put("3035550121", Not_Interested);
            put("3035550122", Not_Interested);
            put("3035550123", Not_Interested);
            put("3035550124", Not_Interested);
            put("3035550125", Not_Interested);
            put("3035550126", Not_Interested);   
            put("3035550127", Not_Interested);
            put("3035550128", Not_Interested);
            put("3035550129", Not_Interested);
            put("3035550130", Not_Interested);
            put("3035550131", Not_Interested);     
            put("3035550132", Not_Interested);
            put("3035550133", Not_Interested);
            put("3035550134", Not_Interested);
            put("3035550135", Not_Interested);   
            put("3035550136", Not_Interested);    
            put("3035550137", Not_Interested);      
            put("3035550138", Not_Interested);      
            put("3035550139", Not_Interested);
            put("3035550140", Not_Interested);
            put("3035550141", Not_Interested);
            put("3035550142", Not_Interested);
            put("3035550143", Not_Interested);
            put("3035550144", Not_Interested);
            put("3035550145", Not_Interested);
            put("3035550146", Not_Interested);
            put("3035550147", Not_Interested);
            put("3035550148", Not_Interested);
            put("3035550149", Not_Interested);
            put("3035550150", Not_Interested);
            put("3035550151", Not_Interested);
            put("3035550152", Not_Interested);
            put("3035550153", Not_Interested);
            put("3035550154", Not_Interested);
            put("3035550155", Not_Interested);
            put("3035550156", Not_Interested);
            put("3035550157", Not_Interested);
            put("3035550158", Not_Interested);
            put("3035550159", Not_Interested);
            put("3035550160", Not_Interested);
            put("3035550161", Not_Interested);
            put("3035550162", Not_Interested);
            put("3035550163", Not_Interested);
            put("3035550164", Not_Interested);
            put("3035550165", Not_Interested);
            put("3035550166", Not_Interested);
            put("3035550167", Not_Interested);
            put("3035550164", Not_Interested);
            put("3035550168", Not_Interested);
            put("3035550169", Not_Interested);
            put("3035550170", Not_Interested);     
            put("3035550171", Not_Interested);
            put("3035550172", Not_Interested);
            put("3035550173", Not_Interested);
            put("3035550174", Not_Interested);
            put("3035550175", Not_Interested);
            put("3035550176", Not_Interested);
            put("3035550177", Not_Interested);
            put("3035550178", Not_Interested);
            put("3035550179", Not_Interested);
            put("3035550180", Not_Interested);
            put("3035550181", Not_Interested);
            put("3035550182", Not_Interested);
            put("3035550183", Not_Interested);
            put("3035550184", Not_Interested);
            put("3035550185", Not_Interested);
            put("3035550186", Not_Interested);
            put("3035550187", Not_Interested);
            put("3035550188", Not_Interested);
            put("3035550189", Not_Interested);
            put("3035550190", Not_Interested);
            put("3035550191", Not_Interested);
            put("3035550192", Not_Interested);
            put("3035550193", Not_Interested);
            put("3035550194", Not_Interested);
            put("3035550195", Not_Interested);
            put("3035550196", Not_Interested);
            put("3035550197", Not_Interested);
            put("3035550198", Not_Interested);
            put("3035550199", Not_Interested);
            put("4155550100", Not_Interested);
            put("4155550101", Not_Interested);
            put("4155550102", Not_Interested);
            put("4155550103", Not_Interested);
            put("4155550104", Not_Interested);
            put("4155550105", Not_Interested);
            put("4155550106", Not_Interested);
            put("4155550107", Not_Interested);
            put("4155550108", Not_Interested);
            put("4155550109", Not_Interested);
            put("4155550110", Not_Interested);
            put("4155550111", Not_Interested);
            put("4155550112", Not_Interested);
            put("4155550113", Not_Interested);
            put("4155550114", Not_Interested);
            put("4155550115", Not_Interested);
            put("4155550116", Not_Interested);
            put("4155550117", Not_Interested);
            put("4155550118", Not_Interested);
            put("4155550119", Not_Interested);
            put("4155550120", Not_Interested);
            put("4155550121", Not_Interested);
            put("4155550122", Not_Interested);
            put("4155550123", Not_Interested);
            put("4155550124", Not_Interested);
            put("4155550125", Not_Interested);
            put("4155550126", Not_Interested);
            put("4155550127", Not_Interested);
            put("4155550128", Not_Interested);
            put("4155550129", Not_Interested);
            put("4155550130", Not_Interested);
            put("4155550131", Not_Interested);
            put("4155550132", Not_Interested);
            put("4155550133", Not_Interested);
            put("4155550134", Not_Interested);
            put("4155550135", Not_Interested);
            put("4155550136", Not_Interested);
            put("4155550137", Not_Interested);
            put("4155550138", Not_Interested);
            put("4155550139", Not_Interested);
            put("4155550140", Not_Interested);
            put("4155550141", Not_Interested);
            put("4155550142", Not_Interested);      
            put("4155550143", Not_Interested);      
            put("4155550144", Not_Interested);
            put("4155550145", Not_Interested);
            put("4155550146", Not_Interested);
            put("4155550147", Not_Interested);
            put("4155550148", Not_Interested);
            put("4155550149", Not_Interested);
            put("4155550150", Not_Interested);
            put("4155550151", Not_Interested);
            put("4155550152", Not_Interested);
            put("4155550153", Not_Interested);
            put("4155550154", Not_Interested);
            put("4155550155", Not_Interested);
            put("4155550156", Not_Interested);
            put("4155550157", Not_Interested);
            put("4155550158", Not_Interested);
            put("4155550159", Not_Interested);
            put("4155550160", Not_Interested);
            put("4155550161", Not_Interested);
            put("4155550162", Not_Interested);
            put("4155550163", Not_Interested);
            put("4155550164", Not_Interested);
            put("4155550165", Not_Interested);
            put("4155550166", Not_Interested);
            put("4155550167", Not_Interested);
            put("4155550168", Not_Interested);
            put("4155550169", Not_Interested);
            put("4155550170", Not_Interested);
            put("4155550171", Not_Interested);
            put("4155550172", Not_Interested);
        }};
        
        // Called only once, when the class initializes the static autoDispositions field.
        return autoDispositions;
    }
}
