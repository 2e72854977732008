<%@ include file="/WEB-INF/page.jspf" %>
<jsp:include page="/GenericForm.fjsp"/>
<input type="submit" form="${requestScope.formName}" value="Update Policy Holder">
<a href="/isg/employees/extendedservices/ViewExtendedServices?id=${fn:escapeXml(requestScope.values.propertyId)}">Back to Extended Services</a>
