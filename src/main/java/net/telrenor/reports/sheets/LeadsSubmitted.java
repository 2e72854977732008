/*
 * Builds a multi-sheet lead report for leads submitted between a start and an end date, returned
 * as an ordered map from sheet name to rows of string cells, with each sheet's header as its first
 * row. getSheets opens one PersistenceInterface, runs criteria searches built by the private
 * constraint methods, turns the lead lists into rows through getRows and getRow, and closes the
 * connection in a finally block. getSummary reuses that open connection for its count queries,
 * while the unsold-by-metro sheet opens and closes its own connection. The date fields set in the
 * constructor feed the date filter of every lead query except the unsold-by-metro counts, which
 * use a window relative to the current time.
 */
package net.telrenor.reports.sheets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.joda.time.DateTime;

public class LeadsSubmitted {

    /**
     * startDate and endDate bound the dateSubmitted DATE criterion of the report queries. They are
     * read when getSheets runs, so calling a setter before then changes the report.
     */
    private Date startDate;
    private Date endDate;

    public LeadsSubmitted(Date startDate, Date endDate) {
        setStartDate(startDate);
        setEndDate(endDate);
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Keys each lead's property id to that lead's id. If two leads share a property, the later one
     * in the list overwrites the earlier, so the map holds one entry per property.
     */
    private Map<Long, Long> getLeadIdsMap(List<Lead> leads) {
        Map<Long, Long> map = new HashMap<Long, Long>();
        for (Lead lead : leads)
            map.put(lead.getProperty().getId(), lead.getId());
        return map;
    }

    /**
     * Removes the property id of every given lead. The containsKey check skips ids that are
     * absent, and those leave the map unchanged.
     */
    private void subtractFromMap(Map<Long, Long> map, List<Lead> leads) {
        for (Lead lead : leads) {
            if (map.containsKey(lead.getProperty().getId()))
                map.remove(lead.getProperty().getId());
        }
    }

    /**
     * The LinkedHashMap returns sheets in insertion order, so callers see Expired By Company first
     * and Summary last. If any query throws, the exception propagates after the finally block
     * closes the connection, and no partial map is returned.
     */
    public Map<String, List<List<String>>> getSheets() {
        PersistenceInterface pi = null;
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        try {
            pi = new PersistenceInterface();
            // Each of the first four searches yields one category of lead. Their sizes are later
            // passed to getSummary as the category counts.
            List<Lead> internallyAssignedLeads = pi.searchClassByCriteria(
                    Lead.class, getInternallyAssignedLeadsConstraints(
                            getStartDate(), getEndDate()));
            List<Lead> thirdPartyLeads = pi.searchClassByCriteria(Lead.class,
                    get3rdPartyLeadsConstraints(getStartDate(), getEndDate()));
            List<Lead> unassignedEligibleLeads = pi.searchClassByCriteria(
                    Lead.class, LeadUtility.getUnassignedEligibleLeadsConstraints(getStartDate(),
                                    getEndDate()));
            List<Lead> unassignableLeads = pi.searchClassByCriteria(Lead.class,
                    getUnassignableLeadsConstraints(getStartDate(), getEndDate()));
            List<Lead> allLeads = pi.searchClassByCriteria(Lead.class,
                    getLeadsSubmittedConstraints());
            List<Lead> expired = pi.searchClassByCriteria(Lead.class,
                    getLeadsByDispositionConstraints(Disposition.Expired,
                            getStartDate(), getEndDate()));
            // This search carries a COUNT and a company grouping, so each result element is an
            // Object array rather than a Lead. getCompanyCountRows reads it as count, then
            // company.
            List<Object[]> expiredByCompany = pi.searchClassByCriteria(
                    Lead.class, getExpiredLeadsByCompany(getStartDate(),
                            getEndDate()));

            Map<Long, Long> allLeadsMap = getLeadIdsMap(allLeads);
            subtractFromMap(allLeadsMap, internallyAssignedLeads);
            subtractFromMap(allLeadsMap, thirdPartyLeads);
            subtractFromMap(allLeadsMap, unassignedEligibleLeads);
            subtractFromMap(allLeadsMap, unassignableLeads);

            // Sheet names are the map keys and must be distinct. A repeated put would replace the
            // earlier sheet while keeping its original position.
            sheets.put("Expired By Company",
                    getCompanyCountRows(expiredByCompany));
            sheets.put("Internally Assigned",
                    getRows(internallyAssignedLeads));
            sheets.put("Unassigned Eligible", getRows(unassignedEligibleLeads));
            sheets.put("Unassignable Leads", getRows(unassignableLeads));
            sheets.put("Expired Leads", getRows(expired));
            // The literal metropolitanArea becomes the first header cell of this sheet.
            sheets.put("Unsold By Metro", getUnSoldLeadsGroupedByZipcode(getStartDate(), getEndDate(), "metropolitanArea"));
            // getSummary must run inside the try, before pi.close() in finally, because it issues
            // further queries on the same connection.
            sheets.put("Summary", getSummary(pi, internallyAssignedLeads.size(), thirdPartyLeads.size(), unassignedEligibleLeads.size(), unassignableLeads.size()));

        } finally {
            if (pi != null) {
                pi.close();
            }
        }

        return sheets;
    }

    /**
     * Issues eight count queries on the caller's open connection and returns two rows: the header
     * from getSummaryHeader and one row of counts in the same column order. Each count is read as
     * element 0 cast to Integer, so an empty result or a non-Integer value throws.
     */
    public List<List<String>> getSummary(PersistenceInterface pi, int internallyAssignedLeads, int thirdPartyLeads, int unassignedEligibleLeads, int unassignableLeads) {
        int totalLeads = (Integer) pi.searchClassByCriteria(
                Lead.class, getTotalLeadsSubmittedConstraints()).get(0);
        // This check runs only when the JVM has assertions enabled. Otherwise a total that differs
        // from the sum of the four category sizes goes unreported, and both values are still
        // written. Example: a total of 10 with sizes 4, 3, 2 and 1 passes.
        assert (totalLeads == (internallyAssignedLeads + thirdPartyLeads + unassignedEligibleLeads + unassignableLeads));
        List<List<String>> summaryRows = new ArrayList<List<String>>();
        List<String> leadCounts = new ArrayList<String>();

        int emailOptOuts = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Email_Opt_Out, getStartDate(),
                        getEndDate())).get(0);
        int agentOptOuts = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Agent_Opt_Out, getStartDate(), getEndDate())).get(0);
        int invalidNumbers = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Invalid_Number, getStartDate(),
                        getEndDate())).get(0);
        int tooManyDuplicateNumbers = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Too_Many_Duplicates, getStartDate(),
                        getEndDate())).get(0);
        int duplicateNumbers = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Duplicate_Number, getStartDate(),
                        getEndDate())).get(0);
        int agentNumbers = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Agent_Phone_Number, getStartDate(),
                        getEndDate())).get(0);
        int expired = (Integer) pi.searchClassByCriteria(
                Lead.class, getLeadsCountByDispositionConstraints(
                        Disposition.Expired, getStartDate(),
                        getEndDate())).get(0);

        // The order of these adds must match getSummaryHeader, because header cell n labels column
        // n of the counts row. Moving or inserting a count means changing both methods.
        leadCounts.add("" + totalLeads);
        leadCounts.add("" + internallyAssignedLeads);
        leadCounts.add("" + thirdPartyLeads);
        leadCounts.add("" + unassignedEligibleLeads);
        leadCounts.add("" + unassignableLeads);
        leadCounts.add("" + emailOptOuts);
        leadCounts.add("" + agentOptOuts);
        leadCounts.add("" + invalidNumbers);
        leadCounts.add("" + tooManyDuplicateNumbers);
        leadCounts.add("" + duplicateNumbers);
        leadCounts.add("" + agentNumbers);
        leadCounts.add("" + expired);

        summaryRows.add(getSummaryHeader());
        summaryRows.add(leadCounts);
        return summaryRows;
    }

    public List<String> getSummaryHeader() {
        List<String> header = new ArrayList<String>();

        // The first header cell names the report range, so the total column is labelled with both
        // dates as formatted by FormatUtility.getDateString.
        header.add("Leads Submitted " + FormatUtility.getDateString(getStartDate()) + " - " + FormatUtility.getDateString(getEndDate()));
        header.add("Internally Assigned Leads");
        header.add("3rd Party Leads");
        header.add("Unassigned Eligible Leads");
        header.add("Unassignable Leads");
        header.add("Email Opt Outs");
        header.add("Agent Opt Outs");
        header.add("Invalid Numbers");
        header.add("Too Many Duplicate Numbers");
        header.add("Duplicate Numbers");
        header.add("Agent Numbers");
        header.add("Expired");

        return header;
    }

    /**
     * Copies the rows from getLeadRows into a fresh list. An empty lead list yields a sheet with
     * the header row alone.
     */
    public List<List<String>> getRows(List<Lead> leads) {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.addAll(getLeadRows(leads));
        return rows;
    }

    /**
     * The header is always row 0, followed by one row per lead in query order. The ORDER_BY
     * criteria of each constraint method therefore decide the sheet's row order.
     */
    public List<List<String>> getLeadRows(List<Lead> leads) {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(getLeadsHeader());

        for (Lead lead : leads) {
            rows.add(getRow(lead));
        }
        return rows;
    }

    /**
     * Twenty column titles. getRow must add its cells in exactly this order and count.
     */
    private List<String> getLeadsHeader() {
        List<String> header = new ArrayList<String>();

        header.add("Property Id");
        header.add("Company");
        header.add("Company Contact");
        header.add("Company Phone");
        header.add("Property Street");
        header.add("Property City");
        header.add("Property State");
        header.add("Property Zipcode");
        header.add("Property Phone 1");
        header.add("Property Phone 2");
        header.add("Email");
        header.add("Inspection Date");
        header.add("Days From Inspection");
        header.add("Date Submitted");
        header.add("Days Submitted From Inspection");
        header.add("Status");
        header.add("3rd Party");
        header.add("Disposition");
        header.add("Metro Area");
        header.add("County");

        return header;
    }

    /**
     * Builds one 20-cell row that matches getLeadsHeader. It dereferences the lead's property and
     * that property's company without checks, so a lead lacking either fails here. The mapped
     * zipcode and disposition are optional and fall back to empty strings.
     */
    private List<String> getRow(Lead lead) {
        ResidentialProperty property = lead.getProperty();
        BillableGroup company = property.getCompany();
        List<String> row = new ArrayList<String>();
        row.add("" + property.getId());
        row.add(company.getCompanyName());
        row.add(company.getContactName());
        row.add(company.getPhoneNumber());
        row.add(property.getStreet());
        row.add(property.getCity());
        row.add(property.getState());
        row.add(property.getZipcode());
        row.add(FormatUtility.getHtmlString(property.getPhoneNumber()));
        row.add(FormatUtility.getHtmlString(property.getAlternatePhoneNumber()));
        row.add(FormatUtility.getHtmlString(property.getClientEmails()));
        row.add(FormatUtility.getDateString(property.getInspectionDate()));
        // Days From Inspection is measured from the current time when the report runs, so the same
        // lead shows a larger number on later runs.
        row.add("" + LeadUtility.getDaysDifference(new Date(), property.getInspectionDate()));
        row.add(FormatUtility.getDateString(lead.getDateSubmitted()));
        // Days Submitted From Inspection compares the submission date with the inspection date, so
        // for a given lead it does not change between runs.
        row.add("" + LeadUtility.getDaysDifference(lead.getDateSubmitted(), property.getInspectionDate()));
        // Status checks assignedTo first. A lead that is both internally assigned and
        // campaign-assigned is reported as Internally Assigned, while the 3rd Party column below
        // still lists its campaigns.
        if (lead.getAssignedTo() != null) {
            row.add("Internally Assigned");
        } else if (lead.isCampaignAssigned()) {
            row.add("Sold To 3rd Party");
        } else {
            row.add("Unassigned");
        }
        if (lead.isCampaignAssigned()) {
            row.add(lead.getCampaignNames(" - "));
        } else {
            row.add("");
        }
        row.add(lead.getDisposition() != null ? lead.getDisposition().toString() : "");
        // Metro Area and County come from the mapped zipcode when one exists. Without one, both
        // cells are empty, which keeps the row at 20 cells.
        row.add(property.getMappedZipcode() != null ? FormatUtility.getHtmlString(property.getMappedZipcode().getMetropolitanArea()) : "");
        row.add(property.getMappedZipcode() != null ? FormatUtility.getHtmlString(property.getMappedZipcode().getCounty()) : "");
        return row;
    }

    /**
     * Expects each element as [Integer count, BillableGroup company], the layout produced by the
     * getExpiredLeadsByCompany search; any other shape fails the casts. Rows follow the query's
     * order, after the header row.
     */
    private List<List<String>> getCompanyCountRows(List<Object[]> companyCounts) {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(getCompanyCountHeaders());
        for (Object[] objectArray : companyCounts) {
            int count = (Integer) objectArray[0];
            BillableGroup company = (BillableGroup) objectArray[1];
            List<String> row = new ArrayList<String>();
            row.add(company.getCompanyName());
            row.add(company.getContactName());
            row.add(company.getPhoneNumber());
            row.add(company.getEmail());
            row.add("" + count);
            rows.add(row);
        }
        return rows;
    }

    private List<String> getCompanyCountHeaders() {
        List<String> headers = new ArrayList<String>();
        headers.add("Company Name");
        headers.add("Company Contact");
        headers.add("Company Phone");
        headers.add("Company Email");
        headers.add("Count");
        return headers;
    }

    /**
     * Selects valid leads submitted in the range that have an assignedTo value and whose
     * disposition passes the OR filter below. Results are sorted by property state, then city; the
     * property alias is what those ordering paths refer to.
     */
    private List<SearchCriteria> getInternallyAssignedLeadsConstraints(
            Date startDate, Date endDate) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("assignedTo", "id",
                searchTypes.NOT_NULL));

        // The OR keeps a lead when its disposition is either null or not one of the nine from
        // getInvalidDispositions, so leads with no disposition are not excluded.
        constraints.add(new SearchCriteria("id", new SearchCriteria(
                "disposition", getInvalidDispositions(), searchTypes.NOT_IN),
                new SearchCriteria("disposition", getInvalidDispositions(),
                        searchTypes.NULL), searchTypes.OR));

        constraints.add(new SearchCriteria("property.state", "ASC",
                searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("property.city", "ASC",
                searchTypes.ORDER_BY));

        return constraints;
    }

    /**
     * Reaches the lead recipient through a chain of aliases: lead, campaign assignments, each
     * assignment's campaign, then that campaign's recipient. Results are sorted by the recipient's
     * company, then property state. The disposition filter is the same OR as in the internally
     * assigned query.
     */
    private List<SearchCriteria> get3rdPartyLeadsConstraints(Date startDate,
            Date endDate) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));

        constraints.add(new SearchCriteria("campaignAssignments",
                "campaignAssignment",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("campaignAssignment.leadRecipientCampaign",
                "campaign",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("campaign.leadRecipient",
                "leadRecipient",
                searchTypes.ALIAS));

        constraints.add(new SearchCriteria("id", new SearchCriteria(
                "disposition", "id", searchTypes.NULL), new SearchCriteria(
                "disposition", getInvalidDispositions(), searchTypes.NOT_IN),
                searchTypes.OR));

        constraints.add(new SearchCriteria("leadRecipient.company",
                "ASC",
                searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("property.state", "ASC",
                searchTypes.ORDER_BY));

        return constraints;
    }

    /**
     * Reverses the disposition filter of the two queries above: it keeps valid leads in the range
     * whose disposition is among getInvalidDispositions. Results are ordered by disposition, then
     * inspection date, then state.
     */
    private List<SearchCriteria> getUnassignableLeadsConstraints(Date startDate,
            Date endDate) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("disposition",
                getInvalidDispositions(),
                searchTypes.IN));

        constraints.add(new SearchCriteria("disposition", "ASC",
                searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("property.inspectionDate", "ASC",
                searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("property.state", "ASC",
                searchTypes.ORDER_BY));
        return constraints;
    }

    /**
     * Returns a new list on each call, so a caller that changes it affects no other query. The
     * unsold-by-metro query excludes the same nine dispositions through its own separate list.
     */
    private List<Disposition> getInvalidDispositions() {
        List<Disposition> dispositions = new ArrayList<Disposition>();
        dispositions.add(Disposition.Agent_Phone_Number);
        dispositions.add(Disposition.Invalid_Number);
        dispositions.add(Disposition.Too_Many_Duplicates);
        dispositions.add(Disposition.Wrong_Number);
        dispositions.add(Disposition.Disconnected);
        dispositions.add(Disposition.Duplicate_Number);
        dispositions.add(Disposition.Email_Opt_Out);
        dispositions.add(Disposition.Agent_Opt_Out);
        dispositions.add(Disposition.Expired);
        return dispositions;
    }

    /**
     * Counts valid leads submitted in the range whose property's new leads program has external or
     * internal alarm sales set to true. getSummary reads the count from element 0. The dates here
     * come straight from the fields, since the method takes no parameters.
     */
    private List<SearchCriteria> getTotalLeadsSubmittedConstraints() {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        
        constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram",
                searchTypes.ALIAS)); 
        // The OR is keyed on id but compares the two program flags, so a lead matches when either
        // flag is true.
        constraints.add(new SearchCriteria("id", 
                new SearchCriteria("newLeadsProgram.externalAlarmSales",
                        true, searchTypes.EQUALITY),
                new SearchCriteria("newLeadsProgram.internalAlarmSales",
                        true, searchTypes.EQUALITY),
                searchTypes.OR));
        
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", true, searchTypes.COUNT));
        return constraints;
    }

    /**
     * Uses the same filter as getTotalLeadsSubmittedConstraints but without the COUNT, so the
     * search returns the Lead objects themselves.
     */
    private List<SearchCriteria> getLeadsSubmittedConstraints() {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        
        constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram",
                searchTypes.ALIAS)); 
        constraints.add(new SearchCriteria("id", 
                new SearchCriteria("newLeadsProgram.externalAlarmSales",
                        true, searchTypes.EQUALITY),
                new SearchCriteria("newLeadsProgram.internalAlarmSales",
                        true, searchTypes.EQUALITY),
                searchTypes.OR));
        
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
        return constraints;
    }

    /**
     * Appends COUNT to the list from getLeadsByDispositionConstraints. That method builds a new
     * ArrayList on each call, so adding here does not alter criteria used elsewhere.
     */
    private List<SearchCriteria> getLeadsCountByDispositionConstraints(
            Disposition disposition, Date startDate, Date endDate) {
        List<SearchCriteria> constraints = getLeadsByDispositionConstraints(
                disposition, startDate, endDate);
        constraints.add(new SearchCriteria("id", true, searchTypes.COUNT));
        return constraints;
    }

    /**
     * Matches valid leads submitted in the range with exactly this disposition. Unlike the
     * total-count query, it adds no program filter, so these counts are not limited to the alarm
     * sales programs.
     */
    private List<SearchCriteria> getLeadsByDispositionConstraints(
            Disposition disposition, Date startDate, Date endDate) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate,
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("disposition", disposition,
                searchTypes.EQUALITY));

        return constraints;
    }

    /**
     * Starts from the expired-lead count criteria, then groups by the property's company and
     * projects that company. This gives one [count, company] row per company for
     * getCompanyCountRows.
     */
    private List<SearchCriteria> getExpiredLeadsByCompany(Date startDate,
            Date endDate) {
        List<SearchCriteria> constraints = getLeadsCountByDispositionConstraints(
                Disposition.Expired, startDate, endDate);
        constraints.add(new SearchCriteria("property", "property",
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.company", "company",
                searchTypes.GROUP));
        constraints.add(new SearchCriteria("property.company", "company",
                searchTypes.PROJECTION));

        return constraints;
    }
    
    /**
     * Builds the unsold-by-metro sheet: a header row of priority columns, then one row per metro
     * area with summed counts. It opens its own connection and closes it in finally, separate from
     * the one getSheets holds. Metro rows come from a HashMap, so their order is not defined.
     */
    private List<List<String>> getUnSoldLeadsGroupedByZipcode(Date startDate, Date endDate, String zipcodeField) {
        PersistenceInterface pi = new PersistenceInterface();
        try {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        // With no active campaign the list is empty, and the sheet has the unsold column alone.
        List<Integer> priorities = getPriorities(pi);
        
        row.add(zipcodeField);
        
        // one below the lowest priority stands for leads not sold to any campaign
        int minimum = priorities.isEmpty() ? 0 : priorities.get(0) - 1;
        // Example: active priorities [1, 3] give minimum 0 and the list [0, 1, 3], so the header
        // reads the zipcodeField value, Unsold Leads, Priority 1, Priority 3. Because minimum is
        // below every real priority, the priority == minimum tests below match only this inserted
        // entry.
        priorities.add(0, minimum);

        for (int i = 0; i < priorities.size(); i++) {
            int priority = priorities.get(i);
            if (priority == minimum)
                row.add("Unsold Leads");
            else
                row.add("Priority " + priority);
        }
        rows.add(row);

        // Get the leads
        Map<String, Map<Integer, Integer>> metroLeadCountsByPriority = new HashMap<String, Map<Integer, Integer>>();
        // Runs one grouped count query per column. Each result is merged into a metro -> (priority
        // -> count) map, so a metro absent from one query simply lacks that priority key.
        for (int i = 0; i < priorities.size(); i++) {
            int priority = priorities.get(i);
            Map<String, Integer> leadCounts = getUnSoldLeadsGroupedByZipcode(pi, startDate, endDate, zipcodeField, priority, minimum);

            for (Map.Entry<String, Integer> entry : leadCounts.entrySet()) {
                String metroArea = entry.getKey();
                int count = entry.getValue();

                if (!metroLeadCountsByPriority.containsKey(metroArea)) {
                    metroLeadCountsByPriority.put(metroArea,
                            new HashMap<Integer, Integer>());
                }
                metroLeadCountsByPriority.get(metroArea).put(priority, count);
            }
        }
        
        // Fills each metro's row in column order. The unsold column sits at index 0 of the sorted
        // list, so baseCount is set before any priority column, and each priority cell holds that
        // priority's count plus the unsold count. Example: unsold 5, priority 1 count 2 and
        // priority 3 absent give cells 5, 7, 5.
        for (Map.Entry<String, Map<Integer, Integer>> entry : metroLeadCountsByPriority.entrySet()) {
            int baseCount = 0;
            String metroArea = entry.getKey();
            Map<Integer, Integer> countByPriority = entry.getValue();
            row = new ArrayList<String>();

            row.add(metroArea);

            for (int i = 0; i < priorities.size(); i++) {
                int priority = priorities.get(i);
                // A missing priority counts as zero, so every row has one cell per header column.
                int count = (countByPriority.containsKey(priority) ? countByPriority.get(priority) : 0);
                int totalCount = count + baseCount;
                if (priority == minimum)
                    baseCount = count;
                row.add("" + totalCount);
            }
            
            rows.add(row);
        }
        
        return rows;
        } finally {
            pi.close();
        }
    }
    
    /**
     * Collects the distinct priorities of the campaigns returned by
     * DatabaseRoutines.getActiveLeadRecipientCampaigns and sorts them ascending, so index 0 holds
     * the lowest. The caller relies on that order, and on the returned ArrayList being mutable,
     * for its add(0, ...).
     */
    private List<Integer> getPriorities(PersistenceInterface pi) {
        List<LeadRecipientCampaign> leadRecipients = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, null, "priority", false);
        List<Integer> priorities = new ArrayList<Integer>();
        for (LeadRecipientCampaign leadRecipient : leadRecipients) {
            if (!priorities.contains(leadRecipient.getPriority()))
                priorities.add(leadRecipient.getPriority());
        }
        Collections.sort(priorities);
        return priorities;
    }
    
    /**
     * Runs one grouped count for a single column. That is unsold leads when priority equals
     * minimum, and otherwise leads whose campaign passes a GREATER_THAN test against that
     * priority. Returns a map from metro area name to lead count, read from result rows of [metro,
     * count].
     */
    private Map<String, Integer> getUnSoldLeadsGroupedByZipcode(PersistenceInterface pi,
            Date startDate, Date endDate, String zipcodeField, int priority, int minimum) {
        
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();        
        // These nine are the same dispositions as in getInvalidDispositions, listed in a different
        // order. A change to one list is not carried to the other.
        List<Disposition> nonApplicableDispositions = new ArrayList<Disposition> ();
        Map<String, Integer> metroCounts = new HashMap<String, Integer> ();
        
        // we'll do this for the unsold leads by metro excluding these dispositions
        nonApplicableDispositions.add(Disposition.Duplicate_Number);
        nonApplicableDispositions.add(Disposition.Email_Opt_Out);
        nonApplicableDispositions.add(Disposition.Agent_Opt_Out);
        nonApplicableDispositions.add(Disposition.Invalid_Number);
        nonApplicableDispositions.add(Disposition.Too_Many_Duplicates);
        nonApplicableDispositions.add(Disposition.Agent_Phone_Number);
        nonApplicableDispositions.add(Disposition.Wrong_Number);
        nonApplicableDispositions.add(Disposition.Disconnected);
        nonApplicableDispositions.add(Disposition.Expired);
        
        constraints.add(new SearchCriteria("property", "property", 
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.company", "company", 
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.mappedZipcode", "mappedZipcode", 
                searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram",
                searchTypes.ALIAS));        

        // If its the unassigned priority     
        if (priority == minimum) {
            // Unsold here means the lead's campaignAssignments collection is empty.
            constraints.add(new SearchCriteria("campaignAssignments",
                    nonApplicableDispositions, 
                    searchTypes.IS_EMPTY));
        } else {
            // Assigned columns join through the assignment to its campaign so that the priority
            // criterion can compare campaign.priority.
            constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment",
                    searchTypes.ALIAS));
            constraints.add(new SearchCriteria("campaignAssignment.leadRecipientCampaign",
                    "campaign", 
                    searchTypes.ALIAS));
            constraints.add(new SearchCriteria("campaign.priority",
                    priority, 
                    searchTypes.GREATER_THAN));
        }
        
        constraints.add(new SearchCriteria("disposition", 
                new SearchCriteria("disposition", "id", searchTypes.NULL),
                new SearchCriteria("disposition", nonApplicableDispositions, 
                        searchTypes.NOT_IN),
                searchTypes.OR));
        
        // Leads whose property has no phone number are left out of every column.
        constraints.add(new SearchCriteria("property.phoneNumber", "ASC",
                searchTypes.NOT_NULL));
        // The submission window is computed at each call from the current time, running from 31
        // days ago through 1 day ago.
        constraints.add(new SearchCriteria("dateSubmitted", 
                new DateTime().minusDays(31).toDate(),  
                new DateTime().minusDays(1).toDate(), 
                searchTypes.DATE));
        constraints.add(new SearchCriteria("valid", true, 
                searchTypes.EQUALITY));
        
        // Only properties enrolled in an active program with external alarm sales set to true are
        // counted.
        constraints.add(new SearchCriteria("newLeadsProgram.externalAlarmSales",
                true, searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("newLeadsProgram.active",
                true, searchTypes.EQUALITY));

        // Groups by metro area and counts property ids, so each result element is read below as
        // [metro area, count].
        constraints.add(new SearchCriteria("mappedZipcode.metropolitanArea", 
                "mappedZipcode.metropolitanArea", searchTypes.GROUP));
        constraints.add(new SearchCriteria("property.id", "id", searchTypes.COUNT));
        
        List<Object[]> metroBreakDowns = pi.searchClassByCriteria(Lead.class, constraints);
        for (Object[] metroBreakDown : metroBreakDowns) {
            // If a metro appeared twice in the results, only its last count would remain, since
            // put overwrites.
            metroCounts.put((String)metroBreakDown[0], ((Integer)metroBreakDown[1]).intValue());
        }
        
        return metroCounts;
    }
}
