package net.telrenor.data.billing;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import net.telrenor.data.company.BillableGroup;

/**
 * A company's lease, billed its term fee each month on the day of its start date until it is
 * "Canceled" or "Expired" (see LeaseAgreementBilling). Persisted to the leaseagreement table.
 */
@Entity
public class LeaseAgreement implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;
	@ManyToOne(targetEntity = BillableGroup.class)
	private BillableGroup company;
	private Date startDate;
	private String status;
	private float termFee;
	private String invoiceEntryDescription;

	public long getId() {
		return id;
	}

	public BillableGroup getCompany() {
		return company;
	}

	public float getTermFee() {
		return termFee;
	}

	public String getInvoiceEntryDescription() {
		return invoiceEntryDescription;
	}
}
