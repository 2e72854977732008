/*
 * Carries one invoice search result to whoever reads it. The constructor sets every field and only
 * getters follow, so nothing here changes a result once it is built.
 */
package net.telrenor.dto.employees.billing;

import java.io.Serializable;
import java.util.Date;

/**
 * One invoice found by the employee invoice search.
 */
public class SearchInvoiceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long invoiceId;
	private String invoiceType;
	private String companyName;
	private Date invoiceDate;
	private String status;
	private float total;

	public SearchInvoiceDTO(long invoiceId, String invoiceType, String companyName, Date invoiceDate, String status, float total) {
		this.invoiceId = invoiceId;
		this.invoiceType = invoiceType;
		this.companyName = companyName;
		// The Date is kept as the same object passed in, so later changes to the caller's Date
		// show through getInvoiceDate.
		this.invoiceDate = invoiceDate;
		this.status = status;
		this.total = total;
	}

	public long getInvoiceId() {
		return invoiceId;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public String getCompanyName() {
		return companyName;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public String getStatus() {
		return status;
	}

	public float getTotal() {
		return total;
	}
}
