/*
 * Produces a CSV of submitted properties with client and company contact details over a date range
 * and can mail it as an attachment. The constructor fills datesByMonth with month dates through
 * GAAPPaidReportByMonth for month-by-month work. runReport fills only clientDataRows, and
 * sendReport turns those rows into CSV bytes, so runReport must run first or the attachment holds
 * no rows. runInspectionCounts writes per-month submission counts into inspectionCountRows, which
 * sendReport does not read. Each query method opens its own PersistenceInterface and closes it
 * when done.
 */
package net.telrenor.reports.kpi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.telrenor.reports.ReportsGenerator;
import net.telrenor.reports.gaap.GAAPPaidReportByMonth;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.CSVGenerator;

public class InspectionDataReport {
	
	private Date startDate;
	private Date endDate;
	
	private List<List<String>> clientDataRows;
	private List<List<String>> inspectionCountRows;
	
	private List<Date> datesByMonth;
	
	public InspectionDataReport(Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		// Fills the lazily created list in place, using the constructor arguments rather than the
		// fields.
		GAAPPaidReportByMonth.initializeDatesByMonth(this.getDatesByMonth(), startDate, endDate);
	}
	
	/**
	 * Any exception from CSV generation or sending is caught and discarded with no output, so the
	 * caller gets no sign of failure.
	 */
	public void sendReport() {
		try {
			ReportsGenerator.sendReport(new String[] {"analyst@mailhost.example"}, "ClientInfo.csv", "Client Info", CSVGenerator.generateBAOS(this.getClientDataRows()));
		} catch (Exception e) {
			
		}
	}
	
	public void runReport() {
		this.runClientInfoReport();
	}
	
	/**
	 * For each month date, counts that month's submissions twice, once with integratorid equal to
	 * a fixed value and once with it unequal, and appends one row per month under a header.
	 */
	private void runInspectionCounts() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		this.getInspectionCountRows().add(Arrays.asList("Month/Year", "Non-ISN Submissions", "ISN Submissions"));
		
		for(Date date:this.getDatesByMonth()) {
			List<String> row = new ArrayList<>();
			
			String startDateString = FormatUtility.getDateTimeSQLString(date);
			// The window runs from the month date to the end of that month, so the inclusive
			// BETWEEN covers the whole month.
			String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfMonth(date));
			
			// Both queries share the window and the company exclusion and split only on
			// integratorid. Under SQL rules, rows whose integratorid is null match neither = nor
			// !=, so those rows appear in neither column.
			String queryNonISN = "select count(id) from newproperties p where p.datesubmitted between '" + startDateString + "' and '" + endDateString + "' and integratorid != 710549 and p.company != 127317987";
			String queryISN = "select count(id) from newproperties p where p.datesubmitted between '" + startDateString + "' and '" + endDateString + "' and integratorid = 710549 and p.company != 127317987";
			
			// A count query yields exactly one row, so get(0) always has a value; the cast
			// requires the driver to report the count as a BigInteger.
			int nonISNSubmissions = ((BigInteger) pi.getSession().createSQLQuery(queryNonISN).list().get(0)).intValue();
			int isnSubmissions = ((BigInteger) pi.getSession().createSQLQuery(queryISN).list().get(0)).intValue();
			
			row.add(FormatUtility.getMonthString(date));
			row.add(Integer.toString(nonISNSubmissions));
			row.add(Integer.toString(isnSubmissions));
			
			this.getInspectionCountRows().add(row);
		}
		
		pi.close();
	}
	
	/**
	 * Unlike the monthly counts, the end date is used as given and is not moved to end of day.
	 * Submissions after the exact time of endDate on that day are therefore left out.
	 */
	private void runClientInfoReport() {
		String startDateString = FormatUtility.getDateTimeSQLString(this.getStartDate());
		String endDateString = FormatUtility.getDateTimeSQLString(this.getEndDate());
		
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		String query = "select p.id as propertyid, p.firstname, p.lastname, p.clientemails, p.phonenumber, p.street, p.city, p.state, p.zipcode, p.inspectorname, "
				+ "p.inspectiondate, p.datesubmitted, c.id as companyid, c.companyname, c.contactname, c.email, c.phonenumber as companyphone, c.address, c.city as companycity, "
				+ "c.state as companystate, c.zipcode as companyzip from newproperties p inner join billablegroups c on c.id=p.company where p.datesubmitted between "
				+ "'" + startDateString + "' and '" + endDateString + "' and integratorid != 710549 and p.company != 127317987 order by datesubmitted asc";
		
		// Each Object[] follows the select list order, which the indexes below rely on.
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		
		this.getClientDataRows().add(Arrays.asList("Property Id", "First Name", "Last Name", "Email", "Phone #", "Street", "City", 
				"State", "Zip Code", "Inspector Name", "Inspection Date", "Date Submitted", "Company Id", "Company Name", 
				"Company Contact", "Company Email", "Company Phone #", "Company Street", "Company City", "Company State", "Company Zip Code"));
		
		for(Object[] result:results) {
			List<String> row = new ArrayList<>();
			
			// Concatenating a null gives the text "null". Columns without a null check, such as
			// ids, names, street and every company field, would print "null", while the guarded
			// contact fields become empty strings.
			String propertyId = ""+result[0];
			String firstName = ""+result[1];
			String lastName = ""+result[2];
			String clientEmails = result[3] != null ? (""+result[3]) : "";
			String phoneNumber = result[4] != null ? (""+result[4]) : "";
			String street = "" + result[5];
			String city = result[6] != null ? (""+result[6]) : "";
			String state = result[7] != null ? (""+result[7]) : "";
			String zipCode = result[8] != null ? (""+result[8]) : "";
			String inspectorName = result[9] != null ? (""+result[9]) : "";
			Date inspectionDate = (Date) result[10];
			Date dateSubmitted = (Date) result[11];
			
			String companyId = "" + result[12];
			String companyName = "" + result[13];
			String companyContact = "" + result[14];
			String companyEmail = "" + result[15];
			String companyPhone = "" + result[16];
			String companyStreet = "" + result[17];
			String companyCity = "" + result[18];
			String companyState = "" + result[19];
			String companyZip = "" + result[20];
			
			row.add(propertyId);
			row.add(firstName);
			row.add(lastName);
			row.add(clientEmails);
			row.add(phoneNumber);
			row.add(street);
			row.add(city);
			row.add(state);
			row.add(zipCode);
			row.add(inspectorName);
			row.add(FormatUtility.getDateString(inspectionDate));
			row.add(FormatUtility.getDateString(dateSubmitted));
			row.add(companyId);
			row.add(companyName);
			row.add(companyContact);
			row.add(companyEmail);
			row.add(companyPhone);
			row.add(companyStreet);
			row.add(companyCity);
			row.add(companyState);
			row.add(companyZip);
			
			this.getClientDataRows().add(row);
		}
		
		// The session is closed only after every row has been read into strings.
		pi.close();
		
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
	 * Creates the list lazily, so the header add and sendReport never see null.
	 */
	public List<List<String>> getClientDataRows() {
		if(this.clientDataRows == null) {
			this.clientDataRows = new ArrayList<>();
		}
		return this.clientDataRows;
	}

	public void setClientDataRows(List<List<String>> clientDataRows) {
		this.clientDataRows = clientDataRows;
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

	public List<List<String>> getInspectionCountRows() {
		if(this.inspectionCountRows == null) {
			this.inspectionCountRows = new ArrayList<>();
		}
		return inspectionCountRows;
	}

	public void setInspectionCountRows(List<List<String>> inspectionCountRows) {
		this.inspectionCountRows = inspectionCountRows;
	}
	
}
