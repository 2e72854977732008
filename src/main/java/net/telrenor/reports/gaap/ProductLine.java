/*
 * Holds one paid product line record with its product, duration, modifier, dates, revenue and
 * identifiers, and derives a grouping key from the product, the effective duration and the
 * modifier.
 */
package net.telrenor.reports.gaap;

import java.util.Date;

import net.rws.common.ValidationUtility;

public class ProductLine {
	private String product;
	private int duration;
	private String modifier;
	private Date inspectionDate;
	private Date datePaid;
	private boolean partialPayment;
	private float revenue;
	private long transactionId;
	private long invoiceId;
	private long id;
	
	public ProductLine() {
	}

	public ProductLine(long id, String product, int duration, String modifier,
			Date inspectionDate, Date datePaid, boolean partialPayment,
			float revenue, long transactionId, long invoiceId) {
		setId(id);
		setProduct(product);
		setDuration(duration);
		setModifier(modifier);
		setInspectionDate(inspectionDate);
		setDatePaid(datePaid);
		setPartialPayment(partialPayment);
		setRevenue(revenue);
		setTransactionId(transactionId);
		setInvoiceId(invoiceId);
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * The product check calls equals on the literal, so a null product falls through to the stored
	 * duration. termiteProtection gives 180 only for the exact, case sensitive modifier "Plus" and
	 * 90 for any other, including null.
	 */
	public int getDuration() {
		// Some products have fixed durations regardless of the stored value
		if ( "sewerGuard".equals(getProduct()) ){
			return 90;
		} else if ( "termiteProtection".equals(getProduct()) ){
			if ( "Plus".equals(getModifier()) ){
				return 180;
			} else {
				return 90;
			}
		}
		
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public float getRevenue() {
		return revenue;
	}

	public void setRevenue(float revenue) {
		this.revenue = revenue;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}

	public Date getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(Date datePaid) {
		this.datePaid = datePaid;
	}

	public boolean isPartialPayment() {
		return partialPayment;
	}

	public void setPartialPayment(boolean partialPayment) {
		this.partialPayment = partialPayment;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public long getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(long invoiceId) {
		this.invoiceId = invoiceId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Uses getDuration, so the overrides apply: termiteProtection with modifier "Plus" and stored
	 * duration 365 gives "termiteProtection-180-Plus". The modifier suffix is added only when
	 * ValidationUtility.isValidString accepts it, and a null product becomes the text "null"
	 * through string concatenation.
	 */
	public String getKey(){
		String key = getProduct() + "-" + getDuration();
		
		if ( ValidationUtility.isValidString(getModifier())){
			key += "-" + getModifier();
		}
		
		return key;
	}
}
