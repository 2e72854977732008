// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CustomerAddressType {

	protected String firstName;
	protected String address;
	protected String city;
	protected String state;
	protected String zip;

	public String getFirstName() {
		return firstName;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}
}
