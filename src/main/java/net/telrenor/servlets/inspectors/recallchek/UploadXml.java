/*
 * Accepts an XML file posted as multipart form data, turns it into residential property records
 * with XmlReader, checks them, and stores them for the company held in the session. Each non-form
 * part is read fully into memory and handed to the reader. Any failure sets either a single ERROR
 * message or an ERROR_MAP of validation results as a request attribute, then stops the loop over
 * parts. A successful save exposes the stored list under PROPERTIES. Every path, including
 * non-multipart requests, ends by forwarding to the same JSP, which reads these attributes.
 */
package net.telrenor.servlets.inspectors.recallchek;

import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.impor.recallchek.XmlReader;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.util.DatabaseRoutines;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class UploadXml extends HttpServlet {

    private static Logger log = Logger.getLogger(UploadXml.class);

    private static final long serialVersionUID = -3242304565319439793L;

    private static final String JSP = "/isg/inspectors/recallchek/UploadXml.fjsp";

    /**
     * Request attribute names read by the JSP: ERROR holds one message string, ERROR_MAP the
     * validation map and PROPERTIES the saved list.
     */
    public static final String ERROR = "error";

    public static final String ERROR_MAP = "errorMap";

    public static final String PROPERTIES = "properties";

    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        response.setContentType("text/html");
        final HttpSession session = request.getSession(true);
        // Created only after a part has passed every check, so the finally block closes it only
        // when persistence was actually opened.
        PersistenceInterface pi = null;

        final boolean isMultipart = ServletFileUpload.isMultipartContent(request);

        if (isMultipart) {
            // Parts are buffered by the default disk-backed factory. The 500000-byte per-file cap
            // makes an oversized part fail parseRequest with a FileUploadException.
            final DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
            final ServletFileUpload upload = new ServletFileUpload(fileItemFactory);

            //define a max filesize for upload
            upload.setFileSizeMax(500000);

            log.info("Uploading an xml file");

            try {
                final List<?> items = upload.parseRequest(request);

                Iterator<?> iter = items.iterator();

                while (iter.hasNext()) {
                    final FileItem item = (FileItem) iter.next();

                    if (!item.isFormField()) {
                        // The whole part is copied into a byte array and its temporary storage is
                        // released at once, so everything after this works on the in-memory copy.
                        byte[] bytes = item.get();
                        item.delete();

                        if (bytes.length == 0) {
                            log.warn("file size is zero");
                            request.setAttribute(ERROR, "Invalid File Format.  The file length is "
                                + bytes.length);
                            // break leaves the loop over parts, so once any part fails, later file
                            // parts in the same request are not processed.
                            break;
                        }

                        List<ResidentialProperty> properties = null;

                        // Each reader failure gets its own user message: BiffException for a read
                        // error, CannotResolveClassException for an element XStream cannot map to
                        // a class, and StreamException for malformed XML.
                        try {
                            properties = XmlReader.getProperties(bytes);
                        } catch (final BiffException e) {
                            log.warn("Error reading xml file from bytes", e);
                            request.setAttribute(ERROR, "An error occurred reading the xml file.");
                            break;
                        } catch (final CannotResolveClassException e) {
                            log.warn("Invalid field in Xml File", e);
                            request.setAttribute(ERROR, "An invalid field was found in the xml file.");
                            break;
                        }
                        catch (final StreamException e) {
                            log.warn("Non wellformed xml file", e);
                            request.setAttribute(ERROR, "The file must contain valid xml.");
                            break;
                        }

                        // A non-empty result is passed as-is to the JSP under ERROR_MAP, rather
                        // than being turned into a single message.
                        final Map<Integer, Map<String, Boolean>> errors =
                            XmlReader.validateProperties(properties);

                        if (errors.size() > 0) {
                            log.warn("Invalid property data in the file.");
                            request.setAttribute(ERROR_MAP, errors);
                            break;
                        }
                        
                        // Checked after validation, so a file with no property records reaches
                        // this message only when validation reports no errors.
                        if (properties.size() == 0) {
                            log.warn("No properties read from file.");
                            request.setAttribute(ERROR, "There were 0 properties read from the file.");
                            break;
                        }

                        pi = new PersistenceInterface();

                        // If the session has no companyId, the cast gives null and longValue
                        // throws NullPointerException before anything is saved.
                        final long companyId = ((Long) session.getAttribute("companyId")).longValue();
                        final BillableGroup currentInspectorGroup =
                            DatabaseRoutines.getCompanyById(pi, companyId);

                        // Before each save, every product and appliance is pointed back at its
                        // owning property or RecallChek. The property is also stamped with the
                        // session company, the remote user as submitter and last editor, the
                        // current time and an UNRELEASED status.
                        for (ResidentialProperty property:properties) {
                            for (Product product : property.getProducts()) {
                                product.setProperty(property);
                            }
                            for (Appliance appliance : property.getRecallChek().getAppliances1()) {
                                appliance.setRecallChek(property.getRecallChek());
                            }
                            property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
                            property.setCompany(currentInspectorGroup);
                            property.setSubmittedBy(request.getRemoteUser());
                            property.setLastEdited(request.getRemoteUser());
                            property.setDateSubmitted(new Date());

                            pi.save(property);
                        }

                        // A false result from close is treated as the batch not being stored: it
                        // becomes a user-facing error, and PROPERTIES is left unset.
                        if (!pi.close()) {

                            log.error("Excel Import Data was not saved to the DB.");

                            request.setAttribute(ERROR,
                                "An unexpected error occurred saving the properties.");
                            break;
                        }

                        log.info("Successfully saved " + properties.size() + " properties for "
                            + currentInspectorGroup.getCompanyName());

                        // Set only after a successful close. With several file parts, the last
                        // successful one overwrites earlier ones.
                        request.setAttribute(PROPERTIES, properties);
                    }
                }
            } catch (final FileUploadException e) {

                log.error("file too large", e);

                request.setAttribute(ERROR,
                    "The file size was too large.  Maximum file size is 500KB");
            } finally {
                if (pi != null) {
                    pi.close();
                }
            }
        }

        // Reached for every outcome, including non-multipart requests, which get the page with no
        // attributes set.
        final RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
        dispatcher.forward(request, response);
    }

    /**
     * POST is routed through doGet, so both methods run the same upload handling.
     */
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        doGet(request, response);
    }
}
