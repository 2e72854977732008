// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CreateCustomerProfileTransactionResponse extends ANetApiResponse {

	protected String directResponse;

	public String getDirectResponse() {
		return directResponse;
	}
}
