package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CCMonthSelect;
import net.rws.common.html.CCYearSelect;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class AddCard extends GenericForm {
	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(AddCard.class);	
	
	// names of the form parameters
	protected static final String PAYMENT_PROFILE = "paymentProfile";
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
	
	public static final String FORM_ACTION = "/isg/admin/leads/recipients/AddCard";
	public static final String FORM_NAME = "AddCard";
	
	public static final String HEADER = "Add Card";
	public static final String DEFAULT_PROFILE = "Default Profile";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String,Object> values = getValuesMap(request, new HashMap<String,String>());
		
		
		// getting the recipient id for header link.  not part of form input list
		long leadRecipientId = Long.parseLong((String) values.get("id"));
		
		// this sets the default choice of Payment Profiles
		values.put(PAYMENT_PROFILE, DEFAULT_PROFILE); // this sets the default payment profile
		setValuesAttribute(request, values); // sets the values map as a request attribute 
		
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, getHeader(leadRecipientId)); // sets all the required attributes of the form
		setInputsAttribute(request, null);

		// forward to the jsp
        RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
        dispatcher.forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		/* Get Form Information */
		PersistenceInterface pi = null;
		HashMap<String, String> errors = new HashMap<String, String>();
		 
		Map<String,Object> values = getValuesMap(request, errors);
		try {
			pi = new PersistenceInterface();			
			long leadRecipientId = Long.parseLong( (String) values.get("id"));
			LeadRecipient leadRecipient = DatabaseRoutines.getObjectById(pi, leadRecipientId, LeadRecipient.class);
			BillingInfo billingInfo = getBillingInfo(values); //transform form parameters into credit card information
			String login = null;
			String transactionKey = null;
			
			String cimPaymentId = null;
			login = PasswordManager.getInstance().getLogin("recalls", null);
			transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);	
			errors.putAll(validateInput(values, null)); // populate errors with any validation errors
			
			if (errors.size() == 0) {
				//we have not found any errors so far and can attempt an add payment request
				//first check to see if we currently have a CIM ID setup for this recipient
				if (leadRecipient.getCimId() == null) {
					//since we do not have a CIM id we will try to create customer profile.
					String email = null;
					if (leadRecipient.getBillingEmail() != null) {
						email = SendEmail.getEmailList(leadRecipient.getBillingEmail()).get(0);
					} else {
						email = SendEmail.getEmailList(leadRecipient.getLeadRecipients()).get(0);
					}
					CreateCustomerProfileRequest createCustomerProfileRequest = CIMRequestTransform.createCustomerProfile(email, billingInfo.getFirstName(), billingInfo.getLastName(), 						
							billingInfo, login, transactionKey);
					Object cimResponse = APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", createCustomerProfileRequest, CreateCustomerProfileResponse.class);
					if (cimResponse == null) {
						//this was an unexpected error when the request was passed to the payment gateway 
						errors.put(ERROR, "Unexpected Error Updating Card");
						log.error("Error processing CIM Create Customer Profile Request.  No response from payment gateway");
					} else if (cimResponse instanceof ErrorResponse) {
						//this should only occur if the credentials are wrong or if the xml is malformed
						ErrorResponse errorResponse = (ErrorResponse)cimResponse;
						errors.put(ERROR, errorResponse.getMessages().getMessage().get(0).getText());
						log.error("Error processing CIM add payment Profile Request"+errorResponse.getMessages().getResultCode() +" "+errorResponse.getMessages().getMessage().get(0).getCode()+" "+errorResponse.getMessages().getMessage().get(0).getText());
					} else {
						//this was a proper response from the payment gateway
						CreateCustomerProfileResponse createCustomerProfileResponse = (CreateCustomerProfileResponse)cimResponse;
						if (!MessageTypeEnum.OK.equals(createCustomerProfileResponse.getMessages().getResultCode())) {
							//there was an error in processing the request.  This would most likely be caused by a declined credit card
							errors.put(ERROR, createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
							log.error("Error processing CIM Create Customer Profile Request"+createCustomerProfileResponse.getMessages().getResultCode() +" "+createCustomerProfileResponse.getMessages().getMessage().get(0).getCode()+" "+createCustomerProfileResponse.getMessages().getMessage().get(0).getText());
						} else {
							//this was a successful response from the payment gateway
							leadRecipient.setCimId(createCustomerProfileResponse.getCustomerProfileId());
							ArrayOfNumericString paymentProfileIds = createCustomerProfileResponse.getCustomerPaymentProfileIdList();
							cimPaymentId = paymentProfileIds.getNumericString().get(0);
						}
					}
				} else {
					//we do have a customer profile, so we will try to create a payment profile
					cimPaymentId = addCIMPaymentProfile(login, transactionKey, billingInfo, leadRecipient, "https://api.authorize.net/xml/v1/request.api", errors);					
				}
			}
			
			//if there were no errors we have succeeded and will redirect to the next page.  If there are errors then we return the appropriate info back to the view
			if (errors.size() == 0) {
				leadRecipient.setDefaultPaymentProfileId(cimPaymentId);
				response.sendRedirect(this.getRedirect(leadRecipientId));
				response.flushBuffer();		
			} else {
				setValuesAttribute(request, values);
				setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, getHeader(leadRecipientId)); // sets all the required attributes of the form
				setInputsAttribute(request, null);
				request.setAttribute(ERROR, errors);		
		        RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
		        dispatcher.forward(request, response);
			}			
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Returns the header of the form, including a link back to the payment methods page
	 * @param leadRecipientId - primary key id of the LeadRecipient List that we are going to add a payment profile to
	 * @return the header HTML
	 */
	protected String getHeader(long leadRecipientId) {
		return new StringBuilder().append(this.getHeader()).append(" - <a href=\"/isg/admin/leads/recipients/PaymentMethod?id=").append(leadRecipientId).append("\">Manage Payment Methods</a>").toString();
	}
	
	protected String getHeader() {
		return HEADER;
	}
	
	/**
	 * Auxiliary method for the server side form validation.
	 * @param values - key/values that were submitted as name parameters from the view
	 * @param inputConditions - input conditions map that specified which form elements should be mandatory.  Generally this is not used
	 * @return map of field names to error messages; empty if the form has no errors
	 */
	@Override
	protected Map<String,String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		String ccNumber = (String) values.get(CC_NUMBER);
		String ccv = (String) values.get(CCV);
		
		//Make sure that credit card number is in correct range
		if ( !(errors.containsKey(CC_NUMBER))) {
			if ((ccNumber.length() != 16) && (ccNumber.length() != 15) ) {
				errors.put(CC_NUMBER, "*Credit Card Number must be 16 digits, or 15 if American Express.  Do not enter dashes or any special characters");
			} 
		}
	
		//Make sure that CCV is in correct range
		if ( !errors.containsKey(CCV)) {
			if ((ccv.length() != 3) && (ccv.length() != 4)) { 
				errors.put(CCV, "*CCV Invalid");
			}
		}
		return errors;
	}

	/**
	 * Generate a new BillingInfo object based on the form values submitted
	 * @param values - key/values that were submitted as name parameters from the view
	 * @return new BillingInfo instance
	 */
	protected BillingInfo getBillingInfo(Map<String, Object> values) {
		BillingInfo billingInfo = new BillingInfo();
		billingInfo.setFirstName((String) values.get(FIRST_NAME));
		billingInfo.setLastName("");
		billingInfo.setAddress((String) values.get(ADDRESS));
		billingInfo.setCity((String) values.get(CITY));
		billingInfo.setState((String) values.get(STATE));
		billingInfo.setZipcode((String) values.get(ZIPCODE));
		billingInfo.setCreditCardNumber((String) values.get(CC_NUMBER));
		billingInfo.setExpirationDateMonth((String) values.get(CC_EXP_MONTH));
		billingInfo.setExpirationDateYear((String) values.get(CC_EXP_YEAR));
		billingInfo.setCcv((String) values.get(CCV));
		return billingInfo;
	}

	/**
	 * makes a create customer payment profile request using authorize.net CIM service  
	 * @param login - the login needed for authorize.net API
	 * @param transactionKey - the transaction key needed for authorize.net API
	 * @param billingInfo - the BillingInfo object for this request
	 * @param leadRecipient - lead recipient that this payment profile is going to be added to
	 * @param url - the URL string representing the live or test gateway
	 * @param warnings - Map of errors that might occur.  This method will place any errors in this Map
	 * @return if successful - the String representation of customer Profile Payment Id.
	 * 			if failed - null
	 */
	private String addCIMPaymentProfile(String login,
			String transactionKey, BillingInfo billingInfo,
			LeadRecipient leadRecipient, String url, Map<String, String> warnings) {
		CreateCustomerPaymentProfileRequest createPaymentProfileRequest = CIMRequestTransform.createPaymentProfile(billingInfo, leadRecipient.getCimId(), login, transactionKey);
		Object response = APIUtilities.sendRequest(url, createPaymentProfileRequest, CreateCustomerPaymentProfileResponse.class);
		String paymentId = null;
		CreateCustomerPaymentProfileResponse createPaymentProfileResponse = null;
		if (response instanceof CreateCustomerPaymentProfileResponse) {
			//if the reponse was of the correct type we will cast it for back end processing
			createPaymentProfileResponse = (CreateCustomerPaymentProfileResponse)response;
		}
		 
		if (response == null) {
			//no response at all from the payment gateway
			warnings.put(ERROR, "Unexpected Error Updating Card");
			log.error("Error processing CIM update payment Profile Request.  No response from payment gateway");
		} else if (createPaymentProfileResponse == null) {
			//This is because the gateway didn't send back the appropriate response
			//most likely cause for this would be invalid credentials or malformed xml
			ErrorResponse errorResponse = (ErrorResponse)response;
			warnings.put(ERROR, errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request"+errorResponse.getMessages().getResultCode() +" "+errorResponse.getMessages().getMessage().get(0).getCode()+" "+errorResponse.getMessages().getMessage().get(0).getText());
			
		} else if (!MessageTypeEnum.OK.equals(createPaymentProfileResponse.getMessages().getResultCode())) {
			//the credit card may have been declined
			warnings.put(ERROR, createPaymentProfileResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request"+createPaymentProfileResponse.getMessages().getResultCode() +" "+createPaymentProfileResponse.getMessages().getMessage().get(0).getCode()+" "+createPaymentProfileResponse.getMessages().getMessage().get(0).getText());
		} else {
			log.info("Add Payment Profile Response - "+createPaymentProfileResponse.getValidationDirectResponse());
			paymentId = createPaymentProfileResponse.getCustomerPaymentProfileId();
		}
		return paymentId;
	}
	
	/**
	 * Gets the redirect URL if no errors are found after add card credentials are submitted
	 * @param leadRecipientId
	 * @return String representation of redirect URL
	 */
	protected String getRedirect(long leadRecipientId) {
		return new StringBuilder().append("/isg/admin/leads/recipients/PaymentMethod?id=").append(leadRecipientId).toString();
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null; //the form is never prefilled from a stored payment profile
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		
		Select paymentProfile = new Select(PAYMENT_PROFILE, "Payment Profile", false);
		
		paymentProfile.getPossibleValues().put("", "");
		paymentProfile.getPossibleValues().put(DEFAULT_PROFILE, DEFAULT_PROFILE);
		
		elements.add(new Hidden("id", "", true, Input.Validation.INTEGER,"",""));
		elements.add(paymentProfile);
		elements.add(new Text(FIRST_NAME, "Name on Card", true, Input.Validation.STRING));
		elements.add(new Text(ADDRESS, "Address", true, Input.Validation.STRING));
		elements.add(new Text(CITY, "City", true, Input.Validation.STRING));
		elements.add(new Text(STATE, "State", true, Input.Validation.STRING));
		elements.add(new Text(ZIPCODE, "Zip/Postal Code", true, Input.Validation.STRING));
		elements.add(new Text(CC_NUMBER, "Credit Card Number", true, Input.Validation.STRING));
		elements.add(new CCMonthSelect(CC_EXP_MONTH, "Exp Month", true));
		elements.add(new CCYearSelect(CC_EXP_YEAR, "Exp Year", true));
		elements.add(new Text(CCV, "CCV", true, Input.Validation.STRING,"*Required", "*Required", 5));
		
		elements.add(getSubmit());
		
		return elements;
	}

	protected Submit getSubmit() {
		return new Submit("Add Card", HEADER);
	}
	
	/**
	 * Returns an easily accessible array of the credentials needed for authorize.net API
	 * @param pi - PersistenceInterface for 'recalls' 
	 * @return String[0] - login
	 * 			String[1] - transaction key
	 * 			String[2] - URL
	 */
	public static String[] getCIMInfo(PersistenceInterface pi) {
		String login = null;
		String transactionKey = null;
		
		login = PasswordManager.getInstance().getLogin("recalls", null);
		transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		return new String[] {login, transactionKey, "https://api.authorize.net/xml/v1/request.api"};
	}
}
