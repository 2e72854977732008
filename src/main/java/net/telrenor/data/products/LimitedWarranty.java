/*
 * Models a limited warranty tied to a property. It builds the HTML form fields for the full,
 * restricted, appointment and lead-sales views, copies submitted values into the warranty and its
 * property, and reads them back out. The expiration date is computed on demand from the property's
 * inspection and closing dates and whether the service was done for a buyer or a seller. The form
 * builders, value readers and expiration logic all read getProperty(), so any of them that needs
 * an expiration date or agent emails requires a property to be attached first. setClass runs last
 * in each form builder so the CSS class reaches every element already in the map.
 */
package net.telrenor.data.products;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.FormatUtility;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Select;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

import org.joda.time.DateTime;

@Entity
public class LimitedWarranty extends ClaimableProduct
{
	private static final long serialVersionUID = -1122192870427082600L;
	public static final int BUYERS_DURATION = 91;
	public static final int SELLERS_DURATION = 120;
	/**
	 * Days added to the closing date when computing a buyer's expiration date.
	 */
	public static final int CLOSING_DURATION = 22;
	
	private static final String CLASS = "limitedWarrantyClass";
	/**
	 * Set from the validated checkbox in setValues and exposed back through getValues.
	 */
	private boolean validated;
	private boolean canceled;
	private boolean emailedBuyersAgent;
	private String division;
	
	/**
	 * Starts every warranty at a 90 day duration unless the other constructor or a later
	 * setDuration overrides it.
	 */
	public LimitedWarranty() 
	{
		this.serviceName = "Warranty";
		this.serviceId = "limitedWarranty";
		setDuration(90);
	}
	
	public LimitedWarranty(int duration, String division, String modifier)
	{
		// Delegates to the no-argument constructor first so the service name and id are always set
		// before the duration and modifier are applied.
		this();
		setDuration(duration);
		this.division = division;
		setModifier(modifier);
	}

	@Override
	public String getServiceName()
	{
		// Builds the label from the duration, the parent's name and the optional modifier. For
		// example, a duration of 90, a parent name of Warranty and a modifier of X give "90 Day
		// Warranty X"; a null modifier leaves the trailing part off.
		String serviceName = getDuration() +" Day " + super.getServiceName();
		if (getModifier() != null)
			serviceName += " " + getModifier();
		return serviceName;
	}
	
	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
	@Override
	public String getHtmlClass() 
	{
		return CLASS;
	}	
	
	@Override
	protected void setClass(Map<String, Element> elements)
	{
		// The containsKey checks are needed because the restricted and appointment field sets
		// contain neither the validated checkbox nor the expiration date field, and calling get on
		// them would return null.
		super.setClass(elements);
		if (elements.containsKey("validated"))
			elements.get("validated").getAttributes().put("class", getHtmlClass());
		if (elements.containsKey("limitedWarrantyExpirationDate"))
			elements.get("limitedWarrantyExpirationDate").getAttributes().put("class", getHtmlClass());
	}

	public void setEmailedBuyersAgent(boolean emailedBuyersAgent) {
		this.emailedBuyersAgent = emailedBuyersAgent;
	}

	public boolean isEmailedBuyersAgent() {
		return emailedBuyersAgent;
	}
	
	public Date getExpirationDate()
	{
		// Chooses the buyer rule or the seller rule from the attached property, so a warranty
		// without a property cannot produce a date here.
		if (getProperty().isForBuyer())
			return getBuyersExpirationDate();
		return getSellersExpirationDate();
	}
	
	private Date getBuyersExpirationDate()
	{
		Date inspectionDate = getProperty().getInspectionDate();
		Date closingDate = getProperty().getClosingDate();
		
		// The buyer window runs for the duration plus one day after inspection. If there is a
		// closing date, 22 days after closing is also considered, and the later of the two wins.
		// For example, with inspection on day 0, a duration of 90 and closing on day 80, the
		// inspection end is day 91 and the closing end is day 102, so day 102 is returned. With no
		// closing date the inspection end is returned.
		inspectionDate = new DateTime(inspectionDate).plusDays(getDuration() + 1).toDate();
		if (closingDate != null)
			closingDate = new DateTime(closingDate).plusDays(CLOSING_DURATION).toDate();
		
		if (closingDate != null && inspectionDate.compareTo(closingDate) <= 0)
			return closingDate;
		else
			return inspectionDate;
	}
	
	private Date getSellersExpirationDate()
	{
		Date inspectionDate = getProperty().getInspectionDate();
		// A seller's expiration is always 120 days after inspection, regardless of the warranty's
		// own duration.
		inspectionDate = new DateTime(inspectionDate).plusDays(SELLERS_DURATION).toDate();
		return inspectionDate;
	}
	
	private boolean isExpired(Date expirationDate)
	{
		Date today = new Date();
		// Turns the current time into midnight at the start of today by formatting it to a date
		// string and parsing it back with "12:00 am". Any expiration date at or before that
		// midnight, including one falling at midnight today, counts as expired.
		today = FormatUtility.getDateTimeFromString(FormatUtility.getDateString(today) + " 12:00 am");
		return expirationDate.compareTo(today) <= 0;
	}

	@Override
	public Map<String, Element> getInputFields(Object inputConditions)
	{
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		// LinkedHashMap keeps insertion order, so the order of the put calls below is the order
		// the fields appear.
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		String agentEmailsArray = "buyersAgentEmailArray";
		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";
		// A property id of 0 means a new property is being entered. Only in that case do the
		// address focus and blur handlers also look up existing properties for the company id.
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";
		
		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		AutoCompleteText address =  new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));
				
		// The label only mentions the modifier when one is set. The field is built with an extra
		// true flag, unlike the other text fields.
		Text expirationDate = new Text("limitedWarrantyExpirationDate", "Limited Warranty " + (getModifier() == null ? "" : getModifier() + " ") + "Expiration Date:", false, Validation.DATE, "", "", true);
		// Colouring depends on getExpirationDate, which needs the property, so a warranty with no
		// property gets the field without a background colour.
		if (getProperty() != null)
			expirationDate.getAttributes().put("style", "background-color:" + (isExpired(getExpirationDate()) ? "red" : "green"));
		inputs.put("limitedWarrantyExpirationDate", expirationDate);
		inputs.put("squareFootage", new Text("squareFootage", "Square Footage(Optional)", false, Validation.INTEGER, "", "*Must be a number"));
		
		// The select submits T for Buyer and F for Seller.
		Input input = new Select("serviceFor", "Performed Service For", true, Validation.STRING, "", "");
		((Select)input).getPossibleValues().put("Buyer", "T");
		((Select)input).getPossibleValues().put("Seller", "F");
		inputs.put("serviceFor", input);
		
		inputs.put("validated", new CheckBox("validated", "Validated"));
		// Called after every element is in the map so setClass can tag all of them, including the
		// validated and expiration date fields, which only exist in this full set.
		setClass(inputs);
		return inputs;
	}
	
	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions) 
	{
		// Builds the same fields as getInputFields minus the expiration date and the validated
		// checkbox. The address element is built before the map so it can be placed in its usual
		// position.
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		String agentEmailsArray = "buyersAgentEmailArray";
		String inspectorNamesArray = "inspectorNameArray";
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";
		String streetsArray = "addressArray";
		AutoCompleteText address =  new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		
		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));		
		inputs.put("squareFootage", new Text("squareFootage", "Square Footage(Optional)", false, Validation.INTEGER, "", "*Must be a number"));
		
		Input input = new Select("serviceFor", "Performed Service For", true, Validation.STRING, "", "");
		((Select)input).getPossibleValues().put("Buyer", "T");
		((Select)input).getPossibleValues().put("Seller", "F");
		inputs.put("serviceFor", input);
		
		setClass(inputs);
		return inputs;
	}
	
	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions)
	{
		// Starts from the restricted set and replaces three entries with new elements under the
		// same keys. LinkedHashMap keeps a replaced key's original position, so the form order is
		// unchanged. The new elements are created after setClass ran inside
		// getRestrictedInputFields.
		Map<String, Element> elements = getRestrictedInputFields(inputConditions);
		String agentEmailsArray = "buyersAgentEmailArray";
		
		elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		elements.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		elements.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));

		return elements;
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions)  
	{
		// Returns an empty map, not null, so callers can iterate it directly.
		return new LinkedHashMap<String, Element>();
	}

	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		super.setValues(values, inputConditions);
		// An HTML checkbox is only submitted when ticked, so a missing or null validated entry is
		// read as false.
		setValidated(values.get("validated") != null);
		// Agent emails are stored on the shared property rather than on the warranty, so they need
		// an attached property and overwrite whatever that property already held.
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));
	}

	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		super.setValuesRestricted(values, inputConditions);
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));
	}
	
	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		// Appointment submissions reuse the parent's restricted setter and also store the agent
		// emails, but never touch the validated flag.
		super.setValuesRestricted(values, inputConditions);
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		// Lead-sales submissions go through the parent's restricted setter only, so agent emails
		// and validation are left unchanged.
		super.setValuesRestricted(values, inputConditions);
	}

	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) 
	{
		Map<String, Object> values = super.getValues(inputConditions);
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		values.put("validated", isValidated());
		// The expiration date is recomputed on each call and returned as a formatted date string,
		// so the property must be attached and carry an inspection date.
		values.put("limitedWarrantyExpirationDate", FormatUtility.getDateString(getExpirationDate()));
		return values;
	}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) 
	{
		// Starts from the parent's full getValues, unlike setAppointmentValues, which writes
		// through the restricted setter. It adds only the agent emails, leaving out the validated
		// flag and expiration date.
		Map<String, Object> values = super.getValues(inputConditions);
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		return values;
	}
	
	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions) 
	{
		Map<String, Object> values = super.getValuesRestricted(inputConditions);
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		return values;
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) 
	{
		// Returns the parent's restricted values without adding the agent emails.
		return super.getValuesRestricted(inputConditions);
	}

	/**
	 * Division as passed to the three-argument constructor or setDivision. Nothing else in this
	 * class reads it.
	 */
	public String getDivision() {
		return division;
	}

	public void setDivision(String division) {
		this.division = division;
	}
}
