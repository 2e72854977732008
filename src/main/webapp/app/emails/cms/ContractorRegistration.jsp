<%@ include file="/WEB-INF/page.jspf" %>
<h2>Contractor Registration</h2>
<t:params/>
