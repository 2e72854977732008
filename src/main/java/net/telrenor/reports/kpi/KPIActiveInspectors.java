/*
 * Counts, for each month in a range, how many distinct companies submitted properties. Among
 * companies that have a leads program, it also counts those whose leadType preference is
 * Concierge, Alarm or Porch. The constructor builds the month dates, and runReport runs four count
 * queries per month on one session and appends one row per month after a header. sendReport puts
 * the rows in a single sheet and mails it.
 */
package net.telrenor.reports.kpi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.ReportsGenerator;
import net.telrenor.reports.gaap.GAAPPaidReportByMonth;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;

public class KPIActiveInspectors {
	
	private List<Date> datesByMonth;
	
	/**
	 * Initialized eagerly, but the getter still recreates the list if setReportRows(null) was
	 * called.
	 */
	private List<List<String>> reportRows = new ArrayList<>();

	public KPIActiveInspectors(Date startDate, Date endDate) {
		// Only the month list is kept; the start and end dates themselves are not stored.
		GAAPPaidReportByMonth.initializeDatesByMonth(this.getDatesByMonth(), startDate, endDate);
	}
	
	public void runReport() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		this.getReportRows().add(Arrays.asList("Month/Year", "Submitting Companies", "Non-Branded Concierge", "Alarm Only", "Branded Concierge"));
		
		for(Date monthDate:this.getDatesByMonth()) {			
			String startDateString = FormatUtility.getDateTimeSQLString(monthDate);
			// Each window runs from the month date through the end of that month, and BETWEEN
			// includes both ends.
			String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfMonth(monthDate));
			
			// Counts every submitting company, with no leads program or preference filter, so this
			// column can exceed each of the others.
			String query = "select count(distinct(company)) from newproperties where datesubmitted between '" + startDateString + "' and '" + endDateString + "'";			
			int companyCount = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
			
			int conciergeCount = 0;
			int alarmOnlyCount = 0;
			int porchCount = 0;
			
			List<String> row = new ArrayList<>();
			
			// Joining on mapkey 'leadType' picks that one entry from the company's preference map,
			// and element selects the type. Only companies with a non-null leadsprogram_id are
			// counted.
			query = "select count(distinct(c.id)) from newproperties p inner join billablegroups c on c.id=p.company inner join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "
					+ "where datesubmitted between '" + startDateString + "' and '" + endDateString + "' and c.leadsprogram_id is not null and leadtype.element='Concierge'";			
			conciergeCount = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
			
			query = "select count(distinct(c.id)) from newproperties p inner join billablegroups c on c.id=p.company inner join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "
					+ "where datesubmitted between '" + startDateString + "' and '" + endDateString + "' and c.leadsprogram_id is not null and leadtype.element='Alarm'";			
			alarmOnlyCount = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
			
			// The 'Porch' count fills the column headed "Branded Concierge".
			query = "select count(distinct(c.id)) from newproperties p inner join billablegroups c on c.id=p.company inner join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "
					+ "where datesubmitted between '" + startDateString + "' and '" + endDateString + "' and c.leadsprogram_id is not null and leadtype.element='Porch'";
			porchCount = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
			
			row.add(FormatUtility.getMonthString(monthDate));
			row.add(Integer.toString(companyCount));
			row.add(Integer.toString(conciergeCount));
			row.add(Integer.toString(alarmOnlyCount));
			row.add(Integer.toString(porchCount));
			
			this.getReportRows().add(row);
			
		}
		
		// One session serves every month's queries and is closed once after the loop.
		pi.close();
	}
	
	private void sendReport() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
		// The rows go in as the live list, so the sheet holds whatever runReport appended.
		sheets.put("Active Inspectors", this.getReportRows());
		
		ReportsGenerator.sendReport("analyst@otherhost.example", "activeinspectors.xls", "Active Inspectors", sheets);
	}
	
	public List<Date> getDatesByMonth() {
		if(this.datesByMonth == null) {
			this.datesByMonth = new ArrayList<>();
		}
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}

	public List<List<String>> getReportRows() {
		if(this.reportRows == null) {
			this.reportRows = new ArrayList<>();
		}
		return reportRows;
	}

	public void setReportRows(List<List<String>> reportRows) {
		this.reportRows = reportRows;
	}

}
