/*
 * Agent is a Hibernate/JPA entity stored in the "agents" table. It holds an agent's contact
 * details, notification and program flags, concierge status and services, and sales-contact dates.
 * It also links to contacts, logo images, an agency, excluded ads and a free-form metadata map.
 * Some setters normalize their input: the phone number is stripped, the street address is
 * normalized, and the primary email is lowercased and added to the email list. Most collection
 * getters create an empty collection on first use, so callers can add to it without a null check.
 * Concierge exclusion is not stored; it is derived from the status string.
 */
package net.telrenor.data.recallchek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.rws.common.FormatUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.MapUtility;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

@Entity
@Table(name=("agents"))
public class Agent implements DBObject, Serializable{
	private static final long serialVersionUID = -3839308450384547991L;

	public static final int MM_LOGO_DIM = 145;

	public static final String HOR = "Home Owners Resource";
	public static final String FEEDBACK_SURVEYS = "Feedback Surveys";
	public static final String WARRANTY_DISCOUNTS = "Warranty Discounts";
	public static final String E_O_DEDUCTIBLE_PROTECTION = "E & O Deductible Protection";
	public static final String FREE_WEBSITES_HOSTING = "Free Websites & Hosting";

	/**
	 * setConciergeServices accepts any strings, and nothing in this class checks the entries
	 * against this array.
	 */
	public static final String[] CONCIERGE_SERVICES = {HOR, FEEDBACK_SURVEYS, WARRANTY_DISCOUNTS, E_O_DEDUCTIBLE_PROTECTION, FREE_WEBSITES_HOSTING};

	public static final String COMPETITOR = "Competitor";
	public static final String ACTIVE = "Active";
	public static final String OPT_OUT = "Opt-Out";

	/**
	 * isExcludeFromConciergeProgram treats COMPETITOR and OPT_OUT as excluded; ACTIVE, null or any
	 * other string counts as not excluded.
	 */
	public static final String[] CONCIERGE_STATUS = {ACTIVE, COMPETITOR, OPT_OUT};

	@Id
	@GeneratedValue
	private	long id;
	private String userName;
	private String companyName;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String website;
	private String primaryEmail;
	@Transient
	private String password;

	/**
	 * Loaded eagerly with the agent; setPrimaryEmail keeps the primary address in this list.
	 */
	@CollectionOfElements(fetch=FetchType.EAGER)
	private List<String> emails;

	@ManyToMany(targetEntity=AgentContact.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@IndexColumn(name="INDEX_COL")
	private List<AgentContact> contacts;

	/**
	 * Each map value is stored in a column of length 50000, which allows long text per integer
	 * key.
	 */
	@CollectionOfElements(fetch=FetchType.LAZY)
	@Column(name="element", length=50000)
	private Map<Integer, String> solicitationsByMonth;

	/**
	 * Cascades all operations, so saving or deleting the agent saves or deletes this image row as
	 * well.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.LAZY)
	private ImageWrapper logo;

	@OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.LAZY)
	private ImageWrapper companyLogo;

	private Date signupDate;
	/**
	 * Defaults to true; the Agent(boolean) constructor is the usual way to create an inactive
	 * agent.
	 */
	private boolean active = true;
	private long signupCompanyId;
	private boolean receiveRecallChekReports;
	/**
	 * The no-arg constructor starts this at -1 rather than the int default of 0.
	 */
	private int rcReportDelay;
	private boolean receiveMonthlySample;
	private boolean receiveNewRecallAlerts;
	private boolean excludeFromLeadsProgram;
	private boolean excludeFromExtendedServiceOffers;
	private boolean excludeFromNxtSellersOffer;
	private boolean marketSimpleWarranty;
	private Date cpeCertificationDate;
	private String conciergeStatus;


	@CollectionOfElements
	private List<String> conciergeServices;
	
	/**
	 * No cascade is set, so any RecallTrakAdd added here must already be persisted on its own.
	 */
	@OneToMany(targetEntity=RecallTrakAdd.class)
	private List<RecallTrakAdd> excludedAdds;
	
	private String bamDB;
	private String bamRepId;
	private int bamOfficeId;
	/**
	 * A boxed Integer, so unlike bamOfficeId (an int that defaults to 0) it can be null when
	 * unset.
	 */
	private Integer bamAgentId;
	private Date lastSalesRepCommunication;
	private Date lastSalesRepEmail;
	private Date lastSalesRepPhoneCall;
	private Date lastOfficeVisit;
	private Date lastWarrantyPurchase;
	

	@ManyToOne(targetEntity=Agency.class, fetch=FetchType.LAZY)
	private Agency agency;

	@CollectionOfElements
	private Map<String, String> metaData;

	/**
	 * Hibernate also calls this constructor when loading a row and then overwrites the fields with
	 * stored values, so these defaults only last for agents created in code.
	 */
	public Agent(){
		this.signupDate = new Date();
		this.receiveNewRecallAlerts = true;
		this.marketSimpleWarranty = true;
		this.receiveRecallChekReports = true;
		this.rcReportDelay = -1;
		this.receiveMonthlySample = true;
		this.excludeFromExtendedServiceOffers = false;
	}

	public Agent(boolean active) {
		// this() runs first so all defaults are set, and only then is active overridden.
		this();
		setActive(active);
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

	public void setPhoneNumber(String phoneNumber){
		// The stripped form is stored, so getPhoneNumber returns FormatUtility's output rather
		// than the string passed in.
		String strippedPhoneNumber = FormatUtility.stripPhoneNumber(phoneNumber);
		this.phoneNumber = strippedPhoneNumber;
	}

	public String getPhoneNumber(){
		return this.phoneNumber;
	}

	public void setPrimaryEmail(String primaryEmail){
		// Calling this with null throws a NullPointerException at toLowerCase, before the email
		// list is touched.
		this.primaryEmail = primaryEmail.toLowerCase();

		if(!this.getEmails().contains(this.primaryEmail)){
			this.emails.add(this.primaryEmail);
		}
	}

	public String getPrimaryEmail() {
		return primaryEmail;
	}

	public void setUserName(String userName){
		this.userName = userName;
	}

	public String getUserName(){
		return this.userName;
	}

	public void setAddress(String address){
		// The value stored is whatever MapUtility.normalizeStreet returns, not the raw input.
		this.address = MapUtility.normalizeStreet(address);
	}

	public String getAddress(){
		return address;
	}

	public void setCity(String city){
		this.city = city;
	}

	public String getCity(){
		return city;
	}

	public void setState(String state){
		this.state = state;
	}

	public String getState(){
		return state;
	}

	public void setZipcode(String zipcode){
		this.zipcode = zipcode;
	}

	public String getZipcode(){
		return this.zipcode;
	}

	public void setWebsite(String website){
		this.website = website;
	}

	public String getWebsite(){
		return this.website;
	}

	public void setLogo(ImageWrapper logo){
		this.logo = logo;
	}

	public ImageWrapper getLogo(){
		return this.logo;
	}

	public void setSignupDate(Date signupDate){
		this.signupDate = signupDate;
	}

	public Date getSignupDate(){
		return this.signupDate;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Unlike the other collection getters, getContacts has no lazy creation, so after passing null
	 * here it returns null.
	 */
	public void setContacts(List<AgentContact> contacts) {
		this.contacts = contacts;
	}

	public List<AgentContact> getContacts() {
		return contacts;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public List<String> getEmails() {
		// The new list is assigned to the field, so items a caller adds to the returned list stay
		// on the entity.
		if(emails == null){
			emails = new ArrayList<String>();
		}

		return emails;
	}
	
	public void setSolicitationsByMonth(Map<Integer, String> solicitationsByMonth) {
		this.solicitationsByMonth = solicitationsByMonth;
	}
	
	public Map<Integer, String> getSolicitationsByMonth() {
		// The map is created once and kept on the field, so callers can put entries without a null
		// check.
		if (solicitationsByMonth == null) {
			solicitationsByMonth = new HashMap<Integer, String>();
		}
		
		return solicitationsByMonth;
	}

	/**
	 * Returns the first contact with the same property id and an email that is exactly equal
	 * (case-sensitive), or null if none matches. A null contacts list, or a contact whose email is
	 * null, throws a NullPointerException during the loop.
	 */
	public AgentContact getAgentContact(long propertyId, String email) {
		AgentContact retVal = null;

		for (AgentContact agentContact : getContacts()){
			if(agentContact.getPropertyId() == propertyId &&
				agentContact.getEmail().equals(email)){
				retVal = agentContact;
				break;
			}
		}

		return retVal;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * @param signupCompanyId the signupCompanyId to set
	 */
	public void setSignupCompanyId(long signupCompanyId) {
		this.signupCompanyId = signupCompanyId;
	}

	/**
	 * @return the signupCompanyId
	 */
	public long getSignupCompanyId() {
		return signupCompanyId;
	}

	public boolean isReceiveMonthlySample() {
		return receiveMonthlySample;
	}

	public void setReceiveMonthlySample(boolean receiveMonthlySample) {
		this.receiveMonthlySample = receiveMonthlySample;
	}

	public ImageWrapper getCompanyLogo() {
		return companyLogo;
	}

	public void setCompanyLogo(ImageWrapper companyLogo) {
		this.companyLogo = companyLogo;
	}

	public boolean isReceiveNewRecallAlerts() {
		return receiveNewRecallAlerts;
	}

	public void setReceiveNewRecallAlerts(boolean receiveNewRecallAlerts) {
		this.receiveNewRecallAlerts = receiveNewRecallAlerts;
	}

	public boolean isExcludeFromLeadsProgram() {
		return excludeFromLeadsProgram;
	}

	public void setExcludeFromLeadsProgram(boolean excludeFromLeadsProgram) {
		this.excludeFromLeadsProgram = excludeFromLeadsProgram;
	}

	public boolean isMarketSimpleWarranty() {
		return marketSimpleWarranty;
	}

	public void setMarketSimpleWarranty(boolean marketSimpleWarranty) {
		this.marketSimpleWarranty = marketSimpleWarranty;
	}

	/**
	 * Derived on every call, not stored; with a null status both equals checks are false, so the
	 * agent is not excluded.
	 */
	public boolean isExcludeFromConciergeProgram() {
		return OPT_OUT.equals(getConciergeStatus()) || COMPETITOR.equals(getConciergeStatus());
	}

	public List<String> getConciergeServices() {
		// The new list is stored on the field so later adds persist with the agent.
		if(this.conciergeServices == null){
			this.conciergeServices = new ArrayList<String>();
		}			
		return conciergeServices;
	}

	public void setConciergeServices(List<String> services) {
		this.conciergeServices = services;
	}

	public String getConciergeStatus() {
		return conciergeStatus;
	}

	public void setConciergeStatus(String conciergeStatus) {
		this.conciergeStatus = conciergeStatus;
	}

	/**
	 * This list records a history of agents
	 * that were excluded from  particular
	 * solicitations
	 * @return the advertisement that was used to solicit
	 * their business
	 */
	public List<RecallTrakAdd> getExcludedAdds() {
		// Creates and keeps an empty list on first access, so this getter never returns null.
		if(this.excludedAdds == null){
			this.excludedAdds = new ArrayList<RecallTrakAdd>();
		}
		return excludedAdds;
	}

	public void setExcludedAdds(List<RecallTrakAdd> excludedAdds) {
		this.excludedAdds = excludedAdds;
	}

	/**
	 * @return the bamDB
	 */
	public String getBamDB() {
		return bamDB;
	}

	/**
	 * @param bamDB the bamDB to set
	 */
	public void setBamDB(String bamDB) {
		this.bamDB = bamDB;
	}

	/**
	 * @return the bamRepId
	 */
	public String getBamRepId() {
		return bamRepId;
	}

	/**
	 * @param bamRepId the bamRepId to set
	 */
	public void setBamRepId(String bamRepId) {
		this.bamRepId = bamRepId;
	}

	public boolean isReceiveRecallChekReports() {
		return receiveRecallChekReports;
	}

	public void setReceiveRecallChekReports(boolean receiveRecallChekReports) {
		this.receiveRecallChekReports = receiveRecallChekReports;
	}

	/**
	 * @return the rcReportDelay
	 */
	public int getRcReportDelay() {
		return rcReportDelay;
	}

	/**
	 * @param rcReportDelay the rcReportDelay to set
	 */
	public void setRcReportDelay(int rcReportDelay) {
		this.rcReportDelay = rcReportDelay;
	}

	/**
	 * @return the bamOfficeId
	 */
	public int getBamOfficeId() {
		return bamOfficeId;
	}

	/**
	 * @param bamOfficeId the bamOfficeId to set
	 */
	public void setBamOfficeId(int bamOfficeId) {
		this.bamOfficeId = bamOfficeId;
	}

	public boolean isExcludeFromExtendedServiceOffers() {
		return excludeFromExtendedServiceOffers;
	}

	public void setExcludeFromExtendedServiceOffers(
			boolean excludeFromExtendedServiceOffers) {
		this.excludeFromExtendedServiceOffers = excludeFromExtendedServiceOffers;
	}

	/**
	 * Specifies the date when the CPE certification for this account was earned
	 */
	public Date getCpeCertificationDate() {
		return cpeCertificationDate;
	}

	public void setCpeCertificationDate(Date cpeCertificationDate) {
		this.cpeCertificationDate = cpeCertificationDate;
	}

	public boolean isExcludeFromNxtSellersOffer() {
		return excludeFromNxtSellersOffer;
	}

	public void setExcludeFromNxtSellersOffer(boolean excludeFromNxtSellersOffer) {
		this.excludeFromNxtSellersOffer = excludeFromNxtSellersOffer;
	}

	public Date getLastSalesRepCommunication() {
		return lastSalesRepCommunication;
	}

	public void setLastSalesRepCommunication(Date lastSalesRepCommunication) {
		this.lastSalesRepCommunication = lastSalesRepCommunication;
	}

	public Date getLastSalesRepEmail() {
		return lastSalesRepEmail;
	}

	public void setLastSalesRepEmail(Date lastSalesRepEmail) {
		this.lastSalesRepEmail = lastSalesRepEmail;
	}

	public Date getLastSalesRepPhoneCall() {
		return lastSalesRepPhoneCall;
	}

	public void setLastSalesRepPhoneCall(Date lastSalesRepPhoneCall) {
		this.lastSalesRepPhoneCall = lastSalesRepPhoneCall;
	}

	public Date getLastWarrantyPurchase() {
		return lastWarrantyPurchase;
	}

	public void setLastWarrantyPurchase(Date lastWarrantyPurchase) {
		this.lastWarrantyPurchase = lastWarrantyPurchase;
	}

	public Date getLastOfficeVisit() {
		return lastOfficeVisit;
	}

	public void setLastOfficeVisit(Date lastOfficeVisit) {
		this.lastOfficeVisit = lastOfficeVisit;
	}

	public Agency getAgency(){
		return agency;
	}

	public void setAgency(Agency agency){
		this.agency = agency;
	}

	public Integer getBamAgentId() {
		return bamAgentId;
	}
	
	public void setBamAgentId(Integer bamAgentId) {
		this.bamAgentId = bamAgentId;
	}
	
	public Map<String, String> getMetaData() {
		// The map is created on first access and kept on the field, so metadata can be added
		// without a null check.
		if (metaData == null) {
			metaData = new HashMap<String, String>();
		}
		return metaData;
	}
	
	public void setMetaData(Map<String, String> metaData) {
		this.metaData = metaData;
	}

	
}
