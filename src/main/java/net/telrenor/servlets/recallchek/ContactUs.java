/*
 * Handles a contact form: request parameters are copied into a CustomerContact, checked for
 * required fields and a captcha answer, and then either emailed or sent back with warnings. GET
 * and POST take the same path through doGet. Each of its three branches ends by forwarding to the
 * same JSP with one of three outcomes set: a success message, a failure message, or the warnings
 * map together with the submitted contact. The recipient and subject of the email are chosen from
 * the request URL, and the expected captcha is read from the session and removed from it.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.CustomerContact;
import net.telrenor.data.export.recallchek.SendEmail;

import cn.apiclub.captcha.Captcha;

import org.apache.log4j.Logger;

public class ContactUs extends HttpServlet {

	private static final long serialVersionUID = -3242304565319439793L;
	private static Logger log = Logger.getLogger(ContactUs.class);
	
	private static final String GENERIC_WARNING = "* Field Required";
	
	/**
	 * Request parameter names, also used as keys in the warnings map so each warning lines up with
	 * its form field.
	 */
	public static final String FIRST_NAME = "FirstName";
	public static final String LAST_NAME = "LastName";
	public static final String PRIMARY_PHONE = "WorkPhone";
	public static final String EMAIL = "Email1";
	public static final String COMMENTS = "CommentsField";
	public static String CAPTCHA_ANSWER = "captchaanswer";

	private static final String JSP = "ContactUs.fjsp";
	
	/**
	 * Names of the request attributes set before forwarding to the JSP.
	 */
	public static String INFO = "info";
	public static String SUCCESS = "success";
	public static String FAILED = "failed";
	public static String ERRORS = "errors";
	public static String values = "values";
	public static String SUCCESS_MESSAGE = "Thank you for contacting us.  Someone will be in touch with your shortly.  "
			+ "For immediate service please call 1-800-555-0100.<br/><br/><br/>";
	public static String FAILED_MESSAGE = "An error has occurred submiting your request.  "
			+ "For immediate service please call 1-800-555-0100.<br/><br/><br/>";

	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException	{

		response.setContentType("text/html");
		// The encoding has to be set before the first getParameter call, which happens in
		// getCustomerContact on the next line; set any later, it would not affect the parsed
		// values.
		request.setCharacterEncoding("UTF-8");
		CustomerContact customerContact = getCustomerContact(request);
		Map<String, String> warnings = validateCustomerContact(customerContact);

		// Creates a session if none exists, because validateCaptcha looks for the expected captcha
		// there.
		HttpSession session = request.getSession(true);
		// The captcha is checked only when an answer was sent, so a blank answer gets "Captcha
		// Required" rather than "Captcha incorrect". Both go under the same key, so at most one
		// captcha warning is recorded.
		if (ServletUtility.isValidString(request.getParameter(CAPTCHA_ANSWER))) {
			if (!validateCaptcha(session,request)) {
				warnings.put(CAPTCHA_ANSWER, "Captcha incorrect");
			}
		} else {
			warnings.put(CAPTCHA_ANSWER, "Captcha Required");
		}

		
		// The email is attempted only when no field or captcha warning was recorded.
		if(warnings.size() == 0){
            if(!sendMessage(customerContact)){
            	// On a failed send the full contact text is written to the log, so the submission
            	// can still be found there even though the user sees only the failure message.
            	log.error("Error sending customerContact info\n"+customerContact.toEmailString());
                request.setAttribute(FAILED,FAILED_MESSAGE);
                RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
                dispatcher.forward(request, response);
            }else{
                request.setAttribute(SUCCESS,getSuccessMessage());
                RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
                dispatcher.forward(request, response);
            }
		}else{
			// The warnings, keyed by parameter name, and the submitted contact are passed to the
			// JSP together.
			request.setAttribute(ERRORS,warnings);
			request.setAttribute(INFO, customerContact);
            RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
	        dispatcher.forward(request, response);
		}

	}
	/**
	 * Protected so a subclass can supply a different thank-you text; doGet reads it only after a
	 * successful send.
	 */
	protected String getSuccessMessage(){
		return SUCCESS_MESSAGE;
	}
	/**
	 * Chooses the recipient and subject by testing the lowercased request URL against a fixed
	 * series of keywords. The first keyword found wins, so the order of the checks decides the
	 * result when a URL contains more than one. A URL matching none is still sent, to the default
	 * inbox, with the whole URL placed before " Contact Us Form Response" as the subject. The
	 * result of SendEmail.sendMessage is returned unchanged and decides which message doGet shows.
	 */
	protected boolean sendMessage(CustomerContact customerContact){
		if (customerContact.getRequestUrl().toLowerCase().contains("inspectorlab")) {
			return SendEmail.sendMessage(customerContact,"inbox@partner-desk.example"
					,"InspectorLab Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("prioritylab")) {
			return SendEmail.sendMessage(customerContact,"inbox@partner-desk.example"
					,"PriorityLab Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("dovelabs")) {
			return SendEmail.sendMessage(customerContact,"inbox@partner-desk.example"
					,"Dove Labs Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("recallchek")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example"
					,"RecallChek Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("90daywarranty")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example"
					,"90 Day Warranty Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("sewergard")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example"
					,"SewerGard Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("moldsafe")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example"
					,"MoldSafe Contact Us Form Response");
		} else if (customerContact.getRequestUrl().toLowerCase().contains("rwstermiteprotection")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example",
					"Termite Protection Plan Contact Us Form Response");
		}
		else if (customerContact.getRequestUrl().toLowerCase().contains("smarthomeserviceplan")) {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example",
					"SMART Contact Us Form Response");
		}
		
		else {
			return SendEmail.sendMessage(customerContact,"office@service-desk.example"
					,customerContact.getRequestUrl() + " Contact Us Form Response");
		}
	}
	
	/**
	 * Posts are logged and then handled exactly like a GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		
		log.info("Contact Us Post");
		doGet(request, response);
	}
	
	/**
	 * The request URL is stored along with the form fields because sendMessage routes on it. Any
	 * parameter that is absent is stored as null.
	 */
	private CustomerContact getCustomerContact(HttpServletRequest request){
		CustomerContact customerContact = new CustomerContact();
		customerContact.setComments(request.getParameter(COMMENTS));
		customerContact.setEmail(request.getParameter(EMAIL));
		customerContact.setFirstName(request.getParameter(FIRST_NAME));
		customerContact.setLastName(request.getParameter(LAST_NAME));
		customerContact.setPrimaryPhone(request.getParameter(PRIMARY_PHONE));
		customerContact.setRequestUrl(request.getRequestURL().toString());
		return customerContact;
	}
	
	/**
	 * Warnings are collected in a LinkedHashMap, so they keep the order in which the checks run.
	 * For phone and email, a warning is added only when both the primary and the alternate value
	 * fail ServletUtility.isValidString. An empty map means the contact passed.
	 */
	private Map<String,String> validateCustomerContact(CustomerContact customerContact){
		Map<String,String> warnings = new LinkedHashMap<String,String>();
		if(!ServletUtility.isValidString(customerContact.getFirstName())){
			warnings.put(FIRST_NAME, "First Name Required");
		}
		if(!ServletUtility.isValidString(customerContact.getLastName())){
			warnings.put(LAST_NAME, "Last Name Required");
		}
		if(!ServletUtility.isValidString(customerContact.getPrimaryPhone())
				&& !ServletUtility.isValidString(customerContact.getMobilePhone())){
			warnings.put(PRIMARY_PHONE, "Phone Number Required");
		}
		if(!ServletUtility.isValidString(customerContact.getEmail())
				&& !ServletUtility.isValidString(customerContact.getEmail2())){
			warnings.put(EMAIL, "Email Required");
		}
		if(!ServletUtility.isValidString(customerContact.getComments())){
			warnings.put(COMMENTS, "Message Required");
		}
		return warnings;
	}
	
	private boolean validateCaptcha(HttpSession session,HttpServletRequest request) {
		// The expected captcha is removed from the session before the answer is checked, so each
		// captcha can be answered only once and a resubmission finds none.
		Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
		session.removeAttribute("simpleCaptcha");

		try {
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
		String answer = request.getParameter(CAPTCHA_ANSWER);

		// A missing captcha, as in a new session or after the captcha has been used, counts as a
		// wrong answer.
		return captcha != null ? captcha.isCorrect(answer) : false;
	}
}
