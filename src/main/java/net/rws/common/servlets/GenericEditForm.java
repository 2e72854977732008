/*
 * Edits a stored record of getDesignatedClass(), reusing the add form's field inputs with the
 * record's "id" added as a hidden input. GET loads the record and draws its values while the
 * PersistenceInterface is open. POST loads it again and validates the posted values. On success it
 * builds a fresh object from them, runs alterObject and copies the editable fields onto the loaded
 * record through mergeDBObjects, then saves that record. inputConditions are {request, class, id,
 * existing}. A missing record ends either request with "*Record not found" and no inputs.
 */
package net.rws.common.servlets;

import java.io.IOException;
import java.lang.reflect.Field;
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
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Edits an existing entity of getDesignatedClass() ("id" parameter). The form is
 * [fields Table, Submit, Hidden "id"]; inputConditions are {request, designated class, id,
 * existing object}.
 */
public abstract class GenericEditForm extends GenericAddForm {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GenericEditForm.class);

	/** Id of the object to edit: the "id" value or parameter (0 when there is none). */
	protected long getId(HttpServletRequest request, Map<String, Object> values) {
		// doGet passes null values, so there only the request parameter counts. In doPost a posted
		// "id" wins. An invalid or absent id gives 0.
		String id = values != null && values.get("id") != null ? values.get("id").toString() : request.getParameter("id");
		return ValidationUtility.isValidLong(id) ? Long.parseLong(id.trim()) : 0L;
	}

	protected DBObject getExistingObject(PersistenceInterface pi, long id) {
		// The lookup is made with whatever id is given, including 0 when none was readable.
		return (DBObject) DatabaseRoutines.getObjectById(pi, id, getDesignatedClass());
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		Map<String, String> errors = new HashMap<String, String>();
		PersistenceInterface pi = null;
		try {
			pi = getPersistenceInterface();
			long id = getId(request, null);
			DBObject existing = getExistingObject(pi, id);
			// After forwarding to the not-found page, the return still passes through the finally
			// block, which closes the PersistenceInterface.
			if (existing == null) {
				showNotFound(request, response, errors);
				return;
			}
			Object inputConditions = new Object[] { request, clazz, id, existing };
			// The form is built while the object's session is open.
			showForm(request, response, inputConditions, getFormValues(clazz, existing, request), errors);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		try {
			pi = getPersistenceInterface();
			long id = getId(request, values);
			DBObject existing = getExistingObject(pi, id);
			if (existing == null) {
				showNotFound(request, response, errors);
				return;
			}
			Object inputConditions = new Object[] { request, clazz, id, existing };
			errors.putAll(validateInput(values, inputConditions));
			// Fixed before saving: errors that saveObject adds later do not change the attributes
			// already prepared for the page.
			boolean saving = errors.isEmpty();
			DBObject formObject = null;
			if (saving) {
				formObject = getFormObject(clazz, values, request);
				alterObject(request, pi, values, formObject);
				// The values-taking overload is called. By default it passes to the four-argument
				// one and from there to mergeGenericDBObjects, so a subclass may override at
				// either level.
				mergeDBObjects(clazz, existing, formObject, request, values);
			}
			// The inputs are built before the save closes the session, as they may read the object.
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			// These are the same attributes showForm sets, set by hand here because forwarding
			// must wait until after the save.
			setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader(), getDescription());
			setInputsAttribute(request, inputConditions);
			if (saving) {
				// The loaded record is saved, not formObject; formObject only carries the posted
				// values into the merge.
				saveObject(existing, pi, errors, values, request);
				if (errors.isEmpty()) {
					log.info("Record updated " + clazz.getSimpleName() + " " + existing.getId());
					request.setAttribute("message", "*Record updated");
					// Only performActionPostSave runs after an edit; performAction is not called
					// here.
					performActionPostSave(formObject, existing, errors, values, request);
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Forwarding happens after the finally block, once the PersistenceInterface is closed.
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}

	private void showNotFound(HttpServletRequest request, HttpServletResponse response, Map<String, String> errors)
			throws ServletException, IOException {
		errors.put("error", "*Record not found");
		request.setAttribute("error", errors);
		// No inputConditions and no description are set, as there is no record to describe.
		setRequiredAttributes(request, null, getFormAction(), getFormName(), getHeader());
		// An empty list, so the page draws no fields.
		request.setAttribute("inputs", new java.util.ArrayList<Element>());
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}

	/** Copies the editable fields of the form object onto the existing one. */
	protected void mergeDBObjects(Class designatedClass, DBObject existingObject, DBObject formObject,
			HttpServletRequest request) {
		mergeGenericDBObjects(designatedClass, existingObject, formObject, request);
	}

	/**
	 * By default the values are ignored.
	 */
	protected void mergeDBObjects(Class designatedClass, DBObject existingObject, DBObject formObject,
			HttpServletRequest request, Map<String, Object> values) {
		mergeDBObjects(designatedClass, existingObject, formObject, request);
	}

	/**
	 * Copies every field the request's user may see and edit from form to existing; a file field
	 * without an upload keeps the existing file.
	 */
	@SuppressWarnings("unchecked")
	public static void mergeGenericDBObjects(Class designatedClass, DBObject existingObject, DBObject formObject,
			HttpServletRequest request) {
		for (Field field : EntityFields.fields(designatedClass)) {
			// The same test as getGenericFormObject, so only fields filled from the post are
			// merged; id fields are never overwritten.
			if (EntityFields.isId(field) || EntityFields.kind(field) == null || !EntityFields.isViewable(field, request)
					|| !EntityFields.isEditable(field, request)) {
				continue;
			}
			try {
				Object value = field.get(formObject);
				// A file field the user did not upload is null in formObject; skipping it keeps
				// the stored file.
				if (EntityFields.kind(field) == EntityFields.Kind.FILE && value == null) {
					continue;
				}
				Object existing = field.get(existingObject);
				if (existing instanceof java.util.Collection && value instanceof java.util.Collection) {
					// The loaded collection is kept and refilled.
					((java.util.Collection<Object>) existing).clear();
					((java.util.Collection<Object>) existing).addAll((java.util.Collection<?>) value);
				} else {
					// Used as well when only one side is a collection, for example a null stored
					// collection, which is then replaced by the posted one.
					field.set(existingObject, value);
				}
			} catch (IllegalAccessException e) {
				// The field keeps its stored value and the merge goes on.
				log.error(e, e);
			}
		}
	}

	/** The add form's elements followed by the hidden "id". */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// Required and validated as LONG, so a post without a numeric id fails validateInput.
		elements.add(new Hidden("id", "", true, Input.Validation.LONG, "", ""));
		return elements;
	}
}
