/*
 * Holds one row of the ad click billing query, copying its positional columns into typed fields.
 */
package net.telrenor.util.billing.cms;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

class AdClick {

	private long propertyId;
	private long contractorReferralId;
	private Date clickDate;
	private float fee;
	private String street;
	private String city;

	/**
	 * Column order must match the ad click select: property id, referral id, earliest click date,
	 * per-click fee, street, city. The ids arrive as BigInteger and the fee as Double, which is
	 * converted through BigDecimal to float. A different order or type throws ClassCastException.
	 */
	public AdClick(Object[]result){
		setPropertyId(((BigInteger) result[0]).longValue());
		setContractorReferralId(((BigInteger) result[1]).longValue());
		setClickDate((Date) result[2]);
		setFee(new BigDecimal(((Double) result[3]).doubleValue()).floatValue());
		setStreet((String) result[4]);
		setCity((String) result[5]);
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

	public Date getClickDate() {
		return clickDate;
	}

	public void setClickDate(Date clickDate) {
		this.clickDate = clickDate;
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

}
