/*
 * Persists one billing invoice for an integration account over a date range as a Hibernate-mapped
 * entity. The account-based constructor copies the account's commission and bill amount into the
 * invoice. The map getters create an empty HashMap on first use, so callers can add entries
 * directly. The transactions list gets no such default. addTransaction and removeTransaction keep
 * amountBilled as a running total that is re-rounded on each change. setReviewed keeps dateClosed
 * in step with the reviewed flag.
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
import javax.persistence.Table;

import net.telrenor.data.Transaction;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.rws.common.FormatUtility;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

@Entity
@Table(name="integrationbills")
public class IntegrationInvoice {
	
	@Id
	@GeneratedValue
	private long id;
	private long integrationAccountId;
	private float commissionAmount;
	private float billAmount;
	
	/**
	 * Keys map to Integer counts; the map is fetched lazily rather than with the invoice.
	 */
	@CollectionOfElements(fetch=FetchType.LAZY)
	private Map<Long, Integer> recallCheksToBill;
	private int commissionPayableProperties;
	
	@CollectionOfElements(fetch=FetchType.LAZY)
	private Map<Long, Integer> commissionInelegibleProperties;

	/**
	 * The SQL clause sorts entries by map key ascending when Hibernate loads them.
	 */
	@CollectionOfElements
	@OrderBy(clause="mapkey asc")
	private Map<String, Float> modifications;
	private Date startDate;
	private Date endDate;
	private boolean reviewed;
	/**
	 * Running total of attached transaction amounts, updated only through addTransaction and
	 * removeTransaction.
	 */
	private float amountBilled;
	
	/**
	 * With CascadeType.ALL, persisting, merging or deleting the invoice does the same to its
	 * transactions. Loaded transactions are ordered by transactionDate ascending.
	 */
	@OneToMany(targetEntity=net.telrenor.data.Transaction.class, cascade=CascadeType.ALL)
	@javax.persistence.OrderBy("transactionDate ASC")
	private List <Transaction> transactions;
	
	private Date dateClosed;
	private String companyName;
	
	@Column(length=1000)
	private String notes;
	
	@CollectionOfElements
	private Map<String, Float> payForServices;
			
	/**
	 * No-argument constructor used by the persistence layer when it instantiates loaded rows.
	 */
	public IntegrationInvoice(){
		
	}
	
	/**
	 * Sets the period and the account values but leaves id unset for generation, and amountBilled
	 * and reviewed at their defaults of 0 and false.
	 */
	public IntegrationInvoice(IntegrationAccount integrationAccount, Date beginDate, Date endDate){
		this.setCommissionAmount(integrationAccount.getCommission());
		this.setEndDate(endDate);
		this.setIntegrationAccountId(integrationAccount.getId());
		this.setStartDate(beginDate);
		this.setBillAmount(integrationAccount.getBillAmount());
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getIntegrationAccountId() {
		return integrationAccountId;
	}

	public void setIntegrationAccountId(long integrationAccountId) {
		this.integrationAccountId = integrationAccountId;
	}

	/**
	 * A map created here is stored in the field, so entries a caller adds to the returned map stay
	 * on the invoice.
	 */
	public Map<Long, Integer> getRecallCheksToBill() {
		if(recallCheksToBill == null) {
			recallCheksToBill = new HashMap<Long, Integer>();
		}
		return recallCheksToBill;
	}

	public void setRecallCheksToBill(Map<Long, Integer> recallCheksToBill) {
		this.recallCheksToBill = recallCheksToBill;
	}

	
	public int getCommissionPayableProperties() {
		return commissionPayableProperties;
	}

	public void setCommissionPayableProperties(int commissionPayableProperties) {
		this.commissionPayableProperties = commissionPayableProperties;
	}

	public Map<String, Float> getModifications() {
		if(modifications==null) {
			modifications = new HashMap<String, Float>();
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

	public boolean isReviewed() {
		return reviewed;
	}

	/**
	 * Passing true stamps dateClosed with the current time. Passing false clears it. Calling with
	 * true twice therefore moves dateClosed to the later call.
	 */
	public void setReviewed(boolean reviewed) {
		if(reviewed) {
			this.setDateClosed(new Date());
		} else {
			this.setDateClosed(null);
		}
		this.reviewed=reviewed;
	}

	public float getAmountBilled() {
		return amountBilled;
	}

	public void setAmountBilled(float amountBilled) {
		this.amountBilled = amountBilled;
	}

	public void setBillAmount(float billAmount) {
		this.billAmount = billAmount;
	}

	public float getBillAmount() {
		return billAmount;
	}

	public void setCommissionAmount(float commissionAmount) {
		this.commissionAmount = commissionAmount;
	}

	public float getCommissionAmount() {
		return commissionAmount;
	}
	

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	
	public Map<Long, Integer> getCommissionInelegibleProperties() {
		if(commissionInelegibleProperties == null) {
			commissionInelegibleProperties = new HashMap<Long, Integer>();
		}
		return commissionInelegibleProperties;
	}

	public void setCommissionInelegibleProperties(
			Map<Long, Integer> commissionInelegibleProperties) {
		this.commissionInelegibleProperties = commissionInelegibleProperties;
	}
	
	public Map<String, Float> getPayForServices() {
		if(this.payForServices == null) {
			payForServices = new HashMap<String, Float>();
		}
		return payForServices;
	}

	public void setPayForServices(Map<String, Float> payForServices) {
		this.payForServices = payForServices;
	}
	
	/**
	 * Unlike the map getters, this creates no empty list, so it returns null until setTransactions
	 * or the persistence layer supplies one.
	 */
	public List <Transaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List <Transaction> transactions) {
		this.transactions = transactions;
	}
	
	public Date getDateClosed() {
		return this.dateClosed;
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
	 * Deletable only when the transaction list is empty. This reads the list directly, so it
	 * depends on the list having been set.
	 */
	public boolean canDelete() {
		return transactions.size() == 0;
	}

	/**
	 * The new total is passed through FormatUtility.formatPrice with 2 places and parsed back to a
	 * float. For example, 10.5 plus 4.25 is stored as 14.75.
	 */
	public void addTransaction(Transaction transaction) {
		this.amountBilled=Float.parseFloat(FormatUtility.formatPrice(this.amountBilled+transaction.getAmount(), 2, false));
		this.getTransactions().add(transaction);
	}
	
	/**
	 * Subtracts the amount and re-rounds it the same way before removing the transaction. List
	 * removal matches by the Transaction's equals.
	 */
	public void removeTransaction(Transaction transaction) {
		this.amountBilled=Float.parseFloat(FormatUtility.formatPrice(this.amountBilled-transaction.getAmount(), 2, false));
		this.getTransactions().remove(transaction);
	}
	
	/**
	 * Builds a new list, so callers can change it without touching the invoice's list. It keeps
	 * the loaded transaction order.
	 */
	public List<Transaction> getApprovedTransactions() {
		List<Transaction> approvedTransactions = new ArrayList<Transaction>();
		
		for(Transaction transaction: getTransactions()) {
			// The status must equal "Approved" exactly, case-sensitive, and the transaction must
			// have no refund transaction linked.
			if("Approved".equals(transaction.getStatus()) && transaction.getRefundTransaction() == null) {
				approvedTransactions.add(transaction);
			}
		}
		
		return approvedTransactions;
	}


}
