/*
 * Serves an employee search form for agents and lists the matching agents one page at a time. A
 * POST reads the criteria from the request, stores them in the session and searches from offset 0.
 * A GET reuses the stored criteria with the firstResult parameter to page through the results, or
 * shows an empty form when nothing is stored. getResults turns the criteria into SearchCriteria
 * lists for PersistenceInterface and returns the rows plus a total count, and getPossibleElements
 * defines the inputs the page renders.
 */
package net.telrenor.servlets.employees.agents;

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

public class SearchAgents extends GenericForm 
{
	private final static long serialVersionUID = 2507930063997098757L;
	private static Logger log = Logger.getLogger(SearchAgents.class); 
	
	protected static final String CLEAR = "clear";
	
	/**
	 * Each key names a form input and request value, and all but the two inspection company keys
	 * also serve as Agent property names in the search criteria.
	 */
	protected static String FIRST_NAME = "firstName";
	protected static String LAST_NAME = "lastName";
	protected static String COMPANY_NAME = "companyName";
	protected static String INSPECTION_COMPANY_NAME = "inspectionCompanyName";
	protected static String INSPECTION_COMPANY_PHONE = "inspectionCompanyPhone";
	protected static String PHONE = "phoneNumber";
	protected static String EMAIL = "email";
	protected static String STREET = "address";
	protected static String CITY = "city";
	protected static String STATE = "state";
	protected static String ZIP = "zipcode";
	
	/**
	 * Request attribute names read by the page; FIRST_RESULT is also the request parameter that
	 * carries the paging offset on a GET.
	 */
	public final static String TOTAL_RESULTS = "totalResults";
	public final static String FIRST_RESULT = "firstResult";
	
	public final static String FORM_ACTION = "/isg/employees/agents/SearchAgents";
	private final static String FORM_NAME = "searchAgents";
	private final static String HEADING = "Agent Search";
	
	public final static String AGENTS = "agents";
	
	private final static String JSP = "/isg/employees/agents/SearchAgents.fjsp";
	
	/**
	 * Session key holding the criteria map from the last POST, so that later GET requests page
	 * through the same search.
	 */
	private final static String AGENT_SEARCH_CACHE = "agentSearchCache";
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession();
		// Only the presence of stored criteria is checked here; handleRequest reads them from the
		// session again.
		boolean isCached = session.getAttribute(AGENT_SEARCH_CACHE) != null;
		handleRequest(request, response, false, isCached);	
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response, true, false);
	}
	
	
	private void handleRequest(HttpServletRequest request, HttpServletResponse response, boolean isPost, boolean isCached) throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<String, String>();
		// On a GET with stored criteria, the session map is reused as is; otherwise the values are
		// read from the request by getValuesMap, which is given the errors map.
		Map<String, Object> values = (!isPost && session.getAttribute(AGENT_SEARCH_CACHE) != null) ? (Map<String, Object>)session.getAttribute(AGENT_SEARCH_CACHE) : getValuesMap(request, errors);
		List<Object[]> agents = null;
		int totalAgents = 0;
		// The offset is read from the request only on a GET, so each new POST search starts at 0.
		// For example, a GET with firstResult=50 gives 50, while a missing or blank parameter
		// gives 0.
		int firstResult = (!isPost && request.getParameter(FIRST_RESULT) != null && request.getParameter(FIRST_RESULT).trim().length() > 0) ? Integer.parseInt(request.getParameter(FIRST_RESULT)) : 0;
	
		
		errors.putAll(validateInput(values, null));
		
		log.info("firstResult - " + firstResult + " request " + values.get(FIRST_RESULT));
		
		if( errors.size() == 0 )
		{
			PersistenceInterface pi = null;
		
			try
			{
				pi = new PersistenceInterface();
						
				// A GET with no stored criteria skips the database and yields an empty list with a
				// total of 0, so the first visit shows only the form.
				Object[] results = (!isPost && !isCached) ? new Object[] { new ArrayList<Object[]>(), totalAgents } : getResults(pi, values, firstResult);
				
				agents = (List<Object[]>)results[0];
				totalAgents = (Integer)results[1];
			}
			finally
			{
				if( pi != null ) pi.close();
			}
		}
		
		if( isPost )
		{
			// The criteria are stored after every POST, including one with validation errors, and
			// they replace any earlier search.
			session.setAttribute(AGENT_SEARCH_CACHE, values);
		}
		request.setAttribute(AGENTS, agents);
		request.setAttribute(TOTAL_RESULTS, totalAgents);
		request.setAttribute(FIRST_RESULT, firstResult);
		setInputsAttribute(request, getPossibleElements(null));
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		setValuesAttribute(request, values);
		request.setAttribute("error", errors);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	
	/**
	 * Returns a two-element array holding the list of row arrays and the Integer total. Null
	 * criteria are left out; text fields match with LIKE, while state and zip match with EQUALITY.
	 */
	private Object[] getResults(PersistenceInterface pi, Map<String, Object> values, int firstResult)
	{
		final List<Object[]> agents;
		Agent agent = null;
		String firstName = (String)values.get(FIRST_NAME);
		String lastName = (String)values.get(LAST_NAME);
		String companyName = (String)values.get(COMPANY_NAME);
		String inspectionCompanyName = (String)values.get(INSPECTION_COMPANY_NAME);
		String inspectionCompanyPhone = (String)values.get(INSPECTION_COMPANY_PHONE);
		String phone = (String)values.get(PHONE);
		String email = (String)values.get(EMAIL);
		String street = (String)values.get(STREET);
		String city = (String)values.get(CITY);
		String state = (String)values.get(STATE);
		String zip = (String)values.get(ZIP);
		int totalAgents = 0;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<SearchCriteria> companyConstraints = new ArrayList<SearchCriteria>();
		
		if( firstName != null ) constraints.add(new SearchCriteria(FIRST_NAME, firstName, SearchCriteria.searchTypes.LIKE));
		if( lastName != null ) constraints.add(new SearchCriteria(LAST_NAME, lastName, SearchCriteria.searchTypes.LIKE));
		if( companyName != null ) constraints.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
		if( phone != null ) constraints.add(new SearchCriteria(PHONE, phone, SearchCriteria.searchTypes.LIKE));
		if( street != null ) constraints.add(new SearchCriteria(STREET, street, SearchCriteria.searchTypes.LIKE));
		if( city != null ) constraints.add(new SearchCriteria(CITY, city, SearchCriteria.searchTypes.LIKE));
		if( state != null ) constraints.add(new SearchCriteria(STATE, state, SearchCriteria.searchTypes.EQUALITY));
		if( zip != null ) constraints.add(new SearchCriteria(ZIP, zip, SearchCriteria.searchTypes.EQUALITY));
		// The inspection company fields filter BillableGroup rows by that class's own companyName
		// and phoneNumber properties, not by the agent's.
		if( inspectionCompanyName != null ) companyConstraints.add(new SearchCriteria("companyName", inspectionCompanyName, SearchCriteria.searchTypes.LIKE));
		if( inspectionCompanyPhone != null ) companyConstraints.add(new SearchCriteria("phoneNumber", inspectionCompanyPhone, SearchCriteria.searchTypes.LIKE));

		// An email is looked up directly as a single agent. When one is found, it becomes the only
		// result and the other agent criteria are not applied.
		if( email != null )
		{
			agent = DatabaseRoutines.getAgentByEmail(pi, email);
		}
		
		if( companyConstraints.size() != 0 )
		{
			// Projecting id makes the search return BillableGroup ids, which are mapped to agent
			// ids and added as an IN constraint on the agent search. An empty result at either
			// step returns no rows and a total of 0.
			companyConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
			List<Long> companyIds = pi.searchClassByCriteria(BillableGroup.class, companyConstraints);
			
			if( companyIds.size() == 0 ) return new Object[] { new ArrayList<Object[]>(), totalAgents };
			
			List<Long> agentIds = DatabaseRoutines.getAgentIdsByCompany(pi, companyIds);
			
			if( agentIds.size() <= 0 ) return new Object[] { new ArrayList<Object[]>(), totalAgents };
			
			constraints.add(new SearchCriteria("id", agentIds, SearchCriteria.searchTypes.IN));
		}

		
		// An email that matched no agent returns an empty result even when other criteria were
		// entered.
		if( agent == null && email != null )
		{
			return new Object[] { new ArrayList<Object[]>(), totalAgents }; 
		}
		else if( agent == null )
		{
			// count the matches first, then replace the count with the listed columns
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
			
			// The count search returns a single element, the number of agents matching all the
			// constraints, which is read as an Integer.
			totalAgents = (Integer)pi.searchClassByCriteria(Agent.class, constraints).get(0);
		
			// Removes the COUNT entry, which is the last element at this point, so the listing
			// search below uses the same filters without it.
			constraints.remove(constraints.size() - 1);
		
			// The nine projections fix the column order of each row: id, last name, first name,
			// company name, primary email, address, city, active flag and signup company id. The
			// single-agent row below is built in the same order, so the page reads both kinds of
			// result alike.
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
			
			// Passes 50 together with the firstResult offset from handleRequest to fetch one page
			// of rows, ordered by last name.
			agents =  pi.searchClassByCriteria(Agent.class, constraints, 50, firstResult);
		}
		else
		{
			agents = new ArrayList<Object[]>();
			agents.add(new Object[] { agent.getId(), agent.getLastName(), agent.getFirstName(), agent.getCompanyName(), agent.getPrimaryEmail(), agent.getAddress(), agent.getCity(), agent.isActive(), agent.getSignupCompanyId() });
			totalAgents = 1;
		}
		
		return new Object[] { agents, totalAgents };
	}

	
	/**
	 * Builds the inputs in display order: the Clear checkbox first, then the eleven optional text
	 * fields, then the Find Agents submit button.
	 */
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		final List<Element> inputs = new ArrayList<Element>();
		
		final CheckBox clear = new CheckBox(CLEAR, "Clear");
		
		inputs.add(new Text(INSPECTION_COMPANY_NAME, "Inspection Company Name:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(INSPECTION_COMPANY_PHONE, "Inspection Company Phone:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(FIRST_NAME, "First Name:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(LAST_NAME, "Last Name:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(COMPANY_NAME, "Company Name:", false, Input.Validation.STRING, "", ""));
		// Only the phone field uses PHONE validation; every other text field uses STRING.
		inputs.add(new Text(PHONE, "Phone Number:", false, Input.Validation.PHONE, "", "*Phone number required in DDD-DDD-DDDD format"));
		inputs.add(new Text(EMAIL, "Email:", false, Input.Validation.STRING, "*", "*Email Required in XXX@XXX.XXX format"));
		inputs.add(new Text(STREET, "Office Street Address:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(CITY, "Office City:", false, Input.Validation.STRING, "", ""));
		inputs.add(new Text(STATE, "Office State/Province:", false, Input.Validation.STRING, "", ""));
		final Input input;
		inputs.add(input = new Text(ZIP, "Office Zip/Postal Code:", false, Input.Validation.STRING, "", ""));
		
		// Only the text fields get the searchFields class, because the checkbox and button are
		// added afterwards. The Clear checkbox's script uses this class to empty those fields in
		// the browser.
		for( Element e:inputs ) e.getAttributes().put("class", "searchFields");
		
		clear.getAttributes().put("onClick", "$('.searchFields').val(''); $('.searchFields').removeAttr('checked')");
		inputs.add(0, clear);
		
		inputs.add(new Submit("submitButton", "Find Agents"));
		
		return inputs;
	}
	
	protected String getFormName()
	{
		return FORM_NAME;
	}
	
	/**
	 * Returns null; handleRequest fills the form through setValuesAttribute with the criteria map
	 * instead.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		return null;
	}
	
}
