/*
 * Shows and updates the card on file for the extended-service account whose id is in the session.
 * A GET loads the account, turns its billing data into form values through the inherited
 * GetPaymentInfo helpers and forwards to the JSP with the recurring price. A POST validates the
 * submitted fields and builds billing info from them. It then sends an update-payment-profile
 * request to the Authorize.Net API for the account's CIM profile and default payment profile. The
 * same form is then shown again with either an error map or a success message, and getAccountId,
 * getJSP and getFormAction are the points a subclass can override to reuse both flows.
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
import javax.servlet.http.HttpSession;

import net.authorize.APIUtilities;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.ErrorResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.UpdateCustomerPaymentProfileRequest;
import net.authorize.generated.UpdateCustomerPaymentProfileResponse;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CCMonthSelect;
import net.rws.common.html.CCYearSelect;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class ManagePayment extends GetPaymentInfo
{

   private static final long serialVersionUID = -5991879594336848116L;
   private static Logger log = Logger.getLogger(ManagePayment.class);

   /**
    * Keys shared by the input elements, the posted values map and the request attributes; PRICE is
    * both the hidden field's name and the attribute the JSP reads.
    */
   public static final String STATUS = "status";
   public static final String PRICE = "price";
   public static final String BILLING_FIRST_NAME = "billingFirstName";
   public static final String BILLING_LAST_NAME = "billingLastName";
   public static final String BILLING_ADDRESS = "billingAddress";
   public static final String BILLING_ZIPCODE = "billingZipcode";
   public static final String BILLING_CITY = "billingCity";
   public static final String BILLING_STATE = "billingState";
   public static final String CC_NUMBER = "creditcardnumber";
   public static final String CC_EXP_MONTH = "expirationMonth";
   public static final String CC_EXP_YEAR = "expirationYear";
   public static final String CCV = "ccv";

   /**
    * Form name passed to setRequiredAttributes and to the Zipcode element; FORM_ACTION and JSP are
    * read only through getFormAction and getJSP, so an override of those replaces them in both GET
    * and POST.
    */
   public static final String FORM_NAME = "ManagePayment";
   public static final String FORM_ACTION = "/isg/consumers/extendedservices/ManagePayment";
   public static final String JSP = "/isg/consumers/extendedservices/ManagePayment.fjsp";

   /**
    * Reads the account id from the session attribute customerId; the Long is unboxed, so a session
    * without that attribute throws NullPointerException before any database work.
    */
   protected long getAccountId(HttpServletRequest request)
   {
      HttpSession session = request.getSession();
      return (Long) session.getAttribute("customerId");
   }

   protected String getJSP()
   {
      return JSP;
   }

   protected String getFormAction()
   {
      return FORM_ACTION;
   }

   /**
    * The account is loaded in its own PersistenceInterface, which the finally block closes even if
    * the lookup or value mapping throws; the form attributes and the forward come only after that
    * close.
    */
   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      long customerId = getAccountId(request);
      PersistenceInterface pi = null;

      try
      {
         pi = new PersistenceInterface();
         ExtendedServiceAccount account = net.telrenor.util.DatabaseRoutines.getObjectById(pi,
               customerId, ExtendedServiceAccount.class);
         BillingInfo billingInfo = this.getBillingInfo(account);
         Map<String, Object> valuesMap = getFormValues(billingInfo);
         setAccountValues(valuesMap, account);
         this.setValuesAttribute(request, valuesMap);
         // On GET the price shown is the stored billing profile amount, while doPost shows the
         // value posted back in the hidden PRICE field.
         request.setAttribute(PRICE, account.getRecurringBillingProfile().getAmount());
      } finally
      {
         if (pi != null)
         {
            pi.close();
         }
      }

      this.setRequiredAttributes(request, null, getFormAction(), FORM_NAME, "");
      this.setInputsAttribute(request, null);
      request.getRequestDispatcher(getJSP()).forward(request, response);
   }

   /**
    * Parse errors from getValuesMap and validation errors are collected first, and the gateway is
    * called only when both are empty. Every path, success or failure, ends by showing the same
    * form again with the posted values and the error map.
    */
   @Override
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      Map<String, String> errors = new HashMap<String, String>();
      Map<String, Object> valuesMap = this.getValuesMap(request, errors);

      errors.putAll(this.validateInput(valuesMap, null));

      if (errors.size() == 0)
      {
         BillingInfo billingInfo = this.getBillingInfo(valuesMap);

         PersistenceInterface pi = null;

         try
         {
            log.info("Creating Updating ARB Subscription for Termite Customer");
            pi = new PersistenceInterface();

            long customerId = this.getAccountId(request);

            ExtendedServiceAccount account = net.telrenor.util.DatabaseRoutines.getObjectById(pi,
                  customerId, ExtendedServiceAccount.class);
            // The amount sent with the update comes from the stored billing profile, not from the
            // posted hidden field.
            billingInfo.setPrice(account.getRecurringBillingProfile().getAmount());

            UpdateCustomerPaymentProfileRequest updatePaymentRequest = null;
            Object updatePaymentResponse = null;

            // Login and transaction key are looked up from PasswordManager under the same key and
            // go straight into the request built by CIMRequestTransform.
            String login = PasswordManager.getInstance().getLogin("recalls", null);
            String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);

            // Targets the existing CIM customer profile and its default payment profile, so the
            // stored card details are replaced on that profile.
            updatePaymentRequest = CIMRequestTransform.updatePaymentProfile(login, transactionKey, billingInfo, account
                  .getRecurringBillingProfile().getCIMId(), account.getRecurringBillingProfile()
                  .getDefaultPaymentProfile());
            // The result is handled as one of three cases, tested in this order: null,
            // ErrorResponse, then UpdateCustomerPaymentProfileResponse; the first two checks must
            // come before the cast to the update response type.
            updatePaymentResponse = (ANetApiResponse) APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api",
                  updatePaymentRequest, UpdateCustomerPaymentProfileResponse.class);

            // Each failure branch records exactly one message under the error key; for gateway
            // responses it is the text of the first message in the list, while the result code and
            // message code go only to the log.
            if (updatePaymentResponse == null)
            {
               errors.put("error", "Unexpected Error Creating Payment Profile");
               log.error(
                     "Error processing CIM Create Customer Profile Request.  No response from payment gateway");
            } else if (updatePaymentResponse instanceof ErrorResponse)
            {
               ErrorResponse errorResponse = (ErrorResponse) updatePaymentResponse;
               errors.put("error", errorResponse.getMessages().getMessage().get(0).getText());
               log.error("Error processing CIM update payment Profile Request"
                     + errorResponse.getMessages().getResultCode() + " "
                     + errorResponse.getMessages().getMessage().get(0).getCode() + " "
                     + errorResponse.getMessages().getMessage().get(0).getText());
            } else
            if (!MessageTypeEnum.OK.equals(((UpdateCustomerPaymentProfileResponse) updatePaymentResponse)
                  .getMessages().getResultCode()))
            {
               // A response of the expected type whose result code is anything but OK still counts
               // as a failure, and its first message text becomes the form error.
               errors.put("error", ((UpdateCustomerPaymentProfileResponse) updatePaymentResponse)
                     .getMessages().getMessage().get(0).getText());
               log.error("Error processing CIM update payment Profile Request"
                     + ((UpdateCustomerPaymentProfileResponse) updatePaymentResponse).getMessages().getResultCode()
                     + " "
                     + ((UpdateCustomerPaymentProfileResponse) updatePaymentResponse).getMessages().getMessage()
                           .get(0).getCode()
                     + " "
                     + ((UpdateCustomerPaymentProfileResponse) updatePaymentResponse).getMessages().getMessage()
                           .get(0).getText());
            } else
            {
               log.info("ExtendedService Account Subscription Updated " + customerId);
               // On success the account and its billing profile are both set to Active on the
               // objects loaded from this PersistenceInterface, which the finally block then
               // closes.
               account.setStatus("Active");
               account.getRecurringBillingProfile().setStatus("Active");
               request.setAttribute("message", "Your payment information has been updated");
            }

         } finally
         {
            if (pi != null)
               pi.close();
         }

      }

      // The displayed price is parsed from the posted hidden PRICE string, so it must be a float
      // literal such as "19.95"; otherwise Float.parseFloat throws NumberFormatException, and a
      // missing value throws NullPointerException.
      request.setAttribute(PRICE, Float.parseFloat((String) valuesMap.get(PRICE)));
      request.setAttribute("error", errors);
      this.setRequiredAttributes(request, null, getFormAction(), FORM_NAME, "");
      this.setInputsAttribute(request, null);
      this.setValuesAttribute(request, valuesMap);
      request.getRequestDispatcher(getJSP()).forward(request, response);
   }

   /**
    * Does nothing here; doGet calls it after the billing values are mapped and before the map is
    * stored on the request, so an override can add account fields to that map.
    */
   protected void setAccountValues(Map<String, Object> values, ExtendedServiceAccount account)
   {
   }

   /**
    * Builds the form in display order: the hidden price, required billing name, address, zipcode,
    * city and state, the card number with CC validation, month and year selects checked as
    * integers, the CCV and the submit button. inputConditions is not read, so every request gets
    * the same list.
    */
   @Override
   protected List<Element> getPossibleElements(Object inputConditions)
   {
      List<Element> inputs = new ArrayList<Element>();
      Input input;

      inputs.add(new Hidden(PRICE, "", false, Input.Validation.CURRENCY, "", ""));
      input = new Text(BILLING_FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First Name on Card Required",
            "*First Name on Card Required");
      inputs.add(input);
      input = new Text(BILLING_LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last Name on Card Required",
            "*Last Name on Card Required");
      inputs.add(input);
      input = new Text(BILLING_ADDRESS, "Billing Address:", true, Input.Validation.STRING, "*Billing Address Required",
            "*Billing Address Required");
      inputs.add(input);
      input = new Zipcode(BILLING_ZIPCODE, "Billing Zipcode:", true, FORM_NAME);
      inputs.add(input);

      input = new Text(BILLING_CITY, "Billing City:", true, Input.Validation.STRING, "*Billing City Required",
            "*Billing City Required");
      inputs.add(input);
      input = new net.rws.common.html.Text(BILLING_STATE, "Billing State:", true, Input.Validation.STRING,
            "*Billing State Required", "*Billing State Required");
      inputs.add(input);
      input = new Text(CC_NUMBER, "Credit Card Number:", true, Input.Validation.CC, "*Card Number Required",
            "*Card Number Required");
      inputs.add(input);

      inputs.add(new CCMonthSelect(CC_EXP_MONTH, "Credit Card Month:", true, Input.Validation.INTEGER,
            "*Card Expiration Required", "*Month required as a number"));
      inputs.add(new CCYearSelect(CC_EXP_YEAR, "Credit Card Year:", true, Input.Validation.INTEGER,
            "*Card Expiration Required", "*Card Expiration Required"));

      input = new Text(CCV, "CCV:", true, Input.Validation.STRING, "*CCV Required", "*CCV Required");
      inputs.add(input);
      input = new Submit("submitButton", "Update Card on File");
      inputs.add(input);

      return inputs;
   }

}
