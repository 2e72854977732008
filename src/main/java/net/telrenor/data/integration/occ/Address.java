package net.telrenor.data.integration.occ;

/**
 * Street address of a quote request as the OCC API takes it.
 */
public class Address {

	private String street1;
	private String street2;
	private String city;
	private String state;
	private String postal_code;

	public Address(String street1, String street2, String city, String state, String postal_code) {
		this.street1 = street1;
		this.street2 = street2;
		this.city = city;
		this.state = state;
		this.postal_code = postal_code;
	}
}
