/*
 * Builds two leads tables over a range of months, held in row lists for a spreadsheet export. The
 * constructor fills the month list first, and every later step reads it. runReport queries each
 * month's campaign lead counts into a nested map and turns that map into one row per company and
 * lead type. It then builds a second, per-company table of properties submitted in the range,
 * split by whether they carry a valid lead. Rows are appended, never cleared, so a second
 * runReport call adds a second header and a second set of rows.
 */
package net.telrenor.reports.kpi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.ReportsGenerator;
import net.telrenor.reports.gaap.GAAPPaidReportByMonth;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

public class KPILeadsReport {
	private Date startDate;
	private Date endDate;
	private List<Date> datesByMonth;
	/**
	 * Keyed by company, then lead type, then month start date, giving a lead count. The outer
	 * HashMap leaves company row order undefined. The inner LinkedHashMaps keep types in the order
	 * they were first returned.
	 */
	private Map<String, Map<String, Map<Date, Integer>>> leadsByCompanyAndCampaign; 
	private List<List<String>> reportRows = new ArrayList<List<String>>();
	private List<List<String>> companyReportRows = new ArrayList<List<String>>();
	
	/**
	 * The month list has to be filled here, because its Date values become both the map keys and
	 * the report columns.
	 */
	public KPILeadsReport(Date startDate, Date endDate) {
		setStartDate(startDate);
		setEndDate(endDate);
		GAAPPaidReportByMonth.initializeDatesByMonth(getDatesByMonth(), startDate, endDate);
	}
	
	/**
	 * Every month is queried before createReportRows runs, because the rows read the finished map.
	 */
	public void runReport() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
        for (Date date : getDatesByMonth()) {
        	runLeadsByCampaign(pi, date);
        }
        pi.close();
        createReportRows();
        createCompanyReportRows();
	}
	
	private void createCompanyReportRows() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		String companyQuery = "select c.id, c.companyname, c.contactname, c.address, c.city, c.state, c.zipcode, c.email, c.referredbyid, lp.programname, leadtype.element, topprogram " + 
				"from billablegroups c " +
				"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' " + 
				"left join leadsprogram lp on lp.id=c.leadsprogram_id " +

				"order by 2,3";
		// Each result row is a property, its company, a valid Lead product id or null, and a phone
		// number. The end date is moved to the end of its day so submissions on the last day
		// count. DISTINCT applies to the whole selected row, so a property with two valid leads
		// yields two rows.
		String query = "select distinct(p.id) as propertyid, c.id as companyid, lead.id as leadid, p.phonenumber " +
				"from newproperties p " +
				"inner join billablegroups c on c.id=p.company " +
				"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=leadtype.companypreferences_id and leadtype.mapkey='leadType' " +
				"left join leadsprogram lp on lp.id=c.leadsprogram_id " +
				"left join products lead on lead.property=p.id and lead.dtype='Lead' and lead.valid is true " + 
				"where p.datesubmitted between '" + FormatUtility.getDateTimeSQLString(getStartDate()) + "' and '" + FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(getEndDate())) + "'";
		List<Object[]> propertyResults = pi.getSession().createSQLQuery(query).list();
		List<Object[]> companyResults = pi.getSession().createSQLQuery(companyQuery).list();
		// per company: [0] inspections without a lead, [1] inspections with a lead
		Map<Long, Integer[]> leadSubmissionsByCompany = new LinkedHashMap<Long, Integer[]>();
		for (Object[] result : propertyResults) {
			long companyId = ((BigInteger)result[1]).longValue();
			// A property counts as having a lead only when both a lead id and a valid phone number
			// are present.
			boolean hasLeads = result[2] != null && ValidationUtility.isValidString(((String)result[3]));
			if (!leadSubmissionsByCompany.containsKey(companyId)) {
				// A new Integer[] holds nulls, so both slots are set to 0 before the += below
				// unboxes them.
				leadSubmissionsByCompany.put(companyId, new Integer[2]);
				leadSubmissionsByCompany.get(companyId)[0] = 0;
				leadSubmissionsByCompany.get(companyId)[1] = 0;
			}
			if (hasLeads) {
				leadSubmissionsByCompany.get(companyId)[1] += 1;
			} else {
				leadSubmissionsByCompany.get(companyId)[0] += 1;
			}
		}
		getCompanyReportRows().add(Arrays.asList("Company ID", "Company Name", "Contact Name", "Address", "City", "State", "Zipcode", "Email", "Referred By(Company ID)", "Alarm Leads Program", "Lead Type", "TOP Program", "Inspections w/o Lead", "Inspections w/ Lead"));
		// Rows follow companyQuery's order by name and then contact. Companies with no property
		// submitted in the range get no row.
		for (Object[] result : companyResults) {
			long companyId = ((BigInteger)result[0]).longValue();
			List<String> row = new ArrayList<String>();
			if (!leadSubmissionsByCompany.containsKey(companyId))
				continue;			
			row.add(Long.toString(companyId)); //company id
			row.add((String)result[1]); // company name
			// Contact name.
			row.add((String)result[2]);
			row.add((String)result[3]); // company address
			row.add((String)result[4]); // city
			row.add((String)result[5]); // state
			// Zipcode.
			row.add((String)result[6]);
			row.add((String)result[7]); // email
			// String concatenation turns the id into text, and a null becomes the text "null".
			row.add(""+result[8]); // referred by company id
			row.add((String)result[9]); // lead program name
			row.add((String)result[10]); // lead type
			row.add((String)result[11]); // top program
			row.add(Integer.toString(leadSubmissionsByCompany.get(companyId)[0]));
			row.add(Integer.toString(leadSubmissionsByCompany.get(companyId)[1]));
			getCompanyReportRows().add(row);
		}
		pi.close();
	}
	
	private void sendReport() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		sheets.put("Leads By Campaign", getReportRows());
		ReportsGenerator.sendReport("reports@mail.example", "leadsbycampaign.xls", "Leads by Campaign", sheets);
	}
	
	/**
	 * Every company/type pair gets a row, with one cell per month. For months Jan, Feb and Mar,
	 * where a type has only a Feb count of 5, the row is [company, type, "0", "5", "0"].
	 */
	private void createReportRows() {
		getReportRows().add(getHeaderRow());
		for (Map.Entry<String, Map<String, Map<Date, Integer>>> companyEntry : getLeadsByCompanyAndCampaign().entrySet()) {
			for (Map.Entry<String, Map<Date, Integer>> leadTypeEntry : companyEntry.getValue().entrySet()) {
				List<String> row = new ArrayList<String>();
				row.add(companyEntry.getKey());
				row.add(leadTypeEntry.getKey());
				for (Date date : getDatesByMonth()) {
					// The lookup matches because runLeadsByCampaign stored counts under the same
					// Date values taken from datesByMonth.
					row.add(leadTypeEntry.getValue().containsKey(date) ? Integer.toString(leadTypeEntry.getValue().get(date)) : "0");
				}
				getReportRows().add(row);
			}
		}
	}
	
	private List<String> getHeaderRow() {
		List<String> headerRow = new ArrayList<String>();
		headerRow.add("Company");
		headerRow.add("Type");
		for (Date date : getDatesByMonth()) {
			headerRow.add(FormatUtility.getMonthString(date));
		}
		return headerRow;
	}
	
	/**
	 * Counts the campaign assignments whose lead was sent between the month start and
	 * FormatUtility's end of that month, grouped by recipient company and lead type.
	 */
	private void runLeadsByCampaign(PersistenceInterface pi, Date date) {
		String startDateString = FormatUtility.getDateTimeSQLString(date);
		String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfMonth(date));
		String query = "select lr.company, lrc.leadtype, count(ca.id) " + 
				"from campaignassignment ca " +
				"inner join leadrecipientcampaign lrc on lrc.id=ca.leadrecipientcampaign_id " +
				"inner join leadrecipient lr on lr.id=lrc.leadrecipient " +
				"where ca.leadsent between '" + startDateString + "' and '" + endDateString + "' " +
				"group by 1,2 " +
				"order by 1,2 desc";
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			String company = (String)result[0];
			String type = (String)result[1];			
			// The SQL count comes back as a BigInteger and is narrowed to int.
			int count = ((BigInteger) result[2]).intValue();
			if (!getLeadsByCompanyAndCampaign().containsKey(company)) {
				getLeadsByCompanyAndCampaign().put(company, new LinkedHashMap<String, Map<Date, Integer>>());
			}
			if (!getLeadsByCompanyAndCampaign().get(company).containsKey(type)) {
				getLeadsByCompanyAndCampaign().get(company).put(type, new LinkedHashMap<Date, Integer>());
			}
			// Each month is queried once, so a company/type/month slot is written only once per
			// run.
			getLeadsByCompanyAndCampaign().get(company).get(type).put(date, count);
		}		
	}

	/**
	 * The getters create empty collections on first use, so callers never see null.
	 */
	public List<Date> getDatesByMonth() {
		if (datesByMonth == null)
			datesByMonth = new ArrayList<Date>();
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}

	public Map<String, Map<String, Map<Date, Integer>>> getLeadsByCompanyAndCampaign() {
		if (leadsByCompanyAndCampaign == null)
			leadsByCompanyAndCampaign = new HashMap<String, Map<String, Map<Date, Integer>>>();
		return leadsByCompanyAndCampaign;
	}

	public void setLeadsByCompanyAndCampaign(
			Map<String, Map<String, Map<Date, Integer>>> leadsByCompanyAndCampaign) {
		this.leadsByCompanyAndCampaign = leadsByCompanyAndCampaign;
	}

	public List<List<String>> getReportRows() {
		if (reportRows == null) {
			reportRows = new ArrayList<List<String>>();
		}
		return reportRows;
	}

	public void setReportRows(List<List<String>> reportRows) {
		this.reportRows = reportRows;
	}

	public List<List<String>> getCompanyReportRows() {
		if (companyReportRows == null)
			companyReportRows = new ArrayList<List<String>>();
		return companyReportRows;
	}

	public void setCompanyReportRows(List<List<String>> companyReportRows) {
		this.companyReportRows = companyReportRows;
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
