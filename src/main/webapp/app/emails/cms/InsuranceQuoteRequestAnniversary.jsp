<%@ include file="/WEB-INF/page.jspf" %>
<h2>Insurance Quote Request Anniversary</h2>
<t:params/>
