<%@ tag body-content="empty" import="java.util.Map,net.rws.common.html.Element" %><%@ attribute name="n" required="true" %><%@ attribute name="t" %><%@ attribute name="o" %><%@ attribute name="l" %><%@ attribute name="v" %><%
// one posted field, showing v, else the request's values map, the attribute or the parameter of its name; labelled l, else n.
// t="checkbox": a box posting "true", ticked when the value is true, on or checked; o: a select of these comma-separated choices
Object values = request.getAttribute("values");
String value = v != null ? v : values instanceof Map ? Element.getValueString((Map<?, ?>) values, n) : null;
if (value == null && request.getAttribute(n) != null) value = String.valueOf(request.getAttribute(n));
if (value == null) value = request.getParameter(n);
String label = l != null ? l : n;
if (o != null) {
	out.print("<label>" + label + " <select name=\"" + n + "\">");
	for (String choice : o.split(",")) out.print("<option" + (choice.equals(value) ? " selected" : "") + ">" + Element.escape(choice) + "</option>");
	out.print("</select></label><br>");
} else if ("checkbox".equals(t)) {
	boolean on = "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value) || "checked".equals(value);
	out.print("<label><input type=\"checkbox\" name=\"" + n + "\" value=\"true\"" + (on ? " checked" : "") + "> " + label + "</label><br>");
} else {
	out.print("<label>" + label + " <input type=\"" + (t == null ? "text" : t) + "\" name=\"" + n + "\" value=\"" + Element.escape(value) + "\"></label><br>");
}
%>
