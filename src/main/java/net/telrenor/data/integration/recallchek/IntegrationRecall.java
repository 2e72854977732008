/*
 * Flattens a matched product recall into a plain object for output. The copying constructor takes
 * an IdentifiedRecall, pulls most field values from its Recall, and adds the date the match was
 * reported and a match-strength label. The no-argument constructor leaves every field empty, so an
 * instance can be filled through the setters instead. Most values are copied as they come; the
 * release number and the match strength are derived.
 */
package net.telrenor.data.integration.recallchek;

import java.util.Date;

import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.servlets.recallchek.ServletConstants;

public class IntegrationRecall {

	private long id;
	private String releaseNumber;
	/**
	 * The original and revised dates are kept as the recall's own text, while the reported date is
	 * a Date.
	 */
	private String originalDate;
	private String revisedDate;
	private String manufacturer;
	private String modelNumber;
	private String nameOfProduct;
	private String brand;
	private String unitsSold;
	private String madeIn;
	private String contactType1;
	private String contactNumber1;
	private String description;
	private String hazard;
	private String incidents;
	private String remedy;
	private String consumerContactNotes;
	private String soldAt;
	private Date dateReportedToClient;
	/**
	 * Holds a label looked up from the similarity value, not the similarity number itself.
	 */
	private String matchStrength;

	public IntegrationRecall() {
	}

	/**
	 * The identified recall and its recall must both be non-null, since each is dereferenced
	 * before any field is set.
	 */
	public IntegrationRecall(IdentifiedRecall identifiedRecall) {
		Recall recall = identifiedRecall.getRecall();
		setId(recall.getId());
		// Joins the two release parts with a hyphen, so parts 12 and 345 give "12-345"; a null
		// reference part appears as the text "null" through string concatenation.
		setReleaseNumber(recall.getReleaseNumber1() + "-" + recall.getReleaseNumber2());
		setOriginalDate(recall.getOriginalDate());
		setRevisedDate(recall.getRevisedDate());
		setManufacturer(recall.getManufacturer());
		setModelNumber(recall.getModelNumber());
		setNameOfProduct(recall.getNameOfProduct());
		setBrand(recall.getBrand());
		setUnitsSold(recall.getUnitsSold());
		setMadeIn(recall.getMadeIn());
		setContactType1(recall.getContactType1());
		setContactNumber1(recall.getContactNumber1());
		setDescription(recall.getDescription());
		setHazard(recall.getHazard());
		setIncidents(recall.getIncidents());
		setRemedy(recall.getRemedy());
		setConsumerContactNotes(recall.getConsumerContactNotes());
		setSoldAt(recall.getSoldAt());
		// This and the match strength are the only values read from the identified recall itself;
		// the rest come from its Recall.
		setDateReportedToClient(identifiedRecall.getDateReported());
		// Maps the identified recall's minimum similarity to a label through the reverse
		// match-strength map from ServletConstants; the stored value is whatever that map holds
		// for that exact key.
		setMatchStrength(ServletConstants.getReverseMatchStrengthMap().get(identifiedRecall.getMinimumSimilarity()));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getReleaseNumber() {
		return releaseNumber;
	}

	public void setReleaseNumber(String releaseNumber) {
		this.releaseNumber = releaseNumber;
	}

	public String getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(String originalDate) {
		this.originalDate = originalDate;
	}

	public String getRevisedDate() {
		return revisedDate;
	}

	public void setRevisedDate(String revisedDate) {
		this.revisedDate = revisedDate;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getNameOfProduct() {
		return nameOfProduct;
	}

	public void setNameOfProduct(String nameOfProduct) {
		this.nameOfProduct = nameOfProduct;
	}

	public String getUnitsSold() {
		return unitsSold;
	}

	public void setUnitsSold(String unitsSold) {
		this.unitsSold = unitsSold;
	}

	public String getMadeIn() {
		return madeIn;
	}

	public void setMadeIn(String madeIn) {
		this.madeIn = madeIn;
	}

	public String getContactType1() {
		return contactType1;
	}

	public void setContactType1(String contactType1) {
		this.contactType1 = contactType1;
	}

	public String getContactNumber1() {
		return contactNumber1;
	}

	public void setContactNumber1(String contactNumber1) {
		this.contactNumber1 = contactNumber1;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHazard() {
		return hazard;
	}

	public void setHazard(String hazard) {
		this.hazard = hazard;
	}

	public String getIncidents() {
		return incidents;
	}

	public void setIncidents(String incidents) {
		this.incidents = incidents;
	}

	public String getRemedy() {
		return remedy;
	}

	public void setRemedy(String remedy) {
		this.remedy = remedy;
	}

	public String getConsumerContactNotes() {
		return consumerContactNotes;
	}

	public void setConsumerContactNotes(String consumerContactNotes) {
		this.consumerContactNotes = consumerContactNotes;
	}

	public String getSoldAt() {
		return soldAt;
	}

	public void setSoldAt(String soldAt) {
		this.soldAt = soldAt;
	}

	public Date getDateReportedToClient() {
		return dateReportedToClient;
	}

	public void setDateReportedToClient(Date dateReportedToClient) {
		this.dateReportedToClient = dateReportedToClient;
	}

	public String getMatchStrength() {
		return matchStrength;
	}

	public void setMatchStrength(String matchStrength) {
		this.matchStrength = matchStrength;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}
}
