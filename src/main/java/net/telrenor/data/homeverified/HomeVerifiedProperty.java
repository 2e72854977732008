/*
 * Persistent record of one HomeVerified order: the ordering company, the contact email, the
 * address split into civic and rural parts, what was charged and the payment's transaction id, and
 * the service's answer. HomeVerifiedAPI reads the address fields, email and transaction id to
 * build its request. It then writes statusCode, and reportUrl when one is given, back onto this
 * object. statusCode 0 therefore means either no post yet or an unusable reply.
 */
package net.telrenor.data.homeverified;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import net.telrenor.data.company.BillableGroup;

/**
 * A HomeVerified report order for a Canadian address. statusCode and reportUrl are the answer
 * of the HomeVerified service to the order.
 */
@Entity
public class HomeVerifiedProperty implements Serializable {

	private static final long serialVersionUID = 3662164585524674748L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Many orders can belong to one company.
	 */
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	private String email;
	private String streetNumber;
	private String streetNumberSuffix;
	private String unitNumber;
	private String streetName;
	private String streetType;
	private String streetDirection;
	private String ruralIdentifier;
	private String ruralQualifierCode;
	private String city;
	/**
	 * Sent to the service as province.
	 */
	private String province;
	/**
	 * Sent under the JSON key postalCode, not zipcode.
	 */
	private String zipcode;
	/**
	 * Written through a setter only; no getter reads it.
	 */
	private float amountCharged;
	/**
	 * Goes into every request, including lookups, as transactionId.
	 */
	private String transactionId;
	/**
	 * Holds one of the accepted codes (1 found, -300 not found, 100 received) or 0 when the reply
	 * was missing, unreadable or not accepted.
	 */
	private int statusCode;
	/**
	 * Only overwritten when a reply carries reportUrl, so a later reply without it keeps the
	 * earlier URL.
	 */
	private String reportUrl;

	/**
	 * The street address on one line, for example "12A-3 Main St N" (unit after the number).
	 */
	public String getStreetInfo() {
		// Rural identifier, rural qualifier, city, province and postal code are left out of this
		// line.
		StringBuilder info = new StringBuilder();
		info.append(streetNumber != null ? streetNumber : "");
		info.append(streetNumberSuffix != null ? streetNumberSuffix : "");
		// The unit is joined with a dash only when it is non-empty; with no street number, "3" as
		// unit gives "-3 Main".
		if (unitNumber != null && unitNumber.length() > 0) {
			info.append("-").append(unitNumber);
		}
		// Null or empty parts are skipped, so no double spaces appear: name "Main" and direction
		// "N" without a type give "Main N".
		for (String part : new String[] {streetName, streetType, streetDirection}) {
			if (part != null && part.length() > 0) {
				info.append(" ").append(part);
			}
		}
		// Trim removes the leading space left when there is no number, suffix or unit, so name
		// "Main" alone gives "Main"; all fields empty give "".
		return info.toString().trim();
	}

	public long getId() {
		return id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getStreetNumberSuffix() {
		return streetNumberSuffix;
	}

	public void setStreetNumberSuffix(String streetNumberSuffix) {
		this.streetNumberSuffix = streetNumberSuffix;
	}

	public String getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(String unitNumber) {
		this.unitNumber = unitNumber;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getStreetType() {
		return streetType;
	}

	public void setStreetType(String streetType) {
		this.streetType = streetType;
	}

	public String getStreetDirection() {
		return streetDirection;
	}

	public void setStreetDirection(String streetDirection) {
		this.streetDirection = streetDirection;
	}

	public String getRuralIdentifier() {
		return ruralIdentifier;
	}

	public void setRuralIdentifier(String ruralIdentifier) {
		this.ruralIdentifier = ruralIdentifier;
	}

	public String getRuralQualifierCode() {
		return ruralQualifierCode;
	}

	public void setRuralQualifierCode(String ruralQualifierCode) {
		this.ruralQualifierCode = ruralQualifierCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public void setAmountCharged(float amountCharged) {
		this.amountCharged = amountCharged;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}
}
