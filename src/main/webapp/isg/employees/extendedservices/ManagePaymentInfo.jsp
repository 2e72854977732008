<%@ include file="/WEB-INF/page.jspf" %>
<h2>Manage Payment Info</h2>
<t:show n="price"/><t:show n="message"/><t:show n="error"/><t:show n="username"/><t:show n="password"/><t:show n="confirmation"/><t:show n="serviceName"/>
<t:form a="/isg/employees/extendedservices/ManagePayment">
<t:in n="id"/>
</t:form>
