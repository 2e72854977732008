package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Base of the summary spreadsheets sent to the office: how many products each registered company
 * submitted in each of the trailing weeks and months, and which companies went quiet. Subclasses
 * choose the companies (by account type) and the spreadsheet's name. Periods are DatePairs, the
 * current (partial) week or month first, then the full ones before it, newest first.
 */
public abstract class WeeklyReportsGenerator {
	private static Logger log = Logger.getLogger(WeeklyReportsGenerator.class);

	private static final int TRAILING_WEEKS = 4;
	private static final int TRAILING_MONTHS = 3;

	/**
	 * Sends the inspector and the technician weekly summaries to the addresses given.
	 */
	public static void main(String... args) {
		new InspectorWeeklyReportsGenerator().sendReport(args);
		new TechnicianWeeklyReportsGenerator().sendReport(args);
	}

	protected String getSpreadSheetName() {
		return "Weekly Summary";
	}

	/**
	 * The companies (BillableGroup) the report covers; null for all of them.
	 */
	protected SearchCriteria getAccountTypeCriteria() {
		return null;
	}

	/**
	 * The workbook: registered companies, then RecallCheks per company by month and by week.
	 */
	public byte[] generatWeeklyAndMonthlyWorkSheet(int trailingWeeks, int trailingMonths) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		List<DatePair> weeks = getTrailingWeekDatePairs(trailingWeeks);
		List<DatePair> months = getTrailingMonthDatePairs(trailingMonths);
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			List<BillableGroup> companies = getRegisteredCompanies(pi);
			WritableWorkbook workBook = Workbook.createWorkbook(outputStream);
			setRegisteredCompaniesSheet(companies, workBook, "Registered Companies");
			getSheetByDatePairs(pi, workBook, "RecallChek Monthly Summary", getCompanyProducts(pi, months, new RecallChek()), months);
			getSheetByDatePairs(pi, workBook, "RecallChek Weekly Summary", getCompanyProducts(pi, weeks, new RecallChek()), weeks);
			workBook.write();
			workBook.close();
		} catch (IOException e) {
			log.error(e, e);
		} catch (WriteException e) {
			log.error(e, e);
		} finally {
			if (pi != null)
				pi.close();
		}
		return outputStream.toByteArray();
	}

	void sendReport(String... recipients) {
		Session session = SendEmail.createSession("mail.smtp.auth");
		String name = getSpreadSheetName() + " " + FormatUtility.getDateString(new Date());
		List<ByteArrayDataSource> dataSources = new ArrayList<ByteArrayDataSource>();
		dataSources.add(new ByteArrayDataSource(generatWeeklyAndMonthlyWorkSheet(TRAILING_WEEKS, TRAILING_MONTHS), "application/vnd.ms-excel"));
		List<String> fileNames = new ArrayList<String>();
		fileNames.add(name + ".xls");
		MimeMessage msg = SendEmail.createMessageWithAttachments(dataSources, fileNames, name, session);
		try {
			for (String recipient : recipients) {
				msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
			}
		} catch (MessagingException e) {
			log.error(e, e);
			return;
		}
		SendEmail.sendMessage(session, msg, System.getProperty("smtp.host", "smtp.mandrillapp.com"), "reports@mailer.example",
				SendEmail.MANDRILL_EMAIL_PASSWORD, "smtp");
	}

	/**
	 * This week (from Monday until now), then the given number of full weeks (Monday to Sunday)
	 * before it.
	 */
	public static List<DatePair> getTrailingWeekDatePairs(int weeks) {
		List<DatePair> datePairs = new ArrayList<DatePair>();
		DateTime start = new DateTime().withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
		datePairs.add(new DatePair(start.toDate(), new Date()));
		for (int i = 0; i < weeks; i++) {
			DateTime end = start.minusMillis(1);
			start = start.minusWeeks(1);
			datePairs.add(new DatePair(start.toDate(), end.toDate()));
		}
		return datePairs;
	}

	/**
	 * This month (from the 1st until now), then the given number of full months before it.
	 */
	public static List<DatePair> getTrailingMonthDatePairs(int months) {
		List<DatePair> datePairs = new ArrayList<DatePair>();
		DateTime start = new DateTime().withTimeAtStartOfDay().withDayOfMonth(1);
		datePairs.add(new DatePair(start.toDate(), new Date()));
		for (int i = 0; i < months; i++) {
			DateTime end = start.minusMillis(1);
			start = start.minusMonths(1);
			datePairs.add(new DatePair(start.toDate(), end.toDate()));
		}
		return datePairs;
	}

	/**
	 * For each company of the report, how many products of the product's kind it submitted in
	 * each period: company id -> (index of the period -> count). Companies without any are left
	 * out, as are periods in which a company submitted none.
	 */
	@SuppressWarnings("unchecked")
	protected Map<Long, Map<Integer, Integer>> getCompanyProducts(PersistenceInterface pi, List<DatePair> datePairs, Product product) {
		Map<Long, Map<Integer, Integer>> companyProducts = new HashMap<Long, Map<Integer, Integer>>();
		for (int i = 0; i < datePairs.size(); i++) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
			SearchCriteria accountType = getAccountTypeCriteria();
			if (accountType != null) {
				accountType.setName("company." + accountType.getName());
				constraints.add(accountType);
			}
			constraints.add(new SearchCriteria("dateSubmitted", datePairs.get(i).getDate1(), datePairs.get(i).getDate2(), SearchCriteria.searchTypes.DATE));
			constraints.add(new SearchCriteria("company.id", "companyId", SearchCriteria.searchTypes.GROUP));
			constraints.add(new SearchCriteria("id", "count", SearchCriteria.searchTypes.COUNT));
			List<Object[]> rows = pi.searchClassByCriteria(product.getClass(), constraints);
			for (Object[] row : rows) {
				Long companyId = ((Number) row[0]).longValue();
				if (!companyProducts.containsKey(companyId)) {
					companyProducts.put(companyId, new HashMap<Integer, Integer>());
				}
				companyProducts.get(companyId).put(i, ((Number) row[1]).intValue());
			}
		}
		return companyProducts;
	}

	/**
	 * The companies of the report, by name.
	 */
	@SuppressWarnings("unchecked")
	protected List<BillableGroup> getRegisteredCompanies(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		if (getAccountTypeCriteria() != null) {
			constraints.add(getAccountTypeCriteria());
		}
		constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(BillableGroup.class, constraints);
	}

	/**
	 * The companies that submitted no RecallChek in the given number of full weeks before this
	 * one.
	 */
	protected List<BillableGroup> inactiveCompanies(List<BillableGroup> companies, int weeks, PersistenceInterface pi) {
		List<DatePair> datePairs = getTrailingWeekDatePairs(weeks);
		DatePair period = new DatePair(datePairs.get(datePairs.size() - 1).getDate1(), datePairs.get(1).getDate2());
		List<DatePair> periods = new ArrayList<DatePair>();
		periods.add(period);
		Map<Long, Map<Integer, Integer>> active = getCompanyProducts(pi, periods, new RecallChek());
		List<BillableGroup> inactive = new ArrayList<BillableGroup>();
		for (BillableGroup company : companies) {
			if (!active.containsKey(company.getId())) {
				inactive.add(company);
			}
		}
		return inactive;
	}

	/**
	 * A sheet listing the companies: id, name, contact, phone, email and signup date.
	 */
	protected void setRegisteredCompaniesSheet(List<BillableGroup> companies, WritableWorkbook workBook, String sheetName) throws WriteException {
		WritableSheet sheet = workBook.createSheet(sheetName, workBook.getNumberOfSheets());
		String[] headers = { "Id", "Company", "Contact", "Phone Number", "Email", "Signup Date" };
		for (int column = 0; column < headers.length; column++) {
			sheet.addCell(new Label(column, 0, headers[column]));
		}
		int row = 1;
		for (BillableGroup company : companies) {
			sheet.addCell(new Label(0, row, "" + company.getId()));
			sheet.addCell(new Label(1, row, company.getCompanyName()));
			sheet.addCell(new Label(2, row, company.getContactName()));
			sheet.addCell(new Label(3, row, company.getPhoneNumber()));
			sheet.addCell(new Label(4, row, company.getEmail()));
			sheet.addCell(new Label(5, row, FormatUtility.getDateString(company.getSignupDate())));
			row++;
		}
	}

	/**
	 * A sheet with one row per company (by name) and one column per period, holding the company's
	 * counts, and a last row of totals.
	 */
	protected void getSheetByDatePairs(PersistenceInterface pi, WritableWorkbook workBook, String sheetName, Map<Long, Map<Integer, Integer>> companyData, List<DatePair> datePairs) throws WriteException {
		WritableSheet sheet = workBook.createSheet(sheetName, workBook.getNumberOfSheets());
		sheet.addCell(new Label(0, 0, "Company"));
		for (int i = 0; i < datePairs.size(); i++) {
			sheet.addCell(new Label(i + 1, 0, FormatUtility.getDateString(datePairs.get(i).getDate1()) + " - " + FormatUtility.getDateString(datePairs.get(i).getDate2())));
		}
		Map<String, Map<Integer, Integer>> byName = new LinkedHashMap<String, Map<Integer, Integer>>();
		for (Map.Entry<Long, Map<Integer, Integer>> entry : companyData.entrySet()) {
			BillableGroup company = (BillableGroup) pi.getSession().get(BillableGroup.class, entry.getKey());
			byName.put((company != null ? company.getCompanyName() : "") + " (" + entry.getKey() + ")", entry.getValue());
		}
		List<String> names = new ArrayList<String>(byName.keySet());
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		int[] totals = new int[datePairs.size()];
		int row = 1;
		for (String name : names) {
			sheet.addCell(new Label(0, row, name));
			for (int i = 0; i < datePairs.size(); i++) {
				Integer count = byName.get(name).get(i);
				int value = count != null ? count : 0;
				totals[i] += value;
				sheet.addCell(new jxl.write.Number(i + 1, row, value));
			}
			row++;
		}
		sheet.addCell(new Label(0, row, "Total"));
		for (int i = 0; i < datePairs.size(); i++) {
			sheet.addCell(new jxl.write.Number(i + 1, row, totals[i]));
		}
	}
}
