package net.telrenor.servlets.employees.billing;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.xhtmlrenderer.pdf.ITextRenderer;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

/**
 * Builds one PDF of several invoices: each is rendered from this application's invoice page (as
 * GetPdf does for one invoice) and the documents are joined in the order of the ids given.
 */
public class ReviewInvoices extends HttpServlet
{
    private static Logger log = Logger.getLogger(ReviewInvoices.class);

    private static final long serialVersionUID = 1L;

    /**
     * The invoices rendered by the server that received the request.
     */
    public static ByteArrayOutputStream mergeOutstandingInvoices(HttpServletRequest request, List<Long> invoiceIds, boolean pastDue)
    {
        return mergeOutstandingInvoices(request.getLocalPort(), invoiceIds, pastDue);
    }

    /**
     * The invoices rendered by the server on this machine at that port, as past due notices when
     * pastDue is set. An invoice that cannot be rendered is left out; with none rendered the stream
     * is empty.
     */
    public static ByteArrayOutputStream mergeOutstandingInvoices(int port, List<Long> invoiceIds, boolean pastDue)
    {
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        String localAddress = System.getProperty("invoice.host", "http://localhost") + ":" + port;
        Document document = null;
        PdfCopy copy = null;

        for (Long invoiceId : invoiceIds)
        {
            String servletAddress = localAddress + GetPdf.INVOICE_SERVLET + "?" + ViewInvoice.INVOICE_ID + "=" + invoiceId
                    + "&key=YOUR_INVOICE_KEY" + (pastDue ? "&" + ViewInvoice.PAST_DUE + "=true" : "");
            try
            {
                ByteArrayOutputStream invoicePdf = new ByteArrayOutputStream();
                ITextRenderer renderer = new ITextRenderer();
                renderer.setDocument(servletAddress);
                renderer.layout();
                renderer.createPDF(invoicePdf);

                PdfReader reader = new PdfReader(invoicePdf.toByteArray());
                if (document == null)
                {
                    document = new Document(reader.getPageSizeWithRotation(1));
                    copy = new PdfCopy(document, merged);
                    document.open();
                }
                for (int page = 1; page <= reader.getNumberOfPages(); page++)
                {
                    copy.addPage(copy.getImportedPage(reader, page));
                }
                copy.freeReader(reader);
            }
            catch (Exception e)
            {
                log.error("Invoice " + invoiceId + " could not be rendered from " + servletAddress, e);
            }
        }

        if (document != null)
        {
            document.close();
        }
        return merged;
    }
}
