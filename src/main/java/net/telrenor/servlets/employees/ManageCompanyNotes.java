/*
 * Shows and edits the notes attached to one company, and returns them to a JSP page. Each request
 * first saves any filter choice into the session. It then runs an optional edit or delete on a
 * single note, which is allowed only for admins or the note's author. Next it reloads the
 * company's notes with their authors, filtered by role and sorted by date according to the session
 * filters. Each note becomes a row array stored in a map for the page, and the request is
 * forwarded to the page.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Notes;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

public class ManageCompanyNotes extends GenericForm {
	private static final long serialVersionUID = 8854884297486345685L;

	private static final String DEFAULT_JSP = "/isg/employees/ManageCompanyNotes.jsp";
	private static final String VALUE = "value";
	private static final String ACTION = "action";
	private static final String ACTION_EDIT = "Edit";
	private static final String ACTION_DELETE = "Delete";
	private static final String FILTER = "filter";

	//This is the name of the session attribute that will hold the notes filter
	//that will hold the user role and the sort order
	public static final String DATE_FILTER = "notesDateFilter";
	/**
	 * getCompanyNotes recognizes the values "Employees", "InspectorLab" and "Admin"; any other
	 * value, including the default "All Roles", adds no role restriction.
	 */
	public static final String USER_FILTER = "notesUserFilter";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Notes notes;
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());

		// This must run before getCompanyNotes, which calls equals on both session attributes and
		// so needs the defaults set here.
		setCompanyNotesFilters(request.getSession(), values);
		// A missing or non-numeric companyId or id becomes 0.
		long companyId = (ValidationUtility.isValidLong((String) values.get("companyId")) ? Long.parseLong((String) values.get("companyId")) : 0);
		long id = (ValidationUtility.isValidLong((String) values.get("id")) ? Long.parseLong((String) values.get("id")) : 0);
		List<Object[]> companyNotes;
		Object[] notesInfo;

		// Doing some Security, as we will need to know the current user
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);

		request.setAttribute("companyId", companyId);

		try {
			pi = new PersistenceInterface();
			if (ACTION_EDIT.equals(request.getParameter(ACTION))) {
				notes = DatabaseRoutines.getObjectById(pi, id, Notes.class);
				// If the note is missing or the user may not modify it, nothing changes and the
				// list is shown as before.
				if (notes != null && canModifyNote(request, pi, id, userId)) {
					notes.setNotes(request.getParameter(VALUE));
					pi.flush();
				}
			} else if (ACTION_DELETE.equals(request.getParameter(ACTION)) && canModifyNote(request, pi, id, userId)) {
				// The link rows are deleted before the note, so no billablegroups_notes row is
				// left pointing at a removed note.
				pi.getSession().createSQLQuery("delete from billablegroups_notes where notes_id = " + id).executeUpdate();
				pi.getSession().createSQLQuery("delete from notes where id = " + id).executeUpdate();
				pi.flush();
			}

			// The map is replaced, so the page sees only the note rows, under keys notes0, notes1
			// and so on, in query order.
			values = new HashMap<String, Object>();
			companyNotes = getCompanyNotes(companyId, request.getSession(), pi);
			for (int i = 0; i < companyNotes.size(); i++) {
				notesInfo = new Object[4];

				// The source indices follow the select list in getCompanyNotes: 0 id, 1
				// creationdate, 2 notes, 3 username, 4 userid.
				notesInfo[0] = companyNotes.get(i)[3] + "<br/>" + FormatUtility.getDateTimeString((Date) companyNotes.get(i)[1]);
				notesInfo[1] = companyNotes.get(i)[2];
				notesInfo[2] = companyNotes.get(i)[0].toString();
				// This flag applies the same rule as canModifyNote, admin or author, without an
				// extra query per row.
				notesInfo[3] = (request.isUserInRole("admin") || ((BigInteger) companyNotes.get(i)[4]).longValue() == userId);

				values.put("notes" + i, notesInfo);
			}

			request.setAttribute("values", values);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		request.getRequestDispatcher(DEFAULT_JSP).forward(request, response);
	}

	/**
	 * An admin may modify any note; anyone else only notes whose user_id matches their own; a
	 * missing note gives false.
	 */
	private boolean canModifyNote(HttpServletRequest request, PersistenceInterface pi, long id, long userId) {
		if (request.isUserInRole("admin")) {
			return true;
		}
		Object owner = pi.getSession().createSQLQuery("select user_id from notes where id = :id").setLong("id", id).uniqueResult();
		return owner != null && ((Number) owner).longValue() == userId;
	}

	/**
	 * A filter of "DESC" or "ASC" sets the date order, and any other value is taken as the user
	 * filter; for example, filter=Employees keeps the current sort and narrows by role.
	 */
	private void setCompanyNotesFilters(HttpSession session, Map<String, Object> values) {
		//Get Notes filter out of the session
		if (session.getAttribute(DATE_FILTER) == null) {
			session.setAttribute(DATE_FILTER, "DESC");
		}
		if (session.getAttribute(USER_FILTER) == null) {
			session.setAttribute(USER_FILTER, "All Roles");
		}

		//This is from the request
		if (values.get(FILTER) != null) {
			if (!values.get(FILTER).equals("DESC") && !values.get(FILTER).equals("ASC")) {
				session.setAttribute(USER_FILTER, values.get(FILTER));
			} else {
				session.setAttribute(DATE_FILTER, values.get(FILTER));
			}
		}
	}

	private List<Object[]> getCompanyNotes(long companyId, HttpSession session, PersistenceInterface pi) {
		String userRoles, sql;

		userRoles = null;
		sql = "select n.id, n.creationdate, n.notes, u.username, u.id as userid from notes n " +
			  "inner join users u on u.id=n.user_id " +
			  "inner join billablegroups_notes bn on bn.notes_id=n.id " +
			  "where bn.billablegroups_id = " + companyId;

		//Looking for appropriate users
		if (session.getAttribute(USER_FILTER).equals("Employees")) {
			userRoles = "'admin', 'employee', 'employeeadmin'";
		} else if (session.getAttribute(USER_FILTER).equals("InspectorLab")) {
			userRoles = "'inspectorLabAdmin', 'inspectorLab'";
		} else if (session.getAttribute(USER_FILTER).equals("Admin")) {
			userRoles = "'admin'";
		}

		if (userRoles != null) {
			sql += " and u.role in (" + userRoles + ")";
		}
		// The direction comes straight from DATE_FILTER, which holds "DESC" unless a request set
		// it.
		sql += " order by n.creationdate " + session.getAttribute(DATE_FILTER);

		return pi.getSession().createSQLQuery(sql).list();
	}

	/**
	 * Posts are handled exactly like gets.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
