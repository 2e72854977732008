<%@ include file="/WEB-INF/page.jspf" %>
<html><body>
<h2>Payment Notice</h2>
<t:params/>
</body></html>
