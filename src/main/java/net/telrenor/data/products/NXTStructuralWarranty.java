/*
 * Represents a structural warranty product attached to a property. It builds the HTML form
 * elements for that product, writes submitted form values back onto the product and its property,
 * and reports the current values and the expiration date. The tier string held as the modifier
 * controls two things: setModifier derives the duration from it (365 days for TIER_3, 180 for any
 * other tier), and the setValues methods map it to an NXTPackage option on the property. Most
 * methods call getProperty() without a null check, so a property must be attached before they run.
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
import net.rws.common.html.Select;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

import org.joda.time.DateTime;

@Entity
public class NXTStructuralWarranty extends ClaimableProduct{

	private static final long serialVersionUID = -7441816708439991595L;

	/**
	 * Duration for every modifier other than TIER_3, including a null modifier, as chosen in
	 * setModifier.
	 */
	public static final int BUYERS_DURATION_DAYS = 180;
	public static final int NXT3_BUYERS_DURATION_DAYS = 365;

	private static final String CLASS = "nxtStructuralWarrantyClass";

	/**
	 * The tier strings are used both as display text and as stored modifier values, and they are
	 * matched with equals in setValues, getTierSelect and setModifier; editing the text stops
	 * existing modifiers from matching any tier.
	 */
	public static final String TIER_1 = "1 ($10k)";
	public static final String TIER_2 = "2 ($25k)";
	public static final String TIER_3 = "3 ($100k)";
	
	/**
	 * Gates the extra seller fields in getInputFields, setClass and getValues; none of the other
	 * builders or setters read it.
	 */
	private boolean nxtSellersRegistered;

	/**
	 * setModifier(TIER_3) also sets the duration to 365, so a new instance starts as tier 3 with a
	 * 365-day buyers duration.
	 */
	public NXTStructuralWarranty() {
		serviceName = "NXT Structural";
		serviceId = "nxtStructuralWarranty";
		setDuration(NXT3_BUYERS_DURATION_DAYS);
		setModifier(TIER_3);
	}

	@Override
	public void setValid(boolean valid) {
		super.setValid(valid);
		// Only the invalid case writes NXTPackage "1", a value none of the tier mappings use;
		// setValid(true) leaves whatever package value is already stored.
		if(!valid)
			getProperty().getOptions().put("NXTPackage", "1");
	}

	@Override
	public Map<String, Element> getInputFields(Object inputConditions) {
		// Throws ClassCastException if the caller passes anything other than
		// PropertyInputConditions.
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		String inspectorNamesArray = "inspectorNameArray";

		String streetsArray = "addressArray";
		// A property id of 0 marks a new property; only then do the address focus and blur events
		// also look up existing properties, e.g. company id 42 gives "codeAddress();
		// getExistingProperties(this,42)".
		boolean isEditing =  (propertyInputConditions.getPropertyId() != 0l);
		String addressEvents = (isEditing)? "codeAddress();" : "codeAddress(); getExistingProperties(this,"+propertyInputConditions.getCompanyId()+")";

		String agentEmailsArray = "buyersAgentEmailArray";

		// The tier comes from the matching product among the selected products when there is one,
		// otherwise TIER_3; this value decides which options getTierSelect offers.
		String modifier = (getProductFrom(propertyInputConditions.getSelectedProducts()) != null) ? getProductFrom(propertyInputConditions.getSelectedProducts()).getModifier() : TIER_3;
		
		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));

		AutoCompleteText address =  new AutoCompleteText("address", "Address", true, Input.Validation.STRING, "*Address Required", "", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		inputs.put("address", address);

		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Input.Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Input.Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));

		// The label embeds the current modifier, e.g. "NXT Structural 2 ($25k) Expiration Date:",
		// and drops it when the modifier is null.
		Text expirationDate = new Text("nxtStructuralWarrantyExpirationDate", "NXT Structural "+((getModifier() == null) ? "" : getModifier() + " ") + "Expiration Date:", false, Input.Validation.DATE, "", "", true);

		// The colour is set only when a property is attached, because getExpirationDate reads the
		// property's closing and inspection dates; red means the expiration falls at or before
		// today's midnight.
		if (getProperty() != null){
			expirationDate.getAttributes().put("style", "background-color:"+((isExpired(getExpirationDate()))? "red" : "green"));
		}

		inputs.put("nxtStructuralWarrantyExpirationDate", expirationDate);
		inputs.put("nxtStructuralWarrantyTier", getTierSelect(modifier));
		
		// Seller fields are added only for registered sellers, and getValues supplies their values
		// under the same keys.
		if(nxtSellersRegistered){
			inputs.put("sellersFirstName", new Text("sellersFirstName", "NXT Sellers First Name", false, Input.Validation.STRING, "", "", true));
			inputs.put("sellersLastName", new Text("sellersLastName", "NXT Sellers Last Name", false, Input.Validation.STRING, "", "", true));
			inputs.put("sellersEmail", new Text("sellersEmail", "NXT Sellers Email", false, Input.Validation.EMAIL, "", "", true));
			inputs.put("sellersPhoneNumber", new Text("sellersPhoneNumber", "NXT Sellers Phone Number", false, Input.Validation.PHONE, "", "", true));
			inputs.put("nxtSellersRegistrationDate", new Text("nxtSellersRegistrationDate", "NXT Sellers Registration Date", false, Input.Validation.DATE, "", "", true));
		}

		// Runs after every element is in the map so the class attribute reaches the
		// product-specific fields, including the seller fields.
		setClass(inputs);
		return inputs;
	}


	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions) {
		// Builds the same fields as getInputFields except the expiration date and the seller
		// fields, with slightly different phone messages.
		Map<String, Element> inputs = new LinkedHashMap<String, Element>();
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		String inspectorNamesArray = "inspectorNameArray";

		boolean isEditing =  (propertyInputConditions.getPropertyId() != 0l);
		String addressEvents = (isEditing)? "codeAddress();" : "codeAddress(); getExistingProperties(this,"+propertyInputConditions.getCompanyId()+")";

		String streetsArray = "addressArray";
		AutoCompleteText address =  new AutoCompleteText("address", "Address", true, Input.Validation.STRING, "*Address Required", "", streetsArray);

		String agentEmailsArray = "buyersAgentEmailArray";

		String modifier = (getProductFrom(propertyInputConditions.getSelectedProducts()) != null) ? getProductFrom(propertyInputConditions.getSelectedProducts()).getModifier() : TIER_3;

		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);

		inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("propertyId", new Hidden("propertyId", "", false, Input.Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Input.Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Input.Validation.STRING, "*Client's Last Name Required", ""));
		inputs.put("address", address);
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Input.Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Input.Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "*Phone number requred in xxx-xxx-xxxx format", "*Phone number required in xxx-xxx-xxxx format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Input.Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Input.Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));
		inputs.put("nxtStructuralWarrantyTier", getTierSelect(modifier));

		setClass(inputs);
		return inputs;
	}


	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
		// Starts from the restricted map and puts four keys it already holds; LinkedHashMap keeps
		// each key's original position and only replaces the element, and these replacements are
		// built after setClass ran inside getRestrictedInputFields.
		Map<String, Element> elements = getRestrictedInputFields(inputConditions);
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions)inputConditions;
		String agentEmailsArray = "buyersAgentEmailArray";

		String modifier = (getProductFrom(propertyInputConditions.getSelectedProducts()) != null) ? getProductFrom(propertyInputConditions.getSelectedProducts()).getModifier() : TIER_3;

		elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		elements.put("nxtStructuralWarrantyTier", getTierSelect(modifier));
		elements.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		elements.put("sellersAgentEmail", new AutoCompleteText("sellersAgentEmail", "Listing Agent Email", false, Input.Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));

		return elements;
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		// Returns an empty map, so lead-sales forms show no fields for this product.
		return new LinkedHashMap<String, Element>();
	}

	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		// setModifier also resets the duration, so a submitted tier changes the expiration date
		// too; a missing or null tier gives 180 days and leaves NXTPackage unchanged.
		setModifier((String)values.get("nxtStructuralWarrantyTier"));
		// Tier to package mapping: TIER_1 gives "2", TIER_2 gives "3", TIER_3 gives "4".
		if(TIER_1.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "2");
		else if(TIER_2.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "3");
		else if(TIER_3.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "4");
		// Both agent emails are overwritten on every submit, so a missing key stores null.
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));
	}

	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) {
		// Same steps as setValues; the three setters must be kept in step.
		setModifier((String)values.get("nxtStructuralWarrantyTier"));
		if(TIER_1.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "2");
		else if(TIER_2.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "3");
		else if(TIER_3.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "4");
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		// Same tier, package and email handling as setValues.
		setModifier((String)values.get("nxtStructuralWarrantyTier"));
		if(TIER_1.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "2");
		else if(TIER_2.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "3");
		else if(TIER_3.equals(getModifier()))
			getProperty().getOptions().put("NXTPackage", "4");
		getProperty().setBuyersAgentEmails((String)values.get("buyersAgentEmail"));
		getProperty().setSellersAgentEmails((String)values.get("sellersAgentEmail"));		
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {}

	@Override
	public String getHtmlClass() {
		return CLASS;
	}

	public Date getExpirationDate() {
		// The expiration date is always the buyers expiration date; the class has no separate
		// sellers calculation.
		return getBuyersExpirationDate();
	}

	private Date getBuyersExpirationDate() {
		// Counts from the closing date when one is set, otherwise from the inspection date; if
		// both are null, Joda's DateTime treats null as the current instant.
		Date inspectionDate = (getProperty().getClosingDate() != null) ? getProperty().getClosingDate() : getProperty().getInspectionDate();
		// Adds the duration in days, keeping the base date's time of day; with TIER_3 the result
		// is 365 days after the base date, with other tiers 180.
		inspectionDate = new DateTime(inspectionDate).plusDays(getDuration()).toDate();
		return inspectionDate;
	}

	private boolean isExpired(Date expirationDate) {
		Date today = new Date();
		// Reduces now to midnight of the current day by formatting the date and parsing it back
		// with a 12:00 am time.
		today = FormatUtility.getDateTimeFromString(FormatUtility.getDateString(today) + " 12:00 am");
		// An expiration at or before midnight today counts as expired; one later today, or on a
		// later day, does not.
		return (expirationDate.compareTo(today) <= 0);
	}

	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
		// Starts from the superclass values and then adds or overwrites the product-specific keys.
		Map<String, Object> values = super.getValues(inputConditions);

		values.put("nxtStructuralWarrantyExpirationDate", FormatUtility.getDateString(getExpirationDate()));
		values.put("nxtStructuralWarrantyTier", getModifier());
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		if(isNxtSellersRegistered()) {
			values.put("sellersFirstName", getProperty().getOptions().get("sellersFirstName"));
			values.put("sellersLastName", getProperty().getOptions().get("sellersLastName"));
			values.put("sellersEmail", getProperty().getOptions().get("sellersEmail"));
			values.put("sellersPhoneNumber", getProperty().getOptions().get("sellersPhoneNumber"));
			// The registration date is stored as a string option; it is parsed and reformatted so
			// the form shows only the date part.
			values.put("nxtSellersRegistrationDate", FormatUtility.getDateString(FormatUtility.getDateTimeFromString(getProperty().getOptions().get("nxtSellersRegistrationDate"))));
		}


		return values;
	}

	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions) {
		Map<String, Object> values = super.getValuesRestricted(inputConditions);
		values.put("nxtStructuralWarrantyTier", getModifier());
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		return values;
	}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		// Unlike the other getters this starts from an empty map, returning only the tier and the
		// two agent emails.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("nxtStructuralWarrantyTier", getModifier());
		values.put("buyersAgentEmail", getProperty().getBuyersAgentEmails());
		values.put("sellersAgentEmail", getProperty().getSellersAgentEmails());
		return values;
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		// Lead-sales values are the superclass restricted values, without the tier or agent emails
		// added here.
		return super.getValuesRestricted(inputConditions);
	}

	@Override
	protected void setClass(Map<String, Element> elements) {
		// The containsKey checks are needed because the restricted and appointment maps lack the
		// expiration field, and the seller fields exist only for registered sellers.
		super.setClass(elements);
		if (elements.containsKey("nxtStructuralWarrantyExpirationDate"))
			elements.get("nxtStructuralWarrantyExpirationDate").getAttributes().put("class", getHtmlClass());
		if (elements.containsKey("nxtStructuralWarrantyTier"))
			elements.get("nxtStructuralWarrantyTier").getAttributes().put("class", getHtmlClass());
		
		if(nxtSellersRegistered) {
			if (elements.containsKey("sellersFirstName"))
				elements.get("sellersFirstName").getAttributes().put("class", getHtmlClass());
			if (elements.containsKey("sellersLastName"))
				elements.get("sellersLastName").getAttributes().put("class", getHtmlClass());
			if (elements.containsKey("sellersEmail"))
				elements.get("sellersEmail").getAttributes().put("class", getHtmlClass());
			if (elements.containsKey("sellersPhoneNumber"))
				elements.get("sellersPhoneNumber").getAttributes().put("class", getHtmlClass());
			if (elements.containsKey("nxtSellersRegistrationDate"))
				elements.get("nxtSellersRegistrationDate").getAttributes().put("class", getHtmlClass());
		}
	}

	
	@Override
	public String getServiceName() {
		// Inserts the tier after every "NXT" in the base name, e.g. "NXT Structural" with TIER_2
		// becomes "NXT 2 ($25k) Structural".
		String serviceName = super.getServiceName();
		if (getModifier() != null)
			serviceName = serviceName.replace("NXT", "NXT " + getModifier());
		return serviceName;
	}
	
	
	/**
	 * A tier 1 or 2 modifier offers only tiers 1 and 2; any other value, including TIER_3 or null,
	 * offers only TIER_3, so the form never lets a user move between tier 3 and the lower tiers.
	 */
	private Select getTierSelect(String modifier) {
		Select tierSelect = new Select("nxtStructuralWarrantyTier", "NXT Structural Tier", true);
		if(TIER_1.equals(modifier) || TIER_2.equals(modifier)) {
			tierSelect.getPossibleValues().put(TIER_1, TIER_1);
			tierSelect.getPossibleValues().put(TIER_2, TIER_2);
		} else {
			tierSelect.getPossibleValues().put(TIER_3, TIER_3);
		}
		return tierSelect;
	}
	
	public boolean isNxtSellersRegistered() {
		return nxtSellersRegistered;
	}

	public void setNxtSellersRegistered(boolean nxtSellersRegistered) {
		this.nxtSellersRegistered = nxtSellersRegistered;
	}


	@Override
	public void setModifier(String modifier) {
		// Assigns the inherited field directly, then keeps the duration in step: TIER_3 gives 365
		// days, any other value, null included, gives 180.
		this.modifier = modifier;
		if(TIER_3.equals(modifier))
			setDuration(NXT3_BUYERS_DURATION_DAYS);
		else
			setDuration(BUYERS_DURATION_DAYS);
	}


}
