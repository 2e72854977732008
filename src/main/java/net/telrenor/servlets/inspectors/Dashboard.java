/*
 * Writes a company's dashboard HTML straight to the response and keeps it per company id in a
 * static cache shared by all requests. An entry is reused for five minutes after it is built and
 * rebuilt afterwards. One lock guards every lookup and rebuild, so only one dashboard is built at
 * a time across all companies. POST does nothing, and the generic form hooks return null.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.joda.time.DateTime;

@WebServlet(urlPatterns = { "/isg/inspectors/Dashboard" })
public class Dashboard extends GenericForm {
	private static final long serialVersionUID = 7593273279805288417L;
	// Each entry holds the build time as a Date at index 0 and the dashboard HTML String at index
	// 1.
	private static Map<Long, Object[]> cachedDashboards = new HashMap<Long, Object[]>();
	private static Object cacheLock = new Object();
	private static final int CACHE_REFRESH = 5;//Minutes

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		Object sessionCompanyId = session.getAttribute("companyId");
		// A missing or non-Long id falls back to key 0.
		long companyId = (sessionCompanyId instanceof Long) ? (Long)sessionCompanyId : 0L;
		
		PersistenceInterface pi = null;
		BillableGroup company = null;
		String dashboard = null;
		
		try {
			synchronized (cacheLock) {
				// An entry is fresh while its build time is not before now minus CACHE_REFRESH;
				// one built at 10:00 is served until 10:05 and rebuilt once a later request finds
				// it older.
				if (cachedDashboards.containsKey(companyId) && !((Date)cachedDashboards.get(companyId)[0]).before((new DateTime()).minusMinutes(CACHE_REFRESH).toDate())) {
					dashboard = (String)cachedDashboards.get(companyId)[1];
				} else {
					pi = new PersistenceInterface();
					company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					
					// With no company found nothing is cached and the response body stays empty.
					if (company != null) {
						dashboard = RecallUtility.getCompanyDashboard(pi, company);
						cachedDashboards.put(companyId, new Object[] {new Date(), dashboard});
					}
				}
			}
			
			if (dashboard != null) response.getWriter().write(dashboard);
		} finally {
			if (pi != null) pi.close();
		}
		
		// The writer is flushed and closed even when nothing was written.
		response.getWriter().flush();
		response.getWriter().close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
