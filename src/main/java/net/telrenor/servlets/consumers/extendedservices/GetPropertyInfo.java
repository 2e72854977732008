/*
 * Signs a consumer up for a monthly-billed service linked to a residential property. On GET it
 * loads the service and property by id and refuses signup once the policy is more than the
 * service's grace period past expiration; otherwise it prefills the form from the property and
 * forwards to the form page. On POST it validates the input and checks that the username is free,
 * then builds the account. It charges the card at once only if the policy has already expired,
 * creates a payment-gateway customer profile that drives the monthly billing, saves the account
 * with its login user, emails the service's signup message and forwards to the confirmation page.
 * Any error re-renders the form with the entered values and an error map.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.authorize.APIUtilities;
import net.authorize.aim.AIMInterface;
import net.authorize.aim.AIMTransactionRequest;
import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ArrayOfNumericString;
import net.authorize.generated.CreateCustomerProfileRequest;
import net.authorize.generated.CreateCustomerProfileResponse;
import net.authorize.generated.ErrorResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.authorize.transform.AIMTransform;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.controllers.recallchek.ExtendedServicesController;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.inspectors.AddCard;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CCMonthSelect;
import net.rws.common.html.CCYearSelect;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Signup form for an extended service where a monthly cost is charged for enrollment.
 * The consumer must sign up for the plan within the service's grace period after the
 * expiration of the policy.
 * <p>Query String Params Accepted:
 * 	long propertyId: the ID of the property to get info from (for prefilling out data)
 *  long serviceFor: the id of the ExtendedService.
 * @see ExtendedService
 *
 */

public class GetPropertyInfo extends GenericForm 
{
	private static final long serialVersionUID = -5991879594336848116L;
	private static Logger log = Logger.getLogger(GetPropertyInfo.class);
	//Customer Names
	public final static String CUSTOMER = "customer";
	/**
	 * Form field keys. getPossibleElements, getBillingInfo, getExtendedServiceAccount and
	 * setValuesFromProperty all look values up by these strings, so a renamed key must change in
	 * every one of them.
	 */
	public final static String FIRST_NAME = "firstName";
	public final static String LAST_NAME = "lastName";
	public final static String EMAIL = "email";
	public final static String PHONENUMBER = "phonenumber";
	public final static String ADDRESS = "address";
	public final static String ZIPCODE = "zipcode";
	public final static String CITY = "city";
	public final static String STATE = "state";
	//User Credentials
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	public final static String CONFIRM_PASSWORD = "confirmPassword";
	//Service Signup
	public final static String 	SERVICE_NAME = "serviceName";
	public final static String PRICE = "price"; 
	//Billing Info
	public final static String BILLING_FIRST_NAME = "billingFirstName";
	public final static String BILLING_LAST_NAME = "billingLastName";
	public final static String BILLING_ADDRESS = "billingAddress";
	public final static String BILLING_ZIPCODE = "billingZipcode";
	public final static String BILLING_CITY = "billingCity";
	public final static String BILLING_STATE = "billingState";
	public final static String CC_NUMBER = "creditcardnumber";
	public final static String CC_EXP_MONTH = "expirationMonth";
	public final static String CC_EXP_YEAR= "expirationYear";
	public final static String CCV = "ccv";
	/**
	 * Compared with the first message code of a non-OK create-profile response, to tell an
	 * existing profile apart from other failures.
	 */
	private final static String DUPLICATE_CIM_ACCOUNT_ERROR = "E00039";	//error code from AuthorizeDotNet
	//Servlet attributes
	private final static String CONFIRMATION = "confirmation";
	/**
	 * Has the same string value as USERNAME, so the confirmation page reads the account email
	 * under the "username" request attribute.
	 */
	private final static String USER = "username";
	//Misc
	public static final String FORM_NAME = "getPropertyInfo";
	/**
	 * URL the rendered form posts back to; setRequiredAttributes receives it for both GET and POST
	 * rendering.
	 */
	public static final String 	FORM_ACTION = "/isg/signup/extendedservices/GetPropertyInfo";
	public static final String 	JSP = "/isg/signup/extendedservices/GetPropertyInfo.jsp";
	/**
	 * Page shown only after the account is saved and the signup email is sent.
	 */
	public static final String 	CONFIRMATION_JSP = "/isg/signup/extendedservices/SignupConfirmation.jsp";
	

	
	
	/**
	 * Prefills the signup form. Both query parameters must be present and non-zero, and both
	 * records must exist; otherwise the method returns without forwarding, which leaves the
	 * response empty.
	 */
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
	{
		Map<String,String> errors = new HashMap<String, String>();
		Map<String,Object> valuesMap = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		long serviceFor = 0;
		long propertyId = 0;
		// Read before the presence check, but parsed only after it, so a missing key never reaches
		// parseLong.
		String propertyIdString = (String) valuesMap.get("propertyId");
		if (!valuesMap.containsKey("serviceFor") || !valuesMap.containsKey("propertyId"))
			return;
		// A malformed number is only logged and leaves the value at 0, and the check below turns
		// that into an early return.
		try{ 
			serviceFor =  Long.parseLong((String) valuesMap.get("serviceFor")); 
			propertyId = Long.parseLong(propertyIdString);
			}
			catch(NumberFormatException e){
			log.warn(e,e);
		}
		if (serviceFor == 0 || propertyId == 0)
			return;
		
		//get ExtendedService and ResidentialProperty info, prefill in values
		try {
			// The same "recalls" name is used in doPost and for the gateway credentials.
			pi = new PersistenceInterface("recalls");
			ExtendedService service = DatabaseRoutines.getObjectById(pi, serviceFor,ExtendedService.class);
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			if (service == null || property == null)
				return;
			//check to make sure they are in grace period, if past grace period, don't allow user to sign up
			if (new DateTime().minusDays(service.getSignupGracePeriod()).toDate().after(Product.getExpirationDate(property.getProduct(service.getServiceId()))))
			{
				errors.put("error","<br/><br/>You are no longer eligble to signup for this service." +
					" The signup must be completed within " + service.getSignupGracePeriod() + " days of" +
					" the expiration of your policy which expired on " + FormatUtility.getDateString(Product.getExpirationDate(property.getProduct(service.getServiceId()))) + ".");
				// A non-empty error map sends the request to the generic form page below instead
				// of the signup JSP.
				request.setAttribute("error", errors);
			}
			else
			{
				// Name and price go into hidden fields, so they come back with the POST and appear
				// on the confirmation page.
				valuesMap.put(SERVICE_NAME, service.getName());
				valuesMap.put(PRICE, "" + service.getCost());
				setValuesFromProperty(pi, property, valuesMap);
				setValuesAttribute(request, valuesMap);
				setInputsAttribute(request, null);
			}
		} 
		catch (Exception e) {
			// Exceptions are only logged, and errors stays empty, so the signup JSP is still
			// forwarded to with whatever attributes were set before the failure.
			log.error(e,e);
		}
		finally{
			if (pi != null) pi.close();
		}
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
		
		
		// Forwards to the signup form when GET found no errors, and to the generic form page when
		// the grace-period check added one.
		if (errors.size() == 0)
			request.getRequestDispatcher(JSP).forward(request, response);
		else
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Runs the signup. Each stage runs only while the error map is empty: input validation, then
	 * username check, then payment and profile creation, then save. Any error, or an exception,
	 * falls through to the form re-render at the end.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		Map<String,String> errors = new HashMap<String, String>();
		Map<String,Object> valuesMap = getValuesMap(request, errors);
		// Set only just before the confirmation forward, so the form re-render at the end is
		// skipped; despite the name, that step is a forward.
		boolean sentRedirect = false;
		ExtendedServiceAccount customer = null;
		// Uses the overridden validateInput, so a password mismatch stops the request here before
		// any database or gateway work.
		errors.putAll(validateInput(valuesMap, null));
		if (errors.size() == 0)
		{
			PersistenceInterface pi = null;
			try{
				pi = new PersistenceInterface("recalls");
				//validate username, if its taken return, else continue
				errors.putAll(validateUser((String)valuesMap.get(USERNAME),pi));
				if (errors.size() == 0)
				{
					//Process payment
					Transaction transaction = null;
					BillingInfo billingInfo = getBillingInfo(valuesMap);
					// The service id comes from the hidden serviceFor field; a parse failure lands
					// in the catch block as a generic error.
					ExtendedService service = DatabaseRoutines.getObjectById(pi,Long.parseLong((String)valuesMap.get("serviceFor")),ExtendedService.class);
					ResidentialProperty property = null;
					customer = getExtendedServiceAccount(valuesMap);
					// The built account carries a stub property that holds only the id; it is
					// replaced with the loaded entity so the product and expiration lookups below
					// work.
					property = DatabaseRoutines.getObjectById(pi, customer.getReferringProperty().getId(), ResidentialProperty.class);
					customer.setReferringProperty(property);
					customer.setExtendedService(service);
					// kept for the payment step (GetPaymentInfo) until the signup is done
					request.getSession().setAttribute(CUSTOMER, customer);
					request.getSession().setAttribute("propertyId", property.getId());
					// createCIMAccount copies this price into the recurring billing amount.
					billingInfo.setPrice(service.getCost());
					Date policyExpiration = FormatUtility.adjustDateBeginningOfDay(Product.getExpirationDate(property.getProduct(service.getServiceId())));
					// Decides the billing timing. If the policy has expired, the card is charged
					// now and monthly billing starts a month out. If not, nothing is charged now
					// and billing starts at the expiration date.
					boolean isExpired = (policyExpiration.before(new Date()));
					if (isExpired)
						transaction = processPayment(pi,errors, billingInfo,customer.getExtendedService().getCost());		
					// If the policy has not expired, errors is still empty here because nothing
					// has added to it since the username check, so the profile is always created.
					// If it has expired, the profile is created only when the payment added no
					// error.
					if (errors.size() == 0 || !isExpired)
						createCIMAccount(pi,errors, billingInfo, customer, transaction, policyExpiration);
					if (errors.size() == 0)
					{
						//save new Customer(ExtendedServiceAccount)
						log.info("Creating Extened Service Account");
						// The login user takes the account's username and password, with a fixed
						// role string.
						User user = new User();
						user.setUserName(customer.getUsername());
						user.setPassword(customer.getPassword());
						user.setRole("extendedServiceAccount");
						customer.setUser(user);
						// A transaction exists only when a charge was made. It is tied to the
						// default payment profile that createCIMAccount set, and added to the
						// billing history.
						if (transaction != null)
						{
							transaction.setPaymentProfileId(customer.getRecurringBillingProfile().getDefaultPaymentProfile());
							customer.getRecurringBillingProfile().getTransactions().add(transaction);
						}
						// Both save and close must return true. A new PersistenceInterface then
						// reloads the account by id, so the email is built from the stored
						// records; the finally block closes this new instance.
						if (pi.save(customer) && pi.close())
						{
							//send marketing email associated with the service
							pi = new PersistenceInterface("recalls");
							customer = DatabaseRoutines.getObjectById(pi, customer.getId(), ExtendedServiceAccount.class);
							// The subject and body are the service's templates, with wildcards
							// filled from the referring property, the service id and the customer
							// email.
							ExtendedServicesController.sendEmail(customer.getExtendedService().getMarketingEmail(), customer.getEmail(), 
									ExtendedServicesController.setWildCards(customer.getExtendedService().getSignupEmailSubject(), customer.getReferringProperty(), customer.getExtendedService().getId(), customer.getEmail(),null), 
									ExtendedServicesController.setWildCards(customer.getExtendedService().getSignupEmail(), customer.getReferringProperty(), customer.getExtendedService().getId(), customer.getEmail(),null));
							sentRedirect = true;
							// The session keys are cleared only on this success path; on any
							// failure they stay in the session.
							request.getSession().removeAttribute(CUSTOMER);
							request.getSession().removeAttribute("propertyId");
							// The confirmation page receives the email, the password, the account
							// id as confirmation number and the service name.
							request.setAttribute(USER, customer.getEmail());
							request.setAttribute(PASSWORD, customer.getUser().getPassword());
							request.setAttribute(CONFIRMATION, customer.getId());
							request.setAttribute(SERVICE_NAME, valuesMap.get(SERVICE_NAME));
							request.getRequestDispatcher(CONFIRMATION_JSP).forward(request, response);
						}
						else
						{
							// At this point the gateway profile exists but the account row was not
							// stored, so the profile id and contact details are logged to match
							// them by hand.
							log.error("Error saving Extended Service Account signup to DB.  CIM Profile " + 
									customer.getRecurringBillingProfile().getCIMId() + " created.  " + 
									"Customer name " + customer.getFirstName() + " " + customer.getLastName() + " Phone Number: " + customer.getPhoneNumber() +" Email: " + customer.getEmail() + " Referring PropertyId: " + (customer.getReferringProperty() != null ? customer.getReferringProperty().getId() : 0));
							errors.put("error", "*An unexpected error occurred.  Tech Support has been notified.");
						}
					}
				}
			}
			catch(Exception e){
				log.error(e,e);
				// The extra log is written only when no earlier error was recorded and the account
				// already holds a billing profile, which means the failure came after the gateway
				// step.
				if (errors.size() == 0 && customer != null && customer.getRecurringBillingProfile() != null)
					log.error("Error saving Extended Service Account signup to DB.  CIM Profile " + 
										customer.getRecurringBillingProfile().getCIMId() + " created.  " + 
										"Customer name " + customer.getFirstName() + " " + customer.getLastName() + " Phone Number: " + customer.getPhoneNumber() +" Email: " + customer.getEmail() + " Referring PropertyId: " + (customer.getReferringProperty() != null ? customer.getReferringProperty().getId() : 0));
				// Replaces any earlier "error" message with this generic one.
				errors.put("error", "*An unexpected error has occurred");
					}
			finally{
				if (pi != null) pi.close();
				}
		}
		// Re-renders the form with the submitted values and the error map, so the user can correct
		// the input and submit again.
		if (!sentRedirect)
		{
			log.info("Errors Getting/Processing Payment Info");
			request.setAttribute("error", errors);
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
			setInputsAttribute(request, null);
			setValuesAttribute(request, valuesMap);
			request.getRequestDispatcher(JSP).forward(request, response);			
		}
	}
	
	/**
	 * Prefills the form from the property. Only the first parsed client email is used, both as the
	 * email field and as the suggested username.
	 */
	@SuppressWarnings("unchecked")
	private void setValuesFromProperty(PersistenceInterface pi,ResidentialProperty property,Map<String,Object> values)
	{
		// If the list is empty, email is set to null and no username is suggested.
		List<String> clientEmails =  SendEmail.getEmailList(property.getClientEmails());
		values.put("propertyId", property.getId());
		values.put(ADDRESS, property.getStreet());
		values.put(CITY, property.getCity());
		values.put(EMAIL,(clientEmails.size() > 0 ? clientEmails.get(0) : null));
		values.put(FIRST_NAME, property.getFirstName());
		values.put(LAST_NAME, property.getLastName());
		values.put(PHONENUMBER, property.getPhoneNumber());
		values.put(STATE, property.getState());
		values.put(ZIPCODE, property.getZipcode());
		if (clientEmails.size() > 0)
		{
			String email = clientEmails.get(0);
			// The email is offered as the username only if it is not already taken; otherwise
			// USERNAME is null and the user must choose one.
			values.put(USERNAME, (validateUser(email,pi).size() == 0 ? email : null));
		}
			
	}
	
	/**
	 * Builds an unsaved account from the form values. parseLong throws if propertyId is missing or
	 * not numeric. A propertyId of 0 leaves the account without a referring property.
	 */
	private ExtendedServiceAccount getExtendedServiceAccount(Map<String,Object> values)
	{
		ExtendedServiceAccount customer = new ExtendedServiceAccount();
		ResidentialProperty property = new ResidentialProperty();
		long propertyId = Long.parseLong((String) values.get("propertyId"));
		customer.setStreet((String) values.get(ADDRESS));
		customer.setCity((String) values.get(CITY));
		customer.setEmail((String) values.get(EMAIL));
		customer.setFirstName((String) values.get(FIRST_NAME));
		customer.setLastName((String) values.get(LAST_NAME));
		customer.setPhoneNumber((String) values.get(PHONENUMBER));
		customer.setState((String) values.get(STATE));
		customer.setZipcode((String) values.get(ZIPCODE));
		customer.setUsername((String) values.get(USERNAME));
		customer.setPassword((String) values.get(PASSWORD));
		if (propertyId != 0)
		{
			// The property holds only its id; doPost replaces it with the loaded entity.
			property.setId(propertyId);
			customer.setReferringProperty(property);
		}
		return customer;
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,	HttpServletRequest request) 
	{
		return null;
	}
	
	/**
	 * Extends GenericForm's validation with a check that the password and its confirmation match.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values,	Object inputConditions) 
	{
		Map<String,String> errors = super.validateInput(values, inputConditions);
		
		// The match is checked only when neither field already has an error, so the comparison
		// runs only on values that passed the generic checks.
		if (!errors.containsKey(PASSWORD) && !errors.containsKey(CONFIRM_PASSWORD))
		{
			// A mismatch is reported under the PASSWORD key, so the message shows beside the first
			// password field.
			if (!values.get(PASSWORD).equals(values.get(CONFIRM_PASSWORD)))
				errors.put(PASSWORD, "*Passwords must match");
		}
		return errors;
	}
	
	/**
	 * Username must be unique, if it is not, this method will return an non-zero size error map
	 * @param username
	 * @param pi
	 * @return errors
	 */
	@SuppressWarnings("unchecked")
	private Map<String,String> validateUser(String username,PersistenceInterface pi)
	{
		Map<String,String> errors = new HashMap<String, String>();
		// The only possible error is under the USERNAME key, so callers can merge this map
		// straight into the form errors.
		if (!RecallUtility.isUserNameAvailable(pi, username))
			errors.put(USERNAME, "*Username in use. Please choose a different one");
		return errors;
	}
	
	/**
	 * Creates a CIM customer profile for the billing info and fills in the account's recurring billing profile.
	 * If the profile could not be created, errors will be added to the map which
	 * will get tagged to the request later.
	 * @param pi
	 * @param errors
	 * @param billingInfo
	 * @param account
	 * @param transaction the initial charge, or null if billing starts at the policy expiration
	 * @param policyExpirationDate
	 */
	public static void createCIMAccount(PersistenceInterface pi,Map<String,String> errors, BillingInfo billingInfo, ExtendedServiceAccount account,Transaction transaction, Date policyExpirationDate)
	{
		CreateCustomerProfileRequest request = null;
		Object response = null; 
		// The gateway login and transaction key are taken from the "recalls" credentials and sent
		// inside the request.
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		
		//Create CIM Account 
		request = 	CIMRequestTransform.createCustomerProfile(billingInfo.getEmail(), billingInfo.getFirstName(),
												billingInfo.getLastName(),billingInfo, login, transactionKey);
		// The result is null, an ErrorResponse or a CreateCustomerProfileResponse, and each case
		// is handled separately below.
		response = APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", request, CreateCustomerProfileResponse.class);
		if (response == null){
			errors.put("error","Unexpected Error Creating Payment Profile");
			log.error("Error processing CIM Create Customer Profile Request.  No response from payment gateway");
		}
		else if (response instanceof ErrorResponse){
			ErrorResponse errorResponse = (ErrorResponse) response;
			// The first gateway message text is shown to the user as is.
			errors.put("error",errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM add payment Profile Request" + 
					errorResponse.getMessages().getResultCode() + " " +
					errorResponse.getMessages().getMessage().get(0).getCode() + " " +
					errorResponse.getMessages().getMessage().get(0).getText());
		}
		else
		{
			CreateCustomerProfileResponse createCustomerProfileResponse = (CreateCustomerProfileResponse) response;
			ArrayOfNumericString paymentProfileIds;
			ExtendedService service = account.getExtendedService();;
			String customerProfileId = null;
			String paymentProfileId = null;
			// A non-OK result is split in two. The duplicate-profile code reuses the existing
			// profile; any other code becomes a user-facing error.
			if (!MessageTypeEnum.OK.equals(createCustomerProfileResponse.getMessages().getResultCode()))
			{
				//CIM id already exists, reuse the default payment profile stored for that CIM id
				if (DUPLICATE_CIM_ACCOUNT_ERROR.equals(createCustomerProfileResponse.getMessages().getMessage().get(0).getCode()))
				{
					// The existing profile id is taken from the message text, and the default
					// payment profile comes from the billing row already stored locally for that
					// id; the first row found is used.
					customerProfileId = AddCard.getCIMIdFromResponse(createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
					paymentProfileId = (String) pi.getSession().createSQLQuery("select defaultpaymentprofile from recurringbillingprofile where cimid = :cimId").setParameter("cimId", customerProfileId).list().get(0);
				}
				else
				{
					errors.put("error", createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
					log.error("Error processing CIM Create Customer Profile Request" + 
							createCustomerProfileResponse.getMessages().getResultCode() + " " +
							createCustomerProfileResponse.getMessages().getMessage().get(0).getCode() + " " +
							createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
				}
			}
			else
			{
				// On success, the first payment profile id in the returned list becomes the
				// default one.
				paymentProfileIds = createCustomerProfileResponse.getCustomerPaymentProfileIdList();
				paymentProfileId = paymentProfileIds.getNumericString().get(0);
				customerProfileId= createCustomerProfileResponse.getCustomerProfileId();
			}
			// The id stays null only on the non-duplicate error branch, and then the account's
			// billing profile is left untouched.
			if (customerProfileId != null)
			{
				// Fills in the profile object the account already holds, so the account must carry
				// a non-null RecurringBillingProfile before this call.
				RecurringBillingProfile recurringBillingProfile = account.getRecurringBillingProfile();
				recurringBillingProfile.setAmount(billingInfo.getPrice());
				recurringBillingProfile.setCIMId(customerProfileId);
				recurringBillingProfile.setDefaultPaymentProfile(paymentProfileId);
				recurringBillingProfile.setDescription(service.getName());
				recurringBillingProfile.setProfileName(service.getName());
				// Today is the start date when a charge was made; the no-charge branch below
				// overwrites it.
				recurringBillingProfile.setStartDate(new Date());
				recurringBillingProfile.setBillingInterval("Monthly");
				// No upfront charge: both the start date and the first bill fall on the policy
				// expiration date.
				if (transaction == null)
				{
					log.info("Policy expires on " + policyExpirationDate + ". Setting next billing date to policy expiration");
					recurringBillingProfile.setStartDate(policyExpirationDate);
					recurringBillingProfile.setNextBillingDate(policyExpirationDate);
				}
				else
					recurringBillingProfile.setNextBillingDate(FormatUtility.adjustDateBeginningOfDay(new DateTime().plusMonths(1).toDate()));
				account.setRecurringBillingProfile(recurringBillingProfile);
			}
		}
		// Reached when the card was charged but no profile was set up; this method only logs the
		// transaction id.
		if (errors.size() > 0 && transaction != null)
			log.error("Error Creating CIM account for " + billingInfo.getFirstName() + " " + billingInfo.getLastName() +". Credit Card Charged for Transction " + transaction.getTransactionId() + " should be voided.");
		}
	
	
	/**
	 * Charges the amount once through the gateway. It returns a Transaction on the approved or
	 * held codes and null otherwise, with an error message put in the map for each failure case.
	 */
	public static Transaction processPayment(PersistenceInterface pi,Map<String,String> errors,BillingInfo billingInfo, float amount)
	{
		Transaction transaction = null;
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		
		//Create AIM request
		AIMTransactionRequest aimRequest = AIMTransform.createAIMRequest(login, 
				 transactionKey, 
				 billingInfo, 
				 FormatUtility.formatPrice(amount,2));
		//Send payment
		AIMTransactionResponse response = AIMInterface.sendPayment("https://secure.authorize.net/gateway/transact.dll",aimRequest);
		// A null response means the gateway could not be reached; the method returns null with a
		// retry message.
		if (response == null)
		{
			log.error("Got null response from payment gateway.  Error occurred connecting");
			errors.put("error","An unexpected error occurred.  Please try resubmitting.");				
		}
		else if (!"1".equals(response.getResponseCode()) && !"4".equals(response.getResponseCode())) //error
		{
			// A decline and an error code both show the gateway's outcome to the user. Any other
			// code, including null, gets the generic retry message.
			if ("2".equals(response.getResponseCode())) //decline error
			{
				log.warn("Error processing payment: DECLINED");				
				errors.put("error","Unable to process transaction: Declined"); 
			}
			else if ("3".equals(response.getResponseCode())) //error
			{
				log.warn("Error processing payment: " + response.getResponseReasonText());				
				errors.put("error","Unable to process transaction: " + response.getResponseReasonText());
			}
			else //null or unknown response code
			{
				log.error("Invalid Response Code from Payment Gateway: " + response.getResponseCode());				
				errors.put("error","An unexpected error occurred.  Please try resubmitting.");
			}
		}
		else //approved or on hold
		{
			log.info("Transaction ID: " + response.getTransactionId());
			String transactionId = response.getTransactionId();
			// Built for both success codes and recorded with status "Approved" either way. The
			// card type and account number come from the gateway response, not from the form.
			transaction = new Transaction();
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setTransactionDate(new Date());
			transaction.setTransactionId(transactionId);
			transaction.setCardType(response.getCardType());
			transaction.setCardNumber(response.getAccountNumber());
		}
		return transaction;
	}
	
	/**
	 * Copies the billing and card fields from the form into a new BillingInfo. The price is set
	 * later by doPost.
	 */
	protected BillingInfo getBillingInfo(Map<String,Object> values)
	{
		BillingInfo billingInfo = new BillingInfo(); 
		billingInfo.setAddress((String) values.get(BILLING_ADDRESS));
		billingInfo.setCcv((String) values.get(CCV));
		billingInfo.setCity((String) values.get(BILLING_CITY));
		billingInfo.setCreditCardNumber((String) values.get(CC_NUMBER));
		billingInfo.setExpirationDateMonth((String) values.get(CC_EXP_MONTH));
		billingInfo.setExpirationDateYear((String) values.get(CC_EXP_YEAR));
		billingInfo.setFirstName((String) values.get(BILLING_FIRST_NAME));
		billingInfo.setLastName((String) values.get(BILLING_LAST_NAME));
		billingInfo.setState((String) values.get(BILLING_STATE));
		billingInfo.setZipcode((String) values.get(BILLING_ZIPCODE));
		return billingInfo;
	}
	

	/**
	 * Declares every field in display order; GenericForm uses this list for rendering and for the
	 * base validation. Each entry holds the validation rule and two messages.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) 
	{
		List<Element> inputs = new ArrayList<Element>();
		// The hidden, required fields carry the ids, service name and price from the GET prefill
		// to the POST, so a POST without them fails validation.
		inputs.add(new Hidden("propertyId","",true,Input.Validation.INTEGER,"",""));
		inputs.add(new Hidden("serviceFor","",true,Input.Validation.INTEGER,"",""));
		inputs.add(new Hidden(SERVICE_NAME,"",true,Input.Validation.STRING,"",""));
		inputs.add(new Hidden(PRICE,"",true,Input.Validation.CURRENCY,"",""));
		inputs.add(new Element("Property Info:"));
		Input input = new Text(FIRST_NAME,"First Name:",true,Input.Validation.STRING,"*First Name Required","*First Name Required");
		((List) inputs).add(input);
		input = new Text(LAST_NAME,"Last Name:",true,Input.Validation.STRING,"*Last Name Required","*Last Name Required");
		((List) inputs).add(input);
		input = new Text(EMAIL,"Email:",true,Input.Validation.EMAIL,"*Email Required","*Email Required");
		((List) inputs).add(input);
		input = new Text(PHONENUMBER,"Phone Number:",true,Input.Validation.PHONE,"*Phone Number Required in DDD-DDD-DDDD format","*Phone Number Required in DDD-DDD-DDDD format");
		((List) inputs).add(input);
		input = new Text(ADDRESS,"Address:",true,Input.Validation.STRING,"*Address Required","*Address Required");
		((List) inputs).add(input);
		input = new Zipcode(ZIPCODE,"Zipcode:",true,FORM_NAME);
		((List) inputs).add(input);
		input = new Text(CITY,"City:",true,Input.Validation.STRING,"*City Required","*City Required");
		((List) inputs).add(input);		
		input = new Text(STATE,"State:",true,Input.Validation.STATE,"*State Required","*State Required");
		((List) inputs).add(input);
		input = new Text(USERNAME,"Username:",true,Input.Validation.STRING,"*Username Required","*Username Required");
		((List) inputs).add(input);		
		input = new Password(PASSWORD,"Password:",true,"*Password Required","*Password Must be more than 5 characters");
		((List) inputs).add(input);
		input = new Password(CONFIRM_PASSWORD,"Confirm Password:",true,"*Confirm your Password","*Password must be more than 5 characters");
		((List) inputs).add(input);
		inputs.add(new Element("<br/>"));
		inputs.add(new Element("Billing Info:"));
		// Optional checkbox that calls updateBillingInfo on click; the server reads no value from
		// it.
		input = new CheckBox("sameAddress","Same as Property Info?");
		input.getAttributes().put("onClick","updateBillingInfo()");
		((List) inputs).add(input);
		input = new Text(BILLING_FIRST_NAME,"First Name:",true,Input.Validation.STRING,"*First Name on Card Required","*First Name on Card Required");
		((List) inputs).add(input);
		input = new Text(BILLING_LAST_NAME,"Last Name:",true,Input.Validation.STRING,"*Last Name on Card Required","*Last Name on Card Required");
		((List) inputs).add(input);
		input = new Text(BILLING_ADDRESS,"Billing Address:",true,Input.Validation.STRING,"*Billing Address Required","*Billing Address Required");
		((List) inputs).add(input);
		input = new Zipcode(BILLING_ZIPCODE,"Billing Zipcode:",true,FORM_NAME);
		((List) inputs).add(input);
		input = new Text(BILLING_CITY,"Billing City:",true,Input.Validation.STRING,"*Billing City Required","*Billing City Required");
		((List) inputs).add(input);
		input = new Text(BILLING_STATE,"Billing State:",true,Input.Validation.STRING,"*Billing State Required","*Billing State Required");
		((List) inputs).add(input);
		// The card number is checked with the credit-card rule; its second message gives the
		// expected length and format.
		input = new Text(CC_NUMBER,"Credit Card Number:",true,Input.Validation.CC,"*Card Number Required","*Must be 15 or 16 Characters. No dashes or spaces.");
		((List) inputs).add(input);
		inputs.add(new CCMonthSelect(CC_EXP_MONTH,"Credit Card Month:",true,Input.Validation.INTEGER,"*Card Expiration Required","*Month required as a number"));
		inputs.add(new CCYearSelect(CC_EXP_YEAR,"Credit Card Year:",true,Input.Validation.INTEGER,"*Card Expiration Required","*Card Expiration Required"));
		input = new Text(CCV,"CCV:",true,Input.Validation.STRING,"*CCV Required","*CCV Required");
		((List) inputs).add(input);
		// The submit button spans two columns, so it sits across both the label and input columns
		// of the form.
		input = new Submit("submitButton","Accept Terms and Finish Enrollment");
		input.setColspan(2);
		((List) inputs).add(input);
		return inputs;
	}
	
}
