/*
 * Renders a text input tied to an HTML datalist, then fills that list in the browser from the
 * global array an AutoCompleteArrays element writes under arrayName. The base Input markup is
 * reused, with its tag end rewritten to add the list and autocomplete attributes. Filling waits
 * for window load, so the arrays script may appear anywhere on the page.
 */
package net.rws.common.html;

import java.util.Map;

/**
 * A text input that suggests the entries of a named AutoCompleteArrays list while typing.
 */
public class AutoCompleteText extends Input {

	private static final long serialVersionUID = 1L;

	private String arrayName;
	private String position;

	public AutoCompleteText(String name, String label, boolean required, Validation validation,
			String requiredMessage, String invalidMessage, String arrayName) {
		super(name, label, required, validation, requiredMessage, invalidMessage);
		this.arrayName = arrayName;
	}

	public AutoCompleteText(String name, String label, boolean required, Validation validation,
			String requiredMessage, String invalidMessage, String arrayName, int size) {
		this(name, label, required, validation, requiredMessage, invalidMessage, arrayName);
		setFieldWidth(size);
	}

	/** position: CSS position of the suggestion list ("relative"). */
	public AutoCompleteText(String name, String label, boolean required, Validation validation,
			String requiredMessage, String invalidMessage, String arrayName, String position) {
		this(name, label, required, validation, requiredMessage, invalidMessage, arrayName);
		this.position = position;
	}

	public String getArrayName() {
		return arrayName;
	}

	public String getPosition() {
		return position;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		// The datalist id is the escaped input name plus "List"; name city gives cityList.
		String list = escape(name) + "List";
		// The "/>$" match depends on the base markup ending with "/>". autocomplete off keeps the
		// browser's own history out, so only the datalist entries are suggested.
		String input = super.getHtml(value, values).replaceFirst("/>$", " list=\"" + list + "\" autocomplete=\"off\"/>");
		// Without an array name, the input still names a datalist id, but no datalist is written.
		if (arrayName == null) {
			return input;
		}
		// The list is filled after the page has loaded, when the AutoCompleteArrays script has run.
		return input + "<datalist id=\"" + list + "\"></datalist><script>window.addEventListener('load', function() {"
				+ "var a = window['" + escape(arrayName) + "'] || [], l = document.getElementById('" + list + "');"
				+ "for (var i = 0; i < a.length; i++) { var o = document.createElement('option'); o.value = a[i]; l.appendChild(o); }"
				+ "});</script>";
	}
}
