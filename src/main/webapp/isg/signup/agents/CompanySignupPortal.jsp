<%@ include file="/WEB-INF/page.jspf" %>
<h2>Company Signup Portal</h2>
<t:show n="hasLogo"/><t:show n="companyName"/><t:show n="error"/>
<t:form a="/isg/signup/agents/CompanySignupPortal">
<t:in n="companyId"/>
</t:form>
