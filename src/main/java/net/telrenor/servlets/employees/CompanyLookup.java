/*
 * Servlet that renders an employee search form for companies (BillableGroup records), runs the
 * search and shows up to 50 result rows with Previous/Next paging links. GET replays the search
 * whose values are cached in the session, merging in request parameters such as the firstResult
 * offset. POST either clears that cache on reset or validates, searches and caches the values.
 * Both handlers fill a six-slot inputConditions array that getPossibleElements reads back by
 * index: result rows, offset, redirect, and the referrer, franchise and sales-rep option rows.
 * performCompanySearch turns form values into SearchCriteria for PersistenceInterface, applies the
 * enabled-service and last-submission filters, and then appends a lead-type column.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

public class CompanyLookup extends GenericForm {

	/**
	 * Shared by every instance; it is not read anywhere in the methods here.
	 */
	private static Logger log = Logger.getLogger (CompanyLookup.class);
	private static final long serialVersionUID = 1855166945902462663L;
	
	/**
	 * Request and values key holding the paging offset. performCompanySearch parses it as an int
	 * and defaults to 0, and the Previous/Next links send it as a GET parameter.
	 */
	public static final String FIRST_RESULT = "firstResult";
	/**
	 * Session key for the map of the last successful POST search. doGet re-runs that search, and a
	 * reset clears it.
	 */
	public static final String COMPANY_SEARCH_CACHE = "companySearchCache";
	private static final String RESET_FIELDS = "resetFields";
	
	public static final String COMPANY_ID = "id";
	public static final String COMPANY_NAME = "companyName";
	public static final String COMPANY_PHONE = "companyPhoneNumber";
	public static final String CONTACT_NAME = "contactName";
	public static final String EMAIL = "email";
	public static final String STAFF_MEMBER = "staffMember";
	/**
	 * Dotted property path through the leadsProgram alias that performCompanySearch creates. It is
	 * used both as a LIKE filter and as a projection or sort property.
	 */
	public static final String LEADS_PROGRAM = "leadsProgram.programName";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIPCODE = "zipcode";
	public static final String FRANCHISE = "franchise";
	public static final String FRANCHISE_NUMBER = "franchiseNumber";
	public static final String REFERRED_BY = "referredById";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String LAST_SUBMISSION_DAYS = "lastSubmissionDays";
	public static final String LAST_SUBMISSION_SERVICE = "lastSubmissionService";
	public static final String REDIRECT = "redirect";
	

	/**
	 * Label/property pairs, read two at a time to fill each sort select; for example, "City" shows
	 * as the label and submits "city". The phone entry submits "phoneNumber", not COMPANY_PHONE.
	 */
	private static final String fields[] = { "Company Name", COMPANY_NAME, "Company Phone", "phoneNumber",
			"Contact Name", CONTACT_NAME, "Leads Program", LEADS_PROGRAM, "City", CITY, "State", STATE, "Zipcode",
			ZIPCODE, };

	private static final String SORT = "sort";
	/**
	 * Number of sort selects rendered (sort0 to sort3). performCompanySearch applies them as
	 * ascending ORDER BY clauses in index order.
	 */
	private static final int MAX_SORTS = 4;
	/**
	 * Page size for the search. It is also the test for showing a Next link: only a page that
	 * comes back exactly full gets one.
	 */
	private static final int MAX_RESULTS = 50;

	private static final String HEADING = "Company Lookup";
	public static final String FORM_ACTION = "/isg/employees/CompanyLookup";
	public static final String FORM_NAME = "companyLookupForm";
	
	@Override
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession (true);
		String jsp = "/GenericForm.fjsp";

		// Present only after a successful POST search has stored it, or still null after a reset.
		Map <String, Object> cachedValues = session.getAttribute (COMPANY_SEARCH_CACHE) != null ? (Map <String, Object>) session.getAttribute (COMPANY_SEARCH_CACHE) : null;
		
		// The errors map is thrown away here, so a GET never shows validation messages.
		Map <String, Object> values = getValuesMap (request, new HashMap <String, String> ());
		PersistenceInterface pi = null;
		// Slot layout: 0 result rows, 1 first-result offset, 2 redirect path, 3 referred-by rows,
		// 4 franchise rows, 5 sales-rep rows. Empty lists and offset 0 let the form render with no
		// results before any search.
		Object inputConditions[] = new Object [] {new ArrayList <Object> (), 0, (String) values.get(REDIRECT), new ArrayList <Object> (), new ArrayList <Object> (), new ArrayList <Object> ()};

		String message = request.getParameter ("message");			
		
		try {
			pi = new PersistenceInterface ("recalls");

			inputConditions [3] = getReferredByCompanies (pi);
			inputConditions[4] = getFranchises (pi);
			inputConditions[5] = getISGSalesReps(pi);
				
			// After searching for values, the values are cached. Should this get revisited by the user, the cached values should
			// be used to populate the text fields.
			if (cachedValues != null) {				
				// Keeps a redirect from an earlier visit from sticking unless this request
				// supplies one again.
				if (values.containsKey (REDIRECT) == false) cachedValues.remove (REDIRECT);
				// Request values overwrite cached ones. A Next link carrying firstResult=50
				// therefore re-runs the cached search from row 50 with its other filters kept.
				cachedValues.putAll (values);				
				performCompanySearch (request, pi, cachedValues, inputConditions);				
				setValuesAttribute (request, cachedValues);		
				setInputsAttribute (request, inputConditions);
			}
			else {
				setValuesAttribute (request, values);		
				setInputsAttribute (request, inputConditions);
			}
		}
		finally {
			// Closed whether or not the search throws, so a failed query does not leave the
			// persistence session open.
			if (pi != null) pi.close();
		}
		
		setRequiredAttributes (request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		request.setAttribute ("message", message);				
		request.setAttribute ("onLoad", getOnload ());			
		RequestDispatcher dispatcher = request.getRequestDispatcher (jsp);
		dispatcher.forward (request, response);		

	}

	@Override
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession ();
		PersistenceInterface pi = null;
		Map <String, String> errors = new HashMap <String, String> ();
		Map <String, Object> values = getValuesMap (request, errors);
		String jsp = "/GenericForm.fjsp";
		Object inputConditions[] = new Object [] {new ArrayList <Object> (), 0, (String) values.get(REDIRECT), new ArrayList <Object> (), new ArrayList <Object> (), new ArrayList <Object> ()};
		// Any request carrying the reset button's parameter counts as a reset, whatever other
		// fields it holds.
		boolean isReset = request.getParameter (RESET_FIELDS) != null;
		
		try {
			pi = new PersistenceInterface("recalls");

			if (isReset) {				
				session.setAttribute (COMPANY_SEARCH_CACHE, null);
				// An empty values map renders every field blank. inputConditions keeps its empty
				// result list, so no table rows appear.
				values = new HashMap <String, Object> ();			
			}
			else {				
				// validateInput is handed inputConditions alongside the values; the search runs
				// only when no field error is returned.
				errors.putAll (validateInput (values, inputConditions));				
				if (errors.size () == 0) {					
					performCompanySearch (request, pi, values, inputConditions);
					// Caches the values map after performCompanySearch has read it, so a later GET
					// can repeat the same search.
					session.setAttribute (COMPANY_SEARCH_CACHE, values);
				}
				else {
					request.setAttribute ("error", errors);
				}			
			}
			
			// Option lists are loaded after the search and loaded even when validation fails, so
			// the re-shown form keeps its dropdowns.
			inputConditions [3] = getReferredByCompanies (pi);
			inputConditions[4] = getFranchises(pi);
			inputConditions[5] = getISGSalesReps(pi);
		}
		finally {
			if (pi != null) pi.close();	
		}

		setValuesAttribute (request, values);
		setInputsAttribute (request, inputConditions);
		setRequiredAttributes (request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
		
		request.setAttribute ("onLoad", getOnload ());
		request.getRequestDispatcher (jsp).forward (request, response);
	}

	/**
	 * Builds the franchise dropdown from rows of id and name, shown as name and submitted as the
	 * id in string form. A leading blank entry means no franchise filter, and a later row with the
	 * same name replaces the earlier one.
	 */
	public static Select getFranchiseSelect (List <Object []> franchises) {
		Select franchiseSelect = new Select (FRANCHISE, "Franchise", false);
		franchiseSelect.getPossibleValues ().put ("", "");		
		for (Object[] franchise : franchises) {
			franchiseSelect.getPossibleValues ().put ((String) franchise [1], "" + franchise [0]);
		}
		return franchiseSelect;
	}
	
	@Override
	protected List <Element> getPossibleElements (Object inputConditions) {
		List <Element> inputs = new ArrayList <Element> ();
		List <Object[]> companies = (List<Object[]>) ((Object[]) inputConditions)[0];
		int firstResult = (Integer) ((Object[]) inputConditions)[1];		
		String redirect = (String) ((Object[]) inputConditions) [2];	
		List <Object []> referredBy = (List <Object []>) ((Object[]) inputConditions) [3];
		List <Object []> franchises = (List <Object []>) ((Object[]) inputConditions) [4];
		List <Object []> isgSalesReps = (List <Object []>) ((Object[]) inputConditions) [5];
		// Script that turns Enter in any field into a click on the element with id 'submitButton'.
		// Returning false stops the browser's own handling of the keypress.
		String onkeypressEvent = "function keypressEvent(){console.log('*'+event.which+'*');if ( event.which == 13 ) {document.getElementById('submitButton').click();return false;}else {return true;}};";
		Submit reset = new Submit (RESET_FIELDS, "Reset Fields");
		Submit hiddenSubmit = new Submit ("submitButton", "Find Company");		
		Script keyPressFunction = new Script ();
		Select franchiseSelect = getFranchiseSelect (franchises);		
		keyPressFunction.setLabel (onkeypressEvent);
	
		reset.setAlignment (Element.Alignment.right);
		// The hidden submit comes before the reset button in the form, so pressing Enter runs a
		// search rather than a reset.
		hiddenSubmit.getAttributes ().put ("style", "display: none;");
		inputs.add (keyPressFunction);
		inputs.add (hiddenSubmit);
		inputs.add(reset);
		
		Input input = new Select(ACCOUNT_TYPE, "Account Type", false);

		((Select) input).getPossibleValues().put("Any", "");

		for (BillableGroup.AccountType accountType : BillableGroup.AccountType.values()) {
			((Select) input).getPossibleValues().put(accountType.toString(), accountType.toString());			
		}
		
		inputs.add(input);
		input = new Text(COMPANY_ID, "Company Id", false, Input.Validation.INTEGER, "", "*Must be valid integer");		
		inputs.add(input);
		input = new Text(COMPANY_NAME, "Company Name", false, Input.Validation.STRING, "", "");		
		inputs.add(input);
		input = new Text(COMPANY_PHONE, "Company Phone", false, Input.Validation.STRING, "", "*Phone number must be in XXXXXXXXXX format");		
		inputs.add(input);
		input = new Text(CONTACT_NAME, "Contact Name", false, Input.Validation.STRING, "", "");		
		inputs.add(input);
		input = new Text(EMAIL, "Email", false, Input.Validation.EMAIL, "", "*Invalid Email");		
		inputs.add(input);
		input = new Text(STAFF_MEMBER, "Staff Member", false, Input.Validation.STRING, "", "");		
		inputs.add(input);
		input = new Text(LEADS_PROGRAM, "Leads Progam", false, Input.Validation.STRING, "", "");		
		inputs.add(input);
		input = new Text(CITY, "City", false, Input.Validation.STRING, "", "*Phone number must be in XXXXXXXXXX format");		
		inputs.add(input);
		input = new Text(STATE, "State", false, Input.Validation.STATE, "", "");		
		inputs.add(input);
		input = new Text(ZIPCODE, "Zipcode", false, Input.Validation.ZIPCODE, "", "");		
		inputs.add(input);
		inputs.add (franchiseSelect);
		input = new Text(FRANCHISE_NUMBER, "Franchise Number", false, Input.Validation.STRING, "", "");		
		inputs.add(input);

		// Each checkbox is named with a product service id. getEnabledServiceCompanyIds matches
		// these names against AvailableFields.products to find the companies that have every
		// checked service.
		Element enabledServicesElement = new MultiElement ("Enabled Services");
		Table table = new Table (new ArrayList <Element> (), 4);
								
		table.getElements().add(new Element("RC:", Element.Alignment.left));
		input = new CheckBox("recallchek", "");		
		table.getElements().add(input);
		
		table.getElements().add(new Element("90 Day Warranty:", Element.Alignment.left));
		input = new CheckBox("limitedWarranty", "");
		table.getElements().add(input);
		
		table.getElements().add(new Element("SG:", Element.Alignment.left));
		input = new CheckBox("sewerGuard", "");
		table.getElements().add(input);

		table.getElements().add(new Element("Roof Protection Plan:", Element.Alignment.left));
		input = new CheckBox("roofProtectionPlan", "");
		table.getElements().add(input);
		
		table.getElements().add(new Element("MS:", Element.Alignment.left));
		input = new CheckBox("moldSafe", "");
		table.getElements().add(input);
									
		table.getElements().add(new Element("Radon Protection Plan: ", Element.Alignment.left));
		input = new CheckBox("radonProtection", "");
		table.getElements().add(input);
					
		table.getElements().add(new Element("TPP: ", Element.Alignment.left));
		input = new CheckBox("termiteProtection", "");
		table.getElements().add(input);

		enabledServicesElement.getElements ().add (table);								
		inputs.add (enabledServicesElement);
				
		input = new Select (REFERRED_BY, "Referred By", false);
		((Select) input).getPossibleValues ().put ("", "");
		
		// Rows are id and contact name; the label is the name and the submitted value is the id as
		// text.
		for (Object[] repInfo : referredBy) {
			((Select) input).getPossibleValues ().put ("" + repInfo [1], "" + repInfo [0]);
		}
		
		inputs.add (input);
		inputs.add (ManageCompany.getISGSalesRepSelect(isgSalesReps));
		Element lastSubmissionElement = new MultiElement (new ArrayList (), "Last Submitted");	
		Select lastSubmissionService = new Select (LAST_SUBMISSION_SERVICE, "", false);
		Select lastSubmissionDays = new Select (LAST_SUBMISSION_DAYS, "", false);

		lastSubmissionService.getPossibleValues ().put ("", "");
		lastSubmissionService.getPossibleValues ().put ("Limited Warranty", "limitedWarranty");
		lastSubmissionService.getPossibleValues ().put ("MoldSafe", "moldSafe");
		lastSubmissionService.getPossibleValues ().put ("RecallChek", "recallchek");
		lastSubmissionService.getPossibleValues ().put ("Radon Protection Plan", "radonProtection");
		lastSubmissionService.getPossibleValues ().put ("Roof Protection Plan", "roofProtectionPlan");
		lastSubmissionService.getPossibleValues ().put ("SewerGard", "sewerGuard");
		lastSubmissionService.getPossibleValues ().put ("TPP", "termiteProtection");
		
		// Each option submits "start,end" in days ago, which performCompanySearch splits. For
		// example, "30,60" selects a last submission between 60 and 30 days before now.
		lastSubmissionDays.getPossibleValues ().put ("0 - 30", "0,30");
		lastSubmissionDays.getPossibleValues ().put ("30 - 60", "30,60");
		lastSubmissionDays.getPossibleValues ().put ("60 - 90", "60,90");
		lastSubmissionDays.getPossibleValues ().put ("90 - 180", "90,180");
		lastSubmissionDays.getPossibleValues ().put ("180 - 365", "180,365");

		lastSubmissionElement.getElements ().add (lastSubmissionService);
		lastSubmissionElement.getElements ().add (lastSubmissionDays);
		lastSubmissionElement.getElements ().add (new Element ("<b>Days ago</b>"));		
		inputs.add (lastSubmissionElement);
		
		// Carries the redirect path through the form, so a search can send its result links back
		// to a calling page.
		inputs.add (new Hidden (REDIRECT, "", false, "", ""));

		for (int i = 0; i < MAX_SORTS; i++) {
			Select select = new Select (SORT + i, "Sort " + i, true, Input.Validation.STRING, "", "");

			// j goes up by two each pass, pairing each label at even index j with its property at
			// j+1.
			for (int j = 0; j < fields.length; j++, j++) {
				select.getPossibleValues ().put (fields [j], fields [j + 1]);
			}
			inputs.add (select);
		}
		
		// Only the elements added up to this point get the Enter handler; the visible Find Company
		// button and the results tables are added afterwards.
		for (Element element : inputs) {
			element.getAttributes ().put ("onkeypress", "return keypressEvent();");
		}
		
		input = new Submit ("submitButton", "Find Company");
		inputs.add (input);						

		List <Element> resultsTableElements = new ArrayList <Element> ();
		resultsTableElements.add (new Element ("ID"));
		resultsTableElements.add (new Element ("Company Name"));
		resultsTableElements.add (new Element ("Phone"));
		resultsTableElements.add (new Element ("Contact"));
		resultsTableElements.add (new Element ("City"));
		resultsTableElements.add (new Element ("State"));
		resultsTableElements.add (new Element ("Leads Program"));
		resultsTableElements.add (new Element ("Lead Type"));
		int i = 0;
		// Each row holds eight columns: seven from the search projection, plus the lead type that
		// addLeadType appends at index 7.
		for (Object[] companyInfo : companies) {
			long companyId = (Long) companyInfo [0];			
			String companyName = (String) companyInfo[1];
			String phoneNumber = (String) companyInfo[2];
			String contactName = (String) companyInfo[3];
			String city = (String) companyInfo[4];
			String state = (String) companyInfo[5];
			String leadsProgram = companyInfo [6] != null ? (String) companyInfo [6] : "";
			String leadType = companyInfo [7] != null ? (String) companyInfo [7] : "";
			// The caller's redirect is used only when isLocalPath accepts it. Otherwise the ID
			// links to ManageCompany, for example /isg/employees/ManageCompany?companyId=42.
			String link = redirect != null && isLocalPath (redirect) ? redirect + "?companyId=" + companyId : "/isg/employees/ManageCompany?companyId=" + companyId;
			
			resultsTableElements.add (new Element ("<a name=\"manageCompanyLink" + i + "\" href=\"" + escapeAttribute (link) + "\">" + companyId + "</a>", Element.Alignment.left));			
			resultsTableElements.add (new Element (Element.escape (companyName), Element.Alignment.left));
			resultsTableElements.add (new Element (Element.escape (phoneNumber), Element.Alignment.left));
			resultsTableElements.add (new Element (Element.escape (contactName), Element.Alignment.left));											
			resultsTableElements.add (new Element (Element.escape (city), Element.Alignment.left));
			resultsTableElements.add (new Element (Element.escape (state), Element.Alignment.left));
			resultsTableElements.add (new Element (Element.escape (leadsProgram), Element.Alignment.left));
			resultsTableElements.add (new Element (Element.escape (leadType), Element.Alignment.left));
			
			i++;
		}
		
		int columns = 8;
		
		inputs.add (new Table (resultsTableElements, columns));

		resultsTableElements = new ArrayList <Element> ();
		// With firstResult 50, previous is 0 and next is 100. At firstResult 0, previous is -50,
		// so a blank 400px cell fills the Previous position instead.
		int previous = firstResult - MAX_RESULTS;
		int next = firstResult + MAX_RESULTS;

		if (previous >= 0) {
			Element element = new Element ("<a href=\"" + FORM_ACTION + "?" + FIRST_RESULT + "=" + previous + "\">Previous</a>", Element.Alignment.right);

			element.setWidth ("400px");
			resultsTableElements.add (element);
		}
		else {
			Element element = new Element ("");

			element.setWidth ("400px");
			resultsTableElements.add (element);
		}

		if (companies.size() == MAX_RESULTS) {
			resultsTableElements.add (new Element ("<a href=\"" + FORM_ACTION + "?" + FIRST_RESULT + "=" + next + "\">Next</a>", Element.Alignment.left));
		}

		inputs.add (new Table (resultsTableElements, 2));

		return inputs;
	}

	/**
	 * Lists franchisors that have at least one company with rows in newproperties, excluding a
	 * franchisor id of 0. Rows are typed scalars (id as Long, name as String) ordered by name.
	 */
	public static List <Object []> getFranchises (PersistenceInterface pi) {
		return pi.getSession ().createSQLQuery (
				"select distinct(f.id), f.name from newproperties p inner join billablegroups c on p.company = c.id inner join franchisor f on c.franchisor_id = f.id where c.franchisor_id != 0 order by f.name")
				.addScalar ("id", Hibernate.LONG).addScalar("name", Hibernate.STRING).list ();		
	}
	
	public static List<Object[]> getISGSalesReps(PersistenceInterface pi) {
		// Users who are the sales rep of a company, ordered by first name and then last name
		// (columns 2 and 3).
		String query = "select u.id, u.firstname, u.lastname from users u inner join billablegroups c on c.salesrep_id=u.id order by 2,3";		
		List<Object[]> results = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
				.addScalar("firstname", Hibernate.STRING).addScalar("lastname", Hibernate.STRING).list();
		return results;
	}
	
	/**
	 * Builds criteria on BillableGroup from every key present in values and runs a paged search.
	 * It then stores the rows, offset and redirect in slots 0 to 2 of inputConditions. When a
	 * last-submission service is given, it re-queries through ResidentialProperty, so that only
	 * companies with a product submitted in the chosen window are returned.
	 */
	private void performCompanySearch (HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values, Object [] inputConditions) {
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		int firstResult = values.containsKey(FIRST_RESULT) ? Integer.parseInt((String) values.get(FIRST_RESULT)) : 0;
		List<Long> enabledServiceIds = null;

		searchCriteria.add(new SearchCriteria("class", BillableGroup.class.getSimpleName(),
				SearchCriteria.searchTypes.EQUALITY));
		// Left aliases keep companies that have no leads program or no inspectors. The distinct id
		// projection below collapses the extra rows that the inspector join can produce.
		searchCriteria.add(new SearchCriteria("newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
		searchCriteria.add(new SearchCriteria("inspectors", "inspector", SearchCriteria.searchTypes.ALIAS_LEFT));

		// A company id fills in an exact id match and skips the enabled-service filter entirely.
		if (values.containsKey(COMPANY_ID)) {									
			String companyId = (String) values.get(COMPANY_ID);
			searchCriteria.add(new SearchCriteria("id", Long.parseLong(companyId), SearchCriteria.searchTypes.EQUALITY));
		} else {
			enabledServiceIds = getEnabledServiceCompanyIds(pi, values);
		}

		if (values.containsKey(COMPANY_NAME)) {
			String companyName = (String) values.get(COMPANY_NAME);
			searchCriteria.add(new SearchCriteria(COMPANY_NAME, companyName, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(COMPANY_PHONE)) {
			String phoneNumber = (String) values.get(COMPANY_PHONE);
			// A phone value must equal either the main phone or the cell phone exactly; it is not
			// a partial match.
			searchCriteria.add(new SearchCriteria("or", 
					new SearchCriteria("phoneNumber", phoneNumber, SearchCriteria.searchTypes.EQUALITY),
					new SearchCriteria("cellPhoneNumber", phoneNumber, SearchCriteria.searchTypes.EQUALITY),
					SearchCriteria.searchTypes.OR));			
		}

		if (values.containsKey(CONTACT_NAME)) {
			String contactName = (String) values.get(CONTACT_NAME);
			searchCriteria.add(new SearchCriteria(CONTACT_NAME, contactName, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(EMAIL)) {
			// An email matches by LIKE against either the company email or any inspector's email.
			searchCriteria.add(new SearchCriteria("or", 
					new SearchCriteria(EMAIL, (String) values.get(EMAIL), SearchCriteria.searchTypes.LIKE),
					new SearchCriteria("inspector.inspectorEmail", (String) values.get(EMAIL), SearchCriteria.searchTypes.LIKE),
					SearchCriteria.searchTypes.OR));
		}

		if (values.containsKey(STAFF_MEMBER)) {
			String staffMember = (String) values.get(STAFF_MEMBER);			
			searchCriteria.add(new SearchCriteria("inspector.inspectorName", staffMember, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(LEADS_PROGRAM)) {
			String leadsProgram = (String) values.get(LEADS_PROGRAM);
			searchCriteria.add(new SearchCriteria(LEADS_PROGRAM, leadsProgram, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(CITY)) {
			String city = (String) values.get(CITY);
			searchCriteria.add(new SearchCriteria(CITY, city, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(STATE)) {
			String state = (String) values.get(STATE);
			searchCriteria.add(new SearchCriteria(STATE, state, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(ZIPCODE)) {
			String zipcode = (String) values.get(ZIPCODE);
			searchCriteria.add(new SearchCriteria(ZIPCODE, zipcode, SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(FRANCHISE_NUMBER)) {
			String franchiseNumber = (String) values.get(FRANCHISE_NUMBER);
			searchCriteria.add(new SearchCriteria(FRANCHISE_NUMBER, franchiseNumber,
					SearchCriteria.searchTypes.LIKE));
		}

		if (values.containsKey(REFERRED_BY)) {
			long salesRepId = Long.parseLong((String) values.get(REFERRED_BY));
			searchCriteria.add(new SearchCriteria(REFERRED_BY, salesRepId, SearchCriteria.searchTypes.EQUALITY));
		}

		if (values.containsKey(ACCOUNT_TYPE)) {
			// valueOf needs the submitted string to be an exact AccountType constant name, or it
			// throws IllegalArgumentException.
			BillableGroup.AccountType accountType = BillableGroup.AccountType.valueOf((String) values.get(ACCOUNT_TYPE));
			searchCriteria.add(new SearchCriteria(ACCOUNT_TYPE, accountType, SearchCriteria.searchTypes.EQUALITY));
		}

		// if enabled services information has been provided, incorporate this as a
		// search constraint
		if (enabledServiceIds != null) {
			if (enabledServiceIds != null && enabledServiceIds.size() == 0) {
				searchCriteria.add(new SearchCriteria("id", 0L,SearchCriteria.searchTypes.EQUALITY));
			}
			else {
				List<Long> companyIds = new ArrayList<Long>();
				if (enabledServiceIds != null) companyIds.addAll(enabledServiceIds);
				
				if (enabledServiceIds.size() != 0) {
					searchCriteria.add(new SearchCriteria("id", enabledServiceIds, SearchCriteria.searchTypes.IN));
				} else {
					searchCriteria.add(new SearchCriteria("id", 0L,SearchCriteria.searchTypes.EQUALITY));
				}							
			}
		}
		
		if (values.containsKey("isgSalesRep")) {			
			long isgSalesRepId = Long.parseLong((String) values.get("isgSalesRep"));
			searchCriteria.add(new SearchCriteria("salesRep", "salesRep", SearchCriteria.searchTypes.ALIAS));
			searchCriteria.add(new SearchCriteria("salesRep.id", isgSalesRepId, SearchCriteria.searchTypes.EQUALITY));			
		}
		
		if (values.containsKey(FRANCHISE)) {
			long franchiseId = Long.parseLong((String) values.get(FRANCHISE));
			searchCriteria.add(new SearchCriteria("franchisor", "franchisor", SearchCriteria.searchTypes.ALIAS));
			searchCriteria.add(new SearchCriteria("franchisor.id", franchiseId, SearchCriteria.searchTypes.EQUALITY));			
		}

		// Sorts are applied in order sort0 to sort3, so sort0 is the primary key. Each is always
		// ascending.
		for (int i = 0; i < MAX_SORTS; i++) {
			if (values.containsKey(SORT + i)) {
				String sort = (String) values.get(SORT + i);
				searchCriteria.add(new SearchCriteria(sort, "ASC", SearchCriteria.searchTypes.ORDER_BY));
			}
		}
		
		// Projection order fixes the row layout read by getPossibleElements: id, name, phone,
		// contact, city, state, leads program.
		searchCriteria.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		searchCriteria.add(new SearchCriteria(COMPANY_NAME, "id", SearchCriteria.searchTypes.PROJECTION));
		searchCriteria.add(new SearchCriteria("phoneNumber", "id", SearchCriteria.searchTypes.PROJECTION));
		searchCriteria.add(new SearchCriteria(CONTACT_NAME, "id", SearchCriteria.searchTypes.PROJECTION));
		searchCriteria.add(new SearchCriteria(CITY, "id", SearchCriteria.searchTypes.PROJECTION));
		searchCriteria.add(new SearchCriteria(STATE, "id", SearchCriteria.searchTypes.PROJECTION));
		searchCriteria.add(new SearchCriteria(LEADS_PROGRAM, "id", SearchCriteria.searchTypes.PROJECTION));

		List<Object[]> companies = null;

		if (values.containsKey(LAST_SUBMISSION_SERVICE)) {

			// Unpaged pass that gathers the ids of every company matching the other filters; the
			// paged query then runs over ResidentialProperty. When none match, companies stays as
			// this empty list.
			companies = pi.searchClassByCriteria(BillableGroup.class, searchCriteria);
			List<Long> companyIds = getCompanyIdsFromInfo(companies);

			if (companyIds.size() != 0) {
				String submissionService = (String) values.get(LAST_SUBMISSION_SERVICE);
				// Reads the days range unconditionally, so a chosen service needs a days value
				// posted with it.
				String[] submissionDays = ((String) values.get(LAST_SUBMISSION_DAYS)).split(",");
				int startDay = Integer.parseInt(submissionDays[0]);
				int endDay = Integer.parseInt(submissionDays[1]);
				// For the range "30,60", startDate is now minus 30 days and endDate is now minus
				// 60 days, so endDate is the earlier of the two.
				Date startDate = new DateTime().minusDays(startDay).toDate();
				Date endDate = new DateTime().minusDays(endDay).toDate();
				List<Long> companyIdsToExclude = null;
				Class<? extends ResidentialProperty> clazz = null;

				searchCriteria = new ArrayList<SearchCriteria>();

				searchCriteria.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
				searchCriteria.add(new SearchCriteria("company.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
				searchCriteria.add(new SearchCriteria("company.id", companyIds, SearchCriteria.searchTypes.IN));						
				clazz = ResidentialProperty.class;

				searchCriteria.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
				searchCriteria.add(new SearchCriteria("product.valid", true, SearchCriteria.searchTypes.EQUALITY));
				searchCriteria.add(new SearchCriteria("product.serviceId", submissionService, SearchCriteria.searchTypes.EQUALITY));

				// When a range starts after day 0, companies with a matching submission between
				// startDate and now are collected so they can be excluded. That leaves only
				// companies whose latest submission of that service falls inside the window.
				if (startDay != 0) {
					searchCriteria.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
					searchCriteria.add(new SearchCriteria("product.dateSubmitted", startDate, new Date(), SearchCriteria.searchTypes.DATE));
					companyIdsToExclude = pi.searchClassByCriteria(ResidentialProperty.class, searchCriteria);

					// Drops the distinct projection and date range added just above, so the list
					// can be reused for the main query.
					searchCriteria.remove(searchCriteria.size() - 1);
					searchCriteria.remove(searchCriteria.size() - 1);
				}	
				
				if (companyIdsToExclude != null && companyIdsToExclude.size() > 0) {
					searchCriteria.add(new SearchCriteria("company.id", companyIdsToExclude, SearchCriteria.searchTypes.NOT_IN));
				}								

				// Keeps products submitted between endDate (the older bound) and startDate (the
				// newer bound).
				searchCriteria.add(new SearchCriteria("product.dateSubmitted", endDate, startDate, SearchCriteria.searchTypes.DATE));

				for (int i = 0; i < MAX_SORTS; i++) {
					if (values.containsKey(SORT + i)) {
						String sort = (String) values.get(SORT + i);
						// Properties are reached through the company alias here. The leads program
						// path already goes through its own alias, so it is left without the
						// prefix.
						searchCriteria.add(new SearchCriteria(LEADS_PROGRAM.equals(sort) ? sort : "company." + sort, "ASC", SearchCriteria.searchTypes.ORDER_BY));
					}
				}
				
				searchCriteria.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
				searchCriteria.add(new SearchCriteria("company." + COMPANY_NAME, "id", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria("company.phoneNumber", "id", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria("company." + CONTACT_NAME, "id", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria("company." + CITY, "id", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria("company." + STATE, "id", SearchCriteria.searchTypes.PROJECTION));
				searchCriteria.add(new SearchCriteria("leadsProgram.programName", "id", SearchCriteria.searchTypes.PROJECTION));

				// Same seven-column layout as the BillableGroup projection, but selected from
				// properties, so paging counts distinct companies.
				companies = pi.searchClassByCriteria(clazz, searchCriteria, MAX_RESULTS, firstResult);
			}
		} 
		else {
			companies = pi.searchClassByCriteria(BillableGroup.class, searchCriteria, MAX_RESULTS, firstResult);
		}

		// Runs for every branch, including an empty result, for which it returns an empty list.
		companies = addLeadType (pi, companies);
		inputConditions [0] = companies;
		inputConditions [1] = firstResult;
		inputConditions [2] = values.get(REDIRECT);
	}
	
	
	/**
	 * Returns new rows one column wider, with the lead type appended at the end, or "" when a
	 * company has none. Input rows are copied and left unchanged.
	 */
	protected List<Object[]> addLeadType (PersistenceInterface pi, List <Object[]> companies) {
		List<Object[]> updatedCompanies = new ArrayList<Object[]>();		
		Map <Long, String> leadTypes = getLeadTypes (pi, companies);
		
		for (Object[] company : companies) {				
			Object[] newCompany = new Object [company.length + 1];
			long companyId = (Long) company [0];
			
			for (int i = 0; i < company.length; i++) {
				newCompany [i] = company [i];
			}
			
			newCompany[company.length] = leadTypes.containsKey(companyId) ? leadTypes.get (companyId) : "";
			updatedCompanies.add(newCompany);
		}
		
		return updatedCompanies;
	}
	
	/**
	 * Maps each company id to its 'leadType' preference value with one native query over the
	 * current page's ids. An empty page returns an empty map without querying.
	 */
	protected Map <Long, String> getLeadTypes (PersistenceInterface pi, List <Object[]> companies) {
		List <Object[]> leadTypes = null;
		List <Long> companyIds = getCompanyIds (companies);
		Map <Long, String> leadTypeMap = new HashMap <Long, String> ();
		
		if (companies.size() != 0) {
			String companyIdsString = getCompanyIdsString (companyIds);
			String query = "select c.id, p.element from billablegroups c inner join companypreferences cp on c.companypreferences_id = cp.id inner join companypreferences_preferences p on cp.id=p.companypreferences_id where p.mapkey='leadType' and c.id in (" + companyIdsString + ")";
			// No scalar types are declared for this query, so the id column is expected back as a
			// BigInteger and converted to long for the map key. If a company has several rows, the
			// last one wins.
			leadTypes = pi.getSession().createSQLQuery(query).list();
			
			for (Object[] leadTypeResult : leadTypes) {
				BigInteger companyId = (BigInteger) leadTypeResult[0];
				String leadType = (String) leadTypeResult[1];
				leadTypeMap.put(companyId.longValue(), leadType);
			}		
		}
		
		return leadTypeMap;
	}	
	
	/**
	 * Joins ids with ", ". For example, [3, 7, 12] becomes "3, 7, 12", and an empty list becomes
	 * "".
	 */
	protected String getCompanyIdsString(List <Long> companyIds) {
		String companyIdsString = "";
		
		for (int i = 0; i < companyIds.size(); i++) {
			if (i != 0) companyIdsString += ", ";			
			companyIdsString += companyIds.get(i);  
		}
		
		return companyIdsString;
	}
		
	protected List<Long> getCompanyIds(List<Object[]> companies) {
		List<Long> companyIds = new ArrayList <Long> ();
		
		for (Object [] company: companies) {
			companyIds.add ((Long) company [0]);
		}

		return companyIds;
	}

	protected List<Long> getCompanyIdsFromInfo(List<Object[]> companyInfos) {
		List<Long> companyIds = new ArrayList<Long>();

		for (Object[] companyInfo : companyInfos) {
			long companyId = (Long) companyInfo[0];
			companyIds.add(companyId);
		}

		return companyIds;
	}

	/**
	 * For each product whose service id is a key in values (a checked box), loads the companies
	 * with that service enabled and narrows the running list to ids found in every such set.
	 * Returns null when no box is checked.
	 */
	protected List<Long> getEnabledServiceCompanyIds(PersistenceInterface pi, Map<String, Object> values) {

		List<Long> companyIds = null;

		for (Product product : AvailableFields.products) {

			if (values.containsKey(product.getServiceId())) {
				String query = "select distinct(billablegroups_id) from billablegroups_enabledservices where element = '" + product.getServiceId() + "'";
				List<Long> newIds = pi.getSession().createSQLQuery(query).addScalar("billablegroups_id", Hibernate.LONG).list();
	
				if (companyIds == null) {
					companyIds = newIds;				
				} else {
					subtractIds(companyIds, newIds);
				}
			}			
		}

		return companyIds;
	}

	/**
	 * Removes in place every id not found in newIds, leaving the ids present in both lists. For
	 * example, [1, 2, 3] against [2, 3, 4] becomes [2, 3].
	 */
	protected void subtractIds(List<Long> companyIds, List<Long> newIds) {				
		for (int i = 0; i < companyIds.size(); i++) {
			long companyId = companyIds.get(i);
			
			if (!newIds.contains(companyId)) {
				companyIds.remove(Long.valueOf(companyId));
				// Steps back one place after a removal, so the element that shifted into index i
				// is checked next.
				i--;				
			}
		}
	}
	
	@Override
	protected Map <String, Object> getFormValues (Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	private static boolean isLocalPath (String url) {
		// Strips all characters from 0x00 to 0x20 before checking. This prevents embedded control
		// characters or spaces from hiding a "//" prefix or a scheme.
		String path = url.replaceAll ("[\\x00-\\x20]", "");
		if (path.startsWith ("//") || path.startsWith ("\\") || path.startsWith ("/\\")) return false;
		for (char c : path.toCharArray ()) {
			// A colon before the first '/', '?' or '#' marks a scheme such as "http:" and is
			// rejected. "a/b:c" passes because scanning stops at the '/'.
			if (c == ':') return false;
			if (c == '/' || c == '?' || c == '#') break;
		}
		return true;
	}

	/**
	 * Escapes the five HTML-special characters, so the link can sit inside a double-quoted href
	 * attribute. All other characters pass through unchanged.
	 */
	private static String escapeAttribute (String value) {
		StringBuilder sb = new StringBuilder (value.length ());
		for (char c : value.toCharArray ()) {
			switch (c) {
				case '&': sb.append ("&amp;"); break;
				case '<': sb.append ("&lt;"); break;
				case '>': sb.append ("&gt;"); break;
				case '"': sb.append ("&quot;"); break;
				case '\'': sb.append ("&#39;"); break;
				default: sb.append (c);
			}
		}
		return sb.toString ();
	}

	private String getOnload () {
		// Focuses and selects the Company Id field, whose element id is the COMPANY_ID name "id".
		return "var companyId = document.getElementById ('id');" + 
				"companyId.focus ();" + 
				"companyId.select();";						
	}
		
	private String referredByQuery () {
		// Companies named as the referrer of at least one company, as id and contact name ordered
		// by contact name. These rows feed the Referred By dropdown.
		return "select distinct(id), contactname from billablegroups where id in (select distinct(referredbyid) from billablegroups) order by contactname asc";
	}

	private List <Object []>getReferredByCompanies (PersistenceInterface pi) {
		return pi.getSession ().createSQLQuery (referredByQuery ()).list (); 	
	}

}
