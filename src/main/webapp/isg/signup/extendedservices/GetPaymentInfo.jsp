<%@ include file="/WEB-INF/page.jspf" %>
<h2>Get Payment Info</h2>
<t:show n="username"/><t:show n="password"/><t:show n="confirmation"/><t:show n="serviceName"/><t:show n="error"/>
