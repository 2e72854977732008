/*
 * Appliance is a JPA entity stored in "appliances" that records one appliance under a RecallChek.
 * It holds brand, model, serial and manufacture data, an optional photo, the recalls matched to
 * it, and the image-review and recall-review state. Setters normalize input: model and serial are
 * uppercased, a formatted model number is derived through RecallUtility, and notes are cut to 255
 * characters. isSameAppliance compares two appliances by brand, model and product name.
 * getIdentifiedRecalls(boolean) filters the matched recalls by their class-action flag.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.users.User;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.LOBWrapper;

import org.hibernate.annotations.IndexColumn;

@Entity
@Table(name="appliances")
public class Appliance implements Serializable {
	private static final long serialVersionUID = -6613113992424032751L;

	public static enum ImageReviewState {
		REVIEWED,
		ADMIN_REVIEW,
		SENT_TO_3RD_PARTY,
		THIRD_PARTY_REVIEW,
		INSPECTOR_REVIEW,
		APPROVE_THIRD_PARTY,
		THIRD_PARTY_ADMIN_REVIEW,
		THIRD_PARTY_REVIEW_VALID_MODEL,
		SEND_TO_THIRD_PARTY,
		SEND_TO_THIRD_PARTY_2ND,
		SENT_TO_3RD_PARTY_2ND,
		IDENTIFY_THIRD_PARY_REVIEW,
		IDENTIFY_THIRD_PARTY_REVIEW_2ND,
		IDENTIFY_INSPECTOR_REVIEW
	};

	@Id
	@GeneratedValue
	private long id;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "recallchek")
	private RecallChek recallChek;
	private String brand;
	private String modelNumber;
	/**
	 * setModelNumber recomputes this value, but setFormattedModelNumber can still overwrite it
	 * directly.
	 */
	private String formattedModelNumber;
	private String nameOfProduct;
	private String serialNumber;
	private String dateOfManufacture;
	private String cannotIdentifyReason;
	private String notes;

	/**
	 * Loaded eagerly and cascaded, so saving or deleting the appliance does the same to its
	 * IdentifiedRecall rows; INDEX_COL keeps their order.
	 */
	@OneToMany(targetEntity=IdentifiedRecall.class, cascade = CascadeType.ALL, fetch=FetchType.EAGER)
	@IndexColumn(name="INDEX_COL")
	private List<IdentifiedRecall> identifiedRecalls;

	@OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.LAZY)
	private LOBWrapper appliancePhoto;
	
	/**
	 * mappedBy makes CachedAppliance the owning side, so the link is written only from its
	 * appliance field; setting it on this side alone does not update the database.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, mappedBy = "appliance")
	private CachedAppliance cachedAppliance;

	private ImageReviewState imageReviewState;
	/**
	 * Held as a raw long id, unlike submittedBy, which is a mapped User reference.
	 */
	private long imageEntryBy;
	private Date dateReviewed;

	@OneToOne(targetEntity=User.class)
	private User submittedBy;

	@OneToOne(targetEntity=IntegrationAccount.class)
	private IntegrationAccount integrator;

	private Date recallReviewedDate;

	@OneToOne(targetEntity=User.class)
	private User recallReviewBy;

	/**
	 * identifies whether or not this recall
	 * has been reviewed by an administrative
	 * user, and not necessarily by an agent
	 * reviewer alone
	 */
	private boolean recallReviewByAdmin;

	/**
	 * JPA requires this no-arg constructor to build instances when loading rows.
	 */
	public Appliance(){

	}

	public Appliance(RecallChek recallChek) {
		this.setRecallChek(recallChek);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		// The stored model is uppercased, but formatModelNumber receives the original argument.
		// For input "ab-12", modelNumber becomes "AB-12" while formatting starts from "ab-12".
		this.modelNumber = modelNumber != null ? modelNumber.toUpperCase() : null;
		this.setFormattedModelNumber(RecallUtility.formatModelNumber(modelNumber));
	}

	public String getNameOfProduct() {
		return nameOfProduct;
	}

	public void setNameOfProduct(String nameOfProduct) {
		this.nameOfProduct = nameOfProduct;
	}

	public void setNotes(String notes){
		// Keeps at most the first 255 characters and passes null through unchanged. For example, a
		// 300-character note keeps characters 0 to 254.
		String formattedNote = notes != null ?
			notes.substring(0, notes.length() > 255 ? 255 : notes.length()) : notes;

		this.notes = formattedNote;
	}

	public String getNotes(){
		return this.notes;
	}

	public void setIdentifiedRecalls(List<IdentifiedRecall> identifiedRecalls) {
		this.identifiedRecalls = identifiedRecalls;
	}

	public List<IdentifiedRecall> getIdentifiedRecalls() {
		if(identifiedRecalls == null){
			identifiedRecalls = new ArrayList<IdentifiedRecall>();
		}
		return identifiedRecalls;
	}

	/**
	 * Returns a new list, so changing it does not alter the appliance's own recall list. Each
	 * entry must have a non-null Recall, or isClassActionLawsuit cannot be reached.
	 */
	public List<IdentifiedRecall> getIdentifiedRecalls(boolean classActionLawsuit){
		List<IdentifiedRecall> recalls = new ArrayList<IdentifiedRecall>();

		for(IdentifiedRecall recall : this.getIdentifiedRecalls()){
			if(recall.getRecall().isClassActionLawsuit() == classActionLawsuit){
				recalls.add(recall);
			}
		}

		return recalls;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = (serialNumber != null ? serialNumber.toUpperCase() : null);
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public boolean isSameAppliance(Appliance appliance){
		// The serial number plays no part in the comparison, and a null argument throws a
		// NullPointerException here.
		return this.isSameAppliance(appliance.getNameOfProduct(), appliance.getBrand(), appliance.getModelNumber());
	}

	public boolean isSameAppliance(String nameOfProduct, String brand, String modelNumber){
		boolean retVal = true;
		
		
		// Model strings that ValidationUtility rejects are treated as null, so this side's invalid
		// model and a passed missing model compare as a match.
		String thisModelNumber = ValidationUtility.isValidString(getModelNumber()) ? 
				getModelNumber() : null;
				
		String passedModelNumber = ValidationUtility.isValidString(modelNumber) ? 
				modelNumber : null;
		
		// Brand and product name use exact, case-sensitive equals, and two nulls match. A stored
		// brand "GE" compared with "ge" gives false. Because stored models are uppercased, a
		// lowercase model passed in also fails to match.
		retVal &= (getBrand() == null && brand == null) || 
			(getBrand() != null && getBrand().equals(brand));

		//model numbers match when both are missing or both are equal
		retVal &= (thisModelNumber == null && passedModelNumber == null) ||
			(thisModelNumber != null && thisModelNumber.equals(passedModelNumber));

		retVal &= (getNameOfProduct() == null && nameOfProduct == null) ||
			(getNameOfProduct() != null && getNameOfProduct().equals(nameOfProduct));

		return retVal;
	}

	public LOBWrapper getAppliancePhoto() {
		return appliancePhoto;
	}

	public void setAppliancePhoto(LOBWrapper appliancePhoto) {
		this.appliancePhoto = appliancePhoto;
	}

	public CachedAppliance getCachedAppliance() {
		return cachedAppliance;
	}
	
	public void setCachedAppliance(CachedAppliance cachedAppliance) {
		this.cachedAppliance = cachedAppliance;
	}

	public RecallChek getRecallChek() {
		return recallChek;
	}

	public void setRecallChek(RecallChek recallChek) {
		this.recallChek = recallChek;
	}

	public ImageReviewState getImageReviewState() {
		return imageReviewState;
	}

	public void setImageReviewState(ImageReviewState imageReviewState) {
		this.imageReviewState = imageReviewState;
	}

	public long getImageEntryBy() {
		return imageEntryBy;
	}

	public void setImageEntryBy(long imageEntryBy) {
		this.imageEntryBy = imageEntryBy;
	}

	public Date getDateReviewed() {
		return dateReviewed;
	}

	public void setDateReviewed(Date dateReviewed) {
		this.dateReviewed = dateReviewed;
	}

	public User getSubmittedBy() {
		return submittedBy;
	}

	public void setSubmittedBy(User submittedBy) {
		this.submittedBy = submittedBy;
	}

	public IntegrationAccount getIntegrator() {
		return integrator;
	}

	public void setIntegrator(IntegrationAccount integrator) {
		this.integrator = integrator;
	}

	/**
	 * @return the dateOfManufacture
	 */
	public String getDateOfManufacture() {
		return dateOfManufacture;
	}

	/**
	 * @param dateOfManufacture the dateOfManufacture to set
	 */
	public void setDateOfManufacture(String dateOfManufacture) {
		this.dateOfManufacture = dateOfManufacture;
	}

	/**
	 * @return the cannotIdentifyReason
	 */
	public String getCannotIdentifyReason() {
		return cannotIdentifyReason;
	}

	/**
	 * @param cannotIdentifyReason the cannotIdentifyReason to set
	 */
	public void setCannotIdentifyReason(String cannotIdentifyReason) {
		this.cannotIdentifyReason = cannotIdentifyReason;
	}

	/**
	 * @return the formattedModelNumber
	 */
	public String getFormattedModelNumber() {
		return formattedModelNumber;
	}

	/**
	 * @param formattedModelNumber the formattedModelNumber to set
	 */
	public void setFormattedModelNumber(String formattedModelNumber) {
		this.formattedModelNumber = formattedModelNumber;
	}

	public Date getRecallReviewedDate() {
		return recallReviewedDate;
	}

	public void setRecallReviewedDate(Date recallReviewedDate) {
		this.recallReviewedDate = recallReviewedDate;
	}

	public User getRecallReviewBy() {
		return recallReviewBy;
	}

	public void setRecallReviewBy(User recallReviewBy) {
		this.recallReviewBy = recallReviewBy;
	}

	public boolean isRecallReviewByAdmin() {
		return recallReviewByAdmin;
	}

	public void setRecallReviewByAdmin(boolean recallReviewByAdmin) {
		this.recallReviewByAdmin = recallReviewByAdmin;
	}
}
