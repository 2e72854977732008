<%@ tag body-content="scriptless" %><%@ attribute name="a" %><%@ attribute name="m" %><%
// posts to the form's action: the formAction the servlet set, else the servlet that forwarded here, else a
Object back = request.getAttribute("formAction");
if (back == null) back = request.getAttribute("javax.servlet.forward.request_uri");
%><form method="post" action="<%= back != null ? back : a %>"<%= m != null ? " enctype=\"multipart/form-data\"" : "" %>><jsp:doBody/><input type="submit"></form>
