<%@ include file="/WEB-INF/page.jspf" %>
<h2>Met An Agent 3</h2>
<t:params/>
