/*
 * Builds a monthly homeowner newsletter page. doGet reads property, inspector and agent details
 * from request parameters. setMailerFields combines them with cached database data into request
 * attributes. The request is then forwarded to a JSP, or answered with an empty body when no
 * banner type applies. Ad campaigns, company and agent texts, zip targets, exclusions, CMS ad rows
 * and the content record live in static volatile fields that requests share. A getter reloads all
 * of them through setStaticInfo when its field is null or more than four hours old, and getAdd
 * filters campaign rows by zip, country, position and schedule.
 */
package net.telrenor.servlets.emails;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.telrenor.data.recallchek.RecallTrakContent;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * doPost only calls doGet, so both verbs accept the same parameters and produce the same page.
 */
public class RecallTrakMailer extends RecallTrakAgentMailer {
    private static final long serialVersionUID = -6892685556860721562L;

    private static Logger log = Logger.getLogger(RecallTrakMailer.class);

    /**
     * Shared content record whose map holds texts keyed by content type, month index and year; it
     * is set last during a reload, and its null state is what setStaticInfo checks to decide
     * whether a reload is needed.
     */
    private static volatile RecallTrakContent content = null;

    /**
     * Maps a target zip code, as stored in the table, to the ids of the adds aimed at it; getAdd
     * looks it up with the formatted property zip, so a match needs both in the same form.
     */
    private static volatile Map<String, List<Long>> addsByZipCode = null;

    /** Key is the id of an agent and the value is a list of ids for the excluded adds. */
    private static volatile Map<Long, List<Long>> excludedAddsByAgent = null;

    /**
     * Active add rows from getActiveRecallTrakAdds, shared by all requests; getCompanyAdds copies
     * matching rows into a new list, so per-request removals do not touch this one.
     */
    private static volatile List<Object[]> recallTrakAdds = null;

    /**
     * Agent id to zero-based month index to that agent's newsletter text; getAgentContent prefers
     * it over the general monthly content.
     */
    private static volatile Map<Long, Map<Integer, String>> agentSolicitationsByMonth = null;

    /**
     * Company id to zero-based month index to the inspector text shown as inspectorMonthlyContent.
     */
    private static volatile Map<Long, Map<Integer, String>> companySolicitationsByMonth = null;

    /** Solicitations for inspector by number of newsletters from inspection date. */
    private static volatile Map<Long, Map<Integer, String>> companySolicitations = null;

    /**
     * Company id to month index to the company's own maintenance minute, which replaces the
     * general one when it is not blank.
     */
    private static volatile Map<Long, Map<Integer, String>> maintenanceMinuteByMonth = null;

    /**
     * Contractor referral id to its row of id, website, wide graphic id and square graphic id, in
     * the column order selected by setCMSAdsById.
     */
    private static volatile Map<Long, Object[]> cmsAdsById = null;
    
    /**
     * Time the last reload started; it is set before loading, so every getter treats the data as
     * fresh for the threshold period from that moment.
     */
    private static volatile Date lastUpdated = null;

    /**
     * Cache lifetime in milliseconds: 14,400,000 / 1000 / 3600 = 4 hours.
     */
    private static final long DB_REFRESH_THRESHOLD = 14400000l;

    /**
     * Request parameter names this servlet reads; the flag parameters count as true only for the
     * exact text "true", so any other value, or none, is false.
     */
    public static final String NEW_RECALL_APPLIANCES = "newRecallAppliances";

    public static final String NEW_RECALLS = "newRecalls";

    public static final String PROPERTY_STATE = "propertyState";

    public static final String PROPERTY_ZIPCODE = "propertyZipCode";

    public static final String INSPECTION_DATE = "inspectionDate";

    public static final String ENCRYPTED_ID = "encryptedId";

    public static final String IS_RECALLCHEK = "isRecallChek";

    public static final String IS_HOR = "isHOR";

    public static final String HAS_USER = "hasUser";

    public static final String INSPECTOR_REPORT_COVER_LOGO_ID = "inspectorReportCoverLogoId";

    public static final String INSPECTOR_BANNER_ID = "inspectorBannerId";

    public static final String INSPECTOR_RECALLTRAK_ADDS_ENABLED = "inspectorRecallTrakAddsEnabled";

    public static final String INSPECTOR_REMOVE_AGENT_RECALLTRAK = "inspectorRemoveAgentRecallTrak";

    public static final String INSPECTOR_ACCOUNT_TYPE = "inspectorAccountType";

    public static final String AGENT_LOGO_ID = "agentLogoId";

    public static final String AGENT_COMPANY_LOGO_ID = "agentCompanyLogoId";

    public static final String CMS_ADS = "cmsAds";

    /**
     * Triggers a full reload when the content is missing or older than DB_REFRESH_THRESHOLD; each
     * cache getter below repeats this test for its own field before returning it.
     */
    private RecallTrakContent getContent() {
        if (RecallTrakMailer.content == null || lastUpdated == null 
                || (new Date().getTime() - lastUpdated.getTime() > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }
        return RecallTrakMailer.content;
    }

    private Map<Long, Map<Integer, String>> getAgentSolicitationsByMonth() {
        if ((RecallTrakMailer.agentSolicitationsByMonth == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.agentSolicitationsByMonth;
    }

    private Map<Long, Map<Integer, String>> getMaintenanceMinutesByMonth() {
        if ((RecallTrakMailer.maintenanceMinuteByMonth == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.maintenanceMinuteByMonth;
    }

    private Map<Long, Map<Integer, String>> getCompanySolicitationsByMonth() {
        if ((RecallTrakMailer.companySolicitationsByMonth == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.companySolicitationsByMonth;
    }

    private Map<Long, Map<Integer, String>> getCompanySolicitations() {
        if ((RecallTrakMailer.companySolicitations == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.companySolicitations;
    }

    private Map<String, List<Long>> getAddsByZipCode() {
        if ((RecallTrakMailer.addsByZipCode == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.addsByZipCode;
    }

    private Map<Long, List<Long>> getExcludedAddsByAgent() {
        if ((RecallTrakMailer.excludedAddsByAgent == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.excludedAddsByAgent;
    }

    private Map<Long, Object[]> getCMSAdsById() {
        if ((RecallTrakMailer.cmsAdsById == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.cmsAdsById;
    }

    /**
     * The three company loaders differ only in the element-collection table they read; each fills
     * a fresh map and assigns it to its field only when filled, so readers never see a half-built
     * map.
     */
    private void setMaintenanceMinutesByMonth(PersistenceInterface pi) {
        String query = "select company.id, solicitations.mapkey, solicitations.element from companypreferences_maintenanceminutebymonth "
                + "solicitations inner join companypreferences cp on solicitations.companypreferences_id=cp.id "
                + "inner join billablegroups company on cp.id=company.companypreferences_id ;";

        Map<Long, Map<Integer, String>> solicitationsMap = new HashMap<Long, Map<Integer, String>>();
        setCompanySolicitations(pi, query, solicitationsMap);
        RecallTrakMailer.maintenanceMinuteByMonth = solicitationsMap;
    }

    private void setCompanySolicitationsByMonth(PersistenceInterface pi) {
        String query = "select company.id, solicitations.mapkey, solicitations.element from companypreferences_solicitationsbymonth "
                + "solicitations inner join companypreferences cp on solicitations.companypreferences_id=cp.id "
                + "inner join billablegroups company on cp.id=company.companypreferences_id ;";

        Map<Long, Map<Integer, String>> solicitationsMap = new HashMap<Long, Map<Integer, String>>();
        setCompanySolicitations(pi, query, solicitationsMap);
        RecallTrakMailer.companySolicitationsByMonth = solicitationsMap;
    }

    /**
     * Here the inner key is the number of newsletters sent since inspection, which setMailerFields
     * matches against the monthsFromInspection parameter.
     */
    private void setCompanySolicitations(PersistenceInterface pi) {
        String query = "select company.id, solicitations.mapkey, solicitations.element from companypreferences_solicitations "
                + "solicitations inner join companypreferences cp on solicitations.companypreferences_id=cp.id "
                + "inner join billablegroups company on cp.id=company.companypreferences_id ;";

        Map<Long, Map<Integer, String>> solicitationsMap = new HashMap<Long, Map<Integer, String>>();
        setCompanySolicitations(pi, query, solicitationsMap);
        RecallTrakMailer.companySolicitations = solicitationsMap;
    }

    /**
     * Groups rows of company id, key and text into a nested map, creating the inner map on a
     * company's first row; a repeated company and key pair keeps the text of the later row, and
     * companies without rows get no entry, which callers test with containsKey.
     */
    private void setCompanySolicitations(PersistenceInterface pi, String query, Map<Long, Map<Integer, String>> solicitationsMap) {
        // Each addScalar name must match a selected column, and the casts below rely on the Long,
        // Integer and String types declared here.
        List<Object[]> solicitations = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
                .addScalar("mapkey", Hibernate.INTEGER).addScalar("element", Hibernate.STRING).list();

        for (Object[] solicitation : solicitations) {
            long companyId = (Long) solicitation[0];
            int index = (Integer) solicitation[1];
            String value = (String) solicitation[2];

            if (!solicitationsMap.containsKey(companyId)) {
                solicitationsMap.put(companyId, new HashMap<Integer, String>());
            }

            solicitationsMap.get(companyId).put(index, value);
        }
    }

    /**
     * Inverts the add-to-zip table into zip-to-adds so one lookup per request yields every add
     * targeted at a zip; a zip listed for several adds collects all their ids.
     */
    private void setAddsByZipCode(PersistenceInterface pi) {
        List<Object[]> targets = pi.getSession()
                .createSQLQuery("select recalltrakadd_id, element from recalltrakadd_targetareazipcodes")
                .addScalar("recalltrakadd_id", Hibernate.LONG).addScalar("element", Hibernate.STRING).list();

        Map<String, List<Long>> addsMap = new HashMap<String, List<Long>>();

        for (Object[] target : targets) {
            long addId = (Long) target[0];
            String zipCode = (String) target[1];

            if (!addsMap.containsKey(zipCode)) {
                addsMap.put(zipCode, new ArrayList<Long>());
            }

            addsMap.get(zipCode).add(addId);
        }

        RecallTrakMailer.addsByZipCode = addsMap;
    }

    /**
     * Groups excluded add ids by agent id; agents with no exclusions get no key, which
     * removeExcludedAdds uses to return early.
     */
    private void setExcludedAddsByAgent(PersistenceInterface pi) {
        List<Object[]> excludedAdds = pi.getSession()
                .createSQLQuery("select agents_id, excludedadds_id from agents_recalltrakadd")
                .addScalar("agents_id", Hibernate.LONG).addScalar("excludedadds_id", Hibernate.LONG).list();

        Map<Long, List<Long>> excludedMap = new HashMap<Long, List<Long>>();

        for (Object[] excludedAdd : excludedAdds) {
            long agentId = (Long) excludedAdd[0];
            long addId = (Long) excludedAdd[1];

            if (!excludedMap.containsKey(agentId)) {
                excludedMap.put(agentId, new ArrayList<Long>());
            }

            excludedMap.get(agentId).add(addId);
        }

        RecallTrakMailer.excludedAddsByAgent = excludedMap;
    }

    /**
     * Reloads every cache in one pass while holding the class lock, so concurrent requests that
     * all saw stale data run a single reload between them.
     */
    private void setStaticInfo() {
        synchronized (RecallTrakMailer.class) {
            // Second freshness check inside the lock: a thread that waited while another reloaded
            // finds content fresh and returns without querying again. Only content and lastUpdated
            // are tested here.
            if ((RecallTrakMailer.content != null) && lastUpdated != null
                    && ((new Date().getTime() - lastUpdated.getTime()) <= DB_REFRESH_THRESHOLD)) {
                return;
            }

            // One persistence object serves every query below and is closed in the finally block
            // even when a query throws.
            PersistenceInterface pi = new PersistenceInterface();

            try {
                // Stamped before any query runs, so a reload that throws part-way still counts as
                // fresh: while content is non-null, later calls return early until the threshold
                // passes and keep what the earlier load left.
                RecallTrakMailer.lastUpdated = new Date();
                RecallTrakMailer.recallTrakAdds = getActiveRecallTrakAdds(pi);
                setExcludedAddsByAgent(pi);
                setAddsByZipCode(pi);
                setCompanySolicitations(pi);
                setCompanySolicitationsByMonth(pi);
                setMaintenanceMinutesByMonth(pi);
                setAgentSolicitationsByMonth(pi);
                setCMSAdsById(pi);

                // Takes the first RecallTrakContent found with no criteria; an empty result makes
                // get(0) throw, and the previous content stays in the field.
                RecallTrakContent loadedContent = (RecallTrakContent) pi.searchClassByCriteria(RecallTrakContent.class,
                        new ArrayList<SearchCriteria>()).get(0);

                // Reads every entry while the session is still open, before close() in the finally
                // block, so the map has been walked before the object is shared; the key and value
                // results are not kept.
                for (Entry<String, String> entry : loadedContent.getContent().entrySet()) {
                    entry.getKey();
                    entry.getValue();
                }

                // Assigned only after the loop, so other threads see the new content after its map
                // has been read.
                RecallTrakMailer.content = loadedContent;
            } finally {
                pi.close();
            }
        }
    }

    /**
     * Builds one row per contractor referral with its contractor's website and two newsletter
     * graphic ids; rows are stored whole, so index 1 is the website, 2 the wide graphic used in
     * horizontal slots and 3 the square graphic used in the vertical slot.
     */
    private void setCMSAdsById(PersistenceInterface pi) {
        List<Object[]> cmsAds = pi.getSession()
                .createSQLQuery("select cr.id as id, c.website, cs.newsletteraddgraphic_id,"
                        + " cs.newslettersquareaddgraphic_id from contractorreferral cr"
                        + " inner join contractor c on c.id=cr.contractor_id"
                        + " inner join contractorsettings cs on cs.id=c.settings_id").addScalar("id", Hibernate.LONG)
                .addScalar("website", Hibernate.STRING).addScalar("newsletteraddgraphic_id", Hibernate.LONG)
                .addScalar("newslettersquareaddgraphic_id", Hibernate.LONG).list();

        Map<Long, Object[]> adsMap = new HashMap<Long, Object[]>();

        for (Object[] cmsAd : cmsAds) {
            long id = (Long) cmsAd[0];

            adsMap.put(id, cmsAd);
        }

        RecallTrakMailer.cmsAdsById = adsMap;
    }

    /**
     * select * still yields three typed columns because addScalar keeps only the named ones; rows
     * are grouped per agent like the company loaders, with later duplicates winning.
     */
    private void setAgentSolicitationsByMonth(PersistenceInterface pi) {
        List<Object[]> solicitations = pi.getSession().createSQLQuery("select * from agents_solicitationsbymonth")
                .addScalar("agents_id", Hibernate.LONG).addScalar("mapkey", Hibernate.INTEGER)
                .addScalar("element", Hibernate.STRING).list();

        Map<Long, Map<Integer, String>> solicitationsMap = new HashMap<Long, Map<Integer, String>>();

        for (Object[] solicitation : solicitations) {
            long agentId = (Long) solicitation[0];
            int index = (Integer) solicitation[1];
            String value = (String) solicitation[2];

            if (!solicitationsMap.containsKey(agentId)) {
                solicitationsMap.put(agentId, new HashMap<Integer, String>());
            }

            solicitationsMap.get(agentId).put(index, value);
        }

        RecallTrakMailer.agentSolicitationsByMonth = solicitationsMap;
    }

    private List<Object[]> getRecallTrakAdds() {
        if ((RecallTrakMailer.recallTrakAdds == null) || lastUpdated == null
                || ((new Date().getTime() - lastUpdated.getTime()) > DB_REFRESH_THRESHOLD)) {
            setStaticInfo();
        }

        return RecallTrakMailer.recallTrakAdds;
    }

    /**
     * Returns one row per active add with columns in projection order: id, inspection company id,
     * position, usa, canada, frequency, startMonth, clickThroughLink, campaignType, then a tenth
     * column holding that add's campaign month names. getAdd reads columns by these indexes, so a
     * new projection must keep this order or shift the reads there.
     */
    public static List<Object[]> getActiveRecallTrakAdds(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        List<Object[]> adds = null;
        List<Object[]> mergedAdds = new ArrayList<Object[]>();
        List<Object[]> campaignMonths = null;

        // The left alias keeps adds that have no inspection company; their company id comes back
        // null, which getCompanyAdds treats as available to every company.
        constraints.add(new SearchCriteria("inspectionCompany", "inspectionCompany", SearchCriteria.searchTypes.ALIAS_LEFT));
        constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("inspectionCompany.id", "inspectionCompany.id", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("position", "position", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("usa", "usa", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("canada", "canada", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("frequency", "frequency", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("startMonth", "startMonth", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("clickThroughLink", "clickThroughLink", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("campaignType", "campaignType", SearchCriteria.searchTypes.PROJECTION));

        adds = pi.searchClassByCriteria(RecallTrakAdd.class, constraints);
        // Native query with no declared scalars, so the add id column arrives as BigInteger and is
        // converted before the comparison below.
        campaignMonths = pi.getSession()
                .createSQLQuery("select * from recalltrakadd_campaignmonths order by recalltrakadd_id").list();

        for (Object[] add : adds) {
            long addId = (Long) add[0];
            List<Object> mergedAdd = new ArrayList<Object>();
            List<String> addCampaignMonths = new ArrayList<String>();

            // The month list is put into the row before it is filled; the row keeps the same list
            // object, so months added by the inner loop still appear in the stored row.
            mergedAdd.addAll(Arrays.asList(add));
            mergedAdd.add(addCampaignMonths);

            mergedAdds.add(mergedAdd.toArray());

            // Each add scans every campaign month row, so the cost is adds times month rows; rows
            // whose id matches no active add are ignored.
            for (Object[] campaignMonth : campaignMonths) {
                BigInteger campaignMonthAddId = (BigInteger) campaignMonth[0];
                String campaignMonthValue = (String) campaignMonth[1];

                if (addId == campaignMonthAddId.longValue()) {
                    addCampaignMonths.add(campaignMonthValue);
                }
            }
        }

        return mergedAdds;
    }

    /**
     * Collects, into a new list, the cached rows that have no inspection company or belong to
     * companyId. With companyId 0, from a missing or invalid parameter, only company-less adds
     * qualify.
     */
    private List<Object[]> getCompanyAdds(long companyId) {
        List<Object[]> companyRecallTrakAdds = new ArrayList<Object[]>();

        for (Object[] recallTrakAdd : getRecallTrakAdds()) {
            long inspectionCompanyId = (recallTrakAdd[1] == null ? 0L : (Long) recallTrakAdd[1]);

            if ((inspectionCompanyId == 0L) || (inspectionCompanyId == companyId)) {
                companyRecallTrakAdds.add(recallTrakAdd);
            }
        }

        return companyRecallTrakAdds;
    }

    /**
     * Removes, in place, each row whose id is in the agent's exclusion list and returns that same
     * list; an agent with no exclusion entry gets the list back untouched.
     */
    private List<Object[]> removeExcludedAdds(long agentId, List<Object[]> recallTrakAdds) {
        if (!getExcludedAddsByAgent().containsKey(agentId)) {
            return recallTrakAdds;
        }

        for (int i = 0; i < recallTrakAdds.size(); i++) {
            long addId = (Long) recallTrakAdds.get(i)[0];

            if (getExcludedAddsByAgent().get(agentId).contains(addId)) {
                log.info("Removing Excluded Add " + addId + " for agent " + agentId);
                recallTrakAdds.remove(i);

                // Stepping back one keeps the element that shifted into slot i from being skipped;
                // removing index 2 of [a, b, c, d] moves d to index 2, which the next pass then
                // checks.
                i--;
            }
        }

        return recallTrakAdds;
    }

    /**
     * Parses the mailer month and year, defaulting to now, lays out the requested CMS ad ids,
     * fills the attributes and then either forwards to the newsletter JSP or sends an empty
     * response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());

        // A missing or invalid propertyId becomes 0 and is still written into links and
        // attributes.
        long propertyId = (ValidationUtility.isValidLong(request.getParameter("propertyId")) ? Long.parseLong(request
                .getParameter("propertyId")) : 0L);

        String propertyOwnerEmail = request.getParameter("email");

        // The month is zero-based like Calendar.MONTH, so a monthOfMailer of 0 means January;
        // setMailerFields adds one when it builds the mailer date.
        int currentMonth = (ValidationUtility.isValidInteger(request.getParameter("monthOfMailer")) ? Integer.parseInt(request
                .getParameter("monthOfMailer")) : Calendar.getInstance().get(Calendar.MONTH));

        int currentYear = (ValidationUtility.isValidInteger(request.getParameter("yearOfMailer")) ? Integer.parseInt(request
                .getParameter("yearOfMailer")) : Calendar.getInstance().get(Calendar.YEAR));

        boolean isSecure = request.isSecure();
        // Scheme for image URLs so they follow how this page was requested; the link targets in
        // the HTML keep their own fixed scheme.
        String domainPrefix = (isSecure ? "https" : "http");

        // Repeated cmsAds parameters keep their order; entries that are not valid longs are
        // dropped in getCMSAdIds.
        Map<String, List<Long>> cmsAds = getCMSAdIdsByHorizontalAndVerticalPosition(request.getParameterMap().get(CMS_ADS));

        boolean completeInfo = setMailerFields(request, propertyId, propertyOwnerEmail, getContent(), currentYear, currentMonth,
                domainPrefix, cmsAds);

        if (completeInfo) {
            // The requestURL attribute is this page's address on a fixed host with its parameters
            // rebuilt, the repeated cmsAds values included.
            request.setAttribute("requestURL",
                    "http://newsletter-host.example"
                            + request.getRequestURI()
                            + getParametersString(values, request.getParameterMap().get(CMS_ADS)));
    
            request.getRequestDispatcher("/isg/emails/HORNewsletter.jsp").forward(request, response);
        }
        else {
            // No banner could be chosen, so the client receives an empty body instead of a partial
            // newsletter.
            response.getOutputStream().flush();
            response.getOutputStream().close();
        }
    }

    /**
     * Spreads the ids across slots: the first goes to Top Horizontal, the second to Middle
     * Horizontal and every later one to Bottom Horizontal, while Vertical gets all ids in reverse.
     * Ids 5, 7, 9, 11 give Top [5], Middle [7], Bottom [9, 11], Vertical [11, 9, 7, 5]. No ids
     * leave the map empty, so each cmsAds.get in setMailerFields returns null.
     */
    private Map<String, List<Long>> getCMSAdIdsByHorizontalAndVerticalPosition(String[] cmsAdsParameter) {
        List<Long> cmsAdIds = getCMSAdIds(cmsAdsParameter);
        Map<String, List<Long>> cmsAdIdsByHorizontalPosition = new HashMap<String, List<Long>>();

        String position = "Top Horizontal";

        for (Long cmsAdId : cmsAdIds) {
            if (!cmsAdIdsByHorizontalPosition.containsKey(position)) {
                cmsAdIdsByHorizontalPosition.put(position, new ArrayList<Long>());
            }

            cmsAdIdsByHorizontalPosition.get(position).add(cmsAdId);

            if ("Top Horizontal".equals(position)) {
                position = "Middle Horizontal";
            } else if ("Middle Horizontal".equals(position)) {
                position = "Bottom Horizontal";
            } else {
                position = "Bottom Horizontal";
            }
        }

        for (int i = cmsAdIds.size() - 1; i >= 0; i--) {
            if (!cmsAdIdsByHorizontalPosition.containsKey("Vertical")) {
                cmsAdIdsByHorizontalPosition.put("Vertical", new ArrayList<Long>());
            }

            cmsAdIdsByHorizontalPosition.get("Vertical").add(cmsAdIds.get(i));
        }

        return cmsAdIdsByHorizontalPosition;
    }

    /**
     * Keeps only entries that pass isValidLong, in request order; a null array, when the parameter
     * is absent, gives an empty list.
     */
    private List<Long> getCMSAdIds(String[] cmsAdsParameter) {
        List<Long> cmsAdIds = new ArrayList<Long>();

        if (cmsAdsParameter != null) {
            for (String parameter : cmsAdsParameter) {
                if (ValidationUtility.isValidLong(parameter)) {
                    cmsAdIds.add(Long.parseLong(parameter));
                }
            }
        }

        return cmsAdIds;
    }

    /**
     * Rebuilds a query string from the values map plus the raw cmsAds array, so repeated cmsAds
     * values survive as an array parameter. Every value in the map must be a String, since each
     * one is cast.
     */
    private String getParametersString(Map<String, Object> values, String[] cmsAds) {
        Map<String, String> nvps = new HashMap<String, String>();
        Map<String, String[]> nvpsa = new HashMap<String, String[]>();

        for (Entry<String, Object> value : values.entrySet()) {
            nvps.put(value.getKey(), (String) value.getValue());
        }

        // Drops any single-valued cmsAds entry so the array form added below is the only one.
        nvps.remove(CMS_ADS);

        if (cmsAds != null) {
            nvpsa.put(CMS_ADS, cmsAds);
        }

        return HttpUtil.getParameterString(nvps, nvpsa);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * Returns the text unchanged when it parses as an int, otherwise logs the parse failure and
     * returns null; a null argument also fails the parse and gives null.
     */
    private String getNumericString(String string) {
        String retVal = null;

        try {
            Integer.parseInt(string);
            retVal = string;
        } catch (NumberFormatException e) {
            log.warn(e, e);
        }

        return retVal;
    }

    /**
     * Reads the remaining parameters, resolves texts and ads for the company, agent and month, and
     * stores everything the JSP shows as request attributes. It returns false only when the page
     * is neither a RecallChek nor an HOR newsletter.
     */
    private boolean setMailerFields(HttpServletRequest request, long propertyId, String propertyOwnerEmail,
            RecallTrakContent content, int currentYear, int currentMonth, String domainPrefix, Map<String, List<Long>> cmsAds)
            throws IOException {

        boolean completeInfo = true;

        long companyId = (ValidationUtility.isValidLong(request.getParameter("companyId")) ? Long.parseLong(request
                .getParameter("companyId")) : 0L);

        long agentId = (ValidationUtility.isValidLong(request.getParameter("agentId")) ? Long.parseLong(request
                .getParameter("agentId")) : 0L);

        // getCompanyAdds returns a fresh list, so the in-place removal below edits only this
        // request's copy; because removeExcludedAdds returns that same list, the recallTrakAdds
        // passed to getAdd already lack the agent's excluded adds.
        List<Object[]> recallTrakAdds = getCompanyAdds(companyId);

        List<Object[]> eligibleAdds = (agentId == 0L ? recallTrakAdds : removeExcludedAdds(agentId, recallTrakAdds));

        Date inspectionDate = FormatUtility.getDateFromField(request.getParameter(INSPECTION_DATE));

        String propertyZipCode = request.getParameter(PROPERTY_ZIPCODE);
        // The title is taken from this raw text by getTitle, and the TITLE markers are stripped
        // from agentContent only further down, so the order of these steps matters.
        String agentContent = getAgentContent(content, agentId, currentYear, currentMonth);
        String agentContentTitle = getTitle(agentContent);

        // Builds month/1/year for the first day of the mailer month, turning the zero-based month
        // into a one-based one; month index 3 gives a string starting "4/1/".
        Date dateOfMailer = FormatUtility.getDateFromField((currentMonth + 1) + "/1/" + currentYear);

        int newRecalls = (ValidationUtility.isValidInteger(request.getParameter(NEW_RECALLS)) ? Integer.parseInt(request
                .getParameter(NEW_RECALLS)) : 0);

        String newRecallAppliances = request.getParameter(NEW_RECALL_APPLIANCES);
        String encryptedId = request.getParameter(ENCRYPTED_ID);
        boolean isRecallChek = "true".equals(request.getParameter(IS_RECALLCHEK));
        boolean isHOR = "true".equals(request.getParameter(IS_HOR));
        boolean hasUser = "true".equals(request.getParameter(HAS_USER));

        long inspectorReportCoverLogoId = (ValidationUtility.isValidLong(request.getParameter(INSPECTOR_REPORT_COVER_LOGO_ID)) ? Long
                .parseLong(request.getParameter(INSPECTOR_REPORT_COVER_LOGO_ID)) : 0L);

        long inspectorBannerId = (ValidationUtility.isValidLong(request.getParameter(INSPECTOR_BANNER_ID)) ? Long.parseLong(request
                .getParameter(INSPECTOR_BANNER_ID)) : 0L);

        boolean isRemoveAgentRecallTrak = "true".equals(request.getParameter(INSPECTOR_REMOVE_AGENT_RECALLTRAK));
        boolean isRecallTrakAddsEnabled = "true".equals(request.getParameter(INSPECTOR_RECALLTRAK_ADDS_ENABLED));
        // monthsFromInspection picks the incremental solicitation text; a missing or invalid value
        // uses key 0.
        int newsLettersSent = ValidationUtility.isValidInteger(request.getParameter("monthsFromInspection"))
                ? Integer.parseInt(request.getParameter("monthsFromInspection")) : 0;

        // A company without an entry gives null, and so does a company whose inner map has no text
        // for this month; getMaintenanceMinute then falls back to the general content.
        String maintenanceMinute = getMaintenanceMinutesByMonth().containsKey(companyId) ? getMaintenanceMinutesByMonth().get(companyId).get(currentMonth) : null;

        String solicitationsByMonth = getCompanySolicitationsByMonth().containsKey(companyId) ? getCompanySolicitationsByMonth().get(companyId).get(currentMonth) : null;

        String solicitations = getCompanySolicitations().containsKey(companyId) ? getCompanySolicitations().get(companyId).get(newsLettersSent) : null;

        // Strips the TITLE section now that getTitle has already read it from the unstripped text.
        agentContent = getContent(agentContent);

        request.setAttribute("monthYearString", FormatUtility.getMonthYearString(dateOfMailer));
        request.setAttribute("maintenanceMinute", getMaintenanceMinute(content, currentYear, currentMonth, maintenanceMinute));
        request.setAttribute("agentContentTitle", agentContentTitle);
        request.setAttribute("agentContent", agentContent);
        request.setAttribute("newRecalls", getNewRecalls(content));
        // Each of the four slots runs getAdd on the same rows with its own position name, so an
        // add appears only in the slot matching its stored position; the CMS ids come from the
        // layout built in doGet.
        request.setAttribute(
                "verticalAdd",
                getAdd(content, recallTrakAdds, propertyId, propertyZipCode, inspectionDate, domainPrefix, isRecallTrakAddsEnabled, currentMonth,
                        currentYear, "Vertical", cmsAds.get("Vertical")));
        request.setAttribute(
                "Top HorizontalAdd",
                getAdd(content, recallTrakAdds, propertyId, propertyZipCode, inspectionDate, domainPrefix, isRecallTrakAddsEnabled, currentMonth,
                        currentYear, "Top Horizontal",
                        cmsAds.get("Top Horizontal")));
        request.setAttribute(
                "Middle HorizontalAdd",
                getAdd(content, recallTrakAdds, propertyId, propertyZipCode, inspectionDate, domainPrefix, isRecallTrakAddsEnabled, currentMonth,
                        currentYear, "Middle Horizontal", cmsAds.get("Middle Horizontal")));
        request.setAttribute(
                "Bottom HorizontalAdd",
                getAdd(content, recallTrakAdds, propertyId, propertyZipCode, inspectionDate, domainPrefix, isRecallTrakAddsEnabled, currentMonth,
                        currentYear, "Bottom Horizontal", cmsAds.get("Bottom Horizontal")));

        request.setAttribute("propertyId", propertyId);
        request.setAttribute("email", propertyOwnerEmail);
        request.setAttribute("propertyStreet", request.getParameter("propertyStreet"));
        request.setAttribute(
                "propertyCity",
                FormatUtility.getCityStateZipcodeString(request.getParameter("propertyCity"), request.getParameter("propertyState"),
                        request.getParameter("propertyZipCode")));
        request.setAttribute("propertyOwner", request.getParameter("propertyOwner"));

        // The recall alert attribute is set only for RecallChek properties; for others the JSP
        // finds no value under that name.
        if (isRecallChek) {
            request.setAttribute("recallAlert", getRecallAlert(newRecalls, encryptedId));
        }

        request.setAttribute("recallInstructions", getRecallInstructions(newRecallAppliances, newRecalls));

        request.setAttribute("rcLoginInstructions",
                getRCLoginInstructions(isRecallChek, hasUser, encryptedId, propertyOwnerEmail, domainPrefix));

        request.setAttribute("horLoginInstructions", getHORLoginInstructions(isHOR, hasUser, propertyId, companyId, domainPrefix));

        request.setAttribute("inspectorName", request.getParameter("inspectorName"));
        request.setAttribute("inspectorPhone", FormatUtility.formatPhoneNumber(request.getParameter("inspectorPhone")));
        request.setAttribute("inspectorWebsite", request.getParameter("inspectorWebsite"));
        request.setAttribute("inspectorLicense", request.getParameter("inspectorLicense"));

        request.setAttribute("inspectorMonthlyContent", solicitationsByMonth);
        request.setAttribute("inspectorIncrementalContent", solicitations);

        // Only the presence of a cover logo id is tested; the image URL asks the logo service by
        // company id, sized within 190 wide and 250 high.
        if (inspectorReportCoverLogoId != 0L) {
            String parameters = "companyId=" + companyId
                    + "&logoType=reportCover&maxHeight=250&maxWidth=190";
            String logoCode = "<img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?" + parameters + "\"/>";

            request.setAttribute("mmInspectorLogo", logoCode);
        }

        // Agent details and logos appear only when an agent is given and the inspector has not
        // turned agent content off; otherwise a service-technician account may show its banner
        // instead.
        if ((agentId != 0L) && !isRemoveAgentRecallTrak) {
            long agentLogoId = (ValidationUtility.isValidLong(request.getParameter(AGENT_LOGO_ID)) ? Long.parseLong(request
                    .getParameter(AGENT_LOGO_ID)) : 0L);

            long agentCompanyLogoId = (ValidationUtility.isValidLong(request.getParameter(AGENT_COMPANY_LOGO_ID)) ? Long.parseLong(request
                    .getParameter(AGENT_COMPANY_LOGO_ID)) : 0L);

            request.setAttribute("agentCompany", request.getParameter("agentCompany"));
            request.setAttribute("agentName", request.getParameter("agentName"));
            request.setAttribute("agentPhone", FormatUtility.formatPhoneNumber(request.getParameter("agentPhone")));
            request.setAttribute("agentWebsite", FormatUtility.getHtmlString(request.getParameter("agentWebsite")));

            if (agentLogoId != 0L) {
                String parameters = "agentId=" + agentId + "&logoType=agentPhoto&maxHeight=190"
                        + "&maxWidth=190";
                String logoCode = "<img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?" + parameters + "\"/>";

                request.setAttribute("agentPhoto", logoCode);
            }

            if (agentCompanyLogoId != 0L) {
                String parameters = "agentId=" + agentId + "&logoType=agentLogo&maxHeight=190"
                        + "&maxWidth=190";
                String logoCode = "<img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?" + parameters + "\"/>";

                request.setAttribute("agentCompanyLogo", logoCode);
            }
        } else {
            // The banner needs both the service-technician account type and a non-zero banner id;
            // the parameter is read by its literal name, which has the same text as
            // INSPECTOR_ACCOUNT_TYPE.
            if (BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(request.getParameter("inspectorAccountType"))) {
                if (inspectorBannerId != 0L) {
                    String parameters = "companyId=" + companyId + "&logoType=banner&maxHeight=800";
                    String logoCode = "<img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?" + parameters + "\"/>";

                    request.setAttribute("bannerLogo", logoCode);
                }
            }
        }

        // Both product flags give the combined image, one flag gives its own banner, and neither
        // logs a warning and marks the info incomplete so doGet sends an empty page.
        if (isRecallChek && isHOR) {
            request.setAttribute("bannerImage", "HORandRecallTrak.png");
        } else {
            if (isRecallChek) {
                request.setAttribute("bannerImage", "RTBanner.png");
            } else if (isHOR) {
                request.setAttribute("bannerImage", "HORBanner.png");
            } else {
                log.warn("Could not determine newsletter banner for property " + propertyId + " - " + request.getRequestURI());

                completeInfo = false;
            }
        }

        return completeInfo;
    }

    /**
     * Returns an empty string unless the property is RecallChek. Without a user the text invites
     * sign-up through a link carrying the encrypted id and the URL-encoded email, both
     * HTML-escaped for the attribute; with a user it points to the login page.
     */
    private String getRCLoginInstructions(boolean isRecallChek, boolean hasUser, String rcEncryptedId, String propertyOwnerEmail,
            String domainPrefix) {
        String loginInstructions = "";
        String image = "<img src=\"" + domainPrefix
                + "://newsletter-host.example/images/recalltrak/flier/RecallChekLogo.png\"/><div style=\"height: 8px\"></div>";

        if (isRecallChek) {
            if (!hasUser) {
                loginInstructions += image;
                loginInstructions += "RecallChek provides you with peace of mind knowing that your home is free of any fire "
                        + "hazards that may be caused by a recalled appliance. Included with your home inspection is a free membership to"
                        + " RecallTrak for life. If an appliance in your home is ever recalled you will be notified of the recall via this "
                        + "monthly newsletter. " + "<br/><br/>" + "SETUP YOUR ACCOUNT <a target=\"_blank\" "
                        + "href=\"http://newsletter-host.example/isg/signup/consumers/recallchek/RegisterProperty?propertyId=" + escapeHtml(rcEncryptedId)
                        + "&email=" + escapeHtml(propertyOwnerEmail != null ? URLEncoder.encode(propertyOwnerEmail) : null) + "\">HERE</a> FOR ACCESS TO MAKE CHANGES TO YOUR INFORMATION AND APPLIANCES, "
                        + "OR ADD NEWLY PURCHASED APPLIANCES TO YOUR RECALLTRAK ACCOUNT ABSOLUTELY FREE!";
            } else {
                loginInstructions += image;
                loginInstructions += "UPDATE YOUR APPLIANCES AND/OR PROPERTY INFORMATION BY LOGGING IN <a target=\"_blank\" href=\""
                        + "https://www.newsletter-host.example/LoginRouting"
                        + "\">HERE</a> WITH THE USERNAME AND PASSWORD YOU USED TO REGISTER.";
            }
        }

        return loginInstructions;
    }

    /**
     * Returns a leading line break even when isHOR is false. The register link carries the numeric
     * property and company ids as plain numbers; a registered user gets the login link instead.
     */
    private String getHORLoginInstructions(boolean isHOR, boolean hasUser, long propertyId, long companyId, String domainPrefix) {
        String loginInstructions = "<br/>";
        String image = "<img src=\"" + domainPrefix
                + "://newsletter-host.example/images/recalltrak/flier/HORlogo.png\"/><div style=\"height: 8px\"></div>";

        if (isHOR) {
            if (!hasUser) {
                loginInstructions += image;
                loginInstructions += "Home Owners Resource is a free service provided by your Home Inspector that "
                        + "gives you access to a number of resources for home owners, including the ability to "
                        + "ask a Professional any question you may have about your property. This service is "
                        + "especially useful for any maintenance issue that may arise in your home."
                        + "<br/><br/>REGISTER <a target=\"_blank\" href=\""
                        + "http://owner-portal.example/homeownersresource/RegisterProperty?propertyId=" + propertyId + "&companyId="
                        + companyId
                        + "\">HERE</a> TO MAKE CHANGES TO YOUR INFORMATION AND ASK A QUESTION TO A HOME PROFESSIONAL ABSOLUTELY FREE!"
                        + "<br/><br/>";
            } else {
                loginInstructions += image;
                loginInstructions += "UPDATE YOUR PROPERTY INFORMATION AND/OR ASK A PROFESSIONAL A QUESTION ABOUT YOUR HOME BY LOGGING IN"
                        + " <a target=\"_blank\" href=\"" + "https://owner-portal.example/LoginRouting"
                        + "\">HERE</a> WITH THE USERNAME AND PASSWORD YOU USED TO REGISTER.<br/><br/>";
            }
        }

        return loginInstructions;
    }

    /**
     * Three wordings by count: 0 gives a plain sentence with no link, 1 the singular alert with a
     * link and trailing breaks, and any other count, negatives included, the plural form. The link
     * is built only for a non-zero count.
     */
    private String getRecallAlert(int newRecallsCount, String encryptedId) {
        String recallAlert = "";
        String recallLink = (newRecallsCount != 0 ? getRecallLink(encryptedId) : "");

        if (newRecallsCount == 0) {
            recallAlert = "There are no new recalls to report on your property.";
        } else if (newRecallsCount == 1) {
            recallAlert = "You have 1 new recall alert." + "<br/><br/>" + "<a href=\"" + recallLink
                    + "\">Click Here to View!</a><br/><br/>";
        } else {
            recallAlert = "You have " + newRecallsCount + " new recall alerts." + "<br/><br/>" + "<a href=\"" + recallLink
                    + "\">Click Here to View!</a>";
        }

        return recallAlert;
    }

    private String getRecallLink(String encryptedId) {
        String link = "http://newsletter-host.example/" + "/PropertySummary?propertyId=";

        return link + escapeHtml(encryptedId);
    }

    /**
     * Replaces the five HTML-special characters &, <, >, double quote and single quote with
     * entities and copies every other character as is; null comes back as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }

        StringBuilder escaped = new StringBuilder(value.length());

        for (char c : value.toCharArray()) {
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Puts a summary of the recalled appliances before the fixed help sentence when the count is
     * non-zero, singular wording for 1 and plural otherwise; the appliance list ends with a period
     * and two spaces, which separates it from the help text.
     */
    private String getRecallInstructions(String newRecallAppliances, int newRecallsCount) {
        String recallInstructions = "If you have any questions regarding this news letter, please call us at 1-800-555-0100 "
                + "for assistance between 8 A.M. and 5 P.M. EST Monday thru Friday.";

        String applianceInfo = getApplianceInfo(newRecallAppliances);
        String applianceSummary = "";

        if (newRecallsCount == 1) {
            applianceSummary = "Your recall alert is regarding your " + applianceInfo;
        } else if (newRecallsCount != 0) {
            applianceSummary = "Your recall alerts are regarding your " + applianceInfo;
        }

        return (applianceSummary + recallInstructions);
    }

    /**
     * Splits the pipe-separated names, removes duplicates through the map keys and joins them as a
     * sentence list; order follows HashMap iteration, not the input. "Dryer|Range|Dryer" gives two
     * names such as "Range, and Dryer.  ", and three names give "A, B, and C.  ". Null gives "",
     * while an empty string splits into one empty name and gives ".  ".
     */
    private String getApplianceInfo(String newRecallAppliances) {
        Map<String, String> uniqueAppliances = new HashMap<String, String>();
        String[] split = (newRecallAppliances != null ? newRecallAppliances.split("\\|") : new String[0]);
        String applianceInfo = "";
        int i = 0;

        for (String element : split) {
            uniqueAppliances.put(element, element);
        }

        for (Entry<String, String> appliance : uniqueAppliances.entrySet()) {
            applianceInfo += escapeHtml(appliance.getValue());

            if (uniqueAppliances.size() == 1) {
                applianceInfo += ".  ";
            } else if (i == (uniqueAppliances.size() - 2)) {
                applianceInfo += ", and ";
            } else if (i == (uniqueAppliances.size() - 1)) {
                applianceInfo += ".  ";
            } else {
                applianceInfo += ", ";
            }

            i++;
        }

        return applianceInfo;
    }

    /**
     * Picks the adds for one slot: an add qualifies when its id targets the property's formatted
     * zip, or its Canada or USA flag matches a zip valid for that country, and then its position
     * equals the slot and its schedule matches the month. With adds disabled for the company no
     * add is picked, yet the slot's CMS ads are still rendered.
     */
    private String getAdd(RecallTrakContent content, List<Object[]> recallTrakAdds, long propertyId, String zipCode,
            Date inspectionDate, String domainPrefix, boolean addsEnabledForCompany, int currentMonth, int currentYear, String position,
            List<Long> cmsAds) {
        String contentKey = RecallTrakContent.ContentType.Add.toString() + "0";
        String filteredZipcode = FormatUtility.formatZipcode(zipCode);
        String htmlContent = getContent(content, contentKey);
        List<Object[]> addsToPlace = new ArrayList<Object[]>();

        if (addsEnabledForCompany) {
            for (Object[] recallTrakAdd : recallTrakAdds) {
                long addId = (Long) recallTrakAdd[0];
                boolean usa = (Boolean) recallTrakAdd[3];
                boolean canada = (Boolean) recallTrakAdd[4];
                String addPosition = (String) recallTrakAdd[2];
                // A missing frequency or start month defaults to 1; frequency 1 with start month 1
                // matches every month for a From Inspection campaign, since any gap % 1 is 0.
                Integer frequency = (recallTrakAdd[5] != null ? (Integer) recallTrakAdd[5] : 1);
                Integer startMonth = (recallTrakAdd[6] != null ? (Integer) recallTrakAdd[6] : 1);
                String campaignType = (String) recallTrakAdd[8];
                @SuppressWarnings("unchecked")
                List<String> campaignMonths = (List<String>) recallTrakAdd[9];

                // The zip-targeted test comes first; the Canadian and US validity checks only run
                // while placeAdd is still false.
                boolean placeAdd = (getAddsByZipCode().containsKey(filteredZipcode) ? getAddsByZipCode().get(filteredZipcode).contains(addId)
                        : false);

                placeAdd = (placeAdd ? placeAdd : (canada ? ValidationUtility.isValidZipcodeCanadian(filteredZipcode) : false));
                placeAdd = (placeAdd ? placeAdd : (usa ? ValidationUtility.isValidZipcodeUS(filteredZipcode) : false));

                placeAdd = (placeAdd && position.equals(addPosition));
                // A row is placed when either schedule test passes; each returns true only for its
                // own campaign type, From Inspection or Monthly.
                placeAdd = (placeAdd && (doesFrequencyMatch(campaignType, frequency, startMonth, currentMonth, currentYear, inspectionDate) || doesMonthlyMatch(
                        campaignType, campaignMonths, currentMonth)));

                if (placeAdd) {
                    addsToPlace.add(recallTrakAdd);
                }
            }
        }

        htmlContent = getRecallTrakAddsHtml(addsToPlace, propertyId, domainPrefix, position, cmsAds);

        return htmlContent;
    }

    /**
     * Turns the zero-based month into its name from the monthly options and checks whether the
     * add's month list holds it; an index past the end of the options gives null instead of an
     * exception, and only Monthly campaigns can match.
     */
    private static boolean doesMonthlyMatch(String campaignType, List<String> campaignMonths, int month) {
        String monthString = (RecallTrakAdd.getMonthlyOptions().length - 1 >= month ? RecallTrakAdd.getMonthlyOptions()[month] : null);

        return ("Monthly".equals(campaignType) ? campaignMonths.contains(monthString) : false);
    }

    /**
     * Counts both dates as year*12 plus a month number and keeps the absolute gap; the add runs
     * when gap % frequency + 1 equals startMonth. The mailer month is zero-based plus 1, the
     * inspection month Joda's one-based monthOfYear plus 1. Mailer index 5 and inspection
     * monthOfYear 3 in one year give Y*12+6 and Y*12+4, gap 2; with frequency 3, 2 % 3 + 1 = 3, so
     * startMonth 3 matches. A frequency of 0 throws ArithmeticException.
     */
    public static boolean doesFrequencyMatch(String campaignType, Integer frequency, Integer startMonth, int month, int year,
            Date inspectionDate) {
        int currentMonth = month + 1;
        int currentYear = year;
        int currentTotalMonths = currentYear * 12 + currentMonth;

        int inspectionDateMonths = (new DateTime(inspectionDate).get(DateTimeFieldType.year()) * 12)
                + new DateTime(inspectionDate).get(DateTimeFieldType.monthOfYear()) + 1;

        int difference = Math.abs(currentTotalMonths - inspectionDateMonths);

        return ("From Inspection".equals(campaignType) ? (difference % frequency + 1) == startMonth : false);
    }

    /**
     * The Vertical slot renders as tables; every other position renders as stacked divs.
     */
    private String getRecallTrakAddsHtml(List<Object[]> recallTrakAdds, long propertyId, String domainPrefix, String position,
            List<Long> cmsAds) {
        String htmlContent = null;

        if ("Vertical".equals(position)) {
            htmlContent = getRecallTrakAddsVerticalHtml(recallTrakAdds, propertyId, domainPrefix, cmsAds);
        } else {
            htmlContent = getRecallTrakAddsHorizontalHtml(recallTrakAdds, propertyId, domainPrefix, cmsAds);
        }

        return htmlContent;
    }

    /**
     * Each picked add becomes a div with a click-tracking link around the large add image; then
     * each CMS id whose row has a website and a wide graphic id adds another tracked div. The top
     * margin depends on the list index, so it also applies when the first CMS id was skipped.
     */
    private String getRecallTrakAddsHorizontalHtml(List<Object[]> recallTrakAdds, long propertyId, String domainPrefix, List<Long> cmsAds) {
        StringBuilder htmlContent = new StringBuilder();
        int numAdds = recallTrakAdds.size();
        String addSize = "large";

        for (int i = 0; i < numAdds; i++) {
            Object[] recallTrakAdd = recallTrakAdds.get(i);
            long addId = (Long) recallTrakAdd[0];

            htmlContent.append("<div>");
            htmlContent.append("<a href=\"http://newsletter-host.example/TrackRTAddClickThrough?propertyId=" + propertyId + "&id=" + addId
                    + "\" target=\"_blank\"><img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?rtAddId=" + addId + "&size="
                    + addSize + "\"/></a>");

            htmlContent.append("</div>");
        }

        // The loop condition checks for null, so a slot with no CMS ids adds nothing.
        for (int i = 0; ((cmsAds != null) && (i < cmsAds.size())); i++) {
            long cmsAdId = cmsAds.get(i);
            Object[] cmsAd = getCMSAdsById().get(cmsAdId);

            if ((cmsAd != null) && (cmsAd[1] != null) && (cmsAd[2] != null)) {
                if (i != 0) {
                    htmlContent.append("<div style=\"margin-top: 8px\">");
                } else {
                    htmlContent.append("<div>");
                }

                htmlContent.append("<a href=\"http://newsletter-host.example/TrackRTAddClickThrough?propertyId=" + propertyId + "&id=" + cmsAdId
                        + "\" target=\"_blank\"><img src=\"" + domainPrefix + "://newsletter-host.example/isg/EditImage?id=" + cmsAd[2]
                        + "\"/></a>");

                htmlContent.append("</div>");
            }
        }

        return htmlContent.toString();
    }

    /**
     * Picked adds go into one table, one per row with a blank spacer row between them; CMS ids
     * with a website and a square graphic id go into a second table. Each table is left out when
     * its list is empty.
     */
    private String getRecallTrakAddsVerticalHtml(List<Object[]> recallTrakAdds, long propertyId, String domainPrefix, List<Long> cmsAds) {
        StringBuilder htmlContent = new StringBuilder();
        int numAdds = recallTrakAdds.size();
        String addSize = "large";

        if (recallTrakAdds.size() > 0) {
            htmlContent.append("<br/><br/><table>\n");

            // One add per row; the outer index advances by one per row, which lines up with a
            // column count of 1.
            final int COLUMNS = 1;

            for (int i = 0; i < numAdds; i++) {
                htmlContent.append("<tr>\n");

                for (int j = i; (j < numAdds) && (j < (i + COLUMNS)); j++) {
                    Object[] recallTrakAdd = recallTrakAdds.get(j);
                    long addId = (Long) recallTrakAdd[0];
                    // addSize is fixed to "large" in this method, so the colspan case does not
                    // arise here.
                    boolean setColSpan = ((j == (numAdds - 1)) && (j == i) && "small".equals(addSize));
                    htmlContent.append("<td width=\"200px\" align=\"center\" style=\"vertical-align:middle;\""
                            + (setColSpan ? " colspan=\"2\" " : "") + ">\n");
                    htmlContent.append("<a href=\"http://newsletter-host.example/TrackRTAddClickThrough?propertyId=" + propertyId + "&id=" + addId
                            + "\" target=\"_blank\"><img src=\"" + domainPrefix + "://newsletter-host.example/ShowLogo?rtAddId=" + addId + "&size="
                            + addSize + "\"/></a>");
                    htmlContent.append("</td>\n");

                    // With exactly one add the inner loop stops after its single cell.
                    if (numAdds == COLUMNS) {
                        break;
                    }
                }

                htmlContent.append("</tr>\n");

                if ((i + 1) < numAdds) {
                    htmlContent.append("<tr><td><br/></td></tr>");
                }
            }

            htmlContent.append("</table><br/><br/>");
        }

        // The table opens whenever CMS ids were given, even if none resolve to a usable row, in
        // which case it stays empty.
        if ((cmsAds != null) && (cmsAds.size() > 0)) {
            htmlContent.append("<table>\n");

            for (int i = 0; ((cmsAds != null) && (i < cmsAds.size())); i++) {
                long cmsAdId = cmsAds.get(i);
                Object[] cmsAd = getCMSAdsById().get(cmsAdId);

                if ((cmsAd != null) && (cmsAd[1] != null) && (cmsAd[3] != null)) {
                    htmlContent.append("<tr><td>");
                    htmlContent.append("<a href=\"http://newsletter-host.example/TrackRTAddClickThrough?propertyId=" + propertyId + "&id="
                            + cmsAdId + "\" target=\"_blank\"><img src=\"" + domainPrefix + "://newsletter-host.example/isg/EditImage?id="
                            + cmsAd[3] + "\"/></a>");
                    htmlContent.append("</td></tr>");
                }
            }

            htmlContent.append("</table><br/><br/>");
        }

        return htmlContent.toString();
    }

    private String getNewRecalls(RecallTrakContent content) {
        String contentKey = RecallTrakContent.ContentType.New_Recalls.toString() + "0";

        return getContent(content, contentKey);
    }

    /**
     * Returns "" for a key the content does not hold, so missing texts render as blanks rather
     * than null.
     */
    private String getContent(RecallTrakContent content, String contentKey) {
        return (content.getContent().containsKey(contentKey) ? content.getContent().get(contentKey) : "");
    }

    /**
     * The agent's own text for the month index wins when present; otherwise the general content
     * under the month key plus "-" and the year is used, and "" when neither exists. An agentId of
     * 0 goes straight to the general content.
     */
    private String getAgentContent(RecallTrakContent content, long agentId, int currentYear, int currentMonth) {
        String retVal = "";
        String contentKeyNoAgent = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.General_Content, currentMonth)
                + "-" + currentYear;

        if ((agentId != 0L) && getAgentSolicitationsByMonth().containsKey(agentId)
                && getAgentSolicitationsByMonth().get(agentId).containsKey(currentMonth)) {
            retVal = getAgentSolicitationsByMonth().get(agentId).get(currentMonth);
        } else {
            if (content.getContent().containsKey(contentKeyNoAgent)) {
                retVal = content.getContent().get(contentKeyNoAgent);
            }
        }

        return retVal;
    }

    /**
     * A non-blank company text wins; otherwise the general maintenance minute under the month key
     * plus "-" and the year, or "" when absent.
     */
    private String getMaintenanceMinute(RecallTrakContent content, int currentYear, int currentMonth, String maintenanceMinute) {
        if (maintenanceMinute != null && maintenanceMinute.trim().length() > 0) {
            return maintenanceMinute;
        }

        String contentKey = RecallTrakContent.getContentKey(RecallTrakContent.ContentType.Maintenance_Minute, currentMonth) + "-" + currentYear;
        return getContent(content, contentKey);
    }

    /** Removes the TITLE portion from the content and returns the rest. */
    private String getContent(String content) {
        // "TITLE Spring Tips TITLE Clean the gutters" becomes "Clean the gutters". The non-greedy
        // match removes each marker pair separately, and since . does not match line breaks, a
        // title spanning lines stays in the text.
        return content.replaceAll("TITLE(.*?)TITLE", "").trim();
    }

    /** Extracts the TITLE portion of the content and returns it. */
    private String getTitle(String content) {
        // Works by subtraction: removing the body leaves the marker section, then the markers are
        // dropped. For the example above, replace leaves "TITLE Spring Tips TITLE ", which trims
        // to "Spring Tips"; text with no markers gives "".
        String filteredContent = getContent(content);
        return content.replace(filteredContent, "").replace("TITLE", "").trim();
    }
}
