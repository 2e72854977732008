// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

import java.util.ArrayList;
import java.util.List;

public class CustomerProfileMaskedType {

	protected String customerProfileId;
	protected List<CustomerPaymentProfileMaskedType> paymentProfiles = new ArrayList<CustomerPaymentProfileMaskedType>();

	public CustomerProfileMaskedType(String customerProfileId) {
		this.customerProfileId = customerProfileId;
	}

	public String getCustomerProfileId() {
		return customerProfileId;
	}

	public List<CustomerPaymentProfileMaskedType> getPaymentProfiles() {
		return paymentProfiles;
	}
}
