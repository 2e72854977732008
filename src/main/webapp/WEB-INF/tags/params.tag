<%@ tag body-content="empty" import="java.util.*,net.rws.common.html.Element" %><%
// the request's parameters, one line each: e-mail pages render from what the sender puts in the URL
for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) out.print("<div>" + Element.escape(e.getKey()) + ": " + Element.escape(String.join(", ", e.getValue())) + "</div>");
%>
