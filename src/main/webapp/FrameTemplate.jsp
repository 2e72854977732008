<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<%-- The frame of the .fjsp pages: FrameFilter puts the page's output in "body". --%>
<html>
<head>
<meta charset="UTF-8"/>
<title>${requestScope.header}</title>
<script src="/javascript/jQuery.js"></script>
<script src="/javascript/recallchek.js"></script>
<style>
 .error, .required { color: #c00; }
 .message { color: #060; }
 td.label { vertical-align: top; }
 table.results td { padding: 2px 8px; }
</style>
</head>
<body>
<div id="content">
${requestScope.body}
</div>
</body>
</html>
