/*
 * Takes payment for a HomeVerified report order. doGet shows the payment form for the property
 * kept in the session. doPost validates the card and address fields, charges a fixed price in CAD,
 * submits the property to HomeVerified, saves it and emails a confirmation. Both methods need a
 * HomeVerifiedProperty under the session key homeVerifiedProperty and redirect to the
 * property-info page without it. Validation, payment and submission errors share one map keyed by
 * form field name, and any entry stops the order and redisplays the form.
 */
package net.telrenor.servlets.homeverified;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.HomeVerifiedAPI;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.homeverified.HomeVerifiedProperty;
import net.telrenor.servlets.recallchek.consumers.Payment;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class GetPaymentInfo extends GenericForm {

	private static Logger log = Logger.getLogger(ValidatePropertyInfo.class);

	public static final String FORM_ACTION = "/homeverified/GetPaymentInfo";
	public static final String JSP = "/homeverified/GetPaymentInfo.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp";
	public static final String CONFIRMATION_JSP = "/homeverified/OrderConfirmation.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp";

	public static final String BILLING_INFO = "billingInfo";
	private static final String HOMEVERIFIED_LOGO = "http://media.example/images/homeverified/hdr_hv_log.png";
	
	/**
	 * Form field names serve both as keys into the submitted values and as keys in the error map,
	 * so each message can be shown beside its field.
	 */
	public static final String ADDRESS = "Address1";
	public static final String CITY = "City";
	public static final String PROVINCE = "ProvinceStateCode";
	public static final String POSTAL_CODE = "PostalZIPCode";
	public static final String NAME_ON_CARD = "NameOnCard";
	public static final String CARD_NUMBER = "CardNumber";
	public static final String MONTH_EXPIRY = "ExpiryMonth";
	public static final String YEAR_EXPIRY = "ExpiryYear";
	public static final String CCV = "CardSecurityCode";
	public static final String AGREE_TERMS = "AgreeTerms";
	
	/**
	 * Base price set on every order before the currency adjustment in doPost.
	 */
	public static final float PRICE = 69.95f;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		HttpSession session = request.getSession();
		HomeVerifiedProperty property = (session.getAttribute("homeVerifiedProperty") != null) ? (HomeVerifiedProperty) session
				.getAttribute("homeVerifiedProperty") : null;

		if (property == null) {
			log.warn("No property found in session");
			response.sendRedirect("/homeverified/GetPropertyInfo.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp");
			response.flushBuffer();
		} else {
			request.setAttribute("homeVerifiedProperty", property);

			request.getRequestDispatcher(GetPaymentInfo.JSP).forward(request,
					response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// getValuesMap receives the same errors map that later validation, payment and submission
		// errors go into, so one size check decides the outcome.
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		BillingInfo billingInfo = getBillingInfo(values);
		HttpSession session = request.getSession();
		HomeVerifiedProperty property = (session.getAttribute("homeVerifiedProperty") != null) ? (HomeVerifiedProperty) session
				.getAttribute("homeVerifiedProperty") : null;
				
		PersistenceInterface pi = null;

		// Validation runs before the session check, and its errors are simply dropped if the
		// redirect below happens.
		errors.putAll(validateBillingInfo(billingInfo));

		if (property == null) {
			log.warn("No property found in session");
			response.sendRedirect("/homeverified/GetPropertyInfo.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp");
			response.flushBuffer();

			return;
		}

		// Placed on the request so whichever page is forwarded to can show the property.
		request.setAttribute("homeVerifiedProperty", property);

		// A missing value means the terms were not accepted.
		if (values.get(AGREE_TERMS) == null) {
			errors.put(AGREE_TERMS, "*Required");
		}
		
		if (errors.size() == 0) {
			try {
				pi = new PersistenceInterface();
				//set the price here
				billingInfo.setCurrency("CAD");
				billingInfo.setPrice(PRICE);
				// The amount stored on the property and shown in the email is read back from
				// billingInfo after this call rather than taken from PRICE.
				InvoiceUtility.setCostForDifferentCurrency(billingInfo);

				// Payment failures are reported by adding entries to errors, which the next check
				// reads; the returned response is used only when no entry was added.
				AIMTransactionResponse paymentResponse = Payment.processPayment(pi, billingInfo, errors);
				
				if (errors.size() == 0) {

					property.setAmountCharged(billingInfo.getPrice());
					property.setTransactionId(paymentResponse.getTransactionId());

					// The card has already been charged at this point. The property's status code
					// afterwards tells whether HomeVerified accepted it, and any value above zero
					// counts as success.
					HomeVerifiedAPI.postHomeVerifiedProperty(property, false);

					//successful submission to HomeVerified
					if (property.getStatusCode() > 0) {
						// Replaces the property's company with the persisted BillableGroup of the
						// same id, or with null when the id is 0; the property must already carry
						// a company object for its id to be read.
						BillableGroup company = (property.getCompany().getId() != 0) ? DatabaseRoutines
								.getObjectById(pi, property.getCompany().getId(),
										BillableGroup.class) : null;

						property.setCompany(company);

						log.info("Saving HomeVerified Property for "
								+ property.getStreetInfo() + " - "
								+ property.getEmail() + " - " + billingInfo.getFirstName());

						// The property is saved and flushed before the emails go out, so an email
						// failure cannot undo the stored order.
						pi.save(property);
						pi.flush();

						// A failed email is only logged; errors stays empty and the customer still
						// sees the confirmation page.
						if (!sendConfirmationEmail(property, billingInfo)) {
							log.error("Error sending confirmation for HomeVerified order " + property.getId());
						}
					} 
					//failed submission to HomeVerified
					else {
						// The transaction id is logged because the charge went through even though
						// the order failed; the error entry sends the customer back to the form.
						log.error("Unexpected error submitting to HomeVerified.  Credit Card process with transaction id " + property.getTransactionId());
						errors.put("error", "*An unexpected error occurred processing your request");
					}

				}
			}
			finally {
				if (pi != null) {
					pi.close();
				}
			}
		}

		
		if (errors.size() == 0) {
			request.getRequestDispatcher(GetPaymentInfo.CONFIRMATION_JSP).forward(request,
					response);
		} else {
			// Re-renders the form with the submitted values, the error map and a script that
			// restores the expiry selections.
			request.setAttribute("onLoad", getOnLoad(values));

			setValuesAttribute(request, values);
			request.setAttribute("error", errors);
			request.getRequestDispatcher(GetPaymentInfo.JSP).forward(request,
					response);
		}
	}

	/**
	 * Checks each field on its own and records one message per failing field under its form name,
	 * so several messages can show at once.
	 */
	private Map<String, String> validateBillingInfo(BillingInfo billingInfo) {
		Map<String, String> errors = new HashMap<String, String>();

		if (!ValidationUtility.isValidString(billingInfo.getFirstName()))
			errors.put(NAME_ON_CARD, "*Required");
		if (!ValidationUtility.isValidString(billingInfo.getAddress()))
			errors.put(ADDRESS, "*Required");
		if (!ValidationUtility.isValidString(billingInfo.getCity()))
			errors.put(CITY, "*Required");
		if (!ValidationUtility.isValidString(billingInfo.getState()))
			errors.put(PROVINCE, "*Required");
		// A blank postal code gets the plain required message; only a non-blank one is checked
		// against the Canadian format.
		if (!ValidationUtility.isValidString(billingInfo.getZipcode())) {
			errors.put(POSTAL_CODE, "*Required");
		} else if (!ValidationUtility.isValidZipcodeCanadian(billingInfo
				.getZipcode())) {
			errors.put(POSTAL_CODE, "*Required in ADADAD format");
		}

		// The card number must be exactly 16 characters with nothing stripped. A number typed as
		// four groups with spaces is 19 characters long and is rejected, as is any 15-digit
		// number.
		if (!ValidationUtility.isValidString(billingInfo.getCreditCardNumber()))
			errors.put(CARD_NUMBER, "*Required");
		else if (billingInfo.getCreditCardNumber().length() != 16) {
			errors.put(CARD_NUMBER, "*Card Number must be 16 digits");
		}
		// The expiry month and year are checked only for presence, not for range or whether they
		// have passed.
		if (!ValidationUtility.isValidString(billingInfo
				.getExpirationDateMonth()))
			errors.put(MONTH_EXPIRY, "*Expiry Month Is Required");
		if (!ValidationUtility
				.isValidString(billingInfo.getExpirationDateYear()))
			errors.put(YEAR_EXPIRY, "*Expiry Year Is Required");
		if (!ValidationUtility.isValidString(billingInfo.getCcv()))
			errors.put(CCV, "*Required");

		return errors;
	}

	/**
	 * Copies the submitted strings into a new BillingInfo; each value must be a String or absent,
	 * since the casts fail on anything else.
	 */
	private BillingInfo getBillingInfo(Map<String, Object> values) {
		BillingInfo billingInfo = new BillingInfo();
		String nameOnCard = (String) values.get(NAME_ON_CARD);
		String address = (String) values.get(ADDRESS);
		String city = (String) values.get(CITY);
		String state = (String) values.get(PROVINCE);
		String postalCode = (String) values.get(POSTAL_CODE);

		String cardNumber = (String) values.get(CARD_NUMBER);
		String monthExpiration = (String) values.get(MONTH_EXPIRY);
		String yearExpiration = (String) values.get(YEAR_EXPIRY);
		String ccv = (String) values.get(CCV);

		// The whole name on the card goes into the first name, and the last name is set to an
		// empty string.
		billingInfo.setFirstName(nameOnCard);
		billingInfo.setLastName("");
		billingInfo.setAddress(address);
		billingInfo.setCity(city);
		billingInfo.setState(state);
		billingInfo.setZipcode(postalCode);
		billingInfo.setCreditCardNumber(cardNumber);
		billingInfo.setExpirationDateMonth(monthExpiration);
		billingInfo.setExpirationDateYear(yearExpiration);
		billingInfo.setCcv(ccv);

		return billingInfo;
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
	
	/**
	 * Sends the same message to the orders mailbox and then to the customer; only the customer
	 * send decides the returned result.
	 */
	private boolean sendConfirmationEmail(HomeVerifiedProperty property, BillingInfo billingInfo) {
		String html = getConfirmationEmail(property, billingInfo);
		
		SendEmail.sendHtmlEmail("orders@company.example", "HomeVerified Report Order Confirmation - " + property.getStreetInfo(), html);
		
		return SendEmail.sendHtmlEmail(property.getEmail(), "HomeVerified Report Order Confirmation - " + property.getStreetInfo(), html);
	}
	
	/**
	 * The first name is HTML-escaped before it is inserted, and the amount uses the default
	 * locale's currency format, so its symbol depends on the server.
	 */
	private String getConfirmationEmail(HomeVerifiedProperty property, BillingInfo billingInfo) {
		String body = "<html><body>" +
				"<div style=\"width:800px; height:auto\">" +
				"<div><img src=\"" + HOMEVERIFIED_LOGO + "\" width=300px height=66px /></div>" +
				"<div><br/>" + escapeHtml(billingInfo.getFirstName()) + ",<br/><br/>Your payment has been processed for your HomeVerified report in the amount of " +
				NumberFormat.getCurrencyInstance().format(billingInfo.getPrice()) + " USD($69.95 CAD).<br/><br/>" +
				"To access your report, please click on the link below, or copy and paste it into your web browser.<br/><br/>" +
				"<a href=\"" + property.getReportUrl() + "\">" + property.getReportUrl() + "</a><br/><br/>" +
				"Your report may not be accessible right away.  Please allow up to ten minutes for you link to become active.  If you have issues with your link, " +
				"please reply to this email for assistance<br/><br/>" + 
				"Sincerely,<br/><br/>HomeVerified<br/><br/></div></div>" +
				"</body></html>";
		
		return body;
	}
	
	/**
	 * Rebuilds the billing info from the submitted values and emits one jQuery statement per
	 * expiry field that is present. A month of 07 yields $('#ExpiryMonth').val('07'); and a
	 * missing field adds nothing.
	 */
	private String getOnLoad(Map<String, Object> values) {
		String onload = "";
		BillingInfo billingInfo = getBillingInfo(values);
				
		if( billingInfo.getExpirationDateMonth() != null ) {
			onload += "$('#ExpiryMonth').val('" + escapeJs(billingInfo.getExpirationDateMonth()) + "');";
		}
		if( billingInfo.getExpirationDateYear() != null ) {
			onload += "$('#ExpiryYear').val('" + escapeJs(billingInfo.getExpirationDateYear()) + "');";
		}
		
		return onload;
	}

	// Escapes text for use as HTML element content
	private static String escapeHtml(String value) {
		// String.valueOf turns null into the text null, so a missing name is shown literally
		// rather than failing; for example A&B becomes A&amp;B.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Escapes user input for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again. The input must be non-null, which getOnLoad checks before calling. For
		// example O'Neil becomes O\'Neil, and < becomes \x3C so the text cannot end an enclosing
		// script element.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22")
				.replace("<", "\\x3C").replace("\r", "\\r").replace("\n", "\\n");
	}

}
