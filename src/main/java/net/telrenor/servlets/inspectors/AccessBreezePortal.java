/*
 * Sends the signed-in user to an external login page by way of a one-time transfer record. doGet
 * first picks the account whose user name is transferred. It then saves a SystemTransferUser for
 * that name through a PersistenceInterface opened on "recalls" and closes that interface. Only
 * then does it redirect with the record's secret appended to TRANSFER_LINK. If no user is found,
 * it forwards to the generic form page with an error map instead, and doPost simply runs doGet.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.SystemTransferUser;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

public class AccessBreezePortal extends GenericForm{

	private static final long serialVersionUID = 2606294461571944391L;

	private static final String TRANSFER_LINK = "https://login.portal.example/login.xhtml?id=";
	
	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{	
		Map<String, String> errors = new HashMap<String, String>();
		PersistenceInterface rcPi = null;
		User user = null;
		// The session attributes are cast directly, so a value of another type throws
		// ClassCastException, while a missing one stays null.
		Long userId = (Long)request.getSession().getAttribute(ISGServletConstants.USER_ID);
		Long companyId = (Long)request.getSession().getAttribute("companyId");
		String userRole = (String)request.getSession().getAttribute("userRole");
		
		BillableGroup company = null;
		SystemTransferUser systemTransferUser = null;
		try {
			rcPi = new PersistenceInterface("recalls");
			// Employees act for a company: for an employee role the company's own user is used.
			// For any other role, or when no company is found for companyId, the user is loaded by
			// the session's userId instead.
			company = ServletConstants.EMPLOYEE_ROLES.contains(userRole) ? DatabaseRoutines.getObjectById(rcPi, companyId, BillableGroup.class) : null;
			user = company != null ? company.getUser() : DatabaseRoutines.getObjectById(rcPi, userId, User.class);
			
			if(user == null) {
				errors.put("error", "User could not be located for " + userId);
			}
			else{
				systemTransferUser = new SystemTransferUser(user.getUserName(), (String)request.getSession().getAttribute("userRole"));
				rcPi.save(systemTransferUser);
			}
		}
		finally {
			if(rcPi != null) {
				rcPi.close();
			}
		}
		
		// An empty error map means the else branch above ran, so systemTransferUser is set
		// whenever this redirect runs.
		if(errors.size() == 0) {
			response.sendRedirect(TRANSFER_LINK + systemTransferUser.getSecret());
		}
		else {
			setRequiredAttributes(request, null, null, null, "Access User Portal");
			request.setAttribute("error", errors);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return new ArrayList<Element>();
	}

}
