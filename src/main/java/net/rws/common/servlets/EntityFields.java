/*
 * Uses reflection on an entity class to drive generic forms: fields lists the fields a form can
 * show, kind picks an input kind from a @Style htmlType or from the Java type, and input or
 * booleanList build the matching inputs. putValue copies an entity field into the form's values
 * map and setValue copies it back, both switching on kind, so kind is the rule that reading and
 * writing share. A field without @GenericConfig falls back to DEFAULTS, and inRole decides viewing
 * and editing by role. Failures while reading options or converting values are logged; newInstance
 * wraps its failure in IllegalStateException.
 */
package net.rws.common.servlets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Id;
import javax.servlet.http.HttpServletRequest;

import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.annotations.GenericConfig;
import net.rws.common.annotations.Style;
import net.rws.common.data.DBObject;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.LOBWrapper;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateTimePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;

import org.apache.log4j.Logger;

/**
 * Reads an entity class's fields with their @GenericConfig/@Style settings, builds their inputs,
 * and copies values between entities and the form's values map. Used by the generic add, edit
 * and search forms.
 */
final class EntityFields {

	private static Logger log = Logger.getLogger(EntityFields.class);

	/**
	 * Reads the annotation off the single field of Defaults, so that config can hand out an
	 * annotation whose members all hold their declared defaults.
	 */
	private static final GenericConfig DEFAULTS = Defaults.class.getDeclaredFields()[0].getAnnotation(GenericConfig.class);

	/** Carries an annotation with every default value. */
	private static class Defaults {
		@GenericConfig
		Object defaults;
	}

	/**
	 * kind(field) maps a field to one of these kinds, and input, putValue and setValue each branch
	 * on it.
	 */
	enum Kind {
		TEXT, NUMBER, DECIMAL, BOOLEAN, DATE, DATE_TIME, ENUM, SELECT, AUTO_COMPLETE, BOOLEAN_LIST, FILE
	}

	private EntityFields() {
	}

	/**
	 * Never returns null, so callers can read config members without checking.
	 */
	static GenericConfig config(Field field) {
		GenericConfig config = field.getAnnotation(GenericConfig.class);
		return config != null ? config : DEFAULTS;
	}

	/**
	 * The instance fields of the class, superclass fields first, that a form can show (kind not
	 * null), plus the customClass ones.
	 */
	static List<Field> fields(Class clazz) {
		List<Field> fields = new ArrayList<Field>();
		// Recursion ends at Object, or at a null superclass, with an empty list.
		if (clazz == null || clazz == Object.class) {
			return fields;
		}
		// Superclass fields are added before the class's own, so inherited fields come first.
		fields.addAll(fields(clazz.getSuperclass()));
		for (Field field : clazz.getDeclaredFields()) {
			// Static and synthetic fields are skipped; a field with no kind is kept only when its
			// config sets customClass.
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
					&& (kind(field) != null || config(field).customClass())) {
				// Made accessible here so that the later field.get and field.set calls in putValue
				// and setValue also reach private fields.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	static boolean isId(Field field) {
		// A field counts as the id either through the JPA @Id annotation or by being named exactly
		// id.
		return field.isAnnotationPresent(Id.class) || "id".equals(field.getName());
	}

	/** The input kind for the field, or null when no form input fits its type. */
	static Kind kind(Field field) {
		Style style = field.getAnnotation(Style.class);
		String htmlType = style == null ? "" : style.htmlType();
		Class<?> type = field.getType();
		// An explicit htmlType is checked before the Java type, so a String field with htmlType
		// select becomes SELECT, not TEXT; booleanList and dateTime apply only to a Collection or
		// Date field, while select and autoComplete apply to any type.
		if ("booleanList".equals(htmlType) && Collection.class.isAssignableFrom(type)) {
			return Kind.BOOLEAN_LIST;
		}
		if ("select".equals(htmlType)) {
			return Kind.SELECT;
		}
		if ("autoComplete".equals(htmlType)) {
			return Kind.AUTO_COMPLETE;
		}
		if ("dateTime".equals(htmlType) && Date.class.isAssignableFrom(type)) {
			return Kind.DATE_TIME;
		}
		if (type == String.class) {
			return Kind.TEXT;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Kind.BOOLEAN;
		}
		// Only these whole-number types count; byte, char and any other unlisted type fall through
		// and get null.
		if (type == int.class || type == long.class || type == short.class || type == Integer.class
				|| type == Long.class || type == Short.class) {
			return Kind.NUMBER;
		}
		if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
			return Kind.DECIMAL;
		}
		// Checked after dateTime, so a Date without that htmlType is DATE; isAssignableFrom also
		// admits Date subclasses such as java.sql.Timestamp.
		if (Date.class.isAssignableFrom(type)) {
			return Kind.DATE;
		}
		if (type.isEnum()) {
			return Kind.ENUM;
		}
		if (type == byte[].class || ImageWrapper.class.isAssignableFrom(type) || LOBWrapper.class.isAssignableFrom(type)) {
			return Kind.FILE;
		}
		return null;
	}

	/** True when the request's user has one of the roles; {"*"} is everyone, {} no one. */
	static boolean inRole(String[] roles, HttpServletRequest request) {
		// An empty roles array never enters the loop and gives false; with a null request, "*"
		// still matches but no named role does.
		for (String role : roles) {
			if ("*".equals(role) || (request != null && request.isUserInRole(role))) {
				return true;
			}
		}
		return false;
	}

	static boolean isViewable(Field field, HttpServletRequest request) {
		return inRole(config(field).viewableRoles(), request);
	}

	static boolean isEditable(Field field, HttpServletRequest request) {
		GenericConfig config = config(field);
		// readOnly overrides the roles, so such a field is never editable.
		return !config.readOnly() && inRole(config.editableRoles(), request);
	}

	static String label(Field field) {
		String label = config(field).label();
		// An empty configured label falls back to one that FormatUtility derives from the field
		// name.
		return label.length() > 0 ? label : FormatUtility.getLabelFromFieldName(field.getName());
	}

	/** Option label to value, from @Style options/values or its optionsMethod/valuesMethod. */
	static Map<String, String> options(Field field, Class clazz) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		Style style = field.getAnnotation(Style.class);
		// Without @Style the map is empty but never null.
		if (style == null) {
			return options;
		}
		// A method name, when given, takes precedence over the literal array; labels and values
		// are then paired by index.
		List<String> labels = style.optionsMethod().length() > 0 ? invoke(clazz, style.optionsMethod())
				: Arrays.asList(style.options());
		List<String> values = style.valuesMethod().length() > 0 ? invoke(clazz, style.valuesMethod())
				: Arrays.asList(style.values());
		// Labels {"Red","Blue"} with values {"r"} give Red→r and Blue→Blue, because a missing or
		// null value defaults to its label. A null label becomes "", values beyond the labels are
		// ignored, and a repeated label keeps its first position but takes the last value.
		for (int i = 0; i < labels.size(); i++) {
			String label = labels.get(i) == null ? "" : labels.get(i);
			options.put(label, i < values.size() && values.get(i) != null ? values.get(i) : label);
		}
		return options;
	}

	/** The String[] or collection a method of the entity class returns. */
	private static List<String> invoke(Class clazz, String methodName) {
		List<String> result = new ArrayList<String>();
		try {
			// getMethod finds only public methods, including inherited ones, and here only those
			// taking no arguments.
			Method method = clazz.getMethod(methodName);
			// An instance method needs a fresh instance from the no-argument constructor; a static
			// method is called with a null target.
			Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
			Object value = method.invoke(target);
			// Arrays and collections are read item by item; any other result, null included,
			// yields no items.
			Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
					: value instanceof Collection ? (Collection<?>) value : Collections.emptyList();
			for (Object item : items) {
				result.add(item == null ? null : item.toString());
			}
		} catch (Exception e) {
			// A failure is logged and returns whatever was collected so far, often an empty list,
			// so the form gets fewer options instead of an exception.
			log.error("Cannot read options " + clazz.getName() + "." + methodName, e);
		}
		return result;
	}

	/** The input of an entity field named name, for an add/edit form (forSearch false) or a search. */
	static Input input(Field field, Class clazz, String name, boolean forSearch, AutoCompleteArrays arrays) {
		GenericConfig config = config(field);
		Style style = field.getAnnotation(Style.class);
		String label = label(field);
		// A search form never marks a field as required.
		boolean required = !forSearch && config.required();
		// For example, the label Zip gives the messages "*Zip is required" and "*Zip is not
		// valid".
		String requiredMessage = "*" + label + " is required";
		String invalidMessage = "*" + label + " is not valid";
		Validation validation = config.validation();
		Input input;
		// Callers pass only fields whose kind is not null; switching on a null kind throws
		// NullPointerException.
		switch (kind(field)) {
		case BOOLEAN:
			// A search needs three states, so a boolean becomes a select of "" (any), Yes and No
			// instead of a check box.
			if (forSearch) {
				Select select = new Select(name, label, false);
				select.getPossibleValues().put("", "");
				select.getPossibleValues().put("Yes", "true");
				select.getPossibleValues().put("No", "false");
				return select;
			}
			return new CheckBox(name, label);
		case NUMBER:
			// A configured validation wins; otherwise long fields validate as LONG and the other
			// whole-number types as INTEGER.
			Validation whole = field.getType() == long.class || field.getType() == Long.class ? Validation.LONG : Validation.INTEGER;
			input = new Text(name, label, required, validation != Validation.NONE ? validation : whole,
					requiredMessage, invalidMessage);
			break;
		case DECIMAL:
			input = new Text(name, label, required, validation != Validation.NONE ? validation : Validation.FLOAT,
					requiredMessage, invalidMessage);
			break;
		case DATE:
			return new DatePicker(name, label, required, requiredMessage, invalidMessage);
		case DATE_TIME:
			return new DateTimePicker(name, label, required, requiredMessage, invalidMessage);
		case ENUM:
		case SELECT:
			Select select = new Select(name, label, required, validation, requiredMessage, invalidMessage);
			// Enum options show toString() as the label but post name(), which setValue reads back
			// through Enum.valueOf; the leading empty option is added on add forms too.
			if (kind(field) == Kind.ENUM) {
				select.getPossibleValues().put("", "");
				for (Object constant : field.getType().getEnumConstants()) {
					select.getPossibleValues().put(constant.toString(), ((Enum<?>) constant).name());
				}
			} else {
				// A configured select gets an empty first option only on a search, so a search can
				// leave it unset.
				if (forSearch) {
					select.getPossibleValues().put("", "");
				}
				select.getPossibleValues().putAll(options(field, clazz));
			}
			return select;
		case AUTO_COMPLETE:
			// The option labels are registered under name + "Array", the same key given to the
			// AutoCompleteText, e.g. the name city uses cityArray; arrays must not be null for
			// this kind.
			arrays.getAutoCompleteArrays().put(name + "Array", new ArrayList<String>(options(field, clazz).keySet()));
			return new AutoCompleteText(name, label, required, validation, requiredMessage, invalidMessage, name + "Array");
		case BOOLEAN_LIST:
			// No single input exists for this kind; booleanList builds a table of check boxes
			// instead.
			return null;
		case FILE:
			if (forSearch) {
				// File fields get no search input.
				return null;
			}
			return new net.rws.common.html.File(name, label, required, validation, requiredMessage, invalidMessage);
		default:
			// A @Style height turns a text field into a textarea sized in pixels by width and
			// height; returning here skips the width handling below.
			if (!forSearch && style != null && style.height().length() > 0) {
				TextArea area = new TextArea(name, label, required, requiredMessage, invalidMessage, 0, 0);
				area.getAttributes().put("style", "width: " + style.width() + "px; height: " + style.height() + "px");
				return area;
			}
			input = new Text(name, label, required, validation != Validation.NONE ? validation : Validation.STRING,
					requiredMessage, invalidMessage);
		}
		// Only the Text inputs reach this point. A numeric width of 100 or more becomes pixels in
		// a style attribute, and a smaller one becomes a field width: "250" gives width: 250px,
		// while "20" gives setFieldWidth(20).
		if (style != null && ValidationUtility.isValidInteger(style.width())) {
			int width = Integer.parseInt(style.width());
			if (width >= 100) {
				input.getAttributes().put("style", "width: " + width + "px");
			} else {
				input.setFieldWidth(width);
			}
		}
		return input;
	}

	/** A table of one check box per option, named name + option, laid out in @Style width columns. */
	static Table booleanList(Field field, Class clazz, String name) {
		Style style = field.getAnnotation(Style.class);
		List<Element> boxes = new ArrayList<Element>();
		for (String option : options(field, clazz).keySet()) {
			boxes.add(new CheckBox(name + option, option));
		}
		// style is present, because kind gives BOOLEAN_LIST only with @Style; a non-numeric width
		// means one column. Check boxes are named name + option, e.g. tags and Red give tagsRed,
		// the same key that putValue and setValue use.
		int columns = ValidationUtility.isValidInteger(style.width()) ? Integer.parseInt(style.width()) : 1;
		Table table = new Table(boxes, columns);
		table.setName(name);
		return table;
	}

	/** The field's value as the form shows it; put under name (booleanList: one entry per checked option). */
	static void putValue(Map<String, Object> values, Field field, Object object, String name) {
		Object value;
		try {
			value = field.get(object);
		} catch (IllegalAccessException e) {
			return;
		}
		// A null field value puts nothing, so the key stays absent from the map.
		if (value == null) {
			return;
		}
		switch (kind(field)) {
		case FILE:
			// File contents are never copied into the form's values.
			return;
		case BOOLEAN_LIST:
			// Each item marks name + item as checked; this matches booleanList's names when the
			// items are option labels, e.g. the item Red sets tagsRed to TRUE.
			for (Object item : (Collection<?>) value) {
				values.put(name + item, Boolean.TRUE);
			}
			return;
		case ENUM:
			// Enums are stored by name(), the same value the enum select posts.
			values.put(name, ((Enum<?>) value).name());
			return;
		case SELECT:
		case AUTO_COMPLETE:
			if (!(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum)) {
				// Entity values are shown by the form's own getFormValues.
				return;
			}
			values.put(name, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
			return;
		default:
			// Other kinds put the raw object, such as a Date or Number, and leave formatting to
			// the input.
			values.put(name, value);
		}
	}

	/** Sets the field of object from the form's value under name; a value the type cannot take is logged and skipped. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void setValue(Object object, Field field, Class clazz, String name, Map<String, Object> values) {
		Class<?> type = field.getType();
		Object raw = values.get(name);
		// Uploaded bytes and multi-valued List entries are not read as text; text is null for
		// them.
		String text = raw instanceof byte[] || raw instanceof List ? null : Element.getValueString(values, name);
		// Text that is blank or only whitespace counts as absent.
		boolean present = text != null && text.trim().length() > 0;
		try {
			switch (kind(field)) {
			case BOOLEAN:
				// True when the key is present and its text is not "false" in any case: a missing
				// key gives false, "on" gives true, and the search select's "false" gives false.
				field.set(object, values.containsKey(name) && !"false".equalsIgnoreCase(text));
				return;
			case BOOLEAN_LIST:
				List<String> checked = new ArrayList<String>();
				for (String option : options(field, clazz).keySet()) {
					if (values.containsKey(name + option)) {
						checked.add(option);
					}
				}
				// An existing collection is cleared and refilled in place, keeping its own type; a
				// null collection is replaced by an ArrayList of the checked labels.
				Collection collection = (Collection) field.get(object);
				if (collection != null) {
					collection.clear();
					collection.addAll(checked);
				} else {
					field.set(object, checked);
				}
				return;
			case FILE:
				// The upload arrives under name + "fileBytes" and name + "fileName", each either a
				// single value or a List whose first entry is used.
				Object bytes = values.get(name + "fileBytes");
				if (bytes instanceof List) {
					bytes = ((List<?>) bytes).isEmpty() ? null : ((List<?>) bytes).get(0);
				}
				// Without new bytes the field is left unchanged, so saving without an upload keeps
				// the stored file.
				if (bytes instanceof byte[]) {
					Object fileName = values.get(name + "fileName");
					String file = fileName instanceof List ? (String) ((List<?>) fileName).get(0) : (String) fileName;
					// The field type picks the form: byte[] takes the bytes directly, while
					// ImageWrapper or LOBWrapper wrap them together with the file name.
					field.set(object, type == byte[].class ? bytes
							: ImageWrapper.class.isAssignableFrom(type) ? new ImageWrapper((byte[]) bytes, file)
									: new LOBWrapper((byte[]) bytes, false, file));
				}
				return;
			case TEXT:
				// Text is stored untrimmed, and blank text becomes null.
				field.set(object, present ? text : null);
				return;
			case NUMBER:
			case DECIMAL:
				// Blank input nulls a wrapper type but leaves a primitive at its current value,
				// since null cannot be stored there; a bad number throws NumberFormatException, a
				// subclass of IllegalArgumentException, which is caught below.
				if (present) {
					field.set(object, number(type, text.trim()));
				} else if (!type.isPrimitive()) {
					field.set(object, null);
				}
				return;
			case DATE:
				field.set(object, present ? FormatUtility.getDateFromField(text.trim()) : null);
				return;
			case DATE_TIME:
				field.set(object, present ? FormatUtility.getDateTimeFromString(text.trim()) : null);
				return;
			case ENUM:
				// Enum.valueOf expects the constant's name(), which is what the enum select posts.
				field.set(object, present ? Enum.valueOf((Class<Enum>) type, text.trim()) : null);
				return;
			default:
				// A select or auto-complete over a String (other types are set by the form's alterObject).
				if (type == String.class) {
					field.set(object, present ? text : null);
				}
			}
		} catch (IllegalArgumentException e) {
			// Conversion failures, such as a bad number or an unknown enum name, are logged as
			// warnings and leave the field as it was.
			log.warn("Value " + text + " not usable for " + field.getName() + ": " + e.getMessage());
		} catch (IllegalAccessException e) {
			log.error(e, e);
		}
	}

	/**
	 * Picks the parser by field type; anything not int, long, short or float goes to
	 * Double.valueOf. For an int field, "1.5" fails in Integer.valueOf with NumberFormatException.
	 */
	private static Object number(Class<?> type, String text) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		}
		return Double.valueOf(text);
	}

	/** A new instance of the entity class. */
	static DBObject newInstance(Class clazz) {
		try {
			java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
			// setAccessible allows a private no-argument constructor; any failure, including a
			// missing constructor or a class that is not a DBObject, becomes
			// IllegalStateException.
			constructor.setAccessible(true);
			return (DBObject) constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + clazz.getName(), e);
		}
	}
}
