/*
 * Turns emailed phone call-log files into durations on recorded lead call events, and builds the
 * queries behind a call-center summary report. saveCallLogsFromInbox reads unread inbox messages,
 * pulls out attached call-log files, ties each to the user whose call-log address sent it, and
 * stores it as an unreviewed CallLog. reviewCallLogs then parses each unreviewed file into
 * CallRecords (CSV or Excel, chosen by attachment name) and copies a record's duration onto the
 * first unverified LeadCallEvent of the same caller that it matches, where unverified means a
 * duration of -1. The remaining public methods count and list call events, sales, callers and
 * durations over a date range, and getTimeClock fetches an external time-clock page.
 */
package net.telrenor.util.leads;

import com.csvreader.CsvReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.CallLog;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.users.User;
import net.telrenor.util.InboxUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class AlarmLeadsInternalUtil {
	private static final String CALL_LOG_EMAIL = "calllogs";
	private static final String CALL_LOG_PASSWORD = "<CALL_LOG_PASSWORD>";
	private static final String ANDROID_FILE_NAME = "callLog.csv";
	private static final String IOS_FILE_NAME = "callLogs.xls";
	/**
	 * Base host comes from the app.url system property, falling back to the default shown when it
	 * is unset.
	 */
	private static final String REPORT_URL = System.getProperty("app.url", "http://reports.example") + "/isg/reports/InternalAlarmSalesSummary.jsp";
	public static final String KEY = "<REPORT_KEY>";
	/**
	 * Ends in '?', so getTimeClock appends its query parameters straight after it.
	 */
	private static final String BAM_TIMECLOCK_URL = System.getProperty("bam.timeclock.url", "http://timeclock.example") + "/scripts/gettimeclock.task.php?";
	private static final String BAM_DB1 = "<TIMECLOCK_DB1_ID>";
	private static final String BAM_DB2 = "<TIMECLOCK_DB2_ID>";

	private static Logger log = Logger.getLogger(AlarmLeadsInternalUtil.class);
	
	/**
	 * Runs the whole cycle and then the report, which saves and reviews once more. That second
	 * pass only picks up messages that arrived in between, because handled messages are already
	 * marked read and handled logs are flagged reviewed.
	 */
	public static void main(String ... args) {
		saveCallLogsFromInbox();
		reviewCallLogs();
		sendCallReviewReport(args);
	}
	
	/**
	 * Refreshes the stored logs first so the report reflects the latest files, then fetches the
	 * report page as HTML, passing the shared key and today's date as startDate, and mails that
	 * page to every recipient.
	 */
	public static void sendCallReviewReport(String[] recipients) {
		Map<String, String> parameters = new HashMap<String, String>();
		String subject = "Internal Alarm Sales Call Center Summary " + FormatUtility.getDateString(new Date());
		parameters.put("key", KEY);
		parameters.put("startDate", FormatUtility.getDateString(new Date()));
		saveCallLogsFromInbox();	// Save the latest call logs
		reviewCallLogs();	// And review them
		String report = HttpUtil.getWebPage(REPORT_URL, parameters);
		SendEmail.sendHtmlEmail(ConversionUtility.listToArray(recipients), subject, report, "info@company.example");
	}
	
	/**
	 * Reviews all of the unreviewed call logs.
	 */
	public static void reviewCallLogs() {
		// One persistence instance is shared by every log in the loop and closed in the finally
		// block, even if the search throws.
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		try {
			List<CallLog> callLogs = pi.searchClassByCriteria(CallLog.class, getCallLogConstraints());
			
			// Each log is handled inside its own try, so a parse or database failure on one file
			// is logged and the loop moves on; that log stays unreviewed and is picked up again
			// next run.
			for (CallLog callLog : callLogs) {
				try {
					// A log whose sender matched no user has no caller, so it is skipped and left
					// unreviewed.
					if (callLog.getCaller() == null) {
						log.error("No caller for call log " + callLog.getFileName());
						continue;
					}
					log.info("Reviewing call log for " + callLog.getCaller().getUserName());
					reviewCallLog(pi, callLog);
				} catch (IOException e) {
					log.error(e, e);
				} catch (SQLException e) {
					log.error(e, e);
				} catch (BiffException e) {
					log.error(e, e);
				}
			}
		} finally {
			pi.close();
		}
	}
	
	/**
	 * Matches the phone's records against the caller's still-unverified events up to the day the
	 * log arrived. Each record can fill at most one event, and matched events get their real
	 * duration.
	 */
	private static void reviewCallLog(PersistenceInterface pi, CallLog callLog) 
			throws SQLException, IOException, BiffException {
		User caller = callLog.getCaller();
		// Events come back newest first (see getCallEventsConstrains), and the LinkedHashMap keeps
		// that order, so the newest event gets first pick of a matching record.
		Map<Long, CallRecord> callEventsMap = getCallEventsMap(pi, caller, callLog.getDateCreated());
		List<CallRecord> callRecords = getCallRecords(callLog.getFileName(), callLog.getFile().getFileBytes());
		
		// In this loop, set the duration of the call event based on call record info if found.
		// On success, remove the call record from the list of records.
		for (Entry<Long, CallRecord> callEventEntry : callEventsMap.entrySet()) {
			Long callEventId = callEventEntry.getKey();
			CallRecord callEventInfo = callEventEntry.getValue();
		
			for (CallRecord callRecord : callRecords) {
				if (callEventInfo.matchesCallRecord(callRecord)) {
					LeadCallEvent callEvent = DatabaseRoutines.getObjectById(pi, callEventId, LeadCallEvent.class);
					callEvent.setDuration(callRecord.getDuration());
					// Removing the used record stops two events from claiming the same call. The
					// break right after it is what keeps the for-each from advancing over the
					// modified list.
					callRecords.remove(callRecord);
					break;
				}
			}
		}
		// The log is flagged reviewed whether or not any record matched, so getCallLogConstraints
		// will not select it again.
		callLog.setReviewed(true);
	}
	
	/**
	 * Uses the same name rules as handleBodyPart: the Android name must match exactly, while the
	 * iOS name only has to appear within the file name. A name that fits neither leaves the result
	 * null.
	 */
	private static List<CallRecord> getCallRecords(String fileName, byte[] file) throws IOException, BiffException{
		List<CallRecord> callRecords = null;
		
		if (ANDROID_FILE_NAME.equals(fileName)) {
			callRecords = getAndroidCallRecords(file);
		} else if (fileName.contains(IOS_FILE_NAME)) {
			callRecords = getIOSCallRecords(file);
		}
		
		return callRecords;
	}
	
	private static List<CallRecord> getIOSCallRecords(byte[] file) throws IOException, BiffException {
		List<CallRecord> records = new ArrayList<CallRecord>();
		GenericExcelReader reader = new GenericExcelReader();
		// Each row becomes a map keyed by column header, read below as ADDRESS, DATE and DURATION
		// (IN SEC).
		List<Map<String, String>> rows = reader.getRowMaps(file, 1);
		String phoneNumber, dateString, durationString;
		int duration;
		Date callDate;
		
		for (Map<String, String> row : rows) {
			phoneNumber = row.get("ADDRESS");
			dateString = row.get("DATE");
			durationString = row.get("DURATION (IN SEC)");
			// Duration is already whole seconds here; a non-numeric cell throws
			// NumberFormatException, which reviewCallLogs does not catch.
			duration = Integer.parseInt(durationString);
			callDate = FormatUtility.getDateTimeFromString(dateString);
			// A parsed year of 2046 is replaced with the current year
			if (callDate.getYear() == 146)
				callDate.setYear(new Date().getYear());			
			
			// Time of day is dropped so a record compares with events by calendar day only.
			callDate = FormatUtility.adjustDateBeginningOfDay(callDate);
			
			System.out.println(callDate + "\t" + phoneNumber + "\t" + duration);
			CallRecord callRecord = new CallRecord(phoneNumber, callDate, duration);
			records.add(callRecord);
		}
		
		return records;
	}
	
	private static List<CallRecord> getAndroidCallRecords(byte[] file) throws IOException {
		List<CallRecord> records = new ArrayList<CallRecord>();
		// Read the .csv file as UTF-8
		CsvReader csvReader = new CsvReader(new ByteArrayInputStream(file), Charset.forName("UTF-8"));
		Date callDate;
		String phoneNumber;
		int duration;
		
		// Skip header line
		csvReader.readRecord();
		
		// Reading stops at end of file or at the first blank line, so any rows after a blank line
		// are ignored.
		while (csvReader.readRecord() && csvReader.getRawRecord().trim().length() != 0) {
			callDate = FormatUtility.adjustDateBeginningOfDay(FormatUtility.getDateTimeFromString(csvReader.get(0)));
			// The number is passed through stripPhoneNumber before matching; the iOS path keeps
			// the cell as it is.
			phoneNumber = FormatUtility.stripPhoneNumber(csvReader.get(2));
			duration = getAndroidDuration(csvReader.get(5));
			CallRecord callRecord = new CallRecord(phoneNumber, callDate, duration);
			records.add(callRecord);
		}
		
		return records;
	}
	
	/**
	 * Converts text of the form "N min M sec" to seconds. For "2 min 15 sec", splitting on "min"
	 * gives "2 " and " 15 sec", so 2 * 60 + 15 = 135. Text without "min" throws, because the split
	 * has no second part.
	 */
	private static int getAndroidDuration(String durationString) {
		int duration = 0;
		int minutes = Integer.parseInt(durationString.split("min")[0].trim());
		int seconds = Integer.parseInt(durationString.split("min")[1].replace("sec", "").trim());
		duration = minutes * 60 + seconds;
				
		return duration;
	}
	
	private static List<SearchCriteria> getCallLogConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("reviewed", false, SearchCriteria.searchTypes.EQUALITY));
		
		return constraints;
	}
	
	/**
	 * Builds one placeholder CallRecord per unverified event, keyed by event id, with duration -1
	 * and the date cut to the start of its day. The row layout follows the projection order in
	 * getCallEventsConstrains: id, dateCreated, phoneNumber, alternatePhoneNumber.
	 */
	private static Map<Long, CallRecord> getCallEventsMap(PersistenceInterface pi, User caller, Date callLogDate) {
		Map<Long, CallRecord> callEventsMap = new LinkedHashMap<Long, CallRecord>();
		long callEventId;
		Date callDate;
		String phoneNumber, alternatePhoneNumber;
		CallRecord callRecord;
		
		List<Object[]> callEvents = pi.searchClassByCriteria(LeadCallEvent.class, 
				getCallEventsConstrains(caller, callLogDate));
		
		for (Object[] callEvent : callEvents) {
			callEventId = (Long) callEvent[0];
			callDate = (Date) callEvent[1];
			phoneNumber = (String) callEvent[2];
			alternatePhoneNumber = (String) callEvent[3];
			
			callRecord = new CallRecord(phoneNumber, alternatePhoneNumber, FormatUtility.adjustDateBeginningOfDay(callDate), 
					-1);
			callEventsMap.put(callEventId, callRecord);
		}
		
		return callEventsMap;
	}
	
	private static List<SearchCriteria> getCallEventsConstrains(User caller, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		// The aliases join each event to its lead and that lead's property, so the property's
		// phone numbers can be projected.
		constraints.add(new SearchCriteria("lead", "lead", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("lead.property", "property", SearchCriteria.searchTypes.ALIAS));
		// Only events whose duration is still -1 are candidates, so events already given a
		// duration are not overwritten.
		constraints.add(new SearchCriteria("duration", -1, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("caller", caller, SearchCriteria.searchTypes.EQUALITY));
		// Events are limited to a fixed start date up to the call log's received date, so calls
		// made after the log was sent cannot be matched to it.
		constraints.add(new SearchCriteria("dateCreated", FormatUtility.getDateFromField("1/2/2015"), endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("dateCreated", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateCreated", "dateCreated", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.alternatePhoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}
	
	
	
	/**
	* Saves the call logs from the inbox into the database.
	*/
	public static void saveCallLogsFromInbox() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		// First, this retrieves a map of call logs to their sender addresses.
		Map<CallLog, String> callLogs = getCallLogsFromInbox();

    Map<String, Long> userEmailMap = getUserEmailMap(pi);	// Get call log emails of users to find user in map
		
		assignCallLogUsers(callLogs, userEmailMap);
		
		// Every log found is saved, including logs with no caller; reviewCallLogs later skips
		// those.
		for(Entry<CallLog, String> entry : callLogs.entrySet()){
			CallLog callLog = entry.getKey();
			
			pi.save(callLog);
		}

		pi.close();
	}
	
	/**
	 * The sender string matches a user when it equals the call-log address exactly or ends with
	 * that address in angle brackets, as in a "Name <address>" sender. The inner loop does not
	 * stop at the first match, so if several addresses match, the one reached last in the map's
	 * iteration order is kept.
	 */
	private static void assignCallLogUsers(Map<CallLog, String> callLogs, Map<String, Long> userEmailMap) {
		String unformattedEmail, userEmail;
		long userId;
		User user;
		
		for (Entry<CallLog, String> callLogEntry : callLogs.entrySet()) {
			unformattedEmail = callLogEntry.getValue();
			CallLog callLog = callLogEntry.getKey();
			
			for (Entry<String, Long> userEmailEntry : userEmailMap.entrySet()) {
				userEmail = userEmailEntry.getKey();
				userId = userEmailEntry.getValue();

				// If the emailCallLog of the user is the address of the sender of the call log,
				// then this user can be assumed to be the owner of the call log.
				if (unformattedEmail.equals(userEmail) || unformattedEmail.endsWith("<" + userEmail + ">")) {
					// Only the id is set on this User; it serves as a reference to the existing
					// row when the log is saved.
					user = new User();
					user.setId(userId);
					callLog.setCaller(user);
				}
			}
			if (callLog.getCaller() == null) {
				log.error("Failed to find internal call center member for " + unformattedEmail);
			}
		}
	}
  
  
	/**
	 * Retrieves the call log email addresses of all users that have one.
	 *
	 * @param pi Current instance of the persistence interface.
	 * @return A map of user IDs keyed by call log email.
	 */
	private static Map<String, Long> getUserEmailMap(PersistenceInterface pi) {
		List<Object[]> userData = pi.searchClassByCriteria(User.class, getUserEmailConstraints());
	  
		Map<String, Long> userEmailMap = new HashMap<String, Long>();
		
		for (Object[] userDatum : userData) {
			Long userId = (Long) userDatum[0];
			String email = (String) userDatum[1];
			
			// If two users share the same call-log address, the later row replaces the earlier
			// one, so only one of them can ever be matched.
			userEmailMap.put(email, userId);
		}
		
		return userEmailMap;
	}
	
	/**
	 * Builds the constraints selecting the id and call log email of users that have a call log email.
	 *
	 * @return The search constraints.
	 */
	private static List<SearchCriteria> getUserEmailConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("emailCallLog", "emailCallLog", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("emailCallLog", "emailCallLog", SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}
	
	
	/**
	 * Returns a map from each found call log to the raw From text of its message. Any mail error
	 * is logged and whatever was gathered up to that point is returned, possibly an empty map.
	 */
	private static Map<CallLog, String> getCallLogsFromInbox() {
		Map<CallLog, String> callLogs = new HashMap<CallLog, String>();
		
		Session session = InboxUtility.getSession("calllog-inbox@company.example", SendEmail.MANDRILL_EMAIL_PASSWORD, System.getProperty("imap.host", "smtp.mandrillapp.com"), "mail.smtp.auth");
		Message[] messages = null;
		
		Store store = null;
		Folder folder = null;
		boolean saveFolder = true;
		
		try {
			store = session.getStore("imap");
			store.connect(System.getProperty("imap.host", "smtp.mandrillapp.com"), "calllog-inbox@company.example", SendEmail.MANDRILL_EMAIL_PASSWORD);
			
			folder = store.getFolder("INBOX");
			// Read-write access is needed so the SEEN flags set below are kept on the server,
			// which is what stops a message from being processed again on the next run.
			folder.open(Folder.READ_WRITE);
			
			messages = folder.getMessages();
			
			for (Message message : messages) {
				// Only check unread messages
				if (!message.getFlags().contains(Flags.Flag.SEEN)) {
					// If this throws, the message stays unread and the loop ends, so it and every
					// later message are retried on the next run.
					addCallLogFromMessage(callLogs, message);
					// Set this message to be read
					message.setFlag(Flags.Flag.SEEN, true);
				}
			}
			
		} catch (NoSuchProviderException e) {
			log.error(e, e);
		} catch (MessagingException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			try {
				if (folder != null && folder.isOpen()) {
					// Closing with true also expunges any messages marked deleted; the SEEN flags
					// are written either way.
					folder.close(saveFolder);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				log.error(e, e);
			}
		}
		
		return callLogs;
	}
	
	private static void addCallLogFromMessage(Map<CallLog, String> callLogs, Message message) throws IOException, MessagingException {
		MimeMultipart content;
		
		// Plain, non-multipart messages carry no attachments and are skipped.
		if(message.getContent() instanceof MimeMultipart){
			content = (MimeMultipart) message.getContent();
			
			handleBodyPart(callLogs, message, content);
		}
	}
	
	/**
	 * Walks every part, recursing into nested multipart/mixed parts so attachments wrapped one
	 * level deeper are still found. A single message can add several logs, one per matching
	 * attachment.
	 */
	private static void handleBodyPart(Map<CallLog, String> callLogs, Message message, MimeMultipart content) 
			throws MessagingException, IOException {
		for(int i = 0; i < content.getCount(); i++){
			BodyPart bodyPart = content.getBodyPart(i);
			
			log.info(bodyPart.getContentType() + " - *" + bodyPart.getFileName() + "*");
			
			if (bodyPart.getContentType().contains("multipart/mixed;")) {
				handleBodyPart(callLogs, message, (MimeMultipart) bodyPart.getContent());
			} else if (ANDROID_FILE_NAME.equals(bodyPart.getFileName())) {
				log.info("Found csv log file");
				addCallLog(callLogs, message, bodyPart);
			} else if (bodyPart.getFileName() != null && bodyPart.getFileName().contains("callLogs.xls")) {
				log.info("Found xls log file");
				addCallLog(callLogs, message, bodyPart);
			}
		}
	}
	
	private static void addCallLog(Map<CallLog, String> callLogs, Message message, BodyPart bodyPart) 
			throws IOException, MessagingException {
		CallLog callLog = new CallLog();
		
		// Only the first From address is kept; assignCallLogUsers compares this full text against
		// users' call-log addresses.
		String from = message.getFrom()[0].toString();

		// Pull the file bytes from the body part.
		InputStream inputStream = bodyPart.getInputStream();
		byte[] buf = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead;
		
		// Copies the attachment in 4 KB chunks until the stream reports end of input.
		while((bytesRead = inputStream.read(buf)) != -1) {
			baos.write(buf, 0, bytesRead);
		}
		
		callLog.setFileName(bodyPart.getFileName());
		callLog.setFile(new ImageWrapper(baos.toByteArray(), bodyPart.getFileName()));
		// The received date becomes the log's creation date, which later sets the upper bound for
		// the events searched in getCallEventsConstrains.
		callLog.setDateCreated(message.getReceivedDate());
		callLogs.put(callLog, from);
		
		inputStream.close();
	}
	
	/**
	 * A null user means all callers. With unverified set, only events still at duration -1 (not
	 * yet matched by reviewCallLog) are returned. Results are sorted oldest first.
	 */
	public static List<LeadCallEvent> getCallEvents(PersistenceInterface pi, User user, Date startDate, Date endDate, boolean unverified){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<LeadCallEvent> callEvents = null;

		if (user != null) {
			constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		}
		if (unverified){
			constraints.add(new SearchCriteria("duration", -1, SearchCriteria.searchTypes.EQUALITY));
		}
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("dateCreated", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		callEvents = pi.searchClassByCriteria(LeadCallEvent.class, constraints);
		
		return callEvents;
	}
	
	public static boolean hasCallLog(PersistenceInterface pi, User user, Date startDate, Date endDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		boolean hasCallLog = false;
		
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		
		// True when at least one log from this caller falls in the date range.
		hasCallLog = pi.searchClassByCriteria(CallLog.class, constraints).size() > 0;
		
		return hasCallLog;
	}
	
	/**
	 * The COUNT projection yields a single-row result, and its first element is the count.
	 */
	public static Integer getCallEventsCount(PersistenceInterface pi, User user, Date startDate, Date endDate, boolean unverified){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		if (unverified) {
			constraints.add(new SearchCriteria("duration", -1, SearchCriteria.searchTypes.EQUALITY));
		}
		if (user != null){
			constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		}			
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
				
		return ((Integer) pi.searchClassByCriteria(LeadCallEvent.class, constraints).get(0));
	}
	
	/**
	 * Returns one row per unverified event: caller first and last name, event date, property
	 * street, and property first and last name. Rows are sorted by caller last name and then by
	 * date.
	 */
	public static List<Object[]> getUnverifiedCallEventInfos(PersistenceInterface pi, User user, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("duration", -1, SearchCriteria.searchTypes.EQUALITY));
		if (user != null){
			constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		}			
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("lead", "lead", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("lead.property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("caller", "caller", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("caller.lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("dateCreated", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("caller.firstName", "property", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("caller.lastName", "property", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateCreated", "property", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street", "property", SearchCriteria.searchTypes.PROJECTION));		
		constraints.add(new SearchCriteria("property.firstName", "property", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName", "property", SearchCriteria.searchTypes.PROJECTION));
		
		return pi.searchClassByCriteria(LeadCallEvent.class, constraints);
	}
	
	public static Integer getSalesCount(PersistenceInterface pi, User user, Date startDate, Date endDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		if (user != null){
			constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		}
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		// Only events whose disposition is Sold are counted.
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
				
		return ((Integer) pi.searchClassByCriteria(LeadCallEvent.class, constraints).get(0));
	}
	
	public static List<User> getActiveCallers(PersistenceInterface pi, Date startDate,  Date endDate) {
		List<User> users = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		// The distinct projection returns each caller who had an event in the range once, not the
		// events themselves.
		constraints.add(new SearchCriteria("caller", "caller", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		
		users = pi.searchClassByCriteria(LeadCallEvent.class, constraints);
		
		return users;
	}
	
	/**
	 * Returns the seconds of every event that has a real duration, skipping the -1 placeholders. A
	 * null user covers all callers.
	 */
	public static List<Integer> getCallDurations(PersistenceInterface pi, User user, Date startDate, Date endDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		if (user != null){
			constraints.add(new SearchCriteria("caller", user, SearchCriteria.searchTypes.EQUALITY));
		}
		constraints.add(new SearchCriteria("dateCreated", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("duration", -1, SearchCriteria.searchTypes.INEQUALITY));
		constraints.add(new SearchCriteria("duration", "id", SearchCriteria.searchTypes.PROJECTION));
			
		return pi.searchClassByCriteria(LeadCallEvent.class, constraints);
	}
	
	/**
	 * Tries up to four queries for the same single day, stopping at the first non-blank response:
	 * the user's email on the first database, then on the second, then the reply-to address on the
	 * first and on the second. If all four are blank, the last response is returned as is, which
	 * may be null or empty.
	 */
	public static String getTimeClock(User user, Date targetDate) {
		String url1 = BAM_TIMECLOCK_URL + "t=" + BAM_DB1 +
				"&email=" + FormatUtility.urlEncode(user.getEmail()) +
				"&dte1=" + FormatUtility.getDateString(targetDate) + 
				"&dte2=" + FormatUtility.getDateString(targetDate);
		String url2 = BAM_TIMECLOCK_URL + "t=" + BAM_DB2 +
				"&email=" + FormatUtility.urlEncode(user.getEmail()) +
				"&dte1=" + FormatUtility.getDateString(targetDate) + 
				"&dte2=" + FormatUtility.getDateString(targetDate);
		String url3 = BAM_TIMECLOCK_URL + "t=" + BAM_DB1 +
				"&email=" + FormatUtility.urlEncode(user.getEmailReplyTo()) +
				"&dte1=" + FormatUtility.getDateString(targetDate) + 
				"&dte2=" + FormatUtility.getDateString(targetDate);
		String url4 = BAM_TIMECLOCK_URL + "t=" + BAM_DB2 +
				"&email=" + FormatUtility.urlEncode(user.getEmailReplyTo()) +
				"&dte1=" + FormatUtility.getDateString(targetDate) + 
				"&dte2=" + FormatUtility.getDateString(targetDate);
		String timeClock = null;
		
		timeClock = HttpUtil.getWebPage(url1);
		if (timeClock == null || "".equals(timeClock.trim())) {
			timeClock = HttpUtil.getWebPage(url2);
		}
		if (timeClock == null || "".equals(timeClock.trim())) {
			timeClock = HttpUtil.getWebPage(url3);
		}
		if (timeClock == null || "".equals(timeClock.trim())) {
			timeClock = HttpUtil.getWebPage(url4);
		}

		return timeClock;
	}
}
