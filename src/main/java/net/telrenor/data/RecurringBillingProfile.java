package net.telrenor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import org.joda.time.DateTime;

/**
 * A monthly charge against a customer's stored (CIM) payment profile, with the transactions it
 * has made. Persisted to the recurringbillingprofile table; the transactions go through the
 * recurringbillingprofile_transaction join table.
 */
@Entity
public class RecurringBillingProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;
	private String profileName;
	private String description;
	private float amount;
	private String billingInterval;
	private String cimId;
	private String defaultPaymentProfile;
	private Date startDate;
	private Date nextBillingDate;
	private String status;

	@OneToMany(targetEntity = Transaction.class, cascade = CascadeType.ALL)
	private List<Transaction> transactions = new ArrayList<Transaction>();

	/**
	 * Late once the next billing date has passed, i.e. it lies before the start of today.
	 */
	public boolean isLate() {
		return isPastDue(0);
	}

	/**
	 * Past due once the next billing date lies more than the given number of days before the
	 * start of today. A profile without a next billing date is never past due.
	 */
	public boolean isPastDue(int days) {
		if (nextBillingDate == null) {
			return false;
		}
		Date threshold = new DateTime().withTimeAtStartOfDay().minusDays(days).toDate();
		return nextBillingDate.before(threshold);
	}

	public long getId() {
		return id;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setBillingInterval(String billingInterval) {
		this.billingInterval = billingInterval;
	}

	public String getCIMId() {
		return cimId;
	}

	public void setCIMId(String cimId) {
		this.cimId = cimId;
	}

	public String getDefaultPaymentProfile() {
		return defaultPaymentProfile;
	}

	public void setDefaultPaymentProfile(String defaultPaymentProfile) {
		this.defaultPaymentProfile = defaultPaymentProfile;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getNextBillingDate() {
		return nextBillingDate;
	}

	public void setNextBillingDate(Date nextBillingDate) {
		this.nextBillingDate = nextBillingDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}
}
