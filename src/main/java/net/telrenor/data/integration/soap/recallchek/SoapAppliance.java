/*
 * Serializable bean for one appliance in the SOAP exchange, with plain getters and setters over
 * its text fields and an optional photo kept as raw bytes; nothing is checked or defaulted, so
 * unset fields stay null.
 */
package net.telrenor.data.integration.soap.recallchek;

import java.io.Serializable;

/**
 * An appliance of a RecallChek submitted or returned through the SOAP interface.
 */
public class SoapAppliance implements Serializable {

	/**
	 * Fixed serial version, so serialized instances stay readable as long as the fields keep their
	 * layout.
	 */
	private static final long serialVersionUID = 1L;

	private String nameofproduct;
	private String brand;
	private String modelnumber;
	private String serialnumber;
	private String notes;
	/**
	 * The setter stores the caller's array and the getter returns that same array, so changing its
	 * contents afterwards changes this appliance's photo.
	 */
	private byte[] appliancePhoto;

	public String getNameofproduct() {
		return nameofproduct;
	}

	public void setNameofproduct(String nameofproduct) {
		this.nameofproduct = nameofproduct;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModelnumber() {
		return modelnumber;
	}

	public void setModelnumber(String modelnumber) {
		this.modelnumber = modelnumber;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public byte[] getAppliancePhoto() {
		return appliancePhoto;
	}

	public void setAppliancePhoto(byte[] appliancePhoto) {
		this.appliancePhoto = appliancePhoto;
	}
}
