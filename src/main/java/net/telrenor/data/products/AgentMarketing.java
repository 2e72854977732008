/*
 * Defines the agent-marketing product, which fulfils the shared Product contract but contributes
 * nothing to the property forms. Every field-building and value-reading override returns a fresh
 * empty map, and every value-setting override ignores its input. Its only data is a list of print
 * orders, created on first read and kept in a class-wide field.
 */
package net.telrenor.data.products;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import net.telrenor.data.agentmarketing.PrintOrder;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

@Entity
public class AgentMarketing extends Product
{

	private static final long serialVersionUID = 2943547841544324198L;
	
	private static final String CLASS = "agentMarketingClass";
	
	@OneToMany(mappedBy="agentMarketingProduct", cascade=CascadeType.ALL)
	private static List<PrintOrder> printOrders;
	
	public AgentMarketing()
	{
		// Fills the identity fields inherited from Product. The id is the
		// AGENT_MARKETING_SERVICE_ID constant, so any comparison against that constant matches
		// this product.
		this.serviceName = "Agent Marketing Products";
		this.serviceId = AvailableFields.AGENT_MARKETING_SERVICE_ID;
	}

	@Override
	public Map<String, Element> getInputFields(Object inputConditions)
	{
		// A new map is built on each call, so a caller can add to the result without affecting
		// later calls.
		return new HashMap<String, Element>();
	}

	@Override
	public Map<String, Element> getAppointmentInputFields(Object inputConditions)
	{
		return new HashMap<String, Element>();
	}

	@Override
	public Map<String, Element> getRestrictedInputFields(Object inputConditions)
	{
		return new HashMap<String, Element>();
	}

	@Override
	public Map<String, Element> getLeadSalesInputFields(Object inputConditions)
	{
		return new HashMap<String, Element>();
	}

	@Override
	public void setValues(Map<String,Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public void setAppointmentValues(Map<String, Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public void setValuesRestricted(Map<String,Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public void setLeadSalesValues(Map<String,Object> values, PropertyInputConditions inputConditions)
	{
	}

	@Override
	public Map<String,Object> getValues(PropertyInputConditions inputConditions)
	{
		return new HashMap<String,Object>();
	}

	@Override
	public Map<String,Object> getValuesAppointment(PropertyInputConditions inputConditions)
	{
		return new HashMap<String,Object>();
	}

	@Override
	public Map<String,Object> getValuesRestricted(PropertyInputConditions inputConditions)
	{
		return new HashMap<String,Object>();
	}

	@Override
	public Map<String, Object> getLeadSalesValues(PropertyInputConditions inputConditions)
	{
		return new HashMap<String,Object>();
	}
	
	@Override
	public String getHtmlClass()
	{
		return CLASS;
	}

	public List<PrintOrder> getPrintOrders()
	{
		// The field is static, so the list created here, or the one given to setPrintOrders, is
		// the same object for every AgentMarketing instance. Passing null to the setter makes the
		// next read create a new empty list.
		if(printOrders==null) {printOrders = new ArrayList<PrintOrder>();}
		return printOrders;
	}

	public void setPrintOrders(List<PrintOrder> printOrders)
	{
		AgentMarketing.printOrders = printOrders;
	}
	
}
