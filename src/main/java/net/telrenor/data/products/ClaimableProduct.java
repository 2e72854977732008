/*
 * Abstract product base that owns a list of ClaimV2 records and a duration that starts at 90, and
 * reports whether its property is for the buyer. The value setters and setClass do nothing here;
 * subclasses may override them.
 */
package net.telrenor.data.products;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import net.telrenor.data.products.claims.ClaimV2;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

@Entity
public abstract class ClaimableProduct extends Product{
	private static final long serialVersionUID = 1749944248373721037L;
	public static final String MODIFIER_PLUS = "Plus";
	public static final String MODIFIER_REFRIGERATOR = "+ Refrigerator";

	/**
	 * mappedBy means the product field on ClaimV2 holds the link; cascade ALL carries saves and
	 * deletes from this product to its claims.
	 */
	@OneToMany(targetEntity = ClaimV2.class, cascade = CascadeType.ALL, mappedBy = "product")
	private List<ClaimV2> claimsV2;
	private int duration = 90;

	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions){

	}

	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}

	protected void setClass(Map<String, Element> elements){
		
	}

	/**
	 * Puts serviceFor as T when the property is for a buyer and F otherwise; getProperty() must
	 * not return null, or this throws NullPointerException. getValuesRestricted below builds the
	 * same map.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions){
		Map<String, Object> values = new HashMap<>();
		values.put("serviceFor", getProperty().isForBuyer() ? "T" : "F");
		return values;
	}

	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions){
		Map<String, Object> values = new HashMap<>();
		values.put("serviceFor", getProperty().isForBuyer() ? "T" : "F");
		return values;
	}

	/**
	 * Creates and keeps an empty list when none is set, so callers can add claims without a null
	 * check.
	 */
	public List<ClaimV2> getClaimV2s() {
		if(claimsV2 == null) claimsV2 = new ArrayList<>();
		return claimsV2;
	}

	public void setClaimsV2(List<ClaimV2> claimsV2) {
		this.claimsV2 = claimsV2;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	

}
