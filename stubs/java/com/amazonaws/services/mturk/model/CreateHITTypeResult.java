// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class CreateHITTypeResult {

	private final String hitTypeId;

	public CreateHITTypeResult(String hitTypeId) {
		this.hitTypeId = hitTypeId;
	}

	public String getHITTypeId() {
		return hitTypeId;
	}
}
