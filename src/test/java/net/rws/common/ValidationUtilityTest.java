/*
 * Covers the checks in ValidationUtility for emails, phone numbers, currency, integers, zipcodes
 * and blank text. The list and single forms of a check can disagree on the same input.
 */
package net.rws.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The checks the forms' validations and the upload and lead jobs use. */
public class ValidationUtilityTest {

	@Test
	public void emails() {
		// isValidEmail accepts a semicolon-separated list. The single-address check rejects that
		// same text, yet it trims outer spaces and allows dots and a plus tag.
		assertTrue(ValidationUtility.isValidEmail("a@x.com; b.c@y.org"));
		assertFalse(ValidationUtility.isValidEmailSingle("a@x.com; b.c@y.org"));
		assertTrue(ValidationUtility.isValidEmailSingle(" first.last+tag@mail.example.com "));
		// One broken address fails the whole list. Null is reported as invalid rather than
		// throwing.
		assertFalse(ValidationUtility.isValidEmail("a@x.com, broken@"));
		assertFalse(ValidationUtility.isValidEmail(null));
		// Commas and semicolons both split the list, extra spaces are trimmed, and the empty entry
		// after the trailing semicolon is dropped.
		assertEquals(Arrays.asList("a@x.com", "b@y.com"), ValidationUtility.getEmailList("a@x.com,  b@y.com;"));
	}

	@Test
	public void phoneNumbers() {
		assertTrue(ValidationUtility.isValidPhoneNumberFormatMany("(555) 123-4567 / 555.987.6543"));
		// The many-number check still needs a full ten-digit number; a seven-digit one fails.
		assertFalse(ValidationUtility.isValidPhoneNumberFormatMany("555-1234"));
		assertTrue(ValidationUtility.isValidPhoneNumber("5551234567"));
		// isValidPhoneNumber accepts digits only. isValidPhoneNumberKey also allows dashes but
		// rejects a country prefix.
		assertFalse(ValidationUtility.isValidPhoneNumber("(555) 123-4567"));
		assertTrue(ValidationUtility.isValidPhoneNumberKey("555-123-4567"));
		assertFalse(ValidationUtility.isValidPhoneNumberKey("+1 555 123 4567"));
	}

	@Test
	public void numbersZipcodesAndText() {
		assertTrue(ValidationUtility.isValidCurrency("12.50"));
		assertFalse(ValidationUtility.isValidCurrency("$1,200"));
		// Currency allows at most two decimals and no symbol or thousands grouping.
		assertFalse(ValidationUtility.isValidCurrency("1.234"));
		assertTrue(ValidationUtility.isValidLong("9000000000"));
		// 9000000000 is beyond the int range but fits in a long, so only the long check passes.
		assertFalse(ValidationUtility.isValidInteger("9000000000"));
		assertFalse(ValidationUtility.isValidLong(null));
		assertTrue(ValidationUtility.isValidZipcode("12345-6789"));
		assertTrue(ValidationUtility.isValidZipcodeCanadian("K1A 0B1"));
		assertFalse(ValidationUtility.isValidZipcodeUS("K1A 0B1"));
		// The general zipcode check accepts US ZIP+4 and Canadian codes; four digits fail.
		assertFalse(ValidationUtility.isValidZipcode("1234"));
		assertFalse(ValidationUtility.isValidString(" \t"));
	}
}
