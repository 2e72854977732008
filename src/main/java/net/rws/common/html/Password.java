/*
 * A text input rendered with type password. Its validation is NONE, so any non-blank text passes.
 */
package net.rws.common.html;

/**
 * A password input.
 */
public class Password extends Input {

	private static final long serialVersionUID = 1L;

	public Password(String name, String label, boolean required, String requiredMessage, String invalidMessage) {
		super(name, label, required, Validation.NONE, requiredMessage, invalidMessage);
	}

	public Password(String name, String label, boolean required, String requiredMessage, String invalidMessage,
			int size) {
		this(name, label, required, requiredMessage, invalidMessage);
		setFieldWidth(size);
	}

	@Override
	protected String getType() {
		// Only the type changes; name, value, size and attributes still come from Input.getHtml.
		return "password";
	}
}
