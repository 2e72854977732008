// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CreateCustomerPaymentProfileResponse extends ANetApiResponse {

	protected String customerPaymentProfileId;
	protected String validationDirectResponse;

	public String getCustomerPaymentProfileId() {
		return customerPaymentProfileId;
	}

	public String getValidationDirectResponse() {
		return validationDirectResponse;
	}
}
