/*
 * Shows a table of the call center orders that belong to one stats record, with edit and delete
 * links unless the invoice is marked reviewed. doGet validates the request values, queries the
 * order rows as projected Object arrays through getOrderInfos, and stores them with the reviewed
 * flag in an inputConditions array. getPossibleElements reads that same layout (rows at index 0,
 * flag at index 1) to build a five-column Table plus a hidden id field. The page itself is
 * rendered by /GenericForm.fjsp. Text from the database is escaped before it is placed into HTML
 * or the confirm script.
 */
package net.telrenor.servlets.employees.billing.callcenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.billing.callcenter.CallCenterOrder;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

/**
 * Servlet implementation class ViewCallCenterOrders
 *
 */
@SuppressWarnings({"rawtypes"})
public class ViewCallCenterOrders extends GenericForm {
	private static final long serialVersionUID = -2398205444010209599L;
	public static final String FORM_ACTION = "/isg/employees/billing/callcenter/ViewCallCenterOrders";
	private static final String HEADER = "Call Center Orders"
			+ " - "
			+ "<a href=\""
			+ "/isg/employees/billing/callcenter/ManageCallCenterStats"
			+ "\">"
			+ "Return to Search"
			+ "</a>";
	// The request parameter name. Only the exact value "true" counts as reviewed.
	public static final String INVOICE_REVIWED = "invoiceReviewed";
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        List<Object[]> orderInfos = null;
        long statsId = 0;
        boolean invoiceReviewed = "true".equals(request.getParameter(INVOICE_REVIWED));
        
        // Index 0 starts as an empty list, so the table can be built with no rows when validation
        // fails and no query runs.
        Object[] inputConditions = new Object[]{new ArrayList(), invoiceReviewed};
        errors.putAll(validateInput(values, inputConditions));
        
        // The query runs only when validation passed. Errors are stored on the request either way,
        // and the form is always forwarded.
        if (errors.size() == 0){
        	try {
        		pi = new PersistenceInterface("recalls");
        		// The id comes from the values map as a String. A non-numeric value makes
        		// parseLong throw.
        		statsId = Long.parseLong((String)values.get("id"));
        		orderInfos = this.getOrderInfos(pi, statsId);
        		inputConditions[0] = orderInfos;
        	} finally {
        		if (pi != null){
        			pi.close();
        		}
        	}
        }
        
        request.setAttribute("error", errors);
        setInputsAttribute(request, inputConditions);
        setRequiredAttributes(request, inputConditions, null, null, HEADER);
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Object[] conditionsArray = (Object[])inputConditions;
		List<Object[]> orderInfos = (List<Object[]>)conditionsArray[0];
		boolean invoiceReviewed = (Boolean)conditionsArray[1];
		
		// The table has five columns. The five header cells fill the first row, and each order
		// adds exactly five more, so two orders give 15 cells in three rows.
		Table table = new Table(new ArrayList<Element>(), 5);
		table.getAttributes().put("style", "border-spacing: 15px");
		table.getElements().add(new Element("Edit"));
        table.getElements().add(new Element("OID"));
        table.getElements().add(new Element("Inspection Address"));
        table.getElements().add(new Element("Cost"));
        table.getElements().add(new Element("Delete"));
		
		// The indexes follow the projection order in getOrderInfos: 0 id, 1 address, 2
		// inspectionDate (not shown), 3 cost, 4 oid, 5 stats id. Unboxing throws
		// NullPointerException if id, cost or stats id is null.
		for (Object[] orderInfo : orderInfos){
			long id = (Long)orderInfo[0];
			String address = (String)orderInfo[1];
			float cost = (Float)orderInfo[3];
			String oid = (String)orderInfo[4];
			long statsId = (Long)orderInfo[5];
			
			if (!invoiceReviewed) {
				table.getElements().add(new Element("<a href=\"" + EditCallCenterOrder.FORM_ACTION + "?id=" + id + "\">Edit</a>"));
			} else {
				table.getElements().add(new Element("N/A"));
			}
			
			table.getElements().add(new Element(escapeHtml(oid), Element.Alignment.left));
			table.getElements().add(new Element(escapeHtml(address), Element.Alignment.left));
			// The float is converted by string concatenation, so a cost of 12.5 shows as "12.5".
			table.getElements().add(new Element("" + cost, Element.Alignment.left));
			
			if (!invoiceReviewed) {
				// The link asks for confirmation, then deletes and returns to this list. For order
				// 4 of stats 9, the href is
				// DeleteCallCenterOrder?id=4&redirect=ViewCallCenterOrders?id=9.
				table.getElements().add(new Element("<a onclick=\"return confirm('Click OK to Delete "
						+ escapeForConfirm(address)
						+ "')\" "
						+ "href=\""
						+ DeleteCallCenterOrder.FORM_ACTION
						+ "?id=" + id
						+ "&redirect=" + ViewCallCenterOrders.FORM_ACTION + "?id=" + statsId
						+ "\">Delete</a>"));
			} else {
				table.getElements().add(new Element("N/A"));
			}
		}
		elements.add(table);
		elements.add(new Hidden("id", "", true, "", ""));
		return elements;
	}
	
	// encodes a plain text value for display as HTML element content
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	// escapes a value for a single-quoted JavaScript string inside a double-quoted HTML attribute
	private static String escapeForConfirm(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private List<Object[]> getOrderInfos(PersistenceInterface pi, long statsId){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The stats relation is aliased as "stats" so it can be filtered on and projected by
		// "stats.id".
		constraints.add(new SearchCriteria("callCenterStats", "stats" , SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("stats.id", statsId, SearchCriteria.searchTypes.EQUALITY));
		// Each result row is an Object[] in this projection order, and getPossibleElements depends
		// on that order.
		constraints.add(new SearchCriteria("id", statsId, SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("address", statsId, SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("inspectionDate", statsId, SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("cost", statsId, SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("oid", statsId, SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("stats.id", statsId, SearchCriteria.searchTypes.PROJECTION));
		
		// Rows are sorted by inspection date and then by address within the same date, both
		// ascending.
		constraints.add(new SearchCriteria("inspectionDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("address", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(CallCenterOrder.class, constraints);
	}

}
