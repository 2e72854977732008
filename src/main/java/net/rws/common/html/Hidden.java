/*
 * Renders a hidden input through the base Input markup with type hidden, leaving out the error
 * text. getCellCount reports zero, so it takes no table cell. getRow still wraps it in a row
 * hidden with display:none, so the field stays inside the form's table.
 */
package net.rws.common.html;

import java.util.Map;

/**
 * A hidden input. It takes no cell of a Table and no row of the form.
 */
public class Hidden extends Input {

	private static final long serialVersionUID = 1L;

	public Hidden(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
	}

	public Hidden(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
	}

	@Override
	protected String getType() {
		return "hidden";
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		// No error span is appended, unlike Input.getHtml(values, errors), since nothing on the
		// page would show it.
		return getHtml(getValueString(values, name), values);
	}

	@Override
	public String getCell(Map<?, ?> values, Map<?, ?> errors) {
		// Returned without a td wrapper, which matches the zero cell count.
		return getHtml(values, errors);
	}

	@Override
	protected int getCellCount() {
		return 0;
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr style=\"display:none\"><td colspan=\"2\">" + getHtml(values, errors) + "</td></tr>\n";
	}
}
