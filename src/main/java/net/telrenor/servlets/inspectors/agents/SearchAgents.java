/*
 * Searches the agents that belong to the session's company and shows the matches a page at a time.
 * A POST runs a search from the submitted fields and caches those field values in the session. A
 * GET reruns the cached search, using the firstResult parameter for paging, or shows an empty form
 * when nothing is cached. handleRequest puts the data the page needs onto the request: result
 * rows, total count, first result, the company's manageAgents preference and the
 * allowUnlinkedAgentModification session flag. getResults limits every result to agent ids from
 * getAgentIdsByCompany. It then either matches one agent by email or runs a count query followed
 * by a 50-row page query.
 */
package net.telrenor.servlets.inspectors.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * This servlet provides a form for searching agents in the RecallChek system.
 * Search parameters include first name, last name, company name, phone, email, address,
 * city, state/province, and zip/postal code.
 *
 * The results are returned a page at a time and are sorted by last name.
 */
@SuppressWarnings("unchecked")
public class SearchAgents extends GenericForm{

	private static final long serialVersionUID = 2507930063997098757L;
	private static Logger log = Logger.getLogger(SearchAgents.class);

	protected static String CLEAR = "clear";
	protected static String FIRST_NAME = "firstName";
	protected static String LAST_NAME = "lastName";
	protected static String COMPANY_NAME = "companyName";
	protected static String PHONE = "phoneNumber";
	protected static String EMAIL = "email";
	protected static String STREET = "address";
	protected static String CITY = "city";
	protected static String STATE = "state";
	protected static String ZIP = "zipcode";
	/**
	 * These public names are shared with the results page and with other servlets, which redirect
	 * to FORM_ACTION when they have no usable agent.
	 */
	public static String MANAGE_AGENTS = "manageAgents";
	public static final String TOTAL_RESULTS = "totalResults";
	public static final String FIRST_RESULT = "firstResult";
	public static final String FORM_ACTION = "/isg/inspectors/agents/SearchAgents";

	private static final String FORM_NAME = "searchAgents";
	private static final String HEADING = "Agent Search";
	public static final String AGENTS = "agents";
	/**
	 * Session key under which the last posted values map is kept so GET requests can page through
	 * the same search.
	 */
	private static final String AGENT_SEARCH_CACHE = "agentSearchCache";
	private static final String JSP = "/isg/inspectors/agents/SearchAgents.fjsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		HttpSession session = request.getSession();
		boolean isCached = session.getAttribute(AGENT_SEARCH_CACHE) != null;
		handleRequest(request, response, false, isCached);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		// A POST always parses the submitted fields and starts at the first result, ignoring any
		// cached search.
		handleRequest(request, response, true, false) ;
	}


	@SuppressWarnings({ "unused", "unchecked" })
	private void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean isPost, boolean isCached) throws ServletException, IOException{

		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<String, String>();
		// On a GET with a cached search the request's own field parameters are ignored and the
		// cached map is searched again.
		Map<String, Object> values = isPost || session.getAttribute(AGENT_SEARCH_CACHE) == null ? getValuesMap(request, errors) : (Map<String, Object>) session.getAttribute(AGENT_SEARCH_CACHE);
		List<Agent> agents = null;
		// The paging offset is read only on GET; a blank or absent parameter gives 0, and a
		// non-numeric one makes parseInt throw.
		int firstResult = !isPost && request.getParameter(FIRST_RESULT) != null && request.getParameter(FIRST_RESULT).trim().length() > 0 ? Integer.parseInt(request.getParameter(FIRST_RESULT)) : 0;
		int totalAgents = 0;
		boolean manageAgents = true;
		boolean allowUnlinkedAgentModification = false;
		BillableGroup company = null;
		Object[] results = null;

		// When validation fails the database is not queried, so agents stays null and the total
		// stays 0.
		errors.putAll(validateInput(values, null));

		if(errors.size() == 0){
			PersistenceInterface pi = null;
			long companyId = (Long) session.getAttribute("companyId");
			try{
				pi = new PersistenceInterface();
				company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				// Managing agents stays enabled unless the preference is exactly the string
				// "false"; a missing key enables it.
				manageAgents	= !"false".equals(company.getCompanyPreferences().getPreferences().get("manageAgents"));
				allowUnlinkedAgentModification = session.getAttribute("allowUnlinkedAgentModification") != null &&  (Boolean) session.getAttribute("allowUnlinkedAgentModification");
				// A GET with no cached search returns an empty list and a total of 0 without
				// querying agents.
				results = isPost || isCached ? getResults(pi, values, companyId, firstResult) : new Object[] {new ArrayList<Agent>(), totalAgents};
				agents = (List<Agent>) results[0];
				totalAgents = (Integer) results[1];
			}finally{
				if(pi != null){
					pi.close();
				}
			}
		}

		if(isPost){
			// Values are cached even when validation failed, so a later GET validates the same
			// values again.
			session.setAttribute(AGENT_SEARCH_CACHE, values);
		}

		request.setAttribute("allowUnlinkedAgentModification", allowUnlinkedAgentModification);
		request.setAttribute(MANAGE_AGENTS, manageAgents);
		request.setAttribute(AGENTS, agents);
		request.setAttribute(TOTAL_RESULTS, totalAgents);
		request.setAttribute(FIRST_RESULT, firstResult);

		setInputsAttribute(request, getPossibleElements(null));
        setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
        setValuesAttribute(request, values);
        request.setAttribute("error", errors);
        request.getRequestDispatcher(JSP).forward(request, response);
	}


	/** Try to find an agent based on the parameters passed to this object. */
	private Object[] getResults(PersistenceInterface pi, Map<String, Object> values, long companyId, int firstResult){

		List<Object[]> agents = null;
		Agent agent = null;
		int totalAgents = 0;
		String firstName = (String) values.get(FIRST_NAME);
		String lastName = (String) values.get(LAST_NAME);
		String companyName = (String) values.get(COMPANY_NAME);
		String phone = (String) values.get(PHONE);
		String email = (String) values.get(EMAIL);
		String street = (String) values.get(STREET);
		String city = (String) values.get(CITY);
		String state = (String) values.get(STATE);
		String zip = (String) values.get(ZIP);
		List<SearchCriteria> constraints = new ArrayList<>();
		// Every result is limited to these ids, so agents of other companies never appear in the
		// results.
		List<Long> allowedAgentIds = DatabaseRoutines.getAgentIdsByCompany(pi, companyId); // gets all agents belonging to this company

		if(firstName != null){
			// Only non-null fields add a constraint; the state and zip criteria use EQUALITY, all
			// the others LIKE.
			constraints.add(new SearchCriteria(FIRST_NAME, firstName, SearchCriteria.searchTypes.LIKE));
		}

		if(lastName != null){
			constraints.add(new SearchCriteria(LAST_NAME, lastName, SearchCriteria.searchTypes.LIKE));
		}

		if(companyName != null){
			constraints.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
		}

		if(phone != null){
			constraints.add(new SearchCriteria(PHONE, phone, SearchCriteria.searchTypes.LIKE));
		}

		if(street != null){
			constraints.add(new SearchCriteria(STREET, street, SearchCriteria.searchTypes.LIKE));
		}

		if(city != null){
			constraints.add(new SearchCriteria(CITY, city, SearchCriteria.searchTypes.LIKE));
		}

		if(state != null){
			constraints.add(new SearchCriteria(STATE, state, SearchCriteria.searchTypes.EQUALITY));
		}

		if(zip != null){
			constraints.add(new SearchCriteria(ZIP, zip, SearchCriteria.searchTypes.EQUALITY));
		}

		// look up the agent directly by email
		if(email != null){
			// The email lookup skips all other criteria, and a found agent outside this company's
			// ids is discarded as if not found.
			agent = DatabaseRoutines.getAgentByEmail(pi, email);
			if(agent != null && !allowedAgentIds.contains(agent.getId())){
				agent = null;
			}
		}


		// A company with no agents gets a null list and a total of 0.
		if(allowedAgentIds.size() == 0){
			//If this inspection company doesn't have any agents,
			//return without a result list
			return new Object[]{agents, totalAgents};
		}else if(agent == null && email != null){
			return new Object[]{new ArrayList<Agent>(), totalAgents};
		}else{

			if(agent == null){
				//If agent email wasn't specified use the criteria set to search for agents
				constraints.add(new SearchCriteria( "id", allowedAgentIds, SearchCriteria.searchTypes.IN));
				// The COUNT criterion turns this first query into a count, and its first element
				// is the total number of matches.
				constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
				//Get a total number of matching agents
				totalAgents = (Integer) pi.searchClassByCriteria(Agent.class, constraints).get(0);
				//Now return a page of results with ordering
				constraints.remove(constraints.size() - 1);
				// Each row comes back as an Object[] of id, lastName, firstName, companyName,
				// primaryEmail, address, city, active, signupCompanyId, in this order.
				constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("firstName", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("primaryEmail", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("address", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("city", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("active", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("signupCompanyId", "ASC", SearchCriteria.searchTypes.PROJECTION));
				constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
				// Pages hold 50 rows from firstResult; for example, firstResult 100 returns
				// matches 101 to 150 of the total.
				agents = pi.searchClassByCriteria(Agent.class, constraints, 50, firstResult);
			}else{
				//If agent's email was set exactly, put it's result into an array list
				//so that it's result is in line with the list results.
				agents = new ArrayList<>();
				// The single email match is packed in the same column order as the projected rows,
				// so the page handles both cases alike.
				agents.add(new Object[]{agent.getId(), agent.getLastName(), agent.getFirstName(),
										agent.getCompanyName(), agent.getPrimaryEmail(),
										agent.getAddress(), agent.getCity(), agent.isActive(),
										agent.getSignupCompanyId()});
				totalAgents = 1;
			}
		}

		return new Object[]{agents, totalAgents};
	}


	/** Builds the search inputs; the Clear checkbox empties the search fields via jQuery. */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions){

		List<Element> inputs = new ArrayList<Element>();
		CheckBox clear = new CheckBox(CLEAR, "Clear");
		Input input = new Text(FIRST_NAME, "First Name:", false, Input.Validation.STRING, "", "");

		inputs.add(input);
		inputs.add(new Text(LAST_NAME, "Last Name:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(COMPANY_NAME, "Company Name:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(PHONE, "Phone Number:", false, Input.Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.add(new Text(EMAIL, "Email:", false, Input.Validation.STRING, "*", "*Email Required in XXX@XXX.XXX format"));
		inputs.add(new Text(STREET, "Office Street Address:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(CITY, "Office City:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(STATE, "Office State/Province:", false, Input.Validation.STRING, "", ""));
		input = new Text(ZIP, "Office Zip/Postal Code:", false, Input.Validation.STRING, "", "");
		inputs.add(input);

		// Only the search fields get the searchFields class, because the Clear checkbox and Submit
		// button are added afterwards.
		for(Element element : inputs){
			element.getAttributes().put("class", "searchFields");
		}

		// Clicking Clear empties every element with the searchFields class and unchecks any of
		// them, without sending a request.
		clear.getAttributes().put("onClick", "$('.searchFields').val(''); $('.searchFields').removeAttr('checked')");
		// Clear is inserted at index 0 so it appears above the search fields.
		inputs.add(0, clear);
		inputs.add(new Submit("submitButton", "Find Agents"));

		return inputs;
	}


	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	/**
	 * Form values here come from the request or the session cache, so no object-based values are
	 * built.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) { return null; }
}
