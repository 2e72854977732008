// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class CustomerPaymentProfileMaskedType {

	protected String customerPaymentProfileId;
	protected PaymentMaskedType payment = new PaymentMaskedType();
	protected CustomerAddressType billTo = new CustomerAddressType();

	public String getCustomerPaymentProfileId() {
		return customerPaymentProfileId;
	}

	public void setCustomerPaymentProfileId(String customerPaymentProfileId) {
		this.customerPaymentProfileId = customerPaymentProfileId;
	}

	public PaymentMaskedType getPayment() {
		return payment;
	}

	public CustomerAddressType getBillTo() {
		return billTo;
	}
}
