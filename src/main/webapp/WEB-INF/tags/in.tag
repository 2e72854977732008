<%@ tag body-content="empty" import="java.util.Map,net.rws.common.html.Element" %><%@ attribute name="n" required="true" %><%@ attribute name="t" %><%
// one posted field, filled from the request's values map, the attribute or the parameter of its name
Object values = request.getAttribute("values");
String value = values instanceof Map ? Element.getValueString((Map<?, ?>) values, n) : null;
if (value == null && request.getAttribute(n) != null) value = String.valueOf(request.getAttribute(n));
if (value == null) value = request.getParameter(n);
out.print("<label>" + n + " <input type=\"" + (t == null ? "text" : t) + "\" name=\"" + n + "\" value=\"" + Element.escape(value) + "\"></label><br>");
%>
