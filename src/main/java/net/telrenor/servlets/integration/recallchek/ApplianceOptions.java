/*
 * Carries the appliance and brand name lists used for auto-complete together with a checksum, and
 * serializes itself to JSON through Gson or to XML through XStream, chosen per call by
 * getResponse.
 */
package net.telrenor.servlets.integration.recallchek;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.List;

/**
 * Holds a list of appliance brands and appliances 
 * so that they can be used for auto-complete.
 */
class ApplianceOptions
{
	private List<String> brands;
	private List<String> appliances;
	/**
	 * Set from a hash of the list contents; when only this is set, the lists stay null and both
	 * Gson and XStream leave null fields out of the output.
	 */
	private String checksum;
	
	public ApplianceOptions() 
	{
		
	}
	
	public List<String> getBrands()
	{
		return brands;
	}
	
	public void setBrands(List<String> brands)
	{
		this.brands = brands;
	}
	
	public List<String> getAppliances()
	{
		return appliances;
	}
	
	public void setAppliances(List<String> appliances)
	{
		this.appliances = appliances;
	}
	
	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public String getResponse(boolean json)
	{
		if(json)
			return toJSON();
		
		return toXml();
	}
	
	private String toXml()
	{
		XStream xstream = new XStream(new DomDriver());
		// The root element is named response rather than after the class.
		xstream.alias("response", ApplianceOptions.class);
		xstream.aliasField("brands", ApplianceOptions.class, "brand");
		xstream.aliasField("appliances", ApplianceOptions.class, "appliance");
		
		return xstream.toXML(this);
	}
	
	private String toJSON()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
