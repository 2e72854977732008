/*
 * Links a system name to the service id of a claimable product, along with an optional group, a
 * service modifier and a covered flag. The static getServiceIds and getServiceNames walk
 * AvailableFields.products and keep only ClaimableProduct entries, producing parallel arrays. Both
 * this class's form and ClaimResponse's form use those arrays for their service selects. Modifier
 * labels and stored values come from two static arrays that are built on first use and shared by
 * every caller.
 */
package net.telrenor.data.products.claims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.Product;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;

/**
 * Object to contain the system names and service ids of claimable products
 */
@Entity
public class ClaimSystem implements DBObject {
	
	@GeneratedValue
	@Id
	@GenericConfig(editableRoles = {}, showInResults = true, searchAble = false)
	private long	id;
	
	/**
	 * The select calls the static helpers named here by string, so a rename must be mirrored in
	 * this annotation.
	 */
	@GenericConfig(showInResults = true)
	@Style(htmlType = "select", optionsMethod = "getServiceNames", valuesMethod = "getServiceIds")
	private String	serviceId;
	@GenericConfig(showInResults = true)
	private String	system;
	@GenericConfig(showInResults = true, required = false)
	@Style(htmlType = "select", optionsMethod = "getSystemGroupOptions")
	private String	systemGroup;
	@GenericConfig(showInResults = true, required = false)
	@Style(htmlType = "select", optionsMethod = "getServiceModifiers", valuesMethod = "getServiceModifierValues")
	private String	serviceModifier;
	/**
	 * This is a primitive, so a system that has never been set is not covered (false).
	 */
	@GenericConfig(showInResults = true)
	private boolean	covered;
	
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
	
	public String getSystem() {
		return system;
	}
	
	public void setSystem(String system) {
		this.system = system;
	}
	
	public boolean isCovered() {
		return covered;
	}
	
	public void setCovered(boolean covered) {
		this.covered = covered;
	}
	
	/**
	 * Products are taken in list order through the same filter as getServiceNames, so index i in
	 * both arrays names the same product. If either loop changes, the other must change too. The
	 * result is empty when no product is claimable.
	 */
	public static String[] getServiceIds() {
		List<String> serviceIds = new ArrayList<String>();
		for (Product product : AvailableFields.products) {
			if (product instanceof ClaimableProduct) {
				serviceIds.add(product.getServiceId());
			}
		}
		return serviceIds.toArray(new String[serviceIds.size()]);
	}
	
	/**
	 * These arrays are filled lazily and returned as the same instance on every call, so a caller
	 * that writes into a returned array changes it for everyone.
	 */
	private static String[]	serviceModifiers		= null;
	private static String[]	serviceModifierValues	= null;
	
	/**
	 * Each label pairs by index with getServiceModifierValues.
	 */
	public static String[] getServiceModifiers() {
		if (serviceModifiers == null) {
			serviceModifiers = new String[4];
			serviceModifiers[0] = "All";
			serviceModifiers[1] = "Plus";
			serviceModifiers[2] = "+ Refrigerator";
			serviceModifiers[3] = "None";
		}
		return serviceModifiers;
	}
	
	public static String[] getServiceModifierValues() {
		if (serviceModifierValues == null) {
			serviceModifierValues = new String[4];
			// Index 0 pairs the label "All" with the empty value; the other entries store the
			// label text unchanged.
			serviceModifierValues[0] = "";
			serviceModifierValues[1] = "Plus";
			serviceModifierValues[2] = "+ Refrigerator";
			serviceModifierValues[3] = "None";
		}
		return serviceModifierValues;
	}
	
	/**
	 * Uses the same filter and order as getServiceIds, so names and ids stay aligned.
	 */
	public static String[] getServiceNames() {
		List<String> serviceNames = new ArrayList<String>();
		for (Product product : AvailableFields.products) {
			if (product instanceof ClaimableProduct) {
				serviceNames.add(product.getServiceName());
			}
		}
		return serviceNames.toArray(new String[serviceNames.size()]);
	}
	
	public String getServiceModifier() {
		return serviceModifier;
	}
	
	public void setServiceModifier(String serviceModifier) {
		this.serviceModifier = serviceModifier;
	}
	
	public String getSystemGroup() {
		return systemGroup;
	}
	
	public void setSystemGroup(String systemGroup) {
		this.systemGroup = systemGroup;
	}
	
	/**
	 * The group options are copied because the list from Arrays.asList cannot grow. A blank entry
	 * is put first so the optional group can be left unset.
	 */
	public String[] getSystemGroupOptions() {
		List<String> options = new ArrayList<String>(Arrays.asList(AvailableFields.claimSystemGroupOptions));
		options.add(0, "");
		return options.toArray(new String[options.size()]);
	}
}
