/*
 * Assembles an InternalSalesSummaryTable of alarm-lead calling activity for one day, plus per-day
 * series that run backwards from it. Each series helper walks i from 0 to daysOut - 1 and turns
 * the target day minus i days into a window ending at FormatUtility.adjustDateEndOfDay, so index 0
 * is the target day and later indices are earlier days. The team figures pass a null user to
 * AlarmLeadsInternalUtil, and getStaffMemberSummaryTables builds the same kinds of series for each
 * caller who was active in a wider window. Every query goes through the PersistenceInterface that
 * the caller supplies; this class never opens or closes it.
 */
package net.telrenor.reports.sheets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.reports.InternalSalesCallerSummaryTable;
import net.telrenor.data.reports.InternalSalesSummaryTable;
import net.telrenor.users.User;
import net.telrenor.util.leads.AlarmLeadsInternalUtil;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.ConversionUtility;

import org.joda.time.DateTime;

public class InternalAlarmSalesSummary {
    /**
     * Length of each per-day series: with 7, the lists cover the target day and the six days
     * before it.
     */
    private static final int DAYS_OUT = 7;

    public static InternalSalesSummaryTable getSummaryTable(PersistenceInterface pi, Date targetDate) {
        // Sets the end bound to the end of targetDate's day; the overload below brings it back to
        // the beginning of that day, so any time of day on targetDate gives the same table.
        return getSummaryTable(pi, new DateTime(targetDate).minusDays(DAYS_OUT).toDate(), FormatUtility.adjustDateEndOfDay(targetDate));
    }

    public static InternalSalesSummaryTable getSummaryTable(PersistenceInterface pi, Date startDate, Date endDate) {
        // Moving endDate to the beginning of its day makes targetDate the start of every one-day
        // window below, since the per-day loops only subtract whole days from it.
        Date targetDate = FormatUtility.adjustDateBeginningOfDay(endDate);
        InternalSalesSummaryTable summaryTable = new InternalSalesSummaryTable();
        summaryTable.setDate(targetDate);
        summaryTable.setDaysOut(DAYS_OUT);
        // Only callers active on the target day itself are checked for a missing call log.
        summaryTable.setCallLogsNotReceived(getCallLogsNotReceivedUsers(pi, targetDate));
        // Details of unverified call events cover just the target day, unlike the seven-entry
        // count series that follow.
        summaryTable.setCallEventsNotVerified(AlarmLeadsInternalUtil.getUnverifiedCallEventInfos(pi, null, targetDate, FormatUtility.adjustDateEndOfDay(targetDate)));
        // The two call-event series differ only in the unverified flag passed to
        // getCallEventsCount: false here, true on the next line.
        summaryTable.setCallEvents(getCallEventCountsByDateRange(pi, null, targetDate, DAYS_OUT, false));
        summaryTable.setUnverifiedCallEvents(getCallEventCountsByDateRange(pi, null, targetDate, DAYS_OUT, true));
        summaryTable.setSales(getSalesCountsByDateRange(pi, null, targetDate, DAYS_OUT));
        summaryTable.setStaffMemberSummaryTables(getStaffMemberSummaryTables(pi, targetDate, DAYS_OUT));
        return summaryTable;
    }

    /**
     * startDate is taken as the start of a single day. Callers active that day with no call log
     * inside it are collected in the order getActiveCallers returns them, and an empty active list
     * yields an empty result.
     */
    private static List<User> getCallLogsNotReceivedUsers(PersistenceInterface pi, Date startDate) {
        Date endDate = FormatUtility.adjustDateEndOfDay(startDate);
        List<User> activeUsers = AlarmLeadsInternalUtil.getActiveCallers(pi, startDate, endDate);
        List<User> callLogMissingUsers = new ArrayList<>();
        for (User user : activeUsers) {
            if (!AlarmLeadsInternalUtil.hasCallLog(pi, user, startDate, endDate)) {
                callLogMissingUsers.add(user);
            }
        }
        return callLogMissingUsers;
    }

    /**
     * user is passed through unchanged: the summary passes null and the staff tables pass a
     * caller. Example: a startDate at the beginning of a day with daysOut 7 gives 7 counts, index
     * 0 for that day and index 6 for six days earlier.
     */
    private static List<Integer> getCallEventCountsByDateRange(PersistenceInterface pi, User user, Date startDate, int daysOut, boolean unverified) {
        List<Integer> callEvents = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            // minusDays keeps the time of day, so each window starts at the same clock time as
            // startDate, which getSummaryTable has set to the beginning of the day.
            Date targetDate = new DateTime(startDate).minusDays(i).toDate();
            int callEventsCount = AlarmLeadsInternalUtil.getCallEventsCount(pi, user, targetDate, FormatUtility.adjustDateEndOfDay(targetDate), unverified);
            callEvents.add(callEventsCount);
        }
        return callEvents;
    }

    private static List<Integer> getSalesCountsByDateRange(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        List<Integer> salesCounts = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            Date startDate = new DateTime(targetDate).minusDays(i).toDate();
            int sales = AlarmLeadsInternalUtil.getSalesCount(pi, user, startDate, FormatUtility.adjustDateEndOfDay(startDate));
            salesCounts.add(sales);
        }
        return salesCounts;
    }

    /**
     * The caller list comes from a window that runs from the beginning of targetDate minus daysOut
     * to the end of targetDate. With 7 that is eight days, one more than the series inside each
     * table cover.
     */
    private static List<InternalSalesCallerSummaryTable> getStaffMemberSummaryTables(PersistenceInterface pi, Date targetDate, int daysOut) {
        Date startDate = FormatUtility.adjustDateBeginningOfDay(new DateTime(targetDate).minusDays(daysOut).toDate());
        Date endDate = FormatUtility.adjustDateEndOfDay(targetDate);
        List<User> activeUsers = AlarmLeadsInternalUtil.getActiveCallers(pi, startDate, endDate);
        List<InternalSalesCallerSummaryTable> tables = new ArrayList<>();
        for (User user : activeUsers) {
            InternalSalesCallerSummaryTable staffMemberSummaryTable = getStaffMemberSummaryTable(pi, user, targetDate, daysOut);
            tables.add(staffMemberSummaryTable);
        }
        return tables;
    }

    /**
     * Each entry is ConversionUtility.calculateAverage applied to that day's call durations; what
     * a day with no calls gives depends on that helper.
     */
    private static List<Float> getAvgCallDurationByDateRange(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        List<Float> averageDurations = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            Date startDate = new DateTime(targetDate).minusDays(i).toDate();
            List<Integer> durations = AlarmLeadsInternalUtil.getCallDurations(pi, user, startDate, FormatUtility.adjustDateEndOfDay(startDate));
            averageDurations.add(ConversionUtility.calculateAverage(durations));
        }
        return averageDurations;
    }

    private static List<Date> getStartTimeByDateRange(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        List<Date> startTimes = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            Date startDate = new DateTime(targetDate).minusDays(i).toDate();
            List<LeadCallEvent> callEvents = AlarmLeadsInternalUtil.getCallEvents(pi, user, startDate, FormatUtility.adjustDateEndOfDay(startDate), false);
            // Takes the creation time of the first event returned for the day; a day without
            // events adds null, so the list still has one entry per day and stays aligned with the
            // other series.
            Date startTime = (callEvents.size() == 0) ? null : callEvents.get(0).getDateCreated();
            startTimes.add(startTime);
        }
        return startTimes;
    }

    private static List<Date> getEndTimeByDateRange(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        List<Date> startTimes = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            Date startDate = new DateTime(targetDate).minusDays(i).toDate();
            List<LeadCallEvent> callEvents = AlarmLeadsInternalUtil.getCallEvents(pi, user, startDate, FormatUtility.adjustDateEndOfDay(startDate), false);
            // Same walk as getStartTimeByDateRange, but it takes the last event returned for the
            // day, with null on days without events.
            Date startTime = (callEvents.size() == 0) ? null : callEvents.get(callEvents.size() - 1).getDateCreated();
            startTimes.add(startTime);
        }
        return startTimes;
    }

    private static List<String> getTimeClockByDateRange(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        List<String> timeClocks = new ArrayList<>();
        for (int i = 0; i < daysOut; i++) {
            Date startDate = new DateTime(targetDate).minusDays(i).toDate();
            // getTimeClock gets only the user and the day's start time, with no end bound.
            String timeClock = AlarmLeadsInternalUtil.getTimeClock(user, startDate);
            timeClocks.add(timeClock);
        }
        return timeClocks;
    }

    /**
     * Fills the caller and seven per-day series, and each helper runs its own queries, so
     * getCallEvents is run twice for every day, once for start times and once for end times.
     */
    private static InternalSalesCallerSummaryTable getStaffMemberSummaryTable(PersistenceInterface pi, User user, Date targetDate, int daysOut) {
        InternalSalesCallerSummaryTable staffMemberSummaryTable = new InternalSalesCallerSummaryTable();
        staffMemberSummaryTable.setCaller(user);
        staffMemberSummaryTable.setAvgCallDuration(getAvgCallDurationByDateRange(pi, user, targetDate, daysOut));
        staffMemberSummaryTable.setCallEvents(getCallEventCountsByDateRange(pi, user, targetDate, DAYS_OUT, false));
        staffMemberSummaryTable.setEndTime(getEndTimeByDateRange(pi, user, targetDate, daysOut));
        staffMemberSummaryTable.setSales(getSalesCountsByDateRange(pi, user, targetDate, daysOut));
        staffMemberSummaryTable.setStartTime(getStartTimeByDateRange(pi, user, targetDate, daysOut));
        staffMemberSummaryTable.setUnverifiedCallEvents(getCallEventCountsByDateRange(pi, user, targetDate, DAYS_OUT, true));
        staffMemberSummaryTable.setTimeClocks(getTimeClockByDateRange(pi, user, targetDate, daysOut));
        return staffMemberSummaryTable;
    }
}
