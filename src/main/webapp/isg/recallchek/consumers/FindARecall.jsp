<%@ include file="/WEB-INF/page.jspf" %>
<h2>Find ARecall</h2>
<t:show n="makeArray"/><t:show n="applianceArray"/><t:show n="apiKey"/><t:show n="recalls"/><t:show n="appliance"/>
