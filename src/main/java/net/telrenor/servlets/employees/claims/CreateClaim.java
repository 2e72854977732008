/*
 * Serves the employee form that opens a new warranty claim on a residential property's claimable
 * product, and accepts its submission. A GET either renders the full form prefilled from the
 * property or, when the element parameter is set, returns a single HTML fragment (claim-system
 * select, outcome-response select or response text) for in-page refreshes. A POST validates the
 * values, builds a ClaimV2 with its estimates, files and notes, copies edited contact fields back
 * onto the property, caps the status by the user's approval limit, sends client and alert emails,
 * then redirects to the claim's edit page; on errors it redisplays the form. An Object[] of input
 * conditions carries option lists, user rights, status and approval limit from the handlers into
 * getPossibleElements, which builds every form element.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.hor.Response;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.claims.ClaimContractor;
import net.telrenor.data.products.claims.ClaimEstimate;
import net.telrenor.data.products.claims.ClaimResponse;
import net.telrenor.data.products.claims.ClaimSystem;
import net.telrenor.data.products.claims.ClaimV2;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Each handler opens its own PersistenceInterface and closes it in a finally block. Several
 * protected methods are small hooks (estimate file checks, the full-estimate rule, restricted
 * elements, file size, alert header) that return fixed answers here and can be overridden.
 */
@SuppressWarnings("rawtypes")
public class CreateClaim extends GenericForm {

	private static final long serialVersionUID = -1688417922441098441L;
	private static Logger log = Logger.getLogger(CreateClaim.class);
	
	/**
	 * Action URL handed to setRequiredAttributes so the rendered form posts back to this servlet.
	 */
	public static final String FORM_ACTION = "/isg/employees/claims/CreateClaim";
	public final static String FORM_NAME = "CreateClaim";
	/**
	 * Both the first render and the error redisplay forward to this page.
	 */
	private final static String JSP = "/isg/employees/warranty/ManageClaim.fjsp";
	
	/**
	 * Preference keys matched against users_preferences.mapkey by the rights queries near the end
	 * of the class.
	 */
	public final static String CLAIMS_APPROVER = "claimsApprover";
	public final static String CLAIMS_LEGAL = "claimsLegal";
	public static final String SPECIAL_ESCALATION = "specialEscalation";

	/**
	 * Request parameter that switches doGet into fragment mode; its value names which fragment to
	 * return.
	 */
	public static final String ELEMENT = "element";
	public static final String CURRENT_STATUS = "currentStatus";

	/**
	 * Contractor id that validateClaimEstimateContractor rejects when it is chosen on an estimate.
	 */
	protected final static Long DUMMY_CONTRACTOR_ID = 491763142L;
	/**
	 * Limit handed to every File element through getMaxFileSize; subclasses change it by
	 * overriding that method.
	 */
	private static final int MAX_FILE_SIZE = 40000000; // File upload limit

	 
	/**
	 * With the element parameter, writes only a fragment and closes the writer; serviceFor,
	 * serviceModifier and values (the currently selected value) come from the values map. Without
	 * it, the whole form is rendered by handleGet.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		if (request.getParameter(ELEMENT) != null) {
	
			PersistenceInterface pi = null;
			// A fresh error map is passed and then discarded, so reading errors are ignored in
			// fragment mode.
			Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());

			String serviceId = (String) values.get("serviceFor");
			String serviceModifier = (String) values.get("serviceModifier");
			String value = (String) values.get("values");
			
			String html = null;
			
			try {
				pi = new PersistenceInterface();
			
				if ("claimSystem".equals(request.getParameter(ELEMENT))) {
					// Claim systems are refiltered for the posted service and modifier, and the
					// posted value goes to getHtml so the current choice stays selected.
					html = getClaimSystemSelect(getClaimSystems(pi, serviceId, serviceModifier), true).getHtml(value, new HashMap<>());
			
				} else if ("outcomeResponseSelect".equals(request.getParameter(ELEMENT))) {
					// A blank or non-numeric value becomes 0. The same id is passed as selectedId,
					// so a response that is already chosen still appears even if it is inactive.
					long outcomeId = ValidationUtility.isValidLong(value) ? Long.parseLong(value) : 0L;
					html = getOutcomeResponseSelect(getClaimResponses(pi, serviceId, outcomeId)).getHtml(value, new HashMap<>());
			
				} else if ("outcomeResponse".equals(request.getParameter(ELEMENT))) {
					long outcomeId = ValidationUtility.isValidLong(value) ? Long.parseLong(value) : 0L;
					// Returns the content of the matching response as plain text; a value of ''
					// gives id 0, matches no row and yields an empty string.
					html = getOutcomeResponse(getClaimResponses(pi, serviceId, outcomeId), value);
				}
			
				response.getWriter().print(html);
				response.flushBuffer();
				response.getWriter().close();
	
			} finally {
				// Closed even when a query or rendering step throws.
				if (pi != null) pi.close();
			}
		
		} else {
			handleGet(request, response);
		}
	}
	
	/**
	 * Validation runs before any persistence session is opened, against a conditions array that
	 * still holds empty placeholder lists; the real lists are loaded only if the form has to be
	 * redisplayed.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		List<Object[]> claimSystems = null;
		List<Object[]> claimsApprovers = null;
		List<Object[]> claimResponses = null;
		List<String> uniqueAppliances = null;
		List<String> uniqueBrands = null;
		List<Object[]> claimContractors = null;
		String redirect = null;
	
		String serviceId = (String) values.get("serviceFor");
		String serviceModifier = (String) values.get("serviceModifier");
		ResidentialProperty property = null;
		String propertyId = (String) values.get("propertyId");
		ClaimV2 claim = null;
		ClaimableProduct product = null;
		boolean isUserClaimsLegal = false;
		int userSpecialEscalation = 0;
		// The session must already hold the user id, because the attribute is unboxed to a long
		// here.
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
	
		// userPreferences must be present in the session, since containsKey is called on it
		// directly.
		Map<String,String> userPrefs = (Map)request.getSession().getAttribute("userPreferences");
		// A valid currency preference sets the limit, e.g. '500' gives 500.0; a missing or invalid
		// one falls back to 250. A limit of -1 means no cap, as updateClaimStatus and the
		// finalApprovalDate rule read it.
		float maxApprovalAmount = userPrefs.containsKey("maxClaimApprovalAmount") && ValidationUtility.isValidCurrency(userPrefs.get("maxClaimApprovalAmount")) ? Float.parseFloat(userPrefs.get("maxClaimApprovalAmount")) : Float.parseFloat("250");
		
		// Slots read by getPossibleElements: 0 claim systems, 1 approvers, 2 outcome responses, 3
		// appliances, 4 brands, 5 legal flag, 6 special escalation level, 7 current status, 9
		// supervisor/expedite flag, 10 contractors, 11 approval limit. Each slot's type must match
		// the cast there, e.g. slot 6 must be an Integer.
		Object[] inputConditions = new Object[]{new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<String>(), new ArrayList<String>(), false, 0, null, new ArrayList<Object[]>(), false, new ArrayList<Object[]>(), maxApprovalAmount};
	
		// Any error sends the request down the redisplay branch, so no claim is built and no email
		// is sent.
		errors.putAll(validateInput(values, inputConditions));
	
		try {
			pi = new PersistenceInterface();
	
			if (errors.size() == 0) {
	
				// propertyId is a required hidden field that passed validation, so it parses here.
				property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
				claim = getClaim(pi, values);
				// The property's product for serviceFor must be a ClaimableProduct; the cast fails
				// otherwise.
				product = (ClaimableProduct) property.getProduct(serviceId);
	
				// Copies the edited contact and address fields onto the stored property; a field
				// absent from the form map arrives as null and is copied as null.
				mergeProperties(property, getProperty(values));
	
				// The claim is linked to the product in both directions before the status and
				// email steps, which reach the product and its property through the claim.
				claim.setProduct(product);
				product.getClaimV2s().add(claim);
	
				// Runs before the approval check so a claim lowered for exceeding the limit sends
				// no approval email; e.g. Approved Pending Payment with 300 approved and a 250
				// limit becomes Reviewed - Pending Approval.
				updateClaimStatus(values, null, claim, maxApprovalAmount);
	
				// With no earlier claim, this is true only when the new status is Denied or
				// Approved Pending Payment.
				if (sendApprovalEmail(null, claim)) {
					sendApprovalEmail(claim, (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID));
				}
	
				// Any non-blank response-to-client text sends a separate email signed by the
				// acting user.
				if (sendClientResponseEmail((String) values.get("responseToClient"))) {
					// The first user matching the remote login name signs the email, so the lookup
					// must return at least one user.
					User currentUser = pi.getUserByName(request.getRemoteUser()).get(0);
					sendClientResponseEmail(currentUser, claim, (String) values.get("responseToClient"));
				}
	
				// The alert uses only objects already in memory, so it runs after the session is
				// closed. Passing the claim as both arguments makes the earlier status null, so
				// only the new status can trigger an alert.
				pi.close();
				sendSpecialClaimStatusAlert(claim, claim, request.getRemoteUser());
	
				// On success the browser is redirected to the edit page for the new claim's id
				// instead of being forwarded.
				redirect = "/isg/employees/claims/EditClaim?claimId=" + claim.getId();
	
			} else {
				// Error path: every option list is reloaded so the redisplayed form offers the
				// same choices as the first render.
				uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
				uniqueBrands = RecallUtility.getUniqueBrands(pi, pi.getRecalls());
				claimsApprovers = getApprovers(pi, 0);
				isUserClaimsLegal = isUserClaimsLegal(pi, userId);
				userSpecialEscalation = getUserSpecialEscalation(pi, userId);
				// Uses the serviceModifier posted from the hidden field, whereas handleGet reads
				// the modifier from the product.
				claimSystems = getClaimSystems(pi, serviceId, serviceModifier);
				// selectedId 0 adds nothing beyond the active responses for the service.
				claimResponses = getClaimResponses(pi, serviceId, 0);
				claimContractors = getClaimContractors(pi);
	
			}
	
	
		} finally {
			if (pi != null) pi.close();
		}
		
		if (redirect != null) {
			response.sendRedirect(redirect);
			response.flushBuffer();
			response.getWriter().close();
		} else {
	
			// Replaces the placeholder lists with the loaded ones. Slot 7 stays null and slot 9
			// false, so the status select follows the unlocked rules of a new claim.
			inputConditions[0] = claimSystems;
			inputConditions[1] = claimsApprovers;
			inputConditions[2] = claimResponses;
			inputConditions[3] = uniqueAppliances;
			inputConditions[4] = uniqueBrands;
			inputConditions[5] = isUserClaimsLegal;
			inputConditions[6] = userSpecialEscalation;
			inputConditions[10] = claimContractors;
	
			// These attributes feed the JSP, which renders the elements from getPossibleElements
			// with the submitted values and the error markers.
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);
			request.setAttribute("error", errors);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	
	}
	
	/**
	 * Sends one alert email when either status is Legal Case or Special Escalation, or otherwise
	 * when the claim newly enters Supervisor/Expedite; nothing is sent for any other status.
	 */
	protected void sendSpecialClaimStatusAlert(ClaimV2 existingClaim, ClaimV2 formClaim, String remoteUser) {
	
		// Comparing by identity means a call with the same object twice is treated as a new claim,
		// leaving existingStatus null.
		String existingStatus = existingClaim != null && existingClaim != formClaim ? existingClaim.getStatus() : null;
		String formStatus = formClaim.getStatus();
		boolean isSpecialStatus = "Legal Case".equals(existingStatus) || "Special Escalation".equals(existingStatus) || "Legal Case".equals(formStatus) || "Special Escalation".equals(formStatus);
		// Only a change into Supervisor/Expedite counts; a claim already in that status sends
		// nothing on this branch.
		boolean isSupervisorExpedite = "Supervisor/Expedite".equals(formStatus) && !"Supervisor/Expedite".equals(existingStatus);
	
		if (isSpecialStatus) {
	
			// Legal Case wins the subject when it appears on either side, e.g. existing Special
			// Escalation and new Legal Case give a Legal Case subject.
			String subjectStatus = !"Legal Case".equals(existingStatus) && !"Legal Case".equals(formStatus) ? "Special Escalation" : "Legal Case";
			// Service name and claim number are read from existingClaim, which must have a
			// product.
			String serviceName = existingClaim.getProduct().getServiceName();
			String claimNumber = existingClaim.getClaimNumber();
			String subject = subjectStatus + ": " + serviceName + " Claim #" + claimNumber;
			String body = getSpecialClaimStatusAlertBody(existingClaim.getId(), serviceName, claimNumber, subjectStatus, existingStatus, formStatus, remoteUser);
			
			
			log.info("Sending Special Claim Status Alert: " + claimNumber + " - " + existingStatus + " - " + formStatus);
			// Recipients depend on both statuses; no copy list is passed.
			SendEmail.sendMandrillHtmlEmail("alerts@claims.example", "alerts@claims.example", getSpecialClaimStatusAlertRecipients(formStatus, existingStatus), new ArrayList<String>(), subject, body);
		
		} else if (isSupervisorExpedite) {
			
			String subjectStatus = "Supervisor/Expedite";
			String serviceName = existingClaim.getProduct().getServiceName();
			String claimNumber = existingClaim.getClaimNumber();
			String subject = subjectStatus + ": " + serviceName + " Claim #" + claimNumber;
			String body = getSpecialClaimStatusAlertBody(existingClaim.getId(), serviceName, claimNumber, subjectStatus, existingStatus, formStatus, remoteUser);
			List<String> recipients = getSpecialClaimStatusAlertRecipients(formStatus, existingStatus);
			
			log.info("Sending Supervisor/Expedite Claim Status Alert: " + claimNumber + " - " + existingStatus + " - " + formStatus);
			SendEmail.sendMandrillHtmlEmail("alerts@claims.example", "alerts@claims.example", recipients, new ArrayList<String>(), subject, body);
		}
	}
	
	/**
	 * Collects recipients from three independent rules, so a claim that is both legal and
	 * escalated gets both groups, and the escalation manager's address is added twice.
	 * Supervisor/Expedite is checked on the new status only.
	 */
	protected List<String> getSpecialClaimStatusAlertRecipients(String formStatus, String existingStatus) {
	
		List<String> recipients = new ArrayList<String>();
	
		if ("Legal Case".equals(formStatus) || "Legal Case".equals(existingStatus)) {
			recipients.add("legal@claims.example");
			recipients.add("legal.reviewer@claims.example");
			recipients.add("escalation.manager@claims.example");
		}
	
		if ("Special Escalation".equals(formStatus) || "Special Escalation".equals(existingStatus)) {
			recipients.add("escalation.manager@claims.example");
			recipients.add("escalation.reviewer@claims.example");
		}
	
		if ("Supervisor/Expedite".equals(formStatus)) {
			recipients.add("expedite@claims.example");
		}
	
		return recipients;
	}
	
	/**
	 * Builds the HTML alert: the short header from the two-argument overload, then service, claim
	 * number, the status line with any change, the acting user, and two links to the claim's edit
	 * page.
	 */
	protected String getSpecialClaimStatusAlertBody(long claimId, String service, String claimNumber, String subjectStatus, String existingStatus, String formStatus, String remoteUser) {
	
		// Subclasses can override the short overload to change only the header wording.
		String body = getSpecialClaimStatusAlertBody(subjectStatus, remoteUser);
	
		body += "Service: " + service + "<br/>";
		body += "Claim Number: " + claimNumber + "<br/>";
		body += getSpecialClaimStatusAlertValue("Status", existingStatus, formStatus) + "<br/>";
		body += "Acting User: " + remoteUser + "<br/><br/>";
		body += "<a href=\"http://portal.claims.example/isg/employees/claims/EditClaim?claimId=" + claimId + "\">View Claim</a><br/>";
		body += "<a href=\"http://portal.claims.example/isg/employees/claims/EditClaim?claimId=" + claimId + "\">http://portal.claims.example/isg/employees/claims/EditClaim?claimId=" + claimId + "</a><br/>";
	
		return body;
	}
	
	protected String getSpecialClaimStatusAlertBody(String status, String remoteUser) {
		return status + " Claim Created by " + remoteUser + "<br/><br/>";
	}
	
	/**
	 * Shows value1 and appends the change only when the values differ: ('Status','Open','Closed')
	 * gives 'Status: Open <b>changed to</b> Closed', equal values give 'Status: Open', and a null
	 * first value with a non-null second also shows the change.
	 */
	protected String getSpecialClaimStatusAlertValue(String label, String value1, String value2) {
		String value = label + ": ";
		value += FormatUtility.getString(value1);
		value += value1 == null && value2 != null || (value1 != null && !value1.equals(value2)) ? " <b>changed to</b> " + FormatUtility.getString(value2) : "";
		return value;
	}
	
	/**
	 * Caps the status by the user's limit, then writes the final status back into values so a
	 * redisplayed form shows it; existingClaim is not read here.
	 */
	protected void updateClaimStatus(Map<String,Object> values, ClaimV2 existingClaim, ClaimV2 formClaim, float maxApprovalAmount) {
		
		// A limit of -1 skips the cap. An equal amount passes, e.g. 250 approved against a 250
		// limit stays approved.
		if ("Approved Pending Payment".equals(formClaim.getStatus()) && maxApprovalAmount != -1 && formClaim.getAmountApproved() > maxApprovalAmount) {
			formClaim.setStatus("Reviewed - Pending Approval");
		}
		values.put("claimStatus", formClaim.getStatus());
	}
	
	/**
	 * Renders a blank claim form for the property and service named in the request. If the
	 * property carries the insurance-claim option, it redirects back to the property page with an
	 * error instead.
	 */
	private void handleGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		List<Object[]> claimSystems = null;
		List<Object[]> claimsApprovers = null;
		List<Object[]> claimResponses = null;
		List<String> uniqueAppliances = null;
		List<String> uniqueBrands = null;
		List<Object[]> claimContractors = null;
	
		String serviceId = (String) values.get("serviceFor");
		String modifier = null;
		String propertyId = (String) values.get("propertyId");
		ResidentialProperty property = null;
		boolean isUserClaimsLegal = false;
		int userSpecialEscalation = 0;
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
		boolean rwsInsurance = false;
		
		Map<String,String> userPrefs = (Map)request.getSession().getAttribute("userPreferences");
		// Same limit rule as doPost: a valid preference, otherwise 250.
		float maxApprovalAmount = userPrefs.containsKey("maxClaimApprovalAmount") && ValidationUtility.isValidCurrency(userPrefs.get("maxClaimApprovalAmount")) ? Float.parseFloat(userPrefs.get("maxClaimApprovalAmount")) : Float.parseFloat("250");
	
		// Slots 5 and 6 start with placeholder values of other types and are overwritten before
		// setRequiredAttributes. getPossibleElements casts slot 6 to Integer, so the array must
		// not reach it before that.
		Object[] inputConditions = new Object[]{new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<Object[]>(), uniqueAppliances, uniqueBrands, true, false, null, new ArrayList<Object[]>(), false, new ArrayList<Object[]>(), maxApprovalAmount};
	
		try {
			pi = new PersistenceInterface();
	
			property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
			// The product modifier drives the claim-system filter and is also sent back through
			// the serviceModifier hidden field.
			modifier = ((ClaimableProduct) property.getProduct(serviceId)).getModifier();
			uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			uniqueBrands = RecallUtility.getUniqueBrands(pi, pi.getRecalls());
			claimsApprovers = getApprovers(pi, 0);
			isUserClaimsLegal = isUserClaimsLegal(pi, userId);
			userSpecialEscalation = getUserSpecialEscalation(pi, userId);
			claimSystems = getClaimSystems(pi, serviceId, modifier);
			claimResponses = getClaimResponses(pi, serviceId, 0);
			claimContractors = getClaimContractors(pi);
			// Read while the session is open; the redirect decision is applied after the form
			// attributes are set.
			rwsInsurance = property.getOptions().containsKey("rwsInsuranceClaim");
			
			// Prefills contact, company, policy and default status values from the stored
			// property.
			values.putAll(getFormValues(ResidentialProperty.class, property, request));
		
		} finally {
			if (pi != null) pi.close();
		}
			
		inputConditions[0] = claimSystems;
		inputConditions[1] = claimsApprovers;
		inputConditions[2] = claimResponses;
		inputConditions[3] = uniqueAppliances;
		inputConditions[4] = uniqueBrands;
		inputConditions[5] = isUserClaimsLegal;
		inputConditions[6] = userSpecialEscalation;
		inputConditions[10] = claimContractors;

		// These puts run after getFormValues, so createdBy is replaced by the numeric user id.
		// getClaim later parses createdBy as a long, which the login name set by getFormValues
		// would not satisfy.
		values.put("createdOn", FormatUtility.getDateString(new Date()));
		values.put("claimDate", FormatUtility.getDateString(new Date()));
		// A real number is drawn from the database sequence only when the form is submitted.
		values.put("claimNumber", "Not Assigned");
		values.put("createdBy", "" + userId);
		
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");
		setInputsAttribute(request, inputConditions);
		setValuesAttribute(request, values);
		request.setAttribute("error", errors);
			
		// The attributes are set on both paths, but only the forward path renders them.
		if (rwsInsurance) {
			response.sendRedirect("/isg/employees/EditProperty?propertyId=" + propertyId + "&error=Cannot Create Claim, already Filed Under Acme Insurance!");
		} else {
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}
	
	/**
	 * The expiration is computed by Product from the property's product for the service.
	 */
	private Date getExpirationDate(String serviceFor, ResidentialProperty property) {
		
		Product product = property.getProduct(serviceFor);
		return Product.getExpirationDate(product);
	}
	
	/**
	 * Builds the initial form values from a ResidentialProperty passed as Object; clazz is not
	 * read. The service comes from the request's serviceFor parameter.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String,Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		ResidentialProperty property = (ResidentialProperty) object;
		BillableGroup company = property.getCompany();
		Map<String, Object> values = new HashMap<String, Object>();
		Date policyEndDate = null;
		Date policyStartDate = null;
		
		String serviceId = request.getParameter("serviceFor");
		ClaimableProduct product = (ClaimableProduct) property.getProduct(serviceId);
		// ' : TOP Member' is appended to the company label when the company has a top program.
		String topMember = company.getTopProgram() != null ? " : TOP Member" : "";
		
		// The policy starts on the property's inspection date and ends on the product's expiration
		// date.
		policyStartDate = property.getInspectionDate();
		policyEndDate = getExpirationDate(serviceId, property);
		
		
		// Service label and modifier are set only when the property has a product for the service.
		if (product != null) {
			values.put("serviceLabel", product.getServiceName());
			values.put("serviceModifier", product.getModifier());
		}
	
		values.put("policyStartDate", FormatUtility.getDateString(policyStartDate));
		values.put("policyEndDate", FormatUtility.getDateString(policyEndDate));
		values.put("clientFirstName", property.getFirstName());
		values.put("clientLastName", property.getLastName());
		values.put("companyName", company.getCompanyName() + topMember);
		values.put("companyId", "" + company.getId());
		values.put("address", property.getStreet());
		values.put("city", property.getCity());
		values.put("state", property.getState());
		values.put("zipcode", property.getZipcode());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("alternateClientPhoneNumber", property.getAlternatePhoneNumber());
		values.put("clientEmail", property.getClientEmails());
		// handleGet later overwrites this login name with the numeric user id.
		values.put("createdBy", request.getRemoteUser());
		// New claims start in Preliminary Info Collection and pay the homeowner by default.
		values.put("claimStatus", "Preliminary Info Collection");
		values.put("closingDate", FormatUtility.getDateString(property.getClosingDate()));
		values.put("payTo", "Homeowner");
	
		return values;
	}
	
	/**
	 * Copies only the ten contact, address and closing-date fields; every other property field
	 * keeps its stored value.
	 */
	protected void mergeProperties (ResidentialProperty existingProperty, ResidentialProperty formProperty) {
		existingProperty.setStreet(formProperty.getStreet());
		existingProperty.setCity(formProperty.getCity());
		existingProperty.setState(formProperty.getState());
		existingProperty.setZipcode(formProperty.getZipcode());
		existingProperty.setFirstName(formProperty.getFirstName());
		existingProperty.setLastName(formProperty.getLastName());
		existingProperty.setClientEmails(formProperty.getClientEmails());
		existingProperty.setPhoneNumber(formProperty.getPhoneNumber());
		existingProperty.setAlternatePhoneNumber(formProperty.getAlternatePhoneNumber());
		existingProperty.setClosingDate(formProperty.getClosingDate());
	}
	
	/**
	 * Builds a detached property that holds only the editable fields, read from the same keys that
	 * getFormValues fills.
	 */
	protected ResidentialProperty getProperty(Map<String, Object> values){
		ResidentialProperty property = new ResidentialProperty();
	
		property.setFirstName((String) values.get("clientFirstName"));
		property.setLastName((String) values.get("clientLastName"));
		property.setStreet((String) values.get("address"));
		property.setCity((String) values.get("city"));
		property.setState((String) values.get("state"));
		property.setZipcode((String) values.get("zipcode"));
		property.setPhoneNumber((String) values.get("clientPhoneNumber"));
		property.setAlternatePhoneNumber((String) values.get("alternateClientPhoneNumber"));
		property.setClientEmails((String) values.get("clientEmail"));
		property.setClosingDate(FormatUtility.getDateFromField((String) values.get("closingDate")));
	
		return property;
	}

	/**
	 * Builds a new claim from the values map. Numeric fields absent from the map become 0, and the
	 * yes/no selects are true only for 'Yes', so a blank or 'No' gives false.
	 */
	protected ClaimV2 getClaim(PersistenceInterface pi, Map<String,Object> values) {
		ClaimV2 claim = new ClaimV2();

		float amountApproved = values.containsKey("amountApproved") ? Float.parseFloat((String) values.get("amountApproved")) : 0;
		float amountRequested = values.containsKey("amountRequested") ? Float.parseFloat((String) values.get("amountRequested")) : 0;
		boolean apparentAtWalkthrough = "Yes".equals(values.get("apparentAtWalkThrough"));
		boolean bankOwned = "Yes".equals(values.get("bankOwned"));
		int checkNumber = values.containsKey("checkNumber") ? Integer.parseInt((String) values.get("checkNumber")) : 0;
		boolean homeWarranty = "Yes".equals(values.get("homeWarranty"));
		float homeWarrantyDeductible = values.containsKey("homeWarrantyDeductible") ? Float.parseFloat((String) values.get("homeWarrantyDeductible")) : 0;
		boolean occupied = "Yes".equals(values.get("occupied"));
		boolean soldAsIs = "Yes".equals(values.get("soldAsIs"));

		claim.setAmountApproved(amountApproved);
		claim.setAmountRequested(amountRequested);
		claim.setApparentAtWalkthrough(apparentAtWalkthrough);
		claim.setApplianceMake((String) values.get("make"));
		claim.setApplianceModel((String) values.get("model"));
		claim.setApplianceSerial((String) values.get("serial"));
		claim.setApplianceType((String) values.get("appliance"));
		// approvedBy is loaded from the database because the approval email uses the approver's
		// names.
		claim.setApprovedBy(getUserRecord(pi, values, "approvedBy"));
		claim.setApprovedDate(FormatUtility.getDateFromField((String) values.get("approvedDate")));
		claim.setBankOwned(bankOwned);
		claim.setCheckDate(FormatUtility.getDateFromField((String) values.get("checkDate")));
		claim.setCheckNumber(checkNumber);
		claim.setCheckSent(FormatUtility.getDateFromField((String) values.get("checkSent")));
		claim.setClaimDate(FormatUtility.getDateFromField((String) values.get("claimDate")));
		// Draws the next number from the database sequence on every call.
		claim.setClaimNumber(getClaimNumber(pi, values));
		claim.setClaimSystem(getClaimSystem(pi, values));
		// createdBy is built with a null session, so an id-only User stub is attached without a
		// lookup.
		claim.setCreatedBy(getUserRecord(null, values, "createdBy"));
		claim.setCustomApprovalDenial((String) values.get("outcomeResponse"));
		claim.setDiagnosis((String) values.get("diagnosis"));
		// Estimates are built with a back-reference to this claim.
		claim.setClaimEstimates(getClaimEstimates(values, claim));
		claim.setFinalApprovalDate(FormatUtility.getDateFromField((String) values.get("finalApprovalDate")));
		claim.setFinalWalkthrough(FormatUtility.getDateFromField((String) values.get("finalWalkthrough")));
		claim.setFirstNoticed(FormatUtility.getDateFromField((String) values.get("firstNoticed")));
		// The chosen outcome template; the approval email reads its solicitation content.
		claim.setGenericApprovalDenial(getClaimResponse(pi, values));
		claim.setHomeWarranty(homeWarranty);
		claim.setHomeWarrantyCompany((String) values.get("homeWarrantyCompany"));
		claim.setHomeWarrantyDeductible(homeWarrantyDeductible);
		claim.setMailingCity((String) values.get("mailingCity"));
		claim.setMailingState((String) values.get("mailingState"));
		claim.setMailingStreet((String) values.get("mailingAddress"));
		claim.setMailingZipCode((String) values.get("mailingZipCode"));
		claim.setMfgDate(FormatUtility.getDateFromField((String) values.get("mfgDate")));
		claim.setNotesResponses(getNotesResponses(pi, values));
		claim.setOccupied(occupied);
		claim.setPayTo((String) values.get("payTo"));
		claim.setProcessedDate(FormatUtility.getDateFromField((String) values.get("processedDate")));
		claim.setReceiptMethod((String) values.get("receiptMethod"));
		claim.setSellersDisclosure((String) values.get("sellersDisclosure"));
		claim.setSoldAsIs(soldAsIs);
		// This is the submitted status; doPost may lower it afterwards through updateClaimStatus.
		claim.setStatus((String) values.get("claimStatus"));
		claim.setSupportingFiles(getSupportingFiles(values));
		claim.setWrittenNotice((String) values.get("writtenNotice"));

		return claim;
	}

	/**
	 * Returns null when no template is selected; otherwise loads the template by the selected id.
	 */
	protected ClaimResponse getClaimResponse(PersistenceInterface pi, Map<String,Object> values) {
		ClaimResponse claimResponse = null;

		if (values.containsKey("outcomeResponseSelect")) {
		
			long claimResponseId = Long.parseLong((String) values.get("outcomeResponseSelect"));
			claimResponse = DatabaseRoutines.getObjectById(pi, claimResponseId, ClaimResponse.class);
		}

		return claimResponse;
	}

	/**
	 * Returns null when valueId is absent. With a session the full User is loaded; without one, a
	 * stub carrying only the id is returned.
	 */
	protected User getUserRecord(PersistenceInterface pi, Map<String,Object> values, String valueId) {
		User user = null;

		if (values.containsKey(valueId)) {
		
			long userId = Long.parseLong((String) values.get(valueId));
			
			if (pi != null) {
				user = DatabaseRoutines.getObjectById(pi, userId, User.class);
			} else {
				user = new User();
				user.setId(userId);
			}
		}

		return user;
	}

	/**
	 * Null when no claim system is selected; otherwise loaded by id.
	 */
	protected ClaimSystem getClaimSystem(PersistenceInterface pi, Map<String,Object> values) {
		ClaimSystem claimSystem = null;

		if (values.containsKey("claimSystem")) {

			long claimSystemId = Long.parseLong((String) values.get("claimSystem"));

			claimSystem = DatabaseRoutines.getObjectById(pi, claimSystemId, ClaimSystem.class);

		}

		return claimSystem;
	}

	/**
	 * Gathers the five optional single-file uploads; each field posts its name under
	 * '<field>fileName' and its data under '<field>fileBytes'. Every stored key is the field name,
	 * a tab and one shared timestamp, so the keys differ by their prefix.
	 */
	protected Map<String, ImageWrapper> getSupportingFiles(Map<String,Object> values) {
		Map<String, ImageWrapper> images = new HashMap<String, ImageWrapper>();

		String inspectionReport = (String) values.get("inspectionReportfileName");
		// Bytes are read only when a file name was posted.
		byte[] inspectionReportFile = inspectionReport != null ? (byte[]) values.get("inspectionReportfileBytes") : null;

		String sellersDisclosure = (String) values.get("sellersDisclosureFilefileName");
		byte[] sellersDisclosureFile = sellersDisclosure != null ? (byte[]) values.get("sellersDisclosureFilefileBytes") : null;

		String writtenNotice = (String) values.get("writtenNoticeFilefileName");
		byte[] writtenNoticeFile = writtenNotice != null ? (byte[]) values.get("writtenNoticeFilefileBytes") : null;

		String complaint = (String) values.get("complaintFilefileName");
		byte[] complaintFile = complaint != null ? (byte[]) values.get("complaintFilefileBytes") : null;
	
		String supportingFile = (String) values.get("supportingFilefileName");
		byte[] supportingFileData = supportingFile != null ? (byte[]) values.get("supportingFilefileBytes") : null;

		// A single timestamp is used for all files in this submission.
		String timeStamp = FormatUtility.getDateTimeSQLString(new Date());

		if (inspectionReport != null) {
			ImageWrapper image = new ImageWrapper(inspectionReportFile, inspectionReport);
			images.put("inspectionReport\t" + timeStamp, image);
		}

		if (sellersDisclosure != null) {
			ImageWrapper image = new ImageWrapper(sellersDisclosureFile, sellersDisclosure);
			images.put("sellersDisclosureFile\t" + timeStamp, image);
		}

		if (writtenNotice != null) {
			ImageWrapper image = new ImageWrapper(writtenNoticeFile, writtenNotice);
			images.put("writtenNoticeFile\t" + timeStamp, image);
		}

		if (complaint != null) {
			ImageWrapper image = new ImageWrapper(complaintFile, complaint);
			images.put("complaintFile\t" + timeStamp, image);
		}

		if (supportingFile != null) {
			ImageWrapper image = new ImageWrapper(supportingFileData, supportingFile);
			images.put("supportingFile\t" + timeStamp, image);
		}

		return images;
	}
	
	/**
	 * values is not used; this overload lets subclasses choose the number differently.
	 */
	protected String getClaimNumber(PersistenceInterface pi, Map<String,Object> values) {
		return getClaimNumber(pi);		
	}

	/**
	 * Reads the next value of the claimnumber sequence with a native query, which the cast expects
	 * as a BigInteger. A number taken here is consumed even if the claim is never stored.
	 */
	public static String getClaimNumber(PersistenceInterface pi) {
		BigInteger claimNumber = (BigInteger) pi.getSession().createSQLQuery("select nextval('claimnumber')").list().get(0);
		return claimNumber.toString();
	}

	/**
	 * Builds up to four estimates from slots 1 to 4, skipping slots with no value, and renumbers
	 * the stored file keys so gaps close: if only slots 2 and 4 are filled, their files are stored
	 * under estimateFile1 and estimateFile2.
	 */
	protected List<ClaimEstimate> getClaimEstimates(Map<String, Object> values, ClaimV2 claim) {
		List<ClaimEstimate> claimEstimates = new ArrayList<ClaimEstimate>();
		int claimsAdded = 0;

		for (int i = 1; i <= 4; i++) {

			// Any one of file, diagnosis, work performed, gross total or contractor marks the slot
			// as used.
			boolean doesClaimHaveValue = doesValueExistForEstimate(values, i);

			if (doesClaimHaveValue) {

				ClaimEstimate claimEstimate = new ClaimEstimate(claim);

				String key = "estimateFile" + i;
				String estimate = (String) values.get(key + "fileName");
				byte[] estimateFile = estimate != null ? (byte[]) values.get(key + "fileBytes") : null;
				// The contractor id is the last field of the autocomplete text; an unparsable text
				// gives null, and then no contractor is set.
				Long contractorId = values.containsKey("estimateContractor" + i) ? getContractorId((String) values.get("estimateContractor" + i)) : null;
				// Gross total stays null when absent, unlike the claim's own amounts, which
				// default to 0.
				Float grossTotal = values.containsKey("estimateGrossTotal" + i) ? Float.parseFloat((String) values.get("estimateGrossTotal" + i)) : null;
				String diagnosis = (String) values.get("estimateDiagnosis" + i);
				String workPerformed = (String) values.get("estimateWorkPerformed" + i);
				ImageWrapper image = estimateFile != null ? new ImageWrapper(estimateFile, estimate) : null;

				claimsAdded += 1;
				// From here on, key uses the renumbered slot rather than the form slot i.
				key = "estimateFile" + claimsAdded;

				if (contractorId != null) {
					// Only the id is set on a new ClaimContractor; no lookup is made.
					claimEstimate.setContractor(new ClaimContractor(contractorId));
				}
				if (image != null) {
					claimEstimate.getEstimateFiles().put(key + "\t" + FormatUtility.getDateTimeSQLString(new Date()), image);
				}
				claimEstimate.setDiagnosis(diagnosis);
				claimEstimate.setGrossTotal(grossTotal);
				claimEstimate.setWorkPerformed(workPerformed);

				claimEstimates.add(claimEstimate);
			}
		}

		return claimEstimates;
	}

	/**
	 * Returns at most one Response, holding both the internal notes and the client response; when
	 * both are absent the list is empty.
	 */
	protected List<Response> getNotesResponses(PersistenceInterface pi, Map<String,Object> values) {
		String notes = (String) values.get("notes");
		String responseToClient = (String) values.get("responseToClient");
		Response response = null;
		List<Response> responses = new ArrayList<Response>();
		// USER_ID is always present in values because getValuesMap adds it, so this loads the
		// acting user as the author.
		User createdBy = getUserRecord(pi, values, ISGServletConstants.USER_ID);

		if (notes != null || responseToClient != null) {
			response = new Response();
			response.setCreatedBy(createdBy);
			responses.add(response);
		}

		// response is non-null whenever notes is non-null, because the block above created it.
		if (notes != null) {
			response.setNotes(notes);
		}

		// The response text may be set to null when only notes were given.
		if (response != null) {
			response.setResponse(responseToClient);
		}

		return responses;
	}

	/**
	 * Builds every element of the claim form in display order from the conditions array; the
	 * element names are the keys used by values, validation and getClaim.
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getPossibleElements(Object inputConditions) {

		Object[] conditionsArray = (Object[]) inputConditions;
		List<Object[]> claimSystems = (List<Object[]>) conditionsArray[0];
		List<Object[]> claimsApprovers = (List<Object[]>) conditionsArray[1];
		List<Object[]> claimResponses = (List<Object[]>) conditionsArray[2];
		List<String> uniqueAppliances = (List<String>) conditionsArray[3];
		List<String> uniqueBrands = (List<String>) conditionsArray[4];
		boolean isUserClaimsLegal = (Boolean) conditionsArray[5];
		int userSpecialEscalation  = (Integer) conditionsArray[6];
		String status = (String) conditionsArray[7];
		boolean isUserSupervisorExpedite = (Boolean) conditionsArray[9];
		List<Object[]> claimContractors = (List<Object[]>) conditionsArray[10];
		float maxApprovalAmount = (Float) conditionsArray[11];
	
		// These array names must match the keys in getAutoCompleteArrays, which links the
		// autocomplete fields to their lists.
		String applianceArray = "applianceArray";
		String makeArray = "makeArray";
		String claimContractorArray = "estimateContractorArray";
		// Contractor rows become 'name | phone | email | city, state | id' strings for the
		// contractor autocompletes.
		List<String> contractorACVs = getClaimContractorACVs(claimContractors);
	
		List<Element> elements = new ArrayList<Element>();
	
		elements.add(getServerTimeStampHidden());
		elements.add(new Hidden(CURRENT_STATUS, "", false, "", ""));
		elements.add(new Hidden("claimId", "", false, "", ""));
		elements.add(new Hidden("claimNumber", "", false, "", ""));
		elements.add(new Hidden("propertyId", "", true, "", ""));
		elements.add(new Hidden("serviceFor", "", true, "", ""));
		elements.add(new Hidden("serviceModifier", "", false, "", ""));
		elements.add(new Hidden("serviceLabel", "", true, "", ""));
		elements.add(new Hidden("policyStartDate", "", true, "", ""));
		elements.add(new Hidden("policyEndDate", "", true, "", ""));
		elements.add(new Hidden("createdBy", "", false, "", ""));
		elements.add(new Hidden("companyName", "", true, "", ""));
		elements.add(new Hidden("companyId", "", true, "", ""));
	
		elements.add(getAutoCompleteArrays(uniqueAppliances, uniqueBrands, contractorACVs));
	
		elements.add(new DatePicker("claimDate", "Claim Date: ", true, "*", "*"));
		// The status options depend on the user's rights and the current status; see
		// getClaimStatusSelect.
		elements.add(getClaimStatusSelect(isUserClaimsLegal, userSpecialEscalation, status, isUserSupervisorExpedite));
		elements.add(getSelect("receiptMethod", "Receipt Method: ", AvailableFields.receiptMethods, true));
		elements.add(new Text("createdOn", "Created On: ", true, Input.Validation.DATE, "*", "*", true));
	
		elements.add(new DatePicker("closingDate", "Closing Date: ", false, "*", "*"));
		elements.add(new Text(("clientFirstName"), "First Name", true, Input.Validation.STRING, "*", "*"));
		elements.add(new Text(("clientLastName"), "Last Name", true, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("clientPhoneNumber", "Phone Number", false, Input.Validation.PHONE, "*", "* DDD-DDD-DDDD"));
		elements.add(new Text("alternateClientPhoneNumber", "Alternate Phone Number", false, Input.Validation.PHONE, "*", "* DDD-DDD-DDDD"));
		elements.add(new Text("clientEmail", "Email", false, Input.Validation.EMAIL, "*", "* XXX@XXX.XXX"));
	
		elements.add(new Text("address", ("Claim Address"), true, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("city", ("City"), true, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("state", ("State"), true, Input.Validation.STRING, "*", "*"));
		elements.add(new Zipcode("zipcode", ("Zip Code"), true, "CreateClaim"));
	
		elements.add(new Text("mailingAddress", ("Mailing Address"), false, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("mailingCity", ("City"), false, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("mailingState", ("State"), false, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("mailingZipCode", ("Zip Code"), false, Input.Validation.ZIPCODE, "*", "*DDDDD or ADA-DAD"));
		elements.add(getSameAsClaimCheckBox());

		elements.add(new DatePicker("firstNoticed", "First Noticed: ", false, "*", "*"));
		elements.add(new DatePicker("finalWalkthrough", "Final Walkthrough: ", false, "*", "*"));
		elements.add(getYesNoSelect("apparentAtWalkThrough", "Apparent at Walkthrough: ", false));
		elements.add(getYesNoSelect("homeWarranty", "Home Warranty: ", false));
		elements.add(new Text("homeWarrantyCompany", "Company: ", false, Input.Validation.STRING, "*", "*"));
		elements.add(new Text("homeWarrantyDeductible", "Deductible: ", false, Input.Validation.FLOAT, "*", "*"));
		elements.add(getYesNoSelect("occupied", "Occupied: ", false));
		elements.add(getYesNoSelect("bankOwned", "Bank-Owned: ", false));
		elements.add(getYesNoSelect("soldAsIs", "Sold As-Is: ", false));
		elements.add(new File("inspectionReport", "Inspection Report: ", false, Input.Validation.IMAGE_PDF_DOC_FILE, "*", "* jpg, png, gif, pdf, doc only", getMaxFileSize()));
	
		elements.add(new TextArea("sellersDisclosure", "Seller's Disclosure: ", false));
		elements.add(new File("sellersDisclosureFile", "Seller's Disclosure: ", false, Input.Validation.IMAGE_PDF_DOC_FILE, "*", "* jpg, png, gif, pdf, doc only", getMaxFileSize()));
		elements.add(new TextArea("writtenNotice", "Written Notice: ", false));
		elements.add(new File("writtenNoticeFile", "Written Notice: ", false, Input.Validation.IMAGE_PDF_DOC_FILE, "*", "* jpg, png, gif, pdf, doc only", getMaxFileSize()));
		
		// Each of the four estimate slots gets a file, a contractor autocomplete, a gross total, a
		// diagnosis and a work-performed field, named with the slot number that getClaimEstimates
		// and the estimate validators read.
		for (int i = 1; i <= 4; i++) {
			elements.add(new File("estimateFile" + i, "Estimate " + i + ": ", false, Input.Validation.IMAGE_PDF_DOC_FILE, "*", "* jpg, png, gif, pdf, doc only", getMaxFileSize()));
			elements.add(new AutoCompleteText("estimateContractor" + i, "", false, Input.Validation.STRING, "*", "*", claimContractorArray, "relative"));
			elements.add(new Text("estimateGrossTotal" + i, "", false, Input.Validation.CURRENCY, "*", "*"));
			elements.add(new TextArea("estimateDiagnosis" + i, "", false));
			elements.add(new TextArea("estimateWorkPerformed" + i, "", false));
			
			// getElement finds the text areas just added so their placeholders can be set.
			getElement("estimateDiagnosis" + i, elements).getAttributes().put("placeholder", "Brief Description of Diagnosis");
			getElement("estimateWorkPerformed" + i, elements).getAttributes().put("placeholder", "Brief Description of Work Performed or Estimated");
		}
	
		elements.add(new File("supportingFile", "Supporting File: ", false, Input.Validation.IMAGE_PDF_DOC_FILE, "*", "* jpg, png, gif, pdf, doc only", getMaxFileSize()));
	
		elements.add(getClaimSystemSelect(claimSystems, true));
		elements.add(new TextArea("diagnosis", "Diagnosis: ", false));
	
		elements.add(new AutoCompleteText("appliance", "Appliance Type", false, Input.Validation.STRING, "*", "*", applianceArray, "relative"));
		elements.add(new AutoCompleteText("make", "Make", false, Input.Validation.STRING, "*", "*", makeArray, "relative"));
		elements.add(new Text("model", "Model: ", false, Input.Validation.STRING));
		elements.add(new Text("serial", "Serial: ", false, Input.Validation.STRING));
		elements.add(getMfgDatePicker());
	
		elements.add(new Text("applianceAge", "Age: ", false, Input.Validation.INTEGER, "*", "*", true));
		elements.add(new TextArea("notes", "Notes(Internal): ", false));
		elements.add(new TextArea("responseToClient", "Response to Client: ", false));
		elements.add(new Text("amountRequested", "Amount Requested: ", false, Input.Validation.CURRENCY));
		elements.add(new Text("amountApproved", "Amount Approved: ", false, Input.Validation.CURRENCY));
		elements.add(new DatePicker("approvedDate", "Determination Date: ", false, "*", "*"));
		elements.add(new DatePicker("processedDate", "Processed Date: ", false, "*", "*"));
		elements.add(getUserSelect("approvedBy", "Approved By: ", claimsApprovers));
		elements.add(new DatePicker("finalApprovalDate", "Final Approval Date: ", false, "*", "*"));
		elements.add(getPayToSelect());
		elements.add(new Text("checkNumber", "Check #: ", false, Input.Validation.INTEGER));
		elements.add(new DatePicker("checkDate", "Check Date: ", false, "*", "*"));
		elements.add(new DatePicker("checkSent", "Check Sent: ", false, "*", "*"));
		elements.add(getOutcomeResponseSelect(claimResponses));
		elements.add(new TextArea("outcomeResponse", "Outcome Response: ", false));
	
		// Applied after all elements exist so every named style finds its element; this also hides
		// the required asterisk on every Input.
		applyCustomStyles(elements, getCustomStyles());
	
		// Hook for legal-case claims viewed by users without the legal right; it does nothing
		// here.
		if ("Legal Case".equals(status) && !isUserClaimsLegal) {
			setCSRRestrictedElements(elements);
		}
		
		// Final approval date is editable only when the user's approval amount is unlimited (-1)
		((DatePicker)getElement("finalApprovalDate", elements)).setReadOnly(maxApprovalAmount != -1);
	
		// Submit elements are added last.
		elements.addAll(getUniqueSubmitElements());
	
		return elements;
	}
	
	/**
	 * Three fixed payees, each with the same label and value.
	 */
	private Select getPayToSelect() {
		Select select = new Select("payTo", "Pay To", false);
		
		select.getPossibleValues().put("Contractor", "Contractor");
		select.getPossibleValues().put("Homeowner", "Homeowner");
		select.getPossibleValues().put("Inspector", "Inspector");

		return select;
	}
	
	/**
	 * Empty hook for restricting fields; subclasses can fill it.
	 */
	protected void setCSRRestrictedElements(List<Element> elements) {
	
	}
	
	/**
	 * A Legal Case claim is locked to Legal Case for non-legal users. A Special Escalation claim
	 * is locked for non-legal users at level 0 and limited to six statuses at level 1. A
	 * Supervisor/Expedite claim is locked for users without that right. Every other case,
	 * including a null status, offers the full list; e.g. Special Escalation at level 2 falls
	 * through to it.
	 */
	private Select getClaimStatusSelect(boolean isUserClaimsLegal, int userSpecialEscalation, String status, boolean isUserSupervisorExpedite) {
	
		Select select = null;
		
		if ("Legal Case".equals(status) && !isUserClaimsLegal) {
			select = getSelect("claimStatus", "Claim Status: ", new String[]{"Legal Case"}, true);
	
		} else if ("Special Escalation".equals(status) && !isUserClaimsLegal && userSpecialEscalation == 0) {
			select = getSelect("claimStatus", "Claim Status: ", new String[]{"Special Escalation"}, true);
	
		} else if ("Special Escalation".equals(status) && !isUserClaimsLegal && userSpecialEscalation == 1) {
			select = getSelect("claimStatus", "Claim Status: ", new String[]{"Cancelled", "Closed", "Denied", "Legal Case", "Special Escalation", "Supervisor/Expedite"}, true);
	
		} else if ("Supervisor/Expedite".equals(status) && !isUserSupervisorExpedite) {
			select = getSelect("claimStatus", "Claim Status: ", new String[]{"Supervisor/Expedite"}, true);
			
		} else {
			select = getSelect("claimStatus", "Claim Status: ", AvailableFields.claimsStatus, true);
		}
	
		// Changing the status runs the page script that shows or hides the escalation section.
		select.getAttributes().put("onchange", "showSpecialEscalationSection()");
	
		return select;
	}
	
	/**
	 * Builds the template select and an onchange script that copies the chosen template into the
	 * outcomeResponse text area, replacing $APPLIANCE_AGE, $AMOUNT_APPROVED, $AMOUNT_REQUESTED and
	 * $POLICY_EXPIRATION with those fields' values at the moment of selection.
	 */
	private Select getOutcomeResponseSelect(List<Object[]> claimResponses) {
	
		Select select = new Select("outcomeResponseSelect", "Outcome Response Select: ", false, "*", "*");
	
		String replaceCode = ".replace('$APPLIANCE_AGE', applianceAge).replace('$AMOUNT_APPROVED', amountApproved).replace('$AMOUNT_REQUESTED', amountRequested).replace('$POLICY_EXPIRATION', policyEndDate)";
		String javascript = "";
	
		// A blank first option lets the user clear the text area.
		select.getPossibleValues().put("", "");
	
		javascript = "var selectedvalue = this.options[this.selectedIndex].value;";
		javascript += "var outcomeResponse = document.getElementById('outcomeResponse');";
		javascript += "var applianceAge = document.getElementById('applianceAge').value;";
		javascript += "var amountApproved = document.getElementById('amountApproved').value;";
		javascript += "var amountRequested = document.getElementById('amountRequested').value;";
		javascript += "var policyEndDate = document.getElementById('policyEndDate').value;";
		javascript += "if (selectedvalue == '') { outcomeResponse.value = '' }";
	
		for (Object[] claimResponse : claimResponses) {
	
			BigInteger id = (BigInteger) claimResponse[0];
			String label = (String) claimResponse[1];
			// Content is escaped for a single-quoted script string before it is embedded.
			String content = FormatUtility.getJSString((String) claimResponse[2]);
	
			select.getPossibleValues().put(label, id.toString());
			// One id comparison is generated per template; the rows arrive ordered by label from
			// getClaimResponses.
			javascript += "if (selectedvalue == " + id + ") { outcomeResponse.value = '" + content + "'" + replaceCode + " }";
		}
	
		select.getAttributes().put("onchange", javascript);
	
		return select;
	}
	
	/**
	 * Rows are [first name, last name, id] as returned by getApprovers, with the id cast as a
	 * BigInteger from the native query; a blank option comes first.
	 */
	public static Select getUserSelect(String fieldName, String fieldLabel, List<Object[]> claimsApprovers) {
	
		Select select = new Select(fieldName, fieldLabel, false, "*", "*");
		select.getPossibleValues().put("", "");
	
		for (Object[] userInfo : claimsApprovers) {
			String firstName = (String) userInfo[0];
			String lastName = (String) userInfo[1];
			BigInteger id = (BigInteger) userInfo[2];
		
			select.getPossibleValues().put(firstName + " " + lastName, id.toString());
		}
	
		return select;
	}
	
	/**
	 * Changing the manufacturing date runs the page script updateApplianceAge.
	 */
	private DatePicker getMfgDatePicker () {
		DatePicker datePicker = new DatePicker("mfgDate", "Mfg Date: ", false, "*", "*");
		datePicker.getAttributes().put("onchange", "updateApplianceAge(this)");
		return datePicker;
	}
	
	/**
	 * Expects rows [id, system, covered] with covered rows first, as getClaimSystems returns them.
	 * A 'Covered' header comes first, and a 'Not Covered' header is inserted before the first
	 * uncovered row; e.g. rows (A, true) and (B, false) give a blank, both headers, A and 'B - NOT
	 * COVERED'.
	 */
	public static Select getClaimSystemSelect(List<Object[]> claimSystems, boolean required) {
	
		Select select = new Select("claimSystem", "Claim System: ", required, "*", "*");
		boolean setNotCovered = false;
	
		select.getPossibleValues().put("", "");
		// Header options carry the value 'disabled' instead of an id.
		select.getPossibleValues().put("<--  Covered  -->", "disabled");
	
		for (Object[] claimSystem : claimSystems) {
	
			String label = (String) claimSystem[1];
			boolean isCovered = (Boolean) claimSystem[2];
			BigInteger id = (BigInteger) claimSystem[0];
	
			if (!isCovered && !setNotCovered) {
				setNotCovered = true;
				select.getPossibleValues().put("<--  Not Covered  -->", "disabled");
			}
	
			label = isCovered ? label : label + " - NOT COVERED";
	
			select.getPossibleValues().put(label, id.toString());
		}
	
		return select;
	}
	
	/**
	 * A blank option comes first, so an unanswered question stays empty; getClaim reads anything
	 * but 'Yes' as false.
	 */
	private Select getYesNoSelect(String id, String label, boolean required) {
		Select select = new Select(id, label, required, "*", "*");
		select.getPossibleValues().put("", "");
		select.getPossibleValues().put("Yes", "Yes");
		select.getPossibleValues().put("No", "No");
	
		return select;
	}
	
	/**
	 * Clicking runs the page script sameAsMailing with the checkbox.
	 */
	private CheckBox getSameAsClaimCheckBox() {
	
		CheckBox checkBox = new CheckBox("sameAsClaim", "Same as Claim");
		checkBox.getAttributes().put("onclick", "sameAsMailing(this);");
	
		return checkBox;
	}
	
	/**
	 * Each option uses its text as both label and value.
	 */
	public static Select getSelect(String id, String label, String[] options, boolean required) {
	
		Select select = new Select(id, label, required, "*", "*");
		for (String option : options) {
			select.getPossibleValues().put(option, option);
		}
	
		return select;
	}

	/**
	 * Sets each element's style from the map by element name, and turns off the required asterisk
	 * on every Input, required or not.
	 */
	private void applyCustomStyles(List<Element> elements, Map<String, String> customStyles) {

		for (Element element : elements) {

			String style = customStyles.get(element.getName());

			if (style != null) {
				element.getAttributes().put("style", style);
			}
			
			if (element instanceof Input) {
				Input input = (Input) element;
				input.setShowRequiredAsterisk(false);
			}
		}
	}

	// key = element.name
	private Map<String, String> getCustomStyles() {

		Map<String, String> styles = new HashMap<String, String>();

		styles.put("claimDate", "width: 60px");
		styles.put("createdOn", "width: 60px");
		styles.put("closingDate", "width: 60px");
		styles.put("clientFirstName", "width: 125px");
		styles.put("clientLastName", "width: 125px");
		styles.put("clientPhoneNumber", "width: 125px");
		styles.put("alternateClientPhoneNumber", "width: 125px");
		styles.put("clientEmail", "width: 125px");
		styles.put("address", "width: 265px");
		styles.put("city", "width: 143px");
		styles.put("state", "width: 28px");
		styles.put("zipcode", "width: 55px");
		styles.put("mailingAddress", "width: 265px");
		styles.put("mailingCity", "width: 143px");
		styles.put("mailingState", "width: 28px");
		styles.put("mailingZipCode", "width: 55px");
		styles.put("firstNoticed", "width: 60px");
		styles.put("finalWalkthrough", "width: 60px");
		styles.put("inspectionReport", "width: 190px");
		styles.put("complaintFile", "width: 190px");
		styles.put("homeWarrantyCompany", "width: 185px");
		styles.put("homeWarrantyDeductible", "width: 60px");
		styles.put("sellersDisclosureFile", "width: 190px");
		styles.put("writtenNoticeFile", "width: 190px");
		styles.put("sellersDisclosure", "height: 90px");
		styles.put("writtenNotice", "height: 90px");
		styles.put("estimateDiagnosis1", "height: 30px");
		styles.put("estimateDiagnosis2", "height: 30px");
		styles.put("estimateDiagnosis3", "height: 30px");
		styles.put("estimateDiagnosis4", "height: 30px");
		styles.put("estimateWorkPerformed1", "height: 30px");
		styles.put("estimateWorkPerformed2", "height: 30px");
		styles.put("estimateWorkPerformed3", "height: 30px");
		styles.put("estimateWorkPerformed4", "height: 30px");
		styles.put("estimateContractor1", "width: 98%");
		styles.put("estimateContractor2", "width: 98%");
		styles.put("estimateContractor3", "width: 98%");
		styles.put("estimateContractor4", "width: 98%");
		styles.put("estimateGrossTotal1", "width: 45px");
		styles.put("estimateGrossTotal2", "width: 45px");
		styles.put("estimateGrossTotal3", "width: 45px");
		styles.put("estimateGrossTotal4", "width: 45px");
		styles.put("mfgDate", "width: 60px");
		styles.put("notes", "height: 50px; width: 99%");
		styles.put("responseToClient", "height: 50px");
		styles.put("amountRequested", "width: 60px");
		styles.put("amountApproved", "width: 60px");
		styles.put("approvedDate", "width: 60px");
		styles.put("processedDate", "width: 60px");
		styles.put("finalApprovalDate", "width: 60px");
		styles.put("checkNumber", "width: 60px");
		styles.put("checkDate", "width: 60px");
		styles.put("checkSent", "width: 60px");
		styles.put("outcomeResponse", "height: 125px");
		// An empty entry still applies an empty style attribute.
		styles.put("diagnosis", "");

		return styles;
	}

	/**
	 * The names under which the lists are published must match the array names given to the
	 * AutoCompleteText fields in getPossibleElements.
	 */
	protected AutoCompleteArrays getAutoCompleteArrays(List<String> uniqueAppliances, List<String> uniqueBrands, List<String> claimContractors) {

		String applianceArray = "applianceArray";
		String makeArray = "makeArray";
		String claimContractorArray = "estimateContractorArray";

		AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();

		autoCompleteArrays.getAutoCompleteArrays().put(applianceArray, uniqueAppliances);
		autoCompleteArrays.getAutoCompleteArrays().put(makeArray, uniqueBrands);
		autoCompleteArrays.getAutoCompleteArrays().put(claimContractorArray, claimContractors);

		return autoCompleteArrays;
	}
	
	/**
	 * Returns [first name, last name, id] rows for active users whose claims-approver preference
	 * is 'true', plus the user with id approvedBy regardless of those rules, so an existing
	 * approver stays selectable. New claims pass 0.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object[]> getApprovers(PersistenceInterface pi, long approvedBy) {
	
		List<Object[]> users = null;
	
		String query = "select firstname, lastname, id from users where (id in (select users_id from users_preferences where mapkey='" + CLAIMS_APPROVER + "' and element='true') and active='true') or id = '" + approvedBy + "'";
	
		users = pi.getSession().createSQLQuery(query).list();
	
		return users;
	}
	
	/**
	 * True only when exactly one active user with the given id has the legal preference set to
	 * 'true'.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isUserClaimsLegal(PersistenceInterface pi, long userId) {
	
		List<Long> users = null;
	
		String query = "select id from users where (id in (select users_id from users_preferences where mapkey='" + CLAIMS_LEGAL + "' and element='true')) and active='true' and id='" + userId + "'";
	
		users = pi.getSession().createSQLQuery(query).list();
	
		return users.size() == 1;
	}
	
	/**
	 * Same test as isUserClaimsLegal, against the Supervisor/Expedite preference key.
	 */
	@SuppressWarnings("unchecked")
	public static boolean isUserSupervisorExpedite(PersistenceInterface pi, long userId) {
	
		List<Long> users = null;
	
		String query = "select id from users where (id in (select users_id from users_preferences where mapkey='Supervisor/Expedite' and element='true')) and active='true' and id='" + userId + "'";
	
		users = pi.getSession().createSQLQuery(query).list();
	
		return users.size() == 1;
	}

	/**
	 * Returns the user's special escalation preference as an int, taking the first row. A missing
	 * or non-integer value gives 0, which locks Special Escalation claims for non-legal users in
	 * getClaimStatusSelect.
	 */
	@SuppressWarnings("unchecked")
	public static int getUserSpecialEscalation(PersistenceInterface pi, long userId) {
		int userSpecialEscalation = 0;

		List<String> results = null;

		String query = "select element from users_preferences where mapkey = '" + SPECIAL_ESCALATION + "' and users_id=" + userId;
		
		results = pi.getSession().createSQLQuery(query).list();
		
		if (results.size() != 0 && ValidationUtility.isValidInteger(results.get(0))) {
			userSpecialEscalation = Integer.parseInt(results.get(0));
		}
		
		return userSpecialEscalation;
	}

	/**
	 * With neither service nor modifier, returns every system. With a service id, keeps systems
	 * for that service or for none; with a modifier, keeps those for it or for none, and without
	 * one keeps 'None' or none. Rows are [id, system, covered], covered first, then by name, which
	 * getClaimSystemSelect relies on for its headers.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object[]> getClaimSystems(PersistenceInterface pi, String serviceId, String serviceModifier) {
	
		List<Object[]> claimSystems = null;
	
		String modifierQuery = serviceModifier != null ? " and (serviceModifier=:serviceModifier or serviceModifier is null)" : " and (serviceModifier='None' or serviceModifier is null)";
		String serviceQuery = serviceId != null ? " where (serviceid=:serviceId or serviceid is null)" : ""; 
		String query = serviceId == null && serviceModifier == null ? "select id, system, covered from claimsystem order by covered DESC, system ASC" : "select id, system, covered from claimsystem" + serviceQuery + modifierQuery + " order by covered DESC, system ASC";
	
		// Each parameter is bound only when its placeholder is in the query text.
		Query sqlQuery = pi.getSession().createSQLQuery(query);
		if (serviceId != null) {
			sqlQuery.setString("serviceId", serviceId);
		}
		if (serviceModifier != null) {
			sqlQuery.setString("serviceModifier", serviceModifier);
		}
		claimSystems = sqlQuery.list();
	
		return claimSystems;
	}
	
	/**
	 * Returns [id, label, content] for active templates of the service or of no service, plus the
	 * row with selectedId even if it is inactive, ordered by label.
	 */
	@SuppressWarnings("unchecked")
	protected List<Object[]> getClaimResponses(PersistenceInterface pi, String serviceId, long selectedId) {
	
		List<Object[]> claimResponses = null;
	
		String query = "select id, label, content from claimresponse" +
			" where ((serviceid=:serviceId or serviceid is null) and active='true') or id='" + selectedId + "'" +
			" order by label asc";
	
		claimResponses = pi.getSession().createSQLQuery(query).setString("serviceId", serviceId).list();
		
		return claimResponses;
	}
	
	/**
	 * Linear scan: when ids repeat, the last match wins, and no match returns an empty string. Ids
	 * are compared through Number, so any numeric type in the rows works.
	 */
	private String getOutcomeResponse(List<Object[]> claimResponses, String value) {
	
		String outcomeResponse = "";
		// A null or blank value means id 0.
		long outcomeResponseId = value != null && value.trim().length() > 0 ? Long.parseLong(value) : 0;
	
		for (Object[] claimResponse : claimResponses) {
	
			long claimResponseId = ((Number) claimResponse[0]).longValue();
	
			if (claimResponseId == outcomeResponseId) {
				String content = (String) claimResponse[2];
				outcomeResponse = content;
			}
		}
	
		return outcomeResponse;
	}
	
	/**
	 * Override point for the upload limit used by every File element.
	 */
	protected int getMaxFileSize() {
		
		return MAX_FILE_SIZE;
	}

	/**
	 * True only on a move into Denied or Approved Pending Payment. With no earlier claim any such
	 * status qualifies; an earlier claim already in either status blocks it, e.g. Denied to
	 * Approved Pending Payment sends nothing.
	 */
	protected boolean sendApprovalEmail(ClaimV2 existingClaim, ClaimV2 formClaim) {

		boolean formClaimApproved = "Denied".equals(formClaim.getStatus()) || "Approved Pending Payment".equals(formClaim.getStatus());
		boolean existingClaimApproved = existingClaim != null && ("Denied".equals(existingClaim.getStatus()) || "Approved Pending Payment".equals(existingClaim.getStatus()));
		return !existingClaimApproved && formClaimApproved;
	}

	/**
	 * Emails the decision to the client addresses with the sender copied, then records the sent
	 * text as a note. The claim must have its product, property, claim system and approver set,
	 * since the email reads all of them.
	 */
	protected void sendApprovalEmail(ClaimV2 claim, long userId) {

		String subject = getApprovalEmailSubject(claim);
		String body = getApprovalEmail(claim);
		String from = "claims@claims.example";
		// Client addresses and the sender are joined with '; ' and split again by
		// SendEmail.getEmailList.
		String clientEmails = claim.getProduct().getProperty().getClientEmails() + "; " + from;
		
		SendEmail.sendMandrillHtmlEmail(from, from, SendEmail.getEmailList(clientEmails), new ArrayList<String>(), subject, body);

		// Add the sent response at the top of the claim's notes
		Response response = new Response();
		// A stub User with only the id marks the note's author.
		User currentUser = new User();
		currentUser.setId(userId);

		response.setResponse(claim.getCustomApprovalDenial());
		response.setCreatedBy(currentUser);

		// Index 0 places this note ahead of those from getNotesResponses.
		claim.getNotesResponses().add(0, response);
	}
	
	/**
	 * The subject is the service name, the claim number and the street.
	 */
	protected String getApprovalEmailSubject(ClaimV2 claim) {
		
		Product product = claim.getProduct();
		ResidentialProperty property = product.getProperty();
		String street = property.getStreet();
		String serviceName = product.getServiceName();
		return serviceName + " Claim #: " + claim.getClaimNumber() + " for " + street;
	}

	/**
	 * Property fields and the decision text are HTML-escaped, and the claim system is lowercased
	 * for the sentence. The signature uses the approver's first name and last initial, which needs
	 * a non-empty last name.
	 */
	protected String getApprovalEmail(ClaimV2 claim) {

		ResidentialProperty property = claim.getProduct().getProperty();
		String firstName = FormatUtility.getHtmlString(property.getFirstName());
		String street = FormatUtility.getHtmlString(property.getStreet());
		String city = FormatUtility.getHtmlString(property.getCity());
		String state = FormatUtility.getHtmlString(property.getState());
		String zipcode = FormatUtility.getHtmlString(property.getZipcode());
		String claimDate = FormatUtility.getDateString(claim.getClaimDate());
		String claimSystem = claim.getClaimSystem().getSystem().toLowerCase();
		User csrUser = claim.getApprovedBy();
		String csr = csrUser.getFirstName() + " " + csrUser.getLastName().substring(0,1);

		String body = "";

		// Optional extra content inserted before the closing lines.
		String warrantySolicitation = getWarrantySolicitation(claim);

		body += "<div style=\"width: 500px\">";
		body += "<img src=\"http://portal.claims.example/images/Logo.png\"/><br/><br/><br/>";
		body += "<br/>";
		body += "Dear " + firstName + ",<br/><br/>";
		body += "I am writing you today in regards to the " + claimSystem + " claim you submitted for the property at " + street + " " + city + ", " + state + " " + zipcode + " on " + claimDate + "<br/><br/>";
		body += FormatUtility.getHtmlString(claim.getCustomApprovalDenial()) + "<br/><br/>";
		body += "If you have any questions regarding our claim decision or need anything further please reply to this email.<br/><br/>";
		body += warrantySolicitation;
		body += "Sincerely,<br/><br/>";
		body += csr + "<br/>";
		body += "Claims Representative<br/>";
		body += "Acme Home Protection Co.<br/>";
		body += "(800) 555-0100";
		body += "</div>";

		return body;
	}

	/**
	 * When the chosen template names solicitation content, fetches a page built from that name and
	 * the property and company ids, and inserts its HTML. No template or a blank page gives an
	 * empty string. The base address comes from the app.url system property, with a default.
	 */
	private String getWarrantySolicitation(ClaimV2 claim) {
		
		String warrantySolicitation = "";

		if (claim.getGenericApprovalDenial() != null && ValidationUtility.isValidString(claim.getGenericApprovalDenial().getSolicitationContent())) {
			
			String url = System.getProperty("app.url", "http://portal.claims.example") + "/isg/emails/claimresponse/" + claim.getGenericApprovalDenial().getSolicitationContent() + ".jsp?propertyId=" + claim.getProduct().getProperty().getId() + "&companyId=" + claim.getProduct().getProperty().getCompany().getId();
			String content = HttpUtil.getWebPage(url);
	
			if (ValidationUtility.isValidString(content)) {
				warrantySolicitation = content + "<br/><br/>";
			} 
		}
		
		return warrantySolicitation;
	}
	
	/**
	 * Any non-blank client response triggers the client email.
	 */
	protected boolean sendClientResponseEmail(String clientResponse) {
	
		return ValidationUtility.isValidString(clientResponse);
	}
	
	/**
	 * Uses the same recipients and subject as the approval email, with the free-text response as
	 * the body.
	 */
	protected void sendClientResponseEmail(User currentUser, ClaimV2 claim, String clientResponse) {
	
		String subject = getApprovalEmailSubject(claim);
		String body = getClientResponseEmail(currentUser, claim, clientResponse);
		String from = "claims@claims.example";
		String clientEmails = claim.getProduct().getProperty().getClientEmails() + "; " + from;
		
		SendEmail.sendMandrillHtmlEmail(from, from, SendEmail.getEmailList(clientEmails), new ArrayList<String>(), subject, body);
	}
	
	protected String getClientResponseEmail(User currentUser, ClaimV2 claim, String clientResponse) {
	
		ResidentialProperty property = claim.getProduct().getProperty();
		String firstName = FormatUtility.getHtmlString(property.getFirstName());
		// Signed with the acting user's first name and last initial; the last name must be
		// non-empty.
		String csr = currentUser.getFirstName() + " " + currentUser.getLastName().substring(0,1);
	
		String body = "";
	
		body += "<img src=\"http://portal.claims.example/images/Logo.png\"/><br/><br/><br/>";
		body += "<br/>";
		body += "Dear " + firstName + ",<br/><br/>";
		body += FormatUtility.getHtmlString(clientResponse);
		body += "<br/><br/>Sincerely,<br/><br/>";
		body += csr + "<br/>";
		body += "Claims Representative<br/>";
		body += "Acme Home Protection Co.<br/>";
		body += "(800) 555-0100";
	
		return body;
	}
	
	/**
	 * Adds claim rules to the base validation. Decision fields are checked only when the base
	 * found no errors and the status is Denied or Approved Pending Payment; mailing-address and
	 * estimate checks always run. Any error adds the 'error' banner message.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String,Object> values, Object inputConditions) {
	
		Map<String, String> errors = super.validateInput(values, inputConditions);
	
		// Checks the submitted status before updateClaimStatus can lower it, so an over-limit
		// approval still needs every decision field.
		if (errors.size() == 0 && ("Denied".equals(values.get("claimStatus")) || "Approved Pending Payment".equals(values.get("claimStatus")))) {
	
			if (!values.containsKey("approvedBy")) {
				errors.put("approvedBy", "*");
			}
	
			if (!values.containsKey("approvedDate")) {
				errors.put("approvedDate", "*");
			}
	
			if (!values.containsKey("amountApproved")) {
				errors.put("amountApproved", "*");
			}

			if (!values.containsKey("amountRequested")) {
				errors.put("amountRequested", "*");
			}
	
			if (!values.containsKey("outcomeResponse")) {
				errors.put("outcomeResponse", "*");
			}
		}
	
		validateMailingAddress(errors, values);
		// Order matters for shared keys: the format check runs first, and the per-estimate
		// contractor check may overwrite its key afterwards; e.g. a dummy contractor passes the
		// format check and then gets the dummy message.
		validateEstimateContractor(errors, values);
		validateClaimEstimates(errors, values);

		if (errors.size() > 0) {
			errors.put("error", "*There was a problem with your submission - Check messages below.");
		}
	
		return errors;
	}
	
	/**
	 * Checks the four estimate slots independently of each other.
	 */
	protected void validateClaimEstimates(Map<String, String> errors, Map<String,Object> values) {
		
		for (int i = 1; i <= 4; i++) {
			validateClaimEstimate(errors, values, i);
		}
	}
	
	/**
	 * When full estimates are required and the slot has any value, every part must be present: a
	 * file, diagnosis, work performed, gross total and an accepted contractor.
	 */
	protected void validateClaimEstimate(Map<String, String> errors, Map<String,Object> values, int estimateNumber) {
		
		boolean doesValueExist = doesValueExistForEstimate(values, estimateNumber);
		
		if (requireFullEstimates(values) && doesValueExist) {
			
			// Either a newly posted file or a supporting file satisfies the file rule; the
			// supporting-file hook is always false here.
			if (!doesFormFileExistForEstimate(values, estimateNumber) && !doesSupportingFileExistForEstimate(values, estimateNumber)) {
				errors.put("estimateFile" + estimateNumber, "*");
			}

			if (!values.containsKey("estimateDiagnosis" + estimateNumber)) {
				errors.put("estimateDiagnosis" + estimateNumber, "*");
			}
			
			if (!values.containsKey("estimateWorkPerformed" + estimateNumber)) {
				errors.put("estimateWorkPerformed" + estimateNumber, "*");
			}
			
			if (!values.containsKey("estimateGrossTotal" + estimateNumber)) {
				errors.put("estimateGrossTotal" + estimateNumber, "*");
			}
			
			validateClaimEstimateContractor(errors, values, estimateNumber);
		}
	}
	
	/**
	 * A missing contractor gives '*', and the dummy id gives the specific message. An unparsable
	 * text passes here, because its null id does not equal the dummy id;
	 * validateEstimateContractor catches it instead.
	 */
	protected void validateClaimEstimateContractor(Map<String, String> errors, Map<String,Object> values, int estimateNumber) {
		
		if (!values.containsKey("estimateContractor" + estimateNumber)) {
			errors.put("estimateContractor" + estimateNumber, "*");
		} else if (DUMMY_CONTRACTOR_ID.equals(getContractorId((String) values.get("estimateContractor" + estimateNumber)))) {
			errors.put("estimateContractor" + estimateNumber, "* Do not use Dummy Contractor! This occurence has been reported to your supervisor.");
		}
	}

	/**
	 * Rejects any posted contractor text whose id cannot be parsed; empty slots pass.
	 */
	protected void validateEstimateContractor(Map<String, String> errors, Map<String,Object> values) {

		for (int i = 1; i <= 4; i++) {

			boolean doesContractorExist = values.containsKey("estimateContractor" + i);
			boolean isContractorValid = !doesContractorExist || isValidContractor((String) values.get("estimateContractor" + i));

			if (!isContractorValid) {
				errors.put("estimateContractor" + i, "*Invalid Contractor");
			}
		}
	}
	
	/**
	 * A slot counts as used if any one of its five parts is present.
	 */
	protected boolean doesValueExistForEstimate(Map<String,Object> values, int estimateNumber) {

		return doesFileExistForEstimate(values, estimateNumber) || 
			values.containsKey("estimateDiagnosis" + estimateNumber) || 
			values.containsKey("estimateWorkPerformed" + estimateNumber) || 
			values.containsKey("estimateGrossTotal" + estimateNumber) || 
			values.containsKey("estimateContractor" + estimateNumber);
	}
	
	protected boolean doesFileExistForEstimate(Map<String, Object> values, int estimateNumber) {
		
		return doesFormFileExistForEstimate(values, estimateNumber) || doesSupportingFileExistForEstimate(values, estimateNumber);
	}
	
	/**
	 * Hook: no supporting files are linked to estimates here.
	 */
	protected boolean doesSupportingFileExistForEstimate(Map<String,Object> values, int estimateNumber) {
		return false;
	}
	
	/**
	 * Hook: every used estimate slot must be complete here.
	 */
	protected boolean requireFullEstimates(Map<String,Object> values) {
		return true;
	}
	
	/**
	 * Looks for the posted bytes key, not the file name key.
	 */
	protected boolean doesFormFileExistForEstimate(Map<String,Object> values, int estimateNumber) {
		return values.containsKey("estimateFile" + estimateNumber + "fileBytes");
	}

	protected boolean isContractorRequiredWithFile() {
		return true;
	}

	private boolean isValidContractor(String contractorValue) {
		return getContractorId(contractorValue) != null;
	}
	
	/**
	 * Splits on '|' and needs exactly five parts with a long in the last: 'Name | phone | mail |
	 * City, ST | 42' gives 42. City and state share one part because getClaimContractorACV joins
	 * them with ', '; a company name that contains '|' gives more parts and null.
	 */
	protected Long getContractorId(String contractorValue) {
		
		Long contractorId = null;
		
		String[] splitContractorValue = contractorValue.split("\\|");
		boolean isValidContractor = splitContractorValue.length == 5 && ValidationUtility.isValidLong(splitContractorValue[4].trim());
		
		if (isValidContractor) {
			contractorId = Long.parseLong(splitContractorValue[4].trim()); 
		}
		
		return contractorId;
	}
	
	/**
	 * For Pending Review, Reviewed - Pending Approval and Approved Pending Payment, all four
	 * mailing fields must be non-blank.
	 */
	private void validateMailingAddress(Map<String, String> errors, Map<String,Object> values) {

		if ("Pending Review".equals(values.get("claimStatus")) || "Reviewed - Pending Approval".equals(values.get("claimStatus")) || "Approved Pending Payment".equals(values.get("claimStatus"))) {

			if (!ValidationUtility.isValidString((String) values.get("mailingAddress"))) {
				errors.put("mailingAddress", "*");
			}

			if (!ValidationUtility.isValidString((String) values.get("mailingCity"))) {
				errors.put("mailingCity", "*");
			}

			if (!ValidationUtility.isValidString((String) values.get("mailingState"))) {
				errors.put("mailingState", "*");
			}

			if (!ValidationUtility.isValidString((String) values.get("mailingZipCode"))) {
				errors.put("mailingZipCode", "*");
			}
		}
	}
	
	/**
	 * Adds the session user id under USER_ID as a string; the string concatenation turns a missing
	 * attribute into 'null'.
	 */
	@Override
	protected Map<String,Object> getValuesMap(HttpServletRequest request, Map<String,String> errors){
		Map<String,Object> values = super.getValuesMap(request, errors);
	
		values.put(ISGServletConstants.USER_ID, ""+request.getSession().getAttribute(ISGServletConstants.USER_ID));
	
		return values;
	}

	protected boolean isCompressPdf() {
		return true;
	}
	
	/**
	 * Rows are [id, name, phone, email, city, state] in the projection order of
	 * getClaimContractors; the id here is cast to Long, unlike the BigInteger ids from the native
	 * queries.
	 */
	protected List<String> getClaimContractorACVs(List<Object[]> contractors) {
	
		List<String> contractorACVs = new ArrayList<String>();
	
		for (Object[] contractorInfo : contractors) {
	
			long contractorId = (Long) contractorInfo[0];
			String companyName = (String) contractorInfo[1];
			String phoneNumber = (String) contractorInfo[2];
			String email = (String) contractorInfo[3];
			String city = (String) contractorInfo[4];
			String state = (String) contractorInfo[5];
	
			contractorACVs.add(getClaimContractorACV(companyName, phoneNumber, email, city, state, contractorId));
		}
	
		return contractorACVs;
	}
	
	/**
	 * getContractorId parses this format back, so changing the separators here breaks that
	 * parsing.
	 */
	public static String getClaimContractorACV(String companyName, String phoneNumber, String email, String city, String state, long contractorId) {

		return (companyName + " | " + 
				phoneNumber + " | " + 
				email + " | " + 
				city + ", " + 
				state + " | " + 
				contractorId);
	}

	/**
	 * Projects id, name, phone, email, city and state for every contractor, sorted by name
	 * ascending; the projection order sets the row indexes read by getClaimContractorACVs.
	 */
	@SuppressWarnings("unchecked")
	protected List<Object[]> getClaimContractors(PersistenceInterface pi) {

		List<Object[]> results = null;

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("name", "name", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("name", "asc", SearchCriteria.searchTypes.ORDER_BY));

		results = pi.searchClassByCriteria(ClaimContractor.class, constraints);

		return results;
	}
}
