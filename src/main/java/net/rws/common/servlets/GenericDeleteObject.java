/*
 * Deletes one stored record of getDesignatedClass() in two steps. A GET takes the "id" parameter
 * and shows a confirmation holding it in a hidden input. The POST validates that input, loads the
 * object, runs alterObject, deletes it and closes the PersistenceInterface. It then redraws the
 * form. Both methods build inputConditions as {request, class, id, deleted}, and
 * getPossibleElements reads them by those positions.
 */
package net.rws.common.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.ValidationUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Deletes an entity of getDesignatedClass(): GET ?id= asks for confirmation, the POST deletes it.
 * inputConditions are {request, designated class, id, deleted}.
 */
public abstract class GenericDeleteObject extends GenericForm {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GenericDeleteObject.class);

	protected abstract PersistenceInterface getPersistenceInterface();

	/** Label of the confirming Submit; null gives "Delete". */
	protected abstract String getSubmitLabel();

	/** Runs before the object is deleted. */
	protected void alterObject(PersistenceInterface pi, DBObject object) {
	}

	/**
	 * Only the "id" key is filled, and only for a DBObject; any other object, or null, gives an
	 * empty map.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (object instanceof DBObject) {
			values.put("id", ((DBObject) object).getId());
		}
		return values;
	}

	/** The confirmation, or nothing once the object is deleted. */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] conditions = (Object[]) inputConditions;
		List<Element> elements = new ArrayList<Element>();
		// conditions[3] is the deleted flag. Once it is true the page has no inputs, so the same
		// record cannot be confirmed twice.
		if (!Boolean.TRUE.equals(conditions[3])) {
			String what = conditions[1] == null ? "record" : ((Class) conditions[1]).getSimpleName();
			elements.add(new Element("Delete " + what + " " + conditions[2] + "?"));
			// This required LONG input is what validateInput checks on the POST. A missing or
			// non-numeric id yields "*No record selected".
			elements.add(new Hidden("id", "", true, Input.Validation.LONG, "*No record selected", "*No record selected"));
			elements.add(new Submit("submit", getSubmitLabel() != null ? getSubmitLabel() : "Delete"));
		}
		return elements;
	}

	private static long getId(Map<String, Object> values, HttpServletRequest request) {
		// A posted "id" value wins over the URL parameter. Text that isn't a valid long, or no id
		// at all, gives 0: "abc" becomes 0.
		String id = values.get("id") != null ? values.get("id").toString() : request.getParameter("id");
		return ValidationUtility.isValidLong(id) ? Long.parseLong(id.trim()) : 0L;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> values = new HashMap<String, Object>();
		// At GET time values is still empty, so the id always comes from the request parameter.
		long id = getId(values, request);
		values.put("id", id);
		showForm(request, response, new Object[] { request, getDesignatedClass(), id, false }, values,
				new HashMap<String, String>());
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		long id = getId(values, request);
		boolean deleted = false;
		// The conditions pass deleted=false so the confirmation inputs, including the hidden id,
		// exist to be validated.
		errors.putAll(validateInput(values, new Object[] { request, clazz, id, false }));
		if (errors.isEmpty()) {
			PersistenceInterface pi = null;
			try {
				pi = getPersistenceInterface();
				// With no designated class the lookup is skipped and the request ends as "*Record
				// not found".
				DBObject object = clazz == null ? null : (DBObject) DatabaseRoutines.getObjectById(pi, id, clazz);
				if (object == null) {
					errors.put("error", "*Record not found");
				} else {
					alterObject(pi, object);
					pi.delete(object);
					// Success is decided by close() returning true; the result of delete() itself
					// is not checked.
					deleted = pi.close();
					if (deleted) {
						log.info("Deleted " + clazz.getSimpleName() + " " + id + " by " + request.getRemoteUser());
						request.setAttribute("message", "*Record deleted " + id);
					} else {
						errors.put("error", "*Error deleting record");
					}
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		// The flag passed here decides whether the confirmation is drawn again.
		showForm(request, response, new Object[] { request, clazz, id, deleted }, values, errors);
	}
}
