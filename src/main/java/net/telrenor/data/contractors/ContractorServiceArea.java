/*
 * Persists one area a contractor serves: a center ZIP code, a radius in miles and a description,
 * plus the service categories offered there. The many-to-many link lets one category belong to
 * many areas.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/**
 * An area a contractor serves: radius miles around zipCode, for the listed service categories
 * (contractorservicearea_servicecategory).
 */
@Entity
public class ContractorServiceArea implements Serializable {

	private static final long serialVersionUID = 2272064350679972503L;

	@Id @GeneratedValue
	private long id;
	private String zipCode;
	private int radius;
	private String description;
	/**
	 * No cascade is set, so the categories must already be stored before an area that lists them
	 * is saved.
	 */
	@ManyToMany(targetEntity = ServiceCategory.class)
	private List<ServiceCategory> serviceCategories;

	/**
	 * Builds an empty list on first call so callers can add categories directly; the returned list
	 * is the field itself, so changes to it are saved with the area.
	 */
	public List<ServiceCategory> getServiceCategories() {
		if (serviceCategories == null) {
			serviceCategories = new ArrayList<ServiceCategory>();
		}
		return serviceCategories;
	}

	public long getId() {
		return id;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
