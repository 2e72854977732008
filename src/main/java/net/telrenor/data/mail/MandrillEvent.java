package net.telrenor.data.mail;

/**
 * One event posted to the Mandrill webhook, e.g. a hard bounce, spam report or unsubscribe.
 */
public class MandrillEvent {

	private String event;
	private long ts;
	private MandrillMessage msg;

	public String getEvent() {
		return event;
	}

	public MandrillMessage getMsg() {
		return msg;
	}
}
