/*
 * Lists fliers one franchise group at a time. doGet reads the distinct franchise values and picks
 * the group in this order: the request parameter, then the value cached in the session, then the
 * first group in sorted order. It packs the persistence interface, the group list and the chosen
 * group into an array that getPossibleElements unpacks by position, and renders a select followed
 * by a table of the group's fliers. Choosing another group in the select submits the form, and
 * doPost runs the same code as doGet.
 */
package net.telrenor.servlets.admin.fliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.rws.common.html.Element;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class ViewFlierInfo extends GenericForm {
	
	private static final long serialVersionUID = -1593642077340161666L;
	
	private static Logger log = Logger.getLogger(ViewFlierInfo.class);
	
	private final static String GROUP = "group";
	
	public static final String FORM_ACTION = "/isg/admin/fliers/ViewFlierInfo";
	
	private static final String FORM_NAME = "ViewFlierInfo";
	
	private static final String HEADING = "View Fliers";
	
	private static final String GROUP_CACHE = "groupCache";

	/**
	 * Any exception inside the try is only logged, and the page is still forwarded. If there are
	 * no groups and neither the request nor the session supplies one, groups.get(0) throws and
	 * this path is taken. The same pi is closed in finally before the forward.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		
		HttpSession session = request.getSession();
		
		PersistenceInterface pi = null;
		
		String group = request.getParameter(GROUP);
		
		List<String> groups = null;
		
		Object[] inputConditions = null;
		
		Map<String, Object> values = new HashMap<String, Object>();
		
		try {
			
			pi = new PersistenceInterface();
			
			groups = getGroups(pi);
			
			// fall back to the group remembered in the session, then to the first available group
			group = (group != null) ? group : (String) session.getAttribute(GROUP_CACHE);
			
			// Groups arrive sorted ascending, so this fallback is the alphabetically first
			// franchise.
			group = (group != null) ? group : groups.get(0);
			
			// The order here is the contract read by getPossibleElements: index 0 the persistence
			// interface, 1 the group list, 2 the selected group.
			inputConditions = new Object[] {pi, groups, group};
			
			// Keyed by GROUP, the same name the select uses.
			values.put(GROUP, group);
			
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
			
			setValuesAttribute(request, values);
			
			setInputsAttribute(request, inputConditions);
			
			// Cached only after the attributes were set without an exception, so a failing request
			// keeps the group remembered before it.
			session.setAttribute(GROUP_CACHE, group);
			
		} catch (Exception e) {
			
			log.error(e, e);
			
		} finally {
			
			if (pi != null) {
				
				pi.close();
				
			}
		}
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * A post is handled exactly like a get, so the group parameter is read the same way in both.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doGet(request, response);
	}

	/**
	 * No single object is edited on this page, so no form values are taken from one.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {

		return null;
	}

	/**
	 * Returns two elements: the group select, then the table of fliers in the selected group.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = new ArrayList<Element>();
		
		Object[] conditions = (Object[]) inputConditions;
		
		PersistenceInterface pi = (PersistenceInterface) conditions[0];
		
		@SuppressWarnings("unchecked")
		List<String> groups = (List<String>) conditions[1];
		
		String group = (String) conditions[2];
		
		Select groupSelect = getGroupSelect(groups, group);
		
		elements.add(groupSelect);
		
		elements.add(getFliersTable(pi, group));
		
		return elements;
	}
	
	/**
	 * Each option uses the group name as both key and label. The onChange script submits the form
	 * named FORM_NAME, so the form must be rendered under that name.
	 */
	private Select getGroupSelect(List<String> groups, String selected) {
		
		Select groupSelect = new Select(GROUP, "Group", true);
		
		String onChange = "document." + FORM_NAME + ".submit()";
		
		groupSelect.getAttributes().put("onChange", onChange);
		
		for (String group : groups) {
			
			groupSelect.getPossibleValues().put(group, group);
		}
		
		return groupSelect;
	}
	
	/**
	 * A distinct projection of franchise with ascending order returns the distinct franchise
	 * strings of all NewFlyerInfo rows, for example [East, West]. The unchecked cast treats the
	 * projection's results as strings.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getGroups(PersistenceInterface pi) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		List<String> groups = null;
		
		constraints.add(new SearchCriteria("franchise", "", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		
		constraints.add(new SearchCriteria("franchise", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		groups = pi.searchClassByCriteria(NewFlyerInfo.class, constraints);
		
		return groups;
	}
	
	/**
	 * Queries the fliers whose franchise equals the group, sorted by name, and hands them to the
	 * list overload.
	 */
	protected Table getFliersTable(PersistenceInterface pi, String group) {
		
		List<NewFlyerInfo> flyerInfos = pi.searchClassByCriteria(NewFlyerInfo.class, getFlyerInfoSearchCriteria(group));
		
		return getFliersTable(flyerInfos);
	}
	
	/**
	 * The header row of three blank cells and "Flier Name" is added only when there are fliers, so
	 * an empty list gives a table with no cells. Each flier adds four cells, matching the 4 passed
	 * to Table: Edit, View and Duplicate links by id, then the name. Two fliers give 4 + 8 = 12
	 * cells, which is three rows.
	 */
	protected Table getFliersTable(List<NewFlyerInfo> flyerInfos) {
		
		List<Element> elements = new ArrayList<Element>();
		
		Table table = new Table(elements, 4);
		
		if (flyerInfos.size() > 0) {
			
			elements.add(new Element(""));
			
			elements.add(new Element(""));
			
			elements.add(new Element(""));
			
			elements.add(new Element("Flier Name"));
		}
		
		for (NewFlyerInfo flyerInfo : flyerInfos) {
			
			elements.add(new Element("<a href=\"/isg/admin/fliers/EditFlierInfo?id=" + flyerInfo.getId() + 
					"\">Edit</a>"));
			
			elements.add(new Element("<a href=\"/isg/employees/GetFlier?id=" + flyerInfo.getId() +
					"\">View</a>"));
			
			elements.add(new Element("<a href=\"/isg/admin/fliers/DuplicateFlierInfo?id=" + flyerInfo.getId() +
					"\">Duplicate</a>"));
			
			// The name is escaped before it goes into the cell's HTML.
			elements.add(new Element(escapeHtml(flyerInfo.getName())));
		}
		
		return table;
	}
	
	/**
	 * Escapes the five HTML-significant characters, e.g. A&B <"x"> becomes A&amp;B
	 * &lt;&quot;x&quot;&gt;. Null returns null.
	 */
	private static String escapeHtml(String value) {
		
		if (value == null) {
			
			return null;
		}
		
		// The builder starts at the input length, and each escape only makes the string longer.
		StringBuilder sb = new StringBuilder(value.length());
		
		for (char c : value.toCharArray()) {
			
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The list is sorted by name and limited to rows whose franchise equals the group.
	 */
	@SuppressWarnings("unchecked")
	private List<SearchCriteria> getFlyerInfoSearchCriteria(String group) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("name", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		constraints.add(new SearchCriteria("franchise", group, SearchCriteria.searchTypes.EQUALITY));
		
		return constraints;
	}
}
