// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize;

import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreditCardMaskedType;
import net.authorize.generated.CustomerPaymentProfileMaskedType;
import net.authorize.generated.GetCustomerProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.ValidateCustomerPaymentProfileResponse;
import net.authorize.transform.CIMRequestTransform;

public class CreditCardUtility {

	private static final String CIM_URL = "https://api.authorize.net/xml/v1/request.api";

	/**
	 * The payment profile of that id in the customer profile; when the gateway has none, a profile
	 * of that id with an empty card number.
	 */
	public static CustomerPaymentProfileMaskedType getPaymentProfile(String login, String key, String cimId, String paymentProfileId) {
		GetCustomerProfileResponse response = (GetCustomerProfileResponse) APIUtilities.sendRequest(CIM_URL,
				CIMRequestTransform.getProfileRequest(login, key, cimId), GetCustomerProfileResponse.class);
		for (CustomerPaymentProfileMaskedType paymentProfile : response.getProfile().getPaymentProfiles()) {
			if (paymentProfile.getCustomerPaymentProfileId().equals(paymentProfileId)) {
				return paymentProfile;
			}
		}
		CustomerPaymentProfileMaskedType unknown = new CustomerPaymentProfileMaskedType();
		unknown.setCustomerPaymentProfileId(paymentProfileId);
		unknown.getPayment().setCreditCard(new CreditCardMaskedType("", ""));
		return unknown;
	}

	/**
	 * "Valid", or the gateway's message when the payment profile does not validate.
	 */
	public static String getPaymentValidationResponse(String login, String key, String cimId, String paymentProfileId) {
		ANetApiResponse response = (ANetApiResponse) APIUtilities.sendRequest(CIM_URL,
				CIMRequestTransform.validateCustomerPaymentProfile(login, key, cimId, paymentProfileId), ValidateCustomerPaymentProfileResponse.class);
		return MessageTypeEnum.OK.equals(response.getMessages().getResultCode()) ? "Valid" : response.getMessages().getMessage().get(0).getText();
	}
}
