/*
 * Describes one planned charge against a stored customer payment profile: amount, currency,
 * customer and payment profile ids, and due date. The attached Transaction is saved and removed
 * together with this row because of the cascade.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * A payment due on dateScheduled for an invoice. status is the outcome of the charge made on
 * that date ("Approved", "Failed", "Failed Retry"), transaction the charge itself.
 */
@Entity
public class ScheduledPayment implements Serializable {

	private static final long serialVersionUID = 770283828218965142L;

	@Id @GeneratedValue
	private long id;
	/**
	 * Boxed Float, so getAmount returns null until setAmount is called. setAmount takes a
	 * primitive, so it can never store null.
	 */
	private Float amount;
	private String cimId;
	private String paymentProfileId;
	private String currency;
	private Date dateScheduled;
	private String status;
	/**
	 * CascadeType.ALL means that persisting, merging or removing this payment does the same to its
	 * transaction, so the transaction need not be saved separately.
	 */
	@OneToOne(targetEntity = Transaction.class, cascade = CascadeType.ALL)
	private Transaction transaction;

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public long getId() {
		return id;
	}

	public Float getAmount() {
		return amount;
	}

	public String getCimId() {
		return cimId;
	}

	public void setCimId(String cimId) {
		this.cimId = cimId;
	}

	public String getPaymentProfileId() {
		return paymentProfileId;
	}

	public void setPaymentProfileId(String paymentProfileId) {
		this.paymentProfileId = paymentProfileId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Date getDateScheduled() {
		return dateScheduled;
	}

	public void setDateScheduled(Date dateScheduled) {
		this.dateScheduled = dateScheduled;
	}

	public String getStatus() {
		return status;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
}
