// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only the reward has a getter in this stub; the SDK request class has a getter for every field.
 */
public class CreateHITTypeRequest {

	private Long assignmentDurationInSeconds;
	private Long autoApprovalDelayInSeconds;
	private String description;
	private String keywords;
	private List<QualificationRequirement> qualificationRequirements;
	private String reward;
	private String title;

	public void setAssignmentDurationInSeconds(Long assignmentDurationInSeconds) {
		this.assignmentDurationInSeconds = assignmentDurationInSeconds;
	}

	public void setAutoApprovalDelayInSeconds(Long autoApprovalDelayInSeconds) {
		this.autoApprovalDelayInSeconds = autoApprovalDelayInSeconds;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setQualificationRequirements(Collection<QualificationRequirement> qualificationRequirements) {
		this.qualificationRequirements = qualificationRequirements == null ? null : new ArrayList<QualificationRequirement>(qualificationRequirements);
	}

	public String getReward() {
		return reward;
	}

	public void setReward(String reward) {
		this.reward = reward;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
