/*
 * Describes a persistent termite protection product. It builds the HTML form fields for the
 * record, fills in their values and works out when the plan ends. The full form adds an expiration
 * field coloured red or green by isExpired. The restricted and appointment forms omit that field,
 * so setClass tags it only when it is present. The end date is the inspection date plus the stored
 * duration and one day, or the closing date plus 22 days if that is later. Setting the modifier
 * "Plus" also resets the duration to 180 days. Because of that, the order of setDuration and
 * setModifier decides which duration is kept.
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
public class TermiteProtectionPlan extends ClaimableProduct {
    private static final long serialVersionUID = 3748113065105215764L;
    
    public static final int BUYERS_DURATION = 91;
    public static final int SELLERS_DURATION = 120;
    /**
     * Days added to an optional closing date. The result becomes the expiration date when it is on
     * or after the inspection-based date.
     */
    public static final int CLOSING_DURATION = 22;
    /**
     * Duration forced by setModifier whenever the modifier is exactly "Plus".
     */
    public static final int PLUS_POLICY_DURATION = 180;
    /**
     * CSS class returned by getHtmlClass and written onto the expiration field by setClass.
     */
    private static final String CLASS = "termiteClass";
    
    public TermiteProtectionPlan() {
        // Fixes the service name and id and starts with a 90-day duration.
        this.serviceName = "Termite Protection Plan";
        this.serviceId = "termiteProtection";
        setDuration(90);
    }
    
    public TermiteProtectionPlan(final int duration, final String modifier) {
        // The duration is set before the modifier. Passing modifier "Plus" therefore replaces any
        // given duration with 180; for example, (90, "Plus") ends with 180.
        this();
        setDuration(duration);
        setModifier(modifier);
    }
    
    @Override
    public void setModifier(final String modifier) {
        // The match is case-sensitive and null-safe because the literal comes first, so "plus" or
        // null leaves the duration unchanged.
        super.setModifier(modifier);
        if ("Plus".equals(modifier)){
            setDuration(TermiteProtectionPlan.PLUS_POLICY_DURATION);
        }
    }
    
    @Override
    public Map<String, Element> getInputFields(Object inputConditions) {
      PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
        
        // A LinkedHashMap keeps insertion order, so anything that iterates the result sees the
        // fields in the order they are put below.
        Map<String, Element> inputs = new LinkedHashMap<String, Element>();
        
        String inspectorNamesArray = "inspectorNameArray";
        String streetsArray = "addressArray";
        // A property id of 0 marks a new record. Only then does the address script also call
        // getExistingProperties with the company id; for example, company 42 gives "codeAddress();
        // getExistingProperties(this,42)".
        boolean isEditing = propertyInputConditions.getPropertyId() != 0;
        String addressEvents = isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")";
        
        inputs.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
        inputs.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
        inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
        inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
        
        AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", streetsArray);
        // The same script runs both when the address field gains focus and when it loses it.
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
        
        // The label includes the modifier when one is set. Modifier "Plus" gives "TPP Plus
        // Expiration Date:", and no modifier gives "TPP Expiration Date:".
        Text expirationDate = new Text("tppExpirationDate", "TPP " + (getModifier() == null ?"":getModifier() + " ") +"Expiration Date:", false, Validation.DATE, "", "", true);
        // Colouring needs the expiration date, which reads the property's dates, so it is skipped
        // when no property is attached.
        if (getProperty()!= null){
          expirationDate.getAttributes().put("style", "background-color:"+ (isExpired(getExpirationDate()) ? "red" : "green"));
        }
        inputs.put( "tppExpirationDate", expirationDate);
        
        // Runs after every field is added so that setClass also reaches the expiration field.
        setClass(inputs);
        return inputs;
    }

    @Override
    public Map<String, Element> getRestrictedInputFields(Object inputConditions) {
      // Holds the same client, address, inspection and closing fields as getInputFields but no
      // expiration field, so the extra step in setClass does nothing here.
      Map<String, Element> inputs = new LinkedHashMap<String, Element>();
      
      PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
      String inspectorNamesArray = "inspectorNameArray";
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
    public String getHtmlClass() {
        return CLASS;
    }

    
    @Override
    public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
        // This product has no lead-sales fields. setLeadSalesValues ignores its input, while
        // getLeadSalesValues still returns the parent's restricted values.
        return new LinkedHashMap<String, Element>();
    }

    @Override
    public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
    }

    @Override
    public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
        return super.getValuesRestricted(inputConditions);
    }
    
  @Override
  public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
    // The restricted map already holds an inspectionStartTime entry. put replaces it with a fresh
    // picker, and the LinkedHashMap keeps the entry's original position.
    Map<String, Element> elements = getRestrictedInputFields(inputConditions);
    elements.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
    return elements;
  }
  
  @Override
  public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
  }
  
  @Override
  public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
    // Appointments carry no values of their own, and setAppointmentValues ignores what it
    // receives.
    return new HashMap<String, Object>();
  }
    
  public Date getExpirationDate(){
    // Only the buyer calculation is used. It reads getProperty, so a property must be attached.
    return getBuyersExpirationDate();
  }
  
  // The later of inspection date plus duration and closing date plus the closing period.
  private Date getBuyersExpirationDate() {
    Date inspectionDate = getProperty().getInspectionDate();
    Date closingDate = getProperty().getClosingDate();
    // Always adds one day beyond the stored duration, with no fallback, so a zero duration gives
    // the day after inspection. For example, a "Plus" plan inspected on day 0 gives day 181.
    inspectionDate = new DateTime(inspectionDate).plusDays(getDuration() + 1).toDate();
    if (closingDate != null){
      // When a closing date exists, it is pushed out 22 days; for example, closing on day 200
      // gives day 222.
      closingDate = new DateTime(closingDate).plusDays(CLOSING_DURATION).toDate();
    }
    // With the example values, day 181 is not after day 222, so day 222 is returned. Without a
    // closing date, the inspection-based date is always returned.
    if (closingDate !=null && inspectionDate.compareTo(closingDate) <=0){
      return closingDate;
    } else {
      return inspectionDate;
    }
    
  }
  
  private boolean isExpired(Date expirationDate){
      Date today = new Date();
      // Today is rebuilt from its date string with " 12:00 am" appended, so the comparison uses
      // that moment rather than the current time of day.
      today = FormatUtility.getDateTimeFromString(FormatUtility.getDateString(today) + " 12:00 am");
      // An expiration at or before that moment counts as expired, which turns the form field red.
      return expirationDate.compareTo(today) <= 0;
  }

  @Override
  public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
    Map<String, Object> values = super.getValues(inputConditions);
    // Stored under the same key as the expiration input, so that form field gets filled. The value
    // comes from getExpirationDate and so needs an attached property.
    values.put("tppExpirationDate", FormatUtility.getDateString(getExpirationDate()));
    return values;
  }

  @Override
  protected void setClass(Map<String, Element> elements) {
    super.setClass(elements);
    // Only the full form contains the expiration field. The restricted and appointment maps pass
    // through with just the parent's classes.
    if (elements.containsKey("tppExpirationDate")) {
      elements.get("tppExpirationDate").getAttributes().put("class", getHtmlClass());
    }
  }
  @Override
  public String getServiceName() {
      // Appends the modifier after a space when one is set; for example, modifier "Plus" adds "
      // Plus" to the parent's name.
      String serviceName = super.getServiceName();
      if (getModifier() != null)
        serviceName += " "+getModifier();
      return serviceName;
  }
}
