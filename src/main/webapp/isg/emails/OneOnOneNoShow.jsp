<%@ include file="/WEB-INF/page.jspf" %>
<h2>One On One No Show</h2>
<t:params/>
