<%@ tag body-content="empty" import="java.util.*,java.beans.*,net.rws.common.html.Element" %><%@ attribute name="n" required="true" %><%!
static String row(Object o) {
	if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Date || o instanceof Enum) return String.valueOf(o);
	StringBuilder sb = new StringBuilder();
	try {
		for (PropertyDescriptor p : Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors()) {
			if (p.getReadMethod() == null || p.getName().startsWith("hibernate")) continue;
			try { sb.append(p.getName()).append('=').append(p.getReadMethod().invoke(o)).append("; "); } catch (Exception e) { }
		}
	} catch (IntrospectionException e) { }
	return sb.length() > 0 ? sb.toString() : String.valueOf(o);
}
%><%
// shows one request attribute: a form's element list as the form, a map or list one row an entry, a bean by its properties
Object v = request.getAttribute(n);
if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
if (v == null) return;
out.print("<div id=\"" + n + "\">");
if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Element) {
	out.print(Element.render((List<Element>) v, (Map<?, ?>) request.getAttribute("values"), (Map<?, ?>) request.getAttribute("error")));
} else if (v instanceof Map) {
	for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.print("<div>" + e.getKey() + ": " + row(e.getValue()) + "</div>");
} else if (v instanceof Collection) {
	for (Object o : (Collection<?>) v) out.print("<div>" + row(o) + "</div>");
} else {
	out.print(row(v));
}
out.print("</div>");
%>
