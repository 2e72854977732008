/*
 * Records that an e-mail was opened and then redirects within the same site. The event id and path
 * come from request parameters. An invalid path or event id, or an unknown event, ends the request
 * with only a log entry and no redirect. The path must be a local path, and the opened time is set
 * on every visit, replacing any earlier one.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Takes a path and email event reference and does 2 things; records that 
 * this email event has been opened and if valid, sends redirect 
 * to given path. Useful for tracking who has opened an email.
 */
public class EmailTracker extends HttpServlet {
	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(EmailTracker.class);
	
	public static final String PATH = "path";
	public static final String EVENT_ID = "eventId";

	public EmailTracker() {
		super();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, 
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getParameter(PATH);
		String eventIdString = request.getParameter(EVENT_ID);
		// Zero stays as the value when the parameter is missing or not a number, and the check
		// below treats it as invalid.
		long eventId = 0;
		
		try {
			eventId = Long.parseLong(eventIdString);
		}
		catch(NumberFormatException e) {
			log.warn(e,e);
		}

		// The path is checked before any database work, so a bad path never marks the event
		// opened.
		if(path == null || !isLocalPath(path)) {
			log.warn("Invalid path " + path);
			return;
		}

		if(eventId == 0) {
			log.warn("Invalid email event id " + eventIdString);
			return;
		}		

		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			EmailEvent event = DatabaseRoutines.getObjectById(pi, eventId, EmailEvent.class);
			
			if(event == null) {
				log.warn("No email event with id " + eventId);
				return;
			}

			// The opened time is overwritten on each request rather than set once.
			event.setOpened(new Date());
		} finally {
			if(pi != null) {
				pi.close();
			}
		}

		log.info("Redirecting to " + path);
		// The redirect comes after the session is closed, so it is sent only when the event lookup
		// succeeded.
		response.sendRedirect(path);
		response.getWriter().close();
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, 
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}

	private static boolean isLocalPath(String path) {
		// A path must start with one slash; "//host" or "/\host" is rejected because browsers can
		// read it as a different host rather than a path on this site.
		if(!path.startsWith("/") || path.startsWith("//") || path.startsWith("/\\")) {
			return false;
		}
		for(int i = 0; i < path.length(); i++) {
			// Any control character below a space, such as a carriage return, line feed or tab,
			// makes the path invalid.
			if(path.charAt(i) < ' ') {
				return false;
			}
		}
		return true;
	}
}
