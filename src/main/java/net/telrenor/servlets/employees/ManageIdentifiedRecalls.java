/*
 * Returns HTML fragments for a dialog that manages the recalls identified for one appliance. A GET
 * with action loadIdentifiedRecalls returns a table of the appliance's saved identified recalls.
 * Any other GET is served only to admins whose recallChekSearchAdmin preference is "true". For
 * them it runs an external search-cache command for the appliance, then lists the cached candidate
 * recalls as selectable rows, and everyone else gets a permission message. A POST replaces the
 * appliance's identified recalls with the checked rows and re-renders the list. Each response is
 * written directly to the writer rather than forwarded.
 */
package net.telrenor.servlets.employees;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.data.recallchek.Recall;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Only the admin and employeeadmin roles may reach this servlet, and only over a confidential
 * transport.
 */
@WebServlet(urlPatterns={"/isg/employees/ManageIdentifiedRecalls"})
@ServletSecurity(@HttpConstraint(transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed = {"admin", "employeeadmin"}))
public class ManageIdentifiedRecalls extends GenericForm {
	private static Logger log = Logger.getLogger(ManageIdentifiedRecalls.class);

	public static final String ACTION = "action";
	public static final String LOAD_IDENTIFIED_RECALLS = "loadIdentifiedRecalls";

	private static final String RECALLCHEK_SEARCH_ADMIN = "recallChekSearchAdmin";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		// The id parameter is required; if it is missing or non-numeric, a NumberFormatException
		// is thrown.
		long applianceId = Long.parseLong(request.getParameter("id"));
		Appliance appliance = null;
		String content = null;
		String action = request.getParameter(ACTION);
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
		User user = null;

		boolean loadIdentifiedRecalls = LOAD_IDENTIFIED_RECALLS.equals(action);

		try {
			pi = new PersistenceInterface("recalls");
			// The user is loaded only on the search path, because only that branch reads the
			// user's preferences.
			user = (!loadIdentifiedRecalls ? DatabaseRoutines.getObjectById(pi, userId, User.class) : null);

			if (loadIdentifiedRecalls) {
				appliance = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
				content = loadIdentifiedRecalls(appliance);
			} else if (request.isUserInRole("admin") && Boolean.TRUE.toString().equals(user.getPreferences().get(RECALLCHEK_SEARCH_ADMIN))) {
				// The external command finishes before the appliance is loaded, so its cached
				// search results are current when getDefault reads them.
				excecuteSearchCacheCommand(applianceId);
				appliance = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
				content = getDefault(pi, appliance);
			} else {
				content = "You do not have sufficient permissions to access this dialog.<br/><br/>";
				content += "<button style=\"padding: 5px; font-size: 14px\" onclick=\"return closeManageIdentifiedRecall();\">Close</button>";
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		response.getWriter().print(content);
		response.getWriter().flush();
		response.getWriter().close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		long applianceId = Long.parseLong((String) values.get("id"));
		Appliance appliance = null;
		String content = null;

		try {
			pi = new PersistenceInterface();
			appliance = DatabaseRoutines.getObjectById(pi, applianceId, Appliance.class);
			// Clearing first means the submission replaces the whole set, so rows left unchecked
			// are dropped.
			appliance.getIdentifiedRecalls().clear();

			//For mapping the check box to the result
			for (int i = 0; i < appliance.getCachedAppliance().getRecallIds().size(); i++) {
				if (values.containsKey("matchStrength0-" + i)) {
					long recallId = Long.parseLong((String) values.get("selectResult0-" + i));
					// The posted strength label must be a key of getMatchStrengthMap for a
					// similarity value to be found.
					Float minimumSimilarity = ServletConstants.getMatchStrengthMap().get((String) values.get("matchStrength0-" + i));
					Recall recall = pi.getRecallById(recallId);
					IdentifiedRecall identifiedRecall = new IdentifiedRecall(recall, minimumSimilarity.floatValue());
					appliance.getIdentifiedRecalls().add(identifiedRecall);
				}
			}
			content = "<font color=\"green\">Updated Appliances</font><br><br>";
			content += getDefault(pi, appliance);

		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		response.getWriter().print(content);
		response.getWriter().flush();
		response.getWriter().close();
	}

	private String getDefault(PersistenceInterface pi, Appliance appliance) {
		String content = null;

		// Without a cached appliance there is no candidate list, so only a failure note and a
		// Close button are returned.
		if (appliance.getCachedAppliance() == null) {
			content = "<font color=\"red\">Failed to Cache Appliance Search</font><br><br>";
			content += "<button style=\"padding: 5px; font-size: 14px\" onclick=\"return closeManageIdentifiedRecall();\">Close</button>";
		} else {
			// This hidden count equals the number of cached recall ids, which is the same bound
			// the doPost loop uses.
			content = "<input type=\"hidden\" id=\"numIdentifiedRecalls\" value=\"" + appliance.getCachedAppliance().getRecallIds().size() + "\"/>";
			content += "<table style=\"border-spacing: 10px\">";
			content += ServletUtility.getResultRows(RecallUtility.getReportedRecallsFromId(pi, appliance.getCachedAppliance().getRecallIds()), 0, appliance.getIdentifiedRecalls());
			content += "</table>";
			content += "<button onclick=\"return submitIdentifiedRecalls();\" style=\"padding: 5px; font-size: 14px\">Save Recalls</button>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
			content += "<button style=\"padding: 5px; font-size: 14px\" onclick=\"return closeManageIdentifiedRecall();\">Close</button>";
		}

		return content;
	}

	private String loadIdentifiedRecalls(Appliance appliance) {
		String content = null;

		content = ServletUtility.getIdentifiedRecallsTable(appliance.getIdentifiedRecalls());
		return content;
	}

	private void excecuteSearchCacheCommand(long applianceId) throws IOException {
		// The command is read from the search.cache.command system property, or the default if
		// that is unset. The appliance id is appended last, so an override must end where that
		// argument belongs.
		String command = System.getProperty("search.cache.command", "/opt/jdk1.7.0_25/bin/java -Duser.timezone=US/Eastern -cp \"/root/postgresql-42.2.27.jre7.jar:/home/devuser/trunk/recallchek/lib/mail.jar:/usr/local/recallchek/recallchek.jar:/home/devuser/trunk/recallchek/lib/*:/home/devuser/trunk/recallchek/etc/config/SearchController/:/home/devuser/trunk/recallchek/etc/database/hibernate/:/home/devuser/trunk/recallchek/etc/database/\" net.telrenor.controllers.recallchek.SearchController cacheAppliance ")
				+ applianceId;
		// The command runs through /bin/sh -c, so the shell interprets the quoted, wildcard
		// classpath inside the string.
		String[] cmd = {"/bin/sh", "-c", command};
		Process p = null;
		BufferedReader stdInput = null;
		String line;

		log.info("Executing SearchCache command: " + command);
		try {
			// Stderr is merged into stdout, and the child's stdin is closed because it gets no
			// input. All output is read before waitFor, so the child cannot stall on a full pipe.
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			p.getOutputStream().close();
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = stdInput.readLine()) != null) {
				log.info("    " + line);
			}
			p.waitFor();
		} catch (IOException e) {
			// Failures are logged, not thrown, so doGet goes on to getDefault either way.
			log.error(e, e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			log.error(e, e);
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
			if (p != null) {
				// The process is destroyed in finally, so none is left running if reading or
				// waiting fails.
				p.destroy();
			}
		}

		log.info("Executed SearchCache Command");
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
