// Stand-in for the Mechanical Turk client: the requester service is kept in memory, nothing is sent.
package com.amazonaws.services.mturk.model;

public class GetHITResult {

	private final HIT hit;

	public GetHITResult(HIT hit) {
		this.hit = hit;
	}

	public HIT getHIT() {
		return hit;
	}
}
