<%@ include file="/WEB-INF/page.jspf" %>
<h2>Newsletter Ad Upload Notification</h2>
<t:params/>
