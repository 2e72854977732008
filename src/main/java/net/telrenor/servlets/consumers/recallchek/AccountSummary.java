/*
 * Serves the account summary page for a session that holds a "recallchek" id. It loads that
 * RecallChek record through a PersistenceInterface, puts its property on the request under
 * PROPERTY and forwards to the JSP. A session without the id gets a 401 instead, and the finally
 * block closes pi on every path, including that early return.
 */
package net.telrenor.servlets.consumers.recallchek;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;

public class AccountSummary extends HttpServlet {

	private static final long serialVersionUID = -5835546050930571734L;

	public static final String PROPERTY = "property";
	private static final String JSP = "/isg/consumers/recallchek/AccountSummary.fjsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			// The session attribute is cast to Long and passed to getObjectById as the RecallChek
			// record id.
			Long propertyId = (Long)session.getAttribute("recallchek");
			if (propertyId == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			RecallChek recallchek = DatabaseRoutines.getObjectById(pi, propertyId, RecallChek.class);
			request.setAttribute(PROPERTY, recallchek.getProperty());
			
			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);	
			dispatcher.forward(request, response);
		} finally {
			if(pi != null) 
				pi.close();
		}
	}
}
