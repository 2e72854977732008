// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class CreateAdditionalAssignmentsForHITRequest {

	private String hitId;
	private Integer numberOfAdditionalAssignments;

	public String getHITId() {
		return hitId;
	}

	public void setHITId(String hitId) {
		this.hitId = hitId;
	}

	public Integer getNumberOfAdditionalAssignments() {
		return numberOfAdditionalAssignments;
	}

	public void setNumberOfAdditionalAssignments(Integer numberOfAdditionalAssignments) {
		this.numberOfAdditionalAssignments = numberOfAdditionalAssignments;
	}
}
