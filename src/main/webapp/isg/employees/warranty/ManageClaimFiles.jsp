<%@ include file="/WEB-INF/page.jspf" %><%@ page import="java.util.Map,net.rws.common.data.ImageWrapper,net.rws.common.html.Element,net.telrenor.servlets.employees.claims.ManageClaimFiles" %>
<h2>Claim Files</h2>
<% Map<String, Map<String, ImageWrapper>> files = (Map<String, Map<String, ImageWrapper>>) request.getAttribute("files");
Object claimId = request.getAttribute("claimId"), focus = request.getAttribute("focus"); %>
<table class="results">
<% for (Map.Entry<String, Map<String, ImageWrapper>> category : files.entrySet()) { %>
<tr id="<%= category.getKey() %>"><th colspan="3"<%= category.getKey().equals(focus) ? " style=\"background: #ffc\"" : "" %>><%= ManageClaimFiles.getCategoryLabel(category.getKey()) %></th></tr>
<% for (Map.Entry<String, ImageWrapper> file : category.getValue().entrySet()) { %><tr><td><%= Element.escape(file.getKey()) %></td><td><%= Element.escape(file.getValue().getFileName()) %></td>
<td><a href="/isg/employees/claims/MoveClaimFile?claimId=<%= claimId %>&amp;imageId=<%= file.getValue().getId() %>">Move</a></td></tr>
<% }
} %></table>
<a href="/isg/employees/claims/EditClaim?claimId=<%= claimId %>">Back to Claim</a>
