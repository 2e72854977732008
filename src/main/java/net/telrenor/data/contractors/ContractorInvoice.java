/*
 * Bills one contractor referral for a start-to-end period as a JPA entity. It owns cascaded
 * transactions, which load ordered by transactionDate ascending, and cascaded invoice entries. It
 * also holds named float modifications ordered by key, notes of up to 1000 characters, and float
 * fees keyed by Long. amountBilled is a running total: addTransaction and removeTransaction adjust
 * it with rounding, while the no-argument setAmountBilled recomputes it from the transactions.
 * setInvoiceState keeps dateClosed in step with entering and leaving REVIEWED, and canDelete and
 * canRefund decide from the transactions and the total.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import net.telrenor.data.Transaction;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table
public class ContractorInvoice implements DBObject, Serializable {

    private static final long serialVersionUID = 8875791509677291537L;

    @Id
    @GeneratedValue
    private long id;

    @OneToOne(targetEntity=ContractorReferral.class)
    private ContractorReferral contractorReferral;

    private Date invoiceDate;
    private Date startDate;
    private Date endDate;
    private Date dateClosed;
    private Invoice.InvoiceState invoiceState;
    private float amountBilled;
    private String chargeProfile;
    private String cimPaymentProfileId;

    @OneToMany(targetEntity=Transaction.class, cascade=CascadeType.ALL)
    //Default ordering
    @OrderBy("transactionDate ASC")
    private List<Transaction> transactions;

    @OneToMany(targetEntity=InvoiceEntry.class, cascade=CascadeType.ALL)
    private List<InvoiceEntry> invoiceEntries;

    /**
     * The Hibernate clause sorts by the map key column when the map is loaded; a map created by
     * the getter is a LinkedHashMap, so it keeps insertion order instead.
     */
    @CollectionOfElements
    @org.hibernate.annotations.OrderBy(clause="mapkey asc")
    private Map<String, Float> modifications;
    @Column(length=1000)
    private String notes;
    
    /**
     * Keys are Long values. A map created by the getter is a HashMap, so it has no defined
     * iteration order.
     */
    @CollectionOfElements
    private Map<Long, Float> crossNetworkQuoteRequestFeesByCompany;

    /**
     * invoiceDate defaults to the moment of construction. JPA also uses this constructor and then
     * overwrites the date with the stored value.
     */
    public ContractorInvoice() {
        this.setInvoiceDate(new Date());
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Float> getModifications() {
        if (modifications == null) {
            modifications = new LinkedHashMap<String, Float>();
        }

        return modifications;
    }

    public void setModifications(Map<String, Float> modifications) {
        this.modifications = modifications;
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

    public void setAmountBilled(float amountBilled) {
        this.amountBilled = amountBilled;
    }

    public float getAmountBilled() {
        return amountBilled;
    }

    /**
     * Recomputes the total as a plain float sum over all transactions, whatever their status or
     * refund. Unlike addTransaction, it applies no two-place rounding. For example, amounts 10.0
     * and -2.5 give 7.5, and an empty list gives 0.
     */
    public void setAmountBilled() {
        float amountBilled = 0;

        for (Transaction transaction : this.getTransactions()) {
            amountBilled += transaction.getAmount();
        }

        this.amountBilled = amountBilled;
    }

    public Invoice.InvoiceState getInvoiceState() {
        return invoiceState;
    }

    /**
     * The incoming state is compared with the stored one before the stored one is overwritten. So
     * dateClosed is stamped only on the step into REVIEWED, and setting REVIEWED again keeps the
     * first close date. It is cleared only on the step out of REVIEWED, including a step to null.
     */
    public void setInvoiceState(Invoice.InvoiceState invoiceState) {
        if (Invoice.InvoiceState.REVIEWED.equals(invoiceState)) {
            if (!Invoice.InvoiceState.REVIEWED.equals(this.invoiceState)) {
                setDateClosed(new Date());
            }
        } else if (!Invoice.InvoiceState.REVIEWED.equals(invoiceState)) {
            if (Invoice.InvoiceState.REVIEWED.equals(this.invoiceState)) {
                setDateClosed(null);
            }
        }

        this.invoiceState = invoiceState;

    }

    public String getCimPaymentProfileId() {
        return cimPaymentProfileId;
    }

    public void setCimPaymentProfileId(String cimPaymentProfileId) {
        this.cimPaymentProfileId = cimPaymentProfileId;
    }

    public String getChargeProfile() {
        return chargeProfile;
    }

    public void setChargeProfile(String chargeProfile) {
        this.chargeProfile = chargeProfile;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * The amount joins the total before the transaction joins the list. The sum is passed through
     * FormatUtility.formatPrice with 2 and false, and the text is parsed back to a float. For
     * example, adding 0.2 to 0.1 should store 0.3 instead of a float sum with trailing error.
     */
    public void addTransaction(Transaction transaction) {
        float newTotal = amountBilled + transaction.getAmount();

        // Correct for rounding errors
        newTotal = Float.parseFloat(FormatUtility.formatPrice(newTotal, 2, false));

        this.setAmountBilled(newTotal);
        this.getTransactions().add(transaction);
    }

    /**
     * The amount is subtracted and rounded the same way before remove is called, and the total
     * does not depend on whether remove found the transaction.
     */
    public void removeTransaction(Transaction transaction) {
        float newTotal = amountBilled - transaction.getAmount();

        // Correct for rounding errors
        newTotal = Float.parseFloat(FormatUtility.formatPrice(newTotal, 2, false));

        this.setAmountBilled(newTotal);
        this.getTransactions().remove(transaction);

    }

    public List<Transaction> getTransactions() {
        if (transactions == null) {
            transactions = new ArrayList<Transaction>();
        }

        return transactions;
    }

    public void setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public Date getDateClosed() {
        return dateClosed;
    }

    public void setDateClosed(Date dateClosed) {
        this.dateClosed = dateClosed;
    }

    /**
     * The total is compared with exact float equality. For example, adding a 5.0 transaction and
     * then removing it leaves 0.0 after rounding, so the invoice can be deleted.
     */
    public boolean canDelete() {
        return (this.getTransactions().size() == 0 || this.getAmountBilled() == 0);
    }

    /**
     * A refund is allowed only when exactly one approved, unrefunded transaction exists and its
     * payment type is exactly "Credit Card". The filtered list is built twice here.
     */
    public boolean canRefund() {
        // if the number of approved transactions is 1 and it is a credit card, we can refund
        if (this.getApprovedTransactions().size() == 1 && "Credit Card".equals(this.getApprovedTransactions().get(0).getPaymentType())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new list on each call, so changing the result does not change the invoice's
     * transactions. It keeps the transactions' stored order.
     */
    public List<Transaction> getApprovedTransactions() {
        // only approved transactions that have not been refunded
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

    public List<InvoiceEntry> getInvoiceEntries() {
        if (this.invoiceEntries == null) {
            this.invoiceEntries = new ArrayList<InvoiceEntry>();
        }

        return invoiceEntries;
    }

    public void setInvoiceEntries(List<InvoiceEntry> invoiceEntries) {
        this.invoiceEntries = invoiceEntries;
    }

    public ContractorReferral getContractorReferral() {
        return contractorReferral;
    }

    public void setContractorReferral(ContractorReferral contractorReferral) {
        this.contractorReferral = contractorReferral;
    }

	public Map<Long, Float> getCrossNetworkQuoteRequestFeesByCompany() {
		if(crossNetworkQuoteRequestFeesByCompany == null) {
			crossNetworkQuoteRequestFeesByCompany = new HashMap<Long, Float>();
		}
		return crossNetworkQuoteRequestFeesByCompany;
	}

	public void setCrossNetworkQuoteRequestFeesByCompany(
			Map<Long, Float> crossNetworkQuoteRequestFeesByCompany) {
		this.crossNetworkQuoteRequestFeesByCompany = crossNetworkQuoteRequestFeesByCompany;
	}

}
