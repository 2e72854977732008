/*
 * Displays the company's stored payment methods on the billing page. It reads the company's CIM
 * id, fetches the customer profile from the payment gateway using credentials from
 * PasswordManager, and walks each payment profile. For each profile it sets request attributes
 * suffixed with that profile's index, which the JSP reads for indexes 0 to numCards minus 1.
 * Credit cards are validated with a second gateway call per card, while bank accounts are marked
 * N/A. Without a CIM id the page shows an error asking for a card, with a count of 0, and POST
 * behaves exactly like GET.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.APIUtilities;
import net.authorize.generated.CustomerPaymentProfileMaskedType;
import net.authorize.generated.GetCustomerProfileRequest;
import net.authorize.generated.GetCustomerProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.authorize.generated.ValidateCustomerPaymentProfileRequest;
import net.authorize.generated.ValidateCustomerPaymentProfileResponse;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class Billing extends HttpServlet {
	public static final String FORM_ACTION = "/isg/inspectors/ManagePaymentMethod";
	private static final long serialVersionUID = -5835546050930571734L;
	private static final Logger log = Logger.getLogger(Billing.class);
	/**
	 * Attribute name prefixes; the profile index is appended, so the first profile's number goes
	 * under "accountNumber0".
	 */
	public static String PROFILE_TYPE = "profileType";
	public static String PAYMENT_TYPE = "paymentType";
	public static String ACCOUNT_NUMBER = "accountNumber";
	public static String EXPIRATION_DATE = "expirationDate";
	public static String CARD_STATUS = "cardStatus";
	public static String PROFILE_ID = "profileId";
	public static String NUM_CARDS = "numCards";

	public static final String JSP = "/isg/inspectors/Billing.fjsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			// Assumes the session holds a Long "companyId"; a missing attribute fails on unboxing.
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			if (company.getCimId() != null) {
				String login = PasswordManager.getInstance().getLogin("recalls", null);
				String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
				GetCustomerProfileRequest profileRequest = CIMRequestTransform.getProfileRequest(login, transactionKey, company.getCimId());
				GetCustomerProfileResponse profileResponse = (GetCustomerProfileResponse)
				APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", profileRequest, GetCustomerProfileResponse.class);
				
				// The loop index is passed to both helpers so every attribute of one profile
				// shares the same suffix.
				for (int i = 0; i < profileResponse.getProfile().getPaymentProfiles().size(); i++) {
					CustomerPaymentProfileMaskedType paymentProfile = profileResponse.getProfile().getPaymentProfiles().get(i);
					
					if (paymentProfile.getPayment().getCreditCard() != null) {
						addCreditCardTableData(request, login, transactionKey, company, profileResponse, paymentProfile, i);
					} else if (paymentProfile.getPayment().getBankAccount() != null) {
						addBankAccountTableData(request, company, profileResponse, paymentProfile, i);
					} else {
						// A profile that is neither card nor bank account gets no attributes, yet
						// numCards below still counts it.
						log.error("Unkown Payment Profile Type for cimid " + company.getCimId() + " and payment profile id " + paymentProfile.getCustomerPaymentProfileId());
					}
				}
				
				request.setAttribute(NUM_CARDS, profileResponse.getProfile().getPaymentProfiles().size());
			} else {
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("error", "Our records indicate that we do not have a credit card on file for your account.  You must enter a valid credit card by clicking \"Add Card\" below, before continuing.<br/><br/>");
				
				request.setAttribute("error", errors);
				request.setAttribute(NUM_CARDS, 0);
			}
			
			RequestDispatcher dispatcher = request.getRequestDispatcher(getJsp());
			// The forward happens inside the try block, so the persistence interface is closed
			// only after the JSP has rendered.
			dispatcher.forward(request, response);
		} finally {
			if (pi != null) pi.close();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	private void addBankAccountTableData(HttpServletRequest request, BillableGroup company, GetCustomerProfileResponse profileResponse, 
			CustomerPaymentProfileMaskedType paymentProfile, int index) {
		request.setAttribute(PAYMENT_TYPE + index, paymentProfile.getPayment().getBankAccount().getAccountType().label());
		// Removing the masking X characters leaves only the visible digits; for example,
		// "XXXX1234" becomes "1234".
		request.setAttribute(ACCOUNT_NUMBER + index, paymentProfile.getPayment().getBankAccount().getAccountNumber().replace("X", ""));
		request.setAttribute(PROFILE_ID + index, paymentProfile.getCustomerPaymentProfileId());
		
		// The profile type is the key whose stored id matches this profile; if several keys match
		// the last one wins, and if none match the attribute stays unset.
		for (Map.Entry<String, String> profileEntry : company.getPaymentProfiles().entrySet()) {
			if (profileEntry.getValue().equals(paymentProfile.getCustomerPaymentProfileId())) request.setAttribute(PROFILE_TYPE + index, profileEntry.getKey());
		}
		
		request.setAttribute(CARD_STATUS + index, "N/A");
	}

	private void addCreditCardTableData(HttpServletRequest request, String login,
			String transactionKey, BillableGroup company, GetCustomerProfileResponse profileResponse,
			CustomerPaymentProfileMaskedType paymentProfile, int index) {
		request.setAttribute(PAYMENT_TYPE + index, "Credit Card");
		// Same digit extraction as for bank accounts, applied to the masked card number.
		request.setAttribute(ACCOUNT_NUMBER + index, paymentProfile.getPayment().getCreditCard().getCardNumber().replace("X", ""));
		request.setAttribute(PROFILE_ID + index, paymentProfile.getCustomerPaymentProfileId());
		
		for (Map.Entry<String, String> profileEntry : company.getPaymentProfiles().entrySet()) {
			if (profileEntry.getValue().equals(paymentProfile.getCustomerPaymentProfileId())) request.setAttribute(PROFILE_TYPE + index, profileEntry.getKey());
		}
		
		String customerProfileId = profileResponse.getProfile().getCustomerProfileId();
		String paymentProfileId = paymentProfile.getCustomerPaymentProfileId();
		// One validation call goes to the gateway for every card on every page load.
		ValidateCustomerPaymentProfileRequest validationRequest = CIMRequestTransform.validateCustomerPaymentProfile(login, transactionKey, customerProfileId, paymentProfileId);
		ValidateCustomerPaymentProfileResponse validationResponse = (ValidateCustomerPaymentProfileResponse)
		APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", validationRequest, ValidateCustomerPaymentProfileResponse.class);
		
		// Only an OK result code counts as valid; other responses log the first message's text,
		// and a null response logs an error and leaves the status attribute unset.
		if (validationResponse != null && MessageTypeEnum.OK.equals(validationResponse.getMessages().getResultCode())) {
			request.setAttribute(CARD_STATUS + index, "<font color=green>Valid</font>");
		} else if (validationResponse != null){
			log.warn("Invalid card data " + ((MessagesType.Message)validationResponse.getMessages().getMessage().get(0)).getText());
			request.setAttribute(CARD_STATUS + index, "<font color=red>InValid</font>");
		} else {
			log.error("No response when validating CIM payment profile");
		}
	}

	/**
	 * Subclasses can point the forward at a different page by overriding this.
	 */
	protected String getJsp() {
		return JSP;
	}

}
