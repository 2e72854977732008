/*
 * Builds a table with one row per month in the range, plus a header. Each row counts, for every
 * policy product, the products whose coverage period overlaps that month. A total column is
 * inserted after the month. Each month row opens and closes its own persistence connection and
 * runs one count query per product.
 */
package net.telrenor.reports.kpi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.reports.gaap.GAAPPaidReportByMonth;
import net.rws.common.FormatUtility;

public class KPIPoliciesInForce {
	private List<Date> datesByMonth;
	private List<List<String>> reportRows;
	
	public KPIPoliciesInForce(Date startDate, Date endDate) {
		GAAPPaidReportByMonth.initializeDatesByMonth(getDatesByMonth(), startDate, endDate);		
	}
	
	/**
	 * Header and data columns line up because both iterate AvailableFields.policyProducts in the
	 * same order.
	 */
	public void runReport() {
		getReportRows().add(getHeader());		
		for (Date startDate : getDatesByMonth()) {
			Date endDate = FormatUtility.adjustDateEndOfMonth(startDate);
			getReportRows().add(createRow(startDate, endDate));
		}
	}
	
	private List<String> getHeader() {
		List<String> row = new ArrayList<String>();
		row.add("Month/Year");
		row.add("Total Policies");
		for (Product product : AvailableFields.policyProducts) {
			row.add(product.getServiceName());
		}
		return row;
	}

	private List<String> createRow(Date reportStartDate, Date reportEndDate) {
		List<String> row = new ArrayList<String>();
		PersistenceInterface pi = new PersistenceInterface();
		String startDateString = FormatUtility.getDateTimeSQLString(reportStartDate);
		String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfMonth(reportEndDate));
		int totalPolicies = 0;
		row.add(FormatUtility.getMonthString(reportStartDate));
		for (Product product : AvailableFields.policyProducts) {
			int policiesInForce = getPoliciesInForce(pi, startDateString, endDateString, product.getServiceId());
			totalPolicies += policiesInForce;
			row.add(Integer.toString(policiesInForce));
		}
		// total goes right after the month column
		row.add(1, Integer.toString(totalPolicies));
		pi.close();
		return row;
	}
	
	private int getPoliciesInForce(PersistenceInterface pi, String startDate, String endDate, String serviceId) {
		// A product is in force when its inspection date is on or before the period end and
		// inspection date plus duration days is on or after the period start. An inspection on Jan
		// 20 with a duration of 30 days runs to Feb 19, so it counts for January and February but
		// not March.
		String query = "select count(prod.id) from products prod inner join newproperties p on p.id=prod.property " +
				"where prod.serviceid='" + serviceId + "' and p.inspectiondate <= '" + endDate + "' and p.inspectiondate + interval '1 days' * prod.duration >= '" + startDate + "'";
		BigInteger result = (BigInteger)pi.getSession().createSQLQuery(query).list().get(0);
		// A null count is reported as 0.
		return result != null ? result.intValue() : 0;
	}
	
	/**
	 * Created on first use so the constructor can fill it.
	 */
	public List<Date> getDatesByMonth() {
		if (datesByMonth == null)
			datesByMonth = new ArrayList<Date>();
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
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
}
