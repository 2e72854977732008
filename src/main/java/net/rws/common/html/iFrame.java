/*
 * Writes a borderless iframe of fixed source and size, escaping all three strings, followed by any
 * extra attributes; the value and values arguments are not used.
 */
package net.rws.common.html;

import java.util.Map;

/**
 * An inline frame showing another page.
 */
public class iFrame extends Element {

	private static final long serialVersionUID = 1L;

	private String src;
	private String frameWidth;
	private String frameHeight;

	public iFrame(String src, String width, String height) {
		this.src = src;
		this.frameWidth = width;
		this.frameHeight = height;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return "<iframe src=\"" + escape(src) + "\" width=\"" + escape(frameWidth) + "\" height=\"" + escape(frameHeight)
				+ "\" frameborder=\"0\"" + getAttributesHtml() + "></iframe>";
	}
}
