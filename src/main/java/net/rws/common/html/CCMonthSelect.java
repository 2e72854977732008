/*
 * Builds a select of credit card expiry months: a blank entry, then the two-digit months, with
 * INTEGER validation unless one is given.
 */
package net.rws.common.html;

/**
 * Credit card expiry month: 01 to 12.
 */
public class CCMonthSelect extends Select {

	private static final long serialVersionUID = 1L;

	public CCMonthSelect(String name, String label, boolean required) {
		this(name, label, required, Validation.INTEGER, null, null);
	}

	public CCMonthSelect(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		this(name, label, required, Validation.INTEGER, requiredMessage, invalidMessage);
	}

	public CCMonthSelect(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
		// The blank entry gives the select a no-choice value.
		getPossibleValues().put("", "");
		for (int month = 1; month <= 12; month++) {
			// Zero-padded for both key and label, so month 3 gives "03" and month 11 gives "11".
			String text = (month < 10 ? "0" : "") + month;
			getPossibleValues().put(text, text);
		}
	}
}
