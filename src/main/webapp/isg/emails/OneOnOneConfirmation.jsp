<%@ include file="/WEB-INF/page.jspf" %>
<h2>One On One Confirmation</h2>
<t:params/>
