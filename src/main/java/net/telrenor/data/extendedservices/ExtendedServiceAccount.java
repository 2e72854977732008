/*
 * Persistent subscription record that ties a homeowner's contact details and address to the
 * extended service bought, the property that referred them, the billing profile that charges them
 * and the login user. Saving, merging or removing an account carries through to its billing
 * profile and user. The service and the referring property are only referenced and outlive the
 * account. The creation date is fixed when the object is built and has no setter.
 */
package net.telrenor.data.extendedservices;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.users.User;

/**
 * A homeowner's subscription to an extended service (table extendedserviceaccount), billed
 * through its recurring billing profile. The login is the User; username and password are only
 * carried from the signup and profile forms to that User and are not stored here.
 */
@Entity
public class ExtendedServiceAccount implements Serializable {

	/**
	 * Serialized accounts only read back while this value stays the same.
	 */
	private static final long serialVersionUID = 1288384632373557928L;

	/**
	 * Assigned by the persistence provider on first save; until then it is 0, the long default.
	 */
	@Id @GeneratedValue
	private long id;
	/**
	 * Many accounts may point at one service, and removing an account leaves the service in place.
	 */
	@ManyToOne(targetEntity = ExtendedService.class)
	private ExtendedService extendedService;
	/**
	 * Cascade ALL: persisting, merging or removing the account does the same to its billing
	 * profile, which belongs to this account alone.
	 */
	@OneToOne(targetEntity = RecurringBillingProfile.class, cascade = CascadeType.ALL)
	private RecurringBillingProfile recurringBillingProfile;
	/**
	 * Many accounts can share one referring property; it is not cascaded, so it must already be
	 * persisted.
	 */
	@ManyToOne(targetEntity = ResidentialProperty.class)
	private ResidentialProperty referringProperty;
	/**
	 * Cascade ALL also covers the login user, so removing the account removes that user as well.
	 */
	@OneToOne(targetEntity = User.class, cascade = CascadeType.ALL)
	private User user;
	/**
	 * Set to the moment of construction; because the mapping uses field access, a loaded entity
	 * gets its stored value instead.
	 */
	private Date dateCreated = new Date();
	private String status;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;
	private String street;
	private String city;
	private String state;
	private String zipcode;
	/**
	 * Not a column: after the account is reloaded, username and password are null.
	 */
	@Transient
	private String username;
	@Transient
	private String password;

	/**
	 * 0 until the account has been saved.
	 */
	public long getId() {
		return id;
	}

	public ExtendedService getExtendedService() {
		return extendedService;
	}

	public void setExtendedService(ExtendedService extendedService) {
		this.extendedService = extendedService;
	}

	public RecurringBillingProfile getRecurringBillingProfile() {
		return recurringBillingProfile;
	}

	public void setRecurringBillingProfile(RecurringBillingProfile recurringBillingProfile) {
		this.recurringBillingProfile = recurringBillingProfile;
	}

	public ResidentialProperty getReferringProperty() {
		return referringProperty;
	}

	public void setReferringProperty(ResidentialProperty referringProperty) {
		this.referringProperty = referringProperty;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
