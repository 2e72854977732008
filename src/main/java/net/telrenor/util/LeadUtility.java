/*
 * Static helpers for the lead pipeline. Most methods build SearchCriteria lists and run them
 * through a PersistenceInterface to count, find or reconcile leads, campaign assignments and
 * assigned numbers. Others classify LeadCallEvent dispositions, fill template placeholders, screen
 * phone numbers, and judge whether a lead submission has expired or was validly marked invalid.
 * The rest sync dispositions between the local "recalls" database and each recipient's CRM
 * database. The only shared state is the logger. The three methods that take no
 * PersistenceInterface open their own connections and close them; the others use the caller's
 * connection and leave it open.
 */
package net.telrenor.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.FieldChangeEvents;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.AssignedNumber;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SalePayout;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.data.TimeZones;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class LeadUtility {
	
	private static Logger log=Logger.getLogger(LeadUtility.class);
	
	/**
	 * Added to EXPIRATION_ALLOWANCE in isLeadSubmissionExpired, giving an allowed gap of 20 + 35 =
	 * 55 days between inspection and submission.
	 */
	public static final int EXPIRES_DAYS_FROM_INSPECTION=20;
	public static final int EXPIRATION_ALLOWANCE=35;
	/**
	 * Allowed gap in days between the invalid-lead notification email and the client phone number
	 * update. It is only applied once a lead's submission is already past the 55-day limit.
	 */
	public static final int INVALID_NUMBER_DAYS_ALLOWANCE=10; 
	public static final int MAX_DUPLICATES=5;
	
	public static final String COMPANY_CODE="$COMPANY";
	public static final String COMPANY_ID="$COMPANY_ID";
	public static final String COMPANY_PHONE_CODE="$COMPANY_PHONE";
	public static final String COMPANY_WEBSITE="$COMPANY_WEBSITE";
	public static final String COMPANY_LICENSE="$COMPANY_LICENSE";
	public static final String BUYER_NAME="$BUYER_NAME";
	public static final String AGENT_NAME="$AGENT_NAME";
	public static final String AGENT_PHONE="$AGENT_PHONE";
	public static final String AGENT_COMPANY="$AGENT_COMPANY";
	public static final String COMPANY_FOOTER="$COMPANY_FOOTER";
	public static final String PROPERTY_ID="$PROPERTY_ID";
	public static final String EMAIL="$EMAIL";
	public static final String INSPECTOR_NAME="$INSPECTOR_NAME";
	public static final String INSPECTION_DATE="$INSPECTION_DATE";
	public static final String CLIENT_NAME="$CLIENT_NAME";
	public static final String CLIENT_STREET="$CLIENT_STREET";
	public static final String CLIENT_CITY_STATE_ZIP="$CLIENT_CITY_STATE_ZIP";
	public static final String COMPANY_DEALER_WEBSITE="$COMPANY_DEALER_WEBSITE";
	
	/**
	 * COMPANY_CODE is a prefix of every $COMPANY_... token, and in this array it comes after all
	 * of them.
	 */
	public static String[] WILD_CARDS = new String[]{
		COMPANY_DEALER_WEBSITE,
		COMPANY_PHONE_CODE,
		COMPANY_ID,
		COMPANY_WEBSITE,
		COMPANY_LICENSE,
		BUYER_NAME,
		AGENT_NAME,
		AGENT_PHONE,
		COMPANY_CODE,
		PROPERTY_ID,
		EMAIL,
		INSPECTOR_NAME,
		CLIENT_NAME,
		CLIENT_STREET,
		CLIENT_CITY_STATE_ZIP
	};
	
	/**
	 * Checked by isInvalidDisposition when isLeadSubmissionExpired runs. It is kept apart from the
	 * enum's own isInvalid() flag that getInvalidDispositions reads, so changing one does not
	 * change the other.
	 */
	public static LeadCallEvent.Disposition[] INVALID_DISPOSITIONS={
		LeadCallEvent.Disposition.Agent_Phone_Number,
		LeadCallEvent.Disposition.Disconnected,
		LeadCallEvent.Disposition.Invalid_Number,
		LeadCallEvent.Disposition.Wrong_Number,
		LeadCallEvent.Disposition.Too_Many_Duplicates
	};
	
	/**
	 * Counts leads among the given ids whose disposition is in the closed-out set and whose
	 * assignedTo is set. The COUNT criterion turns the query into a single-row result, whose first
	 * element is cast to Integer.
	 */
	public static int getLeadsInternallyClosedOut(PersistenceInterface pi, List<Object> leadIds){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("id", leadIds, SearchCriteria.searchTypes.IN));
		
		constraints.add(new SearchCriteria("disposition", getClosedOutDispositions(), SearchCriteria.searchTypes.IN));
		
		constraints.add(new SearchCriteria("assignedTo", leadIds, SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", leadIds, SearchCriteria.searchTypes.COUNT));
		
		return (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}
	
	/**
	 * The count is taken over LeadCallEvent rows created in the date range, not over Lead rows,
	 * and is read from the first element of the result.
	 */
	public static int getLeadsInternallyClosedOut(PersistenceInterface pi, Date date1, Date date2){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("dateCreated", date1, date2, SearchCriteria.searchTypes.DATE));
		
		constraints.add(new SearchCriteria("disposition", getClosedOutDispositions(), SearchCriteria.searchTypes.IN));
		
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		
		return (Integer) pi.searchClassByCriteria(LeadCallEvent.class, constraints).get(0);
	}
	
	/**
	 * Counts LeadProductSale rows whose closeDate falls in the range; the COUNT criterion makes
	 * the first result element the total.
	 */
	public static int getLeadsInternallySold(PersistenceInterface pi, Date date1, Date date2){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("closeDate", date1, date2, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		
		return (Integer) pi.searchClassByCriteria(LeadProductSale.class, constraints).get(0);
	}
	
	// Return a list of dispositions that mark a lead as closed out ineligible for sales
	public static List<LeadCallEvent.Disposition> getClosedOutDispositions(){
		// Built fresh on each call by scanning every enum constant, so the list keeps the enum's
		// declaration order.
		List<LeadCallEvent.Disposition> dispositions = new ArrayList<LeadCallEvent.Disposition>();
		
		for(LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values()){
			if(disposition.isClosedOut()){
				dispositions.add(disposition);
			}
		}
		
		return dispositions;
	}
	
	/**
	 * Ordinals follow the enum's declaration order, so inserting or reordering constants in
	 * Disposition changes these numbers for the same dispositions.
	 */
	public static List<Integer> getDispositionOrdinals(List<LeadCallEvent.Disposition> dispositions){
		List<Integer> dispositionStrings = new ArrayList<Integer>();
		
		for(LeadCallEvent.Disposition disposition : dispositions){
			dispositionStrings.add(disposition.ordinal());
		}
		
		return dispositionStrings;
	}
	
	/**
	 * Uses the enum's isInvalid() flag, not the INVALID_DISPOSITIONS array.
	 */
	public static List<LeadCallEvent.Disposition> getInvalidDispositions(){
		List<LeadCallEvent.Disposition> dispositions = new ArrayList<LeadCallEvent.Disposition>();
		
		for(LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values()){
			if(disposition.isInvalid()){
				dispositions.add(disposition);
			}
		}
		
		return dispositions;
	}
	
	/**
	 * Read by isValidlyInvalid, where any of these dispositions overrides an invalid marking.
	 */
	public static List<LeadCallEvent.Disposition> getValidInteractionDispositions(){
		List<LeadCallEvent.Disposition> dispositions = new ArrayList<LeadCallEvent.Disposition>();
		
		for(LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values()){
			if(disposition.isValidInteraction()){
				dispositions.add(disposition);
			}
		}
		
		return dispositions;
	}
	
	/**
	 * Fills only the placeholders replaced below. String.replace swaps every literal occurrence,
	 * with no pattern syntax. Any other $ token in the template stays as it is.
	 */
	public static String setWildCards(String string, ResidentialProperty property, String agentName, String agentPhone){
		String wildCardString=string.replace(COMPANY_CODE,property.getCompany().getCompanyName());
		wildCardString=wildCardString.replace(BUYER_NAME, property.getFirstName()+" "+property.getLastName());
		wildCardString=wildCardString.replace(AGENT_NAME,agentName);
		// The formatted phone is computed twice: once to test for null and once for the value. A
		// null result becomes an empty string.
		wildCardString=wildCardString.replace(AGENT_PHONE,FormatUtility.formatPhoneNumber(agentPhone)==null?"":FormatUtility.formatPhoneNumber(agentPhone));
		wildCardString=wildCardString.replace(PROPERTY_ID, ""+property.getId());
		wildCardString=wildCardString.replace(INSPECTION_DATE, FormatUtility.getDateString(property.getInspectionDate()));
		wildCardString=wildCardString.replace(CLIENT_STREET, property.getStreet());
		
		return wildCardString;
	}
	// Map containing key value wild card pairs
	public static String setWildCards(String string, Map<String,String> wildCards){
		String newString = string;
		for(Entry<String, String> entry : wildCards.entrySet()){
			if(entry.getValue() != null){
				newString = newString.replace(entry.getKey(), entry.getValue());
			}
		}
		
		return newString;
	}
	
	/**
	 * A number passes only if all three checks succeed: it has an accepted format, its stripped
	 * form is a valid phone number, and that stripped form is not in the fake-number set.
	 */
	public static boolean isPhoneNumberReal(String phoneNumber) {
		if (!ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber)){
			return false;
		}
		
		String filteredPhoneNumber = FormatUtility.stripPhoneNumber(phoneNumber);
		
		boolean isRealPhoneNumber = ValidationUtility.isValidPhoneNumber(filteredPhoneNumber);
		
		return (isRealPhoneNumber && !fakePhoneNumbers().containsKey(filteredPhoneNumber));
	}
	
	/**
	 * Counts distinct leads submitted in the last six months whose property phone matches. If the
	 * alternate number is valid, either the main number or the alternate is matched. Otherwise
	 * only the main number is matched. If neither number is valid, there is no number to match and
	 * the count is 0. The lead itself is included if it falls in the window.
	 */
	public static int getNumberOfDuplicates(PersistenceInterface pi, Lead lead){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		// Both numbers are stripped before validation, so the queries below compare stripped
		// values with the stored property phone fields.
		String phone1 = FormatUtility.stripPhoneNumber(lead.getProperty().getPhoneNumber());
		String phone2 = FormatUtility.stripPhoneNumber(lead.getProperty().getAlternatePhoneNumber());
		
		// Get all leads for the phone numbers on the lead
		constraints = new ArrayList<SearchCriteria>();
		// The property alias lets the criteria below refer to property.phoneNumber and
		// property.alternatePhoneNumber.
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		if(ValidationUtility.isValidPhoneNumber(phone2)){
			constraints.add(new SearchCriteria("id",
					new SearchCriteria("property.phoneNumber",phone1, SearchCriteria.searchTypes.EQUALITY),
					new SearchCriteria("property.alternatePhoneNumber", phone2, SearchCriteria.searchTypes.EQUALITY),
					SearchCriteria.searchTypes.OR));
		}
		else if(ValidationUtility.isValidPhoneNumber(phone1)){
			constraints.add(new SearchCriteria("property.phoneNumber",phone1, SearchCriteria.searchTypes.EQUALITY));
		}
		else{
			return 0;
		}
		
		// The six-month window is measured back from the current clock at call time.
		constraints.add(new SearchCriteria("dateSubmitted", new DateTime().minusMonths(6).toDate(), SearchCriteria.searchTypes.GREATER_THAN));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		
		List<Long> foundLeadIds = pi.searchClassByCriteria(Lead.class, constraints);
		// Putting each id into the map as both key and value collapses repeated ids, so each lead
		// counts once.
		Map<Long,Long> foundLeads = new HashMap<Long, Long>();

		for(Long foundLeadId : foundLeadIds){
			foundLeads.put(foundLeadId, foundLeadId);
		}

		return foundLeads.size();
	}
	
	/**
	 * Only the keys matter, because isPhoneNumberReal calls containsKey; the values are never
	 * read. A new map is built on every call.
	 */
	private static Map<String,String> fakePhoneNumbers(){
		Map<String,String> fakeNumbers = new HashMap<String, String>();
		
		fakeNumbers.put("1111111111","1111111111");
		fakeNumbers.put("2222222222","2222222222");
		fakeNumbers.put("3333333333","");
		fakeNumbers.put("4444444444","");
		fakeNumbers.put("5555555555","");
		fakeNumbers.put("6666666666","");
		fakeNumbers.put("7777777777","");
		fakeNumbers.put("8888888888","");
		fakeNumbers.put("9999999999","");
		fakeNumbers.put("0000000000","");
		fakeNumbers.put("1234567890","");
		fakeNumbers.put("0987654321","");
		fakeNumbers.put("8435555555","");
		fakeNumbers.put("7041111111","");
		fakeNumbers.put("7045555555","");
		
		return fakeNumbers;
	}
	
	/**
	 * Subtracts date2's milliseconds from date1 and divides by the milliseconds in a day. Integer
	 * division truncates toward zero, so 1.9 days gives 1, and the result is negative when date1
	 * is earlier than date2.
	 */
	public static long getDaysDifference(Date date1, Date date2){
		DateTime dateTime1=new DateTime(date1);
		DateTime dateTime2=new DateTime(date2);
		
		long msDifference=dateTime1.minus(dateTime2.getMillis()).getMillis();
		return (msDifference/1000/60/60/24);
	}
	

	/**
	 * Returns criteria for the caller to run against Lead. They select valid leads submitted in
	 * the range that have no disposition, no assignedTo and no campaign assignments, whose program
	 * allows external or internal alarm sales, and whose property has a phone number. Results are
	 * ordered by inspection date and then by state.
	 */
	public static List<SearchCriteria> getUnassignedEligibleLeadsConstraints(Date startDate, Date endDate) {
		List<SearchCriteria> constraints=new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("property","property",SearchCriteria.searchTypes.ALIAS));
		// The newLeadsProgram alias is defined through the property alias above, so that alias
		// must come first.
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("dateSubmitted",startDate,endDate,SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("disposition", "id", SearchCriteria.searchTypes.NULL));
		constraints.add(new SearchCriteria("assignedTo", "id", SearchCriteria.searchTypes.NULL));
		constraints.add(new SearchCriteria("campaignAssignments", "id", SearchCriteria.searchTypes.IS_EMPTY));
		constraints.add(new SearchCriteria("id", 
				new SearchCriteria("newLeadsProgram.externalAlarmSales",true, SearchCriteria.searchTypes.EQUALITY),
				new SearchCriteria("newLeadsProgram.internalAlarmSales", true, SearchCriteria.searchTypes.EQUALITY),
				SearchCriteria.searchTypes.OR));
		constraints.add(new SearchCriteria("property.phoneNumber", "ASC", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("property.inspectionDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("property.state", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		return constraints;
	}
	/**
	 * Reads both dates from the lead and its property, then applies the full rule in the overload
	 * below.
	 */
	public static boolean isLeadSubmissionExpired(Lead lead){
		Date dateSubmitted=lead.getDateSubmitted();
		Date inspectionDate=lead.getProperty().getInspectionDate();
		
		return isLeadSubmissionExpired(lead, inspectionDate, dateSubmitted);
	}
	
	/**
	 * For example, with inspection on day 0, a submission on day 56 gives 56 > 55 and is expired,
	 * while day 55 is not. An expired lead that carries an invalid disposition change is judged
	 * again by a second rule. That rule measures the days from the invalid-lead notification email
	 * to the phone number update, and the lead is expired only if the gap exceeds 10.
	 */
	public static boolean isLeadSubmissionExpired(Lead lead, Date inspectionDate, Date dateSubmitted){
		boolean isExpired=true;
		int daysDifferenceAllowance = EXPIRATION_ALLOWANCE + EXPIRES_DAYS_FROM_INSPECTION;
		
		isExpired=isLeadSubmissionExpired(inspectionDate, dateSubmitted, daysDifferenceAllowance);
		
		log.info("Date Submitted: " + dateSubmitted);
		log.info("Inspection Date: " + inspectionDate);
		
		if(isExpired && isInvalidSubmission(lead)){
			
			Date invalidEmailEventDate = getInvalidEmailEventDate(lead);
			Date numberUpdatedDate = getNumberUpdatedDate(lead);
			// If the phone number was never changed, the current time stands in for the update.
			// The notification-to-now gap then keeps growing until it passes 10 days.
			numberUpdatedDate = numberUpdatedDate == null ? new Date() : numberUpdatedDate;
			
			log.info("Invalid Email Event Date: " + invalidEmailEventDate);
			log.info("Number Update Date: " + numberUpdatedDate);
			
			isExpired = isLeadSubmissionExpired(invalidEmailEventDate, numberUpdatedDate, INVALID_NUMBER_DAYS_ALLOWANCE);
		
		}
		
		return isExpired;
	}
	
	/**
	 * Keeps the change date of the last "clientPhoneNumber" event in the collection's iteration
	 * order, or null if there is none.
	 */
	private static Date getNumberUpdatedDate(Lead lead){
		Date updatedDate = null;
		ResidentialProperty property = lead.getProperty();
		for(FieldChangeEvents fieldChangeEvent : property.getFieldChangeEvents()){
			if("clientPhoneNumber".equals(fieldChangeEvent.getFieldName())){
				updatedDate = fieldChangeEvent.getChangeDate();
			}
		}
		
		return updatedDate;
	}
	
	/**
	 * Keeps the date of the last "Invalid Lead Notification" email event in iteration order, or
	 * null if there is none.
	 */
	private static Date getInvalidEmailEventDate(Lead lead){
		Date notificationDate = null;
		for(EmailEvent emailEvent : lead.getEmailEvents()){
			if("Invalid Lead Notification".equals(emailEvent.getEmailType())){
				notificationDate = emailEvent.getEventDate();
			}
		}
		
		return notificationDate;
	}

	/**
	 * True if any "disposition" change event ever set a value listed in INVALID_DISPOSITIONS, even
	 * if a later change replaced it.
	 */
	private static boolean isInvalidSubmission(Lead lead) {
		boolean isInvalid = false;
		
		for(FieldChangeEvents changeEvent : lead.getFieldChangeEvents()){
			if("disposition".equals(changeEvent.getFieldName())){
				String dispositionValue = changeEvent.getNewValue();
				if(dispositionValue != null){
					// Enum.valueOf throws IllegalArgumentException when the stored string is not
					// the exact name of a Disposition constant.
					LeadCallEvent.Disposition disposition = LeadCallEvent.Disposition.valueOf(dispositionValue);
					if(isInvalidDisposition(disposition)){
						isInvalid = true;
					}
				}
			}
		}
		
		return isInvalid;
	}
	
	/**
	 * The parameters are used generically: the first date is the earlier one and the second the
	 * later one. The result is true only when the later date is more than the allowance in whole
	 * days past the earlier one.
	 */
	private static boolean isLeadSubmissionExpired(Date inspectionDate,
			Date dateSubmitted, int daysDifferenceAllowance) {
		return getDaysDifference(dateSubmitted,inspectionDate)>daysDifferenceAllowance;
	}
	
	private static boolean isInvalidDisposition(LeadCallEvent.Disposition disposition){
		boolean isInvalidDisposition = false;
		
		for(LeadCallEvent.Disposition invalidDisposition : INVALID_DISPOSITIONS){
			if(invalidDisposition.equals(disposition)){
				isInvalidDisposition = true;
				break;
			}
		}
		
		return isInvalidDisposition;
	}

	/**
	 * Builds an index from each zip code to the campaigns that serve it. A campaign's own
	 * availability area is used when it is non-empty; otherwise its recipient's area is used. The
	 * Date maps in the argument are never read; only their keys matter. Campaigns flagged isUsa or
	 * isCanada are also listed under the keys "usa" and "canada". For example, campaign A with
	 * area [30301, 30302] and isUsa set is added to the lists for 30301, 30302 and "usa".
	 */
	public static Map<String, List<LeadRecipientCampaign>> getAvailabilityAreasByCampaign(Map<LeadRecipientCampaign, Map<Date,Integer>> campaignAssignmentsByDay){
		// A LinkedHashMap keeps area keys in first-seen order. Each list keeps campaigns in the
		// iteration order of the argument map.
		Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign = new LinkedHashMap<String, List<LeadRecipientCampaign>>();
		List<String> availabilityArea;
		
		log.info("Getting Availability Areas By LeadRecipient");
		for(Entry<LeadRecipientCampaign, Map<Date,Integer>> entry : campaignAssignmentsByDay.entrySet()){
			LeadRecipientCampaign campaign = entry.getKey();
			
			// Get Availability Area
			availabilityArea = ConversionUtility.hibernateStringToString(campaign.getAvailabilityArea().size() > 0 ? campaign.getAvailabilityArea() : campaign.getLeadRecipient().getAvailabilityArea());
			for(String zipcode : availabilityArea){
				if(!availabilityAreasByCampaign.containsKey(zipcode)){
					availabilityAreasByCampaign.put(zipcode, new ArrayList<LeadRecipientCampaign>());
				}
				
				availabilityAreasByCampaign.get(zipcode).add(campaign);
			}
			
			if(campaign.isUsa()){
				if(!availabilityAreasByCampaign.containsKey("usa")){
					availabilityAreasByCampaign.put("usa", new ArrayList<LeadRecipientCampaign>());
				}
				
				availabilityAreasByCampaign.get("usa").add(campaign);
			}
			
			if(campaign.isCanada()){
				if(!availabilityAreasByCampaign.containsKey("canada")){
					availabilityAreasByCampaign.put("canada", new ArrayList<LeadRecipientCampaign>());
				}
				
				availabilityAreasByCampaign.get("canada").add(campaign);
			}
		}
		
		return availabilityAreasByCampaign;
	}
	
	public static Map<String, List<LeadRecipientCampaign>> getAvailabilityAreasByCampaign(PersistenceInterface pi){
		// A LinkedHashMap keeps campaigns within each area in the priority order of the query.
		Map<LeadRecipientCampaign, Map<Date,Integer>> campaignAssignmentsByDay = new LinkedHashMap<LeadRecipientCampaign, Map<Date,Integer>>();

		// Campaigns come back ordered by priority. Each gets an empty day map only to fit the
		// overload's signature.
		List<LeadRecipientCampaign> campaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, null, "priority", false);
		for(LeadRecipientCampaign campaign : campaigns){
			campaignAssignmentsByDay.put(campaign, new HashMap<Date, Integer>());
		}
		
		return getAvailabilityAreasByCampaign(campaignAssignmentsByDay);
	}
	
	/**
	 * Maps each recipient id to its parsed availability area; a repeated id keeps the last
	 * recipient's area.
	 */
	private static Map<Long, List<String>> getAvailabilityAreas(List<LeadRecipient> leadRecipients){
		Map<Long, List<String>> availabilityAreas = new HashMap<Long,List<String>>();
		List<String> availabilityArea;

		for(LeadRecipient leadRecipient : leadRecipients){
			availabilityArea = ConversionUtility.hibernateStringToString(leadRecipient.getAvailabilityArea());
			
			availabilityAreas.put(leadRecipient.getId(), availabilityArea);
		}
		
		return availabilityAreas;
	}
	
	/**
	 * An empty availability area means no restriction, and nothing is reconciled. For each
	 * assignment whose lead zip code falls outside the area, the method frees the assigned numbers
	 * for both property phones. It then detaches the assignment from the lead and deletes it, and
	 * the return value counts these removals.
	 */
	private static int reconcileCampaignAssignments(PersistenceInterface pi, List<CampaignAssignment> campaignAssignments,
                                                    List<String> availabilityArea){
		int reconciledLeads=0;
		

		for(CampaignAssignment campaignAssignment : campaignAssignments){
			Lead lead=campaignAssignment.getLead();
			
			if(availabilityArea.size()!=0 && !availabilityArea.contains(lead.getProperty().getZipcode())){
				log.info("Unsent lead "+lead.getProperty().getId()+" is no longer in the availability area for "+
						campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getCompany()+" - "
						+campaignAssignment.getLeadRecipientCampaign().getCampaignName()+" resetting lead recipient");
				deleteAssignedNumbers(pi, lead.getProperty().getPhoneNumber());
				deleteAssignedNumbers(pi, lead.getProperty().getAlternatePhoneNumber());
				// The assignment is taken out of the lead's own collection before it is deleted,
				// so the in-memory lead no longer refers to the deleted row.
				lead.getCampaignAssignments().remove(campaignAssignment);
				pi.delete(campaignAssignment);
				reconciledLeads++;
			}
		}
		
		return reconciledLeads;
	}

    /**
     * An unrecognised format returns false without querying; otherwise true when at least one
     * AssignedNumber row matches the stripped number.
     */
    public static boolean isPhoneNumberAssigned(PersistenceInterface pi, String phoneNumber) {
        if(!ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber)){
            return false;
        }

        return getAssignedNumbers(pi, phoneNumber).size() > 0;
    }

    public static List<AssignedNumber> getAssignedNumbers(PersistenceInterface pi, String phoneNumber){
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        // Assigned numbers are matched on the stripped form, so the same number written with
        // different formatting finds the same rows.
        constraints.add(new SearchCriteria("phoneNumber", FormatUtility.stripPhoneNumber(phoneNumber), SearchCriteria.searchTypes.EQUALITY));
        return pi.searchClassByCriteria(AssignedNumber.class, constraints);
    }

    /**
     * Returns early, deleting nothing, when the number fails isValidPhoneNumber. Otherwise it
     * deletes every AssignedNumber row that matches its stripped form.
     */
    public static void deleteAssignedNumbers(PersistenceInterface pi, String phoneNumber){
        if(!ValidationUtility.isValidPhoneNumber(phoneNumber)){
            return;
        }

        List<AssignedNumber> assignedNumbers = getAssignedNumbers(pi, phoneNumber);
        for(AssignedNumber assignedNumber : assignedNumbers){
            pi.delete(assignedNumber);
        }
    }
	
	/**
	 * Finds this campaign's unsent assignments and releases those whose lead now lies outside the
	 * campaign's default availability area. It returns the number released.
	 */
	public static int reconcileAssignedLead(PersistenceInterface pi, LeadRecipientCampaign campaign){
		List<CampaignAssignment> unsentCampaignAssignments=pi.searchClassByCriteria(CampaignAssignment.class, 
				getUnsentLeadsConstraints(campaign));
		int reconciledLeads=0;
		List<String> availabilityArea;
		
		availabilityArea=ConversionUtility.hibernateStringToString(campaign.getAvailabilityAreaDefault());
		reconciledLeads=reconcileCampaignAssignments(pi,unsentCampaignAssignments, availabilityArea);
		
		log.info(reconciledLeads+" leads unassigned after reconciliation for "+
			getCampaignName(campaign));
		
		return reconciledLeads;
	}

	/**
	 * Unsent means no leadSent date but a sendOn date set, and only leads with no disposition are
	 * included.
	 */
	private static List<SearchCriteria> getUnsentLeadsConstraints(LeadRecipientCampaign campaign) {
		List<SearchCriteria> constraints=new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("lead","lead",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipientCampaign",campaign,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("leadSent"," ",SearchCriteria.searchTypes.NULL));
		constraints.add(new SearchCriteria("sendOn"," ",SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("lead.disposition"," ",SearchCriteria.searchTypes.NULL));
		
		return constraints;
	}
	
	/**
	 * True when any tier lists the SalePayout service id among its products. A new SalePayout is
	 * created for each comparison only to read its id.
	 */
	public static boolean isLeadsProgramSalePayout(LeadsProgram leadsProgram){
		boolean isSalePayout = false;
		
		for(Entry<Integer, Tier> tierEntry : leadsProgram.getTiers().entrySet()){
			Tier tier = tierEntry.getValue();
			for(Entry<String, Float> productEntry : tier.getProducts().entrySet()){
				String product = productEntry.getKey();
				if(product.equals(new SalePayout().getServiceId())){
					isSalePayout = true;
					break;
				}
			}
		}
		
		return isSalePayout;
	}
	
	// Return the CRM program ids of the active remarketing campaigns for the given CRM
	private static List<Long> getRemarketedPrograms(PersistenceInterface pi, String crm){
		List<Long> remarketedPrograms = new ArrayList<Long>();
		
		List<LeadRecipientCampaign> campaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, "Remarket", "priority", false);
		for(LeadRecipientCampaign campaign : campaigns){

			String campaignCRM = campaign.getLeadRecipient().getCrmDB();
			long crmProgram = campaign.getLeadRecipient().getCrmProgram();
			if(crm.equals(campaignCRM) && crmProgram != 0){
				if(!remarketedPrograms.contains(crmProgram)){
					remarketedPrograms.add(crmProgram);
				}
			}
		}
		
		return remarketedPrograms;
	}
	
	// Import disposition changes of the last days from the given CRM db
	public static void importDispositionsFromCRM(String crm){
		PersistenceInterface thirdPartyDBPi=null;
		PersistenceInterface pi = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Long> remarketedPrograms = null;
		
		Date end=FormatUtility.adjustDateEndOfDay(new Date()),
				start=FormatUtility.adjustDateBeginningOfDay(new DateTime(end).minusDays(2).toDate());
		
		constraints.add(new SearchCriteria("fieldChangeEvents", "fieldChangeEvent", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("fieldChangeEvent.changeDate",
				start, end, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("fieldChangeEvent.fieldName","disposition", SearchCriteria.searchTypes.EQUALITY));
		
		// Both connections are opened inside the try, so the finally block closes whichever ones
		// opened even if a later step throws.
		try{
		thirdPartyDBPi = new PersistenceInterface(crm);
		pi = new PersistenceInterface("recalls");
		remarketedPrograms = getRemarketedPrograms(pi, crm);
		
		List<Lead> leads = thirdPartyDBPi.searchClassByCriteria(Lead.class, constraints);
		
		for(Lead lead : leads){
			
			// Dispositions of remarketed leads are not synced
			if(remarketedPrograms.contains(lead.getProperty().getNewLeadsProgram().getId())){
				log.info("Not importing disposition for remarketed lead for property "+lead.getProperty().getRecallChekPropertyId());
				continue;
			}
			
			long propertyId = lead.getProperty().getRecallChekPropertyId();
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			// A local lead is updated only when the property exists, has a lead, and that lead
			// still has at least one campaign assignment.
			if(property != null && property.getLead() != null){
				
				if(property.getLead().getCampaignAssignments().size() == 0){
					log.warn("Could not import disposition for property "+propertyId+" from "
							+crm+" property "+lead.getProperty().getId()+" because lead recipient no longer associated with this property");
					continue;
				}
				
				log.info("Importing disposition "+lead.getDisposition()+" from "+crm+" for property "+propertyId);
				Lead localLead = property.getLead();
				localLead.setDisposition(lead.getDisposition());
			}
			else{
				log.warn("Could not import disposition for property "+propertyId+" from "
						+crm+" property "+lead.getProperty().getId());
			}
		}
		
		}
		finally{
			if(pi != null){
				pi.close();
			}
			if(thirdPartyDBPi != null){
				thirdPartyDBPi.close();
			}
		}
	}
	
	/**
	 * Stored as enum names, because fieldChangeEvent.newValue is compared against them with IN.
	 */
	private static List<String> getTransferDispositions(){
		List<String> dispositions = new ArrayList<String>();
		
		dispositions.add(LeadCallEvent.Disposition.Email_Opt_Out.toString());
		dispositions.add(LeadCallEvent.Disposition.Do_Not_Call.toString());
		dispositions.add(LeadCallEvent.Disposition.Not_Interested.toString());
		
		return dispositions;
	}
	
	/**
	 * Finds local leads whose disposition changed during the whole of yesterday to one of the
	 * transfer dispositions. For every assignment already sent to a recipient with a non-blank CRM
	 * database, it copies the lead's current disposition onto the CRM lead. That lead is the one
	 * whose property's recallChekPropertyId equals the local property id.
	 */
	public static void exportDispositionsToCRM(){
		PersistenceInterface thirdPartyDBPi=null;
		PersistenceInterface pi = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		// start is the beginning of the day one day ago, and end is the end of that same day.
		Date start=FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(1).toDate()), 
				end=FormatUtility.adjustDateEndOfDay(start);
		
		constraints.add(new SearchCriteria("fieldChangeEvents", "fieldChangeEvent", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("fieldChangeEvent.changeDate",
				start, end, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("fieldChangeEvent.fieldName","disposition", SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("fieldChangeEvent.newValue", getTransferDispositions(), SearchCriteria.searchTypes.IN));
		
		pi = new PersistenceInterface("recalls");
		List<Lead> leads = pi.searchClassByCriteria(Lead.class, constraints);
		
		for(Lead lead : leads){
			
			for(CampaignAssignment campaignAssignment : lead.getCampaignAssignments()){
				// Make sure this lead has been sent to a CRM db
				if(campaignAssignment.getLeadSent() != null 
						&& campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getCrmDB() != null
						&& campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getCrmDB().trim().length() != 0){
					
					String crm = campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getCrmDB();
					long propertyId = lead.getProperty().getId();
					ResidentialProperty property = null;
					
					// Connect to third party crm db
					thirdPartyDBPi = new PersistenceInterface(crm);
					if(thirdPartyDBPi == null){
						log.error("Could not open crm DB for "+crm+" when updating email opt out disposition for "+propertyId);
						continue;
					}
					
					List<SearchCriteria> crmConstraints = new ArrayList<SearchCriteria>();
					crmConstraints.add(new SearchCriteria("recallChekPropertyId", Long.valueOf(propertyId), SearchCriteria.searchTypes.EQUALITY));
					List<ResidentialProperty> crmProperties = thirdPartyDBPi.searchClassByCriteria(ResidentialProperty.class, crmConstraints);
					// Only the first matching CRM property is updated when several share the same
					// recallChekPropertyId.
					property = crmProperties.size() > 0 ? crmProperties.get(0) : null;
					if(property != null && property.getLead() != null){
						
						log.info("Exporting Property "+lead.getProperty().getId()+" disposition "+lead.getDisposition()+" to "+crm+" property "+propertyId);
						Lead crmLead = property.getLead();
						crmLead.setDisposition(lead.getDisposition());
					}
					else{
						log.warn("Could not export email opt out disposition for property "+propertyId+" to "+crm+". Property not found");
					}
					
					thirdPartyDBPi.close();
				}
			}
		}
		
		pi.close();
	}
	
	/**
	 * Checks only the products of the highest tier, as returned by getMaxTier, for the RecallChek
	 * service id.
	 */
	public static boolean isRCLeadsProgram(LeadsProgram leadsProgram){
		return leadsProgram.getMaxTier(leadsProgram.getMaxTier()).getProducts().containsKey(new RecallChek().getServiceId());
	}
	
	/**
	 * Produces "Company - Campaign"; reconcileAssignedLead uses it in its log message.
	 */
	public static String getCampaignName(LeadRecipientCampaign campaign){
		return campaign.getLeadRecipient().getCompany()+" - "+campaign.getCampaignName();
	}

	/**
	 * A null start or stop date leaves that side open. Both bounds are inclusive, since a date
	 * equal to the start is not after it. For example, with start Mar 1 and no stop date, Mar 1 is
	 * within the campaign and Feb 28 is not.
	 */
	public static boolean isDateWithinCampaign(Date date, LeadRecipientCampaign campaign) {
		Date startDate = campaign.getStartDate();
		Date endDate = campaign.getStopDate();
		
		boolean leadsAssignedBeforeStartDate = startDate != null
				&& startDate.after(date);
		boolean leadsAssignedAfterStopDate = endDate != null
				&& endDate.before(date);
		
		return !(leadsAssignedAfterStopDate || leadsAssignedBeforeStartDate) ;
	}
	
	/**
	 * Assignments whose state maps to no timezone come first, in input order. They are followed by
	 * each timezone bucket in the order given by timezoneOrder, and each bucket keeps input order.
	 * Every timezone that TimeZones returns for a lead's state must appear in timezoneOrder,
	 * because the bucket lookup expects an existing list.
	 */
	public static List<CampaignAssignment> orderLeadsByTimeZone(String[] timezoneOrder, List<CampaignAssignment> campaignAssignments){
		Map<String, List<CampaignAssignment>> leadsByTimezone = initializeTimezoneMap(timezoneOrder);
		List<CampaignAssignment> orderedLeads = new ArrayList<CampaignAssignment>();
		
		for(CampaignAssignment campaignAssignment : campaignAssignments){
			Lead lead = campaignAssignment.getLead();
			// The state is upper-cased before the lookup; a null state becomes a null key, which
			// the containsKey test sends to the unknown group.
			String state = lead.getProperty().getState() != null ? lead.getProperty().getState().toUpperCase() : null;
			
			if(TimeZones.getTimezonesByState().containsKey(state)){
				String timeZone = TimeZones.getTimezonesByState().get(state);
				leadsByTimezone.get(timeZone).add(campaignAssignment);
			}
			else{
				log.warn("Timezone could not be determined for property "+lead.getProperty().getId()+" - "+state);
				orderedLeads.add(campaignAssignment);
			}
		}
		
		for(Entry<String, List<CampaignAssignment>> entry : leadsByTimezone.entrySet()){
			orderedLeads.addAll(entry.getValue());
		}
		
		return orderedLeads;
	}
	
	/**
	 * A LinkedHashMap keeps the buckets in the caller's timezone order, which sets the final order
	 * of the output list.
	 */
	private static Map<String, List<CampaignAssignment>> initializeTimezoneMap(String[] timezoneOrder){
		Map<String, List<CampaignAssignment>> timezoneMap = new LinkedHashMap<String, List<CampaignAssignment>>();
		
		for(String timezone : timezoneOrder){
			timezoneMap.put(timezone, new ArrayList<CampaignAssignment>());
		}
		
		return timezoneMap;
	}
	
	/**
	 * Runs two stages. Leads sent three days ago with no disposition become Left_Message. Leads
	 * sent fourteen days ago that are still Left_Message become Final_Contact. Because each stage
	 * targets a different send day, a lead updated in the first stage is not picked up by the
	 * second in the same run.
	 */
	public static void setLeadLifeCycle(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		setLeadLifeCycle(pi, LeadCallEvent.Disposition.Left_Message, null, LEFT_MESSAGE_DAYS);
		setLeadLifeCycle(pi, LeadCallEvent.Disposition.Final_Contact, LeadCallEvent.Disposition.Left_Message, FINAL_CONTACT_DAYS);
		
		pi.close();
	}
	
	private static final int FINAL_CONTACT_DAYS = 14,
		LEFT_MESSAGE_DAYS = 3;
	
	/**
	 * Selects leads with an assignment sent during the single calendar day daysFromDelivery days
	 * ago, to a recipient with no CRM database. Each must also have the given current disposition,
	 * or no disposition when currentDisposition is null. For example, if today is the 20th and
	 * daysFromDelivery is 3, only leads sent on the 17th qualify.
	 */
	public static void setLeadLifeCycle(PersistenceInterface pi, LeadCallEvent.Disposition dispositionToSet, LeadCallEvent.Disposition currentDisposition, int daysFromDelivery){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		DateTime targetDate = new DateTime().minusDays(daysFromDelivery);
		Date startOfDay = FormatUtility.adjustDateBeginningOfDay(targetDate.toDate());
		Date endOfDay = FormatUtility.adjustDateEndOfDay(targetDate.toDate());
		
		constraints.add(new SearchCriteria("campaignAssignments","campaignAssignment",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("campaignAssignment.leadRecipientCampaign","leadRecipientCampaign",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipientCampaign.leadRecipient","leadRecipient",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("campaignAssignment.leadSent", startOfDay, endOfDay, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("leadRecipient.crmDB","crmDB",SearchCriteria.searchTypes.NULL));
		constraints.add(new SearchCriteria("campaignAssignment.leadSent","ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		if(currentDisposition == null)
			constraints.add(new SearchCriteria("disposition","disposition",SearchCriteria.searchTypes.NULL));
		else
			constraints.add(new SearchCriteria("disposition", currentDisposition, SearchCriteria.searchTypes.EQUALITY));
				
		List<Lead> lifeCycleLeads = pi.searchClassByCriteria(Lead.class, constraints);
		for(Lead lead : lifeCycleLeads){
			
			boolean assignedToCRM = false;
			CampaignAssignment assignment = null;
			
			// The query matched on one assignment, but a lead can have several. A lead with any
			// assignment to a recipient that has a CRM database is left unchanged.
			for(CampaignAssignment campaignAssignment : lead.getCampaignAssignments()){
				if(campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getCrmDB() != null){
					assignedToCRM = true;
					break;
				}
			}
			
			if(!assignedToCRM)
				lead.setDisposition(dispositionToSet);
		}
	}
	
	/**
	 * Walks the disposition change events in order. A valid-interaction disposition ends the walk
	 * with false. An invalid disposition set after inspection date plus daysFromInspection makes
	 * the current result false, and the walk goes on. Any other non-null disposition makes it
	 * true. So, unless a valid interaction stops the walk early, the last such event decides. A
	 * lead with no disposition events returns false.
	 */
	public static boolean isValidlyInvalid(Lead invalidLead, int daysFromInspection){
		boolean isInvalid = false;
		
		// For example, an inspection on Jan 1 with daysFromInspection 30 gives a cutoff of Jan 31.
		// An invalid marking on Feb 2 counts as late.
		Date cutoffDate = new DateTime(invalidLead.getProperty().getInspectionDate()).plusDays(daysFromInspection).toDate();
		
		for(FieldChangeEvents fieldChangeEvent : invalidLead.getFieldChangeEvents()){
			if(!"disposition".equals(fieldChangeEvent.getFieldName()) || fieldChangeEvent.getNewValue() == null){
				continue;
			}
			LeadCallEvent.Disposition changedDisposition = LeadCallEvent.Disposition.valueOf(fieldChangeEvent.getNewValue());
			
			if(getValidInteractionDispositions().contains(changedDisposition)){
				log.info("Lead "+invalidLead.getId()+" is marked invalid, but has a valid caller interaction");
				isInvalid = false;
				break;
			}
			
			// Account for some invalid leads being marked invalid after inspectionDate + daysFromInspection
			if(getInvalidDispositions().contains(changedDisposition)
					&& (fieldChangeEvent.getChangeDate().after(cutoffDate))){
				
				// This log line reads the first campaign assignment, if the lead has one.
				log.info("Lead "+invalidLead.getId()+" is marked invalid, but was set after "+daysFromInspection+" days from inspection date. "
						+ "Change Date: "+fieldChangeEvent.getChangeDate()+" - Date Delivered: "
						+(invalidLead.getCampaignAssignments().size() > 0 ? invalidLead.getCampaignAssignments().get(0).getLeadSent() : null)+" - Cutoff Date: "+cutoffDate +" - " +
						"Inspection Date: "+invalidLead.getProperty().getInspectionDate());
				
				isInvalid = false;
				continue;
			}
			
			isInvalid = true;
		}
		
		return isInvalid;
	}
	
	/**
	 * For example, program 12, tier 2 and service id "svc" give "ALP-Pricing-12-2-svc".
	 */
	public static String getALPPricingKey(long leadsProgramId, int tier, String serviceId){
		
		return "ALP-Pricing-"+leadsProgramId+"-"+tier+"-"+serviceId;
	}

	/**
	 * Returns the client emails that are not also buyer's agent emails, joined with "; ", or null
	 * if none remain. The match is an exact string comparison through List.contains.
	 */
	public static String getClientEmails(ResidentialProperty property){
		List<String> clientEmails = SendEmail.getEmailList(property.getClientEmails());
		List<String> buyersAgentEmails = SendEmail.getEmailList(property.getBuyersAgentEmails());
		String filteredClientEmails = "";
		
		// Filter out client emails that are also buyer's agent emails
		for(int i = 0; i < clientEmails.size(); i++){
			if(buyersAgentEmails.contains(clientEmails.get(i))){
				continue;
			}
			
			// Each kept address gets a leading "; ", and substring(2) removes the first one. For
			// example, clients [a@x, b@x] and agents [b@x] build "; a@x", which returns "a@x".
			filteredClientEmails += "; "+clientEmails.get(i);
		}
		
		return filteredClientEmails.length() > 0 ?  filteredClientEmails.substring(2, filteredClientEmails.length()) : null;
	}
	
}
