package net.telrenor.data.export.leads;

import java.util.Date;

/**
 * A note in an ADS call-stats reply. Field names use underscores so Gson maps them straight to
 * the JSON keys.
 */
public class ADSNote {

	private String agent_name;
	private String text;
	private Date timestamp;

	public String getAgent_name() {
		return agent_name;
	}

	public void setAgent_name(String agent_name) {
		this.agent_name = agent_name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
