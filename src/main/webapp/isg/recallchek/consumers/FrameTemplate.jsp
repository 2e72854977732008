<%-- alternateFrame of the portal's .fjsp pages: the framed page is the request attribute framedPage --%><%@ include file="/WEB-INF/page.jspf" %>
<html><body><jsp:include page="${framedPage}"/></body></html>
