/*
 * Stores a company's submission defaults as a JPA entity: three lazily loaded string maps and a
 * list of default appliance strings, plus a lazy one-to-one link back to CompanyPreferences. The
 * foreign key for that link is held on the CompanyPreferences side. Each collection getter creates
 * an empty container on first use and returns the live field, so callers can add entries without
 * null checks. Building the entity from a CompanyPreferences links the two, then enables the
 * service of every enabled product on the linked company. A static helper turns a map of service
 * ids into Product objects.
 */
package net.telrenor.data.company;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import net.telrenor.data.products.Product;

import org.hibernate.annotations.CollectionOfElements;

@Entity
@Table(name = "submissionsettings")
public class SubmissionSettings implements Serializable
{
    private static final long serialVersionUID = -7510231603284335042L;

    @Id
    @GeneratedValue
    private long id;

    /**
     * Because of mappedBy, the join column lives on CompanyPreferences.submissionSettings, and
     * CascadeType.ALL passes persist, merge and remove on to the linked preferences.
     */
    @OneToOne(mappedBy = "submissionSettings", fetch = FetchType.LAZY, cascade = CascadeType.ALL, targetEntity = CompanyPreferences.class)
    private CompanyPreferences companyPreferences;

    @CollectionOfElements(fetch = FetchType.LAZY)
    private Map<String, String> addPropertyDefaults;

    @CollectionOfElements(fetch = FetchType.LAZY)
    private Map<String, String> integrationDefaults;

    @CollectionOfElements(fetch = FetchType.LAZY)
    private Map<String, String> integrationNewHomeConstructionDefaults;

    @CollectionOfElements(fetch = FetchType.LAZY)
    private List<String> defaultAppliances;

    public SubmissionSettings()
    {
    }

    /**
     * The preferences must be assigned before setDefaults runs, because setDefaults reads the
     * field to reach the company.
     */
    public SubmissionSettings(CompanyPreferences companyPreferences)
    {
        setCompanyPreferences(companyPreferences);
        setDefaults();
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * The map is a LinkedHashMap, so entries keep their insertion order. It is the entity's own
     * field, so changing it changes this entity.
     */
    public Map<String, String> getAddPropertyDefaults()
    {
        if (addPropertyDefaults == null)
        {
            addPropertyDefaults = new LinkedHashMap<String, String>();
        }

        return addPropertyDefaults;
    }

    public void setAddPropertyDefaults(Map<String, String> addPropertyDefaults)
    {
        this.addPropertyDefaults = addPropertyDefaults;
    }

    public Map<String, String> getIntegrationDefaults()
    {
        if (integrationDefaults == null)
        {
            integrationDefaults = new LinkedHashMap<String, String>();
        }

        return integrationDefaults;
    }

    public void setIntegrationDefaults(Map<String, String> integrationDefaults)
    {
        this.integrationDefaults = integrationDefaults;
    }

    public void setCompanyPreferences(CompanyPreferences companyPreferences)
    {
        this.companyPreferences = companyPreferences;
    }

    public CompanyPreferences getCompanyPreferences()
    {
        return companyPreferences;
    }

    /**
     * Does nothing when the preferences or their company is null. If two products share a service
     * id, setEnabledService is simply called again for it.
     */
    private void setDefaults()
    {
        // enable the service of each enabled product
        if (companyPreferences != null && companyPreferences.getCompany() != null)
        {
            for (Product product : companyPreferences.getCompany().getEnabledProducts())
            {
                companyPreferences.getCompany().setEnabledService(product.getServiceId());
            }
        }
    }

    /**
     * Each map key is a service id. When the value equals the key, no modifier is set; otherwise
     * the value becomes the modifier. For example, {"A"="A", "B"="B2"} yields a product for A with
     * no modifier and a product for B with modifier "B2". Products follow the map's iteration
     * order, and an empty map gives an empty list.
     */
    public static List<Product> serviceIdsToProducts(Map<String, String> serviceIds)
    {
        List<Product> products = new ArrayList<Product>();

        for (Map.Entry<String, String> entry : serviceIds.entrySet())
        {
            Product product = Product.getProductFromServiceId(entry.getKey());

            if (!entry.getKey().equals(entry.getValue()))
            {
                product.setModifier(entry.getValue());
            }

            products.add(product);
        }

        return products;
    }

    public List<String> getDefaultAppliances()
    {
        if (defaultAppliances == null)
        {
            defaultAppliances = new ArrayList<String>();
        }

        return defaultAppliances;
    }

    public void setDefaultAppliances(List<String> defaultAppliances)
    {
        this.defaultAppliances = defaultAppliances;
    }

    /**
     * Unlike the other two maps, this one is a HashMap, so its iteration order does not follow
     * insertion.
     */
    public Map<String, String> getIntegrationNewHomeConstructionDefaults()
    {
        if (integrationNewHomeConstructionDefaults == null)
        {
            integrationNewHomeConstructionDefaults = new HashMap<String, String>();
        }

        return integrationNewHomeConstructionDefaults;
    }

    public void setIntegrationNewHomeConstructionDefaults(Map<String, String> integrationNewHomeConstructionDefaults)
    {
        this.integrationNewHomeConstructionDefaults = integrationNewHomeConstructionDefaults;
    }
}
