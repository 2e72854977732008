<%@ include file="/WEB-INF/page.jspf" %>
<h2>Get Lead</h2>
<t:show n="content"/><t:show n="message"/><t:show n="error"/>
<t:form a="/GetLead">
<t:in n="leadType"/><t:in n="email"/><t:in n="propertyId"/>
</t:form>
