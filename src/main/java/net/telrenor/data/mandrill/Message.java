/*
 * Write-only message for a Mandrill send: only setters exist, so its fields are read only by
 * whatever serializes it, never through this class.
 */
package net.telrenor.data.mandrill;

/**
 * The message of a Mandrill send request.
 */
public class Message {

	private String html;
	private String subject;
	private String from_email;
	private Recipient[] to;

	public void setHtml(String html) {
		this.html = html;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom_email(String from_email) {
		this.from_email = from_email;
	}

	public void setTo(Recipient[] to) {
		this.to = to;
	}
}
