/*
 * Renders a text input for a date with time. Posted text is checked with
 * FormatUtility.getDateTimeFromString, because the validation stays NONE.
 */
package net.rws.common.html;

import java.util.Date;
import java.util.Map;

import net.rws.common.FormatUtility;

/**
 * A date and time input; its text is read with FormatUtility.getDateTimeFromString.
 */
public class DateTimePicker extends Input {

	private static final long serialVersionUID = 1L;

	public DateTimePicker(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
		getAttributes().put("placeholder", "MM/DD/YYYY HH:MM AM");
	}

	@Override
	public String validate(Map<String, Object> values) {
		// The base check runs first, so a missing required value reports the required message. The
		// parse check runs only on non-blank text the base accepted.
		String error = super.validate(values);
		String text = getValueString(values, name);
		if (error == null && text != null && text.trim().length() > 0
				&& FormatUtility.getDateTimeFromString(text.trim()) == null) {
			return message(getInvalidMessage(), "*Invalid");
		}
		return error;
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		Object value = values == null || name == null ? null : values.get(name);
		// A Date in the values map is formatted with its time. The inherited getValueString path
		// would format it as a date only.
		String text = value instanceof Date ? FormatUtility.getDateTimeString((Date) value) : getValueString(values, name);
		return getHtml(text, values) + getErrorHtml(errors);
	}
}
