/*
 * Renders a file upload input and validates the upload from the bytes and file-name keys in the
 * values map, not from the input's own name. Whether a file was sent is judged by the bytes key
 * alone. Each file name must then pass the validation, so IMAGE_FILE or PDF_FILE checks the
 * extension.
 */
package net.rws.common.html;

import java.util.List;
import java.util.Map;

/**
 * A file upload. The posted file reaches the servlet through getValuesMap as
 * name + "fileBytes" (byte[]) and name + "fileName" (String); several files under one name come as
 * lists.
 */
public class File extends Input {

	private static final long serialVersionUID = 1L;

	public File(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
	}

	public File(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
	}

	public File(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage, int size) {
		this(name, label, required, validation, requiredMessage, invalidMessage);
		setFieldWidth(size);
	}

	@Override
	public String validate(Map<String, Object> values) {
		// Name photo reads the keys photofileBytes and photofileName.
		Object bytes = values.get(name + "fileBytes");
		if (bytes == null) {
			return isRequired() ? message(getRequiredMessage(), "*Required") : null;
		}
		Object fileName = values.get(name + "fileName");
		// A single name is wrapped in a list so one loop serves one or many files. Bytes with a
		// missing name count as invalid.
		List<?> names = fileName instanceof List ? (List<?>) fileName : java.util.Collections.singletonList(fileName);
		for (Object each : names) {
			if (each == null || !getValidation().isValid(each.toString())) {
				return message(getInvalidMessage(), "*Invalid");
			}
		}
		return null;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		// No value is written, since a page cannot preset a file. Read-only is rendered as
		// disabled because file inputs ignore readonly.
		return "<input type=\"file\"" + getCommonAttributes() + (isReadOnly() ? " disabled=\"disabled\"" : "")
				+ (getFieldWidth() > 0 ? " size=\"" + getFieldWidth() + "\"" : "") + getAttributesHtml() + "/>";
	}
}
