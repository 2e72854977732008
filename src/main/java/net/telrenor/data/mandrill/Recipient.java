package net.telrenor.data.mandrill;

/**
 * A recipient of a Mandrill message; type is "to", "cc" or "bcc".
 */
public class Recipient {

	private String email;
	private String name;
	private String type;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setType(String type) {
		this.type = type;
	}
}
