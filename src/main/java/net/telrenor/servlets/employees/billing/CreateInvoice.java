/*
 * Configures a generic add form that creates an Invoice from a start date and an end date, then
 * stamps it with the billing company held in the session. The base form calls the overridden hooks
 * for the submit label, the persistence interface, the target class and the inputs, and passes the
 * object built from the form to alterObject so company details can be copied onto it.
 */
package net.telrenor.servlets.employees.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.DatabaseRoutines;

public class CreateInvoice extends GenericAddForm
{
    private static final long serialVersionUID = -9028989472078788395L;
    
    protected String getSubmitLabel()
    {
        return "Create Invoice";
    }

    protected PersistenceInterface getPersistenceInterface()
    {
        // The fully qualified name is needed because the simple name PersistenceInterface is
        // already taken by the net.rws import used in the method's return type.
        return new net.telrenor.data.export.PersistenceInterface();
    }
    
    @SuppressWarnings("rawtypes")
    protected Class getDesignatedClass()
    {
        return Invoice.class;
    }
    
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        List<Element> elements = new ArrayList<Element>();
        
        // Both dates are required and validated as dates; the submit button reuses getSubmitLabel
        // so the button text and the label stay the same.
        elements.add(new Text("InvoicestartDate", "Start Date:", true, Input.Validation.DATE));
        elements.add(new Text("InvoiceendDate", "End Date:", true, Input.Validation.DATE));
        elements.add(new Submit("submit", getSubmitLabel()));
        
        return elements;
    }
    
    protected void alterObject(HttpServletRequest request, PersistenceInterface pi, Map<String, Object> values, DBObject formObject)
    {
        // The session must hold companyId as a Long; a missing attribute makes the unboxing cast
        // throw NullPointerException, and if the lookup yields null the call on company below
        // throws.
        long companyId = (Long)request.getSession().getAttribute("companyId");
        BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
        
        Invoice invoice = (Invoice)formObject;
        
        invoice.setCompanyId(companyId);
        invoice.setCompanyName(company.getCompanyName());
        // Leads program name, id and tier are copied only when the company has a new leads
        // program; otherwise those invoice fields stay as the form left them.
        if (company.getNewLeadsProgram() != null)
        {
            invoice.setLeadsProgram(company.getNewLeadsProgram().getDisplayName());
            invoice.setLeadsProgramId(company.getNewLeadsProgram().getId());
            invoice.setTier(company.getTier());
        }
    }
}
