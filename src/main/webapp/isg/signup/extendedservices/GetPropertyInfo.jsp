<%@ include file="/WEB-INF/page.jspf" %>
<%-- the signup form as /GenericForm.fjsp draws it --%><jsp:include page="/GenericForm.fjsp"/>
<%-- The terms of the service (GetTerms reads serviceFor from this page's values) --%><jsp:include page="/isg/consumers/extendedservices/GetTerms"/>
