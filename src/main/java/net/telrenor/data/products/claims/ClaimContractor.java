package net.telrenor.data.products.claims;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.data.DBObject;

/**
 * A contractor that gives estimates on claims, kept with the generic add/edit/search forms. The
 * search result columns follow the field order: name, phoneNumber, email, street1, city, state. The
 * fields are the ones the add and edit popups post (AddClaimContractor.getJSSubmit), the searchAble
 * ones those the search popup posts (SearchClaimContractor.getJSSubmit).
 */
@Entity
public class ClaimContractor implements DBObject, Serializable {

	private static final long serialVersionUID = 3585227800944318435L;

	@Id @GeneratedValue
	private long id;
	@GenericConfig(required = true, searchAble = true, showInResults = true)
	private String name;
	@GenericConfig(searchAble = true, showInResults = true)
	private String phoneNumber;
	@GenericConfig(searchAble = true, showInResults = true)
	private String email;
	@GenericConfig(searchAble = true, showInResults = true)
	private String street1;
	@GenericConfig(required = false, searchAble = false, showInResults = false)
	private String street2;
	@GenericConfig(searchAble = true, showInResults = true)
	private String city;
	@GenericConfig(searchAble = true, showInResults = true)
	private String state;
	@GenericConfig(searchAble = true, showInResults = false)
	private String zipCode;
	@GenericConfig(required = false, searchAble = false, showInResults = false)
	private String notes;

	public ClaimContractor() {
	}

	/**
	 * An id-only reference to a stored contractor.
	 */
	public ClaimContractor(Long id) {
		this.id = id;
	}

	@Override
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}
}
