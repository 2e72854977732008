/*
 * Persistent record of one residential property: owner name, address, contact email lists,
 * inspection and closing dates, attached products, free-form options, notes and an audit list of
 * field changes. The street, city, state and zipcode setters compare the incoming value with the
 * stored one, and on a saved record (nonzero id) they re-run updateGeoCoding after storing it.
 * updateGeoCoding builds an address string, passes it to MapUtility and fills latitude, longitude,
 * county and sometimes zipcode. setPhoneNumber appends a FieldChangeEvents entry whenever the
 * stored number changes, and setIntegratorId stamps each new integrator id into the options map.
 * The collection getters create empty containers on first use, so callers can add to them without
 * null checks.
 */
package net.telrenor.data;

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
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.products.AgentMarketing;
import net.telrenor.data.products.HomeOwnersResource;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.CustomerReview;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.google.GeoCodeResponse;
import net.rws.common.data.google.GeoCodeResults;
import net.rws.common.data.google.Location;
import net.rws.common.util.MapUtility;

import org.apache.log4j.Logger;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.OrderBy;

/**
 * JPA entity mapped to table "newproperties"; with TABLE_PER_CLASS inheritance each entity
 * subclass gets its own table that repeats every column inherited from here.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "newproperties")
public class ResidentialProperty implements Serializable
{
    /**
     * Shared logger; updateGeoCoding uses it to report both successful and failed geocoding.
     */
    private static Logger log = Logger.getLogger(ResidentialProperty.class);
    
    private static final long serialVersionUID = 8813491434208694001L;

    /**
     * Generated key that stays 0 until the entity is persisted; the address setters test for 0 to
     * skip geocoding on records that have not been saved yet.
     */
    @Id @GeneratedValue
    private long id;

    /**
     * Owning company, loaded eagerly; with CascadeType.ALL, persisting, merging or removing this
     * property carries the same operation over to the group.
     */
    @ManyToOne(targetEntity = BillableGroup.class, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @JoinColumn(name = "company")
    private BillableGroup company;

    /**
     * street, city, state and zipcode are the inputs to geocoding; county is normally filled from
     * the geocoding result rather than typed in, and country plays no part in geocoding here.
     */
    private String firstName, lastName, street, city, state, zipcode, county, country;

    /**
     * Lazily loaded Zipcode entity joined through zipcode_id; nothing in this class keeps it in
     * step with the plain zipcode string.
     */
    @OneToOne (targetEntity = Zipcode.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "zipcode_id")
    private Zipcode mappedZipcode;

    /**
     * Coordinates kept as strings; updateGeoCoding writes them with Double.toString.
     */
    private String latitude, longitude;
    /**
     * Always holds the result of FormatUtility.stripPhoneNumber, never the raw input, because
     * setPhoneNumber stores only the stripped form.
     */
    private String phoneNumber;    
    private String alternatePhoneNumber; 
    /**
     * getEmails and setEmails read and write this field and the related email fields under
     * EmailType keys; escrow and transaction coordinator emails are reachable only through their
     * own accessors.
     */
    private String clientEmails;
    private String buyersAgentEmails;
    private String sellersAgentEmails;
    private String buyersAttorneyEmails;
    private String sellersAttorneyEmails;
    private String escrowAgentEmails;
    private String transactionCoordinatorEmails;
    private String otherEmails;
    private String inspectorName;    
    private Date inspectionDate, closingDate;
    private Date dateSubmitted;
    private String lastEdited;
    private String submittedBy;
    /**
     * Last integrator id assigned; each nonzero id passed to setIntegratorId or addIntegratorId is
     * also kept in options with the time it was first seen.
     */
    private long integratorId;    
    private boolean residential;
    private int squareFootage;
    /**
     * New instances default to the buyer side.
     */
    private boolean forBuyer = true;
    private boolean newHomeConstruction;
    private String typeOfProperty;
    private boolean sewerScope;
    
    /**
     * Products point back to this property through their "property" field; CascadeType.ALL saves
     * and deletes them together with the property.
     */
    @OneToMany (mappedBy = "property", cascade = CascadeType.ALL)
    private List<Product> products;
    private long recallChekPropertyId;
    private long warrantyPropertyId;
    private long adtPropertyBeanId;    
    private long appointmentId;
    /**
     * String options stored as a Hibernate element collection, with values up to 1000 characters,
     * loaded in ascending order of the "mapkey" column; addIntegratorId writes its timestamped
     * entries here.
     */
    @CollectionOfElements
    @Column(length = 1000)
    @OrderBy(clause = "mapkey asc")
    @MapKeyColumn(name = "mapkey")
    private Map<String, String> options;
    
    /**
     * Leads program loaded lazily through leadsprogram_id, with no cascade, so it must be saved on
     * its own.
     */
    @OneToOne (targetEntity = LeadsProgram.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "leadsprogram_id")
    private LeadsProgram newLeadsProgram;

    /**
     * Audit trail of field changes, currently filled by setPhoneNumber; cascade ALL saves new
     * events when the property is saved.
     */
    @OneToMany (targetEntity = FieldChangeEvents.class, cascade=CascadeType.ALL, 
                fetch=FetchType.LAZY)
    private List<FieldChangeEvents> fieldChangeEvents;
    
    @OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
    private ImageWrapper homePhoto;
    
    @Transient
    private byte[] homePhotoBytes;
    
    @OneToOne(targetEntity = CustomerReview.class, cascade = CascadeType.ALL)
    private CustomerReview customerReview;
    
    /**
     * Notes owned by this property and cascaded on every persistence operation.
     */
    @OneToMany (cascade = CascadeType.ALL, targetEntity = Notes.class)
    private List<Notes> notes;
    
    /**
     * Sets the defaults for every new instance: residential, submitted now, and property type
     * "Single-Family Detached".
     */
    public ResidentialProperty()
    {
        setResidential(true);
        dateSubmitted = new Date();
        setTypeOfProperty("Single-Family Detached");
    }
    
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }
    
    public String getStreet()
    {
        return street;
    }

    /**
     * The change check runs before the assignment because didAddressChange compares the new value
     * with the current field; geocoding runs after it so getAddressString sees the new street.
     * Example: id 42 changing from "1 Main St" to "2 Main St" gives true, stores the new street,
     * then geocodes; the same change with id 0 only stores it.
     */
    public void setStreet(String street)
    {
        boolean updateGeoEncoding = (getId() != 0 && didAddressChange(street, "address"));
        
        this.street = street;
        
        if (updateGeoEncoding)        
            updateGeoCoding();
    }

    public String getCity()
    {
        return city;
    }

    /**
     * Same pattern as setStreet: detect the change on a saved record first, store the city, then
     * re-geocode.
     */
    public void setCity(String city)
    {
        boolean updateGeoEncoding = (getId() != 0 && didAddressChange(city, "city"));
        
        this.city = city;
        
        if (updateGeoEncoding)        
            updateGeoCoding();
    }

    public String getState()
    {
        return state;
    }

    /**
     * The state is normalised through FormatUtility.formatState for both the comparison and the
     * stored value, so an input that formats to the value already stored does not trigger
     * geocoding.
     */
    public void setState(String state)
    {
        boolean updateGeoEncoding = (getId() != 0 && didAddressChange(FormatUtility.formatState(state), "state"));
        
        this.state = FormatUtility.formatState(state);
        
        if (updateGeoEncoding)        
            updateGeoCoding();
    }

    public String getZipcode()
    {
        return zipcode;
    }

    /**
     * Same pattern as setStreet; the zipcode stored here can later be replaced by updateGeoCoding
     * when it does not pass ValidationUtility.isValidZipcode.
     */
    public void setZipcode(String zipcode)
    {
        boolean updateGeoEncoding = (getId() != 0 && didAddressChange(zipcode, "zipcode"));
        
        this.zipcode = zipcode;
        
        if (updateGeoEncoding)   
            updateGeoCoding();
    }

    public void setDateSubmitted(Date dateSubmitted)
    {
        this.dateSubmitted = dateSubmitted;
    }

    public Date getDateSubmitted()
    {
        return dateSubmitted;
    }

	public Date getInspectionDate() 
	{		
		return inspectionDate;
	}

    public void setInspectionDate(Date inspectionDate)
    {
        this.inspectionDate = inspectionDate;
    }

    public void setCompany(BillableGroup company)
    {
        this.company = company;
    }

    public BillableGroup getCompany()
    {
        return company;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getLastName()
    {
        return lastName;
    }
        
    public void setSubmittedBy(String submittedBy)
    {
        this.submittedBy = submittedBy;
    }

    public String getSubmittedBy()
    {
        return submittedBy;
    }

    /**
     * Strips the input, and if the stripped value differs from the stored one (including going
     * from a number to null) records an event holding the old and new values before storing. This
     * runs whatever the id is, so filling in a new record also logs an event. Example: stored
     * "5551234567" and an input that strips to the same string gives no event and no visible
     * change.
     */
    public void setPhoneNumber(String phoneNumber)
    {
        String strippedPhoneNumber = FormatUtility.stripPhoneNumber(phoneNumber);
        
        if ((strippedPhoneNumber != null && !strippedPhoneNumber.equals(this.phoneNumber)) ||
            (strippedPhoneNumber == null && this.phoneNumber != strippedPhoneNumber))
        {
            FieldChangeEvents changeEvent = new FieldChangeEvents();

            changeEvent.setFieldName("phoneNumber");
            changeEvent.setNewValue(strippedPhoneNumber);
            changeEvent.setOldValue(this.phoneNumber);

            getFieldChangeEvents().add(changeEvent);
        }
        
        this.phoneNumber = strippedPhoneNumber;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }
    
    /**
     * Registers the id in options before storing it; an id of 0 is stored but never registered.
     */
    public void setIntegratorId(long integratorId)
    {
         addIntegratorId(integratorId);
         this.integratorId = integratorId;
    }
    
    public long getIntegratorId()
    {
        return integratorId;
    }
        
    /**
     * Adds a key only the first time a nonzero id is seen, so the first timestamp is kept and
     * later calls with the same id do nothing. Example: 17 on a fresh record puts
     * "integratorId-17" mapped to the current date-time as an SQL-style string.
     */
    public void addIntegratorId(long integratorId)
    {
        if (integratorId != 0 &&
            !getOptions().containsKey(getIntegratorIdOptionsKey(integratorId)))
        {
            getOptions().put(getIntegratorIdOptionsKey(integratorId), 
                             FormatUtility.getDateTimeSQLString(new Date()));
        }
    }
    
    /**
     * Static so callers can build the lookup key without an instance; 17 gives "integratorId-17".
     */
    public static String getIntegratorIdOptionsKey(long integratorId)
    {
        return "integratorId-" + integratorId;
    }
    
    public void setResidential(boolean residential)
    {
        this.residential = residential;
    }

    public boolean isResidential()
    {
        return residential;
    }
    
    public String getClientEmails() 
    {
        return clientEmails;
    }

    public void setClientEmails(String clientEmails) 
    {
        this.clientEmails = clientEmails;
    }

    public String getBuyersAgentEmails() 
    {
        return buyersAgentEmails;
    }

    public void setBuyersAgentEmails(String buyersAgentEmails) 
    {
        this.buyersAgentEmails = buyersAgentEmails;
    }
    
    public String getSellersAgentEmails() 
    {
        return sellersAgentEmails;
    }
    
    public void setSellersAgentEmails(String sellersAgentEmails) 
    {
        this.sellersAgentEmails = sellersAgentEmails;
    }
    
    public String getBuyersAttorneyEmails() 
    {
        return buyersAttorneyEmails;
    }
    
    public void setBuyersAttorneyEmails(String buyersAttorneyEmails) 
    {
        this.buyersAttorneyEmails = buyersAttorneyEmails;
    }
    
    public String getSellersAttorneyEmails() 
    {
        return sellersAttorneyEmails;
    }
    
    public void setSellersAttorneyEmails(String sellersAttorneyEmails) 
    {
        this.sellersAttorneyEmails = sellersAttorneyEmails;
    }

    public String getEscrowAgentEmails() 
    {
        return escrowAgentEmails;
    }
    
    public void setEscrowAgentEmails(String escrowAgentEmails) 
    {
        this.escrowAgentEmails = escrowAgentEmails;
    }
    
    public String getTransactionCoordinatorEmails() 
    {
        return transactionCoordinatorEmails;
    }
    
    public void setTransactionCoordinatorEmails(String transactionCoordinatorEmails) 
    {
        this.transactionCoordinatorEmails = transactionCoordinatorEmails;
    }
    
    public String getOtherEmails() 
    {
        return otherEmails;
    }
    
    public void setOtherEmails(String otherEmails) 
    {
        this.otherEmails = otherEmails;
    }
    
    public void setInspectorName(String inspectorName) 
    {
        this.inspectorName = inspectorName;
    }
    
    public String getInspectorName() 
    {
        return inspectorName;
    }
    
    public void setLastEdited(String lastEdited) 
    {
        this.lastEdited = lastEdited;
    }
    
    public String getLastEdited() 
    {
        return lastEdited;
    }

    public void setProducts(List<Product> products) 
    {
        this.products = products;
    }

    /**
     * Never returns null: a missing list is replaced with an empty ArrayList that then becomes the
     * field, so later adds to it are kept.
     */
    public List<Product> getProducts() 
    {
    	if (products == null)
			products = new ArrayList<Product>();
        return products;
    }
    
    /**
     * Linear scan in list order returning the first product whose service id equals the argument,
     * or null if none matches; a null argument never matches and so returns null.
     */
    public Product getProduct(String serviceId)
    {
        Product selectedProduct = null;
        
        for (Product product : getProducts())
        {
            if (product.getServiceId().equals(serviceId))
            {
                selectedProduct = product;
                break;
            }
        }
        
        return selectedProduct;
    }
    
    public void setClosingDate(Date closingDate) 
    {
        this.closingDate = closingDate;
    }

    public Date getClosingDate() 
    {
        return closingDate;
    }
    
    /**
     * Typed lookup used by each of the product getters below: scan the products in list order and
     * return the first that is an instance of the type (subclasses included), or null if there is
     * none.
     */
    public RecallChek getRecallChek()
    {
        RecallChek recallChek = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof RecallChek) 
            {
                recallChek = (RecallChek)product;
                break;
            }
        }
        return recallChek;
    }
    
    public AgentMarketing getAgentMarketing()
    {
        AgentMarketing agentMarketing = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof AgentMarketing) 
            {
                agentMarketing = (AgentMarketing)product;
                break;
            }
        }
        return agentMarketing;
    }
    public HomeOwnersResource getHOR()
    {
        HomeOwnersResource hor = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof HomeOwnersResource) 
            {
                hor = (HomeOwnersResource)product;
                break;
            }
        }
        return hor;
    }
    
    public Lead getLead()
    {
        Lead lead = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof Lead) 
            {
                lead = (Lead)product;
                break;
            }
        }
        return lead;
    }
    
    public LimitedWarranty getLimitedWarranty()
    {
        LimitedWarranty limitedWarranty = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof LimitedWarranty) 
            {
                limitedWarranty = (LimitedWarranty)product;
                break;
            }
        }
        return limitedWarranty;
    }
    
    public MoldSafe getMoldSafe()
    {
        MoldSafe moldSafe = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof MoldSafe) 
            {
                moldSafe = (MoldSafe)product;
                break;
            }
        }
        return moldSafe;
    }
    
    public RoofProtectionPlan getRoofProtectionPlan()
    {
        RoofProtectionPlan roofProtectionPlan = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof RoofProtectionPlan) 
            {
                roofProtectionPlan = (RoofProtectionPlan)product;
                break;
            }
        }
        return roofProtectionPlan;
    }
    
    public RadonProtectionPlan getRadonProtectionPlan()
    {
        RadonProtectionPlan radonProtectionPlan = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof RadonProtectionPlan) 
            {
                radonProtectionPlan = (RadonProtectionPlan)product;
                break;
            }
        }
        return radonProtectionPlan;
    }
    
    public SewerGuard getSewerGard()
    {
        SewerGuard sewerGard = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof SewerGuard) 
            {
                sewerGard = (SewerGuard)product;
                break;
            }
        }
        return sewerGard;
    }
    
    public TermiteProtectionPlan getTermiteProtectionPlan()
    {
        TermiteProtectionPlan termiteProtectionPlan = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof TermiteProtectionPlan) 
            {
                termiteProtectionPlan = (TermiteProtectionPlan)product;
                break;
            }
        }
        return termiteProtectionPlan;
    }
    
    public NXTStructuralWarranty getNXTStructualWarranty()
    {
        NXTStructuralWarranty nxtStructuralWarranty = null;
        for (Product product : getProducts()) 
        {
            if (product instanceof NXTStructuralWarranty) 
            {
                nxtStructuralWarranty = (NXTStructuralWarranty)product;
                break;
            }
        }
        return nxtStructuralWarranty;
    }

    public void setSquareFootage(int squareFootage)
    {
        this.squareFootage = squareFootage;
    }

    public int getSquareFootage()
    {
        return squareFootage;
    }
    
    public void setForBuyer(boolean forBuyer)
    {
        this.forBuyer = forBuyer;
    }

    public boolean isForBuyer()
    {
        return forBuyer;
    }

    /**
     * Builds a new map on each call holding only roles whose field is non-null. LISTING_AGENT is
     * filled from the sellers' agent field, and ESCROW_AGENT and TRANSACTION_COORDINATOR never
     * appear. Example: client "a@x" and sellers' agent "s@x" with the rest null gives three
     * entries: CLIENT, SELLERS_AGENT and LISTING_AGENT.
     */
    public Map<EmailType, String> getEmails() 
    {
    	Map<EmailType, String> emails = new HashMap<EmailType, String>();
    	for (EmailType emailType: EmailType.values())
    	{
    		if (EmailType.CLIENT.equals(emailType) && getClientEmails() != null)
    			emails.put(emailType, getClientEmails());
    		else if (EmailType.BUYERS_AGENT.equals(emailType) && getBuyersAgentEmails() != null)
    			emails.put(emailType, getBuyersAgentEmails());
    		else if (EmailType.BUYERS_ATTORNEY.equals(emailType) && getBuyersAttorneyEmails() != null)
    			emails.put(emailType, getBuyersAttorneyEmails());
    		else if (EmailType.OTHER.equals(emailType) && getOtherEmails() != null)
    			emails.put(emailType, getOtherEmails());
    		else if (EmailType.SELLERS_AGENT.equals(emailType) && getSellersAgentEmails() != null)
    			emails.put(emailType, getSellersAgentEmails());
    		else if (EmailType.SELLERS_ATTORNEY.equals(emailType) && getSellersAttorneyEmails() != null)
    			emails.put(emailType, getSellersAttorneyEmails());
            else if (EmailType.LISTING_AGENT.equals(emailType) && getSellersAgentEmails() != null)
                emails.put(emailType, getSellersAgentEmails());
    	}
        return emails;
    }
    
    /**
     * Clears six email fields first, so any of those roles missing from the map ends up null; a
     * key mapped to null also leaves its field null. ESCROW_AGENT, TRANSACTION_COORDINATOR and
     * LISTING_AGENT keys are ignored, and the escrow and coordinator fields keep their earlier
     * values. Returns the same map it was given; a null map throws NullPointerException at
     * containsKey.
     */
    public Map<EmailType, String> setEmails(Map<EmailType, String> emails) 
    {
    	clientEmails = null;
    	buyersAgentEmails = null;
    	buyersAttorneyEmails = null;
    	otherEmails = null;
    	sellersAgentEmails = null;
    	sellersAttorneyEmails = null;
    	for (EmailType emailType: EmailType.values())
    	{
    		if(emails.containsKey(emailType))
    		{
    			if (EmailType.CLIENT.equals(emailType))
    				 clientEmails = emails.get(emailType);
    			else if (EmailType.BUYERS_AGENT.equals(emailType))
    				buyersAgentEmails = emails.get(emailType);
    			else if (EmailType.BUYERS_ATTORNEY.equals(emailType))
    				buyersAttorneyEmails = emails.get(emailType);
    			else if (EmailType.OTHER.equals(emailType))
    				otherEmails = emails.get(emailType);
    			else if (EmailType.SELLERS_AGENT.equals(emailType))
    				sellersAgentEmails = emails.get(emailType);
    			else if (EmailType.SELLERS_ATTORNEY.equals(emailType))
    				sellersAttorneyEmails = emails.get(emailType);
    		}
     	}
        return emails;
    }
    
    /**
     * Contact roles used as keys for the email map, with conversion to and from the spaced form
     * used in web forms.
     */
    public static enum EmailType
    {
        CLIENT, BUYERS_AGENT, SELLERS_AGENT, BUYERS_ATTORNEY, 
        SELLERS_ATTORNEY, ESCROW_AGENT, 
        TRANSACTION_COORDINATOR, OTHER, LISTING_AGENT;
        
        /**
         * Splits the constant name on underscores, keeps each word's first letter and lowercases
         * the rest, then joins the words with spaces and trims the trailing one; BUYERS_AGENT
         * becomes "Buyers Agent".
         */
        public String toWebString()
        {
            StringBuffer string = new StringBuffer();
            String[] arr = this.toString().split("_");
            for (String word: arr)
            {
                string.append(word.substring(0, 1));
                string.append(word.substring(1, word.length()).toLowerCase());
                string.append(" ");
            }
            return string.toString().trim();
        }
        /**
         * Inverse of toWebString that returns a name string, not a constant: "Buyers Agent"
         * becomes "BUYERS_AGENT". Trimming comes before the replace, so only inner spaces become
         * underscores, and two spaces in a row give two underscores; a null argument throws
         * NullPointerException.
         */
        public static String webStringToEnumString(String webString)
        {
            return webString.toUpperCase().trim().replace(" ", "_");
        }
    }
    
    /**
     * Stores the stripped form like setPhoneNumber, but records no change event.
     */
    public void setAlternatePhoneNumber(String alternatePhoneNumber)
    {
        String strippedPhoneNumber = FormatUtility.stripPhoneNumber(alternatePhoneNumber);
        this.alternatePhoneNumber = strippedPhoneNumber;
    }
    
    public String getAlternatePhoneNumber()
    {
        return alternatePhoneNumber;
    }
    
    public void setRecallChekPropertyId(long recallChekPropertyId)
    {
        this.recallChekPropertyId = recallChekPropertyId;
    }
    
    public long getRecallChekPropertyId()
    {
        return recallChekPropertyId;
    }
    
    public void setWarrantyPropertyId(long warrantyPropertyId)
    {
        this.warrantyPropertyId = warrantyPropertyId;
    }
    
    public long getWarrantyPropertyId()
    {
        return warrantyPropertyId;
    }
    
    public void setAdtPropertyBeanId(long adtPropertyBeanId)
    {
        this.adtPropertyBeanId = adtPropertyBeanId;
    }
    
    public long getAdtPropertyBeanId()
    {
        return this.adtPropertyBeanId;
    }
    
    public LeadsProgram getNewLeadsProgram()
    {
        return newLeadsProgram;
    }
    
    public void setNewLeadsProgram (LeadsProgram newLeadsProgram)
    {
        this.newLeadsProgram = newLeadsProgram;
    }

    /**
     * Lazily creates and keeps the list, which lets setPhoneNumber append to it directly.
     */
    public List<FieldChangeEvents> getFieldChangeEvents() 
    {
        if (fieldChangeEvents == null)
            fieldChangeEvents = new ArrayList<FieldChangeEvents>();
        
        return fieldChangeEvents;
    }

    public void setFieldChangeEvents(List<FieldChangeEvents> fieldChangeEvents) 
    {
        this.fieldChangeEvents = fieldChangeEvents;
    }
    
    public Zipcode getMappedZipcode()
    {
        return mappedZipcode;
    }
    
    public void setMappedZipcode(Zipcode mappedZipcode)
    {
        this.mappedZipcode = mappedZipcode;
    }
    
    public String getCountry()
    {
        return this.country;
    }
    
    public void setCountry(String country)
    {
        this.country = country;
    }

    public boolean isNewHomeConstruction() 
    {
        return newHomeConstruction;
    }

    public void setNewHomeConstruction(boolean newHomeConstruction) 
    {
        this.newHomeConstruction = newHomeConstruction;
    }

    public ImageWrapper getHomePhoto() 
    {
        return homePhoto;
    }
    
    public void setHomePhoto(ImageWrapper homePhoto) 
    {
        this.homePhoto = homePhoto;
    }    
    
    public byte[] getHomePhotoBytes()
    {
        return this.homePhotoBytes;
    }
    
    public void setHomePhotoBytes(byte[] homePhotoBytes)
    {
        this.homePhotoBytes = homePhotoBytes;
    }
    
    public long getAppointmentId()
    {
        return appointmentId;
    }
    
    public void setAppointmentId(long appointmentId)
    {
        this.appointmentId = appointmentId;
    }
    
    /**
     * Lazily creates and keeps a HashMap, which lets addIntegratorId read and write it directly;
     * after setOptions(null) the next call creates a fresh, empty map.
     */
    public Map<String, String> getOptions()
    {
        if (options == null)
            options = new HashMap<String, String>();
        
        return options;
    }
    
    public void setOptions(Map<String, String> options)
    {
        this.options = options;
    }
    
    public CustomerReview getCustomerReview() 
    {
        return customerReview;
    }
    
    public void setCustomerReview(CustomerReview customerReview) 
    {
        this.customerReview = customerReview;
    }
    
    public String getTypeOfProperty() 
    {
        return typeOfProperty;
    }
    
    public void setTypeOfProperty(String typeOfProperty) 
    {
        this.typeOfProperty = typeOfProperty;
    }

    /**
     * Public so it can also be called on unsaved records, which the log reports as "Set" rather
     * than "Updated". It does nothing, not even logging, unless sufficientAddressToGeoCode passes;
     * a null response or a status other than "OK" logs an error and leaves every field unchanged.
     */
    public void updateGeoCoding()
    {
        if (sufficientAddressToGeoCode())
        {
            GeoCodeResponse response = MapUtility.geoCodeAddress(getAddressString());
       
            if (response != null && "OK".equals(response.getStatus()))
            {
                // Only the first result is used when the service returns several matches.
                GeoCodeResults result = response.getResults()[0];
                Location location = result.getGeometry().getLocation();
                
                String lat = Double.toString(location.getLat());
                String lng = Double.toString(location.getLng());
                String county = MapUtility.getCounty(result);
                // A zipcode already stored keeps its value if it passes isValidZipcode; otherwise
                // the zipcode from the result replaces it.
                String zipcode = ValidationUtility.isValidZipcode(getZipcode()) ? getZipcode() :
                                 MapUtility.getZipCode(result);
                    
                setLatitude(lat);
                setLongitude(lng);    
                setCounty(county);
                // assigned directly so the setter does not trigger geocoding again
                this.zipcode = zipcode;

                log.info((getId() == 0 ? "Set" : "Updated") + " GeoEncoding of " + getAddressString() + 
                               " with " + lat + ", " + lng + " " + county + " County " + zipcode + 
                               " for property " + getId());
            }
            else
            {
                log.error("Could not geocode address " + getAddressString() + 
                        " for property " + getId());
            }
        }        
    }
    
    /**
     * Maps the parameter name to the matching current field, with "address" meaning the street; an
     * unknown name always gives false, so no geocoding follows.
     */
    private boolean didAddressChange(String value, String parameter)
    {
        boolean didAddressChange = false;
        
        if ("address".equals(parameter))
            didAddressChange = didValueChange(getStreet(), value);
        else if ("city".equals(parameter))
            didAddressChange = didValueChange(getCity(), value);
        else if ("state".equals(parameter))
            didAddressChange = didValueChange(getState(), value);
        else if ("zipcode".equals(parameter))
            didAddressChange = didValueChange(getZipcode(), value);
        
        return didAddressChange;
    }
    
    /**
     * Joins the valid parts with spaces; city and state are added only as a pair. Example: "1 Main
     * St", "Springfield", "IL" and a valid "62701" give "1 Main St Springfield, IL 62701"; with no
     * city it gives "1 Main St 62701".
     */
    private String getAddressString()
    {
        String addressString = "";
        
        if (ValidationUtility.isValidString(getStreet()))
            addressString += getStreet() + " ";
        
        if (ValidationUtility.isValidString(getCity()) &&
            ValidationUtility.isValidString(getState()))
        {
            addressString += getCity() + ", " + getState() + " ";
        }
        
        if (ValidationUtility.isValidZipcode(getZipcode()))
            addressString += getZipcode();
        
        return addressString.trim();
    }
    
    /**
     * Requires a valid street plus either a valid city and state together or a valid zipcode,
     * which matches what getAddressString can include.
     */
    private boolean sufficientAddressToGeoCode()
    {
        return (ValidationUtility.isValidString(getStreet()) 
                && ((ValidationUtility.isValidString(getCity()) 
                && ValidationUtility.isValidString(getState())) 
                || ValidationUtility.isValidZipcode(getZipcode())));
    }
    
    /**
     * True when exactly one value is null or both are non-null and unequal; two nulls count as
     * unchanged. Example: ("a", null) gives true, (null, null) gives false, ("a", "a") gives
     * false.
     */
    private boolean didValueChange(String value1, String value2)
    {
        return ((value1 == null && value2 != null) ||
                (value1 != null && value2 == null) ||
                (value1 != null && !value1.equals(value2)));
    }
    
    public String getLatitude()
    {
        return latitude;
    }
    
    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }
    
    public String getLongitude()
    {
        return longitude;
    }
    
    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }
    
    public String getCounty()
    {
        return this.county;
    }
    
    public void setCounty(String county)
    {
        this.county = county;
    }
    
    /**
     * Lazily creates and keeps the notes list so callers can append without a null check.
     */
    public List<Notes> getNotes()
    {
        if (notes == null)
            notes = new ArrayList<Notes>();
        
        return notes;
    }
    
    public void setNotes(List<Notes> notes)
    {
        this.notes = notes;
    }

    public boolean isSewerScope()
    {
        return sewerScope;
    }
    
    public void setSewerScope(boolean sewerScope)
    {
        this.sewerScope = sewerScope;
    }
}
