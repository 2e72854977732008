package net.telrenor.data.mail;

/**
 * One delivery attempt of a sent message, in a Mandrill webhook event.
 */
public class MandrillSmtpEvent {

	private long ts;
	private String type;
	private String diag;
	private String source_ip;
	private String destination_ip;
	private int size;
}
