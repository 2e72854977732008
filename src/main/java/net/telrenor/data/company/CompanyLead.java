/*
 * JPA entity for a sales lead: contact details, the employee assigned to it, a status, a call-back
 * time, the services it is interested in and a map of call events. Annotations from the generic
 * config and style libraries point form fields at the static option methods here.
 * getLeadStatusOptions supplies the status choices. getUserList supplies the employee names, which
 * are loaded on first use by initializeUserLists and kept in static arrays. Those arrays are
 * shared by all instances and filled once per class load.
 */
package net.telrenor.data.company;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

@Entity
public class CompanyLead implements DBObject {
    /**
     * Status values. Each is stored in leadStatus as the text itself.
     */
    public static final String CALL_BACK = "Call Back";
    public static final String DISCONNECTED = "Disconnected";
    public static final String DO_NOT_CALL = "Do Not Call";
    public static final String LEFT_MESSAGE =  "Left Message";
    public static final String MORE_INFO = "More Info";
    public static final String NO_CONTACT = "No Contact";
    public static final String NOT_INTERESTED = "Not Interested";
    public static final String SIGNED_UP = "Signed Up";
    public static final String WRONG_NUMBER = "Wrong Number";
    
    /**
     * Choices for the leadStatus select. Index 0 is a blank entry, so no status is an option.
     */
    public static final String status[] = {
    	"",
        CALL_BACK,
        DISCONNECTED,
        DO_NOT_CALL,
        LEFT_MESSAGE,
        MORE_INFO,
        NO_CONTACT,
        NOT_INTERESTED,
        SIGNED_UP,
        WRONG_NUMBER,
    };

	/**
	 * Display names of services a lead can be interested in. SPECIAL_OFFER is not in the services
	 * array.
	 */
	public final static String WARRANTY_100 = "100 Day Warranty";
	public final static String WARRANTY_90 = "90 Day Warranty";
	public final static String ALARM_LEADS = "Alarm/Concierge";
	public final static String BAMDASHBOARD = "BAMDashboard";
	public final static String CALL_CENTER = "Call Center";
	public final static String CUSTOM_VIDEOS = "Custom Videos";
	public final static String HOME_INSPECTION_UNIVERSITY = "Home Inspection University";
	public final static String INSPECTORLAB = "InspectorLab";
	public final static String MOLD_SAFE = "MoldSafe";
	public final static String RECALL_CHEK = "RecallChek";
	public final static String SEWERGARD = "SewerGard";
	public final static String TPP = "Termite Protection Plan";
	public final static String TOP = "TOP 3.0E";
	public final static String UIM = "Ultimate Inspector Marketing";
	public final static String ROOF_PROTECTION_PLAN = "Roof Protection Plan";
	public final static String SPECIAL_OFFER = "specialOffer";

	/**
	 * Service choices in display order, built from the constants above.
	 */
	public final static String [] services = {WARRANTY_90, BAMDASHBOARD,
		                                      ALARM_LEADS, WARRANTY_100,
		                                      CALL_CENTER, HOME_INSPECTION_UNIVERSITY, CUSTOM_VIDEOS,
		                                      INSPECTORLAB,  UIM,  RECALL_CHEK, SEWERGARD, TPP, TOP, MOLD_SAFE,ROOF_PROTECTION_PLAN};

	/**
	 * Employee display names, with a blank first entry once loaded. An empty array means not
	 * loaded yet, and getUserList and getUserIdList test exactly that.
	 */
	static public String[] users = {};
	/**
	 * Employee ids as strings, index-aligned with users. This stays null until initializeUserLists
	 * has run.
	 */
	static public String[] userIds = null;

	@Id
	@GeneratedValue
	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private long id;

	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private String companyName;

	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private String firstName;
	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private String lastName;

	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private String companyPhone;

	@GenericConfig(required=true, searchAble=true, exportable=true)
	private String companyEmail;

	/**
	 * Filled through an autocomplete field whose choices come from getUserList.
	 */
	@GenericConfig(searchAble=true, required=true)
	@Style(htmlType="autoComplete", optionsMethod="getUserList")
	@OneToOne(targetEntity=User.class)
	private User assignedTo;
	
	/**
	 * Both the labels and the values of the select come from getLeadStatusOptions, so the stored
	 * value is the status text.
	 */
	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	@Style(htmlType="select", optionsMethod="getLeadStatusOptions", valuesMethod="getLeadStatusOptions")
	private String leadStatus;
	
	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	@Style(htmlType="dateTime")
	private Date callBackDate;

	/**
	 * Not persisted. It only carries a choice made on the form while the lead is being handled.
	 */
	@Transient
	private boolean sendFollowupEmail;
	
	@GenericConfig(searchAble=true, showInResults=true, exportable=true)
	private String nameOfConference;

	@Column(length=500)
	@GenericConfig(searchAble=false, showInResults=false, required=false)
	@Style(height="100", width="350")
	private String specialOffer;

	/**
	 * Stored as a separate collection table of strings.
	 */
	@CollectionOfElements
	private List<String> interestedServices;

	@Column(length=255)
	@GenericConfig(searchAble=false, showInResults=false, required=false)
	@Style(height = "100", width = "350")
	@Transient
	private String notes;

	/**
	 * Set to the time of construction. A lead loaded from the database gets the stored value
	 * instead.
	 */
	@GenericConfig(readOnly=true, editableRoles={}, required=false, viewableRoles={}, showInResults=true, searchAble =true)
	private Date dateCreated = new Date();
	
	/**
	 * Loaded in order of a timestamp taken from the start of each key with the pattern in the
	 * clause and parsed as MM/DD/YY HH:MI AM. Keys that do not begin that way cannot be ordered by
	 * it.
	 */
	@CollectionOfElements
	@OrderBy(clause="to_timestamp(substring(mapkey from '.................'), 'MM/DD/YY HH:MI AM') asc")
	private Map<String, String> callEvents;
	
	/**
	 * New leads start with the Call Back status.
	 */
	public CompanyLead() {
		leadStatus = CompanyLead.CALL_BACK;
	}
	@Override
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyPhone() {
		return companyPhone;
	}
	public void setCompanyPhone(String companyPhone) {
		this.companyPhone = companyPhone;
	}
	public String getCompanyEmail() {
		return companyEmail;
	}
	public void setCompanyEmail(String companyEmail) {
		this.companyEmail = companyEmail;
	}
	public String getNameOfConference() {
		return nameOfConference;
	}
	public void setNameOfConference(String nameOfConference) {
		this.nameOfConference = nameOfConference;
	}
	public String getSpecialOffer() {
		return specialOffer;
	}
	public void setSpecialOffer(String specialOffer) {
		this.specialOffer = specialOffer;
	}
	/**
	 * Creates an empty list on first access so callers can add services directly.
	 */
	public List<String> getInterestedServices() {
		if (interestedServices == null) {
			interestedServices = new ArrayList<String>();
		}
		return interestedServices;
	}
	public void setInterestedServices(List<String> interestedServices) {
		this.interestedServices = interestedServices;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getLeadStatus() {
		return leadStatus;
	}
	public void setLeadStatus(String leadStatus) {
		this.leadStatus = leadStatus;
	}
	public Date getCallBackDate() {
		return callBackDate;
	}
	public void setCallBackDate(Date callBackDate) {
		this.callBackDate = callBackDate;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	/**
	 * A LinkedHashMap keeps insertion order for events added before the lead is saved.
	 */
	public Map<String, String> getCallEvents() {
		if (callEvents == null) {
			callEvents = new LinkedHashMap<String, String>();
		}
		return callEvents;
	}
	public void setCallEvents(Map<String, String> callEvents) {
		this.callEvents = callEvents;
	}
	public User getAssignedTo() {
		return assignedTo;
	}
	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}
 
    /**
     * Loads the lists under the class lock the first time. After loading, users holds at least the
     * blank entry, so it is never reloaded. If loading throws, users stays empty and the next call
     * tries again.
     */
    public static String [] getUserList() {
    	synchronized(CompanyLead.class) {
    		if (users.length == 0) {
    			initializeUserLists();
    		}
    	}
    	return CompanyLead.users;
    }
    
    /**
     * Checks users rather than userIds, because initializeUserLists fills both together.
     */
    public static String [] getUserIdList() {
    	synchronized(CompanyLead.class) {
    		if (users.length == 0) {
    			initializeUserLists();
    		}
    	}
    	return CompanyLead.userIds;
    }
    
    /**
     * Get all the users that can take assignment of leads when generating or receiving them
     */
    public static void initializeUserLists() {
    	PersistenceInterface pi = null;
    	try {
    		pi = new PersistenceInterface();
    		List<User> usersList = DatabaseRoutines.getUsers(pi, ServletConstants.EMPLOYEE_ROLES);
	    	users = new String[usersList.size()+1];
	    	userIds = new String[usersList.size()+1];
	    	users[0] = "";
	    	userIds[0] = "";
	    	// Starts at 1 because of the blank entry, so list element i-1 fills slot i.
	    	for(int i=1; i< users.length; i++) {
	    		users[i] = usersList.get(i-1).getLastName() + ", " + usersList.get(i-1).getFirstName();
	    		userIds[i] = ""+usersList.get(i-1).getId();
	    	}
    	} finally {
    		if (pi!= null) {
    			pi.close();
    		}
    	}
    }
    /**
     * Returns the shared status array itself, so a change made by a caller changes the choices
     * everywhere.
     */
    public static final String [] getLeadStatusOptions() {
    	return CompanyLead.status;
    }
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public boolean isSendFollowupEmail() {
		return sendFollowupEmail;
	}
	public void setSendFollowupEmail(boolean sendFollowupEmail) {
		this.sendFollowupEmail = sendFollowupEmail;
	}

}
