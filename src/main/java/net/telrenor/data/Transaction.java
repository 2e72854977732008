/*
 * Represents a single payment record of any kind, with card fields, a gateway transaction id,
 * dates and an optional link to a second Transaction held as the refund. Every field starts empty
 * and is filled through setters, except the exchange rate, which defaults to 1.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

/**
 * One card, bank or check payment (table transaction). Invoices and billing profiles own their
 * transactions through join tables whose column is transactions_id. amount is in the charged
 * currency; dividing by exchangeRate gives US dollars, so the rate starts at 1.
 */
@Entity
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1672775380808844326L;

	@Id @GeneratedValue
	private long id;
	private float amount;
	/**
	 * Defaults to 1 so that dividing the amount by the rate leaves a US dollar amount unchanged.
	 * For example, an amount of 50 at a rate of 1.25 gives 40 US dollars. A rate of 0 would make
	 * that division give infinity or NaN.
	 */
	private float exchangeRate = 1;
	private String currency;
	private String cardNumber;
	private String cardType;
	private String paymentType;
	private String paymentProfileId;
	private String status;
	private String transactionId;
	private Date transactionDate;
	private Date checkDate;
	/**
	 * A self-reference: the refund is itself a Transaction row. With no cascade, it must already
	 * be persisted when this row is saved.
	 */
	@OneToOne(targetEntity = Transaction.class)
	private Transaction refundTransaction;

	public long getId() {
		return id;
	}

	/**
	 * Allows the id to be set directly, overriding the value the persistence provider would
	 * generate.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(float exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public String getPaymentProfileId() {
		return paymentProfileId;
	}

	public void setPaymentProfileId(String paymentProfileId) {
		this.paymentProfileId = paymentProfileId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	public Transaction getRefundTransaction() {
		return refundTransaction;
	}

	public void setRefundTransaction(Transaction refundTransaction) {
		this.refundTransaction = refundTransaction;
	}
}
