<%@ include file="/WEB-INF/page.jspf" %>
<h2>Free Email Marketing</h2>
<%-- the link the agent follows to finish the registration, on the site that serves this mail --%>
<p><a href="${pageContext.request.scheme}://${pageContext.request.serverName}:${pageContext.request.serverPort}/isg/signup/agents/AgentSignup?agentId=${fn:escapeXml(param.agentId)}">Finish your registration</a></p>
