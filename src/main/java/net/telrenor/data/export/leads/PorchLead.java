/*
 * Maps a residential property and its inspection company into a single lead record. The
 * three-argument constructor copies the contact, address, company and inspector fields and splits
 * the inspector name into first and last parts. It sets the consent text and time only when
 * consent language is given, and puts two option-map values into notes only when both exist. The
 * four-argument constructor runs that first, then converts a list of appliances into an array in
 * the same order. Neither constructor sets moveDate.
 */
package net.telrenor.data.export.leads;

import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.recallchek.Appliance;
import net.rws.common.ValidationUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PorchLead {
	private PorchProgram customerInteraction;
	private long partnerSourceIdentifier;
	private String contactFirstName;
	private String contactLastName;
	private String contactPhone;
	private String contactEmail;
	private String tcpaConsentLanguage;
	/**
	 * As a primitive, it stays 0 when the constructor receives no consent language.
	 */
	private long tcpaConsentAtUtcMs;
	private PorchLocation propertyAddress;
	private Date moveDate;
	private String inspectorFirstName;
	private String inspectorLastName;
	private Long inspectedAtUtcMs;
	private Long inspectionCompanySourceId;
	private String inspectionCompanyName;
	private String inspectionCompanyPhone;
	private String inspectionCompanyEmail;
	private String inspectionCompanyWebsiteUrl;
	private PorchLocation inspectionCompanyAddress;
	private String notes;
	private PorchAppliance[] appliances;
	
	
	/**
	 * Reads the company, the options and the inspector name from the property before setting
	 * anything. If getCompany() or getOptions() returns null, a NullPointerException is thrown.
	 */
	public PorchLead(ResidentialProperty property, PorchProgram porchProgram, String tcpaLanguage) {
		BillableGroup company = property.getCompany();		
		// Each option value is null when its key is absent from the property's options.
		String companyKeyISNValue = property.getOptions().containsKey("company_key_710549") ?
				property.getOptions().get("company_key_710549") : null;
		String appointmentKeyISNValue = property.getOptions().containsKey("appointment_key_710549") ?
				property.getOptions().get("appointment_key_710549") : null;
		// The first space-separated word becomes the first name and the trimmed remainder becomes
		// the last name. Ann Marie Lee gives Ann and Marie Lee, while the single word Ann gives
		// Ann and an empty last name. If isValidString rejects the name, both parts are null.
		String inspectorFirstName = (ValidationUtility.isValidString(property.getInspectorName()) && property.getInspectorName().split(" ").length>0) ?
				property.getInspectorName().split(" ")[0] : null;
		// Everything after the leading first name is the last name
		String inspectorLastName = (inspectorFirstName != null) ? 
				property.getInspectorName().substring(inspectorFirstName.length()).trim() : null;
		
		setPartnerSourceIdentifier(property.getId());
		setContactFirstName(property.getFirstName());
		setContactLastName(property.getLastName());
		setContactPhone(property.getPhoneNumber());
		setContactEmail(PorchUtility.getEmail(property.getClientEmails()));
		// Without consent language, both consent fields keep their defaults of null and 0.
		if(tcpaLanguage != null) {
			this.setTcpaConsentLanguage(tcpaLanguage);
			// The consent time is taken from the inspection date, not the current time. Wrapping
			// it in a UTC DateTime and converting back leaves its epoch milliseconds unchanged.
			this.setTcpaConsentAtUtcMs(new DateTime(property.getInspectionDate(), DateTimeZone.UTC).toDate().getTime());
		}
		// One PorchLocation is built from the property and a separate one from the company.
		setPropertyAddress(new PorchLocation(property));
		// This is the same inspection instant as the consent time, in epoch milliseconds.
		setInspectedAtUtcMs(new DateTime(property.getInspectionDate(), DateTimeZone.UTC).toDate().getTime());
		setInspectionCompanySourceId(company.getId());
		setInspectionCompanyName(company.getCompanyName());
		setInspectionCompanyPhone(company.getPhoneNumber());
		setInspectionCompanyEmail(PorchUtility.getEmail(company.getEmail()));
		// Of the company contact fields, only the email goes through PorchUtility.getEmail; the
		// phone and website are copied as they are.
		setInspectionCompanyWebsiteUrl(company.getWebsite());
		setInspectionCompanyAddress(new PorchLocation(company));
		setInspectorFirstName(inspectorFirstName);
		setInspectorLastName(inspectorLastName);
		setCustomerInteraction(porchProgram);
		//Send the two ISN IDs as part of the leads json, in the notes
		if((appointmentKeyISNValue != null) && (companyKeyISNValue != null)) {
			// With company key 12 and appointment key 34, the notes read { ISNCompanyKey: 12,
			// appointmentKey: 34 }; if either key is missing, notes stay null.
			this.setNotes("{ ISNCompanyKey: " + companyKeyISNValue + ", appointmentKey: " + appointmentKeyISNValue + " }");
		}
	}
	
	/**
	 * Delegates first, so every field above is set before the appliances are added. A null list
	 * throws a NullPointerException at size(), and an empty list yields an empty array rather than
	 * null.
	 */
	public PorchLead(ResidentialProperty property, PorchProgram porchProgram, String tcpaLanguage, List<Appliance> allSendableApplianceList) {
		this(property, porchProgram, tcpaLanguage);
		PorchAppliance[] porchAppliances = new PorchAppliance[allSendableApplianceList.size()];
		// Index x keeps each PorchAppliance in the same position as its source appliance.
		for(int x = 0; x < allSendableApplianceList.size(); x++) {
			Appliance appliance = allSendableApplianceList.get(x);
			PorchAppliance porchAppliance = new PorchAppliance(appliance);
			porchAppliances[x] = porchAppliance;
		}
		this.setAppliances(porchAppliances);	
	}
	
	public long getPartnerSourceIdentifier() {
		return partnerSourceIdentifier;
	}
	public void setPartnerSourceIdentifier(long partnerSourceIdentifier) {
		this.partnerSourceIdentifier = partnerSourceIdentifier;
	}
	public String getContactFirstName() {
		return contactFirstName;
	}
	public void setContactFirstName(String contactFirstName) {
		this.contactFirstName = contactFirstName;
	}
	public String getContactLastName() {
		return contactLastName;
	}
	public void setContactLastName(String contactLastName) {
		this.contactLastName = contactLastName;
	}
	public String getContactPhone() {
		return contactPhone;
	}
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
	public String getContactEmail() {
		return contactEmail;
	}
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}
	public String getTcpaConsentLanguage() {
		return tcpaConsentLanguage;
	}
	public void setTcpaConsentLanguage(String tcpaConsentLanguage) {
		this.tcpaConsentLanguage = tcpaConsentLanguage;
	}
	public long getTcpaConsentAtUtcMs() {
		return tcpaConsentAtUtcMs;
	}
	public void setTcpaConsentAtUtcMs(long tcpaConsentAtUtcMs) {
		this.tcpaConsentAtUtcMs = tcpaConsentAtUtcMs;
	}
	public PorchLocation getPropertyAddress() {
		return propertyAddress;
	}
	public void setPropertyAddress(PorchLocation propertyAddress) {
		this.propertyAddress = propertyAddress;
	}
	public String getInspectorFirstName() {
		return inspectorFirstName;
	}
	public void setInspectorFirstName(String inspectorFirstName) {
		this.inspectorFirstName = inspectorFirstName;
	}
	public String getInspectorLastName() {
		return inspectorLastName;
	}
	public void setInspectorLastName(String inspectorLastName) {
		this.inspectorLastName = inspectorLastName;
	}
	public Long getInspectedAtUtcMs() {
		return inspectedAtUtcMs;
	}
	public void setInspectedAtUtcMs(Long inspectedAtUtcMs) {
		this.inspectedAtUtcMs = inspectedAtUtcMs;
	}
	public Long getInspectionCompanySourceId() {
		return inspectionCompanySourceId;
	}
	public void setInspectionCompanySourceId(Long inspectionCompanySourceId) {
		this.inspectionCompanySourceId = inspectionCompanySourceId;
	}
	public String getInspectionCompanyName() {
		return inspectionCompanyName;
	}
	public void setInspectionCompanyName(String inspectionCompanyName) {
		this.inspectionCompanyName = inspectionCompanyName;
	}
	public String getInspectionCompanyPhone() {
		return inspectionCompanyPhone;
	}
	public void setInspectionCompanyPhone(String inspectionCompanyPhone) {
		this.inspectionCompanyPhone = inspectionCompanyPhone;
	}
	public String getInspectionCompanyEmail() {
		return inspectionCompanyEmail;
	}
	public void setInspectionCompanyEmail(String inspectionCompanyEmail) {
		this.inspectionCompanyEmail = inspectionCompanyEmail;
	}
	public String getInspectionCompanyWebsiteUrl() {
		return inspectionCompanyWebsiteUrl;
	}
	public void setInspectionCompanyWebsiteUrl(String inspectionCompanyWebsiteUrl) {
		this.inspectionCompanyWebsiteUrl = inspectionCompanyWebsiteUrl;
	}
	public PorchLocation getInspectionCompanyAddress() {
		return inspectionCompanyAddress;
	}
	public void setInspectionCompanyAddress(PorchLocation inspectionCompanyAddress) {
		this.inspectionCompanyAddress = inspectionCompanyAddress;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Only setMoveDate assigns this; neither constructor does.
	 */
	public Date getMoveDate() {
		return moveDate;
	}

	public void setMoveDate(Date moveDate) {
		this.moveDate = moveDate;
	}

	public PorchProgram getCustomerInteraction() {
		return customerInteraction;
	}

	public void setCustomerInteraction(PorchProgram customerInteraction) {
		this.customerInteraction = customerInteraction;
	}
	
	public PorchAppliance[] getAppliances() {
		return appliances;
	}

	/**
	 * Stores the caller's array reference directly.
	 */
	public void setAppliances(PorchAppliance[] recalledAppliances) {
		this.appliances = recalledAppliances;
	}
}
