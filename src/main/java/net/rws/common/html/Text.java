/*
 * Constructors for a one-line text input, which draws itself through Input; the shorter forms fill
 * a missing label or missing messages with null and chain to the six-argument constructor, which
 * alone calls Input. The longer forms then call setReadOnly or setFieldWidth after that base
 * setup.
 */
package net.rws.common.html;

/**
 * A one-line text input.
 */
public class Text extends Input {

	private static final long serialVersionUID = 1L;

	/**
	 * No label is given, so the label and both messages are passed as null.
	 */
	public Text(String name, boolean required, Validation validation) {
		this(name, null, required, validation, null, null);
	}

	public Text(String name, String label, boolean required, Validation validation) {
		this(name, label, required, validation, null, null);
	}

	public Text(String name, String label, boolean required, Validation validation, int size) {
		this(name, label, required, validation, null, null, size);
	}

	public Text(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
	}

	public Text(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage, int size) {
		this(name, label, required, validation, requiredMessage, invalidMessage);
		setFieldWidth(size);
	}

	public Text(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage, boolean readOnly) {
		this(name, label, required, validation, requiredMessage, invalidMessage);
		setReadOnly(readOnly);
	}

	/**
	 * Chains through the readOnly constructor, so setReadOnly runs before setFieldWidth.
	 */
	public Text(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage, boolean readOnly, int size) {
		this(name, label, required, validation, requiredMessage, invalidMessage, readOnly);
		setFieldWidth(size);
	}
}
