package net.rws.common.html;

import java.util.Map;

/**
 * A submit button; its name is posted with its label as value. With lockUi the page is disabled
 * while the form is being submitted.
 */
public class Submit extends Input {

	private static final long serialVersionUID = 1L;

	private boolean lockUi = true;

	public Submit(String name, String label) {
		super(name, label, false, Validation.NONE, null, null);
	}

	public Submit(String name, String label, boolean lockUi) {
		this(name, label);
		this.lockUi = lockUi;
	}

	public boolean isLockUi() {
		return lockUi;
	}

	public void setLockUi(boolean lockUi) {
		this.lockUi = lockUi;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		String n = escape(name);
		return "<input type=\"submit\" name=\"" + n + "\"" + (n.length() > 0 && !getAttributes().containsKey("id") ? " id=\"" + n + "\"" : "")
				+ " value=\"" + escape(label) + "\""
				+ (lockUi && !hasOnclick() ? " onclick=\"var b=this;setTimeout(function(){b.disabled=true;},0);\"" : "")
				+ getAttributesHtml() + "/>";
	}

	/** An onclick of the attributes replaces the lock. */
	private boolean hasOnclick() {
		for (String attribute : getAttributes().keySet()) {
			if ("onclick".equalsIgnoreCase(attribute)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		return getHtml((String) null, values);
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr><td></td><td" + getCellAttributes(false) + ">" + getHtml(values, errors) + "</td></tr>\n";
	}
}
