/*
 * Handles GET requests that list, delete or refund the payment transactions of one invoice. doGet
 * reads the "action" parameter and picks a handler. Each handler opens its own
 * PersistenceInterface, fetches the invoice through InvoiceUtility.getInvoice as a plain Object,
 * branches on its concrete invoice type with instanceof, and closes the interface in finally.
 * Delete and refund write no body and only flush and close the response writer. The listing loads
 * the transaction collection while the interface is open and then forwards it to the JSP. The
 * container requires a confidential transport and one of the three listed roles before any handler
 * runs.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Transaction;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

/**
 * Servlet implementation class ViewPayments
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@WebServlet(urlPatterns="/isg/employees/billing/ViewPayments")
@ServletSecurity(value=@HttpConstraint(transportGuarantee=ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed={"admin", "employeeadmin", "employee"}))
public class ViewPayments extends GenericForm {
	private static final long serialVersionUID = 5753580330251560624L;
	public static final String TRANSACTIONS = "transactions";
	public static final String JSP = "/isg/employees/billing/ViewPayments.jsp";
	public static final String ACTION = "action";
	public static final String DELETE = "delete";
	public static final String REFUND = "refund";
    
    /**
     * Overrides doDelete
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	PersistenceInterface pi = null;
    	// Long.parseLong throws NumberFormatException when either parameter is missing or not
    	// numeric, and it does so before any persistence interface is opened.
    	Long invoiceId = Long.parseLong(request.getParameter("invoiceId"));
    	Long transactionId = Long.parseLong(request.getParameter("transactionId"));
    	Transaction transaction = null;
    	Object invoiceObject = null;
    	
    	try {
    		pi  = new PersistenceInterface();
    		invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
    		transaction = DatabaseRoutines.getObjectById(pi, transactionId, Transaction.class);
    		
    		// If the invoice or the transaction is not found, nothing changes, but the empty
    		// response is still sent.
    		if ((transaction != null) && (invoiceObject != null)){
    			// Only a transaction with no payment profile id is deleted here. One that carries
    			// a profile id can only be refunded through doRefund.
    			if (transaction.getPaymentProfileId() == null) {
    				if (invoiceObject instanceof Invoice){
        				Invoice invoice = (Invoice)invoiceObject;
        				// The transaction is taken out of the invoice's own collection and also
        				// deleted from storage.
        				invoice.removeTransaction(transaction);
        				pi.delete(transaction);
        				// Changing the payments of a reviewed invoice resets its review. For
        				// Invoice and LeadRecipientInvoice, the flag goes false and the invoice
        				// state is set to null.
        				if (invoice.isReviewed()) {
        					invoice.setReviewed(false);
        					invoice.setInvoiceState(null);
        				}
        			} else if (invoiceObject instanceof LeadRecipientInvoice){
        				LeadRecipientInvoice invoice = (LeadRecipientInvoice)invoiceObject;
        				invoice.removeTransaction(transaction);
        				pi.delete(transaction);
        				if (invoice.isReviewed()) {
        					invoice.setReviewed(false);
        					invoice.setInvoiceState(null);
        				}
        			} else if (invoiceObject instanceof FranchiseInvoice){
        				FranchiseInvoice invoice = (FranchiseInvoice)invoiceObject;
        				invoice.removeTransaction(transaction);
        				pi.delete(transaction);
        				// FranchiseInvoice and IntegrationInvoice only clear the reviewed flag.
        				// Their invoice state is left unchanged.
        				if (invoice.isReviewed()) {
        					invoice.setReviewed(false);
        				}
        			} else if (invoiceObject instanceof IntegrationInvoice){
        				IntegrationInvoice invoice = (IntegrationInvoice)invoiceObject;
        				invoice.removeTransaction(transaction);
        				pi.delete(transaction);
        				if (invoice.isReviewed()) {
        					invoice.setReviewed(false);
        				}
        			}
    			}
    		}
    		
    	} finally {
    		// Closing in finally releases the interface even when a lookup or delete throws. The
    		// exception then propagates and the writer is never flushed.
    		if (pi != null){
    			pi.close();
    		}
    	}
    	
    	// No content is written, so the caller receives an empty response.
    	response.getWriter().flush();
		response.getWriter().close();
    }
    
    
    // Refunds a transaction only when it carries a payment profile id. The refund goes through the
    // utility that matches the invoice type: InvoiceUtility for Invoice and LeadRecipientInvoice
    // utility for LeadRecipientInvoice. For a FranchiseInvoice or IntegrationInvoice, nothing
    // happens and an empty response is returned.
    public void doRefund(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	PersistenceInterface pi = null;
    	Long invoiceId = Long.parseLong(request.getParameter("invoiceId"));
    	Long transactionId = Long.parseLong(request.getParameter("transactionId"));
    	Transaction transaction = null;
    	Object invoice = null;
    	
    	try {
    		pi  = new PersistenceInterface();
    		invoice = InvoiceUtility.getInvoice(pi, invoiceId);
    		transaction = DatabaseRoutines.getObjectById(pi, transactionId, Transaction.class);
    		
    		if ((transaction != null) && (invoice != null)){
    			if (transaction.getPaymentProfileId() != null) {
    				if (invoice instanceof Invoice){
    					InvoiceUtility.processRefund(pi, (Invoice)invoice, transaction);
    				} else if (invoice instanceof LeadRecipientInvoice){
    					LeadRecipientInvoiceUtility.processRefund(pi, (LeadRecipientInvoice)invoice, transaction);
    				}
    			}
    		}
    		
    	} finally {
    		if (pi != null){
    			pi.close();
    		}
    	}
    	
    	response.getWriter().flush();
		response.getWriter().close();
    }

    /**
     * Lists the transactions of the requested invoice and forwards to the JSP
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
	public void doDefault(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Long invoiceId = Long.parseLong(request.getParameter("invoiceId"));
		Object invoiceObject = null;
		List<Transaction> transactions = null;
		
		try {
			// Opened with the "recalls" argument, whereas doDelete and doRefund use the
			// no-argument constructor.
			pi = new PersistenceInterface("recalls");
			invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
			if (invoiceObject instanceof Invoice){
				Invoice invoice = (Invoice)invoiceObject;
				//eagerly fetch transactions
				for (Transaction transaction : invoice.getTransactions()){
					//iterating loads the collection before the persistence interface is closed
				}
				transactions = invoice.getTransactions();
			} else if (invoiceObject instanceof LeadRecipientInvoice){
				LeadRecipientInvoice invoice = (LeadRecipientInvoice)invoiceObject;
				//eagerly fetch transactions
				for (Transaction transaction : invoice.getTransactions()){
					//iterating loads the collection before the persistence interface is closed
				}
				transactions = invoice.getTransactions();
			} else if (invoiceObject instanceof FranchiseInvoice){
				FranchiseInvoice invoice = (FranchiseInvoice)invoiceObject;
				//eagerly fetch transactions
				for (Transaction transaction : invoice.getTransactions()){
					//iterating loads the collection before the persistence interface is closed
				}
				transactions = invoice.getTransactions();
			} else if (invoiceObject instanceof IntegrationInvoice){
				IntegrationInvoice invoice = (IntegrationInvoice)invoiceObject;
				//eagerly fetch transactions
				for (Transaction transaction : invoice.getTransactions()){
					//iterating loads the collection before the persistence interface is closed
				}
				transactions = invoice.getTransactions();
			}
			
			// The attribute is null when the invoice is not found or is of none of the four types.
			request.setAttribute(TRANSACTIONS, transactions);
			
		} finally {
			if (pi != null){
				pi.close();
			}
		}
        // The forward runs after the interface is closed, so the JSP only sees what was loaded in
        // the loops above. An exception inside the try skips the forward.
        request.getRequestDispatcher(JSP).forward(request, response);
	}

	// Any action other than "delete" or "refund", including a missing one, shows the list. For
	// example, ?action=refund&invoiceId=12&transactionId=40 calls doRefund.
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter(ACTION);
		if (DELETE.equals(action)){
			doDelete(request, response);
		} else if (REFUND.equals(action)){
			doRefund(request, response);
		} else {
			doDefault(request, response);
		}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
    
    // The page is rendered by the JSP, so these GenericForm hooks return null.
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
