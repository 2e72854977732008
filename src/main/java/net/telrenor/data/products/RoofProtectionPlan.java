/*
 * Describes a persisted claimable product for a roof protection plan that lasts 1825 days from the
 * property's inspection date. It builds ordered maps of HTML form elements for the full,
 * restricted and appointment forms. In each form the address autocomplete runs client-side
 * lookups, and it searches for existing properties only when a new record is being created. The
 * full form adds an expiration date field that is tinted red or green by isExpired, and getValues
 * fills that field with the computed date. setClass applies the base styling and then tags the
 * expiration field with this product's CSS class.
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

@Entity
public class RoofProtectionPlan extends ClaimableProduct
{
	private static final long serialVersionUID = 3081554857019536420L;
	/**
	 * Plan length in days. The constructor stores it as the duration, but getBuyersExpirationDate
	 * reads this constant directly, so changing the duration later does not move the expiration
	 * date.
	 */
	public static final int BUYERS_DURATION = 1825;
	/**
	 * Returned by getHtmlClass and put on the expiration field by setClass.
	 */
	private static final String CLASS = "roofProtectionPlanClass";

	/**
	 * Sets the inherited name and id fields and fixes the duration to the plan length.
	 */
	public RoofProtectionPlan()
	{
		serviceName = "Platinum Roof Protection Plan";
		serviceId = "roofProtectionPlan";
		setDuration(BUYERS_DURATION);
	}

	/**
	 * Casts to PropertyInputConditions, so any other argument type throws ClassCastException. The
	 * LinkedHashMap keeps fields in the order they are put.
	 */
	@Override
	public Map<String, Element> getInputFields(Object inputConditions)
	{
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";

		// if propertyId != 0, then this form is updating the data already set on this product object
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		// Editing runs only codeAddress; a new record also looks up existing properties for the
		// company. For example, company id 42 gives "codeAddress();
		// getExistingProperties(this,42)". The same script runs on both focus and blur.
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));

		// Autocomplete suggestions come from the client-side array named by streetsArray.
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		inputs.put("address", address);

		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));

		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));

		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));

		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));

		// The label includes the modifier only when it is non-null. For example, modifier "Plus"
		// gives "Roof Protection Plan Plus Expiration Date:".
		Text expirationDate = new Text(
		// name
				"roofProtectionPlanExpirationDate",
				// label
				"Roof Protection" + " Plan" + (getModifier() == null ? "" : " " + getModifier()) + " Expiration Date:",
				false, Validation.DATE, "", "",
				true);
		// The colour is computed only when a property is attached, because getExpirationDate
		// dereferences getProperty().
		if (getProperty() != null)
		{
			expirationDate
			// get the attributes
					.getAttributes()
					// change the style so the text box is either red or green
					.put("style", "background-color:" + (isExpired(getExpirationDate())
							// red
							? "red"
							// green
							: "green")
							);
		}
		// set the field
		inputs.put("roofProtectionPlanExpirationDate", expirationDate);

		// Runs after every field is added, so the expiration field is present when setClass looks
		// for it.
		setClass(inputs);

		return inputs;
	}

	/**
	 * Same fields as the full form, but without the expiration date field. setClass therefore
	 * skips the CLASS tagging.
	 */
	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions)
	{
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();

		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;

		String inspectorNamesArray = "inspectorNameArray";

		// if propertyId != 0, then this form is updating the data already set on this product object
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";

		String streetsArray = "addressArray";
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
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

		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number requred in xxx-xxx-xxxx format", "*Phone number required in xxx-xxx-xxxx format"));

		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));

		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));

		setClass(inputs);

		return inputs;
	}

	@Override
	public String getHtmlClass()
	{
		return CLASS;
	}

	/**
	 * Lead sales have no extra fields, and setLeadSalesValues ignores its input.
	 */
	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions)
	{
		return new LinkedHashMap<String, Element>();
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	/**
	 * Lead sales values are the superclass's restricted values.
	 */
	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
	{
		return super.getValuesRestricted(inputConditions);
	}

	/**
	 * Starts from the restricted fields and replaces inspectionStartTime with a new picker.
	 * Putting to an existing key keeps its position in the LinkedHashMap.
	 */
	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions)
	{
		Map<String, Element> elements = getRestrictedInputFields(inputConditions);

		elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));

		return elements;
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	/**
	 * Appointment values are always an empty map, and setAppointmentValues ignores what it
	 * receives.
	 */
	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions)
	{
		return new HashMap<String, Object>();
	}

	// get the date they expire
	public Date getExpirationDate()
	{
		// Requires an attached property with an inspection date.
		return getBuyersExpirationDate();
	}

	// buyers plan 1825 days
	private Date getBuyersExpirationDate()
	{
		// inspection date
		Date inspectionDate = getProperty().getInspectionDate();
		// inspection date plus days the plan is good for
		inspectionDate = new DateTime(inspectionDate).plusDays(BUYERS_DURATION).toDate();
		// The result is the inspection date plus 1825 days, with no extra day added and regardless
		// of getDuration().
		return inspectionDate;
	}

	/**
	 * Today is cut to midnight by formatting it as a date string and parsing it back with " 12:00
	 * am".
	 */
	private boolean isExpired(Date expirationDate)
	{
		boolean expired = false;
		// today
		Date today = new Date();
		// drop time
		today =
				FormatUtility.getDateTimeFromString(
				// get the date today ignoring time
						FormatUtility.getDateString(today)
								// at 12 am
								+ " 12:00 am");
		// Expired when the expiration is at or before today's midnight. An expiration at midnight
		// today counts as expired, while one later today at 3 pm compares greater and does not.
		expired =
		// is todays date on or after the expiration date
		expirationDate.compareTo(today)
		// <= 0 means that expiration date has passed
				<= 0;

		return expired;
	}

	/**
	 * Adds the formatted expiration date to the superclass values. This requires a non-null
	 * property.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions)
	{
		// start with defaults
		Map<String, Object> values = super.getValues(inputConditions);
		// add the computed expiration date
		values.put("roofProtectionPlanExpirationDate",
				FormatUtility.getDateString(getExpirationDate()));
		return values;
	}

	/**
	 * The guard matters because only the full form contains the expiration field; the restricted
	 * and appointment maps do not.
	 */
	@Override
	protected void setClass(Map<String, Element> elements)
	{
		super.setClass(elements);
		if (elements.containsKey("roofProtectionPlanExpirationDate"))
		{
			elements.get("roofProtectionPlanExpirationDate").getAttributes().put("class", getHtmlClass());
		}
	}
}
