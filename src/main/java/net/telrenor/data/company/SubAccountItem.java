/*
 * Maps one row of the invoiceitems table: a cost tied to a company, a sub account and a property
 * by raw id.
 */
package net.telrenor.data.company;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="invoiceitems")
public class SubAccountItem {
	
	@Id @GeneratedValue
	private long id;
	
	/**
	 * Plain long ids, not associations, so no join or existence check links them, and an unset id
	 * reads as 0.
	 */
	private long companyId;
	private long subAccountId;
	private long propertyId;
	private float cost;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getCompanyId() {
		return companyId;
	}
	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}
	public long getSubAccountId() {
		return subAccountId;
	}
	public void setSubAccountId(long subAccountId) {
		this.subAccountId = subAccountId;
	}
	public long getPropertyId() {
		return propertyId;
	}
	public void setPropertyId(long propertyId) {
		this.propertyId = propertyId;
	}
	public float getCost() {
		return cost;
	}
	public void setCost(float cost) {
		this.cost = cost;
	}
}
