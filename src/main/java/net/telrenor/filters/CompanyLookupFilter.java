/*
 * Makes sure a company is chosen in the HTTP session before a request goes further. If neither the
 * session nor the request has a nonzero companyId, it saves the requested URI under
 * "originalRequest" and forwards to the company lookup page instead of continuing the chain. If
 * the request names a company and no lockedCompanyId is in the session, it loads that company
 * through a PersistenceInterface and copies its service flags, account type and contact details
 * into session attributes. It then stores companyId and continues. In every other case the chain
 * simply continues.
 */
package net.telrenor.filters;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.rws.common.ValidationUtility;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class CompanyLookupFilter implements Filter {
    
    private static Logger log = Logger.getLogger(CompanyLookupFilter.class);

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest)request).getSession(true);

        // A missing attribute counts as 0, so 0 means "no company" throughout; the casts expect
        // Long values in the session.
        long sessionCompanyId = session.getAttribute("companyId") != null ? (Long)session.getAttribute("companyId") : 0;
        long lockedSessionCompanyId = session.getAttribute("lockedCompanyId") != null ? (Long)session.getAttribute("lockedCompanyId") : 0;
        // A parameter that fails isValidLong is treated the same as an absent one, as 0.
        long requestCompanyId = ValidationUtility.isValidLong(request.getParameter("companyId")) ? Long.parseLong(request.getParameter("companyId")) : 0;

        // A locked company stops the request parameter from replacing the session company. For
        // example, with session 5, locked 5 and request companyId=9, neither branch applies, the
        // chain continues and the session keeps 5.
        boolean setSessionVariables = requestCompanyId != 0 && lockedSessionCompanyId == 0;
        // A locked id alone does not prevent the lookup. With session 0, locked 3 and no
        // parameter, the request is still forwarded.
        boolean forwardToCompanyLookup = sessionCompanyId == 0 && requestCompanyId == 0;

        if (forwardToCompanyLookup) {
            // Saved so the lookup page can return the user here; it is removed once a company has
            // been stored.
            session.setAttribute("originalRequest", ((HttpServletRequest)request).getRequestURI());
            
            log.info("Company Id not set in session.  Forwarding to /isg/employees/CompanyLookup");
            // The chain is not called on this path, so the target resource is not reached until a
            // company is picked.
            request.getRequestDispatcher("/isg/employees/CompanyLookup").forward(request, response);
        } else if (setSessionVariables) {
            log.info("Setting session variables for " + requestCompanyId + " by " + ((HttpServletRequest)request).getRemoteUser());
            PersistenceInterface pi = null;
            try {
                pi = new PersistenceInterface();
                // If this call or any getter throws, the finally still closes pi. The exception
                // then propagates, so companyId is not stored and the chain is not run.
                BillableGroup company = DatabaseRoutines.getCompanyById(pi, requestCompanyId);
                String companySessionVariableString = getCompanySessionVariableString(company.getId(), 
                                                                                      company.getCompanyName(), 
                                                                                      company.getContactName(), 
                                                                                      company.getAddress() + " " + company.getCity() + ", " + company.getState(), 
                                                                                      company.getPhoneNumber(), 
                                                                                      company.getEmail());
                // Each service flag is true only when the company's enabled-services collection
                // contains that exact key.
                session.setAttribute("recallchekEnabled", company.getEnabledServices().contains("recallchek"));
                session.setAttribute("warrantyEnabled", company.getEnabledServices().contains("limitedWarranty"));
                session.setAttribute("simpleWarrantyEnabled", company.getOneYearWarrantyPreferences().isOffer1YearWarranty());
                session.setAttribute("termiteEnabled", company.getEnabledServices().contains("termiteProtection"));
                session.setAttribute("sewerGuardEnabled", company.getEnabledServices().contains("sewerGuard"));
                session.setAttribute("moldSafeEnabled", company.getEnabledServices().contains("moldSafe"));
                session.setAttribute("topEnabled", company.getTopProgram());
                session.setAttribute("fpfsEnabled", company.isFpfs());
                // Alarm inspection counts as enabled whenever any certification object is present.
                session.setAttribute("alarmInspectionEnabled", company.getAlarmInspectionCertification() != null);
                session.setAttribute("distributor", company.isDistributor());
                // equals is called on the enum constant, so a null account type yields false for
                // both dealer and technician.
                session.setAttribute("dealer", BillableGroup.AccountType.DEALER.equals(company.getAccountType()));
                session.setAttribute("technician", BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(company.getAccountType()));
                session.setAttribute("companyName", company.getCompanyName());
                session.setAttribute("companyContact", company.getContactName());
                // This uses the same "address city, state" format passed above, e.g. "1 Main St
                // Springfield, IL".
                session.setAttribute("companyAddress", company.getAddress() + " " + company.getCity() + ", " + company.getState());
                session.setAttribute("companyPhone", company.getPhoneNumber());
                session.setAttribute("companyEmail", company.getEmail());
            } finally {
                if (pi != null) {
                    pi.close();
                }
            }
            // companyId is stored only after every attribute has been set. Later requests without
            // a parameter then fall into the plain pass-through branch.
            session.setAttribute("companyId", requestCompanyId);
            session.removeAttribute("originalRequest");
            
            filterChain.doFilter(request, response);
        } else {
            filterChain.doFilter(request, response);
        }
        
    }
    
    /**
     * Joins six key=value pairs with "&", URL-encoding each value with the single-argument encode,
     * which uses the platform default charset. Null contact, phone and email become empty values,
     * e.g. "companyId=42&companyName=A%26B&companyContact=&...".
     */
    private String getCompanySessionVariableString(long companyId, String companyName, String companyContact, String companyAddress, String companyPhone, String companyEmail) {
        return "companyId=" + URLEncoder.encode("" + companyId) 
         + "&companyName=" + URLEncoder.encode(companyName)
         + "&companyContact=" + URLEncoder.encode(companyContact == null ? "" : companyContact)
         + "&companyAddress=" + URLEncoder.encode(companyAddress)
         + "&companyPhone=" + URLEncoder.encode(companyPhone == null ? "" : companyPhone)
         + "&companyEmail=" + URLEncoder.encode(companyEmail == null ? "" : companyEmail);
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

}
