/*
 * JPA entity that holds a consumer's entries and payment while a RecallChek order is not yet
 * complete. It is built either empty or from a ResidentialProperty. Price, promo code, key and the
 * Authorize.Net payment response are set afterwards through setters. City, state and zipcode have
 * setters but no getters, so this class only writes them.
 */
package net.telrenor.data.recallchek.consumers;

import java.io.Serializable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.data.ResidentialProperty;

/**
 * What a consumer entered and paid before the RecallChek property is complete. key, with the id,
 * lets the consumer come back to finish the form.
 */
@Entity
public class TempConsumerData implements Serializable {

	private static final long serialVersionUID = 870072819979289571L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Stored apart from the generated id; nothing here creates or checks it, so whoever sets it
	 * must also match it when the consumer returns.
	 */
	private String key;
	private String firstName;
	private String lastName;
	private String email;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private long companyId;
	private long integratorId;
	/**
	 * A float, so an amount is kept as the nearest float value; 19.99, for example, is not stored
	 * exactly.
	 */
	private float price;
	private String promoCode;
	/**
	 * Cascade ALL saves and removes the payment response together with this record.
	 */
	@OneToOne(targetEntity = AIMTransactionResponse.class, cascade = CascadeType.ALL)
	private AIMTransactionResponse paymentResponse;

	/**
	 * Leaves every field unset; the id stays 0 until the entity is persisted.
	 */
	public TempConsumerData() {
	}

	/**
	 * Takes the client and address of a submitted property.
	 */
	public TempConsumerData(ResidentialProperty property) {
		// Copies the client and address of the property; key, price, promo code and payment
		// response are left unset for the setters.
		this.firstName = property.getFirstName();
		this.lastName = property.getLastName();
		// Whatever getClientEmails returns is kept as this record's single email value.
		this.email = property.getClientEmails();
		this.address = property.getStreet();
		this.city = property.getCity();
		this.state = property.getState();
		this.zipcode = property.getZipcode();
		// A property with no company gives companyId 0 instead of failing; otherwise the company's
		// id is copied.
		this.companyId = property.getCompany() != null ? property.getCompany().getId() : 0;
		// Copied once here and never changed afterwards, since there is no setter for
		// integratorId.
		this.integratorId = property.getIntegratorId();
	}

	public long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getIntegratorId() {
		return integratorId;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public AIMTransactionResponse getPaymentResponse() {
		return paymentResponse;
	}

	public void setPaymentResponse(AIMTransactionResponse paymentResponse) {
		this.paymentResponse = paymentResponse;
	}
}
