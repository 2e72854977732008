<%@ include file="/WEB-INF/page.jspf" %>
<h2>New Company Lead</h2>
<t:params/>
