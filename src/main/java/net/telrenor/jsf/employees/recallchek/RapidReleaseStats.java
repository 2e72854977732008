/*
 * Computes review statistics for a date range and an optional reviewer role. The first is one
 * count of appliances still awaiting review. The second is a set of per-reviewer counts of
 * appliances reviewed: in total, with identified recalls and without. init seeds the range with
 * today and runs search. search opens one persistence session, runs the count query and three
 * grouped queries built as SearchCriteria lists, closes the session, and only then stores the
 * results. getUserStats folds the three grouped results into rows of username, total, with-recall
 * and without-recall for the page.
 */
package net.telrenor.jsf.employees.recallchek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;

import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

@ManagedBean
@SessionScoped
public class RapidReleaseStats implements Serializable {

	private static final long serialVersionUID = 518488594376728641L;
	private static Logger log = Logger.getLogger(RapidReleaseStats.class);
	private String reviewedByRole;
	private List<Date> dateRange;
	private List<Object[]> userStats;
	private int reviewableAppliances;

	@PostConstruct
	public void init() {
		// Both dates must be present before search, since getStartDate reads index 0 of the list.
		getDateRange().add(FormatUtility.adjustDateBeginningOfDay(new Date()));
		getDateRange().add(FormatUtility.adjustDateEndOfDay(new Date()));
		search();
	}
	
	public void search() {
		log.info("Role: " + this.getReviewedByRole() + " " + this.getStartDate() + " " + this.getEndDate());
		PersistenceInterface pi = null;
		int reviewableAppliances = 0;
		List<Object[]> userStats = null;
		try {
			pi = new PersistenceInterface("recalls");
			// The distinct-count query yields one row, and its first element is the count.
			reviewableAppliances = (Integer)(pi.searchClassByCriteria(Appliance.class, getReviewableAppliancesConstraints())).get(0);
			userStats = getUserStats(pi);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Fields are assigned only after the finally block, so a failing query leaves the
		// previously shown figures unchanged.
		setReviewableAppliances(reviewableAppliances);
		setUserStats(userStats);
	}
	
	private List<Object[]> getUserStats(PersistenceInterface pi) {
		List<Object[]> userStats = new ArrayList<Object[]>();
		// Total
		List<Object[]> userStatsTotal = pi.searchClassByCriteria(Appliance.class, getUserStatsTotal(null));
		// With Recall
		List<Object[]> userStatsRecall = pi.searchClassByCriteria(Appliance.class, getUserStatsTotal(true));
		// Without Recall
		List<Object[]> userStatsNoRecall = pi.searchClassByCriteria(Appliance.class, getUserStatsTotal(false));
		// Merging the total list first makes rows follow its ascending username order. A reviewer
		// found only by a later query is appended at the end.
		addUserStatsToIndex(userStats, userStatsTotal, 1);
		addUserStatsToIndex(userStats, userStatsRecall, 2);
		addUserStatsToIndex(userStats, userStatsNoRecall, 3);
		return userStats;
	}
	
	/**
	 * Each incoming row holds the count at 0 and the username at 1, while each merged row is
	 * username, total, with-recall, without-recall. For example, a total row of 5 for userA, a
	 * recall row of 2 and no no-recall row give userA, 5, 2, 0.
	 */
	private void addUserStatsToIndex(List<Object[]> userStats, List<Object[]> userStatsSingle, int index) {
		for (Object[] userStatSingle : userStatsSingle) {
			String usernameSingle = (String)userStatSingle[1];
			int stat = (Integer)userStatSingle[0];
			Object[] locatedStat = null;
			for (Object[] userStat : userStats) {
				String username = (String)userStat[0];
				if (username.equals(usernameSingle)) {
					locatedStat = userStat;
					break;
				}
			}
			// Zero-filled, so a reviewer missing from one query shows 0 in that column.
			if (locatedStat == null) {
				locatedStat = new Object[]{usernameSingle, 0, 0, 0};
				userStats.add(locatedStat);
			}
			// The index picks the column: 1 for total, 2 for with-recall, 3 for without-recall.
			locatedStat[index] = stat;
		}
	}
	
	/**
	 * Builds one grouped count of appliances reviewed in the date range, counted once per id, then
	 * grouped and sorted by reviewer username. A null hasRecall adds no recall filter. true adds
	 * an alias on identifiedRecalls, and false requires identifiedRecalls to be empty.
	 */
	private List<SearchCriteria> getUserStatsTotal(Boolean hasRecall) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallReviewBy", "recallReviewBy", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallReviewedDate", FormatUtility.adjustDateBeginningOfDay(getStartDate()), FormatUtility.adjustDateEndOfDay(getEndDate()), SearchCriteria.searchTypes.DATE));
		// The role filter is added only when the role string passes validation, so otherwise
		// reviewers of any role are counted.
		if (ValidationUtility.isValidString(getReviewedByRole())) {
			constraints.add(new SearchCriteria("recallReviewBy.role", getReviewedByRole(), SearchCriteria.searchTypes.EQUALITY));
		}
		if (hasRecall != null) {
			if (hasRecall) {
				constraints.add(new SearchCriteria("identifiedRecalls", "identifiedRecalls", SearchCriteria.searchTypes.ALIAS));
			}
			else {
				constraints.add(new SearchCriteria("identifiedRecalls", "identifiedRecalls", SearchCriteria.searchTypes.IS_EMPTY));
			}
		}
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
		constraints.add(new SearchCriteria("recallReviewBy.userName", "recallReviewBy.userName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("recallReviewBy.userName", "recallReviewBy.userName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("recallReviewBy.userName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}
	
	private List<SearchCriteria> getReviewableAppliancesConstraints() {
		// Awaiting review means a release status of UNRELEASED or RT_REVIEW, a null
		// cachedAppliance status and recallReviewByAdmin false. Each matching appliance is counted
		// once by distinct id.
		List<RecallChek.ReleaseStatus> acceptedReleaseStatus = new ArrayList<RecallChek.ReleaseStatus>();
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		acceptedReleaseStatus.add(RecallChek.ReleaseStatus.UNRELEASED);
		acceptedReleaseStatus.add(RecallChek.ReleaseStatus.RT_REVIEW);

		searchConstraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		searchConstraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
		searchConstraints.add(new SearchCriteria("cachedAppliance", "cachedAppliance", SearchCriteria.searchTypes.ALIAS));
		searchConstraints.add(new SearchCriteria("cachedAppliance.recallIds", "recallIds", SearchCriteria.searchTypes.ALIAS));
		searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", acceptedReleaseStatus, SearchCriteria.searchTypes.IN));
		searchConstraints.add(new SearchCriteria("cachedAppliance.status", "cachedAppliance", SearchCriteria.searchTypes.NULL));
		searchConstraints.add(new SearchCriteria("recallReviewByAdmin", false, SearchCriteria.searchTypes.EQUALITY));
		
		searchConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
		return searchConstraints;
	}
	
	public String getReviewedByRole() {
		return reviewedByRole;
	}

	public void setReviewedByRole(String reviewedByRole) {
		this.reviewedByRole = reviewedByRole;
	}

	public List<Date> getDateRange() {
		// Created on first use so init can add the two dates without a prior set.
		if (dateRange == null) {
			dateRange = new ArrayList<Date>();
		}
		return dateRange;
	}

	public void setDateRange(List<Date> dateRange) {
		this.dateRange = dateRange;
	}

	public Date getStartDate() {
		return FormatUtility.adjustDateBeginningOfDay(getDateRange().get(0));
	}

	public Date getEndDate() {
		// A one-date range gives start and end both at the beginning of that day.
		return (getDateRange().size() > 1 ? FormatUtility.adjustDateEndOfDay(getDateRange().get(1)) : FormatUtility.adjustDateBeginningOfDay(getDateRange().get(0)));
	}

	public List<Object[]> getUserStats() {
		return userStats;
	}

	public void setUserStats(List<Object[]> userStats) {
		this.userStats = userStats;
	}

	public int getReviewableAppliances() {
		return reviewableAppliances;
	}

	public void setReviewableAppliances(int reviewableAppliances) {
		this.reviewableAppliances = reviewableAppliances;
	}
	
}
