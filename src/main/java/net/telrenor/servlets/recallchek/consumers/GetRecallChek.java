/*
 * Serves the consumer RecallChek order form and processes its submission, including card payment
 * through the payment gateway. doGet resolves the company from a request attribute or cookie,
 * stores a session BillingInfo holding that company's consumer price and currency, and shows
 * either the order form or, when the price is not positive, the payment confirmation page. doPost
 * validates the property, the appliances and the card in that order into one shared error map. It
 * charges the card only if that map is still empty, and saves the property only if the charge
 * added no errors. On any error it rebuilds the form attributes and shows the form again.
 */
package net.telrenor.servlets.recallchek.consumers;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.aim.AIMInterface;
import net.authorize.aim.AIMTransactionRequest;
import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendConsumerEmail;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.PasswordManager;

import org.apache.log4j.Logger;

public class GetRecallChek extends HttpServlet {
	private static final long serialVersionUID = 4444342889250493811L;
	private static final Logger log = Logger.getLogger(GetRecallChek.class);
	private static final String JSP = "/isg/recallchek/consumers/GetRecallChek.jsp";
	private static final String CC_NUMBER = "creditcardnumber";
	private static final String CC_EXP_MONTH = "expirationMonth";
	private static final String CC_EXP_YEAR = "expirationYear";
	private static final String CCV = "ccv";
	private static final String NAME_ON_CARD = "nameoncard";

	/***
	 * Sets the billing info within the session and forwards the page to RecallChek
	 ***/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		// A request attribute takes priority, then the consumerPortalCompany cookie; for example,
		// with no attribute and a cookie value of "42", companyId becomes 42.
		long companyId = (request.getAttribute("consumerPortalCompany") != null) ? (Long) request.getAttribute("consumerPortalCompany") : 0;
		PersistenceInterface pi = null;
		BillingInfo billingInfo = new BillingInfo();

		companyId = (companyId == 0 && ServletUtility.getCookieValue(request.getCookies(), "consumerPortalCompany", null) != null) ? Long.parseLong(ServletUtility
				.getCookieValue(request.getCookies(), "consumerPortalCompany", null)) : companyId;

		// Zero means no company could be found; the method returns without forwarding, so nothing
		// is rendered.
		if (companyId == 0) {
			log.warn("No companyId set in cookies or passed as parameter");
			return;
		}
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// Price and currency come from the company preferences. They reach doPost only through
			// the session copy stored below, because the posted form does not carry them.
			billingInfo.setPrice(company.getCompanyPreferences().getConsumerCost());
			billingInfo.setCurrency(company.getCompanyPreferences().getCurrency());

			request.setAttribute("makeArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueBrands(pi, pi.getRecalls())));
			request.setAttribute("applianceArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueAppliances(pi, pi.getRecalls())));
			request.setAttribute("notesArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getNotes(pi)));
			request.setAttribute("unavailableEmails", PropertyInfo.getUnavailableEmailType(pi, request, companyId));
			Welcome.setWelcomeAttributes(request, pi, company);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		request.setAttribute("property", new ResidentialProperty());
		request.setAttribute("error", new HashMap<String, String>());
		session.setAttribute("billingInfo", billingInfo);
		// A positive price shows the order form; a zero or negative price goes straight to the
		// payment confirmation page.
		if (billingInfo.getPrice() > 0) {
			request.getRequestDispatcher(JSP).forward(request, response);
		} else {
			request.getRequestDispatcher("/isg/recallchek/consumers/paymentconfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp").forward(request, response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The redirectAsGet attribute makes a forwarded POST render like a first visit.
		if (request.getAttribute("redirectAsGet") != null) {
			doGet(request, response);
			return;
		}
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		HttpSession session = request.getSession(true);
		ResidentialProperty property = null;
		BillingInfo billingInfo = null;
		// Unlike doGet, this reads only the cookie; a missing cookie makes parseLong throw.
		long companyId = Long.parseLong(ServletUtility.getCookieValue(request.getCookies(), "consumerPortalCompany", null));

		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// The order matters: each later step sees the errors left by earlier ones. The card is
			// charged only when the property and appliance data are valid, and the property is
			// saved only when the charge produced no errors.
			property = handlePropertyInfo(session, request, errors, pi);
			handleApplianceInfo(request, errors, property);
			billingInfo = handleCreditCard(session, request, errors, pi, companyId, property);
			saveProperty(session, request, errors, pi, companyId, property);
			if (errors.size() == 0) {
				// When we return foward we are enclosing these in frame tags
				request.getRequestDispatcher("/isg/recallchek/consumers/RecallChekConfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp").forward(request, response);
			} else {
				log.info("Setting Welcom Attribute");
				Welcome.setWelcomeAttributes(request, pi, company);
				// The generic banner is added only when the gateway or the save has not already
				// set a more specific "error" message.
				if (!errors.containsKey("error")) {
					errors.put("error", "There was  a problem with your submission.  Please check the errors below");
				}
				request.setAttribute("error", errors);
				request.setAttribute("property", property);
				request.setAttribute("makeArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueBrands(pi, pi.getRecalls())));
				request.setAttribute("applianceArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getUniqueAppliances(pi, pi.getRecalls())));
				request.setAttribute("notesArray", RecallUtility.getJSAutoCompleteString(RecallUtility.getNotes(pi)));
				request.setAttribute("unavailableEmails", PropertyInfo.getUnavailableEmailType(pi, request, companyId));
				// Scrolls the redisplayed page to the OrderForm anchor.
				request.setAttribute("onLoad", "window.location.hash = '#OrderForm';");
				// Puts the merged billing info back in the session so that the next resubmission
				// still carries price, promo code and currency.
				session.setAttribute("billingInfo", billingInfo);
				request.getRequestDispatcher(JSP).forward(request, response);
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

	}

	/**
	 * Does nothing if any earlier step left an error. Otherwise it stamps the property with the
	 * company, consumer authorship and the current date. It counts as success only if both save
	 * and flush return true, and then it exposes the new id as "confirmation" for the confirmation
	 * page. A failure is reported under the "error" key.
	 */
	private void saveProperty(HttpSession session, HttpServletRequest request, Map<String, String> errors, PersistenceInterface pi, long companyId, ResidentialProperty property) {
		if (errors.size() == 0) {
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			property.setCompany(company);
			property.setSubmittedBy("Consumer");
			property.setLastEdited("Consumer");
			property.setDateSubmitted(new Date());
			property.setInspectionDate(new Date());
			RecallUtility.updatePropertyZipcode(pi, property);

			if (pi.save(property) && pi.flush()) {
				session.removeAttribute("property");
				request.setAttribute("confirmation", property.getId());
			} else {
				errors.put("error", "*An unexpected error occurred saving your property.");
			}
		}
	}

	private void handleApplianceInfo(HttpServletRequest request, Map<String, String> errors, ResidentialProperty property) {
		ApplianceInfo.getPropertyFromForm(request, property);
		// Validation is told whether the moreAppliances parameter was present at all; its value is
		// not checked.
		errors.putAll(ApplianceInfo.validateFormData(property, (request.getParameter("moreAppliances") != null)));
	}

	private ResidentialProperty getPropertyFromForm(HttpServletRequest request, ResidentialProperty property) {
		property.setFirstName(request.getParameter("propertyFirstName"));
		property.setLastName(request.getParameter("propertyLastName"));
		property.setStreet(request.getParameter("propertyAddress"));
		property.setCity(request.getParameter("propertyCity"));
		property.setState(request.getParameter("propertyState"));
		property.setZipcode(request.getParameter("propertyZipcode"));
		// email0 becomes the client email, which getBillingInfo later copies into the billing
		// record as the receipt address.
		property.setClientEmails(request.getParameter("email0"));
		return property;
	}

	private ResidentialProperty handlePropertyInfo(HttpSession session, HttpServletRequest request, Map<String, String> errors, PersistenceInterface pi) {
		// Always starts from a fresh property, so nothing from an earlier submission carries over.
		ResidentialProperty property = getPropertyFromForm(request, new ResidentialProperty());
		errors.putAll(validateFormData(property, request));
		return property;
	}

	/**
	 * Builds billing info from the card fields and the property address, then overwrites price,
	 * promo code and currency with the session copy. The charge happens only when no property,
	 * appliance or card error exists, and the RecallChek record receives the gateway response,
	 * price and promo code only when the gateway added no error.
	 */
	private BillingInfo handleCreditCard(HttpSession session, HttpServletRequest request, Map<String, String> errors, PersistenceInterface pi, long companyId, ResidentialProperty property) {
		BillingInfo sessionBillingInfo = (BillingInfo) session.getAttribute("billingInfo");
		BillingInfo billingInfo = getBillingInfo(request, property);

		// The map may already hold property and appliance errors, so any single invalid field
		// anywhere blocks the charge.
		errors.putAll(validateBillingInfo(billingInfo));
		// If we have any validation errors, then don't process the payment
		mergeBillingInfo(sessionBillingInfo, billingInfo);
		if (errors.size() == 0) {
			// The price is adjusted for the currency before charging, so the amount charged,
			// logged and recorded is the adjusted value.
			InvoiceUtility.setCostForDifferentCurrency(billingInfo);
			AIMTransactionResponse paymentResponse = processPayment(pi, billingInfo, errors);
			// Only finalize when the gateway reported no errors
			if (errors.size() == 0) {
				log.info("Processed payment for " + billingInfo.getPrice());
				finalizePaymentProcess(session, billingInfo, paymentResponse, errors);
				if (paymentResponse != null) {
					property.getRecallChek().setTransactionResponse(new AIMTransactionResponse(paymentResponse));
				}
				property.getRecallChek().setPrice(billingInfo.getPrice());
				property.getRecallChek().setPromoCode(billingInfo.getPromoCode());
			}
		}
		return billingInfo;
	}

	/**
	 * The posted form has no price, promo code or currency fields, so these three values always
	 * come from the session copy made by doGet.
	 */
	private void mergeBillingInfo(BillingInfo oldInfo, BillingInfo newInfo) {
		newInfo.setPrice(oldInfo.getPrice());
		newInfo.setPromoCode(oldInfo.getPromoCode());
		newInfo.setCurrency(oldInfo.getCurrency());
	}

	/**
	 * Clears the session billing info and promo code after a successful charge. A failed receipt
	 * email is only logged and adds no error, so the order still gets saved.
	 */
	private void finalizePaymentProcess(HttpSession session, BillingInfo billingInfo, AIMTransactionResponse paymentResponse, Map<String, String> errors) {
		if (errors.size() == 0) {
			session.removeAttribute("billingInfo");
			session.removeAttribute("promoCode");
			if (billingInfo.getEmail() != null) {
				if (!SendConsumerEmail.sendConsumerPaymentConfirmation(billingInfo.getEmail(), billingInfo.getFirstName(), billingInfo.getLastName(), billingInfo.getPrice())) {
					log.error("Failed to send consumer portal receipt for " + billingInfo.getFirstName() + " " + billingInfo.getLastName());
				}
			}
		}
	}

	/**
	 * The whole name on the card goes into the first name and the last name is left empty; the
	 * address fields are taken from the property rather than the card form.
	 */
	private BillingInfo getBillingInfo(HttpServletRequest request, ResidentialProperty property) {
		BillingInfo billingInfo = new BillingInfo();
		billingInfo.setFirstName(request.getParameter(NAME_ON_CARD));
		billingInfo.setLastName("");
		billingInfo.setAddress(property.getStreet());
		billingInfo.setCity(property.getCity());
		billingInfo.setState(property.getState());
		billingInfo.setZipcode(property.getZipcode());
		billingInfo.setEmail(property.getClientEmails());
		billingInfo.setCreditCardNumber(request.getParameter(CC_NUMBER));
		billingInfo.setExpirationDateMonth(request.getParameter(CC_EXP_MONTH));
		billingInfo.setExpirationDateYear(request.getParameter(CC_EXP_YEAR));
		billingInfo.setCcv(request.getParameter(CCV));
		return billingInfo;
	}

	/**
	 * Checks only that each card value passes isValidString. A missing month or year is reported
	 * under the expirationYear key, which is the field where the page shows expiry errors.
	 */
	private Map<String, String> validateBillingInfo(BillingInfo billingInfo) {
		Map<String, String> errors = new HashMap<String, String>();
		if (!ServletUtility.isValidString(billingInfo.getCreditCardNumber())) {
			errors.put(CC_NUMBER, "Invalid Credit Card");
		}
		if (!ServletUtility.isValidString(billingInfo.getExpirationDateMonth()) || !ServletUtility.isValidString(billingInfo.getExpirationDateYear())) {
			errors.put(CC_EXP_YEAR, "Invalid Expiration Year");
		}
		if (!ServletUtility.isValidString(billingInfo.getCcv())) {
			errors.put(CCV, "Invalid CCV #");
		}
		if (!ServletUtility.isValidString(billingInfo.getFirstName())) {
			errors.put(NAME_ON_CARD, "Name on Card Required");
		}

		return errors;
	}

	/**
	 * Gateway credentials are looked up under "recalls". A null response means the connection
	 * failed and sets the "error" key, which doPost keeps instead of its generic banner. Codes "1"
	 * and "4" add no error, so the caller goes on to finalize. Any code the method does not
	 * recognize is reported under "declined".
	 */
	public static AIMTransactionResponse processPayment(PersistenceInterface pi, BillingInfo billingInfo, Map<String, String> errors) {
		String loginId = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);

		AIMTransactionRequest aimRequest = getPaymentRequest(billingInfo, loginId, transactionKey, billingInfo.getPrice());

		AIMTransactionResponse response = AIMInterface.sendPayment("https://secure.authorize.net/gateway/transact.dll", aimRequest);

		if (response != null) {
			log.info("Response Code: " + response.getResponseCode());
			log.info("Response Reason Code: " + response.getResponseReasonCode());
			log.info("Response Reason Text: " + response.getResponseReasonText());
		}

		if (response == null) {
			log.error("Got null response from payment gateway.  Error occurred connecting");
			errors.put("error", "An Unknown error occurred.  Please try resubmitting.");
		} else {
			// Response codes: 1 approved, 2 declined, 3 error, 4 held for review
			if (("1".equals(response.getResponseCode())) || ("4".equals(response.getResponseCode()))) {
				log.info("Transaction ID: " + response.getTransactionId());
			} else {
				if ("2".equals(response.getResponseCode())) {
					handleDeclinedResponseCodes(errors, response.getResponseReasonCode(), response.getResponseReasonText());
				} else {
					if ("3".equals(response.getResponseCode())) {
						handleErrorResponseCodes(errors, response.getResponseReasonCode(), response.getResponseReasonText());
					} else {
						log.error("Invalid Response Code from Payment Gateway");
						errors.put("declined", "An Unknown error occurred processing your card.  Please try resubmitting.");
					}
				}
			}
		}
		return response;

	}

	/**
	 * Builds the gateway's name-value request; the amount is written with Float.toString, so a
	 * price of 19.95f is sent as "19.95".
	 */
	private static AIMTransactionRequest getPaymentRequest(BillingInfo info, String loginId, String transactionKey, float cost) {

		AIMTransactionRequest aimRequest = new AIMTransactionRequest();

		aimRequest.addNameValuePair("x_login", loginId);
		aimRequest.addNameValuePair("x_tran_key", transactionKey);

		// other values
		aimRequest.addNameValuePair("x_amount", Float.toString(cost));
		aimRequest.addNameValuePair("x_card_num", info.getCreditCardNumber());
		aimRequest.addNameValuePair("x_exp_date", info.getExpirationDate());
		aimRequest.addNameValuePair("x_card_code", info.getCcv());

		// the customer billing address
		aimRequest.addNameValuePair("x_first_name", info.getFirstName());
		aimRequest.addNameValuePair("x_last_name", info.getLastName());
		aimRequest.addNameValuePair("x_address", info.getAddress());
		aimRequest.addNameValuePair("x_city", info.getCity());
		aimRequest.addNameValuePair("x_state", info.getState());
		aimRequest.addNameValuePair("x_zip", info.getZipcode());

		return aimRequest;

	}

	/**
	 * Maps specific decline reason codes to form field keys so the gateway text appears next to
	 * the matching field; all other codes fall back to "declined".
	 */
	private static void handleDeclinedResponseCodes(Map<String, String> errors, String reasonCode, String responseText) {
		if ("127".equals(reasonCode)) {
			errors.put("address", responseText);
		} else if ("317".equals(reasonCode)) {
			errors.put("expirationYear", responseText);
		} else if ("316".equals(reasonCode)) {
			errors.put("expirationYear", responseText);
		} else if ("315".equals(reasonCode)) {
			errors.put("creditcardnumber", responseText);
		} else {
			errors.put("declined", responseText);
		}

	}

	/**
	 * Does the same mapping for error-type responses, with "78" shown at the ccv field.
	 */
	private static void handleErrorResponseCodes(Map<String, String> error, String reasonCode, String responseText) {
		if ("6".equals(reasonCode)) {
			error.put("creditcardnumber", responseText);
		} else if ("8".equals(reasonCode)) {
			error.put("expirationYear", responseText);
		} else if ("7".equals(reasonCode)) {
			error.put("expirationYear", responseText);
		} else if ("78".equals(reasonCode)) {
			error.put("ccv", responseText);
		} else {
			error.put("declined", responseText);
		}
	}

	/**
	 * Validates all the input values for the property.
	 * 
	 * @return A map containing the error values. If there are any values in this map, then the property is not valid. If this map is empty then there are nor errors.
	 */
	public static Map<String, String> validateFormData(ResidentialProperty property, HttpServletRequest request) {
		Map<String, String> invalidMap = new HashMap<String, String>();

		String email = property.getClientEmails();
		String confirmationEmail = request.getParameter("confirmEmail");
		if (!ServletUtility.isValidString(property.getFirstName())) {
			invalidMap.put("propertyFirstName", "First Name Required");
		}
		if (!ServletUtility.isValidString(property.getLastName())) {
			invalidMap.put("propertyLastName", "Last Name Required");
		}
		if (!ValidationUtility.isValidEmail(email)) {
			invalidMap.put("email0", "Email required in XXX@XXX.XXX Format");
		}
		if (!ValidationUtility.isValidEmail(confirmationEmail)) {
			invalidMap.put("confirmEmail", "Confirmation Email required in XXX@XXX.XXX Format");
		}
		// The two addresses are compared only when both are valid, and the comparison ignores
		// case; a mismatch replaces any earlier confirmEmail message.
		if (ValidationUtility.isValidEmail(email) && ValidationUtility.isValidEmail(confirmationEmail)) {
			if (!email.equalsIgnoreCase(confirmationEmail)) {
				invalidMap.put("confirmEmail", "Confirmation Email must match email");
			}
		}
		if (!ServletUtility.isValidString(property.getStreet())) {
			invalidMap.put("propertyAddress", "Address Required");
		}

		// City and state are required only when the zip code is not valid, so a valid zip on its
		// own satisfies both.
		if (!ServletUtility.isValidString(property.getCity()) && !ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("propertyCity", "City Required");
		}
		if (!ServletUtility.isValidString(property.getState()) && !ValidationUtility.isValidZipcode(property.getZipcode())) {
			invalidMap.put("propertyState", "State Required");
		}
		// A non-blank zip must always be valid. A blank zip is flagged only if city or state is
		// also missing; for example, a blank zip with city "Springfield" and an empty state yields
		// errors for both propertyState and propertyZipcode.
		if ((property.getZipcode() != null) && (property.getZipcode().trim().length() != 0)) {
			if (!ValidationUtility.isValidZipcode(property.getZipcode())) {
				invalidMap.put("propertyZipcode", "Postal/Zip Code Required Format DDDDD, DDDD-DDDD or ADA DAD");
			}
		} else {
			if (!ValidationUtility.isValidZipcode(property.getZipcode())) {
				if (!ServletUtility.isValidString(property.getState()) || !ServletUtility.isValidString(property.getCity())) {
					invalidMap.put("propertyZipcode", "Postal/Zip Code Required Format DDDDD, DDDD-DDDD or ADA DAD");
				}

			}
		}

		return invalidMap;
	}

}
