package net.telrenor.reports.gaap;

import net.rws.common.ValidationUtility;

/**
 * One row of a revenue report: a product line (product, duration and modifier), the revenue
 * summed for it and how many policies it counts. Reports add to the revenue with
 * setRevenue(getRevenue() + amount) and to the count with setCount(getCount() + 1).
 */
public class ProductLineSummary {
	private String product;
	private int duration;
	private String modifier;
	private float revenue;
	private int count;

	public ProductLineSummary(String product, int duration, String modifier, float revenue) {
		this.product = product;
		this.duration = duration;
		this.modifier = modifier;
		this.revenue = revenue;
	}

	/**
	 * The product followed by its modifier, e.g. "termiteProtection Plus"; just the product when
	 * the modifier is blank.
	 */
	public String getProductModifierDescription() {
		return ValidationUtility.isValidString(modifier) ? product + " " + modifier : product;
	}

	public String getProduct() {
		return product;
	}

	public int getDuration() {
		return duration;
	}

	public String getModifier() {
		return modifier;
	}

	public float getRevenue() {
		return revenue;
	}

	public void setRevenue(float revenue) {
		this.revenue = revenue;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
