<%@ include file="/WEB-INF/page.jspf" %><%@ page import="net.rws.common.html.*,net.telrenor.data.ResidentialProperty" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>RecallChek</title></head><body>
<%-- the one-form consumer portal: the home, its appliances and the card, posted to GetRecallChek --%>
<h2>${fn:escapeXml(requestScope.companyName)} RecallChek</h2>
<div>${requestScope.welcomeContent}</div>
<p>Find out if the appliances in your home have been recalled: $${requestScope.cost}</p>
<t:show n="error"/>
<% ResidentialProperty home = (ResidentialProperty) request.getAttribute("property"); %>
<form method="post" action="/recallchek/consumers/GetRecallChek" id="OrderForm">
<t:in n="propertyFirstName" v="<%= home.getFirstName() %>" l="First name"/><t:in n="propertyLastName" v="<%= home.getLastName() %>" l="Last name"/>
<t:in n="propertyAddress" v="<%= home.getStreet() %>" l="Address"/><t:in n="propertyCity" v="<%= home.getCity() %>" l="City"/><t:in n="propertyState" v="<%= home.getState() %>" l="State"/><t:in n="propertyZipcode" v="<%= home.getZipcode() %>" l="Zip code"/>
<t:in n="email0" v="<%= home.getClientEmails() %>" l="E-mail"/><t:in n="confirmEmail" l="Confirm e-mail"/>
<%@ include file="/WEB-INF/appliancerows.jspf" %>
<t:in n="nameoncard" l="Name on card"/><t:in n="creditcardnumber" l="Card number"/>
<label>Expiration <%= new CCMonthSelect("expirationMonth", "", false).getHtml(request.getParameter("expirationMonth"), null) %> <%= new CCYearSelect("expirationYear", "", false).getHtml(request.getParameter("expirationYear"), null) %></label><br>
<t:in n="ccv" l="CCV"/>
<input type="submit" value="Get your RecallChek"></form>
</body></html>
