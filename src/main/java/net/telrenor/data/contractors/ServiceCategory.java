package net.telrenor.data.contractors;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A kind of service (table servicecategory), under an optional parent category and a trade;
 * outcome (outcome_id) carries the service code sent to the quote network.
 */
@Entity
public class ServiceCategory implements Serializable {

	private static final long serialVersionUID = 4482298371917831784L;

	@Id @GeneratedValue
	private long id;
	private String name;
	@ManyToOne(targetEntity = ServiceCategory.class)
	private ServiceCategory parentCategory;
	@ManyToOne(targetEntity = ServiceCategoryOutcome.class)
	private ServiceCategoryOutcome outcome;
	@ManyToOne(targetEntity = Trade.class)
	private Trade trade;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ServiceCategory getParentCategory() {
		return parentCategory;
	}

	public ServiceCategoryOutcome getOutcome() {
		return outcome;
	}

	public Trade getTrade() {
		return trade;
	}
}
