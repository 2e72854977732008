<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.Map,net.rws.common.html.Element" %><%
// the property's notes (EditProperty loads this page into its notesTable), each with Edit and Delete where allowed
Map<?, ?> values = (Map<?, ?>) request.getAttribute("values");
Object propertyId = request.getAttribute("propertyId");
%><table class="results">
<% for (int i = 0; values != null && values.containsKey("propertyNotes" + i); i++) {
	Object[] note = (Object[]) values.get("propertyNotes" + i); %><tr><td><%= note[0] %></td><td><% if (Boolean.TRUE.equals(note[3])) { %><form method="post" action="/isg/employees/ManageNotes"><input type="hidden" name="propertyId" value="<%= propertyId %>"><input type="hidden" name="id" value="<%= note[2] %>"><textarea name="value" rows="3" cols="60"><%= Element.escape((String) note[1]) %></textarea><input type="submit" name="action" value="Edit"><input type="submit" name="action" value="Delete" onclick="return confirm('Delete this note?');"></form><% } else { %><%= Element.escape((String) note[1]) %><% } %></td></tr>
<% } %></table>
