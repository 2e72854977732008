/*
 * A package-private holder of one property's owner name, address, inspection date and product
 * flags. It also holds the related user and product ids, a count of new recalls, and a map of
 * recall-alert appliances. It links to its company through a LocalCompany. Values are set only by
 * the constructor, and the appliance map is the only field a getter may replace.
 */
package net.telrenor.servlets.emails;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class LocalProperty  {
	
	private LocalCompany			company;
	private long					id;
	private String					firstName;
	private String					lastName;
	private String					street;
	private String 					city;
	private String					state;
	private String					zipCode;
	private Date 					inspectionDate;
	private boolean					isHOR;	// home owner reports
	private boolean					isRecallChek;
	private String					buyersAgentEmails;
	private String					recallChekEncryptedId;
	private long					horUserId;
	private long					recallChekUserId;
	private long					recallChekId;
	/**
	 * A count of recalls; the constructor accepts it as is.
	 */
	private int						newRecalls;
	/**
	 * Keyed by a Long id with a String value; null until first read through the getter.
	 */
	private Map<Long, String>		recallAlertAppliances;
		
	
	/**
	 * References are stored as given: the appliance map is not copied, so later changes made
	 * through the caller's map show up here.
	 */
	public LocalProperty( 	LocalCompany company, 
					   		long id, String firstName, String lastName,
							String street, String city, String state, String zipCode,
							Date inspectionDate, 
							boolean isHOR, boolean isRecallChek,
							String buyersAgentEmails,
							String recallChekEncryptedId,
							long horUserId, long recallChekUserId, long recallChekId,
							int newRecalls, 
							Map<Long, String> recallAlertAppliances) {
		super();
		this.company = company;
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.street = street;
		this.city = city;
		this.state = state;
		this.zipCode = zipCode; 
		this.inspectionDate = inspectionDate;
		this.isHOR = isHOR;
		this.isRecallChek = isRecallChek;
		this.buyersAgentEmails = buyersAgentEmails;
		this.recallChekEncryptedId = recallChekEncryptedId;
		this.horUserId = horUserId;
		this.recallChekUserId = recallChekUserId;
		this.recallChekId = recallChekId;
		this.newRecalls = newRecalls;
		this.recallAlertAppliances = recallAlertAppliances;
	}

	public LocalCompany getCompany() {
		return company;
	}

	public long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public Date getInspectionDate() {
		return inspectionDate;
	}

	public boolean isHOR() {
		return isHOR;
	}


	public boolean isRecallChek() {
		return isRecallChek;
	}


	public String getBuyersAgentEmails() {
		return buyersAgentEmails;
	}


	public String getRecallChekEncryptedId() {
		return recallChekEncryptedId;
	}


	public long getHORUserId() {
		return horUserId;
	}


	public long getRecallChekUserId() {
		return recallChekUserId;
	}


	public long getRecallChekId() {
		return recallChekId;
	}
	

	public int getNewRecalls() {
		return newRecalls;
	}


	/**
	 * A null map is replaced with an empty insertion-ordered LinkedHashMap, which is stored. Every
	 * later call returns that same instance, so callers never get null and their additions are
	 * kept.
	 */
	public Map<Long, String> getRecallAlertAppliances() {
		if (recallAlertAppliances == null) {
			recallAlertAppliances = new LinkedHashMap<Long, String>();
		}
		return recallAlertAppliances;
	}
}
