/*
 * Collects card and billing details for an extended-service signup whose account an earlier step
 * placed in the session, then charges the first month and stores the account. doGet prefills the
 * form from the session account. doPost validates the posted form and calls createCIMAccount,
 * which creates a customer profile at the payment gateway and calls processPayment for the first
 * charge. Only if neither recorded an error does it save the account with a new login and forward
 * to the confirmation page. Every error is collected in one map under "error", and the form is
 * shown again with the posted values.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.APIUtilities;
import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.ArrayOfNumericString;
import net.authorize.generated.CreateCustomerProfileRequest;
import net.authorize.generated.CreateCustomerProfileResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.ErrorResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.controllers.recallchek.ExtendedServicesController;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.users.User;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Gives GenericForm its field list through getPossibleElements and its BillingInfo-to-map
 * conversion through getFormValues.
 */
public class GetPaymentInfo extends GenericForm {

	private static final long serialVersionUID = -5991879594336848116L;

	private static Logger log = Logger.getLogger(GetPaymentInfo.class);
	
	/**
	 * These parameter names are shared by the form inputs, the values map and both the
	 * getBillingInfo and getFormValues conversions, so renaming one renames the field everywhere.
	 */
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
	 * Request attribute names that the confirmation page reads after a successful signup.
	 */
	private static final String CONFIRMATION = "confirmation";
	private static final String USER = "username";
	private static final String PASSWORD = "password";
	
	public static final String FORM_NAME = "GetPaymentInfo";
	public static final String FORM_ACTION = "/isg/signup/extendedservices/GetPaymentInfo";
	public static final String JSP = "/isg/signup/extendedservices/GetPaymentInfo.jsp";
	public static final String CONFIRMATION_JSP = "/isg/signup/extendedservices/SignupConfirmation.jsp";
	

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		ExtendedServiceAccount customer = (ExtendedServiceAccount) session.getAttribute("customer");
		// Without an account in the session the property step has not run, so the user is sent
		// back to it.
		if (customer == null){
			response.sendRedirect("/isg/signup/extendedservices/GetPropertyInfo");
			response.flushBuffer();
			return;
		}
		
		BillingInfo billingInfo = getBillingInfo(customer);
		float cost = customer.getExtendedService().getCost();
		// A service whose cost is exactly 0f is not offered through this payment form, and the
		// user goes back to the property step.
		if (cost == 0f){
			response.sendRedirect("/isg/signup/extendedservices/GetPropertyInfo");
			response.flushBuffer();
			return;
		}
		billingInfo.setPrice(cost);
		// The hidden serviceName, serviceFor and propertyId fields are filled here so that they
		// come back on the post.
		Map<String, Object> valuesMap = getFormValues(billingInfo);
		valuesMap.put("serviceName", customer.getExtendedService().getName());
		valuesMap.put("serviceFor", customer.getExtendedService().getId());
		valuesMap.put("propertyId", session.getAttribute("propertyId"));
		setValuesAttribute(request, valuesMap);

		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
		setInputsAttribute(request, null);
		request.getRequestDispatcher(JSP).forward(request, response);
	}



	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// errors is passed to getValuesMap and later merged with the result of validateInput.
		// Every failure below is collected in this one map, and any entry blocks the signup.
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> valuesMap = getValuesMap(request, errors);
		boolean sentRedirect = false;

		HttpSession session = request.getSession();

		ExtendedServiceAccount customer = (ExtendedServiceAccount) session.getAttribute("customer");
		// When the session has no account, the hidden propertyId and serviceFor fields let the
		// property step restart for the same service. encodeParam turns a missing value into the
		// text "null".
		if (customer == null){
			String propertyId = (String)valuesMap.get("propertyId");
			String serviceFor = (String)valuesMap.get("serviceFor");
			response.sendRedirect("/isg/signup/extendedservices/GetPropertyInfo?propertyId=" + encodeParam(propertyId) + "&serviceFor=" + encodeParam(serviceFor));
			response.flushBuffer();
			return;
		}
		
		
		errors.putAll(validateInput(valuesMap, null));
		
		// The service name and ids are taken from the session, not from the posted hidden fields.
		// String concatenation turns a missing session propertyId into the text "null".
		valuesMap.put("serviceName", customer.getExtendedService().getName());
		valuesMap.put("serviceFor", customer.getExtendedService().getId());
		valuesMap.put("propertyId", "" + session.getAttribute("propertyId"));
	
		if (errors.size() == 0) {
			// Card and address come from the posted form. The price is set from the service cost,
			// because the form's price field is not read back into BillingInfo.
			BillingInfo billingInfo = getBillingInfo(valuesMap);
			PersistenceInterface pi = null;
			try {
				log.info("Creating Payment Profile for Extended Service Account");
				billingInfo.setPrice(customer.getExtendedService().getCost());
				pi = new PersistenceInterface();
				// Puts an entry in errors on any gateway failure. Only a successful first charge
				// attaches the RecurringBillingProfile to customer, so an empty errors map means
				// the account now has one.
				createCIMAccount(pi, errors, billingInfo, customer);
				
				if (errors.size() == 0){	//No errors means we now have a CIM Profile.  Create service account
					log.info("Creating Extened Service Account");
					// Replaces the session's referring property with one loaded through pi, so the
					// saved account points at the stored property.
					ResidentialProperty property = DatabaseRoutines.getObjectById(pi, customer.getReferringProperty().getId(), ResidentialProperty.class);
					// The new login uses the account's email as the user name, plus the account's
					// password and the extendedServiceAccount role.
					User user = new User();
					user.setUserName(customer.getEmail());
					user.setPassword(customer.getPassword());
					user.setRole("extendedServiceAccount");
					customer.setUser(user);
					customer.setReferringProperty(property);
					// Both save and close must succeed. When save fails, close is skipped here and
					// the finally block closes pi.
					if (pi.save(customer) && pi.close()){
						// The first interface is already closed, so a fresh one reloads the stored
						// account, with its service and property, for the signup email. The
						// finally block closes this second interface.
						pi = new PersistenceInterface();
						customer = DatabaseRoutines.getObjectById(pi, customer.getId(), ExtendedServiceAccount.class);
						ExtendedServicesController.sendEmail(
								customer.getExtendedService().getMarketingEmail(), 
								customer.getEmail(), 
								ExtendedServicesController.setWildCards(customer.getExtendedService().getSignupEmailSubject(), customer.getReferringProperty(), customer.getExtendedService().getId(), customer.getEmail(), null), 
								ExtendedServicesController.setWildCards(customer.getExtendedService().getSignupEmail(), customer.getReferringProperty(), customer.getExtendedService().getId(), customer.getEmail(), null));
						// Marks that a response was dispatched so the form is not rendered again
						// below. Clearing the session entries means a repeat post is sent back to
						// the property step.
						sentRedirect = true;
						session.removeAttribute("customer");
						session.removeAttribute("serviceName");
						session.removeAttribute("serviceFor");
						session.removeAttribute("propertyId");
						request.setAttribute(USER, customer.getEmail());
						request.setAttribute(PASSWORD, customer.getUser().getPassword());
						request.setAttribute(CONFIRMATION, customer.getId());
						request.setAttribute("serviceName", valuesMap.get("serviceName"));
						request.getRequestDispatcher(CONFIRMATION_JSP).forward(request, response);
					}
					else{
						// Reached when save or close fails after the gateway profile and first
						// charge succeeded. The log records the profile id and the customer's
						// contact details.
						log.error("Error saving Extended Service Account signup to DB.  CIM Profile " + customer.getRecurringBillingProfile().getCIMId() + " created.  Customer name "+customer.getFirstName()+" "+customer.getLastName()+" Phone Number: " + customer.getPhoneNumber() + " Email: " + customer.getEmail() + " Referring PropertyId: " + (customer.getReferringProperty() != null? customer.getReferringProperty().getId() : 0));
						errors.put("error", "*An unexpected error occurred.  Tech Support has been notified.");
					}
				}
			} catch (Exception e) {
				// An empty errors map means no gateway step had reported a failure, so a gateway
				// profile may already exist. Its id is logged when the account holds one.
				if (errors.size() == 0){
					log.error("Error saving Extended Service Account signup to DB.  CIM Profile " + (customer.getRecurringBillingProfile() != null? customer.getRecurringBillingProfile().getCIMId() : null) + " created.  Customer name "+customer.getFirstName()+" "+customer.getLastName()+" Phone Number: " + customer.getPhoneNumber() + " Email: " + customer.getEmail() + " Referring PropertyId: " + (customer.getReferringProperty() != null? customer.getReferringProperty().getId() : 0));
				}
				errors.put("error", "*An unexpected error has occurred");
				log.error(e, e);
			} finally {
				if (pi != null)
					pi.close();
			}
		}
		// On any error, or a failed save, the form is shown again with the posted values and with
		// the errors map under the "error" attribute.
		if (!sentRedirect) {
			log.info("Errors Getting/Processing Payment Info");
			request.setAttribute("error", errors);

			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
			setInputsAttribute(request, null);
			setValuesAttribute(request, valuesMap);

			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}
	
	/**
	 * String.valueOf turns null into the text "null", so a missing value is sent as, for example,
	 * serviceFor=null. Spaces and ampersands are escaped, so "a b" becomes "a+b".
	 */
	private static String encodeParam(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	/**
	 * Creates a customer profile at the payment gateway from billingInfo, using the "recalls"
	 * login and transaction key from PasswordManager, and then charges the service cost. On
	 * failure the method puts text under "error" and stops. That text is the gateway's first
	 * message, or a fixed text when no response comes back. Only processPayment uses pi.
	 */
	protected void createCIMAccount(PersistenceInterface pi, Map<String, String> errors, BillingInfo billingInfo, ExtendedServiceAccount account){
		Object response = null;
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		
		CreateCustomerProfileRequest request = CIMRequestTransform.createCustomerProfile(billingInfo.getEmail(), billingInfo.getFirstName(), billingInfo.getLastName(), billingInfo, login, transactionKey);
		
		response = APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", request, CreateCustomerProfileResponse.class);
		if (response == null){
			errors.put("error", "Unexpected Error Creating Payment Profile");
			log.error("Error processing CIM Create Customer Profile Request.  No response from payment gateway");
		}
		else if (response instanceof ErrorResponse){
			ErrorResponse errorResponse = (ErrorResponse)response;
			errors.put("error", errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM add payment Profile Request" + errorResponse.getMessages().getResultCode() + " " + errorResponse.getMessages().getMessage().get(0).getCode() + " " + errorResponse.getMessages().getMessage().get(0).getText());
		}
		else{
			CreateCustomerProfileResponse createCustomerProfileResponse = (CreateCustomerProfileResponse)response;
			ExtendedService service = account.getExtendedService();
			// A parsed profile response can still carry a non-OK result code, and that case is
			// handled like an error response.
			if (!MessageTypeEnum.OK.equals(createCustomerProfileResponse.getMessages().getResultCode())){
				errors.put("error", createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
				log.error("Error processing CIM Create Customer Profile Request" + createCustomerProfileResponse.getMessages().getResultCode() + " " + createCustomerProfileResponse.getMessages().getMessage().get(0).getCode() + " " + createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
			}
			else{
				RecurringBillingProfile recurringBillingProfile = new RecurringBillingProfile();
				recurringBillingProfile.setAmount(service.getCost());
				recurringBillingProfile.setCIMId(createCustomerProfileResponse.getCustomerProfileId());
				recurringBillingProfile.setDescription(service.getName());
				recurringBillingProfile.setProfileName(service.getName());
				recurringBillingProfile.setStartDate(new Date());
				// The next bill falls one calendar month from now, moved to the start of that day.
				// Joda clamps to the month's last day, so a signup on the 31st before a 30-day
				// month is next billed on the 30th.
				recurringBillingProfile.setNextBillingDate(FormatUtility.adjustDateBeginningOfDay(new DateTime().plusMonths(1).toDate()));
				recurringBillingProfile.setBillingInterval("Monthly");
				ArrayOfNumericString paymentProfileIds = createCustomerProfileResponse.getCustomerPaymentProfileIdList();
				// The first returned payment profile id becomes the default payment profile, and
				// processPayment charges it.
				recurringBillingProfile.setDefaultPaymentProfile(paymentProfileIds.getNumericString().get(0));
				processPayment(pi, errors, recurringBillingProfile);
				// processPayment adds a transaction only when the charge returns OK. A declined or
				// missing response leaves the account without a billing profile and leaves an
				// error recorded.
				if (recurringBillingProfile.getTransactions().size() > 0){
					account.setRecurringBillingProfile(recurringBillingProfile);
				}
			}
		}
	}
	
	/**
	 * Charges profile.getAmount() through InvoiceUtility. An OK result records an Approved
	 * Transaction on the profile. A non-OK response puts the gateway's first message under
	 * "error", and no response puts a fixed message there.
	 */
	protected void processPayment(PersistenceInterface pi, Map<String, String> errors, RecurringBillingProfile profile) {
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, profile.getCIMId(), profile.getDefaultPaymentProfile(), profile.getAmount());
		if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())){
 
			// An OK response is cast to the profile-transaction type. Its direct response is a
			// comma-separated string, from which AIMTransactionResponse reads the transaction id.
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse)response;
			//Get the data out of the response from the direct response string
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
 			String transactionId = aimResponse.getTransactionId();
 			Transaction transaction= new Transaction();
			transaction.setStatus("Approved");
			transaction.setAmount(profile.getAmount());
			transaction.setPaymentProfileId(profile.getDefaultPaymentProfile());
			transaction.setTransactionDate(new Date());
			transaction.setTransactionId(transactionId);
			profile.getTransactions().add(transaction);
		}else if (response != null){
			errors.put("error", response.getMessages().getMessage().get(0).getText());
			log.warn("Error processing payment.  Id:" + response.getMessages().getMessage().get(0).getText());
		}else{
			log.error("No response returned from payment gateway when processing invoice payments");
			errors.put("error", "Error processing payment");
		}
	}

	/**
	 * Builds the card and address from the posted values. Email and price are not taken from the
	 * form, and the caller sets the price.
	 */
	protected BillingInfo getBillingInfo(Map<String, Object> values){
		BillingInfo billingInfo = new BillingInfo();
		billingInfo.setAddress((String)values.get(GetPaymentInfo.BILLING_ADDRESS));
		billingInfo.setCcv((String)values.get(GetPaymentInfo.CCV));
		billingInfo.setCity((String)values.get(GetPaymentInfo.BILLING_CITY));
		billingInfo.setCreditCardNumber((String)values.get(GetPaymentInfo.CC_NUMBER));
		billingInfo.setExpirationDateMonth((String)values.get(GetPaymentInfo.CC_EXP_MONTH));
		billingInfo.setExpirationDateYear((String)values.get(GetPaymentInfo.CC_EXP_YEAR));
		billingInfo.setFirstName((String)values.get(BILLING_FIRST_NAME));
		billingInfo.setLastName((String)values.get(BILLING_LAST_NAME));
		billingInfo.setState((String)values.get(GetPaymentInfo.BILLING_STATE));
		billingInfo.setZipcode((String)values.get(GetPaymentInfo.BILLING_ZIPCODE));
		return billingInfo;
	}
	
	/**
	 * Prefills name, address, email and price from the session account for the GET form. The card
	 * fields are left unset.
	 */
	protected BillingInfo getBillingInfo(ExtendedServiceAccount customer){
		BillingInfo billingInfo = new BillingInfo();
		billingInfo.setAddress(customer.getStreet());
		billingInfo.setCity(customer.getCity());
		billingInfo.setEmail(customer.getEmail());
		billingInfo.setFirstName(customer.getFirstName());
		billingInfo.setLastName(customer.getLastName());
		billingInfo.setState(customer.getState());
		billingInfo.setZipcode(customer.getZipcode());
		billingInfo.setPrice(customer.getExtendedService().getCost());
		return billingInfo;
	}

	/**
	 * Converts BillingInfo back into form keys. The price is stored as text, so a cost of 19.5f
	 * becomes "19.5".
	 */
	protected Map<String, Object> getFormValues(BillingInfo billingInfo) {
		Map<String, Object> values = new HashMap<String, Object>();

		values.put(BILLING_ADDRESS, billingInfo.getAddress());
		values.put(CCV, billingInfo.getCcv());
		values.put(BILLING_CITY, billingInfo.getCity());
		values.put(CC_NUMBER, billingInfo.getCreditCardNumber());
		values.put(CC_EXP_MONTH, billingInfo.getExpirationDateMonth());
		values.put(CC_EXP_YEAR, billingInfo.getExpirationDateYear());
		values.put(BILLING_FIRST_NAME, billingInfo.getFirstName());
		values.put(BILLING_LAST_NAME, billingInfo.getLastName());
		values.put(BILLING_STATE, billingInfo.getState());
		values.put(BILLING_ZIPCODE, billingInfo.getZipcode());
		values.put(PRICE, "" + billingInfo.getPrice());
		
		return values;
	}



	/**
	 * Hidden inputs carry serviceName, serviceFor, propertyId and price through the post.
	 * serviceFor and propertyId use INTEGER validation, and price uses CURRENCY validation.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		inputs.add(new net.rws.common.html.Hidden("serviceName", "", true, Input.Validation.STRING, "", ""));
		inputs.add(new net.rws.common.html.Hidden("serviceFor", "", true, Input.Validation.INTEGER, "", ""));
		inputs.add(new net.rws.common.html.Hidden("propertyId", "", true, Input.Validation.INTEGER, "", ""));
		inputs.add(new net.rws.common.html.Hidden(PRICE, "", true, Input.Validation.CURRENCY, "", ""));
		
		Input input = new Text(BILLING_FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First Name on Card Required", "*First Name on Card Required");
		inputs.add(input);
		
		input = new Text(BILLING_LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last Name on Card Required", "*Last Name on Card Required");
		inputs.add(input);
	
		input = new Text(BILLING_ADDRESS, "Billing Address:", true, Input.Validation.STRING, "*Billing Address Required", "*Billing Address Required");
		inputs.add(input);

		// Zipcode takes the form name as an argument, unlike the Text inputs.
		input = new net.rws.common.html.Zipcode(BILLING_ZIPCODE, "Billing Zipcode:", true, FORM_NAME);
		inputs.add(input);

		input = new Text(BILLING_CITY, "Billing City:", true, Input.Validation.STRING, "*Billing City Required", "*Billing City Required");
		inputs.add(input);

		input = new Text(BILLING_STATE, "Billing State:", true, Input.Validation.STRING, "*Billing State Required", "*Billing State Required");
		inputs.add(input);

		input = new Text(CC_NUMBER, "Credit Card Number:", true, Input.Validation.STRING, "*Card Number Required", "*Card Number Required");
		inputs.add(input);

		input = new Text(CC_EXP_MONTH, "Credit Card Month:", true, Input.Validation.STRING, "*Card Expiration Required", "*Card Expiration Required");
		inputs.add(input);

		input = new Text(CC_EXP_YEAR, "Credit Card Year:", true, Input.Validation.STRING, "*Card Expiration Required", "*Card Expiration Required");
		inputs.add(input);

		input = new Text(CCV, "CCV:", true, Input.Validation.STRING, "*CCV Required", "*CCV Required");
		inputs.add(input);

		input = new Submit("submitButton", "Finish Enrollment");
		inputs.add(input);

		return inputs;
	}


	/**
	 * GenericForm hook. object must be a BillingInfo, or the cast throws ClassCastException.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		BillingInfo billingInfo = (BillingInfo)object;
		return getFormValues(billingInfo);
	}

}
