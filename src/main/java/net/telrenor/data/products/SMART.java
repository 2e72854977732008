/*
 * Describes a persisted claimable product whose forms collect client, address and inspector data
 * but no dates. It builds ordered element maps for the full, restricted and appointment forms. The
 * expiration date is the inspection date plus the stored duration plus one day. The constructor
 * never sets a duration, so the result depends on whatever duration the inherited state holds.
 * setClass is overridden to do nothing, so neither the base styling nor CLASS is applied to these
 * elements.
 */
package net.telrenor.data.products;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;

import org.joda.time.DateTime;

@Entity
public class SMART extends ClaimableProduct
{

	private static final long serialVersionUID = -7441816708439991595L;
	/**
	 * Returned by getHtmlClass. The empty setClass here never puts it on any element.
	 */
	private static final String CLASS = "moldSafeClass";

	/**
	 * Sets only the name and id; the duration is left as inherited.
	 */
	public SMART()
	{
		serviceName = "SMART";
		serviceId = "smart";
	}

	/**
	 * Matches the restricted form except for the phone error text. Neither form has date, time or
	 * expiration fields.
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
		// Editing runs only codeAddress; a new record also calls getExistingProperties with the
		// company id. The same script is bound to focus and blur.
		String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));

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

		// Calls the empty override below, so elements keep only the attributes set above.
		setClass(inputs);

		return inputs;
	}

	/**
	 * The address element is built before the map is filled, but it is inserted after the name
	 * fields, and insertion order is what the map keeps.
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
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number requred in xxx-xxx-xxxx format",
				"*Phone number required in xxx-xxx-xxxx format"));

		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));

		setClass(inputs);

		return inputs;
	}

	@Override
	public String getHtmlClass()
	{
		return CLASS;
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions)
	{
		return new LinkedHashMap<String, Element>();
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
	{
		// Lead sales reuse the superclass's restricted values; the lead sales fields map is empty
		// and set values are ignored.
		return super.getValuesRestricted(inputConditions);
	}

	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions)
	{
		// Appointments use a fresh restricted field map on each call.
		return getRestrictedInputFields(inputConditions);
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{

	}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions)
	{
		// Always an empty map; setAppointmentValues discards its input.
		return new HashMap<String, Object>();
	}

	// get the date they expire
	public Date getExpirationDate()
	{
		// inspection date
		Date inspectionDate = getProperty().getInspectionDate();
		// inspection date plus days the plan is good for
		// jan 1 +1 day= jan 2
		int duration = getDuration() + 1;
		// Requires an attached property. For example, a duration of 365 makes the expiration the
		// inspection date plus 366 days.
		return new DateTime(inspectionDate).plusDays(duration).toDate();
	}

	/**
	 * The superclass's setClass is not called, so none of its attributes reach these elements.
	 */
	@Override
	protected void setClass(Map<String, Element> elements)
	{
		// do nothing, you don't need to set anything
	}

	/**
	 * Adds no expiration entry, unlike the products that compute one into their values.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions)
	{
		// start with defaults
		return super.getValues(inputConditions);
	}

}
