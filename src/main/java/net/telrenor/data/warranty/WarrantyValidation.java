/*
 * JPA entity for a warranty registration: contact, company, address and inspection date are only
 * read through getters, and the single setter records the id of the property it was matched to so
 * that the match can be persisted.
 */
package net.telrenor.data.warranty;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A warranty registration waiting to be matched to a stored property; warrantyPropertyId is
 * the property it was validated against.
 */
@Entity
public class WarrantyValidation implements Serializable {

	private static final long serialVersionUID = 1369439439578199855L;

	/**
	 * Generated by the persistence provider on persist; a new, unsaved instance reads 0.
	 */
	@Id @GeneratedValue
	private long id;
	private String firstName;
	private String lastName;
	private String companyName;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String email;
	private String phoneNumber;
	private Date inspectionDate;
	private long warrantyPropertyId;

	public long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	/**
	 * The only setter, so this id is the one field that callers can change.
	 */
	public void setWarrantyPropertyId(long warrantyPropertyId) {
		this.warrantyPropertyId = warrantyPropertyId;
	}
}
