/*
 * Top-level shape of the call-stats reply that ADSUtility.getCallStats passes to Gson. Each field
 * is matched to a JSON key exactly as it is written, so renaming a field makes it silently stay
 * null. Any key that is absent from the reply also stays null, and that includes the lists.
 */
package net.telrenor.data.export.leads;

import java.util.List;

public class ADSCallEventResponse {
	private String concierge_status;
	private String security_status;
	private List<String> errors;
	private List<ADSCall> calls;
	private List<ADSNote> notes;
	
	
	
	public String getConcierge_status() {
		return concierge_status;
	}
	public void setConcierge_status(String concierge_status) {
		this.concierge_status = concierge_status;
	}
	public String getSecurity_status() {
		return security_status;
	}
	public void setSecurity_status(String security_status) {
		this.security_status = security_status;
	}
	public List<ADSCall> getCalls() {
		return calls;
	}
	public void setCalls(List<ADSCall> calls) {
		this.calls = calls;
	}
	public List<ADSNote> getNotes() {
		return notes;
	}
	public void setNotes(List<ADSNote> notes) {
		this.notes = notes;
	}
	public List<String> getErrors() {
		return errors;
	}
	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
}
