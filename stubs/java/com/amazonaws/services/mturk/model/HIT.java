// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class HIT {

	private final String hitId;
	private final String hitTypeId;
	private int maxAssignments;
	private String hitStatus = HITStatus.Assignable.toString();

	public HIT(String hitId, String hitTypeId, int maxAssignments) {
		this.hitId = hitId;
		this.hitTypeId = hitTypeId;
		this.maxAssignments = maxAssignments;
	}

	public String getHITId() {
		return hitId;
	}

	public String getHITTypeId() {
		return hitTypeId;
	}

	public String getHITStatus() {
		return hitStatus;
	}

	public void setHITStatus(String hitStatus) {
		this.hitStatus = hitStatus;
	}

	public int getMaxAssignments() {
		return maxAssignments;
	}

	public void setMaxAssignments(int maxAssignments) {
		this.maxAssignments = maxAssignments;
	}
}
