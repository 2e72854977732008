// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CreateCustomerProfileResponse extends ANetApiResponse {

	protected String customerProfileId;
	protected ArrayOfNumericString customerPaymentProfileIdList = new ArrayOfNumericString();

	public String getCustomerProfileId() {
		return customerProfileId;
	}

	public ArrayOfNumericString getCustomerPaymentProfileIdList() {
		return customerPaymentProfileIdList;
	}
}
