/*
 * A servlet form that lets employees process, recalculate, refund or delete a single invoice of
 * any of four invoice types. On GET it loads the invoice named by the "id" parameter and builds a
 * map saying which actions apply, plus an "admin" flag. It then forwards to the shared form JSP,
 * where getPossibleElements turns that map into a hidden id field and a table of submit buttons.
 * On POST it reloads the invoice, runs the action whose button name appears in the submitted
 * values, and redirects. Each request opens its own PersistenceInterface on "recalls" and closes
 * it in a finally block before the response is written.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.ArrayList;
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
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

public class InvoiceControls extends GenericForm {

	private static final long serialVersionUID = -1300494744422573276L;

	public static final String FORM_NAME = "InvoiceControls";
	public static final String FORM_ACTION = "/isg/employees/InvoiceControls";

	/**
	 * These button names are both the keys of the condition map and the parameter names posted
	 * back. runControl tests them in the order process, recalculate, refund, delete, so only the
	 * first one present is acted on.
	 */
	public static final String PROCESS = "process";
	public static final String REFUND = "refund";
	public static final String RECALCULATE = "recalculate";
	public static final String DELETE = "delete";

	private static final String JSP = "/GenericForm.jsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;

		// A missing id becomes 0. A non-numeric id throws NumberFormatException from parseLong
		// before any persistence is opened.
		long invoiceId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0L;

		Map<String, Boolean> inputConditions = null;
		Map<String, Object> values = new HashMap<String,Object>();

		try {
			pi = new PersistenceInterface("recalls");

			inputConditions = getInputConditions(pi, request, invoiceId);
			
			// Storing the id lets the hidden "id" field carry it back on POST, which doPost reads
			// to find the invoice again.
			values.put("id", invoiceId);
			
		} finally {
			// The persistence connection is closed before forwarding, so the JSP works only from
			// the request attributes set below.
			if (pi != null)
				pi.close();
		}

		// Set Values Attribute
		setValuesAttribute(request, values);

		// Set Required Attributes
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");

		// Set Inputs Attribute
		setInputsAttribute(request, inputConditions);

		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;

		long invoiceId = request.getParameter("id") != null ? Long.parseLong(request.getParameter("id")) : 0L;

		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());

		// The role is checked again on POST regardless of which buttons were shown. A non-admin
		// request that names an action runs nothing and is redirected to the invoice view.
		boolean isAdmin = request.isUserInRole("admin") || request.isUserInRole("employeeadmin");

		String destination = null;

		try {
			pi = new PersistenceInterface("recalls");
			
			destination = runControl(pi, values, invoiceId, isAdmin);
			
		} finally {
			if (pi != null)
				pi.close();
		}

		// The browser is always redirected after a POST, to either the invoice view or the invoice
		// search page.
		response.sendRedirect(destination);

		response.getWriter().close();
	}

	/**
	 * Acts on one invoice whose type the other overload has already resolved. It returns the
	 * invoice view with the control panel open by default. Only the delete branch switches the
	 * destination to the search page, and it does so even when isDeletable is false and nothing is
	 * deleted.
	 */
	private String runControl(PersistenceInterface pi, Map<String, Object> values, long invoiceId, boolean isRefundable, boolean isDeletable,
			boolean isAdmin, Object genericInvoice) {
		String destination =
				"/isg/employees/ViewInvoice?" + ViewInvoice.INVOICE_ID + "=" + invoiceId + "&" + ViewInvoice.CONTROL_PANEL + "=true";

		// The InvoiceUtility batch calls take a list of ids, so the single id is wrapped in one.
		List<Long> invoiceIds = new ArrayList<>();
		invoiceIds.add(invoiceId);

		if (isAdmin && values.containsKey(PROCESS)) {
			InvoiceUtility.processInvoices(invoiceIds);
		} else if (isAdmin && values.containsKey(RECALCULATE)) {
			InvoiceUtility.recalculateInvoices(invoiceIds);
		} else if (isAdmin && values.containsKey(REFUND)) {
			if (isRefundable) {
				// The cast holds because isRefundable can only be true for an Invoice; the other
				// types are passed false. The refund is issued against the invoice's first
				// transaction.
				Invoice invoice = (Invoice) genericInvoice;
				InvoiceUtility.processRefund(pi, invoice, invoice.getTransactions().get(0));
			}
		} else if (isAdmin && values.containsKey(DELETE)) {
			if (isDeletable) {
				if (genericInvoice instanceof Invoice) {
					Invoice invoice = (Invoice) genericInvoice;
					// Only an Invoice has its prepaid items rolled back before it is deleted; the
					// other three types are deleted directly.
					InvoiceUtility.rollBackPrepaidItems(pi, invoice);
					pi.delete(invoice);
				} else if (genericInvoice instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice invoice = (LeadRecipientInvoice) genericInvoice;
					pi.delete(invoice);
				} else if (genericInvoice instanceof FranchiseInvoice) {
					FranchiseInvoice invoice = (FranchiseInvoice) genericInvoice;
					pi.delete(invoice);
				} else if (genericInvoice instanceof IntegrationInvoice) {
					IntegrationInvoice invoice = (IntegrationInvoice) genericInvoice;
					pi.delete(invoice);
				}
			}
			destination = "/isg/employees/SearchInvoices";
		}

		return destination;

	}

	/**
	 * Loads the invoice and dispatches on its runtime type. Each branch passes the loaded object's
	 * own id and its canDelete result. Refund eligibility comes from canRefund only for Invoice
	 * and is false for the others. If the object matches none of the four types, destination stays
	 * null.
	 */
	private String runControl(PersistenceInterface pi, Map<String, Object> values, long invoiceId, boolean isAdmin) {

		Object genericInvoice = InvoiceDetails.getInvoice(pi, invoiceId);

		String destination = null;

		if (genericInvoice instanceof Invoice) {
			Invoice invoice = (Invoice) genericInvoice;

			destination = runControl(pi, values, invoice.getId(), invoice.canRefund(), invoice.canDelete(), isAdmin, invoice);

		} else if (genericInvoice instanceof IntegrationInvoice) {
			IntegrationInvoice invoice = (IntegrationInvoice) genericInvoice;

			destination = runControl(pi, values, invoice.getId(), false, invoice.canDelete(), isAdmin, invoice);

		} else if (genericInvoice instanceof LeadRecipientInvoice) {
			LeadRecipientInvoice invoice = (LeadRecipientInvoice) genericInvoice;

			destination = runControl(pi, values, invoice.getId(), false, invoice.canDelete(), isAdmin, invoice);

		} else if (genericInvoice instanceof FranchiseInvoice) {
			FranchiseInvoice invoice = (FranchiseInvoice) genericInvoice;

			destination = runControl(pi, values, invoice.getId(), false, invoice.canDelete(), isAdmin, invoice);

		}
		
		return destination;

	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		// Form values here are not built from an object; doGet supplies them directly through
		// setValuesAttribute.
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// hiddens
		List<Element> elements = new ArrayList<Element>();

		// button table
		List<Element> tableElements = new ArrayList<>();
		// The object is the map built by getInputConditions. It must hold "admin" and all four
		// action keys, because each get() result below is unboxed.
		Map<String, Boolean> enabledButtons = (Map<String, Boolean>) inputConditions;
		Table submitTable = null;

		boolean isAdmin = enabledButtons.get("admin");

		elements.add(new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));

		if (isAdmin && enabledButtons.get(PROCESS))
			tableElements.add(new Submit(PROCESS, "Process"));

		if (isAdmin && enabledButtons.get(RECALCULATE))
			tableElements.add(new Submit(RECALCULATE, "Recalculate"));

		if (isAdmin && enabledButtons.get(REFUND))
			tableElements.add(new Submit(REFUND, "Refund"));

		if (isAdmin && enabledButtons.get(DELETE))
			tableElements.add(new Submit(DELETE, "Delete"));

		// The table is sized by the number of buttons added. A non-admin gets an empty table but
		// still the hidden id.
		submitTable = new Table(tableElements, tableElements.size());
		elements.add(submitTable);

		return elements;
	}

	/**
	 * Builds the per-type action map and adds the caller's admin flag to it. For example, a
	 * reviewed Invoice whose canRefund is true yields process, delete and recalculate false,
	 * refund true, and admin as the role check gives.
	 */
	private Map<String, Boolean> getInputConditions(PersistenceInterface pi, HttpServletRequest request, long invoiceId) {
		Map<String, Boolean> inputConditions = null;

		Object genericInvoice = InvoiceDetails.getInvoice(pi, invoiceId);

		boolean isAdmin = request.isUserInRole("admin") || request.isUserInRole("employeeadmin");

		if (genericInvoice instanceof Invoice) {
			Invoice invoice = (Invoice) genericInvoice;
			inputConditions = getInputConditions(invoice);
			inputConditions.put("admin", isAdmin);

		} else if (genericInvoice instanceof IntegrationInvoice) {
			IntegrationInvoice invoice = (IntegrationInvoice) genericInvoice;
			inputConditions = getInputConditions(invoice);
			inputConditions.put("admin", request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));

		} else if (genericInvoice instanceof FranchiseInvoice) {
			FranchiseInvoice invoice = (FranchiseInvoice) genericInvoice;
			inputConditions = getInputConditions(invoice);
			inputConditions.put("admin", request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));

		} else if (genericInvoice instanceof LeadRecipientInvoice) {
			LeadRecipientInvoice invoice = (LeadRecipientInvoice) genericInvoice;
			inputConditions = getInputConditions(invoice);
			inputConditions.put("admin", request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));

		}

		return inputConditions;

	}

	/**
	 * Process, delete and recalculate are offered only while the invoice is unreviewed. Refund
	 * follows canRefund on its own, so a reviewed invoice can still show Refund.
	 */
	private Map<String, Boolean> getInputConditions(Invoice invoice) {
		Map<String, Boolean> inputConditions = new HashMap<>();

		boolean process = !invoice.isReviewed();
		boolean refund = invoice.canRefund();
		boolean delete = !invoice.isReviewed();
		boolean recalculate = !invoice.isReviewed();

		inputConditions.put(InvoiceControls.PROCESS, process);
		inputConditions.put(InvoiceControls.REFUND, refund);
		inputConditions.put(InvoiceControls.DELETE, delete);
		inputConditions.put(InvoiceControls.RECALCULATE, recalculate);

		return inputConditions;
	}

	/**
	 * Lead recipient invoices never offer a refund; the other three actions depend only on the
	 * review state.
	 */
	private Map<String, Boolean> getInputConditions(LeadRecipientInvoice invoice) {
		Map<String, Boolean> inputConditions = new HashMap<>();

		boolean process = !invoice.isReviewed();
		boolean refund = false;
		boolean delete = !invoice.isReviewed();
		boolean recalculate = !invoice.isReviewed();

		inputConditions.put(InvoiceControls.PROCESS, process);
		inputConditions.put(InvoiceControls.REFUND, refund);
		inputConditions.put(InvoiceControls.DELETE, delete);
		inputConditions.put(InvoiceControls.RECALCULATE, recalculate);

		return inputConditions;
	}

	/**
	 * Franchise invoices follow the same rule: no refund, and the other actions are offered only
	 * while unreviewed.
	 */
	private Map<String, Boolean> getInputConditions(FranchiseInvoice invoice) {
		Map<String, Boolean> inputConditions = new HashMap<>();

		boolean process = !invoice.isReviewed();
		boolean refund = false;
		boolean delete = !invoice.isReviewed();
		boolean recalculate = !invoice.isReviewed();

		inputConditions.put(InvoiceControls.PROCESS, process);
		inputConditions.put(InvoiceControls.REFUND, refund);
		inputConditions.put(InvoiceControls.DELETE, delete);
		inputConditions.put(InvoiceControls.RECALCULATE, recalculate);

		return inputConditions;
	}

	/**
	 * Integration invoices likewise never refund, and the other actions are offered only until the
	 * invoice is reviewed.
	 */
	private Map<String, Boolean> getInputConditions(IntegrationInvoice invoice) {
		Map<String, Boolean> inputConditions = new HashMap<>();

		boolean process = !invoice.isReviewed();
		boolean refund = false;
		boolean delete = !invoice.isReviewed();
		boolean recalculate = !invoice.isReviewed();

		inputConditions.put(InvoiceControls.PROCESS, process);
		inputConditions.put(InvoiceControls.REFUND, refund);
		inputConditions.put(InvoiceControls.DELETE, delete);
		inputConditions.put(InvoiceControls.RECALCULATE, recalculate);

		return inputConditions;
	}

}
