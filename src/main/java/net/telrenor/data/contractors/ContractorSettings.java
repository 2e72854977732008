/*
 * Holds a contractor's profile settings as a JPA entity. Three images, two newsletter ad graphics
 * and a company logo, are each linked one-to-one with full cascade, so they are saved and deleted
 * with these settings. Payment identifiers are stored as plain strings. Service areas are owned
 * through a cascaded one-to-many. Service categories and trades are many-to-many references with
 * no cascade, so they must already exist as rows. Each list getter creates an empty list on first
 * use and returns the live field, and the delivery method starts as "Email".
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;

@Entity
public class ContractorSettings implements DBObject, Serializable {

    private static final long serialVersionUID = -1274049004340112158L;

    @Id
    @GeneratedValue
    private long id;

    @OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
    private ImageWrapper newsletterAddGraphic;

    @OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
    private ImageWrapper newsletterSquareAddGraphic;

    @OneToOne(targetEntity=ImageWrapper.class, cascade=CascadeType.ALL)
    private ImageWrapper companyLogo;

    private String cimId;
    private String paymentProfileId;

    /**
     * With no mappedBy, Hibernate links areas through a join table by default. Because of
     * CascadeType.ALL, new areas added to this list are persisted along with the settings.
     */
    @OneToMany(targetEntity=ContractorServiceArea.class, cascade=CascadeType.ALL)
    private List<ContractorServiceArea> serviceArea;

    /**
     * With no cascade, every category in this list must already be persisted before the settings
     * are saved.
     */
    @ManyToMany(targetEntity=ServiceCategory.class)
    private List<ServiceCategory> servicesOffered;

    @ManyToMany(targetEntity=Trade.class)
    private List<Trade> trades;

    /**
     * A free-form string: this class checks no allowed values and only sets "Email" as the
     * starting value.
     */
    private String deliverBy;

    /**
     * JPA calls this constructor and then loads the stored value, so the "Email" default only
     * applies to newly created settings.
     */
    public ContractorSettings() {
        this.setDeliverBy("Email");
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ImageWrapper getNewsletterAddGraphic() {
        return newsletterAddGraphic;
    }

    public void setNewsletterAddGraphic(ImageWrapper newsletterAddGraphic) {
        this.newsletterAddGraphic = newsletterAddGraphic;
    }

    public String getCimId() {
        return cimId;
    }

    public void setCimId(String cimId) {
        this.cimId = cimId;
    }

    public String getPaymentProfileId() {
        return paymentProfileId;
    }

    public void setPaymentProfileId(String paymentProfileId) {
        this.paymentProfileId = paymentProfileId;
    }

    /**
     * Replacing the list through setServiceArea swaps the whole collection; entries added to the
     * returned list are part of the entity.
     */
    public List<ContractorServiceArea> getServiceArea() {
        if (serviceArea == null) {
            serviceArea = new ArrayList<ContractorServiceArea>();
        }

        return serviceArea;
    }

    public void setServiceArea(List<ContractorServiceArea> serviceArea) {
        this.serviceArea = serviceArea;
    }

    public List<ServiceCategory> getServicesOffered() {
        if (servicesOffered == null) {
            servicesOffered = new ArrayList<ServiceCategory>();
        }

        return servicesOffered;
    }

    public void setServicesOffered(List<ServiceCategory> servicesOffered) {
        this.servicesOffered = servicesOffered;
    }

    public ImageWrapper getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(ImageWrapper companyLogo) {
        this.companyLogo = companyLogo;
    }

    public List<Trade> getTrades() {
        if (trades == null) {
            trades = new ArrayList<Trade>();
        }

        return trades;
    }

    public void setTrades(List<Trade> trades) {
        this.trades = trades;
    }

    public ImageWrapper getNewsletterSquareAddGraphic() {
        return newsletterSquareAddGraphic;
    }

    public void setNewsletterSquareAddGraphic(ImageWrapper newsletterSquareAddGraphic) {
        this.newsletterSquareAddGraphic = newsletterSquareAddGraphic;
    }

    public String getDeliverBy() {
        return deliverBy;
    }

    public void setDeliverBy(String deliverBy) {
        this.deliverBy = deliverBy;
    }

}
