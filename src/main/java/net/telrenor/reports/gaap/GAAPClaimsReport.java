/*
 * Lists claims for the GAAP package on two sheets, open and closed. runReport runs one native SQL
 * query for each list through a PersistenceInterface on "recalls". It converts every result row
 * into thirteen string cells in the order of the shared header. getSheets then puts that header in
 * front of each list. Rows are appended to lazily created lists, so calling runReport twice
 * repeats them.
 */
package net.telrenor.reports.gaap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.products.AvailableFields;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.commons.lang.StringUtils;

public class GAAPClaimsReport {
	private Date startDate;
	private Date endDate;
	private List<List<String>> openClaims;
	private List<List<String>> closedClaims;

	/**
	 * This report lists the open claims up to the end date and the claims
	 * closed within the given period.
	 * 
	 * @param startDate
	 * @param endDate
	 */
	public GAAPClaimsReport(Date startDate, Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
	}

	public void runReport() {
		this.initializeOpenClaims();
		this.initializeClosedClaims();
	}

	public Map<String, List<List<String>>> getSheets() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		sheets.put("Open Claims", this.getClaimsSheet(this.getOpenClaims()));
		sheets.put("Closed Claims", this.getClaimsSheet(this.getClosedClaims()));
		return sheets;
	}

	/**
	 * Returns a new list with the header first and the given rows after it. Each row must give its
	 * cells in this header order.
	 */
	private List<List<String>> getClaimsSheet(List<List<String>> claimsRows) {
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(Arrays.asList(new String[] { "Claim Id", "Claim #",
				"Policy Type", "System", "Claim Date", "Closed Date", "Status",
				"Amount Approved", "Check Date", "Check Number",
				"Inspection Date", "Policy Duration", "Policy Modifier" }));
		rows.addAll(claimsRows);
		return rows;
	}

	@SuppressWarnings("unchecked")
	private void initializeClosedClaims() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// The persistence session is closed in finally, so it is released even when the query or a
		// cast throws.
		try {
		// A claim's closed date is the latest field change event whose new value equals its
		// current status. Grouping by every selected column except the fifth (the max) lets HAVING
		// keep only claims whose latest such change falls between the start and end dates.
		// Statuses are joined with "', '" inside the outer quotes, so statuses A and B give in
		// ('A', 'B').
		String query = "select c.id, c.claimnumber, prod.serviceid, c.claimdate, max(fce.changedate), c.status, cast(c.amountapproved as float), c.checkdate, c.checknumber, p.inspectiondate, prod.duration, prod.modifier, cs.system from claimsv2 c "
				+ "inner join products prod on prod.id=c.product "
				+ "inner join newproperties p on p.id=prod.property "
				+ "inner join fieldchangevent fce on fce.parentid=c.id and fce.newvalue=c.status "
				+ "inner join claimsystem cs on cs.id=c.claimsystem_id "
				+ "where c.status in ('"
				+ StringUtils.join(AvailableFields.closedClaimStatuses, "', '")
				+ "') group by 1,2,3,4,6,7,8,9,10,11,12,13 "
				+ "having max(fce.changedate) between '"
				+ FormatUtility.getDateTimeSQLString(this.getStartDate())
				+ "' and '"
				+ FormatUtility.getDateTimeSQLString(this.getEndDate()) + "'";
		System.out.println("Initializing Closed Claims: " + query);

		List<Object[]> results = pi.getSession().createSQLQuery(query).list();

		for (Object[] result : results) {
			List<String> row = new ArrayList<String>();

			// The native query returns the id as BigInteger and amountapproved as Double because
			// of the float cast. A null amount becomes 0.0 and is passed to formatPrice with a
			// precision argument of 2.
			long claimId = ((BigInteger) result[0]).longValue();
			String claimNumber = (String) result[1];
			String serviceId = (String) result[2];
			Date claimDate = (Date) result[3];
			Date closedDate = (Date) result[4];
			String status = (String) result[5];
			double amountApproved = (result[6] != null ? (Double) result[6]
					: 0.0);
			Date checkDate = (Date) result[7];
			Integer checkNumber = (Integer) result[8];
			Date inspectionDate = (Date) result[9];
			// The duration is unboxed to int, so a null duration throws here and ends the report.
			int policyDuration = (Integer) result[10];
			String modifier = (String) result[11];
			String system = (String) result[12];
			// Cells are written in header order, not query order: the system column, last in the
			// query, becomes the fourth cell.
			row.add(Long.toString(claimId));
			row.add(claimNumber);
			row.add(serviceId);
			row.add(system);
			row.add(FormatUtility.getDateString(claimDate));
			row.add(FormatUtility.getDateString(closedDate));
			row.add(status);
			row.add(FormatUtility.formatPrice(amountApproved, 2));
			row.add(FormatUtility.getDateString(checkDate));
			// A null or zero check number leaves the Check Number cell blank.
			row.add((checkNumber == null || checkNumber == 0 ? ""
					: Integer.toString(checkNumber)));
			row.add(FormatUtility.getDateString(inspectionDate));
			row.add(Integer.toString(policyDuration));
			row.add(FormatUtility.getHtmlString(modifier));

			this.getClosedClaims().add(row);
		}
		} finally {
			pi.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void initializeOpenClaims() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
		// Open claims have no start bound: every claim dated up to the end date whose status is in
		// the open list is included. No check number is selected, so that cell is written as an
		// empty string below.
		String query = "select c.id, c.claimnumber, prod.serviceid, c.claimdate, c.closeddate, c.status, cast(c.amountapproved as float), c.checkdate, p.inspectiondate, prod.duration, prod.modifier, cs.system from claimsv2 c "
				+ "inner join products prod on prod.id=c.product "
				+ "inner join newproperties p on p.id=prod.property "
				+ "inner join claimsystem cs on cs.id=c.claimsystem_id "
				+ "where c.claimdate <= '"
				+ FormatUtility.getDateTimeSQLString(this.getEndDate())
				+ "' and c.status in ('"
				+ StringUtils.join(AvailableFields.openClaimStatuses, "', '")
				+ "')";

		List<Object[]> results = pi.getSession().createSQLQuery(query).list();

		System.out.println("Initializing Open Claims: " + query);
		for (Object[] result : results) {
			List<String> row = new ArrayList<String>();

			long claimId = ((BigInteger) result[0]).longValue();
			String claimNumber = (String) result[1];
			String serviceId = (String) result[2];
			Date claimDate = (Date) result[3];
			// Here the closed date comes from the claim's own column rather than from field change
			// events, and the indexes after it shift by one compared with the closed query.
			Date closedDate = (Date) result[4];
			String status = (String) result[5];
			double amountApproved = (result[6] != null ? (Double) result[6]
					: 0.0);
			Date checkDate = (Date) result[7];
			Date inspectionDate = (Date) result[8];
			int policyDuration = (Integer) result[9];
			String modifier = (String) result[10];
			String system = (String) result[11];

			row.add(Long.toString(claimId));
			row.add(claimNumber);
			row.add(serviceId);
			row.add(system);
			row.add(FormatUtility.getDateString(claimDate));
			row.add(FormatUtility.getDateString(closedDate));
			row.add(status);
			row.add(FormatUtility.formatPrice(amountApproved, 2));
			row.add(FormatUtility.getDateString(checkDate));
			row.add("");
			row.add(FormatUtility.getDateString(inspectionDate));
			row.add(Integer.toString(policyDuration));
			row.add(FormatUtility.getHtmlString(modifier));

			this.getOpenClaims().add(row);
		}
		} finally {
			pi.close();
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

	public List<List<String>> getOpenClaims() {
		if (this.openClaims == null) {
			this.openClaims = new ArrayList<List<String>>();
		}
		return openClaims;
	}

	public void setOpenClaims(List<List<String>> openClaims) {
		this.openClaims = openClaims;
	}

	public List<List<String>> getClosedClaims() {
		if (this.closedClaims == null) {
			this.closedClaims = new ArrayList<List<String>>();
		}
		return closedClaims;
	}

	public void setClosedClaims(List<List<String>> closedClaims) {
		this.closedClaims = closedClaims;
	}
}
