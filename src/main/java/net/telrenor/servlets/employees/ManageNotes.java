/*
 * Shows the notes attached to one residential property and lets the author of a note, or an admin,
 * edit or delete it before the list is rebuilt. Property and note ids come from the request values
 * and the acting user from the session. The edit or delete runs first, then each note becomes one
 * row array for the JSP. POST is handled exactly as GET.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Notes;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

public class ManageNotes extends GenericForm {

	private static final long serialVersionUID = 8854884297486345684L;
	
	private static final String DEFAULT_JSP = "/isg/employees/ManageNotes.jsp";
	public static final String VALUE = "value";
	public static final String ACTION = "action";
	public static final String ACTION_EDIT = "Edit";
	public static final String ACTION_DELETE = "Delete";
	public static final String ALLOW_ACTIONS = "allowActions";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		// Invalid or missing ids become 0.
		long propertyId = ValidationUtility.isValidLong((String) values.get("propertyId")) ? Long.parseLong((String) values.get("propertyId")) : 0;
		long id = ValidationUtility.isValidLong((String) values.get("id")) ? Long.parseLong((String) values.get("id")) : 0;
		
		PersistenceInterface pi = null;
		
		ResidentialProperty property = null;
		
		// Requires the user id in the session; unboxing a missing attribute throws.
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
		
		request.setAttribute("propertyId", propertyId);
		
		try {
			pi = new PersistenceInterface();
			
			property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			// An unknown property gets a 404 response; the finally block still closes pi.
			if(property == null){
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			if(ACTION_EDIT.equals(request.getParameter(ACTION))){
				Notes editNotes = DatabaseRoutines.getObjectById(pi, id, Notes.class);
				String value = (String) values.get(VALUE);
				// Edits only when the note exists, the new text is a valid string, and the user is
				// an admin or the note's author; otherwise the request falls through to the
				// listing unchanged.
				if(editNotes != null && ValidationUtility.isValidString(value)
						&& (request.isUserInRole("admin") || editNotes.getUser().getId() == userId)){
					editNotes.setNotes(value);
				}
			}else if(ACTION_DELETE.equals(request.getParameter(ACTION))){
				Notes deleteNotes = DatabaseRoutines.getObjectById(pi, id, Notes.class);
				if(deleteNotes != null && (request.isUserInRole("admin") || deleteNotes.getUser().getId() == userId)){
					// The note is removed from the property's list as well as deleted, so the
					// listing below no longer includes it.
					property.getNotes().remove(deleteNotes);
					pi.delete(deleteNotes);
				}
			}
			
			values = new HashMap<String, Object>();
			for(int i = 0; i < property.getNotes().size(); i++){
				Notes notes = property.getNotes().get(i);
				// Each row is {author and formatted creation time joined by <br/>, note text, id
				// as a string, whether this user may edit or delete it}, stored under
				// propertyNotes0, propertyNotes1 and so on.
				values.put("propertyNotes" + i, new Object[]{notes.getUser().getUserName() + "<br/>" + 
																	FormatUtility.getDateTimeString(notes.getCreationDate()),
														notes.getNotes(),
														String.valueOf(notes.getId()),
														request.isUserInRole("admin") || notes.getUser().getId() == userId});
			}
			
			request.setAttribute("values", values);
			
			
		} finally {
			if(pi != null){
				pi.close();
			}
		}
		
		request.getRequestDispatcher(DEFAULT_JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// The page renders from the values attribute, so no generic form values or elements are
		// supplied.
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
