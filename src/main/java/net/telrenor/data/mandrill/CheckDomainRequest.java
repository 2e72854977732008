package net.telrenor.data.mandrill;

/**
 * Body of the Mandrill senders/check-domain call: the API key and the domain to check.
 */
public class CheckDomainRequest extends Request {
	private String domain;

	public CheckDomainRequest(String key, String domain) {
		super(key);
		this.domain = domain;
	}
}
