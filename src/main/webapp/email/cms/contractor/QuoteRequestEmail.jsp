<%@ include file="/WEB-INF/page.jspf" %>
<h2>Quote Request Email</h2>
<t:params/>
