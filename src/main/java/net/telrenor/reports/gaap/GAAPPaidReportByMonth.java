/*
 * Runs one GAAPPaidReport per calendar month between two dates and merges the results into
 * spreadsheet rows. The constructor fills datesByMonth with first-of-month dates. runReport walks
 * those dates in order: it stores each month's product line summaries under its month date and
 * appends that month's invoice, transaction, invoice entry and modification rows to running lists.
 * getSheets then turns the collected data into named sheets, each a header row followed by string
 * rows. The revenue sheet pivots the summaries into one row per product key and one column per
 * month. runReport must run first, or the sheets get no data rows.
 */
package net.telrenor.reports.gaap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.rws.common.FormatUtility;

import org.joda.time.DateTime;

public class GAAPPaidReportByMonth {
	private List<Date> datesByMonth;
	/**
	 * Months stay in insertion order through the LinkedHashMap the getter creates, which is
	 * chronological, and the revenue sheet's columns follow that order.
	 */
	private Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate;
	private List<List<String>> modifications;
	private List<List<String>> invoiceEntries;
	private List<List<String>> transactions;
	private List<List<String>> invoices;
	/**
	 * runReport uses its own local report for each month and leaves this field as it is.
	 */
	private GAAPPaidReport report;

	public GAAPPaidReportByMonth(Date startDate, Date endDate) {
		initializeDatesByMonth(getDatesByMonth(), startDate, endDate);
	}

	public void runReport() {
		for (Date monthDate : getDatesByMonth()) {
			// A separate report is run for each month
			GAAPPaidReport report = new GAAPPaidReport(monthDate,
					FormatUtility.adjustDateEndOfMonth(monthDate));

			Map<String, ProductLineSummary> productLineSummaries = null;

			report.runReport();

			// Collect the monthly summaries and the invoice and transaction rows
			productLineSummaries = report.getProductLineSummaries();
			// put replaces a month already present, but the four row lists only grow, so a second
			// runReport call duplicates every collected row.
			getProductLineSummariesByDate().put(monthDate, productLineSummaries);
			getInvoiceEntries().addAll(report.getInvoiceEntries());
			getModifications().addAll(report.getModifications());
			getTransactions().addAll(report.getTransactionRows());
			getInvoices().addAll(report.getInvoiceRows());
		}
	}

	public Map<String, List<List<String>>> getSheets() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();

		sheets.put("Invoices", getInvoicesSheet());
		sheets.put("Transactions", getTransactionsSheet());
		sheets.put("Misc Invoice Entries",
				getMiscInvoiceEntriesSheet(getInvoiceEntries()));
		sheets.put("Misc Modifications",
				getMiscModificationsSheet(getModifications()));
		sheets.put("ISG Paid", getRevenueSheet(getProductLineSummariesByDate()));

		return sheets;
	}

	private List<List<String>> getInvoicesSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();

		rows.add(Arrays.asList("Invoice Id", "Invoice Date", "Start Date",
				"End Date", "Total", "Amount Paid"));

		rows.addAll(getInvoices());

		return rows;
	}

	private List<List<String>> getTransactionsSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();

		rows.add(Arrays.asList("Transaction Id", "Transaction Date",
				"Invoice Id", "Invoice Date", "Start Date", "End Date",
				"Payment Type", "Amount", "Type"));

		rows.addAll(getTransactions());

		return rows;
	}

	public static List<List<String>> getMiscInvoiceEntriesSheet(
			List<List<String>> invoiceEntries) {
		List<List<String>> rows = new ArrayList<List<String>>();

		rows.add(Arrays.asList("Invoice Id", "Invoice Date", "Transaction Id",
				"Transaction Date", "Description", "Record Type", "Amount",
				"Adjusted Amount"));

		rows.addAll(invoiceEntries);

		return rows;
	}

	public static List<List<String>> getMiscModificationsSheet(
			List<List<String>> modifications) {
		List<List<String>> rows = new ArrayList<List<String>>();

		rows.add(Arrays.asList("Invoice Id", "Invoice Date", "Transaction Id",
				"Transaction Date", "Description", "Amount", "Adjusted Amount"));

		rows.addAll(modifications);

		return rows;
	}

	/**
	 * Every row walks the same map in the same entry order, so each cell lines up with its month
	 * column in the header; an empty row separates the product rows from the totals.
	 */
	public static List<List<String>> getRevenueSheet(Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		// Collect a list of all products
		// Then go through each month and put revenue according to header
		// If missing, put 0
		List<List<String>> rows = new ArrayList<List<String>>();

		List<String> allKeys = generateAllKeys(productLineSummariesByDate);

		rows.add(getRevenueSheetHeader(productLineSummariesByDate));

		for (String key : allKeys) {
			rows.add(getRevenueSheetRow(productLineSummariesByDate, key));
		}
		
		// Add total row
		rows.add(new ArrayList<String>());

		rows.add(addRevenueSheetTotalRow(productLineSummariesByDate));

		return rows;
	}

	/**
	 * Two leading cells so the monthly totals sit under the month columns, past Product Line and
	 * Duration. The sum is a double over every summary in the month.
	 */
	private static List<String> addRevenueSheetTotalRow(Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<String> row = new ArrayList<String>();

		row.add("Total");
		row.add("");

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {

			double total = 0;
			for (Entry<String, ProductLineSummary> entry1 : entry.getValue()
					.entrySet()) {
				total += entry1.getValue().getRevenue();
			}

			row.add(FormatUtility.formatPrice(total, 2));
		}

		return row;
	}

	private static List<String> getRevenueSheetRow(Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate,
			String key) {
		// Each month adds exactly one cell, a formatted revenue or "0", and the descriptors are
		// put in front once, from the first month holding the key. Example: absent in January and
		// present in February gives ["0"], then [description, duration, "0"] after the two
		// inserts, then the February revenue.
		boolean descriptorsSet = false;
		List<String> row = new ArrayList<String>();

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {

			// If exists, add its revenue
			if (entry.getValue().containsKey(key)) {
				ProductLineSummary summary = entry.getValue().get(key);
				
				if ( !descriptorsSet ) {
					// Duration is inserted at index 0 first so the description inserted next lands
					// ahead of it, matching the Product Line, Duration header.
					row.add(0, "" + summary.getDuration());
					row.add(0, summary.getProductModifierDescription());
					descriptorsSet = true;
				}
				
				row.add(FormatUtility.formatPrice(summary.getRevenue(), 2));
			} else {
				row.add("0");
			}
		}

		return row;
	}

	/**
	 * Duplicates are skipped with a linear contains check, then the keys are sorted in String
	 * natural order, which is case sensitive and compares character by character: "x-180" sorts
	 * before "x-90" because '1' is less than '9'.
	 */
	public static List<String> generateAllKeys(Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<String> allKeys = new ArrayList<String>();

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {

			for (Entry<String, ProductLineSummary> entry2 : entry.getValue()
					.entrySet()) {

				if (!allKeys.contains(entry2.getKey())) {
					allKeys.add(entry2.getKey());
				}
			}
		}

		Collections.sort(allKeys);
		return allKeys;
	}

	/**
	 * Month columns come from the map's key order, not from datesByMonth, so header and rows agree
	 * whenever both iterate the same map.
	 */
	public static List<String> getRevenueSheetHeader(Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<String> row = new ArrayList<String>();

		row.add("Product Line");
		row.add("Duration");

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {
			row.add(FormatUtility.getMonthString(entry.getKey()));
		}

		return row;
	}

	/**
	 * Appends to the given list without clearing it. Each step adds the first of the month holding
	 * currentDate, then steps one month with Joda, which clamps the day to the month's length. The
	 * strict before test means equal or reversed dates add nothing. Example: start January 15 and
	 * end March 10 gives January 1 and February 1; March 15 is not before March 10, so March is
	 * left out.
	 */
	public static void initializeDatesByMonth(List<Date> datesByMonth,
			Date startDate, Date endDate) {
		Date currentDate = startDate;

		while (currentDate.before(endDate)) {
			Date monthDate = FormatUtility
					.adjustDateBeginningOfMonth(currentDate);

			datesByMonth.add(monthDate);

			currentDate = new DateTime(currentDate).plusMonths(1).toDate();

			System.out.println("Reporting on Month "
					+ FormatUtility.getMonthString(monthDate));
		}
	}
	/**
	 * Lazily created, so it never returns null unless a setter stored null; the other list and map
	 * getters follow the same pattern.
	 */
	public List<Date> getDatesByMonth() {
		if (datesByMonth == null) {
			datesByMonth = new ArrayList<Date>();
		}
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}

	public Map<Date, Map<String, ProductLineSummary>> getProductLineSummariesByDate() {
		if (productLineSummariesByDate == null) {
			productLineSummariesByDate = new LinkedHashMap<Date, Map<String, ProductLineSummary>>();
		}
		return productLineSummariesByDate;
	}

	public void setProductLineSummariesByDate(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		this.productLineSummariesByDate = productLineSummariesByDate;
	}

	public GAAPPaidReport getReport() {
		return report;
	}

	public void setReport(GAAPPaidReport report) {
		this.report = report;
	}

	public List<List<String>> getModifications() {
		if ( modifications == null ){
			modifications = new ArrayList<List<String>>();
		}
		return modifications;
	}

	public void setModifications(List<List<String>> modifications) {
		this.modifications = modifications;
	}

	public List<List<String>> getInvoiceEntries() {
		if ( invoiceEntries == null ){
			invoiceEntries = new ArrayList<List<String>>();
		}
		return invoiceEntries;
	}

	public void setInvoiceEntries(List<List<String>> invoiceEntries) {
		this.invoiceEntries = invoiceEntries;
	}

	public List<List<String>> getTransactions() {
		if ( transactions == null ){
			transactions = new ArrayList<List<String>>();
		}
		return transactions;
	}

	public void setTransactions(List<List<String>> transactions) {
		this.transactions = transactions;
	}

	public List<List<String>> getInvoices() {
		if ( invoices == null ){
			invoices = new ArrayList<List<String>>();
		}
		return invoices;
	}

	public void setInvoices(List<List<String>> invoices) {
		this.invoices = invoices;
	}
}
