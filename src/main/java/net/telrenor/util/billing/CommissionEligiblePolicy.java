/*
 * Holds one commission-eligible policy as typed fields. The fields are unpacked from a raw query
 * row and combined with a per-policy total looked up by policy id and a premium flag taken from a
 * list of policy ids. Once built, the values are read and replaced only through plain getters and
 * setters, and nothing else in the class acts on them.
 */
package net.telrenor.util.billing;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

class CommissionEligiblePolicy{
	private long policyId, companyId, propertyId;
	private String warrantyType;
	private Double policyTotal;
	private boolean isPremium;
	private Long buyersAgentDealerId;
	private boolean buyersAgentProcured;
	private Long listingAgentDealerId;
	private boolean listingAgentProcured;
	private String address;
	private String policyNumber;
	private String policyHolder;
	
	/**
	 * Expects a row of 14 columns. Indices 0 to 2 are ids, read as BigInteger. Indices 3 to 5 are
	 * joined as "a b, c" for the address, index 6 is the policy number, and indices 7 and 8 are
	 * joined with a space for the holder. Index 9 is the warranty type. Indices 10 and 12 are
	 * dealer ids that may be null, and indices 11 and 13 are Booleans, which throw on null during
	 * unboxing. Null address or holder parts become the text "null" through string concatenation.
	 */
	public CommissionEligiblePolicy(Object[] commissionEligiblePolicy, List<Long> dealers, Map<Long, Double> policyTotals, List<Long> premiumPolicies){
		policyId = ((BigInteger)commissionEligiblePolicy[0]).longValue();
		companyId = ((BigInteger)commissionEligiblePolicy[1]).longValue();
		propertyId = ((BigInteger)commissionEligiblePolicy[2]).longValue();
		warrantyType = (String)commissionEligiblePolicy[9];
		// policyTotal stays null when policyTotals has no entry for this policy id.
		policyTotal = policyTotals.get(policyId);
		isPremium = premiumPolicies.contains(policyId);
		// Stays null when the column is null; otherwise the BigInteger is narrowed to a Long.
		buyersAgentDealerId = (commissionEligiblePolicy[10] != null) ? Long.valueOf(((BigInteger)commissionEligiblePolicy[10]).longValue()) : null;
		buyersAgentProcured = (Boolean)commissionEligiblePolicy[11];
		listingAgentDealerId = (commissionEligiblePolicy[12] != null) ? Long.valueOf(((BigInteger)commissionEligiblePolicy[12]).longValue()) : null;
		listingAgentProcured = (Boolean)commissionEligiblePolicy[13];
		address = commissionEligiblePolicy[3] + " " + commissionEligiblePolicy[4] + ", " + commissionEligiblePolicy[5];
		policyNumber = (String)commissionEligiblePolicy[6];
		policyHolder = commissionEligiblePolicy[7]+ " " + commissionEligiblePolicy[8];
	}

	public long getPolicyId() {
		return policyId;
	}



	public void setPolicyId(long policyId) {
		this.policyId = policyId;
	}



	public long getCompanyId() {
		return companyId;
	}



	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}



	public long getPropertyId() {
		return propertyId;
	}



	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}



	public String getWarrantyType() {
		return warrantyType;
	}



	public void setWarrantyType(String warrantyType) {
		this.warrantyType = warrantyType;
	}



	public Double getPolicyTotal() {
		return policyTotal;
	}



	public void setPolicyTotal(Double policyTotal) {
		this.policyTotal = policyTotal;
	}



	public boolean isPremium() {
		return isPremium;
	}



	public void setPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}



	public Long getBuyersAgentDealerId() {
		return buyersAgentDealerId;
	}



	public void setBuyersAgentDealerId(Long buyersAgentDealerId) {
		this.buyersAgentDealerId = buyersAgentDealerId;
	}



	public boolean isBuyersAgentProcured() {
		return buyersAgentProcured;
	}



	public void setBuyersAgentProcured(boolean buyersAgentProcured) {
		this.buyersAgentProcured = buyersAgentProcured;
	}



	public Long getListingAgentDealerId() {
		return listingAgentDealerId;
	}



	public void setListingAgentDealerId(Long listingAgentDealerId) {
		this.listingAgentDealerId = listingAgentDealerId;
	}



	public boolean isListingAgentProcured() {
		return listingAgentProcured;
	}



	public void setListingAgentProcured(boolean listingAgentProcured) {
		this.listingAgentProcured = listingAgentProcured;
	}



	public String getAddress() {
		return address;
	}



	public void setAddress(String address) {
		this.address = address;
	}



	public String getPolicyNumber() {
		return policyNumber;
	}



	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}



	public String getPolicyHolder() {
		return policyHolder;
	}



	public void setPolicyHolder(String policyHolder) {
		this.policyHolder = policyHolder;
	}
}
