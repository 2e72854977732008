/*
 * Renders the HTML body of one of three extended-service emails (marketing, failed payment or
 * payment receipt) for a given property and service, and writes it directly as the response. doGet
 * validates the parameters, loads the property and the service, and then picks a branch by
 * emailType. The two payment branches also load an account and a transaction and require
 * isTransactionOfEmail to tie them to that property and service. Any failed check returns without
 * writing a body, and doPost simply delegates to doGet.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.controllers.recallchek.ExtendedServicesController;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class ViewExtendedServiceEmail extends GenericForm
{
    private static final long serialVersionUID = -4345144109719568491L;

    public static final String FORM_ACTION = "/isg/signup/extendedservices/ViewExtendedServiceEmail";

    /**
     * Accepted values of the emailType parameter; any other value makes doGet return without
     * writing a body.
     */
    public static final String MARKETING_EMAIL = "marketingEmail";
    public static final String PAYMENT_FAILED = "paymentFailed";
    public static final String PAYMENT_RECEIPT = "paymentReceipt";

    /**
     * Parameter names. Of these, doGet reads only TRANSACTION_ID through its constant and uses the
     * matching literal strings for the other two.
     */
    public static final String EMAIL_TYPE = "emailType";
    public static final String MARKETING_EMAIL_INDEX = "marketingEmailIndex";
    public static final String TRANSACTION_ID = "transactionId";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Map<String, String> errors = new HashMap<>();
        Map<String, Object> values = this.getValuesMap(request, errors);
        String accountIdString = null;
        String transactionIdString = null;
        String propertyIdString = null;
        String clientEmail = null;
        String serviceIdString = null;
        String emailType = null;
        String marketingEmailIndexString = null;
        String body = null;

        long accountId = 0;
        long propertyId = 0;
        long serviceId = 0;
        long transactionId = 0;

        int marketingEmailIndex = 0;

        PersistenceInterface pi = null;
        ResidentialProperty property = null;
        ExtendedService extendedService = null;
        ExtendedServiceAccount account = null;
        Transaction transaction = null;

        // any errors we just get out
        errors.putAll(this.validateInput(values, null));
        // Any validation error ends the request here with nothing written to the response.
        if (errors.size() != 0)
            return;

        propertyIdString = (String)values.get("propertyId");
        serviceIdString = (String)values.get("serviceFor");
        clientEmail = (String)values.get("clientEmail");
        emailType = (String)values.get("emailType");
        marketingEmailIndexString = (String)values.get("marketingEmailIndex");

        propertyId = Long.parseLong(propertyIdString);
        serviceId = Long.parseLong(serviceIdString);

        try
        {
            pi = new PersistenceInterface("recalls");
            property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
            extendedService = DatabaseRoutines.getObjectById(pi, serviceId, ExtendedService.class);

            // A property id or service id with no matching row also returns without writing a
            // body.
            if (property == null || extendedService == null)
                return;

            // now find out what email we're supposed to get and get it
            if (MARKETING_EMAIL.equals(emailType))
            {
                // Takes the text after the first '@' of the service's marketing address (name@host
                // gives host). It is passed with the raw request strings to build the link that is
                // placed into the email.
                String url = ExtendedServicesController.getExtendedMarketingServiceEmailUrl(extendedService.getMarketingEmail().split("@")[1],
                                                                                propertyIdString,
                                                                                serviceIdString,
                                                                                clientEmail,
                                                                                marketingEmailIndexString);

                // The index is optional in validation but required in this branch; note that the
                // URL above is already built before this check.
                if (marketingEmailIndexString == null)
                    return;
                marketingEmailIndex = Integer.parseInt(marketingEmailIndexString);
                // Keeps the index inside the service's list of marketing emails; for example, with
                // 3 emails only 0, 1 and 2 are served, and -1 or 3 returns without a body.
                if (marketingEmailIndex < 0 || marketingEmailIndex >= extendedService.getMarketingEmails().size())
                    return;
                // The chosen template's wildcards are filled from the property, the service id,
                // the client email and the URL built above.
                body = ExtendedServicesController.setWildCards(extendedService.getMarketingEmails().get(marketingEmailIndex),
                                                               property,
                                                               extendedService.getId(),
                                                               clientEmail,
                                                               url);
            }
            else if (PAYMENT_FAILED.equals(emailType))
            {
                accountIdString = (String)values.get("id");
                transactionIdString = (String)values.get(TRANSACTION_ID);
                // id and transactionId are optional in validation, so the payment branches check
                // for them here.
                if (accountIdString == null || transactionIdString == null)
                    return;

                accountId = Long.parseLong(accountIdString);
                transactionId = Long.parseLong(transactionIdString);

                account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
                transaction = DatabaseRoutines.getObjectById(pi, transactionId, Transaction.class);
                // Returns unless the account and the transaction belong to the property and
                // service named in the request.
                if (!isTransactionOfEmail(account, transaction, property, extendedService))
                    return;

                // Fills the service's failed-payment template with details from the account and
                // the transaction.
                body = ExtendedServicesController.setWildCards(account, transaction, extendedService.getFailedPaymentEmail());
            }
            else if (PAYMENT_RECEIPT.equals(emailType))
            {
                accountIdString = (String)values.get("id");
                transactionIdString = (String)values.get(TRANSACTION_ID);
                if (accountIdString == null || transactionIdString == null)
                    return;

                accountId = Long.parseLong(accountIdString);
                transactionId = Long.parseLong(transactionIdString);

                account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
                transaction = DatabaseRoutines.getObjectById(pi, transactionId, Transaction.class);
                if (!isTransactionOfEmail(account, transaction, property, extendedService))
                    return;

                // Same checks as the failed-payment branch, but using the service's receipt
                // template.
                body = ExtendedServicesController.setWildCards(account, transaction, extendedService.getPaymentReceiptEmail());
            }
            // unknown email type, nothing to send
            else
                return;
        }
        finally
        {
            // pi is closed before anything is written, so everything the body needs has already
            // been read inside the try.
            if (pi != null)
                pi.close();
        }

        // set the body we're supposed to send and send it
        response.setContentType("text/html;charset=UTF-8");
        // Each branch that reaches this point has assigned body; every other path returned
        // earlier.
        response.getWriter().print(body);
        response.getWriter().flush();
        // The writer is closed after flushing, and flushBuffer then commits any output still
        // buffered.
        response.getWriter().close();
        response.flushBuffer();
    }

    /**
     * Whether the transaction is the account's, and the account of the property and service the email was sent for
     */
    private static boolean isTransactionOfEmail(ExtendedServiceAccount account, Transaction transaction, ResidentialProperty property, ExtendedService extendedService)
    {
        // Short-circuits on a null account before using it. The property and service are compared
        // with ==, so they pass only when they are the very objects passed in by the caller.
        return account != null && account.getReferringProperty() == property && account.getExtendedService() == extendedService
            && account.getRecurringBillingProfile().getTransactions().contains(transaction);
    }

    /**
     * Delegates so that a POST renders exactly what a GET with the same parameters would.
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        this.doGet(request, response);
    }

    /**
     * Returns null; neither handler in this class calls it.
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        return null;
    }

    /**
     * Declares the request parameters that validateInput checks. propertyId, clientEmail,
     * serviceFor and emailType are required. marketingEmailIndex, id and transactionId are
     * optional here and are checked per branch in doGet.
     */
    @Override
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        final List<Element> elements = new ArrayList<>();

        // 4 of them are required, 3 are optional
        final Input propertyId = new Text("propertyId", true, Input.Validation.INTEGER);
        final Input clientEmail = new Text("clientEmail", true, Input.Validation.STRING);
        final Input serviceId = new Text("serviceFor", true, Input.Validation.INTEGER);
        final Input emailType = new Text("emailType", true, Input.Validation.STRING);
        final Input marketingEmailIndex = new Text("marketingEmailIndex", false, Input.Validation.INTEGER);
        final Input accountId = new Text("id", false, Input.Validation.INTEGER);
        final Input transactionId = new Text("transactionId", false, Input.Validation.INTEGER);

        elements.add((Element)propertyId);
        elements.add((Element)clientEmail);
        elements.add((Element)serviceId);
        elements.add((Element)emailType);
        elements.add((Element)marketingEmailIndex);
        elements.add((Element)accountId);
        elements.add((Element)transactionId);

        return elements;
    }
}
