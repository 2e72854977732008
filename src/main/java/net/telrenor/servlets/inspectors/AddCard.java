/*
 * Registers a new payment method with the Authorize.Net CIM API for the company whose id is in the
 * session's companyId. doGet renders the form prefilled from the request. doPost reads the form
 * into a BillingInfo and validates it. It then creates either a whole customer profile, when the
 * company has no CIM id yet, or just a payment profile under the existing one, and files the
 * resulting payment id under the chosen profile type. Validation and gateway errors collect in one
 * map: an empty map at the end means a redirect, otherwise the form is shown again.
 * getBillingInfo, validateBillingInfo, getJsp, getFormAction and getRedirect are the hooks a
 * subclass overrides to reuse this flow.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.APIUtilities;
import net.authorize.generated.ArrayOfNumericString;
import net.authorize.generated.CreateCustomerPaymentProfileRequest;
import net.authorize.generated.CreateCustomerPaymentProfileResponse;
import net.authorize.generated.CreateCustomerProfileRequest;
import net.authorize.generated.CreateCustomerProfileResponse;
import net.authorize.generated.ErrorResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

/**
 *
 * This servlet handles adding CIM Account's by ISG Inspector's
 *
 */
public class AddCard extends GenericForm {

	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(AddCard.class);

	public static final String COMPANY = "company";
	public static final String BILLING_INFO = "billingInfo";
	protected static final String FIRST_NAME = "firstName";
	protected static final String ADDRESS = "address";
	protected static final String CITY = "city";
	protected static final String STATE = "state";
	protected static final String ZIPCODE = "zipcode";
	protected static final String CC_NUMBER = "creditcardnumber";
	protected static final String CC_EXP_MONTH = "expirationMonth";
	protected static final String CC_EXP_YEAR = "expirationYear";
	protected static final String CCV = "ccv";
	protected static final String ERROR = "error";
	/**
	 * Gateway message code that doPost treats as a duplicate customer profile, taking the merge
	 * path instead of reporting an error.
	 */
	protected static final String DUPLICATE_CIM_ACCOUNT_ERROR = "E00039";
	/**
	 * The only accepted values of the paymentProfileType parameter; the chosen text is also the
	 * key passed to put on the company's payment profiles.
	 */
	public static final String [] PAYMENT_PROFILE_OPTIONS = {"Default Profile",
														  	 "Call Center Profile",
														  	 "Scheduled Payment Profile",
														  	 "TOP Profile"};
	public static final String PAYMENT_PROFILE_TYPE = "paymentProfileType";
	public static final String JSP = "/isg/inspectors/UpdateCard.fjsp";
	public static final String FORM_ACTION = "/isg/inspectors/AddCard";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession(true);

		// Values come from the request, so parameters on a GET prefill the form; nothing is
		// validated or sent to the gateway here.
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		try {
			pi = new PersistenceInterface();
			// Unboxing to long throws NullPointerException when the session has no companyId,
			// before any page is forwarded; the finally block still closes the persistence
			// interface.
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);

			BillingInfo billingInfo = getBillingInfo(values);

			request.setAttribute(COMPANY, company);
			request.setAttribute(BILLING_INFO, billingInfo);
			request.setAttribute("formAction", getFormAction());
			
			request.getRequestDispatcher(getJsp()).forward(request, response);
		}
		finally {
			if(pi != null) {
				pi.close();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		PersistenceInterface pi = null;
		HttpSession session = request.getSession(true);
		try {
			pi = new PersistenceInterface();
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
			BillingInfo billingInfo = getBillingInfo(values);
			// This map also collects the payment profile and gateway errors added below, so this
			// single map decides success or failure at the end.
			Map<String, String> warnings = validateBillingInfo(billingInfo);

			String login = null;
			String transactionKey = null;
			String cimPaymentId = null;
			
			String paymentProfile = request.getParameter(PAYMENT_PROFILE_TYPE);
			// A missing parameter is null and fails this check too, giving the same message.
			if(!Arrays.asList(PAYMENT_PROFILE_OPTIONS).contains(paymentProfile)) {
				warnings.put(ERROR, "* Payment Profile is required");
			}
			
			// The gateway is contacted only when every check passed, so an invalid form never
			// creates a remote profile.
			if(warnings.size() == 0) {
				login = PasswordManager.getInstance().getLogin("recalls", null);
				transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
				// Without a CIM id, one call creates a customer profile together with its first
				// payment profile; with one, only a payment profile is added to it.
				if(company.getCimId() == null) {
					CreateCustomerProfileRequest createCustomerProfileRequest  = CIMRequestTransform.createCustomerProfile(company.getEmail(), billingInfo.getFirstName(), billingInfo.getLastName(), billingInfo, login, transactionKey);
					Object cimResponse = APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", createCustomerProfileRequest, CreateCustomerProfileResponse.class);
					if(cimResponse == null) {
						warnings.put(ERROR, "Unexpected Error Updating Card");
						log.error("Error processing CIM Create Customer Profile Request.  No response from payment gateway");
					}
					else if(cimResponse instanceof ErrorResponse) {
						ErrorResponse errorResponse = (ErrorResponse)cimResponse;
						warnings.put(ERROR, errorResponse.getMessages().getMessage().get(0).getText());
						log.error("Error processing CIM add payment Profile Request: " + errorResponse.getMessages().getResultCode() + " - " + errorResponse.getMessages().getMessage().get(0).getCode() + " " + errorResponse.getMessages().getMessage().get(0).getText());
					}
					else {
						CreateCustomerProfileResponse createCustomerProfileResponse = (CreateCustomerProfileResponse)cimResponse;
						//duplicate cim ID, merge them
						if(!MessageTypeEnum.OK.equals(createCustomerProfileResponse.getMessages().getResultCode()) && DUPLICATE_CIM_ACCOUNT_ERROR.equals(createCustomerProfileResponse.getMessages().getMessage().get(0).getCode())) {
							String existingCIMId  = getCIMIdFromResponse(createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
							log.error("Merging existing cimid " + existingCIMId + " with account " + companyId);
							company.setCimId(existingCIMId);
							cimPaymentId = addCIMPaymentProfile(login, transactionKey, billingInfo, company, "https://api.authorize.net/xml/v1/request.api", warnings);
						}
						//something else went wrong...
						else if(!MessageTypeEnum.OK.equals(createCustomerProfileResponse.getMessages().getResultCode())) {
							warnings.put(ERROR, createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
							log.error("Error processing CIM Create Customer Profile Request: " + createCustomerProfileResponse.getMessages().getResultCode() + " - " + createCustomerProfileResponse.getMessages().getMessage().get(0).getCode() + " -" + createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
						}
						//No errors, set payment ID
						else {
							// On success the response carries the new profile id and the list of
							// payment profile ids created with it; the first entry is taken as
							// this card's payment id.
							company.setCimId(createCustomerProfileResponse.getCustomerProfileId());
							ArrayOfNumericString paymentProfileIds = createCustomerProfileResponse.getCustomerPaymentProfileIdList();
							cimPaymentId = paymentProfileIds.getNumericString().get(0);
						}
					}
				}
				else {
					cimPaymentId = addCIMPaymentProfile(login, transactionKey, billingInfo, company, "https://api.authorize.net/xml/v1/request.api", warnings);
				}
			}

			if(warnings.size() == 0) {
				//when company adds a new profile, need that removed from failed payment list....
				company.getPaymentProfileAttempts().remove(cimPaymentId);
				// The new id is dropped from the last-failed record too, then filed under the
				// chosen profile type.
				company.getPaymentProfileLastFailed().remove(cimPaymentId);
				company.getPaymentProfiles().put(paymentProfile, cimPaymentId);
				session.setAttribute("validPayment", true);
				response.sendRedirect(getRedirect());
				// Flushing commits the redirect to the client before the notification email below
				// is prepared.
				response.flushBuffer();
				
				//need email on added, business rules change if on collections...
				sendCreditCardModificationOnCollectionsAccount(request, company, billingInfo, paymentProfile, true);
			}
			else {
				// On any error the form is shown again with the entered values, the field-keyed
				// errors and the company.
				request.setAttribute("formAction", getFormAction());
				request.setAttribute(BILLING_INFO, billingInfo);
				request.setAttribute(ERROR, warnings);
				request.setAttribute(COMPANY, company);
				request.getRequestDispatcher(getJsp()).forward(request, response);
			}
		}
		finally {
			if(pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Builds an HTML note naming the company, the changing user and role, the last four digits of
	 * the bank account or card, and the profile type. It emails billing only when the changer is
	 * not an employee and the company is in Collections status; otherwise the note is built and
	 * discarded. doPost calls it only after validation passed, which requires at least 8 account
	 * characters or 15 card characters, so the length-minus-4 start index is never negative.
	 */
	protected void sendCreditCardModificationOnCollectionsAccount(HttpServletRequest request, BillableGroup company, BillingInfo billingInfo, String paymentProfile, boolean cardAdded) {
		boolean isEmployee = ServletConstants.getEmployeeRoles().contains(ServletUtility.getUserRole(request));
		String username = (String)request.getSession().getAttribute(ISGServletConstants.USERNAME);
		String userRole = (String)request.getSession().getAttribute("userRole");
		String subject = cardAdded ? "Credit Card Added to Collections Account: " + company.getId() :
							"Credit Card Updated on Collections Account: " + company.getId();
		String html = "Company Info: " + company.getCompanyName() + " / " + company.getContactName() + " / " + company.getId() + "<br/>" +
					  "Change by: " + username + " / " + userRole + "<br/>";
		// Present bank account info selects the bank wording, otherwise the card number is used;
		// for example account number 123456789 yields 6789.
		html += billingInfo.getBankAccountInfo() != null ?  "Bank Account #: " + billingInfo.getBankAccountInfo().getAccountNumber().substring(billingInfo.getBankAccountInfo().getAccountNumber().length() - 4, billingInfo.getBankAccountInfo().getAccountNumber().length()) + "<br/>" :
					    "Card #: " + billingInfo.getCreditCardNumber().substring(billingInfo.getCreditCardNumber().length() - 4, billingInfo.getCreditCardNumber().length()) + "<br/>";
		html += "Payment Profile: " + paymentProfile;
		
		if(!isEmployee && BillableGroup.AccountStatus.Collections.equals(company.getAccountStatus())) {
			SendEmail.sendMandrillHtmlEmail("info@company.example", "info@company.example", SendEmail.getEmailList("billing@company.example"), new ArrayList<String>(), subject, html);
		}
	}

	/**
	 * Helper method that pulls apart Authorize.Net's error message about a duplicate CIM account and pulls out the existing CIMID.
	 */
	public static String getCIMIdFromResponse(String response) {
		String cimID = null;
		// Splits on single spaces and returns the first token that parses as a long, or null if
		// none does. For "record 4401 exists" the tokens are record, 4401 and exists, so 4401 is
		// returned. A token with attached punctuation such as "4401." fails to parse and is
		// skipped, and a null message throws NullPointerException.
		String[] splitResponse = response.split(" ");
		for(String split : splitResponse) {
			boolean isANumber = true;
			try {
			    Long.parseLong(split);
			}
			catch(NumberFormatException e) {
			  isANumber = false;
			}
			if(isANumber) {
				cimID = split;
				break;
			}
		}

		return cimID;
	}

	protected Map<String, String> validateBillingInfo(final BillingInfo billingInfo) {
		// Each failing field adds one message under its form key, so a field reports at most one
		// error. A card number must have exactly 15 or 16 characters, so 14 fails. Month and year
		// share one message under the year key, and only presence and length are checked, not
		// digits or dates.
		final Map<String, String> errors = new HashMap<String, String>();
		if(!ValidationUtility.isValidString(billingInfo.getFirstName())) {
			errors.put(FIRST_NAME, "* Name is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getAddress())) {
			errors.put(ADDRESS, "* Address is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getCity())) {
			errors.put(CITY, "* City is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getState())) {
			errors.put(STATE, "* State is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getZipcode())) {
			errors.put(ZIPCODE, "* Zipcode is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getCreditCardNumber())) {
			errors.put(CC_NUMBER, "* Credit Card Number is required");
		}
		else if(billingInfo.getCreditCardNumber().length() != 16 && billingInfo.getCreditCardNumber().length() != 15) {
			errors.put(CC_NUMBER, "*Credit Card Number must be 16 digits, or 15 if American Express.  Do not enter dashes or any special characters");
		}
		if((!ValidationUtility.isValidString(billingInfo.getExpirationDateMonth())) || (!ValidationUtility.isValidString(billingInfo.getExpirationDateYear()))) {
			errors.put(CC_EXP_YEAR, "* Month and Year of Credit Card Expiration Date Required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getCcv())) {
			errors.put(CCV, "* CCV Required");
		}
		return errors;
	}

	protected BillingInfo getBillingInfo(final Map<String, Object> values) {
		final BillingInfo billingInfo = new BillingInfo();
		billingInfo.setFirstName((String)values.get(FIRST_NAME));
		// The last name is always empty; the whole name travels as the first name.
		billingInfo.setLastName("");
		billingInfo.setAddress((String)values.get(ADDRESS));
		billingInfo.setCity((String)values.get(CITY));
		billingInfo.setState((String)values.get(STATE));
		billingInfo.setZipcode((String)values.get(ZIPCODE));
		billingInfo.setCreditCardNumber((String)values.get(CC_NUMBER));
		billingInfo.setExpirationDateMonth((String)values.get(CC_EXP_MONTH));
		billingInfo.setExpirationDateYear((String)values.get(CC_EXP_YEAR));
		billingInfo.setCcv((String)values.get(CCV));
		return billingInfo;
	}

	/**
	 * Adds one payment profile under the company's current CIM id and returns its id. On failure
	 * it returns null after writing the reason into warnings, and doPost relies on warnings rather
	 * than the null to detect failure. Any non-null response that is not a
	 * CreateCustomerPaymentProfileResponse is cast to ErrorResponse.
	 */
	@SuppressWarnings("unchecked")
	private String addCIMPaymentProfile(String login, String transactionKey, BillingInfo billingInfo, BillableGroup company, String url, Map<String, String> warnings) {
		CreateCustomerPaymentProfileRequest createPaymentProfileRequest = CIMRequestTransform.createPaymentProfile(billingInfo, company.getCimId(), login, transactionKey);
		Object response = APIUtilities.sendRequest(url, createPaymentProfileRequest, CreateCustomerPaymentProfileResponse.class);
		String paymentId = null;
		ErrorResponse errorResponse = null;
		CreateCustomerPaymentProfileResponse createPaymentProfileResponse = null;
		if(response instanceof CreateCustomerPaymentProfileResponse) {
			createPaymentProfileResponse = (CreateCustomerPaymentProfileResponse)response;
		}
		
		if(response == null) {
			warnings.put(ERROR, "Unexpected Error Updating Card");
			log.error("Error processing CIM update payment Profile Request.  No response from payment gateway");
		}
		else if(createPaymentProfileResponse == null) {
			errorResponse = (ErrorResponse)response;
			warnings.put(ERROR, errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" + errorResponse.getMessages().getResultCode() + " " + errorResponse.getMessages().getMessage().get(0).getCode() + " " + errorResponse.getMessages().getMessage().get(0).getText());
		}
		else if(!MessageTypeEnum.OK.equals(createPaymentProfileResponse.getMessages().getResultCode())) {
			warnings.put(ERROR, createPaymentProfileResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" +createPaymentProfileResponse.getMessages().getResultCode() + " " + createPaymentProfileResponse.getMessages().getMessage().get(0).getCode() + " " + createPaymentProfileResponse.getMessages().getMessage().get(0).getText());
		}
		else {
			log.info("Add Payment Profile Response - " + createPaymentProfileResponse.getValidationDirectResponse());
			paymentId = createPaymentProfileResponse.getCustomerPaymentProfileId();
		}

		return paymentId;
	}
	
	/**
	 * Page that doGet and doPost forward to; AddBankAccount supplies its own.
	 */
	protected String getJsp(){
		return JSP;
	}
	
	/**
	 * Target of a successful post; AddBankAccount does not override it, so both flows return to
	 * the same page.
	 */
	protected String getRedirect(){
		return "/isg/inspectors/ManagePaymentMethod";
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

	/**
	 * Form action set as a request attribute on every render; AddBankAccount overrides it so its
	 * form posts back to its own servlet.
	 */
	protected String getFormAction(){
		return FORM_ACTION;
	}
}
