/*
 * Persists one service line of a quote request: the category asked for, the homeowner's text and a
 * count of cross-network contractors assigned. This class only exposes the values for reading, so
 * they come from the persistence layer.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One service a homeowner asks quotes for (table quoterequestdescription, columns quoterequest_id
 * and servicecategory_id).
 */
@Entity
public class QuoteRequestDescription implements Serializable {

	private static final long serialVersionUID = 3396864218718046871L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = QuoteRequest.class)
	private QuoteRequest quoteRequest;
	@ManyToOne(targetEntity = ServiceCategory.class)
	private ServiceCategory serviceCategory;
	/**
	 * The homeowner's text may run to 10000 characters in its column.
	 */
	@Column(length = 10000)
	private String description;
	/**
	 * Starts at 0 on a new instance, and nothing in this class changes it.
	 */
	private int crossNetworkContractorsAssigned;

	public long getId() {
		return id;
	}

	public ServiceCategory getServiceCategory() {
		return serviceCategory;
	}

	public String getDescription() {
		return description;
	}

	public int getCrossNetworkContractorsAssigned() {
		return crossNetworkContractorsAssigned;
	}
}
