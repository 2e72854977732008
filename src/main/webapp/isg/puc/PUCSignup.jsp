<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.*,net.rws.common.html.Element" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${requestScope.header}</title></head><body>
<h2>${requestScope.header}</h2>
<t:show n="error"/>
<% // the servlet's inputs; the address and card ones in "paymentinfo", which its onLoad script hides while the card on file is ticked
List<Element> inputs = (List<Element>) request.getAttribute("inputs");
if (inputs != null) {
	int card = 0;
	while (card < inputs.size() && !"companyAddress".equals(inputs.get(card).getName())) card++;
	Map<?, ?> values = (Map<?, ?>) request.getAttribute("values"), errors = (Map<?, ?>) request.getAttribute("error"); %>
<form name="${requestScope.formName}" id="${requestScope.formName}" action="${requestScope.formAction}" method="post">
<%= Element.render(inputs.subList(0, card), values, errors) %><div id="paymentinfo"><%= Element.render(inputs.subList(card, inputs.size() - 1), values, errors) %></div>
<%= Element.render(inputs.subList(inputs.size() - 1, inputs.size()), values, errors) %></form>
<script>window.addEventListener('load', function() { ${requestScope.onLoad} });</script>
<% } %>
</body></html>
