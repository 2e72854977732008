/*
 * Abstract JPA entity, stored in the "products" table, for a service sold against a residential
 * property. It records the property link, promo and valid flags, the submission time, a persisted
 * service id, and lazily loaded email and field-change event lists. Subclasses supply the form
 * elements, value maps and setters for four form variants (full, appointment, restricted and lead
 * sales), plus an HTML class. Static helpers pick an expiration date by concrete subtype and build
 * a new product from a service id by matching it against the prototypes in
 * AvailableFields.products. Products in a list are matched by exact runtime class.
 */
package net.telrenor.data.products;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.FieldChangeEvents;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;
import net.rws.common.html.Input;

import org.apache.log4j.Logger;

@Entity
@Table(name = "products")
public abstract class Product implements Serializable {
	/**
	 * Used only by getProductFromServiceId, to log reflection failures.
	 */
	private static Logger log = Logger.getLogger(Product.class);
	private static final long serialVersionUID = -1786118674717322693L;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Many products can share one property; it is loaded together with the product, and every
	 * persistence operation on the product (including remove) cascades to the property.
	 */
	@ManyToOne(targetEntity = ResidentialProperty.class, cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "property")
	private ResidentialProperty property;

	private boolean promo;

	/**
	 * New instances start valid.
	 */
	private boolean valid = true;

	/**
	 * Stamped with the creation time by the constructor.
	 */
	private Date dateSubmitted;

	/**
	 * Null unless set; RadonProtectionPlan appends it to its service name and its expiration
	 * label.
	 */
	protected String modifier = null;

	/**
	 * Not stored in the table; subclass constructors assign it each time an instance is built.
	 */
	@Transient
	protected String serviceName;

	/**
	 * Persisted, and the key that getProductFromServiceId compares against.
	 */
	protected String serviceId;

	@Transient
	protected Map<String, Input> inputFields;

	@Transient
	protected Map<String, Input> restrictedInputFields;

	/**
	 * Fetched lazily on first access; saving or removing the product cascades to its events.
	 */
	@OneToMany(targetEntity = EmailEvent.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<EmailEvent> emailEvents;

	@OneToMany(targetEntity = FieldChangeEvents.class, cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private List<FieldChangeEvents> fieldChangeEvents;

	/**
	 * Implementations receive the conditions as Object and cast them; RadonProtectionPlan casts to
	 * PropertyInputConditions, so any other type fails with ClassCastException.
	 */
	public abstract Map<String, Element> getInputFields(Object inputConditions);

	public abstract Map<String, Element> getAppointmentInputFields(Object inputConditions);

	public abstract Map<String, Element> getRestrictedInputFields(Object inputConditions);

	public abstract Map<String, Element> getLeadSalesInputFields(Object inputConditions);

	public abstract void setValues(Map<String, Object> values, PropertyInputConditions inputConditions);

	public abstract void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions);

	public abstract void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions);

	public abstract void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions);

	public abstract Map<String, Object> getValues(PropertyInputConditions inputConditions);

	public abstract Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions);

	public abstract Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions);

	public abstract Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions);

	public abstract String getHtmlClass();

	/**
	 * JPA also runs this no-arg constructor when loading; with field-mapped annotations, the
	 * stored date then replaces the stamp.
	 */
	public Product() {
		setDateSubmitted(new Date());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ResidentialProperty getProperty() {
		return property;
	}

	public void setProperty(ResidentialProperty property) {
		this.property = property;
	}

	public boolean isPromo() {
		return promo;
	}

	public void setPromo(boolean promo) {
		this.promo = promo;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Returns false for an empty list, and for a list whose only entries are subclasses or
	 * superclasses of this class.
	 */
	public boolean isContainedBy(List<Product> products) {
		return getProductFrom(products) != null;
	}

	/**
	 * Matches on exact runtime class, not on equals or id, and returns the first such entry or
	 * null; a null list throws NullPointerException.
	 */
	public Product getProductFrom(List<Product> products) {
		for (Product product : products) {
			if (getClass().equals(product.getClass())) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null product or for any type not in this chain, because instanceof is
	 * false for null.
	 */
	public static Date getExpirationDate(Product product) {
		Date expirationDate = null;
		if (product instanceof LimitedWarranty) {
			LimitedWarranty warranty = (LimitedWarranty) product;
			expirationDate = warranty.getExpirationDate();
		} else if (product instanceof SewerGuard) {
			SewerGuard sewerGard = (SewerGuard) product;
			expirationDate = sewerGard.getExpirationDate();
		} else if (product instanceof MoldSafe) {
			MoldSafe moldSafe = (MoldSafe) product;
			expirationDate = moldSafe.getExpirationDate();
		} else if (product instanceof RoofProtectionPlan) {
			RoofProtectionPlan roofProtectionPlan = (RoofProtectionPlan) product;
			expirationDate = roofProtectionPlan.getExpirationDate();
		} else if (product instanceof RadonProtectionPlan) {
			RadonProtectionPlan radonProtectionPlan = (RadonProtectionPlan) product;
			expirationDate = radonProtectionPlan.getExpirationDate();
		} else if (product instanceof TermiteProtectionPlan) {
			TermiteProtectionPlan tpp = (TermiteProtectionPlan) product;
			expirationDate = tpp.getExpirationDate();
		} else if (product instanceof NXTStructuralWarranty) {
			NXTStructuralWarranty nxt = (NXTStructuralWarranty) product;
			expirationDate = nxt.getExpirationDate();
		} else if (product instanceof SMART) {
			SMART smart = (SMART) product;
			expirationDate = smart.getExpirationDate();
		}

		return expirationDate;
	}

	/**
	 * Returns a fresh instance of the matching prototype's class, built through its no-arg
	 * constructor so its service name, id and date defaults are set. A null or unknown serviceId
	 * finds no match and yields null. The loop stops at the first match, so if reflection fails
	 * the error is logged and null is returned without trying later prototypes.
	 */
	public static Product getProductFromServiceId(String serviceId) {
		Product product = null;
		for (Product availableProduct : AvailableFields.products) {
			if (availableProduct.getServiceId().equals(serviceId)) {
				try {
					product = availableProduct.getClass().newInstance();
				} catch (InstantiationException e) {
					log.error(e, e);
				} catch (IllegalAccessException e) {
					log.error(e, e);
				}
				break;
			}
		}

		return product;
	}

	public void setDateSubmitted(Date dateSubmitted) {
		this.dateSubmitted = dateSubmitted;
	}

	public Date getDateSubmitted() {
		return dateSubmitted;
	}

	/**
	 * Creates and stores an empty list on first access, so callers can add events without a null
	 * check and the additions stay attached to this entity.
	 */
	public List<EmailEvent> getEmailEvents() {
		if (emailEvents == null) {
			emailEvents = new ArrayList<EmailEvent>();
		}
		return emailEvents;
	}

	public void setEmailEvents(List<EmailEvent> emailEvents) {
		this.emailEvents = emailEvents;
	}

	/**
	 * Same lazy creation as getEmailEvents, so the returned list is never null.
	 */
	public List<FieldChangeEvents> getFieldChangeEvents() {
		if (fieldChangeEvents == null) {
			fieldChangeEvents = new ArrayList<FieldChangeEvents>();
		}
		return fieldChangeEvents;
	}

	public void setFieldChangeEvents(List<FieldChangeEvents> fieldChangeEvents) {
		this.fieldChangeEvents = fieldChangeEvents;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}
}
