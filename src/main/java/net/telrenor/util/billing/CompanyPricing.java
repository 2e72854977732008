/*
 * Single-method contract yielding a float price for a given BillableGroup.
 */
package net.telrenor.util.billing;

import net.telrenor.data.company.BillableGroup;

interface CompanyPricing {
	public float getPricing(BillableGroup company);
}
