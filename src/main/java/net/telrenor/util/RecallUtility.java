/*
 * Provides static helpers for the recall-checking and inspection system. It builds a company's
 * HTML dashboard of product submission counts, runs fuzzy recall searches for appliances, and
 * keeps autocomplete lists that are rebuilt every 15 minutes. It also normalizes data-plate and
 * model strings and copies serial-number exclusion lists between recalls that share release
 * numbers. On the dashboard path, getCompanyDashboard calls getCompanyProductsInfo, which builds
 * criteria through getDashboardClassConstraintMap and getProductDashBoardConstraints, runs them
 * through DBSearcher, and turns each result into a three-number row with getProductDashBoard. The
 * static brand, appliance and address caches are shared by every caller, and a brand or appliance
 * refresh always rebuilds both lists together.
 */
package net.telrenor.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.AutoCompleteValue;
import net.telrenor.data.Inspector;
import net.telrenor.data.NameStringPair;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.DBSearcher;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.data.recallchek.fuzzysearch.FuzzySearch;
import net.telrenor.data.recallchek.fuzzysearch.FuzzySearchThread;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.reports.ClassicRecallChekReport;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.reports.Standard2013RecallChekReport;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.encryption.ISGPBEInitializer;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;
import org.jasypt.encryption.pbe.PBEBigIntegerEncryptor;
import org.joda.time.DateTime;

public class RecallUtility {

	private static Logger log = Logger.getLogger(RecallUtility.class);

	/**
	 * Notice keys. getNotices adds the same text as literals rather than through these constants,
	 * so a value changed here must also be changed there.
	 */
	public static final String TN_SMOKE_DETECTOR = "smokeDetectorTN";
	public static final String BLINDS = "blinds";
	public static final String CO = "co";
	public static final String WATER_HEATER = "water heater";
	/**
	 * Maps a company id to a two-slot array: slot 0 is the Date the entry was cached and slot 1 is
	 * its sorted address list. The synchronized wrapper makes each single get or put atomic.
	 */
	private static Map<Long, Object[]> companyAddressCache = Collections.synchronizedMap(new HashMap<Long, Object[]>());
	/**
	 * Both lists stay null until the first getUniqueBrands or getUniqueAppliances call. Each
	 * refresh replaces them with new lists rather than editing the old ones.
	 */
	private static List<String> brands = null;
	private static List<String> appliances = null;
	/**
	 * Age limit in minutes for both the address cache and the brand/appliance cache.
	 */
	private static final int CACHE_REFRESH = 15;
	/**
	 * Guards the staleness check and the rebuild of brands, appliances and cacheUpdated.
	 */
	private static Object lock = new Object();
	/**
	 * Time of the last joint rebuild of brands and appliances. A null value forces a rebuild.
	 */
	private static Date cacheUpdated = null;

	/**
	 * Prints two filterString examples. The first, "Maytag & Jenn-Air" with leaveWords set, prints
	 * "Maytag JennAir" because "&" splits into no non-empty parts. The second prints "W0TR67890".
	 */
	public static void main(String[] args) {
		System.out.println(filterString("Maytag & Jenn-Air", "\\W", true));
		System.out.println(filterString("W0T R678-90", "\\W", false));
	}

	/**
	 * Uses today's date after a round trip through FormatUtility's string form, then steps back to
	 * the first of the month.
	 */
	public static Date getBeginningOfMonth() {
		DateTime current = new DateTime(FormatUtility.getDateFromField(FormatUtility.getDateString(new Date())));
		return getBeginningOfMonth(current);
	}

	/**
	 * A null dt means today. The loop steps back one day at a time until day 1, so the 17th takes
	 * 16 steps back to the 1st.
	 */
	public static Date getBeginningOfMonth(DateTime dt) {
		DateTime current = new DateTime(FormatUtility.getDateFromField(FormatUtility.getDateString(dt != null ? dt.toDate()
		        : new Date())));
		while (current.getDayOfMonth() != 1)
			current = current.minusDays(1);
		return current.toDate();
	}

	/**
	 * Emits a header row with four columns (label, current month, all-time, pre-paid balance),
	 * then one row per entry in getCompanyProductsInfo. Each entry's list supplies the three
	 * numeric cells in that order.
	 */
	public static String getCompanyDashboard(PersistenceInterface pi, BillableGroup company) {
		StringBuilder htmlDashboard = new StringBuilder();
		// The pre-paid orders only decide which purchase link is shown at the end.
		List<PrePaidOrder> prePaidOrders = DatabaseRoutines.getPrePaidOrder(pi, company.getId());
		Map<String, List<Integer>> stats = RecallUtility.getCompanyProductsInfo(pi, company);
		htmlDashboard.append("<table cellspacing=\"20px\"><tr><td  align=center colspan=\"" + (stats.size() + 1)
		        + "\"><h2>Submission Summary</h2></td></tr><tr><td/><th>Current Month</th><th>All-Time</th><th>Pre-Paid Balance</th></tr>");
		for (Map.Entry<String, List<Integer>> entry : stats.entrySet()) {
			htmlDashboard.append("<tr><th align=right >" + entry.getKey() + "</th>");
			for (int statEntry : entry.getValue()) {
				htmlDashboard.append("<th align=center >" + statEntry + "</th>");
			}
			htmlDashboard.append("</tr>");
		}
		// The tier row appears only for companies in a leads program whose maximum tier is above
		// zero.
		if ((company.getNewLeadsProgram() != null) && (company.getNewLeadsProgram().getMaxTier() > 0)) {
			htmlDashboard.append("<tr><th align=\"right\">Tier</th><td></td><td align=\"center\">" + company.getTier() + "</td></tr>");
		}
		htmlDashboard.append("</tr></table>");
		// If pre-paid orders exist, the page shows a request link. Otherwise it shows a savings
		// link, but only for companies outside a leads program. Companies with a leads program and
		// no orders get no link.
		if (prePaidOrders.size() > 0) {
			htmlDashboard
			        .append("<br/><br/><a href=\"/isg/inspectors/RequestPrePaidPurchase\">Click Here to Request a Pre-Paid Order!</a>");
		} else if (company.getNewLeadsProgram() == null) {
			htmlDashboard
			        .append("<br/><br/><a href=\"/isg/inspectors/RequestPrePaidPurchase\">Click Here to Save by Pre-Purchasing your products!</a>");

		}
		return htmlDashboard.toString();
	}

	/**
	 * Returns rows keyed by display label. The LinkedHashMap keeps insertion order, so the table
	 * rows follow the order of the checks below. Each results entry is a list of count lists:
	 * index 0 holds the current month and index 1 holds all time. A product class missing from
	 * results gives null, so an enabled service needs a matching enabled product for
	 * getProductDashBoard to receive data.
	 */
	public static Map<String, List<Integer>> getCompanyProductsInfo(PersistenceInterface pi, BillableGroup company) {
		Date beginDate = getBeginningOfMonth();
		Date endDate = new Date();
		Map<String, List<Integer>> stats = new LinkedHashMap<String, List<Integer>>();
		Map<Class, List<List<SearchCriteria>>> classConstraintsMap = getDashboardClassConstraintMap(company,
		        beginDate, endDate);
		DBSearcher searcher = new DBSearcher();
		Map<Class, List> results = searcher.searchClassByMultipleCriteria(classConstraintsMap);
		if (company.getEnabledServices().contains("limitedWarranty")) {
			String modifier = CompanyUtility.getLimitedWarrantyModifier(company);
			// A non-null modifier gets a leading space. With a warranty duration of 90 and
			// modifier "X", the label becomes "90 Day X"; with no modifier it is "90 Day".
			modifier = modifier != null ? " " + modifier : "";
			stats.put(company.getBillingSettings().getWarrantyDuration() + " Day" + modifier,
			        getProductDashBoard(pi, results.get(LimitedWarranty.class),
			                company.getBillingSettings().getPrepaid90DayWarranties()));
		}
		if (company.getNewLeadsProgram() != null) {
			// Leads pass a pre-paid count of 0, so their balance column always shows 0.
			stats.put("Alarm Leads", getProductDashBoard(pi, results.get(Lead.class), 0));
		}
		if (company.getEnabledServices().contains("moldSafe")) {
			stats.put("MoldSafe",
			        getProductDashBoard(pi, results.get(MoldSafe.class), company.getBillingSettings().getPrepaidMoldSafes()));
		}
		// Tier 3 structural warranties get their own search, with the tier label passed as the
		// modifier so the counts cover only that tier.
		if (company.getEnabledServices().contains("nxtStructuralWarranty")) {
			Map<Class, List<List<SearchCriteria>>> nxtStructuralTier3ConstraintsMap = new HashMap<Class, List<List<SearchCriteria>>>();
			nxtStructuralTier3ConstraintsMap.put(NXTStructuralWarranty.class,
			        getProductDashBoardConstraints(company.getId(), beginDate, endDate, "3 ($100k)"));
			Map<Class, List> tier3Results = searcher.searchClassByMultipleCriteria(nxtStructuralTier3ConstraintsMap);
			stats.put("NXT Structural Tier 3",
			        getProductDashBoard(pi, tier3Results.get(NXTStructuralWarranty.class), 0));
		}
		if (company.getEnabledServices().contains("radonProtection")) {
			stats.put("Radon Protection", getProductDashBoard(pi, results.get(RadonProtectionPlan.class),
			        company.getBillingSettings().getPrepaidRadons()));
		}
		if (company.getEnabledServices().contains("recallchek")) {
			stats.put("RecallChek",
			        getProductDashBoard(pi, results.get(RecallChek.class), company.getBillingSettings().getPrepaidRecallCheks()));
		}
		if (company.getEnabledServices().contains("roofProtectionPlan")) {
			stats.put("Roof Protection Plan", getProductDashBoard(pi, results.get(RoofProtectionPlan.class), 0));
		}
		if (company.getEnabledServices().contains("sewerGuard")) {
			stats.put("SewerGard",
			        getProductDashBoard(pi, results.get(SewerGuard.class), company.getBillingSettings().getPrepaidSewerGuards()));
		}
		if (company.getEnabledServices().contains("termiteProtection")) {
			stats.put("Termite Protection",
			        getProductDashBoard(pi, results.get(TermiteProtectionPlan.class),
			                company.getBillingSettings().getPrepaidTermiteWarranties()));
		}
		// The label contains a link because keys are written unescaped into the row header cell.
		if (company.isDistributor()) {
			stats.put("<a href=\"/isg/inspectors/recallchek/DistributorSummary\">Distributor Commissions</a>",
			        getDistributorDashBoard(pi, company, beginDate, endDate));
		}
		return stats;
	}

	/**
	 * Adds one entry per enabled product class, each holding the same month and all-time criteria
	 * pair. Two products of the same class write the same key.
	 */
	private static Map<Class, List<List<SearchCriteria>>> getDashboardClassConstraintMap(BillableGroup company,
	        Date beginDate, Date endDate) {
		long companyId = company.getId();
		Map<Class, List<List<SearchCriteria>>> classConstraintsMap = new HashMap<Class, List<List<SearchCriteria>>>();
		for (Product product : company.getEnabledProducts()) {
			classConstraintsMap.put(product.getClass(), getProductDashBoardConstraints(companyId, beginDate, endDate, null));
		}
		return classConstraintsMap;
	}

	/**
	 * Counts distinct residential properties submitted in the date range by companies that this
	 * company referred (non-distributor referrals). A property counts only if it has a non-promo
	 * product whose serviceId is recallchek or limitedWarranty. It then adds the counts of each
	 * referred distributor while distributorDepth is above zero. With depth 1, each
	 * sub-distributor is called with depth 0, so only one level below is included.
	 */
	public static int getDistributorCommissions(PersistenceInterface pi, long companyId, Date beginDate, Date endDate,
	        int distributorDepth) {
		List<Long> distributorOwnedCompanies = DatabaseRoutines.getReferredCompanyIds(pi, companyId, false);
		List<Long> distributorOwnedDistributors = DatabaseRoutines.getReferredCompanyIds(pi, companyId, true);
		int count = 0;
		// With no referred companies, this level contributes 0 and no query runs.
		if (distributorOwnedCompanies.size() > 0) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("dateSubmitted", beginDate, searchTypes.DATE);
			searchCriteria.setValue2(endDate);
			constraints.add(searchCriteria);
			// Joins the products collection under the alias "product" so the product.promo and
			// product.serviceId criteria below can refer to it.
			constraints.add(new SearchCriteria("products", "product", searchTypes.ALIAS));
			constraints
			        .add(new SearchCriteria("company", RecallUtility.getCompaniesFromId(distributorOwnedCompanies),
			                searchTypes.IN));
			constraints.add(new SearchCriteria("product.promo", Boolean.valueOf(false), searchTypes.EQUALITY));
			// The OR criterion holds its two alternative equality criteria in value and value2.
			SearchCriteria or = new SearchCriteria("product.serviceId", new SearchCriteria("product.serviceId",
			        "recallchek", searchTypes.EQUALITY), searchTypes.OR);
			or.setValue2(new SearchCriteria("product.serviceId", "limitedWarranty", searchTypes.EQUALITY));
			constraints.add(or);
			// The distinct count on id makes the search return a single Integer, which is read
			// from index 0.
			constraints.add(new SearchCriteria("id", "", searchTypes.DISTINCT_COUNT));
			count = ((Integer) pi.searchClassByCriteria(ResidentialProperty.class, constraints).get(0)).intValue();
		}
		if (distributorDepth > 0) {
			for (Long distributorOwnedDistributor : distributorOwnedDistributors) {
				count += getDistributorCommissions(pi, distributorOwnedDistributor.longValue(), beginDate, endDate,
				        distributorDepth - 1);
			}
		}
		return count;
	}

	/**
	 * Each BillableGroup carries only its id, which is enough for the company IN criterion; every
	 * other field stays unset.
	 */
	public static List<BillableGroup> getCompaniesFromId(List<Long> companyIds) {
		List<BillableGroup> companies = new ArrayList<BillableGroup>();
		for (Long companyId : companyIds) {
			BillableGroup company = new BillableGroup();
			company.setId(companyId.longValue());
			companies.add(company);
		}
		return companies;
	}

	/**
	 * Returns the month criteria first and the all-time criteria second, and getProductDashBoard
	 * reads the results in that order. All-time counting starts at a fixed early date rather than
	 * the company's start.
	 */
	private static List<List<SearchCriteria>> getProductDashBoardConstraints(long companyId, Date beginDate,
	        Date endDate, String modifier) {
		List<List<SearchCriteria>> constraints = new ArrayList<List<SearchCriteria>>();
		constraints.add(DatabaseRoutines.getProductsCountByCompanyConstraints(beginDate, endDate, companyId, modifier));
		constraints.add(DatabaseRoutines.getProductsCountByCompanyConstraints(
		        FormatUtility.getDateFromField("1/1/2009"), endDate, companyId, modifier));
		return constraints;
	}

	/**
	 * Builds the row as month count, all-time count, then remaining pre-paid. A third result list,
	 * when present, supplies a month count that excludes free items; otherwise the month count is
	 * used. For example, with 4 this month and 10 pre-paid the balance is 6; with 3 pre-paid it is
	 * -1, clamped to 0.
	 */
	private static List<Integer> getProductDashBoard(PersistenceInterface pi, List<List> results, int prepaid) {
		List<Integer> stats = new ArrayList<Integer>();
		int thisMonth = ((Integer) results.get(0).get(0)).intValue();
		int ever = ((Integer) results.get(1).get(0)).intValue();
		int thisMonthExcludesFree = results.size() > 2 ? ((Integer) results.get(2).get(0)).intValue() : thisMonth;
		int currentPrepaid = prepaid - thisMonthExcludesFree;
		currentPrepaid = currentPrepaid < 0 ? 0 : currentPrepaid;
		stats.add(Integer.valueOf(thisMonth));
		stats.add(Integer.valueOf(ever));
		stats.add(Integer.valueOf(currentPrepaid));
		return stats;
	}

	/**
	 * Builds the same three-number row shape as getProductDashBoard, but from commission counts at
	 * depth 1. The pre-paid slot is always 0.
	 */
	private static List<Integer> getDistributorDashBoard(PersistenceInterface pi, BillableGroup company, Date beginDate,
	        Date endDate) {
		List<Integer> stats = new ArrayList<Integer>();
		int thisMonth = getDistributorCommissions(pi, company.getId(), beginDate, endDate, 1);
		int ever = getDistributorCommissions(pi, company.getId(), FormatUtility.getDateFromField("1/1/2009"), endDate, 1);
		int prepaid = 0;
		stats.add(Integer.valueOf(thisMonth));
		stats.add(Integer.valueOf(ever));
		stats.add(Integer.valueOf(prepaid));
		return stats;
	}

	/**
	 * Runs HQL with a bound parameter and returns true only when no User row has exactly this
	 * username.
	 */
	public static boolean isUserNameAvailable(net.rws.common.data.PersistenceInterface pi, String username) {
		List<User> users = pi.getSession().createQuery("from User where username = :username")
		        .setParameter("username", username).list();
		return users.size() == 0;
	}

	/**
	 * Maps each string to itself, so duplicates collapse into one entry.
	 */
	public static Map<String, String> stringListToMap(List<String> emailTypes) {
		Map<String, String> emailTypesMap = new HashMap<String, String>();
		for (String emailType : emailTypes) {
			emailTypesMap.put(emailType, emailType);
		}
		return emailTypesMap;
	}

	/**
	 * Adds the Tennessee notice first when the state is exactly "TN"; the other three notices
	 * follow in a fixed order.
	 */
	public static List<String> getNotices(ResidentialProperty property) {
		List<String> notices = new ArrayList<String>();
		if ("TN".equals(property.getState())) {
			notices.add("smokeDetectorTN");
		}
		notices.add("blinds");
		notices.add("co");
		notices.add("water heater");
		return notices;
	}

	/**
	 * Replaces each wildcard position in originalString with the character at the same index in
	 * searchString, as long as searchString reaches that far. For example, "AB*D" with "ABCD" and
	 * '*' gives "ABCD", while "AB*D" with "AB" stays "AB*D". Only indexes matter, so the two
	 * strings must line up character for character.
	 */
	public static String wildCardFilter(String originalString, String searchString, char wildCardCharacter) {
		String newString = originalString;
		for (int i = 0; i < originalString.length(); i++) {
			char character = originalString.charAt(i);
			if ((wildCardCharacter == character) && (searchString.length() > i)) {
				newString = newString.substring(0, i) + searchString.charAt(i)
				        + newString.substring(i + 1, newString.length());
			}
		}
		return newString;
	}

	/**
	 * Splits on spaces and commas, then splits each piece on regex and joins the non-empty parts
	 * without separators. When leaveWords is set, one space follows each piece that produced text,
	 * and the final trim removes the last space.
	 */
	public static String filterString(String value, String regex, boolean leaveWords) {
		String[] stringSplits = value.trim().split("[ ,]");
		StringBuilder newValue = new StringBuilder();
		for (String split : stringSplits) {
			if (split.trim().length() > 0) {
				String[] wordSplits = split.trim().split(regex);
				boolean added = false;
				for (String wordSplit : wordSplits) {
					if (wordSplit.trim().length() > 0) {
						newValue.append(wordSplit);
						added = true;
					}
				}
				if ((leaveWords) && (added)) {
					newValue.append(" ");
				}
			}
		}
		return newValue.toString().trim();
	}

	/**
	 * Blank or null input returns null. Exactly 10 characters gives "(123) 456-7890" from
	 * "1234567890", and exactly 7 characters gives "123-4567". Any other length is returned
	 * unchanged, and no digits are checked.
	 */
	public static String formatPhoneNumber(String phoneNumber) {
		if ((phoneNumber == null) || ("".equals(phoneNumber.trim()))) {
			return null;
		}
		if (phoneNumber.length() == 10) {
			return "(" + phoneNumber.substring(0, 3) + ") " + phoneNumber.substring(3, 6) + "-"
			        + phoneNumber.substring(6, 10);
		}
		if (phoneNumber.length() == 7) {
			return phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 7);
		}
		return phoneNumber;
	}

	/**
	 * Scans linearly and returns the first recall with a matching id, or null if none matches.
	 */
	public static Recall getRecallsById(List<Recall> recalls, long id) {
		for (Recall recall : recalls) {
			if (recall.getId() == id) {
				return recall;
			}
		}
		return null;
	}

	/**
	 * Starts one FuzzySearchThread per appliance on its own Thread. It then polls isRunning in a
	 * loop with no sleep, holding the calling thread until every search has stopped. Results are
	 * keyed by appliance id. Appliances that share an id replace each other in the map, so only
	 * the last one's search is collected. An empty appliance list returns an empty map at once.
	 */
	public static Map<Long, List<IdentifiedRecall>> getMatchingRecalls(List<Appliance> appliances, List<Recall> availableRecalls) {
		Map<Long, List<IdentifiedRecall>> matches = new HashMap<Long, List<IdentifiedRecall>>();
		Map<Long, FuzzySearchThread> threads = new HashMap<Long, FuzzySearchThread>();
		for (Appliance appliance : appliances) {
			List<NameStringPair> fields = getNameStringPairs(appliance);
			FuzzySearchThread fuzzySearcher = new FuzzySearchThread(fields, availableRecalls);
			threads.put(Long.valueOf(appliance.getId()), fuzzySearcher);
			Thread searchThread = new Thread(fuzzySearcher);
			searchThread.start();
		}
		// Poll until every appliance's search thread has finished
		while (threads.size() > 0) {
			for (Appliance appliance : appliances) {
				if (threads.containsKey(Long.valueOf(appliance.getId()))) {
					FuzzySearchThread thread = threads.get(Long.valueOf(appliance.getId()));
					if (!thread.isRunning()) {
						matches.put(Long.valueOf(appliance.getId()), thread.getMatches());
						threads.remove(Long.valueOf(appliance.getId()));
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Works like the two-argument version but passes the three similarity thresholds to each
	 * FuzzySearchThread.
	 */
	public static Map<Long, List<IdentifiedRecall>> getMatchingRecalls(List<Appliance> appliances,
	        List<Recall> availableRecalls, float bottomSimilarity, float modelOnlySimilarity, float wildcardBottomSimilarity) {
		Map<Long, List<IdentifiedRecall>> matches = new HashMap<Long, List<IdentifiedRecall>>();
		Map<Long, FuzzySearchThread> threads = new HashMap<Long, FuzzySearchThread>();
		for (Appliance appliance : appliances) {
			List<NameStringPair> fields = getNameStringPairs(appliance);
			FuzzySearchThread fuzzySearcher = new FuzzySearchThread(fields, availableRecalls, bottomSimilarity,
			        modelOnlySimilarity, wildcardBottomSimilarity);
			threads.put(Long.valueOf(appliance.getId()), fuzzySearcher);
			Thread searchThread = new Thread(fuzzySearcher);
			searchThread.start();
		}
		while (threads.size() > 0) {
			for (Appliance appliance : appliances) {
				if (threads.containsKey(Long.valueOf(appliance.getId()))) {
					FuzzySearchThread thread = threads.get(Long.valueOf(appliance.getId()));
					if (!thread.isRunning()) {
						matches.put(Long.valueOf(appliance.getId()), thread.getMatches());
						threads.remove(Long.valueOf(appliance.getId()));
					}
				}
			}
		}
		return matches;
	}

	/**
	 * Adds only non-blank fields, uppercased, under the names brand, nameofproduct and
	 * modelnumber, so a search may receive anywhere from zero to three fields.
	 */
	public static List<NameStringPair> getNameStringPairs(Appliance appliance) {
		List<NameStringPair> fields = new ArrayList<NameStringPair>();
		if ((appliance.getBrand() != null) && (appliance.getBrand().trim().length() > 0)) {
			fields.add(new NameStringPair("brand", appliance.getBrand().toUpperCase()));
		}
		if ((appliance.getNameOfProduct() != null) && (appliance.getNameOfProduct().trim().length() > 0)) {
			fields.add(new NameStringPair("nameofproduct", appliance.getNameOfProduct().toUpperCase()));
		}
		if ((appliance.getModelNumber() != null) && (appliance.getModelNumber().trim().length() > 0)) {
			// The pattern intersects \W with its own complement and so matches no character. Only
			// filterString's space and comma split changes the value, so "ab 12,3" becomes
			// "AB123".
			String modelNumber = filterString(appliance.getModelNumber().toUpperCase(), "[\\W&&[^\\W]]", false);
			fields.add(new NameStringPair("modelnumber", modelNumber));
		}
		return fields;
	}

	/**
	 * Runs one fuzzy search on the calling thread instead of starting a thread, and logs the
	 * appliance's fields first.
	 */
	public static List<IdentifiedRecall> getMatchingRecalls(Appliance appliance, List<Recall> availableRecalls)
	        throws IOException {
		List<NameStringPair> fields = getNameStringPairs(appliance);
		FuzzySearch fuzzySearch = new FuzzySearch();
		log.info("Performing Fuzzy Search");
		log.info("Appliance model " + appliance.getModelNumber());
		log.info("Appliance appliance " + appliance.getNameOfProduct());
		log.info("Appliance brand " + appliance.getBrand());
		return fuzzySearch.fuzzySearch(fields, availableRecalls, 10);
	}

	/**
	 * All three buckets always exist, even when empty. The consumer check comes first, so consumer
	 * submissions land there whatever their promo flag. Other properties need a non-null
	 * RecallChek for the promo check.
	 */
	public static Map<String, List<ResidentialProperty>> sortProperties(List<ResidentialProperty> properties) {
		Map<String, List<ResidentialProperty>> sortedProperties = new HashMap<String, List<ResidentialProperty>>();
		sortedProperties.put("promo", new ArrayList<ResidentialProperty>());
		sortedProperties.put("nonpromo", new ArrayList<ResidentialProperty>());
		sortedProperties.put("consumer", new ArrayList<ResidentialProperty>());
		for (ResidentialProperty property : properties) {
			if ("Consumer".equals(property.getSubmittedBy()))
				sortedProperties.get("consumer").add(property);
			else if (property.getRecallChek().isPromo())
				sortedProperties.get("promo").add(property);
			else {
				sortedProperties.get("nonpromo").add(property);
			}
		}
		return sortedProperties;
	}

	/**
	 * Reuses a company's entry until it is more than 15 minutes old. Otherwise it queries street
	 * values of the company's properties, newest submissions first, capped at MAX_ADDRESSES rows
	 * from offset 0. It then drops duplicates and sorts the list alphabetically, so the returned
	 * order is alphabetical, not by date. Callers receive the same list object that the cache
	 * holds.
	 */
	public static List<String> getUniqueAddresses(net.rws.common.data.PersistenceInterface pi, long companyId) {
		List<String> addresses = null;
		List<Object> addressObjects = null;
		// Cache entries hold { time cached, address list } and are reused for 15 minutes
		if ((companyAddressCache.containsKey(Long.valueOf(companyId)))
		        && (!((Date) companyAddressCache.get(Long.valueOf(companyId))[0]).before(new DateTime()
		                .minusMinutes(CACHE_REFRESH).toDate()))) {
			addresses = (List) companyAddressCache.get(Long.valueOf(companyId))[1];
		} else {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			addresses = new ArrayList<String>();
			constraints.add(new SearchCriteria("company", "company", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("company.id", Long.valueOf(companyId), searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("street", "street", searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("dateSubmitted", "desc", searchTypes.ORDER_BY));
			addressObjects = pi.searchClassByCriteria(ResidentialProperty.class, constraints, ServletConstants.MAX_ADDRESSES, 0);
			for (Object addressObject : addressObjects) {
				String address = (String) addressObject;
				if (!addresses.contains(addressObject)) {
					addresses.add(address);
				}
			}
			Collections.sort(addresses);
			companyAddressCache.put(Long.valueOf(companyId), new Object[] { new Date(), addresses });
		}

		return addresses;
	}

	/**
	 * The notes come only from stored autocomplete values and are returned sorted.
	 */
	public static List<String> getNotes(PersistenceInterface pi) {
		List<String> notes = new ArrayList<String>();
		mergeAutoCompleteValues(pi, AutoCompleteValue.FIELDS.NOTES, notes);
		Collections.sort(notes);
		return notes;
	}

	/**
	 * Splits each recall's brand on commas, then trims each part and drops duplicates. It then
	 * adds stored autocomplete brands and sorts the result. It is called only under lock from the
	 * getters below.
	 */
	private static void updateBrands(PersistenceInterface pi, List<Recall> recalls) {
		brands = new ArrayList<String>();
		for (Recall recall : recalls) {
			if ((recall.getBrand() != null) && (recall.getBrand().trim().length() > 0)) {
				String[] brandArray = recall.getBrand().split(",");
				for (String brand : brandArray) {
					if (!brands.contains(brand.trim())) {
						brands.add(brand.trim());
					}
				}
			}
		}
		mergeAutoCompleteValues(pi, AutoCompleteValue.FIELDS.BRAND, brands);
		Collections.sort(brands);
	}

	/**
	 * Builds the appliance list from comma-separated common product names, the same way
	 * updateBrands builds the brand list.
	 */
	private static void updateAppliances(PersistenceInterface pi, List<Recall> recalls) {
		appliances = new ArrayList<String>();
		for (Recall recall : recalls) {
			if ((recall.getCommonProductNames() != null) && (recall.getCommonProductNames().trim().length() > 0)) {
				String[] applianceArray = recall.getCommonProductNames().split(",");
				for (String appliance : applianceArray) {
					if (!appliances.contains(appliance.trim())) {
						appliances.add(appliance.trim());
					}
				}
			}
		}
		mergeAutoCompleteValues(pi, AutoCompleteValue.FIELDS.APPLIANCE, appliances);
		Collections.sort(appliances);
	}

	/**
	 * Rebuilds both lists when either is missing or more than 15 minutes old, then stamps
	 * cacheUpdated. The recalls argument is used only during a rebuild, so different recalls
	 * passed within the window have no effect.
	 */
	public static List<String> getUniqueBrands(PersistenceInterface pi, List<Recall> recalls) {
		synchronized (lock) {
			if ((brands == null) || (cacheUpdated == null)
			        || (cacheUpdated.before(new DateTime().minusMinutes(CACHE_REFRESH).toDate()))) {
				updateBrands(pi, recalls);
				updateAppliances(pi, recalls);
				cacheUpdated = new Date();
			}
		}
		return brands;
	}

	/**
	 * Adds stored values that are not yet present, after the existing ones. Callers sort
	 * afterwards.
	 */
	private static void mergeAutoCompleteValues(PersistenceInterface pi, AutoCompleteValue.FIELDS field,
	        List<String> currentValues) {
		for (AutoCompleteValue autoCompleteValue : pi.getAutoCompleteValues(field)) {
			if (!currentValues.contains(autoCompleteValue.getValue())) {
				currentValues.add(autoCompleteValue.getValue());
			}
		}
	}

	/**
	 * Mirrors getUniqueBrands: either getter refreshes both lists, so one timestamp tracks both.
	 */
	public static List<String> getUniqueAppliances(PersistenceInterface pi, List<Recall> recalls) {
		synchronized (lock) {
			if ((appliances == null) || (cacheUpdated == null)
			        || (cacheUpdated.before(new DateTime().minusMinutes(CACHE_REFRESH).toDate()))) {
				updateBrands(pi, recalls);
				updateAppliances(pi, recalls);
				cacheUpdated = new Date();
			}
		}
		return appliances;
	}

	/**
	 * Opens its own PersistenceInterface and closes it in finally if its session is still open.
	 * Sorting happens after the close; if the query throws, the exception propagates after
	 * cleanup.
	 */
	public static List<String> getUniqueCompanyNames() {
		PersistenceInterface pi = null;
		List<String> companyNames = null;
		try {
			pi = new PersistenceInterface();
			companyNames = pi.getDistinctCompanyNames();
		} finally {
			if ((pi != null) && (pi.getSession().isOpen()))
				pi.close();
		}
		Collections.sort(companyNames);
		return companyNames;
	}

	/**
	 * Produces the body of a JavaScript array literal. Each value is passed through
	 * FormatUtility.getHtmlValue and wrapped in quotes, with commas between values only. For
	 * example, ["a","b"] becomes "a","b" with quotes, and an empty list yields an empty string.
	 */
	public static String getJSAutoCompleteString(List<String> values) {
		StringBuilder string = new StringBuilder();
		for (int i = 0; i < values.size() - 1; i++) {
			String value = FormatUtility.getHtmlValue(values.get(i));
			string.append("\"" + value + "\",");
		}
		if (values.size() > 0) {
			string.append("\"" + FormatUtility.getHtmlValue(values.get(values.size() - 1)) + "\"");
		}
		return string.toString().trim();
	}

	/**
	 * Only appliances that have a cached search get an entry, keyed by appliance id. The others
	 * are absent from the map.
	 */
	public static Map<Long, List<IdentifiedRecall>> getCachedApplianceSearch(PersistenceInterface pi,
	        RecallChek recallChek) {
		Map<Long, List<IdentifiedRecall>> applianceSearchResults = new HashMap<Long, List<IdentifiedRecall>>();
		for (Appliance appliance : recallChek.getAppliances1()) {
			if (log.isDebugEnabled()) {
				log.debug("Checking cache for appliance " + appliance.getNameOfProduct() + " " + appliance.getBrand()
				        + " " + appliance.getModelNumber());
			}
			if (appliance.getCachedAppliance() != null) {
				applianceSearchResults.put(Long.valueOf(appliance.getId()),
				        getReportedRecallsFromId(pi, appliance.getCachedAppliance().getRecallIds()));
			}
		}
		return applianceSearchResults;
	}

	/**
	 * Loads each recall by id, one lookup per cached result, and pairs it with the similarity
	 * stored in the cache.
	 */
	public static List<IdentifiedRecall> getReportedRecallsFromId(PersistenceInterface pi,
	        List<CachedSearchResult> cachedSearchResults) {
		List<IdentifiedRecall> reportedRecalls = new ArrayList<IdentifiedRecall>();
		for (CachedSearchResult cachedSearchResult : cachedSearchResults) {
			Recall recall = pi.getRecallById(cachedSearchResult.getRecallId());
			IdentifiedRecall reportedRecall = new IdentifiedRecall(recall, cachedSearchResult.getSimilarity());
			reportedRecall.setId(recall.getId());
			reportedRecalls.add(reportedRecall);
		}
		return reportedRecalls;
	}

	/**
	 * Encrypts with the big-integer encryptor that ISGPBEInitializer's registry holds under
	 * BIG_INT_ENCRYPTOR.
	 */
	public static BigInteger encryptBigInteger(BigInteger valueToEncrypt) {
		PBEBigIntegerEncryptor encryptor = ISGPBEInitializer.getRegistry().getPBEBigIntegerEncryptor(
		        ISGPBEInitializer.BIG_INT_ENCRYPTOR);
		return encryptor.encrypt(valueToEncrypt);
	}

	/**
	 * Keeps input order, one name per inspector.
	 */
	public static List<String> getInspectorNames(List<Inspector> inspectors) {
		List<String> inspectorNames = new ArrayList<String>();
		for (Inspector inspector : inspectors) {
			inspectorNames.add(inspector.getInspectorName());
		}
		return inspectorNames;
	}

	/**
	 * A null zipcode clears the mapping. An invalid zipcode returns early and leaves any existing
	 * mapping unchanged. A valid zipcode not found in the database gets a new Zipcode saved in the
	 * current session before it is mapped.
	 */
	public static void updatePropertyZipcode(PersistenceInterface pi, ResidentialProperty property) {
		String newZipcode = property.getZipcode();
		if (property.getZipcode() == null) {
			property.setMappedZipcode(null);
			return;
		}
		if (!ValidationUtility.isValidZipcode(newZipcode))
			return;
		Zipcode zipcode = DatabaseRoutines.getZipcode(pi, newZipcode);
		if (zipcode == null) {
			log.warn("Zipcode not found in DataBase " + newZipcode);
			zipcode = new Zipcode();
			zipcode.setZipcode(newZipcode);
			pi.getSession().save(zipcode);
		}
		property.setMappedZipcode(zipcode);
	}

	/**
	 * Picks the report class from the company's style preference. Any other style, including null,
	 * logs an error and returns null.
	 */
	public static RecallChekReport getRecallChekReport(ResidentialProperty property) {
		RecallChekReport report = null;
		String reportStyle = property.getCompany().getCompanyPreferences().getRecallChekReportStyle();
		if ("Classic".equals(reportStyle))
			report = new ClassicRecallChekReport(property);
		else if ("Standard 2013".equals(reportStyle))
			report = new Standard2013RecallChekReport(property);
		else {
			log.error("No rc report style set for company " + property.getCompany().getPhoneNumber());
		}
		return report;
	}

	/**
	 * Compares the hashes of both data-plate transforms. Two nulls match, and null also matches
	 * any value whose transform is empty, because both hash to 0.
	 */
	public static boolean doDataPlateValuesMatch(String value1, String value2) {
		int hashValue1 = getDataPlateHash(value1);
		int hashValue2 = getDataPlateHash(value2);
		return hashValue1 == hashValue2;
	}

	/**
	 * Null input gives 0; otherwise the result is the String hashCode of the transformed value.
	 */
	public static int getDataPlateHash(String dataPlateValue) {
		int hashValue = 0;
		if (dataPlateValue != null) {
			String transformedValue = getDataPlateTransform(dataPlateValue);
			hashValue = transformedValue.hashCode();
		}

		return hashValue;
	}

	/**
	 * Uppercases the value, strips everything but letters and digits, then folds easily confused
	 * letters into one form. For example, "sb-10 v" becomes "SB10V", then "S810V" after B→8,
	 * "5810V" after S→5, and finally "5810U" after V→U. Digits are never changed, so both
	 * spellings end up the same.
	 */
	public static String getDataPlateTransform(String dataPlateValue) {
		String transformedValue = dataPlateValue;
		if (dataPlateValue != null) {
			transformedValue = dataPlateValue.toUpperCase().replaceAll("[^A-Za-z0-9]", "");

			// Map characters that are easily confused on data plates to a single form
			transformedValue = transformedValue.replace("B", "8");
			transformedValue = transformedValue.replace("O", "0");
			transformedValue = transformedValue.replace("I", "1");
			transformedValue = transformedValue.replace("S", "5");
			transformedValue = transformedValue.replace("Z", "2");
			transformedValue = transformedValue.replace("V", "U");
		}

		return transformedValue;
	}

	/**
	 * Reads the given recall's release numbers, serial ranges and exclusion lists with SQL,
	 * grouping exclusions by key. For each key, it loads the other recalls with the same release
	 * numbers and copies the exclusion lists into those whose serial starts-with and ends-with
	 * values also match. It opens its own PersistenceInterface and closes it at the end.
	 */
	public static void synchExcludedSerialNumbers(long recallId) {
		PersistenceInterface pi = new PersistenceInterface();
		List<Object[]> recallInfos = pi
		        .getSession()
		        .createSQLQuery(
		                "select releasenumber1, releasenumber2, serialnumberstartswith, serialnumberendswith, excludeserialnumberstartswith, excludeserialnumberendswith from recalls where id="
		                        + recallId).list();
		Map<String, Object[]> excludedSerialNumbers = getExcludedSerialNumbers(recallInfos);
		for (Map.Entry<String, Object[]> entry : excludedSerialNumbers.entrySet()) {
			// Keys begin "R1-R2" followed by a tab, so splitting on the tab and then the hyphen
			// recovers the two release numbers. This needs release numbers that contain neither
			// character.
			String releaseNumber1 = entry.getKey().split("\t")[0].split("-")[0];
			String releaseNumber2 = entry.getKey().split("\t")[0].split("-")[1];
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			List<Recall> recalls = null;
			constraints.add(new SearchCriteria("releaseNumber1", releaseNumber1, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("releaseNumber2", releaseNumber2, searchTypes.EQUALITY));
			// Skips the source recall itself.
			constraints.add(new SearchCriteria("id", Long.valueOf(recallId), searchTypes.INEQUALITY));
			recalls = pi.searchClassByCriteria(Recall.class, constraints);
			log.info("Updating Recall: " + releaseNumber1 + "-" + releaseNumber2);
			for (Recall recall : recalls) {
				// Uses the same order as the first four SQL columns, so
				// getExcludedSerialNumbersKey builds keys that compare equal to the map's keys.
				Object[] recallInfo = { recall.getReleaseNumber1(), recall.getReleaseNumber2(),
				        recall.getSerialNumberStartsWith(), recall.getSerialNumberEndsWith() };
				String key = getExcludedSerialNumbersKey(recallInfo);
				if (excludedSerialNumbers.containsKey(key)) {
					String excludeSerialNumberStartsWith = getListString((List) excludedSerialNumbers.get(key)[0]);
					String excludeSerialNumberEndsWith = getListString((List) excludedSerialNumbers.get(key)[1]);
					recall.setExcludeSerialNumberStartsWith(excludeSerialNumberStartsWith);
					recall.setExcludeSerialNumberEndsWith(excludeSerialNumberEndsWith);
					log.info("Updating Recall: " + recall.getId() + " " + recall.getReleaseNumber1() + "-"
					        + recall.getReleaseNumber2() + "\t" + getListString((List) entry.getValue()[0])
					        + "\t" + getListString((List) entry.getValue()[1]));
				}
			}
		}
		pi.close();
	}

	/**
	 * Sorts the list in place and joins it with ", ", trimming the final separator. For example,
	 * ["B","A"] gives "A, B". A result that fails isValidString yields null.
	 */
	private static String getListString(List<String> list) {
		String listString = "";
		Collections.sort(list);
		for (String string : list) {
			listString = listString + string + ", ";
		}
		return ValidationUtility.isValidString(listString) ? listString.substring(0, listString.length() - 2) : null;
	}

	/**
	 * For each row, starts-with exclusions go into array slot 0 and ends-with exclusions into slot
	 * 1, merged under the row's key.
	 */
	private static Map<String, Object[]> getExcludedSerialNumbers(List<Object[]> recallInfos) {
		Map<String, Object[]> excludedSerialNumbers = new HashMap<String, Object[]>();
		for (Object[] recallInfo : recallInfos) {
			String excludeSerialNumberStartsWith = (String) recallInfo[4];
			String excludeSerialNumberEndsWith = (String) recallInfo[5];
			String key = getExcludedSerialNumbersKey(recallInfo);
			if (ValidationUtility.isValidString(excludeSerialNumberStartsWith)) {
				addExcludedSerialNumber(excludedSerialNumbers, key, excludeSerialNumberStartsWith, 0);
			}
			if (ValidationUtility.isValidString(excludeSerialNumberEndsWith)) {
				addExcludedSerialNumber(excludedSerialNumbers, key, excludeSerialNumberEndsWith, 1);
			}
		}
		return excludedSerialNumbers;
	}

	/**
	 * Creates the key's two-list entry lazily, then adds each trimmed comma-separated value once.
	 * For example, "X1, X2,X1" gives [X1, X2].
	 */
	private static void addExcludedSerialNumber(Map<String, Object[]> excludedSerialNumbers, String key,
	        String excludedSerialNumber, int index) {
		for (String split : excludedSerialNumber.split(",")) {
			if (!excludedSerialNumbers.containsKey(key)) {
				excludedSerialNumbers.put(key, new Object[] { new ArrayList(), new ArrayList() });
			}
			if (!((List) excludedSerialNumbers.get(key)[index]).contains(split.trim())) {
				((List) excludedSerialNumbers.get(key)[index]).add(split.trim());
			}
		}
	}

	/**
	 * Null parts become the text "null" through concatenation, so rows with missing ranges still
	 * produce keys that compare equal.
	 */
	private static String getExcludedSerialNumbersKey(Object[] recallInfo) {
		String releaseNumber1 = (String) recallInfo[0];
		String releaseNumber2 = (String) recallInfo[1];
		String serialNumberStartsWith = (String) recallInfo[2];
		String serialNumberEndsWith = (String) recallInfo[3];
		String key = releaseNumber1 + "-" + releaseNumber2 + "\tStarts With: " + serialNumberStartsWith + "\tEnds With: "
		        + serialNumberEndsWith;
		return key;
	}

	/**
	 * Uppercases and removes everything except letters, digits and '*', keeping asterisk
	 * wildcards. For example, "ab-12*c" becomes "AB12*C". Input that fails isValidString returns
	 * null.
	 */
	public static String formatModelNumber(String modelNumber) {
		String formattedModelNumber = null;
		if (ValidationUtility.isValidString(modelNumber)) {
			formattedModelNumber = modelNumber.toUpperCase().replaceAll("[^A-Za-z0-9*]", "");
		}
		return formattedModelNumber;
	}
}
