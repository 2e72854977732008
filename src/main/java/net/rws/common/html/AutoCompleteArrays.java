/*
 * Writes each named suggestion list as a global JavaScript array inside one script tag.
 * AutoCompleteText inputs later read these arrays from window by name. Lists are written in
 * insertion order, and every item is escaped for a double-quoted JavaScript string. getCellCount
 * reports zero cells, yet getCell and getRow still emit the script.
 */
package net.rws.common.html;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named suggestion lists of AutoCompleteText inputs, written into the page as JavaScript
 * arrays (one global variable per name).
 */
public class AutoCompleteArrays extends Element {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> autoCompleteArrays = new LinkedHashMap<String, Object>();

	public AutoCompleteArrays() {
	}

	/** Array name to its entries (a Collection or an array). */
	public Map<String, Object> getAutoCompleteArrays() {
		return autoCompleteArrays;
	}

	@Override
	public String getHtml(String value, Map<?, ?> values) {
		StringBuilder sb = new StringBuilder("<script>\n");
		for (Map.Entry<String, Object> entry : autoCompleteArrays.entrySet()) {
			Object entries = entry.getValue();
			// Anything that is neither a Collection nor an object array gives an empty array; this
			// includes null and primitive arrays such as int[].
			Collection<?> list = entries instanceof Collection ? (Collection<?>) entries
					: entries instanceof Object[] ? Arrays.asList((Object[]) entries) : java.util.Collections.emptyList();
			sb.append("var ").append(entry.getKey()).append(" = [");
			boolean first = true;
			for (Object item : list) {
				// Null items become empty strings, so entries ["a", null, "b"] under key x write
				// var x = ["a", "", "b"];.
				sb.append(first ? "" : ", ").append('"').append(jsString(item == null ? "" : item.toString())).append('"');
				first = false;
			}
			sb.append("];\n");
		}
		return sb.append("</script>").toString();
	}

	/** In a Table it takes no cell. */
	@Override
	public String getCell(Map<?, ?> values, Map<?, ?> errors) {
		// Returns the bare script with no td wrapper, which matches the zero cell count.
		return getHtml((String) null, values);
	}

	@Override
	protected int getCellCount() {
		return 0;
	}

	@Override
	public String getRow(Map<?, ?> values, Map<?, ?> errors) {
		return getHtml((String) null, values) + "\n";
	}

	private static String jsString(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
