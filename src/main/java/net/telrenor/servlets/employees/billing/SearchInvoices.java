/*
 * Serves an employee page that searches four kinds of invoices (inspector, integration, lead
 * recipient and franchise) and either shows the results or exports them as a spreadsheet or merged
 * PDF. doPost validates the form, and handleSearch builds criteria for each kind, runs one query
 * per kind and stores display rows as request attributes. handleSearch returns the raw projection
 * lists in a fixed order that getInvoiceIds and getExcelRows index by position. Valid form values
 * are cached in the session so a later GET re-runs the same search. A PersistenceInterface opened
 * per request is passed down to every query and closed in a finally block.
 */
package net.telrenor.servlets.employees.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.joda.time.DateTime;

/**
 * Form servlet whose input elements come from getPossibleElements and whose search results are
 * rendered by the JSP named in JSP, or streamed back directly for the export buttons.
 */
public class SearchInvoices extends GenericForm
{

    private static final long serialVersionUID = -2918242328860467674L;

    /**
     * Form field for the invoice kind; its value is compared against the four INVOICE_TYPE_*
     * constants in handleSearch to decide which queries run.
     */
    private static final String INVOICE_TYPE = "invoiceType";

    private static final String INVOICE_STATUS = "invoiceStatus";

    /**
     * Serves both as the form field name and as the invoice property and alias name used in the
     * inspector criteria.
     */
    private static final String ASSIGNED_TO = "assignedTo";

    private static final String INVOICE_ID = "invoiceId";

    /**
     * Used both as the date-range form field name and as the invoice property name in
     * SearchCriteria.
     */
    private static final String INVOICE_DATE_START = "startDate";

    private static final String INVOICE_DATE_END = "endDate";

    private static final String INVOICE_COMPANY = "invoiceCompany";

    private static final String INVOICE_COMPANY_PHONE = "invoiceCompanyPhone";

    private static final String REVIEWD = "reviewed";

    /**
     * Select value meaning "no assignee"; getInvoiceSearchCriteria turns it into a NULL criterion
     * on the assignee instead of an id match.
     */
    private static final String ASSIGNED_TO_UNASSIGNED = "Unassigned";

    private static final String INVOICE_TYPE_INSPECTOR = "Inspector";

    private static final String INVOICE_TYPE_LEAD_RECIPIENT = "Lead Recipient";

    private static final String INVOICE_TYPE_FRANCHISE = "Franchise";
    
    private static final String INVOICE_TYPE_3RD_PARTY = "3rd Party";

    private static final String HEADER = "Search for Invoices";

    private static final String FORM_NAME = "searchInvoicesForm";

    /**
     * Public so other code can point a form or link at this servlet's mapped path.
     */
    public static final String FORM_ACTION = "/isg/employees/SearchInvoices";

    /**
     * Request attribute names under which handleSearch stores the total count and the per-kind
     * display rows for the JSP.
     */
    public static final String TOTAL_INVOICES = "totalInvoices";

    public static final String INVOICES = "invoices";

    public static final String INTEGRATION_INVOICES = "integrationInvoices";
    
    public static final String LEAD_RECIPIENT_INVOICES = "leadRecipientInvoices";
    
    public static final String FRANCHISE_INVOICES = "franchiseInvoices";

    private static final String COMPANY_ID = "companyId";

    private static final String PHONE_NUMBER = "phoneNumber";

    private static final String ID = "id";

    private static final String COMPANY_NAME = "companyName";

    private static final String INTEGRATION_ACCOUNT_ID = "integrationAccountId";
    
    /**
     * Names of the three export submit buttons; doPost and the criteria builders test only whether
     * the key is present in the form values, not its value.
     */
    private static final String EXPORT_EXCEL = "exportExcel";

    private static final String EXPORT_PDF = "exportPDF";
    
    private static final String EXPORT_PDF_FOR_MAIL = "exportPDFForMail";
    
    /**
     * Session attribute holding the last successfully validated form values, written by doPost and
     * read by doGet.
     */
    private static final String INVOICE_SEARCH_CACHE = "invoiceSearchCache";

    private static final String JSP = "/isg/employees/SearchInvoices.fjsp";

    public SearchInvoices()
    {
        super();
    }

    /**
     * Re-runs the cached search when one exists, so returning to the page with a GET shows the
     * previous results; with no cache it shows the empty generic form.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        HttpSession session = request.getSession();
        // The cache is only ever set by doPost after validation passed, so these values are not
        // validated again here.
        Map<String, Object> formValues = (session.getAttribute(INVOICE_SEARCH_CACHE) != null) ? ((Map<String, Object>) session
                .getAttribute(INVOICE_SEARCH_CACHE)) : null;
        // Form metadata and inputs must be set before either forward, because both the results JSP
        // and the generic form render the search form.
        this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
        this.setInputsAttribute(request, null);

        if (formValues != null)
        {

            // The PersistenceInterface is closed in finally even if the search throws, and before
            // the forward, since handleSearch has already turned all data into request attributes.
            PersistenceInterface pi = null;
            try
            {
                pi = new PersistenceInterface();
                this.handleSearch(pi, request, formValues);
            }
            finally
            {
                if (pi != null)
                {
                    pi.close();
                }
            }
            // Puts the cached values back on the request so the form shows the previous search
            // terms.
            this.setValuesAttribute(request, formValues);
            request.getRequestDispatcher(JSP).forward(request, response);
        }
        else
        {
            request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
        }

    }

    /**
     * Validates the posted form, runs the search, caches the form values, then picks one of three
     * outputs: a spreadsheet download, a merged PDF, or the results page.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {

        RequestDispatcher dispatcher = null;
        Map<String, String> errors = new HashMap<String, String>();
        // Collects submitted values and adds any parse errors to errors; validateInput adds the
        // remaining errors further down.
        Map<String, Object> formValues = this.getValuesMap(request, errors);
        PersistenceInterface pi = null;
        HttpSession session = null;

        // Each export flag is true when its submit button's name is in the posted values; only one
        // button can be submitted, so at most one is set.
        boolean exportExcel = formValues.containsKey(EXPORT_EXCEL);
        boolean exportPdf = formValues.containsKey(EXPORT_PDF);
        boolean exportPdfForMail = formValues.containsKey(EXPORT_PDF_FOR_MAIL);
        try
        {

            this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
            this.setInputsAttribute(request, null);
            this.setValuesAttribute(request, formValues);
            errors.putAll(this.validateInput(formValues, null));

            // No search and no session update happen on invalid input, so a bad POST leaves the
            // previously cached search untouched.
            if (errors.size() == 0)
            {
                session = request.getSession();
                pi = new PersistenceInterface();
                Object[] results = this.handleSearch(pi, request, formValues);
                // Caching happens after the search ran, so a later GET repeats the search that
                // just succeeded, export flags included.
                session.setAttribute(INVOICE_SEARCH_CACHE, formValues);

                if (exportExcel)
                {

                    // The export reuses the same PersistenceInterface for the per-invoice lookups,
                    // so it must run before the finally block closes it.
                    ByteArrayOutputStream baos = this.getExcel(pi, results);
                    // setup the response.
                    response.setContentType("application/excel");
                    // The workbook is fully built in memory first, which lets Content-Length be
                    // set exactly from the buffer size before writing.
                    response.setHeader("Content-Disposition", "filename=\"results.xls\"");
                    response.setHeader("Expires", "0");
                    // These headers stop the browser from keeping a copy of the export.
                    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                    response.setHeader("Pragma", "public");
                    response.setContentLength(baos.size());
                    baos.writeTo(response.getOutputStream());
                    response.getOutputStream().flush();

                }
                else if (exportPdf || exportPdfForMail)
                {
                    // Ids are gathered in the fixed order inspector, integration, lead recipient,
                    // franchise, and within each kind in the order its query returned.
                    List<Long> selectedInvoices = this.getInvoiceIds(results);
                    // The mail flag is passed on so the merge can tell the past-due PDF from the
                    // plain invoices PDF; the criteria builders also sort by company for that
                    // flag.
                    ByteArrayOutputStream baos = ReviewInvoices.mergeOutstandingInvoices(request, selectedInvoices, exportPdfForMail);
                    
                    // setup the response.
                    response.setContentType("application/pdf");
                    response.setHeader("Content-Disposition", "filename=\"Invoices.pdf\"");
                    response.setHeader("Expires", "0");
                    response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                    response.setHeader("Pragma", "public");
                    response.setContentLength(baos.size());
                    baos.writeTo(response.getOutputStream());
                    response.getOutputStream().flush();
                }
                else
                {
                    // Normal search: the JSP reads the request attributes set in handleSearch.
                    dispatcher = request.getRequestDispatcher(JSP);
                    dispatcher.forward(request, response);
                }

            }
            else
            {                
                // The error map goes back to the generic form together with the submitted values
                // set earlier, so the user sees the inputs and the messages.
                request.setAttribute("error", errors);
                dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
                dispatcher.forward(request, response);
            }

        }
        finally
        {
            // pi is only created on the valid path, so it stays null after a validation failure
            // and nothing is closed.
            if (pi != null)
            {
                pi.close();
            }
        }

    }

    /**
     * Flattens the four projection lists returned by handleSearch into one id list; results must
     * have exactly the handleSearch layout, with the four lists at indexes 0 to 3.
     */
    private List<Long> getInvoiceIds(Object[] results)
    {
        List<Object[]> invoiceResults = (List<Object[]>) results[0];
        List<Object[]> integrationResults = (List<Object[]>) results[1];
        List<Object[]> leadRecipientResults = (List<Object[]>) results[2];
        List<Object[]> franchiseResults = (List<Object[]>) results[3];
        
        List<Long> invoiceIds = new ArrayList<Long>();
        invoiceIds.addAll(this.getInvoiceIds(invoiceResults));
        invoiceIds.addAll(this.getInvoiceIds(integrationResults));
        invoiceIds.addAll(this.getInvoiceIds(leadRecipientResults));
        invoiceIds.addAll(this.getInvoiceIds(franchiseResults));
        
        return invoiceIds;
    }
    
    private List<Object[]> sortResults(List<Object[]> result)
    {
        return new ArrayList<Object[]>();
    }

    /**
     * Every query projects the invoice id at index 0 of each row, because getSearchCriteria adds
     * the id projection before any type-specific one, so the cast to Long holds for all four
     * kinds.
     */
    private List<Long> getInvoiceIds(List<Object[]> results)
    {
        List<Long> invoiceIds = new ArrayList<Long>();
        
        for(Object[] result : results)
        {
           invoiceIds.add((Long)result[0]);
        }
        
        return invoiceIds;
    }

    /**
     * Wraps the rows in a single sheet named "Results" and lets ReportsGenerator turn that map
     * into an in-memory workbook.
     */
    protected ByteArrayOutputStream getExcel(PersistenceInterface pi, Object[] results)
    {
        List<List<String>> rows = this.getExcelRows(pi, results);

        Map<String, List<List<String>>> sheets = new HashMap<String, List<List<String>>>();
        sheets.put("Results", rows);
        return ReportsGenerator.generateBAOS(sheets);
    }

    /**
     * The header row comes first, then each kind's rows in the same order as getInvoiceIds;
     * inspector rows have 18 cells to match the header, the other kinds fill only the first 12.
     */
    private List<List<String>> getExcelRows(PersistenceInterface pi, Object[] results)
    {
        List<Object[]> invoiceResults = (List<Object[]>) results[0];
        List<Object[]> integrationResults = (List<Object[]>) results[1];
        List<Object[]> leadRecipientResults = (List<Object[]>) results[2];
        List<Object[]> franchiseResults = (List<Object[]>) results[3];

        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(this.getExcelHeader());
        rows.addAll(this.getInvoiceRows(pi, invoiceResults));
        rows.addAll(this.getIntegrationRows(pi, integrationResults));
        rows.addAll(this.getLeadRecipientRows(pi, leadRecipientResults));
        rows.addAll(this.getFranchiseRows(pi, franchiseResults));

        return rows;
    }

    /**
     * Loads each inspector invoice and its billing company again by id, because the search
     * projection holds only a few columns, then builds one 18-cell row.
     */
    private List<List<String>> getInvoiceRows(PersistenceInterface pi, List<Object[]> results)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        Invoice invoice = null;
        BillableGroup company = null;
        float invoiceTotal = 0;
        float amountBilled = 0;
        float outstanding = 0;
        for (int i = 0; i < results.size(); ++i)
        {
            List<String> row = new ArrayList<String>();
            // Index 0 of each projection row is the invoice id.
            long invoiceId = (Long) results.get(i)[0];
            
            invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
            // The company lookup can come back null, in which case the six company columns become
            // empty strings.
            company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);

            // Outstanding is total minus amount billed; for example a total of 120.0 with 80.0
            // billed gives 40.0.
            invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
            amountBilled = invoice.getAmountBilled();
            outstanding = invoiceTotal - amountBilled;

            row.add("" + invoiceId);
            row.add(INVOICE_TYPE_INSPECTOR);
            // The first status cell shows "N/A" for a null state, while the second status cell
            // below uses string concatenation and so shows the text "null" in that case.
            row.add(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
            row.add(invoice.getCompanyName());
            row.add(FormatUtility.getDateString(invoice.getInvoiceDate()));
            row.add(FormatUtility.getDateString(invoice.getStartDate()));
            row.add(FormatUtility.getDateString(invoice.getEndDate()));
            row.add("" + invoice.getInvoiceState());
            // The total is computed again here rather than using invoiceTotal, with the same
            // result.
            row.add("" + InvoiceUtility.getInvoiceTotal(invoice));
            row.add("" + invoice.getAmountBilled());
            row.add("" + outstanding);
            // An open invoice with no closed date gets an empty "Paid Date" cell.
            row.add(invoice.getDateClosed() != null ? FormatUtility.getDateString(invoice.getDateClosed()) : "");
            row.add(company != null ? company.getCompanyName() : "");
            row.add(company != null ? company.getContactName() : "");
            row.add(company != null ? company.getAddress() : "");
            row.add(company != null ? company.getCity() : "");
            row.add(company != null ? company.getState() : "");
            row.add(company != null ? company.getZipcode() : "");
            rows.add(row);

        }
        return rows;
    }

    /**
     * Builds 12-cell rows for integration invoices; the company name comes from the integration
     * account, and the columns that have no meaning for this kind are filled with "N/A" or empty
     * strings.
     */
    private List<List<String>> getIntegrationRows(PersistenceInterface pi, List<Object[]> results)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        // Remembers the caller's instance so the method never closes it; only instances it opens
        // itself are closed.
        PersistenceInterface callerPi = pi;
        IntegrationInvoice invoice = null;
        IntegrationAccount account = null;
        for (int i = 0; i < results.size(); ++i)
        {
            List<String> row = new ArrayList<String>();
            long invoiceId = (Long) results.get(i)[0];
            
            // Every 100 rows a fresh PersistenceInterface replaces the current one. For 250 rows,
            // a new one is opened at row 100, that one is closed and another opened at row 200,
            // and the last is closed after the loop.
            if (i != 0 && i % 100 == 0)
            {
                if (pi != callerPi)
                {
                    pi.close();
                }
                pi = new PersistenceInterface();
            }
            
            invoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
            // Unlike the inspector branch, there is no null check here, so each invoice's account
            // must exist.
            account = DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);

            row.add("" + invoiceId);
            row.add("Integration");
            row.add("N/A");
            row.add(account.getCompanyName());
            row.add("");
            row.add(FormatUtility.getDateString(invoice.getStartDate()));
            row.add(FormatUtility.getDateString(invoice.getEndDate()));
            // The status column carries the reviewed flag, because integration invoices are not
            // given an invoice state in these rows.
            row.add((invoice.isReviewed()) ? "Reviewed" : "Not Reviewed");
            row.add("" + InvoiceUtility.getInvoiceTotal(invoice));
            row.add("");
            row.add("");
            row.add(FormatUtility.getDateString(invoice.getDateClosed()));
            rows.add(row);
        }
        // Closes the last instance this method opened, if it opened any; lists shorter than 101
        // rows never replace the caller's instance.
        if (pi != callerPi)
        {
            pi.close();
        }

        return rows;
    }
    
    /**
     * Builds 12-cell rows for lead recipient invoices, reopening the PersistenceInterface every
     * 100 rows as getIntegrationRows does, and takes the paid date from the search projection
     * instead of from the loaded invoice.
     */
    private List<List<String>> getLeadRecipientRows(PersistenceInterface pi, List<Object[]> results)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        PersistenceInterface callerPi = pi;
        LeadRecipientInvoice invoice = null;
        float invoiceTotal = 0;
        float amountBilled = 0;
        float outstanding = 0;
        
        for (int i = 0; i < results.size(); ++i)
        {        
          //id, leadRecipient.company, startDate, transaction.transactionDate, invoiceState
            List<String> row = new ArrayList<String>();
            // The projection row is kept whole because index 3, the latest transaction date, is
            // needed for the last cell.
            Object[] result = results.get(i);
            long invoiceId = (Long) result[0];
            
            if (i != 0 && i % 100 == 0)
            {
                if (pi != callerPi)
                {
                    pi.close();
                }
                pi = new PersistenceInterface();
            }            
            
            invoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
            // Outstanding is the lead recipient total minus the amount billed; 50.0 total with
            // 50.0 billed gives 0.0.
            invoiceTotal = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice);
            amountBilled = invoice.getAmountBilled();
            outstanding = invoiceTotal - amountBilled;
            
            row.add("" + invoiceId);
            row.add(INVOICE_TYPE_LEAD_RECIPIENT);
            row.add(invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "N/A");
            row.add(invoice.getLeadRecipient().getCompany());
            // The invoice date is derived as the day after the end date, so an invoice ending on
            // the 14th of a month shows an invoice date of the 15th.
            row.add(FormatUtility.getDateString((new DateTime(invoice.getEndDate())).plusDays(1).toDate()));
            row.add(FormatUtility.getDateString(invoice.getStartDate()));
            row.add(FormatUtility.getDateString(invoice.getEndDate()));
            row.add("" + invoice.getInvoiceState());
            row.add("" + invoiceTotal);
            row.add("" + amountBilled);
            row.add("" + outstanding);            
            // Index 3 is the MAX of the joined transaction dates; it is null when the invoice has
            // no transactions, since the join is a left join, and the cell is then left empty.
            row.add(result[3] != null ? FormatUtility.getDateString((Date)result[3]) : "");
            rows.add(row);
        }
        if (pi != callerPi)
        {
            pi.close();
        }

        return rows;
    }
    
    /**
     * Builds 12-cell rows for franchise invoices from the loaded FranchiseInvoice and its
     * franchise, reopening the PersistenceInterface every 100 rows and closing only instances it
     * opened.
     */
    private List<List<String>> getFranchiseRows(PersistenceInterface pi, List<Object[]> results)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        PersistenceInterface callerPi = pi;
        FranchiseInvoice invoice = null;
        for (int i = 0; i < results.size(); ++i)
        {
            List<String> row = new ArrayList<String>();
            long invoiceId = (Long) results.get(i)[0];
            if (i != 0 && i % 100 == 0)
            {
                if (pi != callerPi)
                {
                    pi.close();
                }
                pi = new PersistenceInterface();
            }
            invoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);

            row.add("" + invoiceId);
            row.add(INVOICE_TYPE_FRANCHISE);
            row.add("N/A");
            // The franchise association must be present, since its name is read without a null
            // check.
            row.add(invoice.getFranchise().getName());
            row.add("");
            row.add(FormatUtility.getDateString(invoice.getStartDate()));
            row.add(FormatUtility.getDateString(invoice.getEndDate()));
            // As for integration invoices, the status column holds the reviewed flag.
            row.add((invoice.isReviewed()) ? "Reviewed" : "Not Reviewed");
            row.add("" + FranchiseInvoiceUtility.getInvoiceTotal(invoice));
            row.add("");
            row.add("");
            row.add(FormatUtility.getDateString(invoice.getDateClosed()));
            rows.add(row);
        }
        if (pi != callerPi)
        {
            pi.close();
        }

        return rows;
    }

    /**
     * Column titles for the spreadsheet; their order must match the cell order in getInvoiceRows,
     * which is the only row builder that fills all 18 columns.
     */
    private List<String> getExcelHeader()
    {

        List<String> header = new ArrayList<String>();
        header.add("InvoiceId");
        header.add("Type");
        header.add("Status");
        header.add("Company");
        header.add("Invoice Date");
        header.add("Start Date");
        header.add("End Date");
        // Second status column: inspector and lead recipient rows repeat the invoice state here,
        // while integration and franchise rows put their reviewed text here.
        header.add("Status");
        header.add("Total");
        header.add("Amount Paid");
        header.add("Outstanding");
        header.add("Paid Date");

        // company info
        header.add("Company Name");
        header.add("Company Contact");
        header.add("Company Street");
        header.add("Company City");
        header.add("Company State");
        header.add("Company Zip Code");

        return header;
    }
    
    /**
     * Runs one query per invoice kind, stores the display rows as request attributes and returns
     * the four raw projection lists. A null invoice type runs all four queries; any other value
     * runs only the matching query and leaves the others as empty lists.
     */
    private Object[] handleSearch(PersistenceInterface pi, HttpServletRequest request, Map<String, Object> formValues)
    {

        List<Object[]> invoices = null;
        List<Object[]> integrationInvoices = null;
        List<Object[]> leadRecipientInvoices = null;
        List<Object[]> franchiseInvoices = null;

        BillableGroup company = null;
        IntegrationAccount intAccount = null;
        String companyName = (String) formValues.get(INVOICE_COMPANY);
        String invoiceType = (String) formValues.get(INVOICE_TYPE);
              
        // Any value under the invoice id key is parsed as a long here.
        long invoiceId =  formValues.containsKey(INVOICE_ID) ? Long.parseLong((String)formValues.get(INVOICE_ID)) : 0;
        
        // All four criteria lists are built before any query runs; the inspector and integration
        // builders may query company ids through pi while they build.
        List<SearchCriteria> invoiceSearchCriteria = this.getInvoiceSearchCriteria(request, formValues, pi);
        List<SearchCriteria> integrationInvoiceSearchCriteria = this.getIntegrationInvoiceSearchCriteria(request, formValues, pi);
        List<SearchCriteria> leadRecipientInvoiceSearchCriteria = this.getLeadRecipientInvoiceSearchCriteria(request, formValues, pi);
        List<SearchCriteria> franchiseInvoiceSearchCriteria = this.getFranchiseInvoiceSearchCriteria(request, formValues);
        
        // The type test is the same for each kind: the query is skipped when a type is chosen and
        // it is not this kind, so choosing "Inspector" runs only this first query.
        invoices = (invoiceType != null && !INVOICE_TYPE_INSPECTOR.equals(invoiceType) ? new ArrayList<Object[]>() : pi.searchClassByCriteria(
                Invoice.class, invoiceSearchCriteria));       
        integrationInvoices =  (invoiceType != null && !INVOICE_TYPE_3RD_PARTY.equals(invoiceType) ? new ArrayList<Object[]>() : pi.searchClassByCriteria(IntegrationInvoice.class, integrationInvoiceSearchCriteria));
        leadRecipientInvoices = (invoiceType != null && !INVOICE_TYPE_LEAD_RECIPIENT.equals(invoiceType) ? new ArrayList<Object[]>() : pi.searchClassByCriteria(LeadRecipientInvoice.class, leadRecipientInvoiceSearchCriteria)); 
        franchiseInvoices = (invoiceType != null && !INVOICE_TYPE_FRANCHISE.equals(invoiceType) ? new ArrayList<Object[]>() : pi.searchClassByCriteria(FranchiseInvoice.class, franchiseInvoiceSearchCriteria));
        
        List<List<String>> invoiceData = new ArrayList<List<String>>();
        List<List<String>> integrationInvoiceData = new ArrayList<List<String>>();
        List<List<String>> leadRecipientInvoiceData = new ArrayList<List<String>>();
        List<List<String>> franchiseInvoiceData = new ArrayList<List<String>>();
        // This array, not the display rows, is what doPost hands to the exporters, so its order of
        // four lists must stay fixed.
        Object[] results = new Object[]{invoices, integrationInvoices, leadRecipientInvoices, franchiseInvoices};
 
        // Inspector projection layout: 0 id, 1 companyId, 2 endDate, 3 dateClosed, 4 invoiceState,
        // as set in getInvoiceSearchCriteria.
        for (Object[] invoiceProjection : invoices)
        {
            long companyId = (Long) invoiceProjection[1];
            List<String> invoiceDatum = new ArrayList<String>();
            company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
            invoiceId = (Long) invoiceProjection[0];
            invoiceDatum.add("" + invoiceId);
            invoiceDatum.add("" + companyId);

            // A company that cannot be found still gives a 7-cell row, with five blanks, so the
            // row length stays the same either way.
            if (company != null)
            {
                invoiceDatum.add(company.getCompanyName());
                // The location cell joins city and state with a comma, for example "Springfield,
                // IL".
                invoiceDatum.add(company.getCity() + ", " + company.getState());
                invoiceDatum.add(FormatUtility.getDateString((Date) invoiceProjection[2]));
                invoiceDatum.add(FormatUtility.getDateString((Date) invoiceProjection[3]));
                invoiceDatum.add(invoiceProjection[4] != null ? ((Invoice.InvoiceState) invoiceProjection[4]).toString() : "N/A");
            }
            else
            {
                invoiceDatum.add("");
                invoiceDatum.add("");
                invoiceDatum.add("");
                invoiceDatum.add("");
                invoiceDatum.add("");
            }
            invoiceData.add(invoiceDatum);
        }

        // Integration projection layout: 0 id, 1 integrationAccountId, 2 startDate, 3 dateClosed.
        // Rows have 6 cells, with no status, and the account lookup has no null check.
        for (Object[] invoiceProjection : integrationInvoices)
        {
            long integratorId = (Long) invoiceProjection[1];
            List<String> invoiceDatum = new ArrayList<String>();
            intAccount = DatabaseRoutines.getObjectById(pi, integratorId, IntegrationAccount.class);
            invoiceId = (Long) invoiceProjection[0];
            invoiceDatum.add("" + invoiceId);
            invoiceDatum.add("" + integratorId);
            invoiceDatum.add(intAccount.getCompanyName());
            invoiceDatum.add("");
            invoiceDatum.add(FormatUtility.getDateString((Date) invoiceProjection[2]));
            invoiceDatum.add(FormatUtility.getDateString((Date) invoiceProjection[3]));
            integrationInvoiceData.add(invoiceDatum);
        }
        
        // Lead recipient projection layout: 0 id, 1 company name, 2 startDate, 3 latest
        // transaction date, 4 invoiceState, matching the projection and MAX order in its criteria
        // builder.
        for (Object[] invoiceProjection : leadRecipientInvoices)
        {
            invoiceId = (Long) invoiceProjection[0];
            companyName = (String) invoiceProjection[1];
            List<String> invoiceDatum = new ArrayList<String>();           
            invoiceDatum.add("" + invoiceId);
            invoiceDatum.add(""); // companyId
            invoiceDatum.add(companyName);
            invoiceDatum.add(""); // Location
            invoiceDatum.add(FormatUtility.getDateString((Date)invoiceProjection[2])); // StartDate
            invoiceDatum.add(FormatUtility.getDateString((Date)invoiceProjection[3])); // last transaction date
            invoiceDatum.add(invoiceProjection[4] != null ? ((Invoice.InvoiceState) invoiceProjection[4]).toString() : "N/A");
            leadRecipientInvoiceData.add(invoiceDatum);
        }
        // Franchise projection layout: 0 id, 1 franchise name, 2 startDate, 3 dateClosed; rows
        // have 6 cells.
        for (Object[] invoiceProjection : franchiseInvoices )
        {
            List<String> invoiceDatum = new ArrayList<String>();
            invoiceId = (Long) invoiceProjection[0];
            companyName = (String) invoiceProjection[1];           
            invoiceDatum.add("" + invoiceId);
            invoiceDatum.add(""); // companyId
            invoiceDatum.add(companyName);
            invoiceDatum.add(""); // Location
            invoiceDatum.add(FormatUtility.getDateString((Date) invoiceProjection[2]));
            invoiceDatum.add(FormatUtility.getDateString((Date)invoiceProjection[3]));
            franchiseInvoiceData.add(invoiceDatum);
        }

        // The JSP gets display rows only; every value has already been formatted to a string here.
        request.setAttribute(INVOICES, invoiceData);
        request.setAttribute(INTEGRATION_INVOICES, integrationInvoiceData);
        request.setAttribute(LEAD_RECIPIENT_INVOICES, leadRecipientInvoiceData);
        request.setAttribute(FRANCHISE_INVOICES, franchiseInvoiceData);

        // The total is the sum of all four result lists, and skipped kinds count as zero.
        request.setAttribute(TOTAL_INVOICES, invoices.size() + integrationInvoices.size() + leadRecipientInvoices.size() + franchiseInvoices.size());
        
        return results;
    }

    /**
     * Builds the criteria shared by all four kinds: start and end date ranges, invoice id,
     * reviewed flag, and the id projection that puts the invoice id at index 0 of every result
     * row.
     */
    private List<SearchCriteria> getSearchCriteria(HttpServletRequest request, Map<String, Object> formValues)
    {
        String beginDateStart = (String) formValues.get("startDateBegin");
        String beginDateEnd = (String) formValues.get("startDateEnd");
        String endDateStart = (String) formValues.get("endDateBegin");
        String endDateEnd = (String) formValues.get("endDateEnd");

        String invoiceId = (String) formValues.get(INVOICE_ID);
        String reviewed = (String) formValues.get(REVIEWD);

        // Search by invoice date first.
        List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

        // Each date range has three cases: both bounds give start through end of the end day; only
        // one bound gives that single whole day. For example, only a begin date matches from that
        // day's start through the same day's end.
        if (FormatUtility.getDateFromField(beginDateStart) != null && FormatUtility.getDateFromField(beginDateEnd) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_START, FormatUtility.getDateFromField(beginDateStart), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(beginDateEnd)), SearchCriteria.searchTypes.DATE));
        }
        else if (FormatUtility.getDateFromField(beginDateStart) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_START, FormatUtility.getDateFromField(beginDateStart), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(beginDateStart)), SearchCriteria.searchTypes.DATE));
        }
        else if (FormatUtility.getDateFromField(beginDateEnd) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_START, FormatUtility.getDateFromField(beginDateEnd), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(beginDateEnd)), SearchCriteria.searchTypes.DATE));
        }

        // The same three-case rule is applied to the end-date range, on the endDate property.
        if (FormatUtility.getDateFromField(endDateStart) != null && FormatUtility.getDateFromField(endDateEnd) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_END, FormatUtility.getDateFromField(endDateStart), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(endDateEnd)), SearchCriteria.searchTypes.DATE));
        }
        else if (FormatUtility.getDateFromField(endDateStart) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_END, FormatUtility.getDateFromField(endDateStart), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(endDateStart)), SearchCriteria.searchTypes.DATE));
        }
        else if (FormatUtility.getDateFromField(endDateEnd) != null)
        {
            searchCriteria.add(new SearchCriteria(INVOICE_DATE_END, FormatUtility.getDateFromField(endDateEnd), FormatUtility
                    .adjustDateEndOfDay(FormatUtility.getDateFromField(endDateEnd)), SearchCriteria.searchTypes.DATE));
        }
        // The invoice id filter is an exact match and is combined with the other criteria.
        if (ServletUtility.isValidString(invoiceId))
        {
            searchCriteria.add(new SearchCriteria("id", Long.parseLong(invoiceId), SearchCriteria.searchTypes.EQUALITY));
        }
        
        // "Yes" filters on reviewed true, and any other non-blank value filters on false.
        if (ServletUtility.isValidString(reviewed))
        {
            if ("Yes".equals(reviewed))
                searchCriteria.add(new SearchCriteria("reviewed", true, SearchCriteria.searchTypes.EQUALITY));                
            else
                searchCriteria.add(new SearchCriteria("reviewed", false, SearchCriteria.searchTypes.EQUALITY));
        }
        
        // Must stay the first projection added, because every result consumer reads the id from
        // index 0; the kind-specific builders add their projections after this call.
        searchCriteria.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.PROJECTION));
        return searchCriteria;
    }

    /**
     * Adds the inspector-only filters: assignee, invoice state, and company filters resolved
     * through a separate BillableGroup id query. It also sets the sort order and the projections
     * at indexes 1 to 4.
     */
    private List<SearchCriteria> getInvoiceSearchCriteria(HttpServletRequest request, Map<String, Object> formValues,
            PersistenceInterface pi)
    {
        String companyName = (String) formValues.get(INVOICE_COMPANY);
        String phoneNumber = (String) formValues.get(INVOICE_COMPANY_PHONE);
        List<SearchCriteria> searchConstraints = this.getSearchCriteria(request, formValues);
        List<SearchCriteria> companySearchCriteria = new ArrayList<SearchCriteria>();
        String invoiceStatus = (String) formValues.get(INVOICE_STATUS);
        String assignedTo = (String) formValues.get(ASSIGNED_TO);
        boolean exportPdfForMail = formValues.containsKey(EXPORT_PDF_FOR_MAIL);

        // "Unassigned" matches invoices with no assignee; a numeric value joins the assignee under
        // an alias and matches its id; any other value adds no assignee filter.
        if (ASSIGNED_TO_UNASSIGNED.equals(assignedTo))
        {
            searchConstraints.add(new SearchCriteria(ASSIGNED_TO, ASSIGNED_TO, SearchCriteria.searchTypes.NULL));
        }
        else if (ValidationUtility.isValidLong(assignedTo))
        {

            // The alias has to be added before the "assignedTo.id" criterion, which refers to it.
            searchConstraints.add(new SearchCriteria(ASSIGNED_TO, ASSIGNED_TO, SearchCriteria.searchTypes.ALIAS));
            searchConstraints.add(new SearchCriteria(ASSIGNED_TO + ".id", Long.parseLong(assignedTo), SearchCriteria.searchTypes.EQUALITY));
        }

        // valueOf requires the submitted text to equal an InvoiceState constant name exactly,
        // otherwise it throws.
        if (ServletUtility.isValidString(invoiceStatus))
        {
            searchConstraints.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.valueOf(invoiceStatus),
                    SearchCriteria.searchTypes.EQUALITY));
        }

        // Company name is a LIKE match, while phone and company id are exact matches, all against
        // BillableGroup.
        if (ServletUtility.isValidString(companyName))
        {
            companySearchCriteria.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
        }
        if (ValidationUtility.isValidString(phoneNumber))
        {
            companySearchCriteria.add(new SearchCriteria(PHONE_NUMBER, phoneNumber, SearchCriteria.searchTypes.EQUALITY));
        }

        if (ValidationUtility.isValidLong((String) formValues.get(COMPANY_ID)))
        {
            companySearchCriteria.add(new SearchCriteria(ID, Long.parseLong((String) formValues.get(COMPANY_ID)),
                    SearchCriteria.searchTypes.EQUALITY));
        }

        // Company filters run as a separate id-only query, and the invoice search then keeps only
        // invoices of the matching companies.
        if (companySearchCriteria.size() > 0)
        {
            companySearchCriteria.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.PROJECTION));
            List<Object> companyIds = pi.searchClassByCriteria(BillableGroup.class, companySearchCriteria);

            // An empty match list is never passed to IN; instead the search is pinned to company
            // id 0, so that no company-filtered invoices come back.
            if (companyIds.size() > 0)
            {
                searchConstraints.add(new SearchCriteria("companyId", companyIds, SearchCriteria.searchTypes.IN));
            }
            else
            {
                // no matching company, so search for company 0.
                searchConstraints.add(new SearchCriteria("companyId", 0l, SearchCriteria.searchTypes.EQUALITY));
            }

        }
        // The past-due mail export sorts by company so that each company's invoices end up next to
        // each other; the normal search sorts by end date first.
        if (exportPdfForMail)
        {
            searchConstraints.add(new SearchCriteria(COMPANY_NAME, "ASC", SearchCriteria.searchTypes.ORDER_BY));
            searchConstraints.add(new SearchCriteria("companyId", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        }
        else
        {
            searchConstraints.add(new SearchCriteria("endDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
            searchConstraints.add(new SearchCriteria(COMPANY_NAME, "ASC", SearchCriteria.searchTypes.ORDER_BY));
            searchConstraints.add(new SearchCriteria("companyId", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        }
        
        // These projections fix result indexes 1 to 4, which handleSearch reads by position, so
        // their order must not change.
        searchConstraints.add(new SearchCriteria("companyId", "companyId", SearchCriteria.searchTypes.PROJECTION)); // 1 always company id  
        searchConstraints.add(new SearchCriteria("endDate","", SearchCriteria.searchTypes.PROJECTION));   //2
        searchConstraints.add(new SearchCriteria("dateClosed","", SearchCriteria.searchTypes.PROJECTION)); //3
        searchConstraints.add(new SearchCriteria("invoiceState","", SearchCriteria.searchTypes.PROJECTION));//4
        return searchConstraints;
    }

    /**
     * Builds criteria for integration invoices, matching company name, contact phone and id
     * against IntegrationAccount and filtering invoices by the resulting account ids.
     */
    private List<SearchCriteria> getIntegrationInvoiceSearchCriteria(HttpServletRequest request, Map<String, Object> formValues,
            PersistenceInterface pi)
    {
        String companyName = (String) formValues.get(INVOICE_COMPANY);
        String phoneNumber = (String) formValues.get(INVOICE_COMPANY_PHONE);

        List<SearchCriteria> searchConstraints = this.getSearchCriteria(request, formValues);
        List<SearchCriteria> companySearchCriteria = new ArrayList<SearchCriteria>();
        String invoiceStatus = (String) formValues.get(INVOICE_STATUS);
        String assignedTo = (String) formValues.get(ASSIGNED_TO);
        boolean exportPdfForMail = formValues.containsKey(EXPORT_PDF_FOR_MAIL);

        // Status and assignee have no meaning for this kind, so either one forces id 0 and this
        // kind drops out of the results.
        if (ServletUtility.isValidString(invoiceStatus) || ValidationUtility.isValidLong(assignedTo))
        {
            // must set 0, as there's no relationship between integration users
            // and the invoice id.
            searchConstraints.add(new SearchCriteria(ID, 0l, SearchCriteria.searchTypes.EQUALITY));
        }

        if (ServletUtility.isValidString(companyName))
        {
            companySearchCriteria.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
        }

        // Phone is matched against the account's contactPhoneNumber rather than phoneNumber as for
        // BillableGroup.
        if (ValidationUtility.isValidString(phoneNumber))
        {
            companySearchCriteria.add(new SearchCriteria("contactPhoneNumber", phoneNumber, SearchCriteria.searchTypes.EQUALITY));
        }

        if (ValidationUtility.isValidLong((String) formValues.get(COMPANY_ID)))
        {
            companySearchCriteria.add(new SearchCriteria(ID, Long.parseLong((String) formValues.get(COMPANY_ID)),
                    SearchCriteria.searchTypes.EQUALITY));
        }

        // As for inspector invoices, no matching account pins the search to account id 0 instead
        // of an empty IN list.
        if (companySearchCriteria.size() > 0)
        {
            companySearchCriteria.add(new SearchCriteria(ID, ID, SearchCriteria.searchTypes.PROJECTION));
            List<Object> companyIds = pi.searchClassByCriteria(IntegrationAccount.class, companySearchCriteria);

            if (companyIds.size() > 0)
            {
                searchConstraints.add(new SearchCriteria(INTEGRATION_ACCOUNT_ID, companyIds, SearchCriteria.searchTypes.IN));

            }
            else
            {
                // no matching account, so search for account 0.
                searchConstraints.add(new SearchCriteria(INTEGRATION_ACCOUNT_ID, 0l, SearchCriteria.searchTypes.EQUALITY));
            }

        }

        // The mail export groups by account; the normal search sorts by start date.
        if (exportPdfForMail)
        {
            searchConstraints.add(new SearchCriteria(INTEGRATION_ACCOUNT_ID, "ASC", SearchCriteria.searchTypes.ORDER_BY));            
        }
        else
        {
            searchConstraints.add(new SearchCriteria(INVOICE_DATE_START, "ASC", SearchCriteria.searchTypes.ORDER_BY));            
        }        

        // Projection indexes 1 to 3 read by handleSearch: account id, start date, closed date.
        searchConstraints.add(new SearchCriteria(INTEGRATION_ACCOUNT_ID, INTEGRATION_ACCOUNT_ID, SearchCriteria.searchTypes.PROJECTION)); // 1
        searchConstraints.add(new SearchCriteria(INVOICE_DATE_START,"", SearchCriteria.searchTypes.PROJECTION));  // 2   
        searchConstraints.add(new SearchCriteria("dateClosed", "", SearchCriteria.searchTypes.PROJECTION));               // 3
        return searchConstraints;
    }

    /**
     * Builds lead recipient criteria against the joined leadRecipient alias, left-joins the
     * transactions so the latest transaction date can be taken as a MAX, and groups by the other
     * projected columns.
     */
    private List<SearchCriteria> getLeadRecipientInvoiceSearchCriteria(HttpServletRequest request, Map<String, Object> formValues, PersistenceInterface pi)
    {
        String companyName = (String)formValues.get(INVOICE_COMPANY);
        String companyPhone = (String)formValues.get(INVOICE_COMPANY_PHONE);
        List<SearchCriteria> searchConstraints = this.getSearchCriteria(request, formValues);

        String invoiceStatus = (String) formValues.get(INVOICE_STATUS);
        String assignedTo = (String) formValues.get(ASSIGNED_TO);
        boolean exportPdfForMail = formValues.containsKey(EXPORT_PDF_FOR_MAIL);

        // Only the assignee forces the id-0 filter here; invoice status stays a real filter
        // because lead recipient invoices carry an InvoiceState.
        if (ValidationUtility.isValidLong(assignedTo))
        {
            // must set 0, as there's no relationship between lead recipients and the invoice id.
            searchConstraints.add(new SearchCriteria(ID, 0l, SearchCriteria.searchTypes.EQUALITY));
        }

        if (ServletUtility.isValidString(invoiceStatus))
        {
            searchConstraints.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.valueOf(invoiceStatus),
                    SearchCriteria.searchTypes.EQUALITY));
        }
        // The alias has to exist before any "leadRecipient.*" criterion below refers to it, and it
        // is added even when no company filter is given, because the projections use it.
        searchConstraints.add(new SearchCriteria("leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
        if (ServletUtility.isValidString(companyName))
        {
            searchConstraints.add(new SearchCriteria("leadRecipient.company", companyName, SearchCriteria.searchTypes.LIKE));
        }
        // A phone value adds an exact match on the company name "N/A", so that only companies with
        // that literal name remain.
        if (ServletUtility.isValidString(companyPhone))
        {
            // Not supported.
            searchConstraints.add(new SearchCriteria("leadRecipient.company", "N/A", SearchCriteria.searchTypes.EQUALITY));
        }
        
        if (ValidationUtility.isValidLong((String)formValues.get(COMPANY_ID)))
        {
            searchConstraints.add(new SearchCriteria("leadRecipient.id", Long.parseLong((String)formValues.get(COMPANY_ID)), SearchCriteria.searchTypes.EQUALITY));
        }
        
        // A left join keeps invoices that have no transactions; their MAX transaction date comes
        // back null.
        searchConstraints.add(new SearchCriteria("transactions", "transaction", SearchCriteria.searchTypes.ALIAS_LEFT));
      
        searchConstraints.add(new SearchCriteria("leadRecipient.company", "leadRecipient.company", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.PROJECTION));        
        // Order sets indexes: company 1, start date 2, latest transaction date 3, state 4. The MAX
        // needs every other projected column listed as a GROUP criterion below.
        searchConstraints.add(new SearchCriteria("transaction.transactionDate", "transaction.transactionDate", SearchCriteria.searchTypes.MAX));
        searchConstraints.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.PROJECTION));
        // Grouping by id gives one row per invoice even when it has several transactions.
        searchConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
        searchConstraints.add(new SearchCriteria("leadRecipient.company", "leadRecipient.company", SearchCriteria.searchTypes.GROUP));
        searchConstraints.add(new SearchCriteria("startDate", "startDate", SearchCriteria.searchTypes.GROUP));
        searchConstraints.add(new SearchCriteria("invoiceState", "invoiceState", SearchCriteria.searchTypes.GROUP));
        
        // The mail export sorts by company name then recipient id; otherwise by start date.
        if (exportPdfForMail)
        {
            searchConstraints.add(new SearchCriteria("leadRecipient.company", "ASC", SearchCriteria.searchTypes.ORDER_BY));            
            searchConstraints.add(new SearchCriteria("leadRecipient.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));            
        }
        else
        {
            searchConstraints.add(new SearchCriteria("startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));            
        }   
        
        return searchConstraints;
    }
    
    /**
     * Builds franchise criteria against the joined franchise alias, adds name, phone, invoice id
     * and franchise id filters, then the sort order and the projections at indexes 1 to 3.
     */
    private List<SearchCriteria> getFranchiseInvoiceSearchCriteria(HttpServletRequest request, Map<String, Object> formValues)
    {
        String companyName = (String) formValues.get(INVOICE_COMPANY);
        String companyPhone = (String) formValues.get(INVOICE_COMPANY_PHONE);
        long invoiceId =  formValues.containsKey(INVOICE_ID) ? Long.parseLong((String)formValues.get(INVOICE_ID)) : 0;
        List<SearchCriteria> searchConstraints = this.getSearchCriteria(request, formValues);
        String invoiceStatus = (String) formValues.get(INVOICE_STATUS);
        String assignedTo = (String) formValues.get(ASSIGNED_TO);
        boolean exportPdfForMail = formValues.containsKey(EXPORT_PDF_FOR_MAIL);

        if (ServletUtility.isValidString(invoiceStatus) ||ValidationUtility.isValidLong(assignedTo))
        {
            // must set 0, as there's no relationship between lead recipients or franchise owners and the invoice id.
            searchConstraints.add(new SearchCriteria(ID, 0l, SearchCriteria.searchTypes.EQUALITY));
        }
      
        // The alias is added unconditionally, since both the filters and the name projection refer
        // to "franchise".
        searchConstraints.add(new SearchCriteria("franchise", "franchise", SearchCriteria.searchTypes.ALIAS));
        
        // These two filters are added whenever the value is not null, which is a looser test than
        // isValidString in the other builders.
        if (companyName != null)
        {
            searchConstraints.add(new SearchCriteria("franchise.name", companyName, SearchCriteria.searchTypes.LIKE));
        }
        if (companyPhone != null)
        {
            searchConstraints.add(new SearchCriteria("franchise.phoneNumber", companyPhone, SearchCriteria.searchTypes.EQUALITY));
        }
        
        // A zero id, including the default when the key is absent, adds no filter here.
        if (invoiceId != 0)
        {
            searchConstraints.add(new SearchCriteria("id", invoiceId, SearchCriteria.searchTypes.EQUALITY));
        }
        
        if (ValidationUtility.isValidLong((String)formValues.get(COMPANY_ID)))
        {
            searchConstraints.add(new SearchCriteria("franchise.id", Long.parseLong((String)formValues.get(COMPANY_ID)), SearchCriteria.searchTypes.EQUALITY));
        }
        

        // The mail export sorts by franchise name then id; otherwise by start date.
        if (exportPdfForMail)
        {
            searchConstraints.add(new SearchCriteria("franchise.name", "ASC", SearchCriteria.searchTypes.ORDER_BY));           
            searchConstraints.add(new SearchCriteria("franchise.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));           
        }
        else
        {
            searchConstraints.add(new SearchCriteria("startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        }        
        
        // Projection indexes 1 to 3 read by handleSearch: franchise name, start date, closed date.
        searchConstraints.add(new SearchCriteria("franchise.name", "", SearchCriteria.searchTypes.PROJECTION));        
        searchConstraints.add(new SearchCriteria("startDate", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("dateClosed", "", SearchCriteria.searchTypes.PROJECTION));
        return searchConstraints;
    }

    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        return null;
    }

    /**
     * Builds the form in display order: a script tag for the date picker, the type, status and
     * assignee selects, id and company fields, two date ranges, name and phone fields, the
     * reviewed select, and a four-column table of submit buttons.
     */
    protected List<Element> getPossibleElements(Object inputConditions)
    {

        List<Element> inputs = new ArrayList<Element>();

        Select reviewedSelect = new Select(REVIEWD, "Reviewed", false);
        Script anyTimeImport = new Script();
        Select invoiceType = new Select(INVOICE_TYPE, "Invoice Type", false);
        Select invoiceStatus = new Select(INVOICE_STATUS, "Status", false);
        Select assignedTo = new Select(ASSIGNED_TO, "Assigned To", false);

        // The date picker script is added as the first element so it loads before the
        // DateRangePicker inputs use it.
        anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
        anyTimeImport.getAttributes().put("language", "javascript");
        anyTimeImport.getAttributes().put("type", "text/javascript");

        // Each select starts with a blank option so the filter can be left unset.
        reviewedSelect.getPossibleValues().put("", "");
        reviewedSelect.getPossibleValues().put("Yes", "Yes");
        reviewedSelect.getPossibleValues().put("No", "No");
        
        invoiceType.getPossibleValues().put("", "");
        invoiceType.getPossibleValues().put(INVOICE_TYPE_INSPECTOR, INVOICE_TYPE_INSPECTOR);
        invoiceType.getPossibleValues().put(INVOICE_TYPE_LEAD_RECIPIENT, INVOICE_TYPE_LEAD_RECIPIENT);
        invoiceType.getPossibleValues().put(INVOICE_TYPE_FRANCHISE, INVOICE_TYPE_FRANCHISE);
        invoiceType.getPossibleValues().put(INVOICE_TYPE_3RD_PARTY, INVOICE_TYPE_3RD_PARTY);

        invoiceStatus.getPossibleValues().put("", "");
        // Status options are built from every InvoiceState constant, using toString for both the
        // label and the value that getInvoiceSearchCriteria later passes to valueOf.
        for (Invoice.InvoiceState invoiceState : Invoice.InvoiceState.values())
        {
            invoiceStatus.getPossibleValues().put(invoiceState.toString(), invoiceState.toString());
        }

        // This opens its own PersistenceInterface and runs a query each time the form elements are
        // built.
        assignedTo.getPossibleValues().putAll(getAssignedToUsers());

        inputs.add(anyTimeImport);
        inputs.add(invoiceType);
        inputs.add(invoiceStatus);
        inputs.add(assignedTo);
        inputs.add(new Text(INVOICE_ID, "Invoice Id:", false, Input.Validation.INTEGER, "", "*Invalid invoice id"));
        inputs.add(new Text(COMPANY_ID, "Company Id:", false, Input.Validation.INTEGER, "", "*Invalid Company id"));
        inputs.add(new DateRangePicker(INVOICE_DATE_START, "Start Date:", false, new DatePicker("", "", false, "", "")));
        inputs.add(new DateRangePicker(INVOICE_DATE_END, "End", false, new DatePicker("", "", false, "", "")));
        inputs.add(new Text(INVOICE_COMPANY, "Company Name:", false, Input.Validation.STRING, "", ""));
        inputs.add(new Text(INVOICE_COMPANY_PHONE, "Company Phone:", false, Input.Validation.PHONE_AS_KEY, "", ""));
        inputs.add(reviewedSelect);
        // The submit names decide what doPost does: "submitId" shows results, and each of the
        // other three adds its export flag to the form values.
        Table table = new Table(new ArrayList<Element>(), 4);
        table.getElements().add(new Submit("submitId", "Search Invoices"));
        table.getElements().add(new Submit(EXPORT_EXCEL, "Export Invoices", false));
        table.getElements().add(new Submit(EXPORT_PDF, "Invoices PDF", false));
        table.getElements().add(new Submit(EXPORT_PDF_FOR_MAIL, "Past Due Invoices PDF", false));
        inputs.add(table);

        return inputs;
    }

    /**
     * Returns assignee options in display order: blank, "Unassigned", then each user who is
     * assigned to at least one bill, sorted by first name. Each user's full name maps to their id
     * as a string.
     */
    private static Map<String, String> getAssignedToUsers()
    {

        PersistenceInterface pi = null;
        List<Object[]> users = null;
        Map<String, String> possibleValues = new LinkedHashMap<String, String>();
        try
        {
            pi = new PersistenceInterface();
            // The native SQL joins users to bills on the assignee column, so users who have no
            // bills are left out, and distinct removes the repeats from the join.
            users = pi
                    .getSession()
                    .createSQLQuery(
                            "select distinct(users.id), users.firstname, users.lastname from users inner join bills on users.id=bills.assignedto_id order by users.firstname")
                    .list();

            // A LinkedHashMap keeps insertion order, so these two entries stay first, followed by
            // users in query order.
            possibleValues.put("", "");
            possibleValues.put(ASSIGNED_TO_UNASSIGNED, ASSIGNED_TO_UNASSIGNED);

            for (Object[] user : users)
            {
                // The map key is the full name, so two users with the same first and last name
                // share one key and only the later id is kept.
                possibleValues.put(user[1] + " " + user[2], ((BigInteger) user[0]).toString());
            }
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return possibleValues;
    }

}
