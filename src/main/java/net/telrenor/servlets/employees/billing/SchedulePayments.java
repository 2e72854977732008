/*
 * Shows and handles the form that schedules payments of one invoice. doGet loads the invoice by
 * its posted id, then fills the payment profile choices and the default values. doPost validates
 * the form, then either adds one ScheduledPayment to the invoice or, for a company invoice in
 * monthly mode, hands the schedule to ScheduledPaymentUtility. Each request opens its own
 * PersistenceInterface and closes it in finally. Both then forward to the same JSP, with the
 * payer's profile map as the input conditions.
 */
package net.telrenor.servlets.employees.billing;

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

import net.telrenor.data.ScheduledPayment;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.servlets.FormActions;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.telrenor.util.billing.ScheduledPaymentUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Schedules payments of a company or lead recipient invoice on one of the payer's CIM payment
 * profiles: one payment of the amount on the date, or (company invoices) the outstanding balance
 * split into monthly payments starting on the date. The input conditions are the payer's payment
 * profiles, name to profile id.
 */
public class SchedulePayments extends GenericForm
{
    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger(SchedulePayments.class);

    public static final String INVOICE_ID = "invoiceId";
    public static final String AMOUNT = "amount";
    public static final String DATE_SCHEDULED = "dateScheduled";
    public static final String PAYMENT_PROFILE_ID = "paymentProfileId";
    public static final String MODE = "mode";
    public static final String MONTHS = "months";
    /**
     * The mode labels double as the select's values. doPost compares the posted mode with
     * MODE_MONTHLY exactly.
     */
    public static final String MODE_SINGLE = "Single Payment";
    public static final String MODE_MONTHLY = "Monthly Payments";
    private static final String FORM_NAME = "SchedulePayments";
    private static final String HEADING = "Schedule Payments";
    private static final String JSP = "/isg/employees/billing/SchedulePayments.fjsp";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        Map<String, String> inputConditions = null;

        try
        {
            pi = new PersistenceInterface("recalls");
            // The invoice comes back as an Object because it may be a company Invoice or a
            // LeadRecipientInvoice. The helpers below branch on its class.
            Object invoiceObject = InvoiceUtility.getInvoice(pi, Long.parseLong((String) values.get(INVOICE_ID)));
            inputConditions = getPaymentProfiles(pi, invoiceObject);
            // The defaults are put over the values read from the request, so the first display
            // always shows the outstanding balance, today's date and single mode.
            values.putAll(getDefaultValues(pi, invoiceObject));
        }
        finally
        {
            // Closed in finally, so the persistence interface is released even when loading the
            // invoice throws.
            if (pi != null)
                pi.close();
        }

        // The profile map is passed as the input conditions, the object getPossibleElements reads
        // to fill the payment profile select.
        setRequiredAttributes(request, inputConditions, FormActions.EMPLOYEE_SCHEDULE_PAYMENTS, FORM_NAME, HEADING);
        setInputsAttribute(request, inputConditions);
        setValuesAttribute(request, values);

        request.getRequestDispatcher(JSP).forward(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        PersistenceInterface pi = null;
        Map<String, String> inputConditions = null;
        // Any mode value other than exactly MODE_MONTHLY, including a missing one, is treated as a
        // single payment.
        boolean monthly = MODE_MONTHLY.equals(values.get(MODE));

        errors.putAll(validateInput(values, new HashMap<String, String>()));
        // Runs only when validateInput left no MONTHS error, so a value present here has passed
        // the INTEGER check before parseInt sees it. A missing value (not a String) or a count
        // below 1, such as "0", gets the error.
        if (monthly && !errors.containsKey(MONTHS) && (!(values.get(MONTHS) instanceof String) || Integer.parseInt((String) values.get(MONTHS)) < 1))
            errors.put(MONTHS, "*Enter the number of months");

        try
        {
            pi = new PersistenceInterface("recalls");
            // The invoice is loaded again on POST, so the profile choices are rebuilt for the
            // redisplayed form even when validation failed.
            Object invoiceObject = InvoiceUtility.getInvoice(pi, Long.parseLong((String) values.get(INVOICE_ID)));
            inputConditions = getPaymentProfiles(pi, invoiceObject);
            if (errors.size() == 0)
            {
                // A company invoice accepts either mode. Its payments use the company's CIM id and
                // the currency from its billing settings.
                if (invoiceObject instanceof Invoice)
                {
                    Invoice invoice = (Invoice) invoiceObject;
                    // If no company is found, the next line throws, and the catch below reports it
                    // as an unexpected error.
                    BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
                    String currency = company.getBillingSettings().getCurrency();
                    // The posted amount is not passed on in monthly mode. The split is decided by
                    // createMonthlySchedulePayments from the invoice, the month count and the
                    // posted start date.
                    if (monthly)
                        ScheduledPaymentUtility.createMonthlySchedulePayments(invoice, Integer.parseInt((String) values.get(MONTHS)), company.getCimId(),
                                (String) values.get(PAYMENT_PROFILE_ID), currency, FormatUtility.getDateFromField((String) values.get(DATE_SCHEDULED)));
                    else
                        invoice.getScheduledPayments().add(getScheduledPayment(values, company.getCimId(), currency));
                }
                else if (invoiceObject instanceof LeadRecipientInvoice && !monthly)
                {
                    // A lead recipient invoice accepts only a single payment, charged to the
                    // recipient's CIM id with no currency.
                    LeadRecipientInvoice invoice = (LeadRecipientInvoice) invoiceObject;
                    invoice.getScheduledPayments().add(getScheduledPayment(values, invoice.getLeadRecipient().getCimId(), null));
                }
                else
                {
                    // Reached for monthly mode on a lead recipient invoice, and for an id whose
                    // object is neither invoice type.
                    errors.put("error", "*Payments cannot be scheduled this way for this invoice");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure in the try lands here, including a non-numeric invoice id. The
            // persistence interface is still closed in finally.
            log.error(e, e);
            errors.put("error", "An unexpected error occurred");
        }
        finally
        {
            // A false result from close is taken to mean the payments were not saved. It is
            // reported only when no earlier error already explains the outcome.
            if (pi != null && !pi.close() && errors.size() == 0)
                errors.put("error", "*The payments could not be saved");
        }

        // The check comes after close, so the success message never appears when the save failed.
        if (errors.size() == 0)
            request.setAttribute("message", "Successfully scheduled the payments of invoice " + values.get(INVOICE_ID));
        // Set on every POST, even when the map is empty.
        request.setAttribute("error", errors);

        setRequiredAttributes(request, inputConditions, FormActions.EMPLOYEE_SCHEDULE_PAYMENTS, FORM_NAME, HEADING);
        setInputsAttribute(request, inputConditions);
        setValuesAttribute(request, values);

        request.getRequestDispatcher(JSP).forward(request, response);
    }

    /**
     * The payer's payment profiles, name to CIM profile id: the company's for a company invoice, the
     * default profile of the lead recipient for a lead recipient invoice, none otherwise.
     */
    protected Map<String, String> getPaymentProfiles(PersistenceInterface pi, Object invoiceObject)
    {
        // Keeps the profiles in the order the company's map yields them, which is the order they
        // are copied into the select.
        Map<String, String> paymentProfiles = new LinkedHashMap<String, String>();
        if (invoiceObject instanceof Invoice)
        {
            BillableGroup company = DatabaseRoutines.getObjectById(pi, ((Invoice) invoiceObject).getCompanyId(), BillableGroup.class);
            if (company != null)
                paymentProfiles.putAll(company.getPaymentProfiles());
        }
        else if (invoiceObject instanceof LeadRecipientInvoice)
        {
            LeadRecipient leadRecipient = ((LeadRecipientInvoice) invoiceObject).getLeadRecipient();
            // A lead recipient offers at most one profile, under the BillableGroup.DEFAULT_PROFILE
            // name. Without a default profile id, the map stays empty.
            if (leadRecipient != null && leadRecipient.getDefaultPaymentProfileId() != null)
                paymentProfiles.put(BillableGroup.DEFAULT_PROFILE, leadRecipient.getDefaultPaymentProfileId());
        }
        return paymentProfiles;
    }

    /**
     * The invoice id, its outstanding balance as the amount, today as the date, the scheduled
     * payment profile (else the default one) and a single payment.
     */
    protected Map<String, Object> getDefaultValues(PersistenceInterface pi, Object invoiceObject)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        // Stays 0 for an object of neither invoice type. In that case the amount shows as zero and
        // no INVOICE_ID is put.
        float outstanding = 0;
        if (invoiceObject instanceof Invoice)
        {
            Invoice invoice = (Invoice) invoiceObject;
            values.put(INVOICE_ID, "" + invoice.getId());
            // The invoice total less what was already billed. For example, a total of 250 with 100
            // billed gives a default amount of 150.
            outstanding = InvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled();
        }
        else if (invoiceObject instanceof LeadRecipientInvoice)
        {
            LeadRecipientInvoice invoice = (LeadRecipientInvoice) invoiceObject;
            values.put(INVOICE_ID, "" + invoice.getId());
            outstanding = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled();
        }
        values.put(AMOUNT, FormatUtility.formatPrice(outstanding, 2, false));
        values.put(DATE_SCHEDULED, FormatUtility.getDateString(new Date()));
        values.put(MODE, MODE_SINGLE);
        // The preselected profile is picked by ScheduledPaymentUtility from the same map that
        // fills the select. When nothing is picked, the field is left unset.
        String paymentProfile = ScheduledPaymentUtility.getPaymentProfile(getPaymentProfiles(pi, invoiceObject));
        if (paymentProfile != null)
            values.put(PAYMENT_PROFILE_ID, paymentProfile);
        return values;
    }

    @Override
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        // Maps an existing ScheduledPayment onto the form keys. A null object gives an empty map,
        // and a null amount leaves the amount field out instead of formatting it.
        Map<String, Object> values = new HashMap<String, Object>();
        ScheduledPayment scheduledPayment = (ScheduledPayment) object;
        if (scheduledPayment != null)
        {
            values.put("id", "" + scheduledPayment.getId());
            if (scheduledPayment.getAmount() != null)
                values.put(AMOUNT, FormatUtility.formatPrice(scheduledPayment.getAmount(), 2, false));
            values.put(DATE_SCHEDULED, FormatUtility.getDateString(scheduledPayment.getDateScheduled()));
            values.put(PAYMENT_PROFILE_ID, scheduledPayment.getPaymentProfileId());
        }
        return values;
    }

    /** A new payment of the posted amount, date and profile. */
    protected ScheduledPayment getScheduledPayment(Map<String, Object> values, String cimId, String currency)
    {
        ScheduledPayment scheduledPayment = new ScheduledPayment();
        // By the time doPost calls this, AMOUNT has passed the FLOAT validation and the date the
        // date picker's check, so both parse. The currency is null for lead recipient invoices.
        scheduledPayment.setAmount(Float.parseFloat((String) values.get(AMOUNT)));
        scheduledPayment.setDateScheduled(FormatUtility.getDateFromField((String) values.get(DATE_SCHEDULED)));
        scheduledPayment.setPaymentProfileId((String) values.get(PAYMENT_PROFILE_ID));
        scheduledPayment.setCimId(cimId);
        scheduledPayment.setCurrency(currency);
        return scheduledPayment;
    }

    /**
     * Supplies the Submit button label in getPossibleElements. It is protected, so a subclass can
     * change the label.
     */
    protected String getSubmitLabel()
    {
        return "Schedule Payments";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        List<Element> elements = new ArrayList<Element>();
        // Both selects are required. They hold only the options added below, so the profile select
        // stays empty when inputConditions is not a Map or is an empty map.
        Select paymentProfile = new Select(PAYMENT_PROFILE_ID, "Payment Profile", true, "*Choose a payment profile", "");
        Select mode = new Select(MODE, "Schedule", true, "*Choose how to schedule", "");

        if (inputConditions instanceof Map)
            paymentProfile.getPossibleValues().putAll((Map<String, String>) inputConditions);
        mode.getPossibleValues().put(MODE_SINGLE, MODE_SINGLE);
        mode.getPossibleValues().put(MODE_MONTHLY, MODE_MONTHLY);

        // The hidden invoice id is required and validated as a long. doPost also parses it inside
        // its try, where a bad value lands in the catch.
        elements.add(new Hidden(INVOICE_ID, "", true, Input.Validation.LONG, "", ""));
        elements.add(mode);
        // Not required by the form validation. doPost demands a count of at least 1 only in
        // monthly mode.
        elements.add(new Text(MONTHS, "Months:", false, Input.Validation.INTEGER, "", "*Invalid number of months"));
        elements.add(new Text(AMOUNT, "Amount:", true, Input.Validation.FLOAT, "*Enter an amount", "*Invalid amount"));
        elements.add(new DatePicker(DATE_SCHEDULED, "Date:", true, "*Enter a date", "*Invalid date"));
        elements.add(paymentProfile);
        elements.add(new Submit("submitId", getSubmitLabel()));
        return elements;
    }
}
