/*
 * Records one billable group's subscription to a SubscriptionOption as a JPA entity, with its own
 * cost, billing day, active flag and creation time. Every new instance starts active and stamped
 * with the current time. The two-argument constructor copies the option's default cost and billing
 * day into primitive fields, so those values then stay fixed unless they are set again.
 */
package net.telrenor.data.company;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

@Entity
public class SubscriptionService {
	
	@Id
	@GeneratedValue
	private long id;
	
	private boolean active;
	private Date dateCreated;
	
	@OneToOne(targetEntity=SubscriptionOption.class)
	private SubscriptionOption subscriptionOption;

	private float cost;
	private int billOnDayOfMonth;
	
	@OneToOne(targetEntity=BillableGroup.class)
	private BillableGroup company;
	
	/**
	 * JPA also builds instances through this constructor and then overwrites the fields with
	 * stored values, so these defaults only matter for new objects.
	 */
	public SubscriptionService() {
		setActive(true);
		setDateCreated(new Date());
	}
	
	public SubscriptionService(BillableGroup company, SubscriptionOption option) {
		// Chaining to this() first means the two-argument form also starts active and dated. The
		// option must be non-null, because its getters are called next.
		this();
		setSubscriptionOption(option);
		setCost(option.getDefaultCost());
		setBillOnDayOfMonth(option.getBillOnDayOfMonth());
		setCompany(company);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public SubscriptionOption getSubscriptionOption() {
		return subscriptionOption;
	}

	public void setSubscriptionOption(SubscriptionOption subscriptionOption) {
		this.subscriptionOption = subscriptionOption;
	}
	
	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}
	
	public int getBillOnDayOfMonth() {
		return billOnDayOfMonth;
	}

	public void setBillOnDayOfMonth(int billOnDayOfMonth) {
		this.billOnDayOfMonth = billOnDayOfMonth;
	}
	
	public BillableGroup getCompany() {
		return company;
	}
	
	public void setCompany(BillableGroup company) {
		this.company = company;
	}
}
