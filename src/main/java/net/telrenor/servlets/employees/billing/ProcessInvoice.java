/*
 * Processes a single invoice on request: once the key parameter equals EXPECTED_KEY, the id from
 * the ViewInvoice.INVOICE_ID parameter is wrapped in a one-item list for
 * InvoiceUtility.processInvoices. POST behaves like GET, and the response body is left empty.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.util.billing.InvoiceUtility;

import org.apache.log4j.Logger;

/**
 * Processes a single invoice when the request carries the expected key.
 */
public class ProcessInvoice extends HttpServlet
{
    private static final long serialVersionUID = -7274186495265592198L;

    private static Logger log = Logger.getLogger(ProcessInvoice.class);

    public static final String EXPECTED_KEY = "YOUR_PROCESS_INVOICE_KEY";

    public static final String KEY = "key";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // A missing or wrong key is only logged; no error status is set, so the caller gets the
        // same empty response as on success.
        if (!EXPECTED_KEY.equals(request.getParameter(KEY)))
        {
            log.error("Invalid key passed when processing invoice");
        }
        else
        {
            String invoiceIdString = request.getParameter(ViewInvoice.INVOICE_ID);

            // Throws NumberFormatException when the invoice id parameter is missing or not
            // numeric.
            long invoiceId = Long.parseLong(invoiceIdString);

            log.info("processing invoice id " + invoiceId);

            List<Long> invoiceIds = new ArrayList<Long>();

            invoiceIds.add(Long.valueOf(invoiceId));

            InvoiceUtility.processInvoices(invoiceIds);
        }

        // Runs in both branches so the empty response is sent and closed.
        response.getOutputStream().flush();

        response.getOutputStream().close();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }
}
