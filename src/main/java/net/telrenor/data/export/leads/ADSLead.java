package net.telrenor.data.export.leads;

import net.telrenor.data.ResidentialProperty;

/**
 * A lead as posted to ADS: the homeowner, the property address and the campaign it is for.
 * Field names are the JSON keys Gson writes.
 */
public class ADSLead {
	private String rws_id;
	private String campaign;
	private String campaign_id;
	private String first_name;
	private String last_name;
	private String phone;
	private String email;
	private String address;
	private String city;
	private String state;
	private String zip;

	public ADSLead(ResidentialProperty property, String campaign, String campaignId) {
		this.rws_id = "" + property.getId();
		this.campaign = campaign;
		this.campaign_id = campaignId;
		this.first_name = property.getFirstName();
		this.last_name = property.getLastName();
		this.phone = property.getPhoneNumber();
		this.email = property.getClientEmails();
		this.address = property.getStreet();
		this.city = property.getCity();
		this.state = property.getState();
		this.zip = property.getZipcode();
	}
}
