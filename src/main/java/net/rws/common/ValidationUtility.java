package net.rws.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The checks behind the forms' input validations and the jobs' guards. Each returns false (never
 * throws) for null.
 */
public class ValidationUtility {

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");
	private static final Pattern EMAIL_SEPARATORS = Pattern.compile("[,;\\s]+");
	/** Money text that Float.parseFloat reads: "12", "12.5", "12.50", ".50", "-3.00". */
	private static final Pattern CURRENCY = Pattern.compile("-?(\\d+(\\.\\d{0,2})?|\\.\\d{1,2})");
	private static final Pattern PHONE_NUMBER = Pattern.compile("\\d{10}");
	/** One number as people write it: (999) 999-9999, 999-999-9999, 999.999.9999, +1 999 999 9999 ... */
	private static final Pattern PHONE_NUMBER_FORMAT = Pattern.compile("(\\+?1[\\s.-]*)?(\\(\\d{3}\\)|\\d{3})[\\s.-]*\\d{3}[\\s.-]*\\d{4}");
	/** The same without a country code, so that the digits are the 10-digit key. */
	private static final Pattern PHONE_NUMBER_KEY = Pattern.compile("(\\(\\d{3}\\)|\\d{3})[\\s.-]*\\d{3}[\\s.-]*\\d{4}");
	private static final Pattern PHONE_NUMBER_SEPARATORS = Pattern.compile("\\s*[,;/&]\\s*|\\s+(or|and)\\s+");
	private static final Pattern ZIPCODE_US = Pattern.compile("\\d{5}(-?\\d{4})?");
	private static final Pattern ZIPCODE_CANADIAN = Pattern.compile("[A-Za-z]\\d[A-Za-z][ -]?\\d[A-Za-z]\\d");

	/** True when the text holds something besides blanks. */
	public static boolean isValidString(String string) {
		return string != null && string.trim().length() > 0;
	}

	public static boolean isValidInteger(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isValidLong(String string) {
		try {
			Long.parseLong(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** An amount with at most two decimals and no currency sign or separators, so that it parses as a number. */
	public static boolean isValidCurrency(String string) {
		return string != null && CURRENCY.matcher(string.trim()).matches();
	}

	/** The addresses of a field that holds one or several, separated by commas, semicolons or blanks. */
	public static List<String> getEmailList(String emails) {
		List<String> list = new ArrayList<String>();
		if (emails != null) {
			for (String email : EMAIL_SEPARATORS.split(emails.trim())) {
				if (email.length() > 0) {
					list.add(email);
				}
			}
		}
		return list;
	}

	/** One or more valid addresses. */
	public static boolean isValidEmail(String emails) {
		List<String> list = getEmailList(emails);
		for (String email : list) {
			if (!isValidEmailSingle(email)) {
				return false;
			}
		}
		return !list.isEmpty();
	}

	/** Exactly one valid address. */
	public static boolean isValidEmailSingle(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Exactly ten digits: the stripped form the entities store. */
	public static boolean isValidPhoneNumber(String phoneNumber) {
		return phoneNumber != null && PHONE_NUMBER.matcher(phoneNumber).matches();
	}

	/** One number written in a usual format. */
	public static boolean isValidPhoneNumberFormat(String phoneNumber) {
		return phoneNumber != null && PHONE_NUMBER_FORMAT.matcher(phoneNumber.trim()).matches();
	}

	/** A field holding one or more numbers in usual formats, separated by , ; / & "or" "and". */
	public static boolean isValidPhoneNumberFormatMany(String phoneNumbers) {
		if (!isValidString(phoneNumbers)) {
			return false;
		}
		for (String phoneNumber : PHONE_NUMBER_SEPARATORS.split(phoneNumbers.trim())) {
			if (!isValidPhoneNumberFormat(phoneNumber)) {
				return false;
			}
		}
		return true;
	}

	/** A single number that can serve as a lookup key: a usual format whose digits, stripped, make the key. */
	public static boolean isValidPhoneNumberKey(String phoneNumber) {
		return phoneNumber != null && PHONE_NUMBER_KEY.matcher(phoneNumber.trim()).matches();
	}

	/** A US or a Canadian code. */
	public static boolean isValidZipcode(String zipcode) {
		return isValidZipcodeUS(zipcode) || isValidZipcodeCanadian(zipcode);
	}

	/** 12345 or 12345-6789. */
	public static boolean isValidZipcodeUS(String zipcode) {
		return zipcode != null && ZIPCODE_US.matcher(zipcode.trim()).matches();
	}

	/** A1A 1A1 (the blank may be left out). */
	public static boolean isValidZipcodeCanadian(String zipcode) {
		return zipcode != null && ZIPCODE_CANADIAN.matcher(zipcode.trim()).matches();
	}
}
