/*
 * JPA entity holding one billing period of call-center charges for a company: the fee settings,
 * the period dates and the orders placed in it. getTotal reads the current fields and orders and
 * passes them to the static getTotal. That static method adds the flat fees, the order costs and a
 * charge for each inspection short of the minimum. The static methods take plain values, so a
 * total can be worked out without a loaded entity.
 */
package net.telrenor.data.billing.callcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.data.DBObject;

@Entity
public class CallCenterStats implements DBObject {
	//General Information
	/**
	 * database id 
	 */
	@Id
	@GeneratedValue
	private long id;
	
	/**
	 * Inverse side of the invoice link. The Invoice's callcenterStats field owns the relation, so
	 * setting it here alone is not stored.
	 */
	@OneToOne(targetEntity = Invoice.class, mappedBy = "callcenterStats")
	@GenericConfig(editableRoles={})
	private Invoice invoice;
	
	@OneToOne(targetEntity=BillableGroup.class)
	@GenericConfig(editableRoles={})
	private BillableGroup company;
	
	private Date startDate;
	private Date endDate;
	
	private float monthlyFee;

	private float inspectionFee;
	private float phoneTreeRemovalFee;
	/**
	 * Number of orders the period is expected to reach. Each order short of it is charged at
	 * inspectionFee by getMissingInspectionsFee.
	 */
	private int minimumInspections;
	private float monthlyOutboundServiceFee;
	private int inspectionsIncluded;
	

	/**
	 * Inverse side of CallCenterOrder.callCenterStats, with every cascade type, so persisting,
	 * merging or removing the stats record does the same to its orders. A new order must also have
	 * its callCenterStats set, or the link is not stored.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, targetEntity = CallCenterOrder.class, mappedBy = "callCenterStats")
	@GenericConfig(editableRoles={})
	private List<CallCenterOrder> orders;

	@Override
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public void setCompany(BillableGroup company) {
		this.company = company;
	}

	public float getMonthlyFee() {
		return monthlyFee;
	}

	public void setMonthlyFee(float monthlyFee) {
		this.monthlyFee = monthlyFee;
	}

	/**
	 * Creates an empty list on first access, so getOrdersTotal and getTotal never see null and
	 * callers can add to the result.
	 */
	public List<CallCenterOrder> getOrders() {
		if (orders == null) {
			orders = new ArrayList<CallCenterOrder>();
		}
		return orders;
	}

	public void setOrders(List<CallCenterOrder> orders) {
		this.orders = orders;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Invoice getInvoice() {
		return invoice;
	}

	public void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}
	
	/**
	 * Adds up the cost of every order. With no orders it returns 0.
	 */
	public float getOrdersTotal() {
		float total = 0f;
		for (CallCenterOrder order:getOrders()) {
			total += order.getCost();
		}
		
		return total;
	}

	/**
	 * Passes the current field values, the summed order costs and the order count to the static
	 * getTotal. The order count is used as the number of inspections done.
	 */
	public float getTotal() {
		return getTotal(
			getMonthlyFee(),
			getOrdersTotal(),
			getInspectionFee(),
			getMinimumInspections(),
			getOrders().size(),
			getPhoneTreeRemovalFee(),
			getMonthlyOutboundServiceFee()
		);
	}
	
	/**
	 * Adds five parts. For example, monthly fee 100, three orders costing 150 in total, inspection
	 * fee 20, minimum 5, phone tree fee 10 and outbound fee 25 give 2 missing inspections × 20 =
	 * 40. The total is then 100 + 150 + 40 + 10 + 25 = 325.
	 */
	public static float getTotal(float monthlyFee, float ordersTotal, float inspectionFee, int minimumInspections, int totalOrders, float phoneTreeRemovalFee, float monthlyOutboundServiceFee) {
		return monthlyFee + ordersTotal + getMissingInspectionsFee(inspectionFee, minimumInspections, totalOrders) + phoneTreeRemovalFee + monthlyOutboundServiceFee;
	}

	public int getMinimumInspections() {
		return minimumInspections;
	}

	public void setMinimumInspections(int minimumInspections) {
		this.minimumInspections = minimumInspections;
	}

	public float getInspectionFee() {
		return inspectionFee;
	}

	public void setInspectionFee(float inspectionFee) {
		this.inspectionFee = inspectionFee;
	}
	
	/**
	 * Charges inspectionFee for each order short of the minimum. With a fee of 20, a minimum of 5
	 * and 3 orders, the charge is 40. Once the minimum is reached the charge is 0.
	 */
	public static float getMissingInspectionsFee(float inspectionFee, int minimumInspections, int totalOrders) {
		return inspectionFee * getMissingInspections(minimumInspections, totalOrders);
	}
	
	/**
	 * Clamped at zero, so extra orders never lower the total. A minimum of 5 with 7 orders gives
	 * -2, which becomes 0. A minimum of 0 or below also gives 0.
	 */
	protected static int getMissingInspections(int minimumInspections, int totalOrders) {
		int missingInspections = minimumInspections - totalOrders;
		if (missingInspections < 0) {
			missingInspections = 0;
		}
		
		return missingInspections;
	}

	public float getPhoneTreeRemovalFee() {
		return phoneTreeRemovalFee;
	}

	public void setPhoneTreeRemovalFee(float phoneTreeRemovalFee) {
		this.phoneTreeRemovalFee = phoneTreeRemovalFee;
	}

	public float getMonthlyOutboundServiceFee() {
		return monthlyOutboundServiceFee;
	}

	public void setMonthlyOutboundServiceFee(float monthlyOutboundServiceFee) {
		this.monthlyOutboundServiceFee = monthlyOutboundServiceFee;
	}

	public int getInspectionsIncluded() {
		return inspectionsIncluded;
	}

	public void setInspectionsIncluded(int inspectionsIncluded) {
		this.inspectionsIncluded = inspectionsIncluded;
	}
}
