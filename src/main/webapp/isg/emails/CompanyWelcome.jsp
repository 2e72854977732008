<%@ include file="/WEB-INF/page.jspf" %>
<h2>Company Welcome</h2>
<t:params/>
