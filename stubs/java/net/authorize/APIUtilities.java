// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize;

import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CustomerProfileMaskedType;
import net.authorize.generated.GetCustomerProfileRequest;
import net.authorize.generated.GetCustomerProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;

public class APIUtilities {

	/**
	 * Answers with a new instance of the asked response class holding one error message: charges
	 * are declined, profiles are not created and a profile lookup finds no payment profiles.
	 */
	public static Object sendRequest(String url, Object request, Class<?> responseClass) {
		ANetApiResponse response;
		try {
			response = (ANetApiResponse) responseClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a gateway response type: " + responseClass, e);
		}
		MessagesType messages = new MessagesType();
		messages.setResultCode(MessageTypeEnum.ERROR);
		messages.getMessage().add(new MessagesType.Message("DECLINED", "Declined: no payment gateway is connected."));
		response.setMessages(messages);
		if (response instanceof GetCustomerProfileResponse) {
			((GetCustomerProfileResponse) response).setProfile(
					new CustomerProfileMaskedType(((GetCustomerProfileRequest) request).getCustomerProfileId()));
		}
		return response;
	}
}
