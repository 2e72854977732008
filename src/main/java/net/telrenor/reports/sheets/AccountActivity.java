/*
 * Builds the sheets of a daily account activity spreadsheet as an ordered map from sheet name to
 * rows of string cells, each sheet starting with a header row. getSheets opens one
 * PersistenceInterface and passes it to every query, and closes it in a finally block. It first
 * runs the one-on-one and new-company searches, then adds inactivity sheets for three products.
 * Inactivity comes from counting each company's valid submissions in nested windows of 14, 30, 60,
 * 180 and 365 days ending at the given date, and placing each enabled company under the longest
 * window in which it has none. The NEW sheets repeat this for the day before and keep only
 * companies that entered a bucket since then.
 */
package net.telrenor.reports.sheets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AccountActivity {

	private static Logger log = Logger.getLogger(AccountActivity.class);

	/**
	 * Window lengths in days, each paired with the key of the same length below; getActivityMap
	 * and getSheets use them as lookback distances from the reference date.
	 */
	public static final int TWO_WEEKS_DAYS = 14;
	public static final int ONE_MONTH_DAYS = 30;
	public static final int TWO_MONTH_DAYS = 60;
	public static final int SIX_MONTH_DAYS = 180;
	public static final int YEAR_DAYS = 365;

	/**
	 * These labels are at once the window keys in the per-company activity maps, the bucket keys
	 * in the inactivity maps, suffixes of the inactivity sheet names and the activity column
	 * headers, so changing one renames sheets and columns together.
	 */
	public static final String TWO_WEEKS_KEY = "14 Days";
	public static final String ONE_MONTH_KEY = "30 Days";
	public static final String TWO_MONTH_KEY = "60 Days";
	public static final String SIX_MONTH_KEY = "180 Days";
	public static final String YEAR_KEY = "12 Months";

	/**
	 * Longest to shortest: initializeProductInactivityMap inserts buckets in this order, so each
	 * product's inactivity sheets appear in this order too.
	 */
	public static final String[] INACTIVITY_KEYS = new String[] { YEAR_KEY, SIX_MONTH_KEY, TWO_MONTH_KEY, ONE_MONTH_KEY, TWO_WEEKS_KEY };

	private static Product[] products = new Product[] { new RecallChek(), new LimitedWarranty(), new Lead() };

	/**
	 * Field names handed to getProductEnabledCompaniesConstraints as the boolean flag a company
	 * must have set to true.
	 */
	private static final String WARRANTY_ENABLED = "warrantyEnabled";
	private static final String RECALLCHEK_ENABLED = "recallchekEnabled";

	/**
	 * Evaluated on each call, so the title and file name carry the day before the call, however
	 * long the class has been loaded.
	 */
	public static Date getYesterday() {
		return new org.joda.time.DateTime().minusDays(1).toDate();
	}

	/**
	 * For example, with yesterday formatted by FormatUtility as D the title is "Account Activity
	 * D" and the file name adds ".xls".
	 */
	public static String getTitle() {
		return "Account Activity " + FormatUtility.getDateString(getYesterday());
	}

	public static String getFileName() {
		return getTitle() + ".xls";
	}

	/**
	 * first is the reference date that ends every window. The LinkedHashMap keeps put order, so
	 * sheets come out as the four one-on-one and new-company sheets, then the NEW inactivity
	 * sheets, then the full inactivity sheets.
	 */
	public static Map<String, List<List<String>>> getSheets(Date first) {
		PersistenceInterface pi = null;
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		try {
			pi = new PersistenceInterface();

			// Example: first on 31 January gives twoWeeksOut 17 January and oneMonthOut 1 January.
			Date twoWeeksOut = new DateTime(first).minusDays(TWO_WEEKS_DAYS).toDate();
			Date oneMonthOut = new DateTime(first).minusDays(ONE_MONTH_DAYS).toDate();

			// One-on-ones completed with a date from oneMonthOut to first, newest first.
			List<BillableGroup> completedOneOnOnes = pi.searchClassByCriteria(BillableGroup.class, getCompletedOneOnOnesConstraints(oneMonthOut, first));

			List<BillableGroup> newCompanies = pi.searchClassByCriteria(BillableGroup.class, getNewCompanyConstraints(first));

			// Only one-on-ones completed between 30 and 14 days before first, so each has had at
			// least two weeks in which to show submissions.
			List<BillableGroup> completedOneOnOnes2WeeksTo1Month = pi.searchClassByCriteria(BillableGroup.class, getCompletedOneOnOnesConstraints(oneMonthOut, twoWeeksOut));

			// Empty exclusion list, so every company from the 14-to-30-day list is checked.
			List<BillableGroup> inactiveOneOnOnes = inactiveCompanies(completedOneOnOnes2WeeksTo1Month, first, TWO_WEEKS_DAYS, pi, new ArrayList<BillableGroup>());
			List<BillableGroup> scheduled1On1s = pi.searchClassByCriteria(BillableGroup.class, getScheduledOneOnOnesConstraints());

			sheets.put("Scheduled 1 on 1s", getCompanyRows(scheduled1On1s));
			sheets.put("Inactive 1 on 1s", getCompanyRows(inactiveOneOnOnes));
			sheets.put("New Companies", getCompanyRows(newCompanies));
			sheets.put("One on Ones Last 30 Days", getCompanyRows(completedOneOnOnes));

			// Each of these two calls rebuilds both today's and yesterday's activity and
			// inactivity maps, so those queries run twice per report. The "NEW - " prefix keeps
			// the first call's sheet names apart from the second's.
			sheets.putAll(getInactiveCompanySheets(pi, first, true));
			sheets.putAll(getInactiveCompanySheets(pi, first, false));
		} finally {
			// pi is still null only when the constructor threw; otherwise the connection is closed
			// whether or not a query fails, and any exception still propagates.
			if (pi != null) {
				pi.close();
			}
		}
		return sheets;
	}

	/**
	 * todaysActivityMap and yesterdaysActivityMap start empty and are filled by getInactivityMap
	 * as a side effect. Rows on every sheet, NEW ones included, show today's counts. Sheet names
	 * look like "NEW - Warranty Inactive 60 Days" or "Inactive 14 Days" after the product's
	 * service name.
	 */
	private static Map<String, List<List<String>>> getInactiveCompanySheets(PersistenceInterface pi, Date first, boolean onlyNew) {
		Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
		Map<String, Map<Long, Map<String, Integer>>> todaysActivityMap = new LinkedHashMap<String, Map<Long, Map<String,Integer>>>();
		Map<String, Map<Long, Map<String, Integer>>> yesterdaysActivityMap = new LinkedHashMap<String, Map<Long, Map<String,Integer>>>();
		// Yesterday is first minus one day, so every window shifts back by a day.
		Map<String, Map<String, List<BillableGroup>>> todaysInactivityMap = getInactivityMap(todaysActivityMap,pi, first);
		Map<String, Map<String, List<BillableGroup>>> yesterdaysInactivityMap = getInactivityMap(yesterdaysActivityMap, pi, new org.joda.time.DateTime(first).minusDays(1).toDate());
		Map<String, Map<String, List<BillableGroup>>> inactivityMap = onlyNew ? subtractInactivityMaps(todaysInactivityMap, yesterdaysInactivityMap) : todaysInactivityMap;
		for (Map.Entry<String, Map<String, List<BillableGroup>>> productEntry: inactivityMap.entrySet()) {
			Map<String, List<BillableGroup>> inactivePeriodMap = productEntry.getValue();
			String productName = productEntry.getKey();
			for (Map.Entry<String, List<BillableGroup>> periodEntry: inactivePeriodMap.entrySet()) {
				String label = onlyNew ? "NEW - " : "";
				// The limited warranty product is labelled "Warranty" rather than by its service
				// name.
				if (new LimitedWarranty().getServiceName().equals(productName)) {
					sheets.put(label + "Warranty Inactive " + periodEntry.getKey(), getCompanyRows(periodEntry.getValue(), todaysActivityMap.get(productName)));
				} else {
					sheets.put(label + productName + " Inactive " + periodEntry.getKey(), getCompanyRows(periodEntry.getValue(), todaysActivityMap.get(productName)));
				}
			}
		}
		return sheets;
	}

	// Keeps only the companies that are inactive today but were not in the same period yesterday
	private static Map<String, Map<String, List<BillableGroup>>> subtractInactivityMaps(Map<String, Map<String, List<BillableGroup>>> todaysMap, Map<String, Map<String, List<BillableGroup>>> yesterdaysMap) {
		Map<String, Map<String, List<BillableGroup>>> inactivityMap = new LinkedHashMap<String, Map<String, List<BillableGroup>>>();
		for (Map.Entry<String, Map<String, List<BillableGroup>>> todaysEntry: todaysMap.entrySet()) {
			Map<String, List<BillableGroup>> todaysInactivity = todaysEntry.getValue();
			String product = todaysEntry.getKey();
			Map<String, List<BillableGroup>> yesterdaysInactivity = yesterdaysMap.get(product);
			for (Map.Entry<String, List<BillableGroup>> todaysInactivityEntry: todaysInactivity.entrySet()) {
				String date = todaysInactivityEntry.getKey();
				List<BillableGroup> inactiveCompanies = todaysInactivityEntry.getValue();
				// Both maps come from getInactivityMap with the same product keys and prefilled
				// buckets, so this lookup finds a list. Membership relies on BillableGroup
				// equality.
				List<BillableGroup> yesterdaysCompanies = yesterdaysInactivity.get(date);
				if (yesterdaysCompanies != null) {
					for (BillableGroup company: inactiveCompanies) {
						if (!yesterdaysCompanies.contains(company)) {
							if (!inactivityMap.containsKey(product)) {
								inactivityMap.put(product, new LinkedHashMap<String, List<BillableGroup>>());
							}
							if (!inactivityMap.get(product).containsKey(date)) {
								inactivityMap.get(product).put(date, new ArrayList<BillableGroup>());
							}
							inactivityMap.get(product).get(date).add(company);
						}
					}
				}
			}
		}
		return inactivityMap;
	}

	/**
	 * Fills the caller's activityMap with product service name to company activity counts, and
	 * returns product service name to bucket to inactive companies. The enabled-company searches
	 * do not depend on first, so they return the same companies for both dates.
	 */
	private static Map<String, Map<String, List<BillableGroup>>> getInactivityMap(Map<String, Map<Long, Map<String, Integer>>> activityMap, PersistenceInterface pi, Date first) {
		Map<String, Map<String, List<BillableGroup>>> inactivityMap = initializeInactivityMap();
		activityMap.put(new RecallChek().getServiceName(), getActivityMap(pi, first, RecallChek.class));
		activityMap.put(new LimitedWarranty().getServiceName(), getActivityMap(pi, first, LimitedWarranty.class));
		activityMap.put(new Lead().getServiceName(), getActivityMap(pi, first, Lead.class));
		List<BillableGroup> rcCompaniesEnabled = pi.searchClassByCriteria(BillableGroup.class, getProductEnabledCompaniesConstraints(RECALLCHEK_ENABLED, ""));
		List<BillableGroup> warrantyEnabledCompanies = pi.searchClassByCriteria(BillableGroup.class, getProductEnabledCompaniesConstraints(WARRANTY_ENABLED, ""));
		// Lead companies are those whose newLeadsProgram is marked active, not those with a
		// product flag.
		List<BillableGroup> leadsEnabledCompanies = pi.searchClassByCriteria(BillableGroup.class, getActiveLeadsCompaniesConstraints());
		inactivityMap.get(new Lead().getServiceName()).putAll(determineInactivityByProduct(leadsEnabledCompanies, activityMap.get(new Lead().getServiceName())));
		inactivityMap.get(new LimitedWarranty().getServiceName()).putAll(determineInactivityByProduct(warrantyEnabledCompanies, activityMap.get(new LimitedWarranty().getServiceName())));
		inactivityMap.get(new RecallChek().getServiceName()).putAll(determineInactivityByProduct(rcCompaniesEnabled, activityMap.get(new RecallChek().getServiceName())));
		return inactivityMap;
	}

	private static Map<String, Map<String, List<BillableGroup>>> initializeInactivityMap() {
		Map<String, Map<String, List<BillableGroup>>> inactivityMap = new LinkedHashMap<String, Map<String, List<BillableGroup>>>();
		inactivityMap.put(new Lead().getServiceName(), new LinkedHashMap<String, List<BillableGroup>>());
		inactivityMap.put(new LimitedWarranty().getServiceName(), new LinkedHashMap<String, List<BillableGroup>>());
		inactivityMap.put(new RecallChek().getServiceName(), new LinkedHashMap<String, List<BillableGroup>>());
		return inactivityMap;
	}

	/**
	 * The windows nest, so a company with submissions in a shorter window also has them in every
	 * longer one, and the first missing key from longest to shortest is its bucket. Example:
	 * counts {365 Days: 3, 180 Days: 1} with no 60 Days key put the company under 60 Days. A
	 * company with counts in all five windows lands in no bucket. A company absent from
	 * activityMap had no submissions within a year.
	 */
	private static Map<String, List<BillableGroup>> determineInactivityByProduct(List<BillableGroup> companies, Map<Long, Map<String, Integer>> activityMap) {
		Map<String, List<BillableGroup>> inactiveCompanies = initializeProductInactivityMap();
		for (BillableGroup company : companies) {
			long companyId = company.getId();
			if (!activityMap.containsKey(companyId)) {
				log.info("Company " + companyId + " has been inactive for over a year");
				inactiveCompanies.get(YEAR_KEY).add(company);
			} else if (!activityMap.get(companyId).containsKey(SIX_MONTH_KEY)) {
				log.info("Company " + companyId + " has been inactive for over six months");
				inactiveCompanies.get(SIX_MONTH_KEY).add(company);
			} else if (!activityMap.get(companyId).containsKey(TWO_MONTH_KEY)) {
				log.info("Company " + companyId + " has been inactive for over 2 months");
				inactiveCompanies.get(TWO_MONTH_KEY).add(company);
			} else if (!activityMap.get(companyId).containsKey(ONE_MONTH_KEY)) {
				log.info("Company " + companyId + " has been inactive for over 1 months");
				inactiveCompanies.get(ONE_MONTH_KEY).add(company);
			} else if (!activityMap.get(companyId).containsKey(TWO_WEEKS_KEY)) {
				log.info("Company " + companyId + " has been inactive for over two weeks");
				inactiveCompanies.get(TWO_WEEKS_KEY).add(company);
			}			
		}
		return inactiveCompanies;
	}

	/**
	 * Every window key gets an empty list up front, so the get calls in
	 * determineInactivityByProduct never return null.
	 */
	private static Map<String, List<BillableGroup>> initializeProductInactivityMap() {
		Map<String, List<BillableGroup>> inactiveCompanies = new LinkedHashMap<String, List<BillableGroup>>();
		for (String inactivityKey : INACTIVITY_KEYS) {
			inactiveCompanies.put(inactivityKey, new ArrayList<BillableGroup>());
		}
		return inactiveCompanies;
	}

	private static List<SearchCriteria> getActiveLeadsCompaniesConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("newLeadsProgram", "newLeadsProgram", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("newLeadsProgram.active", true, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}

	/**
	 * Enabled companies, ordered by name, leaving out accounts with Do_Not_Call status.
	 */
	private static List<SearchCriteria> getProductEnabledCompaniesConstraints(String enabledFieldName, String submissionSettingFieldName) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria(enabledFieldName, true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("accountStatus", BillableGroup.AccountStatus.Do_Not_Call, SearchCriteria.searchTypes.INEQUALITY));
		return constraints;
	}

	/**
	 * Five count queries per product. In the result each company id maps to window keys with their
	 * counts, and a key appears only where that window's query returned a row for the company.
	 */
	private static Map<Long, Map<String, Integer>> getActivityMap(PersistenceInterface pi, Date first, Class productClass) {
		Map<Long, Map<String, Integer>> activityMap = new HashMap<Long, Map<String, Integer>>();
		List<Object[]> last14Days = getCompanySubmissions(first, TWO_WEEKS_DAYS, pi, productClass);
		List<Object[]> lastMonth = getCompanySubmissions(first, ONE_MONTH_DAYS, pi, productClass);
		List<Object[]> last2Months = getCompanySubmissions(first, TWO_MONTH_DAYS, pi, productClass);
		List<Object[]> last6Months = getCompanySubmissions(first, SIX_MONTH_DAYS, pi, productClass);
		List<Object[]> lastYear = getCompanySubmissions(first, YEAR_DAYS, pi, productClass);
		updateCompanyActivity(activityMap, TWO_WEEKS_KEY, last14Days);
		updateCompanyActivity(activityMap, ONE_MONTH_KEY, lastMonth);
		updateCompanyActivity(activityMap, TWO_MONTH_KEY, last2Months);
		updateCompanyActivity(activityMap, SIX_MONTH_KEY, last6Months);
		updateCompanyActivity(activityMap, YEAR_KEY, lastYear);
		return activityMap;
	}

	/**
	 * Each result row is read as a Long company id in element 0 and an Integer count in element 1;
	 * other types throw ClassCastException. A later window adds its own key without touching keys
	 * already stored for the company.
	 */
	private static void updateCompanyActivity(Map<Long, Map<String, Integer>> activityMap, String countKey, List<Object[]> counts) {
		for (Object[] objectArray : counts) {
			long companyId = (Long) objectArray[0];
			int count = (Integer) objectArray[1];
			if (!activityMap.containsKey(companyId)) {
				activityMap.put(companyId, new HashMap<String, Integer>());
			}
			activityMap.get(companyId).put(countKey, count);
		}
	}

	/**
	 * A later company with the same id replaces an earlier one.
	 */
	private static Map<Long, BillableGroup> getCompanyMapById(List<BillableGroup> companies) {
		Map<Long, BillableGroup> companyIdMap = new HashMap<Long, BillableGroup>();
		for (BillableGroup company : companies) {
			companyIdMap.put(company.getId(), company);
		}
		return companyIdMap;
	}

	/**
	 * Window from first minus daysActive to first, e.g. 30 days before 31 January gives 1 January
	 * to 31 January.
	 */
	private static List<Object[]> getCompanySubmissions(Date first, int daysActive, PersistenceInterface pi, Class productClass) {
		DateTime today = new DateTime(first);
		DateTime inactiveBoundary = today.minusDays(daysActive);
		List<SearchCriteria> constraints = getCompanySubmissionsByDateSearchCriteria(inactiveBoundary.toDate(), today.toDate());
		return pi.searchClassByCriteria(productClass, constraints);
	}

	/**
	 * Valid submissions are joined through property to company, grouped by company id and counted,
	 * giving the id and count pairs that updateCompanyActivity reads.
	 */
	private static List<SearchCriteria> getCompanySubmissionsByDateSearchCriteria(Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", "company.id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("id", "company", SearchCriteria.searchTypes.COUNT));
		return constraints;
	}

	/**
	 * Runs one count query per company against ResidentialProperty, over dateSubmitted from first
	 * minus daysInactive to first. A company goes into the result only when that count is zero,
	 * and companies in exclusions are skipped without a query.
	 */
	private static List<BillableGroup> inactiveCompanies(List<BillableGroup> companies, Date first, int daysInactive, PersistenceInterface pi, List<BillableGroup> exclusions) {
		List<BillableGroup> inactiveCompanies = new ArrayList<BillableGroup>();
		DateTime today = new DateTime(first);
		DateTime inactiveBoundary = today.minusDays(daysInactive);
		for (BillableGroup company : companies) {
			if (exclusions.contains(company)) {
				continue;
			}
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			SearchCriteria constraint = new SearchCriteria("dateSubmitted", inactiveBoundary.toDate(), SearchCriteria.searchTypes.DATE);
			constraint.setValue2(today.toDate());
			constraints.add(constraint);
			constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("company.accountStatus", BillableGroup.AccountStatus.Do_Not_Call, SearchCriteria.searchTypes.INEQUALITY));
			constraints.add(new SearchCriteria("company", company, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("id", "company", SearchCriteria.searchTypes.COUNT));
			// Reads the first result element as the Integer count.
			int count = (Integer) pi.searchClassByCriteria(ResidentialProperty.class, constraints).get(0);
			if (count == 0) {
				inactiveCompanies.add(company);
			}
		}
		return inactiveCompanies;
	}

	/**
	 * One row per company, with nine columns in the order of getCompanyHeaders. Service flags
	 * become YES or NO, and a company without a leads program gets an empty cell.
	 */
	private static List<List<String>> getCompanyRows(List<BillableGroup> companies) {
		List<List<String>> rows = new ArrayList<List<String>>();
		rows.add(getCompanyHeaders());
		for (BillableGroup company : companies) {
			List<String> row = new ArrayList<String>();
			row.add(company.getCompanyName());
			row.add(company.getContactName());
			row.add(company.getPhoneNumber());
			row.add(company.getEmail());
			row.add(company.getEnabledServices().contains("recallchek") ? "YES" : "NO");
			row.add(company.getEnabledServices().contains("limitedWarranty") ? "YES" : "NO");
			row.add(company.getNewLeadsProgram() != null ? company.getNewLeadsProgram().getProgramName() : "");
			row.add(company.getAccountStatus().toString());
			row.add(FormatUtility.getDateString(company.getOneOnOne()));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Same nine columns plus five activity counts in window order from 14 Days to 12 Months.
	 * getCompanyHeaders returns a new list on every call, so adding the activity headers changes
	 * no other sheet's header row.
	 */
	private static List<List<String>> getCompanyRows(List<BillableGroup> companies, Map<Long, Map<String, Integer>> activityMap) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> headers = getCompanyHeaders();
		headers.addAll(getCompanyActivityHeaders());
		rows.add(headers);
		for (BillableGroup company : companies) {
			List<String> row = new ArrayList<String>();
			long companyId = company.getId();
			// Null for companies with no submissions in the last year; setActivity then writes
			// zeros.
			Map<String, Integer> activity = activityMap.get(companyId);
			row.add(company.getCompanyName());
			row.add(company.getContactName());
			row.add(company.getPhoneNumber());
			row.add(company.getEmail());
			row.add(company.getEnabledServices().contains("recallchek") ? "YES" : "NO");
			row.add(company.getEnabledServices().contains("limitedWarranty") ? "YES" : "NO");
			row.add(company.getNewLeadsProgram() != null ? company.getNewLeadsProgram().getProgramName() : "");
			row.add(company.getAccountStatus().toString());
			row.add(FormatUtility.getDateString(company.getOneOnOne()));
			setActivity(activity, row, TWO_WEEKS_KEY);
			setActivity(activity, row, ONE_MONTH_KEY);
			setActivity(activity, row, TWO_MONTH_KEY);
			setActivity(activity, row, SIX_MONTH_KEY);
			setActivity(activity, row, YEAR_KEY);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A missing map or a missing window key both show as "0", so an empty window and a window with
	 * no company row look the same.
	 */
	private static void setActivity(Map<String, Integer> activity, List<String> row, String key) {
		if (activity != null && activity.containsKey(key)) {
			row.add("" + activity.get(key));
		} else {
			row.add("0");
		}
	}

	/**
	 * Must match the order of the setActivity calls in getCompanyRows, or counts land under the
	 * wrong header.
	 */
	private static List<String> getCompanyActivityHeaders() {
		List<String> headers = new ArrayList<String>();
		headers.add(TWO_WEEKS_KEY);
		headers.add(ONE_MONTH_KEY);
		headers.add(TWO_MONTH_KEY);
		headers.add(SIX_MONTH_KEY);
		headers.add(YEAR_KEY);
		return headers;
	}

	/**
	 * "RC" and "90 Day" head the recallchek and limitedWarranty YES/NO cells that getCompanyRows
	 * fills.
	 */
	private static List<String> getCompanyHeaders() {
		List<String> headers = new ArrayList<String>();
		headers.add("Company Name");
		headers.add("Company Contact");
		headers.add("Company Phone");
		headers.add("Company Email");
		headers.add("RC");
		headers.add("90 Day");
		headers.add("Leads Program");
		headers.add("Account Status");
		headers.add("1 on 1 Date");
		return headers;
	}

	/**
	 * Completed one-on-ones with a date from startDate to endDate, newest first.
	 */
	private static List<SearchCriteria> getCompletedOneOnOnesConstraints(Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("oneOnOne", startDate, endDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("oneOnOneComplete", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("oneOnOne", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}

	/**
	 * Any one-on-one that has a date but is not complete, past or future, newest first.
	 */
	private static List<SearchCriteria> getScheduledOneOnOnesConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("oneOnOne", "", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("oneOnOneComplete", false, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("oneOnOne", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}

	/**
	 * Companies whose signupDate falls within the calendar day of first, from its start to its end
	 * as FormatUtility sets them, ordered by name.
	 */
	private static List<SearchCriteria> getNewCompanyConstraints(Date first) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("signupDate", FormatUtility.adjustDateBeginningOfDay(first), FormatUtility.adjustDateEndOfDay(first), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}
	
}
