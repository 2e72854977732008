<%@ include file="/WEB-INF/page.jspf" %>
<h2>Move Claim File</h2>
<form method="post" action="/isg/employees/claims/MoveClaimFile">
<input type="hidden" name="claimId" value="${fn:escapeXml(requestScope.claimId)}">
<input type="hidden" name="imageId" value="${fn:escapeXml(requestScope.imageId)}">
<label>Move to <select name="newFileType">
<option value="inspectionReport">Inspection Report</option>
<option value="sellersDisclosureFile">Seller's Disclosure</option>
<option value="writtenNoticeFile">Written Notice</option>
<option value="complaintFile">Complaint</option>
<option value="supportingFile">Supporting File</option>
<option value="estimateFile1">Estimate 1</option>
<option value="estimateFile2">Estimate 2</option>
<option value="estimateFile3">Estimate 3</option>
<option value="estimateFile4">Estimate 4</option>
</select></label>
<input type="submit" value="Move File">
</form>
