<%@ include file="/WEB-INF/page.jspf" %>
<h2>Hail Damage Assistance</h2>
<t:params/>
