// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk;

import com.amazonaws.services.mturk.model.ApproveAssignmentRequest;
import com.amazonaws.services.mturk.model.ApproveAssignmentResult;
import com.amazonaws.services.mturk.model.CreateAdditionalAssignmentsForHITRequest;
import com.amazonaws.services.mturk.model.CreateHITTypeRequest;
import com.amazonaws.services.mturk.model.CreateHITTypeResult;
import com.amazonaws.services.mturk.model.CreateHITWithHITTypeRequest;
import com.amazonaws.services.mturk.model.CreateHITWithHITTypeResult;
import com.amazonaws.services.mturk.model.DeleteHITRequest;
import com.amazonaws.services.mturk.model.GetAccountBalanceRequest;
import com.amazonaws.services.mturk.model.GetAccountBalanceResult;
import com.amazonaws.services.mturk.model.GetHITRequest;
import com.amazonaws.services.mturk.model.GetHITResult;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITRequest;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITResult;
import com.amazonaws.services.mturk.model.RejectAssignmentRequest;

public interface AmazonMTurk {

	CreateHITTypeResult createHITType(CreateHITTypeRequest request);

	GetAccountBalanceResult getAccountBalance(GetAccountBalanceRequest request);

	/**
	 * Returns nothing in this stub, unlike the SDK interface, where it returns a
	 * CreateAdditionalAssignmentsForHITResult.
	 */
	void createAdditionalAssignmentsForHIT(CreateAdditionalAssignmentsForHITRequest request);

	CreateHITWithHITTypeResult createHITWithHITType(CreateHITWithHITTypeRequest request);

	GetHITResult getHIT(GetHITRequest request);

	/**
	 * The SDK version returns a DeleteHITResult.
	 */
	void deleteHIT(DeleteHITRequest request);

	ListAssignmentsForHITResult listAssignmentsForHIT(ListAssignmentsForHITRequest request);

	ApproveAssignmentResult approveAssignment(ApproveAssignmentRequest request);

	/**
	 * The SDK version returns a RejectAssignmentResult.
	 */
	void rejectAssignment(RejectAssignmentRequest request);
}
