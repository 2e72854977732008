<%@ include file="/WEB-INF/page.jspf" %>
<h2>ASAPReviews</h2>
<t:params/>
