/*
 * Returns, as tab-separated text, the session company's properties whose street matches the
 * address parameter exactly, ignoring case. The request is answered only when the companyId
 * parameter equals the session's companyId. Each match is written as a display label followed by
 * its id, and POST is handled the same as GET.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class GetExistingProperties extends HttpServlet {
	private static final long serialVersionUID = 9031752781883166360L;
	private static Logger log = Logger.getLogger (GetExistingProperties.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		String companyIdString = request.getParameter("companyId");
		String street = request.getParameter("address");
		long companyId = 0;
		// With no company in the session, a mismatched or unparsable companyId, or no address, the
		// method returns with an empty response.
		if (session.getAttribute("companyId") == null)
			return;
		long sessionCompanyId = (Long)session.getAttribute("companyId");
		try {
			companyId = Long.parseLong(companyIdString);
		} catch (NumberFormatException e) {
			log.warn(e,e);
		}
		if (companyId != sessionCompanyId || street == null)
			return;
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
      log.info("Searching for properties with street " + street + " for company " + companyId);
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("street", street, SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
			constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
			// The projection order fixes the row layout: 0 id, 1 first name, 2 last name, 3
			// street, 4 city, 5 state, 6 inspection date.
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("street", "street", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria("inspectionDate", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
			List<Object[]> properties = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
			for (Object[] property: properties) {
				// For example, a row with id 42 becomes the label "first last street city, state
				// date", then a tab, 42 and a tab; every pair ends in a tab, including the last,
				// and no matches write nothing.
				String toDisplay = property[1] + " " + property[2] + " " + property[3] + " " + property[4] + ", " + property[5] + " " + FormatUtility.getDateString((Date)property[6]);
				String value = "" + property[0];
		        response.getOutputStream().print(toDisplay + "\t" + value + "\t");
			}
		}
		finally {
			if (pi != null)
				pi.close();
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
