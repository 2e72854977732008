package net.rws.common.servlets;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;

import org.apache.log4j.Logger;

/**
 * Creates an entity of getDesignatedClass() from a form built from its fields (@GenericConfig,
 * @Style). The form is [fields Table of label/input pairs, Submit]; inputConditions are
 * {request, designated class}.
 */
public abstract class GenericAddForm extends GenericForm {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GenericAddForm.class);

	/** A new PersistenceInterface on each call. */
	protected abstract PersistenceInterface getPersistenceInterface();

	@Override
	protected abstract Class getDesignatedClass();

	/** Label of the form's Submit. */
	protected abstract String getSubmitLabel();

	/** Lock the page while the form is submitted. */
	protected boolean isLockUI() {
		return true;
	}

	/** Defaults of a new object before it is shown or filled. */
	protected DBObject initializeObject(DBObject object) {
		return object;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		Object inputConditions = new Object[] { request, clazz };
		Map<String, Object> values = getFormValues(clazz, initializeObject(EntityFields.newInstance(clazz)), request);
		showForm(request, response, inputConditions, values, new HashMap<String, String>());
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		Object inputConditions = new Object[] { request, clazz };
		errors.putAll(validateInput(values, inputConditions));

		if (errors.isEmpty()) {
			PersistenceInterface pi = null;
			try {
				pi = getPersistenceInterface();
				DBObject formObject = getFormObject(clazz, values, request);
				alterObject(request, pi, values, formObject);
				saveObject(formObject, pi, errors, values, request);
				if (errors.isEmpty()) {
					log.info("New record created " + clazz.getSimpleName() + " " + formObject.getId());
					request.setAttribute("message", "*Record created " + formObject.getId());
					performAction(pi, formObject, null, errors, values, request);
					performActionPostSave(formObject, null, errors, values, request);
					values = new HashMap<String, Object>();
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		showForm(request, response, inputConditions, values, errors);
	}

	/** Saves the filled object; an error is reported when the save or the commit fails. */
	protected void saveObject(DBObject filledObject, PersistenceInterface pi, Map<String, String> errors,
			Map<String, Object> values, HttpServletRequest request) {
		if (!(pi.save(filledObject) && pi.close())) {
			log.error("Error saving " + filledObject.getClass().getName());
			errors.put("error", "*Error saving record");
		}
	}

	/** Changes the filled object before it is saved (uploads, related objects). */
	protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values,
			DBObject formObject) {
	}

	/** Further work after a successful save; may set "message" or add errors. */
	protected void performAction(PersistenceInterface pi, DBObject filledObject, DBObject existingObject,
			Map<String, String> errors, Map<String, Object> values, HttpServletRequest request) {
	}

	/** Runs after a successful save. */
	protected void performActionPostSave(DBObject formObject, DBObject existingObject, Map<String, String> errors,
			Map<String, Object> values, HttpServletRequest request) {
	}

	/** The object filled from the posted values. */
	protected DBObject getFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		return getGenericFormObject(clazz, values, request);
	}

	/** A new, initialized object of clazz with its editable fields set from the values. */
	protected DBObject getGenericFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		DBObject object = initializeObject(EntityFields.newInstance(clazz));
		for (Field field : EntityFields.fields(clazz)) {
			if (!EntityFields.isId(field) && EntityFields.kind(field) != null && EntityFields.isViewable(field, request)
					&& EntityFields.isEditable(field, request)) {
				EntityFields.setValue(object, field, clazz, getFieldName(field.getName(), clazz), values);
			}
		}
		return object;
	}

	/** The values the form shows for the object: its fields by input name, and "id". */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (object == null) {
			return values;
		}
		for (Field field : EntityFields.fields(clazz)) {
			if (!EntityFields.isId(field) && EntityFields.kind(field) != null) {
				EntityFields.putValue(values, field, object, getFieldName(field.getName(), clazz));
			}
		}
		if (object instanceof DBObject) {
			values.put("id", ((DBObject) object).getId());
		}
		return values;
	}

	/** [Table of label/input pairs of the viewable fields, Submit]. */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] conditions = (Object[]) inputConditions;
		HttpServletRequest request = (HttpServletRequest) conditions[0];
		Class clazz = (Class) conditions[1];
		List<Element> tableElements = new ArrayList<Element>();
		AutoCompleteArrays arrays = new AutoCompleteArrays();
		for (Field field : EntityFields.fields(clazz)) {
			if (EntityFields.isId(field) || EntityFields.kind(field) == null || !EntityFields.isViewable(field, request)) {
				continue;
			}
			boolean editable = EntityFields.isEditable(field, request);
			String name = getFieldName(field.getName(), clazz);
			Element input;
			if (EntityFields.kind(field) == EntityFields.Kind.BOOLEAN_LIST) {
				input = EntityFields.booleanList(field, clazz, name);
				if (!editable) {
					for (Element box : input.getElements()) {
						((Input) box).setReadOnly(true);
					}
				}
			} else {
				if (EntityFields.kind(field) == EntityFields.Kind.FILE && !editable) {
					continue;
				}
				Input fieldInput = EntityFields.input(field, clazz, name, false, arrays);
				if (fieldInput instanceof CheckBox) {
					// The label is in the cell before it.
					fieldInput.setLabel(null);
				}
				if (!editable) {
					fieldInput.setReadOnly(true);
					fieldInput.setRequired(false);
				}
				input = fieldInput;
			}
			tableElements.add(new Element(EntityFields.label(field), Element.Alignment.right));
			tableElements.add(input);
		}
		if (!arrays.getAutoCompleteArrays().isEmpty()) {
			tableElements.add(arrays);
		}
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Table(tableElements, 2));
		elements.add(new Submit("submit", getSubmitLabel() != null ? getSubmitLabel() : "Save", isLockUI()));
		return elements;
	}
}
