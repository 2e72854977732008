package net.telrenor.data.mandrill;

/**
 * Body of the Mandrill messages/send call.
 */
public class SendRequest {

	private String key;
	private Message message;

	public void setKey(String key) {
		this.key = key;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
