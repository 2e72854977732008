// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.aim;

public class AIMInterface {

	/**
	 * Declines every direct charge (response code "2").
	 */
	public static AIMTransactionResponse sendPayment(String url, AIMTransactionRequest request) {
		return new AIMTransactionResponse("2,1,2,This transaction has been declined.,,,0", ",");
	}
}
