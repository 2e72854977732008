<%@ include file="/WEB-INF/page.jspf" %>
<h2>View Payments</h2>
<t:show n="transactions"/>
<t:form a="/isg/employees/billing/ViewPayments">
<t:in n="invoiceId"/><t:in n="transactionId"/><t:in n="action"/>
</t:form>
