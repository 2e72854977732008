/*
 * Shows one residential property to a user of the session's company, and lets a POST set its
 * RecallChek marketable flag. Both handlers open a persistence object, load the property by the
 * propertyId parameter and reply 403 when the company check fails. Otherwise they store the
 * property under PROPERTY and forward to the same JSP, closing persistence in finally after the
 * forward returns.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class ViewProperty extends HttpServlet {

    private static final long serialVersionUID = 626491046968628440L;

    private static Logger log = Logger.getLogger(ViewProperty.class);

    public static final String PROPERTY_ID = "propertyId";

    public static final String PROPERTY = "property";

    public static final String MARKETABLE = "marketable";

    private static final String JSP = "/isg/inspectors/recallchek/ViewProperty.fjsp";

    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        PersistenceInterface pi = null;
        response.setContentType("text/html");
        final HttpSession session = request.getSession(true);

        try {
            pi = new PersistenceInterface();

            final long companyId = ((Long) session.getAttribute("companyId")).longValue();
            final BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);

            // A missing or non-numeric propertyId makes parseLong throw NumberFormatException.
            final ResidentialProperty property = pi.getPropertyById(Long.parseLong(request
                .getParameter("propertyId")));

            // The ownership check is delegated to ServletUtility with the full company record,
            // whereas doPost compares the ids directly.
            if (!ServletUtility.isCompanyIdValid(property.getCompany().getId(), company)) {
                log.warn("Restricted property attempted to view " + property.getId() + " "
                    + request.getRemoteUser());
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            request.setAttribute(PROPERTY, property);

            final RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
            // Forwarding happens inside try, so the JSP renders while persistence is still open,
            // and close runs only after rendering returns.
            dispatcher.forward(request, response);

        } finally {
            if (pi != null) {
                pi.close();
            }
        }
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        PersistenceInterface pi = null;
        response.setContentType("text/html");
        final HttpSession session = request.getSession(true);

        // Read before persistence opens, so a missing companyId throws NullPointerException
        // without creating one.
        final long companyId = ((Long) session.getAttribute("companyId")).longValue();

        try {
            pi = new PersistenceInterface();

            ResidentialProperty property =
                pi.getPropertyById(Long.parseLong(request.getParameter("propertyId")));

            if (companyId != property.getCompany().getId()) {
                log.error("Bad Inspector request to retrieve external property " +
                    request.getRemoteUser() + " " + property.getId());
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            String marketable = request.getParameter(MARKETABLE);

            // Treated as a checkbox: an absent parameter means false, and any value, even an empty
            // one, means true.
            if (marketable == null) {
                property.getRecallChek().setMarketable(false);
            } else {
                property.getRecallChek().setMarketable(true);
            }

            request.setAttribute(PROPERTY, property);

            final RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
            dispatcher.forward(request, response);

        } finally {
            if (pi != null) {
                pi.close();
            }
        }
    }
}
