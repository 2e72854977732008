/*
 * A multi-line input with optional column and row counts; the three-argument constructor leaves
 * both at zero.
 */
package net.rws.common.html;

import java.util.Map;

/**
 * A multi-line text input.
 */
public class TextArea extends Input {

	private static final long serialVersionUID = 1L;

	private int cols;
	private int rows;

	public TextArea(String name, String label, boolean required) {
		super(name, label, required, Validation.NONE, null, null);
	}

	public TextArea(String name, String label, boolean required, int cols, int rows) {
		this(name, label, required);
		this.cols = cols;
		this.rows = rows;
	}

	public TextArea(String name, String label, boolean required, String requiredMessage, String invalidMessage,
			int cols, int rows) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
		this.cols = cols;
		this.rows = rows;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		// The cols and rows attributes appear only when above zero, e.g. cols 40 and rows 0 write
		// just cols="40"; the current value is escaped and written as the element's text.
		return "<textarea" + getCommonAttributes() + (cols > 0 ? " cols=\"" + cols + "\"" : "")
				+ (rows > 0 ? " rows=\"" + rows + "\"" : "") + getAttributesHtml() + ">" + escape(currentValue(value))
				+ "</textarea>";
	}
}
