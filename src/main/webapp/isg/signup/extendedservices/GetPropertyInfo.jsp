<%@ include file="/WEB-INF/page.jspf" %>
<script src="/javascript/recallchek.js"></script>
<h2>Get Property Info</h2>
<t:show n="error"/><t:show n="username"/><t:show n="password"/><t:show n="confirmation"/><t:show n="serviceName"/>
<%-- the signup form as /GenericForm.fjsp draws it --%><jsp:include page="/GenericForm.fjsp"/>
<%-- The terms of the service (GetTerms reads serviceFor from this page's values) --%><jsp:include page="/isg/consumers/extendedservices/GetTerms"/>
