package net.telrenor.data.integration.occ;

/**
 * The homeowner of a quote request as the OCC API takes it.
 */
public class Client {
	private String name;
	private String contact_name;
	private String phone;
	private String email;

	public Client(String name, String phone, String email) {
		this.name = name;
		this.phone = phone;
		this.email = email;
	}

	public Client(String name, String contactName, String phone, String email) {
		this(name, phone, email);
		this.contact_name = contactName;
	}
}
