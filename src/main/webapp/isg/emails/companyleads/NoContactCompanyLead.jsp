<%@ include file="/WEB-INF/page.jspf" %>
<h2>No Contact Company Lead</h2>
<t:params/>
