/*
 * Builds the monthly GAAP package: a claims report and three monthly reports (billed with positive
 * invoices, billed with negative invoices, and paid) are created over the same start and end
 * dates. Each report is run, and its named sheets are gathered as one workbook. The list of
 * workbooks and a list of file names are passed together to ReportsGenerator.generateBAOS, and the
 * byte stream it builds is returned.
 */
package net.telrenor.reports.gaap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.reports.ReportsGenerator;

public class CreateGAAPMonthlyPackage {
	private Date startDate;

	private Date endDate;

	public CreateGAAPMonthlyPackage(Date startDate,
			Date endDate) {
		this.setStartDate(startDate);
		this.setEndDate(endDate);
	}

	public ByteArrayOutputStream runReport() {
		GAAPClaimsReport claims = new GAAPClaimsReport(this.getStartDate(),
				this.getEndDate());

		GAAPBilledReportByMonth billedReportPositive = new GAAPBilledReportByMonth(
				this.getStartDate(), this.getEndDate(), true);

		GAAPBilledReportByMonth billedReportNegative = new GAAPBilledReportByMonth(
				this.getStartDate(), this.getEndDate(), false);

		GAAPPaidReportByMonth paidReport = new GAAPPaidReportByMonth(
				this.getStartDate(), this.getEndDate());

		List<Map<String, List<List<String>>>> workbooks = new ArrayList<Map<String, List<List<String>>>>();

		List<String> fileNames = new ArrayList<String>();

		claims.runReport();
		billedReportPositive.runReport();
		billedReportNegative.runReport();
		paidReport.runReport();

		// Workbooks and file names are added in matching order: claims, positive billed, negative
		// billed, then paid. Keep both lists aligned when adding or reordering a report, so each
		// sheet map stays at the same position as its file name.
		workbooks.add(claims.getSheets());
		workbooks.add(billedReportPositive.getSheets());
		workbooks.add(billedReportNegative.getSheets());
		workbooks.add(paidReport.getSheets());

		fileNames.add("isggaapclaims.xls");
		fileNames.add("isggaappositivebilled.xls");
		fileNames.add("isggaapnegativebilled.xls");
		fileNames.add("isggaappaid.xls");

		return ReportsGenerator.generateBAOS(workbooks, fileNames);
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
