<%@ include file="/WEB-INF/page.jspf" %>
<h2>View Extended Services</h2>
<t:show n="propertyInfo"/><t:show n="serviceInfo"/><t:show n="paymentInfo"/><t:show n="accountId"/>
<t:form a="/isg/employees/extendedservices/ViewExtendedServices">
<t:in n="id"/>
</t:form>
