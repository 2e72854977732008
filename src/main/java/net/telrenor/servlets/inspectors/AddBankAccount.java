/*
 * Reuses the card-adding servlet flow for bank accounts. The inherited doGet and doPost call back
 * into the overridden getBillingInfo and validateBillingInfo, so only bank fields are read and
 * checked. getJsp and getFormAction point that same flow at the bank-account page and action. The
 * bank details travel inside BillingInfo's bank account info, and the name on the account doubles
 * as the billing first name.
 */
package net.telrenor.servlets.inspectors;

import java.util.HashMap;
import java.util.Map;

import net.authorize.generated.BankAccountType;
import net.telrenor.data.BillingInfo;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

/**
 *
 * This servlet handles adding bank accounts to CIM accounts by ISG Inspectors
 *
 */
public class AddBankAccount extends AddCard {

	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(AddBankAccount.class);

	public static final String ACCOUNT_TYPE = "accountType";
	public static final String NAME_ON_ACCOUNT = "nameOnAccount";
	public static final String BANK_NAME = "bankName";
	public static final String ROUTING_NUMBER = "routingNumber";
	public static final String ACCOUNT_NUMBER = "accountNumber";
	public static final String JSP = "/isg/inspectors/AddBankAccount.fjsp";
	public static final String FORM_ACTION = "/isg/inspectors/AddBankAccount";

	@Override
	protected Map<String, String> validateBillingInfo(final BillingInfo billingInfo) {
		// Replaces the card checks entirely, so address, city, state, zipcode and card fields are
		// not required here. Each failing field adds one message under its form key. Only string
		// length is tested for the numbers: an account number of 8 to 17 characters and a routing
		// number of exactly 9 pass, while an account number of length 7 or 18 is reported Invalid.
		final Map<String, String> errors = new HashMap<String, String>();
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getNameOnAccount())) {
			errors.put(NAME_ON_ACCOUNT, "*Name on Account is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getBankName())) {
			errors.put(BANK_NAME, "*Bank Name is required");
		}
		if(billingInfo.getBankAccountInfo().getAccountType() == null) {
			errors.put(ACCOUNT_TYPE, "*Account Type is required");
		}
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getAccountNumber())) {
			errors.put(ACCOUNT_NUMBER, "*Account Number is required");
		}
		else if(billingInfo.getBankAccountInfo().getAccountNumber().length() < 8 || billingInfo.getBankAccountInfo().getAccountNumber().length() > 17) {
			errors.put(ACCOUNT_NUMBER, "*Account Number is Invalid");
		}
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getRoutingNumber())) {
			errors.put(ROUTING_NUMBER, "*Routing Number is required");
		}
		else if(billingInfo.getBankAccountInfo().getRoutingNumber().length() != 9) {
			errors.put(ROUTING_NUMBER, "*Routing Number is Invalid");
		}

		return errors;
	}

	@Override
	protected BillingInfo getBillingInfo(final Map<String, Object> values) {
		final BillingInfo billingInfo = new BillingInfo();
		final BankAccountType bankAccountType = new BankAccountType();
		bankAccountType.setAccountNumber((String)values.get(ACCOUNT_NUMBER));
		// A missing accountType, or one that is no BankAccountTypeEnum constant name, becomes null,
		// which validation then reports.
		bankAccountType.setAccountType(UpdateBankAccount.parseAccountType((String)values.get(ACCOUNT_TYPE)));
		bankAccountType.setBankName((String)values.get(BANK_NAME));
		bankAccountType.setNameOnAccount((String)values.get(NAME_ON_ACCOUNT));
		bankAccountType.setRoutingNumber((String)values.get(ROUTING_NUMBER));

		billingInfo.setBankAccountInfo(bankAccountType);

		// The name on the account fills the first name, with an empty last name. These are the
		// names the parent's doPost passes when it creates a new customer profile.
		billingInfo.setFirstName((String)values.get(NAME_ON_ACCOUNT));
		billingInfo.setLastName("");


		return billingInfo;
	}
	
	@Override
	protected String getJsp(){
		return JSP;
	}

	@Override
	protected String getFormAction(){
		return FORM_ACTION;
	}
}
