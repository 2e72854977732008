/*
 * Shows one invoice's details to employees and saves the changes they post, through a form built
 * on the shared GenericForm base and the GenericForm.jsp view. Both request handlers first find
 * which of four invoice types has the request id, using getInvoice. GET turns that invoice into a
 * map of string values. POST instead reads those values back from the request, checks them, and
 * copies them onto the loaded invoice. Both then pass a six-slot inputConditions array to
 * getPossibleElements, which builds the fields, the links and the dropdowns. The billing-admin
 * user list is cached in static fields that all requests share, and is reloaded after fifteen
 * minutes.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.DynamicElement;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Table;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class InvoiceDetails extends GenericForm {
	private static Logger log = Logger.getLogger(InvoiceDetails.class);
	
	public static final String FORM_NAME = "InvoiceDetails";
	public static final String FORM_ACTION = "/isg/employees/InvoiceDetails";
	public static final String INVOICE_CLASS = "invoiceClass";
	public static final String INVOICE_ID = "invoiceId";
	public static final String INVOICE_DATE = "invoiceDate";
	public static final String INVOICE_STATE = "invoiceState";
	public static final String ASSIGNED_TO = "assignedTo";
	public static final String NOTES = "notes";
	public static final String COMPANY = "company";
	public static final String CONTACT = "contact";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String DESCRIPTION = "description";
	public static final String AMOUNT = "amount";
	public static final String NUM_MODIFICATIONS = "numModifications";
	private static final String JSP = "/GenericForm.jsp";
	/**
	 * Time of the last load of billingAdminUsers, checked by getBillingAdminUsers to decide when
	 * to reload.
	 */
	private static Date lastUpdated = null;
	/**
	 * This initializer runs after lastUpdated is set to null, while billingAdminUsers is still
	 * null, so the first call loads the list before lastUpdated is ever read.
	 */
	private static List<User> billingAdminUsers = getBillingAdminUsers();
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		// Without an id parameter the invoice id is 0, and a non-numeric id makes parseLong throw
		// a NumberFormatException.
		long invoiceId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0; 
		Map<String, Object> values = null;
		// Slot order is a contract read by position in getPossibleElements: admin flag, invoice
		// id, reviewed flag, invoice class string, assigned user id, current user id. Slots 2 to 5
		// are placeholders until the invoice is loaded.
		Object[] inputConditions = {(request.isUserInRole("admin") || request.isUserInRole("employeeadmin")), invoiceId, false, null, 0, 0};
		try {
			pi = new PersistenceInterface("recalls");
			values = getValues(pi, invoiceId);
			// Franchise and integration invoices store the REVIEWED name only when reviewed, so
			// this flag works for every invoice type.
			inputConditions[2] = Invoice.InvoiceState.REVIEWED.toString().equals((String)values.get(INVOICE_STATE));
			inputConditions[3] = values.get(INVOICE_CLASS);
			// The ternary promotes the literal 0 to long, so the slot always holds a Long, as the
			// cast in getPossibleElements needs. Only plain Invoice maps ever contain ASSIGNED_TO.
			inputConditions[4] = values.containsKey(ASSIGNED_TO) ? Long.parseLong((String)values.get(ASSIGNED_TO)) : 0;
			inputConditions[5] = (Long)request.getSession().getAttribute(ISGServletConstants.USER_ID);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");
		setValuesAttribute(request, values);
		setInputsAttribute(request, inputConditions);
		
		// Values are read and the connection is closed before the forward, so the JSP renders from
		// request attributes only.
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		long invoiceId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0; 
		Map<String, String> errors = new HashMap<>();
		// On POST the values come from the submitted form, not the database, so hidden fields
		// decide the reviewed flag and the invoice class used to redraw the page.
		Map<String, Object> values = getValuesMap(request, errors);
		Object[] inputConditions = {(request.isUserInRole("admin") || request.isUserInRole("employeeadmin")), invoiceId, 
				Invoice.InvoiceState.REVIEWED.toString().equals((String)values.get(INVOICE_STATE)), 
				values.get(INVOICE_CLASS), values.containsKey(ASSIGNED_TO) ? 
				Long.parseLong((String)values.get(ASSIGNED_TO)) : 0, 
				(Long)request.getSession().getAttribute(ISGServletConstants.USER_ID)};
		
		// Base-class validation runs first, and the payment-plan rule in validateInput is added on
		// top of it.
		errors.putAll(validateInput(values, inputConditions));
		
		// The invoice is changed only when no field has an error. Either way the page is drawn
		// again with the submitted values, and the success message is set only in this branch.
		if (errors.size() == 0) {
			try {
				pi = new PersistenceInterface("recalls");
				mergeInvoice(pi, values, invoiceId);

				request.setAttribute("message", "Invoice Details Updated");
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		
		request.setAttribute("error", errors);
		setRequiredAttributes(request, inputConditions, "", FORM_NAME, "");
		setValuesAttribute(request, values);
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	@Override
	protected Map<String,String> validateInput(Map<String,Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		String status = (String)values.get(INVOICE_STATE);
		Long assignedTo = values.containsKey(ASSIGNED_TO) &&
						  ValidationUtility.isValidLong((String)values.get(ASSIGNED_TO)) ? Long.valueOf(Long.parseLong((String)values.get(ASSIGNED_TO))): null;
		
		if (Invoice.InvoiceState.PAYMENT_PLAN.toString().equals(status) && assignedTo == null) {
			errors.put("error", "*There was a problem with your submission - Check messages below.");
			errors.put(INVOICE_STATE, "Payment Plan Invoice Must Be Assigned to a Staff Member");
		}
		
		return errors;
	}
	
	/**
	 * Tests types in the same order as getInvoice and sets fields on the object loaded through pi.
	 * An id that matches no type changes nothing.
	 */
	private void mergeInvoice(PersistenceInterface pi, Map<String, Object> values, long invoiceId) {
		Object genericInvoice = getInvoice(pi, invoiceId);
		
		if (genericInvoice instanceof Invoice) {
			Invoice invoice = (Invoice)genericInvoice;
			mergeInvoice(invoice, values);
		} else if (genericInvoice instanceof IntegrationInvoice) {
			IntegrationInvoice invoice = (IntegrationInvoice)genericInvoice;
			mergeInvoice(invoice, values);
		} else if (genericInvoice instanceof LeadRecipientInvoice) {
			LeadRecipientInvoice leadRecipientInvoice = (LeadRecipientInvoice)genericInvoice;
			mergeInvoice(leadRecipientInvoice, values);
		} else if (genericInvoice instanceof FranchiseInvoice) {
			FranchiseInvoice invoice = (FranchiseInvoice)genericInvoice;
			mergeInvoice(invoice, values);
		}
	}
	
	/**
	 * For franchise invoices only notes can be edited, so any posted state or assignee is ignored.
	 */
	private void mergeInvoice(FranchiseInvoice existingInvoice, Map<String, Object> values) {
		String notes = (String)values.get(NOTES);
		
		existingInvoice.setNotes(notes);
	}
	
	/**
	 * Integration invoices also take only notes from the form.
	 */
	private void mergeInvoice(IntegrationInvoice existingInvoice, Map<String, Object> values) {
		String notes = (String)values.get(NOTES);
		
		existingInvoice.setNotes(notes);
	}
	
	private void mergeInvoice(LeadRecipientInvoice existingInvoice, Map<String, Object> values) {
		// valueOf needs the exact enum constant name. If the key is absent, the state is set to
		// null.
		Invoice.InvoiceState invoiceState = values.containsKey(INVOICE_STATE) ? Invoice.InvoiceState.valueOf((String)values.get(INVOICE_STATE)) : null;
		String notes = (String)values.get(NOTES); 
		
		existingInvoice.setInvoiceState(invoiceState);
		existingInvoice.setNotes(notes);
	}
	
	/**
	 * Each of the three fields is overwritten, and a missing key clears the matching field to
	 * null. Non-admin forms therefore send state and assignee back as hidden inputs, which keeps
	 * the current values.
	 */
	private void mergeInvoice(Invoice existingInvoice, Map<String, Object> values) {
		Invoice.InvoiceState invoiceState = values.containsKey(INVOICE_STATE) ? Invoice.InvoiceState.valueOf((String)values.get(INVOICE_STATE)) : null;
		User assignedTo = values.containsKey(ASSIGNED_TO) ? new User(Long.parseLong((String)values.get(ASSIGNED_TO))) : null;
		String notes = (String)values.get(NOTES); 
		
		existingInvoice.setInvoiceState(invoiceState);
		existingInvoice.setNotes(notes);
		existingInvoice.setAssignedTo(assignedTo);
	}
	
	/**
	 * Returns null when getInvoice finds no invoice of any of the four types.
	 */
	private Map<String, Object> getValues(PersistenceInterface pi, long invoiceId) {
		Map<String, Object> values = null;
		Object genericInvoice = getInvoice(pi, invoiceId);
		
		if (genericInvoice instanceof Invoice) {
			Invoice invoice = (Invoice)genericInvoice;
			values = getValues(invoice);
		} else if (genericInvoice instanceof IntegrationInvoice) {
			IntegrationInvoice invoice = (IntegrationInvoice)genericInvoice;
			values = getValues(invoice);
		} else if (genericInvoice instanceof LeadRecipientInvoice) {
			LeadRecipientInvoice invoice = (LeadRecipientInvoice)genericInvoice;
			values = getValues(invoice);
		} else if (genericInvoice instanceof FranchiseInvoice) {
			FranchiseInvoice invoice = (FranchiseInvoice)genericInvoice;
			values = getValues(invoice);
		}
		
		return values;
	}
	
	/**
	 * Values are strings because they fill form inputs. "id" and INVOICE_ID carry the same number,
	 * for the request parameter and for display.
	 */
	private Map<String, Object> getValues(FranchiseInvoice invoice) {
		Map<String, Object> values = new HashMap<>();
		
		values.put("id", "" + invoice.getId());
		values.put(INVOICE_ID, "" + invoice.getId());
		values.put(INVOICE_DATE, FormatUtility.getDateString(invoice.getStartDate()));
		// Franchise invoices have only a reviewed flag, so the state becomes REVIEWED or null.
		values.put(INVOICE_STATE, invoice.isReviewed() ? Invoice.InvoiceState.REVIEWED.toString() : null);
		values.put(NOTES, invoice.getNotes());
		// Class.toString() gives "class " plus the full class name. getTable compares against this
		// exact text.
		values.put(INVOICE_CLASS, FranchiseInvoice.class.toString());
		
		return values;
	}
	
	private Map<String, Object> getValues(IntegrationInvoice invoice) {
		Map<String, Object> values = new HashMap<>();
		
		values.put("id", "" + invoice.getId());
		values.put(INVOICE_ID, "" + invoice.getId());
		values.put(INVOICE_DATE, FormatUtility.getDateString(invoice.getStartDate()));
		values.put(INVOICE_STATE, invoice.isReviewed() ? Invoice.InvoiceState.REVIEWED.toString() : null);
		values.put(NOTES, invoice.getNotes());
		values.put(INVOICE_CLASS, IntegrationInvoice.class.toString());
		
		return values;
	}
	
	private Map<String, Object> getValues(LeadRecipientInvoice invoice) {
		Map<String, Object> values = new HashMap<>();
		
		values.put("id", "" + invoice.getId());
		values.put(INVOICE_ID, "" + invoice.getId());
		values.put(INVOICE_DATE, FormatUtility.getDateString(invoice.getStartDate()));
		// Uses an empty string, not null, when the state is unset.
		values.put(INVOICE_STATE, invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "");
		values.put(NOTES, invoice.getNotes());
		values.put(INVOICE_CLASS, LeadRecipientInvoice.class.toString());
		
		return values;
	}
	
	private Map<String, Object> getValues(Invoice invoice) {
		Map<String, Object> values = new HashMap<>();
		
		values.put("id", "" + invoice.getId());
		values.put(INVOICE_ID, "" + invoice.getId());
		// Plain invoices take their date from getInvoiceDate, while the other three types use
		// getStartDate.
		values.put(INVOICE_DATE, FormatUtility.getDateString(invoice.getInvoiceDate()));
		values.put(INVOICE_STATE, invoice.getInvoiceState() != null ? invoice.getInvoiceState().toString() : "");
		values.put(NOTES, invoice.getNotes());
		values.put(INVOICE_CLASS, Invoice.class.toString());
		
		// The key is left out when no one is assigned, and callers use containsKey to tell those
		// cases apart.
		if (invoice.getAssignedTo() != null) {
			values.put(ASSIGNED_TO, "" + invoice.getAssignedTo().getId());
		}
		
		return values;
	}
	
	@Override
	protected Map<String,Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<>();
		// Reads the slots in the order doGet and doPost build them. A wrong slot type would throw
		// ClassCastException here.
		boolean isAdmin = (Boolean)((Object[])inputConditions)[0];
		long invoiceId = (Long)((Object[])inputConditions)[1];
		boolean reviewed = (Boolean)((Object[])inputConditions)[2];
		String invoiceClass = (String)((Object[])inputConditions)[3];
		long assignedTo = (Long)((Object[])inputConditions)[4];
		long currentUser = (Long)((Object[])inputConditions)[5];
		
		elements.add(new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(INVOICE_ID, "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(INVOICE_DATE, "", true, Input.Validation.STRING, "", ""));
		elements.add(new Hidden(INVOICE_CLASS, "", true, Input.Validation.STRING, "", ""));
		
		// Non-admins cannot edit state or assignee, so hidden inputs send the current values back,
		// and mergeInvoice does not clear them.
		if (!isAdmin) {
			elements.add(new Hidden(INVOICE_STATE, "", true, Input.Validation.STRING, "", ""));
			elements.add(new Hidden(ASSIGNED_TO, "", false, Input.Validation.STRING, "", ""));
		}
		
		elements.add(getTable(isAdmin, invoiceId, reviewed, invoiceClass, assignedTo, currentUser));
		
		return elements;
	}
	
	private Table getTable(boolean isAdmin, long invoiceId, boolean reviewed, String invoiceClass, long assignedTo, long currentUser) {
		Table table = new Table(new ArrayList<Element>(), 3);
		List<Element> elements = table.getElements();
		TextArea notes = new TextArea(NOTES, "", false);
		// Only plain and lead-recipient invoices get the Scheduled Payments link. The check relies
		// on the class string from getValues.
		boolean hasScheduledPayments = Invoice.class.toString().equals(invoiceClass) || LeadRecipientInvoice.class.toString().equals(invoiceClass);
		String scheduledPaymentsLink = hasScheduledPayments ? "<a href=\"/isg/employees/billing/SchedulePayments?invoiceId=" + invoiceId + "\">Scheduled Payments</a><br>" : "";
		// Every link carries the invoice id in its query string. The PDF link opens in a new
		// window.
		Element links = new Element("<div style=\"line-height: 18px\">" +
									"<a target=\"_blank\" href=\"/isg/employees/GetPdf?invoiceId=" + invoiceId + "\">Invoice PDF</a><br>" +
									"<a href=\"/isg/employees/billing/PaymentOptions?invoiceId=" + invoiceId + "\">Payments</a><br>" +
									"<a href=\"/isg/employees/ManageModifications?invoiceId=" + invoiceId + "\">Modifications</a><br>" +
									scheduledPaymentsLink +
									"<a href=\"/isg/employees/SearchInvoices\">Search</a>" +
									"</div>", Element.Alignment.left);

		table.getAttributes().put("style", "border-spacing: 10px");
		
		notes.setRowspan(5);
		notes.getAttributes().put("style", "width: 300px; height: 95px");
		links.setRowspan(5);
		
		// The order of adds sets each element's place in the three-column table. Notes and links
		// each span five rows, so the later elements fill the remaining cells.
		elements.add(new DynamicElement(INVOICE_ID, "Invoice Id:", false, Input.Validation.STRING, "", ""));
		elements.add(new Element("Notes", Element.Alignment.left));
		elements.add(links);
		
		// Admins get an editable status dropdown, and others see the state as read-only text.
		if (isAdmin) {
			elements.add(getInvoiceStateSelect(reviewed, currentUser));
		} else {
			elements.add(new DynamicElement(INVOICE_STATE, "Invoice State:", false, Input.Validation.STRING, "", ""));
		}
			
		elements.add(notes);
		
		// Only admins get the assignee dropdown, which sits in the same column as the state and
		// date rows.
		if (isAdmin) {
			elements.add(getAssignedToSelect(assignedTo));
		}
		
		elements.add(new DynamicElement(INVOICE_DATE, "Invoice Date:", false, Input.Validation.STRING, "", ""));
		elements.add(new Element("<a onclick=\"return submitInvoiceDetails();\" href=\"\">Update</a>"));
		
		return table;
	}
	
	/**
	 * Uses the cached admin list. hasUser starts true when nobody is assigned (0), so no extra
	 * option is needed then.
	 */
	private Select getAssignedToSelect(long assignedTo) {
		Select select = new Select(ASSIGNED_TO, "Assigned To:", false);
		boolean hasUser = assignedTo == 0 ? true : false;
		
		select.getPossibleValues().put("Unassigned", "");
		
		for (User user: getBillingAdminUsers()) {
			// Inactive users are left out unless the invoice is already assigned to them.
			if (user.isActive() || user.getId() == assignedTo) {
				select.getPossibleValues().put(user.getFirstName() + " " + user.getLastName(), "" + user.getId());
				
				if (user.getId() == assignedTo) {
					hasUser = true;
				}
			}
		}
		
		// If the assigned id matches no listed user, an "Inactive User" option keeps it
		// selectable. For example, assignedTo 42 with no user 42 in the list adds "Inactive User"
		// with value 42.
		if (!hasUser) {
			select.getPossibleValues().put("Inactive User", "" + assignedTo);
		}
		
		return select;
	}
	
	/**
	 * A reviewed invoice gets no options here, so an admin cannot move it back to another state
	 * from this form.
	 */
	private Select getInvoiceStateSelect(boolean reviewed, long currentUser) {
		Select select = new Select(INVOICE_STATE, "Status:", false);
		
		select.setInsertValue(true);
		
		if (!reviewed) {
			select.getPossibleValues().put("", "");
			select.getPossibleValues().put(Invoice.InvoiceState.PAYMENT_PLAN.toString(), Invoice.InvoiceState.PAYMENT_PLAN.toString());
			// Choosing PAYMENT_PLAN while the assignee dropdown is still on its first option
			// (Unassigned) sets it to the current user. This helps the form pass the assignment
			// check in validateInput.
			select.getAttributes().put("onchange", "if (this.options[this.selectedIndex].value == '" + Invoice.InvoiceState.PAYMENT_PLAN.toString() + "' && document.getElementById('" + ASSIGNED_TO + "').selectedIndex == 0) {$('#" + ASSIGNED_TO + "').val('" + currentUser + "');}");
		}
		
		return select;
	}
	
	/**
	 * Runs all four lookups each time, then takes the first non-null result in this order. If an
	 * id exists in more than one type, the plain Invoice wins, then integration, lead-recipient
	 * and franchise. Returns null if all four are null.
	 */
	public static Object getInvoice(PersistenceInterface pi, long invoiceId) {
		Object genericInvoice = null;
		Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
		IntegrationInvoice integrationInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
		LeadRecipientInvoice leadRecipientInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
		FranchiseInvoice franchiseInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
		
		if (invoice != null) {
			genericInvoice = invoice;
		} else if (integrationInvoice != null) {
			genericInvoice = integrationInvoice;
		} else if (leadRecipientInvoice != null) {
			genericInvoice = leadRecipientInvoice;
		} else if (franchiseInvoice != null) {
			genericInvoice = franchiseInvoice;
		}
		
		return genericInvoice;
	}
	
	private static List<User> getBillingAdminUsers() {
		PersistenceInterface pi = null;
		
		// Reloads the list when it has never been loaded, or when the last load is more than
		// fifteen minutes old. Otherwise the cached list is returned unchanged.
		if (billingAdminUsers == null || lastUpdated.before(new DateTime().minusMinutes(15).toDate())) {
			try {
				pi = new PersistenceInterface("recalls");
				// Fetches users in the admin or employeeadmin roles.
				billingAdminUsers = net.telrenor.util.DatabaseRoutines.getUsers(pi, Arrays.asList("admin", "employeeadmin"), Boolean.TRUE);
				
				Collections.sort(billingAdminUsers, new Comparator<User>() {
					@Override
					public int compare(User user1, User user2) {
						// Sorts by first name only, so users with the same first name keep no
						// particular order between them.
						return user1.getFirstName().compareTo(user2.getFirstName());
					}
				});
				
				// The timestamp is set only after a successful load and sort, so a failed load
				// leaves the cache marked as stale and the next call tries again.
				lastUpdated = new Date();
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		
		return billingAdminUsers;
	}
}
