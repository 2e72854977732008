/*
 * Holds users in the inspector or inspectoradmin role back from most pages until they meet two
 * conditions in order. First, while the session has a termsNotAccepted attribute, they are
 * forwarded to terms acceptance. Next, until validPayment is set, they are forwarded to payment
 * management. Users in other roles, and the URIs in passURI, go straight down the chain.
 */
package net.telrenor.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class InspectorFilter implements Filter {
    
    private static Logger log = Logger.getLogger(InspectorFilter.class);
    
    /**
     * Compared by exact match against getRequestURI, which includes any context path and excludes
     * the query. These pages stay reachable so the user can clear the conditions.
     */
    private static final List<String> passURI = getPassURI();
    
    
    private static List<String> getPassURI() {
        List<String> passURI = new ArrayList<String>();
        passURI.add("/isg/inspectors/ManageCreditCard");
        passURI.add("/isg/inspectors/AddCard");
        passURI.add("/isg/inspectors/recallchek/AcceptTerms");
        return passURI;
    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        boolean pass = true;
        
        if ((httpRequest.isUserInRole("inspector") || httpRequest.isUserInRole("inspectoradmin")) && (!passURI.contains(httpRequest.getRequestURI()))) { 
            HttpSession session = ((HttpServletRequest)request).getSession(true);
            // Terms are checked first; validPayment is only consulted once termsNotAccepted is
            // gone.
            if (session.getAttribute("termsNotAccepted") != null) {
                pass = false;
                request.getRequestDispatcher("/isg/inspectors/recallchek/AcceptTerms").forward(request, response);
            } else {
                if (session.getAttribute("validPayment") == null) {
                    pass = false;
                    request.getRequestDispatcher("/isg/inspectors/ManagePaymentMethod").forward(request, response);
                }
            }
        }
        
        // When pass is false, the forward has already produced the response, so the chain must not
        // run as well.
        if (pass) {
            filterChain.doFilter(request, response);
        }
        
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

}
