/*
 * Read-only referral row that wraps a ContractorDTO with the referral's own id, status text and
 * creation date, all set by the constructor.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;
import java.util.Date;

/**
 * A company's referral of a contractor, with its status and creation date.
 */
public class ContractorReferralDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Held as given; its id is the contractor's, separate from this referral's id.
	 */
	private ContractorDTO contractor;
	private String status;
	private Date dateCreated;

	public ContractorReferralDTO(long id, ContractorDTO contractor, String status, Date dateCreated) {
		this.id = id;
		this.contractor = contractor;
		this.status = status;
		this.dateCreated = dateCreated;
	}

	public long getId() {
		return id;
	}

	public ContractorDTO getContractor() {
		return contractor;
	}

	public String getStatus() {
		return status;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
}
