/*
 * Builds a select of expiry years: a blank entry, then the current calendar year and the ten after
 * it.
 */
package net.rws.common.html;

import java.util.Calendar;

/**
 * Credit card expiry year: this year and the next ten.
 */
public class CCYearSelect extends Select {

	private static final long serialVersionUID = 1L;

	public CCYearSelect(String name, String label, boolean required) {
		this(name, label, required, Validation.INTEGER, null, null);
	}

	public CCYearSelect(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		this(name, label, required, Validation.INTEGER, requiredMessage, invalidMessage);
	}

	public CCYearSelect(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
		getPossibleValues().put("", "");
		// The year is read once, at construction, from the default calendar. A form built once and
		// kept past a new year keeps offering the old range.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The bound is inclusive, so there are eleven years: year Y gives Y through Y+10.
		for (int i = 0; i <= 10; i++) {
			getPossibleValues().put("" + (year + i), "" + (year + i));
		}
	}
}
