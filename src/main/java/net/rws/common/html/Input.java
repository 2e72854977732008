package net.rws.common.html;

import java.util.Map;

import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

/**
 * A form input: name, label, current value, and the validation GenericForm.validateInput runs on
 * the posted value (required message when missing, invalid message when the check fails).
 */
public abstract class Input extends Element {

	private static final long serialVersionUID = 1L;

	/** The check a non-empty value must pass. */
	public enum Validation {
		/** No check beyond required. */
		NONE, STRING, INTEGER, LONG, FLOAT, CURRENCY, DATE, PHONE, PHONE_AS_KEY, STATE, ZIPCODE, EMAIL,
		EMAIL_SINGLE, CC, CCV, BOOLEAN, PASSWORD, EXCEL_FILE, IMAGE_FILE, IMAGE_PDF_DOC_FILE, PDF_FILE;

		/** True when the (non-blank) text passes this check. */
		public boolean isValid(String value) {
			String v = value.trim();
			switch (this) {
			case INTEGER: return ValidationUtility.isValidInteger(v);
			case LONG: return ValidationUtility.isValidLong(v);
			case FLOAT:
				try {
					Float.parseFloat(v);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			case CURRENCY: return ValidationUtility.isValidCurrency(v);
			case DATE: return FormatUtility.getDateFromField(v) != null;
			case PHONE: return ValidationUtility.isValidPhoneNumber(FormatUtility.stripPhoneNumber(v));
			case PHONE_AS_KEY: return ValidationUtility.isValidPhoneNumberKey(v);
			case STATE: return v.matches("[A-Za-z]{2}");
			case ZIPCODE: return ValidationUtility.isValidZipcode(v);
			case EMAIL: return ValidationUtility.isValidEmail(v);
			case EMAIL_SINGLE: return ValidationUtility.isValidEmailSingle(v);
			case CC: return v.replaceAll("[ -]", "").matches("\\d{13,19}");
			case CCV: return v.matches("\\d{3,4}");
			case BOOLEAN: return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("on");
			case PASSWORD: return v.length() >= 6;
			case EXCEL_FILE: return hasExtension(v, "xls", "xlsx");
			case IMAGE_FILE: return hasExtension(v, "jpg", "jpeg", "png", "gif", "bmp");
			case IMAGE_PDF_DOC_FILE: return hasExtension(v, "jpg", "jpeg", "png", "gif", "bmp", "pdf", "doc", "docx");
			case PDF_FILE: return hasExtension(v, "pdf");
			default: return true;
			}
		}

		private static boolean hasExtension(String fileName, String... extensions) {
			String lower = fileName.toLowerCase();
			for (String extension : extensions) {
				if (lower.endsWith("." + extension)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean required;
	private Validation validation = Validation.NONE;
	private String requiredMessage;
	private String invalidMessage;
	private boolean readOnly;
	private boolean showRequiredAsterisk = true;
	private int fieldWidth;
	private String value;

	protected Input() {
	}

	protected Input(String name, String label, boolean required, Validation validation, String requiredMessage,
			String invalidMessage) {
		this.name = name;
		this.label = label;
		this.required = required;
		this.validation = validation == null ? Validation.NONE : validation;
		this.requiredMessage = requiredMessage;
		this.invalidMessage = invalidMessage;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Validation getValidation() {
		return validation;
	}

	public String getRequiredMessage() {
		return requiredMessage;
	}

	public String getInvalidMessage() {
		return invalidMessage;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isShowRequiredAsterisk() {
		return showRequiredAsterisk;
	}

	public void setShowRequiredAsterisk(boolean showRequiredAsterisk) {
		this.showRequiredAsterisk = showRequiredAsterisk;
	}

	/** Width of the input box in characters (0 = browser default). */
	public int getFieldWidth() {
		return fieldWidth;
	}

	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}

	/** The value shown when the form's values hold none for this input. */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The error for this input's posted value, or null when it is fine: the required message when a
	 * required value is missing, the invalid message when the value fails the validation.
	 */
	public String validate(Map<String, Object> values) {
		String text = getValueString(values, name);
		if (text == null || text.trim().length() == 0) {
			return required ? message(requiredMessage, "*Required") : null;
		}
		return validation.isValid(text) ? null : message(invalidMessage, "*Invalid");
	}

	static String message(String message, String fallback) {
		return message == null || message.length() == 0 ? fallback : message;
	}

	/** The text shown: the form's value for this input, else the input's own value. */
	protected String currentValue(String formValue) {
		return formValue != null ? formValue : value;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		return "<input type=\"" + getType() + "\"" + getCommonAttributes() + " value=\"" + escape(currentValue(value))
				+ "\"" + (fieldWidth > 0 ? " size=\"" + fieldWidth + "\"" : "") + getAttributesHtml() + "/>";
	}

	protected String getType() {
		return "text";
	}

	/** name, id and readonly. */
	protected String getCommonAttributes() {
		String n = escape(name);
		return " name=\"" + n + "\"" + (getAttributes().containsKey("id") ? "" : " id=\"" + n + "\"")
				+ (readOnly ? " readonly=\"readonly\"" : "");
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		return getHtml(getValueString(values, name), values) + getErrorHtml(errors);
	}

	protected String getErrorHtml(Map<?, ?> errors) {
		Object error = errors == null || name == null ? null : errors.get(name);
		return error == null ? "" : " <span class=\"error\">" + escape(error.toString()) + "</span>";
	}

	/** The label cell text, with "*" for required inputs. */
	protected String getLabelHtml() {
		String text = label == null ? "" : label;
		return text + (required && showRequiredAsterisk ? "<span class=\"required\">*</span>" : "");
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr><td class=\"label\" align=\"right\">" + getLabelHtml() + "</td><td" + getCellAttributes(false) + ">"
				+ getHtml(values, errors) + "</td></tr>\n";
	}
}
