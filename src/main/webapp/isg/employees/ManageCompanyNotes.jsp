<%@ include file="/WEB-INF/page.jspf" %>
<h2>Manage Company Notes</h2>
<t:show n="companyId"/><t:show n="values"/>
<t:form a="/isg/employees/ManageCompanyNotes">
<t:in n="action"/><t:in n="value"/>
</t:form>
