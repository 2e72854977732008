/*
 * Defines a persisted product whose form fields are built on demand from the caller's
 * PropertyInputConditions. getInputFields and getRestrictedInputFields build the same ordered set
 * of fields: two hidden ids, the client name, an address with browser event handlers, zip, city,
 * state, contact details, inspector, and inspection date and time. The address handlers depend on
 * whether the conditions carry a non-zero property id. The value getters and the lead-sales and
 * appointment field builders return new empty maps, and the value setters leave the object
 * unchanged.
 */
package net.telrenor.data.products;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

@Entity
public class BuyBackGuarantee extends Product{

	private static final long serialVersionUID = -4876810143831006567L;
		
	/**
	 * Sets the inherited serviceName and serviceId, the only state this class sets at
	 * construction; both are fixed for every instance.
	 */
	public BuyBackGuarantee(){
		serviceName = "Buy Back Guarantee";
		serviceId = "buyBackGuarantee";
	}

	/**
	 * The argument is cast to PropertyInputConditions, so any other type throws
	 * ClassCastException, and a null argument throws NullPointerException at the property id read.
	 * A LinkedHashMap keeps put order, so code that iterates the result sees the fields in the
	 * order they are put below, each keyed by the same name passed to its element.
	 */
	@Override	
	public Map<String, Element> getInputFields(Object inputConditions){
		Map<String, Element> inputs = new LinkedHashMap<>();
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		String agentEmailsArray = "buyersAgentEmailArray";
		String inspectorNamesArray = "inspectorNameArray";
		
		// A property id of 0 means no saved property, and any other value counts as editing. For a
		// new entry with company id 42 the handler string becomes codeAddress();
		// getExistingProperties(this,42), while an edit gets only codeAddress();.
		boolean isEditing =  propertyInputConditions.getPropertyId() != 0;
		String addressEvents = (isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")");
		String streetsArray = "addressArray";

		// The address element is built before the map is filled so its attributes can be set
		// first; it is put after the name fields to keep its place in the order.
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required",
				"", streetsArray);
		// The same script is attached to both focus and blur, so it is triggered on entering and
		// again on leaving the address box.
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		
		inputs.put("confirmationNumber",  new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId",  new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address", address);
		// The zipcode element takes the form name from the conditions in place of the validation
		// kind and messages the text fields receive.
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		// The email fields pass 50 as an extra final argument, which the other text fields do not.
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));

		return inputs;
	}


	/**
	 * Builds exactly the same fields, keys, messages and address handlers as getInputFields, so a
	 * layout change meant for both forms has to be made in both methods.
	 */
	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions){
		Map<String, Element> inputs = new LinkedHashMap<>();
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		String agentEmailsArray = "buyersAgentEmailArray";
		String inspectorNamesArray = "inspectorNameArray";
		
		boolean isEditing =  propertyInputConditions.getPropertyId() != 0;
		String addressEvents = (isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")");
		String streetsArray = "addressArray";

		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required",
				"", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		
		inputs.put("confirmationNumber",  new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId",  new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));

		return inputs;
	}

	/**
	 * Does nothing, so values submitted for this product are not copied onto it;
	 * setValuesRestricted below behaves the same.
	 */
	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
	}

	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) {
	}

	/**
	 * Returns a fresh empty HashMap on every call, so a caller can add to it without affecting
	 * other callers; the restricted, lead-sales and appointment getters below do the same.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}


	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}


	/**
	 * No lead-sales fields: the empty map gives a form built from it no inputs for this product;
	 * getAppointmentInputFields below does the same.
	 */
	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		return new HashMap<>();
	}


	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
	}


	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}


	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
		return new HashMap<>();
	}


	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {		
	}


	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}

	/**
	 * CSS class name returned by getHtmlClass; it is the same for every instance.
	 */
	private static final String CLASS = "buyBackGuaranteeClass";
	@Override
	public String getHtmlClass() {
		return CLASS;
	}
}
