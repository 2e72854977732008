// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class CreateHITWithHITTypeResult {

	private final HIT hit;

	public CreateHITWithHITTypeResult(HIT hit) {
		this.hit = hit;
	}

	public HIT getHIT() {
		return hit;
	}
}
