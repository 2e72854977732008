/*
 * Maps product ids to prices for one tier, stored as an element collection keyed by the mapkey
 * column and loaded eagerly with the tier.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import org.hibernate.annotations.CollectionOfElements;

/**
 * One tier of a leads program: the price of each product, keyed by product (service) id.
 */
@Entity
public class Tier implements Serializable {

	private static final long serialVersionUID = 1296767382807398516L;

	@Id @GeneratedValue
	private long id;
	@CollectionOfElements(fetch = FetchType.EAGER)
	@MapKeyColumn(name = "mapkey")
	private Map<String, Float> products;

	/**
	 * Creates the map on first access when it is null, so callers can put prices straight into the
	 * result and have them saved with the tier.
	 */
	public Map<String, Float> getProducts() {
		if (products == null) {
			products = new HashMap<String, Float>();
		}
		return products;
	}

	public long getId() {
		return id;
	}
}
