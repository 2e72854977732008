package net.rws.common.servlets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.util.GenericExcelReader;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Base of the form servlets. A form is described by getPossibleElements(inputConditions); the
 * helpers read the posted values, validate them against the form's inputs and set the request
 * attributes /GenericForm.fjsp draws: "inputs", "values", "error", "message", "formAction",
 * "formName", "header", "description".
 */
public abstract class GenericForm extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GenericForm.class);

	/** The page that draws the forms. */
	public static final String JSP = "/GenericForm.fjsp";

	/** Name of the one-time token that detects a repeated post. */
	public static final String UNIQUE_SUBMIT_ID = "uniqueSubmitId";

	public static final String SERVER_TIME_STAMP = "serverTimeStamp";

	/** Request attribute caching the parsed post, so a multipart body is read once. */
	private static final String PARSED_VALUES = GenericForm.class.getName() + ".values";
	private static final String PARSED_ERRORS = GenericForm.class.getName() + ".errors";

	/** The form's elements for the given conditions. */
	protected abstract List<Element> getPossibleElements(Object inputConditions);

	/** The values the form shows for an object. */
	protected abstract Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request);

	protected Class getDesignatedClass() {
		return null;
	}

	protected String getFormName() {
		return getClass().getSimpleName();
	}

	/** The form's action; null posts to the requested URL. */
	protected String getFormAction() {
		return null;
	}

	protected String getHeader() {
		return null;
	}

	protected String getDescription() {
		return null;
	}

	/** The page the form is forwarded to. */
	protected String getJsp() {
		return JSP;
	}

	/** Upload limit in bytes per file. */
	protected int getMaxFileSize() {
		return 10000000;
	}

	/**
	 * Every posted parameter by name (the first non-empty value; empty ones are left out, so an
	 * unchecked box or a blank field has no key). An uploaded file comes as name + "fileBytes" and
	 * name + "fileName", as lists when several files share a name. Problems reading the post are
	 * added to errors.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getValuesMap(HttpServletRequest request, Map<String, String> errors) {
		Map<String, Object> cached = (Map<String, Object>) request.getAttribute(PARSED_VALUES);
		if (cached != null) {
			errors.putAll((Map<String, String>) request.getAttribute(PARSED_ERRORS));
			return new HashMap<String, Object>(cached);
		}
		Map<String, Object> values = new HashMap<String, Object>();
		Map<String, String> readErrors = new HashMap<String, String>();
		if (ServletFileUpload.isMultipartContent(request)) {
			readMultipart(request, values, readErrors);
		} else {
			for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
				for (String value : parameter.getValue()) {
					if (value != null && value.length() > 0) {
						values.put(parameter.getKey(), value);
						break;
					}
				}
			}
		}
		request.setAttribute(PARSED_VALUES, new HashMap<String, Object>(values));
		request.setAttribute(PARSED_ERRORS, readErrors);
		errors.putAll(readErrors);
		return values;
	}

	/** The same, for callers collecting the errors in a map of Objects. */
	protected Map<String, Object> getValuesMap(HttpServletRequest request, HashMap<String, Object> errors) {
		Map<String, String> readErrors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, readErrors);
		errors.putAll(readErrors);
		return values;
	}

	private void readMultipart(HttpServletRequest request, Map<String, Object> values, Map<String, String> errors) {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setFileSizeMax(getMaxFileSize());
		upload.setHeaderEncoding("UTF-8");
		List<FileItem> items = null;
		try {
			items = upload.parseRequest(request);
			for (FileItem item : items) {
				String name = item.getFieldName();
				if (item.isFormField()) {
					String value = item.getString("UTF-8");
					if (value.length() > 0 && !values.containsKey(name)) {
						values.put(name, value);
					}
				} else if (item.getSize() > 0) {
					addFile(values, name + "fileBytes", item.get());
					addFile(values, name + "fileName", item.getName());
				}
			}
		} catch (FileUploadBase.FileSizeLimitExceededException e) {
			log.warn(e.getMessage());
			errors.put(e.getFieldName() != null ? e.getFieldName() : "error",
					"*File is larger than " + getMaxFileSize() + " bytes");
		} catch (FileUploadException e) {
			log.error(e, e);
			errors.put("error", "*The upload could not be read");
		} catch (IOException e) {
			log.error(e, e);
			errors.put("error", "*The upload could not be read");
		} finally {
			if (items != null) {
				for (FileItem item : items) {
					item.delete();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void addFile(Map<String, Object> values, String key, Object value) {
		Object existing = values.get(key);
		if (existing == null) {
			values.put(key, value);
		} else if (existing instanceof List) {
			((List<Object>) existing).add(value);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(existing);
			list.add(value);
			values.put(key, list);
		}
	}

	/**
	 * Field name to message for every input of the form (nested ones too) whose value is missing
	 * while required, or fails its validation.
	 */
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = new LinkedHashMap<String, String>();
		for (Input input : getInputs(getPossibleElements(inputConditions))) {
			if (input.getName() == null || input instanceof Submit || input.isReadOnly()) {
				continue;
			}
			String error = input.validate(values);
			if (error != null) {
				errors.put(input.getName(), error);
			}
		}
		return errors;
	}

	/** Every Input in the elements, depth first. */
	static List<Input> getInputs(List<Element> elements) {
		List<Input> inputs = new ArrayList<Input>();
		if (elements != null) {
			for (Element element : elements) {
				if (element instanceof Input) {
					inputs.add((Input) element);
				}
				if (element != null && !(element instanceof Input)) {
					inputs.addAll(getInputs(element.getElements()));
				}
			}
		}
		return inputs;
	}

	/** Sets the attributes the form page needs besides inputs and values. */
	protected void setRequiredAttributes(HttpServletRequest request, Object inputConditions, String formAction,
			String formName, String header) {
		request.setAttribute("inputConditions", inputConditions);
		request.setAttribute("formAction", formAction != null ? formAction : request.getRequestURI());
		request.setAttribute("formName", formName);
		request.setAttribute("header", header);
	}

	protected void setRequiredAttributes(HttpServletRequest request, Object inputConditions, String formAction,
			String formName, String header, String description) {
		setRequiredAttributes(request, inputConditions, formAction, formName, header);
		setDescription(request, description);
	}

	/** "inputs": the elements of getPossibleElements(inputConditions). */
	protected void setInputsAttribute(HttpServletRequest request, Object inputConditions) {
		request.setAttribute("inputs", getPossibleElements(inputConditions));
	}

	protected void setValuesAttribute(HttpServletRequest request, Map<?, ?> values) {
		request.setAttribute("values", values);
	}

	protected void setDescription(HttpServletRequest request, String description) {
		request.setAttribute("description", description);
	}

	/** The first element of that name, searched inside Tables and MultiElements too; null if none. */
	public static Element getElement(String name, List<Element> elements) {
		if (elements == null || name == null) {
			return null;
		}
		for (Element element : elements) {
			if (element == null) {
				continue;
			}
			if (name.equals(element.getName())) {
				return element;
			}
			if (!(element instanceof Input)) {
				Element found = getElement(name, element.getElements());
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Removes the first element of that name wherever it is nested; nothing when there is none. */
	public static void removeElement(String name, List<Element> elements) {
		removeFirst(name, elements);
	}

	/** Removes the first element of that name, depth first; false when there is none. */
	private static boolean removeFirst(String name, List<Element> elements) {
		if (elements == null || name == null) {
			return false;
		}
		for (int i = 0; i < elements.size(); i++) {
			Element element = elements.get(i);
			if (element == null) {
				continue;
			}
			if (name.equals(element.getName())) {
				elements.remove(i);
				return true;
			}
			if (!(element instanceof Input) && removeFirst(name, element.getElements())) {
				return true;
			}
		}
		return false;
	}

	/** Numbers the inputs' tabindex in list order. */
	protected void setTabOrder(List<Element> elements) {
		int index = 1;
		for (Input input : getInputs(elements)) {
			if (!(input instanceof Hidden)) {
				input.getAttributes().put("tabindex", "" + index++);
			}
		}
	}

	/** Puts a new one-time token into values (for getUniqueSubmitElements) and into the session. */
	protected void setUniqueSubmitValues(Map<String, Object> values, HttpSession session) {
		String token = UUID.randomUUID().toString();
		values.put(UNIQUE_SUBMIT_ID, token);
		session.setAttribute(UNIQUE_SUBMIT_ID, token);
	}

	/** True when the posted token is not the session's current one: the post was already handled. */
	protected boolean isReload(Map<String, Object> values, HttpSession session) {
		Object posted = values.get(UNIQUE_SUBMIT_ID);
		Object current = session.getAttribute(UNIQUE_SUBMIT_ID);
		return posted != null && current != null && !posted.equals(current);
	}

	/** The hidden input carrying the one-time token. */
	protected List<Element> getUniqueSubmitElements() {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Hidden(UNIQUE_SUBMIT_ID, "", false, Input.Validation.STRING, "", ""));
		return elements;
	}

	/** The server's time to the millisecond, as text FormatUtility.getDateTimeFromString reads, for the "serverTimeStamp" hidden input. */
	protected String getServerTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	protected Element getServerTimeStampHidden() {
		return new Hidden(SERVER_TIME_STAMP, "", false, Input.Validation.STRING, "", "");
	}

	/** Name of an entity field's input: simple class name + field name. */
	public static String getFieldName(String fieldName, Class clazz) {
		return clazz.getSimpleName() + fieldName;
	}

	/** Rows of an uploaded .xls keyed by upper-case header; null when there is no readable file. */
	public static List<Map<String, String>> getExcelRows(String fieldName, byte[] file) {
		if (file == null) {
			return null;
		}
		try {
			return new GenericExcelReader().getRowMaps(file);
		} catch (Exception e) {
			log.error("Unreadable excel file in " + fieldName, e);
			return null;
		}
	}

	/** Sets the form's attributes and forwards to getJsp(). */
	protected void showForm(HttpServletRequest request, HttpServletResponse response, Object inputConditions,
			Map<String, Object> values, Map<String, String> errors) throws ServletException, IOException {
		request.setAttribute("error", errors);
		setValuesAttribute(request, values);
		setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader(), getDescription());
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(getJsp()).forward(request, response);
	}
}
