/*
 * Runs the consumer portal checkout. A GET works out the price for the company given by the
 * request attribute or the consumerPortalCompany cookie, using a promo code from that company's
 * preferences when one matches, and stores a BillingInfo in the session under billingInfo. A POST
 * reads the contact and card form, validates it, copies price, promo code and currency from the
 * session copy, charges the card through the payment gateway and, when no errors were recorded,
 * saves a TempConsumerData record and emails a receipt. Errors travel as a map from form field
 * name to message: each step adds to it, and the JSP reads it from the error request attribute. A
 * POST with no session BillingInfo, or one forwarded with redirectAsGet, is handled as a GET, so
 * the GET has to run first to set the price.
 */
package net.telrenor.servlets.recallchek.consumers;

import com.Ostermiller.util.RandPass;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.aim.AIMInterface;
import net.authorize.aim.AIMTransactionRequest;
import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendConsumerEmail;
import net.telrenor.data.recallchek.consumers.TempConsumerData;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class Payment extends HttpServlet
{
    private static final long serialVersionUID = 4444342889250493811L;
    private static final Logger log = Logger.getLogger(Payment.class);
    /**
     * Payment form page, shown when the price is positive or when a submit produced errors.
     */
    private static final String JSP = "/isg/recallchek/consumers/payment.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
    /**
     * Form input names that also serve as error map keys, so a gateway complaint appears next to
     * the matching input.
     */
    private static final String CC_NUMBER = "creditcardnumber";
    private static final String CC_EXP_MONTH = "expirationMonth";
    private static final String CC_EXP_YEAR = "expirationYear";
    private static final String CCV = "ccv";
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession session = request.getSession(true);
        // The request attribute is used when a forwarding servlet set it, otherwise the cookie is
        // read; if the cookie value comes back null, Long.parseLong throws NumberFormatException.
        long companyId = (request.getAttribute("consumerPortalCompany") != null ? 
                (Long)request.getAttribute("consumerPortalCompany") :
                    Long.parseLong(ServletUtility.getCookieValue(request.getCookies(),
                    		"consumerPortalCompany", null)));
        String promoCode = request.getParameter("promoCode");
        
        PersistenceInterface pi = null;
        BillingInfo billingInfo = new BillingInfo();
        
        try
        {
            pi = new PersistenceInterface();
            BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
            // A code counts only when it is a key in the company's promo-code map, and its mapped
            // value replaces the consumer cost instead of being subtracted from it, e.g. a code
            // mapped to 0 gives a price of 0.
            if(promoCode != null && company.getCompanyPreferences().getPromoCodes().containsKey(promoCode))
            {
                float cost = company.getCompanyPreferences().getPromoCodes().get(promoCode);
                billingInfo.setPrice(cost);
                billingInfo.setPromoCode(promoCode);
                log.info("Applying promocode " + promoCode);
                
                //If for some reason the promocode discounts the purchase price completely
                if(billingInfo.getPrice() <= 0)
                {
                    // A price of zero or less skips the gateway: the record is saved at once with
                    // a null payment response, and the fresh errors map passed here is not read
                    // again afterwards.
                    finalizePaymentProcess(session, pi, billingInfo, null, companyId, new HashMap<String, String>());
                }
            }
            else
            {
                log.info("No Promo code or invalid");
                billingInfo.setPrice(company.getCompanyPreferences().getConsumerCost());
            }
            // Currency is set on both branches, so doPost's merge always has one to copy.
            billingInfo.setCurrency(company.getCompanyPreferences().getCurrency());
            log.info("Portal price " + billingInfo.getPrice());
        }
        finally
        {
            // Closed in finally so the persistence session is released even when the lookup
            // throws, and before the forward.
            if(pi != null) 
                pi.close();
        }
        request.setAttribute("error", new HashMap<String, String>());
        // doPost later takes price, promo code and currency from this session copy and ignores any
        // the browser sends.
        session.setAttribute("billingInfo", billingInfo);
        // Zero or less goes straight to confirmation because the purchase was already finalized
        // above.
        if(billingInfo.getPrice() > 0)
            request.getRequestDispatcher(JSP).forward(request, response);
        else
            request.getRequestDispatcher("/isg/recallchek/consumers/paymentconfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp").forward(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession session = request.getSession(true);
        // Unlike doGet, this only reads the cookie.
        long companyId = Long.parseLong(ServletUtility.getCookieValue(request.getCookies(),
        		"consumerPortalCompany", null));
        BillingInfo sessionBillingInfo = (BillingInfo)session.getAttribute("billingInfo");
        
        // Without a session BillingInfo there is no server-set price, so the request is sent back
        // through doGet to create one.
        if(request.getAttribute("redirectAsGet") == null && sessionBillingInfo != null)
        {
            
            BillingInfo billingInfo = getBillingInfo(request);
            // Validation covers only the submitted form fields; the price is not part of the form.
            Map<String, String> errors = validateBillingInfo(billingInfo);
            PersistenceInterface pi = null;
            
            //Keep the price and promo code.  we don't care if anyone else submits it
            mergeBillingInfo(sessionBillingInfo, billingInfo);
            // The merged object replaces the session copy, so the entered form values stay in the
            // session together with the server-set price.
            session.setAttribute("billingInfo", billingInfo);
            
            if(errors.size() == 0)
            {
                try
                {
                    pi = new PersistenceInterface();
                    // Runs on the merged info before processPayment reads its price as the charge
                    // amount.
                    InvoiceUtility.setCostForDifferentCurrency(billingInfo);
                    // processPayment adds any decline or gateway error to the same map, which is
                    // why the map is checked a second time below.
                    AIMTransactionResponse paymentResponse = processPayment(pi, billingInfo, errors);
                    if(errors.size() == 0)
                    {
                        log.info("Processed payment for " + billingInfo.getPrice()); 
                        // Runs only after an accepted charge. A save failure here adds an error,
                        // which sends the user back to the payment form even though the card was
                        // charged.
                        finalizePaymentProcess(session, pi, billingInfo, paymentResponse,
                        		companyId, errors);
                    }
                }
                finally
                {
                    if(pi != null) 
                        pi.close();
                }
            }
            request.setAttribute("error", errors);
            if(errors.size() == 0)
                request.getRequestDispatcher("/isg/recallchek/consumers/paymentconfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp").forward(request, response);
            else
                request.getRequestDispatcher(JSP).forward(request, response);
        }
        else
            doGet(request, response);
    }

    /**
     * Overwrites whatever the parsed request held for these three values with the ones doGet
     * decided.
     */
    private void mergeBillingInfo(BillingInfo oldInfo, BillingInfo newInfo)
    {
        newInfo.setPrice(oldInfo.getPrice());
        newInfo.setPromoCode(oldInfo.getPromoCode());
        newInfo.setCurrency(oldInfo.getCurrency());
    }
    
    /**
     * On a successful save, clears the checkout session attributes, puts the record in the session
     * as tempData for the following pages, and mails a receipt when an email is set. A failed
     * receipt is only logged and adds nothing to errors.
     */
    private void finalizePaymentProcess(HttpSession session, PersistenceInterface pi, 
            BillingInfo billingInfo, AIMTransactionResponse paymentResponse, long companyId, Map<String, String> errors)
    {
        TempConsumerData tempData = saveTempConsumerData(pi, billingInfo, paymentResponse, companyId, errors);
        if(errors.size() == 0)
        {
            session.removeAttribute("billingInfo");
            session.removeAttribute("promoCode");
            session.setAttribute("tempData", tempData);
            if(tempData.getEmail() != null && !SendConsumerEmail.sendConsumerPaymentConfirmation(tempData))
                log.error("Failed to send consumer portal receipt for TempConsumerData id " + tempData.getId());
        }
        //Saving failed for a zero balance purchase, keep the data in the session anyway
        else if (billingInfo.getPrice() <= 0)
            session.setAttribute("tempData", tempData);
    }
    
    /**
     * Copies the contact fields, price, promo code and gateway response (null for a free purchase)
     * into a new record, gives it a random 10-character key, and saves it. The record is returned
     * whether or not saving worked.
     */
    private TempConsumerData saveTempConsumerData(PersistenceInterface pi, BillingInfo billingInfo, 
            AIMTransactionResponse paymentResponse, long companyId, Map<String, String> errors)
    {
        TempConsumerData tempData = new TempConsumerData();
        tempData.setAddress(billingInfo.getAddress());
        tempData.setCity(billingInfo.getCity());
        tempData.setEmail(billingInfo.getEmail());
        tempData.setFirstName(billingInfo.getFirstName());
        tempData.setLastName(billingInfo.getLastName());
        tempData.setState(billingInfo.getState());
        tempData.setZipcode(billingInfo.getZipcode());
        tempData.setPrice(billingInfo.getPrice());
        tempData.setPromoCode(billingInfo.getPromoCode());
        tempData.setPaymentResponse(paymentResponse);
        tempData.setCompanyId(companyId);
        tempData.setKey(new RandPass().getPass(10));
        
        // Because of the short-circuit ||, close is called only after a successful save; a false
        // result from either call counts as a failure and logs the name with the transaction id,
        // or Zero Balance when there was no response.
        if(!pi.save(tempData) || !pi.close())
        {
            errors.put("error", "An error occurred saving your information.  Your payment"
                    + " has been processed however.  Tech Support has been notified of "
                    + "this incident.  You should contact them at 1-800-555-0199.");
            log.error("Error saving temp consumer data for " + billingInfo.getFirstName() + " " +
                    billingInfo.getLastName() + " Transaction Id " + (paymentResponse != null ?
                            paymentResponse.getTransactionId() : "Zero Balance"));
        }
        
        return tempData;
    }
    
    /**
     * Copies raw request parameters without trimming; any parameter that was not sent stays null.
     */
    private BillingInfo getBillingInfo(HttpServletRequest request)
    {
        BillingInfo billingInfo = new BillingInfo();
        billingInfo.setFirstName(request.getParameter("firstName"));
        billingInfo.setLastName(request.getParameter("lastName"));
        billingInfo.setAddress(request.getParameter("address"));
        billingInfo.setCity(request.getParameter("city"));
        billingInfo.setState(request.getParameter("state"));
        billingInfo.setZipcode(request.getParameter("zipcode"));
        billingInfo.setEmail(request.getParameter("email"));
        billingInfo.setCreditCardNumber(request.getParameter("creditcardnumber"));
        billingInfo.setExpirationDateMonth(request.getParameter("expirationMonth"));
        billingInfo.setExpirationDateYear(request.getParameter("expirationYear"));
        billingInfo.setCcv(request.getParameter("ccv"));
        
        return billingInfo;
    }

    /**
     * Adds one entry per failing field, keyed by that field's input name; an empty map means the
     * form passed. Both expiration parts report under expirationYear.
     */
    private Map<String, String> validateBillingInfo(BillingInfo billingInfo)
    {
        Map<String, String> errors = new HashMap<String, String>();
        if(!ServletUtility.isValidString(billingInfo.getFirstName()))
            errors.put("firstName", "* First name is required");
        if(!ServletUtility.isValidString(billingInfo.getLastName()))
            errors.put("lastName", "* Last name is required");
        if(!ServletUtility.isValidString(billingInfo.getAddress()))
            errors.put("address", "* Address is required");
        if(!ServletUtility.isValidString(billingInfo.getCity()))
            errors.put("city", "* City is required");
        if(!ServletUtility.isValidString(billingInfo.getState()))
            errors.put("state", "* State is required");
        if(!ServletUtility.isValidString(billingInfo.getZipcode()))
            errors.put("zipcode", "* Zipcode is required");
        if(!ValidationUtility.isValidEmail(billingInfo.getEmail()))
            errors.put("email", "* A valid Email in XXX@XXX.XXX format is required");
        if(!ServletUtility.isValidString(billingInfo.getCreditCardNumber()))
            errors.put("creditcardnumber", "* Credit Card Number is required");
        if(!ServletUtility.isValidString(billingInfo.getExpirationDateMonth()) || 
           !ServletUtility.isValidString(billingInfo.getExpirationDateYear()))
            errors.put("expirationYear", "* Month and Year of Credit Card Expiration Date Required");
        if(!ServletUtility.isValidString(billingInfo.getCcv()))
            errors.put("ccv", "* CCV Required");
        
        return errors;
    }
    
    /**
     * Looks up the gateway credentials under the recalls key, builds the charge request for the
     * current price and sends it. A null response gets a general retry message. Codes 1 and 4 add
     * nothing, so the caller treats the charge as done. Codes 2 and 3 are turned into field errors
     * by their reason code, and any other code gets the general message. The response is returned
     * even when errors were added.
     */
    public static AIMTransactionResponse processPayment(PersistenceInterface pi, BillingInfo billingInfo, Map<String, String> errors)
    {
        String login = PasswordManager.getInstance().getLogin("recalls", null);
        String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
        
        AIMTransactionRequest aimRequest = getPaymentRequest(billingInfo, login, transactionKey, billingInfo.getPrice());

        AIMTransactionResponse response = AIMInterface.sendPayment("https://secure.authorize.net/gateway/transact.dll", aimRequest);
        // Responses are logged before they are classified, so every gateway reply leaves a trace.
        if(response != null)
        {
            log.info("Response Code: " + response.getResponseCode());
            log.info("Response Reason Code: " + response.getResponseReasonCode());
            log.info("Response Reason Text: " + response.getResponseReasonText());
        }
        
        if(response == null)
        {
            log.error("Got null response from payment gateway.  Error occurred connecting");
            errors.put("error", "An Unknown error occurred.  Please try resubmitting.");
        }
        else if("1".equals(response.getResponseCode()) || "4".equals(response.getResponseCode()))
        {
            //Transaction was accepted
            log.info("Transaction ID: " + response.getTransactionId());
        }
        else if("2".equals(response.getResponseCode()))
            handleDeclinedResponseCodes(errors, response.getResponseReasonCode(), response.getResponseReasonText());
        else if("3".equals(response.getResponseCode()))
           handleErrorResponseCodes(errors, response.getResponseReasonCode(), response.getResponseReasonText());
        else
        {
            log.error("Invalid Response Code from Payment Gateway");
            errors.put("error", "An Unknown error occurred.  Please try resubmitting.");
        }
        
        return response;
    }
    
    /**
     * The amount is written with Float.toString, e.g. 19.99f gives 19.99 and 20f gives 20.0.
     */
    private static AIMTransactionRequest getPaymentRequest(BillingInfo info, String loginId, String transactionKey, float cost)
    {
        AIMTransactionRequest aimRequest = new AIMTransactionRequest();
        
        aimRequest.addNameValuePair("x_login", loginId);
        aimRequest.addNameValuePair("x_tran_key", transactionKey);
        
        aimRequest.addNameValuePair("x_amount", Float.toString(cost));
        aimRequest.addNameValuePair("x_card_num", info.getCreditCardNumber());
        aimRequest.addNameValuePair("x_exp_date", info.getExpirationDate());
        aimRequest.addNameValuePair("x_card_code", info.getCcv());

        aimRequest.addNameValuePair("x_first_name", info.getFirstName());
        aimRequest.addNameValuePair("x_last_name", info.getLastName());
        aimRequest.addNameValuePair("x_address", info.getAddress());
        aimRequest.addNameValuePair("x_city", info.getCity());
        aimRequest.addNameValuePair("x_state", info.getState());
        aimRequest.addNameValuePair("x_zip", info.getZipcode());
        
        return aimRequest;
    }
    
    /**
     * Files the gateway's reason text under the input the reason code points to; a code not listed
     * goes under the general error key.
     */
    private static void handleDeclinedResponseCodes(Map<String, String> errors, String reasonCode, String responseText)
    {
        //Address problem
        if("127".equals(reasonCode))
            errors.put("address", responseText);
        //Expiration date problem
        else if("317".equals(reasonCode))
            errors.put(CC_EXP_YEAR, responseText);
        //Expiration date problem
        else if("316".equals(reasonCode))
            errors.put(CC_EXP_YEAR, responseText);
        //Card number problem
        else if("315".equals(reasonCode))
            errors.put(CC_NUMBER, responseText);
        else
            errors.put("error", responseText);
    }
    
    /**
     * Does the same for gateway error responses with their own reason codes, including one that
     * maps to the ccv input.
     */
    private static void handleErrorResponseCodes(Map<String, String> error, String reasonCode, String responseText)
    {
        //Card number problem
        if("6".equals(reasonCode))
            error.put(CC_NUMBER, responseText);
        //Expiration date problem
        else if("8".equals(reasonCode))
            error.put(CC_EXP_YEAR, responseText);
        //Expiration date problem
        else if("7".equals(reasonCode))
            error.put(CC_EXP_YEAR, responseText);
        //CCV problem
        else if("78".equals(reasonCode))
            error.put(CCV, responseText);
        else
            error.put("error", responseText);
    }
}
