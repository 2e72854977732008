/*
 * Builds a one-sheet financial spreadsheet of revenue per category across several date periods and
 * hands it to ReportsGenerator for mailing. The incoming strings are start/end pairs, which
 * getDateArrays splits into parallel start and end arrays. getRevenueByDates runs three
 * persistence searches per period and totals each category. getHeaderRow and getRevenueRows then
 * turn the result into a grid whose columns are periods and whose rows are categories. The map
 * keyed by period start date, holding a category map per period, is the only structure passed
 * between these steps, and its insertion order sets both the column and the row order.
 */
package net.telrenor.reports;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.SeparateInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class FinancialsReport
{
    private static Logger log = Logger.getLogger(FinancialsReport.class);

    /**
     * Entry point where args are the date pairs; any exception from building or sending the report
     * is logged and not rethrown, so a failure still ends the process normally.
     */
    public static void main(String... args)
    {
        try
        {
            ReportsGenerator.sendReport("person1@mail.example", "financials.xls", "RWS ISG Financials", getSheets(args));
        }
        catch (Exception e)
        {
            log.error(e, e);
        }
    }

    /**
     * Wraps the grid in a LinkedHashMap under the single sheet name "Financials", the map form
     * that ReportsGenerator.sendReport takes.
     */
    public static Map<String, List<List<String>>> getSheets(String[] dates)
    {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        sheets.put("Financials", getFinancialsReport(dates));
        return sheets;
    }

    /**
     * Expects an even number of strings ordered start, end, start, end; row 0 gets each start and
     * row 1 each matching end, with only the end passed through adjustDateEndOfDay. For args {a,
     * b, c, d} the result is starts {a, c} and ends {b, d}, where j counts pairs while i steps
     * through the strings.
     */
    private static Date[][] getDateArrays(String[] dates)
    {
        Date[][] dateArrays = new Date[2][dates.length / 2];

        int j = 0;
        for (int i = 0; i < dates.length; i++)
        {
            dateArrays[0][j] = FormatUtility.getDateFromField(dates[i]);

            dateArrays[1][j] = FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(dates[i + 1]));

            // This second increment skips the end string just consumed, so together with the
            // loop's own increment i advances by two per pair.
            i++;
            j++;
        }
        return dateArrays;
    }

    /**
     * The first row is the header of period start dates, followed by one row per category; with no
     * dates the map is empty and the result holds only a header with a single blank cell.
     */
    public static List<List<String>> getFinancialsReport(String[] dates)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        Date[][] dateArrays = getDateArrays(dates);
        Date[] startDates = dateArrays[0];
        Date[] endDates = dateArrays[1];
        Map<Date, Map<String, Float>> revenueByDates = getRevenueByDates(startDates, endDates);

        rows.add(getHeaderRow(revenueByDates));
        rows.addAll(getRevenueRows(revenueByDates));

        return rows;
    }

    private static List<List<String>> getRevenueRows(Map<Date, Map<String, Float>> revenueByDates)
    {
        List<List<String>> rows = new ArrayList<List<String>>();

        // Only the first period's keys are used to build the row labels.
        for (Iterator iterator = revenueByDates.entrySet().iterator(); iterator.hasNext();)
        {
            // The raw Iterator needs this cast, and the break below means the body runs once, so
            // only the first period supplies the labels.
            Map.Entry<Date, Map<String, Float>> entry = (Map.Entry<Date, Map<String, Float>>) iterator.next();

            Map<String, Float> revenues = entry.getValue();

            // Rows follow the first period's key order: the seeded categories, then the separate
            // services, then any extended service names the grouped search appended.
            for (Map.Entry<String, Float> revenue : revenues.entrySet())
            {
                List<String> row = new ArrayList<String>();
                row.add(revenue.getKey());

                // For each period column the value is looked up by this row's label and stays 0
                // when that period's map lacks it, so every row has one cell per header date.
                for (Map.Entry<Date, Map<String, Float>> entry2 : revenueByDates.entrySet())
                {
                    Float revenueValue = 0f;
                    if (revenueByDates.containsKey(entry2.getKey()) && revenueByDates.get(entry2.getKey()).containsKey(revenue.getKey()))
                    {
                        revenueValue = revenueByDates.get(entry2.getKey()).get(revenue.getKey());
                    }

                    row.add("" + FormatUtility.formatPrice(revenueValue, 2));
                }

                rows.add(row);
            }
            break;
        }
        return rows;
    }

    /**
     * The leading empty string sits above the label column; each following cell is a period start
     * date in the map's insertion order, the same column order getRevenueRows uses.
     */
    private static List<String> getHeaderRow(Map<Date, Map<String, Float>> revenueByDates)
    {
        List<String> header = new ArrayList<String>();

        header.add("");

        for (Map.Entry<Date, Map<String, Float>> entry : revenueByDates.entrySet())
        {
            Date startDate = entry.getKey();
            header.add(FormatUtility.getDateString(startDate));
        }

        return header;
    }

    /**
     * Each period gets its own PersistenceInterface, closed in finally even when a search throws,
     * so a failing period ends the loop and the exception reaches the caller. Two periods sharing
     * a start date leave one entry, in the first one's position, holding the later period's
     * totals.
     */
    private static Map<Date, Map<String, Float>> getRevenueByDates(Date[] startDates, Date[] endDates)
    {
        Map<Date, Map<String, Float>> revenueByDates = new LinkedHashMap<Date, Map<String, Float>>();

        for (int i = 0; i < startDates.length; i++)
        {
            PersistenceInterface pi = new PersistenceInterface();
            try
            {
            Date startDate = startDates[i];
            Date endDate = endDates[i];

            List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

            log.info("Generating Financials for " + startDate + " " + endDate);

            // Invoices count toward a period when their dateClosed falls in the range and they are
            // marked reviewed.
            constraints.add(new SearchCriteria("dateClosed", startDate, endDate, SearchCriteria.searchTypes.DATE));
            constraints.add(new SearchCriteria("reviewed", Boolean.TRUE, SearchCriteria.searchTypes.EQUALITY));

            List<Invoice> invoices = pi.searchClassByCriteria(Invoice.class, constraints);
            pi.searchClassByCriteria(FranchiseInvoice.class, constraints);

            constraints = new ArrayList<SearchCriteria>();

            // Second search: lead recipient invoice transactions, joined through the alias, that
            // are approved and dated in the period, projected to their amounts and summed into
            // Lead Sales below.
            constraints.add(new SearchCriteria("transactions", "transaction", SearchCriteria.searchTypes.ALIAS));
            constraints.add(new SearchCriteria("transaction.status", "Approved", SearchCriteria.searchTypes.EQUALITY));
            constraints.add(new SearchCriteria("transaction.transactionDate", startDate, endDate, SearchCriteria.searchTypes.DATE));
            constraints.add(new SearchCriteria("transaction.amount", "Approved", SearchCriteria.searchTypes.PROJECTION));

            List<Float> leadRecipientInvoiceTransactionAmounts = pi.searchClassByCriteria(LeadRecipientInvoice.class, constraints);

            constraints = new ArrayList<SearchCriteria>();

            // Third search goes from extended service account to its service and its billing
            // profile's transactions, keeps approved ones dated in the period, groups by service
            // name and sums the amounts, giving rows of name and total.
            constraints.add(new SearchCriteria("extendedService", "extendedService", SearchCriteria.searchTypes.ALIAS));
            constraints.add(new SearchCriteria("recurringBillingProfile", "recurringBillingProfile", SearchCriteria.searchTypes.ALIAS));
            constraints.add(new SearchCriteria("recurringBillingProfile.transactions", "transaction", SearchCriteria.searchTypes.ALIAS));
            constraints.add(new SearchCriteria("transaction.transactionDate", startDate, endDate, SearchCriteria.searchTypes.DATE));
            constraints.add(new SearchCriteria("transaction.status", "Approved", SearchCriteria.searchTypes.EQUALITY));
            constraints.add(new SearchCriteria("extendedService.name", "id", SearchCriteria.searchTypes.GROUP));
            constraints.add(new SearchCriteria("transaction.amount", "id", SearchCriteria.searchTypes.SUM));

            List<Object[]> extendedServicePlans = pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints);

            // Every category is seeded with 0 so the totals.get calls below never return null and
            // each category shows as a row even with no revenue; this put order becomes the row
            // order in the sheet.
            Map<String, Float> totals = new LinkedHashMap<String, Float>();

            totals.put("RecallChek", 0f);
            totals.put("Limited Warranties", 0f);
            totals.put("TPP", 0f);

            totals.put("SewerGard", 0f);
            totals.put("Radon PP", 0f);
            totals.put("Roof PP", 0f);
            totals.put("MoldSafe", 0f);
            totals.put("NXT Structural", 0f);
            totals.put("BBG", 0f);

            totals.put("Per Inspection Fee", 0f);
            totals.put("Modifications", 0f);

            totals.put("Lead Sales", 0f);
            totals.put("Lead Payouts", 0f);
            totals.put("Call Center", 0f);
            totals.put("ISC Tickets/Booths", 0f);
            
            for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES)
            {
                totals.put(separateServices, 0f);
            }

            // Each grouped row puts its total under the service name: a name equal to a seeded key
            // replaces that 0 in place and keeps its position, and the invoice loop below then
            // adds to it; any other name is appended after the seeded keys.
            for (Object[] extendedServicePlan : extendedServicePlans)
            {
                totals.put((String) extendedServicePlan[0], (Float) extendedServicePlan[1]);
            }

            for (Invoice invoice : invoices)
            {
                totals.put("RecallChek", totals.get("RecallChek") + InvoiceUtility.getLongMapTotal(invoice.getRecallChekPropertyPrices()));
                totals.put("Limited Warranties", totals.get("Limited Warranties") + InvoiceUtility.getLongMapTotal(invoice.getWarrantyPropertyPrices()));
                totals.put("TPP", totals.get("TPP") + InvoiceUtility.getLongMapTotal(invoice.getTermitePropertyPrices()));
                totals.put("SewerGard", totals.get("SewerGard") + InvoiceUtility.getLongMapTotal(invoice.getSewerGuardPropertyPrices()));
                totals.put("Radon PP", totals.get("Radon PP") + InvoiceUtility.getLongMapTotal(invoice.getRadonPropertyPrices()));
                totals.put("Roof PP", totals.get("Roof PP") + InvoiceUtility.getLongMapTotal(invoice.getRoofProtectionPlanPropertyPrices()));
                totals.put("MoldSafe", totals.get("MoldSafe") + InvoiceUtility.getLongMapTotal(invoice.getMoldSafePropertyPrices()));
                totals.put("NXT Structural", totals.get("NXT Structural") + InvoiceUtility.getLongMapTotal(invoice.getNxtStructuralWarranties()));
                totals.put("BBG", totals.get("BBG") + InvoiceUtility.getLongMapTotal(invoice.getBuyBackGuarantees()));

                totals.put("Per Inspection Fee", totals.get("Per Inspection Fee") + InvoiceUtility.getLongMapTotal(invoice.getInspectionPropertyPrices()));
                totals.put("Modifications", totals.get("Modifications") + InvoiceUtility.getStringMapTotal(invoice.getModifications()));

                // Lead Payouts combines two sources per invoice: the lead payout amounts and the
                // product sale commission total.
                totals.put("Lead Payouts", totals.get("Lead Payouts") + InvoiceUtility.getLongMapTotal(invoice.getLeadPayOuts())
                        + InvoiceUtility.getProductSalesCommissionTotal(invoice.getProductSaleCommissions()));
                // An invoice without call center stats adds 0.
                totals.put("Call Center", totals.get("Call Center") + (invoice.getCallcenterStats() != null ? invoice.getCallcenterStats().getTotal() : 0));

                for (Map.Entry<String, Float> entry : invoice.getModifications().entrySet())
                {
                    // The "ISC" test is case-sensitive while the phrase test upper-cases the key
                    // first, so a key such as "isc booth" is not counted but any casing of the
                    // conference phrase is.
                    if (entry.getKey().contains("ISC") || entry.getKey().toUpperCase().contains("INSPECTION SUPER CONFERENCE"))
                    {
                        totals.put("ISC Tickets/Booths", totals.get("ISC Tickets/Booths") + entry.getValue());
                    }
                }

                // Separate services match only by exact modification key, so only amounts filed
                // under that precise name reach the service's own total.
                for (String separateServices : SeparateInvoiceUtility.SEPARATE_SERVICES)
                {
                    if (invoice.getModifications().containsKey(separateServices))
                    {
                        totals.put(separateServices, totals.get(separateServices) + invoice.getModifications().get(separateServices));
                    }
                }
            }

            // Each approved transaction amount from the second search adds to Lead Sales.
            for (Float transactionAmount : leadRecipientInvoiceTransactionAmounts)
            {
                totals.put("Lead Sales", totals.get("Lead Sales") + transactionAmount);
            }

            revenueByDates.put(startDate, totals);
            }
            finally
            {
                pi.close();
            }
        }

        return revenueByDates;
    }
}
