/*
 * Records one billing period's invoice for a Franchisor as a Hibernate entity: its dates, per-key
 * modifications, product descriptions, notes and a list of Transaction rows. amountBilled is a
 * running total that addTransaction and removeTransaction keep in step with that list. setReviewed
 * links review state to dateClosed, and getApprovedTransactions filters the list for approved,
 * unrefunded entries.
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

import net.telrenor.data.Transaction;
import net.telrenor.data.company.Franchisor;
import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

@Entity
public class FranchiseInvoice implements DBObject {

	@GeneratedValue @Id private long id;
	private boolean reviewed = false;
	
	@OneToOne(fetch = FetchType.LAZY, targetEntity = Franchisor.class) private Franchisor franchise;
	
	private Date startDate, endDate;
	
	/**
	 * The SQL order clause applies when Hibernate loads the map; a map created by getModifications
	 * is a HashMap and keeps no order.
	 */
	@CollectionOfElements @OrderBy(clause = "mapkey asc") private Map<String, Float> modifications;
	@CollectionOfElements private Map<Long, String> productDescriptions;
	
	private float amountBilled;
	
	/**
	 * Saving or deleting an invoice cascades to its transactions; on load they are sorted by
	 * transactionDate ascending.
	 */
	@OneToMany(targetEntity = Transaction.class, cascade = CascadeType.ALL) @javax.persistence.OrderBy("transactionDate ASC") 
	private List<Transaction> transactions;
	
	private Date dateClosed;
	
	@Column(length=1000) private String notes;

	@Override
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
	 * true stamps dateClosed with the current time, and false clears it, so calling
	 * setReviewed(true) twice moves the close date to the second call.
	 */
	public void setReviewed(boolean reviewed) {
		if (reviewed) {
			setDateClosed(new Date());
		} else {
			setDateClosed(null);
		}
		this.reviewed = reviewed;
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

	public Franchisor getFranchise() {
		return franchise;
	}

	public void setFranchise(Franchisor franchise) {
		this.franchise = franchise;
	}

	public Map<Long, String> getProductDescriptions() {
		if (productDescriptions == null) {
			productDescriptions = new HashMap<Long, String>();
		}
		return productDescriptions;
	}

	public void setProductDescriptions(Map<Long, String> productDescriptions) {
		this.productDescriptions = productDescriptions;
	}

	public List<Transaction> getTransactions() {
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

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * True only when the invoice has no transactions.
	 */
	public boolean canDelete() {
		return this.transactions.size() == 0;
	}
	
	/**
	 * Use this instead of getTransactions().add so amountBilled stays equal to the list's total.
	 * The sum, for example 10.5 plus 4.25 giving 14.75, goes through FormatUtility.formatPrice and
	 * is parsed back as a float.
	 */
	public void addTransaction(Transaction transaction) {
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(amountBilled + transaction.getAmount(), 2, false));
		this.getTransactions().add(transaction);
	}
	
	/**
	 * Pass only a transaction that is in the list: its amount is subtracted first, and the boolean
	 * result of List.remove, which matches by equals, is not checked.
	 */
	public void removeTransaction(Transaction transaction) {
		this.amountBilled = Float.parseFloat(FormatUtility.formatPrice(amountBilled - transaction.getAmount(), 2, false));
		this.getTransactions().remove(transaction);
	}
	
	/**
	 * Returns a new list, so changing it leaves the invoice unchanged. The status must equal
	 * "Approved" exactly, case-sensitively, and the transaction must have no refund transaction; a
	 * null status does not match.
	 */
	public List<Transaction> getApprovedTransactions() {
		List<Transaction> approvedTransactions = new ArrayList<Transaction>();
		for(Transaction transaction : getTransactions()) {
			if("Approved".equals(transaction.getStatus()) && transaction.getRefundTransaction() == null) {
				approvedTransactions.add(transaction);
			}
		}
		return approvedTransactions;
	}
}
