<%@ include file="/WEB-INF/page.jspf" %>
<h2>90Day Warranty Buyers Agent</h2>
<t:params/>
