/*
 * Carries one stored payment method as plain strings, from the code that fills it to the page that
 * lists it. Values are set one by one through setters and read through getters, and none of them
 * is checked, converted or formatted here.
 */
package net.telrenor.servlets.admin.leads.recipients;

/**
 * One stored payment method of a lead recipient as listed on the payment method page.
 */
public class PaymentsRow {

	/**
	 * Stored exactly as given, so any masking of the card must happen before setCreditCard is
	 * called.
	 */
	private String creditCard;
	private String expirationDate;
	private String billingAddress;
	private String profileId;
	private String paymentProfile;
	private String cardStatus;

	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(String billingAddress) {
		this.billingAddress = billingAddress;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getPaymentProfile() {
		return paymentProfile;
	}

	public void setPaymentProfile(String paymentProfile) {
		this.paymentProfile = paymentProfile;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}
}
