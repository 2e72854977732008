/*
 * Adds referral cookies for anonymous visitors who arrive with a companyId parameter. The
 * parameter is parsed, the company is loaded through a PersistenceInterface that is closed in a
 * finally block, and cookies are written only when that company is a distributor. The request
 * always continues down the chain afterwards, whether or not cookies were added.
 */
package net.telrenor.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.cookies.LongLivedCookie;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * For anonymous visitors arriving with the companyId of a distributor, sets long lived
 * referral cookies so that later dealer signups can be associated with that company.
 */
public class CompanyTracking implements Filter {
    
    private static Logger log = Logger.getLogger(CompanyTracking.class);

    /**
     * Filled once in the constructor; one dealerSignupReferralId cookie is written for each of its
     * four entries.
     */
    private String[] domains;
    
    public CompanyTracking() {
        domains = new String[] { 
            "company.example", 
            "dealers.company.example", 
            "inspectors.company.example", 
            "consumers.company.example"
        };
    }
    
    @Override
    public void destroy() {
        
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        // Requests with an authenticated user skip tracking entirely and go straight to the chain.
        if (request.getRemoteUser() == null) {
            String companyIdString = req.getParameter("companyId"); 
            if (companyIdString != null) {
                long companyId = 0;
                try {
                    // An unparseable value is logged and leaves companyId at 0. That gives the
                    // same result as "0": no lookup and no cookies.
                    companyId = Long.parseLong(companyIdString);
                } catch (NumberFormatException e) {
                    log.warn(e, e);
                }
                
                if (companyId != 0) {
                    PersistenceInterface pi = null;
                    try {
                        pi = new PersistenceInterface();
                        BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
                        // A company that is not found or is not a distributor adds no cookies.
                        if (company != null && company.isDistributor()) {
                            log.info("Got a referring company id " + companyId + ".  Setting cookies for all domains");
                            // This cookie is scoped only to the first domain, unlike the referral
                            // cookie, which goes to every entry in domains.
                            LongLivedCookie cookie = new LongLivedCookie("consumerPortalCompany", ""+company.getId());
                            cookie.setDomain("company.example");
                            response.addCookie(cookie);
                            
                            for (String domain : domains) {
                                // A new cookie is built for each domain, so each added cookie
                                // keeps its own domain and is not affected by the next setDomain
                                // call.
                                cookie = new LongLivedCookie("dealerSignupReferralId", "" + company.getId());
                                cookie.setDomain(domain);
                                response.addCookie(cookie);
                            }
                        }
                    } finally {
                        if (pi != null) {
                            pi.close();
                        }
                    }
                    
                }
                
            }
        }
        // Cookies are added before the chain runs, so they are on the response before later
        // filters or the servlet write any content.
        chain.doFilter(req, res);
    }

    @Override
    public void init(FilterConfig arg0) throws ServletException {
    }

}
