/*
 * Persists one campaign belonging to a LeadRecipient, with its own delivery, scheduling, pricing,
 * billing and targeting settings. The leadRecipient field owns the link to the parent, and the
 * parent supplies defaults: getAvailabilityAreaDefault and getCrmProgram fall back to the
 * recipient's values when this campaign's are empty or zero. getInitialContactEmail with a
 * property and address fills placeholder codes in a stored template to produce a message body.
 * Exclusive inspectors are kept as a comma-separated string and parsed on demand into a cached,
 * non-persisted list of ids. Collection getters create empty lists on first use, so they never
 * return null.
 */
package net.telrenor.data.alarmleads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.HibernateString;

@Entity
@Table
public class LeadRecipientCampaign implements Serializable
{
    private static final long serialVersionUID = 9170351400537037L;

    /**
     * Property-name constants for queries; each value equals the matching field name, so keep them
     * in step when renaming fields.
     */
    public static final String LEAD_RECIPIENT = "leadRecipient";
    public static final String CAMPAIGN_NAME = "campaignName";
    public static final String ACTIVE = "active";
    public static final String LEAD_TYPE = "leadType";
    public static final String LEADS_RECIPIENTS = "leadRecipients";
    public static final String SATURDAY_DELIVERY = "saturdayDelivery";
    public static final String CAMPAIGN_CODE = "campaignCode";
    public static final String COST_TO_COMPANY = "costToCompany";
    public static final String SALE_COMMISSION = "saleCommission";
    public static final String LEADS_PER_DAY = "leadsPerDay";
    public static final String REQUIRES_EMAIL = "requiresEmail";
    public static final String PRIORITY = "priority";
    public static final String WHEN_TO_CALL = "whenToCall";
    public static final String CALL_WINDOW = "callWindow";
    public static final String EMAIL_DAYS_PRIOR = "emailDaysPrior";
    public static final String AVAILABILITY_AREAS = "availabilityArea";
    public static final String AREA_DESCRIPTION = "areaDescription";
    public static final String INITIAL_CONTACT_EMAIL = "initialContactEmail";
    public static final String DELIVERY_TIME = "deliveryTime";
    public static final String START_DATE = "startDate";
    public static final String STOP_DATE = "stopDate";
    public static final String EXCLUSIVE_INSPECTORS = "exclusiveInspectors";
    public static final String EXCLUDED_SERVICES = "excludedServices";
    public static final String SPECIAL_SERVICE = "specialService";
    public static final String USA = "usa";
    public static final String CANADA = "canada";
    
    public static final String TRANSFER_SERVICE = "transferService";
    public static final String LINKED_CAMPAIGN = "linkedCampaign";
    
    /**
     * Placeholders that getInitialContactEmail(ResidentialProperty, String) replaces in the stored
     * template; String.replace matches them as literal text, so the $ has no special meaning.
     */
    private static final String COMPANY_CODE = "$COMPANY";
    private static final String PROPERTY_ID_CODE = "$PROPERTY_ID";
    private static final String EMAIL_CODE = "$EMAIL";
    private static final String INSPECTION_DATE_CODE = "$INSPECTION_DATE";
    
    public static final String SPECIAL_SERVICE_REMARKET = "Remarket";
    public static final String SPECIAL_SERVICE_SURVERY = "Survey";
    /**
     * Choices offered for specialService: a blank entry, then the two named services.
     */
    public final static String[] specialServices = {"", SPECIAL_SERVICE_REMARKET, SPECIAL_SERVICE_SURVERY};

    @Id
    @GeneratedValue
    private long id;
    
    /**
     * Owning side of LeadRecipient.campaigns: this field's value is written to the leadRecipient
     * column, so it must be set for the campaign to be linked. The parent is loaded lazily, on
     * first access.
     */
    @ManyToOne(targetEntity = LeadRecipient.class, fetch=FetchType.LAZY)
    @JoinColumn(name="leadRecipient")
    private LeadRecipient leadRecipient;

    private String campaignName;
    private boolean active;
    private String leadRecipients;

    private boolean saturdayDelivery;
    
    private boolean customDelivery;
    
    private String campaignCode;
    
    private float costToCompany;
    private float saleCommission;
    private long crmProgram;
    
    private int leadsPerDay;
    private int priority;
    private boolean requiresEmail;
    
    private int whenToCall;
    private int callWindow;
    private int emailDaysPrior;
    
    /**
     * Unidirectional lazy list cascaded on every operation; when it is empty,
     * getAvailabilityAreaDefault substitutes the recipient's areas.
     */
    @OneToMany(fetch = FetchType.LAZY, targetEntity = HibernateString.class, cascade = CascadeType.ALL)
    private List<HibernateString> availabilityArea;
    
    /**
     * Template text up to 2000 characters that may contain the placeholder codes above.
     */
    @Column(length = 2000)
    private String initialContactEmail;
    
    @Column(length = 500)
    private String areaDescription;
    
    private Date deliveryTime;
    private Date startDate;
    private Date stopDate;
    private String exclusiveInspectors;
    private String excludedServices;
    
    private String leadType;
    private boolean conciergeService;
    
    private String specialService;
    

    private boolean usa;
    private boolean canada;
    
    /**
     * Single LeadProduct reference joined by a foreign key on this table; it is not cascaded, so
     * the product must be saved separately.
     */
    @OneToOne(targetEntity = LeadProduct.class)
    private LeadProduct transferService;

    /**
     * Self-reference to another campaign through a foreign key on this table, also not cascaded.
     */
    @OneToOne(targetEntity = LeadRecipientCampaign.class)
    private LeadRecipientCampaign linkedCampaign;
    
    /**
     * Not persisted; filled from exclusiveInspectors by getExclusiveInspectorsList on first call
     * and reused after that.
     */
    @Transient
    private List<Long> exclusiveInspectorsList;
    
    /**
     * Owned collection cascaded with this campaign; without mappedBy, JPA maps it through a join
     * table by default. The same applies to salesCommissions below.
     */
    @OneToMany(targetEntity = EmailEvent.class, cascade = CascadeType.ALL)
    private List<EmailEvent> emailEvents;
    
    private boolean paymentNotices;
    
    /**
     * Boxed so a missing term can be stored as null.
     */
    private Integer termsInDays;
    
    private String billingCycle;
    private String billingMethod;
    
    @OneToMany(targetEntity = SalesCommission.class, cascade = CascadeType.ALL)
    private List<SalesCommission> salesCommissions;
    
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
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

    public List<HibernateString> getAvailabilityArea()
    {
        if (availabilityArea == null)
            availabilityArea = new ArrayList<HibernateString>();
        return availabilityArea;
    }

    /**
     * Returns this campaign's areas if it has any, otherwise the parent recipient's live list, so
     * edits to the returned list may change the recipient rather than the campaign. Example: with
     * no campaign areas and a recipient holding 3, the recipient's 3 are returned. leadRecipient
     * must be set whenever this campaign's list is empty.
     */
    public List<HibernateString> getAvailabilityAreaDefault()
    {
        if(getAvailabilityArea().size() == 0)
            return leadRecipient.getAvailabilityArea();
        return getAvailabilityArea();
    }
    
    public void setAvailabilityArea(List<HibernateString> availabilityArea)
    {
        this.availabilityArea = availabilityArea;
    }

    
    public String getInitialContactEmail() 
    {
        return initialContactEmail;
    }

    public void setInitialContactEmail(String initialContactEmail) 
    {
        this.initialContactEmail = initialContactEmail;
    }
    
    /**
     * Builds the message by replacing every occurrence of each code in turn: company name,
     * property id, the given email, then the inspection date formatted by FormatUtility. Example:
     * template 'Hi $COMPANY, ref $PROPERTY_ID' with company 'Acme' and id 42 gives 'Hi Acme, ref
     * 42'. The stored template, email and company name must be non-null, since String.replace
     * throws NullPointerException on a null receiver or argument. Because replacements run in
     * order, a code appearing inside an earlier substituted value is also replaced.
     */
    public String getInitialContactEmail(ResidentialProperty residentialProperty, String email)
    {
        return getInitialContactEmail()
                .replace(COMPANY_CODE, residentialProperty.getCompany().getCompanyName())
                .replace(PROPERTY_ID_CODE, residentialProperty.getId() + "")
                .replace(EMAIL_CODE, email)
                .replace(INSPECTION_DATE_CODE, FormatUtility.getDateString(residentialProperty.getInspectionDate()));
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

    public String getCampaignName()
    {
        return campaignName;
    }

    public void setCampaignName(String campaignName)
    {
        this.campaignName = campaignName;
    }

    public LeadRecipient getLeadRecipient()
    {
        return leadRecipient;
    }

    public void setLeadRecipient(LeadRecipient leadRecipient)
    {
        this.leadRecipient = leadRecipient;
    }

    public String getExclusiveInspectors()
    {
        return exclusiveInspectors;
    }

    /**
     * Passes the input through ValidationUtility.isValidString and stores null when it is
     * rejected, so readers see either an accepted string or null.
     */
    public void setExclusiveInspectors(String exclusiveInspectors)
    {
        this.exclusiveInspectors = ValidationUtility.isValidString(exclusiveInspectors) ? exclusiveInspectors : null;
    }

    public String getExcludedServices()
    {
        return excludedServices;
    }

    public void setExcludedServices(String excludedServices)
    {
        this.excludedServices = excludedServices;
    }

    /**
     * Parses the comma-separated ids once and caches them in the transient field; later calls
     * return the same list even if setExclusiveInspectors has since changed the string. Example:
     * '12,15' gives [12, 15]; null gives an empty list. Each piece goes straight to
     * Long.parseLong, so spaces or non-digits, as in '12, 15', throw NumberFormatException.
     */
    public List<Long> getExclusiveInspectorsList()
    {
        if(exclusiveInspectorsList == null)
        {
            // The local array shadows the field of the same name; the this. prefix below is what
            // reaches the cached list.
            String[] exclusiveInspectorsList = getExclusiveInspectors() != null ? getExclusiveInspectors().split(",") : new String[]{};
            this.exclusiveInspectorsList = new ArrayList<Long>();
            for(String exclusiveInspectorId: exclusiveInspectorsList)
                this.exclusiveInspectorsList.add(Long.parseLong(exclusiveInspectorId));
        }
        return exclusiveInspectorsList;
    }

    public boolean isUsa()
    {
        return usa;
    }

    public void setUsa(boolean usa)
    {
        this.usa = usa;
    }

    public boolean isCanada()
    {
        return canada;
    }

    public void setCanada(boolean canada)
    {
        this.canada = canada;
    }

    public LeadProduct getTransferService()
    {
        return transferService;
    }

    public void setTransferService(LeadProduct transferService)
    {
        this.transferService = transferService;
    }

    public long getCrmProgram()
    {
        // Falls back to the lead recipient's program when none is set here
        long crmProgram = this.crmProgram; 
        // Zero means unset: own 0 with a recipient at 17 returns 17; own 5 returns 5 whatever the
        // recipient holds; own 0 with no recipient returns 0.
        if(crmProgram == 0 && getLeadRecipient() != null)
            crmProgram = getLeadRecipient().getCrmProgram();
        return crmProgram;        
    }

    /**
     * Setting 0 restores the fallback to the recipient's program on reads.
     */
    public void setCrmProgram(long crmProgram)
    {
        this.crmProgram = crmProgram;
    }

    public String getSpecialService()
    {
        return specialService;
    }

    public void setSpecialService(String specialService)
    {
        // Same handling as setExclusiveInspectors: values ValidationUtility rejects are stored as
        // null.
        this.specialService = ValidationUtility.isValidString(specialService) ? specialService : null;
    }

    public LeadRecipientCampaign getLinkedCampaign()
    {
        return linkedCampaign;
    }

    public void setLinkedCampaign(LeadRecipientCampaign linkedCampaign)
    {
        this.linkedCampaign = linkedCampaign;
    }

    public float getSaleCommission()
    {
        return saleCommission;
    }

    public void setSaleCommission(float saleCommission)
    {
        this.saleCommission = saleCommission;
    }

    /**
     * Never returns null: an empty list is created on first call and kept, so events added to it
     * are cascaded when the campaign is saved.
     */
    public List<EmailEvent> getEmailEvents()
    {
        if(emailEvents == null)
            emailEvents = new ArrayList<EmailEvent>();
        return emailEvents;
    }

    public void setEmailEvents(List<EmailEvent> emailEvents)
    {
        this.emailEvents = emailEvents;
    }

    public String getLeadType()
    {
        return leadType;
    }

    public void setLeadType(String leadType)
    {
        this.leadType = leadType;
    }

    public boolean isConciergeService()
    {
        return conciergeService;
    }

    public void setConciergeService(boolean conciergeService)
    {
        this.conciergeService = conciergeService;
    }

    public void setCostToCompany(float costToCompany)
    {
        this.costToCompany = costToCompany;
    }

    public boolean isPaymentNotices()
    {
        return paymentNotices;
    }

    public void setPaymentNotices(boolean paymentNotices)
    {
        this.paymentNotices = paymentNotices;
    }

    public Integer getTermsInDays()
    {
        return termsInDays;
    }

    public void setTermsInDays(Integer termsInDays)
    {
        this.termsInDays = termsInDays;
    }

    public String getBillingCycle()
    {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle)
    {
        this.billingCycle = billingCycle;
    }

    public String getBillingMethod()
    {
        return billingMethod;
    }

    public void setBillingMethod(String billingMethod)
    {
        this.billingMethod = billingMethod;
    }   
    
    /**
     * Same lazy creation as getEmailEvents; the returned list is the mapped collection itself.
     */
    public List<SalesCommission> getSalesCommissions()
    {
        if(salesCommissions == null)
            salesCommissions = new ArrayList<SalesCommission>();
        return salesCommissions;
    }

    public void setSalesCommissions(List<SalesCommission> salesCommissions)
    {
        this.salesCommissions = salesCommissions;
    }

}
