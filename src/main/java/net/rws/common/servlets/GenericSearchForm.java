/*
 * Builds a search page over the entity class a subclass names. A GET searches with
 * getInitialValues; a POST first parses and validates the submitted fields, and both then go
 * through search. search turns the values into restriction criteria, adds ordering and
 * projections, and runs one query for the current page and one for the total count over the same
 * restrictions. It hands the outcome to showForm as an Object[], and getPossibleElements reads
 * positions 2 to 5 of that array (results, total, first result, page size) back to draw the
 * results table. The projection order in search and the column order in getResultsTable both come
 * from resultFields, so the two must stay in step.
 */
package net.rws.common.servlets;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

/**
 * Searches getDesignatedClass() by its searchAble fields and lists the showInResults fields of the
 * matches, a page at a time. The form is [search fields Table, Submit, results Table]; the search
 * fields are named as on the add and edit forms (getFieldName: simple class name + field name),
 * a date field by its field name + "Begin" / + "End".
 */
public abstract class GenericSearchForm extends GenericForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Request field names shared by the hidden first-result input, the page-size select, the
	 * Search button script and pageButton; renaming one alone breaks paging.
	 */
	public static final String FIRST_RESULT = "firstResult";
	public static final String MAX_RESULTS = "maxResults";
	/**
	 * Page size used when maxResults is absent or rejected by number; it matches the first option
	 * of the page-size select.
	 */
	private static final int DEFAULT_MAX_RESULTS = 25;

	/**
	 * search calls this once per search that runs and closes the returned interface after the form
	 * is shown.
	 */
	protected abstract PersistenceInterface getPersistenceInterface();

	@Override
	protected abstract Class getDesignatedClass();

	/** The class searched instead of the designated class; null searches the designated class. */
	protected Class getSearchClass() {
		return null;
	}

	/** Input for an enum field; null gives a select of its constants. */
	protected Element getEnumerationInput(String name, Class clazz) {
		return null;
	}

	/** URL prefix, ending in "id=", of a result's page; null for none. */
	protected String getViewAction() {
		return null;
	}

	/** URL prefix, ending in "id=", deleting a result; null for none. */
	protected String getDeleteAction() {
		return null;
	}

	/** Values of the first display, which is also searched. */
	protected Map<String, Object> getInitialValues(HttpServletRequest request) {
		return new HashMap<String, Object>();
	}

	/** Constraints of a customClass (or entity-typed) search field. */
	protected List<SearchCriteria> getCustomClassSearchConstraints(String value, Field field) {
		return new ArrayList<SearchCriteria>();
	}

	/** The ordering of the results. */
	protected List<SearchCriteria> getOrderByConstraints(Map<String, Object> values) {
		return new ArrayList<SearchCriteria>();
	}

	/** HTML of a result's first cell. */
	protected String getViewElementContent(Object id) {
		String text = FormatUtility.getHtmlString("" + id);
		// With a view action such as "view?id=" and id 7, the cell links to "view?id=7"; only the
		// shown text goes through getHtmlString.
		return getViewAction() == null ? text : "<a href=\"" + getViewAction() + id + "\">" + text + "</a>";
	}

	/** HTML of a result's first cell; row holds the id and then the shown fields. */
	protected String getViewElementContent(Object id, Object[] row) {
		// A subclass can override this to build the cell from the shown fields; the default uses
		// only the id.
		return getViewElementContent(id);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return new HashMap<String, Object>();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The first display runs a search right away with no errors, so results appear before
		// anything is submitted.
		search(request, response, getInitialValues(request), new HashMap<String, String>());
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		// Parsing errors and validation errors go into one map; any entry stops the query in
		// search, but the form is still shown with the entered values.
		Map<String, Object> values = getValuesMap(request, errors);
		errors.putAll(validateInput(values, new Object[] { request, getDesignatedClass() }));
		search(request, response, values, errors);
	}

	private void search(HttpServletRequest request, HttpServletResponse response, Map<String, Object> values,
			Map<String, String> errors) throws ServletException, IOException {
		Class clazz = getDesignatedClass();
		// Stays a two-element array when there are errors, which getPossibleElements treats as no
		// search, so no results table is drawn.
		Object inputConditions = new Object[] { request, clazz };
		PersistenceInterface pi = null;
		try {
			if (errors.isEmpty()) {
				Class searchClass = getSearchClass() != null ? getSearchClass() : clazz;
				// Paging values go through number, so a missing, negative or non-integer value
				// falls back to 0 or to the default page size.
				int firstResult = number(values.get(FIRST_RESULT), 0);
				int maxResults = number(values.get(MAX_RESULTS), DEFAULT_MAX_RESULTS);
				// Order matters: restrictions, then ordering, then the id projection, then one
				// projection per result field, so each row holds the id at index 0 and
				// resultFields().get(i) at index i + 1, as getResultsTable expects.
				List<SearchCriteria> constraints = createSearchConstraints(values);
				constraints.addAll(getOrderByConstraints(values));
				constraints.add(new SearchCriteria("id", "", searchTypes.PROJECTION));
				for (Field field : resultFields()) {
					constraints.add(new SearchCriteria(field.getName(), "", searchTypes.PROJECTION));
				}
				pi = getPersistenceInterface();
				List<?> results = pi.searchClassByCriteria(searchClass, constraints, maxResults, firstResult);
				// The count query rebuilds the restrictions without ordering or projections, so
				// the total counts every match, not just this page.
				List<?> count = pi.searchClassByCriteria(searchClass, createSearchConstraintsCount(values));
				// A missing, empty or non-numeric count result gives a total of 0.
				long total = count != null && !count.isEmpty() && count.get(0) instanceof Number ? ((Number) count.get(0)).longValue() : 0;
				// getPossibleElements casts positions 3, 4 and 5 to Long, Integer and Integer;
				// total is a long and the others are ints, so they box to exactly those types, and
				// changing their types or positions breaks the casts.
				inputConditions = new Object[] { request, clazz, results, total, firstResult, maxResults };
			}
			// Runs even when there are errors; an interface opened above is closed only after the
			// form is shown, even if showForm throws.
			showForm(request, response, inputConditions, values, errors);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	private static int number(Object value, int defaultValue) {
		// Surrounding blanks are trimmed: " 50 " gives 50, while "-1", "abc" and null give the
		// default.
		String text = value == null ? null : value.toString().trim();
		return ValidationUtility.isValidInteger(text) && Integer.parseInt(text) >= 0 ? Integer.parseInt(text) : defaultValue;
	}

	private List<Field> searchFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : EntityFields.fields(getDesignatedClass())) {
			// Only searchAble fields count, and file, boolean-list and @Transient fields are left
			// out even when marked searchAble.
			if (EntityFields.config(field).searchAble() && EntityFields.kind(field) != EntityFields.Kind.FILE
					&& EntityFields.kind(field) != EntityFields.Kind.BOOLEAN_LIST && !field.isAnnotationPresent(Transient.class)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** The shown fields of a result besides its id: basic-typed, stored (not @Transient) showInResults fields. */
	private List<Field> resultFields() {
		// Called by both search and getResultsTable; each call rebuilds the list from
		// EntityFields.fields, so both see the same fields in the same order.
		List<Field> fields = new ArrayList<Field>();
		for (Field field : EntityFields.fields(getDesignatedClass())) {
			if (!EntityFields.isId(field) && EntityFields.config(field).showInResults() && isBasic(field)
					&& !field.isAnnotationPresent(Transient.class)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** Whether the field holds a value a query compares directly (not an entity or a collection). */
	private static boolean isBasic(Field field) {
		EntityFields.Kind kind = EntityFields.kind(field);
		// A field with no kind is never basic, so createSearchConstraints hands its value to
		// getCustomClassSearchConstraints.
		if (kind == null || kind == EntityFields.Kind.FILE || kind == EntityFields.Kind.BOOLEAN_LIST) {
			return false;
		}
		Class<?> type = field.getType();
		// For example, int, an enum, String, Long, BigDecimal, Boolean and any Date subclass are
		// basic; a List or an entity type is not.
		return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || Date.class.isAssignableFrom(type);
	}

	/** The restrictions of the searchAble fields that have a value (no ordering or projections). */
	protected List<SearchCriteria> createSearchConstraints(Map<String, Object> values) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		for (Field field : searchFields()) {
			String name = field.getName();
			EntityFields.Kind kind = EntityFields.kind(field);
			// Date and date-time fields are read from the plain field name plus "Begin" and "End",
			// not from getFieldName; begin moves to the start of its day and end to the end of its
			// day, and either may be null for an open range.
			if (kind == EntityFields.Kind.DATE || kind == EntityFields.Kind.DATE_TIME) {
				Date begin = FormatUtility.getDateFromField(Element.getValueString(values, name + "Begin"));
				Date end = FormatUtility.getDateFromField(Element.getValueString(values, name + "End"));
				if (begin != null || end != null) {
					constraints.add(new SearchCriteria(name, begin == null ? null : FormatUtility.adjustDateBeginningOfDay(begin),
							end == null ? null : FormatUtility.adjustDateEndOfDay(end), searchTypes.DATE));
				}
				// Date fields never reach the text handling below, whether or not a range was
				// given.
				continue;
			}
			// Other fields are read under getFieldName, the same name getSearchAbleFieldsTable
			// gives their inputs.
			String text = Element.getValueString(values, getFieldName(name, getDesignatedClass()));
			// A blank field adds no restriction.
			if (text == null || text.trim().length() == 0) {
				continue;
			}
			text = text.trim();
			Class<?> type = field.getType();
			// The branches are tried in order, so a customClass flag wins over the field kind, and
			// the text and boolean kind checks win over the Java type.
			if (EntityFields.config(field).customClass() || !isBasic(field)) {
				constraints.addAll(getCustomClassSearchConstraints(text, field));
			} else if (kind == EntityFields.Kind.TEXT || kind == EntityFields.Kind.AUTO_COMPLETE) {
				// Text and auto-complete fields match with LIKE on the trimmed text, while other
				// String fields must match exactly.
				constraints.add(new SearchCriteria(name, text, searchTypes.LIKE));
			} else if (kind == EntityFields.Kind.BOOLEAN) {
				// Boolean.valueOf gives true only for "true" in any letter case, so any other text
				// searches for false.
				constraints.add(new SearchCriteria(name, Boolean.valueOf(text), searchTypes.EQUALITY));
			} else if (type.isEnum()) {
				// The text must equal a constant's name exactly; otherwise Enum.valueOf throws
				// IllegalArgumentException.
				constraints.add(new SearchCriteria(name, enumValue(type, text), searchTypes.EQUALITY));
			} else if (type == String.class) {
				constraints.add(new SearchCriteria(name, text, searchTypes.EQUALITY));
			} else {
				// The remaining basic types are converted by number(Class, String), which throws
				// NumberFormatException on text that does not parse as that type.
				constraints.add(new SearchCriteria(name, number(type, text), searchTypes.EQUALITY));
			}
		}
		return constraints;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class type, String text) {
		return Enum.valueOf(type, text);
	}

	private static Object number(Class<?> type, String text) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(text);
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(text);
		}
		if (type == BigInteger.class) {
			return new BigInteger(text);
		}
		// long, Long and any type not matched above are parsed as Long; for example, "12.5" for an
		// Integer field throws, while "12.50" for a BigDecimal field gives 12.50.
		return Long.valueOf(text);
	}

	/** The constraints of the total count: the restrictions and a count of ids. */
	protected List<SearchCriteria> createSearchConstraintsCount(Map<String, Object> values) {
		// The restrictions come from the same method as the page query, so the total counts the
		// same matches.
		List<SearchCriteria> constraints = createSearchConstraints(values);
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));
		return constraints;
	}

	/**
	 * The search inputs as label/input pairs, then the paging inputs: the hidden first result and
	 * the results-per-page label and select.
	 */
	protected Table getSearchAbleFieldsTable() {
		Class clazz = getDesignatedClass();
		List<Element> elements = new ArrayList<Element>();
		// One AutoCompleteArrays element is placed first in the table and passed to every
		// EntityFields.input call.
		AutoCompleteArrays arrays = new AutoCompleteArrays();
		elements.add(arrays);
		for (Field field : searchFields()) {
			String name = getFieldName(field.getName(), clazz);
			Element input;
			if (EntityFields.kind(field) == EntityFields.Kind.DATE || EntityFields.kind(field) == EntityFields.Kind.DATE_TIME) {
				// Named by the plain field name, because createSearchConstraints reads name plus
				// "Begin" and name plus "End".
				input = new DateRangePicker(field.getName(), EntityFields.label(field), false, new DatePicker());
			} else if (field.getType().isEnum() && getEnumerationInput(name, field.getType()) != null) {
				input = getEnumerationInput(name, field.getType());
			} else if (EntityFields.kind(field) == null) {
				// A field with no kind gets a free-text input, and its value then goes to
				// getCustomClassSearchConstraints.
				input = new net.rws.common.html.Text(name, EntityFields.label(field), false, Input.Validation.STRING);
			} else {
				input = EntityFields.input(field, clazz, name, true, arrays);
			}
			// Label and input are added in pairs, so the two-column Table puts each label beside
			// its input.
			elements.add(new Element(EntityFields.label(field), Element.Alignment.right));
			elements.add(input);
		}
		// Starts empty, which number reads as 0; the Search button and the paging buttons set it
		// before the form is submitted.
		elements.add(new Hidden(FIRST_RESULT, "", false, Input.Validation.INTEGER, "", ""));
		elements.add(new Element("Results Per Page", Element.Alignment.right));
		Select maxResults = new Select(MAX_RESULTS, "Results Per Page", false, Input.Validation.INTEGER, "", "");
		// "25" comes first, matching DEFAULT_MAX_RESULTS.
		for (String size : new String[] { "25", "10", "50", "100" }) {
			maxResults.getPossibleValues().put(size, size);
		}
		elements.add(maxResults);
		return new Table(elements, 2);
	}

	/** [search fields Table, Submit, results Table when a search ran]. */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(getSearchAbleFieldsTable());
		Submit submit = new Submit("submit", "Search", false);
		// A new search starts at the first result.
		submit.getAttributes().put("onclick", "if (this.form." + FIRST_RESULT + ") this.form." + FIRST_RESULT + ".value = 0;");
		elements.add(submit);
		Object[] conditions = inputConditions instanceof Object[] ? (Object[]) inputConditions : new Object[0];
		// Only a search that ran gives the six-element array, so on errors no results table is
		// added.
		if (conditions.length > 5 && conditions[2] instanceof List) {
			elements.add(getResultsTable((List<?>) conditions[2], (Long) conditions[3], (Integer) conditions[4], (Integer) conditions[5]));
		}
		return elements;
	}

	private Table getResultsTable(List<?> results, long total, int firstResult, int maxResults) {
		List<Field> fields = resultFields();
		String deleteAction = getDeleteAction();
		// One id column, one column per result field and one for delete links when a delete action
		// exists; for example, 3 fields with a delete action give 5 columns.
		int columns = 1 + fields.size() + (deleteAction != null ? 1 : 0);
		List<Element> elements = new ArrayList<Element>();
		Table table = new Table(elements, columns);
		table.setName("results");
		table.getAttributes().put("class", "results");

		// The last shown position, with total clamped to the int range; for example, firstResult
		// 25 with 25 rows and a total of 60 gives 50.
		int last = Math.min(firstResult + results.size(), (int) Math.min(total, Integer.MAX_VALUE));
		// For example, firstResult 50, 10 rows, total 60 and page size 25 give "Results 51 - 60 of
		// 60", a Previous button to 25 and no Next, since 60 is not below 60; Previous never goes
		// below 0.
		String paging = (results.isEmpty() ? "No results" : "Results " + (firstResult + 1) + " - " + last + " of " + total)
				+ (firstResult > 0 ? " " + pageButton("Previous", Math.max(0, firstResult - maxResults)) : "")
				+ (firstResult + results.size() < total ? " " + pageButton("Next", firstResult + maxResults) : "");
		Element pagingElement = new Element(paging);
		// The paging line spans the full width of the table.
		pagingElement.setColspan(columns);
		elements.add(pagingElement);

		elements.add(new Element("<b>Id</b>"));
		for (Field field : fields) {
			elements.add(new Element("<b>" + EntityFields.label(field) + "</b>"));
		}
		if (deleteAction != null) {
			// Empty header over the delete column.
			elements.add(new Element(""));
		}
		for (Object result : results) {
			// A result that is not an array is taken as the id alone, so its field cells stay
			// empty.
			Object[] row = result instanceof Object[] ? (Object[]) result : new Object[] { result };
			elements.add(new Element(getViewElementContent(row[0], row)));
			for (int i = 0; i < fields.size(); i++) {
				// A row shorter than expected gives empty cells instead of an index error.
				elements.add(new Element(cellText(fields.get(i), i + 1 < row.length ? row[i + 1] : null)));
			}
			if (deleteAction != null) {
				elements.add(new Element("<a href=\"" + deleteAction + row[0] + "\">Delete</a>"));
			}
		}
		return table;
	}

	private static String pageButton(String label, int firstResult) {
		// The button sets the hidden first-result field and submits the form, so the post carries
		// the current search fields along with the new page start.
		return "<input type=\"submit\" value=\"" + label + "\" onclick=\"this.form." + FIRST_RESULT + ".value = " + firstResult + ";\"/>";
	}

	private static String cellText(Field field, Object value) {
		// Null shows as an empty cell, dates are formatted by the field's kind, and other values
		// are HTML-escaped text.
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return EntityFields.kind(field) == EntityFields.Kind.DATE_TIME ? FormatUtility.getDateTimeString((Date) value)
					: FormatUtility.getDateString((Date) value);
		}
		return FormatUtility.getHtmlString(value.toString());
	}
}
