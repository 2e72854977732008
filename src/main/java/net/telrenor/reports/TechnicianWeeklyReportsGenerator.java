/*
 * Specialises WeeklyReportsGenerator for service-technician accounts by supplying the spreadsheet
 * name and an accountType equality criterion. It also builds one workbook holding inactive and
 * registered company sheets plus monthly and weekly RecallChek summary sheets, all filled through
 * inherited helpers.
 */
package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class TechnicianWeeklyReportsGenerator extends WeeklyReportsGenerator {
	
	private static Logger log = Logger.getLogger(TechnicianWeeklyReportsGenerator.class);
	
	@Override
	protected String getSpreadSheetName() {
		return "Technician RecallChek Weekly Summary";
	}

	@Override
	protected SearchCriteria getAccountTypeCriteria() {
		return new SearchCriteria("accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.EQUALITY);
	}
	
	@Override
	public byte[] generatWeeklyAndMonthlyWorkSheet(int trailingWeeks, int trailingMonths) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		List<DatePair> weeklySearchDates = getTrailingWeekDatePairs(trailingWeeks);
		List<DatePair> monthlySearchDates = getTrailingMonthDatePairs(trailingMonths);
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// Both product maps are fetched through the same persistence interface before the
			// workbook exists, so query work finishes before any sheet is written.
			Map<Long, Map<Integer, Integer>> weeklyRecallChekCompanyData = getCompanyProducts(pi, weeklySearchDates, new RecallChek());
			Map<Long, Map<Integer, Integer>> monthlyRecallChekCompanyData = getCompanyProducts(pi, monthlySearchDates, new RecallChek());
			List<BillableGroup> companies = getRegisteredCompanies(pi);			

			WritableWorkbook workBook = Workbook.createWorkbook(outputStream);
			setRegisteredCompaniesSheet(inactiveCompanies(companies, 3, pi), workBook, "Inactive Companies");
			setRegisteredCompaniesSheet(companies, workBook, "Registered Companies");
			
			getSheetByDatePairs(pi, workBook, "RecallChek Monthly Summary", monthlyRecallChekCompanyData, monthlySearchDates);
			getSheetByDatePairs(pi, workBook, "RecallChek Weekly Summary", weeklyRecallChekCompanyData, weeklySearchDates);
			workBook.write();
			workBook.close();
		} catch (IOException e) {
			log.error(e, e);
		} catch (RowsExceededException e) {
			log.error(e, e);
		} catch (WriteException e) {
			log.error(e, e);
		} finally{
			if( pi != null )
				pi.close();
		}
		return outputStream.toByteArray();
	}

}
