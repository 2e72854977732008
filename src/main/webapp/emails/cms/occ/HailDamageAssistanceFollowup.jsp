<%@ include file="/WEB-INF/page.jspf" %>
<h2>Hail Damage Assistance Followup</h2>
<t:params/>
