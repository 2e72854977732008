<%@ include file="/WEB-INF/page.jspf" %>
<h2>Thank You for Signing Up for ${fn:escapeXml(requestScope.serviceName)}</h2>
<t:show n="error"/>
<p>Your confirmation number is ${requestScope.confirmation}. Log in with username ${fn:escapeXml(requestScope.username)} and password ${fn:escapeXml(requestScope.password)} to manage your service.</p>
<a href="/isg/Login">Log in</a>
