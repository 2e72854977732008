/*
 * Holds one call record from the call-stats reply; Gson fills these fields by matching their
 * snake_case names to the JSON keys, and ADSUtility.getCallStats registers a GsonDateAdapter so
 * start_time can be parsed.
 */
package net.telrenor.data.export.leads;

import java.util.Date;

public class ADSCall {
	private String agent_name;
	private String direction;
	private Date start_time;
	private String disposition;
	
	public String getAgent_name() {
		return agent_name;
	}
	public void setAgent_name(String agent_name) {
		this.agent_name = agent_name;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public Date getStart_time() {
		return start_time;
	}
	public void setStart_time(Date start_time) {
		this.start_time = start_time;
	}
	public String getDisposition() {
		return disposition;
	}
	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}
}
