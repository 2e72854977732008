/*
 * A zip code input validated with Validation.ZIPCODE that also keeps the name of the form it
 * belongs to, which getFormName returns.
 */
package net.rws.common.html;

/**
 * A US or Canadian zip code input of a form.
 */
public class Zipcode extends Input {

	private static final long serialVersionUID = 1L;

	private String formName;

	public Zipcode(String name, String label, boolean required, String formName) {
		super(name, label, required, Validation.ZIPCODE, null, null);
		this.formName = formName;
	}

	public Zipcode(String name, String label, boolean required, String formName, int size) {
		this(name, label, required, formName);
		setFieldWidth(size);
	}

	public String getFormName() {
		return formName;
	}
}
