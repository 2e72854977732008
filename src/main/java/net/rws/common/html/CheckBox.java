package net.rws.common.html;

import java.util.Map;

/**
 * A check box. It posts its value ("true" unless set) when checked and nothing when unchecked; it
 * shows checked when the form's value for it is present and not "false".
 */
public class CheckBox extends Input {

	private static final long serialVersionUID = 1L;

	public CheckBox(String name, String label) {
		super(name, label, false, Validation.NONE, null, null);
	}

	public CheckBox(String name, String label, String requiredMessage, String invalidMessage) {
		super(name, label, false, Validation.NONE, requiredMessage, invalidMessage);
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		boolean checked = value != null && value.length() > 0 && !"false".equalsIgnoreCase(value);
		String html = "<input type=\"checkbox\"" + getCommonAttributes() + " value=\""
				+ escape(getValue() == null ? "true" : getValue()) + "\"" + (checked ? " checked=\"checked\"" : "")
				+ (isReadOnly() ? " onclick=\"return false;\"" : "") + getAttributesHtml() + "/>";
		return label == null || label.length() == 0 ? html : html + " <label for=\"" + escape(name) + "\">" + label + "</label>";
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr><td></td><td" + getCellAttributes(false) + ">" + getHtml(values, errors) + "</td></tr>\n";
	}
}
