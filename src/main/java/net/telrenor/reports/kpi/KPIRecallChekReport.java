/*
 * Builds a monthly RecallChek KPI sheet and a recall-detail sheet from SQL queries against the
 * "recalls" persistence unit. The constructor fills the month list. runReport then walks the
 * months in order, running one billed query, four free-count queries and one recalls-added query
 * per month, and appends one KPI row plus that month's recall detail rows. getAppliancesAdded and
 * addRecallSummaryRows both read the same recall result rows by column position. sendReport
 * packages the two row lists as named sheets for ReportsGenerator.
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
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;

public class KPIRecallChekReport{
	private static Logger log = Logger.getLogger(KPIRecallChekReport.class);
	
	/**
	 * Month start dates, iterated in list order by runReport; created lazily by the getter and
	 * handed to GAAPPaidReportByMonth.initializeDatesByMonth in the constructor.
	 */
	private List<Date> datesByMonth;
	/**
	 * KPI sheet: a heading row, then one nine-column row per month.
	 */
	private List<List<String>> reportRows;
	/**
	 * Recall detail sheet: a heading row, then the detail rows of each month, appended in the same
	 * month order as the KPI rows.
	 */
	private List<List<String>> recallSummaryRows;
	
	public KPIRecallChekReport(Date startDate, Date endDate){
		this.reportRows = new ArrayList<List<String>>();
		this.recallSummaryRows = new ArrayList<List<String>>();
		// The getter creates the empty list here, so the call receives a non-null list together
		// with the requested range.
		GAAPPaidReportByMonth.initializeDatesByMonth(this.getDatesByMonth(), startDate, endDate);		
	}
		
	public void runReport(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
		
		// The heading goes in before the loop so it stays the first row; its nine columns line up
		// with the nine values added to each month row below.
		this.getReportRows().add(Arrays.asList(
				"Month/Year",
				"# RecallChek Billed", "$ RecallChek Billed", 
				"# RecallChek Free", "# RC Free Stand-Alone", "# RC Free Alarm-Only", "# RC Free Concierge/Porch", 
				"New Recalls", "New Recalled Units"));
		
		this.getRecallSummaryRows().add(Arrays.asList(
				"Release Number", "Release Date", "Date Entered", "Product", "Units"));
		
		for (Date monthDate : this.getDatesByMonth()){
			// Bills are matched on an exact startdate equal to this month-start string, while
			// recalls use the range from here to the end of the month.
			String startDateString = FormatUtility.getDateTimeSQLString(monthDate);
			String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfMonth(monthDate));
			
			// Counts and sums only positive prices. The sum is cast to float so it arrives as a
			// Double, and it is NULL when no rows match.
			String billedQuery = "select count(mapkey), cast(sum(element) as float) from bills_recallchekpropertyprices rc inner join bills i on i.id=rc.bills_id where i.startdate='" + 
					startDateString + "' and rc.element > 0";
			// The left join keeps companies with no 'leadType' preference row; for them
			// leadtype.element is NULL, which is what marks a free item as stand-alone.
			String freeStandAloneQuery = "select count(rc.mapkey) from bills_recallchekpropertyprices rc inner join bills i on i.id=rc.bills_id "+
					"inner join products prod on prod.id=rc.mapkey inner join newproperties p on p.id=prod.property inner join billablegroups c on c.id=p.company " +
					"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "+
					"where i.startdate='" + 
					startDateString + "' and rc.element <=0 and leadtype.element is null";
			// The same join as above, with the lead type 'Alarm'. Free items whose lead type is
			// some other value fall into none of the four free counts.
			String freeAlarmOnlyQuery = "select count(rc.mapkey) from bills_recallchekpropertyprices rc inner join bills i on i.id=rc.bills_id "+
					"inner join products prod on prod.id=rc.mapkey inner join newproperties p on p.id=prod.property inner join billablegroups c on c.id=p.company " +
					"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "+
					"where i.startdate='" + 
					startDateString + "' and rc.element <=0 and leadtype.element='Alarm'";
			String freeConciergeQuery = "select count(rc.mapkey) from bills_recallchekpropertyprices rc inner join bills i on i.id=rc.bills_id "+
					"inner join products prod on prod.id=rc.mapkey inner join newproperties p on p.id=prod.property inner join billablegroups c on c.id=p.company " +
					"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "+
					"where i.startdate='" + 
					startDateString + "' and rc.element <=0 and leadtype.element='Concierge'";
			String freePorchQuery = "select count(rc.mapkey) from bills_recallchekpropertyprices rc inner join bills i on i.id=rc.bills_id "+
					"inner join products prod on prod.id=rc.mapkey inner join newproperties p on p.id=prod.property inner join billablegroups c on c.id=p.company " +
					"left join companypreferences_preferences leadtype on leadtype.companypreferences_id=c.companypreferences_id and leadtype.mapkey='leadType' "+
					"where i.startdate='" + 
					startDateString + "' and rc.element <=0 and leadtype.element='Porch'";
			// Grouping by all six selected columns collapses rows that are identical in every
			// column. Ordering by column 5 (datecreated) puts the detail rows in entry order.
			String recallsAddedQuery = 
					"select releasenumber1, releasenumber2, unitssold, originaldate, datecreated, nameofproduct from recalls where " +
					"datecreated between '" + startDateString + "' and '" + endDateString + "' " +
					"group by 1,2,3,4,5,6 order by 5 asc";
			
			// An aggregate query without GROUP BY returns exactly one row, so get(0) is always
			// present; the casts below assume count() comes back as BigInteger.
			Object[] billedCounts = (Object[])pi.getSession().createSQLQuery(billedQuery).list().get(0);
			List<Object[]> recallsAddedInfo = pi.getSession().createSQLQuery(recallsAddedQuery).list();
			
			int billedRCs = ((BigInteger)billedCounts[0]).intValue();
			// With no positive prices the sum is NULL, so it is treated as 0, giving "0.00" after
			// formatting.
			double amountBilledRCs = billedCounts[1] == null ? 0d : (Double)billedCounts[1];
			int freeStandAloneRCs = ((BigInteger)pi.getSession().createSQLQuery(freeStandAloneQuery).list().get(0)).intValue();
			int freeAlarmOnlyRCs = ((BigInteger)pi.getSession().createSQLQuery(freeAlarmOnlyQuery).list().get(0)).intValue();
			int freeConciergeRCs = ((BigInteger)pi.getSession().createSQLQuery(freeConciergeQuery).list().get(0)).intValue();
			int freePorchRCs = ((BigInteger)pi.getSession().createSQLQuery(freePorchQuery).list().get(0)).intValue();
			int recallsAdded = recallsAddedInfo.size();
			int appliancesAdded = this.getAppliancesAdded(recallsAddedInfo);
			
			List<String> row = new ArrayList<String>();
			row.add(FormatUtility.getMonthString(monthDate));
			row.add(Integer.toString(billedRCs));
			row.add(FormatUtility.formatPrice(amountBilledRCs, 2));
			// Total free is the sum of the four splits. For example, 3 stand-alone, 2 alarm, 1
			// concierge and 4 porch give 10 here and 5 in the combined Concierge/Porch column.
			row.add(Integer.toString(freeStandAloneRCs + freeAlarmOnlyRCs + freeConciergeRCs + freePorchRCs));
			row.add(Integer.toString(freeStandAloneRCs));
			row.add(Integer.toString(freeAlarmOnlyRCs));
			row.add(Integer.toString(freeConciergeRCs + freePorchRCs));
			row.add(Integer.toString(recallsAdded));
			row.add(Integer.toString(appliancesAdded));
			
			this.getReportRows().add(row);
			// Detail rows are appended right after their month's KPI row, so both sheets follow
			// the month order.
			this.addRecallSummaryRows(recallsAddedInfo);
		}
		
		} finally {
			// The session is closed even when a query or cast throws partway through the months.
			pi.close();
		}
	}
	
	private void addRecallSummaryRows(List<Object[]> recallsAddedInfoss){
		for (Object[] recallsAddedInfo : recallsAddedInfoss){
			String releaseNumber1 = (String)recallsAddedInfo[0];
			String releaseNumber2 = (String)recallsAddedInfo[1];
			// For example, release parts "12" and "345" become "12-345".
			String releaseNumber = releaseNumber1 + "-" + releaseNumber2;
			
			// Commas and surrounding spaces are stripped, but the units stay text here, unlike in
			// getAppliancesAdded.
			String unitsSoldString = ((String)recallsAddedInfo[2]).replace(",", "").trim();
			String originalDate = (String)recallsAddedInfo[3];
			Date dateCreated = (Date)recallsAddedInfo[4];
			String product = (String)recallsAddedInfo[5];
			
			List<String> row = new ArrayList<>();
			row.add(releaseNumber);
			row.add(originalDate);
			row.add(FormatUtility.getDateString(dateCreated));
			row.add(product);
			row.add(unitsSoldString);
			
			this.getRecallSummaryRows().add(row);
		}
	}
	
	/**
	 * Sums units sold across the month's recall rows. For example, "1,200 " becomes 1200 and "n/a"
	 * becomes 0, so a month with those two rows yields 1200.
	 */
	private int getAppliancesAdded(List<Object[]> rcsAddedInfos){
		List<String> releaseNumbersCounted = new ArrayList<String>();
		int appliancesAdded = 0;
		
		for (Object[] rcsAddedInfo : rcsAddedInfos){
			String releaseNumber1 = (String)rcsAddedInfo[0];
			String releaseNumber2 = (String)rcsAddedInfo[1];
			String releaseNumber = releaseNumber1 + "-" + releaseNumber2;
			
			String unitsSoldString = ((String)rcsAddedInfo[2]).replace(",", "").trim();
			// Any text that ValidationUtility rejects as an integer counts as zero units instead
			// of failing the month.
			int unitsSold = ValidationUtility.isValidInteger(unitsSoldString) ? Integer.parseInt(unitsSoldString) : 0;
			
			// A release number seen twice is only logged; its units are still added again on the
			// next lines.
			if(releaseNumbersCounted.contains(releaseNumber)){
				log.error("Duplicate Records Returned when counting new recalls added: " + releaseNumber);
			}
			releaseNumbersCounted.add(releaseNumber);
			
			appliancesAdded += unitsSold;
		}
		
		return appliancesAdded;
	}
	
	private void sendReport(){
		// LinkedHashMap keeps insertion order, so the summary sheet comes before the KPI sheet in
		// the workbook.
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		sheets.put("Recalls Added Summary", this.getRecallSummaryRows());
		sheets.put("RecallChek KPIs", this.getReportRows());
		ReportsGenerator.sendReport("kpi.reports@mail.example", "recallchekkpis.xls", "RecallChek KPIs", sheets);
	}
	
	
	public List<Date> getDatesByMonth() {
		// Lazy creation means callers never get null, even after the setter is given null.
		if(this.datesByMonth == null){
			this.datesByMonth = new ArrayList<Date>();
		}
		return datesByMonth;
	}


	/**
	 * Replacing the list after construction discards the months chosen by the constructor;
	 * runReport uses whatever list is set when it runs.
	 */
	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}


	
	/**
	 * @return the reportRows
	 */
	public List<List<String>> getReportRows() {
		// The same lazy rule as getDatesByMonth; runReport appends to whatever list this returns.
		if(this.reportRows == null){
			this.reportRows = new ArrayList<List<String>>();
		}
		return reportRows;
	}


	/**
	 * @param reportRows the reportRows to set
	 */
	public void setReportRows(List<List<String>> reportRows) {
		this.reportRows = reportRows;
	}


	/**
	 * @return the recallSummaryRows
	 */
	public List<List<String>> getRecallSummaryRows() {
		// Created on demand so addRecallSummaryRows can append without a null check.
		if(this.recallSummaryRows == null){
			this.recallSummaryRows = new ArrayList<List<String>>();
		}
		return recallSummaryRows;
	}


	/**
	 * @param recallSummaryRows the recallSummaryRows to set
	 */
	public void setRecallSummaryRows(List<List<String>> recallSummaryRows) {
		this.recallSummaryRows = recallSummaryRows;
	}
}
