<%@ include file="/WEB-INF/page.jspf" %>
<h2>Agent Signup Mailer</h2>
<t:params/>
