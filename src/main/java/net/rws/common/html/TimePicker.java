package net.rws.common.html;

import java.util.Date;
import java.util.Map;

import net.rws.common.FormatUtility;

/**
 * A time-of-day input; its text is a time FormatUtility.getTimeFromString reads.
 */
public class TimePicker extends Input {

	private static final long serialVersionUID = 1L;

	public TimePicker(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
		getAttributes().put("placeholder", "HH:MM");
	}

	@Override
	public String validate(Map<String, Object> values) {
		String error = super.validate(values);
		String text = getValueString(values, name);
		if (error == null && text != null && text.trim().length() > 0 && FormatUtility.getTimeFromString(text.trim()) == null) {
			return message(getInvalidMessage(), "*Invalid");
		}
		return error;
	}

	/** A Date value (e.g. the inspection date AddProperty loads) is drawn as its time of day. */
	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		Object value = values == null || name == null ? null : values.get(name);
		String text = value instanceof Date ? FormatUtility.getTimeString((Date) value) : getValueString(values, name);
		return getHtml(text, values) + getErrorHtml(errors);
	}
}
