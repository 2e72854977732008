/*
 * Write-only holder of one appliance for the integration XML: callers fill its identification
 * fields through setters, and its recalls go into the list that getRecalls hands out, since there
 * is no setter for that list.
 */
package net.telrenor.data.integration.recallchek;

import java.util.ArrayList;
import java.util.List;

/**
 * An appliance as sent to integrators in the integration XML, with its recalls when asked for.
 */
public class IntegrationAppliance {

	private String nameOfProduct;
	private String brand;
	private String modelNumber;
	private String serialNumber;
	private String cannotIdentifyReason;
	private String notes;
	/**
	 * Created empty with the object, so it is never null; getRecalls returns this same list, so
	 * recalls added by a caller land here.
	 */
	private List<IntegrationRecall> recalls = new ArrayList<IntegrationRecall>();

	public void setNameOfProduct(String nameOfProduct) {
		this.nameOfProduct = nameOfProduct;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setCannotIdentifyReason(String cannotIdentifyReason) {
		this.cannotIdentifyReason = cannotIdentifyReason;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<IntegrationRecall> getRecalls() {
		return recalls;
	}
}
