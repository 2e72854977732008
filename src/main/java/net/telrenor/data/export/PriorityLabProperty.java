package net.telrenor.data.export;

import java.util.Date;

import net.telrenor.data.ResidentialProperty;

/**
 * A property as submitted to PriorityLab: the client, the address, the inspection and the
 * integration company it comes from. Gson writes the fields under these names.
 */
public class PriorityLabProperty {
	private long propertyId;
	private String firstName;
	private String lastName;
	private String street;
	private String city;
	private String state;
	private String zipcode;
	private String phoneNumber;
	private String clientEmails;
	private Date inspectionDate;
	private String inspectorName;
	private String companyName;
	private String integrationCompany;

	public PriorityLabProperty(ResidentialProperty property) {
		this.propertyId = property.getId();
		this.firstName = property.getFirstName();
		this.lastName = property.getLastName();
		this.street = property.getStreet();
		this.city = property.getCity();
		this.state = property.getState();
		this.zipcode = property.getZipcode();
		this.phoneNumber = property.getPhoneNumber();
		this.clientEmails = property.getClientEmails();
		this.inspectionDate = property.getInspectionDate();
		this.inspectorName = property.getInspectorName();
		this.companyName = property.getCompany() != null ? property.getCompany().getCompanyName() : null;
	}

	public void setIntegrationCompany(String integrationCompany) {
		this.integrationCompany = integrationCompany;
	}
}
