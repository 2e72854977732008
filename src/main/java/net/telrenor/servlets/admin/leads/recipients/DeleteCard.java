/*
 * Handles a GET that deletes one stored payment profile from a lead recipient's gateway customer
 * profile, then forwards to the payment methods page. It loads the recipient by the "id"
 * parameter, takes credentials and the gateway URL from AddCard.getCIMInfo, and sends a delete
 * request built from the payment profile id and the recipient's CIM id. On success it may clear
 * the recipient's default payment profile. In every case that reaches the request, the page gets
 * an error map and, on success, a "message" attribute. POST does nothing.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.authorize.APIUtilities;
import net.authorize.generated.DeleteCustomerPaymentProfileRequest;
import net.authorize.generated.DeleteCustomerPaymentProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class DeleteCard extends GenericForm {


	private static final long serialVersionUID = 3054897260914853215L;

	
	public static final String FORM_ACTION = "/isg/admin/leads/recipients/DeleteCard";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, Object> values = getValuesMap(request,
				new HashMap<String, String>());
		String paymentId = request.getParameter("paymentProfileId");
		long leadRecipientId = Long.parseLong((String) values
				.get("id"));
		LeadRecipient leadRecipient = null;
		String[] cimInfo = null;
		Map<String, String> errors = new HashMap<String, String>();
		// Without a paymentProfileId parameter the method returns here with no forward and no
		// gateway call.
		if (paymentId == null) return;
		try {
			pi = new PersistenceInterface("recalls");
			leadRecipient = DatabaseRoutines.getObjectById(pi, leadRecipientId,
					LeadRecipient.class);
			// Index 0 is the login, 1 the transaction key and 2 the gateway URL.
			cimInfo = AddCard.getCIMInfo(pi);
			DeleteCustomerPaymentProfileRequest deleteRequest = CIMRequestTransform
					.deletePaymentProfile(cimInfo[0], cimInfo[1], paymentId,
							leadRecipient.getCimId());
			Object gatewayResponse = APIUtilities
					.sendRequest(cimInfo[2], deleteRequest,
							DeleteCustomerPaymentProfileResponse.class);
			// an error response from the gateway is treated like no response
			DeleteCustomerPaymentProfileResponse deleteResponse = gatewayResponse instanceof DeleteCustomerPaymentProfileResponse
					? (DeleteCustomerPaymentProfileResponse) gatewayResponse : null;
			// A null here covers both no reply and a reply of another type, such as an
			// ErrorResponse.
			if (deleteResponse == null) {
				errors.put("error", "*Unexpected error ocurred deleting payment method from profile");
			} else if (MessageTypeEnum.OK.equals(deleteResponse
					.getMessages().getResultCode())) {
				// The default is cleared only when the deleted profile was the default, so the
				// recipient never points at a removed profile.
				if (paymentId.equals(leadRecipient
						.getDefaultPaymentProfileId())) {
					leadRecipient.setDefaultPaymentProfileId(null);
				}
				request.setAttribute("message", "Payment Method Successfully Deleted from Profile");
			
			} else {
				errors.put("error", "*Unexpected error ocurred deleting payment method from profile");
			}
		} finally {
			if (pi != null) pi.close();
		}
		// The map is set even when empty, so PaymentMethod can read "error" after a successful
		// delete too.
		request.setAttribute("error", errors);
		request.getRequestDispatcher("/isg/admin/leads/recipients/PaymentMethod").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
