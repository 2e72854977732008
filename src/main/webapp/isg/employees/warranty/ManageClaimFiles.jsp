<%@ include file="/WEB-INF/page.jspf" %>
<h2>Manage Claim Files</h2>
<t:show n="focus"/><t:show n="files"/><t:show n="claimId"/>
