<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.*,net.rws.common.data.FieldChangeEvent,net.rws.common.FormatUtility,net.rws.common.html.Element" %>
<h2>Change History</h2>
<% List<FieldChangeEvent> events = (List<FieldChangeEvent>) request.getAttribute("values");
Map<Long, String> users = (Map<Long, String>) request.getAttribute("users");
Map<Long, String> claimSystems = (Map<Long, String>) request.getAttribute("claimSystem"); %>
<table class="results">
<tr><th>Date</th><th>User</th><th>Field</th><th>Old Value</th><th>New Value</th></tr>
<% for (FieldChangeEvent e : events) {
	// user and claim system ids are shown by name
	String oldValue = e.getOldValue(), newValue = e.getNewValue();
	Map<Long, String> names = "approvedBy".equals(e.getFieldName()) ? users : "claimSystem".equals(e.getFieldName()) ? claimSystems : null;
	if (names != null && oldValue != null && names.containsKey(Long.valueOf(oldValue))) oldValue = names.get(Long.valueOf(oldValue));
	if (names != null && newValue != null && names.containsKey(Long.valueOf(newValue))) newValue = names.get(Long.valueOf(newValue)); %>
<tr><td><%= FormatUtility.getDateTimeString(e.getChangeDate()) %></td><td><%= Element.escape(users.containsKey(e.getUserId()) ? users.get(e.getUserId()) : String.valueOf(e.getUserId())) %></td><td><%= Element.escape(e.getFieldName()) %></td><td><%= Element.escape(oldValue) %></td><td><%= Element.escape(newValue) %></td></tr>
<% } %></table>
