<%@ include file="/WEB-INF/page.jspf" %>
<h2>Get Recall Chek</h2>
<t:show n="makeArray"/><t:show n="applianceArray"/><t:show n="notesArray"/><t:show n="unavailableEmails"/><t:show n="property"/><t:show n="error"/><t:show n="onLoad"/><t:show n="confirmation"/>
<t:form a="/recallchek/consumers/GetRecallChek">
<t:in n="moreAppliances"/><t:in n="propertyFirstName"/><t:in n="propertyLastName"/><t:in n="propertyAddress"/><t:in n="propertyCity"/><t:in n="propertyState"/><t:in n="propertyZipcode"/><t:in n="email0"/><t:in n="nameoncard"/><t:in n="creditcardnumber"/><t:in n="expirationMonth"/><t:in n="expirationYear"/><t:in n="ccv"/><t:in n="confirmEmail"/>
</t:form>
