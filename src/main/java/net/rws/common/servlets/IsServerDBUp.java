/*
 * Opens a persistence interface on the getDBPool() pool and runs "select 1" as a native query,
 * where a non-empty result means up. A runtime failure is logged and reported as DOWN with status
 * 503, and the interface is closed either way.
 */
package net.rws.common.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;

/**
 * Health check: answers "UP" when a query on the getDBPool() database runs, otherwise "DOWN" with
 * status 503.
 */
public abstract class IsServerDBUp extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(IsServerDBUp.class);

	protected abstract String getDBPool();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean up = false;
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface(getDBPool());
			up = !pi.getSession().createSQLQuery("select 1").list().isEmpty();
		} catch (RuntimeException e) {
			log.error("Database " + getDBPool() + " is down", e);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		response.setStatus(up ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("text/plain");
		response.getWriter().print(up ? "UP" : "DOWN");
	}
}
