<%@ include file="/WEB-INF/page.jspf" %>
<h2>Manage Notes</h2>
<t:show n="propertyId"/><t:show n="values"/>
<t:form a="/isg/employees/ManageNotes">
<t:in n="action"/>
</t:form>
