package net.telrenor.data.mail;

/**
 * An open of a sent message, in a Mandrill webhook event.
 */
public class MandrillOpen {

	private long ts;
	private String ip;
	private String location;
	private String ua;
}
