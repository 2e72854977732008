/*
 * Holds one printed invoice line as plain values; the constructor sets all four at once and each
 * setter replaces one of them later.
 */
package net.telrenor.data.billing;

/**
 * One line of a printed invoice: quantity, description, unit price and line total.
 */
public class InvoiceItem {

	private int quantity;
	private String description;
	private float unitPrice;
	private float subTotal;

	/**
	 * subTotal is stored as given and is never worked out from quantity and unitPrice here, so a
	 * caller that changes either must set subTotal to match; for example, 3 at 2.50 needs 7.50.
	 */
	public InvoiceItem(int quantity, String description, float unitPrice, float subTotal) {
		this.quantity = quantity;
		this.description = description;
		this.unitPrice = unitPrice;
		this.subTotal = subTotal;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(float unitPrice) {
		this.unitPrice = unitPrice;
	}

	public float getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(float subTotal) {
		this.subTotal = subTotal;
	}
}
