/*
 * Bank-account variant of the UpdateCard form, overriding its hooks for the JSP, the form action
 * and billing data. One getBillingInfo builds a BillingInfo from the submitted form values, which
 * validateBillingInfo then checks field by field. The other copies a stored, masked payment
 * profile into a BillingInfo for display.
 */
package net.telrenor.servlets.inspectors;

import java.util.HashMap;
import java.util.Map;

import net.authorize.generated.BankAccountMaskedType;
import net.authorize.generated.BankAccountType;
import net.authorize.generated.BankAccountTypeEnum;
import net.authorize.generated.CustomerPaymentProfileMaskedType;
import net.telrenor.data.BillingInfo;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class UpdateBankAccount extends UpdateCard {

	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(UpdateBankAccount.class);
	
	public static final String JSP = "/isg/inspectors/UpdateBankAccount.fjsp";
	public static final String FORM_ACTION = "/isg/inspectors/UpdateBankAccount";

	@Override
	protected BillingInfo getBillingInfo(Map<String, Object> values) {
		
		BillingInfo billingInfo = new BillingInfo();
		BankAccountType bankAccountType = new BankAccountType();
		
		bankAccountType.setAccountNumber((String) values.get("accountNumber"));
		// accountType must be the exact name of a BankAccountTypeEnum constant. Any other value,
		// or a missing or null value, leaves the account type null.
		bankAccountType.setAccountType(parseAccountType((String) values.get("accountType")));
	    bankAccountType.setBankName((String) values.get("bankName"));
	    bankAccountType.setNameOnAccount((String) values.get("nameOnAccount"));
	    bankAccountType.setRoutingNumber((String) values.get("routingNumber"));
	    
	    billingInfo.setBankAccountInfo(bankAccountType);
	    // The full name on the account goes into the first name, and the last name is set to an
	    // empty string.
	    billingInfo.setFirstName((String) values.get("nameOnAccount"));
	    billingInfo.setLastName("");
		
		return billingInfo;
	}
	
	@Override
	protected Map<String, String> validateBillingInfo(BillingInfo billingInfo) {
		
		Map<String, String> errors = new HashMap<String, String>();
		
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getNameOnAccount()))
			errors.put("nameOnAccount", "*Name on Account is required");
		
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getBankName()))
			errors.put("bankName", "*Bank Name is required");
		
		if(billingInfo.getBankAccountInfo().getAccountType() == null)
			errors.put("accountType", "*Account Type is required");
		
		// The account number must be 8 to 17 characters, so "12345" fails and "123456789012"
		// passes. A value for which isGatewayCC returns true skips the length check.
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getAccountNumber()))
			errors.put("accountNumber", "*Account Number is required");
		else if(!isGatewayCC(billingInfo.getBankAccountInfo().getAccountNumber())
				&& (billingInfo.getBankAccountInfo().getAccountNumber().length() < 8 || billingInfo.getBankAccountInfo().getAccountNumber().length() > 17))
			errors.put("accountNumber", "*Account Number is Invalid");
		
		// Only the length is checked: exactly 9 characters, unless isGatewayCC returns true.
		if(!ValidationUtility.isValidString(billingInfo.getBankAccountInfo().getRoutingNumber()))
			errors.put("routingNumber", "*Routing Number is required");
		else if(!isGatewayCC(billingInfo.getBankAccountInfo().getRoutingNumber())
				&& billingInfo.getBankAccountInfo().getRoutingNumber().length() != 9)
			errors.put("routingNumber", "*Routing Number is Invalid");
	    
		return errors;
	}
	
	@Override
	protected BillingInfo getBillingInfo(CustomerPaymentProfileMaskedType paymentProfile) {
		
		BillingInfo billingInfo = new BillingInfo();
		// Fields are copied as returned, so the account and routing numbers hold the masked text.
		// The echeck type is copied here but is never set from form values.
		BankAccountMaskedType bankAccountMaskedInfo = paymentProfile.getPayment().getBankAccount();

		BankAccountType bankAccountInfo = new BankAccountType();
		
		bankAccountInfo.setAccountNumber(bankAccountMaskedInfo.getAccountNumber());
		bankAccountInfo.setAccountType(bankAccountMaskedInfo.getAccountType());
		bankAccountInfo.setBankName(bankAccountMaskedInfo.getBankName());
		bankAccountInfo.setEcheckType(bankAccountMaskedInfo.getEcheckType());
		bankAccountInfo.setNameOnAccount(bankAccountMaskedInfo.getNameOnAccount());
		bankAccountInfo.setRoutingNumber(bankAccountMaskedInfo.getRoutingNumber());
		
		billingInfo.setBankAccountInfo(bankAccountInfo);
		
		return billingInfo;
	}
	
	/**
	 * Returning null instead of throwing lets validateBillingInfo report "Account Type is
	 * required" rather than failing the request.
	 */
	static BankAccountTypeEnum parseAccountType(String value) {
		if (value == null)
			return null;
		try {
			return BankAccountTypeEnum.valueOf(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}
}
