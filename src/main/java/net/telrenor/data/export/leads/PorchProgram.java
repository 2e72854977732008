/*
 * Describes the program a lead is placed in: a segment name, plus an expedited flag that is false
 * until it is set.
 */
package net.telrenor.data.export.leads;

public class PorchProgram {
	private String segment;
	private boolean expedited = false;
	
	public boolean isExpedited() {
		return expedited;
	}
	public void setExpedited(boolean expedited) {
		this.expedited = expedited;
	}
	public String getSegment() {
		return segment;
	}
	public void setSegment(String segment) {
		this.segment = segment;
	}
}
