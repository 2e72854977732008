/*
 * Renders an invoice to PDF by having the ITextRenderer fetch the ViewInvoice page over HTTP and
 * streaming the result as the response. The target address is built from the app.url system
 * property, the invoice id, a key parameter and an optional past-due flag. isValidated gates the
 * work: for the customer-facing path it checks that the session company owns the invoice, and on
 * failure doGet returns without writing anything. POST is handled exactly as GET.
 */
package net.telrenor.servlets.employees.billing;

import com.lowagie.text.DocumentException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class GetPdf extends HttpServlet
{
    private static Logger log = Logger.getLogger(GetPdf.class);
    
    private static final long serialVersionUID = -3242304565319439793L;
    
    public static String INVOICE_SERVLET = "/ViewInvoice";
            
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {   
        String invoiceId = request.getParameter(ViewInvoice.INVOICE_ID);
        HttpSession session = request.getSession(false);
        Object sessionCompanyId = session != null ? session.getAttribute("companyId") : null;
        String companyId = sessionCompanyId != null ? sessionCompanyId.toString() : null;
        // Falls back to a fixed base address when the app.url system property is not set.
        String localAddress = System.getProperty("app.url", "https://billing.example");
        // Any pastDue parameter, even an empty one, adds pastDue=true to the rendered page's
        // query.
        String pastDue = request.getParameter("pastDue") != null ? "&pastDue=true" : "";
        String servletAddress = localAddress + INVOICE_SERVLET + "?" + ViewInvoice.INVOICE_ID + "=" + invoiceId + "&key=YOUR_INVOICE_KEY" + pastDue;
        
        // A failed check returns with no body and no error status set here.
        if (!isValidated(request.getRequestURI(), invoiceId, companyId))
            return;
        
        ITextRenderer renderer = new ITextRenderer();
        
        // The renderer loads the page itself from the built address, so the PDF shows whatever
        // ViewInvoice returns for that query.
        renderer.setDocument(servletAddress);
        renderer.layout();
        
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "filename=\"Invoice.pdf\"");
        
        try
        {
            renderer.createPDF(response.getOutputStream());
        }
        catch (DocumentException e)
        {
            log.error(e, e);
            throw new ServletException(e);
        }
        
        response.getOutputStream().close();
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }
    
    // Requests through the customer-facing path must own the invoice; other paths are always allowed.
    private boolean isValidated(String requestUrl, String invoiceIdString, String companyIdString)
    {
        boolean validated = false;
        
        if (requestUrl.contains("/isg/GetInvoicePdf"))
        {
            long invoiceId = 0;
            PersistenceInterface pi = null;
            Invoice invoice = null;
            FranchiseInvoice franchiseInvoice = null;
            LeadRecipientInvoice leadRecipientInvoice = null;
            
            try
            {
                // The id is looked up as a plain, a franchise and a lead-recipient invoice;
                // ownership holds if any of them matches the session company id compared as
                // strings. Example: session companyId 17 and invoice.getCompanyId() 17 give
                // "17".equals("17"), so access is granted.
                invoiceId = Long.parseLong(invoiceIdString);
                pi = new PersistenceInterface("recalls");
                invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
                franchiseInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
                leadRecipientInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
                // A null session company id never equals the built string, so a request without a
                // session is refused.
                validated = invoice != null && ("" + invoice.getCompanyId()).equals(companyIdString);
                validated = validated || (franchiseInvoice != null && ("" + franchiseInvoice.getFranchise().getId()).equals(companyIdString));
                validated = validated || (leadRecipientInvoice != null && ("" + leadRecipientInvoice.getLeadRecipient().getId()).equals(companyIdString));
            } 
            catch (NumberFormatException e)
            {
                // A missing or non-numeric id is logged as a warning and leaves validated false.
                log.warn(e, e);
            }
            finally
            {
                if (pi != null)
                    pi.close();
            }
            
        }
        else
        {
            validated = true;
        }
        
        return validated;
    }
}
