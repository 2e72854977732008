package net.telrenor.data.mandrill;

/**
 * Body of a Mandrill API call that needs only the API key.
 */
public class Request {

	private String key;

	public Request(String key) {
		this.key = key;
	}
}
