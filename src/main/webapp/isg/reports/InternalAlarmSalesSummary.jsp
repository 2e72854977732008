<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.*,net.rws.common.FormatUtility,net.rws.common.html.Element,net.rws.common.data.PersistenceInterface,net.telrenor.data.reports.*,net.telrenor.reports.sheets.InternalAlarmSalesSummary,net.telrenor.users.User" %><%
// the summary table that reports.sheets.InternalAlarmSalesSummary builds for the day (index 0) and the days before it
Date start = FormatUtility.getDateFromField(request.getParameter("startDate"));
if (start == null) start = new Date();
PersistenceInterface pi = new PersistenceInterface("recalls");
try {
	InternalSalesSummaryTable table = InternalAlarmSalesSummary.getSummaryTable(pi, start);
	int days = table.getDaysOut();
%><h2>Internal Alarm Sales Call Center Summary <%= FormatUtility.getDateString(table.getDate()) %></h2>
<p>Call logs not received: <% for (User u : table.getCallLogsNotReceived()) { %><%= Element.escape(u.getFirstName() + " " + u.getLastName()) %>; <% } %></p>
<p>Call events not verified: <% for (Object[] e : table.getCallEventsNotVerified()) { %><%= Element.escape(Arrays.toString(e)) %>; <% } %></p>
<table class="results" border="1">
<tr><th></th><% for (int i = 0; i < days; i++) { %><th><%= FormatUtility.getDateString(new Date(table.getDate().getTime() - i * 86400000L)) %></th><% } %></tr>
<tr><td>Calls</td><% for (Integer n : table.getCallEvents()) { %><td><%= n %></td><% } %></tr>
<tr><td>Unverified calls</td><% for (Integer n : table.getUnverifiedCallEvents()) { %><td><%= n %></td><% } %></tr>
<tr><td>Sales</td><% for (Integer n : table.getSales()) { %><td><%= n %></td><% } %></tr>
<% for (InternalSalesCallerSummaryTable c : table.getStaffMemberSummaryTables()) { %>
<tr><th colspan="<%= days + 1 %>"><%= Element.escape(c.getCaller().getFirstName() + " " + c.getCaller().getLastName()) %></th></tr>
<tr><td>Calls</td><% for (Integer n : c.getCallEvents()) { %><td><%= n %></td><% } %></tr>
<tr><td>Unverified calls</td><% for (Integer n : c.getUnverifiedCallEvents()) { %><td><%= n %></td><% } %></tr>
<tr><td>Sales</td><% for (Integer n : c.getSales()) { %><td><%= n %></td><% } %></tr>
<tr><td>Start</td><% for (Date d : c.getStartTime()) { %><td><%= d == null ? "" : FormatUtility.getTimeString(d) %></td><% } %></tr>
<tr><td>End</td><% for (Date d : c.getEndTime()) { %><td><%= d == null ? "" : FormatUtility.getTimeString(d) %></td><% } %></tr>
<tr><td>Avg. call (s)</td><% for (Float f : c.getAvgCallDuration()) { %><td><%= f %></td><% } %></tr>
<tr><td>Time clock</td><% for (String s : c.getTimeClocks()) { %><td><%= s == null ? "" : Element.escape(s) %></td><% } %></tr>
<% } %></table>
<% } finally {
	pi.close();
} %>
