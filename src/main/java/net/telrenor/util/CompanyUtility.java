/*
 * Finds companies near an address, caches each company's account type, geocodes company addresses
 * and provides smaller company helpers for product modifiers, prepaid item tallies, email
 * collection and integrator lookups. The closest-company path works in stages. It geocodes the
 * address and builds SQL from the filter flags. It keeps rows within a straight-line radius,
 * halving the radius until no more than 50 remain. It then asks the distance-matrix service for
 * road distances, re-sorts by them and appends each distance to its company's info list. Geocodes
 * are stored as "lat\tlng" strings, and the distance search later splits them on the tab.
 */
package net.telrenor.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.BillableGroup.AccountType;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.data.google.DistanceMatrixResponse;
import net.rws.common.data.google.GeoCodeResponse;
import net.rws.common.data.google.GeoCodeResults;
import net.rws.common.data.google.Location;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.EnumUtility;
import net.rws.common.util.MapUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CompanyUtility
{
	/**
	 * Starting radius for the straight-line filter in getDistanceAddressInfoMaps; each retry
	 * halves it.
	 */
	private static final double MAX_DISTANCE = 100;
	/**
	 * When more than this many companies fall inside the radius, the search restarts at half the
	 * radius.
	 */
	private static final double MAX_COMPANIES = 50;
	/**
	 * Converts the distance matrix's meter values to miles: 1000 m × .000621371 gives about 0.62
	 * mi.
	 */
	private static final double MILES_PER_METER = .000621371;
	
	/**
	 * Franchisor ids whose companies get the "Plus" limited warranty modifier even without a top
	 * program.
	 */
	private static final long FRANCHISE_BUYERS_CHOICE_USA = 128339665L;
	private static final long FRANCHISE_BUYERS_CHOICE_CA = 128339626L;
	
	/**
	 * Replaced as a whole on each reload and never filled in place, so readers outside the lock
	 * see either the old map or the complete new one.
	 */
	private static volatile Map<Long, AccountType> accountTypeByCompanyId = null;
	
	/**
	 * Serializes the staleness check and the rebuild, so concurrent callers trigger at most one
	 * reload.
	 */
	private static Object cacheLock = new Object();
	/**
	 * Set at class load, so the first call reloads only because the map is still null.
	 */
	private static Date lastUpdated = new Date();

	private static Logger log = Logger.getLogger(CompanyUtility.class);
	
	/**
	 * Returns the shared cached map itself, reloading it first when it is missing or older than
	 * fifteen minutes. Changes a caller makes to it are seen by every caller until the next
	 * reload.
	 */
	public static Map<Long, AccountType> getAccountTypeByCompanyId()
	{
		synchronized(cacheLock)
		{
			// Example: with the last reload at 10:00, a call at 10:16 compares against 10:01,
			// finds 10:00 earlier and reloads.
			if(accountTypeByCompanyId == null || lastUpdated.before(new DateTime().minusMinutes(15).toDate()))
				updateCaches();
		}
		
		return accountTypeByCompanyId;
	}
	
	/**
	 * Reads id and account type for every billable group with native SQL and swaps in a fresh map.
	 * If the query throws, the previous map and timestamp stay in place, the exception propagates
	 * and the persistence interface is still closed.
	 */
	private static void updateCaches()
	{
		PersistenceInterface pi = null;
		List<Object[]> accountTypesByCompany = null;
		
		try
		{
			pi = new PersistenceInterface();
			
			accountTypesByCompany = pi.getSession().createSQLQuery("select id, accounttype from billablegroups").list();
			
			Map<Long, AccountType> loadedAccountTypes = new HashMap<Long, AccountType>();
			
			for(Object[] accountTypeByCompany : accountTypesByCompany)
			{
				// The native query returns the id column as a BigInteger.
				long companyId = ((BigInteger)accountTypeByCompany[0]).longValue();
				// The account type column holds an integer that EnumUtility maps onto an
				// AccountType constant.
				AccountType accountType = EnumUtility.getEnum(AccountType.values(), (Integer) accountTypeByCompany[1]);
				
				loadedAccountTypes.put(companyId, accountType);
			}
			
			// The map is published before the timestamp, and both are set only after every row has
			// loaded.
			accountTypeByCompanyId = loadedAccountTypes;
			lastUpdated = new Date();
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
	}

    /**
     * Geocodes the address and delegates to the coordinate version. A null response or a status
     * other than "OK" yields an empty map instead of an exception.
     */
    public static Map<Long, List<String>> getClosestCompanies(PersistenceInterface pi, String address, boolean submitting, boolean topMember, boolean callCenter, boolean inspectionCentral, List<String> services)
    {
		GeoCodeResponse geoCode = MapUtility.geoCodeAddress(address);
		
		if(geoCode == null || !"OK".equals(geoCode.getStatus()))
		{
			log.warn("Could not geocode address for closest company search");
			return new LinkedHashMap<Long, List<String>>();
		}
		
		// When the geocoder returns several matches, only the first is used.
		double latitude = geoCode.getResults()[0].getGeometry().getLocation().getLat();
		double longitude = geoCode.getResults()[0].getGeometry().getLocation().getLng();
		
		return getClosestCompanies(pi, latitude, longitude, submitting, topMember, callCenter, inspectionCentral, services);
    }
    
    /**
     * The result's keys follow the order of the road distances, and each value is the company's
     * ten-field list plus its formatted distance. The distance-matrix answer is matched to
     * companies by position. This works because getDestinationString and
     * getOrderedDistanceMapFromDistanceMatrixResponse walk the same distance map in the same
     * order, and nothing changes it between the two calls.
     */
    public static Map<Long, List<String>> getClosestCompanies(PersistenceInterface pi, double latitude, double longitude, boolean submitting, boolean topMember, boolean callCenter, boolean inspectionCentral, List<String> services)
    {
    	String query = CompanyUtility.getGeoCodedCompaniesQuery(submitting, topMember, callCenter, inspectionCentral, services);
		List<Object[]> companyInfos = pi.getSession().createSQLQuery(query).list();
		
		// Index 0 holds the straight-line distances by company id, and index 1 holds the info
		// lists.
		Object[] companyMaps = CompanyUtility.getDistanceAddressInfoMaps(companyInfos, latitude, longitude);
        
        Map<Long, List<String>> companyInformation = (Map<Long, List<String>>) companyMaps[1];
        Map<Long, Double> companyDistances = (Map<Long, Double>) companyMaps[0];
  
        String destinations = getDestinationString(companyDistances, companyInformation);
        
        // One origin, given as "lat,lng", against every candidate destination.
        DistanceMatrixResponse response = MapUtility.getDistanceMatrix(latitude + "," + longitude, destinations);
        
        // Straight-line values are overwritten with road distances, then the map is re-sorted.
        companyDistances = getOrderedDistanceMapFromDistanceMatrixResponse(response, companyDistances);
        
        companyInformation = getCompanyInfos(companyDistances, companyInformation);
        
        return companyInformation;
    }

	/**
	 * Walks the distances in their sorted order and appends the distance, formatted with
	 * FormatUtility.formatPrice to two places plus "mi", to the company's existing list. That list
	 * is changed in place and grows to eleven entries, with the distance at index 10.
	 */
	private static Map<Long, List<String>> getCompanyInfos(Map<Long, Double> companyDistances, Map<Long, List<String>> companyInfos)
	{
		Map<Long, List<String>> reducedCompanyInfos = new LinkedHashMap<Long, List<String>>();
		
        for(Map.Entry<Long, Double> entry : companyDistances.entrySet())
        {
        	List<String> companyInfo = companyInfos.get(entry.getKey());
        	
        	companyInfo.add(FormatUtility.formatPrice(entry.getValue(), 2) + "mi");
        	
        	reducedCompanyInfos.put(entry.getKey(), companyInfo);
        }
        
        return reducedCompanyInfos;
	}

	/**
	 * Entry i takes element i of the first row, since there is only one origin. Example: 16093 m ×
	 * MILES_PER_METER gives about 10.0 mi. The map is then reordered by
	 * ConversionUtility.sortByComparator.
	 */
	private static Map<Long, Double> getOrderedDistanceMapFromDistanceMatrixResponse(DistanceMatrixResponse response, Map<Long, Double> companyDistances)
	{
        int i = 0;
        
        for(Map.Entry<Long, Double>  companyDistanceEntry : companyDistances.entrySet())
        {
        	double distance = response.getRows()[0].getElements()[i].getDistance().getValue() * MILES_PER_METER;
        	
        	companyDistanceEntry.setValue(distance);

        	++i;
        }
        
        return ConversionUtility.sortByComparator(companyDistances);
	}

	/**
	 * Joins the stored coordinates (info index 8) in the distance map's iteration order. That
	 * order must match the one used when reading the response.
	 */
	private static String getDestinationString(Map<Long, Double> companyDistances, Map<Long, List<String>> companyInfos)
	{
		StringBuilder destinations = new StringBuilder();
        int i = 0;
        
        for(Map.Entry<Long, Double> distanceEntry : companyDistances.entrySet())
        {
        	long companyId = distanceEntry.getKey().longValue();
        	List<String> companyInfo = companyInfos.get(companyId);
        	
        	String address = companyInfo.get(0) + " " + companyInfo.get(1);
        	String coordinates = companyInfo.get(8);
        	
        	// The separator goes only between entries: one company gives "c1", two give "c1 | c2".
        	if(i != 0)
        		destinations.append(" | ");	
        	
        	destinations.append(coordinates);
        	
        	++i;
        }
        
        return destinations.toString();
	}

	/**
	 * Every search starts at the full MAX_DISTANCE radius.
	 */
	private static Object[] getDistanceAddressInfoMaps(List<Object[]> companyInfos, double latitude, double longitude)
	{
		 return CompanyUtility.getDistanceAddressInfoMaps(companyInfos, latitude, longitude, MAX_DISTANCE);
	}
	
    /**
     * Column indexes follow the select order of getGeoCodedCompaniesQuery. The submitting query
     * returns two extra columns, which are not read. Returns the straight-line distance map,
     * sorted, at index 0 and the info lists at index 1.
     */
    private static Object[] getDistanceAddressInfoMaps(List<Object[]> companyInfos, double lat1, double lng1, double maxDistance)
    {
    	Map<Long, Double> distancesFromOrigin = new HashMap<Long, Double>();
    	Map<Long, List<String>> companyInformation = new HashMap<Long, List<String>>();
        
        for(Object[] companyInfo : companyInfos)
        {
        	long companyId = ((BigInteger)companyInfo[0]).longValue();
        	String coordinates = (String)companyInfo[1];
        	
        	String street = (String)companyInfo[2];
        	String zipcode = (String)companyInfo[3];
        	String companyName = (String)companyInfo[4];
        	String phoneNumber = (String)companyInfo[5];
        	String contactName = (String)companyInfo[6];
        	String website = (String)companyInfo[7];
        	String email = (String)companyInfo[8];
        	String contact = (String)companyInfo[9];
        	
        	String topProgram = (String)companyInfo[10];
        	
        	// Splits the "lat\tlng" string written by setGeoCodeForCompany. A failed geocode is
        	// stored as "0\t0" and is kept or dropped by distance like any other row.
        	double lat2 = Double.parseDouble(coordinates.split("\t")[0]);
        	double lng2 = Double.parseDouble(coordinates.split("\t")[1]);
        	
        	double distanceFromOrigin = MapUtility.getDistanceFromCoordinates(lat1, lng1, lat2, lng2, false);
        	
        	if(distanceFromOrigin <= maxDistance)
        	{
        		// This order fixes the indexes read elsewhere: 0 street, 1 zip, 2 name, 3 phone, 4
        		// contact name, 5 website, 6 email, 7 contact, 8 coordinates, 9 top program.
        		List<String> companyInfoList = new ArrayList<String>();
        		
        		companyInfoList.add(street);
            	companyInfoList.add(zipcode);
            	companyInfoList.add(companyName);
            	companyInfoList.add(phoneNumber);
            	companyInfoList.add(contactName);
            	companyInfoList.add(website);
            	companyInfoList.add(email);
            	companyInfoList.add(contact);
            	companyInfoList.add(coordinates);
            	companyInfoList.add(topProgram);
        		
        		companyInformation.put(companyId, companyInfoList);
        		distancesFromOrigin.put(companyId, distanceFromOrigin);
        		
        		// Too many companies in range: retry with half the radius
        		if(distancesFromOrigin.size() > MAX_COMPANIES)
        		{
        			// Example: at 100, the 51st company in range triggers a fresh scan of the
        			// whole list at 50. That result replaces the partial maps, and the break ends
        			// this loop. A result still over 50 recurses again at 25, and so on.
        			if((maxDistance / 2) > 0)
        			{
        				log.info("Recursively calling getDistanceAddressInfoMaps w/ max distance: " + maxDistance + " w/ address " + lat1 + " - " + lng1);
        				
        				Object[] tempReturn = getDistanceAddressInfoMaps(companyInfos, lat1, lng1, (maxDistance / 2));
        				
        				distancesFromOrigin = (Map<Long, Double>) tempReturn[0];
        				companyInformation = (Map<Long, List<String>>) tempReturn[1];
        			}
        			
        			break;
        		}
        	}
        }
        
        // Sorted here so that the destination string and the response indexes share one order.
        distancesFromOrigin = ConversionUtility.sortByComparator(distancesFromOrigin);
        
        return new Object[] { distancesFromOrigin, companyInformation };
    }
    
    /**
     * Builds native SQL selecting geocoded companies. When submitting is set, it keeps only
     * companies with a property submitted in the last three months; otherwise it joins enabled
     * services. The flags add filters for top program, call center and the inspectionCentral
     * preference. The services list must not be null, since its size is always read.
     */
    public static String getGeoCodedCompaniesQuery(boolean submitting, boolean topMember, boolean callCenter, boolean inspectionCentral, List<String> services)
    {
        String query = null;
        
        if(submitting)
        {
            Date startDate = new DateTime().minusMonths(3).toDate();
            query = "select c.id, c.geoencoding, c.address, c.zipcode, c.companyname, c.phonenumber, c.contactname, c.website, c.email, c.contactname, c.topprogram, p.id, max(p.datesubmitted) from billablegroups c inner join newproperties p on p.company = c.id inner join products prod on prod.property=p.id $COMPANY_PREFERENCES_JOIN" + 
                "where c.geoencoding is not null and p.datesubmitted >= '" + FormatUtility.getDateTimeSQLString(startDate) + "'";
            
            if(topMember)
                query += " and c.topprogram is not null";
            
            if(callCenter)
                query += " and c.callcenter is not null";
            
            if(inspectionCentral)
			{
            	// The placeholder is always replaced in both branches, so the token never reaches
            	// the database. An empty replacement still leaves the space before "where".
            	query = query.replace("$COMPANY_PREFERENCES_JOIN", "join companypreferences_preferences cpp on cpp.companypreferences_id = c.companypreferences_id ");
                query += " and cpp.mapkey='inspectionCentral'";
			}
            else
            	query = query.replace("$COMPANY_PREFERENCES_JOIN", "");
            
            if(services.size() > 0)
            {
                String servicesString = "";
                
                // Grouping includes the property id, so for services A and B a property must have
                // exactly two matching product rows.
                query += " and ($SERVICES) group by 1,2,3,4,5,6,7,8,9,10,11,12 having count(prod.id) = " + services.size();
                
                for(String service : services)
                    servicesString += "prod.serviceid='" + (service == null ? null : service.replace("'", "''")) + "' or ";
                
                // Drops the trailing " or ": ["A","B"] gives "prod.serviceid='A' or
                // prod.serviceid='B'".
                servicesString = servicesString.substring(0, servicesString.length() - 4);
            
                query = query.replace("$SERVICES", servicesString);
            }
            else
            	query += " group by 1,2,3,4,5,6,7,8,9,10,11,12";
        }
        else
        {
            // Without services this branch adds no grouping, so a company can come back once per
            // enabled service. The later maps, keyed by id, collapse those repeats.
            query = "select c.id, c.geoencoding, c.address, c.zipcode, c.companyname, c.phonenumber, c.contactname, c.website, c.email, c.contactname, c.topprogram from billablegroups c inner join billablegroups_enabledservices s on s.billablegroups_id=c.id $COMPANY_PREFERENCES_JOIN" + 
                "where c.geoencoding is not null";
            
            if(topMember)
                query += " and c.topprogram is not null";
                
            if(callCenter)
                query += " and c.callcenter is not null";

            if(inspectionCentral)
			{
            	query = query.replace("$COMPANY_PREFERENCES_JOIN", "join companypreferences_preferences cpp on cpp.companypreferences_id = c.companypreferences_id ");
                query += " and cpp.mapkey='inspectionCentral'";
			}
            else
            	query = query.replace("$COMPANY_PREFERENCES_JOIN", "");

            if(services.size() > 0)
            {
                String servicesString = "";
                
                // Same rule as the submitting branch: with two services, a company needs exactly
                // two matching enabled-service rows.
                query += " and ($SERVICES) group by 1,2,3,4,5,6,7,8,9,10,11 having count(s.element) = " + services.size();
                
                for(String service : services)
                    servicesString += "s.element='" + (service == null ? null : service.replace("'", "''")) + "' or ";
                
                servicesString = servicesString.substring(0, servicesString.length() - 4);
            
                query = query.replace("$SERVICES", servicesString);
            }
        }
        
        return query;
    }
    
    /**
     * Geocodes every company whose geoEncoding is null, in id order, and pauses between companies.
     * It reopens the persistence interface whenever the counter reaches a multiple of 50, which
     * first happens after 49 companies and then every 50. The finally block closes whichever
     * instance is current.
     */
    public static void setGeoCodeForCompanies()
    {
    	PersistenceInterface pi = new PersistenceInterface();
    	try
    	{
    	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    	
    	constraints.add(new SearchCriteria("geoEncoding", "geoEncoding", SearchCriteria.searchTypes.NULL));
    	constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
    	constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
    	constraints.add(new SearchCriteria("phoneNumber", "id", SearchCriteria.searchTypes.PROJECTION));
    	constraints.add(new SearchCriteria("address", "id", SearchCriteria.searchTypes.PROJECTION));
    	constraints.add(new SearchCriteria("zipcode", "id", SearchCriteria.searchTypes.PROJECTION));

        // The projections define the column order: id, phone, address, zipcode.
        List<Object[]> companies = (List<Object[]>)pi.searchClassByCriteria(BillableGroup.class, constraints);
        
        int i = 1;
        
        for(Object[] company : companies)
        {
        	long id = (Long)company[0];
        	String phone = (String)company[1];
        	String street = (String)company[2];
        	String zip = (String)company[3];
            
            String address = street + " " + zip;
            
            setGeoCodeForCompany(pi, id, address);
            
            // 35 seconds per company, so 100 companies take about 58 minutes. An interrupted sleep
            // is printed and the loop continues.
            try{Thread.sleep(35000);}catch(InterruptedException e){e.printStackTrace();}
            
            ++i;
            
            if(i % 50 == 0)
            {
                pi.close();
                pi = new PersistenceInterface();
            }
        }
        
    	}
    	finally
    	{
    		pi.close();
    	}
    }
    
    /**
     * Writes the geocode straight to the row with an HQL update. On failure it writes "0\t0", so
     * the row is no longer null and setGeoCodeForCompanies does not pick it up again.
     */
    public static void setGeoCodeForCompany(PersistenceInterface pi, long companyId, String address)
    {
        GeoCodeResponse response = MapUtility.geoCodeAddress(address);
        
        if("OK".equals(response.getStatus()))
        {
        	GeoCodeResults result = response.getResults()[0];
        	
        	Location location = result.getGeometry().getLocation();
        	
        	String lat = Double.toString(location.getLat());
        	String lng = Double.toString(location.getLng());
        	
            String geoCode = lat + "\t" + lng;
            
            pi.getSession().createQuery("update BillableGroup b set b.geoEncoding='" + geoCode + "' where b.id = '" + companyId + "'").executeUpdate();
        }
        else
		{
        	String geoCode = "0\t0";
        	
        	pi.getSession().createQuery("update BillableGroup b set b.geoEncoding='" + geoCode + "' where b.id = '" + companyId + "'").executeUpdate();
			
			log.warn("Could not geocode address for company " + companyId);
		}
    }
    
    /**
     * Sets the geocode only on the entity, leaving persistence to the caller. On failure, unlike
     * the id version, it leaves geoEncoding as it was and logs an error.
     */
    public static void setGeoCodeForCompany(PersistenceInterface pi, BillableGroup company, String address)
    {
    	GeoCodeResponse response = MapUtility.geoCodeAddress(address);
        
        if("OK".equals(response.getStatus()))
        {
        	GeoCodeResults result = response.getResults()[0];
        	
        	Location location = result.getGeometry().getLocation();
        	
        	String lat = Double.toString(location.getLat());
        	String lng = Double.toString(location.getLng());
        	
            String geoCode = lat + "\t" + lng;
            
            company.setGeoEncoding(geoCode);
        }
        else
			log.error("Could not geocode address for company " + company.getId());
    }
    
    /**
     * Compares names case-insensitively through toLowerCase and returns the first match. Returns
     * null when either argument is null or no name matches.
     */
    public static Inspector getInspectorByName(List<Inspector> inspectors, String inspectorName)
    {
    	Inspector locatedInspector = null;
    	
    	if(inspectorName != null && inspectors != null)
		{
    		for(Inspector inspector : inspectors)
    			if(inspector.getInspectorName().toLowerCase().equals(inspectorName.toLowerCase()))
    			{
    				locatedInspector = inspector;
    				break;
    			}
		}
    	else
    		return null;
    	
    	return locatedInspector;
    }
    
    /**
     * Returns "Plus" for any top program other than "Tech Support", and null otherwise.
     */
    public static String getClaimableProductModifier(BillableGroup company)
    {
    	String modifier = null;
    	
    	if(company.getTopProgram() != null)
    	{
    		if(!"Tech Support".equals(company.getTopProgram()))
        		modifier = "Plus";
    	}
    	
    	return modifier;
    }
    
    /**
     * Same rule as getClaimableProductModifier, but companies of the two listed franchisors also
     * get "Plus".
     */
    public static String getLimitedWarrantyModifier(BillableGroup company)
    {
    	String modifier = null;
    	
    	if(company.getTopProgram() != null && !"Tech Support".equals(company.getTopProgram()))
    		modifier = "Plus";
    	else if(company.getFranchisor() != null && (company.getFranchisor().getId() == FRANCHISE_BUYERS_CHOICE_USA || company.getFranchisor().getId() == FRANCHISE_BUYERS_CHOICE_CA))
    		modifier = "Plus";
    	
    	return modifier;
    }

	/**
	 * The query returns the company id only when the company has at least 100 properties submitted
	 * in six months and at least one in the last month. Example: 120 in six months but none this
	 * month gives an empty list and false.
	 */
	public static boolean allowUnlinkedAgentModification(PersistenceInterface pi, long companyId)
	{
		String sixMonthDateString = FormatUtility.getDateTimeSQLString(new DateTime().minusMonths(6).toDate());
		String oneMonthDateString = FormatUtility.getDateTimeSQLString(new DateTime().minusMonths(1).toDate());
		
		String hasPrimeQuery = "select distinct(company) from newproperties where company = " + companyId + " and (select count(id) from newproperties where datesubmitted >= '" + 
			sixMonthDateString + "' and company=" + companyId + ") >= 100 and (select count(id) from newproperties where datesubmitted >= '" + oneMonthDateString + "' and company=" + companyId + ") > 0;";
		
		List<Long> hasPrime = pi.getSession().createSQLQuery(hasPrimeQuery).list();
		
		return hasPrime.size() > 0;
	}

	/**
	 * Adds the quantities into companyPrepaidItems in place, starting missing keys at 0. Example:
	 * {A:3} plus {A:2, B:1} gives {A:5, B:1}.
	 */
	public static void addPrepaidItems(Map<String, Integer> prepaidItems, Map<String, Integer> companyPrepaidItems)
	{
		for(Map.Entry<String, Integer> prepaidItem : prepaidItems.entrySet())
        {
			if(!companyPrepaidItems.containsKey(prepaidItem.getKey()))
				companyPrepaidItems.put(prepaidItem.getKey(), 0);
			
        	int quantity = companyPrepaidItems.get(prepaidItem.getKey()) + prepaidItem.getValue();
        	
        	companyPrepaidItems.put(prepaidItem.getKey(), quantity);
        }
	}
	
	/**
	 * Subtracts only for keys the company already holds and clamps at 0, logging an error when it
	 * clamps. Example: {A:3} minus {A:5, C:1} gives {A:0}, and C is ignored.
	 */
	public static void removePrepaidItems(Map<String, Integer> prepaidItems, Map<String, Integer> companyPrepaidItems)
	{
		for(Map.Entry<String, Integer> prepaidItem : prepaidItems.entrySet())
        {
			if(companyPrepaidItems.containsKey(prepaidItem.getKey()))
			{
				int quantity = companyPrepaidItems.get(prepaidItem.getKey()) - prepaidItem.getValue();
				
				if(quantity < 0)
				{
					quantity = 0;
					
					log.error("Prepaid Quantity " + prepaidItem.getKey() + " less than 0");
				}
				
				companyPrepaidItems.put(prepaidItem.getKey(), quantity);
			}
        }
	}

	/**
	 * Gathers lowercased inspector emails and the three company email columns.
	 * SendEmail.getEmailList expands each into a list. Addresses are de-duplicated with a linear
	 * contains check, which keeps the order first seen. The persistence interface is always
	 * closed.
	 */
	public static List<String> getAllCompanyEmails()
	{
		PersistenceInterface pi = new PersistenceInterface();
		try
		{
		
		String inspectorQuery = "select distinct(lower(inspectoremail)) from inspectors";
		String companyQuery = "select lower(email) as email, lower(email1) as email1, lower(billingemail) as billingemail from billablegroups";
		
		List<String> inspectorEmails = pi.getSession().createSQLQuery(inspectorQuery).list();
		List<Object[]> companyEmailSets = pi.getSession().createSQLQuery(companyQuery).list();
		
		List<String> allEmails = new ArrayList<String>();
		
		for(String inspectorEmail : inspectorEmails)
		{
			List<String> emailList = SendEmail.getEmailList(inspectorEmail);
			
			for(String email : emailList)
				if(!allEmails.contains(email))
					allEmails.add(email);
		}
		
		for(Object[] companyEmailSet : companyEmailSets)
		{
			// Each row holds three values, one per email column, and each is expanded separately.
			for(Object companyEmail : companyEmailSet)
			{
				List<String> emailList = SendEmail.getEmailList((String)companyEmail);
				
				for(String email : emailList)
					if(!allEmails.contains(email))
						allEmails.add(email);
			}
		}
		
		return allEmails;
		}
		finally
		{
			pi.close();
		}
	}
	
	/**
	 * Returns the companies linked to one fixed integrator id within the dates, or an empty list
	 * when none are linked.
	 */
	public static List<Long> getHIPCompanies(PersistenceInterface pi, Date startDate, Date endDate)
	{
		long hipId = 8396076L;
		
		Map<Long, List<Long>> companiesByIntegrator = getCompaniesByIntegrator(pi, startDate, endDate);
		return companiesByIntegrator.containsKey(hipId) ? companiesByIntegrator.get(hipId) : new ArrayList<Long>();
	}

	/**
	 * Maps each integrator id to its distinct company ids, merged from property options and the
	 * property integrator column. The date filter is applied only when both dates are given.
	 */
	private static Map<Long, List<Long>> getCompaniesByIntegrator(PersistenceInterface pi, Date startDate, Date endDate)
	{
		Map<Long, List<Long>> companiesByIntegrator = new HashMap<Long, List<Long>>();
		
		String dateQuery = (startDate != null && endDate != null) ? 
			" and p.datesubmitted between '" + FormatUtility.getDateTimeSQLString(startDate) + "' and '" + FormatUtility.getDateTimeSQLString(endDate) + "'" : "";
		
		String queryIntegratorId = "select distinct(p.company), p.integratorid from newproperties p where integratorid != 0" + dateQuery;
	    String queryPropertyOptions = "select distinct(p.company), mapkey from newproperties p inner join newproperties_options no on no.newproperties_id=p.id where no.mapkey ilike 'integratorId-%'" + dateQuery;
	    
	    // Companies linked to an integrator through an "integratorId-<id>" property option
	    List<Object[]> results = pi.getSession().createSQLQuery(queryPropertyOptions).list();
	    	
	    for(Object[] result : results)
	    {
	    	long companyId = ((BigInteger)result[0]).longValue();
	    	String key = (String) result[1];
	    	
	    	// Example: the key "integratorId-123" splits on "-" to give integrator 123.
	    	long integratorId = Long.parseLong(key.split("-")[1]);
	    				
	    	if(!companiesByIntegrator.containsKey(integratorId))
	    		companiesByIntegrator.put(integratorId, new ArrayList<Long>());
	    				
	    	// contains keeps a company listed once per integrator even when both sources report
	    	// it.
	    	if(!companiesByIntegrator.get(integratorId).contains(companyId))
	    		companiesByIntegrator.get(integratorId).add(companyId);
	    }
	    	
	    // Companies linked to an integrator through the property's integrator id
	    results = pi.getSession().createSQLQuery(queryIntegratorId).list();
	    	
	    for(Object[] result : results)
	    {
	    	long companyId = ((BigInteger)result[0]).longValue();
	    	long integratorId = ((BigInteger)result[1]).longValue();
	    	
	    	if(!companiesByIntegrator.containsKey(integratorId))
	    		companiesByIntegrator.put(integratorId, new ArrayList<Long>());
	    				
	    	if(!companiesByIntegrator.get(integratorId).contains(companyId))
	    		companiesByIntegrator.get(integratorId).add(companyId);
	    }
		
		return companiesByIntegrator;
	}
}
