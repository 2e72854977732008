/*
 * Sends an invoice as an Excel download. doGet resolves the id to an integration invoice or,
 * failing that, a franchise invoice, builds the workbook and file name while the persistence
 * interface is open, and writes the bytes after closing it. Only integration invoices produce a
 * workbook: one Service Summary sheet with a header row and one row per billed product, giving its
 * company, property and service. Any other result, including no invoice found, yields a plain-text
 * notice instead of a file.
 */
package net.telrenor.servlets.employees.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.products.Product;
import net.telrenor.reports.ReportsGenerator;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class GetInvoiceXLS extends GenericForm
{
    private static final long serialVersionUID = -2859922729570619196L;
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The id parameter is required; a missing or non-numeric value makes parseLong throw
        // NumberFormatException before any database work.
        long invoiceId = Long.parseLong(request.getParameter("id"));
        PersistenceInterface pi = null;
        Object invoice = null;
        String fileName = null;
        ByteArrayOutputStream baos = null;
        
        try
        {
            pi = new PersistenceInterface("recalls");
            invoice = getInvoice(pi, invoiceId);
            // The workbook is fully built into memory here, so closing pi in the finally block
            // does not affect the bytes written later.
            baos = getExcel(pi, invoice);
            fileName = getFileName(invoice);
        }
        finally
        {
            if (pi != null)
                pi.close();
        }
        
        // baos is null when no invoice was found or when it is a franchise invoice, since getExcel
        // builds nothing for those.
        if (baos != null)
        {
            response.setContentType("application/excel");
            // The file name is the company or franchise name with the invoice start date appended
            // in YYYYMMDD form, then the .xls extension.
            response.setHeader("Content-Disposition", "filename=\"" + fileName + ".xls\"");
            response.setHeader("Expires", "0");
            // These headers, together with Expires 0, tell browsers and proxies not to reuse a
            // cached copy of the download.
            response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma","public");
            // The length is exact because the whole workbook is already in the buffer.
            response.setContentLength(baos.size());
            baos.writeTo(response.getOutputStream());
            response.getOutputStream().flush();
        }
        else
        {
            response.getWriter().print("Report Not Configures");
            response.getWriter().flush();
            response.getWriter().close();
        }
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        
    }
    
    @SuppressWarnings("rawtypes")
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        return null;
    }
    
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        return null;
    }
    
    private Object getInvoice(PersistenceInterface pi, long invoiceId)
    {
        Object invoice = null;
        
        // Integration invoices are tried first; the franchise lookup runs only when that lookup
        // gives null, so an id found as both resolves to the integration invoice.
        invoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
        invoice = invoice != null ? invoice : DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
        
        return invoice;
    }
    
    private String getFileName(Object invoice)
    {
        // Stays null for any other type; doGet only uses it when getExcel returned a workbook,
        // which needs an integration invoice.
        String fileName = null;
        
        if (invoice instanceof IntegrationInvoice)
        {
            IntegrationInvoice integrationInvoice = (IntegrationInvoice)invoice;
            
            fileName = integrationInvoice.getCompanyName() + FormatUtility.getDateYYYYMMDD(integrationInvoice.getStartDate());
        }
        else if (invoice instanceof FranchiseInvoice)
        {
            FranchiseInvoice franchiseInvoice = (FranchiseInvoice)invoice;
            
            fileName = franchiseInvoice.getFranchise().getName() + FormatUtility.getDateYYYYMMDD(franchiseInvoice.getStartDate());
        }
        
        return fileName;
    }
    
    public static ByteArrayOutputStream getExcel(PersistenceInterface pi, Object invoice)
    {
        List<List<String>> rows = null;
        Map<String, List<List<String>>> sheets = new HashMap<String, List<List<String>>>();
        ByteArrayOutputStream baos = null;
        
        // Only integration invoices get a sheet; every other type returns null, which doGet turns
        // into the text notice.
        if (invoice instanceof IntegrationInvoice)
        {
            rows = getPaysForSheet(pi, (IntegrationInvoice)invoice);
            sheets.put("Service Summary", rows);
            baos = ReportsGenerator.generateBAOS(sheets);
        }
        
        return baos;
    }
    
    private static List<List<String>> getPaysForSheet(PersistenceInterface pi, IntegrationInvoice invoice)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        
        rows.add(getPaysForHeaders());
        
        // keys are "<serviceId>\t<productId>"
        for (Map.Entry<String, Float> entry : invoice.getPayForServices().entrySet())
        {
            List<String> row = new ArrayList<String>();
            String key = entry.getKey();
            // Example: key S1<tab>42 gives serviceId S1 and productId 42; a key without a tab
            // makes index 1 throw ArrayIndexOutOfBoundsException, and a non-numeric second part
            // throws NumberFormatException.
            String serviceId = key.split("\t")[0];
            long productId = Long.parseLong(key.split("\t")[1]);
            // The service id picks which Product subclass to load; the object from
            // getProductFromServiceId is used only for its runtime class, and the lookup by that
            // class and productId gives the actual row.
            Product product = (Product)DatabaseRoutines.getObjectById(pi, productId, Product.getProductFromServiceId(serviceId).getClass());
            ResidentialProperty property = null;
            BillableGroup company = null;
            
            // Entries whose product is not found are skipped, so the sheet can have fewer rows
            // than the invoice has entries.
            if (product == null)
                continue;
            
            property = product.getProperty();
            company = property.getCompany();
            // Cell order must match getPaysForHeaders: thirteen columns from company id through
            // service name, with ids turned into strings by concatenation.
            row.add("" + company.getId());
            row.add(company.getCompanyName());
            row.add(company.getPhoneNumber());
            row.add(company.getContactName());
            row.add("" + property.getId());
            row.add(property.getFirstName());
            row.add(property.getLastName());
            row.add(property.getStreet());
            row.add(property.getCity());
            row.add(property.getState());
            row.add(property.getZipcode());
            row.add(FormatUtility.getDateString(property.getInspectionDate()));
            row.add(product.getServiceName());
            
            rows.add(row);
        }
        
        return rows;
    }
    
    private static List<String> getPaysForHeaders()
    {
        List<String> header = new ArrayList<String>();
        
        header.add("Company Id");
        header.add("Company Name");
        header.add("Company Phone");
        header.add("Company Contact");
        header.add("Property Id");
        header.add("First Name");
        header.add("Last Name");
        header.add("Street");
        header.add("City");
        header.add("State");
        header.add("Zip Code");
        header.add("Inspection Date");
        header.add("Service");
        
        return header;
    }
}
