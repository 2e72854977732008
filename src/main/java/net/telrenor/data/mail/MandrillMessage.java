package net.telrenor.data.mail;

import java.util.List;

/**
 * The message a Mandrill webhook event is about, with the members Mandrill posts. Its opens, clicks
 * and smtp_events arrays are read as implicit collections (see MandrillWebhook).
 */
public class MandrillMessage {

	private long ts;
	private String state;
	private String subject;
	private String email;
	private String sender;
	private String template;
	private String bounce_description;
	private String diag;
	private List<MandrillOpen> opens;
	private List<MandrillClick> clicks;
	private List<MandrillSmtpEvent> smtp_events;
	private String _id;
	private String _version;
	private String bgtools_code;
	private String subaccount;
	/** Read past, not kept: the tags come as repeated elements, metadata and resends as objects. */
	private transient String tags;
	private transient String metadata;
	private transient String resends;

	public String getEmail() {
		return email;
	}
}
