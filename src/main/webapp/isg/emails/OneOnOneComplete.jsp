<%@ include file="/WEB-INF/page.jspf" %>
<h2>One On One Complete</h2>
<t:params/>
