<%-- the services page for an e-mail (?email=true): the page without the frame --%><!DOCTYPE html>
<html><head><meta charset="UTF-8"></head><body>
<%@ include file="/isg/recallchek/PropertyServices.fjsp" %>
</body></html>
