/*
 * Lets staff view and edit the named adjustments (a description mapped to an amount) on an invoice
 * of any of four invoice kinds. GET and POST both load the invoice through InvoiceUtility with a
 * PersistenceInterface that is closed in finally, take its modifications map, and forward to the
 * same JSP. The form shows one numbered description/amount pair per existing modification plus
 * BLANK_LINES empty pairs. POST checks every pair; with no errors it replaces the map's contents
 * in place and redraws from the result, otherwise it redraws the submitted values with the errors.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageInvoiceModifications extends GenericForm
{
    private static final long serialVersionUID = 5864913054394716738L;

    private static Logger log = Logger.getLogger(ManageInvoiceModifications.class);

    /**
     * DESCRIPTION and AMOUNT are field-name prefixes that get a row index appended, so row 0 is
     * description0 and amount0.
     */
    public static final String DESCRIPTION = "description",
                               AMOUNT      = "amount",
                               MODIFICATIONS = "modifications",
                               INVOICE_ID  = "invoiceId";

    public static final String FORM_ACTION = "/isg/employees/ManageModifications";

    public static final String FORM_NAME = "manageModificationsForm";

    private static final String HEADING = "Manage Modifications";

    private static final String JSP = "/isg/employees/ManageModifications.fjsp";

    /**
     * Empty rows appended for adding new modifications, so an invoice with 3 modifications gets a
     * 13-row form.
     */
    private static final int BLANK_LINES = 10;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Throws NumberFormatException if invoiceId is missing or not numeric, before any
        // persistence object is opened.
        long invoiceId = Long.parseLong(request.getParameter(INVOICE_ID));

        PersistenceInterface pi = null;

        try
        {
            pi = new PersistenceInterface();

            Map<String, Float> modifications = null;

            // getInvoice returns a plain Object; each invoice kind has its own getModifications,
            // so the instanceof chain picks the matching cast.
            Object invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);

            if (invoiceObject instanceof Invoice)
            {
                Invoice invoice = (Invoice)invoiceObject;

                modifications = invoice.getModifications();
            }
            else if (invoiceObject instanceof IntegrationInvoice)
            {
                IntegrationInvoice integrationInvoice = (IntegrationInvoice)invoiceObject;

                modifications = integrationInvoice.getModifications();
            }
            else if (invoiceObject instanceof LeadRecipientInvoice)
            {
                LeadRecipientInvoice leadRecipientInvoice = (LeadRecipientInvoice)invoiceObject;

                modifications = leadRecipientInvoice.getModifications();
            }
            else if (invoiceObject instanceof FranchiseInvoice)
            {
                FranchiseInvoice franchiseInvoice = (FranchiseInvoice)invoiceObject;

                modifications = franchiseInvoice.getModifications();
            }

            // Only the count of existing modifications is passed; the blank rows are added by
            // getPossibleElements.
            setRequiredAttributes(request, modifications.size(), FORM_ACTION, FORM_NAME, HEADING);

            setValuesAttribute(request, getFormValues(null, modifications, request));

            setInputsAttribute(request, modifications.size());

            // Put back on the request so the rendered form can post the same invoice id again.
            request.setAttribute(INVOICE_ID, invoiceId);
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }

        request.getRequestDispatcher(JSP).forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        long invoiceId = Long.parseLong(request.getParameter(INVOICE_ID));

        PersistenceInterface pi = null;

        try
        {
            pi = new PersistenceInterface();

            Map<String, String> errors = new HashMap<String, String>();

            Map<String, Float> modifications = null;

            Object invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);

            if (invoiceObject instanceof Invoice)
            {
                Invoice invoice = (Invoice)invoiceObject;

                modifications = invoice.getModifications();
            }
            else if (invoiceObject instanceof IntegrationInvoice)
            {
                IntegrationInvoice integrationInvoice = (IntegrationInvoice)invoiceObject;

                modifications = integrationInvoice.getModifications();
            }
            else if (invoiceObject instanceof LeadRecipientInvoice)
            {
                LeadRecipientInvoice leadRecipientInvoice = (LeadRecipientInvoice)invoiceObject;

                modifications = leadRecipientInvoice.getModifications();
            }
            else if (invoiceObject instanceof FranchiseInvoice)
            {
                FranchiseInvoice franchiseInvoice = (FranchiseInvoice)invoiceObject;

                modifications = franchiseInvoice.getModifications();
            }

            // getValuesMap reads the submitted fields and can add its own entries to errors, which
            // are then merged with the pair checks.
            Map<String, Object> valuesMap = getValuesMap(request, errors);

            // Rows checked are the current modification count plus BLANK_LINES; submitted rows
            // numbered beyond that are ignored here and in getModifiers.
            errors.putAll(validateInput(valuesMap, modifications.size()));

            if (errors.size() == 0)
            {
                Map<String, Float> newModifiers = getModifiers(valuesMap, modifications.size() + BLANK_LINES);

                // Clearing and refilling changes the map object taken from the invoice rather than
                // assigning a new one; a row whose description and amount are both blank is left
                // out, so blanking both fields deletes that modification.
                modifications.clear();

                modifications.putAll(newModifiers);

                request.setAttribute("message", "Modifications update");

                // Redrawn from the saved map, so rows are renumbered in map order and the form
                // grows or shrinks, for example 3 saved, one cleared and two added gives 4
                // modifications and 14 rows.
                setValuesAttribute(request, getFormValues(null, modifications, request));
            }
            else
            {
                // Keeps what the user typed so an invalid submission loses no edits.
                setValuesAttribute(request, valuesMap);
            }

            setInputsAttribute(request, modifications.size());

            request.setAttribute(INVOICE_ID, invoiceId);

            // Set on both paths, as an empty map when the update succeeded.
            request.setAttribute("error", errors);
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }

        request.getRequestDispatcher(JSP).forward(request, response);
    }

    /**
     * Builds the new description-to-amount map from rows 0 to rows - 1, keeping only rows with
     * both fields filled. A repeated description keeps the amount of its highest-numbered row
     * because later puts overwrite earlier ones. parseFloat relies on validateInput having already
     * accepted the amount.
     */
    private Map<String, Float> getModifiers(Map<String, Object> values, int rows)
    {
        Map<String, Float> modifiers = new HashMap<String, Float>();

        for (int i = 0; i < rows; i++)
        {
            String description = (String)values.get(DESCRIPTION + i);

            String amount = (String)values.get(AMOUNT + i);

            if (ValidationUtility.isValidString(description) &&
                ValidationUtility.isValidString(amount))
            {
                modifiers.put(description, Float.parseFloat(amount));
            }
        }

        return modifiers;
    }

    @Override
    protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions)
    {
        Map<String, String> errors = new HashMap<String, String>();

        // inputConditions must be an Integer count of existing modifications; a count of 2 means
        // 12 rows are checked.
        int numberOfRows = ((Integer)inputConditions).intValue() + BLANK_LINES;

        for (int i = 0; i < numberOfRows; i++)
        {
            String description = (String)values.get(DESCRIPTION + i);

            String amount = (String)values.get(AMOUNT + i);

            // A row is valid when both fields are blank or both are filled with a currency amount;
            // each other case gets one error.
            if (ValidationUtility.isValidString(description) &&
                ValidationUtility.isValidString(amount) &&
               !ValidationUtility.isValidCurrency(amount))
            {
                errors.put(AMOUNT + i, "*Invalid amount");
            }
            else if (ValidationUtility.isValidString(description) &&
                    !ValidationUtility.isValidString(amount))
            {
                errors.put(AMOUNT + i, "*Specify an amount");
            }
            else if (!ValidationUtility.isValidString(description) &&
                      ValidationUtility.isValidString(amount))
            {
                // Stored under the amount key even though the description is what is missing, so
                // every row error is reported against its amount field.
                errors.put(AMOUNT + i, "*Specify a descriptor");
            }
        }

        return errors;
    }

    /**
     * Turns a modifications map into numbered form fields; clazz and request are not used. Row
     * numbers follow the HashMap iteration order, so rows are not sorted by description.
     */
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        Map<String, Object> valuesMap = new HashMap<String, Object>();

        Map<String, Float> modifications = (Map<String, Float>)object;

        Set<Map.Entry<String, Float>> entries = modifications.entrySet();

        int i = 0;

        for (Map.Entry<String, Float> entry : entries)
        {
            valuesMap.put(DESCRIPTION + i, entry.getKey());

            valuesMap.put(AMOUNT + i, FormatUtility.formatPrice(entry.getValue().floatValue(), 2));

            i++;
        }

        return valuesMap;
    }

    /**
     * Declares two Text inputs per row, description before amount, for the existing count plus
     * BLANK_LINES rows; the pairing rules are enforced in validateInput.
     */
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        List<Element> inputs = new ArrayList<Element>();

        int numberOfModifications = ((Integer)inputConditions).intValue();

        for (int i = 0; i < numberOfModifications + BLANK_LINES; i++)
        {
            inputs.add(new Text(DESCRIPTION + i, "Description", false, Input.Validation.STRING, "", ""));

            inputs.add(new Text(AMOUNT + i, "Amount", false, Input.Validation.STRING, "*Amount required", "*Amount must be a valid dollar amount."));
        }

        return inputs;
    }
}
