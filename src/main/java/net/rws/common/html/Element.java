package net.rws.common.html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.rws.common.FormatUtility;

/**
 * A piece of a form: literal HTML, or (in the subclasses) an input or a container of elements.
 * Elements render themselves; the form page draws the top-level list one row per element.
 */
public class Element implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Alignment {
		left, center, right
	}

	public enum VerticalAlignment {
		top, middle, bottom
	}

	protected String name;
	protected String label;
	protected String html;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private List<Element> elements;
	private int colspan = 1;
	private int rowspan = 1;
	private String width;
	private Alignment alignment;
	private VerticalAlignment valignment;

	protected Element() {
	}

	/** A cell of literal HTML. */
	public Element(String html) {
		this.html = html;
	}

	public Element(String html, Alignment alignment) {
		this.html = html;
		this.alignment = alignment;
	}

	/** A named cell of literal HTML, e.g. a placeholder that scripts fill. */
	public Element(String name, String html) {
		this.name = name;
		this.html = html;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getHtml() {
		return html;
	}

	/** Extra attributes written into the element's tag, in insertion order; a null value writes the bare name. */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/** The nested elements; a live list for containers, an empty one for leaf elements. */
	public List<Element> getElements() {
		if (elements == null) {
			elements = new ArrayList<Element>();
		}
		return elements;
	}

	protected void setElements(List<Element> elements) {
		this.elements = elements;
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public VerticalAlignment getValignment() {
		return valignment;
	}

	public void setValignment(VerticalAlignment valignment) {
		this.valignment = valignment;
	}

	/**
	 * The element's own HTML for the given value; values holds all values of the form (containers
	 * read their children's values from it).
	 */
	public String getHtml(String value, Map<?, ?> values) {
		return html == null ? "" : html;
	}

	/** The element's HTML with its value and error taken from the form's maps. */
	public String getHtml(Map<?, ?> values, Map<?, ?> errors) {
		return getHtml(getValueString(values, name), values);
	}

	/** The element as one table cell. */
	public String getCell(Map<?, ?> values, Map<?, ?> errors) {
		return "<td" + getCellAttributes() + ">" + getHtml(values, errors) + "</td>";
	}

	/** The element as one row of the form's two-column layout. */
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return "<tr><td colspan=\"2\"" + getCellAttributes(false) + ">" + getHtml(values, errors) + "</td></tr>\n";
	}

	/** The cells this element takes in a Table row. */
	protected int getCellCount() {
		return Math.max(1, colspan);
	}

	protected String getCellAttributes() {
		return getCellAttributes(true);
	}

	protected String getCellAttributes(boolean withColspan) {
		StringBuilder sb = new StringBuilder();
		if (withColspan && colspan > 1) {
			sb.append(" colspan=\"").append(colspan).append('"');
		}
		if (rowspan > 1) {
			sb.append(" rowspan=\"").append(rowspan).append('"');
		}
		if (width != null) {
			sb.append(" width=\"").append(escape(width)).append('"');
		}
		if (alignment != null) {
			sb.append(" align=\"").append(alignment).append('"');
		}
		if (valignment != null) {
			sb.append(" valign=\"").append(valignment).append('"');
		}
		return sb.toString();
	}

	/** The attributes map as HTML attribute text. */
	protected String getAttributesHtml() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			sb.append(' ').append(entry.getKey());
			if (entry.getValue() != null) {
				sb.append("=\"").append(escape(entry.getValue())).append('"');
			}
		}
		return sb.toString();
	}

	/**
	 * Draws a form's element list: each element is one row of a two-column table (label, input).
	 * This is what /GenericForm.fjsp prints.
	 */
	public static String render(List<? extends Element> elements, Map<?, ?> values, Map<?, ?> errors) {
		if (elements == null) {
			return "";
		}
		Map<?, ?> v = values == null ? Collections.emptyMap() : values;
		Map<?, ?> e = errors == null ? Collections.emptyMap() : errors;
		StringBuilder sb = new StringBuilder("<table class=\"form\">\n");
		for (Element element : elements) {
			if (element != null) {
				sb.append(element.getRow(v, e));
			}
		}
		return sb.append("</table>\n").toString();
	}

	/** A value of the values map as the text an input shows. */
	public static String getValueString(Map<?, ?> values, String name) {
		if (values == null || name == null) {
			return null;
		}
		return toValueString(values.get(name));
	}

	static String toValueString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return FormatUtility.getDateString((Date) value);
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			return array.length == 0 ? null : toValueString(array[0]);
		}
		if (value instanceof byte[]) {
			return null;
		}
		return value.toString();
	}

	/** HTML-escapes text for attribute values and element content; null gives "". */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
