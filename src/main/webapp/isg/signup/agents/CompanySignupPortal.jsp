<%@ include file="/WEB-INF/page.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Free Email Marketing</title></head><body>
<h2>${fn:escapeXml(requestScope.companyName)} Free Email Marketing for Agents</h2>
<p>Register your e-mail to receive your free monthly marketing e-mail.</p>
<jsp:include page="/GenericForm.fjsp"/>
</body></html>
