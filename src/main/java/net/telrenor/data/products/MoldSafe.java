/*
 * Describes a MoldSafe claimable product. It builds the ordered maps of HTML form elements for the
 * full, restricted, appointment and lead-sales forms, which callers get from a
 * PropertyInputConditions. It works out the expiration date from the attached property as the
 * later of two dates: the inspection date plus the duration, or the closing date plus 22 days.
 * getInputFields and getValues both need getProperty() to return a property with an inspection
 * date so they can read that date. setClass runs last on each form map and tags the expiration
 * field with the moldSafe HTML class.
 */
package net.telrenor.data.products;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.FormatUtility;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

import org.joda.time.DateTime;

/**
 * This Class represents a MoldSafe claimable service.
 */ 
@Entity
public class MoldSafe extends ClaimableProduct {
	
	private static final long serialVersionUID = -7441816708439991595L;
	
	/**
	 * The no-argument constructor sets this as the default duration. It is the number of days
	 * added to the inspection date.
	 */
	public static final int BUYERS_DURATION = 90;
	
	public static final int BUYERS_125_DURATION = 125;
	
	public static final int SELLERS_DURATION = 120;

	/** number of Days after the closing date before the Mold Safe expires for the buyer */
	public static final int CLOSING_DURATION=22;

	/**
	 * getHtmlClass returns this value, and setClass puts it on the expiration field as its class
	 * attribute.
	 */
	private static final String CLASS = "moldSafeClass";
	
	/**
	 * Sets the default 90-day duration and the service name and id that identify this product.
	 */
	public MoldSafe(){
		setDuration(BUYERS_DURATION);
		serviceName = "MoldSafe";	
		serviceId = "moldSafe";
	}
	
	public MoldSafe(int duration){
		// this() must run first so the service identifiers get set; the given duration then
		// replaces the default of 90.
		this();
		setDuration(duration);
	}
	
	@Override
	public Map<String,Element> getInputFields(Object object){
		// The caller must pass a PropertyInputConditions; any other type throws a
		// ClassCastException here.
		PropertyInputConditions pic = (PropertyInputConditions)object;
		// A LinkedHashMap keeps the fields in put order, so anything that iterates the map sees
		// them in the order they are added below.
		Map<String, Element> inputs = new LinkedHashMap<String,Element>();
		
		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";
		
		// A property id of 0 marks a new property. Only then do the address focus and blur
		// handlers also call getExistingProperties with the company id.
		boolean isEditing = pic.getPropertyId() != 0; 
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + pic.getCompanyId() +")";

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));		
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName",new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName",new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus",addressEvents);
		address.getAttributes().put("onblur",addressEvents);
		inputs.put("address",address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, ((PropertyInputConditions)object).getFormName()));
		inputs.put("city",new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state",new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format",50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName",new AutoCompleteText("inspectorName","Inspector Name",false, Validation.STRING,"", "", inspectorNamesArray));
		inputs.put("inspectionDate",new DatePicker("inspectionDate", "Inspection Date", true,"*Inspection Date Required","*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime",new TimePicker("inspectionStartTime","Inspection Start Time",false,"",""));
		inputs.put("closingDate", new Text("closingDate","Closing Date(Optional)",false,Validation.DATE,"","*Date must be in MM/DD/YYYY format"));
		
		// The label includes the modifier plus a trailing space when there is one. For example, a
		// modifier of "Plus" gives "MoldSafe Plus Expiration Date:", and no modifier gives
		// "MoldSafe Expiration Date:".
		Text e = new Text("moldExpirationDate", "MoldSafe " + (getModifier() == null ? "" : getModifier() + " ") + "Expiration Date:",false,Validation.DATE,"","",true);
		// The expiration date can only be computed when a property is attached. The background is
		// red once that date falls at or before the start of today, and green otherwise.
		if (getProperty() != null){
			e.getAttributes().put("style", "background-color:" +(isExpired(getExpirationDate()) ? "red" : "green"));
		}
		inputs.put("moldExpirationDate", e);
		// Runs after every put, so the expiration field is already in the map and receives the
		// moldSafe class.
		setClass(inputs);
		
		return inputs;
	}
	
	/**
	 * returns the restricted input fields
	 * @param object PropertyInputConditions used to build any needed fields
	 * @return Map<String,Element>
	 */
	@Override
	public Map<String, Element> getRestrictedInputFields(Object object) {
		// Builds the same fields as getInputFields but leaves out the expiration date, so no
		// attached property is needed.
		Map<String, Element> inputs = new LinkedHashMap<String,Element>();
		PropertyInputConditions pic = (PropertyInputConditions)object;
		String inspectorNamesArray = "inspectorNameArray"; 
		boolean isEditing = pic.getPropertyId() != 0;
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + pic.getCompanyId() +")";
		String streetsArray = "addressArray";
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus",addressEvents);
		address.getAttributes().put("onblur",addressEvents);
		
		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName",new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName",new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address",address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, ((PropertyInputConditions)object).getFormName()));
		inputs.put("city",new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state",new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format",50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number requred in xxx-xxx-xxxx format", "*Phone number required in xxx-xxx-xxxx format"));
		inputs.put("inspectorName",new AutoCompleteText("inspectorName","Inspector Name",false, Validation.STRING,"", "", inspectorNamesArray));
		inputs.put("inspectionDate",new DatePicker("inspectionDate", "Inspection Date", true,"*Inspection Date Required","*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime",new TimePicker("inspectionStartTime","Inspection Start Time",false,"",""));
		inputs.put("closingDate", new Text("closingDate","Closing Date(Optional)",false,Validation.DATE,"","*Date must be in MM/DD/YYYY format"));
		
		
		// This map has no moldExpirationDate key, so only the superclass class handling has any
		// effect.
		setClass(inputs);
		
		
		return inputs;
	}

	/**
	 * returns the moldSafe class
	 * @return moldSafeClass
	 * @see net.telrenor.data.products.ClaimableProduct#getHtmlClass()
	 */
	@Override
	public String getHtmlClass(){
		return CLASS;
	}
	
	/**
	 * returns an empty map
	 * @param inputConditions unused
	 * @see net.telrenor.data.products.ClaimableProduct#getLeadSalesInputFields(java.lang.Object)
	 */
	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		return new LinkedHashMap<String, Element>();
	}
	
	/**
	 * does nothing
	 * @param resultMap Map<String,Object>
	 * @param inputConditions PropertyInputConditions
	 */
	@Override
	public void setLeadSalesValues(Map<String, Object> resultMap, PropertyInputConditions inputConditions) {
		//intentionally left blank
	}
	
	/**
	 * returns the restricted values
	 * @param inputConditions PropertyInputConditions
	 * @return Map<String, Object>
	 */
	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		// Lead-sales values reuse the restricted values from the superclass unchanged.
		return super.getValuesRestricted(inputConditions);
	}
	
	/**
	 * gets the appointment input fields
	 * @param inputConditions PropertyInputConditions
	 * @return Map<String, Element>
	 * @see net.telrenor.data.products.ClaimableProduct#getAppointmentInputFields(java.lang.Object)
	 */
	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
		// The put below replaces the existing inspectionStartTime entry. In a LinkedHashMap that
		// keeps the key in its original position.
		Map<String, Element> elements = getRestrictedInputFields(inputConditions);
		elements.put("inspectionStartTime",new TimePicker("inspectionStartTime","Inspection Start Time",false,"",""));
		return elements;
	}
	
	/**
	 * does nothing
	 * @param rowMap Map<String, Object>
	 * @param inputConditions PropertyInputConditions
	 */
	@Override
	public void setAppointmentValues(Map<String, Object> rowMap, PropertyInputConditions inputConditions) {
		//intentionally left blank
	}
	
	/**
	 * returns an empty map
	 * @return Map<String, Object>
	 */
	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		return new HashMap<String, Object>();
	}

	/**
	 * returns the expiration date
	 * @return Date
	 */
	public Date getExpirationDate(){
		// Always uses the buyer calculation, with whatever duration the constructor or setDuration
		// left in place.
		return getBuyersExpirationDate();
	}
			
	private Date getBuyersExpirationDate(){
		// Needs a non-null property, because both dates are read from it.
		Date inspectionDate = getProperty().getInspectionDate();
		Date closingDate = getProperty().getClosingDate();
		// Worked example: an inspection on day 0 with the default duration gives day 90. A closing
		// on day 80 gives day 102, which is later, so day 102 is returned. A closing on day 50
		// gives day 72, so day 90 is returned.
		inspectionDate = new org.joda.time.DateTime(inspectionDate).plusDays(getDuration()).toDate();
		if (closingDate != null){
			closingDate = new org.joda.time.DateTime(closingDate).plusDays(CLOSING_DURATION).toDate();
		}
		// A tie goes to the closing date, which gives the same value either way. When there is no
		// closing date, the inspection-based date is always used.
		if ((closingDate != null) && (inspectionDate.compareTo(closingDate) <= 0)){
			return closingDate;
		}else{
			return inspectionDate;
		}									
	}
		
	/**
	 * returns true if the product has expired
	 * @param expirationDate Date
	 * @return boolean
	 */
	private boolean isExpired(Date expirationDate){
		Date today = new Date();
		// Formats today as a date string and parses it back at 12:00 am, which drops the time of
		// day. The comparison therefore runs against midnight at the start of today.
		today = FormatUtility.getDateTimeFromString(FormatUtility.getDateString(today) + " 12:00 am");
		// An expiration at exactly midnight today counts as expired, while one stamped later today
		// does not.
		return expirationDate.compareTo(today) <= 0;
	}
	
	/**
	 * returns the values with the mold expiration date added
	 * @param inputConditions PropertyInputConditions
	 * @return Map<String, Object>
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
		Map<String, Object> values = super.getValues(inputConditions);
		// Adds the computed expiration date as a formatted string. This needs an attached
		// property, just as getExpirationDate does.
		values.put("moldExpirationDate",FormatUtility.getDateString(getExpirationDate()));
		return values;
	}
	
	/**
	 * sets the html classes on the elements
	 * @param els Map of HTML Input elements
	 */
	@Override
	protected void setClass(Map<String,Element> els){		
		// The superclass sets its classes first, so the moldSafe class put afterwards replaces any
		// class the superclass gave the expiration field.
		super.setClass(els);
		// The restricted and appointment maps have no expiration field, so the key is checked
		// before get to avoid dereferencing null.
		if (els.containsKey("moldExpirationDate")){
			els.get("moldExpirationDate").getAttributes().put("class",getHtmlClass());
		}
	}
}
