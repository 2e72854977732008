/*
 * Copies an existing record of getDesignatedClass() into a new one, on GET and POST alike, through
 * duplicate(). The record is read by the "id" parameter and copied field by field through
 * reflection. The copy is then saved and the PersistenceInterface closed. The page at getJsp() is
 * shown with a "message" on success and the errors map under "error". There is no form, so the
 * element and value methods return empty results.
 */
package net.rws.common.servlets;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.ValidationUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Copies the entity of getDesignatedClass() given by "id" into a new record, then forwards to
 * getJsp() with the outcome in "message" / "error".
 */
public abstract class GenericDuplicateObject extends GenericForm {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GenericDuplicateObject.class);

	protected abstract PersistenceInterface getPersistenceInterface();

	@Override
	protected abstract Class getDesignatedClass();

	protected abstract String getSubmitLabel();

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// No inputs: the request needs no confirmation and nothing is validated.
		return new ArrayList<Element>();
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return new HashMap<String, Object>();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		duplicate(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		duplicate(request, response);
	}

	private void duplicate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		// Read straight from the request parameters, not through getValuesMap, so a multipart body
		// is not parsed.
		String idText = request.getParameter("id");
		PersistenceInterface pi = null;
		try {
			pi = getPersistenceInterface();
			// An id that isn't a valid long skips the lookup and is reported as "*Record not
			// found".
			Object original = ValidationUtility.isValidLong(idText)
					? DatabaseRoutines.getObjectById(pi, Long.parseLong(idText.trim()), getDesignatedClass()) : null;
			if (original == null) {
				errors.put("error", "*Record not found");
			} else {
				DBObject copy = copy(original, getDesignatedClass());
				// The && makes close() run only when save() succeeded, and both must return true
				// for a success message.
				if (pi.save(copy) && pi.close()) {
					log.info("Duplicated " + getDesignatedClass().getSimpleName() + " " + idText + " as " + copy.getId());
					request.setAttribute("message", "*Record duplicated " + copy.getId());
				} else {
					errors.put("error", "*Error duplicating record");
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// The map is set even when empty, so the page always finds an "error" attribute.
		request.setAttribute("error", errors);
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}

	/** A new object with the original's field values (its own collections) and no id. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static DBObject copy(Object original, Class clazz) {
		DBObject copy = EntityFields.newInstance(clazz);
		// Walks from the class up through its superclasses, stopping before Object, so inherited
		// fields are copied too.
		for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Static and final fields cannot or need not be set on the copy. Id fields are
				// left at their default so save() stores a new record rather than the original.
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || EntityFields.isId(field)) {
					continue;
				}
				field.setAccessible(true);
				try {
					Object value = field.get(original);
					// Each collection or map is copied into a new container so the two records do
					// not share one; the elements themselves are shared. List and Set are tested
					// before the general Collection case, so a Set becomes a HashSet rather than a
					// list.
					if (value instanceof List) {
						value = new ArrayList((List) value);
					} else if (value instanceof Set) {
						value = new HashSet((Set) value);
					} else if (value instanceof Map) {
						value = new LinkedHashMap((Map) value);
					} else if (value instanceof Collection) {
						value = new ArrayList((Collection) value);
					}
					field.set(copy, value);
				} catch (IllegalAccessException e) {
					// The field keeps its default value and copying goes on with the next field.
					log.error(e, e);
				}
			}
		}
		return copy;
	}
}
