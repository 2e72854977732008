/*
 * Lets staff edit one existing scheduled payment on an invoice, reusing the SchedulePayments form
 * page and its helpers. A GET loads the invoice and its payment profiles to build the inputs, then
 * fills the form from the stored payment. A POST validates the submitted values, reloads the same
 * invoice context and copies amount, scheduled date and payment profile onto the stored payment.
 * Both handlers need the invoiceId and id request values and forward to the same JSP with the same
 * form name, heading and action path.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ScheduledPayment;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

@WebServlet (urlPatterns = "/isg/employees/billing/EditSchedulePayments")
@ServletSecurity(@HttpConstraint(transportGuarantee=ServletSecurity.TransportGuarantee.CONFIDENTIAL, rolesAllowed = {"admin", "employeeadmin", "employee"}))
public class EditScheduledPayment extends SchedulePayments
{
    private static Logger log = Logger.getLogger(EditScheduledPayment.class);
    private static final String FORM_NAME = "EditScheduledPayment";
    private static final String HEADING = "Edit Scheduled Payment";
    
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        Object invoiceObject = null;
        ScheduledPayment scheduledPayment = null;
        long invoiceId = 0;
        long scheduledPaymentId = 0;
        Map<String, String> inputConditions = null;
        
        try
        {
            // invoiceId and id must be numeric strings; a parse or lookup failure here is not
            // caught and leaves doGet by exception, though the finally block still closes pi.
            invoiceId = Long.parseLong((String)values.get("invoiceId"));
            scheduledPaymentId = Long.parseLong((String)values.get("id"));
            pi = new PersistenceInterface("recalls");
            invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
            inputConditions = getPaymentProfiles(pi, invoiceObject);
            scheduledPayment = DatabaseRoutines.getObjectById(pi, scheduledPaymentId, ScheduledPayment.class);
            // Order matters: invoice defaults go in first, then the stored payment's fields
            // overwrite any key they share, so the form shows the saved values.
            values.putAll(getDefaultValues(pi, invoiceObject));
            values.putAll(getFormValues(ScheduledPayment.class, scheduledPayment, request));
        }
        finally
        {
            if (pi != null)
                pi.close();
        }
        
        setRequiredAttributes(request, inputConditions, "/isg/employees/billing/EditSchedulePayments", FORM_NAME, HEADING);
        setInputsAttribute(request, inputConditions);
        setValuesAttribute(request, values);
        
        request.getRequestDispatcher("/isg/employees/billing/SchedulePayments.fjsp").forward(request, response);
    }
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        Object invoiceObject = null;
        ScheduledPayment scheduledPayment = null;
        long invoiceId = 0;
        long scheduledPaymentId = 0;
        Map<String, String> inputConditions = null;
        
        // Validation runs before any database work, so a form with errors still gets the invoice
        // and payment profiles loaded below and can be redrawn with its messages.
        errors.putAll(validateInput(values, new HashMap<String, String>()));
        
        try
        {
            invoiceId = Long.parseLong((String)values.get("invoiceId"));
            scheduledPaymentId = Long.parseLong((String)values.get("id"));
            pi = new PersistenceInterface("recalls");
            invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
            inputConditions = getPaymentProfiles(pi, invoiceObject);
            // Only an error-free form loads the stored payment; its cimId and currency are passed
            // in so the object built from the form carries them, and only three fields are then
            // copied across.
            if (errors.size() == 0)
            {
                scheduledPayment = DatabaseRoutines.getObjectById(pi, scheduledPaymentId, ScheduledPayment.class);
                mergeScheduledPayments(scheduledPayment, getScheduledPayment(values, scheduledPayment.getCimId(), scheduledPayment.getCurrency()));
            }
        }
        catch (Exception e)
        {
            log.error(e, e);
            errors.put("error", "An unexpected error occurred");
        }
        finally
        {
            if (pi != null)
                pi.close();
        }
        
        // The success message names the payment id; the errors map is set either way and is empty
        // on success.
        if (errors.size() == 0)
            request.setAttribute("message", "Successfully Update: " + scheduledPaymentId);
        request.setAttribute("error", errors);
        
        setRequiredAttributes(request, inputConditions, "/isg/employees/billing/EditSchedulePayments", FORM_NAME, HEADING);
        setInputsAttribute(request, inputConditions);
        setValuesAttribute(request, values);
        
        request.getRequestDispatcher("/isg/employees/billing/SchedulePayments.fjsp").forward(request, response);
    }
    
    // Copies only amount, scheduled date and payment profile; every other field of the stored
    // payment, such as cimId and currency, is left as loaded.
    private void mergeScheduledPayments(ScheduledPayment existingScheduledPayment, ScheduledPayment formScheduledPayment)
    {
        existingScheduledPayment.setAmount(formScheduledPayment.getAmount());
        existingScheduledPayment.setDateScheduled(formScheduledPayment.getDateScheduled());
        existingScheduledPayment.setPaymentProfileId(formScheduledPayment.getPaymentProfileId());
    }
    
    @Override
    protected String getSubmitLabel()
    {
        return "Update Payment";
    }
    
    @Override
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        // Starts from the parent's inputs, adds a required hidden integer id so the POST knows
        // which payment to update, and removes the mode and months inputs so the edit form offers
        // neither.
        List<Element> elements = super.getPossibleElements(inputConditions);
        
        elements.add(new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));
        
        removeElement("mode", elements);
        removeElement("months", elements);
        
        return elements;
    }
}
