/*
 * Holds one row of the collections report: a company's identity and contact, its outstanding
 * balance and invoice count, the dates of its first and last outstanding invoice, its last
 * payment, and the dates mailers were sent. Every field except the mailer dates is set through its
 * setter and read back unchanged. The mailer dates have no setter, so callers add them to the list
 * the getter returns.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A company with outstanding invoices, as listed in the collections report.
 */
public class CollectionsInfo {

	private long companyId;
	private String companyName;
	private String contactName;
	private String email;
	private String phoneNumber;
	/**
	 * A float cannot hold most cent amounts exactly, so a balance built by summing invoices may
	 * differ slightly from the exact decimal total.
	 */
	private float outstandingBalance;
	private int outstandingInvoices;
	private Date firstInvoiceDate;
	private Date lastInvoiceDate;
	private Date lastPaymentDate;
	private float lastPaymentAmount;
	/**
	 * Starts as an empty list rather than null, so the report can iterate it, or add to it,
	 * without a null check.
	 */
	private List<Date> mailersSent = new ArrayList<Date>();

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public float getOutstandingBalance() {
		return outstandingBalance;
	}

	public void setOutstandingBalance(float outstandingBalance) {
		this.outstandingBalance = outstandingBalance;
	}

	public int getOutstandingInvoices() {
		return outstandingInvoices;
	}

	public void setOutstandingInvoices(int outstandingInvoices) {
		this.outstandingInvoices = outstandingInvoices;
	}

	public Date getFirstInvoiceDate() {
		return firstInvoiceDate;
	}

	public void setFirstInvoiceDate(Date firstInvoiceDate) {
		this.firstInvoiceDate = firstInvoiceDate;
	}

	public Date getLastInvoiceDate() {
		return lastInvoiceDate;
	}

	public void setLastInvoiceDate(Date lastInvoiceDate) {
		this.lastInvoiceDate = lastInvoiceDate;
	}

	public Date getLastPaymentDate() {
		return lastPaymentDate;
	}

	public void setLastPaymentDate(Date lastPaymentDate) {
		this.lastPaymentDate = lastPaymentDate;
	}

	public float getLastPaymentAmount() {
		return lastPaymentAmount;
	}

	public void setLastPaymentAmount(float lastPaymentAmount) {
		this.lastPaymentAmount = lastPaymentAmount;
	}

	/**
	 * Returns the list object this bean holds, not a copy, so adding a date here changes this
	 * bean.
	 */
	public List<Date> getMailersSent() {
		return mailersSent;
	}
}
