<%@ include file="/WEB-INF/page.jspf" %>
<h2>View Field Change Events</h2>
<t:show n="values"/><t:show n="users"/><t:show n="claimSystem"/>
