/*
 * Static helpers for residential properties fall into two groups. The read-side helpers split a
 * property's stored email strings by type, find its inspector, collect recalls reported since the
 * most recent RecallChek email event, count and order them, pick warranty flier names, copy
 * property fields onto an appointment, and test for the full product package. The maintenance side
 * is driven by removeAppointments, which runs three passes in order: release pending RecallCheks
 * for companies with a convertPendingRC preference and email their clients, delete aged
 * appointments, then drop aged RecallCheks still pending data. Each pass opens its own
 * PersistenceInterface and closes it in a finally block, and the conversion pass shares one
 * session across every company.
 */
package net.telrenor.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.Appointment;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RecallChek.ReleaseStatus;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class ResidentialPropertyUtil {

	private static Logger log = Logger.getLogger(ResidentialPropertyUtil.class);
	/**
	 * Preference key whose value is read as a whole number of days after inspection at which a
	 * company's pending RecallCheks are released.
	 */
	private static final String CONVERT_PENDING_RC="convertPendingRC";
	/**
	 * Preference key holding the HTML email template sent to clients when a pending RecallChek is
	 * released.
	 */
	private static final String CONVERT_PENDING_RC_EMAIL="convertPendingRCEmail";

	public static List<String> getEmailsOfType(EmailType emailType, ResidentialProperty property) {
		
		List<String> emails = new ArrayList<String>();
		
		// A type with no stored entry gives an empty list rather than null; otherwise the stored
		// string is split by SendEmail.getEmailList.
		if (property.getEmails().containsKey(emailType)) {
			String emailString = property.getEmails().get(emailType);
			List<String> emailArray = SendEmail.getEmailList(emailString);
			
			for (String email : emailArray) {
				emails.add(email);
			}
		}
		
 		return emails;
	}
	
	public static List<String> getAllPropertyEmails(ResidentialProperty property) {
		
		List<String> allEmails = new ArrayList<String>();
		
		// Lists are appended in EmailType declaration order, and an address stored under two types
		// appears twice.
		for (EmailType emailType : EmailType.values()) {
			allEmails.addAll(getEmailsOfType(emailType, property));
		}
		
		return allEmails;
	}
	
	/**
	 * Finds the inspector object that corresponds to an inspector's name
	 */
	public static Inspector getInspector(ResidentialProperty property) {
		
		final String inspectorName = property.getInspectorName();
		// A property with no inspector name, or a name matching no company inspector, yields null;
		// otherwise the first exact, case-sensitive match wins.
		if (inspectorName == null) { return null; }

		for (Inspector inspector : property.getCompany().getInspectors()) {
			if (inspectorName.equals(inspector.getInspectorName())) {
				return inspector;
			}
		}
		
		return null;
	}

	public static Map<Appliance, List<IdentifiedRecall>> getNewRecalls(ResidentialProperty property) {

		Map<Appliance, List<IdentifiedRecall>> newRecalls = new HashMap<Appliance, List<IdentifiedRecall>>();
		
		//TODO: The email events must be ordered when retrieved from the database
		EmailEvent lastEmailEvent = (property.getRecallChek() != null && property.getRecallChek().getEmailEvents().size() != 0) ? property.getRecallChek().getEmailEvents().get(property.getRecallChek().getEmailEvents().size()-1) : null;
		
		// With no RecallChek or no email events there is no reference date, so every recall counts
		// as not new and the map comes back empty.
		if (lastEmailEvent == null) { return newRecalls; }
		
		// The last element of the event list is taken as the latest email sent; the reference date
		// is read from that list position, not from comparing the dates.
		DateTime lastEmailDate = new DateTime(lastEmailEvent.getEventDate());
		
		for (Appliance appliance : property.getRecallChek().getAppliances1()) {
			for (IdentifiedRecall reportedRecall : appliance.getIdentifiedRecalls(false)) {
				// Recalls without a report date are skipped, since they cannot be compared with
				// the last email date.
				if (reportedRecall.getDateReported() != null) {
					// Only recalls reported strictly after the last email count; one reported at
					// the same millisecond is treated as already emailed.
					if (lastEmailDate.isBefore(reportedRecall.getDateReported().getTime())) {
						// Groups new recalls by appliance, creating the appliance's list on its
						// first hit.
						if (newRecalls.containsKey(appliance)) {
							newRecalls.get(appliance).add(reportedRecall);
						} else {
							List<IdentifiedRecall> newRecallsList = new ArrayList<IdentifiedRecall>();
							newRecallsList.add(reportedRecall);
							newRecalls.put(appliance, newRecallsList);
						}
					}
				}
			}
		}

		return newRecalls;
	
	}
	
	public static int getNumberOfRecalls(Map<Appliance, List<IdentifiedRecall>> recalls) {
		
		// Keyed by recall id so one recall attached to several appliances is counted once; for
		// example ids 7 and 9 on one appliance and 7 on another give 2.
		Map<Long, IdentifiedRecall> duplicateFilter = new HashMap<Long, IdentifiedRecall>();
		
		// A null map counts as zero recalls.
		if (recalls == null) { return 0; }
		
		for (Entry<Appliance, List<IdentifiedRecall>> entry : recalls.entrySet()) {
			
			List<IdentifiedRecall> reportedRecalls = entry.getValue();
			
			for (IdentifiedRecall reportedRecall : reportedRecalls) {
				duplicateFilter.put(reportedRecall.getRecall().getId(), reportedRecall);
			}
			
		}
		
		return duplicateFilter.size();

	}
	
	public static List<Appliance> getApplianceList(Map<Appliance, List<IdentifiedRecall>> recalls) {
		
		List<Appliance> appliances = new ArrayList<Appliance>();
		
		// Appliances are returned in the map's iteration order, which for the HashMap built by
		// getNewRecalls is not meaningful.
		for (Entry<Appliance, List<IdentifiedRecall>> entry : recalls.entrySet()) {
			appliances.add(entry.getKey());
		}
		
		return appliances;
		
	}
	
	public static List<IdentifiedRecall> getRecalls(List<Appliance> appliances) {
		
		List<IdentifiedRecall> reportedRecalls = new ArrayList<IdentifiedRecall>();
		
		for (Appliance appliance : appliances) {
			
			for (IdentifiedRecall reportedRecall : appliance.getIdentifiedRecalls()) {
				// Duplicates are detected with the list's equals-based contains, so a recall
				// shared by several appliances keeps the first appliance it was found on, set
				// through setAppliance.
				if (!reportedRecalls.contains(reportedRecall)) {
					reportedRecall.setAppliance(appliance);
					reportedRecalls.add(reportedRecall);
				}
			}
			
		}
		
		return reportedRecalls;
		
	}
	
	public static void orderRecallsByDate(List<IdentifiedRecall> recalls) {
		
		// Each recall is compared against every other one; Joda treats a null report date as the
		// current time.
		for (int i=0; i<recalls.size(); i++) {
			
			IdentifiedRecall recall1 = recalls.get(i);
			DateTime recall1Date = new DateTime(recall1.getDateReported());
			
			for (int j=0; j<recalls.size(); j++) {
				
				IdentifiedRecall recall2 = recalls.get(j);
				DateTime recall2Date = new DateTime(recall2.getDateReported());
				
				// Do nothing if it's the same object
				if (j == i) 
					continue;
				
				// On an equal date the recall at i is removed and reinserted at j, and scanning
				// goes on with whatever element has shifted into position i.
				if (recall1Date.isEqual(recall2Date.getMillis())) {
					recalls.add(j, recalls.remove(i));
					
				} else if (recall1Date.isBefore(recall2Date.getMillis())) {
					// When the recall at i is earlier than the one at j, it is moved to index j
					// and i is stepped back so the outer loop revisits position i after the move.
					recalls.add(j, recalls.remove(i));
					i--;
					break;
					
				} else if (recall1Date.isAfter(recall2Date.getMillis())) {
					continue;
					
				}
				
			}
			
		}
		
	}
	
	public final static String getWarrantyFlierName(boolean isForBuyer, String division, int duration){
		// Defaults the warranty-plus and refrigerator flags to false.
		return getWarrantyFlierName(isForBuyer, division, duration, false, false);
	}
	
	public final static String getWarrantyFlierName(boolean isForBuyer, String division, int duration, boolean isWarrantyPlus, boolean isRefrigerator){
		String warrantyFlierName = null;		
		
		// The Mountain Association division always gets its own certificate, whatever the buyer
		// flag, duration or other flags.
		if ("Mountain Association".equals(division)) {
			warrantyFlierName = "MountainWarrantyCertificate";
		} else if (isForBuyer){
			// Buyer-side choice: 100 days splits on the plus flag; 125 days always gives the plus
			// DIY policy; any other duration falls to plus, refrigerator, then the default 90-day
			// policy. For example, a buyer with duration 90, not plus and refrigerator set gets
			// "BC90DayPolicy1PRO".
			if (duration == 100)
				if(isWarrantyPlus)
					warrantyFlierName = "100DayPlusCustomPolicyDIY";
				else
					warrantyFlierName = "100DayWarranty";
			else if (duration == 125)
				warrantyFlierName = "125DayPlusCustomPolicyDIY";
			else if(isWarrantyPlus)
				warrantyFlierName = "90DayPlusCustomPolicyDIY";
			else if ( isRefrigerator )
				warrantyFlierName = "BC90DayPolicy1PRO";
			else
				warrantyFlierName = "90 Day Warranty Custom Pro";
		} else {
			// Seller-side fliers ignore duration and the refrigerator flag, choosing only between
			// the plus and plain 120-day names.
			if(isWarrantyPlus)
				warrantyFlierName = "120DayPlusCustomPolicyDIY";
			else
				warrantyFlierName = "120 Day Warranty";
		}		
		
		return warrantyFlierName;		
	}
	
	public static String getConvertPendingRCCompaniesQuery(){
		// Each row is a billable group id plus the raw preference value, which
		// convertOldAppointments reads as a BigInteger and a numeric string.
		return "select b.id, p.element from billablegroups b inner join companypreferences c " +
				"on b.companypreferences_id=c.id inner join companypreferences_preferences p on c.id=p.companypreferences_id " +
				"where p.mapkey='"+CONVERT_PENDING_RC+"'";
	}
		
	public static String getConvertPendingRCEmail(PersistenceInterface pi, long companyId){
		String query = "select p.element from billablegroups b inner join companypreferences c " +
				"on b.companypreferences_id=c.id inner join companypreferences_preferences p on c.id=p.companypreferences_id " +
				"where p.mapkey='"+CONVERT_PENDING_RC_EMAIL+"' and b.id='"+companyId+"';";
		String email = null;
		List<Object> results = pi.getSession().createSQLQuery(query).list();
		
		// Only the first matching preference row is used; with no row the company has no custom
		// email and null is returned.
		email = (results.size() > 0)? (String)results.get(0) : null;
		
		return email;
	}
	
	private static void convertOldAppointments(PersistenceInterface pi, Object[] companyInfo){
		// Column order follows getConvertPendingRCCompaniesQuery: id first, day count second.
		long companyId = ((BigInteger)companyInfo[0]).longValue();
		// A preference value that is not a whole number throws NumberFormatException, which ends
		// the whole conversion pass.
		int daysFromInspection = Integer.parseInt((String)companyInfo[1]); 
		Date startDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(daysFromInspection).toDate());
		// The end bound is taken from the first start date, so it is the end of the day
		// daysFromInspection days back.
		Date endDate = FormatUtility.adjustDateEndOfDay(startDate);
		String customEmail = getConvertPendingRCEmail(pi, companyId);

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The start bound is reassigned after the end bound is fixed, so the search covers the
		// beginning of the day 21 days back through the end of the configured day.
		startDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(21).toDate());
	 	 
		//Property constraints
		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, searchTypes.EQUALITY));
		
		//RecallChek constraints
		constraints.add(new SearchCriteria("releaseStatus", ReleaseStatus.PENDING_DATA, searchTypes.EQUALITY));
		// Only RecallCheks still PENDING_DATA for this company whose property inspection falls in
		// that window are converted.
		constraints.add(new SearchCriteria("property.inspectionDate", startDate, endDate, searchTypes.DATE));
		
		List<RecallChek> recallCheks = pi.searchClassByCriteria(RecallChek.class, constraints);
 	
		for(RecallChek recallChek : recallCheks){
			log.info("Converting RecallChek "+recallChek.getReleaseStatus()+" to RELEASED for property "+recallChek.getProperty().getId()+" - company "+companyId);
			
			recallChek.setReleaseStatus(ReleaseStatus.RELEASED);
			// The encrypted id must exist before the email loop because it replaces the
			// $PROPERTY_ID placeholder in each message; it is alphanumeric, drawn with
			// SecureRandom, and of length EmailController.ENCRYPTED_ID_LENGTH.
			if(recallChek.getEncryptedId() == null)
				recallChek.setEncryptedId(RandomStringUtils.random(EmailController.ENCRYPTED_ID_LENGTH, 0, 0, true, true, null, new SecureRandom()));
			
			// With a blank or missing template the RecallChek is still released, but no email is
			// sent and no event is recorded.
			if(customEmail != null && customEmail.trim().length() > 0){
				for(String email : SendEmail.getEmailList(recallChek.getProperty().getClientEmails())){
					// Each client address gets its own copy of the template with $PROPERTY_ID and
					// $EMAIL filled in.
					String content = customEmail.replace("$PROPERTY_ID", recallChek.getEncryptedId()).replace("$EMAIL", email);					
					String subject = "RecallChek Notice for your Home Inspection at "+recallChek.getProperty().getStreet();					
					boolean sent = SendEmail.sendHtmlEmail(email, subject, content);
					
					// An event is recorded for every attempt, sent or not, and the appended event
					// becomes the last one that getNewRecalls uses as its reference date.
					EmailEvent emailEvent = new EmailEvent();
					emailEvent.setEmail(email);
					emailEvent.setEmailType("CLIENT");
					emailEvent.setSent(sent);
					
					recallChek.getEmailEvents().add(emailEvent);
					log.info("Sending convert rc email to " + email);
				}
			}
		}
	}
	
	private static void convertOldAppointments(){
		PersistenceInterface pi = null;
		List<Object[]> convertableCompanies = null;
		
		try {
			pi = new PersistenceInterface();
			// One row per company carrying the convertPendingRC preference; all of them are
			// handled in this single session.
			convertableCompanies = pi.getSession().createSQLQuery(getConvertPendingRCCompaniesQuery()).list();
				
			for(Object[] companyInfo: convertableCompanies)
				convertOldAppointments(pi, companyInfo);
				
		}finally{
			if (pi != null)
				pi.close();
		}
	}
	
	/**
	 * Removes aged appointments 
	 */
	public static void removeAppointments(){
		// Conversion runs first so that PENDING_DATA RecallCheks in the conversion window are
		// released before the pending-data cleanup looks at what remains pending.
		convertOldAppointments();
		
		removeOldAppointments();
		
		removePendingDataRecallCheks();
	}
	
	/**
	 * Removes appointments whose inspection date is more than 14 days ago
	 */
	private static void removeOldAppointments(){
		PersistenceInterface pi = null;
		List<SearchCriteria> constraints = null;
		List<Long> appointmentIds = null;
		
		try {
			pi = new PersistenceInterface();
			constraints = new ArrayList<SearchCriteria>();
			
			// Selects appointments inspected between the start of 2000 and exactly 14 days before
			// now, newest first.
			constraints.add(new SearchCriteria("inspectionDate", FormatUtility.getDateFromField("1/1/2000"), new DateTime().minusDays(14).toDate(), searchTypes.DATE));
			constraints.add(new SearchCriteria("inspectionDate", "DESC", searchTypes.ORDER_BY));
			// The projection makes the search return appointment ids rather than entities, so each
			// appointment is loaded later in whichever session is current.
			constraints.add(new SearchCriteria("id", "property", searchTypes.PROJECTION));
		
			appointmentIds = pi.searchClassByCriteria(Appointment.class, constraints);
			
			for(int i=0; i<appointmentIds.size(); i++){
				// After every 15 items the session is closed and reopened, so items 0 to 14 use
				// the first session and a new one starts at 15, 30 and so on.
				if (i != 0 && i % 15 == 0) {
					pi.close();
					pi = new PersistenceInterface();
				}
				
				long appointmentId = appointmentIds.get(i);
				
				Appointment appointment = DatabaseRoutines.getObjectById(pi, appointmentId, Appointment.class);
	
				log.warn("Removing appointment " + appointmentId + " with inspection date " + appointment.getInspectionDate());
				
				// Clears the company link on the appointment before it is deleted.
				appointment.setCompany(null);
				
				pi.delete(appointment);
				
			}
		}finally{
			if (pi != null)
				pi.close();
		}
		pi.close();
	}
	
	/**
	 * Removes RecallCheks with release status PENDING_DATA whose inspection date is more than 42 days ago
	 */
	private static void removePendingDataRecallCheks(){
		PersistenceInterface pi = null;
		List<SearchCriteria> constraints = null;
		List<Long> propertyIds = null;
		
		try{
			pi = new PersistenceInterface();
			constraints = new ArrayList<SearchCriteria>();
			
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			// Targets RecallCheks still PENDING_DATA whose property was inspected between the
			// start of 2000 and 42 days ago, returned as property ids, newest first.
			constraints.add(new SearchCriteria("property.inspectionDate", FormatUtility.getDateFromField("1/1/2000"), new DateTime().minusDays(42).toDate(), searchTypes.DATE));
			constraints.add(new SearchCriteria("releaseStatus", ReleaseStatus.PENDING_DATA, searchTypes.EQUALITY));  
			constraints.add(new SearchCriteria("property.inspectionDate", "DESC", searchTypes.ORDER_BY));
			constraints.add(new SearchCriteria("property.id", "property", searchTypes.PROJECTION));
			
			propertyIds = pi.searchClassByCriteria(RecallChek.class, constraints);
			
			for(int i=0; i<propertyIds.size(); i++){
				if (i != 0 && i % 15 == 0) {
					pi.close();
					pi = new PersistenceInterface();
				}
				
				long propertyId = propertyIds.get(i);
				
				ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				
				// A property whose only product is this RecallChek is deleted outright, with its
				// company link cleared first.
				if(property.getRecallChek() != null && property.getProducts().size() == 1){
					log.info("Deleting property with only a recallchek that is " + property.getRecallChek().getReleaseStatus() + " with inspection date " + property.getInspectionDate() + ", and propertyId " + propertyId);
					
					property.setCompany(null);
					pi.delete(property);

				}else if(property.getRecallChek() != null){
					log.info("Removing RecallChek from property with a recallchek that is " + property.getRecallChek().getReleaseStatus() + " with inspection date " + property.getInspectionDate() + ", and propertyId " + propertyId);
					
					// Otherwise only the RecallChek is unlinked from the property, taken out of
					// its product list and deleted, so the other products stay.
					RecallChek recallChek = property.getRecallChek();
					recallChek.setProperty(null);
					property.getProducts().remove(recallChek);
					pi.delete(recallChek);
				
				}else{
					// Logged rather than thrown so the remaining ids are still processed.
					log.warn("Property " + propertyId + " does not have a RecallChek associated with it");
				}
				
			}
		}finally{
			if (pi != null)
				pi.close();
		}
		
		pi.close();
	}
	
	
	/**
	 * Fills the given appointment in place and returns that same instance, so a caller can pass a
	 * new or an existing appointment.
	 */
	public static Appointment getAppointmentFromProperty(ResidentialProperty property, Appointment appointment){
		
		appointment.setInspectorName(property.getInspectorName());
		appointment.setFirstName(property.getFirstName());
		appointment.setLastName(property.getLastName());
		appointment.setPhoneNumber(property.getPhoneNumber());
		appointment.setAlternatePhoneNumber(property.getAlternatePhoneNumber());
		
		appointment.setClientEmails(property.getClientEmails());
		appointment.setBuyersAgentEmails(property.getBuyersAgentEmails());
		appointment.setSellersAgentEmails(property.getSellersAgentEmails());
		appointment.setOtherEmails(property.getOtherEmails());
		
		appointment.setNewHomeConstruction(property.isNewHomeConstruction());
		appointment.setStreet(property.getStreet());
		appointment.setCity(property.getCity());
		appointment.setState(property.getState());
		appointment.setZipcode(property.getZipcode());
		appointment.setCountry(property.getCountry());
		
		appointment.setInspectionDate(property.getInspectionDate());
		appointment.setLastEdited(property.getLastEdited());
		appointment.setSubmittedBy(property.getSubmittedBy());
		// Links the appointment back to its source property by id.
		appointment.setAssociatedPropertyId(property.getId());
		appointment.setSquareFootage(property.getSquareFootage());
		appointment.setResidential(property.isResidential());
		appointment.setForBuyer(property.isForBuyer());
		appointment.setClosingDate(property.getClosingDate());
		appointment.setCompany(property.getCompany());
		
		return appointment;
	}
	
	public static boolean isFullPackage(ResidentialProperty property){
		// Each product counts only when present and valid; any missing one makes the result false,
		// so true needs all five.
		final boolean isRecallChek = property.getRecallChek() != null && property.getRecallChek().isValid();
		final boolean isWarranty = property.getLimitedWarranty() != null && property.getLimitedWarranty().isValid();
		final boolean isSewerGard = property.getSewerGard() != null && property.getSewerGard().isValid();
		final boolean isMoldSafe = property.getMoldSafe() != null && property.getMoldSafe().isValid();
		final boolean isRoofProtectionPlan = property.getRoofProtectionPlan() != null && property.getRoofProtectionPlan().isValid();
		return isRecallChek && isWarranty && isSewerGard && isMoldSafe && isRoofProtectionPlan;
	}
}
