<%@ include file="/WEB-INF/page.jspf" %>
<h2>Claim Response Solicitation</h2>
<t:params/>
