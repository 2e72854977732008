// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CreditCardMaskedType {

	protected String cardNumber;
	protected String expirationDate;

	public CreditCardMaskedType(String cardNumber, String expirationDate) {
		this.cardNumber = cardNumber;
		this.expirationDate = expirationDate;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
