<%@ include file="/WEB-INF/page.jspf" %>
<h2>agent</h2>
<t:params/>
