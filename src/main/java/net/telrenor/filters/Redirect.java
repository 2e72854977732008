/*
 * Sends a client redirect when the request URI exactly matches a key in a fixed table, keeping the
 * query string. Any other URI continues down the chain.
 */
package net.telrenor.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Redirect implements Filter {
    
    private static Logger log = Logger.getLogger(Redirect.class);
    
    /**
     * Built once when the class loads and only read afterwards. Keys must equal getRequestURI
     * exactly, so case matters: "/contactus.fjsp" matches but "/ContactUs.fjsp", its target, does
     * not.
     */
    private static final Map<String, String> redirectMap = getRedirectMap();

    
    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        String url = ((HttpServletRequest)request).getRequestURI();
        String redirectTo = null;
        
        // No value in the table is null, so this check and a plain get give the same result.
        if (redirectMap.containsKey(url)) {
            redirectTo = redirectMap.get(url);
        }
        
        if (redirectTo != null) {
            // Every hit is logged at warn level with the client's address.
            log.warn("Redirecting " + url + " to " + redirectTo + " requested from ip " + request.getRemoteAddr());
            // with its query: the terms mail's /recallchek/AcceptTerms?companyId=N then asks for the login at another
            // address than the form posts to, whose first post the container would otherwise replay as that GET
            String query = ((HttpServletRequest)request).getQueryString();
            ((HttpServletResponse)response).sendRedirect(query == null ? redirectTo : redirectTo + "?" + query);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }

    /**
     * Two keys point to the same target. The servlet spec resolves a location starting with "/"
     * against the container root, not the web application's context path.
     */
    private static Map<String, String> getRedirectMap() {
        Map<String, String> redirectMap = new HashMap<String, String>();
        
        redirectMap.put("/contactus.fjsp", "/ContactUs.fjsp");
        redirectMap.put("/signup.fjsp", "/Signup.fjsp");
        redirectMap.put("/isg/forgotpassword.fjsp", "/isg/ForgotPassword.fjsp");
        redirectMap.put("/ForgotPassword.fjsp", "/isg/ForgotPassword.fjsp");
        redirectMap.put("/isg/inspectors/recallchek/UploadProperty.fjsp", "/isg/inspectors/recallchek/UploadExcel");
        redirectMap.put("/recallchek/AcceptTerms", "/isg/inspectors/recallchek/AcceptTerms");
        
        return redirectMap;
    }
    
}
