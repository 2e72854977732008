/*
 * Abstract base for paged sales lead lists. On GET it works out the selected campaign id from the
 * request or the session, asks the subclass for matching lead rows, reorders them by the time zone
 * of each row's state, cuts out a 50-row page and hands that page and the campaign list to the
 * generic form page through request attributes. getPossibleElements then renders those rows as a
 * seven-column table with an optional campaign selector and Previous/Next links. Each row is an
 * Object[] whose positions follow getProjectionConstraints.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.data.TimeZones;
import net.rws.common.html.Element;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

public abstract class ManageLeads extends GenericForm {

	private static final long serialVersionUID = 615305499811274779L;

	public static final String LAST_VISITED = "lastVisited";

	/**
	 * Serves as the request parameter name for the chosen campaign and, prefixed with the form
	 * action, as the session key that remembers it.
	 */
	public static final String LEADS_PROGRAM = "leadsProgram";

	protected abstract String getFormAction();

	protected abstract String getHeader();
	

	/**
	 * Works out the campaign filter. With no parameter, the value saved under this form's session
	 * key is reused, or 0 if none is saved. A blank parameter, which the selector's All option
	 * sends, gives 0. Any other value is parsed as a long and throws NumberFormatException if it
	 * is not numeric. The key includes getFormAction(), so each subclass remembers its own choice,
	 * and writing the result back every time means choosing All clears a saved campaign.
	 */
	private long setupLeadsProgramId(HttpServletRequest request){
		
		long leadsProgram = 0;
		String sessionKey = getFormAction() + LEADS_PROGRAM;
		
		HttpSession session = request.getSession();
		
		if(request.getParameter(LEADS_PROGRAM) == null){
			// then grab it off the session if there is one there
			leadsProgram = session.getAttribute(sessionKey) != null ? (Long)session.getAttribute(sessionKey) : 0;
		}
		else if(request.getParameter(LEADS_PROGRAM).trim().length() != 0){
			leadsProgram = Long.parseLong(request.getParameter(LEADS_PROGRAM));
		}
		
		// store in session for next visit
		session.setAttribute(sessionKey, leadsProgram);
		
		return leadsProgram;
	}

	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String username = request.getRemoteUser();

		PersistenceInterface pi = null;
		// Row offset of the page; a missing or blank value gives 0, and the paging links step it
		// by 50.
		int firstResult = request.getParameter("firstResult") != null && request.getParameter("firstResult").trim().length() > 0 ?
				Integer.parseInt(request.getParameter("firstResult")) : 0;

		List<LeadsProgram> leadsPrograms = null;

		Map<String, Object> values = new HashMap<String, Object>();

		try {
			pi = new PersistenceInterface();
			long leadsProgram = setupLeadsProgramId(request);

			List<Object[]> leads = null;

			// Expects at least one user to match the remote user name, since get(0) throws on an
			// empty result.
			User user = pi.getUserByName(username).get(0);
			leads = getCallableLeads(pi, user, firstResult, leadsProgram);
			
			// End index of the page, capped at the list size. With 120 rows and firstResult 100
			// this is 120, giving a 20-row page. With firstResult 150 it is also 120, and the
			// check below then yields an empty page instead of a subList error.
			int toIndex =  (firstResult + 50) > leads.size() ?  leads.size() : (firstResult + 50);

			leadsPrograms = (List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, new ArrayList<SearchCriteria>());
			
			// Ordering runs on the full list before slicing, so page boundaries follow time-zone
			// order rather than query order.
			leads = orderLeadsByTimeZone(TimeZones.TIME_ZONE_ORDER, leads);

			leads = firstResult < toIndex ? leads.subList(firstResult, toIndex) : new ArrayList<Object[]>();

			// getPossibleElements reads this array by position and casts index 1 to Integer and
			// index 3 to Long, so both the order and the boxed types must stay as built here.
			Object[] inputConditions = { leads, firstResult, leadsPrograms, leadsProgram };
			
			values.put(LEADS_PROGRAM, leadsProgram);
			
			setValuesAttribute(request, values);
			setInputsAttribute(request, inputConditions);
			setRequiredAttributes(request, inputConditions, getFormAction(), "", getHeader());
		}
		finally {
			// Persistence is closed before the forward, so everything the page needs must already
			// be in request attributes.
			if (pi != null) {
				pi.close();
			}
		}

		request.setAttribute(LAST_VISITED, getFormAction());
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Returns matching rows as Object[] in the column order of getProjectionConstraints;
	 * leadsProgram is 0 when no campaign is chosen, and doGet does the paging.
	 */
	protected abstract List<Object[]> getCallableLeads(PersistenceInterface pi, User user, int firstResult, long leadsProgram);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// do nothing
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	/**
	 * The order of the property paths fixes the row layout read in getPossibleElements: index 0 is
	 * the id, 1 and 2 are first and last name, 3 and 4 are city and state, and 5 to 7 are
	 * disposition, callback date and inspection date.
	 */
	@SuppressWarnings("unchecked")
	public static List<SearchCriteria> getProjectionConstraints(){
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property.id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.city", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("disposition", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("callBackDate", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectionDate", "firstName", SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] objectArray = (Object[])inputConditions;

		List<Object[]> leads = (List<Object[]>) objectArray[0];
		int firstResult = (Integer) objectArray[1];
		List<LeadsProgram> leadsPrograms = (List<LeadsProgram>)objectArray[2];
		long leadsProgramId = (Long) objectArray[3];

		List<Element> elements = new ArrayList<Element>();
		List<Element> tableElements = new ArrayList<Element>();

		Element element = new Element(
					"<h2>Displaying " + leads.size() + " results</h2>", Element.Alignment.left);

		// The campaign selector appears only when there is more than one campaign. Its onChange
		// reloads the page without firstResult, so paging restarts at 0.
		if(leadsPrograms.size() > 1){
			Select leadsProgramSelect = new Select(LEADS_PROGRAM, "Campaign", false);
			
			leadsProgramSelect.getPossibleValues().put("All","");
			
			for(LeadsProgram leadsProgram : leadsPrograms){
				leadsProgramSelect.getPossibleValues().put(leadsProgram.getDisplayName(),"" + leadsProgram.getId());
			}
			leadsProgramSelect.getAttributes().put("onChange", "var url = '" + getFormAction() + "?" + LEADS_PROGRAM + "='+this.value; window.location=url;");
			
			elements.add(leadsProgramSelect);
		}
		
		// Every table row is seven cells wide: the result count spans one row, then come seven
		// headings, seven cells per lead, and a spanning row of links.
		element.setColspan(7);
		tableElements.add(element);

		tableElements.add(new Element("View"));
		tableElements.add(new Element("Name"));
		tableElements.add(new Element("City"));
		tableElements.add(new Element("State"));
		tableElements.add(new Element("Disposition"));
		tableElements.add(new Element("Callback Date"));
		tableElements.add(new Element("Inspection Date"));

		for(Object[] lead : leads){
			long id = (Long)lead[0];
			String firstName = (String) lead[1];
			String lastName = (String) lead[2];
			String city = (String)lead[3];
			String state = (String)lead[4];
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) lead[5];
			Date callBackDate = (Date) lead[6];
			Date inspectionDate = (Date) lead[7];

			tableElements.add(new Element("<a href=\"/isg/employees/leads/sales/ManageLead?propertyId=" + id + "\">View</a>"));
			tableElements.add(new Element(FormatUtility.getHtmlString(lastName + ", " + firstName)));
			// A null city or state is passed through as null without escaping.
			tableElements.add(new Element(city != null ? FormatUtility.getHtmlString(city) : city));
			tableElements.add(new Element(state != null ? FormatUtility.getHtmlString(state) : state));
			tableElements.add(new Element(FormatUtility.getHtmlString(disposition != null ? disposition.toString() : "")));
			tableElements.add(new Element(FormatUtility.getHtmlString(FormatUtility.getDateTimeString(callBackDate))));
			tableElements.add(new Element(FormatUtility.getHtmlString(FormatUtility.getDateString(inspectionDate))));

		}

		String previous = "";
		String next = "";

		// Paging links carry the campaign filter only when one is set.
		String leadsProgramParam = leadsProgramId != 0 ? ("&" + LEADS_PROGRAM + "=" + leadsProgramId) : "";
		if(firstResult != 0){
			previous = "<a href=\"" + getFormAction() + "?firstResult=" + (firstResult - 50) + leadsProgramParam + "\">Previous</a>";
		}
		// A full page of 50 rows is taken to mean more may follow. Previous from firstResult 50
		// goes back to 0.
		if(leads.size() >= 50){
			 next = "<a href=\"" + getFormAction() + "?firstResult=" + (firstResult + 50) + leadsProgramParam + "\">Next</a>";
		}

		if(previous.length() > 0 && next.length() > 0){
			previous += " - ";
		}

		Element links = new Element(previous + next);
		links.setColspan(7);
		tableElements.add(links);

		Table table = new Table(tableElements, 7);

		elements.add(table);

		return elements;
	}
	
	/**
	 * Rows whose state (index 4, upper-cased) is null or not in the state-to-zone map come first,
	 * in their original order. The rest follow, grouped by zone in the order of timezoneOrder, and
	 * keep their original order within each zone. For example, with zones A then B, rows for a B
	 * state, an unmapped state and an A state come out as unmapped, A, B.
	 */
	protected List<Object[]> orderLeadsByTimeZone(String[] timezoneOrder, List<Object[]> leads){
		Map<String, List<Object[]>> leadsByTimezone = initializeTimezoneMap(timezoneOrder);
		List<Object[]> orderedLeads = new ArrayList<Object[]>();
		
		for(Object[] leadInfo : leads){
			String state = leadInfo[4] != null ? ((String)leadInfo[4]).toUpperCase() : null;
			if(TimeZones.getTimezonesByState().containsKey(state)){
				String timeZone = TimeZones.getTimezonesByState().get(state);
				leadsByTimezone.get(timeZone).add(leadInfo);
			}
			else{
				orderedLeads.add(leadInfo);
			}
		}
		
		for(Map.Entry<String, List<Object[]>> entry : leadsByTimezone.entrySet()){
			orderedLeads.addAll(entry.getValue());
		}
		
		return orderedLeads;
	}
	
	/**
	 * A LinkedHashMap keeps the buckets in timezoneOrder, which the final concatenation in
	 * orderLeadsByTimeZone relies on.
	 */
	private Map<String, List<Object[]>> initializeTimezoneMap(String[] timezoneOrder){
		Map<String, List<Object[]>> timezoneMap = new LinkedHashMap<String, List<Object[]>>();
		for(String timezone : timezoneOrder){
			timezoneMap.put(timezone, new ArrayList<Object[]>());
		}
		
		return timezoneMap;
	}
}
