// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.client.AwsSyncClientParams;
import com.amazonaws.services.mturk.model.ApproveAssignmentRequest;
import com.amazonaws.services.mturk.model.ApproveAssignmentResult;
import com.amazonaws.services.mturk.model.Assignment;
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
import com.amazonaws.services.mturk.model.HIT;
import com.amazonaws.services.mturk.model.HITStatus;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITRequest;
import com.amazonaws.services.mturk.model.ListAssignmentsForHITResult;
import com.amazonaws.services.mturk.model.RejectAssignmentRequest;

/**
 * Keeps HIT types, HITs and their assignments in memory. A HIT stays Assignable until as many
 * assignments as it allows have been submitted, then it is Reviewable. Approving an assignment
 * pays the reward of its HIT type from the balance, which starts at the setting mturk.balance.
 */
public class AmazonMTurkClient extends AmazonWebServiceClient implements AmazonMTurk {

	private final Map<String, CreateHITTypeRequest> hitTypes = new LinkedHashMap<String, CreateHITTypeRequest>();
	private final Map<String, HIT> hits = new LinkedHashMap<String, HIT>();
	private final Map<String, List<Assignment>> assignments = new LinkedHashMap<String, List<Assignment>>();
	/**
	 * Kept here, starting from the system property mturk.balance and lowered only by approvals;
	 * the service reports the account's own balance.
	 */
	private double balance = Double.parseDouble(System.getProperty("mturk.balance", "10000.00"));

	AmazonMTurkClient(AwsSyncClientParams params) {
		super(params);
	}

	public synchronized CreateHITTypeResult createHITType(CreateHITTypeRequest request) {
		String hitTypeId = newId();
		hitTypes.put(hitTypeId, request);
		return new CreateHITTypeResult(hitTypeId);
	}

	public synchronized GetAccountBalanceResult getAccountBalance(GetAccountBalanceRequest request) {
		return new GetAccountBalanceResult(String.format("%.2f", balance));
	}

	public synchronized CreateHITWithHITTypeResult createHITWithHITType(CreateHITWithHITTypeRequest request) {
		int maxAssignments = request.getMaxAssignments() != null ? request.getMaxAssignments() : 1;
		HIT hit = new HIT(newId(), request.getHITTypeId(), maxAssignments);
		hits.put(hit.getHITId(), hit);
		assignments.put(hit.getHITId(), new ArrayList<Assignment>());
		return new CreateHITWithHITTypeResult(hit);
	}

	public synchronized void createAdditionalAssignmentsForHIT(CreateAdditionalAssignmentsForHITRequest request) {
		HIT hit = hit(request.getHITId());
		hit.setMaxAssignments(hit.getMaxAssignments() + request.getNumberOfAdditionalAssignments());
		updateStatus(hit);
	}

	public synchronized GetHITResult getHIT(GetHITRequest request) {
		return new GetHITResult(hit(request.getHITId()));
	}

	/**
	 * Deletes any existing HIT and its assignments whatever their state; the service refuses a HIT
	 * that is not Reviewable or whose submitted assignments are not all approved or rejected.
	 */
	public synchronized void deleteHIT(DeleteHITRequest request) {
		hit(request.getHITId());
		hits.remove(request.getHITId());
		assignments.remove(request.getHITId());
	}

	/**
	 * Returns every assignment at once, unfiltered; the service pages them with NextToken and can
	 * filter by status.
	 */
	public synchronized ListAssignmentsForHITResult listAssignmentsForHIT(ListAssignmentsForHITRequest request) {
		hit(request.getHITId());
		return new ListAssignmentsForHITResult(new ArrayList<Assignment>(assignments.get(request.getHITId())));
	}

	public synchronized ApproveAssignmentResult approveAssignment(ApproveAssignmentRequest request) {
		Assignment assignment = assignment(request.getAssignmentId());
		if (Assignment.APPROVED.equals(assignment.getStatus())) {
			throw error("Assignment " + assignment.getAssignmentId() + " is already approved");
		}
		if (Assignment.REJECTED.equals(assignment.getStatus()) && !Boolean.TRUE.equals(request.getOverrideRejection())) {
			throw error("Assignment " + assignment.getAssignmentId() + " was rejected");
		}
		assignment.setStatus(Assignment.APPROVED);
		CreateHITTypeRequest hitType = hitTypes.get(hits.get(assignment.getHITId()) != null ? hits.get(assignment.getHITId()).getHITTypeId() : null);
		if (hitType != null && hitType.getReward() != null) {
			// Only the reward is taken from the balance; the service also charges its commission.
			balance -= Double.parseDouble(hitType.getReward());
		}
		return new ApproveAssignmentResult();
	}

	public synchronized void rejectAssignment(RejectAssignmentRequest request) {
		Assignment assignment = assignment(request.getAssignmentId());
		if (!Assignment.SUBMITTED.equals(assignment.getStatus())) {
			throw error("Assignment " + assignment.getAssignmentId() + " is " + assignment.getStatus());
		}
		assignment.setStatus(Assignment.REJECTED);
	}

	/**
	 * A worker's answer (QuestionForm answers XML) to the HIT; the HIT must still have an open
	 * assignment.
	 */
	public synchronized Assignment submitAssignment(String hitId, String workerId, String answer) {
		HIT hit = hit(hitId);
		List<Assignment> submitted = assignments.get(hitId);
		if (submitted.size() >= hit.getMaxAssignments()) {
			throw error("HIT " + hitId + " has no open assignment");
		}
		Assignment assignment = new Assignment(newId(), hitId, workerId, answer);
		submitted.add(assignment);
		updateStatus(hit);
		return assignment;
	}

	private void updateStatus(HIT hit) {
		// Only Assignable and Reviewable occur here; the service also has Unassignable, while
		// workers hold every open assignment, plus Reviewing and Disposed.
		hit.setHITStatus((assignments.get(hit.getHITId()).size() >= hit.getMaxAssignments() ? HITStatus.Reviewable : HITStatus.Assignable).toString());
	}

	private HIT hit(String hitId) {
		HIT hit = hits.get(hitId);
		if (hit == null) {
			throw error("HIT " + hitId + " does not exist");
		}
		return hit;
	}

	private Assignment assignment(String assignmentId) {
		for (List<Assignment> hitAssignments : assignments.values()) {
			for (Assignment assignment : hitAssignments) {
				if (assignment.getAssignmentId().equals(assignmentId)) {
					return assignment;
				}
			}
		}
		throw error("Assignment " + assignmentId + " does not exist");
	}

	private static AmazonServiceException error(String message) {
		AmazonServiceException e = new AmazonServiceException(message);
		e.setErrorType(AmazonServiceException.ErrorType.Client);
		e.setStatusCode(400);
		e.setServiceName("AmazonMTurk");
		return e;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 30).toUpperCase();
	}
}
