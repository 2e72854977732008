<%@ include file="/WEB-INF/page.jspf" %>
<h2>Quote Request</h2>
<t:params/>
