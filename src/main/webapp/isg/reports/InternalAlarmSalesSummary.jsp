<%@ include file="/WEB-INF/page.jspf" %>
<h2>Internal Alarm Sales Summary</h2>
<t:params/>
