/*
 * A BillableGroup that belongs to a parent group, carrying a proceeds percentage and a fixed fee
 * that both start at zero.
 */
package net.telrenor.data.company;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
public class SubAccount extends BillableGroup {

	/**
	 * Stored in the company column and loaded eagerly. Cascade ALL applies persist, merge and
	 * remove to the parent group as well.
	 */
	@ManyToOne(targetEntity=BillableGroup.class, cascade=CascadeType.ALL, fetch=FetchType.EAGER)
	@JoinColumn(name="company")
	private BillableGroup company;
	
	private double percentOfProceeds = 0.0;
	private double fixedFee = 0.0;

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setPercentOfProceeds(double percentOfProceeds) {
		this.percentOfProceeds = percentOfProceeds;
	}

	public double getPercentOfProceeds() {
		return percentOfProceeds;
	}

	public void setFixedFee(double fixedFee) {
		this.fixedFee = fixedFee;
	}

	public double getFixedFee() {
		return fixedFee;
	}
}
