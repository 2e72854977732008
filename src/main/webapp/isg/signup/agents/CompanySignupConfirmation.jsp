<%@ include file="/WEB-INF/page.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Free Email Marketing</title></head><body>
<h2>Thank You</h2>
<p>An e-mail with the link to finish your registration has been sent to ${fn:escapeXml(param.email)}.</p>
</body></html>
