/*
 * Persistent catalogue entry for a product offered on leads. It holds company, name, type, cost,
 * two commissions, description, close factor, iframe URL, an active flag, and lists of areas where
 * the product is or is not available. The e-mail proposal is stored as a template.
 * getEmailProposal(property, agentName, agentPhone) fills its $-tokens from a ResidentialProperty
 * and the agent's details. New products start active with a close factor of 1.
 */
package net.telrenor.data.alarmleads;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import net.telrenor.data.ResidentialProperty;
import net.rws.common.data.HibernateString;

@Entity
@Table(name = "leadproducts")
public class LeadProduct {

	/**
	 * Each string equals the name of the field it refers to. This includes AVAILABILITY_AREAS and
	 * UNAVAILABILITY_AREAS, whose values are the singular field names.
	 */
	public static final String COMPANY = "company";
	public static final String PRODUCT_NAME = "productName";
	public static final String PRODUCT_TYPE = "productType";
	public static final String COST = "cost";
	public static final String RWS_COMMISSION = "rwsCommission";
	public static final String INSPECTOR_COMMISSION = "inspectorCommission";
	public static final String DESCRIPTION = "description";
	public static final String AVAILABILITY_AREAS = "availabilityArea";
	public static final String UNAVAILABILITY_AREAS = "unavailabilityArea";
	public static final String ACTIVE = "active";
	public static final String CLOSE_FACTOR = "closeFactor";
	public static final String EMAIL_PROPOSAL = "emailProposal";
	public static final String IFRAME_URL = "iframeUrl";
	
	/**
	 * Literal tokens in the emailProposal template that getEmailProposal(property, agentName,
	 * agentPhone) replaces.
	 */
	private static final String COMPANY_CODE = "$COMPANY";
	private static final String BUYER_NAME_CODE = "$BUYER_NAME";
	
	private static final String AGENT_NAME_CODE = "$AGENT_NAME";
	private static final String AGENT_PHONE_CODE = "$AGENT_PHONE";
	
	public static final String ALARM = "Alarm";
	public static final String TV = "TV";
	private static final String INTERNET = "Internet";
	private static final String SOLAR = "Solar";
	private static final String PHONE = "Phone";
	
	/**
	 * Lists all five type names, including the three kept private above. setProductType does not
	 * check productType against this array.
	 */
	public static final String[] productTypes = {ALARM, TV, INTERNET, PHONE, SOLAR};
	
	@Id
	@GeneratedValue
	private long id;
	
	private String company;
	private String productName;
	private float cost;
	
	/**
	 * Each area list has its own join table and loads lazily. Cascade ALL makes saving or deleting
	 * a product do the same to its HibernateString rows.
	 */
	@JoinTable(name = "leadproducts_availabilityArea")
	@OneToMany(fetch = FetchType.LAZY, targetEntity = HibernateString.class, cascade = CascadeType.ALL)
	private List<HibernateString> availabilityArea;
	
	@JoinTable(name = "leadproducts_unavailabilityArea")
	@OneToMany(fetch = FetchType.LAZY, targetEntity = HibernateString.class, cascade = CascadeType.ALL)
	private List<HibernateString> unavailabilityArea;
	
	/**
	 * Sets the generated column length to 1000 characters; emailProposal below gets 2000.
	 */
	@Column(length = 1000)
	private String description;
	private boolean active;
	private float closeFactor;
	
	@Column(length = 2000)
	private String emailProposal;
	private String iframeUrl;
	
	private float rwsCommission;
	private float inspectorCommission;
	
	private String productType;
	
	public LeadProduct() {
		setActive(true);
		setCloseFactor(1f);
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String name) {
		this.productName = name;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	/**
	 * Replaces a null list with a new empty one kept on the object, so callers can add areas
	 * straight to the result. getUnavailabilityArea works the same way.
	 */
	public List<HibernateString> getAvailabilityArea() {
		if(availabilityArea == null)
			availabilityArea = new ArrayList<HibernateString>();
		return availabilityArea;
	}

	public void setAvailabilityArea(List<HibernateString> availabilityArea) {
		this.availabilityArea = availabilityArea;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getCompany() {
		return company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	public float getCloseFactor() {
		return closeFactor;
	}
	public void setCloseFactor(float leadFactor) {
		this.closeFactor = leadFactor;
	}

	public String getEmailProposal() {
		return emailProposal;
	}

	public void setEmailProposal(String emailProposal) {
		this.emailProposal = emailProposal;
	}

	public String getIframeUrl() {
		return iframeUrl;
	}

	public void setIframeUrl(String iframeUrl) {
		this.iframeUrl = iframeUrl;
	}

	public List<HibernateString> getUnavailabilityArea() {
		if(unavailabilityArea == null)
			unavailabilityArea = new ArrayList<HibernateString>();
		return unavailabilityArea;
	}

	public void setUnavailabilityArea(List<HibernateString> unavailabilityArea) {
		this.unavailabilityArea = unavailabilityArea;
	}

	
	/**
	 * Replaces every literal occurrence of each token in order: agent name, agent phone, the
	 * property's company name (not this product's company field), then the buyer's first and last
	 * name. With first name X and last name Y, "Dear $BUYER_NAME" becomes "Dear X Y". Because the
	 * steps run in order, a value that contains a later token has that token replaced too. A null
	 * template, a null agent argument or a property with no company throws NullPointerException. A
	 * null first or last name is written as "null".
	 */
	public String getEmailProposal(ResidentialProperty property, String agentName, String agentPhone) {
		String proposal = getEmailProposal();
		proposal = proposal.replace(AGENT_NAME_CODE, agentName);
		proposal = proposal.replace(AGENT_PHONE_CODE, agentPhone);
		
		proposal = proposal.replace(COMPANY_CODE, property.getCompany().getCompanyName());
		proposal = proposal.replace(BUYER_NAME_CODE, property.getFirstName() + " " + property.getLastName());
		
		return proposal;
	}

	public float getRwsCommission() {
		return rwsCommission;
	}

	public void setRwsCommission(float rwsCommission) {
		this.rwsCommission = rwsCommission;
	}

	public float getInspectorCommission() {
		return inspectorCommission;
	}

	public void setInspectorCommission(float inspectorCommission) {
		this.inspectorCommission = inspectorCommission;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
