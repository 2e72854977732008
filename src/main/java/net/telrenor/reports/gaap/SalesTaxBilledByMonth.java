/*
 * Builds a sales tax billed workbook with one sheet per state and one column per month, then sends
 * it. The constructor records the date range and fills datesByMonth through the month helper in
 * GAAPPaidReportByMonth. runReport runs one SalesTaxBilledReport for every state and month pair,
 * so the run count is states times months. It stores each result in a nested map keyed by state
 * abbreviation and month, then builds and sends the sheets. The revenue sheet layout matches the
 * GAAP one, except that rows carry a single descriptor column with no duration.
 */
package net.telrenor.reports.gaap;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.reports.ReportsGenerator;
import net.rws.common.AddressUtility;
import net.rws.common.FormatUtility;

public class SalesTaxBilledByMonth {
	private Date startDate;
	private Date endDate;
	private List<Date> datesByMonth;
	/**
	 * State abbreviation, then month start date, then product key to summary; both outer levels
	 * are LinkedHashMaps, so iteration follows insertion order.
	 */
	private Map<String, Map<Date, Map<String, ProductLineSummary>>> productLineSummariesByDateAndState;

	public SalesTaxBilledByMonth(Date startDate, Date endDate) {
		setStartDate(startDate);
		setEndDate(endDate);

		GAAPPaidReportByMonth.initializeDatesByMonth(getDatesByMonth(),
				startDate, endDate);
	}

	public void runReport() {
		for (Entry<String, String> entry : AddressUtility
				.getStateAbbreviations().entrySet()) {
			// A fresh month map is put for each state before its months are filled, so the get
			// below always finds it.
			getProductLineSummariesByDateAndState().put(entry.getValue(),
					new LinkedHashMap<Date, Map<String, ProductLineSummary>>());

			for (Date monthDate : getDatesByMonth()) {
				// A separate report is run for each state and month
				SalesTaxBilledReport report = new SalesTaxBilledReport(
						monthDate, FormatUtility.adjustDateEndOfMonth(monthDate), entry.getValue());

				Map<String, ProductLineSummary> productLineSummaries = null;

				report.runReport();

				productLineSummaries = report.getProductLineSummaries();
				getProductLineSummariesByDateAndState().get(entry.getValue())
						.put(monthDate, productLineSummaries);
			}
		}

		// Sending happens inside runReport, so each call rebuilds and sends the full workbook.
		sendReport(getSheets());
	}

	/**
	 * Any exception from sending is printed and swallowed, so runReport returns normally even when
	 * sending fails.
	 */
	private void sendReport(Map<String, List<List<String>>> sheets) {
		try {
			ReportsGenerator
					.sendReport("reports@mail.example",
							"isgsalestaxbilled.xls",
							"ISG Sales Tax Billed Report", sheets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sheets are named by abbreviation value and follow the iteration order of
	 * getStateAbbreviations; each lookup relies on runReport having already put that state's map.
	 */
	private Map<String, List<List<String>>> getSheets() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();

		for (Entry<String, String> entry : AddressUtility
				.getStateAbbreviations().entrySet()) {
			sheets.put(entry.getValue(),
					getRevenueSheet(getProductLineSummariesByDateAndState()
							.get(entry.getValue())));
		}

		return sheets;
	}

	private List<List<String>> getRevenueSheet(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		// Collect a list of all products
		// Then go through each month and put revenue according to header
		// If missing, put 0
		List<List<String>> rows = new ArrayList<List<String>>();

		List<String> allKeys = GAAPPaidReportByMonth
				.generateAllKeys(productLineSummariesByDate);

		rows.add(getRevenueSheetHeader(productLineSummariesByDate));

		for (String key : allKeys) {
			rows.add(getRevenueSheetRow(productLineSummariesByDate, key));
		}

		// Add total row
		rows.add(new ArrayList<String>());
		rows.add(addRevenueSheetTotalRow(productLineSummariesByDate));

		return rows;
	}

	private List<String> addRevenueSheetTotalRow(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<String> row = new ArrayList<String>();
		// Only one leading cell here, because these rows have no Duration column, which keeps the
		// totals under the month columns.
		row.add("Total");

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

	private List<String> getRevenueSheetRow(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate,
			String key) {
		boolean descriptorsSet = false;
		List<String> row = new ArrayList<String>();

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {

			// If exists, add its revenue
			if (entry.getValue().containsKey(key)) {
				ProductLineSummary summary = entry.getValue().get(key);

				// The description is the only descriptor. It is inserted at index 0 so it sits
				// before any "0" cells added for earlier months that lacked the key.
				if (!descriptorsSet) {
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

	private List<String> getRevenueSheetHeader(
			Map<Date, Map<String, ProductLineSummary>> productLineSummariesByDate) {
		List<String> row = new ArrayList<String>();

		row.add("Product Line");

		for (Entry<Date, Map<String, ProductLineSummary>> entry : productLineSummariesByDate
				.entrySet()) {
			row.add(FormatUtility.getMonthString(entry.getKey()));
		}

		return row;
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

	public List<Date> getDatesByMonth() {
		if (datesByMonth == null) {
			datesByMonth = new ArrayList<Date>();
		}
		return datesByMonth;
	}

	public void setDatesByMonth(List<Date> datesByMonth) {
		this.datesByMonth = datesByMonth;
	}

	public Map<String, Map<Date, Map<String, ProductLineSummary>>> getProductLineSummariesByDateAndState() {
		if (productLineSummariesByDateAndState == null) {
			productLineSummariesByDateAndState = new LinkedHashMap<String, Map<Date, Map<String, ProductLineSummary>>>();
		}
		return productLineSummariesByDateAndState;
	}

	public void setProductLineSummariesByDateAndState(
			Map<String, Map<Date, Map<String, ProductLineSummary>>> productLineSummariesByDateAndState) {
		this.productLineSummariesByDateAndState = productLineSummariesByDateAndState;
	}

}
