// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.transform;

import java.math.BigDecimal;

import net.authorize.generated.CreateCustomerPaymentProfileRequest;
import net.authorize.generated.CreateCustomerProfileRequest;
import net.authorize.generated.CreateCustomerProfileTransactionRequest;
import net.authorize.generated.DeleteCustomerPaymentProfileRequest;
import net.authorize.generated.GetCustomerProfileRequest;
import net.authorize.generated.UpdateCustomerPaymentProfileRequest;
import net.authorize.generated.ValidateCustomerPaymentProfileRequest;
import net.telrenor.data.BillingInfo;

/**
 * Builds gateway request objects; every builder except getProfileRequest ignores all its arguments
 * and returns an empty request, and getProfileRequest keeps only the customer profile id, which
 * APIUtilities.sendRequest copies into the profile it returns.
 */
public class CIMRequestTransform {

	public static CreateCustomerProfileTransactionRequest createAuthCaptureTransaction(String login, String key, String cimId, String paymentProfileId, BigDecimal amount) {
		return new CreateCustomerProfileTransactionRequest();
	}

	public static CreateCustomerProfileTransactionRequest createRefundTransaction(String login, String key, String cimId, String paymentProfileId, String transactionId, BigDecimal amount) {
		return new CreateCustomerProfileTransactionRequest();
	}

	public static CreateCustomerProfileTransactionRequest createVoidTransaction(String login, String key, String cimId, String paymentProfileId, String transactionId) {
		return new CreateCustomerProfileTransactionRequest();
	}

	public static CreateCustomerProfileRequest createCustomerProfile(String email, String firstName, String lastName, BillingInfo billingInfo, String login, String key) {
		return new CreateCustomerProfileRequest();
	}

	public static CreateCustomerPaymentProfileRequest createPaymentProfile(BillingInfo billingInfo, String cimId, String login, String key) {
		return new CreateCustomerPaymentProfileRequest();
	}

	public static UpdateCustomerPaymentProfileRequest updatePaymentProfile(String login, String key, BillingInfo billingInfo, String cimId, String paymentProfileId) {
		return new UpdateCustomerPaymentProfileRequest();
	}

	public static DeleteCustomerPaymentProfileRequest deletePaymentProfile(String login, String key, String paymentProfileId, String cimId) {
		return new DeleteCustomerPaymentProfileRequest();
	}

	public static GetCustomerProfileRequest getProfileRequest(String login, String key, String cimId) {
		return new GetCustomerProfileRequest(cimId);
	}

	public static ValidateCustomerPaymentProfileRequest validateCustomerPaymentProfile(String login, String key, String customerProfileId, String paymentProfileId) {
		return new ValidateCustomerPaymentProfileRequest();
	}
}
