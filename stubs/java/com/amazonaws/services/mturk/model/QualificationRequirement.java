// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class QualificationRequirement {

	private Comparator comparator;
	private String qualificationTypeId;
	private Boolean requiredToPreview;

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	public void setQualificationTypeId(String qualificationTypeId) {
		this.qualificationTypeId = qualificationTypeId;
	}

	public void setRequiredToPreview(Boolean requiredToPreview) {
		this.requiredToPreview = requiredToPreview;
	}
}
