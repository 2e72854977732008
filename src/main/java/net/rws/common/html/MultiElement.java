/*
 * Groups child elements into one labeled row of the two-column form layout, writing each child's
 * HTML followed by a space. Every child renders from the same values and errors maps, so each
 * finds its own value and error by its name.
 */
package net.rws.common.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Several elements drawn together in one cell, with a label.
 */
public class MultiElement extends Element {

	private static final long serialVersionUID = 1L;

	public MultiElement(String label) {
		// Starts with an empty list, to be filled through getElements.
		this(new ArrayList<Element>(), label);
	}

	public MultiElement(List<Element> elements) {
		this(elements, null);
	}

	public MultiElement(List<Element> elements, String label) {
		// The list is stored as given, so later changes to it show in the output.
		setElements(elements);
		this.label = label;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		// Called with only a value, the children render without errors. The value argument is
		// ignored because each child reads its own value.
		return getHtml(values, java.util.Collections.emptyMap());
	}

	@Override
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		StringBuilder sb = new StringBuilder();
		for (Element element : getElements()) {
			if (element != null) {
				// Null children are skipped.
				sb.append(element.getHtml(values, errors)).append(' ');
			}
		}
		return sb.toString();
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr><td class=\"label\" align=\"right\">" + (label == null ? "" : label) + "</td><td" + getCellAttributes(false)
				+ ">" + getHtml(values, errors) + "</td></tr>\n";
	}
}
