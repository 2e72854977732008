package net.telrenor.data.company;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A service companies can subscribe to: its default monthly cost, the day of the month it is
 * billed on and the department emailed about new subscriptions.
 */
@Entity
public class SubscriptionOption implements Serializable {

	private static final long serialVersionUID = 394969097168526985L;

	@Id @GeneratedValue
	private long id;
	private String name;
	private String description;
	private float defaultCost;
	private int billOnDayOfMonth;
	private String departmentEmail;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public float getDefaultCost() {
		return defaultCost;
	}

	public int getBillOnDayOfMonth() {
		return billOnDayOfMonth;
	}

	public String getDepartmentEmail() {
		return departmentEmail;
	}
}
