/*
 * Persists one lead recipient as a JPA entity in the leadrecipient table, holding its delivery,
 * scheduling, pricing and billing settings plus owned collections of availability areas, campaigns
 * and alert emails. Most string constants equal field names, so they can name properties in
 * queries; renaming a field means renaming the matching constant. LeadRecipientCampaign points
 * back here through its leadRecipient field and reads this entity's availability areas and CRM
 * program as defaults when its own are empty or zero. Collection getters create empty containers
 * on first use, so callers may add to them without null checks.
 */
package net.telrenor.data.alarmleads;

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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import net.rws.common.data.HibernateString;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "leadrecipient")
public class LeadRecipient implements Serializable
{
    /**
     * Fixed serial version so serialized instances stay readable after compatible class changes;
     * change it only when the serialized form must break.
     */
    private static final long serialVersionUID = 34306170541284924L;

    /**
     * Property-name constants for query criteria; when used as a property name, a value must match
     * a field name exactly, as COMPANY matches company, or the query will not find that property.
     */
    public static final String COMPANY = "company";
    public static final String ACTIVE = "active";
    public static final String LEADS_RECIPIENTS = "leadRecipients";
    public static final String BILLING_EMAIL = "billingEmail";
    public static final String EVENTS_SUMMARY_EMAIL = "eventsSummaryEmail";
    public static final String OPT_IN_EMAIL = "optInEmail";
    public static final String OPT_OUT_EMAIL = "optOutEmail";
    public static final String DELIVERY_EMAIL = "deliveryEmail";
    public static final String SATURDAY_DELIVERY = "saturdayDelivery";
    public static final String CUSTOM_DELIVERY = "customDelivery";
    public static final String CAMPAIGN_CODE = "campaignCode";
    public static final String SDM = "sdm";
    public static final String CRM_DB = "crmDB";
    public static final String CRM_PROGRAM = "crmProgram";
    public static final String TRANSFER_REP = "transferRep";
    public static final String COST_TO_COMPANY = "costToCompany";
    public static final String LEADS_PER_DAY = "leadsPerDay";
    public static final String REQUIRES_EMAIL = "requiresEmail";
    public static final String PRIORITY = "priority";
    public static final String WHEN_TO_CALL = "whenToCall";
    public static final String CALL_WINDOW = "callWindow";
    public static final String EMAIL_DAYS_PRIOR = "emailDaysPrior";
    public static final String AVAILABILITY_AREAS = "availabilityArea";
    public static final String AREA_DESCRIPTION = "areaDescription";
    public static final String DELIVERY_TIME = "deliveryTime";
    public static final String START_DATE = "startDate";
    public static final String STOP_DATE = "stopDate";
    public static final String PREPAID_BALANCE = "prepaidBalance";
    public static final String ITEMIZE_INVOICE = "itemizeInvoice";
    public static final String NO_EMAIL_DISCOUNT = "noEmailDiscount";
    
    /**
     * Database-generated key; it stays 0 on a new instance until the entity is persisted.
     */
    @Id
    @GeneratedValue
    private long id;
    private String company;
    private boolean active;
    private String leadRecipients;
    private String billingEmail;
    
    private boolean itemizeInvoice;
    
    private boolean saturdayDelivery;
    private boolean customDelivery;
    private String campaignCode;
    private boolean sdm;
    
    private String crmDB;
    /**
     * Zero here acts as no program for campaigns: LeadRecipientCampaign.getCrmProgram falls back
     * to this value only when its own is 0.
     */
    private long crmProgram;
    private long transferRep;
    private float costToCompany;
    private int leadsPerDay;
    private int priority;
    private boolean requiresEmail;
    
    private int whenToCall;
    private int callWindow;
    private int emailDaysPrior;
    
    /**
     * Unidirectional lazy collection with every operation cascaded, so saving or deleting the
     * recipient saves or deletes its area rows; without mappedBy, JPA maps it through a join table
     * by default. Contents load on first access, which needs an open session.
     */
    @OneToMany(fetch = FetchType.LAZY, targetEntity = HibernateString.class, cascade = CascadeType.ALL)
    private List<HibernateString> availabilityArea;
    
    /**
     * Column width is 500 characters, so longer descriptions exceed the mapped length.
     */
    @Column(length = 500)
    private String areaDescription;
    
    private Date deliveryTime;
    private Date startDate;
    private Date stopDate;
    private int prepaidBalance;
    
    /**
     * Inverse side of LeadRecipientCampaign.leadRecipient: the foreign key is written from that
     * field, so a campaign added here must also have setLeadRecipient called or its link is not
     * stored. Cascade ALL saves and deletes campaigns with the recipient, and loaded lists are
     * ordered by active flag, then start date, then campaign name.
     */
    @OneToMany(mappedBy = "leadRecipient", cascade = CascadeType.ALL, targetEntity = LeadRecipientCampaign.class)
    @OrderBy("active,startDate,campaignName")
    private List<LeadRecipientCampaign> campaigns;
    
    private String cimId;
    private String defaultPaymentProfileId;
    
    /**
     * Hibernate element collection: the key/value pairs live in their own collection table tied to
     * this row rather than as separate entities.
     */
    @CollectionOfElements
    private Map<String, String> alertEmails;
    
    /**
     * Boxed so the column can hold null, distinct from a 0 discount; every primitive field here
     * defaults to 0 or false instead.
     */
    private Integer noEmailDiscount; 
    
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getLeadRecipients()
    {
        return leadRecipients;
    }

    public void setLeadRecipients(String leadRecipients)
    {
        this.leadRecipients = leadRecipients;
    }

    public boolean isCustomDelivery()
    {
        return customDelivery;
    }

    public void setCustomDelivery(boolean customDelivery)
    {
        this.customDelivery = customDelivery;
    }

    public float getCostToCompany()
    {
        return costToCompany;
    }

    public void setCostToCompany(float costToCompany)
    {
        this.costToCompany = costToCompany;
    }

    public int getLeadsPerDay()
    {
        return leadsPerDay;
    }

    public void setLeadsPerDay(int leadsPerDay)
    {
        this.leadsPerDay = leadsPerDay;
    }

    public int getWhenToCall()
    {
        return whenToCall;
    }

    public void setWhenToCall(int whenToCall)
    {
        this.whenToCall = whenToCall;
    }

    public int getEmailDaysPrior()
    {
        return emailDaysPrior;
    }

    public void setEmailDaysPrior(int emailDaysPrior)
    {
        this.emailDaysPrior = emailDaysPrior;
    }

    /**
     * Creates and keeps an empty list when none is set, so this never returns null; the caller
     * gets the live list, and changes to it are what gets persisted.
     * LeadRecipientCampaign.getAvailabilityAreaDefault returns this same list when a campaign has
     * no areas of its own.
     */
    public List<HibernateString> getAvailabilityArea()
    {
        if (availabilityArea == null)
            availabilityArea = new ArrayList<HibernateString>();
        return availabilityArea;
    }

    /**
     * Replaces the whole collection; passing null is allowed because the getter recreates an empty
     * list.
     */
    public void setAvailabilityArea(List<HibernateString> availabilityArea)
    {
        this.availabilityArea = availabilityArea;
    }

    public String getCrmDB()
    {
        return crmDB;
    }

    public void setCrmDB(String crmDB)
    {
        this.crmDB = crmDB;
    }

    public String getAreaDescription()
    {
        return areaDescription;
    }

    public void setAreaDescription(String areaDescription)
    {
        this.areaDescription = areaDescription;
    }

    public Date getDeliveryTime()
    {
        return deliveryTime;
    }

    public void setDeliveryTime(Date deliveryTime)
    {
        this.deliveryTime = deliveryTime;
    }

    public int getCallWindow()
    {
        return callWindow;
    }

    public void setCallWindow(int callWindow)
    {
        this.callWindow = callWindow;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isSdm()
    {
        return sdm;
    }

    public void setSdm(boolean sdm)
    {
        this.sdm = sdm;
    }

    public boolean isRequiresEmail()
    {
        return requiresEmail;
    }

    public void setRequiresEmail(boolean requiresEmail)
    {
        this.requiresEmail = requiresEmail;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStopDate()
    {
        return stopDate;
    }

    public void setStopDate(Date stopDate)
    {
        this.stopDate = stopDate;
    }

    public boolean isSaturdayDelivery()
    {
        return this.saturdayDelivery;
    }

    public void setSaturdayDelivery(boolean saturdayDelivery)
    {
        this.saturdayDelivery = saturdayDelivery;
    }

    public String getCampaignCode()
    {
        return campaignCode;
    }

    public void setCampaignCode(String campaignCode)
    {
        this.campaignCode = campaignCode;
    }

    /**
     * Never returns null: an unset list is replaced by a kept empty ArrayList that callers may add
     * to directly.
     */
    public List<LeadRecipientCampaign> getCampaigns()
    {
        if(campaigns == null)
            campaigns = new ArrayList<LeadRecipientCampaign>();
        return campaigns;
    }

    public void setCampaigns(List<LeadRecipientCampaign> campaigns)
    {
        this.campaigns = campaigns;
    }

    public int getPrepaidBalance()
    {
        return prepaidBalance;
    }

    public void setPrepaidBalance(int prepaidBalance)
    {
        this.prepaidBalance = prepaidBalance;
    }

    public String getBillingEmail()
    {
        return billingEmail;
    }

    public void setBillingEmail(String billingEmail)
    {
        this.billingEmail = billingEmail;
    }

    public long getCrmProgram()
    {
        return crmProgram;
    }

    public void setCrmProgram(long crmProgram)
    {
        this.crmProgram = crmProgram;
    }

    public String getCimId()
    {
        return cimId;
    }

    public void setCimId(String cimId)
    {
        this.cimId = cimId;
    }

    public String getDefaultPaymentProfileId()
    {
        return defaultPaymentProfileId;
    }

    public void setDefaultPaymentProfileId(String defaultPaymentProfileId)
    {
        this.defaultPaymentProfileId = defaultPaymentProfileId;
    }

    public boolean isItemizeInvoice()
    {
        return itemizeInvoice;
    }

    public void setItemizeInvoice(boolean itemizeInvoice)
    {
        this.itemizeInvoice = itemizeInvoice;
    }

    public long getTransferRep()
    {
        return transferRep;
    }

    public void setTransferRep(long transferRep)
    {
        this.transferRep = transferRep;
    }

    /**
     * Never returns null: a HashMap is created on first call and kept, so entries put into the
     * returned map are saved with the recipient.
     */
    public Map<String, String> getAlertEmails()
    {
        if(alertEmails==null)
            alertEmails = new HashMap<String, String>();
        return alertEmails;
    }

    public void setAlertEmails(Map<String, String> alertEmails)
    {
        this.alertEmails = alertEmails;
    }

    /**
     * Returns null when no discount has been stored; unboxing the result into an int throws
     * NullPointerException.
     */
    public Integer getNoEmailDiscount()
    {
        return noEmailDiscount;
    }

    public void setNoEmailDiscount(Integer noEmailDiscount)
    {
        this.noEmailDiscount = noEmailDiscount;
    }
}
