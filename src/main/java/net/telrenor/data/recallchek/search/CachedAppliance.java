/*
 * Persists a cached search for an appliance: its product name, brand, model and serial number, a
 * status string, two flags and an ordered list of CachedSearchResult rows, each pairing a recall
 * id with a similarity score. The results are cascaded and loaded eagerly with the entity, while
 * the linked Appliance is loaded lazily. equals(Appliance) lets callers test whether a cached
 * entry still describes a given appliance by comparing the four text fields.
 */
package net.telrenor.data.recallchek.search;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.telrenor.data.recallchek.Appliance;

import org.hibernate.annotations.IndexColumn;

@Entity
public class CachedAppliance implements Serializable {
    
    private static final long serialVersionUID = 8561518295619063218L;
    
    /**
     * The no-argument constructor sets this default status. The full constructor stores whatever
     * status it is passed, including null.
     */
    public static final String STATUS_CHECK_EXISTING = "Check Existing";
    public static final String STATUS_EXPIRE         = "Expire";

    @Id
    @GeneratedValue
    private long id;
    
    /**
     * Lazy one-to-one link stored in the appliance join column. It takes no part in
     * equals(Appliance), which compares only the text fields.
     */
    @OneToOne(fetch=FetchType.LAZY)
    @JoinColumn(name = "appliance")
    private Appliance appliance;
    
    private String nameOfProduct;
    private String brand;
    private String modelNumber;
    private String serialNumber;
    private String status;
    
    private boolean existingSearch;
    
    private boolean hasPhoto;
    
    /** use one to many to house the list of weights for the cached search */
    @OneToMany(targetEntity=CachedSearchResult.class, cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @IndexColumn( name="INDEX_COL" )
    private List<CachedSearchResult> recallIds;
    
    public CachedAppliance() {
        setStatus(STATUS_CHECK_EXISTING);
    }
    
    public CachedAppliance(Appliance appliance, 
            String nameOfProduct,
                   String brand,
                   String modelNumber,
                   String serialNumber,
                   boolean hasPhoto,
                   List<CachedSearchResult> recallIds,
                   String status,
                   boolean existingSearch) {
        
        // Each setter is a plain assignment, so the order of these calls has no effect. All values
        // are stored as passed, without checks.
        setStatus(status);
        setAppliance(appliance);
        setNameOfProduct(nameOfProduct);
        setBrand(brand);
        setModelNumber(modelNumber);
        setSerialNumber(serialNumber);
        setHasPhoto(hasPhoto);
        setRecallIds(recallIds);
        setExistingSearch(existingSearch);
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public long getId() {
        return id;
    }
    
    public void setNameOfProduct(String nameOfProduct) {
        this.nameOfProduct = nameOfProduct;
    }
    
    public String getNameOfProduct() {
        return nameOfProduct;
    }
    
    public void setBrand(String brand) {
        this.brand = brand;
    }
    
    public String getBrand() {
        return brand;
    }
    
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
    
    public String getModelNumber() {
        return modelNumber;
    }
    
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public void setRecallIds(List<CachedSearchResult> recallIds) {
        // The list is stored as given. With CascadeType.ALL its results are saved and removed
        // together with this entity, and INDEX_COL keeps their order.
        this.recallIds = recallIds;
    }

    public List<CachedSearchResult> getRecallIds() {
        return recallIds;
    }
    
    /**
     * Compares brand, model number, product name and serial number with those of the given
     * appliance. Each pair matches when both are null or when String.equals holds, so the
     * comparison is case-sensitive. Status, flags, results and the linked appliance are ignored.
     * Example: a null brand on both sides matches, but a brand set on the appliance against a null
     * cached brand fails. Because it takes an Appliance, it is an overload and does not replace
     * Object.equals.
     */
    public boolean equals(Appliance appliance) {
        boolean retVal = true;
        
        // A null appliance never matches, and returning here keeps the getter calls below from
        // failing.
        if(appliance == null) {
            return false;
        }
        
        /** evaluate equality of various parameters */
        retVal = retVal && (
                ((appliance.getBrand() == null && brand==null) ||
                (appliance.getBrand()!= null && appliance.getBrand().equals(brand)))
            );
        
        // Once retVal is false the && short-circuits, so the later fields are not compared.
        retVal = retVal && (
                ((appliance.getModelNumber() == null && modelNumber==null) ||
                (appliance.getModelNumber()!= null && appliance.getModelNumber().equals(modelNumber)))
            );
            
            retVal = retVal && (
                ((appliance.getNameOfProduct() == null && nameOfProduct==null) ||
                (appliance.getNameOfProduct()!= null && appliance.getNameOfProduct().equals(nameOfProduct)))
            );
            
            retVal = retVal && (
                ((appliance.getSerialNumber() == null && serialNumber==null) ||
                (appliance.getSerialNumber()!= null && appliance.getSerialNumber().equals(serialNumber)))
            );
            
            return retVal;    
    }

    public boolean isHasPhoto() {
        return hasPhoto;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isExistingSearch() {
        return existingSearch;
    }

    public void setExistingSearch(boolean existingSearch) {
        this.existingSearch = existingSearch;
    }
    
}
