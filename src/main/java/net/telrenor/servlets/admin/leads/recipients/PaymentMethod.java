/*
 * Lists the cards on file for one lead recipient. doGet loads the recipient named by the "id"
 * parameter and fetches its customer profile from the CIM API. For each payment profile it builds
 * a PaymentsRow and sends one validation request to set the card status. The rows and the
 * recipient id go to GenericForm as a two-element inputs array, which comes back to
 * getPossibleElements to build a six-column table with Edit, Delete and Add Card links. POST
 * behaves exactly like GET.
 */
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
import net.authorize.generated.CustomerPaymentProfileMaskedType;
import net.authorize.generated.GetCustomerProfileRequest;
import net.authorize.generated.GetCustomerProfileResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.ValidateCustomerPaymentProfileRequest;
import net.authorize.generated.ValidateCustomerPaymentProfileResponse;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class PaymentMethod extends GenericForm {
	public static final String FORM_ACTION = "/isg/admin/leads/recipients/PaymentMethod";
	
	private static final String HEADER = "Payment Method";
	private static final long serialVersionUID = -5835546050930571734L;
	
	private static final Logger log = Logger.getLogger(PaymentMethod.class);
	
	/**
	 * Request attribute key; it is set to 0 only on the branch where the recipient has no CIM id.
	 */
	public static String NUM_CARDS = "numCards";
	
	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(
			HttpServletRequest request, 
			HttpServletResponse response)
				throws ServletException, IOException 
	{
		// Opened inside the try and closed in the finally, so it is released even when parsing,
		// lookup or the API calls throw.
		PersistenceInterface pi = null;
		List<PaymentsRow> paymentsRows = new ArrayList<PaymentsRow>();
		
		try {
			pi = new PersistenceInterface();
			
			// A missing or non-numeric "id" makes parseLong throw NumberFormatException before any
			// lookup.
			long leadRecipientId = 
				Long.parseLong(request.getParameter("id"));
							
			LeadRecipient leadRecipient = 
				DatabaseRoutines.getObjectById(pi, leadRecipientId, LeadRecipient.class);
				
			String cimId = leadRecipient.getCimId();
			String defaultPaymentProfileId = leadRecipient.getDefaultPaymentProfileId();
			
			// With no CIM id there is no API call: an "error" map and a card count of 0 are set,
			// and the empty row list renders only the Add Card footer.
			if (cimId != null) {
				
				// Credentials are looked up under "recalls"; the same pair signs the profile
				// request and every validation request below.
				String login = PasswordManager.getInstance().getLogin("recalls",null);
				String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls",null);
				
				GetCustomerProfileRequest profileRequest = 
						CIMRequestTransform.getProfileRequest(login, transactionKey, cimId);
				
				Object sentResponse =
						APIUtilities.sendRequest(
								"https://api.authorize.net/xml/v1/request.api",
								profileRequest,
								GetCustomerProfileResponse.class);
				GetCustomerProfileResponse profileResponse = null;
				// sendRequest returns Object; any other type is only logged, leaving
				// profileResponse null so the loop below runs zero times and an empty table is
				// shown.
				if (sentResponse instanceof GetCustomerProfileResponse) {
					profileResponse = (GetCustomerProfileResponse) sentResponse;
				} else {
					log.error("Error processing CIM get customer profile request for " + cimId);
				}
				
				// The null check sits in the loop condition, so a failed profile fetch skips the
				// loop instead of throwing.
				for (int i = 0; profileResponse != null && i< profileResponse.getProfile().getPaymentProfiles().size(); i++) {
					CustomerPaymentProfileMaskedType paymentProfile = 
							profileResponse.getProfile().getPaymentProfiles().get(i);
											
					PaymentsRow paymentsRow = new PaymentsRow();
					// Every "X" is stripped from the masked number, so "XXXX1111" becomes "1111",
					// shown in the "Last 4" column.
					paymentsRow.setCreditCard(paymentProfile.getPayment().getCreditCard().getCardNumber().replace("X", ""));
					paymentsRow.setExpirationDate(paymentProfile.getPayment().getCreditCard().getExpirationDate());
					paymentsRow.setBillingAddress(paymentProfile.getBillTo().getAddress());
					paymentsRow.setProfileId(paymentProfile.getCustomerPaymentProfileId());
						
					// equals is called on the profile's id, so a null default id just yields
					// false; non-default rows keep paymentProfile unset.
					if (paymentProfile.getCustomerPaymentProfileId().equals(defaultPaymentProfileId))
						paymentsRow.setPaymentProfile("Default Profile");
						
					
					String customerProfileId = profileResponse.getProfile().getCustomerProfileId();
					String paymentProfileId = paymentProfile.getCustomerPaymentProfileId();
				
					// One validation round trip per profile, so a recipient with five cards costs
					// six API calls per page view.
					ValidateCustomerPaymentProfileRequest validationRequest =
						CIMRequestTransform.validateCustomerPaymentProfile(login, 
								transactionKey, customerProfileId, paymentProfileId);
				
					ValidateCustomerPaymentProfileResponse validationResponse =
						(ValidateCustomerPaymentProfileResponse)
						APIUtilities.sendRequest(
							"https://api.authorize.net/xml/v1/request.api",
							validationRequest,
							ValidateCustomerPaymentProfileResponse.class);
						
					// Three outcomes: an OK result code shows Valid, any other code shows InValid,
					// and a null response is logged and leaves cardStatus unset.
					if (validationResponse!=null && MessageTypeEnum.OK.equals(validationResponse.getMessages().getResultCode()))
						paymentsRow.setCardStatus("<font color=green>Valid</font>");
					else if (validationResponse != null)
						paymentsRow.setCardStatus("<font color=red>InValid</font>");
					else 
						log.error("No response when validating CIM payment profile");
		
					paymentsRows.add(paymentsRow);
				}
			} else {
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("error", "No Cards on File.  Enter a valid credit card by clicking \"Add Card\" below.<br/><br/>");
				request.setAttribute("error", errors);
				request.setAttribute(NUM_CARDS, 0);
			}
			
			// The same {rows, id} array goes to both calls, and getPossibleElements casts it back
			// by index, so the order must not change.
			this.setInputsAttribute(request, new Object[]{paymentsRows, leadRecipientId});
			this.setRequiredAttributes(
					request, 
					new Object[]{paymentsRows, leadRecipientId}, 
					FORM_ACTION, "", this.getHeader(leadRecipientId));
			
			
			// Forwarding inside the try keeps pi open until the JSP has rendered; the finally
			// closes it afterwards.
			RequestDispatcher dispatcher = request.getRequestDispatcher("/GenericForm.fjsp");
			dispatcher.forward(request, response);
		} finally {
			if (pi!=null)
				pi.close();
		}
	}
	
	/**
	 * Page title followed by a link back to ManageLeadRecipient for the same recipient id.
	 */
	private String getHeader(long leadRecipientId) {
		return 
			HEADER + " - " +
			"<a href=\"" + ManageLeadRecipient.FORM_ACTION + "?" + ManageLeadRecipient.OBJECT_ID +
			"=" + leadRecipientId + "\">Manage Lead Recipient</a>";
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
		// A POST only re-renders the listing; this page accepts no edits.
		doGet(request, response);
		
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class, java.lang.Object, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map<String, Object> getFormValues(
			Class clazz, 
			Object object,
			HttpServletRequest request) {
		// No form values are read or edited on this page.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		
		// Index 0 is the row list and index 1 the boxed recipient id, matching the array built in
		// doGet.
		Object[] conditionsArray = (Object[]) inputConditions; 
		List<PaymentsRow> paymentsRows = (List<PaymentsRow>) conditionsArray[0];
		long leadRecipientId = (Long)conditionsArray[1]; 
		
		elements.add(this.getPaymentsTable(paymentsRows, leadRecipientId));
		
		return elements;
	}	

	private Table getPaymentsTable(List<PaymentsRow> paymentsRows, long leadRecipientId) {
		
		
		List<Element> tableElements = new ArrayList<Element>();
		// Each data row adds exactly six cells, matching the column count given here, and the
		// title and footer span all six with colspan.
		Table paymentsTable = new Table(tableElements, 6);
		paymentsTable.getAttributes().put("style", "border-spacing: 10px; font-weight: normal");
		
		// The title and column headings are added only when there is at least one row; the Add
		// Card footer is added either way.
		if (paymentsRows.size()>0) {
			Element header = new Element("<b>Cards On File</b>");
			header.setColspan(6);
			tableElements.add(header);
			
			tableElements.add(new Element("<b>Payment Profile</b>"));
			tableElements.add(new Element("<b>Last 4</b>"));
			tableElements.add(new Element("<b>Billing Address</b>"));
			tableElements.add(new Element("<b>Status</b>"));
			tableElements.add(new Element(""));
			tableElements.add(new Element(""));
			
			for (PaymentsRow row : paymentsRows) {
				// Only this cell goes through FormatUtility.getHtmlString; its value is null for
				// every row that is not the default profile.
				tableElements.add(new Element(FormatUtility.getHtmlString(row.getPaymentProfile())));
				tableElements.add(new Element(row.getCreditCard()));
				tableElements.add(new Element(row.getBillingAddress()));
				tableElements.add(new Element(row.getCardStatus()));
				// The Edit link passes "id" and paymentProfileId, the two parameters
				// UpdateCard.doGet reads.
				tableElements.add(new Element("<a href=\"" + UpdateCard.FORM_ACTION + "?" + 
						"id" + "=" + leadRecipientId + "&" + UpdateCard.PAYMENT_PROFILE_ID + "=" + row.getProfileId() + "" + "\">Edit</a>"));
				tableElements.add(new Element("<a href=\"" + "/isg/admin/leads/recipients/DeleteCard" + "?" + 
						"id" + "=" + leadRecipientId + "&" + UpdateCard.PAYMENT_PROFILE_ID + "=" + row.getProfileId() + "\">Delete</a>"));
			}
		}
		// Added after the loop, so it is the last cell whether or not any cards exist.
		Element footer = new Element("<a href=\"" + "/isg/admin/leads/recipients/AddCard" + "?" + 
				"id" + "=" + leadRecipientId + "\">Add Card</a>");
		footer.setColspan(6);
		tableElements.add(footer);
		return paymentsTable;
	}
}
