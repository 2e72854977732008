// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only the HIT type id and maximum assignments can be read back here; the SDK class has a getter
 * for every field.
 */
public class CreateHITWithHITTypeRequest {

	private ReviewPolicy assignmentReviewPolicy;
	private String hitLayoutId;
	private List<HITLayoutParameter> hitLayoutParameters;
	private ReviewPolicy hitReviewPolicy;
	private String hitTypeId;
	private Long lifetimeInSeconds;
	private Integer maxAssignments;
	private String question;

	public void setAssignmentReviewPolicy(ReviewPolicy assignmentReviewPolicy) {
		this.assignmentReviewPolicy = assignmentReviewPolicy;
	}

	public void setHITLayoutId(String hitLayoutId) {
		this.hitLayoutId = hitLayoutId;
	}

	public void setHITLayoutParameters(Collection<HITLayoutParameter> hitLayoutParameters) {
		this.hitLayoutParameters = hitLayoutParameters == null ? null : new ArrayList<HITLayoutParameter>(hitLayoutParameters);
	}

	public void setHITReviewPolicy(ReviewPolicy hitReviewPolicy) {
		this.hitReviewPolicy = hitReviewPolicy;
	}

	public String getHITTypeId() {
		return hitTypeId;
	}

	public void setHITTypeId(String hitTypeId) {
		this.hitTypeId = hitTypeId;
	}

	public void setLifetimeInSeconds(Long lifetimeInSeconds) {
		this.lifetimeInSeconds = lifetimeInSeconds;
	}

	public Integer getMaxAssignments() {
		return maxAssignments;
	}

	public void setMaxAssignments(Integer maxAssignments) {
		this.maxAssignments = maxAssignments;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
}
