/*
 * Lists or deletes the scheduled payments of an invoice on GET, as chosen by the "action"
 * parameter. Both handlers read the invoice id from the "id" parameter, fetch the invoice through
 * InvoiceUtility.getInvoice, and act only on an Invoice or a LeadRecipientInvoice. Each handler
 * opens its own PersistenceInterface and closes it in finally. Listing loads the collection before
 * the interface is closed and forwards it to the JSP. Deleting returns an empty response.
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

import net.telrenor.data.ScheduledPayment;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

/**
 * Servlet implementation class ViewScheduledPayments
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@WebServlet(urlPatterns="/isg/employees/billing/ViewScheduledPayments")
@ServletSecurity(value=@HttpConstraint(transportGuarantee=ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed={"admin", "employeeadmin", "employee"}))
public class ViewScheduledPayments extends GenericForm {
	private static final long serialVersionUID = 5753580330251560624L;
	public static final String SCHEDULED_PAYMENTS = "scheduledPayments";
	public static final String SCHEDULED_PAYMENT_ID = "scheduledPaymentId";
	public static final String JSP = "/isg/employees/billing/ViewScheduledPayments.jsp";
	public static final String ACTION = "action";
	public static final String DELETE = "delete";
    
    /**
     * Overrides doDelete
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	PersistenceInterface pi = null;
    	// The invoice id is read from "id" here, not "invoiceId" as in ViewPayments. Missing or
    	// non-numeric values throw NumberFormatException.
    	Long invoiceId = Long.parseLong(request.getParameter("id"));
    	Long scheduledPaymentId = Long.parseLong(request.getParameter(SCHEDULED_PAYMENT_ID));
    	ScheduledPayment scheduledPayment = null;
    	Object invoiceObject = null;
    	
    	try {
    		pi  = new PersistenceInterface();
    		invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
    		scheduledPayment = DatabaseRoutines.getObjectById(pi, scheduledPaymentId, ScheduledPayment.class);
    		
    		if ((scheduledPayment != null) && (invoiceObject != null)){
    			// The payment is removed from the invoice's list before the row is deleted.
    			if (invoiceObject instanceof Invoice){
    				((Invoice)invoiceObject).getScheduledPayments().remove(scheduledPayment);
    			} else if (invoiceObject instanceof LeadRecipientInvoice){
    				((LeadRecipientInvoice)invoiceObject).getScheduledPayments().remove(scheduledPayment);
    			}
    			// This runs whenever both objects are found. If the invoice is of another type,
    			// only the row is deleted and no list is updated.
    			pi.delete(scheduledPayment);
    		}
    		
    	} finally {
    		// Closing in finally releases the interface even when a lookup or delete throws.
    		if (pi != null){
    			pi.close();
    		}
    	}
    	
    	// No content is written, so the caller receives an empty response.
    	response.getWriter().flush();
		response.getWriter().close();
    }

    /**
     * Lists the scheduled payments of the requested invoice and forwards to the JSP
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
	public void doDefault(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Long invoiceId = Long.parseLong(request.getParameter("id"));
		Object invoiceObject = null;
		List<ScheduledPayment> scheduledPayments = null;
		
		try {
			// Uses the "recalls" argument, unlike doDelete, which uses the no-argument
			// constructor.
			pi = new PersistenceInterface("recalls");
			invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
			if (invoiceObject instanceof Invoice){
				//eagerly fetch scheduled payments
				for (ScheduledPayment payment : ((Invoice)invoiceObject).getScheduledPayments()){
					//iterating loads the collection before the persistence interface is closed
				}
				scheduledPayments = ((Invoice)invoiceObject).getScheduledPayments();
			} else if (invoiceObject instanceof LeadRecipientInvoice){
				//eagerly fetch scheduled payments
				for (ScheduledPayment payment : ((LeadRecipientInvoice)invoiceObject).getScheduledPayments()){
					//iterating loads the collection before the persistence interface is closed
				}
				scheduledPayments = ((LeadRecipientInvoice)invoiceObject).getScheduledPayments();
			}
			// The attribute is null when the invoice is not found or is neither of the two types.
			request.setAttribute(SCHEDULED_PAYMENTS, scheduledPayments);
			
		} finally {
			if (pi != null){
				pi.close();
			}
		}
        // The forward runs after close, so the JSP only sees the collection loaded above.
        request.getRequestDispatcher(JSP).forward(request, response);
	}

	// Only "delete" triggers doDelete; any other value or none shows the list. For example,
	// ?action=delete&id=7&scheduledPaymentId=3 removes payment 3 from invoice 7.
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter(ACTION);
		if (DELETE.equals(action)){
			doDelete(request, response);
		} else {
			doDefault(request, response);
		}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
    
    // Rendering is done by the JSP, so these GenericForm hooks return null.
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
