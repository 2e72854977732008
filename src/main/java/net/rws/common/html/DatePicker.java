package net.rws.common.html;

/**
 * A date input; its text is a date FormatUtility.getDateFromField reads (M/d/yyyy).
 */
public class DatePicker extends Input {

	private static final long serialVersionUID = 1L;

	/** A picker without a name, used as the template of a DateRangePicker. */
	public DatePicker() {
		super(null, null, false, Validation.DATE, null, null);
	}

	public DatePicker(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.DATE, requiredMessage, invalidMessage);
		getAttributes().put("placeholder", "MM/DD/YYYY");
	}
}
