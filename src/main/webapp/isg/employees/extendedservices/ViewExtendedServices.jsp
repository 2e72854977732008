<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.List" %>
<script src="/javascript/recallchek.js"></script>
<h2>Extended Services</h2>
<% List<String> propertyInfo = (List<String>) request.getAttribute("propertyInfo"), serviceInfo = (List<String>) request.getAttribute("serviceInfo"), paymentInfo = (List<String>) request.getAttribute("paymentInfo");
List<Long> accountIds = (List<Long>) request.getAttribute("accountId"); %>
<table class="results">
<% for (int i = 0; i < accountIds.size(); i++) { long id = accountIds.get(i); %>
<tr><td><%= propertyInfo.get(i) %></td><td><%= serviceInfo.get(i) %></td><td><%= paymentInfo.get(i) %></td>
<td><input type="button" value="Manage" onclick="location.href='/isg/employees/extendedservices/ManagePolicyHolderInfo?id=<%= id %>'"><br>
<input type="button" value="Payment" onclick="location.href='/isg/employees/extendedservices/ManagePayment?id=<%= id %>'"><br>
<input type="button" value="Cancel" onclick="if (confirm('Cancel this service?')) getData({}, '/isg/employees/extendedservices/ExtendedServiceCalls?id=<%= id %>&cancel=true', function() { location.reload(); });"></td></tr>
<% } %></table>
