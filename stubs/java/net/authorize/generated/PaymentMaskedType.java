// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class PaymentMaskedType {

	protected CreditCardMaskedType creditCard;
	protected BankAccountMaskedType bankAccount;

	public CreditCardMaskedType getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(CreditCardMaskedType creditCard) {
		this.creditCard = creditCard;
	}

	public BankAccountMaskedType getBankAccount() {
		return bankAccount;
	}
}
