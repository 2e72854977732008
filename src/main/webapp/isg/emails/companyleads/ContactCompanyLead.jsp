<%@ include file="/WEB-INF/page.jspf" %>
<h2>Contact Company Lead</h2>
<t:params/>
