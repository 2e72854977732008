/*
 * Deletes the user whose id is in the "id" parameter, then redirects to /isg/admin/AddUser.
 */
package net.telrenor.servlets.admin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;

/**
 * Servlet implementation class DeleteUser
 */
public class DeleteUser extends HttpServlet {
	private static final long serialVersionUID = 1641784356856968725L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		// A missing or non-numeric id throws here, before any persistence handle is opened.
		long userId = Long.parseLong(request.getParameter("id"));
		try {
			pi = new PersistenceInterface();
			User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			pi.delete(user);
		} finally {
			if (pi != null) {pi.close();}
		}
		// The redirect follows the close in finally, so the response goes out after the handle is
		// released.
		response.sendRedirect("/isg/admin/AddUser");
	}

}
