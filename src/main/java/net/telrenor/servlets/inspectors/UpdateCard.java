/*
 * Lets a company view and change one stored card on the payment gateway's customer-profile
 * service. doGet looks up the company from the session's companyId, fetches the masked payment
 * profile by its id, and forwards it to the form along with the profile type the company maps to
 * that id. doPost rebuilds billing details from the form and validates them unless only the
 * profile type is being changed. It then sends the update to the gateway and moves the id to the
 * chosen type in the company's payment-profile map. On success it clears that id's failure
 * tracking and redirects; otherwise it redisplays the form with the warnings.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.APIUtilities;
import net.authorize.generated.CustomerAddressType;
import net.authorize.generated.CustomerPaymentProfileMaskedType;
import net.authorize.generated.ErrorResponse;
import net.authorize.generated.GetCustomerProfileRequest;
import net.authorize.generated.GetCustomerProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.UpdateCustomerPaymentProfileRequest;
import net.authorize.generated.UpdateCustomerPaymentProfileResponse;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

/**
 * Servlet to update a credit card for the inspectors in ISG
 * 
 *
 */
public class UpdateCard extends AddCard {
	private static final long serialVersionUID = 91587525815164504L;
	
	private static Logger log = Logger.getLogger(UpdateCard.class);
	
	/**
	 * Form page returned by getJsp, so both doGet and a failed doPost forward here.
	 */
	public static final String JSP = "/isg/inspectors/UpdateCard.fjsp";
	public static final String FORM_ACTION = "/isg/inspectors/UpdateCard";
	
	/**
	 * Submit-button value that marks a type-only change: doPost compares the "update" parameter
	 * with it exactly and, on a match, skips card validation and the gateway call.
	 */
	public static final String PROFILE_ONLY = "Update Payment Profile Only";
	/**
	 * Name shared by the request parameter and the request attribute that carry the gateway's
	 * payment profile id between the form and both handlers.
	 */
	public static final String PAYMENT_PROFILE_ID = "paymentProfileId";
	
	/**
	 * Loads the existing card for display; the PersistenceInterface is closed in finally whether
	 * or not the lookup or the forward throws.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		
		HttpSession session = request.getSession(true);
		
		try {
			pi = new PersistenceInterface();
			
			// Precondition: the session must already hold companyId as a Long, since it is unboxed
			// here before any lookup.
			long companyId = (Long)session.getAttribute("companyId");
			String paymentProfileId = request.getParameter(PAYMENT_PROFILE_ID);
			
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			// Makes a live gateway call; the result is null when no payment profile in the
			// company's customer profile has this id.
			CustomerPaymentProfileMaskedType paymentProfile = getPaymentProfile(pi, company.getCimId(), paymentProfileId);
			BillingInfo billingInfo = getBillingInfo(paymentProfile);
			// Reverse lookup in the company's type-to-id map; it yields an empty string when the
			// id is mapped to no type.
			String paymentProfileType = getPaymentProfileType(company.getPaymentProfiles(), paymentProfileId);
			
			request.setAttribute("formAction", this.getFormAction());
			request.setAttribute("company", company);
			request.setAttribute("billingInfo", billingInfo);
			request.setAttribute("paymentProfileType", paymentProfileType);
			request.setAttribute(PAYMENT_PROFILE_ID, paymentProfileId);
			
			request.getRequestDispatcher(this.getJsp()).forward(request, response);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Saves an edited card, or only its profile type when the PROFILE_ONLY button was pressed; the
	 * gateway is contacted only when the warnings map is still empty after validation.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		
		HttpSession session = request.getSession(true);
		try {
			pi = new PersistenceInterface();
			
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			
			Map<String, Object> values = this.getValuesMap(request, new HashMap<String, String>());
			BillingInfo billingInfo = getBillingInfo(values);
			
			// Exact, case-sensitive comparison with the button label; any other value of "update"
			// means a full card update.
			boolean profileOnly = request.getParameter("update").equals(PROFILE_ONLY);
			
			// A type-only change skips card validation entirely, so warnings start empty and only
			// the profile-type check below can add to them.
			Map<String, String> warnings = profileOnly ? new HashMap<String, String>() : this.validateBillingInfo(billingInfo);
			
			String login = null;
			String transactionKey = null;
			
			String cimPaymentId = request.getParameter(PAYMENT_PROFILE_ID);
			String paymentProfileType = request.getParameter("paymentProfileType");
			// A type outside PAYMENT_PROFILE_OPTIONS blocks the save; an absent parameter is
			// accepted and leaves the type mapping untouched.
			if (paymentProfileType != null && !Arrays.asList(PAYMENT_PROFILE_OPTIONS).contains(paymentProfileType)) {
				warnings.put(ERROR, "* Payment Profile is required");
			}
			
			if (warnings.size() == 0) {
				// Credentials are fetched only for a full update; a type-only change never
				// contacts the gateway.
				if (!profileOnly) {
					login = PasswordManager.getInstance().getLogin("recalls", null);
					transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
					// A gateway rejection is added to warnings, which the second warnings check
					// then uses to skip the success path; the id passed in comes back unchanged.
					cimPaymentId = updateCIMPaymentProfile(login, transactionKey, billingInfo, company,
							"https://api.authorize.net/xml/v1/request.api", cimPaymentId, warnings);
				}
		
				//Remove the old payment profile and set the new one
				String oldPaymentProfileType = getPaymentProfileType(company.getPaymentProfiles(), cimPaymentId);
				if (oldPaymentProfileType != null) {
					company.getPaymentProfiles().remove(oldPaymentProfileType);
				}
				// The map holds one id per type, so this put also displaces any other id
				// previously stored under the chosen type.
				if (paymentProfileType != null) {
					company.getPaymentProfiles().put(paymentProfileType, cimPaymentId);
				}
			}
			
			// Checked again because the gateway call above can add warnings after the first check
			// passed.
			if (warnings.size() == 0) {
				// A successful save clears this id's entries in both failure-tracking maps.
				company.getPaymentProfileAttempts().remove(cimPaymentId);
				company.getPaymentProfileLastFailed().remove(cimPaymentId);
				
				session.setAttribute("validPayment", true);
				
				// The redirect is committed and flushed before the notification below, so that
				// call runs after the client already has its response.
				response.sendRedirect(this.getRedirect());
				response.flushBuffer();
				
				sendCreditCardModificationOnCollectionsAccount(request, company, billingInfo, paymentProfileType, false);
			} else {
				// The failed path re-renders the same form with the submitted values, the warnings
				// under "error", and the id and type that were posted.
				request.setAttribute("formAction", this.getFormAction());
				request.setAttribute("billingInfo", billingInfo);
				request.setAttribute("error", warnings);
				request.setAttribute("company", company);
				request.setAttribute(PAYMENT_PROFILE_ID, cimPaymentId);
				request.setAttribute("paymentProfileType", paymentProfileType);
				
				request.getRequestDispatcher(this.getJsp()).forward(request, response);
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	/**
	 * Recognises the masked card number the gateway returns, e.g. "XXXX1234": exactly 8 characters
	 * starting with "XXXX". A null or any other length gives false.
	 */
	protected boolean isGatewayCC(String ccNumber) {
		return  (ccNumber != null && ccNumber.length() == 8 && ccNumber.startsWith("XXXX"));
	}
	
	/**
	 * Relaxes the inherited card checks when the form still carries the masked number, so address
	 * details can change without re-entering the card.
	 */
	@Override
	protected Map<String, String> validateBillingInfo(BillingInfo billingInfo) {
		Map<String, String> errors =  super.validateBillingInfo(billingInfo);
		
		// Captured before the checks below; true if either the month or the year was entered.
		boolean hasExp = billingInfo.getExpirationDateMonth() != null || billingInfo.getExpirationDateYear() != null;
		
		//Remove mandatory credit card if it is a gateway id (8 digits the XXXX the last 4 digits)
		if (isGatewayCC(billingInfo.getCreditCardNumber())) {
			errors.remove("creditcardnumber");
			if (billingInfo.getCcv() == null) {
				errors.remove("ccv");
			}
			// Since hasExp is false only when both parts are null, expiration errors are dropped
			// only when neither month nor year was given; entering just one keeps any inherited
			// error for the other.
			if (!hasExp && billingInfo.getExpirationDateMonth() == null) {
				errors.remove("expirationMonth");
			}
			if (!hasExp && billingInfo.getExpirationDateYear() == null) {
				errors.remove("expirationYear");
			}
		}
		
		// When only the general "error" entry is left after the field errors were removed, that
		// summary is dropped too, so the card counts as valid.
		if (errors.size() == 1 && errors.containsKey("error")) {
			errors.clear();
		}

        return errors;
    }
	
	/**
	 * Sends one update request for the given payment id and reports failure only by putting the
	 * gateway's first message text in warnings under "error" and logging its result code, message
	 * code and text.
	 */
	private String updateCIMPaymentProfile(String login, String transactionKey, BillingInfo billingInfo,
			BillableGroup company, String url, String paymentId, Map<String, String> warnings) {
		
		UpdateCustomerPaymentProfileRequest updatePaymentProfileRequest =
				CIMRequestTransform.updatePaymentProfile(login, transactionKey, billingInfo, company.getCimId(), paymentId);
		
		Object response = APIUtilities.sendRequest(url, updatePaymentProfileRequest, UpdateCustomerPaymentProfileResponse.class);
		
		UpdateCustomerPaymentProfileResponse updatePaymentProfileResponse = null;
		
		if (response instanceof UpdateCustomerPaymentProfileResponse) {
			updatePaymentProfileResponse = (UpdateCustomerPaymentProfileResponse)response;
		}
		
		// A response that is not the expected update type is treated as the gateway's error reply.
		if (updatePaymentProfileResponse == null) {
			ErrorResponse errorResponse = (ErrorResponse)response;
			warnings.put("error", errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" + errorResponse.getMessages().getResultCode() + " "
					+ errorResponse.getMessages().getMessage().get(0).getCode() + " "
					+ errorResponse.getMessages().getMessage().get(0).getText());
		} else if (!MessageTypeEnum.OK.equals(updatePaymentProfileResponse.getMessages().getResultCode())) {
			warnings.put("error", updatePaymentProfileResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" + updatePaymentProfileResponse.getMessages().getResultCode() + " "
					+ updatePaymentProfileResponse.getMessages().getMessage().get(0).getCode() + " "
					+ updatePaymentProfileResponse.getMessages().getMessage().get(0).getText());
		}
		
		// The update keeps the same payment profile id, so the caller's id is returned as is.
		return paymentId;
	}
	
	/**
	 * Builds the form's prefill from a masked gateway profile; address fields are copied only when
	 * a bill-to address exists, while the card number is read in every case and stays masked.
	 */
	protected BillingInfo getBillingInfo(CustomerPaymentProfileMaskedType paymentProfile) {
		BillingInfo billingInfo = new BillingInfo();
		
		CustomerAddressType addressInfo = paymentProfile.getBillTo();
		if (addressInfo != null) {
			billingInfo.setFirstName(addressInfo.getFirstName());
			billingInfo.setLastName(""); //Last name is left empty
			
			billingInfo.setAddress(addressInfo.getAddress());
			
			billingInfo.setCity(addressInfo.getCity());
			billingInfo.setState(addressInfo.getState());
			
			billingInfo.setZipcode(addressInfo.getZip());
		}
		
		// This masked value is what isGatewayCC recognises when the unchanged form is posted back.
		billingInfo.setCreditCardNumber(paymentProfile.getPayment().getCreditCard().getCardNumber());
		
		return billingInfo;
	}
	
	@Override
	protected String getJsp() {
		return JSP;
	}
	
	/**
	 * Returns the paymentProfileType for a payment id
	 * @param paymentProfiles
	 * @param paymentProfileId
	 */
	private String getPaymentProfileType(Map<String, String> paymentProfiles, String paymentProfileId) {
		String paymentProfile = "";
		Set<Entry<String, String>> entrySet = paymentProfiles.entrySet();
		// Scans every entry without stopping, so if several types map to the same id the last one
		// iterated wins; no match leaves the empty string.
		for (Entry<String, String> entry : entrySet) {
			if (entry.getValue().equals(paymentProfileId)) {
				paymentProfile = entry.getKey();
			}
		}
		
		return paymentProfile;
	}
	
	/**
	 * Fetches the company's whole customer profile from the gateway and picks the payment profile
	 * whose id equals paymentProfileId, or returns null if none matches.
	 */
	private CustomerPaymentProfileMaskedType getPaymentProfile(PersistenceInterface pi, String cimId, String paymentProfileId) {
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		GetCustomerProfileRequest profileRequest = CIMRequestTransform.getProfileRequest(login, transactionKey, cimId);
		
		GetCustomerProfileResponse profileResponse = (GetCustomerProfileResponse)APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", profileRequest, GetCustomerProfileResponse.class);
		
		CustomerPaymentProfileMaskedType paymentProfile = null;
		
		// Linear scan that stops at the first matching id.
		for (int i = 0; i < profileResponse.getProfile().getPaymentProfiles().size(); i++) {
			CustomerPaymentProfileMaskedType currentPaymentProfile = profileResponse.getProfile().getPaymentProfiles().get(i);
			if (currentPaymentProfile.getCustomerPaymentProfileId().equals(paymentProfileId)) {
				paymentProfile = currentPaymentProfile;
				break;
			}
		}
	
		return paymentProfile;
	}
	
	@Override
    protected String getFormAction() {
        return FORM_ACTION;
    }
}
