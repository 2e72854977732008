package net.telrenor.data.mail;

/**
 * One event posted to the Mandrill webhook, e.g. a hard bounce, spam report or unsubscribe, with
 * the members Mandrill posts.
 */
public class MandrillEvent {

	private String event;
	private long ts;
	private MandrillMessage msg;
	private String _id;
	/** Open and click events: where and with what the message was opened, the link clicked. */
	private String ip;
	private String user_agent;
	private String url;
	/** Read past, not kept: objects of Mandrill's own fields. */
	private transient String location;
	private transient String user_agent_parsed;

	public String getEvent() {
		return event;
	}

	public MandrillMessage getMsg() {
		return msg;
	}
}
