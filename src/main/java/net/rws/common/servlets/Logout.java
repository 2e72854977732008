/*
 * Handles GET and POST alike: logs the user out of the container, invalidates any session and
 * redirects to the web application's root.
 */
package net.rws.common.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Signs the user out: ends the container login and the session, then sends the browser to the
 * start page.
 */
public class Logout extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(Logout.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleLogout(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleLogout(request, response);
	}

	/**
	 * Static, so other code can run the same logout with its own request and response.
	 */
	public static void handleLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		log.info("Logout of " + request.getRemoteUser());
		try {
			// A failing container logout is only logged, so the session is still ended and the
			// redirect is still sent.
			request.logout();
		} catch (ServletException e) {
			log.warn("Container logout failed: " + e.getMessage());
		}
		// Passing false keeps a new session from being created just to be invalidated.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		// sendRedirect throws IllegalStateException on a committed response, so the redirect is
		// skipped in that case.
		if (!response.isCommitted()) {
			response.sendRedirect(request.getContextPath() + "/");
		}
	}
}
