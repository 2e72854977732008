/*
 * Stores one commission rule for a franchisor as a persisted entity: which kind of sale it covers,
 * whether the amount is a percentage or a dollar figure, and the amount itself. The string
 * constants feed both the public arrays and the select options in the form annotations, so the two
 * lists agree only while they are edited together.
 */
package net.telrenor.data.company;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

@Entity
public class FranchiseCommission implements DBObject{
	public static final String LEAD_PAYOUT = "Lead Payout";
	public static final String RECALLCHEK = "RecallChek";
	public static final String ISG_SERVICES = "ISG Services";
	public static final String ONE_YEAR_WARRANTY_SALES = "1 Year Warranty Sales";
	public static final String PERCENTAGE = "Percentage";
	public static final String DOLLAR_AMOUNT = "Dollar Amount";
	/**
	 * Same values in the same order as the commissionFor select options below. Annotations need
	 * constant expressions, so they repeat the constants instead of referring to this array.
	 */
	public static final String[] COMMISSION_FORS = new String[] {LEAD_PAYOUT, ISG_SERVICES,
		RECALLCHEK, ONE_YEAR_WARRANTY_SALES};
	public static final String[] COMMISSION_TYPES = new String[] {PERCENTAGE, DOLLAR_AMOUNT};
	
	@Id @GeneratedValue
	private long id;	
	/**
	 * Loaded eagerly with every commission. The empty editableRoles list gives no role the right
	 * to edit it in the generic form.
	 */
	@ManyToOne(targetEntity=Franchisor.class, fetch = FetchType.EAGER)
	@GenericConfig(customClass=true, editableRoles={})
	private Franchisor franchise;
	@GenericConfig(editableRoles={"admin", "employeeadmin", "employee"})
	@Style(htmlType="select", options={LEAD_PAYOUT, ISG_SERVICES, RECALLCHEK, ONE_YEAR_WARRANTY_SALES})
	private String commissionFor;
	@GenericConfig(editableRoles={"admin", "employeeadmin", "employee"})
	@Style(htmlType="select", options={PERCENTAGE, DOLLAR_AMOUNT})
	private String commissionType;
	/**
	 * A bare number; commissionType records whether it is a percentage or a dollar amount.
	 */
	@GenericConfig(editableRoles={"admin", "employeeadmin", "employee"})
	private float amount;
	
	@Override
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	public String getCommissionFor() {
		return commissionFor;
	}
	public void setCommissionFor(String commissionFor) {
		this.commissionFor = commissionFor;
	}
	public String getCommissionType() {
		return commissionType;
	}
	public void setCommissionType(String commissionType) {
		this.commissionType = commissionType;
	}
	public float getAmount() {
		return amount;
	}
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public Franchisor getFranchise() {
		return franchise;
	}
	public void setFranchise(Franchisor franchise) {
		this.franchise = franchise;
	}
}
