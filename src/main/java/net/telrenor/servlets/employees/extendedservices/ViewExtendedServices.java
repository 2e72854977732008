/*
 * Shows an employee the extended service accounts that refer to one property, whose id comes from
 * the "id" parameter. doGet fetches those accounts ordered by service name and builds three HTML
 * fragments for each: holder details with action links, service status and fee, and card status
 * with its last digits. The fragments and the account ids go into four parallel lists, so index i
 * in every list describes the same account. These lists are set as request attributes for the JSP,
 * and the "recalls" connection is closed before the forward.
 */
package net.telrenor.servlets.employees.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.ServletSecurity.TransportGuarantee;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.authorize.CreditCardUtility;
import net.authorize.generated.CreditCardMaskedType;
import net.telrenor.data.RecurringBillingProfile;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;

/**
 * Lists the extended service accounts of a property with their holder, service and payment details.
 */
@WebServlet(urlPatterns = { "/isg/employees/extendedservices/ViewExtendedServices" })
@ServletSecurity(value = @HttpConstraint(transportGuarantee = TransportGuarantee.CONFIDENTIAL, rolesAllowed = { "admin", "employeeadmin", "employee" }))
public class ViewExtendedServices extends GenericForm {
	private static final String JSP = "/isg/employees/extendedservices/ViewExtendedServices.jsp";
	public static final String PROPERTY_INFO = "propertyInfo";
	public static final String SERVICE_INFO = "serviceInfo";
	public static final String PAYMENT_INFO = "paymentInfo";
	public static final String ACCOUNT_ID = "accountId";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		List<ExtendedServiceAccount> accounts = null;
		long propertyId = Long.parseLong(request.getParameter("id"));
		List<String> propertyInfos = new ArrayList<String>();
		List<String> serviceInfos = new ArrayList<String>();
		List<String> paymentInfos = new ArrayList<String>();
		List<Long> accountIds = new ArrayList<Long>();
		
		try {
			pi = new PersistenceInterface("recalls");
			accounts = getExtendedServiceAccounts(pi, propertyId);
			
			// Each pass adds exactly one entry to all four lists, keeping them the same length and
			// in step. If any lookup throws, the attributes are never set, but the connection is
			// still closed in finally.
			for(ExtendedServiceAccount account : accounts) {
				String propertyInfo = getPropertyInfo(account);
				String serviceInfo = getServiceInfo(account);
				String paymentInfo = getPaymentInfo(pi, account.getRecurringBillingProfile());
				
				propertyInfos.add(propertyInfo);
				serviceInfos.add(serviceInfo);
				paymentInfos.add(paymentInfo);
				accountIds.add(account.getId());
			}
			
			request.setAttribute(PROPERTY_INFO, propertyInfos);
			request.setAttribute(SERVICE_INFO, serviceInfos);
			request.setAttribute(PAYMENT_INFO, paymentInfos);
			request.setAttribute(ACCOUNT_ID, accountIds);
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	// The status shows green only when it equals "Active" exactly; any other value, such as
	// "Inactive" after a cancel, shows red. The fee is formatted with two decimals after a "$".
	// These values are added without Element.escape.
	private String getServiceInfo(ExtendedServiceAccount account) {
		String serviceInfo = "";
		String statusColor = "Active".equals(account.getStatus()) ? "green" : "red";
		
		serviceInfo += "<b>Service:</b> " + account.getExtendedService().getName() + "<br>";
		serviceInfo += "<b>Status:</b> <span style=\"color: " + statusColor + "\">" + account.getStatus() + "</span><br>";
		serviceInfo += "<b>Fee:</b> $" + FormatUtility.formatPrice(account.getRecurringBillingProfile().getAmount(), 2) + "<br>";
		serviceInfo += "<b>Signup</b>: " + FormatUtility.getDateTimeString(account.getDateCreated()) + "<br>";
		serviceInfo += "<b>Start Date</b>: " + FormatUtility.getDateString(account.getRecurringBillingProfile().getStartDate());
		
		return serviceInfo;
	}
	
	// Makes two CreditCardUtility calls per account, both using the "recalls" login and
	// transaction key with the profile's CIM id and default payment profile. The first call
	// returns the masked card and the second returns the validation status text shown.
	private String getPaymentInfo(PersistenceInterface pi, RecurringBillingProfile profile) {
		String paymentInfo = "";
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		CreditCardMaskedType ccInfo = CreditCardUtility.getPaymentProfile(login, transactionKey, profile.getCIMId(), profile.getDefaultPaymentProfile()).getPayment().getCreditCard();
		
		paymentInfo += "<b>Status:</b> " + CreditCardUtility.getPaymentValidationResponse(login, transactionKey, profile.getCIMId(), profile.getDefaultPaymentProfile()) + "<br>";
		// Removing every "X" from the masked number leaves its visible digits, for example
		// "XXXX1234" becomes "1234".
		paymentInfo += "<b>Last 4:</b> " + ccInfo.getCardNumber().replace("X", "") + "<br>";
		
		return paymentInfo;
	}
	
	// Every value the holder supplies passes through Element.escape. The Send Password link calls
	// ExtendedServiceCalls with the account id and sendPassword=true and shows an alert when the
	// call returns. The username shows "N/A" when the account has no user.
	private String getPropertyInfo(ExtendedServiceAccount account) {
		String propertyInfo = "";
		
		propertyInfo += "<b>Name:</b> " + Element.escape(account.getFirstName()) + " " + Element.escape(account.getLastName()) + "<br>";
		propertyInfo += "<b>Address:</b> " + Element.escape(account.getStreet()) + " " + Element.escape(account.getCity()) + ", " + Element.escape(account.getState()) + " " + Element.escape(account.getZipcode()) + "<br>";
		propertyInfo += "<b>Email:</b> " + Element.escape(account.getEmail()) + "<br>";
		propertyInfo += "<b>Username:</b> " + (account.getUser() != null ? Element.escape(account.getUser().getUserName()) : "N/A") + "<br>";
		propertyInfo += "<b>Password:</b> <a onclick=\"getData({}, '/isg/employees/extendedservices/ExtendedServiceCalls?id=" + account.getId() + "&" + ExtendedServiceCalls.SEND_PASSWORD + "=true', function() { alert('Username and Password have been sent!'); }); return false;\" href=\"\">(Send Password)</a><br/>";
		
		// The Log In link needs the user's id, so it is added only when a user exists. It passes
		// the service's id as transferSite.
		if(account.getUser() != null) {
			propertyInfo += "<b>Account Access:</b> <a target=\"_blank\" href=\"/isg/employees/AccessPortal?id=" + account.getUser().getId() + "&transferSite=" + account.getExtendedService().getServiceId() + "\">Log In</a>";
		}
			
		return propertyInfo;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
	
	// The two ALIAS criteria join in the referringProperty and extendedService associations and
	// come first. The equality filter on referringProperty.id and the ascending sort on
	// extendedService.name then refer to those aliases.
	private List<ExtendedServiceAccount> getExtendedServiceAccounts(PersistenceInterface pi, long propertyId) {
		List<ExtendedServiceAccount> accounts = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("referringProperty", "referringProperty", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("extendedService", "extendedService", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("referringProperty.id", propertyId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("extendedService.name", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		accounts = pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints);
		
		return accounts;
	}
}
