/*
 * Defines a persisted product whose service name is Cash and whose id is leadCash. Apart from the
 * constructor and getHtmlClass, every override is empty: the methods that return maps hand back
 * null, and the setters ignore their input.
 */
package net.telrenor.data.products;

import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

@Entity
public class LeadCash extends Product
{
	/**
	 * CSS class name that getHtmlClass returns for this product.
	 */
	private static final String CLASS = "cashClass";
	
	public LeadCash()
	{
		this.serviceName = "Cash";
		this.serviceId = "leadCash";
	}

	/**
	 * Returns null rather than an empty map. A caller that walks the form fields of every product
	 * has to check for null before using this product's result, and the same holds for the other
	 * map getters below.
	 */
	@Override
	public Map<String, Element> getInputFields(Object inputConditions) 
	{
		return null;
	}

	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions) 
	{
		return null;
	}

	@Override
	public String getHtmlClass() 
	{
		return CLASS;
	}

	@Override
	public void setValues(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		
	}

	@Override
	public void setValuesRestricted(Map<String, Object> values, PropertyInputConditions inputConditions) 
	{
		
	}

	@Override
	public Map<String, Object> getValues(PropertyInputConditions inputConditions) 
	{
		return null;
	}

	@Override
	public Map<String, Object> getValuesRestricted(PropertyInputConditions inputConditions) 
	{
		return null;
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions) {
		return null;
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions) {
		
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions) {
		return null;
	}

	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions) {
		return null;
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions) {}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions) {
		return null;
	}
}
