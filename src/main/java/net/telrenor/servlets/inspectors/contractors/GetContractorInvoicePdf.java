/*
 * Looks up a contractor invoice, checks that its referral belongs to the given company, and builds
 * a small XHTML page of it. It then either writes that page or renders it to PDF with Flying
 * Saucer's ITextRenderer, depending on the request URI. getInvoiceHtml does the database work and
 * returns null for anything it will not show, which doGet turns into a 404. POST is handled
 * exactly like GET.
 */
package net.telrenor.servlets.inspectors.contractors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextRenderer;

import com.lowagie.text.DocumentException;

/**
 * A contractor invoice, given by id and the id of the company it was billed to: as an HTML page at
 * INVOICE_SERVLET (the body of the invoice e-mails) and as a PDF of that page at
 * /GetContractorInvoicePdf. An invoice of another company is not shown.
 */
public class GetContractorInvoicePdf extends HttpServlet
{
    private static Logger log = Logger.getLogger(GetContractorInvoicePdf.class);

    private static final long serialVersionUID = 1L;

    public static final String INVOICE_SERVLET = "/ViewContractorInvoice";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Both parameters go in unparsed. A missing id reaches Long.parseLong as null, which
        // throws NumberFormatException and so ends as not found.
        String html = getInvoiceHtml(request.getParameter("id"), request.getParameter("companyId"));

        if (html == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // One servlet serves both mappings. Only a URI ending in INVOICE_SERVLET gets the HTML;
        // any other URI gets the PDF.
        if (request.getRequestURI().endsWith(INVOICE_SERVLET))
        {
            response.setContentType("text/html; charset=UTF-8");
            response.getWriter().write(html);
            response.getWriter().close();
            return;
        }

        // The renderer parses the string as XML, which is why getInvoiceHtml closes every tag and
        // writes line breaks as <br/>.
        ITextRenderer renderer = new ITextRenderer();
        renderer.setDocumentFromString(html);
        renderer.layout();

        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "filename=\"Invoice.pdf\"");

        // The PDF is rendered into memory before anything is written. A failed render can
        // therefore still become a 500 through sendError instead of a partial file.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try
        {
            renderer.createPDF(pdf);
        }
        catch (DocumentException e)
        {
            log.error(e, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        response.getOutputStream().write(pdf.toByteArray());
        response.getOutputStream().close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }

    /**
     * The invoice as an XHTML page, or null when the ids are not numbers, there is no such invoice
     * or it was billed to another company.
     */
    private String getInvoiceHtml(String invoiceIdString, String companyIdString)
    {
        PersistenceInterface pi = null;
        StringBuilder html = new StringBuilder();

        try
        {
            pi = new PersistenceInterface("recalls");
            // A non-numeric or missing id throws NumberFormatException here, which the catch below
            // turns into null.
            ContractorInvoice invoice = DatabaseRoutines.getObjectById(pi, Long.parseLong(invoiceIdString), ContractorInvoice.class);

            // The company id is compared as text against the request value. For example, "007"
            // does not match company 7, and that invoice is then not shown.
            if (invoice == null || invoice.getContractorReferral() == null
                    || !("" + invoice.getContractorReferral().getCompany().getId()).equals(companyIdString))
            {
                return null;
            }

            html.append("<html><head><title>Invoice ").append(invoice.getId()).append("</title></head><body>");
            html.append("<h2>Invoice #").append(invoice.getId()).append("</h2>");
            if (invoice.getContractorReferral().getContractor() != null)
            {
                // Contractor and entry text goes through FormatUtility.getHtmlValue before
                // entering the markup. Ids and dates are appended as they are.
                html.append("<p>").append(FormatUtility.getHtmlValue(invoice.getContractorReferral().getContractor().getCompanyName())).append("</p>");
            }
            html.append("<p>Invoice Date: ").append(FormatUtility.getDateString(invoice.getInvoiceDate())).append("<br/>");
            html.append("Billing Period: ").append(FormatUtility.getDateString(invoice.getStartDate())).append(" - ")
                    .append(FormatUtility.getDateString(invoice.getEndDate())).append("</p>");
            html.append("<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\"><tr><th>Description</th><th>Amount</th></tr>");
            for (InvoiceEntry entry : invoice.getInvoiceEntries())
            {
                html.append("<tr><td>").append(FormatUtility.getHtmlValue(entry.getDescription())).append("</td><td>$")
                        .append(FormatUtility.formatPrice(entry.getCost(), 2)).append("</td></tr>");
            }
            html.append("</table>");
            // The total and the amount due come from CMSBillingUtility, and Paid is the invoice's
            // amount billed. The dollar sign is fixed in the markup whatever the invoice's
            // currency.
            html.append("<p>Total: $").append(FormatUtility.formatPrice(CMSBillingUtility.getTotal(invoice), 2)).append("<br/>");
            html.append("Paid: $").append(FormatUtility.formatPrice(invoice.getAmountBilled(), 2)).append("<br/>");
            html.append("<b>Amount Due: $").append(FormatUtility.formatPrice(CMSBillingUtility.getAmountDue(invoice), 2)).append("</b></p>");
            html.append("</body></html>");
        }
        catch (NumberFormatException e)
        {
            log.warn(e, e);
            return null;
        }
        finally
        {
            // The early null returns leave from inside the try, so this close runs for them as
            // well.
            if (pi != null)
                pi.close();
        }

        return html.toString();
    }
}
