// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class Assignment {

	public static final String SUBMITTED = "Submitted";
	public static final String APPROVED = "Approved";
	public static final String REJECTED = "Rejected";

	private final String assignmentId;
	private final String hitId;
	private final String workerId;
	private final String answer;
	private String status = SUBMITTED;

	public Assignment(String assignmentId, String hitId, String workerId, String answer) {
		this.assignmentId = assignmentId;
		this.hitId = hitId;
		this.workerId = workerId;
		this.answer = answer;
	}

	public String getAssignmentId() {
		return assignmentId;
	}

	public String getHITId() {
		return hitId;
	}

	public String getWorkerId() {
		return workerId;
	}

	public String getAnswer() {
		return answer;
	}

	/**
	 * The SDK model calls this getAssignmentStatus; this stub names it getStatus.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
