<%@ include file="/WEB-INF/page.jspf" %>
<h2>Agent Signup</h2>
<t:show n="message"/><t:show n="error"/>
<t:form a="/isg/signup/agents/AgentSignup">
<t:show n="inputs"/>
<t:in n="email"/><t:in n="propertyId"/><t:in n="agentId"/>
</t:form>
