<%@ include file="/WEB-INF/page.jspf" %>
<h2>Manage Policy Holder Info</h2>
<t:show n="message"/><t:show n="error"/>
<t:form a="/isg/employees/extendedservices/ManagePolicyHolderInfo">
<t:in n="id"/>
</t:form>
