package net.telrenor.data.mail;

/**
 * A click on a link of a sent message, in a Mandrill webhook event.
 */
public class MandrillClick {

	private long ts;
	private String url;
	private String ip;
	private String location;
	private String ua;
}
