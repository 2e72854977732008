/*
 * Holds the body of a reply: a reference id, the current state, the submission time in UTC epoch
 * milliseconds, and a list of call events.
 */
package net.telrenor.data.export.leads;

import java.util.List;

public class PorchBody {
	private String referenceId;
	private String currentState;
	/**
	 * This is a boxed Long, so an absent value stays null rather than 0.
	 */
	private Long submittedAtUtcMs;
	private List<PorchCallEvent> callEvents;
	
	
	public String getCurrentState() {
		return currentState;
	}
	public void setCurrentState(String currentState) {
		this.currentState = currentState;
	}
	public Long getSubmittedAtUtcMs() {
		return submittedAtUtcMs;
	}
	public void setSubmittedAtUtcMs(Long submittedAtUtcMs) {
		this.submittedAtUtcMs = submittedAtUtcMs;
	}
	public String getReferenceId() {
		return referenceId;
	}
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	public List<PorchCallEvent> getCallEvents() {
		return callEvents;
	}
	public void setCallEvents(List<PorchCallEvent> callEvents) {
		this.callEvents = callEvents;
	}
}
