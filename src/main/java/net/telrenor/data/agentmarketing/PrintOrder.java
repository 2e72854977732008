/*
 * Holds one print order as a JPA entity: product choice, quantity and cost, delivery and return
 * addresses, client and agent contact details, images and a generated PDF. Each image and the PDF
 * appears twice, once as a transient byte array for raw content and once as a persisted
 * ImageWrapper link. The class itself never converts bytes into wrappers or back, so whichever
 * code saves an order must fill the wrapper fields for the content to survive a reload. The string
 * constants hold bean property names that other code can use in place of literal field names.
 */
package net.telrenor.data.agentmarketing;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import net.telrenor.data.products.AgentMarketing;
import net.rws.common.data.ImageWrapper;

/**
 * Every field not marked transient is mapped to storage; the four ImageWrapper links and the
 * AgentMarketing link are stored as associations rather than plain columns.
 */
@Entity
public class PrintOrder implements Serializable {

    
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5002262519907067430L;

	/**
	 * Most constants below spell a field name exactly, e.g. CLIENT_EMAIL is "clientEmail" and
	 * DELIVERY_CITY is "deliveryCity", so renaming a field without its constant leaves the two out
	 * of step.
	 */
	public final static String ID = "id";
    public final static String ORDER_DATE = "orderDate";
    public final static String PROPERTY_ID = "propertyId";
    /**
     * No field here is named "property"; the closest are the transient propertyId and the
     * persisted agentMarketingProduct.
     */
    public final static String PROPERTY = "property";
    public final static String CLIENT_FIRST_NAME = "clientFirstName";
    public final static String CLIENT_LAST_NAME = "clientLastName";
    public final static String CLIENT_ADDRESS = "clientAddress";
    public final static String CLIENT_CITY = "clientCity";
    public final static String CLIENT_STATE = "clientState";
    public final static String CLIENT_ZIP_CODE = "clientZipCode";
    public final static String CLIENT_PHONE_NUMBER = "clientPhoneNumber";
    public final static String CLIENT_ALTERNATE_PHONE_NUMBER = "clientAlternatePhoneNumber";
    public final static String CLIENT_EMAIL = "clientEmail";
    public final static String AGENT_FIRST_NAME = "agentFirstName";
    public final static String AGENT_LAST_NAME = "agentLastName";
    public final static String AGENT_EMAIL = "agentEmail";
    public final static String AGENT_WEBSITE = "agentWebsite";
    public final static String AGENT_PHONE_NUMBER = "agentPhoneNumber";
    public final static String AGENT_FAX_NUMBER = "agentFaxNumber";
    public final static String AGENT_OFFICE_NAME = "agentOfficeName";
    public final static String AGENT_OFFICE_ADDRESS = "agentOfficeAddress";
    public final static String AGENT_OFFICE_CITY = "agentOfficeCity";
    public final static String AGENT_OFFICE_STATE = "agentOfficeState";
    public final static String AGENT_OFFICE_ZIP_CODE = "agentOfficeZipCode";
    public final static String CLIENT_OCCUPANCY_DATE = "clientOccupancyDate";
    public final static String HOUSE_PHOTO = "housePhoto";
    public final static String AGENT_PHOTO = "agentPhoto";
    /**
     * The constant's name differs from its value, but the value matches the field
     * agentCompanyLogo.
     */
    public final static String AGENT_LOGO = "agentCompanyLogo";
    public final static String PRINT_ORDER_PDF = "printOrderPdf";
    /**
     * These four name the transient byte-array fields, which exist only in memory.
     */
    public final static String HOUSE_PHOTO_BYTES = "housePhotoBytes";
    public final static String AGENT_PHOTO_BYTES = "agentPhotoBytes";
    public final static String AGENT_LOGO_BYTES = "agentCompanyLogoBytes";
    public final static String PRINT_ORDER_PDF_BYTES = "printOrderPdfBytes";
    public final static String PRODUCT_NUMBER = "productNumber";
    public final static String QUANTITY = "quantity";
    public final static String COST = "cost";
    public final static String FRAME = "frame";
    public final static String OWNER_LAYOUT = "ownerLayout";
    public final static String SHOW_ADDRESS_FRONT_POSTCARD= "showAddressFrontPostcard";
    
    //Single or family
    public final static String FAMILY = "family";
    public final static String SINGLE = "single";
    
    /**
     * No field in this class is named "relationship".
     */
    public final static String RELATIONSHIP = "relationship";
    
    /**
     * The delivery constants and the return constants each name one of two separate five-part
     * address blocks.
     */
    public final static String DELIVERY_NAME = "deliveryName";
    public final static String DELIVERY_STREET = "deliveryStreet";
    public final static String DELIVERY_CITY = "deliveryCity";
    public final static String DELIVERY_STATE = "deliveryState";
    public final static String DELIVERY_ZIP_CODE = "deliveryZipCode";
    public final static String RETURN_NAME = "returnName";
    public final static String RETURN_STREET = "returnStreet";
    public final static String RETURN_CITY = "returnCity";
    public final static String RETURN_STATE = "returnState";
    public final static String RETURN_ZIP_CODE = "returnZipCode";
    
    
    /**
     * The provider assigns the key on persist; being a primitive long, it reads 0 on a new object
     * until then.
     */
    @Id
    @GeneratedValue
	private long id;
    /**
     * Defaults to the moment the object is constructed; for a loaded order the stored value
     * replaces this default.
     */
    private Date orderDate = new Date();
    private String productNumber;
    private String frame;
    private String ownerLayout;
    /**
     * Not stored, so every order read back from storage starts at true whatever was set before
     * saving.
     */
    @Transient
    private boolean showAddressFrontPostcard = true;
	/**
	 * Defaults to 0; no range check is made here, so zero or negative counts are accepted as
	 * given.
	 */
	private int quantity;
	/**
	 * Held as a float with no rounding or currency handling in this class.
	 */
	private float cost;
	/**
	 * Each delivery and return part is set separately; nothing here checks that a block is
	 * complete before saving.
	 */
	private String deliveryName;
	private String deliveryStreet;
	private String deliveryCity;
	private String deliveryState;
	private String deliveryZipCode;
	private String returnName;
	private String returnStreet;
	private String returnCity;
	private String returnState;
	private String returnZipCode;
    /**
     * Not stored and not derived from agentMarketingProduct, so it reads 0 after a load unless set
     * again.
     */
    @Transient
    private long propertyId;
    /**
     * Loaded lazily, so the value may be an uninitialised proxy that needs an open persistence
     * context on first use. With no cascade, the referenced AgentMarketing must already be
     * persistent when the order is saved.
     */
    @ManyToOne(targetEntity = AgentMarketing.class, fetch=FetchType.LAZY)
    private AgentMarketing agentMarketingProduct;
    
    /**
     * Client and agent contact fields are free-form strings with no format checks here.
     */
    private String clientFirstName;
    private String clientLastName;
    private String clientAddress;
    private String clientCity;
    private String clientState;
    private String clientZipCode;
    private String clientPhoneNumber;
    private String clientAlternatePhoneNumber;
    private String clientEmail;
    private String agentFirstName;
    private String agentLastName;
    private String agentEmail;
    private String agentWebsite;
    private String agentPhoneNumber;
    private String agentFaxNumber;
    private String agentOfficeName;
    private String agentOfficeAddress;
    private String agentOfficeCity;
    private String agentOfficeState;
    private String agentOfficeZipCode;
    /**
     * Unlike orderDate this has no default and stays null until set.
     */
    private Date clientOccupancyDate;
    
    /**
     * The three image byte arrays are transient: they exist only in memory and are gone after a
     * reload.
     */
    @Transient
    private byte[] housePhotoBytes;
    @Transient
    private byte[] agentPhotoBytes;
    @Transient
    private byte[] agentCompanyLogoBytes;
    
    /**
     * CascadeType.ALL means persisting, merging or removing the order does the same to this
     * wrapper, so each wrapper belongs to its order.
     */
    @OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
    private ImageWrapper housePhoto;    
    @OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
    private ImageWrapper agentPhoto;
    @OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
    private ImageWrapper agentCompanyLogo;
    
    /**
     * Transient like the image bytes; only printOrderPdf is stored.
     */
    @Transient
    private byte[] printOrderPdfBytes; 
    
    /**
     * Cascaded like the image wrappers, so deleting the order also deletes its stored PDF wrapper.
     */
    @OneToOne(targetEntity = ImageWrapper.class, cascade = CascadeType.ALL)
    private ImageWrapper printOrderPdf;
    
    
    public String getProductNumber() {
		return productNumber;
	}

	public void setProductNumber(String productNumber) {
		this.productNumber = productNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getDeliveryName() {
		return deliveryName;
	}

	public void setDeliveryName(String deliveryName) {
		this.deliveryName = deliveryName;
	}

	public String getDeliveryStreet() {
		return deliveryStreet;
	}

	public void setDeliveryStreet(String deliveryStreet) {
		this.deliveryStreet = deliveryStreet;
	}

	public String getDeliveryCity() {
		return deliveryCity;
	}

	public void setDeliveryCity(String deliveryCity) {
		this.deliveryCity = deliveryCity;
	}

	public String getDeliveryState() {
		return deliveryState;
	}

	public void setDeliveryState(String deliveryState) {
		this.deliveryState = deliveryState;
	}

	public String getDeliveryZipCode() {
		return deliveryZipCode;
	}

	public void setDeliveryZipCode(String deliveryZipCode) {
		this.deliveryZipCode = deliveryZipCode;
	}

	public String getReturnName() {
		return returnName;
	}

	public void setReturnName(String returnName) {
		this.returnName = returnName;
	}

	public String getReturnStreet() {
		return returnStreet;
	}

	public void setReturnStreet(String returnStreet) {
		this.returnStreet = returnStreet;
	}

	public String getReturnCity() {
		return returnCity;
	}

	public void setReturnCity(String returnCity) {
		this.returnCity = returnCity;
	}

	public String getReturnState() {
		return returnState;
	}

	public void setReturnState(String returnState) {
		this.returnState = returnState;
	}

	public String getReturnZipCode() {
		return returnZipCode;
	}

	public void setReturnZipCode(String returnZipCode) {
		this.returnZipCode = returnZipCode;
	}

	public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it change this order's bytes
     * too.
     */
    public byte[] getPrintOrderPdfBytes() {
        return printOrderPdfBytes;
    }

    /**
     * Keeps the given array reference rather than a copy.
     */
    public void setPrintOrderPdfBytes(byte[] printOrderPdfBytes) {
        this.printOrderPdfBytes = printOrderPdfBytes;
    }

    /**
     * Returns null until a wrapper is set or loaded.
     */
    public ImageWrapper getPrintOrderPdf() {
        return printOrderPdf;
    }

    /**
     * Replacing the wrapper on a managed order cascades the persist or merge to the new one.
     */
    public void setPrintOrderPdf(ImageWrapper printOrderPdf) {
        this.printOrderPdf = printOrderPdf;
    }

    public String getClientFirstName() {
        return clientFirstName;
    }

    public void setClientFirstName(String clientFirstName) {
        this.clientFirstName = clientFirstName;
    }

    public String getClientLastName() {
        return clientLastName;
    }

    public void setClientLastName(String clientLastName) {
        this.clientLastName = clientLastName;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getClientCity() {
        return clientCity;
    }

    public void setClientCity(String clientCity) {
        this.clientCity = clientCity;
    }

    public String getClientState() {
        return clientState;
    }

    public void setClientState(String clientState) {
        this.clientState = clientState;
    }

    public String getClientZipCode() {
        return clientZipCode;
    }

    public void setClientZipCode(String clientZipCode) {
        this.clientZipCode = clientZipCode;
    }

    public String getClientPhoneNumber() {
        return clientPhoneNumber;
    }

    public void setClientPhoneNumber(String clientPhoneNumber) {
        this.clientPhoneNumber = clientPhoneNumber;
    }

    public String getClientAlternatePhoneNumber() {
        return clientAlternatePhoneNumber;
    }

    public void setClientAlternatePhoneNumber(String clientAlternatePhoneNumber) {
        this.clientAlternatePhoneNumber = clientAlternatePhoneNumber;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }

    public String getAgentFirstName() {
        return agentFirstName;
    }

    public void setAgentFirstName(String agentFirstName) {
        this.agentFirstName = agentFirstName;
    }

    public String getAgentLastName() {
        return agentLastName;
    }

    public void setAgentLastName(String agentLastName) {
        this.agentLastName = agentLastName;
    }

    public String getAgentEmail() {
        return agentEmail;
    }

    public void setAgentEmail(String agentEmail) {
        this.agentEmail = agentEmail;
    }

    public String getAgentWebsite() {
        return agentWebsite;
    }

    public void setAgentWebsite(String agentWebsite) {
        this.agentWebsite = agentWebsite;
    }

    public String getAgentPhoneNumber() {
        return agentPhoneNumber;
    }

    public void setAgentPhoneNumber(String agentPhoneNumber) {
        this.agentPhoneNumber = agentPhoneNumber;
    }

    public String getAgentFaxNumber() {
        return agentFaxNumber;
    }

    public void setAgentFaxNumber(String agentFaxNumber) {
        this.agentFaxNumber = agentFaxNumber;
    }

    public String getAgentOfficeName() {
        return agentOfficeName;
    }

    public void setAgentOfficeName(String agentOfficeName) {
        this.agentOfficeName = agentOfficeName;
    }

    public String getAgentOfficeAddress() {
        return agentOfficeAddress;
    }

    public void setAgentOfficeAddress(String agentOfficeAddress) {
        this.agentOfficeAddress = agentOfficeAddress;
    }

    public String getAgentOfficeCity() {
        return agentOfficeCity;
    }

    public void setAgentOfficeCity(String agentOfficeCity) {
        this.agentOfficeCity = agentOfficeCity;
    }

    public String getAgentOfficeState() {
        return agentOfficeState;
    }

    public void setAgentOfficeState(String agentOfficeState) {
        this.agentOfficeState = agentOfficeState;
    }

    public String getAgentOfficeZipCode() {
        return agentOfficeZipCode;
    }

    public void setAgentOfficeZipCode(String agentOfficeZipCode) {
        this.agentOfficeZipCode = agentOfficeZipCode;
    }

    public Date getClientOccupancyDate() {
        return clientOccupancyDate;
    }

    public void setClientOccupancyDate(Date clientOccupancyDate) {
        this.clientOccupancyDate = clientOccupancyDate;
    }

    /**
     * Returns the in-memory array itself, or null after a reload since the field is transient.
     */
    public byte[] getHousePhotoBytes() {
        return housePhotoBytes;
    }

    /**
     * The bytes are not carried into housePhoto; that wrapper must be set separately to be stored.
     */
    public void setHousePhotoBytes(byte[] housePhotoBytes) {
        this.housePhotoBytes = housePhotoBytes;
    }

    public byte[] getAgentPhotoBytes() {
        return agentPhotoBytes;
    }

    /**
     * Like the house photo, these bytes are kept only in memory.
     */
    public void setAgentPhotoBytes(byte[] agentPhotoBytes) {
        this.agentPhotoBytes = agentPhotoBytes;
    }

    public byte[] getAgentCompanyLogoBytes() {
        return agentCompanyLogoBytes;
    }

    /**
     * Stores the array reference; the logo is saved only through agentCompanyLogo.
     */
    public void setAgentCompanyLogoBytes(byte[] agentCompanyLogoBytes) {
        this.agentCompanyLogoBytes = agentCompanyLogoBytes;
    }

    /**
     * Returns the persisted wrapper, or null if no house photo was attached.
     */
    public ImageWrapper getHousePhoto() {
        return housePhoto;
    }

    public void setHousePhoto(ImageWrapper housePhoto) {
        this.housePhoto = housePhoto;
    }

    public ImageWrapper getAgentPhoto() {
        return agentPhoto;
    }

    /**
     * The new wrapper is saved with the order through the cascade.
     */
    public void setAgentPhoto(ImageWrapper agentPhoto) {
        this.agentPhoto = agentPhoto;
    }

    public ImageWrapper getAgentCompanyLogo() {
        return agentCompanyLogo;
    }

    /**
     * Paired with agentCompanyLogoBytes, which this setter leaves untouched.
     */
    public void setAgentCompanyLogo(ImageWrapper agentCompanyLogo) {
        this.agentCompanyLogo = agentCompanyLogo;
    }
    /**
     * Returns the Date object itself, so mutating it changes this order's date.
     */
    public Date getOrderDate() {
        return orderDate;
    }

    /**
     * Accepts null, which replaces the default set at construction.
     */
    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public float getCost() {
        return cost;
    }

    /**
     * The value is stored as given; nothing here relates it to quantity.
     */
    public void setCost(float cost) {
        this.cost = cost;
    }

    /**
     * Reads 0 for any order loaded from storage, since the field is transient.
     */
    public long getPropertyId() {
        return propertyId;
    }

    /**
     * Sets only the in-memory id; it does not change agentMarketingProduct.
     */
    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * May return a lazy proxy; touching it outside an open persistence context can fail to load.
     */
    public AgentMarketing getAgentMarketingProduct() {
        return agentMarketingProduct;
    }

    /**
     * The given product must already be persistent, since this link does not cascade.
     */
    public void setAgentMarketingProduct(AgentMarketing agentMarketingProduct) {
        this.agentMarketingProduct = agentMarketingProduct;
    }

    public String getFrame() {
        return frame;
    }

    public void setFrame(String frame) {
        this.frame = frame;
    }

    public String getOwnerLayout() {
        return ownerLayout;
    }

    public void setOwnerLayout(String ownerLayout) {
        this.ownerLayout = ownerLayout;
    }

    /**
     * Always true for a freshly loaded order, because the field is transient with a default of
     * true.
     */
    public boolean isShowAddressFrontPostcard() {
        return showAddressFrontPostcard;
    }

    public void setShowAddressFrontPostcard(boolean showAddressFrontPostcard) {
        this.showAddressFrontPostcard = showAddressFrontPostcard;
    }

       
}
