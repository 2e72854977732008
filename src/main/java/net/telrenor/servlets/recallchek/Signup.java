/*
 * Handles a product signup form. Each request reads and validates the submitted fields and checks
 * the session captcha, then either emails the signup or redisplays the form with warnings. The
 * referring company id is taken from the request, then the session, then a referral cookie. It
 * sets the prices written into the terms text and is stored on the NewSignup. The validation maps
 * come from the overridden GenericForm hooks and are held in fields filled at the start of doGet
 * and read later by the helpers, so doGet fills them first and is synchronized on the servlet;
 * every outcome forwards to the same JSP.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.NewSignup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.ValidationUtility;

import cn.apiclub.captcha.Captcha;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class Signup
 */
public class Signup extends GenericForm {
	private static final long serialVersionUID = 91587525815164504L;

	/** Class Logger */
	private static Logger log = Logger.getLogger(Signup.class);

	// form fields
	public static String FIRST_NAME = "firstName";

	public static String LAST_NAME = "lastName";

	public static String COMPANY_NAME = "companyName";

	public static String PHONE_NUMBER = "phonenumber";

	public static String CELL_PHONE_NUMBER = "cellphonenumber";

	public static String EMAIL = "email";

	public static String WEBSITE = "website";

	public static String ADDRESS = "address";

	public static String ZIPCODE = "zipcode";

	public static String CITY = "city";

	public static String STATE = "state";

	/**
	 * Text typed for the session captcha; it is required like the other fields and also checked
	 * against the stored captcha by validateCaptcha.
	 */
	public static String CAPTCHA_ANSWER = "captchaanswer";

	public static String INSPECTIONS_MONTH = "inspectionspermonth";

	public static String TERMS_CONDITIONS = "termsConditions";

	public static String SIGNUP_SUBMIT = "signupButton";

	/**
	 * Parameter name of the cancel button; doGet reads it but does not act on it.
	 */
	private static String CANCEL_SUBMIT = "cancelButton";

	// Attribute names
	public static String VALUES = "values";

	/**
	 * Request attribute names read by the JSP: errors holds the warning map, values the submitted
	 * values, and success or fail the outcome message.
	 */
	public static String ERRORS = "errors";

	public static String SUCCESS = "success";

	public static String FAIL = "fail";

	/**
	 * The success text ends in br line breaks, so both outcome messages are meant for HTML output
	 * on the signup page.
	 */
	private static final String SUCCESS_MESSAGE = "Thank you for signing up! A representative will be contacting you in the next 24 business hours to finalize your account. Please call (555) 010-0100 if you have any questions.<br/><br/>";
	private static final String FAIL_MESSAGE = "The sign up process failed due to technical issues.  Please try again or call us direct at (555) 010-0100 to set up an account.";

	/** Inspectors referred by this partner company get special pricing */
	private static final long HIP_COMPANY_ID = 9620009;
	/** Inspectors referred by this partner company get special pricing */
	private static final long HORIZON_COMPANY_ID = 89326;
	/** Special pricing for signups referred by HIP_COMPANY_ID */
	private static final String HIP_COST = "8.00";
	/** Special pricing for signups referred by HORIZON_COMPANY_ID */
	private static final String HORIZON_COST = "8.00";

	/**
	 * Every outcome of doGet forwards here; as a protected instance field it can be reassigned by
	 * a subclass to use another page.
	 */
	protected String JSP = "/Signup.fjsp";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public Signup() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Set before any parameter is read so form values decode as UTF-8.
		request.setCharacterEncoding("UTF-8");
        request.getParameter(Signup.SIGNUP_SUBMIT);
        request.getParameter(Signup.CANCEL_SUBMIT);
		HttpSession session = request.getSession();

		// A companyId parameter that is absent or not a valid long counts as 0, which means no
		// referral came with this request.
		long referringCompanyId = ValidationUtility.isValidLong(request
				.getParameter("companyId")) ? Long.parseLong(request
				.getParameter("companyId")) : 0;
		String termsConditions = null;

		// The order matters: the possible warnings must exist before current warnings are built,
		// and the form values must be read before getCurrentFormFieldWarnings, which looks up the
		// email value.
		possibleFormFieldWarnings = getPossibleFormFieldWarnings();
		formFieldLabels = getFormFieldLabels();
		formFieldRequired = getFieldRequired();
		formFieldValues = getFormFieldValues(request);
		currentFormFieldWarnings = getCurrentFormFieldWarnings();

		// extract the companyId - prevent overwriting session attribute with 0
		// if not found
		if (referringCompanyId != 0) {
			session.setAttribute("companyId", referringCompanyId);
		} else if (session.getAttribute("companyId") != null) {
			referringCompanyId = (Long) session.getAttribute("companyId");
		} else {
			String referringCompanyIdString = ServletUtility.getCookieValue(
					request.getCookies(), "dealerSignupReferralId", null);
			if (referringCompanyIdString != null) {
				referringCompanyId = Long.parseLong(referringCompanyIdString);
				session.setAttribute("companyId", referringCompanyId);
			}
		}

		// Get the terms and conditions
		termsConditions = getTermsConditions(referringCompanyId);

		// validate the captcha
		if (!currentFormFieldWarnings.containsKey(CAPTCHA_ANSWER)) {
			// The captcha is checked only when base validation raised no captcha warning, for
			// instance when an answer was entered. A wrong answer adds the captcha message to the
			// warnings.
			if (!validateCaptcha(session, request)) {
				currentFormFieldWarnings.put(Signup.CAPTCHA_ANSWER,
						possibleFormFieldWarnings.get(CAPTCHA_ANSWER));
			}
		}

		// Only a form with no warnings is sent; the referral id is set after construction because
		// the NewSignup constructor takes no such argument.
		if (currentFormFieldWarnings.size() == 0) {
			NewSignup newSignup = getSignupFromRequest(request, termsConditions);
			newSignup.setReferringCompanyId(referringCompanyId);
			// The boolean from sendMessage picks the success or the fail message; both forward to
			// the same page.
			if (sendMessage(newSignup)) {
				request.setAttribute(SUCCESS, SUCCESS_MESSAGE);
				request.getRequestDispatcher(JSP).forward(request, response);
			} else {
				request.setAttribute(FAIL, FAIL_MESSAGE);
				request.getRequestDispatcher(JSP).forward(request, response);
			}
		} else {
			// With warnings, the page gets the warning map, the entered values and the terms text,
			// so it can redisplay the filled form with the referral prices.
			request.setAttribute(ERRORS, currentFormFieldWarnings);
			request.setAttribute(VALUES, formFieldValues);
			request.setAttribute(TERMS_CONDITIONS, termsConditions);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}

	/**
	 * Get the terms and conditions
	 * 
	 */
	private String getTermsConditions(long referringCompanyId) {
		// Terms and Conditions
		String termsConditions = "This Agreement is by and between Example Home Company, (\"RWS\"), a Indiana Corporation with its principal offices located at 100 Sample Road, Springfield, IN, and (\"Inspector\") (collectively \"the Parties\"), (individually the \"Party\"): WHEREAS, RWS and Inspector, on this day, enter into a business relationship between them whereby Inspector can purchase RecallChek reports, inspections warranties and products with a  guarantee of no price increases for 1 year. \r\n\r\nDefinitions:\r\n"
				+ "(1) Full Home Inspection- Any service where the Inspector advises a client (home buyer or home seller) as to the structural and mechanical condition of the home. Examples of services that do not constitute a \"Full Home Inspection\" include; Water Samples, Mold Testing, Wood Destroying Pest Inspections, Partial Inspections, \"Re-Inspections,\" and Rough-in/Foundation Inspections for newly constructed properties. \r\n\r\n"
				+ "(2) RecallChek- [Property of RWS] A proprietary reporting system, database, algorithm, and report generation facility where model numbers from Appurtenances can be reviewed and checked against items reported to the CPSC to be defective, causing potential harm to persons, property, or both. \r\n\r\n"
				+ "(3) RecallTrak- [Property of RWS] A proprietary reporting system, database, algorithm, and report generation facility where previously entered model numbers from Appurtenances delivered via a RecallChek report and reviewed against new submissions and updates to the CPSC of defective products causing potential harm to persons, property, or both. "
				+ "Covenant of Confidentiality and Non-Compete. Inspector will, on occasion, be given information regarding upcoming releases from RWS regarding services including RecallChek and RecallTrak. "
				+ "All information, documentation, details about our services, and details about this agreement, as well as any and all prior and future agreements shall be kept strictly confidential. "
				+ "Confidential information shall include; \r\n"
				+ "(a) all writings, drawings and other graphic materials, and information conveyed electronically, disclosed by one Party to the other Party, regardless of whether the information is marked \"Confidential\" at the time of its disclosure. Confidential Information may also be disclosed by an inspection of one Party's materials by the other Party. \r\n"
				+ "(b) information disclosed orally by RWS to the Inspector. If disclosed orally, the Confidential Information must be designated as \"Confidential\" at the time of its disclosure. "
				+ "Mutual Covenant of Non-Competition Inspector will not create, nor cause the creation, of any product or service offered by RWS- including RecallChek, RecallTrak, 90-Day Warranties, The Call Center, or any other product or service offerings of RWS, nor shall inspector offer a similar product to RecallChek or any other product or service offerings of RWS for a period of at least two years following the expiration of this agreement. "
				+ "Likewise, RWS shall not compete, directly or indirectly, with Inspector in the business of Real Estate Inspections. "
				+ "License and Forfeiture of License RWS licenses Inspector to utilize the RecallChek logo in the course of advertising its home inspection business. RWS will also, from time to time, submit to inspectors marketing materials for use by Inspector with the ability to add Inspector's logos, USPs, and additional service offerings. RWS may also grant license to Inspector for use of URL's that include the name RecallChek (i.e. \"example-socal.example\" or \"example-baltimore.example\"). RWS must be consulted prior to execution of the purchase of a URL and reserves the right to purchase any and all URL's with RecallChek, RecallTrak, or any derivation thereof within the URL name. This shall include any and all URL's and intellectual property acquired prior to the execution of this agreement. RWS shall not unreasonably withhold permission, nor shall RWS take more than 14 calendar days to respond to any request for license. All requests shall be made by email or fax to; Email: info@company.example or legal@company.example.\r\n\r\n"

				+ "Forfeiture of License: Inspector forfeits the right to use of all logos, intellectual property, reporting forms, and URL's, under any of the following circumstances; (a) Breach of Contract- any material breach of this agreement shall be grounds for forfeiture of license. (b) Cancellation of Contract- if for any reason Inspector cancels this agreement, including a non-renewal of this agreement for any reason, Inspector shall forfeit any and all property of RWS. "
				+ "In the case of reporting forms and intellectual property, Inspector shall destroy all property of RWS it holds at the time of forfeiture of license and shall deliver to RWS satisfactory evidence to that effect. "
				+ "In the case of URL's, all URL's containing phrases or terms outlined above shall be redirected to the URL of RWS' choosing at the time of forfeiture. Redirects must be completed with 48 hours. "
				+ "Any slanderous, libelous, or negative campaigning of the property, products, and services of RWS during or after the term of this agreement are not permitted, and Inspector agrees to pay RWS' legal fees in implementing any actions in response to such activities regardless of the outcome. Inspector further agrees to pay any and all of RWS' reasonable attorney's fees in recovering intellectual property and URL's. "
				+ "Time Period, Renewal The initial term of this agreement shall be one year, cancelable by Inspector at any time during the agreement, and cancelable by RWS should Inspector breach the agreement in any way. "
				+ "Thereafter, this agreement is renewable at one-year periods, upon mutual agreement that the term shall be extended. "
				+ "Protections for RWS Should Inspector fail to pay any bill to RWS in a timely manner, any and all billings shall revert to the retail price plus a 20% late fee for each and every inspector service. Should Inspector breach this contract in any manner, all billings shall revert to the retail price for each service. \r\n\r\n"
				+ "Protections for Inspector: The price of services is fixed for the initial term of this agreement. Thereafter, the price per report cannot be increased per renewal period. \r\n\r\n"
				+ "RecallChek: is responsible for the content of the RecallChek report, and inspector shall notify RecallChek of any claim against them regarding the RecallChek report immediately. So long as this occurs, RecallChek will take on any expense and liability related to the RecallChek report. \r\n\r\n"
				+ "Additional Terms and Conditions: (1) This Agreement shall be governed by, construed, interpreted, and enforced in accordance with the laws of the State of Indiana, and the courts of the State of Indiana shall have exclusive jurisdiction over any controversy hereunder. (2) If any provision of this Agreement shall be held invalid or unenforceable by a final decree of a court of competent jurisdiction, the remaining provisions of this Agreement shall continue in full force and effect. (3) This Agreement constitutes the entire agreement between the Parties and supersedes all prior agreements or understandings therebetween. All additions or modifications to this Agreement must be in a writing signed by both Parties. (4) Inspector agrees to pay all fees associated with collection or litigation undertaken by RWS under this agreement. \r\n";

		// Get the default and special pricing for recallchek and recalltrak
		String defaultRCCost = getDefaultRCCost(referringCompanyId);
		// Both prices depend only on the referral id: 15.00 and 13.00 by default, or 8.00 for each
		// when the id matches either partner company.
		String allInspectionsRCCost = getAllInspectionsRCCost(referringCompanyId);

		// Replace the place holder for default pricing of recallchek and
		// recalltrak with the actual value
		termsConditions = termsConditions.replace("$RCDEFAULT", defaultRCCost);
		// String.replace swaps every occurrence of each placeholder for its price and returns the
		// text unchanged when a placeholder does not occur.
		termsConditions = termsConditions.replace("$RCALLINSPECTIONS",
				allInspectionsRCCost);

		// The result is shown with a redisplayed form and passed into the NewSignup built on a
		// valid submission.
		return termsConditions;
	}

	/**
	 * Get the price for all inspections, discounted for inspectors referred
	 * by a partner company
	 * 
	 */
	private String getAllInspectionsRCCost(long referringCompanyId) {
		// Bundled all-inspections price. Either partner id replaces it with 8.00, while any other
		// id, including 0 for no referral, keeps 13.00.
		String cost = "13.00";

		// Special discounted price for bundled recalltrak
		if (referringCompanyId == Signup.HIP_COMPANY_ID) {
			cost = Signup.HIP_COST;
		} else if (referringCompanyId == Signup.HORIZON_COMPANY_ID) {
			cost = Signup.HORIZON_COST;
		}

		return cost;
	}

	/**
	 * Get the default price, discounted for inspectors referred by a partner
	 * company
	 * 
	 */
	private String getDefaultRCCost(long referringCompanyId) {
		// Per-report price: 15.00 unless the id matches a partner, so 9620009 gives 8.00.
		String cost = "15.00";

		// special discounted price
		if (referringCompanyId == Signup.HIP_COMPANY_ID) {
			cost = Signup.HIP_COST;
		} else if (referringCompanyId == Signup.HORIZON_COMPANY_ID) {
			cost = Signup.HORIZON_COST;
		}

		return cost;
	}

	/**
	 * Send information to RWS
	 * 
	 * @param newSignup the signup to send
	 */
	protected boolean sendMessage(NewSignup newSignup) {
		// send email
		if (newSignup.getRequestURL().toLowerCase().contains("recallchek")) {
			// The subject follows the first keyword found in the lowercased request URL, in the
			// order checked here, so a URL containing both recallchek and moldsafe gets the
			// RecallChek subject. Every branch uses the same recipient and returns the result of
			// SendEmail.sendMessage.
			return SendEmail.sendMessage(newSignup, "RecallChek Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else if (newSignup.getRequestURL().toLowerCase().contains(
				"90daywarranty")) {
			return SendEmail.sendMessage(newSignup, "90 Day Warranty Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else if (newSignup.getRequestURL().toLowerCase().contains(
				"sewergard")) {
			return SendEmail.sendMessage(newSignup, "SewerGard Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else if (newSignup.getRequestURL().toLowerCase().contains(
				"moldsafe")) {
			return SendEmail.sendMessage(newSignup, "MoldSafe Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else if (newSignup.getRequestURL().toLowerCase().contains(
				"rwstermiteprotection")) {
			return SendEmail.sendMessage(newSignup,
					"Termite Protection Plan Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else if (newSignup.getRequestURL().toLowerCase().contains(
				"smarthomeserviceplan")) {
			return SendEmail.sendMessage(newSignup, "SMART Signup",
					SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		} else {
			// With no known keyword, the whole request URL followed by " Signup" becomes the
			// subject.
			return SendEmail.sendMessage(newSignup, newSignup.getRequestURL()
					+ " Signup", SendEmail.RECALLCHEK_SIGNUP_RECIPIENT);
		}
	}

	/**
	 * Create a NewSignup object with the values obtained from request
	 * @param termsConditions the terms and conditions shown to the user
	 * 
	 * @return the new signup
	 */
	protected NewSignup getSignupFromRequest(HttpServletRequest request, String termsConditions) {
		// Reads formFieldValues, so it relies on doGet having filled that map for the current
		// request. The remote host and the terms text shown to the user are stored alongside the
		// form data.
		NewSignup newSignup = new NewSignup(formFieldValues.get(FIRST_NAME),
				formFieldValues.get(LAST_NAME), formFieldValues
						.get(COMPANY_NAME), formFieldValues.get(PHONE_NUMBER),
				formFieldValues.get(CELL_PHONE_NUMBER), formFieldValues
						.get(EMAIL), formFieldValues.get(INSPECTIONS_MONTH),
				formFieldValues.get(ADDRESS), formFieldValues.get(CITY),
				formFieldValues.get(STATE), formFieldValues.get(ZIPCODE),
				formFieldValues.get(WEBSITE), request.getRemoteHost(), termsConditions);
		// The full request URL is kept because sendMessage chooses the email subject from it.
		newSignup.setRequestURL(request.getRequestURL().toString());
		return newSignup;
	}

	/**
	 * Validate the user typed in term - return true if the captcha is valid
	 */
	private boolean validateCaptcha(HttpSession session,
			HttpServletRequest request) {
		// validate the code
		Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
		// The captcha is removed before checking, so each one serves a single attempt, and any
		// later submit needs a newly generated captcha in the session.
		session.removeAttribute("simpleCaptcha");

		try {
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
		String answer = request.getParameter(CAPTCHA_ANSWER);
		// A missing captcha, such as one already used by an earlier attempt, makes the check fail
		// whatever answer was typed.
		if (captcha != null && captcha.isCorrect(answer)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a warning for an invalid email address to the base warnings.
	 */
	@Override
	protected Map<String, String> getCurrentFormFieldWarnings() {
		Map<String, String> warnings = super.getCurrentFormFieldWarnings();

		String email = formFieldValues.get(EMAIL);
		// An email that fails the format check gets the message for the email key. Because
		// warnings are keyed by field, this replaces any base warning for email rather than adding
		// a second one.
		if (!ValidationUtility.isValidEmail(email)) {
			warnings.put(EMAIL, possibleFormFieldWarnings.get(EMAIL));
		}

		return warnings;
	}

	@Override
	protected Map<String, Boolean> getFieldRequired() {
		// Only these eleven fields are required; cell phone and website are part of the form but
		// may be left empty.
		Map<String, Boolean> requiredFields = new HashMap<String, Boolean>();

		requiredFields.put(FIRST_NAME, true);
		requiredFields.put(LAST_NAME, true);
		requiredFields.put(COMPANY_NAME, true);
		requiredFields.put(PHONE_NUMBER, true);
		requiredFields.put(EMAIL, true);
		requiredFields.put(INSPECTIONS_MONTH, true);
		requiredFields.put(ADDRESS, true);
		requiredFields.put(CITY, true);
		requiredFields.put(STATE, true);
		requiredFields.put(ZIPCODE, true);
		requiredFields.put(CAPTCHA_ANSWER, true);

		return requiredFields;
	}

	@Override
	protected Map<String, String> getFormFieldLabels() {
		return null;
	}

	@Override
	protected String[] getFormFields() {
		// All thirteen fields handled by the form, including the two optional ones and the captcha
		// answer.
		return new String[] { FIRST_NAME, LAST_NAME, COMPANY_NAME,
				PHONE_NUMBER, CELL_PHONE_NUMBER, EMAIL, INSPECTIONS_MONTH,
				ADDRESS, CITY, STATE, ZIPCODE, WEBSITE, CAPTCHA_ANSWER };
	}

	@Override
	protected Map<String, String> getPossibleFormFieldWarnings() {
		// Messages keyed by field name, one for each required field; the optional cell phone and
		// website have none. The captcha message is also what doGet adds when the answer does not
		// match.
		Map<String, String> warnings = new HashMap<String, String>();
		warnings.put(FIRST_NAME, "*First Name is Required to Sign Up");
		warnings.put(LAST_NAME, "*Last Name is Required to Sign Up");
		warnings.put(COMPANY_NAME, "*Company Name is Required to Sign Up");
		warnings.put(PHONE_NUMBER, "*Phone Number is Required to Sign Up");
		warnings.put(EMAIL, "*A Valid Email Address is Required to Sign Up");
		warnings
				.put(INSPECTIONS_MONTH,
						"*Number of Inspections Per Month is Required to Sign Up");
		warnings.put(ADDRESS, "*Address is required to Sign Up");
		warnings.put(CITY, "*City is required to Sign Up");
		warnings.put(STATE, "*State is required to Sign Up");
		warnings.put(ZIPCODE, "*Zipcode is required to Sign Up");
		warnings
				.put(CAPTCHA_ANSWER,
						"*Captcha Answer must match characters in the box to the left.");

		return warnings;
	}

}
