/*
 * Pins down the parsing and formatting that FormatUtility offers: dates from form fields and
 * date-time strings, round trips through its own string formats, day and month bounds, price
 * rounding, and normalization of phone numbers, zipcodes and states. Expected dates are built with
 * GregorianCalendar in the default time zone.
 */
package net.rws.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The date, price and phone rules that forms, reports and billing jobs rest on. */
public class FormatUtilityTest {

	/**
	 * Takes a 1-based month and subtracts one for Calendar's 0-based months, so date(2014, 1, 1,
	 * 0, 0, 0) is January 1.
	 */
	private static Date date(int year, int month, int day, int hour, int minute, int second) {
		return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
	}

	@Test
	public void formDatesParseAndRoundTrip() {
		assertEquals(date(2014, 1, 1, 0, 0, 0), FormatUtility.getDateFromField("1/1/2014"));
		// The field is read as month/day/year, and the two-digit year 21 is expected to become
		// 2021.
		assertEquals(date(2021, 2, 1, 0, 0, 0), FormatUtility.getDateFromField("2/1/21"));
		assertEquals(date(2022, 7, 31, 23, 59, 59), FormatUtility.getDateFromField("2022-07-31 23:59:59"));
		Date now = date(2011, 4, 15, 0, 0, 0);
		assertEquals(now, FormatUtility.getDateFromField(FormatUtility.getDateString(now)));
		Date moment = date(2019, 11, 3, 17, 45, 12);
		// The SQL date-time string keeps seconds, so the full moment comes back.
		// getDateTimeString, in the next checks, keeps only hours and minutes: 17:45:12 returns as
		// 17:45:00.
		assertEquals(moment, FormatUtility.getDateFromField(FormatUtility.getDateTimeSQLString(moment)));
		assertEquals(date(2019, 11, 3, 0, 0, 0),
				FormatUtility.getDateTimeFromString(FormatUtility.getDateString(moment) + " 12:00 am"));
		assertEquals(date(2019, 11, 3, 17, 45, 0),
				FormatUtility.getDateTimeFromString(FormatUtility.getDateTimeString(moment)));
		// Upper-case "PM" is accepted, and 10:05 PM becomes 22:05.
		assertEquals(date(2021, 2, 1, 22, 5, 0), FormatUtility.getDateTimeFromString("2/1/21 10:05 PM"));
		assertEquals(date(2021, 6, 30, 12, 0, 0), FormatUtility.getDateTimeFromString("2021-06-30T12:00:00Z"));
	}

	@Test
	public void badFormDatesGiveNull() {
		assertNull(FormatUtility.getDateFromField(null));
		assertNull(FormatUtility.getDateFromField("  "));
		// Month 13 and day 45 must give null rather than roll over into a later date.
		assertNull(FormatUtility.getDateFromField("13/45/2014"));
		assertNull(FormatUtility.getDateFromField("yesterday"));
		assertNull(FormatUtility.getDateTimeFromString("not a date"));
	}

	@Test
	public void dayAndMonthBoundsAreInclusive() {
		Date moment = date(2020, 2, 10, 13, 14, 15);
		Calendar end = Calendar.getInstance();
		end.setTime(FormatUtility.adjustDateEndOfDay(moment));
		// The end of a day includes its last millisecond, 23:59:59.999, so the bound is inclusive.
		assertEquals(999, end.get(Calendar.MILLISECOND));
		assertEquals(date(2020, 2, 10, 23, 59, 59).getTime() + 999, end.getTimeInMillis());
		// The extra 123 ms are dropped as well, so the beginning of a day also clears
		// milliseconds.
		assertEquals(date(2020, 2, 10, 0, 0, 0), FormatUtility.adjustDateBeginningOfDay(new Date(moment.getTime() + 123)));
		assertEquals(date(2020, 2, 1, 0, 0, 0), FormatUtility.adjustDateBeginningOfMonth(moment));
		// 2020 is a leap year, so the end of February falls on the 29th at 23:59:59.999.
		assertEquals(date(2020, 2, 29, 23, 59, 59).getTime() + 999, FormatUtility.adjustDateEndOfMonth(moment).getTime());
	}

	@Test
	public void pricesRoundHalfUpAndParseBackWithoutGrouping() {
		// 1234.565 is expected to round half up to .57. The two-argument form groups thousands
		// with a comma, and passing false drops the grouping.
		assertEquals("1,234.57", FormatUtility.formatPrice(1234.565, 2));
		assertEquals("1234.57", FormatUtility.formatPrice(1234.565f, 2, false));
		assertEquals("2.68", FormatUtility.formatPrice(2.675f, 2, false));
		assertEquals("0.00", FormatUtility.formatPrice(0.0, 2, false));
		// With zero digits, 14.5 rounds up to 15, where half-even rounding would give 14.
		assertEquals("15", FormatUtility.formatPrice(14.5, 0));
	}

	@Test
	public void phoneNumbersAndZipcodes() {
		// The leading 1 and the dots are removed, and the remaining ten digits take the form (555)
		// 123-4567. Seven digits give null.
		assertEquals("(555) 123-4567", FormatUtility.formatPhoneNumber("1-555.123.4567"));
		assertNull(FormatUtility.formatPhoneNumber("123-4567"));
		assertEquals("5551234567", FormatUtility.stripPhoneNumber("(555) 123-4567"));
		assertEquals("555", FormatUtility.getAreaCode("555 123 4567"));
		// A ZIP+4 code keeps only its first five digits. A Canadian code is upper-cased and split
		// after its third character.
		assertEquals("12345", FormatUtility.formatZipcode(" 12345-6789"));
		assertEquals("K1A 0B1", FormatUtility.formatZipcode("k1a0b1"));
		assertNull(FormatUtility.formatZipcode("1234"));
		// A full state name, trimmed and in any case, becomes its two-letter code.
		assertEquals("TX", FormatUtility.formatState(" texas"));
	}
}
