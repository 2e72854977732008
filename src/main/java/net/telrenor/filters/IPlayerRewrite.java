/*
 * Sends a client redirect for every request it receives to the same path on iplayerhd.com. The
 * "/iplayerhd" segment is removed and all request parameters are rebuilt into the query string;
 * the filter chain is never called.
 */
package net.telrenor.filters;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class IPlayerRewrite implements Filter {
    
    private static Logger log = Logger.getLogger(IPlayerRewrite.class);

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        String redirectURL = "http://iplayerhd.com" + ((HttpServletRequest)request).getRequestURI().replace("/iplayerhd", "") + "?" + getParamatersString((HttpServletRequest)request);
        ((HttpServletResponse)response).sendRedirect(redirectURL);
        ((HttpServletResponse)response).flushBuffer();
    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }
    
    private String getParamatersString(HttpServletRequest request) {
        String parameters = "";
        // Each value of a multi-valued key becomes its own pair. Pair order follows the parameter
        // map's iteration order.
        for (Object entry : request.getParameterMap().entrySet()) {
            String key = (String)((Map.Entry)entry).getKey();
            for (String value : request.getParameterValues(key)) {
                parameters += encodeParameter(key) + "=" + encodeParameter(value) + "&";
            }
        }
        return parameters;
    }

    private String encodeParameter(String text) {
        try {
            // Every Java platform must support UTF-8, so the catch only converts the checked
            // exception. Spaces become "+".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
