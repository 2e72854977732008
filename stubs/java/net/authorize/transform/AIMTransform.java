// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.transform;

import net.authorize.aim.AIMTransactionRequest;
import net.telrenor.data.BillingInfo;

/**
 * Copies the login, key, amount and the card and billing fields of a BillingInfo into a new
 * request as named pairs.
 */
public class AIMTransform {

	public static AIMTransactionRequest createAIMRequest(String login, String key, BillingInfo billingInfo, String amount) {
		AIMTransactionRequest request = new AIMTransactionRequest();
		request.addNameValuePair("x_login", login);
		request.addNameValuePair("x_tran_key", key);
		request.addNameValuePair("x_amount", amount);
		request.addNameValuePair("x_card_num", billingInfo.getCreditCardNumber());
		request.addNameValuePair("x_exp_date", billingInfo.getExpirationDate());
		request.addNameValuePair("x_card_code", billingInfo.getCcv());
		request.addNameValuePair("x_first_name", billingInfo.getFirstName());
		request.addNameValuePair("x_last_name", billingInfo.getLastName());
		request.addNameValuePair("x_address", billingInfo.getAddress());
		request.addNameValuePair("x_city", billingInfo.getCity());
		request.addNameValuePair("x_state", billingInfo.getState());
		request.addNameValuePair("x_zip", billingInfo.getZipcode());
		return request;
	}
}
