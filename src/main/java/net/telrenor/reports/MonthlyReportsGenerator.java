package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.data.termite.TermiteCustomer;
import net.telrenor.util.ByteArrayDataSource;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * 
 * This class is responsible for creating and sending the monthly report.
 * 
 */
public class MonthlyReportsGenerator extends WeeklyReportsGenerator {

	private static Logger log = Logger.getLogger(MonthlyReportsGenerator.class);

	/**
	 * Driver for the class
	 * @param args email addresses.
	 */
	public static void main(String... args) {

		// The second pair supplies the report's range. Both of its dates appear in the file name
		// and the subject.
		DatePair datePair = getTrailingMonthDatePairs(1).get(1);

		Session session = SendEmail.createSession("mail.smtp.auth");
		//Create a new list to hold our file attachments
		List<ByteArrayDataSource> dataSources = new ArrayList<ByteArrayDataSource>();
		//Add the generated monthly report to the data sources
		dataSources.add(new ByteArrayDataSource(generateMonthlyReport(datePair.getDate1(), datePair.getDate2()),
				"application/vnd.ms-excel"));
		List<String> fileNames = new ArrayList<String>();
		fileNames.add("RWSISGMonthlySummary" + FormatUtility.getDateString(datePair.getDate1()) + " - " +
				FormatUtility.getDateString(datePair.getDate2()) + ".xls");
		//Create the message object to be sent
		MimeMessage msg = SendEmail.createMessageWithAttachments(dataSources, fileNames,
				"RWSISG Monthly Summary" + FormatUtility.getDateString(datePair.getDate1()) + " - " +
				FormatUtility.getDateString(datePair.getDate2()), session);
		// Recipients come only from the arguments. One malformed address ends the loop, and the
		// message is then not sent at all.
		try {
			//Add all the given emails to our list of recipients
			for (String arg : args) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(arg));
			}
		} catch (MessagingException e) {
			log.error(e, e);
			return;
		}
		//Send the report
		SendEmail.sendMessage(session, msg, System.getProperty("smtp.host", "smtp.mandrillapp.com"), "reports@mailer.example",
				SendEmail.MANDRILL_EMAIL_PASSWORD, "smtp");
	}

	/**
	 * This method creates a sheet with one row per summary item, holding the item's
	 * name in the first column and its value in the second.
	 * @param workBook The workbook to add the sheet to
	 * @param sheetName The name of the sheet
	 * @param values The aggregate data to be added to the sheet
	 * @return A populated sheet
	 * @throws RowsExceededException Thrown when trying to add too many rows to the given sheet
	 * @throws WriteException Thrown when a cell cannot be written to the sheet
	 */
	protected static WritableSheet getSheet(WritableWorkbook workBook, String sheetName, Map<String, Integer> values)
	throws RowsExceededException, WriteException {
		// Index 0 inserts the sheet at the front of the workbook, so a sheet created later appears
		// before earlier ones.
		WritableSheet sheet = workBook.createSheet(sheetName, 0);
		WritableCellFormat format = new WritableCellFormat();
		int i = 0;
		CellView cellView = new CellView();
		cellView.setAutosize(true);
		sheet.setColumnView(0, cellView);
		sheet.setColumnView(1, cellView);
		// Rows start at 0 with no header row. Row order follows the map's iteration order, which
		// is why the caller passes a LinkedHashMap.
		for (Map.Entry<String, Integer> entry : values.entrySet()) {
			Label key = new Label(0, i, entry.getKey(), format);
			// The value is written as a text cell, not a number. A null value becomes the text
			// "null".
			Label value = new Label(1, i, entry.getValue() + "", format);
			sheet.addCell(key);
			sheet.addCell(value);
			i++;
		}
		return sheet;
	}

	/**
	 * Writes each array as one row, one element per column starting at column 0. Arrays may differ
	 * in length, but only the first two columns are autosized. Null elements are written as
	 * "null", and the sheet is inserted at the front of the workbook.
	 */
	protected static WritableSheet getMicSheet(WritableWorkbook workBook, List<Object[]> values)
	throws RowsExceededException, WriteException {
		WritableSheet sheet = workBook.createSheet("MIC Summary", 0);
		WritableCellFormat format = new WritableCellFormat();
		int i = 0;
		CellView cellView = new CellView();
		cellView.setAutosize(true);
		sheet.setColumnView(0, cellView);
		sheet.setColumnView(1, cellView);
		for (Object[] objectArray : values) {
			int j = 0;
			for (Object object : objectArray) {
				sheet.addCell(new Label(j,i,object+"", format));
				j++;
			}
			i++;
		}

		return sheet;
	}

	/**
	 * The method that generates the monthly report for the given date range.
	 * @param startDate The start date
	 * @param endDate The end date
	 * @return The serialized workbook that was created
	 */
	public static byte[] generateMonthlyReport(Date startDate, Date endDate) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();

			// Insertion order fixes the row order of the summary sheet.
			Map<String, Integer> values = new LinkedHashMap<String, Integer>();

			List<Long> invoiceIds = getInvoiceIdsByDate(pi, startDate, endDate, Invoice.class);
			// Index 0 holds RecallCheks charged and index 1 holds limited warranties charged, in
			// the order getChargedPropertyCountsByInvoice builds them.
			Integer[] chargedPropertyCounts = getChargedPropertyCountsByInvoice(pi, invoiceIds);
			values.put("Termite Protection Plan Submissions",
					getTermitePropertiesCount(pi, startDate, endDate));
			values.put("Termite Protection Plan Sign-Ups",
					getTermiteCustomerSignupsCount(pi, startDate, endDate));
			values.put("Managed 90 Day Warranties",
					getManage90DayWarrantiesCount(pi, startDate, endDate));
			values.put("90 Day Warranties Paid For", chargedPropertyCounts[1]);
			values.put("90 Day Warranties Utilized",
					get90DayPropertiesCount(pi, startDate, endDate, null));
			// RecallChek charges come from both invoice kinds. The standard-invoice count is added
			// to the per-company counts on integration invoices in the same date range.
			values.put("RecallCheks Paid For", chargedPropertyCounts[0] +
					getChargedPropertyCountsByIntegrationInvoice(pi, getInvoiceIdsByDate(pi, startDate, endDate,
							IntegrationInvoice.class)));
			values.put("RecallCheks Utilized", getRecallChekPropertiesCount(pi, startDate, endDate));
			// The workbook writes into the in-memory stream, whose contents become the returned
			// bytes.
			WritableWorkbook workBook = Workbook.createWorkbook(outputStream);
			getSheet(workBook,"Monthly Summary", values);

			workBook.write();
			workBook.close();
		} catch (IOException e) {
			// On failure the error is only logged and whatever the stream holds is returned, so
			// callers may receive an empty or incomplete file.
			log.error(e, e);
		} catch (RowsExceededException e) {
			log.error(e, e);
		} catch (WriteException e) {
			log.error(e, e);
		} finally {
			// Runs for every outcome, including unchecked exceptions from the queries, so the
			// persistence interface is always closed once opened.
			if (pi != null) {
				pi.close();
			}
		}
		return outputStream.toByteArray();
	}

	/**
	 * This method gets the number of recall cheks that were submitted within the given date range
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @return The count of recall cheks submitted within the specified date range
	 */
	public static int getRecallChekPropertiesCount(PersistenceInterface pi, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria constraint = new SearchCriteria("dateSubmitted", startDate, SearchCriteria.searchTypes.DATE);
		constraint.setValue2(endDate);
		constraints.add(constraint);
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		// A COUNT projection yields a single row, so element 0 is the total. The cast expects the
		// count as an Integer.
		return (Integer)pi.searchClassByCriteria(RecallChek.class, constraints).get(0);
	}

	/**
	 * Helper method for getting the data about recall cheks and properties that we will bill for.
	 * Retrieves invoice with the given ids.
	 * @param pi An open persistence interface to the database
	 * @param invoiceIds The invoices to consider
	 * @return An array of the count of the recall cheks that should be charged for and the count of the
	 * properties that should be charged for
	 */
	@SuppressWarnings("unchecked")
	private static Integer[] getChargedPropertyCountsByInvoice(PersistenceInterface pi, List<Long> invoiceIds) {
		int recallCheksCharged = 0, limitedWarrantiesCharged = 0;
		for (Long invoiceId : invoiceIds) {
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			recallCheksCharged += getChargedPropertiesCount(invoice.getRecallChekPropertyPrices());
			// Consumer RecallCheks are counted by entry count, including zero-priced ones. The
			// dealer prices above count only nonzero entries.
			recallCheksCharged += invoice.getConsumerRecallChekPropertyPrices().size();
			limitedWarrantiesCharged += getChargedPropertiesCount(invoice.getWarrantyPropertyPrices());
		}
		return new Integer[]{recallCheksCharged, limitedWarrantiesCharged};
	}

	/**
	 * Given integration invoice ids, how many recall cheks should we charge for?
	 * @param pi An open persistence interface to the database
	 * @param invoiceIds The ids of the invoices to consider
	 * @return The count of recall cheks that should be charged for in the given integration invoices
	 */
	private static int getChargedPropertyCountsByIntegrationInvoice(PersistenceInterface pi,
			List<Long> invoiceIds) {
		int recallCheksCharged = 0;
		for (Long invoiceId : invoiceIds) {
			IntegrationInvoice invoice = DatabaseRoutines.getObjectById(pi,
					invoiceId, IntegrationInvoice.class);
			recallCheksCharged += getChargedPropertiesCountFromCompanyMap(invoice.getRecallCheksToBill());
		}
		return recallCheksCharged;
	}

	/**
	 * Given a map of prices, count those that are not 0.
	 * @param propertyPrices The map of prices to evaluate.
	 * @return The count of entries in the given map whose price is not 0
	 */
	private static int getChargedPropertiesCount(Map<Long, Float> propertyPrices) {
		int count = 0;
		for (Map.Entry<Long, Float> entry : propertyPrices.entrySet()) {
			// This unboxes the price, so a null value throws. -0.0f compares equal to 0f and is
			// not counted. Example: {1=25.0, 2=0.0, 3=10.0} gives 2.
			if (entry.getValue() != 0f) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Take a map of company ids with counts and sum the counts.
	 * @param propertyCounts The map of company ids to counts.
	 * @return The sum counts represented by the companies.
	 */
	private static int getChargedPropertiesCountFromCompanyMap(Map<Long, Integer> propertyCounts) {
		int count = 0;
		for (Map.Entry<Long, Integer> entry : propertyCounts.entrySet()) {
			// Unboxing a null count throws. Example: {7=3, 9=2} gives 5.
			count += entry.getValue();
		}
		return count;
	}

	/**
	 * Retrieves relevant invoices that were created for the given date range
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @param invoiceType The type of the invoice i.e. IntegrationInvoice vs Invoice
	 * @return The ids of the invoices that were submitted in the given date range
	 */
	private static List<Long> getInvoiceIdsByDate(PersistenceInterface pi, Date startDate, Date endDate,
			Class invoiceType) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria constraint = new SearchCriteria("dateClosed", startDate, SearchCriteria.searchTypes.DATE);
		constraint.setValue2(endDate);
		constraints.add(constraint);
		// Projecting only the id makes the result a list of ids rather than invoices. An empty
		// range yields an empty list, and the charged counts built from it stay 0.
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		return pi.searchClassByCriteria(invoiceType, constraints);
	}

	/**
	 * Given a date range, get the number of 90 day warranties that were submitted
	 * on behalf of companies that we manage.
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @return The count of 90-day warranties submitted on the behalf of managed companies
	 */
	private static int getManage90DayWarrantiesCount(PersistenceInterface pi, Date startDate, Date endDate) {
		List<Long> companyIds = getManagedWarrantyCompanies(pi);
		return get90DayPropertiesCountForCompanies(pi, startDate, endDate, companyIds);
	}

	/**
	 * Get a list of companies for which we manage the 90-day warranties.
	 * @param pi An open persistence interface to the database
	 * @return A list of the ids of the companies that we manage the 90-day warranties for
	 */
	private static List<Long> getManagedWarrantyCompanies(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		// The alias bs lets the next constraint filter on the billing settings' managed90Day flag.
		constraints.add(new SearchCriteria("billingSettings", "bs", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("bs.managed90Day", Boolean.valueOf(true),
				SearchCriteria.searchTypes.EQUALITY));
		return pi.searchClassByCriteria(BillableGroup.class, constraints);
	}

	/**
	 * Returns the number of 90 day warranties that were submitted on behalf of the managed
	 * companies in the given date range.
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @param companyIds The set of companies that we are pulling 90-day warranties for
	 * @return The count
	 */
	private static int get90DayPropertiesCountForCompanies(PersistenceInterface pi, Date startDate,
			Date endDate, List<Long> companyIds) {
		int count = 0;
		for (Long companyId : companyIds) {
			// A transient group carrying only the id serves as the equality value for
			// property.company in the count query.
			BillableGroup company = new BillableGroup();
			company.setId(companyId);
			log.info("Getting 90day properties for " + companyId);
			// Runs one count query per company. An empty company list gives 0.
			count += get90DayPropertiesCount(pi, startDate, endDate, company);
		}
		return count;
	}

	/**
	 * Gets the count of 90 day warranties that were submitted in the given date range
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @param company A company to limit results to. Null for all companies
	 * @return The count
	 */
	public static int get90DayPropertiesCount(PersistenceInterface pi, Date startDate, Date endDate,
			BillableGroup company) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria constraint = new SearchCriteria("dateSubmitted", startDate, SearchCriteria.searchTypes.DATE);
		constraint.setValue2(endDate);
		constraints.add(constraint);
		constraints.add(new SearchCriteria("property.id", "id", SearchCriteria.searchTypes.COUNT));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		// Without a company the count covers every company's warranties in the range.
		if (company != null) {
			constraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
		}
		return (Integer)pi.searchClassByCriteria(LimitedWarranty.class, constraints).get(0);
	}

	/**
	 * Gets the count of termite protection plans that were submitted in the given date range
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @return The count of termite protection plans that were submitted in the given date range
	 */
	public static int getTermitePropertiesCount(PersistenceInterface pi, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria constraint = new SearchCriteria("dateSubmitted", startDate, SearchCriteria.searchTypes.DATE);
		constraint.setValue2(endDate);
		constraints.add(constraint);
		constraints.add(new SearchCriteria("property.id", "id", SearchCriteria.searchTypes.COUNT));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		return (Integer)pi.searchClassByCriteria(TermiteProtectionPlan.class, constraints).get(0);
	}

	/**
	 * Gets the sign-up count for individuals signing up for termite services.
	 * @param pi An open persistence interface to the database
	 * @param startDate The start date to consider
	 * @param endDate The end date to consider
	 * @return The count of people that signed up for termite services
	 */
	public static int getTermiteCustomerSignupsCount(PersistenceInterface pi, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria constraint = new SearchCriteria("signupDate", startDate, SearchCriteria.searchTypes.DATE);
		constraint.setValue2(endDate);
		constraints.add(constraint);
		// Counts customers directly, so no alias is added.
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
		return (Integer)pi.searchClassByCriteria(TermiteCustomer.class, constraints).get(0);
	}
}
