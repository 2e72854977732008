<%@ include file="/WEB-INF/page.jspf" %>
<h2>View Scheduled Payments</h2>
<t:show n="scheduledPayments"/>
<t:form a="/isg/employees/billing/ViewScheduledPayments">
<t:in n="id"/><t:in n="scheduledPaymentId"/><t:in n="action"/>
</t:form>
