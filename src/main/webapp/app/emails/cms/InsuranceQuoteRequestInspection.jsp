<%@ include file="/WEB-INF/page.jspf" %>
<h2>Insurance Quote Request Inspection</h2>
<t:params/>
