/*
 * Edits one stored card of a lead recipient, using AddCard's form. doGet fetches the recipient's
 * customer profile from CIM, picks the profile named by paymentProfileId, and pre-fills the form
 * from its billing address plus a default-profile marker; an unknown profile gives 404. doPost has
 * two paths. The "Update Profile Only" button only makes the profile the recipient's default after
 * checking that it belongs to the recipient. The main submit validates input, sends an update
 * request to CIM and, if that succeeds and the profile was marked default, sets it as default.
 * Success redirects; any error redisplays the form with the entered values.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class UpdateCard extends AddCard {
	
	private static final long serialVersionUID = 91587525815164504L;
	private static Logger log = Logger.getLogger(UpdateCard.class);
	
	public static final String FORM_ACTION = "/isg/admin/leads/recipients/UpdateCard";
	
	/**
	 * Parameter name shared with PaymentMethod's Edit and Delete links and with the hidden field
	 * added in getPossibleElements, so the profile id travels from GET to POST.
	 */
	public static final String PAYMENT_PROFILE_ID = "paymentProfileId";
	/**
	 * Used as both the name and the label of the second submit button; doPost detects it by the
	 * presence of this key in values.
	 */
	private static final String UPDATE_PROFILE_ONLY = "Update Profile Only";
	private static final String HEADER = "Update Card";
	

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(
			HttpServletRequest request, 
			HttpServletResponse response)
				throws ServletException, IOException 
	{
		PersistenceInterface pi = null;
		// The errors map is thrown away on GET; only the parsed values are kept.
		Map<String, Object> values = this.getValuesMap(request, new HashMap<String, String>());
		try {
			pi = new PersistenceInterface();
			
			// The id is taken from the parsed values map rather than straight from the request.
			long leadRecipientId = Long.parseLong((String)values.get("id"));
			
			LeadRecipient leadRecipient =
				DatabaseRoutines.getObjectById(pi, leadRecipientId, LeadRecipient.class);
				
			String paymentProfileId = 
				request.getParameter(PAYMENT_PROFILE_ID);
			
			// Null both when the CIM fetch fails and when no profile matches the id; both cases
			// end in a 404.
			CustomerPaymentProfileMaskedType paymentProfile =
				getPaymentProfile(pi, leadRecipient.getCimId(), paymentProfileId);
			if (paymentProfile == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Payment profile not found for this lead recipient.");
				return;
			}
			// Reaching this line means a profile matched paymentProfileId, so it is not null here.
			String paymentProfileType = 
				paymentProfileId.equals(leadRecipient.getDefaultPaymentProfileId())
					? "Default Profile"
					: null;
				
			// putAll overwrites request values that share a key, so the billing address fields
			// always show CIM's stored data.
			values.putAll(this.getFormValues(CustomerPaymentProfileMaskedType.class, paymentProfile, request));
			// The "paymentProfile" field holds either "Default Profile" or null, the same marker
			// doPost checks.
			values.put("paymentProfile", paymentProfileType);
		
			this.setValuesAttribute(request, values);
			this.setRequiredAttributes(
				request, null, FORM_ACTION, "AddCard", getHeader(leadRecipientId));
			// Inputs are null; the fields come from getPossibleElements, which adds the extra
			// button and hidden id.
			this.setInputsAttribute(request, null);
		
			RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
			dispatcher.forward(request, response);
			
			
		} finally {
			if (pi!=null)
				pi.close();
		}
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(
			HttpServletRequest request, 
			HttpServletResponse response)
				throws ServletException, IOException 
	{
		PersistenceInterface pi = null;
		
		// Filled in stages: first by getValuesMap, then by validateInput, then by the CIM update.
		Map<String, String> errors = new HashMap<String, String>();
		
		Map<String, Object> values = getValuesMap(request, errors);	
		
		long leadRecipientId = Long.parseLong((String)values.get("id"));
		BillingInfo billingInfo = getBillingInfo(values);
		String paymentProfile = (String) values.get("paymentProfile");
		
		String login = PasswordManager.getInstance().getLogin("recalls",null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls",null);
		// Read from the hidden field, so a POST without it leaves this null.
		String cimPaymentId = (String) values.get(UpdateCard.PAYMENT_PROFILE_ID);
		
		LeadRecipient leadRecipient = null;
		try {
			
			pi = new PersistenceInterface();
			leadRecipient = 
				DatabaseRoutines.getObjectById(pi, leadRecipientId, LeadRecipient.class);
			
			// Validation runs on both paths, but its errors are dropped on the profile-only path
			// below.
			errors.putAll(this.validateInput(values, null));
			
			// The "Update Profile Only" button only changes the default profile, without updating the card in CIM
			if (values.containsKey(UPDATE_PROFILE_ONLY)) {
				// Card fields are irrelevant here; if the default-profile option was not chosen,
				// nothing changes and the request still redirects.
				errors.clear();
				
				if ("Default Profile".equals(paymentProfile)) {
					// The ownership check costs one CIM fetch and blocks setting a default to an
					// id outside this recipient's customer profile.
					if (isPaymentProfileOf(pi, leadRecipient, cimPaymentId))
						leadRecipient.setDefaultPaymentProfileId(cimPaymentId);
					else
						errors.put("error", "Payment profile not found for this lead recipient.");
				}
			} else if (errors.size()==0){
				// On failure an "error" entry is added to errors; the returned id is the one
				// passed in.
				cimPaymentId = this.updateCIMPaymentProfile(login, transactionKey, billingInfo,
						leadRecipient, "https://api.authorize.net/xml/v1/request.api", cimPaymentId, errors);
				// The default is only moved when the CIM update itself succeeded.
				if (errors.size()==0 && "Default Profile".equals(paymentProfile))
					leadRecipient.setDefaultPaymentProfileId(cimPaymentId);
			}
		
		// Still inside the try, so pi is closed only after the redirect or forward completes.
		if (errors.size()==0) {
			response.sendRedirect(getRedirect(leadRecipientId));
			response.flushBuffer();
		} else {
			this.setValuesAttribute(request, values);
			this.setRequiredAttributes(
				request, null, FORM_ACTION, "AddCard", getHeader(leadRecipientId));
			this.setInputsAttribute(request, null);
		
			RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
			dispatcher.forward(request, response);
		}
		
		} finally {
			if (pi!=null)
				pi.close();
		}
	}
	
	/**
	 * The no-argument header; the pages above use the overload that takes the recipient id.
	 */
	@Override
	protected String getHeader() {
		return HEADER;
	}
	
	/**
	 * Sends one update request and reports failure only through the warnings map, under the key
	 * "error".
	 */
	private String updateCIMPaymentProfile(
			String login, String transactionKey,
			BillingInfo billingInfo, LeadRecipient leadRecipient,
			String url, String paymentId, Map<String, String> warnings) {
		
		UpdateCustomerPaymentProfileRequest updatePaymentProfileRequest = 
			CIMRequestTransform.updatePaymentProfile(login, transactionKey, billingInfo, leadRecipient.getCimId(), paymentId);
		
		Object response = 
			APIUtilities.sendRequest(
				url,
				updatePaymentProfileRequest,
				UpdateCustomerPaymentProfileResponse.class);
		
		UpdateCustomerPaymentProfileResponse updatePaymentProfileResponse = null;
		if (response instanceof UpdateCustomerPaymentProfileResponse)
			updatePaymentProfileResponse =
				(UpdateCustomerPaymentProfileResponse) response;
		
		// Any response that is not the typed update response is treated as an ErrorResponse, and
		// its first message text is shown to the user.
		if (updatePaymentProfileResponse == null) {
			ErrorResponse errorResponse = (ErrorResponse) response;
			warnings.put("error", errorResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" +
					errorResponse.getMessages().getResultCode() +
					" " + errorResponse.getMessages().getMessage().get(0).getCode() +
					" " + errorResponse.getMessages().getMessage().get(0).getText());
		} else if (!MessageTypeEnum.OK.equals(updatePaymentProfileResponse.getMessages().getResultCode())) {
			// A typed response whose result code is not OK is handled the same way: the first
			// message text becomes the error and is logged.
			warnings.put("error", updatePaymentProfileResponse.getMessages().getMessage().get(0).getText());
			log.error("Error processing CIM update payment Profile Request" +
					updatePaymentProfileResponse.getMessages().getResultCode() +
					" " + updatePaymentProfileResponse.getMessages().getMessage().get(0).getCode() +
					" " + updatePaymentProfileResponse.getMessages().getMessage().get(0).getText());
		}
		
		// The id comes back unchanged whether or not the update worked; callers must check
		// warnings to tell.
		return paymentId;
	}
	
	/* (non-Javadoc)
	 * @see net.telrenor.servlets.admin.leads.recipients.AddCard#getFormValues(java.lang.Class, java.lang.Object, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map<String, Object> getFormValues(
			Class clazz, 
			Object object,
			HttpServletRequest request) 
	{
		// Only billing address fields are copied, so card number and expiration are never
		// pre-filled; the zip is stored under "zipcode".
		CustomerPaymentProfileMaskedType paymentProfile = (CustomerPaymentProfileMaskedType) object;
		Map<String, Object> values = new HashMap<String, Object>();
		
		CustomerAddressType addressInfo = paymentProfile.getBillTo();
		values.put("firstName", addressInfo.getFirstName());
		values.put("address", addressInfo.getAddress());
		values.put("city", addressInfo.getCity());
		values.put("state", addressInfo.getState());
		values.put("zipcode", addressInfo.getZip());
			
		return values;
	}

	private boolean isPaymentProfileOf(
			PersistenceInterface pi,
			LeadRecipient leadRecipient,
			String paymentProfileId)
	{
		// Short-circuits, so no CIM call is made when either id is null.
		return paymentProfileId != null
			&& leadRecipient.getCimId() != null
			&& getPaymentProfile(pi, leadRecipient.getCimId(), paymentProfileId) != null;
	}

	private CustomerPaymentProfileMaskedType getPaymentProfile(
			PersistenceInterface pi, 
			String cimId,
			String paymentProfileId) 
	{	
		// cimInfo holds login, transaction key and request URL
		String[] cimInfo = getCIMInfo(pi);
		
		// Unlike doPost, which uses the "recalls" credentials and a fixed URL, this lookup takes
		// its login, key and URL from getCIMInfo.
		GetCustomerProfileRequest profileRequest = 
				CIMRequestTransform.getProfileRequest(cimInfo[0], cimInfo[1], cimId);
			
		Object sentResponse =
				APIUtilities.sendRequest(
					cimInfo[2],
					profileRequest,
					GetCustomerProfileResponse.class);
		// Callers cannot tell a failed fetch from a missing profile; both return null.
		if (!(sentResponse instanceof GetCustomerProfileResponse)) {
			log.error("Error processing CIM get customer profile request for " + cimId);
			return null;
		}
		GetCustomerProfileResponse profileResponse =
				(GetCustomerProfileResponse) sentResponse;
		
		CustomerPaymentProfileMaskedType paymentProfile = null;
		
		// Linear scan where the first profile whose id equals paymentProfileId wins; no match
		// leaves the result null.
		for (int i=0; i<profileResponse.getProfile().getPaymentProfiles().size(); i++) {
			CustomerPaymentProfileMaskedType currentPaymentProfile = 
				profileResponse.getProfile().getPaymentProfiles().get(i);
			
			if (currentPaymentProfile.getCustomerPaymentProfileId().equals(paymentProfileId)) {
				paymentProfile = currentPaymentProfile;
				break;
			}
			
		}
			
		return paymentProfile;
	}
	
	/* (non-Javadoc)
	 * @see net.telrenor.servlets.admin.leads.recipients.AddCard#getPossibleElements(java.lang.Object)
	 */
	@Override
	protected List<Element> getPossibleElements(
			Object inputConditions) {
		// Extends AddCard's field list with the profile-only button and a hidden field carrying
		// the profile id.
		List<Element> elements = super.getPossibleElements(inputConditions);
		
		elements.add(new Submit(UPDATE_PROFILE_ONLY, UPDATE_PROFILE_ONLY));
		elements.add(new Hidden(
				PAYMENT_PROFILE_ID,"",true,Input.Validation.STRING,"",""));
	
		return elements;
	}
	
	/* (non-Javadoc)
	 * @see net.telrenor.servlets.admin.leads.recipients.AddCard#getSubmit()
	 */
	@Override
	protected Submit getSubmit() {
		// Replaces AddCard's submit button, so the main button reads "Update Card".
		return new Submit("Update Card", "Update Card");
	}
}
