/*
 * Search form over RecallTrak ad records, limited to the logged-in company. The company id is
 * copied from the session into the form values, and the constraint builder turns it into an alias
 * on inspectionCompany plus an equality filter on its id. The generic search base drives the flow,
 * while this class supplies the searched class, form names, view link and constraint lists. The
 * count query reuses the search constraints with the sorting stripped off.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericSearchForm;
import net.rws.common.util.SearchCriteria;

public class SearchRecallTrakAdds extends GenericSearchForm {
	private static final long serialVersionUID = -387540033790328218L;
	
	public static final String HEADER = "Search RecallTrak Ads - <a href=\"/isg/inspectors/recallchek/EmailPrefs\">Email Settings</a>";
	public static final String FORM_ACTION = "/isg/inspectors/recallchek/SearchRecallTrakAdds";
	public static final String FORM_NAME = "SearchRecalls";

	@Override
	protected Element getEnumerationInput(String name, Class type) {
		return null;
	}

	@Override
	protected Class getDesignatedClass() {
		return RecallTrakAdd.class;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		// A new persistence interface is created each time the base class asks for one.
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected String getViewAction() {
		// The record id is appended to this prefix to form the edit link.
		return "/isg/inspectors/recallchek/EditRecallTrakAdd?id=";
	}

	@Override
	protected Class getSearchClass() {
		return null;
	}

	@Override
	protected String getDeleteAction() {
		return null;
	}
	
	@Override
	protected Map<String, Object> getValuesMap(HttpServletRequest request,
			Map<String, String> errors) {
		Map<String, Object> values = super.getValuesMap(request, errors);
		HttpSession session = request.getSession();
		// The company id is copied into the values so createSearchConstraints can read it; a
		// session without companyId makes the unboxing cast throw NullPointerException.
		long companyId = (Long)session.getAttribute("companyId");
		values.put("companyId", companyId);
		return values;
	}
	
	@Override
	protected List<SearchCriteria> createSearchConstraintsCount(Map<String, Object> values) {
		List<SearchCriteria> constraints = createSearchConstraints(values);
		// Both removals rely on the two ORDER_BY constraints being the last ones
		// createSearchConstraints adds; adding another constraint after them there would strip the
		// wrong entries.
		constraints.remove(constraints.size()-1); // Remove the ascending sort constraint
		constraints.remove(constraints.size()-1); // Remove the descending sort constraint
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		return constraints;
	}
	
	@Override
	protected List<SearchCriteria> createSearchConstraints(Map<String, Object> values) {
		List<SearchCriteria> constraints = super.createSearchConstraints(values);
		
		long companyId = (Long)values.get("companyId");
		// The alias names the inspectionCompany association so the next constraint can filter on
		// its id.
		constraints.add(new SearchCriteria("inspectionCompany", "inspectionCompany", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("inspectionCompany.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		// Active ads sort first, then by id; these two must stay last for the count override to
		// work.
		constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		return constraints;
	}
	
	@Override
	protected Table getSearchAbleFieldsTable() {
		Table table = super.getSearchAbleFieldsTable();
		// Remove the last two rows of the searchable fields table
		table.getElements().remove(table.getElements().size()-1);
		table.getElements().remove(table.getElements().size()-1);
		return table;
	}
	
	@Override
	protected Map<String, Object> getInitialValues(HttpServletRequest request) {
		HttpSession session = request.getSession();
		long companyId = (Long)session.getAttribute("companyId");
		
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("companyId", companyId);
		return values;
	}

}
