package net.rws.common.html;

import java.util.Map;

/**
 * A value shown as text with its label, not editable; the value is posted back in a hidden field.
 */
public class DynamicElement extends Input {

	private static final long serialVersionUID = 1L;

	public DynamicElement(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		String text = currentValue(value);
		return "<span id=\"" + escape(name) + "\">" + escape(text) + "</span><input type=\"hidden\" name=\""
				+ escape(name) + "\" value=\"" + escape(text) + "\"" + getAttributesHtml() + "/>";
	}

	/** In a table cell the label is shown before the value. */
	@Override
	public String getCell(Map<?, ?> values, Map<?, ?> errors) {
		return "<td" + getCellAttributes() + ">" + (label == null ? "" : label + " ") + getHtml(values, errors) + "</td>";
	}
}
