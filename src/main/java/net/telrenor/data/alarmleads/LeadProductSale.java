/*
 * Persistent record of one sale of a LeadProduct: seller, amount, close date, confirmation number,
 * rebate, installation date and two commission values. setProductSold copies the product's
 * commission values into this sale at the moment it is set. Because they are separate fields, the
 * sale keeps those values even if the product's commissions change later.
 */
package net.telrenor.data.alarmleads;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.users.User;

@Entity
@Table(name = "leadproductsales")
public class LeadProductSale {
	
	/**
	 * Each string equals the name of the field it refers to; CONFIRMATION_NUMBER maps to
	 * saleConfirmationNumber.
	 */
	public static final String CONFIRMATION_NUMBER = "saleConfirmationNumber";
	public static final String REBATE = "rebate";
	public static final String INSTALLATION_DATE = "installationDate";
	
	@Id @GeneratedValue
	private long id;

	@OneToOne(fetch = FetchType.LAZY, targetEntity = User.class)
	private User soldBy;
	
	private float amount;
	@OneToOne(targetEntity = LeadProduct.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "leadproduct_id")
	private LeadProduct productSold;
	private Date closeDate;
	private String saleConfirmationNumber;
	private float rebate;
	private Date installationDate;
	private float rwsCommission;
	private float inspectorCommission;

	/**
	 * The close date defaults to the creation time; a loaded row overwrites it with the stored
	 * date.
	 */
	public LeadProductSale() {
		setCloseDate(new Date());
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public User getSoldBy() {
		return soldBy;
	}
	public void setSoldBy(User soldBy) {
		this.soldBy = soldBy;
	}
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public LeadProduct getProductSold() {
		return productSold;
	}
	/**
	 * Passing null clears the product but leaves the earlier commission values in place. A later
	 * call to setRwsCommission or setInspectorCommission overrides the copied value, while an
	 * earlier one is overwritten here. With annotations on fields, Hibernate does not call this
	 * setter when loading, so stored commissions are not copied again from the product.
	 */
	public void setProductSold(LeadProduct productSold) {
		if(productSold != null) {
			setRwsCommission(productSold.getRwsCommission());
			setInspectorCommission(productSold.getInspectorCommission());
		}
		this.productSold = productSold;
	}
	public Date getCloseDate() {
		return closeDate;
	}
	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public String getSaleConfirmationNumber() {
		return saleConfirmationNumber;
	}

	public void setSaleConfirmationNumber(String saleConfirmationNumber) {
		this.saleConfirmationNumber = saleConfirmationNumber;
	}

	public float getRebate() {
		return rebate;
	}

	public void setRebate(float rebate) {
		this.rebate = rebate;
	}

	public Date getInstallationDate() {
		return installationDate;
	}

	public void setInstallationDate(Date installationDate) {
		this.installationDate = installationDate;
	}

	public float getRwsCommission() {
		return rwsCommission;
	}

	public void setRwsCommission(float rwsCommission) {
		this.rwsCommission = rwsCommission;
	}

	public float getInspectorCommission() {
		return inspectorCommission;
	}

	public void setInspectorCommission(float inspectorCommission) {
		this.inspectorCommission = inspectorCommission;
	}
}
