/*
 * Produces two report sheets about active RecallTrakAdd records as string grids keyed by sheet
 * name in insertion order. The property summary lists every click-through of every active add,
 * newest first within each add, with the property owner's name and address. The click-through
 * summary gives each add a four-row block of counts for the last 30, 60, 180 and 365 days, ending
 * at the beginning of the current day, with an empty row between blocks. Each sheet opens its own
 * PersistenceInterface and closes it in a finally block, so getSheets uses two instances one after
 * the other.
 */
package net.telrenor.reports.sheets;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.RTClickThrough;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.joda.time.DateTime;

public class RTAddsSummary {
    /**
     * Day counts for the summary columns; getHeader and getClickThroughSummary both walk this
     * array, so header labels and data cells stay in the same order.
     */
    private static Integer[] intervals = {30, 60, 180, 365};

    public Map<String, List<List<String>>> getSheets(Date reportDate) {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        // The end bound is the beginning of the day on which the method runs, so every interval
        // ends where that day begins.
        Date endDate = FormatUtility.adjustDateBeginningOfDay(new Date());
        sheets.put("Property Summary", getPropertySummary());
        sheets.put("Click Through Summary", getClickThroughSummaries(intervals, endDate));
        return sheets;
    }


    private List<List<String>> getPropertySummary() {
        PersistenceInterface pi = null;
        List<List<String>> rows = new ArrayList<>();
        List<RecallTrakAdd> adds = null;

        try {
            pi = new PersistenceInterface();
            adds = DatabaseRoutines.getActiveRecallTrakAdds(pi, 0L);
            rows.add(getPropertySummaryHeader());
            for (RecallTrakAdd add : adds) {
                // One query per add; an add with no click-throughs contributes no rows, so the
                // sheet can end up with just the header.
                List<RTClickThrough> clickThroughs = getClickThroughs(pi, add);
                for (RTClickThrough clickThrough : clickThroughs) {
                    List<String> row = getClickThroughRow(clickThrough);
                    rows.add(row);
                }
            }
        } finally {
            if (pi != null) {
                pi.close();
            }
        }
        return rows;
    }


    private List<String> getPropertySummaryHeader() {
        List<String> row = new ArrayList<>();
        row.add("Name");
        row.add("Street");
        row.add("City");
        row.add("State");
        row.add("Zipcode");
        row.add("Ip");
        row.add("Click Through Date");
        row.add("Company");
        return row;
    }

    private List<String> getClickThroughRow(RTClickThrough clickThrough) {
        List<String> row = new ArrayList<>();
        ResidentialProperty property = clickThrough.getProperty();
        row.add(property.getFirstName() + " " + property.getLastName());
        row.add(property.getStreet());
        row.add(property.getCity());
        row.add(property.getState());
        row.add(property.getZipcode());
        row.add(clickThrough.getIpAddress());
        row.add(FormatUtility.getDateString(clickThrough.getClickThroughDate()));
        // The company cell comes from the click-through's add, not from the property.
        row.add(clickThrough.getRecallTrakAdd().getCompany());
        return row;
    }

    private List<RTClickThrough> getClickThroughs(PersistenceInterface pi, RecallTrakAdd add) {
        List<SearchCriteria> constraints = new ArrayList<>();
        constraints.add(new SearchCriteria("recallTrakAdd", add, SearchCriteria.searchTypes.EQUALITY));
        // Within each add, the newest click-through comes first.
        constraints.add(new SearchCriteria("clickThroughDate", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(RTClickThrough.class, constraints);
    }


    /**
     * The layout is one header row, then, for each add, a block of four rows and an empty
     * separator row. Example: two active adds give 1 + 2 × 5 = 11 rows.
     */
    private List<List<String>> getClickThroughSummaries(Integer[] intervals, Date endDate) {
        PersistenceInterface pi = null;
        List<List<String>> rows = new ArrayList<>();
        List<RecallTrakAdd> adds = null;
        List<String> header = getHeader(intervals);

        rows.add(header);

        try {

            pi = new PersistenceInterface();
            adds = DatabaseRoutines.getActiveRecallTrakAdds(pi, 0L);
            for (RecallTrakAdd add : adds) {
                rows.addAll(getClickThroughSummary(intervals, add, pi, endDate));
                // empty row separates the blocks of the individual adds
                rows.add(new ArrayList());
            }
        } finally {
            if (pi != null) {
                pi.close();
            }
        }

        return rows;
    }

    private List<String> getHeader(Integer[] intervals) {
        List<String> header = new ArrayList<>();

        header.add("Add");
        // The blank second column sits above the label cell ("Click Throughs" and so on) that each
        // data row of a block has in second place.
        header.add("");

        for (int interval : intervals) {
            header.add("Last " + interval + " Days");
        }

        return header;
    }

    /**
     * The four row lists go into rows before they are filled, which works because rows holds
     * references to them. The first row of the block holds only the add's company; the other three
     * start with an empty cell and a label, followed by one value per interval.
     */
    private List<List<String>> getClickThroughSummary(Integer[] intervals, RecallTrakAdd rtAdd, PersistenceInterface pi, Date endDate) {
        List<List<String>> rows = new ArrayList<>();
        List<String> header = new ArrayList<>();
        List<String> clickThroughs = new ArrayList<>();
        List<String> emailsSent = new ArrayList<>();
        List<String> clickThroughRates = new ArrayList<>();


        rows.add(header);
        rows.add(clickThroughs);
        rows.add(emailsSent);
        rows.add(clickThroughRates);

        header.add(rtAdd.getCompany());
        clickThroughs.add("");
        clickThroughs.add("Click Throughs");
        emailsSent.add("");
        emailsSent.add("Emails Sent");
        clickThroughRates.add("");
        clickThroughRates.add("Click Through Rate");

        for (int interval : intervals) {
            // Every interval counts back from the same endDate, so the windows nest: the 30-day
            // window lies inside the 60-day one, and so on.
            Date startDate = new DateTime(endDate).minusDays(interval).toDate();
            int intervalEmailsSent = getEmailCount(pi, startDate, endDate, rtAdd);
            int intervalClickThroughs = getClickThroughCount(pi, startDate, endDate, rtAdd);
            // rate in whole percent
            int clickThroughRate = (intervalEmailsSent == 0) ? 0 : (intervalClickThroughs * 100) / intervalEmailsSent;
            clickThroughs.add(intervalClickThroughs + "");
            emailsSent.add(intervalEmailsSent + "");
            clickThroughRates.add(clickThroughRate + "");
        }

        return rows;
    }

    private int getEmailCount(PersistenceInterface pi, Date startDate, Date endDate, RecallTrakAdd rtAdd) {
        List<SearchCriteria> constraints = new ArrayList<>();
        int count = 0;
        // The alias criterion names the recallTrakAdds path recallTrakAdd, and the id equality on
        // the next line refers to that name.
        constraints.add(new SearchCriteria("recallTrakAdds", "recallTrakAdd", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("recallTrakAdd.id", rtAdd.getId(), SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("eventDate", startDate, endDate, SearchCriteria.searchTypes.DATE));
        constraints.add(new SearchCriteria("id", startDate, SearchCriteria.searchTypes.COUNT));
        // With the COUNT criterion present, the first element of the search result is read as an
        // Integer count.
        count = (Integer) pi.searchClassByCriteria(EmailEvent.class, constraints).get(0);
        return count;
    }

    private int getClickThroughCount(PersistenceInterface pi, Date startDate, Date endDate, RecallTrakAdd rtAdd) {
        List<SearchCriteria> constraints = new ArrayList<>();
        int count = 0;
        // Click-throughs are matched on the add entity itself, whereas email events are matched
        // through the alias and the add's id.
        constraints.add(new SearchCriteria("recallTrakAdd", rtAdd, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("clickThroughDate", startDate, endDate, SearchCriteria.searchTypes.DATE));
        constraints.add(new SearchCriteria("id", startDate, SearchCriteria.searchTypes.COUNT));
        count = (Integer) pi.searchClassByCriteria(RTClickThrough.class, constraints).get(0);
        return count;
    }
}
