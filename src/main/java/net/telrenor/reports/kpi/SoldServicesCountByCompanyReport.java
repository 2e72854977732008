/*
 * Counts, per company, the items returned for each product key over a date range and lays them out
 * as one spreadsheet sheet. runReport must run first: it finds the companies with valid products
 * submitted in the range, loads each company's product-info map through InvoiceUtility, and adds a
 * lead-count entry to that map. getSheets then turns the shared companyProductInfos map into rows.
 * Each row joins 16 company detail columns from GAAPBilledByCompanyReport with one count column
 * per product key, and the keys are the sorted union across all companies.
 */
package net.telrenor.reports.kpi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.gaap.GAAPBilledByCompanyReport;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;

public class SoldServicesCountByCompanyReport {
	private static Logger log = Logger.getLogger(SoldServicesCountByCompanyReport.class);
	
	private Date startDate;
	private Date endDate;
	/**
	 * Company id mapped to product key, mapped to that key's entries. Only list sizes are read
	 * when building the sheet.
	 */
	private Map<Long, Map<String, List<Object[]>>> companyProductInfos;

	public SoldServicesCountByCompanyReport(Date startDate, Date endDate){
		this.setStartDate(startDate);
		this.setEndDate(endDate);
	}
	
	/**
	 * Returns this, so runReport() and getSheets() can be chained.
	 */
	public SoldServicesCountByCompanyReport runReport(){
		initializeProductInfos();
		return this;
	}
		
	/**
	 * Reads only the map that runReport fills. Without runReport that map is empty, so no
	 * product-key columns appear.
	 */
	public Map<String, List<List<String>>> getSheets(){
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		sheets.put("ISG Counts", this.geCountSheet(this.getCompanyProductInfos()));
		return sheets;
	}
	
	private Map<Long, Map<String, List<Object[]>>> getCompanyProductInfos() {
		if(this.companyProductInfos == null){
			this.companyProductInfos = new HashMap<Long, Map<String,List<Object[]>>>();
		}
		return companyProductInfos;
	}
	
	/**
	 * Failures for a single company are logged and skipped, so one bad company does not stop the
	 * others.
	 */
	private void initializeProductInfos(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String startDateString = FormatUtility.getDateTimeSQLString(this.getStartDate());
		String endDateString = FormatUtility.getDateTimeSQLString(this.getEndDate());
		// Subquery a lists companies with at least one valid product submitted in range on a
		// property with a non-empty phone number. Subquery b counts only the 'Lead' products under
		// the same conditions. The left join leaves leadcount NULL for companies with none.
		String query = "select a.companyid, b.leadcount from " +
						"(select distinct p.company as companyid from newproperties p \t\t\t\t" + 
							"inner join products prod on prod.property=p.id \t\t\t\t" +
							"inner join billablegroups c on p.company = c.id \t\t\t\t" +
							"where prod.valid is true and p.phonenumber is not null and p.phonenumber != '' and \t\t\t\t" +
							"prod.datesubmitted between '" + startDateString + "' and '" + endDateString + "') a left join " +
						"(select p.company as companyid, count(lead.id) as leadcount from newproperties p \t\t\t\t" +
							"inner join products lead on lead.property=p.id \t\t\t\t" +
							"inner join billablegroups c on p.company = c.id \t\t\t\t" +
							"where lead.valid is true and p.phonenumber is not null and p.phonenumber != '' and \t\t\t\t" +
							"lead.datesubmitted between '" + startDateString + "' and '" + endDateString + "' and lead.dtype='Lead' group by 1) b  on a.companyid = b.companyid";
		
		net.telrenor.data.export.PersistenceInterface pi2 = null;
		try{
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		log.debug("Running query " + query);
		// A second, export-side persistence interface used only for the per-company product
		// lookups.
		pi2 = new net.telrenor.data.export.PersistenceInterface();
		
		for(Object[] result : results){
			log.debug(result[0]);
			try{
				BigInteger companyId = (BigInteger)result[0];
				log.debug("Getting product infos for company " + companyId.longValue());
				Map<String, List<Object[]>> productInfos = InvoiceUtility.getProductInfos(pi2, this.getStartDate(), this.getEndDate(), companyId.longValue());
				// The map is stored before the lead count is added, so a failure in the next steps
				// can leave a company present without the lead key.
				this.getCompanyProductInfos().put(companyId.longValue(), productInfos);
				// A NULL count from the left join means no leads, giving 0.
				int leads = (result[1] == null) ? 0 : ((BigInteger)result[1]).intValue();
				
				List<Object[]> inspectionLeadField = new ArrayList<Object[]>();
				// One empty array per lead, so the sheet's size() count for "inspectionLead-0"
				// equals the lead count. For example, 4 leads give a list of four entries. The put
				// below replaces any entry with that key from getProductInfos.
				for(int i = 0; i < leads; i++){
					inspectionLeadField.add(new ArrayList<Object>().toArray(new Object[0]));
				}
				this.getCompanyProductInfos().get(companyId.longValue()).put("inspectionLead-0", inspectionLeadField);
			}
			catch(Exception ex){
				log.error(ex, ex);
			}
		}
		
		}
		finally{
			// Nested finally blocks close pi2 even when pi.close() throws. pi2 stays null if the
			// query failed before it was created.
			try{
				pi.close();
			}
			finally{
				if(pi2 != null){
					pi2.close();
				}
			}
		}
	}
		
	/**
	 * Row order follows the list returned by getCompanyInfos, not the map order. A company whose
	 * row throws is logged and left out.
	 */
	private List<List<String>> geCountSheet(Map<Long, Map<String, List<Object[]>>> companyProductInfos){
		List<List<String>> rows = new ArrayList<List<String>>();
		
		List<Long> companyIds = new ArrayList<Long>();
		companyIds.addAll(companyProductInfos.keySet());
		List<Object[]> companyInfos = GAAPBilledByCompanyReport.getCompanyInfos(companyIds);
		List<String> allKeys = generateAllKeys(companyProductInfos);
		List<String> headings = getHeadings(allKeys);
		rows.add(headings);
		
		for (Object[] companyInfo : companyInfos){
			try{
				List<String> row = new ArrayList<String>();
				// companyInfo is read at indexes 0 through 15, matching the first 16 headings from
				// getHeadings.
				long companyId = ((Long)companyInfo[0]).longValue();
				Map<String, List<Object[]>> companyProductInfo = companyProductInfos.get(companyId);
				log.debug("GeCountSheet: Adding : " + companyInfo[0] + "," + companyInfo[1] + "," + companyInfo[2] + "," + companyInfo[3] + "," + companyInfo[4] +
						"," + companyInfo[5] + "," + companyInfo[6] + "," + companyInfo[7] + "," + companyInfo[8] + "," + companyInfo[9] + "," + companyInfo[10] +
						"," + companyInfo[11] + "," + companyInfo[12] + "," + companyInfo[13] + "," + companyInfo[14] + "," + companyInfo[15]);
				
				row.add(Long.toString(companyId));
				row.add((String)companyInfo[1]);
				row.add((String)companyInfo[2]);
				row.add((String)companyInfo[3]);
				row.add((String)companyInfo[4]);
				row.add((String)companyInfo[5]);
				row.add((String)companyInfo[6]);
				row.add((String)companyInfo[7]);
				// Missing optional values stay as null cells rather than empty strings.
				row.add(companyInfo[8] != null ? Long.toString(((Long)companyInfo[8]).longValue()) : null);
				row.add((String)companyInfo[9]);
				row.add((String)companyInfo[10]);
				row.add((String)companyInfo[11]);
				row.add((companyInfo[12] != null ? FormatUtility.getDateString((Date)companyInfo[12]) : null));
				row.add((companyInfo[13] != null ? Integer.toString((Integer)companyInfo[13]) : null));
				row.add((companyInfo[14] != null ? FormatUtility.getDateString((Date)companyInfo[14]) : null));
				row.add((companyInfo[15] != null ? Integer.toString((Integer)companyInfo[15]) : null));
				
				// Uses the same key order as the headings. For example, with keys [a, b] and a
				// company holding 3 entries under a only, this adds "3" then "0".
				for(String productKey : allKeys){
					if(companyProductInfo.containsKey(productKey)){
						row.add(Integer.toString(companyProductInfo.get(productKey).size()));
					}
					else{
						row.add("0");
					}
				}
				
				rows.add(row);
			}
			catch(Exception ex){
				log.error(ex, ex);
			}
		}
				
		return rows;
	}
	
	/**
	 * Collects the distinct keys from every company's map and sorts them in natural String order.
	 * For example, {1: {b, a}, 2: {a, c}} gives [a, b, c]. The contains check keeps each key once.
	 */
	public static List<String> generateAllKeys(Map<Long, Map<String, List<Object[]>>> productInfos){
		List<String> allKeys = new ArrayList<String>();
		
		for (Map.Entry<Long, Map<String, List<Object[]>>> entry2 : productInfos.entrySet()) {
		    for (Map.Entry<String, List<Object[]>> entry3 : entry2.getValue().entrySet()) {
		    	if(!allKeys.contains(entry3.getKey())){
		    		allKeys.add(entry3.getKey());
		    	}
		    }
		}
		
		Collections.sort(allKeys);
		return allKeys;
	}
	
	/**
	 * The 16 fixed headings must stay aligned with the companyInfo columns written in
	 * geCountSheet. The product keys follow in the order given.
	 */
	private List<String> getHeadings(List<String> productKeys){
		List<String> headings = new ArrayList<String>();
		headings.add("Company ID");
		headings.add("Company Name");
		headings.add("Contact Name");
		headings.add("Address");
		headings.add("City");
		headings.add("State");
		headings.add("Zipcode");
		headings.add("Email");
		headings.add("Referred By(Company ID)");
		headings.add("Alarm Leads Program");
		headings.add("Lead Type");
		headings.add("TOP Program");
		headings.add("RecallChek Start Date");
		headings.add("RecallChek Duration");
		headings.add("Limited Warranty Start Date");
		headings.add("Limited Warranty Duration");
		headings.addAll(productKeys);
		
		return headings;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}	
}
