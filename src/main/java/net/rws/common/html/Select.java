package net.rws.common.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A drop-down list. getPossibleValues maps each option's label to its value, in display order; an
 * option whose value is "disabled" is shown as a heading that cannot be chosen.
 */
public class Select extends Input {

	private static final long serialVersionUID = 1L;

	private Map<String, String> possibleValues = new LinkedHashMap<String, String>();
	private boolean insertValue;

	public Select(String name, String label, boolean required) {
		super(name, label, required, Validation.NONE, null, null);
	}

	public Select(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
	}

	public Select(String name, String label, boolean required, String requiredMessage, String invalidMessage, int size) {
		this(name, label, required, requiredMessage, invalidMessage);
		setFieldWidth(size);
	}

	public Select(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
	}

	public Select(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage, int size) {
		this(name, label, required, validation, requiredMessage, invalidMessage);
		setFieldWidth(size);
	}

	/** Option label to option value, in display order. */
	public Map<String, String> getPossibleValues() {
		return possibleValues;
	}

	public boolean isInsertValue() {
		return insertValue;
	}

	/** When set, a current value that is none of the options is shown as an extra option. */
	public void setInsertValue(boolean insertValue) {
		this.insertValue = insertValue;
	}

	/** The select alone, with the option of the given value selected. */
	@Override
	public String getHtml(String value, Map<?, ?> values) {
		String selected = currentValue(value);
		StringBuilder sb = new StringBuilder("<select" + getCommonAttributes() + (isReadOnly() ? " disabled=\"disabled\"" : "")
				+ getAttributesHtml() + ">");
		if (insertValue && selected != null && selected.length() > 0 && !possibleValues.containsValue(selected)) {
			sb.append("<option value=\"").append(escape(selected)).append("\" selected=\"selected\">")
					.append(escape(selected)).append("</option>");
		}
		for (Map.Entry<String, String> option : possibleValues.entrySet()) {
			String optionValue = option.getValue() == null ? "" : option.getValue();
			if ("disabled".equals(optionValue)) {
				sb.append("<option disabled=\"disabled\">").append(escape(option.getKey())).append("</option>");
				continue;
			}
			sb.append("<option value=\"").append(escape(optionValue)).append('"');
			if (optionValue.equals(selected)) {
				sb.append(" selected=\"selected\"");
			}
			sb.append('>').append(escape(option.getKey())).append("</option>");
		}
		sb.append("</select>");
		if (isReadOnly()) {
			// A disabled select posts nothing, so its value is carried by a hidden field.
			sb.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"")
					.append(escape(selected)).append("\"/>");
		}
		return sb.toString();
	}
}
