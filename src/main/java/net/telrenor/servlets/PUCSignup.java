/*
 * Serves a paid conference registration form for an existing billable company and charges a fixed
 * fee when it is submitted. doGet checks the companyId and key parameters against a stored
 * BillableGroup, where the key must equal its phone number. It then prefills the form from that
 * record and forwards to the JSP. doPost repeats the lookup and validates the fields. It then
 * charges either the company's stored default payment profile or a newly entered card, saves an
 * invoice, emails a fetched confirmation page to the company and to an organizer, and redirects
 * there; any failure redisplays the form with its errors.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.telrenor.data.BillingInfo;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.recallchek.consumers.Payment;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.CCMonthSelect;
import net.rws.common.html.CCYearSelect;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

public class PUCSignup extends GenericForm {

	private static final long serialVersionUID = 6930671912660823637L;
	// Log4j static constants and initialization
	private static Logger log = Logger.getLogger(PUCSignup.class);
	
	public static final String KEY = "key";
	public static final String FORM_ACTION = "/isg/puc/PUCSignup";
	public static final String FORM_NAME = "PUCSignup";
	public static final String HEADER = "Power User Conference Signup";
	public static final String GUEST = "guest";
	
	public static final String CHARGE_CARD_ON_FILE = "chargeCardOnFile";
	public static final String CC_NUMBER = "creditcardnumber";
	public static final String CC_EXP_MONTH = "expirationMonth";
	public static final String CC_EXP_YEAR = "expirationYear";
	public static final String CCV = "ccv";
	
	/**
	 * Fixed price per registration, used for the card charge, the Transaction amount and the
	 * invoice line alike, whether one or two attendees are named.
	 */
	private static final float COST = 295.00f;

	private static final String JSP = "/isg/puc/PUCSignup.jsp";
	private static final String CONFIRMATION_JSP = "/isg/puc/PUCConfirmation.jsp";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		//Use the company Id to get the customer info
		long companyId = 0;
		String key = request.getParameter(KEY);
		BillableGroup company = null;
		PersistenceInterface pi = null;
		Map<String, Object> values = null;
		boolean hasPaymentProfile = false;

		try {
			// A missing or non-numeric companyId throws NumberFormatException, caught below, so
			// the request ends without forwarding to any page.
			companyId = Long.parseLong(request.getParameter("companyId"));
		
		
			//If no company id display nothing
			if(companyId == 0) {
				return;
			}
			
			if(key == null) {
				return;
			}
			// The finally block closes this session on every exit from the try, including each
			// early return.
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			//If no company exists display nothing
			if(company == null) {
				return;
			}
			//If user key is not correct, don't display anything
			if(!company.getPhoneNumber().equals(key)) {
				return;
			}
			
			// Decides whether the stored-card checkbox is offered and whether the onload script
			// may hide the card fields.
			hasPaymentProfile = hasPaymentProfile(company);
			
			// Values come from the company record, not from the request; see getFormValues.
			values = getFormValues(BillableGroup.class, company, request);
			
		} catch(NumberFormatException e) {
			return;
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		// An empty error map keeps the error attribute present on first display.
		request.setAttribute("error", new HashMap<String, String>());
		request.setAttribute("onLoad", getOnload(hasPaymentProfile));
		setRequiredAttributes(request, hasPaymentProfile, FORM_ACTION, FORM_NAME, HEADER);
		setValuesAttribute(request, values);
		// hasPaymentProfile is passed as the input conditions that getPossibleElements casts to
		// Boolean.
		setInputsAttribute(request, hasPaymentProfile);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		//Required Parameters
		//Company Id, Key, Company Name, Charge Credit Card on File -or- (Credit Card Number, Expiration Month, Expiration Year, CCV, 
		//Address, City, State, Zip Code)
		Map<String, String> errors = new HashMap<String, String>();
		// The same errors map is handed to getValuesMap and is then extended by validateInput
		// below.
		Map<String, Object> values = getValuesMap(request, errors);
		long companyId = 0;
		BillableGroup company = null;
		PersistenceInterface pi = null;
		boolean hasPaymentProfile = false;
		
		String key = (String) values.get(KEY);
		long confirmationNumber = 0;
		// Passes true as the input conditions, the value getPossibleElements reads as
		// hasPaymentProfile.
		errors.putAll(validateInput(values, true));
		
		try {
			// Unlike doGet there is no catch here, so a missing or non-numeric companyId throws
			// out of doPost while pi is still null.
			companyId = Long.parseLong((String) values.get("companyId"));
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			//If no company exists display nothing
			if(company == null) {
				// An unknown company or wrong key ends the request without rendering anything, as
				// in doGet.
				return;
			}
			//If user key is not correct, don't display anything
			if(!company.getPhoneNumber().equals(key)) {
				return;
			}
			hasPaymentProfile = hasPaymentProfile(company);
			
			// A charge is attempted only when validation left no errors; otherwise the form is
			// redisplayed below.
			if(errors.size() == 0) {
				Invoice invoice = null;
				// Presence of the checkbox key alone picks the stored profile. A failed charge in
				// either branch leaves invoice null and adds an error.
				if(values.containsKey("chargeCardOnFile")) {
					invoice = chargePaymentProfile(pi, errors, values, company);
				} else {
					invoice = chargeCard(pi, errors, values, company);
				}
				
				if(invoice != null) {
					invoice.setStartDate(new Date());
					invoice.setEndDate(new Date());
					invoice.setInvoiceDate(new Date());
					invoice.setCompanyId(companyId);
					invoice.setCompanyName(company.getCompanyName());
					
					// One invoice line mapping the description to COST; e.g. with a guest named it
					// records 2 tickets at 295.00.
					invoice.getModifications().put(getInvoiceDescription(values), COST);
					pi.save(invoice);
					pi.close();
					// The id assigned on save becomes the confirmation number; only a nonzero
					// value leads to the redirect below.
					confirmationNumber = invoice.getId();
					// Fetches the confirmation page over HTTP from the app.url base with the same
					// query the user is later redirected to, and uses its HTML as the email body.
					String body = HttpUtil.getWebPage(System.getProperty("app.url", "http://www.site.example") + CONFIRMATION_JSP + '?' + getConfirmationParameters(values, confirmationNumber));
					//Send email to signee
					SendEmail.sendHtmlEmail(System.getProperty("smtp.host", "smtp.mandrillapp.com"), "organizer@mail.example", SendEmail.MANDRILL_EMAIL_PASSWORD, System.getProperty("smtp.port", "587"), "contact@mail.example", "contact@mail.example", SendEmail.getEmailList((String) values.get("companyEmail")), new ArrayList(),
							"Power User Conference 2015 Registration - " + confirmationNumber, body);
					//Send copy to organizer
					SendEmail.sendHtmlEmail(System.getProperty("smtp.host", "smtp.mandrillapp.com"), "organizer@mail.example", SendEmail.MANDRILL_EMAIL_PASSWORD, System.getProperty("smtp.port", "587"), "contact@mail.example", "contact@mail.example", SendEmail.getEmailList("organizer@mail.example"), new ArrayList(),
							"Power User Conference 2015 Registration - " + confirmationNumber, body);
				} else {
					// Marks the stored-card option as off in the redisplayed values so the card
					// fields can be filled in after a failed charge.
					values.put(CHARGE_CARD_ON_FILE, false);
				}
				
			}
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		// A nonzero number means the invoice was saved; the redirect carries the details the
		// confirmation page displays.
		if(confirmationNumber != 0) {
			response.sendRedirect(CONFIRMATION_JSP + '?' + getConfirmationParameters(values, confirmationNumber));
		} else {
			request.setAttribute("error", errors);
			request.setAttribute("onLoad", getOnload(hasPaymentProfile));
			setRequiredAttributes(request, hasPaymentProfile, FORM_ACTION, FORM_NAME, HEADER);
			setValuesAttribute(request, values);
			setInputsAttribute(request, hasPaymentProfile);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}
	
	private String getInvoiceDescription(Map<String, Object> values) {
		// Presence of the guest key alone sets the count to two; only the wording changes, not the
		// price.
		int numGuests = values.containsKey("guest") ? 2 : 1;
		String description = null;
		
		if(numGuests == 1) {
			description = "1 Ticket to Power User Conference 2015";
		} else {
			description = "2 Tickets to Power User Conference 2015";
		}
		
		return description;
	}
	
	private Invoice chargeCard(PersistenceInterface pi, Map<String, String> errors, Map<String, Object> values, BillableGroup company) {
		BillingInfo billingInfo = getBillingInfo(values);
		AIMTransactionResponse response;
		Invoice invoice = null;
		// processPayment reports failure by adding to errors, and an empty map afterwards is the
		// only success test here. This works because doPost calls it only with errors empty.
		response = Payment.processPayment(pi, billingInfo, errors);
		if(errors.size() == 0) {
			Transaction transaction = new Transaction();
			invoice = new Invoice();
			
			transaction.setAmount(COST);
			transaction.setTransactionId(response.getTransactionId());
			transaction.setTransactionDate(new Date());
			transaction.setCardNumber(response.getAccountNumber());
			transaction.setCardType(response.getCardType());
			transaction.setPaymentType("Credit Card");
			transaction.setStatus("Approved");
			// Records the first configured currency with an exchange rate of 1.
			transaction.setCurrency(BillingSettings.CURRENCIES[0]);
			transaction.setExchangeRate(1);
			invoice.getTransactions().add(transaction);
			invoice.setReviewed(true);
			invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
		}
		return invoice;
	}
	
	private BillingInfo getBillingInfo(Map<String, Object> values) {
		BillingInfo billingInfo = new BillingInfo();
		
		//Address Info
		billingInfo.setFirstName((String) values.get("companyContact"));
		billingInfo.setLastName("");
		billingInfo.setAddress((String) values.get("companyAddress"));
		billingInfo.setCity((String) values.get("companyCity"));
		billingInfo.setState((String) values.get("companyState"));
		billingInfo.setZipcode((String) values.get("companyZip"));
		billingInfo.setEmail((String) values.get("email"));
		
		//Credit Card Info
		billingInfo.setCreditCardNumber((String) values.get(CC_NUMBER));
		billingInfo.setExpirationDateMonth((String) values.get(CC_EXP_MONTH));
		billingInfo.setExpirationDateYear((String) values.get(CC_EXP_YEAR));
		billingInfo.setCcv((String) values.get(CCV));
		billingInfo.setPrice(COST);
		return billingInfo;
	}
	
	private Invoice chargePaymentProfile(PersistenceInterface pi, Map<String, String> errors, Map<String, Object> values, BillableGroup company) {
		// Uses the profile stored under Default Profile, the same key hasPaymentProfile requires.
		String cimPaymentId = company.getPaymentProfiles().get("Default Profile");
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, company.getCimId(), cimPaymentId, COST);
		Invoice invoice = null;
		// Success needs a non-null response with result code OK. The cast assumes the gateway call
		// returns a CreateCustomerProfileTransactionResponse in that case.
		if(response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			// The direct response is a comma-delimited gateway string; parsing it yields the
			// transaction id, masked card number and card type.
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			String transactionId = aimResponse.getTransactionId();
			Transaction transaction = new Transaction();
			invoice = new Invoice();
			
			transaction.setAmount(COST);
			transaction.setTransactionId(transactionId);
			transaction.setTransactionDate(new Date());
			// Strips the mask characters, e.g. XXXX1111 becomes 1111.
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));  //It removes the X's
			transaction.setCardType(aimResponse.getCardType());
			//CIM Info
			transaction.setPaymentProfileId(company.getCimId());
			transaction.setPaymentType("Credit Card");
			transaction.setStatus("Approved");
			transaction.setCurrency(BillingSettings.CURRENCIES[0]);
			transaction.setExchangeRate(1);
			invoice.getTransactions().add(transaction);
			invoice.setReviewed(true);
			invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
			invoice.setCimPaymentProfileId(cimPaymentId);
		//Failure to charge account
		} else if(response != null) {
			// Only the first gateway message is logged.
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();
			log.error(errorCode + " - " + errorText);
			// The error is keyed to the card-number field so it appears with the new-card inputs.
			errors.put(CC_NUMBER, "Error processing Credit Card on File. Enter New Card Info Below");
		} else {
			log.error("No response returned from payment gateway when processing invoice payments");
			errors.put(CC_NUMBER, "Error processing Credit Card on File. Enter New Card Info Below");
		}
		return invoice;
	}
	
	private String getOnload(boolean hasPaymentProfile) {
		// On page load, hides the paymentinfo section when the stored-card box is checked,
		// matching the checkbox's onclick handler. It is empty without a stored profile, since the
		// box is then absent.
		return hasPaymentProfile ? "if (document.getElementById('" + CHARGE_CARD_ON_FILE + "').checked) { document.getElementById('paymentinfo').style.display='none' } else { document.getElementById('paymentinfo').style.display='' }" : "";
	}
	
	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#validateInput(java.util.Map, java.lang.Object)
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		//If they agree to charge card on file then remove the following errors
		if(values.containsKey(CHARGE_CARD_ON_FILE)) {
			errors.remove("companyAddress");
			errors.remove("companyZip");
			errors.remove("companyCity");
			errors.remove("companyState");
			errors.remove(CCV);
			errors.remove(CC_EXP_MONTH);
			errors.remove(CC_EXP_YEAR);
			errors.remove(CC_NUMBER);
		}
		// If exactly one entry remains and it is keyed error, it is removed, e.g. after the
		// card-field errors above were cleared; a lone entry under any other key stays.
		if(errors.size() == 1) {
			errors.remove("error");
		}
		return errors;
	}
	
	private boolean hasPaymentProfile(BillableGroup company) {
		// Requires both a CIM customer id and a Default Profile entry.
		return (company.getCimId() != null && company.getPaymentProfiles().containsKey("Default Profile"));
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Map<String, Object> values = new HashMap<String, Object>();
		
		BillableGroup company = (BillableGroup) object;
		values.put("companyId", company.getId());
		// The key is the phone number, which is what doGet and doPost compare it against.
		values.put(KEY, company.getPhoneNumber());
		values.put("companyName", company.getCompanyName());
		values.put("companyPhone", company.getPhoneNumber());
		values.put("companyContact", company.getContactName());
		values.put("companyEmail", company.getEmail());
		values.put("companyAddress", company.getAddress());
		values.put("companyCity", company.getCity());
		values.put("companyState", company.getState());
		values.put("companyZip", company.getZipcode());
		
		// The checkbox starts checked whenever a stored profile exists.
		values.put(CHARGE_CARD_ON_FILE, hasPaymentProfile(company));
		
		return values;
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// inputConditions must be a non-null Boolean, since it is unboxed here.
		boolean hasPaymentProfile = (Boolean) inputConditions;
		
		List<Element> elements = new ArrayList<Element>();
		
		elements.add(new Hidden("companyId", "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(KEY, "", true, Input.Validation.PHONE_AS_KEY, "", ""));
		elements.add(new Text("companyName", "Company Name", true, Input.Validation.STRING));
		elements.add(new Text("companyContact", "Attendee 1", true, Input.Validation.STRING));
		elements.add(new Text("guest", "Attendee 2", false, Input.Validation.STRING));
		elements.add(new Text("companyPhone", "Phone Number", true, Input.Validation.PHONE));
		elements.add(new Text("companyEmail", "Email", true, Input.Validation.EMAIL));
		
		// The checkbox exists only with a stored profile; its onclick toggles the paymentinfo
		// section the same way getOnload does.
		if(hasPaymentProfile) {
			CheckBox chargeCardOnFile = new CheckBox(CHARGE_CARD_ON_FILE, "Charge Card on File");
			chargeCardOnFile.getAttributes().put("onclick", "if (this.checked) { document.getElementById('paymentinfo').style.display='none' } else { document.getElementById('paymentinfo').style.display='' } ");
			elements.add(chargeCardOnFile);
		}
		
		// Address and card fields are always marked required here; validateInput drops their
		// errors when the stored card is chosen.
		elements.add(new Text("companyAddress", "Address", true, Input.Validation.STRING));
		elements.add(new Zipcode("companyZip", "Zip/Postal Code", true, FORM_NAME));
		elements.add(new Text("companyCity", "City", true, Input.Validation.STRING));
		elements.add(new Text("companyState", "State", true, Input.Validation.STATE));

		elements.add(new Text(CC_NUMBER, "Credit Card Number", true, Input.Validation.CC));
		elements.add(new CCMonthSelect(CC_EXP_MONTH, "Expiration Month", true, "*", "*"));
		elements.add(new CCYearSelect(CC_EXP_YEAR, "Expiration Year", true, "*", "*"));
		elements.add(new Text(CCV, "CCV", true, Input.Validation.CCV));

		elements.add(new Submit("submit", "Register"));
		
		return elements;
	}
	
	private String getConfirmationParameters(Map<String, Object> values, long confirmationNumber) {
		// Each of these values must be non-null, because URLEncoder.encode rejects null. Encoding
		// uses the platform default charset, and guest passes through getHtmlString first.
		String parameters = "id=" + confirmationNumber 
				+ "&companyName=" + URLEncoder.encode((String) values.get("companyName"))
				+ "&companyPhone=" + URLEncoder.encode(FormatUtility.formatPhoneNumber((String) values.get("companyPhone")))
				+ "&companyEmail=" + URLEncoder.encode((String) values.get("companyEmail"))
				+ "&companyContact=" + URLEncoder.encode((String) values.get("companyContact"))
				+ "&guest=" + URLEncoder.encode(FormatUtility.getHtmlString((String) values.get(GUEST)));
		
		return parameters;
	}
}
