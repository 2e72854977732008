<%@ include file="/WEB-INF/page.jspf" %>
<h2>Met An Agent 1</h2>
<t:params/>
