<%-- alternateFrame of the portal's .fjsp pages: FrameFilter puts the page's output in "body" --%><%@ include file="/WEB-INF/page.jspf" %>
<html><body>${requestScope.body}</body></html>
