<%@ include file="/WEB-INF/page.jspf" %>
<h2>Login</h2>
<form method="post" action="/isg/Login">
<label>username <input name="username" value="${fn:escapeXml(sessionScope.j_username)}"></label><br>
<label>password <input type="password" name="password" value="${fn:escapeXml(sessionScope.j_password)}"></label><br>
<input type="submit" value="Login"></form>
<a href="/isg/ForgotPassword.fjsp">Login help</a>
