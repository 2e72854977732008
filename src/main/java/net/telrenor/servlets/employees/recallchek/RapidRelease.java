/*
 * Drives a batch review in which a user confirms appliance details and picks recall matches from
 * cached search results. doGet locks a page of cached appliances under one shared lock record and
 * loads their cached recall candidates. It then stores the display rows in the session under
 * APPLIANCES and forwards to the JSP. doPost reads that same session list back and pairs each row
 * with form fields numbered by its position in the list. It queues SQL updates for appliance
 * details, identified recalls and product release status, runs them in order, removes the rows
 * from the lock and calls doGet for the next batch.
 */
package net.telrenor.servlets.employees.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RecallChek.ReleaseStatus;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.ImageEntryLock;
import net.telrenor.data.recallchek.search.CachedSearchResult;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;

public class RapidRelease extends HttpServlet
{
	private static Logger log = Logger.getLogger(RapidRelease.class);
	private static final long serialVersionUID = -3242304565319439793L;

	public static final String APPLIANCES = "appliances";
	public static final String TOTAL_APPLIANCES = "totalAppliances";
	public static final String FORM_ACTION = "/isg/employees/recallchek/RapidRelease";
	public static final String FORM_NAME = "reviewPropertiesForm";
	public static final String APPLIANCE_ID = "applianceId";
	public static final String ADMIN_INCLUDE_ALL = "adminIncludeAll";
	private final String JSP = "/isg/employees/recallchek/RapidRelease.fjsp";
	/**
	 * Soft page size: rows keep being added while the list holds 25 or fewer, and the current
	 * property is then finished, so a page can hold more than this.
	 */
	private static final int MAX_APPLIANCES = 25;
	/**
	 * Identifies the lock record used by both doGet and doPost, so entries added when a page is
	 * shown are the ones removed when it is submitted.
	 */
	private static final long LOCK_ID_RECALL_REVIEW = 744351146;

	public RapidRelease()
	{
		super();
	}

	/**
	 * Get cached appliances for rapid release and lock them for this user.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(
		HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		PersistenceInterface pi = null;

		HttpSession session = request.getSession();

		// Requires a logged-in session; a missing USER_ID attribute fails when unboxed to long
		// with a NullPointerException.
		long userId = (Long)session.getAttribute(ISGServletConstants.USER_ID);

		List<Object[]> applianceInfos = null;
		List<Object[]> cachedApplianceInfos = new ArrayList<Object[]>();
		Map<Long, Appliance> appliances = null;
		Map<Long, List<CachedSearchResult>> recallIds = null;

		Appliance appliance = null;

		ImageEntryLock imageEntryLock = null;

		List<Long> lockedAppliances = null;

		long previousPropertyId = 0;

		// Only the presence of the parameter is checked, so any value, even an empty one, turns
		// the flag on.
		boolean adminIncludeAll = request.getParameter(ADMIN_INCLUDE_ALL) != null;

		try
		{
			pi = new PersistenceInterface();

			// Every appliance fetched here gets added to this lock.
			imageEntryLock = ApplianceImageEntry.getImageEntryLock(pi,
				LOCK_ID_RECALL_REVIEW);
			// The ids returned here are handed to the cached-appliance query below together with
			// the user's role and the admin flag.
			lockedAppliances = ApplianceImageEntry.getLockedAppliances(userId,
				imageEntryLock.getLockedAppliances());

			// Each row is read by position: 0 appliance id, 1 property id, 2 release status, 3
			// photo id or null, 4 product id, 5 to 9 name, brand, model, serial and notes, 10
			// state.
			applianceInfos = DatabaseRoutines.getCachedAppliancesForRapidRelease(
				pi, lockedAppliances, ServletUtility.getUserRole(request),
				adminIncludeAll);

			cachedApplianceInfos = new ArrayList<Object[]>();

			// Both lookups are built from the full row list before the loop, so rows past the page
			// cutoff are still queried; the loop itself only reads maps.
			appliances = getAppliances(applianceInfos);
			// The inner call fetches (appliance, recall, similarity) rows for every appliance id,
			// and the outer call groups them into per-appliance lists in cached order.
			recallIds = getRecallIds(getRecallIds(pi, applianceInfos));

			for (Object[] applianceInfo : applianceInfos)
			{
				long applianceId = (Long)applianceInfo[0];
				long propertyId = (Long)applianceInfo[1];
				ReleaseStatus releaseStatus = (ReleaseStatus)applianceInfo[2];
				// A missing photo is stored as 0 rather than null.
				long appliancePhotoId = applianceInfo[3] != null
					? (Long)applianceInfo[3] : 0;
				long recallChekId = (Long)applianceInfo[4];
				String state = (String)applianceInfo[10];

				// Stop once past MAX_APPLIANCES, but only at the start of a
				// new property so a property is never split.
				if (cachedApplianceInfos.size() > MAX_APPLIANCES)
					if (propertyId != previousPropertyId)
						break;

				// Example: with 26 rows already collected for property 7, another property 7 row
				// is still added, but the first row of property 8 ends the loop; rows dropped for
				// missing recalls don't count toward the size.
				log.info("Getting cached appliance from Property: " +
					propertyId + " - " + applianceId);
				appliance = appliances.get(applianceId);

				// Appliances with no cached recall candidates are left off the page but still
				// reach the locking step below.
				if (!recallIds.containsKey(applianceId))
				{
					log.error("No cached recall ids for " + applianceId);
				}
				else
				{
					Long photoId = appliancePhotoId;

					// Display row layout read back by doPost: 0 property id, 1 appliance, 2
					// reported recalls in cached order, 3 photo id, 4 release status, 5 product
					// id, 6 state.
					Object[] cachedApplianceInfo = new Object[] {propertyId,
						appliance, RecallUtility.getReportedRecallsFromId(pi,
						recallIds.get(applianceId)), photoId, releaseStatus,
						recallChekId, state};
					cachedApplianceInfos.add(cachedApplianceInfo);
				}

				// Lock entries are matched by their appliance id, so an appliance already present in
				// the lock string is not appended a second time.
				if (!("\t" + imageEntryLock.getLockedAppliances()).contains(
					"\t" + applianceId + " - "))
				{
					// Entries have the form "id - datetime - userId" followed by a tab; the tab
					// prepended in the check above keeps id 12 from matching inside "112 - ".
					String lockString = imageEntryLock.getLockedAppliances();
					lockString += applianceId + " - " +
						FormatUtility.getDateTimeString(new Date()) + " - " +
						userId + "\t";

					imageEntryLock.setLockedAppliances(lockString);
				}

				// Remembered for the page-size check on the next row.
				previousPropertyId = propertyId;
			}

			// Kept in the session rather than the request because doPost needs the exact list and
			// order shown on this page.
			session.setAttribute(APPLIANCES, cachedApplianceInfos);
			request.setAttribute(TOTAL_APPLIANCES, cachedApplianceInfos.size());
			request.setAttribute(ADMIN_INCLUDE_ALL, adminIncludeAll);

			request.getRequestDispatcher(JSP).forward(request, response);
		}
		finally
		{
			if (pi != null)
				pi.close();
		}
	}

	/**
	 * Save the reviewed appliance details and selected recall matches, then
	 * show the next set of appliances.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		HttpSession session = request.getSession(true);

		PersistenceInterface pi = null;

		// The list saved by the last doGet; if it is absent the loop below throws, and its order
		// defines the numbered field suffixes.
		List<Object[]> cachedApplianceInfos = (List<Object[]>)session.getAttribute(
			APPLIANCES);
		int index = 0;

		String applianceName, brand, modelNumber, serialNumber, notes;
		long propertyId, recallChekId;
		RecallChek.ReleaseStatus releaseStatus;

		// Keyed by property id, so when several appliances share a property only the last one's
		// product id and status are kept.
		Map<Long, Object[]> recallCheks = new HashMap<Long, Object[]>();
		Appliance appliance;
		List<IdentifiedRecall> cachedReportedRecalls;
		// Statements are only created inside the loop and all run after it, so an exception while
		// reading the form leaves the database unchanged by this request.
		List<SQLQuery> updateQueries = new ArrayList<SQLQuery>();
		long userId = (Long)session.getAttribute(ISGServletConstants.USER_ID);
		List<Long> adminReviewRecallChekIds = new ArrayList<Long>();

		ImageEntryLock imageEntryLock = null;

		session.setAttribute("reviewingProperties", "recallchekReview");

		try
		{
			pi = new PersistenceInterface();

			imageEntryLock = ApplianceImageEntry.getImageEntryLock(pi,
				LOCK_ID_RECALL_REVIEW);

			for (Object[] cachedApplianceInfo : cachedApplianceInfos)
			{
				propertyId = (Long)cachedApplianceInfo[0];
				recallChekId = (Long)cachedApplianceInfo[5];
				appliance = (Appliance)cachedApplianceInfo[1];
				cachedReportedRecalls = (List<IdentifiedRecall>)cachedApplianceInfo[2];
				releaseStatus = (ReleaseStatus)cachedApplianceInfo[4];

				// Grab model, brand, notes, etc.
				applianceName = request.getParameter("appliance" + index).toString();
				// Every field must be posted for each row; a missing one makes toString() throw a
				// NullPointerException.
				brand = request.getParameter("make" + index).toString();
				modelNumber = request.getParameter("model" + index).toString();
				serialNumber = request.getParameter("serial" + index).toString();
				notes = request.getParameter("notes" + index).toString();

				// Grab existing recalls
				String existingIdentifiedRecallQuery = "select ai.index_col, " +
					"ir.recall_id, ai.identifiedrecalls_id from appliances_identifiedrecall ai " +
					"inner join identifiedrecall ir on ir.id=ai.identifiedrecalls_id where " +
					"appliances_id=" + appliance.getId() + " order by ai.index_col desc";
				// Rows come back with the highest index_col first, which the starting index below
				// relies on.
				List<Object[]> existingIdentifiedRecallResults =
					pi.getSession().createSQLQuery(existingIdentifiedRecallQuery).addScalar(
					"index_col", Hibernate.INTEGER).addScalar("recall_id",
					Hibernate.LONG).addScalar("identifiedrecalls_id", Hibernate.LONG).list();
				// Lets a chosen recall that is already linked to this appliance be updated in
				// place instead of linked a second time.
				Map<Long, Long> existingIdentifiedRecallsByRecallId =
					getExistingIdentifiedRecallIds(existingIdentifiedRecallResults);
				// New links continue after the current highest index: existing columns 2, 1, 0
				// give a start of 3, and no links give 0.
				int startingIndexColumn = existingIdentifiedRecallResults.size() == 0 ?
					0 : (Integer)existingIdentifiedRecallResults.get(0)[0] + 1;

				// Worked out before any statement is queued for this row because an admin-review
				// choice changes which statements are queued.
				boolean hasAdminReview = hasAdminReviewMatch(request, index);

				recallCheks.put(propertyId, new Object[] {recallChekId,
					releaseStatus});

				// The in-memory appliance is updated too, while the database change goes through
				// the SQL update queued below.
				appliance.setNameOfProduct(applianceName);
				appliance.setBrand(brand);
				appliance.setModelNumber(modelNumber);
				appliance.setSerialNumber(serialNumber);
				appliance.setNotes(notes);
				// The review date, reviewer id and admin flag are written alongside the edited
				// fields, and formattedmodelnumber is derived from the posted model number.
				SQLQuery applianceUpdate = pi.getSession().createSQLQuery(
					"update appliances set nameofproduct=:nameOfProduct, " +
					"brand=:brand, modelnumber=:modelNumber, " +
					"serialnumber=:serialNumber, notes=:notes, " +
					"formattedmodelnumber=:formattedModelNumber, " +
					"recallrevieweddate='" +
					FormatUtility.getDateTimeSQLString(new Date()) +
					"', recallreviewby_id=" + userId + ", recallreviewbyadmin=" +
					hasAdminReview + " where id=" + appliance.getId());
				applianceUpdate.setParameter("nameOfProduct", applianceName,
					Hibernate.STRING);
				applianceUpdate.setParameter("brand", brand, Hibernate.STRING);
				applianceUpdate.setParameter("modelNumber", modelNumber,
					Hibernate.STRING);
				applianceUpdate.setParameter("serialNumber", serialNumber,
					Hibernate.STRING);
				applianceUpdate.setParameter("notes", notes, Hibernate.STRING);
				applianceUpdate.setParameter("formattedModelNumber",
					RecallUtility.formatModelNumber(modelNumber), Hibernate.STRING);
				updateQueries.add(applianceUpdate);

				// Admin-review rows keep their cached search results and get no recall links;
				// their product id later skips the release status change.
				if (hasAdminReview)
					adminReviewRecallChekIds.add(recallChekId);
				else
					updateQueries.add(pi.getSession().createSQLQuery(
						"delete from cachedappliance_searchcacheresult where " +
						"cachedappliance_id in " +
						"(select id from cachedappliance where appliance = " +
						appliance.getId() + ")"));

				// Up to 15 reported recalls are offered per appliance.
				for (int j = 0; j < 15 && !hasAdminReview; j++)
				{
					// Names look like "selectResult2-3" and "matchStrength2-3" for row 2, result 3.
					String id = request.getParameter("selectResult" + index + "-" + j);

					// One of the radios was selected.
					if (id != null)
					{
						// The radio's suffix j is the position in the cached candidate list, so
						// the page must render candidates in this same order.
						IdentifiedRecall reportedRecall = cachedReportedRecalls.get(j);
						// The posted strength label is turned into a number through the
						// ServletConstants match-strength map on both the update and the insert
						// path.
						String matchStrength = request.getParameter("matchStrength" +
							index + "-" + j);

						// Only logged; the recall is still saved.
						if (reportedRecall.getRecall().getReleaseNumber1() == null)
							log.error("Reported Recall for property " + propertyId +
								" has bad info");

						// The identified recall may already exist - just need to
						// update the minimum similarity value.
						if (existingIdentifiedRecallsByRecallId.containsKey(
							reportedRecall.getRecall().getId()))
						{
							updateQueries.add(pi.getSession().createSQLQuery(
								"update identifiedrecall set " +
								"minimumsimilarity=" +
								ServletConstants.getMatchStrengthMap().get(matchStrength)
								+ " where id=" + existingIdentifiedRecallsByRecallId.get(
								reportedRecall.getRecall().getId())));
						}
						else
						{
							// It's a new identified recall.
							reportedRecall.setId(0);
							// Sets the in-memory object only; the stored row comes from the SQL
							// insert that follows.
							reportedRecall.setMinimumSimilarity(
								ServletConstants.getMatchStrengthMap().get(matchStrength));

							// Proper indexCols are managed manually.
							updateQueries.add(pi.getSession().createSQLQuery(
								"WITH upd AS (insert into identifiedrecall " +
								"values(nextval('hibernate_sequence'), '" +
								FormatUtility.getDateTimeSQLString(new Date()) + "', " +
								ServletConstants.getMatchStrengthMap().get(matchStrength)
								+ ", " + reportedRecall.getRecall().getId() + ") " +
								"returning id) insert into appliances_identifiedrecall " +
								"values(" + appliance.getId() + ", (select * from upd), " +
								startingIndexColumn + ")"));
							// Gives each new link for this appliance its own index column.
							startingIndexColumn++;
						}
					}
				}

				// Advances the suffix used to read the next row's form fields.
				index++;
			}

			// Remove these appliances from the lock.
			imageEntryLock.setLockedAppliances(removeAppliancesFromLock(
				imageEntryLock.getLockedAppliances(), cachedApplianceInfos));

			// Change recallcheck release statuses.
			for (Entry<Long, Object[]> entry : recallCheks.entrySet())
			{
				propertyId = entry.getKey();
				recallChekId = (Long)entry.getValue()[0];
				releaseStatus = (ReleaseStatus)entry.getValue()[1];

				// One status change per property: RT_REVIEW moves to RELEASED, and any other
				// status moves to PENDING_RELEASE.
				if (ReleaseStatus.RT_REVIEW.equals(releaseStatus))
					releaseStatus = ReleaseStatus.RELEASED;
				else
					releaseStatus = ReleaseStatus.PENDING_RELEASE;

				// Don't update records with admin review matches found.
				if (adminReviewRecallChekIds.contains(recallChekId))
					continue;

				SQLQuery propertyUpdate = pi.getSession().createSQLQuery(
					"update newproperties set lastedited=:lastEdited where id=" +
					propertyId);
				// lastedited records the request's remote user name.
				propertyUpdate.setParameter("lastEdited", request.getRemoteUser(),
					Hibernate.STRING);
				updateQueries.add(propertyUpdate);
				// The status is stored as the enum ordinal, so reordering the ReleaseStatus
				// constants would change the meaning of stored values.
				updateQueries.add(pi.getSession().createSQLQuery(
					"update products set releasestatus=" + releaseStatus.ordinal()
					+ " where id=" + recallChekId));
			}

			// Runs in queue order: per-appliance updates, deletions and recall links first, then
			// the property and product updates.
			for (SQLQuery updateQuery : updateQueries)
			{
				int result = updateQuery.executeUpdate();
				log.info("Executed w/ Result: " + result + " - " +
					updateQuery.getQueryString());
			}
		}
		finally
		{
			if (pi != null) pi.close();
		}

		// Runs after the connection is closed; doGet opens its own and replaces the session list
		// with the next batch.
		doGet(request, response);
	}

	/**
	 * Collects the id of every appliance on the submitted page and has ApplianceImageEntry strip
	 * their entries from the lock string.
	 */
	private String removeAppliancesFromLock(String imageEntryLock,
		List<Object[]> cachedApplianceInfos)
	{
		List<Long> recordIds = new ArrayList<Long>();

		for (Object[] cachedApplianceInfo : cachedApplianceInfos)
		{
			Appliance appliance = (Appliance)cachedApplianceInfo[1];
			recordIds.add(appliance.getId());
		}

		return ApplianceImageEntry.removeRecordsFromLock(imageEntryLock, recordIds);
	}

	/**
	 * Was the "Admin Review" match strength found on any recall?
	 *
	 * @param request
	 * @param index
	 * @return
	 */
	private boolean hasAdminReviewMatch(HttpServletRequest request, int index)
	{
		// Scans the same 15 candidate slots as doPost and stops at the first "Admin Review" label;
		// absent parameters are null and never match.
		boolean adminReview = false;
		String matchStrength;

		for (int j = 0; j < 15; j++)
		{
			matchStrength = request.getParameter("matchStrength" + index + "-" + j);

			if ("Admin Review".equals(matchStrength))
			{
				adminReview = true;
				break;
			}
		}
		return adminReview;
	}

	/**
	 * Convert row set to recall id (key) -> identified recall id (value) map.
	 *
	 * @param results
	 * @return
	 */
	private Map<Long, Long> getExistingIdentifiedRecallIds(List<Object[]> results)
	{
		// If a recall is linked more than once, the last row read wins, which with descending
		// order is the lowest index_col.
		Map<Long, Long> identifiedRecallsByRecallIds =
			new HashMap<Long, Long>();

		for (Object[] result : results)
			identifiedRecallsByRecallIds.put((Long)result[1], (Long)result[2]);
		
		return identifiedRecallsByRecallIds;
	}

	/**
	 * Convert raw query results to appliances keyed by appliance id.
	 *
	 * @param applianceInfos
	 * @return
	 */
	private Map<Long, Appliance> getAppliances(List<Object[]> applianceInfos)
	{
		// Builds Appliance objects from columns 5 to 9 of each row; a repeated id keeps the last
		// row's values.
		Map<Long, Appliance> appliances = new HashMap<Long, Appliance>();
		Appliance appliance;
		for (Object[] applianceInfo : applianceInfos)
		{
			long applianceId = (Long)applianceInfo[0];
			String nameOfProduct = (String)applianceInfo[5];
			String brand = (String)applianceInfo[6];
			String modelNumber = (String)applianceInfo[7];
			String serialNumber = (String)applianceInfo[8];
			String notes = (String)applianceInfo[9];

			appliance = new Appliance();
			appliance.setId(applianceId);
			appliance.setNameOfProduct(nameOfProduct);
			appliance.setBrand(brand);
			appliance.setModelNumber(modelNumber);
			appliance.setSerialNumber(serialNumber);
			appliance.setNotes(notes);

			appliances.put(applianceId, appliance);
		}

		return appliances;
	}

	private List<Object[]> getRecallIds(
		PersistenceInterface pi, List<Object[]> applianceInfos)
	{
		String applianceIdsString = getApplianceIdsString(applianceInfos);

		// Ordered by index_col so candidates keep their cached ranking within each appliance; the
		// ids are inlined into the in clause.
		String query = "select appliance, recallid, similarity from cachedappliance " +
			"ca inner join cachedappliance_searchcacheresult cas on " +
			"cas.cachedappliance_id=ca.id inner join searchcacheresult r on " +
			"r.id=cas.recallids_id where appliance in (" + applianceIdsString +
			") order by index_col asc;";
		log.info("Query: " + query);

		return pi.getSession().createSQLQuery(query).addScalar(
			"appliance", Hibernate.LONG).addScalar("recallid",
			Hibernate.LONG).addScalar("similarity", Hibernate.FLOAT).list();
	}

	private String getApplianceIdsString(List<Object[]> applianceInfos)
	{
		// Example: ids 5 and 9 build "5, 9, ", which is trimmed to "5, 9"; an empty list returns
		// "0" so the in clause is never empty.
		String applianceIdsString = "";

		for (int i = 0; i < applianceInfos.size(); i++)
		{
			long applianceId = (Long)applianceInfos.get(i)[0];

			applianceIdsString += applianceId + ", ";
		}

		return applianceIdsString.length() > 0 ?
			applianceIdsString.substring(0, applianceIdsString.length() - 2) : "0";
	}

	/**
	 * Group cached search results by appliance id.
	 *
	 * @param searchCacheResults
	 * @return
	 */
	private Map<Long, List<CachedSearchResult>> getRecallIds(
		List<Object[]> searchCacheResults)
	{
		// Groups candidate rows by appliance and keeps the query order within each list.
		Map<Long, List<CachedSearchResult>> recallIds =
			new HashMap<Long, List<CachedSearchResult>>();
		CachedSearchResult cachedSearchResult;

		for (Object[] searchCacheResult : searchCacheResults)
		{
			long applianceId = (Long)searchCacheResult[0];
			long recallId = (Long)searchCacheResult[1];
			float similarity = (Float)searchCacheResult[2];

			cachedSearchResult = new CachedSearchResult(recallId, similarity);

			if (!recallIds.containsKey(applianceId))
				recallIds.put(applianceId, new ArrayList<CachedSearchResult>());

			recallIds.get(applianceId).add(cachedSearchResult);
		}

		return recallIds;
	}
}
