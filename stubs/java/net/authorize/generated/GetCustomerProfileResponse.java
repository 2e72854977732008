// Stand-in for the Authorize.Net payment client: no gateway is connected, every request is answered unpaid.
package net.authorize.generated;

public class GetCustomerProfileResponse extends ANetApiResponse {

	protected CustomerProfileMaskedType profile;

	public CustomerProfileMaskedType getProfile() {
		return profile;
	}

	public void setProfile(CustomerProfileMaskedType profile) {
		this.profile = profile;
	}
}
