/*
 * Renders two plain text date inputs, named from the element name plus Begin and End, and
 * validates both from the posted values. The required and invalid messages come from the
 * DatePicker template given to the constructor. Only the begin date can be required. Either date,
 * when present, must pass the DATE check, and the two dates are never compared.
 */
package net.rws.common.html;

import java.util.Map;

/**
 * Two date inputs, name + "Begin" and name + "End", for searching a range of dates.
 */
public class DateRangePicker extends Input {

	private static final long serialVersionUID = 1L;

	private DatePicker datePicker;

	public DateRangePicker(String name, String label, boolean required, DatePicker datePicker) {
		super(name, label, required, Validation.DATE, datePicker == null ? null : datePicker.getRequiredMessage(),
				datePicker == null ? null : datePicker.getInvalidMessage());
		this.datePicker = datePicker;
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	/** Required means a begin date; each date given must be valid. */
	@Override
	public String validate(Map<String, Object> values) {
		String begin = getValueString(values, name + "Begin");
		String end = getValueString(values, name + "End");
		// A blank begin skips the format check; when the range is not required, validation goes on
		// to the end date.
		if (begin == null || begin.trim().length() == 0) {
			if (isRequired()) {
				return message(getRequiredMessage(), "*Required");
			}
		} else if (!Validation.DATE.isValid(begin)) {
			return message(getInvalidMessage(), "*Invalid");
		}
		// End is optional even when the range is required.
		if (end != null && end.trim().length() > 0 && !Validation.DATE.isValid(end)) {
			return message(getInvalidMessage(), "*Invalid");
		}
		return null;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return date(name + "Begin", values) + " to " + date(name + "End", values);
	}

	private String date(String field, Map<?, ?> values) {
		String n = escape(field);
		// Each input shows its own value from the form map; name due reads key dueBegin or dueEnd.
		// The shared attributes map is written on both inputs.
		return "<input type=\"text\" name=\"" + n + "\" id=\"" + n + "\" placeholder=\"MM/DD/YYYY\""
				+ (isReadOnly() ? " readonly=\"readonly\"" : "") + " value=\"" + escape(getValueString(values, field))
				+ "\"" + getAttributesHtml() + "/>";
	}
}
