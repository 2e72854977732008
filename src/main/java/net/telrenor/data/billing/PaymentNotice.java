/*
 * Persists a notice tying one lead recipient to the invoice entries billed for a start-to-end
 * period. The full constructor sets these, dateCreated is stamped when the object is built, and
 * the id is assigned by the persistence layer on save.
 */
package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import net.telrenor.data.alarmleads.LeadRecipient;

/**
 * A notice of payments due to a lead recipient for the entries of one period; entries are
 * kept through paymentnotice_invoiceentry (paymentnotice_id, invoiceentries_id).
 */
@Entity
public class PaymentNotice implements Serializable {

	private static final long serialVersionUID = 1500034769417066623L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = LeadRecipient.class)
	private LeadRecipient leadRecipient;
	@OneToMany(targetEntity = InvoiceEntry.class)
	private List<InvoiceEntry> invoiceEntries;
	private Date startDate;
	private Date endDate;
	private Date dateCreated = new Date();

	/**
	 * JPA needs this constructor to load rows; it leaves the entry list null, so getInvoiceEntries
	 * returns null on a bare instance until loading fills the field.
	 */
	public PaymentNotice() {
	}

	public PaymentNotice(LeadRecipient leadRecipient, List<InvoiceEntry> invoiceEntries, Date startDate, Date endDate) {
		this.leadRecipient = leadRecipient;
		// The list is copied, so later changes to the caller's list leave this notice's entries
		// alone; a null list throws NullPointerException here.
		this.invoiceEntries = new ArrayList<InvoiceEntry>(invoiceEntries);
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public long getId() {
		return id;
	}

	public LeadRecipient getLeadRecipient() {
		return leadRecipient;
	}

	public List<InvoiceEntry> getInvoiceEntries() {
		return invoiceEntries;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
}
