/*
 * Persists one invoice for a lead recipient: billing period, payment details, per-key amounts
 * billed and credited, and cascaded lists of entries, transactions, scheduled payments and
 * commissions. addTransaction and removeTransaction shift amountBilled by each transaction's
 * amount with two-decimal rounding. The no-argument setAmountBilled instead rebuilds it from
 * approved, unrefunded transactions only. setReviewed ties the reviewed flag to the invoice state
 * and the close date. Most collection getters create an empty collection on first access, but
 * getTransactions and getScheduledPayments return the field as is, so the transaction methods need
 * that list set or loaded first.
 */
package net.telrenor.data.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.ScheduledPayment;
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.SalesCommission;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

@Entity
public class LeadRecipientInvoice implements DBObject {

	/**
	 * Assigned by the persistence provider on first save; it is 0 on a new, unsaved instance.
	 */
	@GeneratedValue
	@Id
	private long id;

	private boolean reviewed;

	/**
	 * Fetched lazily, so the recipient is read on first access rather than together with the
	 * invoice.
	 */
	@OneToOne(fetch = FetchType.LAZY, targetEntity = LeadRecipient.class)
	private LeadRecipient leadRecipient;

	private Date startDate;
	private Date endDate;

	/**
	 * Stored as an element collection keyed by string; when loaded, Hibernate orders the rows by
	 * map key ascending.
	 */
	@CollectionOfElements
	@OrderBy(clause = "mapkey asc")
	private Map<String, Float> modifications;

	/**
	 * Running total kept by addTransaction, removeTransaction and the no-argument setAmountBilled;
	 * the float setter overwrites it with no rounding.
	 */
	private float amountBilled;

	private Date transactionDate;

	private Date checkDate;

	private long checkNumber;

	/**
	 * Float amounts keyed by a long id, stored as an element collection and fetched lazily;
	 * getLeadsBilled creates it when null.
	 */
	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float> leadsBilled;

	@CollectionOfElements(fetch = FetchType.LAZY)
	private Map<Long, Float> leadsCredited;

	private String cardType;
	private String accountNumber;

	private int prepaidUsed;

	private int prepaidRemaining;

	/**
	 * Forced to REVIEWED by setReviewed(true); setReviewed(false) leaves it unchanged.
	 */
	private Invoice.InvoiceState invoiceState;

	private String transactionId;

	private String cimPaymentProfileId;

	/**
	 * Saving, merging or deleting the invoice does the same to its entries.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = InvoiceEntry.class)
	private List<InvoiceEntry> invoiceEntries;

	@OneToMany(targetEntity = Transaction.class, cascade = CascadeType.ALL)
	private List<Transaction> transactions;

	/**
	 * Loaded in ascending dateScheduled order and cascades every operation to the payments.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = ScheduledPayment.class)
	@javax.persistence.OrderBy(value="dateScheduled ASC")
	private List<ScheduledPayment> scheduledPayments;

	private Date dateClosed;

	@Column(length=1000)
	private String notes;

	/**
	 * Nullable boxed value; the constructor sets it to 0, while termsInDays starts null.
	 */
	private Integer noEmailDiscount;
	private Integer termsInDays;

	private String billingCycle;
	private String billingMethod;

	@OneToMany(targetEntity = SalesCommission.class, cascade = { CascadeType.ALL })
	private List<SalesCommission> salesCommissions;

	/**
	 * No cascade, so the listed campaigns are persisted on their own and the invoice only
	 * references them.
	 */
	@OneToMany(targetEntity=LeadRecipientCampaign.class)
	private List<LeadRecipientCampaign> campaignsBilled;

	private boolean paymentNotices;

	/**
	 * Starts noEmailDiscount at 0; when a stored invoice is loaded, the provider replaces it with
	 * the stored value, which may be null.
	 */
	public LeadRecipientInvoice() {
		setNoEmailDiscount(0);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isReviewed() {
		return reviewed;
	}

	/**
	 * true marks the state REVIEWED and stamps dateClosed with the current time. false clears
	 * dateClosed but keeps the existing invoiceState, so un-reviewing does not roll the state
	 * back.
	 */
	public void setReviewed(boolean reviewed) {
		if (reviewed) {
			this.invoiceState = Invoice.InvoiceState.REVIEWED;
			this.setDateClosed(new Date());
		} else
			this.setDateClosed(null);
		this.reviewed = reviewed;
	}

	public LeadRecipient getLeadRecipient() {
		return leadRecipient;
	}

	public void setLeadRecipient(LeadRecipient leadRecipient) {
		this.leadRecipient = leadRecipient;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Creates and keeps an empty HashMap when the field is null, so callers can put entries
	 * directly. The other collection getters follow the same pattern except getTransactions and
	 * getScheduledPayments.
	 */
	public Map<String, Float> getModifications() {
		if (modifications == null) {
			modifications = new HashMap<String, Float>();
		}
		return modifications;
	}

	public void setModifications(Map<String, Float> modifications) {
		this.modifications = modifications;
	}

	public float getAmountBilled() {
		return amountBilled;
	}

	public void setAmountBilled(float amountBilled) {
		this.amountBilled = amountBilled;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public Date getCheckDate() {
		return checkDate;
	}

	public void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	public long getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(long checkNumber) {
		this.checkNumber = checkNumber;
	}

	public Map<Long, Float> getLeadsBilled() {
		if (leadsBilled == null) {
			leadsBilled = new HashMap<Long, Float>();
		}
		return leadsBilled;
	}

	public void setLeadsBilled(Map<Long, Float> leadsBilled) {
		this.leadsBilled = leadsBilled;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public Map<Long, Float> getLeadsCredited() {
		if (leadsCredited == null) {
			leadsCredited = new HashMap<Long, Float>();
		}
		return leadsCredited;
	}

	public void setLeadsCredited(Map<Long, Float> leadsCredited) {
		this.leadsCredited = leadsCredited;
	}

	public int getPrepaidUsed() {
		return prepaidUsed;
	}

	public void setPrepaidUsed(int prepaidUsed) {
		this.prepaidUsed = prepaidUsed;
	}

	public int getPrepaidRemaining() {
		return prepaidRemaining;
	}

	public void setPrepaidRemaining(int prepaidRemaining) {
		this.prepaidRemaining = prepaidRemaining;
	}

	public Invoice.InvoiceState getInvoiceState() {
		return invoiceState;
	}

	public void setInvoiceState(Invoice.InvoiceState invoiceState) {
		this.invoiceState = invoiceState;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getCimPaymentProfileId() {
		return cimPaymentProfileId;
	}

	public void setCimPaymentProfileId(String cimPaymentProfileId) {
		this.cimPaymentProfileId = cimPaymentProfileId;
	}

	public List<InvoiceEntry> getInvoiceEntries() {
		if (invoiceEntries == null) {
			invoiceEntries = new ArrayList<InvoiceEntry>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<InvoiceEntry> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	/**
	 * Returns null when the list was never set or loaded; no empty list is created here.
	 */
	public List<Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<Transaction> transactions) {
		this.transactions = transactions;
	}

	public List<ScheduledPayment> getScheduledPayments() {
		return scheduledPayments;
	}

	public void setScheduledPayments(List<ScheduledPayment> scheduledPayments) {
		this.scheduledPayments = scheduledPayments;
	}

	public Date getDateClosed() {
		return dateClosed;
	}

	public void setDateClosed(Date dateClosed) {
		this.dateClosed = dateClosed;
	}

	/**
	 * Adds the amount whatever the transaction's status, unlike the no-argument setAmountBilled.
	 * For example, 10.00 plus a 2.50 transaction leaves amountBilled at 12.5.
	 */
	public void addTransaction(Transaction trans) {
		// keep the billed amount rounded to two decimals
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(this.amountBilled + trans.getAmount(), 2, false));
		this.getTransactions().add(trans);
	}

	/**
	 * Subtracts the amount before removing, and does so whether or not the list held trans;
	 * removal uses the list's equals-based remove.
	 */
	public void removeTransaction(Transaction trans) {
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(this.amountBilled - trans.getAmount(), 2, false));
		this.getTransactions().remove(trans);
	}

	/**
	 * Keeps transactions whose status is exactly "Approved" (case-sensitive; a null status fails)
	 * and that link no refund transaction. Returns a new list and leaves the stored one unchanged.
	 */
	public List<Transaction> getApprovedTransactions() {
		List<Transaction> approvedTransactions = new ArrayList<Transaction>();
		for (Transaction transaction : this.getTransactions()) {
			if ("Approved".equals(transaction.getStatus()) && transaction.getRefundTransaction() == null) {
				approvedTransactions.add(transaction);
			}
		}
		return approvedTransactions;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * True only when no transactions are attached; entries, scheduled payments and commissions are
	 * not checked.
	 */
	public boolean canDelete(){
		
		return this.transactions.size() == 0;
		
	}

	/**
	 * Recomputes the total from getApprovedTransactions, replacing any rounded value left by
	 * addTransaction, using plain float addition with no rounding. Example: approved 20.00 and
	 * 5.00 plus a declined 7.00 give 25.0.
	 */
	public void setAmountBilled() {
		float amountBilled = 0;

		for (Transaction trans : this.getApprovedTransactions()) {
			amountBilled = amountBilled += trans.getAmount();
		}

		this.amountBilled = amountBilled;
	}

	public Integer getNoEmailDiscount() {
		return noEmailDiscount;
	}

	public void setNoEmailDiscount(Integer noEmailDiscount) {
		this.noEmailDiscount = noEmailDiscount;
	}

	public Integer getTermsInDays() {
		return termsInDays;
	}

	public void setTermsInDays(Integer termsInDays) {
		this.termsInDays = termsInDays;
	}

	public String getBillingCycle() {
		return billingCycle;
	}

	public void setBillingCycle(String billingCycle) {
		this.billingCycle = billingCycle;
	}

	public String getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(String billingMethod) {
		this.billingMethod = billingMethod;
	}

	public List<SalesCommission> getSalesCommissions() {
		if (this.salesCommissions == null) {
			this.salesCommissions = new ArrayList<SalesCommission>();
		}
		return salesCommissions;
	}

	public void setSalesCommissions(List<SalesCommission> salesCommissions) {
		this.salesCommissions = salesCommissions;
	}

	public List<LeadRecipientCampaign> getCampaignsBilled() {
		
		if(campaignsBilled == null){
			campaignsBilled = new ArrayList<LeadRecipientCampaign>();
		}
		
		return campaignsBilled;
	}

	public void setCampaignsBilled(List<LeadRecipientCampaign> campaignsBilled) {
		this.campaignsBilled = campaignsBilled;
	}

	public boolean isPaymentNotices() {
		return paymentNotices;
	}

	public void setPaymentNotices(boolean paymentNotices) {
		this.paymentNotices = paymentNotices;
	}
}
