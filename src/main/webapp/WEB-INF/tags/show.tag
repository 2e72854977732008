<%@ tag body-content="empty" import="java.util.*,java.beans.*,net.rws.common.html.Element" %><%@ attribute name="n" required="true" %><%@ attribute name="link" %><%@ attribute name="box" %><%!
// one value as text: arrays and lists their items, maps their entries, a bean its properties (a bean inside another by its id)
static String cell(Object o, int depth) {
	if (o instanceof Object[]) o = Arrays.asList((Object[]) o);
	if (o == null || o instanceof byte[]) return "";
	if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Date || o instanceof Enum || o instanceof Character) return Element.escape(String.valueOf(o));
	StringBuilder sb = new StringBuilder();
	if (o instanceof Map) {
		for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) sb.append(sb.length() > 0 ? "; " : "").append(cell(e.getKey(), depth + 1)).append(": ").append(cell(e.getValue(), depth + 1));
		return sb.toString();
	}
	if (o instanceof Collection) {
		for (Object item : (Collection<?>) o) sb.append(sb.length() > 0 ? ", " : "").append(cell(item, depth + 1));
		return sb.toString();
	}
	try {
		for (PropertyDescriptor p : Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors()) {
			if (p.getReadMethod() == null || p.getName().startsWith("hibernate") || (depth > 0 && !p.getName().equals("id"))) continue;
			try { String text = cell(p.getReadMethod().invoke(o), depth + 1); sb.append(p.getName()).append('=').append(text).append("; "); } catch (Exception e) { }
		}
	} catch (IntrospectionException e) { }
	return sb.length() > 0 ? sb.toString() : Element.escape(String.valueOf(o));
}
// one row: the items of an array or list a cell each, else the value in one cell; the first cell is the row's key
static String row(Object o, String link, String box, int i) {
	if (o instanceof Object[]) o = Arrays.asList((Object[]) o);
	List<?> items = o instanceof List ? (List<?>) o : Collections.singletonList(o);
	StringBuilder sb = new StringBuilder();
	for (Object item : items) {
		String text = cell(item, 0);
		boolean first = sb.length() == 0;
		if (first && box != null) sb.append("<td><input type=\"checkbox\" name=\"").append(Element.escape(box)).append(i).append("\" value=\"").append(text).append("\"></td>");
		if (first && link != null) text = "<a href=\"" + Element.escape(link) + text + "\">" + text + "</a>";
		sb.append("<td>").append(text).append("</td>");
	}
	return sb.toString();
}
%><%
// shows one request attribute: a form's element list as the form, an element drawn, a map or list as a table one row an entry, else the value;
// a text, and the texts of a map (a servlet's messages), as the HTML they are; in a list, link makes each row's first cell a link to link + that cell, box puts before it a tick box box0, box1 ... holding it
Object v = request.getAttribute(n);
if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
if (v == null) return;
out.print("<div id=\"" + n + "\">");
if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Element) {
	out.print(Element.render((List<Element>) v, (Map<?, ?>) request.getAttribute("values"), (Map<?, ?>) request.getAttribute("error")));
} else if (v instanceof Element) {
	out.print(((Element) v).getHtml((Map<?, ?>) request.getAttribute("values"), (Map<?, ?>) request.getAttribute("error")));
} else if (v instanceof Map) {
	out.print("<table class=\"results\">");
	for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.print("<tr><td>" + cell(e.getKey(), 1) + "</td>" + (e.getValue() instanceof CharSequence ? "<td>" + e.getValue() + "</td>" : row(e.getValue(), null, null, 0)) + "</tr>");
	out.print("</table>");
} else if (v instanceof Collection) {
	out.print("<table class=\"results\">");
	int i = 0;
	for (Object o : (Collection<?>) v) out.print("<tr>" + row(o, link, box, i++) + "</tr>");
	out.print("</table>");
} else {
	out.print(v instanceof CharSequence ? v : cell(v, 0));
}
out.print("</div>");
%>
