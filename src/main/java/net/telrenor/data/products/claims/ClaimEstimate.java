/*
 * Stores one estimate for a claim: a diagnosis, the work performed, a gross total, a linked
 * contractor and a keyed map of attached files. Both constructors stamp the creation date, and the
 * claim-taking constructor also sets the back-reference to the owning claim. That back-reference
 * is what the persistence layer writes for ClaimV2's estimate list.
 */
package net.telrenor.data.products.claims;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;

@Entity
public class ClaimEstimate implements DBObject, Serializable {
	
	private static final long	serialVersionUID	= -6104355732980159177L;
	
	@Id
	@GeneratedValue
	private long				id;
	
	private Date				dateCreated;
	
	/**
	 * This is the owning side of ClaimV2.claimEstimates, which is mapped by "claim". The database
	 * link is written only from this field, so adding an estimate to the claim's list without
	 * calling setClaim leaves it unlinked.
	 */
	@ManyToOne(targetEntity = ClaimV2.class)
	private ClaimV2				claim;
	
	/**
	 * Cascade ALL saves and deletes the wrapped files together with the estimate.
	 */
	@OneToMany(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
	private Map<String, ImageWrapper>	estimateFiles;
	
	@OneToOne(targetEntity = ClaimContractor.class)
	private ClaimContractor		contractor;
	
	@Column(length = 1000)
	private String				diagnosis;
	@Column(length = 1000)
	private String				workPerformed;
	/**
	 * This is a Float wrapper rather than a primitive, so null can mean no total has been entered
	 * yet.
	 */
	private Float				grossTotal;
	
	public ClaimEstimate() {
		setDateCreated(new Date());
	}
	
	/**
	 * Constructor for when you are creating a ClaimEstimate for a claim which is already created
	 * 
	 * @param claim the claim this estimate belongs to
	 */
	public ClaimEstimate(ClaimV2 claim) {
		// Delegates first so the creation date is set before the claim is attached.
		this();
		setClaim(claim);
	}
	
	@Override
	public long getId() {
		return id;
	}
	
	public ClaimV2 getClaim() {
		return claim;
	}
	
	public void setClaim(ClaimV2 claim) {
		this.claim = claim;
	}
	
	public Map<String, ImageWrapper> getEstimateFiles() {
		// The map is created on first access, so callers never get null and can put files straight
		// into it.
		if (estimateFiles == null) {
			estimateFiles = new HashMap<String, ImageWrapper>();
		}
		return estimateFiles;
	}
	
	/**
	 * The argument is stored as given; a null is replaced with an empty map the next time
	 * getEstimateFiles is called.
	 */
	public void setEstimateFile(Map<String, ImageWrapper> estimateFiles) {
		this.estimateFiles = estimateFiles;
	}
	
	public ClaimContractor getContractor() {
		return contractor;
	}
	
	public void setContractor(ClaimContractor contractor) {
		this.contractor = contractor;
	}
	
	public String getDiagnosis() {
		return diagnosis;
	}
	
	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
	
	public String getWorkPerformed() {
		return workPerformed;
	}
	
	public void setWorkPerformed(String workPerformed) {
		this.workPerformed = workPerformed;
	}
	
	public Float getGrossTotal() {
		return grossTotal;
	}
	
	public void setGrossTotal(Float grossTotal) {
		this.grossTotal = grossTotal;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public Date getDateCreated() {
		return dateCreated;
	}
	
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
}
