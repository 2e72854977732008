package net.rws.common;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting and parsing of the text the forms, pages, e-mails and native SQL use: dates, prices,
 * phone numbers, zipcodes, states and escaped HTML/JS text. Every method is static and null-safe.
 * Date formats are built per call (SimpleDateFormat is not thread-safe).
 */
public class FormatUtility {

	/** The date format the forms show and read back. */
	public static final String DATE_FORMAT = "MM/dd/yyyy";
	public static final String DATE_TIME_FORMAT = "MM/dd/yyyy hh:mm a";
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd";
	public static final String SQL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Pattern US_DATE = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{4}");
	private static final Pattern US_SHORT_DATE = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{2}");
	private static final Pattern SHORT_YEAR_START = Pattern.compile("\\d{1,2}/\\d{1,2}/\\d{2}(?!\\d)");
	private static final Pattern SQL_DATE = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");

	private static final String[] DATE_TIME_FORMATS = { "M/d/yyyy h:mm a", "M/d/yyyy h:mm:ss a", "M/d/yyyy H:mm:ss",
			"M/d/yyyy H:mm", "M/d/yy h:mm a", "M/d/yy H:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy" };
	private static final String[] TIME_FORMATS = { "H:mm", "H:mm:ss", "h:mm a", "h:mma", "h:mm:ss a" };

	private static final Pattern CANADIAN_ZIP = Pattern.compile("([A-Za-z]\\d[A-Za-z])[ -]?(\\d[A-Za-z]\\d)");
	private static final Pattern US_ZIP = Pattern.compile("(\\d{5})(-?\\d{4})?");
	private static final Pattern HREF = Pattern.compile("(href\\s*=\\s*[\"'])\\s*([^\"']*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*:|#|/|\\$|\\{).*");

	public static String filterNull(String string) {
		return string == null ? "" : string;
	}

	/** Same as filterNull: the text, or "" for null. */
	public static String getString(String string) {
		return filterNull(string);
	}

	// ---------------------------------------------------------------- dates

	private static Date parse(String text, String format, TimeZone timeZone) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setLenient(false);
		if (timeZone != null) {
			dateFormat.setTimeZone(timeZone);
		}
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(text, position);
		return (date != null && position.getIndex() == text.length()) ? date : null;
	}

	private static String format(Date date, String format) {
		return date == null ? "" : new SimpleDateFormat(format, Locale.US).format(date);
	}

	/**
	 * Reads a date typed into a form: M/d/yyyy, M/d/yy, yyyy-MM-dd, or a date with a time as
	 * getDateTimeFromString reads it (yyyy-MM-dd HH:mm:ss, the SQL form getDateTimeSQLString
	 * writes). Null, blank or unparsable text gives null.
	 */
	public static Date getDateFromField(String field) {
		if (field == null) {
			return null;
		}
		String text = field.trim();
		if (US_DATE.matcher(text).matches()) {
			return parse(text, "M/d/yyyy", null);
		} else if (US_SHORT_DATE.matcher(text).matches()) {
			return parse(text, "M/d/yy", null);
		} else if (SQL_DATE.matcher(text).matches()) {
			return parse(text, "yyyy-M-d", null);
		} else if (text.indexOf(' ') > 0) {
			// a date with its time, such as the SQL text getDateTimeSQLString writes
			return getDateTimeFromString(text);
		}
		return null;
	}

	/** Reads date and time text in any of the formats the program writes or receives; null when none fits. */
	public static Date getDateTimeFromString(String string) {
		if (string == null || string.trim().length() == 0) {
			return null;
		}
		String text = string.trim();
		boolean shortYear = SHORT_YEAR_START.matcher(text).lookingAt();
		for (String format : DATE_TIME_FORMATS) {
			if (shortYear == format.contains("yyyy")) {
				continue;
			}
			Date date;
			if (format.endsWith("'T'HH:mm:ss") || format.endsWith("'T'HH:mm:ss.SSS")) {
				// ISO-8601 with a literal Z means UTC
				if (text.endsWith("Z")) {
					date = parse(text.substring(0, text.length() - 1), format, TimeZone.getTimeZone("UTC"));
				} else {
					date = parse(text, format, null);
				}
			} else {
				date = parse(text, format, null);
			}
			if (date != null) {
				return date;
			}
		}
		return getDateFromField(text.contains(" ") ? null : text);
	}

	/** Reads a time of day ("14:30", "2:30 PM"); the date part is 1/1/1970. Null when unparsable. */
	public static Date getTimeFromString(String string) {
		if (string == null) {
			return null;
		}
		String text = string.trim();
		for (String format : TIME_FORMATS) {
			Date date = parse(text, format, null);
			if (date != null) {
				return date;
			}
		}
		return null;
	}

	public static String getTimeString(Date date) {
		return format(date, "HH:mm");
	}

	/** MM/dd/yyyy; "" for null. getDateFromField reads it back. */
	public static String getDateString(Date date) {
		return format(date, DATE_FORMAT);
	}

	/** MM/dd/yy when shortYear is set, otherwise the same as getDateString(date). */
	public static String getDateString(Date date, boolean shortYear) {
		return format(date, shortYear ? "MM/dd/yy" : DATE_FORMAT);
	}

	/** MM/dd/yyyy hh:mm AM; getDateTimeFromString reads it back. */
	public static String getDateTimeString(Date date) {
		return format(date, DATE_TIME_FORMAT);
	}

	public static String getDateTimeString(Date date, TimeZone timeZone) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT + " z", Locale.US);
		if (timeZone != null) {
			dateFormat.setTimeZone(timeZone);
		}
		return dateFormat.format(date);
	}

	/** yyyy-MM-dd for native SQL. */
	public static String getDateSQLString(Date date) {
		return format(date, SQL_DATE_FORMAT);
	}

	/** yyyy-MM-dd HH:mm:ss for native SQL; getDateFromField reads it back. */
	public static String getDateTimeSQLString(Date date) {
		return format(date, SQL_DATE_TIME_FORMAT);
	}

	public static String getDateISO8601(Date date) {
		return format(date, "yyyy-MM-dd'T'HH:mm:ssXXX");
	}

	public static String getDateYYYYMMDD(Date date) {
		return format(date, "yyyyMMdd");
	}

	/** MM/yy, the key charts use per month. */
	public static String getMonthString(Date date) {
		return format(date, "MM/yy");
	}

	/** "January 2020". */
	public static String getMonthYearString(Date date) {
		return format(date, "MMMM yyyy");
	}

	/** A duration in seconds as m:ss, or h:mm:ss from an hour up. */
	public static String getTimeFromSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}

	private static Date adjust(Date date, boolean month, boolean end) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (month) {
			calendar.set(Calendar.DAY_OF_MONTH, end ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
		calendar.set(Calendar.MINUTE, end ? 59 : 0);
		calendar.set(Calendar.SECOND, end ? 59 : 0);
		calendar.set(Calendar.MILLISECOND, end ? 999 : 0);
		return calendar.getTime();
	}

	/** The same day at 00:00:00.000. */
	public static Date adjustDateBeginningOfDay(Date date) {
		return adjust(date, false, false);
	}

	/** The same day at 23:59:59.999. */
	public static Date adjustDateEndOfDay(Date date) {
		return adjust(date, false, true);
	}

	/** The first day of the month at 00:00:00.000. */
	public static Date adjustDateBeginningOfMonth(Date date) {
		return adjust(date, true, false);
	}

	/** The last day of the month at 23:59:59.999. */
	public static Date adjustDateEndOfMonth(Date date) {
		return adjust(date, true, true);
	}

	// ---------------------------------------------------------------- numbers

	/** The amount rounded half-up to the given decimals, with thousands separators ("1,234.57"). */
	public static String formatPrice(double price, int decimals) {
		return formatPrice(price, decimals, true);
	}

	public static String formatPrice(float price, int decimals) {
		return formatPrice(price, decimals, true);
	}

	/** A float is rounded as its shortest decimal text (2.675f gives "2.68"). */
	public static String formatPrice(float price, int decimals, boolean grouping) {
		return formatPrice(Float.isNaN(price) || Float.isInfinite(price) ? BigDecimal.ZERO : new BigDecimal(Float.toString(price)),
				decimals, grouping);
	}

	/** The amount rounded half-up to the given decimals; plain "1234.57" when grouping is false. */
	public static String formatPrice(double price, int decimals, boolean grouping) {
		return formatPrice(Double.isNaN(price) || Double.isInfinite(price) ? BigDecimal.ZERO : new BigDecimal(Double.toString(price)),
				decimals, grouping);
	}

	private static String formatPrice(BigDecimal value, int decimals, boolean grouping) {
		StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('0');
			}
		}
		DecimalFormat decimalFormat = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		return decimalFormat.format(value);
	}

	/** The number, or 0 when the text is not a whole number. */
	public static long parseLong(String string) {
		try {
			return Long.parseLong(string.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- phone numbers, addresses

	/** The digits of the text alone; null stays null. */
	public static String stripPhoneNumber(String phoneNumber) {
		return phoneNumber == null ? null : phoneNumber.replaceAll("[^0-9]", "");
	}

	private static String getTenDigits(String phoneNumber) {
		String digits = stripPhoneNumber(phoneNumber);
		if (digits != null && digits.length() == 11 && digits.charAt(0) == '1') {
			digits = digits.substring(1);
		}
		return digits != null && digits.length() == 10 ? digits : null;
	}

	/** (999) 999-9999, or null when the text does not hold a 10-digit number. */
	public static String formatPhoneNumber(String phoneNumber) {
		String digits = getTenDigits(phoneNumber);
		if (digits == null) {
			return null;
		}
		return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
	}

	/** The 3-digit area code of a 10-digit number, or null. */
	public static String getAreaCode(String phoneNumber) {
		String digits = getTenDigits(phoneNumber);
		return digits == null ? null : digits.substring(0, 3);
	}

	/** 5-digit US zip ("12345-6789" gives "12345") or "A1A 1A1" Canadian code; null when neither. */
	public static String formatZipcode(String zipcode) {
		if (zipcode == null) {
			return null;
		}
		String text = zipcode.trim();
		Matcher us = US_ZIP.matcher(text);
		if (us.matches()) {
			return us.group(1);
		}
		Matcher canadian = CANADIAN_ZIP.matcher(text);
		if (canadian.matches()) {
			return (canadian.group(1) + " " + canadian.group(2)).toUpperCase(Locale.US);
		}
		return null;
	}

	/** The 2-letter upper-case code of a state given by code or full name; other text is trimmed and upper-cased. */
	public static String formatState(String state) {
		if (state == null) {
			return null;
		}
		String text = state.trim().toUpperCase(Locale.US);
		Map<String, String> abbreviations = AddressUtility.getStateAbbreviations();
		return abbreviations.containsKey(text) ? abbreviations.get(text) : text;
	}

	/** "City, ST 12345", leaving out the parts that are missing. */
	public static String getCityStateZipcodeString(String city, String state, String zipcode) {
		StringBuilder string = new StringBuilder();
		if (city != null && city.trim().length() > 0) {
			string.append(city.trim());
		}
		if (state != null && state.trim().length() > 0) {
			string.append(string.length() > 0 ? ", " : "").append(state.trim());
		}
		if (zipcode != null && zipcode.trim().length() > 0) {
			string.append(string.length() > 0 ? " " : "").append(zipcode.trim());
		}
		return string.toString();
	}

	// ---------------------------------------------------------------- text

	/** Escapes text for HTML; null stays null. */
	public static String getHtmlString(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder html = new StringBuilder(string.length());
		for (char c : string.toCharArray()) {
			switch (c) {
			case '&': html.append("&amp;"); break;
			case '<': html.append("&lt;"); break;
			case '>': html.append("&gt;"); break;
			case '"': html.append("&quot;"); break;
			case '\'': html.append("&#39;"); break;
			default: html.append(c);
			}
		}
		return html.toString();
	}

	/** Escapes text for an HTML cell or a quoted attribute value; null gives "". */
	public static String getHtmlValue(String string) {
		return string == null ? "" : getHtmlString(string);
	}

	/** Escapes text for a single- or double-quoted JavaScript string; null gives "". */
	public static String getJSString(String string) {
		if (string == null) {
			return "";
		}
		return string.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n").replace("</", "<\\/");
	}

	/** URL-encodes the text (UTF-8); null gives "". */
	public static String urlEncode(String string) {
		if (string == null) {
			return "";
		}
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}

	/** Gives the link addresses in the HTML that have no scheme ("www.x.com") an http:// prefix; null gives "". */
	public static String formatAnchorUrlsInHtml(String html) {
		if (html == null) {
			return "";
		}
		Matcher matcher = HREF.matcher(html);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String url = matcher.group(2);
			String replacement = matcher.group(1) + (url.length() == 0 || SCHEME.matcher(url).matches() ? url : "http://" + url);
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/** "porchBundleDiscount" gives "Porch Bundle Discount". */
	public static String getLabelFromFieldName(String fieldName) {
		if (fieldName == null || fieldName.length() == 0) {
			return fieldName;
		}
		String spaced = fieldName.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("([A-Z])([A-Z][a-z])", "$1 $2")
				.trim();
		return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
	}
}
