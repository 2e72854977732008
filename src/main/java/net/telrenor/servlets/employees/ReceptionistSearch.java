/*
 * Serves a search form that looks up people by name, email, phone and address in two databases and
 * renders each match as an HTML fragment. doGet shows the form, refilled from the values of the
 * last successful search kept in the session. doPost validates the input and runs handleSearch.
 * handleSearch runs a criteria query for properties and a native SQL query for policies, collects
 * per-property service lines, merges and re-sorts both row sets, then turns each row into markup
 * for the JSP under the "results" attribute.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.hor.Question;
import net.telrenor.data.products.Product;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;

/**
 * Requests must arrive over a confidential transport, and only users in one of the three listed
 * roles may reach the servlet.
 */
@WebServlet(
		urlPatterns = {
				"/isg/employees/ReceptionistSearch"
})
@ServletSecurity(
		@HttpConstraint(transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed = { 
				"admin",
				"employeeadmin",
				"employee"
		}
))
public class ReceptionistSearch extends GenericForm {
	private static final long serialVersionUID = -4645819877529137750L;
	private static Logger log = Logger.getLogger(ReceptionistSearch.class);
	
	// Every GET and POST forwards to this JSP, whatever the outcome.
	private static final String JSP = "/isg/employees/ReceptionistSearch.fjsp";
	
	// Session key holding the form values of the last search that passed validation; doGet reads
	// it back so the form reopens filled in.
	private static final String RECEPTIONIST_SEARCH_CACHE = "receptionistSearchCache";
	
	// Besides naming the form, this value is the CSS class given to every input, which the clear
	// checkbox's script uses to find them.
	private static final String FORM_NAME = "RecptionistSearch";
	private static final String HEADER = "Recepitionist Search";
	
	// Request attribute under which doPost hands the list of HTML fragments to the JSP.
	public static final String RESULTS = "results";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		
		// The cached map is the same object doPost stored, so its "clear" entry was already
		// removed by validateInput.
		Map<String, Object> formValues = (Map<String, Object>)session.getAttribute(RECEPTIONIST_SEARCH_CACHE);
		if (formValues != null) {
			setValuesAttribute(request, formValues);
		} else {
			setValuesAttribute(request, new HashMap<>());
		}
		
		// An empty error map is set so the JSP can read it on a first visit, before any POST.
		request.setAttribute("error", new HashMap<>());
		setRequiredAttributes(request, null, "/isg/employees/ReceptionistSearch", FORM_NAME, HEADER);
		setInputsAttribute(request, null);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<>();
		// Field-level errors found while reading the request land in the same map that
		// validateInput's errors are later merged into.
		Map<String, Object> values = this.getValuesMap(request, errors);
		List<String> results = null;
		
		errors.putAll(validateInput(values, null));
		// The search runs and the values are cached only when every check passed; otherwise the
		// form is redrawn with the errors and no results attribute.
		if (errors.size() == 0) {
			results = handleSearch(values);
			request.setAttribute(RESULTS, results);
			session.setAttribute(RECEPTIONIST_SEARCH_CACHE, values);
		} 
		
		request.setAttribute("error", errors);
		setValuesAttribute(request, values);
		setRequiredAttributes(request, null, "/isg/employees/ReceptionistSearch", FORM_NAME, HEADER);
		setInputsAttribute(request, null);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		// The "clear" checkbox is dropped from the map before counting, so ticking it alone does
		// not count as a criterion. If the superclass found no errors and one entry or none is
		// left, the form-level error is added.
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		values.remove("clear");
		if (errors.size() == 0 && values.size() <= 1) {
			errors.put("error", "* At least 1 Search Criteria Must be Entered");
		}
		
		return errors;
	}
	
	private List<String> handleSearch(Map<String, Object> values) {
		// Both persistence handles start as null so the finally block closes only the ones that
		// were actually opened.
		PersistenceInterface rcPi = null;
		PersistenceInterface rwsPi = null;
		List<String> results = null;
		List<Object[]> queryResults = null;
		List<Long> rcPropertyIds = null;
		Map<Long, String> rcServices = null;
		
		try {
			rcPi = new PersistenceInterface("recalls");
			rwsPi = new PersistenceInterface("rws");
			
			// At most 50 properties are fetched, starting at offset 0; the policy query below has
			// its own limit of 50, so up to 100 rows can be merged.
			queryResults = rcPi.searchClassByCriteria(ResidentialProperty.class, getRCQueryConstraints(values), 50, 0);
			rcPropertyIds = getRCPropertyIds(queryResults);
			// Service lines are looked up only for the property ids, before the policy rows are
			// appended to the same list.
			rcServices = getRCServices(rcPi, rcPropertyIds);
			SQLQuery rwsQuery = rwsPi.getSession().createSQLQuery(getRWSQueryString(values));
			for (Map.Entry<String, String> queryValue : getRWSQueryValues(values).entrySet()) {
				// Search text is bound as named parameters instead of being spliced into the SQL;
				// the names match the placeholders built by getRWSQueryParameters.
				rwsQuery.setParameter(queryValue.getKey(), queryValue.getValue());
			}
			// Policy rows are appended to the property list, so the two sources need one combined
			// sort.
			queryResults.addAll(rwsQuery.list());
			
			queryResults = sortResults(queryResults);
			
			results = getResults(queryResults, rcServices);
		} finally {
			// Each open handle is closed even when a query throws, and the exception then passes
			// on to the caller.
			if (rcPi != null) rcPi.close();
			if (rwsPi != null) rwsPi.close();
		}
		
		return results;
	}
	
	@SuppressWarnings("unchecked")
	private String getPropertyIdsString(List<Long> propertyIds) {
		String propertyIdsString = "";
		for (Long propertyId : propertyIds) {
			propertyIdsString += propertyId + ",";
		}
		propertyIdsString = propertyIdsString.substring(0, propertyIdsString.length() - 1);
		return propertyIdsString;
	}
	
	@SuppressWarnings("unchecked")
	private Map<Long, String> getRCServices(PersistenceInterface pi, List<Long> rcPropertyIds) {
		Map<Long, String> rcServices = new HashMap<>();
		List<Object[]> results = null;
		
		if (rcPropertyIds.size() > 0) {
			String query = "select product.property, product.serviceid, count(claim.id), p.id as pid, c.id as cid, q.id as qid from products product ";
			query += "left join claimsv2 claim on product.id=claim.product ";
			query += "left join question q on q.homeownersresource=product.id ";
			query += "inner join newproperties p on p.id=product.property "; 
			query += "inner join billablegroups c on c.id=p.company ";
			query += "where product.property in (";
			query += getPropertyIdsString(rcPropertyIds);
			query += ") and ";
			// Ordinary products count only when marked valid. Home-owner-resource products count
			// only when joined to a question of the complaint type, compared by that enum's
			// ordinal.
			query += "((product.serviceid != 'homeOwnersResource' and product.valid='true') or (product.serviceid = 'homeOwnersResource' and q.type=" + Question.Types.COMPLAINT.ordinal() + ")) group by 1,2,4,5,6 order by product.property, product.serviceid asc";
			
			results = pi.getSession().createSQLQuery(query).list();
			for (Object result[] : results) {
				long propertyId = ((BigInteger)result[0]).longValue();
				String serviceId = (String)result[1];
				// The count column can be null on an outer join, so null becomes 0 before choosing
				// the label.
				int claimsCount = (result[2] != null ? ((BigInteger)result[2]).intValue() : 0);
				
				String claimsString = "";
				// A count of 0 adds no text, 1 gives " - <b>1 Claim</b>", and 3 gives " - <b>3
				// Claims</b>".
				if (claimsCount == 0) claimsString = "";
				else if (claimsCount == 1) claimsString = " - <b>1 Claim</b>";
				else claimsString = " - <b>" + claimsCount + " Claims</b>";
				
				// Seeding an empty string first lets the lines below append without a null check.
				if (!rcServices.containsKey(propertyId)) {
					rcServices.put(propertyId, "");
				}
				
				if (serviceId.equals("homeOwnersResource")) {
					// The complaint link uses the question id, company id and property id from
					// columns 5, 4 and 3.
					String complaintUrl = "/homeownersresource/employees/ManageComplaint?id=" + result[5] + "&companyId=" + result[4] + "&propertyId=" + result[3];
					rcServices.put(propertyId, rcServices.get(propertyId) + "<a target=\"_blank\" href=\"" + complaintUrl + "\">HOR/Complaint</a><br>");
				} else {
					// Other services show the product's display name looked up from the service
					// id, followed by the claim label.
					rcServices.put(propertyId, rcServices.get(propertyId) + Product.getProductFromServiceId(serviceId).getServiceName() + claimsString + "<br>");
				}
			}
		}
		
		return rcServices;
	}
		
	@SuppressWarnings("unchecked")
	private List<String> getResults(List<Object[]> queryResults, Map<Long, String> rcServices) {
		List<String> results = new ArrayList<String>();
		
		for (Object[] queryResult : queryResults) {
			// rows with 13 columns come from the policy query, the rest are properties
			if (queryResult.length == 13) {
				results.add(getRWSResultContent(queryResult));
			} else {
				String content = getRCResultContent(queryResult, rcServices);
				if (ValidationUtility.isValidString(content)) {
					results.add(content);
				}
			}
		}
		
		return results;
	}
	
	@SuppressWarnings("unchecked")
	private List<Object[]> sortResults(List<Object[]> results) { 
		List<Object[]> sortedResults = new ArrayList<>();
		
		for (Object[] result : results) {
			String firstName = ((String)result[1]).trim().toUpperCase();
			String lastName = ((String)result[2]).trim().toUpperCase();
			String street = ((String)result[3]).trim().toUpperCase();
			
			int sortedResultsSize = sortedResults.size();
			for (Object[] sortedResult : sortedResults) {
				String sortedFirstName = ((String)sortedResult[1]).trim().toUpperCase();
				String sortedLastName = ((String)sortedResult[2]).trim().toUpperCase();
				String sortedStreet = ((String)sortedResult[3]).trim().toUpperCase();
		
				if (lastName.compareTo(sortedLastName) < 0) {
					// The list is changed while being iterated, so the break right after each
					// insert is needed to stop the loop before its iterator moves on.
					sortedResults.add(sortedResults.indexOf(sortedResult), result);
					break;
				} else if (lastName.compareTo(sortedLastName) == 0) {
					if (firstName.compareTo(sortedFirstName) < 0) {
						sortedResults.add(sortedResults.indexOf(sortedResult), result);
						break;
					} else if (firstName.compareTo(sortedFirstName) == 0) {
						if (street.compareTo(sortedStreet) < 0) {
							sortedResults.add(sortedResults.indexOf(sortedResult), result);
							break;
						}
					}
				} 
			}
			
			// An unchanged size means no insertion happened, so the row sorts after everything
			// placed so far and is appended.
			if (sortedResultsSize == sortedResults.size()) {
				sortedResults.add(result);
			}
		}
		
		return sortedResults;
	}
	
	// Reads one 13-column policy row in the column order of getRWSQueryString and builds a
	// two-column block: holder and address on the left, status and dates on the right.
	private String getRWSResultContent(Object[] rwsResult) {
		BigInteger id = (BigInteger)rwsResult[0];
		String firstName = (String)rwsResult[1];
		String lastName = (String)rwsResult[2];
		String street = (String)rwsResult[3];
		String city = (String)rwsResult[4];
		String state = (String)rwsResult[5];
		String zipcode = (String)rwsResult[6];
		String policyNumber = (String)rwsResult[7];
		Date startDate = (Date)rwsResult[8];
		Date endDate = (Date)rwsResult[9];
		String status = (String)rwsResult[10];
		String coverage = (String)rwsResult[11];
		BigInteger count = (BigInteger)rwsResult[12];
		// Only a count of exactly 1 takes the singular, so 0 renders as "0 Claims".
		String claimInfo = (count.intValue() == 1 ? "1 Claim" : count + " Claims");
		String resultContent = "";
		
		resultContent = "<b>1 Year " + coverage + " Policy - <a target=\"_blank\" href=\"https://signup.portal.example/csr/EditPolicy?id=" + id + "\">(" + policyNumber + ")</a> - " + claimInfo + "</b><br><br>";
		resultContent += "<div style=\"float: left\">";
		// Names and address parts go through Element.escape before being placed in the markup.
		resultContent += "<b>Policy Holder: </b>" + Element.escape(firstName) + " " + Element.escape(lastName) + "<br>";
		resultContent += "<b>Policy Address: </b>" + Element.escape(street) + " " + Element.escape(city) + ", " + Element.escape(state) + " " + Element.escape(zipcode) + "<br>";
		resultContent += "</div>";
		resultContent += "<div style=\"float: left; margin-left: 25px\">";
		resultContent += "<b>Policy Status: </b>" + status + "<br>";
		resultContent += "<b>Policy Dates: </b>" + FormatUtility.getDateString(startDate) + " - " + FormatUtility.getDateString(endDate);
		resultContent += "</div><div style=\"clear: both\"></div>";
		
		return resultContent;
	}
	
	// Reads a property row in the projection order set in getRCQueryConstraints: id, names,
	// address and inspection date.
	private String getRCResultContent(Object[] rcResult, Map<Long, String> rcServices) {
		Long id = (Long)rcResult[0];
		String firstName = (String)rcResult[1];
		String lastName = (String)rcResult[2];
		String street = (String)rcResult[3];
		String city = (String)rcResult[4];
		String state = (String)rcResult[5];
		String zipcode = (String)rcResult[6];
		Date inspectionDate = (Date)rcResult[7];
		String resultContent = "";
		
		resultContent = "<div style=\"float: left\">";
		resultContent += "<b>ISG Property - <a target=\"_blank\" href=\"/isg/employees/EditProperty?propertyId=" + id + "\">(" + id + ")</a></b><br><br>";
		resultContent += "<b>Home Buyer: </b>" + Element.escape(firstName) + " " + Element.escape(lastName) + "<br>";
		resultContent += "<b>Address: </b>" + Element.escape(street) + " " + Element.escape(city) + ", " + Element.escape(state) + " " + Element.escape(zipcode) + "<br>";
		resultContent += "<b>Inspection Date: </b>" + FormatUtility.getDateString(inspectionDate, false) + "<br>";
		resultContent += "</div>";
		resultContent += "<div style=\"float: left; margin-left: 25px\">";
		resultContent += "<b>Services: </b><br>";
		resultContent += rcServices.get(id);
		resultContent += "</div>";
		resultContent += "<div style=\"clear: both\"></div>";
		
		// The markup is built either way, but null is returned when the id has no services entry,
		// so getResults drops that property.
		return (rcServices.containsKey(id) ? resultContent : null);
	}
	
	private String getQueryValues(String value) {
		return value.replace("'", "''");
	}
	
	// The filters come first, then an alias on products, a distinct projection on id and one
	// projection per displayed field. The ordering matches the policy query's: last name, first
	// name, street, then newest id first.
	private List<SearchCriteria> getRCQueryConstraints(Map<String, Object> values) {
		List<SearchCriteria> constraints = new ArrayList<>();
		
		constraints.addAll(getRCQuerySearchConstraints(values));
		constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		constraints.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("street", "street", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("zipcode", "zipCode", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("inspectionDate", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("firstName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("street", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("id", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		
		return constraints;
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getRCPropertyIds(List<Object[]> rcResults) {
		List<Long> propertyIds = new ArrayList<>();
		
		for (Object[] result : rcResults) {
			propertyIds.add((Long)result[0]);
		}
		
		return propertyIds;
	}
	
	// Assembles the policy query. Each filter from getRWSQueryParameters is joined with "and"
	// after "where", so at least one filter must be present. Every filtered column is also added
	// after p.id in the group by clause, in the same key order. With only city entered this builds
	// "where p.policycity ilike :city group by p.id, p.policycity".
	private String getRWSQueryString(Map<String, Object> values) {
		String query = "select p.id, p.firstname, p.lastname, p.policystreet, p.policycity, p.policystate, p.policyzipcode, ";
		query +=  "p.policynumber, p.startdate, p.enddate, p.status, p.coverage, count(c.id) from policy p ";
		query += "left join claim c on p.id=c.policy_id where";
		
		List<String> queryParameters = getRWSQueryParameters(values);
		List<String> groupByParameters = getRWSGroupByParameters(values);
		for (int i = 0; i < queryParameters.size(); i++) {
			String queryParameter = queryParameters.get(i);
			
			query += " " + queryParameter;
			if (i != queryParameters.size() - 1) query += " and";
		}
		
		query += " group by p.id";
		for (int i = 0; i < groupByParameters.size(); i++) {
			String groupByParameter = groupByParameters.get(i);
			
			query += ", " + groupByParameter;
		}
		
		query += " order by lastname asc, p.firstname asc, p.policystreet asc, p.startdate desc limit 50";
		
		return query;
	}
	
	@SuppressWarnings("unchecked")
	private List<String> getRWSQueryParameters(Map<String, Object> values) {
		List<String> queryParameters = new ArrayList<String>();
		
		if (values.containsKey("clientFirstName")) queryParameters.add("p.firstname ilike :clientFirstName");
		if (values.containsKey("clientLastName")) queryParameters.add("p.lastName ilike :clientLastName");
		if (values.containsKey("Email")) queryParameters.add("p.email ilike :Email");
		if (values.containsKey("clientPhoneNumber")) queryParameters.add("p.cellphone = :clientPhoneNumber");
		if (values.containsKey("address")) queryParameters.add("p.policystreet ilike :address");
		if (values.containsKey("city")) queryParameters.add("p.policycity ilike :city");
		if (values.containsKey("state")) queryParameters.add("p.policystate ilike :state");
		if (values.containsKey("zipcode")) queryParameters.add("p.policyzipcode ilike :zipcode");
		
		return queryParameters;
	}
	
	private Map<String, String> getRWSQueryValues(Map<String, Object> values) {
		// Partial-match fields are wrapped in % wildcards, so a city of "Spring" becomes
		// "%Spring%". Phone and state are bound as entered, so state is matched through ilike as a
		// case-insensitive whole value.
		Map<String, String> queryValues = new HashMap<>();
		
		if (values.containsKey("clientFirstName")) queryValues.put("clientFirstName", "%" + (String)values.get("clientFirstName") + "%");
		if (values.containsKey("clientLastName")) queryValues.put("clientLastName", "%" + (String)values.get("clientLastName") + "%");
		if (values.containsKey("Email")) queryValues.put("Email", "%" + (String)values.get("Email") + "%");
		if (values.containsKey("clientPhoneNumber")) queryValues.put("clientPhoneNumber", (String)values.get("clientPhoneNumber"));
		if (values.containsKey("address")) queryValues.put("address", "%" + (String)values.get("address") + "%");
		if (values.containsKey("city")) queryValues.put("city", "%" + (String)values.get("city") + "%");
		if (values.containsKey("state")) queryValues.put("state", (String)values.get("state"));
		if (values.containsKey("zipcode")) queryValues.put("zipcode", "%" + (String)values.get("zipcode") + "%");
		
		return queryValues;
	}

	@SuppressWarnings("unchecked")
	private List<String> getRWSGroupByParameters(Map<String, Object> values) {
		List<String> queryParameters = new ArrayList<String>();
		
		if (values.containsKey("clientFirstName")) queryParameters.add("p.firstname");
		if (values.containsKey("clientLastName")) queryParameters.add("p.lastName");
		if (values.containsKey("Email")) queryParameters.add("p.email");
		if (values.containsKey("clientPhoneNumber")) queryParameters.add("p.cellphone");
		if (values.containsKey("address")) queryParameters.add("p.policystreet");
		if (values.containsKey("city")) queryParameters.add("p.policycity");
		if (values.containsKey("state")) queryParameters.add("p.policystate");
		if (values.containsKey("zipcode")) queryParameters.add("p.policyzipcode");
		
		return queryParameters;
	}
	
	@SuppressWarnings("unchecked")
	private List<SearchCriteria> getRCQuerySearchConstraints(Map<String, Object> values) {
		List<SearchCriteria> queryParameters = new ArrayList<>();
		
		if (values.containsKey("clientFirstName")) queryParameters.add(new SearchCriteria("firstName", values.get("clientFirstName"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("clientLastName")) queryParameters.add(new SearchCriteria("lastName", values.get("clientLastName"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("Email")) queryParameters.add(new SearchCriteria("clientEmails", values.get("Email"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("clientPhoneNumber")) queryParameters.add(new SearchCriteria("phoneNumber", values.get("clientPhoneNumber"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("address")) queryParameters.add(new SearchCriteria("street", values.get("address"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("city")) queryParameters.add(new SearchCriteria("city", values.get("city"), SearchCriteria.searchTypes.LIKE));
		if (values.containsKey("state")) queryParameters.add(new SearchCriteria("state", values.get("state"), SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		if (values.containsKey("zipcode")) queryParameters.add(new SearchCriteria("zipcode", values.get("zipcode"), SearchCriteria.searchTypes.LIKE));
				
		return queryParameters;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<>();
		CheckBox clear = new CheckBox("clear", "");
		// Clicking the checkbox blanks the value of every element with the form-name class and
		// removes any checked state, so the form is cleared in the browser.
		clear.getAttributes().put("onclick", "$('." + FORM_NAME + "').val(''); $('." + FORM_NAME + "').removeAttr('checked')");
		elements.add(clear);
		elements.add(new Text("clientFirstName", "First Name", false, Input.Validation.STRING));
		elements.add(new Text("clientLastName", "Last Name", false, Input.Validation.STRING));
		elements.add(new Text("Email", "Email", false, Input.Validation.EMAIL_SINGLE));
		elements.add(new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE));
		elements.add(new Text("address", "Street", false, Input.Validation.STRING));
		elements.add(new Text("city", "City", false, Input.Validation.STRING));
		elements.add(new Text("state", "State", false, Input.Validation.STATE));
		elements.add(new Text("zipcode", "Zip / Postal Code", false, Input.Validation.ZIPCODE));
		
		// The class is set here for every element, which is what lets the clear script above find
		// them.
		for (Element element : elements) {
			element.getAttributes().put("style", "width: 200px");
			element.getAttributes().put("class", FORM_NAME);
		}
		
		// Tab order is assigned only after the list is complete, so it follows the order the
		// elements were added.
		setTabOrder(elements);
		return elements;
	}

}
