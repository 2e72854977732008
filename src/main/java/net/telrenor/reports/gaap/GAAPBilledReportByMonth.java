/*
 * Builds a billed revenue workbook month by month, for either positive or negative invoices. The
 * constructor fills the month list from the start and end dates. runReport then runs a
 * GAAPBilledReport for each month, keys the product line summaries by month, and appends the
 * invoice, entry and modification rows to shared lists. A positive instance also runs the unpaid
 * invoice and KPI reports over the whole range, plus a policy count report for each month.
 * getSheets turns the collected data into named sheets, partly through static sheet builders of
 * GAAPPaidReportByMonth, and must be called after runReport.
 */
package net.telrenor.reports.gaap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.ReportsGenerator;
import net.telrenor.reports.kpi.KPIActiveInspectors;
import net.telrenor.reports.kpi.KPILeadsReport;
import net.telrenor.reports.kpi.KPIPoliciesInForce;
import net.telrenor.reports.kpi.KPIPolicyCountReport;
import net.telrenor.reports.kpi.KPIRecallChekReport;
import net.rws.common.FormatUtility;

/**
 * This report will take a set of positive or negative invoices and create
 * revenue by month for ISG.
 * 
 */
public class GAAPBilledReportByMonth {
	private Date startDate;

	private Date endDate;

	private List<Date> datesByMonth;

	/**
	 * Keyed by month date in the order the months are run, and held in a LinkedHashMap by the
	 * getter, so iteration follows month order.
	 */
	private Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate;

	/**
	 * Filled only on a positive instance. Its entry order is month order, and this gives the order
	 * of the counts in each Policy Counts row.
	 */
	private Map<Date, Map<String, ProductLineSummary>> productLineCountsByDate;

	/**
	 * These row lists are appended to by every runReport call, so running the report twice repeats
	 * every month's rows.
	 */
	private List<List<String>> modifications;

	private List<List<String>> invoiceEntries;

	private List<List<String>> invoices;
	
	private List<List<String>> unpaidInvoices;
	
	private List<List<String>> recallChekKPIs;
	
	private List<List<String>> leadsKPIs;
	
	private List<List<String>> leadsByCompany;
	
	private List<List<String>> activeInspectorsKPIs;
	
	private List<List<String>> policiesInForceKPIs;

	private GAAPBilledReport report;

	private boolean positiveInvoices;

	public GAAPBilledReportByMonth(Date startDate, Date endDate,
			boolean positiveInvoices) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.setPositiveInvoices(positiveInvoices);
		// The lazy getter creates the month list, and the static helper fills it in place. The
		// months are therefore in place before runReport is ever called.
		GAAPPaidReportByMonth.initializeDatesByMonth(this.getDatesByMonth(),
				startDate, endDate);
	}

	public void runReport() {
		for (Date monthDate : this.getDatesByMonth()) {
			// Each month gets its own report, bounded by the month date and
			// FormatUtility.adjustDateEndOfMonth of that date. This local report is not stored in
			// the report field.
			GAAPBilledReport report = new GAAPBilledReport(monthDate,
					FormatUtility.adjustDateEndOfMonth(monthDate),
					isPositiveInvoices());
			Map<String, ProductLineSummary> productLineSummaries = null;
			report.runReport();
			productLineSummaries = report.getProductLineSummaries();

			// put replaces a month's entry, while the three addAll calls append. Rerunning
			// therefore leaves the summaries unchanged but duplicates the row lists.
			this.getProductLineSummariesByDate().put(monthDate,
					productLineSummaries);
			this.getInvoiceEntries().addAll(report.getInvoiceEntries());
			this.getModifications().addAll(report.getModifications());
			this.getInvoices().addAll(report.getInvoiceRows());
		}
		
		// Only the positive instance gathers unpaid invoices, KPIs and policy counts. The KPI
		// reports use the whole start-to-end range; only the policy counts below are taken month
		// by month.
		if(this.isPositiveInvoices()) {
			UnpaidInvoicesReport unpaidInvoicesReport = new UnpaidInvoicesReport();
			KPIRecallChekReport kpiRecallChekReport = new KPIRecallChekReport(this.getStartDate(), this.getEndDate());
			KPILeadsReport kpiLeadsReport = new KPILeadsReport(this.getStartDate(), this.getEndDate());
			KPIActiveInspectors kpiActiveInspectorsReport = new KPIActiveInspectors(this.getStartDate(), this.getEndDate());
			KPIPoliciesInForce kpiPoliciesInForce = new KPIPoliciesInForce(this.getStartDate(), this.getEndDate());

			kpiRecallChekReport.runReport();

			unpaidInvoicesReport.runReport();
			kpiLeadsReport.runReport();
			kpiActiveInspectorsReport.runReport();
			kpiPoliciesInForce.runReport();
			// Unpaid invoice and RecallChek rows are appended to lazily created lists. The leads,
			// leads by company, active inspectors and policies in force fields are instead
			// replaced by the lists their reports return.
			this.getUnpaidInvoices().addAll(unpaidInvoicesReport.getInvoiceRows());
			this.getRecallChekKPIs().addAll(kpiRecallChekReport.getReportRows());
			this.setLeadsKPIs(kpiLeadsReport.getReportRows());
			this.setLeadsByCompany(kpiLeadsReport.getCompanyReportRows());
			this.setActiveInspectorsKPIs(kpiActiveInspectorsReport.getReportRows());
			this.setPoliciesInForceKPIs(kpiPoliciesInForce.getReportRows());

			// Collect the policy counts per product line for each month
			for (Date monthDate : this.getDatesByMonth()) {
				// Same month bounds as the billed loop above, so each month's counts cover the
				// same period as its revenue.
				KPIPolicyCountReport kpiPolicyCountReport = new KPIPolicyCountReport(
						monthDate,
						FormatUtility.adjustDateEndOfMonth(monthDate));
				Map<String, ProductLineSummary> productLineCounts = null;
				kpiPolicyCountReport.runReport();
				productLineCounts = kpiPolicyCountReport
						.getProductLineSummaries();

				this.getProductLineCountsByDate().put(monthDate,
						productLineCounts);
			}

		}
	}

	/**
	 * Sheets go into a LinkedHashMap, so they keep insertion order: on a positive instance the
	 * seven KPI, count and unpaid sheets come first, then the four invoice and revenue sheets that
	 * both kinds produce. Four of the KPI fields have no lazy getters. Calling this before
	 * runReport on a positive instance therefore stores null for those sheets.
	 */
	public Map<String, List<List<String>>> getSheets() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		if(this.isPositiveInvoices()){
			sheets.put("Policies In Force", this.getPoliciesInForceKPIs());
			sheets.put("Leads By Company", this.getLeadsByCompany());
			sheets.put("Leads KPIs", this.getLeadsKPIs());
			sheets.put("RecallChek KPIs", this.getRecallChekKPIs());
			sheets.put("Active Inspectors", this.getActiveInspectorsKPIs());
			sheets.put("Policy Counts", this.getCountSheet(this
					.getProductLineCountsByDate()));
			sheets.put("Unpaid Invoices", this.getUnpaidInvoicesSheet());
		}
		sheets.put("Invoices", this.getInvoicesSheet());
		sheets.put("Misc Invoice Entries", GAAPPaidReportByMonth
				.getMiscInvoiceEntriesSheet(this.getInvoiceEntries()));
		sheets.put("Misc Modifications", GAAPPaidReportByMonth
				.getMiscModificationsSheet(this.getModifications()));
		sheets.put("ISG Billed", GAAPPaidReportByMonth.getRevenueSheet(this
				.getProductLineSummariesByDate()));
		return sheets;
	}

	/**
	 * Returns a new list holding a nine-column header row followed by the unpaid invoice rows
	 * gathered by runReport. The stored list is not changed.
	 */
	private List<List<String>> getUnpaidInvoicesSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(Arrays.asList(new String[] {
				"InvoiceType",
				"Invoice Id",
				"Invoice Date",
				"Start Date",
				"End Date",
				"Total",
				"Amount Paid",
				"Status",
				"Associated Company"}));
		
		rows.addAll(this.getUnpaidInvoices());
		
		return rows;
	}
	/**
	 * Uses the same header as the unpaid sheet, followed by every month's invoice rows in month
	 * order.
	 */
	private List<List<String>> getInvoicesSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(Arrays.asList(new String[] {
				"InvoiceType",
				"Invoice Id",
				"Invoice Date",
				"Start Date",
				"End Date",
				"Total",
				"Amount Paid",
				"Status",
				"Associated Company" }));
		
		rows.addAll(this.getInvoices());

		return rows;
	}

	/**
	 * Lays out the policy counts as follows: the revenue header built from the month map, one row
	 * for each product line key returned by generateAllKeys, and a trailing empty row.
	 */
	private List<List<String>> getCountSheet(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> allKeys = GAAPPaidReportByMonth
				.generateAllKeys(productLineSummariesByDate);

		rows.add(GAAPPaidReportByMonth
				.getRevenueSheetHeader(productLineSummariesByDate));

		for (String key : allKeys) {
			rows.add(getCountSheetRow(productLineSummariesByDate, key));
		}

		rows.add(new ArrayList<String>());

		return rows;
	}

	/**
	 * Builds one row for a product line key by walking the months in map order. A month without
	 * the key adds "0". The first month that has the key inserts its duration, then its modifier
	 * description, at position 0, so both lead the row even when zeros came first. For Jan, Feb
	 * and Mar, with the key only in Feb (count 5, duration 12, description D): Jan gives ["0"],
	 * Feb gives ["D", "12", "0", "5"], and Mar gives ["D", "12", "0", "5", "0"]. A key found in no
	 * month yields only zeros.
	 */
	private static List<String> getCountSheetRow(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate,
			String key) {
		boolean descriptorsSet = false;
		List<String> row = new ArrayList<String>();
		for (Map.Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {
			if (entry.getValue().containsKey(key)) {
				ProductLineSummary summary = entry.getValue().get(key);
				if (!descriptorsSet) {
					row.add(0, summary.getDuration() + "");
					row.add(0, summary.getProductModifierDescription());
					descriptorsSet = true;
				}
				row.add(Integer.toString(summary.getCount()));
			} else {
				row.add("0");
			}
		}
		return row;
	}

	private void sendReport(Map<String, List<List<String>>> sheets) {
		String positiveModifier = (this.isPositiveInvoices() ? "Positive"
				: "Negative");
		try {
			ReportsGenerator.sendReport("reports@mail.example",
					"isggaap" + positiveModifier + "billed.xls", "ISG GAAP "
							+ positiveModifier + " Billed Report", sheets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazy getter: the list is created on first access, so callers, including the constructor's
	 * month fill, can add to it directly. The other collection getters here work the same way,
	 * except the leads, leads by company, active inspectors and policies in force getters.
	 */
	public List<Date> getDatesByMonth() {
		if (this.datesByMonth == null) {
			this.datesByMonth = new ArrayList<Date>();
		}
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}

	public Map<Date, Map<String, ProductLineSummary>> getProductLineSummariesByDate() {
		if (this.productLineSummariesByDate == null) {
			this.productLineSummariesByDate = new LinkedHashMap<Date, Map<String, ProductLineSummary>>();
		}
		return productLineSummariesByDate;
	}

	public void setProductLineSummariesByDate(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		this.productLineSummariesByDate = productLineSummariesByDate;
	}

	public List<List<String>> getModifications() {
		if (this.modifications == null) {
			this.modifications = new ArrayList<List<String>>();
		}
		return modifications;
	}

	public void setModifications(List<List<String>> modifications) {
		this.modifications = modifications;
	}

	public List<List<String>> getInvoiceEntries() {
		if (this.invoiceEntries == null) {
			this.invoiceEntries = new ArrayList<List<String>>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<List<String>> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	public List<List<String>> getInvoices() {
		if (this.invoices == null) {
			this.invoices = new ArrayList<List<String>>();
		}
		return invoices;
	}

	public void setInvoices(List<List<String>> invoices) {
		this.invoices = invoices;
	}

	public GAAPBilledReport getReport() {
		return report;
	}

	public void setReport(GAAPBilledReport report) {
		this.report = report;
	}

	// Which set of invoices is being passed to this class? True if positive
	// ones, false if negative
	public boolean isPositiveInvoices() {
		return positiveInvoices;
	}

	public void setPositiveInvoices(boolean positiveInvoices) {
		this.positiveInvoices = positiveInvoices;
	}

	public Map<Date, Map<String, ProductLineSummary>> getProductLineCountsByDate() {
		if (this.productLineCountsByDate == null) {
			this.productLineCountsByDate = new LinkedHashMap<Date, Map<String, ProductLineSummary>>();
		}
		return productLineCountsByDate;
	}

	public void setProductLineCountsByDate(
			Map<Date, Map<String, ProductLineSummary>> productLineCountsByDate) {
		this.productLineCountsByDate = productLineCountsByDate;
	}
	
	public List<List<String>> getUnpaidInvoices(){
		if(this.unpaidInvoices == null) {
			this.unpaidInvoices = new ArrayList<List<String>>();
		}
		return this.unpaidInvoices;
	}
	
	public void setUnpaidInvoices(List<List<String>> unpaidInvoices) {
		this.unpaidInvoices = unpaidInvoices;
	}
	
	public List<List<String>> getRecallChekKPIs() {
		if(this.recallChekKPIs == null) {
			this.recallChekKPIs = new ArrayList<List<String>>();
		}
		return this.recallChekKPIs;
	}
	
	public void setRecallChekKPIs(List<List<String>> recallChekKPIs) {
		this.recallChekKPIs = recallChekKPIs;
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
	 * Not lazily created: this stays null until runReport sets it on a positive instance. The same
	 * holds for the three getters that follow.
	 */
	public List<List<String>> getLeadsKPIs() {
		return leadsKPIs;
	}

	public void setLeadsKPIs(List<List<String>> leadsKPIs) {
		this.leadsKPIs = leadsKPIs;
	}

	public List<List<String>> getActiveInspectorsKPIs() {
		return activeInspectorsKPIs;
	}

	public void setActiveInspectorsKPIs(List<List<String>> activeInspectorsKPIs) {
		this.activeInspectorsKPIs = activeInspectorsKPIs;
	}

	public List<List<String>> getPoliciesInForceKPIs() {
		return policiesInForceKPIs;
	}

	public void setPoliciesInForceKPIs(List<List<String>> policiesInForceKPIs) {
		this.policiesInForceKPIs = policiesInForceKPIs;
	}

	public List<List<String>> getLeadsByCompany() {
		return leadsByCompany;
	}

	public void setLeadsByCompany(List<List<String>> leadsByCompany) {
		this.leadsByCompany = leadsByCompany;
	}
}
