/*
 * Builds a monthly commission workbook for companies whose referredbyid is a fixed company id, and
 * emails it. A separate static path builds an untracked-accounts workbook. The constructor runs
 * one scan that fills three static maps, keyed by company id and ordered by company name: the
 * referral date, the date of the first paid applicable submission, and the date that submission
 * was paid. Each sheet builder then walks those maps with its own PersistenceInterface, which it
 * closes when done. Because the maps are static, creating a new instance replaces the data for
 * every instance.
 */
package net.telrenor.reports;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.BuyBackGuarantee;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DavidCookeCommission {
	private static Logger log = Logger.getLogger(DavidCookeCommission.class);

	/**
	 * Company id matched both against billablegroups.referredbyid and against the new value of
	 * referredById change events when the referral date is found.
	 */
	private static final Long DAVID_COOK_COMPANY_ID = 321344502L;
	
	/**
	 * Length of the commission window, counted from the first paid submission. For example, with
	 * the first submission on day 0, a target on day 424 is eligible, but a target on day 425 is
	 * not, because the check uses a strict after().
	 */
	private static final int COMMISSION_PERIOD_DAYS = 425;
	
	/**
	 * Commission written for each eligible submission row; ineligible rows get "0".
	 */
	private static final String DEFAULT_COMMISSION = "1";
	
	/**
	 * Flat amount written on every row of the spiff sheet.
	 */
	private static final String NON_PERFORMANCE_SPIFF = "50";
	
	/**
	 * A "Never Submitted" result needs a completed one-on-one dated strictly before this cutoff.
	 */
	private static final Date NON_PERFORMANCE_SIGNUP_CUTOFF_DATE = FormatUtility.getDateFromField("1/1/19");
	
	/**
	 * A paid prior submission made more than this many months before the referral date marks the
	 * company as "Stopped Submitting".
	 */
	private static final int NON_PERFORMANCE_LAPSE_PERIOD_MONTHS = 3;
	
	private static final String NON_PERFORMANCE_LAPSE_TYPE_STOPPED_SUBMITTING = "Stopped Submitting";
	
	private static final String NON_PERFORMANCE_LAPSE_TYPE_NEVER_SUBMITTED = "Never Submitted";
	
	private static final String SHEET_COMPANIES = "Companies";

	private static final String SHEET_UNPAID_SUBMISSIONS = "Unpaid Submissions";

	private static final String SHEET_PAID_SUBMISSIONS = "Paid Submissions";

	private static final String SHEET_NON_PERFORMANCE_SPIFF = "Non-Performance Spiff";
	
	private static final String REPORT_FILE_NAME = "AlexSampleCommissionSummary";
	
	private static final String REPORT_EMAIL_SUBJECT = "Alex Sample Commission Summary ";
	
	/**
	 * These instances are used only for their service ids. A property is applicable if it carries
	 * a product with any of these ids.
	 */
	private static final Product[] applicableProducts = {new RecallChek(), new LimitedWarranty(), new SewerGuard(), new MoldSafe(), 
		new NXTStructuralWarranty(), new TermiteProtectionPlan(), new RadonProtectionPlan(), new Lead(), new BuyBackGuarantee()};
	
	/**
	 * Submission date of the first paid applicable property on or after the referral date, or null
	 * if there is none. Entries are inserted in company-name order, which sets the row order on
	 * every sheet.
	 */
	private static Map<Long, Date> firstSubmissionDates;
	
	/**
	 * Earliest referredById change to the referring id up to the report end date, or the signup
	 * date when no such change exists.
	 */
	private static Map<Long, Date> referralDates;
	
	/**
	 * Date the first paid submission was paid: either the lead-sent date or the closing date of
	 * the invoice.
	 */
	private static Map<Long, Date> firstSubmissionPaidDates;
	
	private static final String RECIPIENTS = "recipient1@company.example;recipient2@company.example;recipient3@company.example;recipient4@company.example";

	/**
	 * Both bounds are used inclusively in SQL "between" ranges and as the window that gates the
	 * spiff check.
	 */
	private Date reportStartDate;
	
	private Date reportEndDate;

	/**
	 * Reports on the previous calendar month. Run at any time in March, it starts at the beginning
	 * of February and ends at the end of February.
	 */
	public static void main(String... args) {
		Date startDate = FormatUtility.adjustDateBeginningOfMonth(new DateTime().minusMonths(1).toDate());
		Date endDate = FormatUtility.adjustDateEndOfMonth(startDate);
		
		new DavidCookeCommission(startDate, endDate).runReport();
	}

	/**
	 * The dates must be set before initialization, because the referral query is limited to change
	 * events up to the report end date, and every database scan runs right here.
	 */
	public DavidCookeCommission(Date reportStartDate, Date reportEndDate) {
		setReportStartDate(reportStartDate);
		setReportEndDate(reportEndDate);
		
		initializeFirstSubmissionDate();
	}

	public void runReport() {
		Map<String, List<List<String>>> sheets = generateReports();
		
		ReportsGenerator.sendReport(RECIPIENTS, getFileName(), getSubject(), sheets);
	}

	private String getSubject() {
		String startDateString = FormatUtility.getDateSQLString(getReportStartDate());
		String endDateString = FormatUtility.getDateSQLString(getReportEndDate());
		
		return REPORT_EMAIL_SUBJECT + startDateString + " - " + endDateString;
	}

	private String getFileName() {
		String startDateString = FormatUtility.getDateSQLString(getReportStartDate());
		String endDateString = FormatUtility.getDateSQLString(getReportEndDate());
		
		return REPORT_FILE_NAME + "_" + startDateString + "_" + endDateString + ".xls";
	}

	/**
	 * LinkedHashMap keeps the workbook tabs in insertion order: unpaid, companies, spiff, paid.
	 */
	private Map<String, List<List<String>>> generateReports() {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		
		sheets.put(SHEET_UNPAID_SUBMISSIONS, getBilledSubmissionsSheet(false));
		
		sheets.put(SHEET_COMPANIES, getCompaniesSheet());
		
		sheets.put(SHEET_NON_PERFORMANCE_SPIFF, getNonPerformanceSpiffSheet());
		
		sheets.put(SHEET_PAID_SUBMISSIONS, getBilledSubmissionsSheet(true));
		
		return sheets;
	}

	/**
	 * Checks every referred company, but a row is added only when a non-performance type is found
	 * for it. Each row pays the flat spiff amount.
	 */
	private List<List<String>> getNonPerformanceSpiffSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();
		
		PersistenceInterface pi = new PersistenceInterface();
		
		rows.add(getNonPerformanceSpiffSheetHeadings());
		
		for (Map.Entry<Long, Date> companyEntry : firstSubmissionDates.entrySet()) {
			List<String> row = new ArrayList<String>();
			
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyEntry.getKey(), BillableGroup.class);
			
			// The paid date is null for companies with no paid applicable submission; the overload
			// below returns null for them.
			String nonPerformanceType = getNonPerformanceType(pi, company, firstSubmissionPaidDates.get(companyEntry.getKey()), referralDates.get(companyEntry.getKey()));
			// The type is either null or one of the two lapse labels, so this check decides
			// whether the company gets a row.
			if (ValidationUtility.isValidString(nonPerformanceType)) {
				row.add("" + company.getId());
				row.add(company.getCompanyName());
				row.add(company.getContactName());
				row.add(FormatUtility.getDateString(company.getSignupDate()));
				row.add(FormatUtility.getDateString(referralDates.get(companyEntry.getKey())));
				row.add(FormatUtility.getDateString(company.getOneOnOne()));
				row.add(company.isOneOnOneComplete() ? "YES" : "NO");
				row.add(nonPerformanceType);
				row.add(NON_PERFORMANCE_SPIFF);
				
				rows.add(row);
			}
		}
		
		pi.close();
		
		return rows;
	}

	/**
	 * Evaluates a company only in the report period in which its first paid submission was paid.
	 * For example, if it was paid in January, a February report returns null before any query
	 * runs.
	 */
	private String getNonPerformanceType(PersistenceInterface pi, BillableGroup company, Date firstSubmissionPaidDate, Date referralDate) {
		String nonPerformanceType = null;
		
		log.info("Checking Non Performance Type for " + company.getId() + " w/ referralDate date " + FormatUtility.getDateString(referralDate) + " and first paid date " + FormatUtility.getDateString(firstSubmissionPaidDate));
		
		if (firstSubmissionPaidDate == null) {
			nonPerformanceType = null;
		} else if (firstSubmissionPaidDate.before(getReportStartDate()) || firstSubmissionPaidDate.after(getReportEndDate())) {
			nonPerformanceType = null;
		} else {
			nonPerformanceType = getNonPerformanceType(pi, company.getId(), company.getOneOnOne(), company.isOneOnOneComplete(), referralDate);
		}
		
		return nonPerformanceType;
	}
	
	/**
	 * Walks the company's submissions made before the referral date, newest first. Applicable paid
	 * ones set the flag, except those made in the final week before referral, which clear it and
	 * are skipped. Because of the descending order, those in-week rows come before any older row,
	 * so the flag ends true when any paid submission older than a week exists. For example, with a
	 * referral on the 10th of April, a paid submission on the 2nd of January gives "Stopped
	 * Submitting", while one on the 20th of February alone gives null.
	 */
	private String getNonPerformanceType(PersistenceInterface pi, long companyId, Date oneOnOneDate, boolean oneOnOneComplete, Date referralDate) {
		String nonPerformanceType = null;
		
		boolean hasPaidSubmission = false;
		
		// The strict less-than keeps submissions made at or after the referral time out of the
		// prior-history check.
		String query = "select id from newproperties where company=" + companyId + " and datesubmitted < '" + FormatUtility.getDateTimeSQLString(referralDate) + "' order by datesubmitted desc";
		
		@SuppressWarnings("unchecked")
		List<BigInteger> propertyIds = pi.getSession().createSQLQuery(query).list();
		
		for (BigInteger propertyId : propertyIds) {
			
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId.longValue(), ResidentialProperty.class);
			
			boolean applicableSubmission = isApplicableSubmission(property);
			
			// The paid lookup, which queries invoices, runs only for properties carrying an
			// applicable product.
			Date paidSubmissionDate = applicableSubmission ? getPaidSubmissionInfo(pi, property) : null;
			
			if (paidSubmissionDate != null) {
				hasPaidSubmission = true;
				
				if (property.getDateSubmitted().after(new DateTime(referralDate).minusWeeks(1).toDate())) {
					// paid submissions within the week before the referral date are not counted as prior submissions
					hasPaidSubmission= false;
					continue;
				}
				
				if (property.getDateSubmitted().before(new DateTime(referralDate).minusMonths(NON_PERFORMANCE_LAPSE_PERIOD_MONTHS).toDate())) {
					log.info("Located Stopped Submitting Company " + companyId + " w/ referral date of " + FormatUtility.getDateString(referralDate) + " and prior paid property submission date of " + FormatUtility.getDateString(property.getDateSubmitted()));
					nonPerformanceType = NON_PERFORMANCE_LAPSE_TYPE_STOPPED_SUBMITTING;
				}
			}
		}
		
		// Reached only when no paid submission older than a week was seen. It then also requires a
		// completed one-on-one with a date before the cutoff.
		if (!hasPaidSubmission && oneOnOneComplete && oneOnOneDate != null && oneOnOneDate.before(NON_PERFORMANCE_SIGNUP_CUTOFF_DATE)) {
			log.info("Located Never Submitted Company " + companyId + " w/ referral date of " + FormatUtility.getDateString(referralDate) + " and 1 on 1 date of " + FormatUtility.getDateString(oneOnOneDate));
			nonPerformanceType = NON_PERFORMANCE_LAPSE_TYPE_NEVER_SUBMITTED;
		}
		
		return nonPerformanceType;
	}

	private List<String> getNonPerformanceSpiffSheetHeadings() {
		List<String> headings = new ArrayList<String>();
		
		headings.add("ID");
		headings.add("Company Name");
		headings.add("Contact Name");
		headings.add("Signup Date");
		headings.add("Referral Date");
		headings.add("1 on 1 Date");
		headings.add("1 on 1 Complete");
		headings.add("Non-Performance Type");
		headings.add("Spiff Amount");
	
		return headings;
	}

	/**
	 * Shared by the paid and unpaid sheets. A company with a null first-submission date is left
	 * out by the explicit null check, even though isCommissionEligible would treat null as
	 * eligible. A company is also left out once its window has closed by the report start date.
	 */
	private List<List<String>> getBilledSubmissionsSheet(boolean paid) {
		List<List<String>> rows = new ArrayList<List<String>>();
		
		PersistenceInterface pi = new PersistenceInterface();
		
		rows.add(getPaidSubmissionsSheetHeadings());
		
		for (Map.Entry<Long, Date> entry : firstSubmissionDates.entrySet()) {
			boolean commissionEligible = (entry.getValue() != null && isCommissionEligible(entry.getValue(), getReportStartDate()));

			List<List<String>> paidSubmissionsRows = null;

			if (commissionEligible) {
				// The paid sheet uses bills closed within the report period. The unpaid sheet uses
				// bills not yet closed.
				paidSubmissionsRows = paid ? getPaidSubmissionsRow(pi, entry.getKey(), entry.getValue(), referralDates.get(entry.getKey())) : 
					getUnPaidSubmissionsRow(pi, entry.getKey(), entry.getValue(), referralDates.get(entry.getKey()));
				
				rows.addAll(paidSubmissionsRows);
			}
		}
		
		pi.close();
		
		return rows;
	}

	private List<List<String>> getPaidSubmissionsRow(PersistenceInterface pi, long companyId, Date firstSubmissionDate, Date referralDate) {
		// Both bounds are inclusive under SQL "between", so bills closed exactly at the start or
		// end instant count.
		String billsQuery = "select id from bills where companyid=" + companyId + " and dateclosed between '" + 
			getReportStartDateString() + "' and '" + getReportEndDateString() + "'";
		
		return getBilledSubmissionsRow(pi, companyId, firstSubmissionDate, referralDate, billsQuery);
	}

	private List<List<String>> getUnPaidSubmissionsRow(PersistenceInterface pi, long companyId, Date firstSubmissionDate, Date referralDate) {
		String billsQuery = "select id from bills where companyid=" + companyId + " and dateclosed is null";
		
		return getBilledSubmissionsRow(pi, companyId, firstSubmissionDate, referralDate, billsQuery);
	}

	/**
	 * Lists each property submitted on or after the referral date that has a product on any bill
	 * matched by billsQuery. The inspection-price map is keyed by property id; the other eight
	 * maps are keyed by product id, so those are matched against prod.id. The bill subquery is
	 * repeated once per map. The distinct keeps one row per property, since every other selected
	 * column depends on the property or its company.
	 */
	private List<List<String>> getBilledSubmissionsRow(PersistenceInterface pi, long companyId, Date firstSubmissionDate, Date referralDate,
			String billsQuery) {
		List<List<String>> rows = new ArrayList<List<String>>();
		
		String query = "select distinct(p.id) as id, p.datesubmitted, p.street, p.city, p.state, c.companyname, c.contactname from products prod inner join newproperties p on p.id=prod.property inner join billablegroups c" +
				" on c.id=p.company where (prod.property in" +
				" (select mapkey from bills_inspectionpropertyprices where bills_id in(" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_buybackguarantees where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_moldsafepropertyprices where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_nxtstructuralwarranties where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_recallchekpropertyprices where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_sewerguardpropertyprices where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_termitepropertyprices where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_radonpropertyprices where bills_id in (" +
				billsQuery + ")) or prod.id in" +
				" (select mapkey from bills_warrantypropertyprices where bills_id in (" +
				billsQuery + "))) and p.datesubmitted >= '" + FormatUtility.getDateTimeSQLString(referralDate) + "'";
		
		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		
		for (Object[] result : results) {
			List<String> row = new ArrayList<String>();
			
			// Column positions follow the select list above. The casts assume the driver returns
			// BigInteger for the id and Date for datesubmitted.
			BigInteger propertyId = (BigInteger) result[0];
			Date dateSubmitted = (Date) result[1];
			String street = (String) result[2];
			String city = (String) result[3];
			String state = (String) result[4];
			String companyName = (String) result[5];
			String contactName = (String) result[6];
			
			row.add(propertyId.toString());
			row.add(FormatUtility.getDateString(dateSubmitted));
			row.add(street);
			row.add(city);
			row.add(state);
			row.add("" + companyId);
			row.add(companyName);
			row.add(contactName);
			// Eligibility here is tested against each submission's own date, not the report start.
			// For example, with the first paid submission on day 0 and the report starting on day
			// 400, the company is listed, but a submission made on day 430 shows "0".
			row.add(isCommissionEligible(firstSubmissionDate, dateSubmitted) ? DEFAULT_COMMISSION : "0");
			
			rows.add(row);
		}

		return rows;
	}

	private List<String> getPaidSubmissionsSheetHeadings() {
		List<String> headings = new ArrayList<String>();
		
		headings.add("Property Id");
		headings.add("Date Submitted");
		headings.add("Street");
		headings.add("City");
		headings.add("State");
		headings.add("Company Id");
		headings.add("Company Name");
		headings.add("Contact Name");
		headings.add("Commission");
		
		return headings;
	}

	/**
	 * Lists every referred company, including those with no paid submission. For those, the
	 * eligibility column shows YES, because a null first date counts as eligible.
	 */
	private List<List<String>> getCompaniesSheet() {
		List<List<String>> rows = new ArrayList<List<String>>();
		
		PersistenceInterface pi = new PersistenceInterface();
		
		rows.add(getCompaniesSheetHeadings());
		
		for (Map.Entry<Long, Date> companyEntry : firstSubmissionDates.entrySet()) {
			List<String> row = new ArrayList<String>();
			
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyEntry.getKey(), BillableGroup.class);
			
			row.add("" + company.getId());
			row.add(company.getCompanyName());
			row.add(company.getContactName());
			row.add(company.getEmail());
			row.add(FormatUtility.formatPhoneNumber(company.getPhoneNumber()));
			row.add(FormatUtility.formatPhoneNumber(company.getCellPhoneNumber()));
			row.add(FormatUtility.getDateString(company.getOneOnOne()));
			row.add(company.isOneOnOneComplete() ? "YES" : "NO");
			row.add(FormatUtility.getDateString(companyEntry.getValue()));
			row.add(isCommissionEligible(companyEntry.getValue(), getReportStartDate()) ? "YES" : "NO");
			
			rows.add(row);
		}
		
		pi.close();
		
		return rows;
	}

	/**
	 * Returns true for a null first date, or when the target falls strictly before the first date
	 * plus the window length.
	 */
	private boolean isCommissionEligible(Date firstSubmissionDate, Date targetDate) {
		boolean commissionEligible = false;
	
		if (firstSubmissionDate == null) {
			commissionEligible = true;
		} else if (new DateTime(firstSubmissionDate).plusDays(COMMISSION_PERIOD_DAYS).toDate().after(targetDate)) {
			commissionEligible = true;
		}
		
		return commissionEligible;
	}

	private List<String> getCompaniesSheetHeadings() {
		List<String> headings = new ArrayList<String>();
		
		headings.add("ID");
		headings.add("Company Name");
		headings.add("Contact Name");
		headings.add("Email");
		headings.add("Phone #");
		headings.add("Cell Phone #");
		headings.add("1 on 1 Date");
		headings.add("1 on 1 Complete");
		headings.add("1st Submission");
		headings.add("Commission Eligible");
		
		return headings;
	}

	/**
	 * Must run before any sheet builder, because all of them iterate the maps filled here.
	 */
	private void initializeFirstSubmissionDate() {
		PersistenceInterface pi = new PersistenceInterface();
		
		// The change event conditions sit in the join, so companies with no matching change event are kept.
		// min(changedate) is the earliest time referredById was set to DAVID_COOK_COMPANY_ID, up
		// to the report end date.
		String query = "select c.id, c.signupdate, min(fce.changedate) from billablegroups c left join fieldchangevent fce on fce.objectid=c.id" +
				" and fce.fieldname='referredById' and fce.newvalue='" + DAVID_COOK_COMPANY_ID + "'" +
				" and fce.changedate <= '" + FormatUtility.getDateTimeSQLString(getReportEndDate()) + "'" +
				" where c.referredbyid=" + DAVID_COOK_COMPANY_ID + " group by 1 order by c.companyname";
		
		@SuppressWarnings("unchecked")
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		
		// The maps are rebuilt on each construction, so rows from an earlier instance do not
		// linger.
		firstSubmissionDates = new LinkedHashMap<Long, Date>();
		firstSubmissionPaidDates = new LinkedHashMap<Long, Date>();
		referralDates = new LinkedHashMap<Long, Date>();
		
		for (Object[] result : results) {
			long companyId = ((BigInteger) result[0]).longValue();
			Date signupDate = (Date) result[1];
			// With no matching change event, the left join yields a null minimum, and the signup
			// date is used as the referral date instead.
			Date referralDate = result[2] != null ? (Date) result[2] : signupDate;
			
			Date[] firstSubmissionDatesArray = getFirstSubmissionDates(pi, companyId, referralDate);
			
			log.info("Located referral date for " + companyId + " of " + FormatUtility.getDateString(referralDate) + " and signup date " + signupDate);
			
			referralDates.put(companyId, referralDate);
			firstSubmissionDates.put(companyId, firstSubmissionDatesArray[0]);
			firstSubmissionPaidDates.put(companyId, firstSubmissionDatesArray[1]);
		}
		
		pi.close();
	}
	
	/**
	 * Scans submissions oldest first from the referral date on, and stops at the first applicable
	 * property that has a paid date. Returns [submitted date, paid date]; both are null when none
	 * qualifies.
	 */
	private Date[] getFirstSubmissionDates(PersistenceInterface pi, long companyId, Date referralDate) {
		Date firstSubmissionDate = null;
		Date firstSubmissionPaidDate = null;
		
		String query = "select id from newproperties where company=" + companyId + " and datesubmitted >= '" + FormatUtility.getDateTimeSQLString(referralDate) + "' order by datesubmitted asc";
		
		@SuppressWarnings("unchecked")
		List<BigInteger> propertyIds = pi.getSession().createSQLQuery(query).list();
		
		for (BigInteger propertyId : propertyIds) {
			
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId.longValue(), ResidentialProperty.class);
			
			boolean applicableSubmission = isApplicableSubmission(property);
			
			Date paidSubmissionDate = applicableSubmission ? getPaidSubmissionInfo(pi, property) : null;
			
			if (paidSubmissionDate != null) {
				firstSubmissionDate = property.getDateSubmitted();
				firstSubmissionPaidDate = paidSubmissionDate;
				
				log.info("Located first submission date of " + FormatUtility.getDateString(firstSubmissionDate) + 
						" and first submission paid date of " + FormatUtility.getDateString(firstSubmissionPaidDate) + " for company " + companyId + " on property " + property.getId());
				
				break;
			}
		}
		
		return new Date[] {firstSubmissionDate, firstSubmissionPaidDate};
	}
	
	/**
	 * A property counts as paid either when its lead's first campaign assignment has a sent date,
	 * which then becomes the paid date, or when an invoice bills it a positive amount, in which
	 * case the paid date is that invoice's closing date. Otherwise it returns null.
	 */
	private Date getPaidSubmissionInfo(PersistenceInterface pi, ResidentialProperty property) {
		boolean leadSold = property.getLead() != null && property.getLead().getCampaignAssignments().size() > 0 && property.getLead().getCampaignAssignments().get(0).getLeadSent() != null;
		
		// The invoice lookup runs even for sold leads, but its amount is then ignored.
		Object[] paidInvoiceInfos = getPaidInvoiceInfos(pi, property);

		float amountBilled = leadSold ? 0 : (Float) paidInvoiceInfos[0];
		
		Date invoicePaidDate = (Date) paidInvoiceInfos[1];
		
		Date paidDate = null;
		
		if (leadSold) {
			paidDate = property.getLead().getCampaignAssignments().get(0).getLeadSent();
		} else if (amountBilled > 0) {
			paidDate = invoicePaidDate;
		}
		
		return paidDate;
	}
	
	/**
	 * Searches the company's reviewed invoices for the month of submission. The amount resets for
	 * each invoice, and the scan stops at the first invoice whose total for this property is
	 * positive. If none is positive, the amount is 0 with the last invoice's closing date, which
	 * the caller ignores. With an empty list it returns {0, null}.
	 */
	private Object[] getPaidInvoiceInfos(PersistenceInterface pi, ResidentialProperty property) {
		List<Invoice> invoices = getInvoices(pi, property.getCompany().getId(), property.getDateSubmitted());
		
		float amountBilled = 0;
		
		Date paidDate = null;
		
		invoices: for (Invoice invoice : invoices) {
			amountBilled = 0;
			
			paidDate = invoice.getDateClosed();
			
			// Inspection prices are keyed by property id; the product maps below are keyed by
			// product id.
			if (invoice.getInspectionPropertyPrices().containsKey(property.getId())) {
				amountBilled += invoice.getInspectionPropertyPrices().get(property.getId());
			}
			
			for (Product product : property.getProducts()) {
				log.info("Checking invoice " + invoice.getId() + " for amount billed on product " + product.getId());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getBuyBackGuarantees());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getMoldSafePropertyPrices());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getNxtStructuralWarranties());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getRadonPropertyPrices());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getRecallChekPropertyPrices());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getSewerGuardPropertyPrices());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getTermitePropertyPrices());
				
				amountBilled += getAmountBilled(product.getId(), invoice.getWarrantyPropertyPrices());
			}
			
			if (amountBilled > 0) {
				break invoices;
			}
		}
		
		return new Object[]{amountBilled, paidDate};
	}

	/**
	 * Returns 0 when the product has no entry in the given price map.
	 */
	private float getAmountBilled(long productId, Map<Long, Float> propertyPrices) {
		float amountBilled = propertyPrices.containsKey(productId) ? propertyPrices.get(productId) : 0;
		
		return amountBilled;
	}

	/**
	 * Matches invoices whose startDate equals the start of the submission's month. For example, a
	 * submission on the 17th finds invoices starting on the 1st of that month.
	 */
	@SuppressWarnings("unchecked")
	private List<Invoice> getInvoices(PersistenceInterface pi, long companyId, Date dateSubmitted) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("startDate", FormatUtility.adjustDateBeginningOfMonth(dateSubmitted), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("reviewed", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("companyId", companyId, SearchCriteria.searchTypes.EQUALITY));
		
		return pi.searchClassByCriteria(Invoice.class, constraints);
	}
	
	/**
	 * Returns true as soon as the property has any one applicable product.
	 */
	private boolean isApplicableSubmission(ResidentialProperty property) {
		boolean applicableSubmission = false;
		
		for (Product product : applicableProducts) {
			if (property.getProduct(product.getServiceId()) != null) {
				applicableSubmission = true;
				break;
			}
		}
		
		return applicableSubmission;
	}

	public Date getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(Date reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public Date getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(Date reportEndDate) {
		this.reportEndDate = reportEndDate;
	}
	
	private String getReportStartDateString() {
		return FormatUtility.getDateTimeSQLString(getReportStartDate());
	}

	private String getReportEndDateString() {
		return FormatUtility.getDateTimeSQLString(getReportEndDate());
	}

	/**
	 * Builds one sheet per given month start, covering that date through the end of its month.
	 * Each tab is named by the date string with slashes removed. The id spreadsheet is read again
	 * for every month.
	 */
	public static void sendUntrackedAccountsReport(String untrackedCompanyIdsFile, Date[] datesByMonth) throws BiffException, FileNotFoundException, IOException {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		
		PersistenceInterface pi = new PersistenceInterface();
		
		for (Date date : datesByMonth) {
			sheets.put(FormatUtility.getDateString(date).replaceAll("/", ""), getUntrackedAccountsReport(pi, untrackedCompanyIdsFile, date, FormatUtility.adjustDateEndOfMonth(date)));
		}
		
		pi.close();
		
		ReportsGenerator.sendReport("recipient1@company.example", "UntrackedAccountsReport.xls", "Untracked Accounts Report", sheets);
	}

	@SuppressWarnings("unchecked")
	private static List<List<String>> getUntrackedAccountsReport(PersistenceInterface pi, String untrackedCompanyIdsFile, Date startDate, Date endDate) throws BiffException, FileNotFoundException, IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		
		List<Long> companyIds = getUntrackedCompanyIdsFromFile(untrackedCompanyIdsFile);
		
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = FormatUtility.getDateTimeSQLString(endDate);
		
		String query = "select c.id, c.companyname, c.contactname, c.email, count(p.id) from newproperties p inner join billablegroups c on c.id=p.company where p.company in (" + StringUtils.join(companyIds, ", ") + ")" +
			" and p.datesubmitted between '" + startDateString + "' and '" + endDateString + "' group by 1,2,3,4 order by 2";
		
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		
		rows.add(getUntrackedAccountsReportHeaders());
		
		for (Object[] result : results) {
			List<String> row = new ArrayList<String>();
			
			row.add("" + result[0]);
			row.add("" + result[1]);
			row.add("" + result[2]);
			row.add("" + result[3]);
			row.add("" + result[4]);
			
			rows.add(row);
		}
		
		return rows;
	}

	/**
	 * Reads the "COMPANYID" column of each row; Long.parseLong throws NumberFormatException when a
	 * value is missing or not numeric.
	 */
	private static List<Long> getUntrackedCompanyIdsFromFile(String fileName) throws BiffException, FileNotFoundException, IOException {
		List<Map<String, String>> rows = new GenericExcelReader().getRowMaps(new FileInputStream(fileName));
		
		List<Long> companyIds = new ArrayList<Long>();
		
		for (Map<String, String> row : rows) {
			long companyId = Long.parseLong(row.get("COMPANYID"));
			
			companyIds.add(companyId);
		}
		
		return companyIds;
	}

	private static List<String> getUntrackedAccountsReportHeaders() {
		// The five headings line up with the five selected columns of the untracked query.
		return Arrays.asList("Id", "Company Name", "Contact Name", "Email", "Submissions");
	}
}
