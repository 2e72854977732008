package net.rws.common.html;

import java.util.Map;

/**
 * An editor for HTML text of the given size in pixels; imageUploadUrl is where the editor's images
 * are uploaded.
 */
public class HtmlEditor extends Input {

	private static final long serialVersionUID = 1L;

	private int width;
	private int height;
	private String imageUploadUrl;

	public HtmlEditor(String name, String label, boolean required, int width, int height, String imageUploadUrl) {
		super(name, label, required, Validation.NONE, null, null);
		this.width = width;
		this.height = height;
		this.imageUploadUrl = imageUploadUrl;
	}

	public String getImageUploadUrl() {
		return imageUploadUrl;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return "<textarea" + getCommonAttributes() + " class=\"htmleditor\" style=\"width: " + width + "px; height: " + height
				+ "px\" data-upload=\"" + escape(imageUploadUrl) + "\"" + getAttributesHtml() + ">" + escape(currentValue(value))
				+ "</textarea>";
	}
}
