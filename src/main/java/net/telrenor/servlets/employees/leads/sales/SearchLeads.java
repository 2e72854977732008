/*
 * Serves a staff page that searches sales leads either as leads or as individual call events, and
 * can export the matches to a spreadsheet. A POST reads the form into a values map, turns it into
 * SearchCriteria aliases, filters and projections, runs a distinct count plus a query of up to 50
 * rows, and caches the values map in the session. A GET reruns that cached search at the offset
 * given by firstResult, which is how the Previous and Next links page through results. Both paths
 * pack nine items into an inputConditions array that getPossibleElements unpacks by position to
 * build the form, the result table and the paging links. Each result row is an Object[] whose
 * columns follow the order set in getProjectionConstraints, and the display and export routines
 * read them by index.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.DatePicker;
import net.rws.common.html.DateRangePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.SearchCriteria;

public class SearchLeads extends GenericForm
{
	private static final long serialVersionUID = -1397936813412090601L;

	/* Request Constants */
	private static final String SEARCH_BY = "searchBy";
	/**
	 * Index 0 selects lead searches and index 1 selects call-event searches; getSearchConstraints,
	 * searchByLeadConstraints and getSearchForm compare against these positions, so reordering the
	 * array swaps the two modes.
	 */
	private static final String[] SEARCH_BY_VALUES = {"Lead","CallEvent"};
	private static final String LEADS_PROGRAM = "leadsProgram";
	private static final String CURRENT_DISPOSITION = "disposition";
	private static final String PAST_DISPOSITION = "pastDisposition";
	private static final String CALL_EVENT_DISPOSITION = "callEventdisposition";
	private static final String DATE_SUBMITTED = "dateSubmitted";
	private static final String INSPECTION_DATE = "inspectionDate";
	/**
	 * The same name serves as the request parameter prefix, with Begin and End appended, and as
	 * the call event property that is projected and ordered on.
	 */
	private static final String CALL_DATE = "dateCreated";
	private static final String CALL_BACK_DATE = "callBackDate";
	private static final String ASSIGNED_ON = "assignedOn";
	private static final String ASSIGNED_TO = "assignedTo";
	private static final String CALLED_BY = "calledBy";
	private static final String FIRST_NAME = "clientFirstName";
	private static final String LAST_NAME = "clientLastName";
	private static final String STREET = "address";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String PHONE_NUMBER = "clientPhoneNumber";
	private static final String COMPANY_NAME = "companyName";
	private static final String COMPANY_PHONE = "companyPhone";

	/**
	 * These two labels are extra options on the current-disposition select; getSearchConstraints
	 * maps them to a not-in-closed-out filter and a null-disposition filter instead of parsing
	 * them as Disposition values.
	 */
	private static final String NEW_LEADS = "New Leads";
	private static final String CALL_BACKS = "Call Backs";

	/* Buttons */
	private static final String SEARCH_LEADS = "searchLeads";
	private static final String EXPORT_RESULTS = "exportResults";

	/**
	 * Session key under which doPost stores the last submitted values map and from which doGet
	 * reruns the search.
	 */
	public static final String CACHED_LEADS_SEARCH = "cachedLeadsSearch";

	private static final String HEADING = "Search Leads";
	/**
	 * Also the base of the Previous and Next links, so those links come back to doGet with a
	 * firstResult offset.
	 */
	public static final String FORM_ACTION = "/isg/employees/leads/sales/SearchLeads";
	private static final String FORM_NAME = "searchLeads";

	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
        // A PersistenceInterface is opened per request and closed in the finally block, even when
        // the search throws.
        PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		// Default result triple of call event rows, lead rows and total, used when no search is
		// cached; the page then shows the empty form with "No Results".
		Object[] results = new Object[] { new ArrayList<LeadCallEvent>(),
				new ArrayList<Lead>(), 0 };

		// A missing or blank firstResult starts at row 0; the paging links supply multiples of 50,
		// for example 100 for the third page.
		int firstResult = request.getParameter("firstResult") != null
				&& request.getParameter("firstResult").trim().length() > 0 ? Integer
				.parseInt(request.getParameter("firstResult")) : 0;
		
		// The session must hold the user id and the user preferences map; getSearchForm reads the
		// preferences map directly.
		long userId = (Long)session.getAttribute(ISGServletConstants.USER_ID);
		Map<String,String> preferences = (Map<String,String>)session.getAttribute("userPreferences");
		User user = null;
		
		try
		{
			pi = new PersistenceInterface();
			// The user is loaded on each request because its role and its campaign preference
			// shape the form and the campaign list.
			user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			
			// Only a search first submitted through doPost is rerun here; the cached values are
			// also put back into the request so the form shows the previous criteria.
			if (session.getAttribute(CACHED_LEADS_SEARCH) != null) 
			{
				Map<String, Object> values = (Map<String, Object>) session
						.getAttribute(CACHED_LEADS_SEARCH);
				setValuesAttribute(request, values);
				List<SearchCriteria> constraints = getSearchConstraints(pi,
						values);
				// GET always passes isExport false, so it fetches at most 50 rows starting at
				// firstResult.
				results = searchByLeadConstraints(pi, values, constraints,
						firstResult, false);
			}

			// Slot order is the contract with getPossibleElements: users, call event rows, lead
			// rows, offset, total, timezone, current user, campaigns, preferences. Campaigns are
			// limited to the ids in the user's accessibleLeadsCampaigns preference when it is set.
			Object[] inputConditions = new Object[] {getPossibleUsers(pi,request.isUserInRole("callcenter"),request.getRemoteUser()), 
				(List<Object[]>) results[0],(List<Object[]>) results[1], firstResult, 
				(Integer) results[2], (String)session.getAttribute("timezone"), user,
				(List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, getAvailableLeadsProgramsConstraints(user.getPreferences().get("accessibleLeadsCampaigns"))),preferences };
			
			setRequiredAttributes(request, inputConditions, FORM_ACTION,
					FORM_NAME, HEADING);
			setInputsAttribute(request, inputConditions);
		}
		finally
		{
			if(pi != null){
				pi.close();
			}
		}

		request.getRequestDispatcher("/GenericForm.fjsp").forward(request,
				response);
	}

	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
        PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);

		HttpSession session = request.getSession();
		
		// Export needs both the export button in the submission and the container's admin role;
		// this check does not depend on the button being hidden from other users.
		boolean isExport = values.containsKey(EXPORT_RESULTS) && request.isUserInRole("admin");

		Object[] results = null;
		
		long userId = (Long)session.getAttribute(ISGServletConstants.USER_ID);
		Map<String,String> preferences = (Map<String,String>)session.getAttribute("userPreferences");
		User user = null;
		
		try
		{
			pi = new PersistenceInterface();
			List<SearchCriteria> constraints = getSearchConstraints(pi, values);
			// A new search always starts at offset 0; an export fetches every matching row instead
			// of the first 50.
			results = searchByLeadConstraints(pi, values, constraints, 0, isExport);
			user = DatabaseRoutines.getObjectById(pi, userId, User.class);

			Object[] inputConditions = new Object[] {getPossibleUsers(pi,request.isUserInRole("callcenter"),request.getRemoteUser()), 
				(List<Object[]>) results[0],(List<Object[]>) results[1], 0, 
				(Integer) results[2],(String)session.getAttribute("timezone"), user,
				(List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, getAvailableLeadsProgramsConstraints(user.getPreferences().get("accessibleLeadsCampaigns"))),preferences };

            setRequiredAttributes(request, inputConditions, FORM_ACTION,
					FORM_NAME, HEADING);
			setInputsAttribute(request, inputConditions);
			// Cached only after the search and page setup succeed, so the paging links of the next
			// GET rerun these same criteria.
			session.setAttribute(CACHED_LEADS_SEARCH, values);
		}
		finally
		{
			if(pi != null){
				pi.close();
			}
		}

		// Export writes the spreadsheet bytes straight to the response and skips the form page.
		if (isExport)
		{
			ByteArrayOutputStream baos = getExcel(results);
			response.setContentType("application/excel");
			response.setHeader("Content-Disposition",
					"filename=\"results.xls\"");
			response.setHeader("Expires", "0");
			response.setHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public");
			// The length comes from the buffered workbook, which is why the whole file is built in
			// memory before it is written.
			response.setContentLength(baos.size());
			baos.writeTo(response.getOutputStream());
			response.getOutputStream().flush();
		}
		else
		{
			setValuesAttribute(request, values);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request,
					response);
		}
	}

	/**
	 * Turns a comma-separated id list such as "3,7" into one IN constraint on the program id; when
	 * the preference fails the string check, no constraint is returned and the campaign query is
	 * not filtered by id.
	 */
	private List<SearchCriteria> getAvailableLeadsProgramsConstraints(String accessibleLeadsCampaigns)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		if(ValidationUtility.isValidString(accessibleLeadsCampaigns)){
			List<Long> campaignIds = ConversionUtility.stringToLong(Arrays.asList(accessibleLeadsCampaigns.split(",")));
			constraints.add(new SearchCriteria("id",campaignIds,SearchCriteria.searchTypes.IN));
		}
		
		return constraints;
	}

	/*
	 * Routine to build search results excel file.
	 */
	private ByteArrayOutputStream getExcel(Object[] results)
	{
		// The workbook has a single sheet named Results whose first row is the header list.
		List<List<String>> rows = getExcelRows(results);
		Map<String, List<List<String>>> sheets = new HashMap<String, List<List<String>>>();
		sheets.put("Results", rows);

		return ReportsGenerator.generateBAOS(sheets);
	}

	/*
	 * Routine to build search results put into rows. Properties are pulled out
	 * by their index in the projection array, so the projection order must stay
	 * in step with this routine. The rows are already ordered by the search.
	 */
	private List<List<String>> getExcelRows(Object[] resultSet)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		// Only one of the two lists is filled by a search, so the call event list is used when it
		// has rows and the lead list otherwise.
		List<Object[]> results = (resultSet[0] != null
				&& ((List) resultSet[0]).size() > 0 ? (List) resultSet[0]
				: (List) resultSet[1]);
		
		rows.add(getHeaders());
		
		for (Object[] result : results)
		{
			List<String> row = new ArrayList<String>();
			// Index 7 is the projected disposition: the lead's own disposition for lead searches
			// and the call's disposition for call-event searches.
			String disposition = result[7] != null ? ((LeadCallEvent.Disposition)result[7]).toString() : "";

			row.add((String) result[1]);
			row.add((String) result[2]);
			row.add((String) result[3]);
			row.add((String) result[4]);
			row.add((String) result[5]);
			row.add((String) result[6]);
			// The tail columns are counted from the end because call-event rows carry two extra
			// projections in the middle; this works while phone number, client emails and zipcode
			// stay the last three projections in that order, with the date projection just before
			// them.
			row.add((String) result[result.length - 1]);
			row.add((String) result[result.length - 2]); //email
			row.add(disposition);
			row.add((String) result[result.length-3]); //phone number
			// For lead searches this is the submission date; for call-event searches it is the
			// call date, under the same Date Submitted header.
			row.add(FormatUtility.getDateString((Date)result[result.length-4]));

			rows.add(row);
		}

		return rows;
	}

	/**
	 * Header order must match the order in which getExcelRows adds cells, which differs from the
	 * projection order: zipcode and email are taken from the end of the row.
	 */
	private List<String> getHeaders(){
		List<String> headers = new ArrayList<String>();
		
		headers.add("Company");
		headers.add("First Name");
		headers.add("Last Name");
		headers.add("Street");
		headers.add("City");
		headers.add("State");
		headers.add("Zipcode");
		headers.add("Email");
		headers.add("Disposition");
		headers.add("Phonenumber");
		headers.add("Date Submitted");
		
		return headers;
	}
	
	/**
	 * Fills a missing side from the other: a begin date alone or an end date alone yields that
	 * single day, from the parsed date to that day's end. Returns null when neither field parses,
	 * which the caller treats as no filter.
	 */
	private Date[] getDateRange(String value1, String value2)
	{
		Date beginDate = FormatUtility.getDateFromField(value1);
		Date endDate = FormatUtility.getDateFromField(value2);
		Date[] dateRange = new Date[2];

		if (beginDate != null && endDate != null)
		{
			dateRange[0] = beginDate;
			// The end is pushed to end of day so a range from the 1st to the 3rd also includes
			// entries made during the 3rd.
			dateRange[1] = FormatUtility.adjustDateEndOfDay(endDate);
		}
		else if (beginDate != null)
		{
			dateRange[0] = beginDate;
			dateRange[1] = FormatUtility.adjustDateEndOfDay(beginDate);
		}
		else if (endDate != null)
		{
			dateRange[0] = endDate;
			dateRange[1] = FormatUtility.adjustDateEndOfDay(endDate);
		}
		else
		{
			dateRange = null;
		}

		return dateRange;
	}

	/*
	 * Build up our search constraints, also logic to add aliases intelligently.
	 */
	protected List<SearchCriteria> getSearchConstraints(PersistenceInterface pi,
			Map<String, Object> values)
	{
		// Precondition: values holds searchBy. For Lead the root is the lead, joined to its
		// property and left-joined to its call events as callEvent; for CallEvent the root is the
		// call event, joined to lead and lead.property. Each path below is chosen to resolve from
		// whichever root is in use, which is why many filters switch between a bare name and a
		// lead. or callEvent. prefix.
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		String searchBy = (String) values.get(SEARCH_BY);
		boolean isSearchByLead = searchBy.equals(SEARCH_BY_VALUES[0]);
		// The call event disposition is parsed with valueOf, so the submitted value must be an
		// exact Disposition constant name.
		LeadCallEvent.Disposition callEventDisposition = values.containsKey(CALL_EVENT_DISPOSITION) ? LeadCallEvent.Disposition.valueOf((String) values
				.get(CALL_EVENT_DISPOSITION)) : null;
		Date[] callDate = getDateRange((String)values.get(CALL_DATE+"Begin"), (String)values.get(CALL_DATE+"End"));
		Date[] callBackDate = getDateRange((String)values.get(CALL_BACK_DATE+"Begin"), (String)values.get(CALL_BACK_DATE+"End"));
		Date[] assignedOn = getDateRange((String)values.get(ASSIGNED_ON+"Begin"), (String)values.get(ASSIGNED_ON+"End"));
		Date[] dateSubmitted = getDateRange((String)values.get(DATE_SUBMITTED+"Begin"), (String)values.get(DATE_SUBMITTED+"End"));
		Date[] inspectionDate = getDateRange((String)values.get(INSPECTION_DATE+"Begin"), (String)values.get(INSPECTION_DATE+"End"));
		String assignedTo = (String) values.get(ASSIGNED_TO);
		String calledBy = (String) values.get(CALLED_BY);
		String firstName = (String) values.get(FIRST_NAME);
		String lastName = (String) values.get(LAST_NAME);
		String street = (String) values.get(STREET);
		String city = (String) values.get(CITY);
		String state = (String) values.get(STATE);
		String phoneNumber = (String) values.get(PHONE_NUMBER);
		String companyPhone = (String) values.get(COMPANY_PHONE);
		String companyName = (String) values.get(COMPANY_NAME);
		// 0 stands for no campaign filter; the filter below is added only for a nonzero id.
		long leadsProgram = values.containsKey(LEADS_PROGRAM) ? Long.parseLong((String) values.get(LEADS_PROGRAM)) : 0;
		
		if (!isSearchByLead)
		{
			constraints.add(new SearchCriteria("lead", "lead",
					SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("lead.property", "property",
					SearchCriteria.searchTypes.ALIAS));
		}
		else
		{
			constraints.add(new SearchCriteria("property", "property",
					SearchCriteria.searchTypes.ALIAS));
			// The left join keeps leads that have no call events, so a lead search without call
			// filters still returns leads never called.
			constraints.add(new SearchCriteria("callEvents", "callEvent",
					SearchCriteria.searchTypes.ALIAS_LEFT));
		}

		// The company alias is added in both modes because the company filters and the company
		// name projection use it.
		constraints.add(new SearchCriteria("property.company", "company",
				SearchCriteria.searchTypes.ALIAS));

		if (isSearchByLead)
		{
			String dispositionString = values.containsKey(CURRENT_DISPOSITION) ? (String) values
					.get(CURRENT_DISPOSITION) : null;

			// Call Backs matches any lead whose disposition is not among the closed-out
			// dispositions from LeadUtility; New Leads matches a lead with no disposition yet.
			if (CALL_BACKS.equals(dispositionString))
			{
				constraints.add(new SearchCriteria("disposition", LeadUtility
						.getClosedOutDispositions(),
						SearchCriteria.searchTypes.NOT_IN));
			}
			else if (NEW_LEADS.equals(dispositionString))
			{
				constraints.add(new SearchCriteria("disposition", "",
						SearchCriteria.searchTypes.NULL));
			}
			else if (dispositionString != null)
			{
				// Any other value must be an exact Disposition constant name, otherwise valueOf
				// throws.
				LeadCallEvent.Disposition leadDisposition = values
						.containsKey(CURRENT_DISPOSITION) ? LeadCallEvent.Disposition
						.valueOf((String) values.get(CURRENT_DISPOSITION))
						: null;
				constraints.add(new SearchCriteria("disposition",
						leadDisposition, SearchCriteria.searchTypes.EQUALITY));
			}

			// In lead mode the call disposition filter goes through the left-joined callEvent
			// alias, so a lead matches if any of its calls had that disposition.
			if (callEventDisposition != null)
				constraints.add(new SearchCriteria("callEvent.disposition",
						callEventDisposition, SearchCriteria.searchTypes.EQUALITY));
		}
		else
		{
			// Same disposition choices as the lead branch, applied through the lead alias because
			// the root here is the call event.
			String dispositionString = values.containsKey(CURRENT_DISPOSITION) ? (String) values
					.get(CURRENT_DISPOSITION) : null;

			if (CALL_BACKS.equals(dispositionString))
			{
				constraints.add(new SearchCriteria("lead.disposition",
						LeadUtility.getClosedOutDispositions(),
						SearchCriteria.searchTypes.NOT_IN));
			}
			else if (NEW_LEADS.equals(dispositionString))
			{
				constraints.add(new SearchCriteria("lead.disposition", "",
						SearchCriteria.searchTypes.NULL));
			}
			else if (dispositionString != null)
			{
				LeadCallEvent.Disposition leadDisposition = values
						.containsKey(CURRENT_DISPOSITION) ? LeadCallEvent.Disposition
						.valueOf((String) values.get(CURRENT_DISPOSITION))
						: null;
				constraints.add(new SearchCriteria("lead.disposition",
						leadDisposition, SearchCriteria.searchTypes.EQUALITY));
			}

			if (callEventDisposition != null)
				constraints.add(new SearchCriteria("disposition",
						callEventDisposition, SearchCriteria.searchTypes.EQUALITY));
		}

		if (isSearchByLead)
		{
			// A past disposition is found in the lead's field change history: a change event whose
			// field is disposition and whose new value equals the chosen text.
			String dispositionString = values.containsKey(PAST_DISPOSITION) ? (String) values.get(PAST_DISPOSITION) : null;

			if (dispositionString != null)
			{
				constraints.add(new SearchCriteria("fieldChangeEvents",
						"fieldChangeEvent", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("fieldChangeEvent.newValue",
						dispositionString, SearchCriteria.searchTypes.EQUALITY));
				constraints.add(new SearchCriteria(
						"fieldChangeEvent.fieldName", "disposition",
						SearchCriteria.searchTypes.EQUALITY));
			}
		}
		else
		{
			String dispositionString = values.containsKey(PAST_DISPOSITION) ? (String) values.get(PAST_DISPOSITION) : null;

			if (dispositionString != null)
			{
				constraints
						.add(new SearchCriteria("lead.fieldChangeEvents",
								"fieldChangeEvent",
								SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("fieldChangeEvent.newValue",
						dispositionString, SearchCriteria.searchTypes.EQUALITY));
				constraints.add(new SearchCriteria(
						"fieldChangeEvent.fieldName", "disposition",
						SearchCriteria.searchTypes.EQUALITY));
			}
		}
		
		if (callDate != null)
		{
			// Call dates belong to call events, so in lead mode the filter goes through the
			// callEvent alias and in call-event mode it applies to the root.
			SearchCriteria constraint = new SearchCriteria("dateCreated", callDate[0],callDate[1], SearchCriteria.searchTypes.DATE);
			if(isSearchByLead)constraint.setName("callEvent.dateCreated");
			constraints.add(constraint);
		}

		if (callBackDate != null)
		{
			// callBackDate is left unprefixed in both modes, so it resolves against whichever
			// entity is the root.
			constraints.add(new SearchCriteria("callBackDate", callBackDate[0],
					callBackDate[1], SearchCriteria.searchTypes.DATE));
		}
		
		if (assignedOn != null)
		{
			String parameter = ASSIGNED_ON;
			if(!isSearchByLead)parameter = "lead." + parameter;
			constraints.add(new SearchCriteria(parameter, assignedOn[0], assignedOn[1],SearchCriteria.searchTypes.DATE));
		}

		// Submission date is filtered only in lead mode; in call-event mode a submitted range is
		// not applied.
		if (dateSubmitted != null && isSearchByLead)
		{
			constraints.add(new SearchCriteria(DATE_SUBMITTED, dateSubmitted[0],
					dateSubmitted[1], SearchCriteria.searchTypes.DATE));
		}
		
		if (inspectionDate != null)
		{
			constraints.add(new SearchCriteria("property."+INSPECTION_DATE, inspectionDate[0],
					inspectionDate[1], SearchCriteria.searchTypes.DATE));
		}
		
		if (assignedTo != null)
		{
			// A non-numeric value (e.g. "Unassigned") searches for leads with no assigned user
			long userId = ValidationUtility.isValidLong(assignedTo) ? Long.parseLong(assignedTo) : 0;
			User user = new User();
			// Example: "42" gives an equality match on the user with id 42, while "Unassigned"
			// yields 0 and a null check on the assigned user. The property name is set below
			// according to the search mode.
			SearchCriteria constraint = userId != 0 ? new SearchCriteria("", user, SearchCriteria.searchTypes.EQUALITY) 
			: new SearchCriteria("", user, SearchCriteria.searchTypes.NULL);
			
			user.setId(userId);
			
			if (isSearchByLead) constraint.setName(ASSIGNED_TO);
			else constraint.setName("lead." + ASSIGNED_TO);
			
			constraints.add(constraint);
		}

		if (calledBy != null)
		{
			// Called By values are parsed directly as a user id and compared with the caller of
			// each call.
			long userId = Long.parseLong(calledBy);
			User user = new User();
			SearchCriteria constraint = new SearchCriteria("", user,
					SearchCriteria.searchTypes.EQUALITY);
			user.setId(userId);

			if (isSearchByLead)
				constraint.setName("callEvent.caller");
			else
				constraint.setName("caller");

			constraints.add(constraint);
		}
		
		// The campaign filter joins the property's newLeadsProgram and matches its id.
		if (leadsProgram != 0)
		{
			constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram",
					SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("leadsProgram.id",leadsProgram,
					SearchCriteria.searchTypes.EQUALITY));
		}

		// Each text field present in values becomes a LIKE constraint on the matching company or
		// property field.
		addStringConstraint("company." + "phoneNumber", companyPhone,constraints);
		addStringConstraint("company." + "companyName", companyName,constraints);
		addStringConstraint("property.firstName", firstName,constraints);
		addStringConstraint("property.lastName", lastName,constraints);
		addStringConstraint("property.street", street,constraints);
		addStringConstraint("property." + CITY, city,constraints);
		addStringConstraint("property." + STATE, state,constraints);
		addStringConstraint("property.phoneNumber",phoneNumber, constraints);

		// The user alias feeds the user.userName projection, pointing at the assigned user for
		// leads and the caller for call events; the left join keeps rows that have no such user.
		if (isSearchByLead)
			constraints.add(new SearchCriteria("assignedTo", "user",
					SearchCriteria.searchTypes.ALIAS_LEFT));
		else
			constraints.add(new SearchCriteria("caller", "user",
					SearchCriteria.searchTypes.ALIAS_LEFT));

		return constraints;
	}

	/**
	 * Counts the matches first, then fetches them with projections into the lead list or the call
	 * event list by mode; the result is the triple of call event rows, lead rows and total. The
	 * passed list is modified: the count constraint is added and removed and the projections are
	 * appended, so the same list cannot be reused for another search.
	 */
	protected Object[] searchByLeadConstraints(PersistenceInterface pi,
			Map<String, Object> values, List<SearchCriteria> constraints,
			int firstResult, boolean isExport)
	{
		String searchBy = (String) values.get(SEARCH_BY);
		boolean isSearchByLead = searchBy.equals(SEARCH_BY_VALUES[0]);
		List<Object[]> callEvents = new ArrayList<Object[]>();
		List<Object[]> leads = new ArrayList<Object[]>();
		int totalResults = 0;
		Object[] results = {callEvents,leads,totalResults};
		
		if(isSearchByLead)
		{
			// The distinct id count gives the total shown as "of N"; it must be the last entry so
			// the removal on the next line drops it before projections are appended.
			constraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.DISTINCT_COUNT));
			totalResults = (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
			constraints.remove(constraints.size()-1);
			constraints.addAll(getProjectionConstraints(isSearchByLead));
			// Export fetches all matches; otherwise at most 50 rows from firstResult, the page
			// size getPossibleElements assumes.
			if(isExport)leads.addAll(pi.searchClassByCriteria(Lead.class, constraints));
			else leads.addAll(pi.searchClassByCriteria(Lead.class,constraints,50,firstResult));
		}
		else
		{
			constraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.DISTINCT_COUNT));
			totalResults = (Integer)pi.searchClassByCriteria(LeadCallEvent.class, constraints).get(0);
			constraints.remove(constraints.size()-1);
			constraints.addAll(getProjectionConstraints(isSearchByLead));
			if(isExport)callEvents.addAll(pi.searchClassByCriteria(LeadCallEvent.class,constraints));
			else callEvents.addAll(pi.searchClassByCriteria(LeadCallEvent.class,constraints,50,firstResult));
		}
			
		results[2] = totalResults;
		
		return results;
	}

	private void addStringConstraint(String fieldName, String value,
			List<SearchCriteria> constraints)
	{
		if (value != null)
			constraints.add(new SearchCriteria(fieldName, value,
					SearchCriteria.searchTypes.LIKE));
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request)
	{
		return null;
	}

	/**
	 * Call center staff get a list with only their own user, looked up by login name taking the
	 * first match; everyone else gets all users with one of the lead sales roles.
	 */
	protected List<User> getPossibleUsers(PersistenceInterface pi, boolean isCallCenterStaff, String username)
	{
		List<User> users = new ArrayList<User>();
		if(isCallCenterStaff) {
			User user = pi.getUserByName(username).get(0);
			users.add(user);
		} else {
			users.addAll(getUsers(pi));
		}
		return users;
	}
	
	protected List<User> getUsers(PersistenceInterface pi)
	{
		return DatabaseRoutines.getUsers(pi,
				ServletConstants.LEAD_SALES_ROLES);
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		Object[] conditionsArray = (Object[])inputConditions;
		List<User> possibleUsers = (List<User>)conditionsArray[0];
		List<Object[]> callEvents = (List<Object[]>)conditionsArray[1];
		List<Object[]> leads = (List<Object[]>)conditionsArray[2];
		int firstResult = (Integer)conditionsArray[3];
		int totalResults = (Integer)conditionsArray[4];
		String timezone = (String)conditionsArray[5];
		User user = (User)conditionsArray[6];
		List<LeadsProgram> leadsPrograms = (List<LeadsProgram>)conditionsArray[7];
		Map<String,String> userPrefs = (Map<String,String>)conditionsArray[8];
		List<Element> elements = new ArrayList<Element>();
		// Only one list is filled per search, so the number of rows shown comes from whichever one
		// is non-empty.
		int resultsReturned = callEvents.size() > 0 ? callEvents.size() : leads.size();
		// With 120 matches, offset 50 and 50 rows gives "Displaying 51 - 100 of 120", and offset
		// 100 with 20 rows gives "Displaying 101 - 120 of 120". With 30 matches the text is
		// "Displaying 1 - 30", since the "of" part is dropped when the total is under 50.
		String resultsString = totalResults == 0 ? "No Results" : "Displaying "
				+ (firstResult + 1)
				+ " - "
				+ (resultsReturned == 50 ? firstResult + 50 : totalResults)
				+ (50 > totalResults ? "" : " of " + totalResults);

		elements.addAll(getSearchForm(possibleUsers,user,leadsPrograms,userPrefs));

		// The transfer link is offered only to employeeadmin and admin roles and only after a lead
		// search that found rows.
		if (("employeeadmin".equals(user.getRole()) || "admin".equals(user
				.getRole()))
				&& totalResults > 0 && leads != null && leads.size() > 0)
		{
			resultsString += "<br/><br/><a href=\""
					+ "/isg/employees/leads/sales/TransferLeads" + "\">Transfer Leads</a>";
		}

		elements.add(new Element("<h2>" + resultsString + "</h2>",
				Element.Alignment.left));
		// Both tables are added; the empty one has no header row and no rows.
		elements.addAll(displayCallEvents(callEvents, firstResult, timezone));
		elements.addAll(displayLeads(leads, firstResult));

		String previous = "";
		String next = "";

		// Previous steps back one page of 50 and appears on any page past the first.
		if (firstResult != 0)
		{
			previous = "<a href=\""
					+ SearchLeads.FORM_ACTION
					+ "?firstResult="
					+ (firstResult - 50)
					+ "\">Previous</a>";
		}

		// A full page of 50 rows is the signal for a Next link; the total count is not consulted
		// here.
		if (leads.size() == 50 || callEvents.size() == 50) // our search
		// return max of 50
		// records
		{
			next = "<a href=\"" + SearchLeads.FORM_ACTION + "?firstResult="
					+ (firstResult + 50) + "\">Next</a>";
		}

		if (previous.length() > 0 && next.length() > 0)
			previous += " - ";

		Element links = new Element(previous + next);

		links.setAlignment(Element.Alignment.center);
		links.setColspan(7);
		elements.add(links);

		return elements;
	}

	/**
	 * Column order defines the Object[] rows: 0 property id, 1 company name, 2 first name, 3 last
	 * name, 4 street, 5 city, 6 state, 7 disposition, 8 call back date; call-event searches then
	 * add 9 lead disposition and 10 call date. Display methods read these fixed indexes and
	 * getExcelRows reads the trailing ones from the end, so moving a projection shifts every
	 * reader.
	 */
	private List<SearchCriteria> getProjectionConstraints(
			boolean isSearchByLead)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The property id is the first column and is what the ManageLead links pass as propertyId.
		constraints.add(new SearchCriteria("property.id","id",SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		constraints.add(new SearchCriteria("company.companyName","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.firstName","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.city","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria(CURRENT_DISPOSITION,"firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("callBackDate","firstName",SearchCriteria.searchTypes.PROJECTION));
		
		if (!isSearchByLead)
		{
			constraints.add(new SearchCriteria("lead."+CURRENT_DISPOSITION,"id",SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria(CALL_DATE,"id",SearchCriteria.searchTypes.PROJECTION));
		}

		constraints.add(new SearchCriteria("user.userName","id",SearchCriteria.searchTypes.PROJECTION));
		
		// Rows are ordered oldest first, by submission date for leads and by call date for call
		// events.
		if (isSearchByLead)
		{
			constraints.add(new SearchCriteria(DATE_SUBMITTED,"dateSubmitted",SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria(DATE_SUBMITTED,"ASC",SearchCriteria.searchTypes.ORDER_BY));
		}
		else
		{
			constraints.add(new SearchCriteria(CALL_DATE,"dateCreated",SearchCriteria.searchTypes.PROJECTION));
			constraints.add(new SearchCriteria(CALL_DATE,"ASC",SearchCriteria.searchTypes.ORDER_BY));
		}
		
		// These three must stay last: getExcelRows reads zipcode as the final column, emails as
		// the second to last and phone number as the third to last.
		constraints.add(new SearchCriteria("property.phoneNumber","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.clientEmails","firstName",SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.zipcode","firstName",SearchCriteria.searchTypes.PROJECTION));
		
		return constraints;
	}
	
	/**
	 * Builds an eight-column table, one row per lead, numbering from the offset plus one so the
	 * second page starts at 51; header cells are added only when there are rows.
	 */
	private List<Element> displayLeads(List<Object[]> leads, int firstResult)
	{
		List<Element> elements = new ArrayList<Element>();
		int i = firstResult + 1;

		if (leads.size() > 0)
		{
			elements.add(new Element(""));
			elements.add(new Element("Company"));
			elements.add(new Element("Name"));
			elements.add(new Element("Street"));
			elements.add(new Element("City"));
			elements.add(new Element("State"));
			elements.add(new Element("Disposition"));
			elements.add(new Element("Call Back Date"));
		}

		for (Object[] lead : leads)
		{
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) lead[7];

			elements
					.add(new Element(
							"<a href=\"/isg/employees/leads/sales/ManageLead?propertyId="
									+ lead[0] + "\">" + i + ".</a>"));
			elements.add(new Element(Element.escape((String) lead[1])));
			// Names are shown last name first, and each text value is escaped before it is placed
			// in the HTML.
			elements.add(new Element(Element.escape((String) lead[3]) + ", " + Element.escape((String) lead[2])));
			elements.add(new Element(Element.escape((String) lead[4])));
			elements.add(new Element(Element.escape((String) lead[5])));
			elements.add(new Element(Element.escape((String) lead[6])));
			elements
					.add(new Element(disposition != null ? disposition.toString() : ""));
			// Index 8 is the projected call back date.
			elements.add(new Element(FormatUtility.getDateTimeString((Date)lead[8])));

			i++;
		}

		Table table = new Table(elements, 8);
		elements = new ArrayList<Element>();
		elements.add(table);

		return elements;
	}

	/**
	 * Ten-column variant for call events: index 7 is the call's disposition, 9 the lead's, 10 the
	 * call date and 8 the call back date.
	 */
	private List<Element> displayCallEvents(List<Object[]> callEvents,
			int firstResult, String timezone)
	{
		List<Element> elements = new ArrayList<Element>();
		int i = firstResult + 1;

		if (callEvents.size() > 0)
		{
			elements.add(new Element(""));
			elements.add(new Element("Company"));
			elements.add(new Element("Name"));
			elements.add(new Element("Street"));
			elements.add(new Element("City"));
			elements.add(new Element("State"));
			elements.add(new Element("Lead Disposition"));
			elements.add(new Element("Call Disposition"));
			elements.add(new Element("Call Date"));
			elements.add(new Element("Call Back Date"));
		}

		for (Object[] leadCallEvent : callEvents)
		{
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) leadCallEvent[7];
			LeadCallEvent.Disposition leadDisposition = (LeadCallEvent.Disposition) leadCallEvent[9];

			elements
					.add(new Element(
							"<a href=\"/isg/employees/leads/sales/ManageLead?propertyId="
									+ leadCallEvent[0] + "\">" + i + ".</a>"));
			elements.add(new Element(Element.escape((String) leadCallEvent[1])));
			elements.add(new Element(
					Element.escape((String) leadCallEvent[3]) + ", " + Element.escape((String) leadCallEvent[2])));
			elements.add(new Element(Element.escape((String) leadCallEvent[4])));
			elements.add(new Element(Element.escape((String) leadCallEvent[5])));
			elements.add(new Element(Element.escape((String) leadCallEvent[6])));
			elements
					.add(new Element(leadDisposition != null ? leadDisposition
							.toString() : ""));
			elements
					.add(new Element(disposition != null ? disposition.toString() : ""));
			// Only the call date is shown in the session timezone; the call back date uses the
			// default formatting.
			elements.add(new Element(FormatUtility.getDateTimeString((Date)leadCallEvent[10],TimeZone.getTimeZone(timezone))));
			elements.add(new Element(FormatUtility.getDateTimeString((Date)leadCallEvent[8])));

			i++;
		}

		Table table = new Table(elements, 10);

		elements = new ArrayList<Element>();
		elements.add(table);

		return elements;
	}

	private List<Element> getSearchForm(List<User> possibleUsers,
			User currentUser, List<LeadsProgram> leadsPrograms, Map<String, String> userPrefs)
	{
		List<Element> elements = new ArrayList<Element>();
		Select searchBySelect = new Select(SEARCH_BY, "Search By", true, "", "");
		// When the preferences set disableSearchByCallEvents to "true", the CallEvent choice is
		// left out of Search By.
		boolean disableSearchByCallEvents = "true".equals(userPrefs.get("disableSearchByCallEvents"));
		boolean isCallCenter = "callcenter".equals(currentUser.getRole());
		boolean isAdmin = "admin".equals(currentUser.getRole());
		
		for (String searchBy : SEARCH_BY_VALUES)
		{
			if (!disableSearchByCallEvents || !SEARCH_BY_VALUES[1].equals(searchBy))
				searchBySelect.getPossibleValues().put(searchBy, searchBy);
		}

		Script anyTime = new Script();
		DatePicker datePicker = new DatePicker("", "", false, "", "");
		// Three separate selects come from the same source so each can be renamed and changed on
		// its own.
		Select currentDisposition = CreateCallEvent.getDispositionSelect(false,currentUser);
		Select pastDisposition = CreateCallEvent.getDispositionSelect(false,currentUser);
		Select callEventDisposition = CreateCallEvent.getDispositionSelect(false,currentUser);

		anyTime.getAttributes().put("src", "/javascript/anytimec.js?1");
		currentDisposition.setName(CURRENT_DISPOSITION);
		currentDisposition.setLabel("Current Disposition");
		// The two pseudo-dispositions handled by getSearchConstraints are added only to the
		// current disposition select.
		currentDisposition.getPossibleValues().put(NEW_LEADS, NEW_LEADS);
		currentDisposition.getPossibleValues().put(CALL_BACKS, CALL_BACKS);
		pastDisposition.setName(PAST_DISPOSITION);
		pastDisposition.setLabel("Past Disposition");
		if(!disableSearchByCallEvents){
			callEventDisposition.setName(CALL_EVENT_DISPOSITION);
			callEventDisposition.setLabel("Call Event Disposition");
		}
		
		//Remove options for call center role
		if(isCallCenter)
		{
			// Call center users cannot filter on Do_Not_Call through the current or past
			// disposition.
			currentDisposition.getPossibleValues().remove(LeadCallEvent.Disposition.Do_Not_Call.toString());
			pastDisposition.getPossibleValues().remove(LeadCallEvent.Disposition.Do_Not_Call.toString());
		}

		elements.add(anyTime);
		elements.add(searchBySelect);
		
		// The campaign select appears only with more than one accessible program; its All option
		// sends an empty value.
		if(leadsPrograms.size() > 1)
		{
			Select leadsProgramSelect = new Select(LEADS_PROGRAM,"Campaign", false);
			leadsProgramSelect.getPossibleValues().put("All", "");//This should be the default
			
			for(LeadsProgram leadsProgram : leadsPrograms){
				leadsProgramSelect.getPossibleValues().put(leadsProgram.getDisplayName(),""+leadsProgram.getId());
			}
			
			elements.add(leadsProgramSelect);
		}

		if (possibleUsers.size() > 0)
		{
			Select assignedToSelect = new Select(ASSIGNED_TO, "Assigned To",false, "", "");

			// With a single user, as for call center staff, the blank and Unassigned choices are
			// omitted.
			if(possibleUsers.size() != 1)
			{
				assignedToSelect.getPossibleValues().put("", "");
				assignedToSelect.getPossibleValues().put("Unassigned", "Unassigned");
			}
			
			for (User user : possibleUsers)
			{
				assignedToSelect.getPossibleValues().put(
						user.getLastName()+", "+ user.getFirstName(),
						"" + user.getId());
			}

			elements.add(assignedToSelect);
		}

		if (possibleUsers.size() > 0)
		{
			Select calledBySelect = new Select(CALLED_BY, "Called By", false,
					"", "");

			calledBySelect.getPossibleValues().put("", "");

			for (User user : possibleUsers)
			{
				calledBySelect.getPossibleValues().put(
						user.getLastName()+", "+ user.getFirstName(),
						"" + user.getId());
			}

			elements.add(calledBySelect);
		}

		elements.add(currentDisposition);
		elements.add(pastDisposition);
		elements.add(callEventDisposition);
		elements.add(new DateRangePicker(CALL_DATE, "Call Date", false,
				datePicker));
		elements.add(new DateRangePicker(CALL_BACK_DATE, "Call Back Date",
				false, datePicker));
		elements.add(new DateRangePicker(DATE_SUBMITTED, "Date Submitted",
				false, datePicker));
		elements.add(new DateRangePicker(INSPECTION_DATE, "Inspection Date",
				false, datePicker));
		elements.add(new DateRangePicker(ASSIGNED_ON, "Date Assigned",
				false, datePicker));
		elements.add(new Text(FIRST_NAME, "First Name", false,
				Input.Validation.STRING, "", ""));
		elements.add(new Text(LAST_NAME, "Last Name", false,
				Input.Validation.STRING, "", ""));
		elements.add(new Text(STREET, "Street", false, Input.Validation.STRING,
				"", ""));
		elements.add(new Text(CITY, "City", false, Input.Validation.STRING, "",
				""));
		elements.add(new Text(STATE, "State", false, Input.Validation.STRING,
				"", ""));
		elements.add(new Text(PHONE_NUMBER, "Phone Number", false,
				Input.Validation.STRING, "", ""));
		elements.add(new Text(COMPANY_NAME, "Company Name", false,
				Input.Validation.STRING, "", ""));
		elements.add(new Text(COMPANY_PHONE, "Company Phone", false,
				Input.Validation.STRING, "", ""));
		elements.add(new Submit(SEARCH_LEADS, "Search Leads"));
		
		//Remove export results option for non admin roles
		if (isAdmin) elements.add(new Submit(EXPORT_RESULTS, "Export Search Results", false));

		return elements;
	}
}
