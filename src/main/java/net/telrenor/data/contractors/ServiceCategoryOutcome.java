package net.telrenor.data.contractors;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * The outcome of a service category (table servicecategoryoutcome): the service code the quote
 * network knows it by.
 */
@Entity
public class ServiceCategoryOutcome implements Serializable {

	private static final long serialVersionUID = 334718048172342562L;

	@Id @GeneratedValue
	private long id;
	private String serviceCode;

	public long getId() {
		return id;
	}

	public String getServiceCode() {
		return serviceCode;
	}
}
