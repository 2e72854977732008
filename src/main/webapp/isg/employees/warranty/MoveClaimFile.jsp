<%@ include file="/WEB-INF/page.jspf" %>
<h2>Move Claim File</h2>
<t:show n="claimId"/><t:show n="imageId"/>
