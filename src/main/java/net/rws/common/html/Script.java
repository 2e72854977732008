package net.rws.common.html;

import java.util.Map;

/**
 * A script tag; src, type and the other attributes are set through getAttributes().
 */
public class Script extends Element {

	private static final long serialVersionUID = 1L;

	public Script() {
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return "<script" + getAttributesHtml() + ">" + (html == null ? "" : html) + "</script>";
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return getHtml((String) null, values) + "\n";
	}
}
