<%@ include file="/WEB-INF/page.jspf" %>
<jsp:include page="/GenericForm.fjsp"/>
<div>Price: $${requestScope.price}</div>
<a href="/isg/employees/extendedservices/ViewExtendedServices?id=${fn:escapeXml(requestScope.values.propertyId)}">Back to Extended Services</a>
