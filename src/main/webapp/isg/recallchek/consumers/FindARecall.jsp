<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.*,net.rws.common.html.Element,net.telrenor.data.recallchek.IdentifiedRecall" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Find a Recall</title></head><body>
<h2>Find a Recall</h2>
<form method="post" action="/recallchek/consumers/FindARecall">
<input type="hidden" name="apiKey" value="${fn:escapeXml(requestScope.apiKey)}">
<t:in n="appliance" v="${requestScope.appliance.nameOfProduct}" l="Appliance"/><t:in n="make" v="${requestScope.appliance.brand}" l="Make"/><t:in n="model" v="${requestScope.appliance.modelNumber}" l="Model number"/><t:in n="serial" v="${requestScope.appliance.serialNumber}" l="Serial number"/>
<input type="submit" value="Find"></form>
<% List<IdentifiedRecall> recalls = (List<IdentifiedRecall>) request.getAttribute("recalls");
if (recalls != null) { %><h3><%= recalls.size() %> possible recalls</h3><table class="results"><tr><th>Appliance</th><th>Brand</th><th>Model</th><th>Release</th><th>Hazard</th></tr>
<% for (IdentifiedRecall r : recalls) { %><tr><td><%= Element.escape(r.getRecall().getNameOfProduct()) %></td><td><%= Element.escape(r.getRecall().getBrand()) %></td><td><%= Element.escape(r.getRecall().getModelNumber()) %></td><td><%= Element.escape(r.getRecall().getReleaseNumber1()) %></td><td><%= Element.escape(r.getRecall().getHazard()) %></td></tr><% } %>
</table><% } %>
</body></html>
