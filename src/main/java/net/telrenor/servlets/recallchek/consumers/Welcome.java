/*
 * Resolves which company a consumer portal visit belongs to, trying the companyId parameter, then
 * a consumerPortalCompany cookie, then the first company found by a phone search for "consumer".
 * It reads that company's preferences, sets page attributes through setWelcomeAttributes, and
 * remembers the resolved id in a long-lived cookie. It then forwards to the combined form or the
 * welcome page, to the promo page, or through doPost to the promo or payment step. The persistence
 * interface is opened and closed within doGet.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.cookies.LongLivedCookie;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

/**
 * This servlet accepts a company Id and displays the welcome page specific to that company
 *
 */
public class Welcome extends HttpServlet {

    private static final long serialVersionUID = 4444342889250493811L;
    private static final Logger log = Logger.getLogger(Welcome.class);
    /**
     * The welcome page path carries an alternateFrame query parameter naming the frame template.
     */
    private static final String JSP = "/isg/recallchek/consumers/welcome.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String companyIdString = request.getParameter("companyId");
        long companyId = 0;
        BillableGroup company = null;
        PersistenceInterface pi = null;
        boolean showWelcomePage = true;
        boolean hasPromos = false;
        boolean singleForm = false;

        // A missing or non-numeric parameter leaves companyId at 0, which triggers the cookie
        // lookup below.
        if (companyIdString != null) {
            try {
                companyId = Long.parseLong(companyIdString);
            } catch (NumberFormatException e) {
                log.warn(e, e);
            }
        }

        // The cookie is only consulted when the parameter gave no usable id, so an explicit
        // companyId always wins over a remembered one.
        if (companyId == 0) {
            companyIdString = ServletUtility.getCookieValue(request.getCookies(), "consumerPortalCompany", null);
            if (companyIdString != null) {
                companyId = Long.parseLong(companyIdString);
            }
        }

        try {
            pi = new PersistenceInterface();
            if (companyId == 0) {
                log.info("No Company associated with consumer submit.");
                // Fallback company: the first result of searching billable groups by the phone
                // value "consumer".
                company = pi.searchBillableGroupsByPhone("consumer").get(0);
            } else {
                log.info("Company " + companyId + " associated with consumer submit");
                company = pi.getBillableGroupById(companyId);
                // An id that matches no company falls back to the same default company as a
                // missing id.
                if (company == null) {
                    log.warn("No company found with id " + companyId);
                    company = pi.searchBillableGroupsByPhone("consumer").get(0);
                }
                request.setAttribute("companyName", company.getCompanyName());
            }

            singleForm = company.getCompanyPreferences().isSingleForm();
            showWelcomePage = company.getCompanyPreferences().isShowWelcomePage();
            hasPromos = company.getCompanyPreferences().getPromoCodes().size() > 0;
            setWelcomeAttributes(request, pi, company);

            // Replaces the requested id with the resolved company's id, so the cookie stores the
            // company actually used. For example, a request for 99 with no match and a default
            // company of 5 stores 5.
            companyId = company.getId();
        } finally {
            if (pi != null) {
                pi.close();
            }
        }

        // Set this company as associated with this consumer for future consumer handling
        LongLivedCookie cookie = new LongLivedCookie("consumerPortalCompany", "" + companyId);
        // The cookie is added before any forward, so it goes out with whichever page follows.
        response.addCookie(cookie);

        // Routing priority: a single-form company goes straight to the combined form, then comes
        // the welcome page, then promo entry. Only if all three are off does the request go on
        // through doPost.
        if (singleForm) {
            request.getRequestDispatcher("/recallchek/consumers/GetRecallChek").forward(request, response);
        } else if (showWelcomePage) {
            request.getRequestDispatcher(JSP).forward(request, response);
        } else if (hasPromos) {
            request.getRequestDispatcher("/recallchek/consumers/promo").forward(request, response);
        } else {
            // doPost then picks promo or payment from this request's promoCode parameter, the same
            // way it handles a submitted form.
            request.setAttribute("consumerPortalCompany", companyId);
            doPost(request, response);
        }
    }

    /**
     * Sets the necessary information to display the page
     * 
     * @param request
     * @param pi
     * @param company
     */
    public static void setWelcomeAttributes(HttpServletRequest request, PersistenceInterface pi, BillableGroup company) {
        // Public and static, so it can be called without a Welcome instance; hasLogo and
        // hasPortalLogo only test whether each logo is present.
        request.setAttribute("companyName", company.getCompanyName());
        request.setAttribute("hasPromos", company.getCompanyPreferences().getPromoCodes().size() > 0);
        request.setAttribute("hasLogo", company.getLogos().getDefaultLogo() != null);
        request.setAttribute("hasPortalLogo", company.getLogos().getConsumerPortalLogo() != null);
        request.setAttribute("cost", company.getCompanyPreferences().getConsumerCost());
        request.setAttribute("showHeader", company.getCompanyPreferences().isShowHeader());
        request.setAttribute("videoEmbed", company.getCompanyPreferences().getVideoEmbedCode());
        request.setAttribute("welcomeContent", company.getCompanyPreferences().getConsumerWelcomeContent());
        request.setAttribute("portalCompanyId", company.getId());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String promoCode = request.getParameter("promoCode");

        // A promoCode accepted by ValidationUtility.isValidString goes to the promo page;
        // otherwise the request goes to payment with redirectAsGet set to "GET".
        if (ValidationUtility.isValidString(promoCode)) {
            request.getRequestDispatcher("/recallchek/consumers/promo").forward(request, response);
        } else {
            request.setAttribute("redirectAsGet", "GET");
            request.getRequestDispatcher("/recallchek/consumers/payment").forward(request, response);
        }
    }

}
