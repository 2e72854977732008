/*
 * Defines a persisted product that links a property to a User account and a list of HORQuestion
 * records, and that receives a random string id when constructed. getInputFields builds the
 * ordered form fields that the other products use, with a few different messages and an optional
 * closing date added at the end. getAppointmentInputFields and getRestrictedInputFields build that
 * field set without the closing date. The lead-sales field builder and every value getter return
 * new empty maps, and every value setter leaves the object unchanged. The userName and password
 * fields are transient and hold values only in memory.
 */
package net.telrenor.data.products;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.telrenor.data.hor.HORQuestion;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.users.User;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Text;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;

import org.apache.commons.lang.RandomStringUtils;

@Entity
public class HomeOwnersResource extends Product{
	private static final long serialVersionUID = 3120697891704983239L;
	private static final String CLASS = "horClass";
	/**
	 * A single SecureRandom shared by all instances, which the constructor uses to pick the
	 * characters of the string id.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Cascade ALL means persisting or removing this product does the same to its linked User.
	 */
	@OneToOne(targetEntity = User.class, cascade = CascadeType.ALL)
	private User user;
	/**
	 * mappedBy points to the homeOwnersResource field on HORQuestion, which holds the link;
	 * cascade ALL carries saves and deletes on to the questions.
	 */
	@OneToMany(targetEntity = HORQuestion.class, cascade = CascadeType.ALL, mappedBy = "homeOwnersResource")
	private List<HORQuestion> questions;
	private String encryptedId;
	/**
	 * Transient: userName and password are not stored in the entity's table, so they stay null on
	 * an instance unless set on that same object.
	 */
	@Transient
	private String userName;
	@Transient
	private String password;
	
	/**
	 * Each construction draws a new 20-character string of letters and digits; with start and end
	 * both 0, the character range comes from the letters and numbers flags. A value set later
	 * through setEncryptedId replaces it.
	 */
	public HomeOwnersResource(){
		setEncryptedId(RandomStringUtils.random(20, 0, 0, true, true, null, RANDOM));
		serviceName = "Home Owners Resource";
		serviceId = "homeOwnersResource";
	}

	/**
	 * Casts the argument to PropertyInputConditions, so other types throw ClassCastException, and
	 * returns a LinkedHashMap so the fields come out in put order. Unlike the appointment and
	 * restricted builders, the client email message here reads Email Required, the phone field has
	 * a required message, and a closing date field is added last.
	 */
	@Override
	public Map<String, Element> getInputFields(Object inputConditions) {
		PropertyInputConditions propertyInputConditions = (PropertyInputConditions) inputConditions;
		Map<String, Element> inputs = new LinkedHashMap<>();
		String inspectorNamesArray = "inspectorNameArray";
		String streetsArray = "addressArray";
		
		// A property id of 0 means a new entry: with company id 7 the address handler becomes
		// codeAddress(); getExistingProperties(this,7), and any non-zero property id gives only
		// codeAddress();.
		boolean isEditing =  propertyInputConditions.getPropertyId() != 0;
		String addressEvents = (isEditing ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + propertyInputConditions.getCompanyId() + ")");
		String agentEmailsArray = "buyersAgentEmailArray";
		
		inputs.put("confirmationNumber",  new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		inputs.put("propertyId",  new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		inputs.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		inputs.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		
		// Built and given its focus and blur handlers before being put, so it lands right after
		// the client name fields.
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required",
				"", streetsArray);
		address.getAttributes().put("onfocus", addressEvents);
		address.getAttributes().put("onblur", addressEvents);
		inputs.put("address", address);
		
		inputs.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, propertyInputConditions.getFormName()));
		inputs.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		inputs.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		inputs.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", 50));
		inputs.put("buyersAgentEmail", new AutoCompleteText("buyersAgentEmail", "Buyers Agent Email", false, Validation.EMAIL, "*Email Required", "*Email required in XXX@XXX.XXX format", agentEmailsArray, 50));
		inputs.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", false, Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		inputs.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		inputs.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		// A plain text field validated as DATE rather than a DatePicker; its label marks it
		// optional, and its required message is blank.
		inputs.put("closingDate", new Text("closingDate", "Closing Date(Optional)", false, Validation.DATE, "", "*Date must be in MM/DD/YYYY format"));
		return inputs;
	}

	/**
	 * Same fields, keys and address handlers as getRestrictedInputFields, with no closing date;
	 * edits meant for both forms must be made in both methods.
	 */
	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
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

	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions) {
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
	 * Returns a new empty map, so no lead-sales inputs exist for this product.
	 */
	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		return new HashMap<>();
	}
	/**
	 * All four value setters do nothing, so submitted values are not copied onto this product.
	 */
	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}
	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}
	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}
	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}
	
	/**
	 * Each value getter returns a fresh empty HashMap that the caller may fill without affecting
	 * other callers.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}
	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}
	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}
	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		return new HashMap<>();
	}
	
	/**
	 * Returns the fixed horClass name for every instance.
	 */
	@Override
	public String getHtmlClass() {
		return CLASS;
	}
	
	public User getUser() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Creates and keeps an empty list when the field is null, so callers can add questions at
	 * once; the list returned is the one stored on the entity.
	 */
	public List<HORQuestion> getQuestions() {
		if(questions == null) questions = new ArrayList<>();
		return questions;
	}

	public void setQuestions(List<HORQuestion> questions) {
		this.questions = questions;
	}

	/**
	 * Holds the random 20-character string of letters and digits made in the constructor, unless
	 * it has been replaced through setEncryptedId.
	 */
	public String getEncryptedId() {
		return encryptedId;
	}

	public void setEncryptedId(String encryptedId) {
		this.encryptedId = encryptedId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Reads the transient field, so it is null unless it was set on this same object.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
