<%-- alternateFrame of the portal's .fjsp pages: FrameFilter puts the page's output in "body" --%><%@ include file="/WEB-INF/page.jspf" %>
<html><head><script src="/javascript/jQuery.js"></script></head><body>${requestScope.body}</body></html>
