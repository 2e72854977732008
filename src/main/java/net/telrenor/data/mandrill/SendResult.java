package net.telrenor.data.mandrill;

/**
 * One recipient's result of a Mandrill send: status "sent", "queued", "rejected" etc. and the
 * reason of a rejection.
 */
public class SendResult {

	private String email;
	private String status;
	private String reject_reason;
	private String _id;

	public String getEmail() {
		return email;
	}

	public String getStatus() {
		return status;
	}

	public String getReject_reason() {
		return reject_reason;
	}
}
