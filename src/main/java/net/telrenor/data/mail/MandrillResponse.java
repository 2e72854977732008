package net.telrenor.data.mail;

import java.util.List;

/**
 * The events of one Mandrill webhook post.
 */
public class MandrillResponse {

	private List<MandrillEvent> events;

	public List<MandrillEvent> getEvents() {
		return events;
	}
}
