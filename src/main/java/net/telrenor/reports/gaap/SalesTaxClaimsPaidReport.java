/*
 * Builds a spreadsheet of claims whose check date falls within a date range and mails it through
 * ReportsGenerator. runReport runs one native SQL query that joins properties, products, claims
 * and claim systems. It turns each result into ten strings under a header row and puts all rows
 * under one sheet before sending. Rows accumulate in the rows field, so a second runReport on the
 * same instance appends a second header and repeats the data.
 */
package net.telrenor.reports.gaap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.ReportsGenerator;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;

public class SalesTaxClaimsPaidReport {
	
	private Date startDate;
	private Date endDate;
	private List<List<String>> rows;
	
	public SalesTaxClaimsPaidReport(Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
	}
	
	public void runReport() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
		
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		// The end date is moved to the end of its day so that the inclusive BETWEEN also takes in
		// checks dated any time on the last day.
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = 
				FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(endDate));
		
		String query = "select c.claimnumber, c.claimdate, p.inspectiondate, prod.serviceid, prod.duration, cs.system, cast(c.amountapproved as float), "
				+ "c.checkdate, p.city, p.state from newproperties p inner join products prod on prod.property=p.id inner join claimsv2 c on c.product=prod.id "
				+ "inner join claimsystem cs on cs.id=c.claimsystem_id where c.checkdate between '" +  startDateString + "' "
				+ "and '" + endDateString + "' order by checkdate asc";
		
		// Each Object[] follows the select list order, and the casts below depend on it: the
		// (double) cast at index 6 unboxes the value and needs it to arrive as a Double.
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		
		this.getRows().add(Arrays.asList("Claim #", "Claim Date", "Inspection Date", "Policy", "Duration", "System", "Amount", "Check Date", "City", "State"));
		
		for(Object[] result: results) {
			List<String> row = new ArrayList<>();			
			row.add((String) result[0]);
			row.add(FormatUtility.getDateString((Date) result[1]));
			row.add(FormatUtility.getDateString((Date) result[2]));
			row.add((String) result[3]);
			// The (Integer) cast is unboxed, so a null duration throws NullPointerException and
			// stops the whole report.
			row.add(Integer.toString((Integer) result[4]));
			row.add((String) result[5]);
			row.add(FormatUtility.formatPrice((double) result[6], 2));
			row.add(FormatUtility.getDateString((Date) result[7]));
			row.add((String) result[8]);
			row.add((String) result[9]);			
			
			this.getRows().add(row);
		}
		
		// The field is read directly; it is non-null here because getRows() already created it for
		// the header row.
		sheets.put("Claims Paid", rows);
		
		this.sendReport(sheets);
	}
	
	/**
	 * Any exception from sending is printed and swallowed, so runReport returns normally even when
	 * nothing is sent.
	 */
	private void sendReport(Map<String, List<List<String>>> sheets) {
		try {
			ReportsGenerator.sendReport("analyst@mailhost.example", "isgsalestaxclaimspaid.xls", "ISG Sales Tax Claims Paid Report", sheets);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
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
	/**
	 * Creates the list lazily, so runReport and outside callers never receive null.
	 */
	public List<List<String>> getRows() {
		if(rows == null) {
			rows = new ArrayList<>();
		}
		return rows;
	}
	public void setRows(List<List<String>> rows) {
		this.rows = rows;
	}

}
