/*
 * Checks a promo code typed on the promo page against the promo-code map of the company named in
 * the consumerPortalCompany cookie. An unknown code shows the promo page again with the code in
 * the promoCode request attribute. A known or absent code is forwarded to the payment servlet with
 * redirectAsGet set, so its POST handler falls through to the GET logic, which prices the purchase
 * from the promoCode parameter of the same request.
 */
package net.telrenor.servlets.recallchek.consumers;

import org.apache.log4j.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletUtility;

public class Promo extends HttpServlet
{
    private static final long serialVersionUID = 4444342889250493811L;
    private static final Logger log = Logger.getLogger(Promo.class);
    private static final String JSP = "/isg/recallchek/consumers/promo.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.getRequestDispatcher(JSP).forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String companyCookie = ServletUtility.getCookieValue(request.getCookies(),
        		"consumerPortalCompany", null);
        // Without the company cookie there is nothing to check against, so the promo form is shown
        // again.
        if(companyCookie == null)
        {
            request.getRequestDispatcher(JSP).forward(request, response);
            return;
        }
        long companyId = Long.parseLong(companyCookie);
        String promoCode = request.getParameter("promoCode");
        BillableGroup company = null;
        PersistenceInterface pi = null;
        boolean validPromoCode = false;
        
        try
        {
            pi = new PersistenceInterface();
            company = pi.getBillableGroupById(companyId);
            
            if(company.getCompanyPreferences().getPromoCodes().containsKey(promoCode))
            {
                log.info("Got a valid promo code " + promoCode);
                validPromoCode = true;
            }
        }
        finally
        {
            if(pi != null)
                pi.close();
        }
        
        // A promoCode that was not sent at all also goes on to payment, at the normal price.
        if(promoCode != null && !validPromoCode)
        {
            request.setAttribute("promoCode", promoCode);
            request.getRequestDispatcher(JSP).forward(request, response);
        }
        else
        {
            // The marker makes the payment servlet's doPost treat this request as a GET.
            request.setAttribute("redirectAsGet", "GET");
            request.getRequestDispatcher("/recallchek/consumers/payment").forward(request, response);
        }
    }
}
