<%@ include file="/WEB-INF/page.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Power User Conference Registration</title></head><body>
<h2>Power User Conference Registration</h2>
<p>Thank you for registering. Your confirmation number is ${fn:escapeXml(param.id)}.</p>
<div>Company: ${fn:escapeXml(param.companyName)}</div>
<div>Phone: ${fn:escapeXml(param.companyPhone)}</div>
<div>Email: ${fn:escapeXml(param.companyEmail)}</div>
<div>Attendee 1: ${fn:escapeXml(param.companyContact)}</div>
<div>Attendee 2: ${fn:escapeXml(param.guest)}</div>
</body></html>
