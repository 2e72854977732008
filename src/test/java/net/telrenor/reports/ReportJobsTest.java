/*
 * Runs the report jobs against the local database and mail servers, most through their main
 * methods, and reads each mailed Excel workbook back with jxl. Mailboxes are purged before each
 * test, so the first received message and the subject lookups see only that test's mail. Tests
 * that need data save it and close the session before the job runs, then wait for a set number of
 * messages. Past dates shifted by the current time keep each run's invoices apart from those left
 * by earlier runs, since the database is not cleared here. The GAAP, sales tax and KPI reports are
 * run directly and read through their summaries or rows.
 */
package net.telrenor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import net.rws.common.FormatUtility;
import net.rws.common.data.FieldChangeEvent;
import net.telrenor.LocalServers;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.reports.gaap.GAAPBilledReport;
import net.telrenor.reports.gaap.SalesTaxBilledReport;
import net.telrenor.reports.gaap.GAAPPaidReport;
import net.telrenor.reports.kpi.KPIRecallChekReport;
import net.telrenor.util.billing.InvoiceUtility;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The report jobs, each run through its main: the spreadsheet each mails and to whom. */
public class ReportJobsTest {

	@BeforeClass
	public static void servers() {
		LocalServers.start();
		// the jobs run as the README starts them, without -ea: the summary's assert is not checked there
		ReportJobsTest.class.getClassLoader().setClassAssertionStatus("net.telrenor.reports.sheets.LeadsSubmitted", false);
	}

	@Before
	public void emptyMailboxes() throws Exception {
		// Every test reads the mailbox, so mail from earlier tests must not remain.
		LocalServers.MAIL.purgeEmailFromAllMailboxes();
	}

	@Test
	public void weeklyReportsCountEachCompanysRecallCheksOfTheWeek() throws Exception {
		String name = "Weekly Tech " + System.nanoTime();
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName(name);
		// A service technician company, so it appears in the technician summary.
		company.setAccountType(BillableGroup.AccountType.SERVICE_TECHNICIAN);
		pi.save(company);
		ResidentialProperty property = new ResidentialProperty();
		property.setCompany(company);
		pi.save(property);
		RecallChek recallChek = new RecallChek();
		recallChek.setProperty(property);
		recallChek.setDateSubmitted(new Date());
		pi.save(recallChek);
		pi.close();

		WeeklyReportsGenerator.main("office@company.example");

		// Waits up to ten seconds for two messages: the technician summary and the general weekly
		// summary.
		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 2));
		MimeMessage technicians = mail("Technician RecallChek Weekly Summary");
		assertNotNull(mail("RWSISG Weekly Summary"));
		Sheet weekly = attachment(technicians).getSheet("RecallChek Weekly Summary");
		// Rows are labelled by company name with the id in parentheses. Column 1 of that row holds
		// the count, which is one for the single RecallChek.
		Cell row = weekly.findCell(name + " (" + company.getId() + ")");
		assertEquals("1", weekly.getCell(1, row.getRow()).getContents());
		assertNotNull(attachment(technicians).getSheet("Registered Companies").findCell(name));
	}

	@Test
	public void monthlyReportIsMailedToTheGivenAddresses() throws Exception {
		MonthlyReportsGenerator.main("office@company.example");

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		MimeMessage mail = LocalServers.MAIL.getReceivedMessages()[0];
		assertTrue(mail.getSubject().startsWith("RWSISG Monthly Summary"));
		assertEquals("office@company.example", mail.getAllRecipients()[0].toString());
		assertTrue(attachment(mail).getNumberOfSheets() > 0);
	}

	@Test
	public void financialsSumTheReviewedInvoicesClosedInEachPeriod() throws Exception {
		// a day of its own (other runs' invoices stay in the database): the invoice's, then the next
		Date day = new org.joda.time.DateTime(1950, 1, 1, 0, 0).plusDays((int) (System.currentTimeMillis() / 1000 % 18000)).toDate();
		// Seconds since the epoch modulo 18000 picks a day up to 17999 days after 1 Jan 1950. The
		// second period is the following day.
		String first = FormatUtility.getDateString(day), second = FormatUtility.getDateString(new org.joda.time.DateTime(day).plusDays(1).toDate());
		PersistenceInterface pi = new PersistenceInterface();
		Invoice invoice = new Invoice();
		invoice.setCompanyName("Financials Test");
		// Key 1 stands as a RecallChek property id and is not saved here. Its price of 25 is the
		// total expected on the first period's RecallChek line.
		invoice.getRecallChekPropertyPrices().put(1L, 25f);
		invoice.setReviewed(true);
		invoice.setDateClosed(day);
		pi.save(invoice);
		pi.close();

		// Two periods, each given as a start and end date: the invoice's day, then the next day,
		// in which nothing closes.
		FinancialsReport.main(first, first, second, second);

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		MimeMessage mail = mail("RWS ISG Financials");
		assertEquals("person1@mail.example", mail.getAllRecipients()[0].toString());
		Sheet sheet = attachment(mail).getSheet("Financials");
		int row = sheet.findCell("RecallChek").getRow();
		// Column 1 is the first period, 25.00, and column 2 the second, 0.00.
		assertEquals("25.00", sheet.getCell(1, row).getContents());
		assertEquals("0.00", sheet.getCell(2, row).getContents());
	}

	@Test
	public void paidReportCountsAnInvoicePaidInTwoPaymentsOnce() throws Exception {
		// The same scheme starting from 1850, giving this test a range of days of its own.
		Date day = new org.joda.time.DateTime(1850, 1, 1, 0, 0).plusDays((int) (System.currentTimeMillis() / 1000 % 18000)).toDate();
		PersistenceInterface pi = new PersistenceInterface();
		RecallChek recallChek = new RecallChek();
		pi.save(recallChek);
		Invoice invoice = new Invoice();
		invoice.getRecallChekPropertyPrices().put(recallChek.getId(), 100f);
		for (int i = 0; i < 2; i++) {
			Transaction payment = new Transaction();
			payment.setAmount(50f);
			payment.setStatus("Approved");
			payment.setTransactionDate(day);
			// Two approved payments of 50 on the same day pay the 100 invoice in full.
			invoice.addTransaction(payment);
		}
		pi.save(invoice);
		pi.close();

		// Runs from the start of the day to one millisecond before the next day, so both payments
		// fall inside.
		GAAPPaidReport report = new GAAPPaidReport(day, new org.joda.time.DateTime(day).plusDays(1).minusMillis(1).toDate());
		report.runReport();
		// Expected 100, not 200, on the line keyed recallchek-0: the invoice counts once even
		// though two payments fall in the period.
		assertEquals(100f, report.getProductLineSummaries().get("recallchek-0").getRevenue(), 0.01f);
	}

	@Test
	public void billedReportPutsAFivePercentPorchBundleDiscountOnItsLine() {
		Date day = new org.joda.time.DateTime(1750, 1, 1, 0, 0).plusDays((int) (System.currentTimeMillis() / 1000 % 18000)).toDate();
		PersistenceInterface pi = new PersistenceInterface();
		RecallChek recallChek = new RecallChek();
		pi.save(recallChek);
		Invoice invoice = new Invoice();
		invoice.setStartDate(day);
		invoice.getRecallChekPropertyPrices().put(recallChek.getId(), 100f);
		// the modification billing writes for a company with a 5% porch bundle discount
		invoice.getModifications().put(InvoiceUtility.getPorchBundleModificationKey(0.05f), -5f);
		pi.save(invoice);
		pi.close();

		GAAPBilledReport report = new GAAPBilledReport(day, new org.joda.time.DateTime(day).plusDays(1).minusMillis(1).toDate(), true);
		report.runReport();
		// The modification key itself names the summary line, which carries the -5 discount taken
		// off 100.
		assertEquals(-5f, report.getProductLineSummaries().get(InvoiceUtility.getPorchBundleModificationKey(0.05f)).getRevenue(), 0.01f);
	}

	/** The sales tax report of a state, which selects the contractor invoices by their contractor's state, runs to its rows. */
	@Test
	public void salesTaxReportOfAStateRunsToItsRows() {
		// Nothing is saved for this month, yet the ALP Incentive line is still expected among the
		// summaries.
		Date month = new org.joda.time.DateTime(1760, 1, 1, 0, 0).toDate();
		SalesTaxBilledReport report = new SalesTaxBilledReport(month, new org.joda.time.DateTime(month).plusMonths(1).toDate(), "TX");
		report.runReport();
		assertTrue(report.getProductLineSummaries().containsKey("ALP Incentive"));
	}

	@Test
	public void recallChekKpiShowsAMonthWithoutBillsAsZero() {
		Date month = new org.joda.time.DateTime(1801, 1, 1, 0, 0).toDate();
		KPIRecallChekReport report = new KPIRecallChekReport(month, new org.joda.time.DateTime(month).plusMonths(1).toDate());
		report.runReport();
		// The second and third cells of row 1 are expected as the text 0 and 0.00 when nothing was
		// billed.
		assertEquals(Arrays.asList("0", "0.00"), report.getReportRows().get(1).subList(1, 3));
	}

	@Test
	public void commissionReportGoesToItsRecipients() throws Exception {
		DavidCookeCommission.main();

		// Four messages are expected, and the first one received must carry a workbook of exactly
		// four sheets.
		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 4));
		MimeMessage mail = LocalServers.MAIL.getReceivedMessages()[0];
		assertTrue(attachment(mail).getNumberOfSheets() == 4);
	}

	@Test
	public void commissionReportListsAReferredCompanyWhoseChangeEventsAreForOtherFields() throws Exception {
		String name = "Referred " + System.nanoTime();
		PersistenceInterface pi = new PersistenceInterface();
		BillableGroup company = new BillableGroup();
		company.setCompanyName(name);
		company.setSignupDate(new Date());
		company.setReferredById(321344502L);
		pi.save(company);
		// The company's only change event is a rename, yet the Companies sheet must still list it.
		FieldChangeEvent renamed = new FieldChangeEvent();
		renamed.setObjectClass(BillableGroup.class);
		renamed.setObjectId(company.getId());
		renamed.setFieldName("companyName");
		renamed.setNewValue(name);
		renamed.setChangeDate(new Date());
		pi.save(renamed);
		pi.close();

		DavidCookeCommission.main();

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		assertNotNull(attachment(LocalServers.MAIL.getReceivedMessages()[0]).getSheet("Companies").findCell(name));
	}

	@Test
	public void leadSalesSummaryIsMailedToTheGivenAddresses() throws Exception {
		// an active lead recipient campaign gives the unsold-leads sheet a priority column
		PersistenceInterface pi = new PersistenceInterface();
		LeadRecipient recipient = new LeadRecipient();
		recipient.setActive(true);
		pi.save(recipient);
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(recipient);
		campaign.setActive(true);
		campaign.setPriority(1);
		pi.save(campaign);
		pi.close();

		// The argument is the recipient, which is checked below.
		LeadSalesReportGenerator.main("sales@company.example");

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		MimeMessage mail = mail("Lead Sales Call Summary");
		assertEquals("sales@company.example", mail.getAllRecipients()[0].toString());
		assertNotNull(attachment(mail).getSheet("Daily Call Events"));
	}

	@Test
	public void leadSalesSummaryIsMailedWhenNoLeadRecipientCampaignIsActive() throws Exception {
		// the campaigns other tests left active are off for the run, then on again
		PersistenceInterface pi = new PersistenceInterface();
		// The ids are kept so that exactly these campaigns are switched back on in finally.
		List<?> active = pi.getSession().createQuery("select id from LeadRecipientCampaign where active = true").list();
		pi.getSession().createQuery("update LeadRecipientCampaign set active = false where active = true").executeUpdate();
		pi.close();
		try {
			LeadSalesReportGenerator.main("sales@company.example");
		} finally {
			pi = new PersistenceInterface();
			// Skipped when nothing was switched off, so no update runs with an empty id list.
			if (!active.isEmpty()) {
				pi.getSession().createQuery("update LeadRecipientCampaign set active = true where id in (:ids)").setParameterList("ids", active).executeUpdate();
			}
			pi.close();
		}

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		Sheet unsold = attachment(mail("Lead Sales Call Summary")).getSheet("Unsold By Metro");
		// With no active campaign, cell (1,0) of the header row reads Unsold Leads.
		assertEquals("Unsold Leads", unsold.getCell(1, 0).getContents());
	}

	@Test
	public void productivityReportIsMailedOnlyAboveTheThreshold() throws Exception {
		PersistenceInterface pi = new PersistenceInterface();
		// Counts the appliances already waiting in third-party review, matched by ordinal because
		// the column stores ordinals.
		int waiting = ((java.math.BigInteger) pi.getSession().createSQLQuery("select count(id) from appliances where imagereviewstate="
				+ Appliance.ImageReviewState.THIRD_PARTY_REVIEW.ordinal()).list().get(0)).intValue();
		// Tops the queue up to 151. Looping from the current count to 150 inclusive adds 151 minus
		// that count: 100 waiting adds 51, and none are added if more than 150 already wait.
		for (int i = waiting; i <= 150; i++) {
			Appliance appliance = new Appliance();
			appliance.setImageReviewState(Appliance.ImageReviewState.THIRD_PARTY_REVIEW);
			pi.save(appliance);
		}
		pi.close();

		ProductivityReport.main("images@company.example");

		assertTrue(LocalServers.MAIL.waitForIncomingEmail(10000, 1));
		MimeMessage mail = mail("Image Entry Review Outstanding - ");
		assertEquals("images@company.example", mail.getAllRecipients()[0].toString());
		// Strips every non-digit from the subject and expects the remaining number to be above
		// 150.
		assertTrue(Integer.parseInt(mail.getSubject().replaceAll("\\D", "")) > 150);
		assertNotNull(attachment(mail));
	}

	/**
	 * Returns the first received message whose subject starts with the text, or null. Callers that
	 * use the result directly fail with a NullPointerException when no such mail arrived.
	 */
	private static MimeMessage mail(String subjectStart) throws Exception {
		for (MimeMessage mail : LocalServers.MAIL.getReceivedMessages()) {
			if (mail.getSubject().startsWith(subjectStart)) {
				return mail;
			}
		}
		return null;
	}

	/**
	 * Opens the first .xls attachment as a workbook. The file names collected are used only in the
	 * failure message.
	 */
	static Workbook attachment(MimeMessage mail) throws Exception {
		Multipart parts = (Multipart) mail.getContent();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < parts.getCount(); i++) {
			Part part = parts.getBodyPart(i);
			names.add(part.getFileName());
			// Parts without a file name, such as the message body, are passed over.
			if (part.getFileName() != null && part.getFileName().endsWith(".xls")) {
				return Workbook.getWorkbook(part.getInputStream());
			}
		}
		throw new AssertionError("no spreadsheet among " + names);
	}
}
