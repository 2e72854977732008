<%@ include file="/WEB-INF/page.jspf" %>
<h2>Generic Agent Signup Mailer</h2>
<t:params/>
