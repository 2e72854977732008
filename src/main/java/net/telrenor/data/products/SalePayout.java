/*
 * Describes a persisted product that carries only a service name, a service id and an HTML class.
 * Every form and value getter returns null, and every setter ignores its input. Callers that
 * iterate the returned maps must therefore check for null first.
 */
package net.telrenor.data.products;

import java.util.Map;

import javax.persistence.Entity;

import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

@Entity
public class SalePayout extends Product
{
	/**
	 * Returned by getHtmlClass, which is the only non-null value this class supplies.
	 */
	private static final String CLASS = "salePayoutClass";

	public SalePayout()
	{
		serviceName = "Sale Payout";
		serviceId = "salePayout";
	}

	/**
	 * Returns null rather than an empty map, so no form fields exist for this product.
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

	/**
	 * Submitted values are discarded, and nothing is stored on the product.
	 */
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
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions)
	{
		return null;
	}

	@Override
	public void setLeadSalesValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	/**
	 * Lead sales values are null, not inherited from the superclass.
	 */
	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
	{
		return null;
	}

	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions)
	{
		return null;
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public Map<String, Object> getValuesAppointment(PropertyInputConditions inputConditions)
	{
		return null;
	}
}
