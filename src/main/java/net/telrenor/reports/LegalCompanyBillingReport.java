/*
 * Builds and mails a workbook of companies in Demand or Collections_Pending status together with
 * their unreviewed invoices. runReport fetches both company id lists in one short session and
 * seeds the shared Invoices sheet with its header. createCompaniesSheet then adds one sheet per
 * status, and for each company addToInvoicesSheet appends invoice rows to the shared sheet and
 * returns the company's outstanding sum. The sheets map is the shared state: the Invoices sheet
 * must exist before createCompaniesSheet runs, and mail goes out only when it gained an invoice
 * row.
 */
package net.telrenor.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.hibernate.Hibernate;

public class LegalCompanyBillingReport
{
    /**
     * Maps sheet name to rows in insertion order, so the Invoices sheet comes first; created
     * lazily by getSheets.
     */
    private Map<String, List<List<String>>> sheets;

    private static final String SHEET_NAME_INVOICES = "Invoices";
    private static final String REPORT_RECIPIENTS = "person2@mail.example; person1@mail.example; person3@mail.example";

    /**
     * The id session is closed before any sheet is built, since each createCompaniesSheet call
     * opens its own. Sheets already present from setSheets are kept and sent along.
     */
    public void runReport()
    {
        PersistenceInterface pi = new PersistenceInterface("recalls");

        List<Long> demandCompanyIds = getDemandCompanyIds(pi);
        List<Long> collectionsPendingCompanyIds = getCollectionsPendingCompanyIds(pi);

        pi.close();

        // Putting Invoices here fixes it as the first sheet, and addToInvoicesSheet depends on it,
        // since get would otherwise return null.
        getSheets().put(SHEET_NAME_INVOICES, new ArrayList<List<String>>());

        getSheets().get(SHEET_NAME_INVOICES).add(getInvoicesHeader());

        createCompaniesSheet(BillableGroup.AccountStatus.Demand, demandCompanyIds);
        createCompaniesSheet(BillableGroup.AccountStatus.Collections_Pending, collectionsPendingCompanyIds);

        sendReport();
    }

    private void sendReport()
    {
        // Don't send an empty spreadsheet.
        if (getSheets().get(SHEET_NAME_INVOICES).size() > 1)
        {
            ReportsGenerator.sendReport(REPORT_RECIPIENTS, "ISGDemandCollectionsCompanies.xls", "ISG Demand/Collections Companies", getSheets());
        }
    }

    private List<String> getCompanyHeader()
    {
        return Arrays.asList("Company ID", "Company Name", "Contact Name", "Phone #", "Email", "Street", "City", "State", "Zip Code", "Total Outstanding");
    }

    private List<String> getInvoicesHeader()
    {
        return Arrays.asList("Company ID", "Company Name", "Contact Name", "Account Status", "Invoice Id", "Invoice Status", "Invoice Date", "Start Date",
                "End Date", "Total", "Amount Paid", "Balance");
    }

    /**
     * For each company id this loads the company, queries the ids of its unreviewed bills in id
     * order, appends their rows to Invoices and takes their outstanding sum, then adds one company
     * row. Example: invoices outstanding 60 and 15 give a Total Outstanding cell of 75 formatted
     * to two decimals.
     */
    private void createCompaniesSheet(BillableGroup.AccountStatus accountStatus, List<Long> companyIds)
    {
        PersistenceInterface pi = new PersistenceInterface("recalls");

        // The sheet name is the status's string form followed by " Companies".
        String sheetName = accountStatus + " Companies";
        List<List<String>> rows = new ArrayList<List<String>>();

        rows.add(getCompanyHeader());

        for (int i = 0; i < companyIds.size(); i++)
        {
            BillableGroup company = DatabaseRoutines.getObjectById(pi, companyIds.get(i), BillableGroup.class);

            List<Long> invoiceIds = pi.getSession().createSQLQuery("select id from bills where reviewed is false and companyid=" + company.getId() + " order by id asc")
                    .addScalar("id", Hibernate.LONG).list();

            List<String> row = new ArrayList<String>();
            float totalOutstanding = addToInvoicesSheet(pi, company, invoiceIds);

            row.add(Long.toString(company.getId()));
            row.add(company.getCompanyName());
            row.add(company.getContactName());
            row.add(company.getPhoneNumber());
            row.add(company.getEmail());
            row.add(company.getAddress());
            row.add(company.getCity());
            row.add(company.getState());
            row.add(company.getZipcode());
            row.add(FormatUtility.formatPrice(totalOutstanding, 2));

            rows.add(row);

            // Reopen the session periodically to keep it small.
            if (i != 0 && i % 25 == 0)
            {
                // Triggers at i = 25, 50 and so on, so the first session serves 26 companies and
                // each later one 25.
                pi.close();

                pi = new PersistenceInterface("recalls");
            }
        }

        // rows always holds the header, so more than one row means at least one company; an empty
        // id list adds no sheet.
        if (rows.size() > 1)
        {
            // Don't add empty sheets.
            getSheets().put(sheetName, rows);
        }

        // Closes whichever session is current, including one opened by the last periodic reopen.
        pi.close();
    }

    /**
     * Each invoice's outstanding amount is the InvoiceUtility total minus getAmountBilled, e.g. a
     * total of 100 with 40 billed adds 60. Each invoice also becomes a row on the shared Invoices
     * sheet with the company columns repeated; the result is 0 when the company has no unreviewed
     * invoices.
     */
    private float addToInvoicesSheet(PersistenceInterface pi, BillableGroup company, List<Long> invoiceIds)
    {
        float totalOutstanding = 0;

        for (int i = 0; i < invoiceIds.size(); i++)
        {
            Invoice invoice = DatabaseRoutines.getObjectById(pi, (long) invoiceIds.get(i), Invoice.class);

            List<String> row = new ArrayList<String>();

            float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
            float amountBilled = invoice.getAmountBilled();
            float outstanding = invoiceTotal - amountBilled;
            totalOutstanding += outstanding;

            row.add(Long.toString(company.getId()));
            row.add(company.getCompanyName());
            row.add(company.getContactName());
            row.add(company.getAccountStatus().toString());
            row.add(Long.toString(invoice.getId()));
            // A missing invoice state leaves the status cell blank rather than failing.
            row.add(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "");
            row.add(FormatUtility.getDateString(invoice.getInvoiceDate()));
            row.add(FormatUtility.getDateString(invoice.getStartDate()));
            row.add(FormatUtility.getDateString(invoice.getEndDate()));
            row.add(FormatUtility.formatPrice(invoiceTotal, 2));
            row.add(FormatUtility.formatPrice(amountBilled, 2));
            row.add(FormatUtility.formatPrice(outstanding, 2));

            getSheets().get(SHEET_NAME_INVOICES).add(row);
        }

        return totalOutstanding;
    }

    private List<Long> getDemandCompanyIds(PersistenceInterface pi)
    {
        return getCompanyIdsByAccountStatus(pi, BillableGroup.AccountStatus.Demand);
    }

    private List<Long> getCollectionsPendingCompanyIds(PersistenceInterface pi)
    {
        return getCompanyIdsByAccountStatus(pi, BillableGroup.AccountStatus.Collections_Pending);
    }

    /**
     * The accountstatus column is compared with the enum ordinal, so reordering AccountStatus
     * constants changes which companies match. Sorting by company name orders both the company
     * sheet rows and the Invoices rows.
     */
    private List<Long> getCompanyIdsByAccountStatus(PersistenceInterface pi, BillableGroup.AccountStatus accountStatus)
    {
        String query = "select id from billablegroups where accountstatus=" + accountStatus.ordinal() + " order by companyname asc";

        List<Long> companyIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();

        return companyIds;
    }

    /**
     * Created on first access, so callers never get null; setSheets can replace the map, and a
     * null set there is rebuilt on the next call.
     */
    public Map<String, List<List<String>>> getSheets()
    {
        if (sheets == null)
        {
            sheets = new LinkedHashMap<String, List<List<String>>>();
        }

        return sheets;
    }

    public void setSheets(Map<String, List<List<String>>> sheets)
    {
        this.sheets = sheets;
    }
}
