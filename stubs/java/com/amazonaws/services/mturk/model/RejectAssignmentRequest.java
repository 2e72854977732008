// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class RejectAssignmentRequest {

	private String assignmentId;
	private String requesterFeedback;

	public String getAssignmentId() {
		return assignmentId;
	}

	public void setAssignmentId(String assignmentId) {
		this.assignmentId = assignmentId;
	}

	public void setRequesterFeedback(String requesterFeedback) {
		this.requesterFeedback = requesterFeedback;
	}
}
