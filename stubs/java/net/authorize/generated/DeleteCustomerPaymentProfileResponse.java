// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class DeleteCustomerPaymentProfileResponse extends ANetApiResponse {
}
