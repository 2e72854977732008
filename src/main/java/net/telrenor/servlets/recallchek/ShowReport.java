/*
 * Streams a property's recall report as a PDF. The id parameter is a decimal number encrypted with
 * the shared big-integer encryptor; it is decrypted, the property loaded, and the report built
 * into a buffer so its length can be set before sending. A bad or unknown id forwards to the error
 * page instead.
 */
package net.telrenor.servlets.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.RecallUtility;
import net.rws.common.encryption.ISGPBEInitializer;

import org.apache.log4j.Logger;
import org.jasypt.encryption.pbe.PBEBigIntegerEncryptor;

/**
 * Streams the PDF report of a property identified by an encrypted id.
 */
public class ShowReport extends HttpServlet {

    private static Logger log = Logger.getLogger(ShowReport.class);
    private static final long serialVersionUID = -3242304565319439793L;

    public static final String FOR_PRINT = "forPrint";
    public static final String PROPERTY_ID = "id";

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
            throws ServletException, IOException {
        PersistenceInterface pi = null;
        try {
            pi = new PersistenceInterface();
            String encryptedPropertyId = request.getParameter(PROPERTY_ID);
            PBEBigIntegerEncryptor encryptor = ISGPBEInitializer.getRegistry().getPBEBigIntegerEncryptor(ISGPBEInitializer.BIG_INT_ENCRYPTOR);
            BigInteger propertyId;
            try {
                // Any runtime failure, including a missing or non-numeric parameter or a failed
                // decrypt, is treated as an invalid id rather than an error.
                propertyId = encryptor.decrypt(new BigInteger(encryptedPropertyId));
            } catch (RuntimeException e) {
                propertyId = null;
            }
            ResidentialProperty property = propertyId == null ? null : pi.getPropertyById(propertyId.longValue());
            if (property != null) {
                // Only presence matters, so forPrint with any value selects the print layout and
                // prefixes the file name.
                boolean forPrint = request.getParameter(FOR_PRINT) != null;
                response.setContentType("application/pdf");
                if (forPrint) {
                    response.setHeader("Content-Disposition", "filename=\"(For Print)recallchekreport-" + property.getStreet() + ".pdf\"");
                } else {
                    response.setHeader("Content-Disposition", "filename=\"recallchekreport-" + property.getStreet() + ".pdf\"");
                }

                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Pragma", "public");

                RecallChekReport report = RecallUtility.getRecallChekReport(property);
                ByteArrayOutputStream baos = report.createReport(forPrint);

                // The report is fully built in memory first, so Content-Length is known before
                // writing.
                response.setContentLength(baos.size());
                baos.writeTo(response.getOutputStream());
                baos.flush();
                baos.close();

                response.getOutputStream().flush();
                response.getOutputStream().close();
            } else {
                log.warn("Invalid propertyid " + encryptedPropertyId);
                request.getRequestDispatcher("/error.fhtml").forward(request, response);
            }
        } finally {
            // Closed on every path, including the forward to the error page.
            if (pi != null) {
                pi.close();
            }
        }
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

}
