/*
 * Serves one form for adding or editing an integrator account. The Long integrator id in the
 * session picks the mode: when it is absent or 0 the form adds an account, and when it resolves to
 * an account the form updates it. doGet loads the account and fills the form through
 * getFormValues. doPost collects the posted values and checks them with validateInput and
 * validateUserInfo, then either saves a new account plus a login user with role "integration", or
 * copies the values onto the loaded account and its user. Both handlers open one
 * PersistenceInterface, close it in finally, and forward to the generic form page, with
 * getPossibleElements rebuilding the inputs each time.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Password;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageIntegrationAccount extends GenericForm {

	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(ManageIntegrationAccount.class);
	
	/**
	 * Parameter names; the same keys index the posted values map, the error map and the form
	 * inputs.
	 */
	private static String COMPANY_NAME = "companyname";
	private static String NAME = "name";
	private static String PHONE_NUMBER = "phonenumber";
	private static String EMAIL = "email";
	private static String USER_NAME = "username";
	private static String PASSWORD = "password";
	private static String CONFIRM_PASSWORD = "confirmPassword";
	private static String COMMISSION = "commission";
	private static String BILL_AMOUNT = "billAmount";
	private static String COMMISSION_ON_LEADS = "commissionOnLeads";
	private static String PAY_FOR_SERVICE = "payForService";
	private static String PAY_FOR_SERVICE_AMOUNT = "payForServiceAmount";
	private static String PASSIVE_UPDATE = "passiveUpdate";
	private static String PROVIDE_RECALL_DATA = "provideRecallData";
	private static String SUBMIT = "submitButton";
	
	/**
	 * Number of pay-for-service rows the form shows, numbered from 0.
	 */
	private static final int PAY_FOR_SERVICES_TO_SHOW = 2;
	/**
	 * Session attribute holding the Long id of the account being edited; when it is absent the
	 * handlers use 0, which selects add mode.
	 */
	public static final String INTEGRATOR_ID = "integratorId";
	private static final String FORM_ACTION_ADD = "/isg/employees/AddIntegrationAccount";
	private static final String FORM_ACTION_UPDATE = "/isg/employees/ManageIntegrationAccount";
	private static final String FORM_NAME = "manageIntegrationAccountForm";
	private static final String HEADING = "Manage Integrator Account";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		long integratorId = session.getAttribute(INTEGRATOR_ID) != null ? (Long) session.getAttribute(INTEGRATOR_ID) : 0l;
		
		PersistenceInterface pi = null;
		
		String jsp = "/GenericForm.fjsp";
		
		try {
			pi = new PersistenceInterface();
			IntegrationAccount account = DatabaseRoutines.getIntegratorById(pi, integratorId);
			if(account!=null){
				ManageIntegrationAccountResponse formattedResponse = new ManageIntegrationAccountResponse();
				
				//the form shows no password: left blank, the stored one stays
				String password = "";
				
				formattedResponse.setIntegrationAccount(account);
				formattedResponse.setPassword(password);
				formattedResponse.setConfirmPassword(password);
				
				setRequiredAttributes(request, true, FORM_ACTION_UPDATE, FORM_NAME, HEADING);
				// true marks an existing record, which makes both password inputs optional and
				// gives the Update button.
				request.setAttribute("inputs", getPossibleElements(true));
				setValuesAttribute(request, getFormValues(null, formattedResponse, request));
			}else if(integratorId==0){
				setRequiredAttributes(request, false, FORM_ACTION_ADD, FORM_NAME, HEADING);
				request.setAttribute("inputs", getPossibleElements(false));
			}else{
				log.error("No integrator association made " + integratorId);
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
        dispatcher.forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		long integratorId = session.getAttribute(INTEGRATOR_ID) != null ? (Long) session.getAttribute(INTEGRATOR_ID) : 0l;

		String jsp = "/GenericForm.fjsp";
		
		try {
			pi = new PersistenceInterface();
			
			IntegrationAccount existingAccount = DatabaseRoutines.getIntegratorById(pi, integratorId);
			// The form title, the password requirement in validation and the username check all
			// depend on whether the lookup found an account, not on the raw id.
			boolean isExistingAccount = existingAccount != null;
			
			Map<String,String> errors = new HashMap<String, String>();
			Map<String,Object> values = getValuesMap(request, errors);
			// putAll replaces any entry that getValuesMap already put under the same key with the
			// later validation message.
			errors.putAll(validateInput(values, isExistingAccount));
			
			//check that a new or changed username is not already taken
			validateUserInfo(existingAccount, values, errors, pi);
			// A session id that no longer resolves adds an error, so neither save branch below
			// runs against a null account.
			if(integratorId!=0 && !isExistingAccount){
				log.error("No integrator association made " + integratorId);
				errors.put("error", "*The integrator account could not be found");
			}
			
			if(errors.size()==0){
				//update
				if(integratorId!=0){
					ManageIntegrationAccountResponse formattedResponse = getResponse(values);
					// Looks up the login user by the stored username before it changes; get(0)
					// requires such a user to exist.
					User user = pi.getUserByName(existingAccount.getUserName()).get(0);
					user.setUserName(formattedResponse.getIntegrationAccount().getUserName());
					if(formattedResponse.getPassword()!=null){
						user.setPassword(formattedResponse.getPassword());
					}
					// No save call is made in this branch; the changes are applied to the account
					// and user objects obtained through pi.
					copyIntegrationAccount(existingAccount, formattedResponse.getIntegrationAccount(), pi, formattedResponse.getPassword());
					setValuesAttribute(request, values);
					request.setAttribute("message", "Integration Account Updated");
				}else{
					//create
					ManageIntegrationAccountResponse formattedResponse = getResponse(values);
					IntegrationAccount newAccount = formattedResponse.getIntegrationAccount();
					
					User user = new User();
					user.setUserName(newAccount.getUserName());
					user.setPassword(formattedResponse.getPassword());
					user.setRole("integration");
			
					// The && short-circuits, so the user is saved only after the account save
					// returns true.
					if(pi.save(newAccount) && pi.save(user)){
						request.setAttribute("message", "Integration Account Added");
					} else {
						log.error("Error saving company to db");
						errors.put("error", "*An unexpected error occurred saving the company record");
						request.setAttribute("error", errors);
						setValuesAttribute(request, values);
					}
				}
			}else{
				//insert map data back to form
				request.setAttribute("error", errors);
				setValuesAttribute(request, values);
			}
			
			//reset attributes
			request.setAttribute("inputs", getPossibleElements(integratorId!=0));
			setRequiredAttributes(request, isExistingAccount, 
					integratorId==0 ? FORM_ACTION_ADD : FORM_ACTION_UPDATE, 
							FORM_NAME, HEADING);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
        dispatcher.forward(request, response);
	}

	/**
	 * Copies each editable field from the freshly parsed account onto the loaded one, then mirrors
	 * the username and password onto the login user found by username.
	 */
	private void copyIntegrationAccount(IntegrationAccount existingAccount, IntegrationAccount newAccount, PersistenceInterface pi, String password) {
		existingAccount.setBillAmount(newAccount.getBillAmount());
		existingAccount.setCommission(newAccount.getCommission());
		existingAccount.setCompanyName(newAccount.getCompanyName());
		existingAccount.setContactEmail(newAccount.getContactEmail());
		existingAccount.setContactName(newAccount.getContactName());
		existingAccount.setContactPhoneNumber(newAccount.getContactPhoneNumber());
		existingAccount.setUserName(newAccount.getUserName());
		existingAccount.setCommissionOnLeads(newAccount.getCommissionOnLeads());
		existingAccount.setPassiveUpdate(newAccount.isPassiveUpdate());
		existingAccount.setProvideRecallData(newAccount.isProvideRecallData());
		
		//if the username changed, update user also
		if(!existingAccount.getUserName().equals(newAccount.getUserName())){
			pi.getUserByName(existingAccount.getUserName()).get(0).setUserName(newAccount.getUserName());
			existingAccount.setUserName(newAccount.getUserName());
		}
		
		// Clearing before putAll replaces the service map instead of merging it: stored {A, B}
		// with posted {A} leaves only A.
		existingAccount.getPayForServices().clear();
		existingAccount.getPayForServices().putAll(newAccount.getPayForServices());
		// A null password keeps the stored one; any non-null value is written to the user found
		// under the current username.
		if(password!=null){
			pi.getUserByName(existingAccount.getUserName()).get(0).setPassword(password);
		}
	}

	/**
	 * Adds a username error only when that field has no error yet, the name is new or differs from
	 * the account's current one, and some user already holds it. Resubmitting an account's own
	 * name, such as "acme" for account "acme", is therefore accepted.
	 */
	private void validateUserInfo(IntegrationAccount existingCompany, Map<String, Object> values, Map<String,String> errors, PersistenceInterface pi) {
		String username = (String) values.get(USER_NAME);
		if(!errors.containsKey(USER_NAME)){
			if((existingCompany==null || !username.equals(existingCompany.getUserName())) && pi.getUserByName(username).size()>0){
				errors.put(USER_NAME, "*Username is already in use");
			}
		}
	}

	/**
	 * Builds the account and password pair from the posted values; doPost calls it only when no
	 * errors were recorded.
	 */
	private ManageIntegrationAccountResponse getResponse(Map<String, Object> values){
		ManageIntegrationAccountResponse response = new ManageIntegrationAccountResponse();
		
		setIntegrationAccount(values, response.getIntegrationAccount());
		response.setPassword((String) values.get(PASSWORD));
		response.setConfirmPassword((String) values.get(CONFIRM_PASSWORD));
		
		return response;
	}
	
	private IntegrationAccount setIntegrationAccount(Map<String, Object> values, IntegrationAccount account) {
		account.setBillAmount(Float.parseFloat((String) values.get(BILL_AMOUNT)));
		account.setCommissionOnLeads(Float.parseFloat((String) values.get(COMMISSION_ON_LEADS)));
		account.setCommission(Float.parseFloat((String) values.get(COMMISSION)));
		account.setCompanyName((String) values.get(COMPANY_NAME));
		account.setContactEmail((String) values.get(EMAIL));
		account.setContactName((String) values.get(NAME));
		account.setContactPhoneNumber((String) values.get(PHONE_NUMBER));
		account.setUserName((String) values.get(USER_NAME));
		// A checkbox counts as set whenever its key is present in the values map, whatever its
		// value.
		account.setPassiveUpdate(values.containsKey(PASSIVE_UPDATE));
		account.setProvideRecallData(values.containsKey(PROVIDE_RECALL_DATA));
		
		// Reads numbered rows from 0 upward and stops at the first missing payForService index; a
		// missing amount becomes 0.0. Example: payForService0=X and payForService1=Y with only
		// payForServiceAmount0=5 give {X=5.0, Y=0.0}; choosing the same service twice keeps the
		// later row's amount.
		for(int i=0; values.containsKey(PAY_FOR_SERVICE + i); i++){
			String payForService = (String) values.get(PAY_FOR_SERVICE + i);
			float payForServiceAmount = values.containsKey(PAY_FOR_SERVICE_AMOUNT + i) ? Float.parseFloat((String) values.get(PAY_FOR_SERVICE_AMOUNT + i)) : 0.0f;
			account.getPayForServices().put(payForService, payForServiceAmount);
		}
		
		return account;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		if(object!=null && object instanceof ManageIntegrationAccountResponse){
			ManageIntegrationAccountResponse response = (ManageIntegrationAccountResponse) object;
			IntegrationAccount account = response.getIntegrationAccount();
			
			Map<String, Object> formValues = new HashMap<String, Object>();
			formValues.put(BILL_AMOUNT, account.getBillAmount());
			formValues.put(COMMISSION_ON_LEADS, account.getCommissionOnLeads());
			formValues.put(COMMISSION, account.getCommission());
			formValues.put(COMPANY_NAME, account.getCompanyName());
			formValues.put(CONFIRM_PASSWORD, response.getConfirmPassword());
			formValues.put(EMAIL, account.getContactEmail());
			formValues.put(NAME, account.getContactName());
			formValues.put(PHONE_NUMBER, account.getContactPhoneNumber());
			formValues.put(PASSWORD, response.getPassword());
			formValues.put(USER_NAME, account.getUserName());
			formValues.put(PASSIVE_UPDATE, account.isPassiveUpdate());
			formValues.put(PROVIDE_RECALL_DATA, account.isProvideRecallData());
			
			// Services are numbered in the map's iteration order, so form row 0 holds whichever
			// entry comes first, not a fixed service.
			int i=0;
			for(Map.Entry<String, Float> payForService : account.getPayForServices().entrySet()){
				formValues.put(PAY_FOR_SERVICE + i, payForService.getKey());
				formValues.put(PAY_FOR_SERVICE_AMOUNT + i, payForService.getValue());
				i++;
			}
			
			return formValues;
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	private List<Input> getSubmitInputs(boolean recordExists) {
		List<Input> submitInputs = new ArrayList<Input>();

		if (recordExists) {
			Input input = new Submit(SUBMIT, "Update Integrator");
			submitInputs.add(input);
		} else {
			Input input = new Submit(SUBMIT, "Add Integrator");
			submitInputs.add(input);
		}

		return submitInputs;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		Input input;

		input = new Text(COMPANY_NAME, "Company Name", true, Input.Validation.STRING, "*Company Name Required", "*Company Name Required", 40);
		inputs.add(input);
		
		input = new Text(NAME, "Contact Name", true, Input.Validation.STRING, "*Contact Name Required", "*Contact Name Required", 40);
		inputs.add(input);
		
		input = new Text(PHONE_NUMBER, "Phonenumber", true, Input.Validation.STRING, "*Phonenumber Required", "*Phonenumber required in XXXXXXXXXX format", 40);
		inputs.add(input);
		
		input = new Text(EMAIL, "Email", true, Input.Validation.EMAIL, "*Email Required", "*Email Required in xxx@xxx.xxx format", 40);
		inputs.add(input);
		
		inputs.add(new CheckBox(PASSIVE_UPDATE, "Passive Update: "));
		inputs.add(new CheckBox(PROVIDE_RECALL_DATA, "Provide Recall Data: "));
		
		input = new Text(COMMISSION, "Commission", true, Input.Validation.CURRENCY, "*Commission Required", "*Valid dollar amount required", 40);
		inputs.add(input);
		
		input = new Text(BILL_AMOUNT, "Price per Report", true, Input.Validation.CURRENCY, "*Price per report Required", "*Valid dollar amount required", 40);
		inputs.add(input);
		
		input = new Text(COMMISSION_ON_LEADS, "Commission On Leads", true, Input.Validation.CURRENCY, "*Amount to be billed to inspector when a broadview property is submitted", "*Valid dollar amount required", 40);
		inputs.add(input);
		
		input = new Text(USER_NAME, "Username", true, Input.Validation.STRING, "*Username Required", "*Username Required", 40);
		inputs.add(input);
		
		// Both password fields are required unless inputConditions is Boolean.TRUE, so an edit can
		// leave them blank.
		input = new Password(PASSWORD, "Password", !Boolean.TRUE.equals(inputConditions), "*Password Required", "*Password Required", 40);
		inputs.add(input);
		
		input = new Password(CONFIRM_PASSWORD, "Confirm Password", !Boolean.TRUE.equals(inputConditions), "*Password confirmation required", "*Password confirmation required", 40);
		inputs.add(input);
		
		// Each row pairs a product select named payForService<i> with an optional amount field
		// payForServiceAmount<i>, the same numbering that setIntegrationAccount reads back.
		for(int i=0; i<PAY_FOR_SERVICES_TO_SHOW; i++){
			MultiElement element = new MultiElement(new ArrayList<Element>());
			element.setLabel("Pay for Service " + (i+1) + ": ");
			element.getElements().add(getPayForServiceSelect(PAY_FOR_SERVICE + i));
			element.getElements().add(new Text(PAY_FOR_SERVICE_AMOUNT + i, "", false, Input.Validation.CURRENCY, 5));
			
			inputs.add(element);
		}
		
		// Only a Boolean condition adds a submit button; null or any other type leaves the form
		// without one.
		if(inputConditions!=null){
			if(inputConditions instanceof Boolean){
				inputs.addAll(getSubmitInputs(((Boolean) inputConditions).booleanValue()));
			}
		}
		
		return inputs;
	}

	/**
	 * Starts with an empty option, then adds one entry for each product in
	 * AvailableFields.products, keyed by service name.
	 */
	private Select getPayForServiceSelect(String name){
		Select select = new Select(name, "", false);
		select.getPossibleValues().put("", "");
		for(Product product : AvailableFields.products){
			select.getPossibleValues().put(product.getServiceName(), product.getServiceId());
		}
		return select;
	}
	
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		// The mismatch check runs only when the password has no error yet; Objects.equals treats
		// two absent values as equal, so leaving out both fields passes.
		if(!errors.containsKey(PASSWORD)){
			if(!Objects.equals(values.get(PASSWORD), values.get(CONFIRM_PASSWORD))){
				errors.put(PASSWORD, "*Passwords do not match.  Please re-enter");
			}
		}
		
		return errors;
	}

}
