/*
 * Holds one appliance under recall review. The constructor fixes the appliance's own fields, and
 * its recalls are attached afterwards through setRecalls, the only setter.
 */
package net.telrenor.dto.recallchek;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An appliance waiting for recall review, with the recalls identified for it.
 */
public class ApplianceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long propertyId;
	private String nameOfProduct;
	private String brand;
	private String modelNumber;
	private String serialNumber;
	private String notes;
	/**
	 * A Long, unlike id and propertyId, so an appliance can have no image; unboxing a null
	 * getImageId result to long throws NullPointerException.
	 */
	private Long imageId;
	private String recallReviewBy;
	private Date recallReviewDate;
	private boolean modelMatchesRecall;
	/**
	 * Not set by the constructor, so getRecalls returns null until setRecalls is called.
	 */
	private List<IdentifiedRecallDTO> recalls;

	/**
	 * Five String arguments run in a row from nameOfProduct to notes, so swapping any two still
	 * compiles.
	 */
	public ApplianceDTO(long id, long propertyId, String nameOfProduct, String brand, String modelNumber, String serialNumber, String notes, Long imageId, String recallReviewBy, Date recallReviewDate, boolean modelMatchesRecall) {
		this.id = id;
		this.propertyId = propertyId;
		this.nameOfProduct = nameOfProduct;
		this.brand = brand;
		this.modelNumber = modelNumber;
		this.serialNumber = serialNumber;
		this.notes = notes;
		this.imageId = imageId;
		this.recallReviewBy = recallReviewBy;
		this.recallReviewDate = recallReviewDate;
		this.modelMatchesRecall = modelMatchesRecall;
	}

	public long getId() {
		return id;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show through getRecalls.
	 */
	public void setRecalls(List<IdentifiedRecallDTO> recalls) {
		this.recalls = recalls;
	}

	public long getPropertyId() {
		return propertyId;
	}

	public String getNameOfProduct() {
		return nameOfProduct;
	}

	public String getBrand() {
		return brand;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getNotes() {
		return notes;
	}

	public Long getImageId() {
		return imageId;
	}

	public String getRecallReviewBy() {
		return recallReviewBy;
	}

	public Date getRecallReviewDate() {
		return recallReviewDate;
	}

	public boolean isModelMatchesRecall() {
		return modelMatchesRecall;
	}

	public List<IdentifiedRecallDTO> getRecalls() {
		return recalls;
	}
}
