<%@ include file="/WEB-INF/page.jspf" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${requestScope.header}</title></head><body>
<%-- the offer's text above its form as /GenericForm.fjsp draws it --%>
<div>${requestScope.content}</div>
<jsp:include page="/GenericForm.fjsp"/>
</body></html>
