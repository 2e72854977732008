/*
 * Radon protection plan product. It builds ordered form-element maps for the full, restricted and
 * appointment forms, and tags each element with its CSS class through setClass. Its expiration
 * date is derived from the linked property's inspection and closing dates. That date colours the
 * expiration field red or green and is added, formatted, to the value map from getValues. The
 * lead-sales fields and the appointment setters carry no data, and getServiceName adds the
 * optional modifier after the base name.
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
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

import org.joda.time.DateTime;

@Entity
public class RadonProtectionPlan extends ClaimableProduct {
	private static final long serialVersionUID = -7441816708439991595L;
	/**
	 * Returned by getHtmlClass and written into elements' class attribute by setClass.
	 */
	private static final String CLASS = "radonClass";

	/**
	 * Days added to the inspection date when computing expiration.
	 */
	public static final int DURATION = 120;

	public RadonProtectionPlan() {
		serviceName = "Radon Protection Plan";
		this.serviceId = "radonProtection";
	}
	
	/**
	 * this() runs first so the service name and id are set; the modifier then changes
	 * getServiceName and the expiration field's label.
	 */
	public RadonProtectionPlan(String modifier) {
		this();
		setModifier(modifier);
	}

	@Override
	public Map<String, Element> getInputFields(Object inputConditions) {
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
		// LinkedHashMap keeps the order of the puts below.
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();

		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";

		// A property id of 0 means a new property; address focus and blur then also call
		// getExistingProperties with the company id, for example company 7 gives "codeAddress();
		// getExistingProperties(this,7)".
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		String addressEvents = (isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")");

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("clientFirstName",
				new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName",
				new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Input.Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "*Phone number required",
				"*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false,  Input.Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Input.Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));

		// With modifier "Plus" the label reads "Radon Protection Plus Expiration Date:"; with no
		// modifier it reads "Radon Protection Expiration Date:".
		Text expirationDate = new Text("rppExpirationDate", "Radon Protection " + (getModifier() == null ? "" : getModifier() + " ") + "Expiration Date:",
				false,  Input.Validation.DATE, "", "", true);
		// getExpirationDate dereferences the property, so without one the field is left
		// uncoloured; it turns red once the expiration is at or before today's midnight.
		if (getProperty() != null) {
			expirationDate.getAttributes().put("style", "background-color:" + (isExpired(getExpirationDate()) ? "red" : "green"));
		}
		inputs.put("rppExpirationDate", expirationDate);

		// Runs after every put so each element, including rppExpirationDate, gets its class.
		setClass(inputs);

		return inputs;
	}

	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions) {
		// Same fields as getInputFields except the expiration field, so setClass finds no
		// rppExpirationDate here.
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
		String inspectorNamesArray = "inspectorNameArray";
		boolean isEditing = propertyInputConditions.getPropertyId() != 0;
		String addressEvents = (isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")");
		String streetsArray = "addressArray";

		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Input.Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("clientFirstName",
				new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName",
				new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false,  Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("clientPhoneNumber",
				new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "*Phone number requred in xxx-xxx-xxxx format", "*Phone number required in xxx-xxx-xxxx format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Input.Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Input.Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));

		setClass(inputs);

		return inputs;
	}

	@Override
	public String getHtmlClass() {
		return CLASS;
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		// No lead-sales fields are offered for this product.
		return new LinkedHashMap<String, Element> ();
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		// Do Nothing
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		// Goes through super, so the parent's restricted values are returned without this class
		// adding rppExpirationDate.
		return super.getValuesRestricted(inputConditions);
	}

	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
		// Re-putting an existing key in a LinkedHashMap replaces the element but keeps its
		// original position in the order.
		Map<String, Element> elements = getRestrictedInputFields(inputConditions);
		elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false , "",  ""));
		return elements;
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		// Do Nothing
	}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		return new HashMap<String, Object>();
	}

	/**
	 * Expiration depends only on the linked property's dates, so the property must be set or
	 * NullPointerException follows.
	 */
	public Date getExpirationDate() {
		return getBuyersExpirationDate();
	}

	/**
	 * Returns the later of inspection+120 days and closing+22 days, and a tie returns the
	 * closing-based value. Inspection on day 0 gives day 120; closing on day 100 gives 122, so 122
	 * wins, while closing on day 90 gives 112 and 120 is returned. A null inspection date becomes
	 * "now" in Joda's DateTime.
	 */
	private Date getBuyersExpirationDate() {
		Date inspectionDate = getProperty().getInspectionDate();
		Date closingDate = getProperty().getClosingDate();
		inspectionDate = new DateTime(inspectionDate).plusDays(DURATION).toDate();
		if (closingDate != null) {
			closingDate = new DateTime(closingDate).plusDays(CLOSING_DURATION).toDate();
		}
		if (closingDate != null && inspectionDate.compareTo(closingDate) <= 0) {
			return closingDate;
		} else {
			return inspectionDate;
		}
	}

	/**
	 * Today is cut to midnight by formatting the date and reparsing it with " 12:00 am". An
	 * expiration at or before that midnight counts as expired; one later the same day does not.
	 */
	private boolean isExpired(Date expirationDate) {
		Date today = new Date();
		today = FormatUtility.getDateTimeFromString(FormatUtility.getDateString(today) + " 12:00 am");
		return expirationDate.compareTo(today) <= 0;
	}

	/**
	 * Days added to the closing date when computing expiration.
	 */
	public static final int CLOSING_DURATION = 22;

	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
		// Adds the formatted expiration to the parent's values, so it needs a property just as
		// getExpirationDate does.
		Map<String, Object> values = super.getValues(inputConditions);
		values.put("rppExpirationDate", FormatUtility.getDateString(getExpirationDate()));
		return values;
	}

	@Override
	protected void setClass(Map<String, Element> elements) {
		// Parent classes are applied first; then the expiration field, present only in the full
		// form, gets this product's class.
		super.setClass(elements);

		if (elements.containsKey("rppExpirationDate")) {
			elements.get("rppExpirationDate").getAttributes().put("class", getHtmlClass());
		}
	}

	@Override
	public String getServiceName() {
		// The local copy is extended, not the field, so repeated calls never stack the modifier;
		// for example "Radon Protection Plan Plus".
		String serviceName = super.getServiceName();
		if (getModifier() != null) {
			serviceName += " " + getModifier();
		}
		return serviceName;
	}
}
