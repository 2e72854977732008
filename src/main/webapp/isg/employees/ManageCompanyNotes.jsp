<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.Map,net.rws.common.html.Element" %><%
// the company's notes (the frame of ManageCompany loads this page into its notesTable): order and role filters, each note with Edit and Delete where allowed
Map<?, ?> values = (Map<?, ?>) request.getAttribute("values");
Object companyId = request.getAttribute("companyId");
Object dateFilter = session.getAttribute("notesDateFilter"), userFilter = session.getAttribute("notesUserFilter");
%><form method="post" action="/isg/employees/ManageCompanyNotes"><input type="hidden" name="companyId" value="<%= companyId %>">
<select name="filter"><% for (String f : new String[] { "DESC", "ASC" }) { %><option<%= f.equals(dateFilter) ? " selected" : "" %>><%= f %></option><% } %></select><input type="submit" value="Sort"></form>
<form method="post" action="/isg/employees/ManageCompanyNotes"><input type="hidden" name="companyId" value="<%= companyId %>">
<select name="filter"><% for (String f : new String[] { "All Roles", "Employees", "InspectorLab", "Admin" }) { %><option<%= f.equals(userFilter) ? " selected" : "" %>><%= f %></option><% } %></select><input type="submit" value="Show"></form>
<table class="results">
<% for (int i = 0; values != null && values.containsKey("notes" + i); i++) {
	Object[] note = (Object[]) values.get("notes" + i); %><tr><td><%= note[0] %></td><td><% if (Boolean.TRUE.equals(note[3])) { %><form method="post" action="/isg/employees/ManageCompanyNotes"><input type="hidden" name="companyId" value="<%= companyId %>"><input type="hidden" name="id" value="<%= note[2] %>"><textarea name="value" rows="3" cols="60"><%= Element.escape((String) note[1]) %></textarea><input type="submit" name="action" value="Edit"><input type="submit" name="action" value="Delete" onclick="return confirm('Delete this note?');"></form><% } else { %><%= Element.escape((String) note[1]) %><% } %></td></tr>
<% } %></table>
