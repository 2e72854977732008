/*
 * Defines a JPA entity that holds the settings of one paid service: its identifier, name, cost,
 * active flag and grace period, plus the subject and body text of the signup, inspector
 * confirmation, payment receipt, failed payment and marketing emails. The policy PDF is kept in a
 * separate wrapper row. Integer-keyed marketing texts live in a Hibernate element collection.
 * Follow-up emails are separate entities loaded as an ordered list. Both collection getters create
 * an empty collection on first use, so callers can add entries without checking for null.
 */
package net.telrenor.data.extendedservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;

import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;
import net.rws.common.data.LOBWrapper;
import net.rws.common.html.Input;

import org.hibernate.annotations.CollectionOfElements;

@Entity
public class ExtendedService implements DBObject, Serializable {
	/**
	 * Fixed serialization version; changing it makes instances serialized earlier unreadable by
	 * this class.
	 */
	private static final long serialVersionUID = -590898841063446476L;
	
	/**
	 * The persistence provider assigns the key through its default generation strategy when the
	 * entity is first saved, so a new instance reads 0 until then.
	 */
	@GeneratedValue
    @Id
    @GenericConfig(searchAble=false, showInResults=true)
    private long id;
	
	@GenericConfig(searchAble=false, showInResults=true)
	private boolean active;
	
	@GenericConfig(searchAble=false, showInResults=true)
	@Style(width="60")
	private String serviceId;
	
	@GenericConfig(searchAble=false, showInResults=true)
	@Style(width="60")
	private String name;
	
	@GenericConfig(searchAble=false, showInResults=true)
	@Style(width="10")
	private float cost;
	
	@GenericConfig(searchAble=false, showInResults=false)
	@Style(width="10")
	private int signupGracePeriod;
	
	@GenericConfig(searchAble=false, showInResults=false, validation=Input.Validation.EMAIL)
	@Style(width="60")
	private String marketingEmail;
	
	@GenericConfig(searchAble=false, showInResults=false)
	@Style(width="60")
	private String marketingEmailSubject;
	
	/**
	 * Cascade ALL makes saving or deleting the service also save or delete the referenced wrapper
	 * row; replacing the reference does not by itself remove the old wrapper row.
	 */
	@OneToOne(cascade = {CascadeType.ALL}, targetEntity=LOBWrapper.class)
    @GenericConfig(searchAble=false, showInResults=false, required=false)
	private LOBWrapper policyPDF;
	
	/**
	 * The column is declared 10,000 characters long so that long text fits; the same length is
	 * used for each email body below.
	 */
	@GenericConfig(searchAble=false, showInResults=false)
	@Column(length=10000)
	private String terms;
	
	@GenericConfig(searchAble=false, showInResults=false)
	@Style(width="60")
	private String failedPaymentEmailSubject;
	
	@Column(length=10000)
	@GenericConfig(searchAble=false, showInResults=false)
	private String failedPaymentEmail;
	
	@Column(length=10000)
	@GenericConfig(searchAble=false, showInResults=false)
	private String paymentReceiptEmail;
	
	@GenericConfig(searchAble=false, showInResults=false)
	@Style(width="60")
	private String signupEmailSubject;
	
	@Column(length=10000)
	@GenericConfig(searchAble=false, showInResults=false)
	private String signupEmail;
	
	
	@GenericConfig(searchAble=false, showInResults=false, required=false, label="Inspector Confirmation Subject")
	@Style(width="60")
	private String signupEmailSubjectForInspector;
	
 	
	@Column(length=10000)
	@GenericConfig(searchAble=false, showInResults=false, required=false, label="Inspector Confirmation")
	private String signupEmailForInspector;
	
	/**
	 * Hibernate stores this map in its own table, keyed by this service and the integer map key,
	 * so entries have no identity of their own and are saved and removed with the service.
	 */
	@Column(length=10000)
	@CollectionOfElements
	@GenericConfig(searchAble=false, showInResults=false)
	private Map<Integer, String> marketingEmails;
	
	/**
	 * The foreign key lives in FollowUpEmail.extendedService (mappedBy), so an email added here
	 * without setting that field is stored unlinked; cascade ALL still persists and removes the
	 * emails with the service.
	 */
	@OneToMany(targetEntity=FollowUpEmail.class, mappedBy="extendedService", cascade = {CascadeType.ALL})
    @OrderBy("active desc, description asc")
	private List<FollowUpEmail> followUpEmails;
    
	@Override
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	
	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	/**
	 * A null field becomes an empty insertion-ordered map that is held by the entity, so entries
	 * put into the returned map are the entity's own data.
	 */
	public Map<Integer, String> getMarketingEmails() {
		if (this.marketingEmails == null) {
			this.marketingEmails = new LinkedHashMap<Integer, String>();
		}
		return marketingEmails;
	}

	/**
	 * Accepts null; the next getMarketingEmails call then replaces it with a new empty map.
	 */
	public void setMarketingEmails(Map<Integer, String> marketingEmails) {
		this.marketingEmails = marketingEmails;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSignupEmail() {
		return signupEmail;
	}

	public void setSignupEmail(String signupEmail) {
		this.signupEmail = signupEmail;
	}


	public LOBWrapper getPolicyPDF() {
		return policyPDF;
	}


	public void setPolicyPDF(LOBWrapper policyPDF) {
		this.policyPDF = policyPDF;
	}

	public String getMarketingEmail() {
		return marketingEmail;
	}

	public void setMarketingEmail(String marketingEmail) {
		this.marketingEmail = marketingEmail;
	}

	public String getMarketingEmailSubject() {
		return marketingEmailSubject;
	}

	public void setMarketingEmailSubject(String marketingEmailSubject) {
		this.marketingEmailSubject = marketingEmailSubject;
	}


	public String getFailedPaymentEmailSubject() {
		return failedPaymentEmailSubject;
	}


	public void setFailedPaymentEmailSubject(String failedPaymentEmailSubject) {
		this.failedPaymentEmailSubject = failedPaymentEmailSubject;
	}


	public String getFailedPaymentEmail() {
		return failedPaymentEmail;
	}


	public void setFailedPaymentEmail(String failedPaymentEmail) {
		this.failedPaymentEmail = failedPaymentEmail;
	}

	public String getPaymentReceiptEmail() {
		return paymentReceiptEmail;
	}


	public void setPaymentReceiptEmail(String paymentReceiptEmail) {
		this.paymentReceiptEmail = paymentReceiptEmail;
	}


	public String getSignupEmailSubject() {
		return signupEmailSubject;
	}


	public void setSignupEmailSubject(String signupEmailSubject) {
		this.signupEmailSubject = signupEmailSubject;
	}


	public int getSignupGracePeriod() {
		return signupGracePeriod;
	}


	public void setSignupGracePeriod(int signupGracePeriod) {
		this.signupGracePeriod = signupGracePeriod;
	}


	public String getSignupEmailSubjectForInspector() {
		return signupEmailSubjectForInspector;
	}


	public void setSignupEmailSubjectForInspector(String signupEmailSubjectForInspector) {
		this.signupEmailSubjectForInspector = signupEmailSubjectForInspector;
	}


	public String getSignupEmailForInspector() {
		return signupEmailForInspector;
	}


	public void setSignupEmailForInspector(String signupEmailForInspector) {
		this.signupEmailForInspector = signupEmailForInspector;
	}


	/**
	 * Same lazy creation as getMarketingEmails; each email added to the returned list also needs
	 * setExtendedService called with this service, or the link is not saved.
	 */
	public List<FollowUpEmail> getFollowUpEmails() {
		if (followUpEmails == null) {
			followUpEmails = new ArrayList<FollowUpEmail>();
		}
		return followUpEmails;
	}


	/**
	 * Replacing the list does not update each email's extendedService, which is the side that is
	 * written to the database.
	 */
	public void setFollowUpEmails(List<FollowUpEmail> followUpEmails) {
		this.followUpEmails = followUpEmails;
	}
 
}
