/*
 * Alarm lead entity tied to a property: it builds the form element maps for the general,
 * restricted, lead-sales and appointment screens, and writes submitted string maps back onto
 * itself and its property. Each get*InputFields method returns elements keyed by form field name.
 * The matching get*Values methods return current values under the same keys, and the set*Values
 * methods parse those keys back. Which fields appear and which values are written depends on two
 * things: whether the lead has any campaign assignments, and whether the property's new-leads
 * program is internal alarm sales or the remarketed program. Setters for the disposition, paid
 * amount and assignee carry side effects: a change log entry, a forced Sold disposition and an
 * assignment timestamp.
 */
package net.telrenor.data.products;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;

import net.telrenor.data.FieldChangeEvents;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadCallNotes;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.telrenor.servlets.employees.leads.sales.CreateCallEvent;
import net.telrenor.servlets.employees.leads.sales.DeleteLeadCallEvent;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateTimePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.html.TimePicker;
import net.rws.common.html.Zipcode;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Persisted lead that inherits property, service and field-change-event state from Product; the
 * constructor fixes the service name and id for every instance.
 */
@Entity
public class Lead extends Product
{
	private static final long serialVersionUID = -1188685356680754324L;
	static private Logger				  log			 = Logger.getLogger(Lead.class);
	/**
	 * CSS class value that setClass adds to selected form elements and that getHtmlClass returns.
	 */
	private static final String CLASS = "leadClass";

	private String	                        encryptedId;
	private boolean	                        approved;
	private String	                        originatingIP;
	/**
	 * Lazily loaded and cascaded on every operation; getPurchasedItems replaces a null list with
	 * an empty one, so callers never see null.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, targetEntity = LeadProductSale.class)
	private List<LeadProductSale>	        purchasedItems;
	@Column(length = 2000)
	private String	                        notes;
	/* bidirectional */
	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, targetEntity = LeadCallNotes.class, mappedBy = "lead")
	@OrderBy("id")
	private List<LeadCallNotes>	        callNotes;
	/* fields used in lead management screen */
	@OneToOne(fetch = FetchType.LAZY, targetEntity = User.class)
	private User	                        assignedTo;
	/**
	 * Written by setAssignedTo whenever the assignee changes, and cleared when the assignee is set
	 * to null; setAssignedOn writes it directly without those checks.
	 */
	private Date	                        assignedOn;
	/**
	 * Changes made through setDisposition are also recorded as field change events; setPaid can
	 * force this to Sold.
	 */
	private Disposition	                  disposition;
	/**
	 * Only written by setPayout; getValues returns it as leadPayout, formatted with two decimals.
	 */
	private float	                        payout;
	/**
	 * A nonzero value set through setPaid also forces the disposition to Sold.
	 */
	private float	                        paid;
	private Date	                        callBackDate;
	/**
	 * Owned by LeadCallEvent.lead and cascaded; the call events table shows these oldest first
	 * through orderLeadCallEvents.
	 */
	@OneToMany(mappedBy = "lead", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = LeadCallEvent.class)
	private List<LeadCallEvent>	        callEvents;
	/**
	 * Holds the submitted survey choice, "" or "1" to "5", from the select built in the lead sales
	 * view.
	 */
	private String	                        inspectorSurvey;
	@Column(length = 1000)
	private String	                        inspectionComments;
	/**
	 * Set from the presence of the alarmEquipment key in a submitted map, not from that key's
	 * value.
	 */
	private boolean	                        alarmEquipmentInHome;

	/**
	 * An empty list means the lead has not been distributed to a campaign, which changes the
	 * fields the lead sales view builds and the values it saves.
	 */
	@OneToMany(mappedBy = "lead", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = CampaignAssignment.class)
	private List<CampaignAssignment>	  campaignAssignments;

	/**
	 * Compared exactly with the new-leads program description; a match hides the inspection,
	 * closing and survey fields and skips saving the survey values.
	 */
	public static final String				        REMARKETED_LEADS	= "Remarketed Leads";

	public Lead()
	{
		serviceName = "Alarm Lead";
		serviceId = "inspectionLead";
	}

	/**
	 * alternateClientPhoneNumber is read without a containsKey check, so every map passed in must
	 * contain that key; every builder in this class adds it. The other five keys get the class
	 * only when present.
	 */
	private void setClass(Map<String, Element> values)
	{
		values.get("alternateClientPhoneNumber").getAttributes().put("class", CLASS);

		if (values.containsKey("leadNotes"))
			values.get("leadNotes").getAttributes().put("class", CLASS);
		if (values.containsKey("assignedTo"))
			values.get("assignedTo").getAttributes().put("class", CLASS);
		if (values.containsKey("disposition"))
			values.get("disposition").getAttributes().put("class", CLASS);
		if (values.containsKey("leadPaid"))
			values.get("leadPaid").getAttributes().put("class", CLASS);
		if (values.containsKey("leadPayout"))
			values.get("leadPayout").getAttributes().put("class", CLASS);
		if (values.containsKey("alarmEquipment"))
			values.get("alarmEquipment").getAttributes().put("class", CLASS);
	}

	/**
	 * The argument must be a PropertyInputConditions, or the cast throws ClassCastException. The
	 * LinkedHashMap keeps fields in insertion order. Call notes are shown only for undistributed
	 * leads in internal alarm sales programs that already have at least one note.
	 */
	@Override
	public Map<String, Element> getInputFields(Object object)
	{
		PropertyInputConditions inputConditions = (PropertyInputConditions) object;
		Map<String, Element> values = new LinkedHashMap<String, Element>();
		PersistenceInterface pi = inputConditions.getPi();
		String inspectorNamesArray = "inspectorNameArray";

		String addressArray = "addressArray";
		// The phone number is required only when a new-leads program is present and that program
		// asks for a phone number.
		boolean phoneNumberRequired = inputConditions.getNewLeadsProgram() != null && inputConditions.getNewLeadsProgram().isRequiresPhoneNumber();
		// A propertyId of 0 means a new lead. New leads also call getExistingProperties with the
		// company id when the address field gains or loses focus; existing leads only run
		// codeAddress.
		boolean editingLead = inputConditions.getPropertyId() != 0;
		String action = editingLead ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + inputConditions.getCompanyId() + ")";

		User assignedTo = getProperty() != null && getProperty().getLead() != null ? getProperty().getLead().getAssignedTo() : null;

		values.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		values.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		values.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		values.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", addressArray);
		address.getAttributes().put("onfocus", action);
		address.getAttributes().put("onblur", action);
		values.put("address", address);
		values.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, inputConditions.getFormName()));
		values.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		values.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		values.put("clientEmail", new Text("clientEmail", "Client Email", true, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		values.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", phoneNumberRequired, Validation.PHONE, "*Phone number is required", "*Phone number required in DDD-DDD-DDDD format"));
		values.put("alternateClientPhoneNumber", new Text("alternateClientPhoneNumber", "Alternate Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		values.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		values.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		values.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		// The labels Buyer and Seller map to the submitted values "T" and "F".
		Input service = new Select("serviceFor", "Performed Service For", true, Validation.STRING, "", "");
		((Select) service).getPossibleValues().put("Buyer", "T");
		((Select) service).getPossibleValues().put("Seller", "F");
		values.put("serviceFor", service);
		values.put("alarmEquipment", new CheckBox("alarmEquipment", "Alarm System Currently in Home?"));

		// A distributed lead shows its campaign names, with a Campaign Info link, as one read-only
		// element.
		if (getCampaignAssignments().size() != 0)
		{
			MultiElement leadRecipient = new MultiElement(new ArrayList<Element>(), "Lead Recipient");
			leadRecipient.getElements().add(new Element(getCampaignNames(inputConditions.getPropertyId())));
			values.put("leadRecipient", leadRecipient);
		}

		/* code for Lead Call Event */
		values.put("disposition", CreateCallEvent.getDispositionSelect(false, null));
		/* code for Lead Call Notes */
		if (getCampaignAssignments().size() == 0 && getProperty() != null && getProperty().getNewLeadsProgram() != null && getProperty().getNewLeadsProgram().isInternalAlarmSales())
			if (getCallNotes().size() != 0)
				values.put("leadNotesTable", CreateCallEvent.getLeadCallNotesTable(getCallNotes()));

		// This call must come after every field is added, since setClass only tags keys already in
		// the map.
		setClass(values);
		return values;
	}

	/**
	 * Same address and client fields as getInputFields, but the phone number is always required,
	 * and the disposition is a plain text field instead of a select. There are no campaign, notes
	 * or assignment fields.
	 */
	@Override
	public Map<String, Element> getRestrictedInputFields(Object object)
	{
		PropertyInputConditions inputConditions = (PropertyInputConditions) object;
		Map<String, Element> values = new LinkedHashMap<String, Element>();
		String inspectorNamesArray = "inspectorNameArray";

		boolean editingLead = inputConditions.getPropertyId() != 0;
		String action = editingLead ? "codeAddress();" : "codeAddress(); getExistingProperties(this," + inputConditions.getCompanyId() + ")";
		String addressArray = "addressArray";
		AutoCompleteText address = new AutoCompleteText("address", "Address", true, Validation.STRING, "*Address Required", "", addressArray);
		address.getAttributes().put("onfocus", action);
		address.getAttributes().put("onblur", action);

		values.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		values.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		values.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		values.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		values.put("address", address);
		values.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, inputConditions.getFormName()));
		values.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		values.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		values.put("clientEmail", new Text("clientEmail", "Client Email", true, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		values.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", true, Validation.PHONE, "*Phone number is required", "*Phone number required in DDD-DDD-DDDD format"));
		values.put("alternateClientPhoneNumber", new Text("alternateClientPhoneNumber", "Alternate Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		values.put("inspectorName", new AutoCompleteText("inspectorName", "Inspector Name", false, Validation.STRING, "", "", inspectorNamesArray));
		values.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
		values.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		Input service = new Select("serviceFor", "Performed Service For", true, Validation.STRING, "", "");
		((Select) service).getPossibleValues().put("Buyer", "T");
		((Select) service).getPossibleValues().put("Seller", "F");
		values.put("serviceFor", service);
		values.put("disposition", new Text("disposition", "Lead Sale Disposition", false, Validation.STRING, "", "", true));
		values.put("alarmEquipment", new CheckBox("alarmEquipment", "Alarm System Currently in Home?"));

		setClass(values);
		return values;
	}

	/**
	 * The assignee is set only when the assignedTo key is present, and its value must then be a
	 * decimal id, or Long.parseLong throws. The disposition, paid amount, notes and survey are
	 * written only for internal alarm sales programs.
	 */
	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
		String assignedToString = (String) values.get("assignedTo");
		if (assignedToString != null)
		{
			// The new User carries only the id. setAssignedTo compares it to the current assignee
			// with equals to decide whether to restamp assignedOn.
			long assignedToId = Long.parseLong(assignedToString);
			User assignedTo = new User();
			assignedTo.setId(assignedToId);
			setAssignedTo(assignedTo);
		}
		// getProperty() is dereferenced here before the null check below, so the property must be
		// set before calling.
		getProperty().setAlternatePhoneNumber((String) values.get("alternateClientPhoneNumber"));
		setAlarmEquipmentInHome(values.containsKey("alarmEquipment"));

		/* lead call event values for internal alarm sales programs */
		if (getProperty() != null && getProperty().getNewLeadsProgram() != null && getProperty().getNewLeadsProgram().isInternalAlarmSales())
		{
			// An absent disposition becomes null. A present value must exactly match a Disposition
			// constant name, or valueOf throws IllegalArgumentException.
			Disposition disposition = values.get("disposition") != null ? Disposition.valueOf((String) values.get("disposition")) : null;
			
			/* save notes as a separate call notes entry */
			String leadNotes = (String) values.get("leadNotes");
			// Blank or whitespace-only notes are skipped. Any other text is saved at once through
			// the persistence interface as a new LeadCallNotes row, rather than being written to
			// the notes field.
			if (leadNotes != null && leadNotes.trim().length() > 0)
			{
				LeadCallNotes cNotes = new LeadCallNotes();
				cNotes.setUser(inputConditions.getCurrentUser());
				cNotes.setNotes(leadNotes);
				cNotes.setLead(this);
				inputConditions.getPi().save(cNotes);
			}
			// The disposition is set before the paid amount so that a nonzero payment wins. For
			// example, disposition Call_Back with leadPaid "25.00" logs Call_Back, then
			// setPaid(25) switches to Sold and logs a second change.
			setDisposition(disposition);
			if (values.containsKey("leadPaid"))
				setPaid(Float.parseFloat((String) values.get("leadPaid")));
			
			
			// The company preference decides whether the inspection notes and survey keys are
			// copied; when it is on, absent keys overwrite both fields with null.
			if (getProperty().getCompany().getCompanyPreferences().isCompanySurveyOnLeadsCall())
			{
				setInspectionComments((String) values.get("inspectionNotes"));
				setInspectorSurvey((String) values.get("inspectionSurvey"));
			}
		}
	}

	@Override
	public String getHtmlClass()
	{
		return CLASS;
	}

	/**
	 * Keys mirror the input field names so that forms can be prefilled. The assignee is given as
	 * its id, or "" when unassigned, and the paid and payout amounts are formatted to two
	 * decimals.
	 */
	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		// Like setValues, this dereferences the property before any null check.
		values.put("alternateClientPhoneNumber", getProperty().getAlternatePhoneNumber());
		/* set lead call event properties */
		if (getProperty() != null && getProperty().getNewLeadsProgram() != null && getProperty().getNewLeadsProgram().isInternalAlarmSales())
		{
			values.put("assignedTo", getAssignedTo() != null ? getAssignedTo().getId() : "");
			// The disposition key is left out entirely when no disposition is set.
			if (getDisposition() != null)
				values.put("disposition", getDisposition().toString());
			values.put("leadPaid", FormatUtility.formatPrice(getPaid(), 2));
			values.put("leadPayout", FormatUtility.formatPrice(getPayout(), 2));
			values.put("inspectionSurvey", getInspectorSurvey());
			values.put("inspectionNotes", getInspectionComments());
		}

		values.put("alarmEquipment", isAlarmEquipmentInHome());
		return values;
	}

	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions)
	{
		return getValues(inputConditions);
	}

	/**
	 * Only the alternate phone number and the alarm flag are written. setLeadSalesValues and
	 * setAppointmentValues reuse this method for those two fields.
	 */
	@Override
	public void setValuesRestricted(Map<String, Object> inputValues, PropertyInputConditions inputConditions)
	{
		getProperty().setAlternatePhoneNumber((String) inputValues.get("alternateClientPhoneNumber"));

		setAlarmEquipmentInHome(inputValues.containsKey("alarmEquipment"));
	}

	public void setEncryptedId(String encryptedId)
	{
		this.encryptedId = encryptedId;
	}

	public String getEncryptedId()
	{
		return encryptedId;
	}

	public boolean isApproved()
	{
		return approved;
	}

	public void setApproved(boolean approved)
	{
		this.approved = approved;
	}

	public String getOriginatingIP()
	{
		return originatingIP;
	}

	public void setOriginatingIP(String originatingIP)
	{
		this.originatingIP = originatingIP;
	}

	public List<LeadProductSale> getPurchasedItems()
	{
		if (purchasedItems == null)
			purchasedItems = new ArrayList<LeadProductSale>();
		return purchasedItems;
	}

	public void setPurchasedItems(List<LeadProductSale> purchasedItems)
	{
		this.purchasedItems = purchasedItems;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public User getAssignedTo()
	{
		return assignedTo;
	}

	/**
	 * Assigning null clears assignedOn. Assigning a user equal to the current one keeps the old
	 * timestamp, and any other user stamps the current time.
	 */
	public void setAssignedTo(User assignedTo)
	{
		if (assignedTo == null)
			this.assignedOn = null;
		else if (!assignedTo.equals(this.assignedTo))
			this.assignedOn = new Date();

		this.assignedTo = assignedTo;
	}

	public Disposition getDisposition()
	{
		return disposition;
	}

	/**
	 * A change event is logged only when the value differs. For example, Sold to Sold logs
	 * nothing, null to Sold logs old null and new "Sold", and Sold to null logs old "Sold" and new
	 * null. The events are only added to the inherited list here, not saved.
	 */
	public void setDisposition(Disposition disposition)
	{
		if ((disposition != null && !disposition.equals(getDisposition())) ||
		    (disposition == null && disposition != getDisposition()))
		{
			FieldChangeEvents event = new FieldChangeEvents();
			event.setFieldName("disposition");
			event.setNewValue(disposition != null ? disposition.toString() : null);
			// The old value is read before the assignment below overwrites it.
			event.setOldValue(this.disposition != null ? this.disposition.toString() : null);

			getFieldChangeEvents().add(event);
		}
		this.disposition = disposition;
	}

	public float getPaid()
	{
		return paid;
	}

	/**
	 * Zero leaves the disposition alone; any other amount, including a negative one, forces Sold.
	 * The amount is stored in either case.
	 */
	public void setPaid(float paid)
	{
		/*
		 * if an amount was paid, then the disposition must be sold - auto set
		 * disposition
		 */
		if (paid != 0f && !Disposition.Sold.equals(getDisposition()))
			setDisposition(Disposition.Sold);
		this.paid = paid;
	}

	public Date getCallBackDate()
	{
		return callBackDate;
	}

	public void setCallBackDate(Date callBackDate)
	{
		this.callBackDate = callBackDate;
	}

	public List<LeadCallEvent> getCallEvents()
	{
		if (callEvents == null)
			callEvents = new ArrayList<LeadCallEvent>();
		return callEvents;
	}

	public void setCallEvents(List<LeadCallEvent> callEvents)
	{
		this.callEvents = callEvents;
	}

	/**
	 * Returns users whose role is in the lead sales role list, ordered by last name. Without an
	 * assignee only active users match. With one, the OR criterion matches users that are active
	 * or whose id equals the assignee's.
	 */
	private List<User> getAssignedToUsers(PersistenceInterface pi, User assignedTo)
	{
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		searchCriteria.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		searchCriteria.add(new SearchCriteria("role", ServletConstants.LEAD_SALES_ROLES, SearchCriteria.searchTypes.IN));
		if (assignedTo != null)
			searchCriteria.add(new SearchCriteria("or", new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY), new SearchCriteria("id", assignedTo.getId(), SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));
		else
			searchCriteria.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
		return pi.searchClassByCriteria(User.class, searchCriteria);
	}

	// ***************** LEAD SALES VIEW **********************
	/* lead sales inputs */
	@Override
	public Map<String, Element> getLeadSalesInputFields(Object object)
	{
		// There are three layouts. A distributed lead gets a disposition select, the call events
		// and the product table. An undistributed lead in an internal alarm sales program also
		// gets assignment, call-back, paid and survey inputs. Other leads get neither block.
		// Purchased products, notes and the add-notes box follow in every case.
		PropertyInputConditions inputConditions = (PropertyInputConditions) object;
		PersistenceInterface pi = inputConditions.getPi();

		Map<String, Element> values = new LinkedHashMap<String, Element>();
		// True only when the program's description is exactly "Remarketed Leads"; a missing
		// property or program gives false.
		boolean isRemarketing = getProperty() != null && getProperty().getNewLeadsProgram() != null && REMARKETED_LEADS.equals(getProperty().getNewLeadsProgram().getDescription());

		// Available products are looked up by the property's zip code, or by null when there is no
		// property.
		List<LeadProduct> products = CreateCallEvent.getAvailableProducts(pi, getProperty() != null ? getProperty().getZipcode() : null);
		/* the currently assigned user stays selectable even if inactive */
		User assignedTo = getProperty() != null && getProperty().getLead() != null ? getProperty().getLead().getAssignedTo() : null;

		values.put("confirmationNumber", new Hidden("confirmationNumber", "", false, Validation.INTEGER, "", ""));
		values.put("propertyId", new Hidden("propertyId", "", false, Validation.INTEGER, "", ""));
		// Shown as a hidden field here, unlike the Buyer/Seller select on the other screens, so
		// the stored value is carried through unchanged.
		values.put("serviceFor", new Hidden("serviceFor", "", true, "", ""));
		values.put("clientFirstName", new Text("clientFirstName", "Client First Name", true, Validation.STRING, "*Client's First Name Required", ""));
		values.put("clientLastName", new Text("clientLastName", "Client Last Name", true, Validation.STRING, "*Client's Last Name Required", ""));
		Text address = new Text("address", "Address", true, Validation.STRING, "*Address Required", "");
		values.put("address", address);
		values.put("zipcode", new Zipcode("zipcode", "Zip/Postal Code", true, inputConditions.getFormName()));
		values.put("city", new Text("city", "City", true, Validation.STRING, "*City Required", ""));
		values.put("state", new Text("state", "State/Province", true, Validation.STATE, "*State Required", "*Use 2 digit abreviation"));
		// The client email is optional on this screen, though it is required on the general and
		// restricted ones.
		values.put("clientEmail", new Text("clientEmail", "Client Email", false, Validation.EMAIL, "*Client Email Required", "*Email required in XXX@XXX.XXX format", 50));
		values.put("clientPhoneNumber", new Text("clientPhoneNumber", "Phone Number", true, Validation.PHONE, "*Phone number is required", "*Phone number required in DDD-DDD-DDDD format"));
		values.put("alternateClientPhoneNumber", new Text("alternateClientPhoneNumber", "Alternate Phone Number", false, Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));

		// Remarketed leads have no inspection or closing date inputs.
		if (!isRemarketing)
		{
			values.put("inspectionDate", new DatePicker("inspectionDate", "Inspection Date", true, "*Inspection Date Required", "*Date must be in MM/DD/YYYY format"));
			values.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
			values.put("closingDate", new DatePicker("closingDate", "Closing Date", false, "", "*Date must be in MM/DD/YYYY format"));
		}

		values.put("squareFootage", new Text("squareFootage", "Square Footage", false, Validation.INTEGER, "", "*Must be a number"));
		values.put("alarmEquipment", new CheckBox("alarmEquipment", "Alarm System Currently in Home?"));
		if (getCampaignAssignments().size() != 0)
		{

			MultiElement leadRecipient = new MultiElement(new ArrayList<Element>(), "Lead Recipient");
			leadRecipient.getElements().add(new Element(getCampaignNames(inputConditions.getPropertyId())));
			values.put("leadRecipient", leadRecipient);
		}

		// A distributed lead's product table is built with the current user. The undistributed
		// branch below passes null instead.
		if (getCampaignAssignments().size() != 0)
		{
			/* lead management call event properties */
			values.put("disposition", CreateCallEvent.getDispositionSelect(false, null));
			/* show list of lead management call events */
			values.put("leadCallEvents", getCallEventsTable(this, inputConditions.getTimezone()));

			if (products.size() > 0)
				/* display available products for purchase */
				values.put("availableProducts", CreateCallEvent.getAvailableProductsTable(products, getProperty(), inputConditions.getCurrentUser()));
		}
		/* if lead has not been distributed to a campaign */
		else if (getCampaignAssignments().size() == 0 && getProperty() != null && getProperty().getNewLeadsProgram() != null && getProperty().getNewLeadsProgram().isInternalAlarmSales())
		{
			// The assignee list keeps the current assignee selectable even when that user is
			// inactive.
			values.put("assignedTo", getAssignedToSelect(getAssignedToUsers(pi, assignedTo)));
			/* lead management call event properties */
			values.put("disposition", CreateCallEvent.getDispositionSelect(false, null));
			values.put("callBackDate", new DateTimePicker("callBackDate", "Call Back Date", false, "*Call Back Date Required", "*Call Back Date required in MM/DD/YYYY format"));
			// This field is required, so a zero amount must be entered explicitly; a nonzero
			// amount later forces the Sold disposition through setPaid.
			values.put("leadPaid", new Text("leadPaid", "Lead Paid:", true, Validation.CURRENCY, "*Value required.  Enter 0 if not paid", "*Must be a dollar amount for how much was paid to us"));
			/* inspection survey inputs */
			if (!isRemarketing)
			{
				// The option labels equal their values, so the stored survey is the string "" or
				// "1" through "5".
				Select inspectorSurvey = new Select("inspectionSurvey", "Inspection Survey", false, "", "");
				inspectorSurvey.getPossibleValues().put("", "");
				inspectorSurvey.getPossibleValues().put("1", "1");
				inspectorSurvey.getPossibleValues().put("2", "2");
				inspectorSurvey.getPossibleValues().put("3", "3");
				inspectorSurvey.getPossibleValues().put("4", "4");
				inspectorSurvey.getPossibleValues().put("5", "5");
				values.put("inspectionSurvey", inspectorSurvey);
				values.put("inspectionNotes", new TextArea("inspectionNotes", "Comments on Inspection", false, "", "", 600, 100));
			}
			/* show list of lead management call events */
			values.put("leadCallEvents", getCallEventsTable(this, inputConditions.getTimezone()));
			
			if (products.size() > 0)
				/* display available products for purchase */
				values.put("availableProducts", CreateCallEvent.getAvailableProductsTable(products, getProperty(), null));
		}

		
		/* show purchased products */
		if (getPurchasedItems().size() > 0)
			values.put("purchasedProducts", CreateCallEvent.getPurchasedProductsTable(getPurchasedItems()));

		/* show Lead Notes table */
		if (getCallNotes().size() > 0)
			values.put("leadNotesTable", CreateCallEvent.getLeadCallNotesTable(getCallNotes()));
		/* lead call notes */
		values.put("leadNotes", new TextArea("leadNotes", "Add Notes", false, "", "", 600, 150));

		// Tags the sales-only keys, such as leadNotes, assignedTo and leadPaid, that the other
		// builders never add.
		setClass(values);
		return values;
	}

	/* lead sales inputs */
	@Override
	public void setLeadSalesValues(Map<String, Object> inputValues, PropertyInputConditions inputConditions)
	{
		// The call-back date and the disposition are overwritten on every submission, using
		// whatever the parse returns for a missing or empty value.
		String callBackDateString = (String) inputValues.get("callBackDate");
		Date callBackDate = FormatUtility.getDateTimeFromString(callBackDateString);
		Disposition disposition = inputValues.get("disposition") != null ? Disposition.valueOf((String) inputValues.get("disposition")) : null;

		/* callcenter cannot re-assign leads */
		String assignedToString = (String) inputValues.get("assignedTo");
		// A missing current user counts as not call center, so that user may reassign.
		boolean isCallCenter = inputConditions.getCurrentUser() != null ? "callcenter".equals(inputConditions.getCurrentUser().getRole()) : false;
		if (!isCallCenter && assignedToString != null)
		{
			long assignedToId = Long.parseLong(assignedToString);
			User assignedTo = new User();
			assignedTo.setId(assignedToId);
			setAssignedTo(assignedTo);
		}

		// Writes the alternate phone number and the alarm equipment flag.
		setValuesRestricted(inputValues, inputConditions);

		setCallBackDate(callBackDate);
		// An absent disposition clears the stored one and, when one was set, logs that change.
		setDisposition(disposition);
		
		/* save notes as a separate call notes entry */
		String leadNotes = (String) inputValues.get("leadNotes");
		if (leadNotes != null && leadNotes.trim().length() > 0)
		{
			LeadCallNotes cNotes = new LeadCallNotes();
			cNotes.setUser(inputConditions.getCurrentUser());
			cNotes.setNotes(leadNotes);
			cNotes.setLead(this);
			inputConditions.getPi().save(cNotes);
		}
		
		// Both fields are overwritten only when getLeadSalesInputFields draws them, so a form that
		// omits them keeps the stored values; a drawn field left blank clears its value.
		boolean isRemarketing = getProperty() != null && getProperty().getNewLeadsProgram() != null && REMARKETED_LEADS.equals(getProperty().getNewLeadsProgram().getDescription());
		if (getCampaignAssignments().size() == 0 && getProperty() != null && getProperty().getNewLeadsProgram() != null && getProperty().getNewLeadsProgram().isInternalAlarmSales() && !isRemarketing)
		{
			setInspectionComments((String) inputValues.get("inspectionNotes"));
			setInspectorSurvey((String) inputValues.get("inspectionSurvey"));
		}
		// Runs after setDisposition, so a nonzero amount overrides the submitted disposition with
		// Sold.
		if (inputValues.containsKey("leadPaid"))
			setPaid(Float.parseFloat((String) inputValues.get("leadPaid")));
	}

	/* lead sales gets */
	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
	{
		// Same map as getValues, plus the call-back date as a Date object rather than a formatted
		// string.
		Map<String, Object> values = getValues(inputConditions);
		values.put("callBackDate", getCallBackDate());
		return values;
	}

	/**
	 * The blank first option allows no selection. Each user is listed as "Last, First" and submits
	 * their id as a string.
	 */
	private Select getAssignedToSelect(List<User> users)
	{
		Select assignedTo = new Select("assignedTo", "Lead Assignment", false, "", "");
		assignedTo.getPossibleValues().put("", "");

		for (User user : users)
		{
			assignedTo.getPossibleValues().put(user.getLastName() + ", " + user.getFirstName(), user.getId() + "");
		}
		return assignedTo;
	}

	/**
	 * Returns true at the first purchase whose sold product has this product's id; an empty
	 * purchase list gives false.
	 */
	public static boolean hasPurchasedItem(LeadProduct product, List<LeadProductSale> purchases)
	{
		for (LeadProductSale purchase : purchases)
			if (purchase.getProductSold().getId() == product.getId())
				return true;
		return false;
	}

	/**
	 * Builds a seven-column grid: two full-width rows for a spacer and the title, then seven
	 * header cells. Each event then adds exactly seven cells: edit, caller, when, disposition,
	 * call back, duration and delete. Adding more or fewer cells per event would shift every later
	 * row out of line with the headers.
	 */
	private Table getCallEventsTable(Lead lead, String timezone)
	{
		List<Element> rows = new ArrayList<Element>();

		String createEventLink = "<a href=\"/isg/employees/leads/sales/CreateCallEvent?propertyId=" + lead.getProperty().getId() + "\">(Create Call Event)</a>";

		Element e = new Element("<br/>");
		e.setColspan(7);
		rows.add(e);
		e = new Element("<b>Call Events" + createEventLink + "</b>");
		e.setColspan(7);
		rows.add(e);
		e = new Element("");
		e.setWidth("50px");
		rows.add(e);
		e = new Element("<b>Caller</b>");
		e.setWidth("250px");
		rows.add(e);
		e = new Element("<b>When</b>");
		e.setWidth("175px");
		rows.add(e);
		e = new Element("<b>Disposition</b>");
		e.setWidth("150px");
		rows.add(e);
		e = new Element("<b>Call Back</b>");
		e.setWidth("150px");
		rows.add(e);
		e = new Element("<b>Duration</b>");
		e.setWidth("100px");
		rows.add(e);
		e = new Element("");
		e.setWidth("50px");
		rows.add(e);

		for (LeadCallEvent event : orderLeadCallEvents(lead.getCallEvents()))
		{
			rows.add(new Element("<a href=\"/isg/employees/leads/sales/EditCallEvent?id=" + event.getId() + "\" >Edit</a>"));
			// Caller names are HTML-escaped before being placed in the markup.
			rows.add(new Element(escapeHtml(event.getCaller().getLastName()) + ", " + escapeHtml(event.getCaller().getFirstName())));
			// The creation time is shown in the requested time zone; the call-back time below is
			// formatted without one.
			rows.add(new Element(FormatUtility.getDateTimeString(event.getDateCreated(), TimeZone.getTimeZone(timezone))));
			rows.add(new Element(event.getDisposition().toString()));
			// A call-back time is shown only for the five follow-up dispositions, and only when a
			// date is set; all others get an empty cell.
			if ((   Disposition.Interested.equals(event.getDisposition()) ||
					Disposition.New_Lead.equals(event.getDisposition()) ||
					Disposition.Call_Back.equals(event.getDisposition()) ||
					Disposition.Left_Message.equals(event.getDisposition()) ||
					Disposition.No_Answer.equals(event.getDisposition())) &&
					event.getCallBackDate() != null)
				rows.add(new Element(FormatUtility.getDateTimeString(event.getCallBackDate())));
			else
				rows.add(new Element(""));
			// A duration of -1 means none was recorded, and the cell is left blank.
			if (event.getDuration() != -1)
				rows.add(new Element(FormatUtility.getTimeFromSeconds(event.getDuration())));
			else
				rows.add(new Element(""));
			
			// The delete link asks for confirmation and then redirects back to the ManageLead page
			// for this property.
			rows.add(new Element("<a onclick=\"return confirm('Click Ok to Delete Call Event');\" href=\"" + DeleteLeadCallEvent.FORM_ACTION + "?id=" + event.getId() + "&redirect=/isg/employees/leads/sales/ManageLead?propertyId=" + lead.getProperty().getId() + "\">Delete</a>"));
		}

		e = new Element("<br/>");
		e.setColspan(7);
		rows.add(e);

		Table table = new Table(rows, 7);
		table.getAttributes().put("align", "center");
		return table;
	}

	// @formatter:off
	private List<LeadCallEvent> orderLeadCallEvents(List<LeadCallEvent> events)
	{
		// Insertion sort into a new list, oldest first, leaving the input list untouched.
		List<LeadCallEvent> sorted = new ArrayList<LeadCallEvent>();
		
		for (LeadCallEvent event : events)
		{
			Date dateCreated = event.getDateCreated();
			
			int index = 0;
			for (LeadCallEvent sortedEvent : sorted)
			{
				// Each event goes before the first sorted event created strictly later, so equal
				// times keep their input order. For example, times 3, 1, 2 give [3], then [1, 3],
				// then [1, 2, 3].
				if (sortedEvent.getDateCreated().after(dateCreated))
					break;
				index++;
			}
			
			sorted.add(index, event);
		}
		
		return sorted;
	}
	// @formatter:on
	
	/* appointment inputs */
	@Override
	public Map<String, Element> getAppointmentInputFields(Object object)
	{
		// This re-put of inspectionStartTime replaces the value but keeps its original position,
		// because LinkedHashMap does not reorder on re-insertion.
		Map<String, Element> values = getRestrictedInputFields(object);
		values.put("inspectionStartTime", new TimePicker("inspectionStartTime", "Inspection Start Time", false, "", ""));
		return values;
	}

	@Override
	public void setAppointmentValues(Map<String, Object> inputValues, PropertyInputConditions inputConditions)
	{
		// Appointment screens write only the alternate phone number and the alarm flag.
		setValuesRestricted(inputValues, inputConditions);
	}

	/* appointment gets */
	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions)
	{
		return getValuesRestricted(inputConditions);
	}

	public String getInspectorSurvey()
	{
		return inspectorSurvey;
	}

	public void setInspectorSurvey(String inspectorSurvey)
	{
		this.inspectorSurvey = inspectorSurvey;
	}

	public String getInspectionComments()
	{
		return inspectionComments;
	}

	public void setInspectionComments(String inspectionComments)
	{
		this.inspectionComments = inspectionComments;
	}

	public float getPayout()
	{
		return payout;
	}

	public void setPayout(float payout)
	{
		this.payout = payout;
	}

	public boolean isAlarmEquipmentInHome()
	{
		return alarmEquipmentInHome;
	}

	public void setAlarmEquipmentInHome(boolean alarmEquipmentInHome)
	{
		this.alarmEquipmentInHome = alarmEquipmentInHome;
	}

	/**
	 * Never returns null. Loaded notes are ordered by id, and the list created here is kept on the
	 * field.
	 */
	public List<LeadCallNotes> getCallNotes()
	{
		if (callNotes == null)
			callNotes = new ArrayList<LeadCallNotes>();
		return callNotes;
	}

	public void setCallNotes(List<LeadCallNotes> callNotes)
	{
		this.callNotes = callNotes;
	}

	public Date getAssignedOn()
	{
		return assignedOn;
	}

	public void setAssignedOn(Date assignedOn)
	{
		this.assignedOn = assignedOn;
	}
	
	/**
	 * Escapes each campaign name and follows it with ", ", then appends a Campaign Info popup link
	 * for the given property. For example, campaigns A and B give "A, B, " plus the link. No
	 * assignments give "".
	 */
	public String getCampaignNames(long propertyId)
	{	
		String campaignNames = "";
		for (CampaignAssignment campaignAssignment : getCampaignAssignments())
		{
			campaignNames += escapeHtml(campaignAssignment.getLeadRecipientCampaign().getCampaignName()) + ", ";
		}

		// The string is non-empty whenever at least one assignment exists, even with an empty
		// name, because the separator is always appended.
		if ((campaignNames.length()) > 0)
			campaignNames += "<a href=\"\" onclick=\"document.getElementById('popup').style.width='850px'; return loadDefaultPopup('/isg/employees/leads/campaigninfo.jsf?propertyId=" + propertyId + "');\">Campaign Info</a>";

		return campaignNames;
	}

	/**
	 * Null passes through as null. O'Brien & Co becomes O&#39;Brien &amp; Co.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			// Only these five characters are replaced; every other character is copied unchanged.
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Never returns null; the empty list created here is stored on the field, so items added to it
	 * stay on this entity.
	 */
	public List<CampaignAssignment> getCampaignAssignments()
	{
		if (campaignAssignments == null)
			campaignAssignments = new ArrayList<CampaignAssignment>();
		return campaignAssignments;
	}

	public void setCampaignAssignments(List<CampaignAssignment> campaignAssignments)
	{
		this.campaignAssignments = campaignAssignments;
	}

	public boolean isCampaignAssigned()
	{
		return getCampaignAssignments().size() > 0;
	}

	/**
	 * Returns a new list of the assignments whose campaign belongs to the given lead recipient id;
	 * no match gives an empty list.
	 */
	public List<CampaignAssignment> getCampaignAssignmentsByLeadRecipient(long leadRecipientId)
	{
		List<CampaignAssignment> campaignAssignments = new ArrayList<CampaignAssignment>();

		for (CampaignAssignment campaignAssignment : getCampaignAssignments())
		{
			if (campaignAssignment.getLeadRecipientCampaign().getLeadRecipient().getId() == leadRecipientId)
			{
				campaignAssignments.add(campaignAssignment);
			}
		}
		return campaignAssignments;
	}

	/**
	 * Plain-text variant: the names are not escaped, and the delimiter follows every name,
	 * including the last, so ";" with A and B gives "A;B;".
	 */
	public String getCampaignNames(String delimeter)
	{
		String campaignNames = "";
		for (CampaignAssignment campaignAssignment : getCampaignAssignments())
		{
			campaignNames += campaignAssignment.getLeadRecipientCampaign().getCampaignName() + delimeter;
		}

		return campaignNames;
	}
}
