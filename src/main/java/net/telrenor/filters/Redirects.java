/*
 * Registered by annotation for /SubmitClaim. Matching URIs are forwarded on the server to the
 * mapped JSF page, so the browser's URL stays the same. Unmatched URIs continue down the chain.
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
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@WebFilter(urlPatterns = { "/SubmitClaim" })
public class Redirects implements Filter {

	private static Logger log = Logger.getLogger(Redirects.class);

	private static Map<String, String> redirects = null;

	public static String[] getPatterns() {
		return new String[]{};
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

		String requestUri = ((HttpServletRequest)request).getRequestURI();
		// The lookup uses the full request URI. Under a non-root context path, "/ctx/SubmitClaim"
		// finds no entry, and the request passes through.
		String redirect = getRedirects().get(requestUri);
		// Logs every request, including those whose lookup gives null.
		log.info("Redirect : " + redirect + " from " + requestUri);

		// Forwarding hands the same request and response to the JSF page, and the rest of the
		// chain is skipped.
		if (redirect != null) {
			((HttpServletRequest)request).getRequestDispatcher(redirect).forward(request, response);
		} else {
			filterChain.doFilter(request, response);
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	// Builds the map lazily on the first call. synchronized makes concurrent first requests create
	// and publish a single map.
	private static synchronized Map<String, String> getRedirects() {
		if (redirects == null) {
			redirects = new HashMap<String, String>();
			redirects.put("/SubmitClaim", "/SubmitClaim.jsf");
		}
		return redirects;
	}
}
