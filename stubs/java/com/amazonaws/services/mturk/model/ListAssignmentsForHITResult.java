// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

import java.util.List;

public class ListAssignmentsForHITResult {

	private final List<Assignment> assignments;

	public ListAssignmentsForHITResult(List<Assignment> assignments) {
		this.assignments = assignments;
	}

	public List<Assignment> getAssignments() {
		return assignments;
	}
}
