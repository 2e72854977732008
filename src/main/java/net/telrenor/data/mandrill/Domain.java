package net.telrenor.data.mandrill;

import java.util.Date;

/**
 * A sending domain as the Mandrill API reports it.
 */
public class Domain {

	private String domain;
	private Date created_at;
	private Date last_tested_at;
	private Date verified_at;
	private boolean valid_signing;

	public String getDomain() {
		return domain;
	}

	public Date getVerifiedAt() {
		return verified_at;
	}

	public boolean isValidSigning() {
		return valid_signing;
	}
}
