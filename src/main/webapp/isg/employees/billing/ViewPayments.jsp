<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.List,net.telrenor.data.Transaction,net.rws.common.FormatUtility,net.rws.common.html.Element" %>
<script src="/javascript/recallchek.js"></script>
<h2>View Payments</h2>
<table class="results">
<tr><th>Id</th><th>Date</th><th>Type</th><th>Amount</th><th>Card</th><th>Number</th><th>Transaction Id</th><th>Status</th><th></th></tr>
<% List<Transaction> transactions = (List<Transaction>) request.getAttribute("transactions");
String invoiceId = Element.escape(request.getParameter("invoiceId"));
if (transactions != null) for (Transaction t : transactions) {
	// the servlet deletes payments entered by hand and refunds those charged on a payment profile
	String action = t.getPaymentProfileId() == null ? "delete" : "refund"; %>
<tr><td><%= t.getId() %></td><td><%= FormatUtility.getDateString(t.getTransactionDate()) %></td><td><%= Element.escape(t.getPaymentType()) %></td><td><%= t.getAmount() %> <%= Element.escape(t.getCurrency()) %></td><td><%= Element.escape(t.getCardType()) %></td><td><%= Element.escape(t.getCardNumber()) %></td><td><%= Element.escape(t.getTransactionId()) %></td><td><%= Element.escape(t.getStatus()) %></td>
<td><a href="/isg/employees/billing/ViewPayments?action=<%= action %>&amp;invoiceId=<%= invoiceId %>&amp;transactionId=<%= t.getId() %>" onclick="if (confirm('<%= action %> payment <%= t.getId() %>?')) getData({}, this.href, function() { location.reload(); }); return false;"><%= "delete".equals(action) ? "Delete" : "Refund" %></a></td></tr>
<% } %>
</table>
<a href="/isg/employees/billing/PaymentOptions?invoiceId=<%= invoiceId %>">Payment Options</a>
