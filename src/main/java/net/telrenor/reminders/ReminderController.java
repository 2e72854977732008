/*
 * Checks the current local hour and minute once and calls the matching hooks on each registered
 * Reminder. Quarter-hourly hooks run at minutes 0, 15, 30 and 45, and hourly hooks at minute 0.
 * Daily hooks run at 00:00, after the other two.
 */
package net.telrenor.reminders;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ReminderController {

	/**
	 * The reminders are built when the class loads, so their constructor queries run outside
	 * main's try block.
	 */
	private static final List<Reminder> reminders = Arrays.asList(new Reminder [] {
		new FullPackagePromotionReminder()
	});
	
	private static Logger log = Logger.getLogger(ReminderController.class);
	
	@SuppressWarnings("deprecation")
	public static void main(String... args) {
		try {
			int hourOfDay = new Date().getHours();
			int minuteOfHour = new Date().getMinutes();
			
			for(Reminder reminder : reminders) {
				if(minuteOfHour == 0 || minuteOfHour == 15 || minuteOfHour == 30 || minuteOfHour == 45) {
					reminder.sendQuarterHourlyReminders();
				}
				
				if(minuteOfHour == 0) {
					reminder.sendHourlyReminders();
				}
				
				if(minuteOfHour == 0 && hourOfDay == 0) {
					reminder.sendDailyReminders();
				}
			}					
		} catch(Exception e) {
			log.error(e, e);
		}
	}
}
