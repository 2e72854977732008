/*
 * Appliance search cacher that keeps the superclass constructor's appliance and brand maps but
 * always answers a cached-appliance lookup from an existing search with null.
 */
package net.telrenor.controllers.recallchek;

import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.search.CachedAppliance;

public class RTApplianceSearchCacher extends ApplianceSearchCacher
{


	public RTApplianceSearchCacher(Map<String, List<String>> commonAppliances, Map<String, List<String>> commonBrands)
	{
		super(commonAppliances, commonBrands);
	}

	@Override
	public CachedAppliance getCachedApplianceFromExistingSearch(PersistenceInterface pi,Appliance appliance)
	{
		return null;
	}
}
