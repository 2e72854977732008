<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.List,net.telrenor.data.ScheduledPayment,net.rws.common.FormatUtility,net.rws.common.html.Element" %>
<script src="/javascript/recallchek.js"></script>
<h2>View Scheduled Payments</h2>
<table class="results">
<tr><th>Id</th><th>Date</th><th>Amount</th><th>Payment Profile</th><th>Status</th><th></th><th></th></tr>
<% List<ScheduledPayment> scheduledPayments = (List<ScheduledPayment>) request.getAttribute("scheduledPayments");
String invoiceId = Element.escape(request.getParameter("id"));
if (scheduledPayments != null) for (ScheduledPayment p : scheduledPayments) { %>
<tr><td><%= p.getId() %></td><td><%= FormatUtility.getDateString(p.getDateScheduled()) %></td><td><%= p.getAmount() %> <%= Element.escape(p.getCurrency()) %></td><td><%= Element.escape(p.getPaymentProfileId()) %></td><td><%= Element.escape(p.getStatus()) %></td>
<td><a href="/isg/employees/billing/EditSchedulePayments?invoiceId=<%= invoiceId %>&amp;id=<%= p.getId() %>">Edit</a></td>
<td><a href="/isg/employees/billing/ViewScheduledPayments?action=delete&amp;id=<%= invoiceId %>&amp;scheduledPaymentId=<%= p.getId() %>" onclick="if (confirm('Delete scheduled payment <%= p.getId() %>?')) getData({}, this.href, function() { location.reload(); }); return false;">Delete</a></td></tr>
<% } %>
</table>
<a href="/isg/employees/billing/SchedulePayments?invoiceId=<%= invoiceId %>">Schedule Payments</a>
