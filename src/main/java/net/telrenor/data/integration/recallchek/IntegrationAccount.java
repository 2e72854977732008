/*
 * Persistent account record for an integration partner, mapped by JPA to the integrationaccounts
 * table with a generated numeric id. It stores contact details, numeric billing and commission
 * figures, two option flags, an authentication token with its expiry date, and two string-keyed
 * maps that Hibernate persists as element collections. Only the map getters do work: each creates
 * an empty map when the field is null, so callers can add entries to a fresh account without a
 * null check.
 */
package net.telrenor.data.integration.recallchek;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "integrationaccounts")
public class IntegrationAccount implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after rebuilds that keep the class shape
	 * compatible.
	 */
	private static final long serialVersionUID = -1229643985656254742L;

	/**
	 * Filled in by the persistence provider on save; a new, unsaved account reads as 0.
	 */
	@Id
	@GeneratedValue
	private long id;
	private String userName;
	private String companyName;
	private String contactName;
	private String contactPhoneNumber;
	private String contactEmail;
	private float commission;
	private float billAmount;
	/**
	 * Loaded lazily, so reading the entries of a stored account may need an open persistence
	 * session.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<String, String> options;
	private float commissionOnLeads;
	/**
	 * Uses the default fetch setting, unlike options; an account built in memory gets an
	 * insertion-ordered map from the getter.
	 */
	@CollectionOfElements
	private Map<String, Float> payForServices;

	private boolean passiveUpdate;
	private boolean provideRecallData;
	
	private String authenticationToken;
	
	private Date authenticationExpirationDate;

	/**
	 * Sets passiveUpdate to false, which a boolean field already holds by default;
	 * provideRecallData is left at its default of false.
	 */
	public IntegrationAccount() {
		setPassiveUpdate(false);
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return this.companyName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactName() {
		return this.contactName;
	}

	public void setContactPhoneNumber(String contactPhoneNumber) {
		this.contactPhoneNumber = contactPhoneNumber;
	}

	public String getContactPhoneNumber() {
		return this.contactPhoneNumber;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactEmail() {
		return this.contactEmail;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	/**
	 * A map passed to setOptions replaces the stored one; passing null makes the next call return
	 * a new empty HashMap rather than null.
	 */
	public Map<String, String> getOptions() {
		if (this.options == null) {
			this.options = new HashMap<String, String>();
		}
		return this.options;
	}

	public void setCommission(float commission) {
		this.commission = commission;
	}

	public float getCommission() {
		return this.commission;
	}

	public void setBillAmount(float billAmount) {
		this.billAmount = billAmount;
	}

	public float getBillAmount() {
		return this.billAmount;
	}

	public void setCommissionOnLeads(float commissionOnLeads) {
		this.commissionOnLeads = commissionOnLeads;
	}

	public float getCommissionOnLeads() {
		return this.commissionOnLeads;
	}

	public Map<String, Float> getPayForServices() {
		if (this.payForServices == null) {
			this.payForServices = new LinkedHashMap<String, Float>();
		}
		return this.payForServices;
	}

	public void setPayForServices(Map<String, Float> payForServices) {
		this.payForServices = payForServices;
	}

	public boolean isPassiveUpdate() {
		return this.passiveUpdate;
	}

	public void setPassiveUpdate(boolean passiveUpdate) {
		this.passiveUpdate = passiveUpdate;
	}

	/**
	 * @return the authenticationToken
	 */
	public String getAuthenticationToken() {
		return this.authenticationToken;
	}

	/**
	 * @param authenticationToken the authenticationToken to set
	 */
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	/**
	 * @return the authenticationExpirationDate
	 */
	public Date getAuthenticationExpirationDate() {
		return this.authenticationExpirationDate;
	}

	/**
	 * @param authenticationExpirationDate the authenticationExpirationDate to set
	 */
	public void setAuthenticationExpirationDate(Date authenticationExpirationDate) {
		this.authenticationExpirationDate = authenticationExpirationDate;
	}

	/**
	 * @return the provideRecallData
	 */
	public boolean isProvideRecallData() {
		return this.provideRecallData;
	}

	/**
	 * @param provideRecallData the provideRecallData to set
	 */
	public void setProvideRecallData(boolean provideRecallData) {
		this.provideRecallData = provideRecallData;
	}
}
