/*
 * Emails the logged-in company's contact their username and password, then writes a short HTML
 * confirmation whose link calls closePopup(); only GET does any work, while POST and the form
 * hooks are empty.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

@WebServlet(urlPatterns="/isg/inspectors/SendCompanyPassword")
public class SendCompanyPassword extends GenericForm {
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Requires companyId as a Long in the session; getSession() creates a session if none
		// exists, and the cast then throws on the missing value.
		long companyId = (Long) request.getSession().getAttribute("companyId");
		BillableGroup company = null;
		PersistenceInterface pi = null;
		User user = null;
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			user = company.getUser();
			// The user is read through the company record, and the mail is sent while pi is still
			// open.
			SendEmail.sendUsernameAndPassword(company.getContactName(), user.getUserName(), user.getPassword(), company.getEmail());
		}finally{
			if(pi!=null){
				pi.close();
			}
		}
		// This is written after the finally block, so if the lookup or the mail throws, nothing is
		// written here and the exception propagates.
		response.getWriter().write("Password Sent to "+company.getEmail()+"<br/><br/><a onclick=\"return closePopup();\"href=\"\">Close Window</a>");
		response.getWriter().flush();
		response.getWriter().close();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * Both form hooks return null; this servlet renders no form.
	 */
	protected Map<String,Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
