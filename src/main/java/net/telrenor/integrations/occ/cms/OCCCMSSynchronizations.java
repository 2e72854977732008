/*
 * Keeps one contractor's stored trades, service categories and zip-code service areas in line with
 * the service categories an external API reports, and loads hail-storm data from a CSV report into
 * property options. The sync fetches the API list, turns it into in-memory service areas keyed by
 * zip code, and derives the distinct trades and categories from those areas. It then compares each
 * set with the contractor's settings to build delete and insert SQL strings. The strings are built
 * while one persistence session is open and run afterwards, in list order, in a second session.
 * The hail import parses rows into a map by property id, then updates or inserts two option rows
 * per property.
 */
package net.telrenor.integrations.occ.cms;

import com.csvreader.CsvReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.campaigns.ContractorNetworkCampaign;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.ContractorServiceArea;
import net.telrenor.data.contractors.ContractorSettings;
import net.telrenor.data.contractors.QuoteRequest;
import net.telrenor.data.contractors.ServiceCategory;
import net.telrenor.data.contractors.Trade;
import net.telrenor.data.integration.occ.OCCQuoteRequest;
import net.telrenor.data.integration.occ.OCCServiceCategory;
import net.telrenor.integration.occ.APIRequester;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class OCCCMSSynchronizations {

	private static Logger log = Logger.getLogger(OCCCMSSynchronizations.class);
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static OCCCMSSynchronizations instance;
	
	/**
	 * Id of the contractor whose settings the service area sync loads and rewrites.
	 */
	private static long OCC_CONTRACTOR_ID = 494234662l; 
	/**
	 * Fixed location of the CSV report read by importHailDamageData.
	 */
	private static String HAIL_DAMAGE_REPORT = "/Volumes/Files/Work/ISG/CMS/OCCHailDamage_Serviced.csv";
	
	public static OCCCMSSynchronizations getInstance(){
		if(instance == null){
			instance = new OCCCMSSynchronizations();
		}
		return instance;
	}
	
	/**
	 * Returns with only a log entry when the API gives null. Queries are gathered for trades
	 * first, then categories, then service areas, and they run in that order. If anything inside
	 * the try throws, the session is still closed and no query runs, because executeQueries is
	 * reached only after the try completes.
	 */
	public void synchronizeOCCServiceAreas(){
		List<OCCServiceCategory> occServiceCategories = APIRequester.getInstance().getCMSServiceAreas();
		List<ContractorServiceArea> occContractorServiceAreas = null;
		List<Trade> occTrades = null;
		List<ServiceCategory> serviceCategories = null;
		PersistenceInterface pi = null;
		Contractor occ = null;
		ContractorSettings settings = null;
		List<String> queries = new ArrayList<String>();
		
		if(occServiceCategories == null){
			log.error("OCC Service Categories not returned.");
			return;
		}
		
		try{
			pi = new PersistenceInterface("recalls");
			
			occ = DatabaseRoutines.getObjectById(pi, OCC_CONTRACTOR_ID, Contractor.class);
			settings = occ.getSettings();
			
			// Conversion must come first, because the trade and category lists below are both
			// derived from these areas.
			occContractorServiceAreas = this.convertOCCServiceCategoriesToContractorServiceAreas(pi, occServiceCategories);
			
			occTrades = this.getOCCTrades(pi, occContractorServiceAreas);
			
			serviceCategories = this.getOCCServiceCategories(pi, occContractorServiceAreas);
			
			queries.addAll(this.getOCCTradesUpdateQueries(settings.getId(), settings.getTrades(), occTrades));
			
			queries.addAll(this.getOCCServiceCategoriesUpdateQueries(settings.getId(), settings.getServicesOffered(), serviceCategories));
			
			queries.addAll(this.getOCCServiceAreaUpdateQueries(settings.getId(), settings.getServiceArea(), occContractorServiceAreas));
		}
		finally{
			if(pi != null) pi.close();
		}
		
		executeQueries(queries);
	}

	/**
	 * Runs each SQL string as a native update in one new session, in list order, and logs the
	 * affected row count next to the statement.
	 */
	private void executeQueries(List<String> queries) {
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface("recalls");
			for(String query : queries){
				int result = 0;
				result = pi.getSession().createSQLQuery(query).executeUpdate();
				log.info("Executed Query " + result + ": " + query);
			}
		}
		finally{
			if(pi != null) pi.close();
		}
	}

	/**
	 * Deletes come before inserts, and an id present in both lists yields no query. For example,
	 * current {3, 5} and newest {5, 7} give a delete for 3, then an insert for 7.
	 */
	private List<String> getOCCServiceCategoriesUpdateQueries(
			long contractorSettingsId, List<ServiceCategory> currentServiceCatgories,
			List<ServiceCategory> newestServiceCategories) {
		List<String> queries = new ArrayList<String>();
		
		queries.addAll(this.subtractServiceCategories(contractorSettingsId, currentServiceCatgories, newestServiceCategories));
		queries.addAll(this.addServiceCategories(contractorSettingsId, currentServiceCatgories, newestServiceCategories));
		
		return queries;
	}

	/**
	 * Emits one delete per current category whose id is absent from the newest list. Matching is
	 * by id only.
	 */
	private List<String> subtractServiceCategories(long contractorSettingsId,
			List<ServiceCategory> currentServiceCatgories,
			List<ServiceCategory> newestServiceCategories) {
		List<String> queries = new ArrayList<String>();
		
		for(ServiceCategory currenServiceCategory : currentServiceCatgories){
			ServiceCategory newestServiceCategory = getServiceCategoryById(currenServiceCategory.getId(), newestServiceCategories);
			if(newestServiceCategory == null){
				queries.add("delete from contractorsettings_servicecategory where contractorsettings_id=" + contractorSettingsId + " and servicesoffered_id=" + currenServiceCategory.getId() + ";");
			}
		}
		
		return queries;
	}
	
	/**
	 * Emits one insert per newest category whose id is absent from the current list. Each
	 * candidate is logged with its match, or null when it has none.
	 */
	private List<String> addServiceCategories(long contractorSettingsId,
			List<ServiceCategory> currentServiceCatgories,
			List<ServiceCategory> newestServiceCategories){
		List<String> queries = new ArrayList<String>();
		
		for(ServiceCategory newestServiceCategory : newestServiceCategories){
			ServiceCategory currentServiceCategory = getServiceCategoryById(newestServiceCategory.getId(), currentServiceCatgories);
			log.info("New Service Category: " + newestServiceCategory.getName() + " Current: " + currentServiceCategory);
			if(currentServiceCategory == null){
				queries.add("insert into contractorsettings_servicecategory values(" + contractorSettingsId + ", " + newestServiceCategory.getId() + ");");
			}
		}
		
		return queries;
	}
	
	
	/**
	 * Collects every category found in any area once, by id, keeping the first object seen for
	 * each id. The session argument is not used.
	 */
	private List<ServiceCategory> getOCCServiceCategories(
			PersistenceInterface pi,
			List<ContractorServiceArea> occContractorServiceAreas) {
		List<ServiceCategory> serviceCategories = new ArrayList<ServiceCategory>();
		ServiceCategory existingServiceCategory = null;
		
		for(ContractorServiceArea serviceArea : occContractorServiceAreas){
			for(ServiceCategory serviceCategory : serviceArea.getServiceCategories()){
				existingServiceCategory = this.getServiceCategoryById(serviceCategory.getId(), serviceCategories);
				if(existingServiceCategory == null){
					serviceCategories.add(serviceCategory);
				}
			}
		}
		
		return serviceCategories;
	}

	/**
	 * Same delete-then-insert diff as for categories, applied to the contractor's trade links.
	 */
	private List<String> getOCCTradesUpdateQueries(long contractorSettingsId,
			List<Trade> currentTrades, List<Trade> newestTrades) {
		List<String> queries = new ArrayList<String>();
		
		queries.addAll(this.subtractTrades(contractorSettingsId, currentTrades, newestTrades));
		queries.addAll(this.addTrades(contractorSettingsId, currentTrades, newestTrades));
		
		return queries;
	}
	
	private List<String> subtractTrades(long contractorSettingsId,
			List<Trade> currentTrades, List<Trade> newestTrades) {
		List<String> queries = new ArrayList<String>();
		
		for(Trade currentTrade : currentTrades){
			Trade newestTrade = getTradeById(currentTrade.getId(), newestTrades);
			if(newestTrade == null){
				queries.add("delete from contractorsettings_trade where contractorsettings_id=" + contractorSettingsId + " and trades_id=" + currentTrade.getId() + ";");
			}
		}
		
		return queries;
	}
	
	private List<String> addTrades(long contractorSettingsId,
			List<Trade> currentTrades, List<Trade> newestTrades) {
		List<String> queries = new ArrayList<String>();
		
		for(Trade newestTrade : newestTrades){
			Trade currentTrade = getTradeById(newestTrade.getId(), currentTrades);
			if(currentTrade == null){
				queries.add("insert into contractorsettings_trade values(" + contractorSettingsId + ", " + newestTrade.getId() + ");");
			}
		}
		
		return queries;
	}

	/**
	 * Collects the trade of every category across all areas, once per trade id. The trades were
	 * initialized during conversion, so they can be read here.
	 */
	private List<Trade> getOCCTrades(PersistenceInterface pi,
			List<ContractorServiceArea> occContractorServiceAreas) {
		List<Trade> trades = new ArrayList<Trade>();
		Trade existingTrade = null;
		
		for(ContractorServiceArea serviceArea : occContractorServiceAreas){
			for(ServiceCategory serviceCategory : serviceArea.getServiceCategories()){
				existingTrade = this.getTradeById(serviceCategory.getTrade().getId(), trades);
				if(existingTrade == null){
					trades.add(serviceCategory.getTrade());
				}
			}
		}
		
		return trades;
	}
	
	/**
	 * Removals are listed before additions, so deleted links are gone before new ones are written.
	 */
	private List<String> getOCCServiceAreaUpdateQueries(
			long contractorSettingsId,
			List<ContractorServiceArea> currentServiceAreas,
			List<ContractorServiceArea> newestServiceAreas) {
		List<String> queries = new ArrayList<String>();
		
		queries.addAll(this.subtractServiceAreas(contractorSettingsId, currentServiceAreas, newestServiceAreas));
		queries.addAll(this.addServiceAreas(contractorSettingsId, currentServiceAreas, newestServiceAreas));
		
		return queries;
	}
	
	/**
	 * Areas are matched by zip code, not id. A zip missing from the current list gets a full set
	 * of new-area inserts. A zip already present gets link rows only for the categories it lacks,
	 * keyed by the stored area's id.
	 */
	private List<String> addServiceAreas(long contractorSettingsId, List<ContractorServiceArea> currentServiceAreas, List<ContractorServiceArea> newestServiceAreas){
		List<String> queries = new ArrayList<String>();
		ContractorServiceArea currentServiceArea = null;
		ServiceCategory currentServiceCategory = null;
		
		for(ContractorServiceArea newestServiceArea : newestServiceAreas){
			currentServiceArea = getServiceAreaByZipCode(newestServiceArea.getZipCode(), currentServiceAreas);
			if(currentServiceArea == null){
				queries.addAll(this.getInsertServiceAreaQueries(contractorSettingsId, newestServiceArea));
			}
			else{
				for(ServiceCategory newestServiceCategory : newestServiceArea.getServiceCategories()){
					currentServiceCategory = getServiceCategoryById(newestServiceCategory.getId(), currentServiceArea.getServiceCategories());
					if(currentServiceCategory == null){
						queries.addAll(getInsertServiceAreaServiceCategoryQuery(currentServiceArea.getId(), newestServiceCategory.getId()));
					}
				}
			}
		}
		
		return queries;
	}
	
	/**
	 * Wrapped in a list so callers can addAll it like the multi-statement builders.
	 */
	private List<String> getInsertServiceAreaServiceCategoryQuery(long contractorServiceAreaId, long serviceCategoryId){
		List<String> queries = new ArrayList<String>();
		queries.add("insert into contractorservicearea_servicecategory values(" + contractorServiceAreaId + ", " + serviceCategoryId + ");");
		return queries;
	}
	
	// The new service area id is taken from hibernate_sequence and reused via currval in the link tables
	private List<String> getInsertServiceAreaQueries(long contractorSettingsId, ContractorServiceArea serviceArea){
		List<String> queries = new ArrayList<String>();
		// Values are written in the order id, description, radius, zip code. This nextval must run
		// before the link inserts below read currval.
		queries.add("insert into contractorservicearea values(nextval('hibernate_sequence'), '" + escapeSql(serviceArea.getDescription()) + "', " + serviceArea.getRadius() + ", '" + escapeSql(serviceArea.getZipCode()) + "');");
		queries.add("insert into contractorsettings_contractorservicearea values(" + contractorSettingsId + ", (SELECT currval('hibernate_sequence')));");
		// Each link reuses currval, so these statements must run in the same session directly
		// after the area insert, with no other nextval in between.
		for(ServiceCategory serviceCategory : serviceArea.getServiceCategories()){
			queries.add("insert into contractorservicearea_servicecategory values((SELECT currval('hibernate_sequence')), " + serviceCategory.getId() + ");");
		}
		return queries;
	}
	
	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	
	/**
	 * A current area whose zip is missing from the newest list is removed entirely. Otherwise only
	 * the category links it has that the matching newest area lacks are removed. All deletes use
	 * the stored area id.
	 */
	private List<String> subtractServiceAreas(long contractorSettingsId, List<ContractorServiceArea> currentServiceAreas, List<ContractorServiceArea> newestServiceAreas){
		List<String> queries = new ArrayList<String>();
		ContractorServiceArea newestServiceArea = null;
		ServiceCategory newestServiceCategory = null;
		
		for(ContractorServiceArea currentServiceArea : currentServiceAreas){
			newestServiceArea = getServiceAreaByZipCode(currentServiceArea.getZipCode(), newestServiceAreas);
			if(newestServiceArea == null){
				log.info("Existing Service Area for " + currentServiceArea.getZipCode() + " not located in newest service areas");
				queries.addAll(getDeleteContractorServiceAreaQueries(currentServiceArea.getId()));
			}
			else{
				for(ServiceCategory serviceCategory : currentServiceArea.getServiceCategories()){
					newestServiceCategory = getServiceCategoryById(serviceCategory.getId(), newestServiceArea.getServiceCategories());
					if(newestServiceCategory == null){
						log.info("Existing Service Area Category for " + currentServiceArea.getZipCode() + " / " + serviceCategory.getId() + " not located in newest service area");
						queries.addAll(getDeleteContractorServiceAreaServiceCategoryQuery(currentServiceArea.getId(), serviceCategory.getId()));
					}
				}
			}
		}
		
		return queries;
	}
	
	/**
	 * Builds one area per distinct zip code across all API categories, with radius 1 and the zip
	 * as description. For example, two codes that both list zip 12345 give a single area for 12345
	 * holding both mapped categories. The new areas carry no id, so later steps match them only by
	 * zip code.
	 */
	private List<ContractorServiceArea> convertOCCServiceCategoriesToContractorServiceAreas(
			PersistenceInterface pi, List<OCCServiceCategory> newestServiceCategories) {
		List<ContractorServiceArea> contractorServiceAreas = new ArrayList<ContractorServiceArea>();
		ContractorServiceArea contractorServiceArea = null;
		ServiceCategory serviceCategory = null;
		
		for(OCCServiceCategory occServiceCategory : newestServiceCategories){
			Long serviceCategoryId = ContractorNetworkCampaign.serviceCategoryIdsByServiceCode.get(occServiceCategory.getService_code());
			// An API service code with no mapped category id is logged and skipped, so its zip
			// codes add nothing.
			if(serviceCategoryId == null) {
				log.error("Could not locate OCC Service Code " + occServiceCategory.getService_code());
				continue;
			}
			for(String zipCode : occServiceCategory.getPostal_codes()){
				contractorServiceArea = getServiceAreaByZipCode(zipCode, contractorServiceAreas);
				serviceCategory = null;
				if(contractorServiceArea == null){
					contractorServiceArea = new ContractorServiceArea();
					contractorServiceArea.setRadius(1);
					contractorServiceArea.setZipCode(zipCode);
					contractorServiceArea.setDescription(zipCode);
					contractorServiceAreas.add(contractorServiceArea);
				}
				serviceCategory = getServiceCategoryById(serviceCategoryId, contractorServiceArea.getServiceCategories());
				if(serviceCategory == null){
					// Loaded while the session is open, and its trade is initialized so the trade
					// stays readable for getOCCTrades and the trade diff.
					serviceCategory = DatabaseRoutines.getObjectById(pi, serviceCategoryId, ServiceCategory.class);
					Hibernate.initialize(serviceCategory.getTrade());
					contractorServiceArea.getServiceCategories().add(serviceCategory);
					
				}
			}
		}
		
		return contractorServiceAreas;
	}
	
	/**
	 * Link rows are deleted before the area row, so no link is left pointing at a removed area.
	 */
	private List<String> getDeleteContractorServiceAreaQueries(long serviceAreaId){
		List<String> queries = new ArrayList<String>();
		queries.add("delete from contractorsettings_contractorservicearea where servicearea_id=" + serviceAreaId + ";");
		queries.add("delete from contractorservicearea_servicecategory where contractorservicearea_id = " + serviceAreaId + ";");
		queries.add("delete from contractorservicearea where id = " + serviceAreaId + ";");
		return queries;
	}
	
	private List<String> getDeleteContractorServiceAreaServiceCategoryQuery(long serviceAreaId, long serviceCategoryId){
		List<String> queries = new ArrayList<String>();
		queries.add("delete from contractorservicearea_servicecategory where contractorservicearea_id = " + serviceAreaId + " and servicecategories_id=" + serviceCategoryId + ";");
		return queries;
	}
	
	/**
	 * Wraps the quote request in the API's format, submits it, and stores the returned
	 * confirmation on the passed-in request. Nothing is persisted here.
	 */
	public void submitQuoteRequest(QuoteRequest quoteRequest){
		OCCQuoteRequest occQuoteRequest = new OCCQuoteRequest(quoteRequest);
		String confirmation = APIRequester.getInstance().submitQuoteRequest(occQuoteRequest);
		quoteRequest.setApiConfirmation(confirmation);
	}

	/**
	 * Linear search that returns the first category with the given id, or null when none matches
	 * or the list is empty.
	 */
	private ServiceCategory getServiceCategoryById(long id, List<ServiceCategory> serviceCategories){
		ServiceCategory locatedServiceCategory = null;
		
		for(ServiceCategory serviceCategory : serviceCategories){
			if(serviceCategory.getId() == id){
				locatedServiceCategory = serviceCategory;
				break;
			}
		}
		
		return locatedServiceCategory;
	}
	
	/**
	 * Linear search that returns the first trade with the given id, or null when none matches.
	 */
	private Trade getTradeById(long id, List<Trade> trades){
		Trade locatedTrade = null;
		
		for(Trade trade : trades){
			if(trade.getId() == id){
				locatedTrade = trade;
				break;
			}
		}
		
		return locatedTrade;
	}
	

	/**
	 * Returns the first area whose zip code equals the given one, calling equals on each stored
	 * zip, or null when none matches.
	 */
	private ContractorServiceArea getServiceAreaByZipCode(String zipCode, List<ContractorServiceArea> serviceAreas) {
		ContractorServiceArea locatedServiceArea = null;
		
		for(ContractorServiceArea serviceArea : serviceAreas){
			if(serviceArea.getZipCode().equals(zipCode)){
				locatedServiceArea = serviceArea;
				break;
			}
		}
		
		return locatedServiceArea;
	}

	/**
	 * Skips the first row as a header and collects the later rows into a map by property id, so a
	 * later row for the same id replaces an earlier one. A missing file or a read error is logged,
	 * and the rows read before it are still imported.
	 */
	public void importHailDamageData(){
		CsvReader csvReader = null;
		Map<Long, Object[]> hailDamageData = new HashMap<Long, Object[]>();
		try {
			csvReader = new CsvReader(HAIL_DAMAGE_REPORT);
			
			// Skip the header row
			csvReader.readRecord();
			
			while (csvReader.readRecord()) {
				// read through the report
				readHailDamageData(csvReader, hailDamageData);
			}
		} catch (FileNotFoundException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			if(csvReader != null) csvReader.close();
		}
		
		importHailDamageData(hailDamageData);
	}
	
	
	/**
	 * Looks up which properties already have a storm-date option, builds the queries, then runs
	 * them and prints each one. The session is closed and reopened after query indexes 500, 1000
	 * and so on. With 1200 queries, for example, the first session runs indexes 0 to 500, the
	 * second 501 to 1000, and the third the rest.
	 */
	private void importHailDamageData(Map<Long, Object[]> hailDamageData){
		PersistenceInterface pi = null;
		List<String> queries = null;
		List<Long> propertyIdsWithHailData = null;
		try{
			pi = new PersistenceInterface("recalls");
			propertyIdsWithHailData = getPropertyIdsWithHailData(pi);
			queries = getImportHailDamageDataQueries(propertyIdsWithHailData, hailDamageData);
			
			for(int i = 0; i < queries.size(); i ++){
				String query = queries.get(i);
				System.out.println(query);
				pi.getSession().createSQLQuery(query).executeUpdate();
				if(i != 0 && i % 500 == 0){
					pi.close();
					pi = new PersistenceInterface("recalls");
				}
			}
		}
		finally{
			if(pi != null) pi.close();
		}
	}
	
	/**
	 * Returns the distinct property ids that already have a hailStormDate option row, read as Long
	 * scalars.
	 */
	private List<Long> getPropertyIdsWithHailData(PersistenceInterface pi){
		String query = "select distinct(newproperties_id) from newproperties_options where mapkey='hailStormDate'";
		return pi.getSession().createSQLQuery(query).addScalar("newproperties_id", Hibernate.LONG).list();
	}
	
	/**
	 * Each property gets two queries: storm date, then hail size. Only the presence of a
	 * hailStormDate row decides the branch. When it is present, both values are updates; when it
	 * is absent, both are inserts with the columns in the order property id, value, key. Each
	 * entry's array is expected to hold a Date, then a Float.
	 */
	private List<String> getImportHailDamageDataQueries(List<Long> propertyIdsWithHailData, Map<Long, Object[]> hailDamageData){
		List<String> queries = new ArrayList<String>();
		
		for(Map.Entry<Long, Object[]> entry : hailDamageData.entrySet()){
			long propertyId = entry.getKey().longValue();
			// The long is boxed to Long here, so contains compares by value against the Long list.
			boolean hasData = propertyIdsWithHailData.contains(propertyId);
			String lastStormQuery = null;
			String hailSizeQuery = null;
			
			if(hasData){
				lastStormQuery = "update newproperties_options set element='" + FormatUtility.getDateSQLString((Date)entry.getValue()[0]) + "' where newproperties_id=" + propertyId + " and mapkey='hailStormDate'";
				hailSizeQuery = "update newproperties_options set element='" + FormatUtility.formatPrice(((Float)entry.getValue()[1]).floatValue(), 2, false) + "' where newproperties_id=" + propertyId + " and mapkey='hailSize'";
			}
			else{
				lastStormQuery = "insert into newproperties_options values(" + entry.getKey() + ", '" + FormatUtility.getDateSQLString((Date)entry.getValue()[0]) + "', 'hailStormDate')";
				hailSizeQuery = "insert into newproperties_options values(" + entry.getKey() + ", '" + FormatUtility.formatPrice(((Float)entry.getValue()[1]).floatValue(), 2, false) + "', 'hailSize')";
			}
			
			queries.add(lastStormQuery);
			queries.add(hailSizeQuery);
		}
		
		return queries;
	}
	
	/**
	 * Reads column 0 as the property id, 8 as the storm date, 9 as the hail size and 19 as the
	 * serviced value. A row is kept only if the id parses as a long, the date is non-empty and
	 * column 19 is a valid zip code. A row whose date or hail size cannot be converted is dropped.
	 */
	private void readHailDamageData(CsvReader csvReader, Map<Long, Object[]> hailDamageData) throws IOException{
		String propertyIdString = csvReader.get(0).trim();
		String stormDateString = csvReader.get(8) != null ? csvReader.get(8).trim() : null;
		String hailSizeString = csvReader.get(9) != null ? csvReader.get(9).trim() : null;
		String serviced = ValidationUtility.isValidString(csvReader.get(19)) ? csvReader.get(19).trim() : null;
		
		if(ValidationUtility.isValidLong(propertyIdString) && ValidationUtility.isValidString(stormDateString) && ValidationUtility.isValidString(serviced) && ValidationUtility.isValidZipcode(serviced)){
			long propertyId = Long.parseLong(propertyIdString);
			// May yield null, and the null check below then drops the row.
			Date stormDate = FormatUtility.getDateFromField(stormDateString);
			// A blank hail size defaults to 1.0. A non-numeric one drops the row, as an
			// unconvertible date does.
			float hailSize;
			try {
				hailSize = (ValidationUtility.isValidString(hailSizeString)) ? Float.parseFloat(hailSizeString) : 1.0f;
			} catch (NumberFormatException e) {
				return;
			}
			
			if(stormDate != null){
				// The float is boxed to Float here, which matches the cast made when the hail size
				// query is built.
				hailDamageData.put(propertyId, new Object[] { stormDate, hailSize });
				System.out.println(propertyId + "\t" + stormDate + "\t" + hailSize + "\t" + serviced);
			}
		}
	}
}
