/*
 * Stores one claim in the claimsv2 table: the product, mailing address, property and warranty
 * facts, appliance details, estimates, notes, supporting files, approval and payment fields, and
 * field change events. Most members are plain accessors. setStatus is the exception: it keeps
 * closedDate in step with status by checking AvailableFields.closedClaimStatuses. Most collection
 * getters create an empty collection on first use; getFieldChangeEvents does not. A new claim
 * starts with its creation date stamped and payTo set to "Homeowner".
 */
package net.telrenor.data.products.claims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import net.telrenor.data.hor.Response;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.users.User;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "claimsv2")
public class ClaimV2 {
	
	@Id
	@GeneratedValue
	private long											id;
	
	/**
	 * The foreign key is stored in a column named "product".
	 */
	@ManyToOne(targetEntity = ClaimableProduct.class)
	@JoinColumn(name = "product")
	private ClaimableProduct								product;
	
	private Date											createdDate;
	/**
	 * This is set and cleared by setStatus rather than by callers in the normal flow.
	 */
	private Date											closedDate;
	
	@OneToOne(targetEntity = User.class)
	private User											createdBy;
	
	private String											claimNumber;
	
	private Date											claimDate;
	
	private String											status;
	
	private String											receiptMethod;
	
	private String											mailingStreet;
	private String											mailingCity;
	private String											mailingState;
	private String											mailingZipCode;
	
	private Date											firstNoticed;
	private Date											finalWalkthrough;
	private boolean											apparentAtWalkthrough;
	private boolean											homeWarranty;
	private String											homeWarrantyCompany;
	/**
	 * This is a primitive, so an unset deductible reads as 0 and cannot be told apart from a real
	 * zero.
	 */
	private float											homeWarrantyDeductible;
	private boolean											occupied;
	private boolean											bankOwned;
	private boolean											soldAsIs;
	@Column(length = 10000)
	private String											sellersDisclosure;
	@Column(length = 10000)
	private String											writtenNotice;
	/**
	 * This is Hibernate's element collection: each string is stored as a row in a separate
	 * collection table, up to 10000 characters each.
	 */
	@CollectionOfElements
	@Column(length = 10000)
	private List<String>									estimates;
	
	/**
	 * This is the inverse side; ClaimEstimate.claim owns the link, so each estimate needs
	 * setClaim(this) before saving. Cascade ALL saves and deletes estimates with the claim, and
	 * OrderBy returns them by ascending id.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = ClaimEstimate.class, mappedBy = "claim")
	@OrderBy("id asc")
	private List<ClaimEstimate>								claimEstimates;
	
	@OneToOne(targetEntity = ClaimSystem.class)
	private ClaimSystem										claimSystem;
	private String											applianceType;
	private String											applianceMake;
	private String											applianceModel;
	private String											applianceSerial;
	private Date											mfgDate;
	
	@Column(length = 10000)
	private String											diagnosis;
	
	/**
	 * Notes are saved and deleted with the claim.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = Response.class)
	private List<Response>									notesResponses;
	@OneToMany(cascade = CascadeType.ALL, targetEntity = ImageWrapper.class)
	private Map<String, ImageWrapper>						supportingFiles;
	
	/**
	 * Both amounts are primitives, so they read as 0 until set.
	 */
	private float											amountRequested;
	private float											amountApproved;
	private Date											approvedDate;
	
	private Date											processedDate;
	
	@OneToOne(targetEntity = User.class)
	private User											approvedBy;
	
	private Date											finalApprovalDate;
	private String											payTo;
	
	/**
	 * This reads as 0 when no check number has been recorded.
	 */
	private int												checkNumber;
	private Date											checkDate;
	private Date											checkSent;
	
	/**
	 * No cascade is declared, so the referenced response must already be persisted when the claim
	 * is saved.
	 */
	@OneToOne(targetEntity = ClaimResponse.class)
	private ClaimResponse									genericApprovalDenial;
	
	@Column(length = 10000)
	private String											customApprovalDenial;
	
	/**
	 * The events are mapped by their parentId field and saved and deleted together with the claim.
	 */
	@OneToMany(targetEntity = FieldChangeEvent.class, cascade = CascadeType.ALL, mappedBy="parentId")
	@org.hibernate.annotations.ForeignKey(name = "none") // the table holds the events of other objects too
	private List<FieldChangeEvent>							fieldChangeEvents;
	
	
	/**
	 * New claims get the current time as their creation date and default to paying the homeowner.
	 */
	public ClaimV2() {
		setCreatedDate(new Date());
		setPayTo("Homeowner");
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public ClaimableProduct getProduct() {
		return product;
	}
	
	public void setProduct(ClaimableProduct product) {
		this.product = product;
	}
	
	public Date getCreatedDate() {
		return createdDate;
	}
	
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	
	public User getCreatedBy() {
		return createdBy;
	}
	
	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}
	
	public String getClaimNumber() {
		return claimNumber;
	}
	
	public void setClaimNumber(String claimNumber) {
		this.claimNumber = claimNumber;
	}
	
	public Date getClaimDate() {
		return claimDate;
	}
	
	public void setClaimDate(Date claimDate) {
		this.claimDate = claimDate;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		// The closed statuses are read fresh on every call. contains(null) is simply false for
		// this list, so a null status counts as not closed.
		List<String> closedStatus = Arrays.asList(AvailableFields.closedClaimStatuses);
		// This compares in a null-safe way: a change from null to a value, or between two
		// different values, counts as a change. Setting the same value twice, or null to null,
		// does not.
		boolean didStatusChange = (this.status != null && !this.status.equals(status)) || (this.status == null && status != null);
		// Stamp the closed date when moving into a closed status, clear it when moving to a status that is not closed
		if (didStatusChange && closedStatus.contains(status) && (!closedStatus.contains(this.status) || getClosedDate() == null)) {
			// Moving from one closed status to another keeps the original closedDate unless none
			// was recorded. Example with X not closed and Y and Z closed: X to Y stamps now; Y to
			// Z keeps that date; Z to X clears it.
			setClosedDate(new Date());
		} else if (didStatusChange && !closedStatus.contains(status)) {
			setClosedDate(null);
		}
		// The new status is assigned only after the checks, because they compare against the old
		// value still held in this.status.
		this.status = status;
		this.status = status;
	}
	
	public String getReceiptMethod() {
		return receiptMethod;
	}
	
	public void setReceiptMethod(String receiptMethod) {
		this.receiptMethod = receiptMethod;
	}
	
	public String getMailingStreet() {
		return mailingStreet;
	}
	
	public void setMailingStreet(String mailingStreet) {
		this.mailingStreet = mailingStreet;
	}
	
	public String getMailingCity() {
		return mailingCity;
	}
	
	public void setMailingCity(String mailingCity) {
		this.mailingCity = mailingCity;
	}
	
	public String getMailingState() {
		return mailingState;
	}
	
	public void setMailingState(String mailingState) {
		this.mailingState = mailingState;
	}
	
	public String getMailingZipCode() {
		return mailingZipCode;
	}
	
	public void setMailingZipCode(String mailingZipCode) {
		this.mailingZipCode = mailingZipCode;
	}
	
	public Date getFirstNoticed() {
		return firstNoticed;
	}
	
	public void setFirstNoticed(Date firstNoticed) {
		this.firstNoticed = firstNoticed;
	}
	
	public Date getFinalWalkthrough() {
		return finalWalkthrough;
	}
	
	public void setFinalWalkthrough(Date finalWalkthrough) {
		this.finalWalkthrough = finalWalkthrough;
	}
	
	public boolean isApparentAtWalkthrough() {
		return apparentAtWalkthrough;
	}
	
	public void setApparentAtWalkthrough(boolean apparentAtWalkthrough) {
		this.apparentAtWalkthrough = apparentAtWalkthrough;
	}
	
	public boolean isHomeWarranty() {
		return homeWarranty;
	}
	
	public void setHomeWarranty(boolean homeWarranty) {
		this.homeWarranty = homeWarranty;
	}
	
	public String getHomeWarrantyCompany() {
		return homeWarrantyCompany;
	}
	
	public void setHomeWarrantyCompany(String homeWarrantyCompany) {
		this.homeWarrantyCompany = homeWarrantyCompany;
	}
	
	public float getHomeWarrantyDeductible() {
		return homeWarrantyDeductible;
	}
	
	public void setHomeWarrantyDeductible(float homeWarrantyDeductible) {
		this.homeWarrantyDeductible = homeWarrantyDeductible;
	}
	
	public boolean isOccupied() {
		return occupied;
	}
	
	public void setOccupied(boolean occupied) {
		this.occupied = occupied;
	}
	
	public boolean isBankOwned() {
		return bankOwned;
	}
	
	public void setBankOwned(boolean bankOwned) {
		this.bankOwned = bankOwned;
	}
	
	public boolean isSoldAsIs() {
		return soldAsIs;
	}
	
	public void setSoldAsIs(boolean soldAsIs) {
		this.soldAsIs = soldAsIs;
	}
	
	public String getSellersDisclosure() {
		return sellersDisclosure;
	}
	
	public void setSellersDisclosure(String sellersDisclosure) {
		this.sellersDisclosure = sellersDisclosure;
	}
	
	public String getWrittenNotice() {
		return writtenNotice;
	}
	
	public void setWrittenNotice(String writtenNotice) {
		this.writtenNotice = writtenNotice;
	}
	
	public List<String> getEstimates() {
		// The list is created on first access, so callers can add to it directly.
		if (estimates == null) {
			estimates = new ArrayList<String>();
		}
		return estimates;
	}
	
	public void setEstimates(List<String> estimates) {
		this.estimates = estimates;
	}
	
	public ClaimSystem getClaimSystem() {
		return claimSystem;
	}
	
	public void setClaimSystem(ClaimSystem claimSystem) {
		this.claimSystem = claimSystem;
	}
	
	public String getApplianceType() {
		return applianceType;
	}
	
	public void setApplianceType(String applianceType) {
		this.applianceType = applianceType;
	}
	
	public String getApplianceMake() {
		return applianceMake;
	}
	
	public void setApplianceMake(String applianceMake) {
		this.applianceMake = applianceMake;
	}
	
	public String getApplianceModel() {
		return applianceModel;
	}
	
	public void setApplianceModel(String applianceModel) {
		this.applianceModel = applianceModel;
	}
	
	public String getApplianceSerial() {
		return applianceSerial;
	}
	
	public void setApplianceSerial(String applianceSerial) {
		this.applianceSerial = applianceSerial;
	}
	
	public Date getMfgDate() {
		return mfgDate;
	}
	
	public void setMfgDate(Date mfgDate) {
		this.mfgDate = mfgDate;
	}
	
	public String getDiagnosis() {
		return diagnosis;
	}
	
	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}
	
	/**
	 * Like the other lazy getters, this never returns null.
	 */
	public List<Response> getNotesResponses() {
		if (notesResponses == null) {
			notesResponses = new ArrayList<Response>();
		}
		return notesResponses;
	}
	
	public void setNotesResponses(List<Response> notesResponses) {
		this.notesResponses = notesResponses;
	}
	
	public Map<String, ImageWrapper> getSupportingFiles() {
		if (supportingFiles == null) {
			supportingFiles = new HashMap<String, ImageWrapper>();
		}
		return supportingFiles;
	}
	
	public void setSupportingFiles(Map<String, ImageWrapper> supportingFiles) {
		this.supportingFiles = supportingFiles;
	}
	
	public float getAmountRequested() {
		return amountRequested;
	}
	
	public void setAmountRequested(float amountRequested) {
		this.amountRequested = amountRequested;
	}
	
	public float getAmountApproved() {
		return amountApproved;
	}
	
	public void setAmountApproved(float amountApproved) {
		this.amountApproved = amountApproved;
	}
	
	public Date getApprovedDate() {
		return approvedDate;
	}
	
	public void setApprovedDate(Date approvedDate) {
		this.approvedDate = approvedDate;
	}
	
	public User getApprovedBy() {
		return approvedBy;
	}
	
	public void setApprovedBy(User approvedBy) {
		this.approvedBy = approvedBy;
	}
	
	public int getCheckNumber() {
		return checkNumber;
	}
	
	public void setCheckNumber(int checkNumber) {
		this.checkNumber = checkNumber;
	}
	
	public Date getCheckDate() {
		return checkDate;
	}
	
	public void setCheckDate(Date checkDate) {
		this.checkDate = checkDate;
	}
	
	public Date getCheckSent() {
		return checkSent;
	}
	
	public void setCheckSent(Date checkSent) {
		this.checkSent = checkSent;
	}
	
	public ClaimResponse getGenericApprovalDenial() {
		return genericApprovalDenial;
	}
	
	public void setGenericApprovalDenial(ClaimResponse genericApprovalDenial) {
		this.genericApprovalDenial = genericApprovalDenial;
	}
	
	public String getCustomApprovalDenial() {
		return customApprovalDenial;
	}
	
	public void setCustomApprovalDenial(String customApprovalDenial) {
		this.customApprovalDenial = customApprovalDenial;
	}
	
	public Date getClosedDate() {
		return closedDate;
	}
	
	public void setClosedDate(Date closedDate) {
		this.closedDate = closedDate;
	}
	
	/**
	 * This returns the field as it is, so on a new instance it is null until set, unlike the other
	 * collection getters.
	 */
	public List<FieldChangeEvent> getFieldChangeEvents() {
		return fieldChangeEvents;
	}
	
	public void setFieldChangeEvents(List<FieldChangeEvent> fieldChangeEvents) {
		this.fieldChangeEvents = fieldChangeEvents;
	}
	
	public Date getProcessedDate() {
		return processedDate;
	}
	
	public void setProcessedDate(Date processedDate) {
		this.processedDate = processedDate;
	}
	
	public List<ClaimEstimate> getClaimEstimates() {
		// Adding an estimate here does not set its claim field; the link is stored only from
		// ClaimEstimate.claim.
		if (claimEstimates == null) {
			claimEstimates = new ArrayList<ClaimEstimate>();
		}
		return claimEstimates;
	}
	
	public void setClaimEstimates(List<ClaimEstimate> claimEstimates) {
		this.claimEstimates = claimEstimates;
	}
	
	public Date getFinalApprovalDate() {
		return finalApprovalDate;
	}
	
	public void setFinalApprovalDate(Date finalApprovalDate) {
		this.finalApprovalDate = finalApprovalDate;
	}
	
	public String getPayTo() {
		return payTo;
	}
	
	/**
	 * This overwrites the "Homeowner" default set by the constructor.
	 */
	public void setPayTo(String payTo) {
		this.payTo = payTo;
	}
}
