/*
 * Holds one contractor referral fee record, built from a positional query result row, and exposes
 * its fields through getters and setters. isCrossNetworkSharing compares the property's company
 * with the referral's company.
 */
package net.telrenor.util.billing.cms;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Object for Contractor referral fees
 *
 */
class QuoteRequestFee {
	
	private long quoteRequestId;
	private long propertyId;
	private long contractorReferralId;
	private float fee;
	private String street;
	private String city;
	private boolean selfOwned;
	private long propertyCompanyId;
	private long contractorReferralCompanyId;
	
	/**
	 * C'tor, reads the fields from a result row by column index.
	 *
	 * @param result the result row
	 */
	public QuoteRequestFee(Object result[]) {
		// Columns are read by fixed index, so the query's column order must match these positions.
		// A value of another type throws ClassCastException, and a null id throws
		// NullPointerException.
		this.setQuoteRequestId(((BigInteger) result[0]).longValue());
		this.setPropertyId(((BigInteger) result[1]).longValue());
		this.setContractorReferralId(((BigInteger) result[2]).longValue());
		// The Double fee passes through BigDecimal before narrowing to float, so precision beyond
		// float is lost; 12.345678901 becomes about 12.345679.
		this.setFee(new BigDecimal((Double) result[3]).floatValue());
		this.setStreet((String) result[4]);
		this.setCity((String) result[5]);
		// Self-owned only when column 6 is true and column 9 is non-null. Column 9 is read only if
		// column 6 is true, and a null in column 6 throws on unboxing.
		this.setSelfOwned(((Boolean) result[6]) && result[9] != null);
		this.setPropertyCompanyId(((BigInteger) result[7]).longValue());
		this.setContractorReferralCompanyId(((BigInteger) result[8]).longValue());
		}

	public long getQuoteRequestId() {
		return quoteRequestId;
		}

	public void setQuoteRequestId(long quoteRequestId) {
		this.quoteRequestId = quoteRequestId;
		}

	public long getPropertyId() {
		return propertyId;
		}

	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
		}

	public long getContractorReferralId() {
		return contractorReferralId;
		}

	public void setContractorReferralId(long contractorReferralId) {
		this.contractorReferralId = contractorReferralId;
		}

	public float getFee() {
		return fee;
		}

	public void setFee(float fee) {
		this.fee = fee;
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

	public boolean isSelfOwned() {
		return selfOwned;
		}

	public void setSelfOwned(boolean selfOwned) {
		this.selfOwned = selfOwned;
		}

	public long getPropertyCompanyId() {
		return propertyCompanyId;
		}

	public void setPropertyCompanyId(long propertyCompanyId) {
		this.propertyCompanyId = propertyCompanyId;
		}

	public long getContractorReferralCompanyId() {
		return contractorReferralCompanyId;
		}

	public void setContractorReferralCompanyId(long contractorReferralCompanyId) {
		this.contractorReferralCompanyId = contractorReferralCompanyId;
		}
	
	/**
	 * Checks if the QuoteRequest was performed between two different companies
	 * @return true if different companies
	 */
	public boolean isCrossNetworkSharing() {
		// Property company 5 and referral company 7 give true; equal ids give false.
		return getPropertyCompanyId() != getContractorReferralCompanyId();
		}
	}
