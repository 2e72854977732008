/*
 * Appointment is a persisted inspection appointment: client and agent contacts, dates, property
 * details, a list of services and free-form options, plus a geocoded address. Changing the street,
 * city, state or zip through a setter on an appointment with a non-zero id re-runs geocoding
 * through MapUtility. Geocoding only happens when there is enough address to locate. A successful
 * lookup fills latitude, longitude and county, and fills the zip code from the result when the
 * stored one is not valid. Each address setter reads the old value before it overwrites it, and
 * that comparison decides whether a new lookup is needed.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import net.telrenor.data.company.BillableGroup;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.HibernateString;
import net.rws.common.data.google.GeoCodeResponse;
import net.rws.common.data.google.GeoCodeResults;
import net.rws.common.data.google.Location;
import net.rws.common.util.MapUtility;

import org.apache.log4j.Logger;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

@Entity
public class Appointment implements Serializable {

	/**
	 * Shared by every instance; only updateGeoCoding writes to it.
	 */
	private static Logger log = Logger.getLogger(Appointment.class);
	private static final long serialVersionUID = 169016196039047370L;

	@Id @GeneratedValue private long id;
	private long associatedPropertyId;
    /**
     * Loaded eagerly together with the appointment and joined through the "company" column.
     */
    @ManyToOne(targetEntity=BillableGroup.class, fetch=FetchType.EAGER)
    @JoinColumn(name="company")
	private BillableGroup company;
	private String firstName;
	private String lastName;

	private String street;
	private String city;
	private String state;
	private String zipcode;
	private String county;
	private String country;

	
	private String phoneNumber;
	private String alternatePhoneNumber;
	private String clientEmails;
	private String buyersAgentEmails;
	private String sellersAgentEmails;
	private String otherEmails;	
	private String inspectorName;
	private Date inspectionDate;
    private Date closingDate;	
	private Date dateSubmitted;
	private String lastEdited;
	private String submittedBy;
	private long integratorId;
    private boolean residential;
    private int squareFootage;	
    private boolean forBuyer; // For Buyer - This means it is an inspection for the buyer else for the seller
    private boolean newHomeConstruction; // For new home construction inspections
    @Column(length=1000)
    private String notes;
    /**
     * Hibernate persists this map as a collection of value elements, up to 1000 characters each,
     * and reads it back in ascending key order.
     */
    @CollectionOfElements
    @Column(length=1000)
    @OrderBy(clause="mapkey asc")
    private Map<String,String> options;
    
	/**
	 * CascadeType.ALL means saving or deleting the appointment does the same to its service rows.
	 */
	@OneToMany(cascade=CascadeType.ALL, targetEntity=HibernateString.class)
	private List<HibernateString> services;	

    // Geocoding properties for the address
	private String latitude;
	private String longitude;

	/**
	 * Every new instance is stamped with its creation time as the submission date; callers can
	 * overwrite it with setDateSubmitted.
	 */
	public Appointment() {
		setDateSubmitted(new Date());
	}

	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	public BillableGroup getCompany() {
		return company;
	}


	public void setCompany(BillableGroup company) {
		this.company = company;
	}


	public String getFirstName() {
		return firstName;
	}


	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}


	public String getLastName() {
		return lastName;
	}


	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


	public String getStreet() {
		return street;
	}


	/**
	 * Geocoding runs only when the appointment already has an id and the street differs from the
	 * stored value; setting the same street again makes no lookup.
	 */
	public void setStreet(String street) {
		// Computed before the assignment because didAddressChange compares against the current
		// field; doing it afterwards would always see no change.
		boolean updateGeoEncoding = getId() != 0 && didAddressChange(street, "address");
		this.street = street;
		if(updateGeoEncoding)
			updateGeoCoding();
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		boolean updateGeoEncoding = getId() != 0 && didAddressChange(city, "city");
		this.city = city;
		if(updateGeoEncoding)
			updateGeoCoding();
	}


	public String getState() {
		return state;
	}


	public void setState(String state) {
		// The incoming state is passed through FormatUtility.formatState before it is compared,
		// but the field below stores only its upper-cased form.
		boolean updateGeoEncoding = getId() != 0 && didAddressChange(FormatUtility.formatState(state), "state");
		// A null state is stored as null rather than upper-cased, which would throw.
		this.state = state != null ? state.toUpperCase() : state;
		if(updateGeoEncoding)
			updateGeoCoding();
	}


	public String getZipcode() {
		return zipcode;
	}


	public void setZipcode(String zipcode) {
		boolean updateGeoEncoding = getId() != 0 && didAddressChange(zipcode, "zipcode");
		// Upper-cased on the way in, so "k1a 0b1" is stored as "K1A 0B1"; null stays null.
		this.zipcode = zipcode != null ? zipcode.toUpperCase() : zipcode;
		if(updateGeoEncoding)
			updateGeoCoding();
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}


	public String getPhoneNumber() {
		return phoneNumber;
	}


	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


	public String getAlternatePhoneNumber() {
		return alternatePhoneNumber;
	}


	public void setAlternatePhoneNumber(String alternatePhoneNumber) {
		this.alternatePhoneNumber = alternatePhoneNumber;
	}


	public String getClientEmails() {
		return clientEmails;
	}


	public void setClientEmails(String clientEmails) {
		this.clientEmails = clientEmails;
	}


	public String getBuyersAgentEmails() {
		return buyersAgentEmails;
	}


	public void setBuyersAgentEmails(String buyersAgentEmails) {
		this.buyersAgentEmails = buyersAgentEmails;
	}


	public String getSellersAgentEmails() {
		return sellersAgentEmails;
	}


	public void setSellersAgentEmails(String sellersAgentEmails) {
		this.sellersAgentEmails = sellersAgentEmails;
	}


	public String getOtherEmails() {
		return otherEmails;
	}


	public void setOtherEmails(String otherEmails) {
		this.otherEmails = otherEmails;
	}


	public String getInspectorName() {
		return inspectorName;
	}


	public void setInspectorName(String inspectorName) {
		this.inspectorName = inspectorName;
	}


	public Date getInspectionDate() {
		return inspectionDate;
	}


	public void setInspectionDate(Date inspectionDate) {
		this.inspectionDate = inspectionDate;
	}


	public Date getDateSubmitted() {
		return dateSubmitted;
	}


	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = dateSubmitted;
	}


	public String getLastEdited() {
		return lastEdited;
	}


	public void setLastEdited(String lastEdited) {
		this.lastEdited = lastEdited;
	}


	public String getSubmittedBy() {
		return submittedBy;
	}


	public void setSubmittedBy(String submittedBy) {
		this.submittedBy = submittedBy;
	}


	public long getIntegratorId() {
		return integratorId;
	}


	public void setIntegratorId(long integratorId) {
		this.integratorId = integratorId;
	}


	public boolean isResidential() {
		return residential;
	}


	public void setResidential(boolean residential) {
		this.residential = residential;
	}


	public int getSquareFootage() {
		return squareFootage;
	}


	public void setSquareFootage(int squareFootage) {
		this.squareFootage = squareFootage;
	}


	public boolean isForBuyer() {
		return forBuyer;
	}


	public void setForBuyer(boolean forBuyer) {
		this.forBuyer = forBuyer;
	}


	public boolean isNewHomeConstruction() {
		return newHomeConstruction;
	}


	public void setNewHomeConstruction(boolean newHomeConstruction) {
		this.newHomeConstruction = newHomeConstruction;
	}

	/**
	 * Never returns null: a missing list is replaced by an empty one that is kept, so callers can
	 * add services to the returned list directly.
	 */
	public List<HibernateString> getServices() {
		if(services == null)
			services = new ArrayList<HibernateString>();
		return services;
	}


	public void setServices(List<HibernateString> services) {
		this.services = services;
	}
	
	/**
	 * This returns the map of all emails with their types
	 */
	public Map<ResidentialProperty.EmailType,String> getEmails() {
		// Builds a new map on each call. Only email types with a non-null string get an entry, so
		// the map is empty when all four fields are null. An EmailType constant not matched by one
		// of the four branches is left out.
		Map<ResidentialProperty.EmailType,String> emails = new HashMap<ResidentialProperty.EmailType,String>();
		for(ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
			if(ResidentialProperty.EmailType.CLIENT.equals(emailType) && getClientEmails() != null) 
				emails.put(emailType, getClientEmails()); 
			else if(ResidentialProperty.EmailType.BUYERS_AGENT.equals(emailType) && getBuyersAgentEmails() != null) 
				emails.put(emailType, getBuyersAgentEmails());
			else if(ResidentialProperty.EmailType.OTHER.equals(emailType) && getOtherEmails() != null) 
				emails.put(emailType, getOtherEmails()); 
			else if(ResidentialProperty.EmailType.SELLERS_AGENT.equals(emailType) && getSellersAgentEmails() != null) 
				emails.put(emailType, getSellersAgentEmails()); 
		}
		return emails;
	}


	public Date getClosingDate() {
		return closingDate;
	}


	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}


	public long getAssociatedPropertyId() {
		return associatedPropertyId;
	}


	public void setAssociatedPropertyId(long associatedPropertyId) {
		this.associatedPropertyId = associatedPropertyId;
	}


	public String getNotes() {
		return notes;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}


	/**
	 * Like getServices, this creates and keeps an empty map on first access, so the returned map
	 * is live and never null.
	 */
	public Map<String, String> getOptions() {
		if (options == null) {
			options = new HashMap<String, String>();
		}
		return options;
	}


	public void setOptions(Map<String, String> options) {
		this.options = options;
	}
	
	// **********************************************************************
	// Geo Tagging properties
	
	public void updateGeoCoding() {
		// With too little address nothing happens: the existing latitude, longitude and county
		// stay as they are and nothing is logged.
		if(sufficientAddressToGeoCode()) {
			// The request text comes from getAddressString, so it holds only the valid parts of
			// the current address.
			GeoCodeResponse response = MapUtility.geoCodeAddress(getAddressString());
			
			// Validate and set geocode information
			if(response != null && "OK".equals(response.getStatus())) {
				// Lets just grab the first result
				GeoCodeResults result = response.getResults()[0];
				// Only the first result is used, even when the response carries several.
				Location location = result.getGeometry().getLocation();
				
				// Figure out latitude and longitude first
				String lat = Double.toString(location.getLat());
				// Coordinates are stored as text, so a latitude of 39.7589 becomes the string
				// "39.7589".
				String lng = Double.toString(location.getLng());
				
				// Then grab the county
				String county = MapUtility.getCounty(result);
				
				// Keep a valid zip code, otherwise take the one from the result
				String zipCode = ValidationUtility.isValidZipcode(getZipcode()) ? getZipcode() : MapUtility.getZipCode(result);
				
				// Now set it all
				setLatitude(lat);
				// The county from the result replaces any previous county, even when the result
				// gives a different value.
				setLongitude(lng);
				setCounty(county);
				// Assigned directly rather than through setZipcode; calling the setter would
				// upper-case the value and could start another geocode of the same appointment.
				zipcode = zipCode;
				
				// An id of 0 means the appointment was never saved, so the message says "Set";
				// otherwise it says "Updated".
				log.info((getId() == 0 ? "Set" : "Updated") + " GeoEncoding of " + getAddressString() + " with " + lat + ", " + lng + " " + county + " County " + zipCode + " for appointment " + getId());
			} else
				log.error("Could not geocode address " + getAddressString() + " for appointment " + getId());
		}
	}
	
	/**
	 * Joins only the parts that pass validation. The city is added only together with a valid
	 * state. For example street "12 Oak St", city "Dayton", state "OH", zip "45402" gives "12 Oak
	 * St Dayton, OH 45402", and without a valid zip the trailing space is trimmed off.
	 */
	private String getAddressString() {
		String addressString = "";
		if(ValidationUtility.isValidString(getStreet()))
			addressString += getStreet() + " ";
		if(ValidationUtility.isValidString(getCity()) && ValidationUtility.isValidString(getState()))
			addressString += getCity() + ", " + getState() + " ";
		if(ValidationUtility.isValidZipcode(getZipcode()))
			addressString += getZipcode();
		return addressString.trim();
	}
	
	/**
	 * You can geocode City, State and Street OR zip code and street
	 */
	private boolean sufficientAddressToGeoCode() {
		// Street is always required. Either city and state together, or a valid zip code, must be
		// present as well.
		return (ValidationUtility.isValidString(getStreet()) && 
				((ValidationUtility.isValidString(getCity()) && ValidationUtility.isValidString(getState())) || 
										ValidationUtility.isValidZipcode(getZipcode())));
	}
	
	/**
	 * The parameter picks which stored field to compare against; any key other than "address",
	 * "city", "state" or "zipcode" reports no change.
	 */
	private boolean didAddressChange(String value, String parameter) {
		boolean didAddressChange = false;
		if("address".equals(parameter))
			didAddressChange = didValueChange(getStreet(), value);
		else if("city".equals(parameter))
			didAddressChange = didValueChange(getCity(), value);
		else if("state".equals(parameter))
			didAddressChange = didValueChange(getState(), value);
		else if("zipcode".equals(parameter))
			didAddressChange = didValueChange(getZipcode(), value);
		return didAddressChange;
	}
	
	private boolean didValueChange(String value1, String value2) {
		// Two nulls count as unchanged, null against a value counts as changed, and otherwise
		// String.equals decides, so "Main" and "main" count as different.
		return (value1 == null && value2 != null) || (value1 != null && value2 == null) || (value1 != null && !value1.equals(value2));  
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCounty() {
		return county;
	}

	/**
	 * Normally written by updateGeoCoding from the geocoder result; setting it here does not start
	 * a lookup.
	 */
	public void setCounty(String county) {
		this.county = county;
	}
	
}
