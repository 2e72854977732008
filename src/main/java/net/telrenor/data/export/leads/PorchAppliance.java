package net.telrenor.data.export.leads;

import net.telrenor.data.recallchek.Appliance;

/**
 * An appliance of the inspected property in a Porch lead.
 */
public class PorchAppliance {
	private String type;
	private String brand;
	private String modelNumber;
	private String serialNumber;

	public PorchAppliance(Appliance appliance) {
		this.type = appliance.getNameOfProduct();
		this.brand = appliance.getBrand();
		this.modelNumber = appliance.getModelNumber();
		this.serialNumber = appliance.getSerialNumber();
	}
}
