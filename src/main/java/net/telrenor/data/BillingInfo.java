/*
 * Holds the values of the customer's billing form as plain fields with getters and setters, and
 * derives one value from them: getExpirationDate joins the separately entered month and year. No
 * field is checked or converted on the way in or out.
 */
package net.telrenor.data;

import java.io.Serializable;
import net.authorize.generated.BankAccountType;

/**
 * Payment details a customer enters on the signup and payment pages: billing address, card or
 * bank account, and the price and promo code of the order. Kept in the session between pages.
 */
public class BillingInfo implements Serializable {

	/**
	 * The instance is serialized with the session, so changing this number makes earlier
	 * serialized copies fail to load.
	 */
	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String email;
	private String creditCardNumber;
	/**
	 * Month and year are kept as the text entered, and are joined only when getExpirationDate is
	 * called.
	 */
	private String expirationDateMonth;
	private String expirationDateYear;
	private String ccv;
	/**
	 * Bank account details in the payment library's own type; null until setBankAccountInfo is
	 * called.
	 */
	private BankAccountType bankAccountInfo;
	/**
	 * Defaults to 0 until setPrice is called; currency and promoCode sit beside it and are null
	 * until set.
	 */
	private float price;
	private String currency;
	private String promoCode;

	/**
	 * The card expiry as the payment gateway takes it: month and year joined by a slash, e.g.
	 * "07/2027".
	 */
	public String getExpirationDate() {
		// Nothing is padded or checked: month "7" and year "27" give "7/27", and unset fields give
		// "null/null".
		return expirationDateMonth + "/" + expirationDateYear;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCreditCardNumber() {
		return creditCardNumber;
	}

	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}

	public String getExpirationDateMonth() {
		return expirationDateMonth;
	}

	public void setExpirationDateMonth(String expirationDateMonth) {
		this.expirationDateMonth = expirationDateMonth;
	}

	public String getExpirationDateYear() {
		return expirationDateYear;
	}

	public void setExpirationDateYear(String expirationDateYear) {
		this.expirationDateYear = expirationDateYear;
	}

	public String getCcv() {
		return ccv;
	}

	public void setCcv(String ccv) {
		this.ccv = ccv;
	}

	public BankAccountType getBankAccountInfo() {
		return bankAccountInfo;
	}

	public void setBankAccountInfo(BankAccountType bankAccountInfo) {
		this.bankAccountInfo = bankAccountInfo;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}
}
