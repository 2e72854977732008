/*
 * Fills one address shape (line one, city, state, postal code) from either a residential property
 * or a billable group, so both kinds of address are written alike.
 */
package net.telrenor.data.export.leads;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;

/**
 * An address in a Porch lead: the inspected property or the inspection company.
 */
public class PorchLocation {
	private String address1;
	private String city;
	private String state;
	private String postalCode;

	public PorchLocation(ResidentialProperty property) {
		this.address1 = property.getStreet();
		this.city = property.getCity();
		this.state = property.getState();
		this.postalCode = property.getZipcode();
	}

	/**
	 * The company's single address field goes into address1, the same slot a property's street
	 * uses.
	 */
	public PorchLocation(BillableGroup company) {
		this.address1 = company.getAddress();
		this.city = company.getCity();
		this.state = company.getState();
		this.postalCode = company.getZipcode();
	}
}
