/*
 * Lists warranty validations whose warrantyPropertyId is still 0, meaning they are not yet linked
 * to a property, for employees to work through. doGet projects a few columns of each such
 * validation into rows, puts the rows and their count on the request, and forwards to the list
 * page, and doPost does the same. The Validation servlet redirects here after a successful action,
 * and linking sets warrantyPropertyId, so a handled validation drops out of this list.
 */
package net.telrenor.servlets.employees.warranty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.warranty.WarrantyValidation;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class Validations extends HttpServlet{

	private static Logger log = Logger.getLogger(Validations.class);

	private static final long serialVersionUID = -3242304565319439793L;

	public static final String TOTAL_VALIDATIONS = "totalValidations";
	public static final String WARRANTY_VALIDATIONS = "warrantyValidations";

	public static final String FORM_ACTION = "/isg/employees/warranty/Validations";
	public static final String FORM_NAME = "validateWarrantiesForm";

	private final String JSP = "/isg/employees/warranty/Validations.fjsp";

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		try {
			log.info("Fetching unvalidated warranties for " + req.getRemoteUser());
			pi = new PersistenceInterface();
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			// The equality on 0 is what keeps already linked validations off the list.
			constraints.add(new SearchCriteria
					("warrantyPropertyId", 0l, SearchCriteria.searchTypes.EQUALITY));
			// The PROJECTION criteria make the search return rows of these columns rather than
			// whole WarrantyValidation objects, which is why the result is typed as
			// List<Object[]>.
			constraints.add(new SearchCriteria
					("id", "id", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("companyName", "companyName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("address", "address", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("city", "city", SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria
					("state", "state", SearchCriteria.searchTypes.PROJECTION));
			List<Object[]> warrantyValidations =
					pi.searchClassByCriteria(WarrantyValidation.class, constraints);
			req.setAttribute(WARRANTY_VALIDATIONS, warrantyValidations);
			req.setAttribute(TOTAL_VALIDATIONS, warrantyValidations.size());
			RequestDispatcher dispatcher =
					req.getRequestDispatcher(JSP);
			dispatcher.forward(req, resp);
		} finally {
			if(pi != null)
				pi.close();
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A post is handled as a plain refresh of the list.
		doGet(req, resp);
	}

}
