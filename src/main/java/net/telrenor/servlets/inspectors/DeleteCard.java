/*
 * Deletes one stored payment method from the session company's Authorize.Net CIM customer profile
 * when a GET arrives with an id, then forwards to the manage-payment-method page. doGet loads the
 * company, builds the delete request from the stored login and transaction key plus the company's
 * CIM id, and sends it. On an OK result it drops the matching entry from the company's
 * payment-profile map. The outcome reaches the forwarded page through the "message" and "error"
 * request attributes.
 */
package net.telrenor.servlets.inspectors;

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
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.PasswordManager;

public class DeleteCard extends GenericForm {
	private static final long serialVersionUID = 3054897260914853215L;
	public static final String FORM_ACTION = "/isg/inspectors/DeleteCard";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The throwaway map passed in receives any parse errors, which this method ignores.
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		String paymentId = (String)values.get("id");
		// Unboxing throws NullPointerException when the session carries no companyId.
		long companyId = (Long)request.getSession().getAttribute("companyId");
		PersistenceInterface pi = null;
		BillableGroup company = null;
		Map<String, String> errors = new HashMap<String, String>();
		
		// Without an id the method returns at once, forwarding nowhere and writing no response.
		if (paymentId == null)
			return;
		try {
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			String login = PasswordManager.getInstance().getLogin("recalls", null);
			String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
			DeleteCustomerPaymentProfileRequest deleteRequest = CIMRequestTransform.deletePaymentProfile(login, transactionKey, paymentId, company.getCimId());
			DeleteCustomerPaymentProfileResponse deleteResponse = (DeleteCustomerPaymentProfileResponse)APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", deleteRequest, DeleteCustomerPaymentProfileResponse.class);
			// A null response and a non-OK result code both produce the same error text.
			if (deleteResponse == null)
				errors.put("error", "*Unexpected error ocurred deleting payment method from profile");
			else if (MessageTypeEnum.OK.equals(deleteResponse.getMessages().getResultCode())) {
				// Payment ids are the map's values, so the entry is found by value and removed by
				// its key; the break after the removal stops the loop before it steps again over
				// the changed map.
				if (company.getPaymentProfiles().containsValue(paymentId)) {
					for (Map.Entry<String, String> entry: company.getPaymentProfiles().entrySet()) {
						if (paymentId.equals(entry.getValue())) {
							company.getPaymentProfiles().remove(entry.getKey());
							break;
						}
					}
				}
				request.setAttribute("message", "Payment Method Successfully Deleted from Profile");
			}
			else
				errors.put("error", "*Unexpected error ocurred deleting payment method from profile");
		}
		finally {
			if (pi != null)
				pi.close();
		}
		// The errors map is set even when empty, so the forwarded page always finds the attribute.
		request.setAttribute("error", errors);
		request.getRequestDispatcher("/isg/inspectors/ManagePaymentMethod").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// do nothing
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
