<%@ include file="/WEB-INF/page.jspf" %>
<h2>PUCSignup</h2>
<t:show n="error"/><t:show n="onLoad"/>
<t:form a="/isg/puc/PUCSignup">
<t:in n="key"/><t:in n="companyId"/>
</t:form>
