package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
* TransferLeads is a extension of SearchLeads that has added functionality to allow for
* the manual transferring of leads to other lead consultants. Transferred leads get a new
* assigned on timestamp, unassigned leads have it cleared.
*/
public class TransferLeads extends SearchLeads {
	private static Logger log = Logger.getLogger(TransferLeads.class);

	public static final String FORM_ACTION = "/isg/employees/leads/sales/TransferLeads";
	private static final String FORM_NAME = "TransferLeads";
	private static final String HEADER = "Transfer Leads - <a href=\"/isg/employees/leads/sales/SearchLeads\">Return to Search Results</a>";

	//pass through variables
	private static final String TRANSFER_TO = "transferTo";
	private static final String AMOUNT_TO_TRANSFER = "amountToTransfer";
	
	private static final String UNASSIGN = "Unassign Leads";

	/**
	 * Returns the form as requested by the servlet engine.  The form returns a list of a user's cached search and allows
	 * them to transfer a manual amount to another lead consultant.  Lead consultants that are not in use will be removed
	 * from this list.
	 * 
	 * The cached search is executed again each time the page is rendered.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		Map<String, Object> searchCache = null;
		Object[] results = new Object[] {new ArrayList<Object[]>(), new ArrayList<Object[]>(), 0};
		List<SearchCriteria> constraints = null;
		Object[] inputConditions = new Object[2];
		Map<String, Object> values = new HashMap<String, Object>();
		int leadsToTransfer = 0;
		
		if (session.getAttribute("cachedLeadsSearch") != null) {
			searchCache = (Map<String, Object>) session.getAttribute("cachedLeadsSearch");
		}
		
		if (searchCache == null) {
			response.sendRedirect("/isg/employees/leads/sales/SearchLeads");
		}
		else {
			try {
				pi = new PersistenceInterface();
				constraints = getSearchConstraints(pi, searchCache);
				results = this.searchByLeadConstraints(pi, searchCache, constraints, 0, true);
				inputConditions[0] = this.getPossibleUsers(pi, request.isUserInRole("callcenter"), request.getRemoteUser());
				inputConditions[1] = results;
				values.put(AMOUNT_TO_TRANSFER, results[2]);
			}
			finally {
				if (pi != null) {
					pi.close();
				}
			}
			
			this.setValuesAttribute(request, values);
			this.setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
			this.setInputsAttribute(request, inputConditions);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}

	/**
	 * Accepts the form when filled in and attempts to transfer the desired amount of leads to the desired lead consultant.
	 * The error map will be set with any error it discovers.  If no errors are discovered and the leads are properly
	 * transferred, a message is returned on the JSP.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		Map<String, Object> searchCache = null;
		Object[] results = new Object[] {new ArrayList<Object[]>(), new ArrayList<Object[]>(), 0};
		List<SearchCriteria> constraints = null;
		Object[] inputConditions = new Object[2];
		inputConditions[0] = new ArrayList<User>();
		inputConditions[1] = new Object[] {null, new ArrayList<Object[]>(), 0};
		
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, errors);
		
		if (session.getAttribute("cachedLeadsSearch") != null) {
			searchCache = (Map<String, Object>) session.getAttribute("cachedLeadsSearch");
		}
		
		if (searchCache == null) {
			response.sendRedirect("/isg/employees/leads/sales/SearchLeads");
			return;
		}
		
		errors.putAll(this.validateInput(values, inputConditions));
		
		try {
			pi = new PersistenceInterface();
			constraints = getSearchConstraints(pi, searchCache);
			results = this.searchByLeadConstraints(pi, searchCache, constraints, 0, true);
			
			if (errors.size() == 0) {
				int requested = Integer.parseInt((String) values.get(AMOUNT_TO_TRANSFER));
				int available = ((List<Object[]>) results[1]).size();
				if (requested < 0 || requested > available) {
					errors.put(AMOUNT_TO_TRANSFER, "Amount to Transfer must be between 0 and " + available);
				}
			}
			
			if (errors.size() == 0) {
				int leadsToTransfer = Integer.parseInt((String) values.get(AMOUNT_TO_TRANSFER));
				long transferTo = Long.parseLong((String) values.get(TRANSFER_TO));
				this.transferLeads(pi, ((List<Object[]>) results[1]).subList(0, leadsToTransfer),  transferTo);
				
				request.setAttribute("message", "Transferred " + leadsToTransfer + " leads");
				this.setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
			}
			else {
				inputConditions[0] = this.getPossibleUsers(pi, request.isUserInRole("callcenter"), request.getRemoteUser());
				inputConditions[1] = results;
				this.setValuesAttribute(request, values);
				this.setInputsAttribute(request, inputConditions);
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		request.setAttribute("error", errors);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Executes a series of update statements for the required leads.
	 */
	private void transferLeads(PersistenceInterface pi, List<Object[]> leads, long transferTo) {
		String transferToValue = transferTo != 0 ? transferTo + "" : "null";
		String assignedOn = transferTo != 0 ? "'" + FormatUtility.getDateTimeSQLString(new Date()) + "'" : "null"; 
		
		for (Object[] list : leads) {
			String query = "update products set assignedto_id = " + transferToValue + ", assignedon=" + assignedOn +
					" where dtype='Lead' and property='" + list[0] + "'";
			log.info("Transfer Query: " + query);
			
			pi.getSession().createSQLQuery(query).executeUpdate();
		}
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	/**
	 * Returns a list of Elements with an Object[] passed in that contains the possible users and the search results
	 * (the leads and the number of leads). Adds a select, text field, button and table to transfer leads.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Object[] conditionsArray = (Object[]) inputConditions;
		
		List<User> possibleUsers = (List<User>) conditionsArray[0];
		Object[] results = (Object[]) conditionsArray[1];
		List<Object[]> leads = (List<Object[]>) results[1];
		
		Select assignedToSelect = new Select(TRANSFER_TO, "Transfer To", true, "*", "*");
		
		if (possibleUsers.size() != 1) {
			assignedToSelect.getPossibleValues().put("", "");
		}
		
		assignedToSelect.getPossibleValues().put(UNASSIGN, "0");
		
		for (User user : possibleUsers) {
			assignedToSelect.getPossibleValues().put(user.getLastName() + ", " + user.getFirstName(), user.getId() + "");
		}
		
		elements.add(assignedToSelect);
		elements.add(new Text(AMOUNT_TO_TRANSFER, "Amount to Transfer", true, Input.Validation.INTEGER));
		elements.add(new Submit("Transfer Leads", "Transfer Leads"));
		
		elements.add(this.getLeadsToTransferTable(leads));
		
		return elements;
	}
	
	/**
	 * Creates, populates and returns a table containing a leads information.
	 */
	private Table getLeadsToTransferTable(List<Object[]> leads) {
		List<Element> elements = new ArrayList<Element>();
		Table table = new Table(elements, 5);
		
		Element title = new Element("Displaying " + leads.size() + " Leads to Transfer");
		title.setColspan(5);
		elements.add(title);
		
		elements.add(new Element("Assigned To"));
		elements.add(new Element("Disposition"));
		elements.add(new Element("Street"));
		elements.add(new Element("City"));
		elements.add(new Element("State"));
		
		for (Object[] lead : leads) {
			String assignedTo = (String) lead[9];
			String disposition = lead[7] != null ? ((LeadCallEvent.Disposition) lead[7]).toString() : "";
			String street = (String) lead[4];
			String city = (String) lead[5];
			String state = (String) lead[6];
			
			elements.add(new Element(assignedTo));
			elements.add(new Element(disposition));
			elements.add(new Element(Element.escape(street)));
			elements.add(new Element(Element.escape(city)));
			elements.add(new Element(Element.escape(state)));
		}
		
		table.getAttributes().put("style", "border-spacing: 15px");
		
		return table;
	}
	
	/**
	 * Executes a search for the possible users that can accept transfer leads.
	 */
	@Override
	protected List<User> getUsers(PersistenceInterface pi) {
		return this.getUsers(pi, ServletConstants.LEAD_SALES_ROLES);
	}
	
	/**
	 * Executes a search for the possible users based on a passed-in set of roles.
	 */
	private List<User> getUsers(PersistenceInterface pi, List<String> roles) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("active", Boolean.valueOf(true), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("firstName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("role", roles, SearchCriteria.searchTypes.IN));
		
		return pi.searchClassByCriteria(User.class, constraints);
	}
}
