/*
 * Scheduled hooks called at daily, hourly and quarter-hourly run times.
 */
package net.telrenor.reminders;

public interface Reminder {

    public void sendDailyReminders();

    public void sendHourlyReminders();

    public void sendQuarterHourlyReminders();
}
