/*
 * Records a payment against one of four invoice kinds (Invoice, IntegrationInvoice,
 * LeadRecipientInvoice, FranchiseInvoice), chosen by instanceof on what InvoiceUtility.getInvoice
 * returns for the invoiceId parameter. doGet works out the open balance, builds the payment-type
 * choices and input elements through the GenericForm hooks, and forwards to the payment page.
 * doPost validates the fields and re-checks that the payment type is allowed for the stored
 * balance and the user. It then hands off to a per-kind process method, which builds a Transaction
 * from entered check, ACH/wire or card details or, for Invoice and LeadRecipientInvoice only,
 * charges a stored card profile through the gateway. An Object[4] inputConditions array (amount as
 * Float, invoice class string, admin flag, can-process flag) is the state shared by validateInput,
 * getPossibleElements and both request methods, and a successful post re-runs doGet so the form
 * shows the new balance.
 */
package net.telrenor.servlets.employees.billing;

import java.io.IOException;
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
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.billing.FranchiseInvoiceUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.LeadRecipientInvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class PaymentOptions extends GenericForm {
	private static final long serialVersionUID = 5864913054394716738L;
	
	private static Logger log = Logger.getLogger(PaymentOptions.class);
	
	/**
	 * Request parameter names; each is also the key in the values map, the key in the error map
	 * and the name of the matching form element built in getPossibleElements.
	 */
	public static final String CHECK_NUMBER = "checkNumber";
	public static final String AMOUNT = "amount";
	public static final String CHECK_DATE = "checkDate";
	public static final String SENT_DATE = "sentDate";
	public static final String PAYMENT_TYPE = "paymentType";
	public static final String CC_TYPE = "ccType";
	public static final String CC_LAST_4 = "ccLast4";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String TRANSACTION_DATE = "transactionDate";
	public static final String DATE_RECEIVED = "dateReceived";
	public static final String INVOICE_ID = "invoiceId";
	public static final String INVOICE_TYPE = "invoiceType";
	/**
	 * Payment type values serve as both option key and label in the payment type select, so the
	 * submitted paymentType is compared against these exact strings in validation and in every
	 * process method.
	 */
	public static final String PAYMENT_TYPE_CHECK = "Check";
	public static final String PAYMENT_TYPE_CC = "Credit Card";
	public static final String PAYMENT_TYPE_ACH_WIRE = "ACH / Wire";
	public static final String FORM_ACTION = "/isg/employees/billing/PaymentOptions";
	public static final String FORM_NAME = "paymentOptionsForm";
	private static final String HEADING = "Payment Options";
	/**
	 * Page used for all four invoice kinds and for every post response; doGet only keeps the
	 * generic form page when the fetched object matches none of the four kinds.
	 */
	private static final String INSPECTOR_INVOICE_JSP = "/isg/employees/billing/PaymentOptions.fjsp";
	
	/**
	 * Expects an invoiceId request parameter; Long.parseLong throws on a missing or non-numeric
	 * value before any database work starts.
	 */
	@Override
	/**
	 * Display the form with values in the values map
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		long invoiceId = Long.parseLong(request.getParameter(INVOICE_ID));
		
		PersistenceInterface pi = null;
		// Stays the generic form page, with amount 0 and a null invoice class, when the fetched
		// object is none of the four invoice kinds.
		String jsp = "/GenericForm.fjsp";
		
		try {
			pi = new PersistenceInterface();
			
			Object invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
			
			// getFormValues below returns an empty map, so the form starts empty and only the id,
			// type and amount added in this method are prefilled.
			Map<String, Object> values = this.getFormValues(null, invoiceObject, request);
			float amount = 0;
			String invoiceClass = null;
			boolean canProcessPayment = true;
			
			// The Invoice branch reuses the object already fetched, while the other three branches
			// fetch again by id with their concrete class.
			if (invoiceObject instanceof Invoice) {
				Invoice invoice = (Invoice) invoiceObject;
				BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
			
				jsp = INSPECTOR_INVOICE_JSP;
				// Open balance is total minus the amount already billed, e.g. total 250.0 with
				// 100.0 billed prefills 150.0; a credit balance comes out negative.
				amount = InvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled();
				invoiceClass = Invoice.class.toString();
				// Only this invoice kind is gated by the company's collections status; for the
				// other kinds canProcessPayment stays true and the submit button is always shown.
				canProcessPayment = canProcessPayment(request, invoice, company);
				values.put(INVOICE_ID, invoiceId);
				values.put(INVOICE_TYPE, Invoice.class.toString());
			} else if (invoiceObject instanceof IntegrationInvoice) {
				IntegrationInvoice integrationInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
				
				jsp = INSPECTOR_INVOICE_JSP;
				amount = InvoiceUtility.getInvoiceTotal(integrationInvoice) - integrationInvoice.getAmountBilled();
				invoiceClass = IntegrationInvoice.class.toString();
				values.put(INVOICE_ID, invoiceId);
				values.put(INVOICE_TYPE, IntegrationInvoice.class.toString());
			} else if (invoiceObject instanceof LeadRecipientInvoice) {
				LeadRecipientInvoice leadRecipientInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
				
				jsp = INSPECTOR_INVOICE_JSP;
				amount = LeadRecipientInvoiceUtility.getInvoiceTotal(leadRecipientInvoice) - leadRecipientInvoice.getAmountBilled();
				invoiceClass = LeadRecipientInvoice.class.toString();
				values.put(INVOICE_ID, invoiceId);
				values.put(INVOICE_TYPE, LeadRecipientInvoice.class.toString());			
			} else if (invoiceObject instanceof FranchiseInvoice) {
				FranchiseInvoice franchiseInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
				
				jsp = INSPECTOR_INVOICE_JSP;
				amount = FranchiseInvoiceUtility.getInvoiceTotal(franchiseInvoice) - franchiseInvoice.getAmountBilled();
				invoiceClass = FranchiseInvoice.class.toString();
				values.put(INVOICE_ID, invoiceId);
				values.put(INVOICE_TYPE, FranchiseInvoice.class.toString());
			}
			
			// Slots are read back by position in getPossibleElements and validateInput: [0] amount
			// autoboxed to Float (the reader casts to Float), [1] invoice class string, [2] admin
			// flag, [3] whether the submit button is added.
			Object[] inputConditions = new Object[4];
			inputConditions[0] = amount;
			inputConditions[1] = invoiceClass;
			inputConditions[2] = isBillingAdmin(request);
			inputConditions[3] = canProcessPayment;
			
			// Stored as a string because validateInput and the process methods read it back with
			// Float.parseFloat.
			values.put(AMOUNT, amount + "");
			this.setValuesAttribute(request, values);
			this.setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
			this.setInputsAttribute(request, inputConditions);
			
			// Asks the page to run its payment-selection script on load, the counterpart of the
			// onchange handler set on the payment type select.
			request.setAttribute("onLoad", "updatePaymentSelectionsOnLoad()");
		} finally {
			// Closed in finally so the persistence interface is released even when a lookup
			// throws; the forward only happens after this block.
			if (pi != null) {
				pi.close();
			}
		}
		
		request.getRequestDispatcher(jsp).forward(request, response);
	}
	
	@Override
	/**
	 * Process the post from the HttpServeltRequest
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		long invoiceId = Long.parseLong(request.getParameter(INVOICE_ID));
		
		PersistenceInterface pi = null;
		String jsp = INSPECTOR_INVOICE_JSP;
		String message = null;
		Transaction transaction = null;
		
		// Holds field errors keyed by parameter name plus a general message under "error"; any
		// entry makes the post forward back to the form instead of reloading it through doGet.
		Map<String, String> errors = new HashMap<String, String>();
		
		Map<String, Object> valuesMap = getValuesMap(request, errors);
		float amount = 0;
		
		// The class string comes from the hidden invoiceType field filled in by doGet, and in
		// validateInput it decides whether card details are mandatory.
		String invoiceClass = (String) valuesMap.get(INVOICE_TYPE);
		
		// Built before the amount is parsed; validation reads only slot [1], and slot [0] is
		// replaced with the entered amount before the form is rendered again.
		Object[] inputConditions = new Object[4];
		inputConditions[0] = amount;
		inputConditions[1] = invoiceClass;
		inputConditions[2] = isBillingAdmin(request);
		inputConditions[3] = true;

		Object invoiceObject = null;
		
		try {
			pi = new PersistenceInterface();
			
			// Field validation runs first; the invoice is only loaded and a payment attempted when
			// it finds nothing.
			errors.putAll(validateInput(valuesMap, inputConditions));

			if (errors.size() == 0) {
				invoiceObject = InvoiceUtility.getInvoice(pi, invoiceId);
				String paymentType = (String) valuesMap.get(PAYMENT_TYPE);
				boolean isAdmin = isBillingAdmin(request);
				
				if (invoiceObject instanceof Invoice) {
					Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
					BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
					// Allowed types are derived from the stored balance, not the entered amount,
					// so a posted type that the form would not have offered this user for this
					// balance is rejected.
					float balance = InvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled();
					
					// Setting slot [3] false leaves the submit button off the redisplayed form.
					if (!canProcessPayment(request, invoice, company)) {
						inputConditions[3] = false;
						errors.put("error", "Payment cannot be processed for this account");
					} else if (!isAllowedPaymentType(Invoice.class.toString(), balance, isAdmin, paymentType)) {
						errors.put(PAYMENT_TYPE, "*");
						errors.put("error", "Payment type not available for this invoice");
					} else {
						transaction = processInspectorInvoice(pi, valuesMap, errors, invoice);
					}
				} else if (invoiceObject instanceof IntegrationInvoice) {
					IntegrationInvoice integrationInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, IntegrationInvoice.class);
					float balance = InvoiceUtility.getInvoiceTotal(integrationInvoice) - integrationInvoice.getAmountBilled();
					
					if (!isAllowedPaymentType(IntegrationInvoice.class.toString(), balance, isAdmin, paymentType)) {
						errors.put(PAYMENT_TYPE, "*");
						errors.put("error", "Payment type not available for this invoice");
					} else {
						transaction = processIntegrationInvoice(pi, valuesMap, errors, integrationInvoice);
					}
				} else if (invoiceObject instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice leadRecipientInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
					float balance = LeadRecipientInvoiceUtility.getInvoiceTotal(leadRecipientInvoice) - leadRecipientInvoice.getAmountBilled();
					
					if (!isAllowedPaymentType(LeadRecipientInvoice.class.toString(), balance, isAdmin, paymentType)) {
						errors.put(PAYMENT_TYPE, "*");
						errors.put("error", "Payment type not available for this invoice");
					} else {
						transaction = processLeadRecipientInvoice(pi, valuesMap, errors, leadRecipientInvoice);
					}
				} else if (invoiceObject instanceof FranchiseInvoice) {
					FranchiseInvoice franchiseInvoice = DatabaseRoutines.getObjectById(pi, invoiceId, FranchiseInvoice.class);
					float balance = FranchiseInvoiceUtility.getInvoiceTotal(franchiseInvoice) - franchiseInvoice.getAmountBilled();
					
					if (!isAllowedPaymentType(FranchiseInvoice.class.toString(), balance, isAdmin, paymentType)) {
						errors.put(PAYMENT_TYPE, "*");
						errors.put("error", "Payment type not available for this invoice");
					} else {
						transaction = processFranchiseInvoice(pi, valuesMap, errors, franchiseInvoice);
					}
				}
			}
			
			// When the amount field itself failed validation its text is not parsed, which avoids
			// a NumberFormatException; the form is then rebuilt as for a zero amount.
			if (errors.containsKey(AMOUNT)) {
				amount = 0;
			} else {
				amount = Float.parseFloat((String) valuesMap.get(AMOUNT));
			}
			// On redisplay the select and optional fields follow the entered amount, e.g. an
			// entered -40 offers only Check and shows the date fields, even though the
			// allowed-type check above used the stored balance.
			inputConditions[0] = amount;
			inputConditions[1] = invoiceClass;
			
			this.setValuesAttribute(request, valuesMap);
			this.setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADING);
			this.setInputsAttribute(request, inputConditions);
			
			request.setAttribute("error", errors);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		// Only set when a process method returned a transaction; both processCreditCard overloads
		// return null on every gateway failure.
		message = (transaction != null) ? "Payment Successfully processed: " + transaction.getId() : null;
		request.setAttribute("message", message);
		
		// With errors, the same request is forwarded back so entered values and error marks are
		// shown; without them doGet rebuilds the form from the stored invoice, and the success
		// message already set on the request travels with it.
		if (errors.size() > 0) {
			request.setAttribute("onLoad", "updatePaymentSelectionsOnLoad()");
			
			request.getRequestDispatcher(jsp).forward(request, response);
		} else {
			//If no errors, display the form (will pick up new database values)
			this.doGet(request, response);
		}

	}

	/**
	 * Determines if the user can process the payment based on if they are
	 * legal vs collections
	 * @param request
	 * @param invoice
	 * @param company
	 * @return
	 */
	private boolean canProcessPayment(HttpServletRequest request, Invoice invoice, BillableGroup company) {
		// A legal user is needed only when the company status is Collections, Collections_Pending
		// or Demand_Sent; any other status, or a legal user, allows payment. For example a
		// Collections account and a user whose claimsLegal preference is not "true" gives false.
		boolean isLegalUser = isLegalUser(request);
		boolean requiresLegal = BillableGroup.AccountStatus.Collections.equals(company.getAccountStatus()) || 
								BillableGroup.AccountStatus.Collections_Pending.equals(company.getAccountStatus()) ||
								BillableGroup.AccountStatus.Demand_Sent.equals(company.getAccountStatus());
		boolean canProcessPayment = true;
		
		if (requiresLegal && !isLegalUser) {
			canProcessPayment = false;
		} 
		
		return canProcessPayment;
	}

	/**
	 * Determines if this user is a legal user based on the user settings Legal field
	 * @param request
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean isLegalUser(HttpServletRequest request) {
		// Reads the session's userPreferences map; equals is case sensitive, so only the exact
		// string "true" counts as a legal user.
		Map<String, String> userPrefs = (Map<String, String>) request.getSession().getAttribute("userPreferences");
		return Boolean.TRUE.toString().equals(userPrefs.get("claimsLegal"));
	}

	/**
	 * Evaluates whether this user can confirm payments
	 * @param request
	 * @return
	 */
	public static boolean isBillingAdmin(HttpServletRequest request) {
		// The admin role alone is enough; the employeeadmin role also needs its "Billing Admin"
		// preference to be exactly "true", and any other role gives false.
		boolean isBillingAdmin = false;
		Map<String, String> userPrefs = (Map<String, String>) request.getSession().getAttribute("userPreferences");
		if (request.isUserInRole("admin")) {
			isBillingAdmin = true;
		} else if (request.isUserInRole("employeeadmin") && Boolean.TRUE.toString().equals(userPrefs.get("Billing Admin"))) {
			isBillingAdmin = true;
		}
		
		return isBillingAdmin;
	}

	/**
	 * Process the Inspector Invoice
	 * - Persist the invoice data
	 * - Send the Email
	 * - Set the customer billing status
	 * @param pi
	 * @param values
	 * @param errors
	 * @param invoice
	 * @return
	 */
	private Transaction processInspectorInvoice(PersistenceInterface pi, Map<String, Object> values, Map<String, String> errors, Invoice invoice) {
		// The amount is the entered value, not the balance, so a partial payment or a credit can
		// be recorded; validateInput has already parsed the same text once.
		float amount = Float.parseFloat((String) values.get(AMOUNT));
		String paymentType = (String) values.get(PAYMENT_TYPE);
		Transaction transaction = null;
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		Date closedDate = null;
		
		// Check payments store the check number in the Transaction's card-number field.
		if (PAYMENT_TYPE_CHECK.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_CHECK);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setCheckDate(FormatUtility.getDateFromField((String) values.get(CHECK_DATE)));
			transaction.setCardNumber((String) values.get(CHECK_NUMBER));
			
			// Transaction date and closing date come from date received when it was entered,
			// otherwise from date sent; validateInput requires date received for non-negative
			// amounts and date sent for negative ones.
			if (values.containsKey(DATE_RECEIVED)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(DATE_RECEIVED));
				transaction.setTransactionDate(closedDate);
			} else if (values.containsKey(SENT_DATE)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(SENT_DATE));
				transaction.setTransactionDate(closedDate);
			}
			
		} else if (PAYMENT_TYPE_ACH_WIRE.equals(paymentType)) {
			// ACH and wire leave closedDate null, so a fully paid invoice does not get its close
			// date set on this path.
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_ACH_WIRE);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setTransactionId((String) values.get(TRANSACTION_ID));
			transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
		} else if (PAYMENT_TYPE_CC.equals(paymentType)) {
			// Any one of the four manual card fields means the card payment was already taken and
			// is only recorded, with validateInput having demanded all four; with none of them the
			// stored profile is charged through the gateway.
			boolean providedCCInfo = providedCCInfo(values);
			
			if (providedCCInfo) {				
				transaction = new Transaction();
				transaction.setPaymentType(PAYMENT_TYPE_CC);
				transaction.setStatus("Approved");
				transaction.setAmount(amount);
				transaction.setCardNumber((String) values.get(CC_LAST_4));
				transaction.setCardType((String) values.get(CC_TYPE));
				transaction.setTransactionId((String) values.get(TRANSACTION_ID));
				transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
			} else {	
				transaction = processCreditCard(pi, company, errors, invoice, amount);
			}
		} 
		
		if (transaction != null) {
			// The receipt goes to the billing email when it is non-blank after trimming, otherwise
			// to the general company email.
			String recipient = (company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0) ? company.getBillingEmail() : company.getEmail();
			
			invoice.addTransaction(transaction);

			// Compares the total with the billed amount read after the transaction is added, using
			// exact float equality; e.g. total 150.0 and billed 150.0 marks it reviewed, removes
			// scheduled payments and, for checks, sets the close date.
			if (InvoiceUtility.getInvoiceTotal(invoice) == invoice.getAmountBilled()) {
				//this occurs too when there is a negative amount for the invoice and they input a credit for that same amount
				invoice.setReviewed(true);
				invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
				InvoiceUtility.deleteScheduledPayments(pi, invoice);
				
				if (closedDate != null) {
					invoice.setDateClosed(closedDate);
				}
			}
			
			// The persistence interface is closed here, before the receipt is emailed and the
			// company billing status is recalculated from the company id.
			pi.close();
			
			//Don't send if was just added credit
			if (amount > 0) {
				// A zero amount skips the receipt too, since the test is strictly greater than
				// zero.
				EmailUtility.sendInvoice(company, recipient, invoice);
			}
			
			// Update The Company billing status
			InvoiceUtility.setCompanyBillingStatus(invoice.getCompanyId());
		}
		
		return transaction;
	}

	/**
	 * Process the payment on the credit card
	 * @param pi
	 * @param company
	 * @param errors
	 * @param invoice
	 * @param amount
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Transaction processCreditCard(PersistenceInterface pi, BillableGroup company, Map<String, String> errors, Invoice invoice, float amount) {
		Transaction transaction = null;
		// The charge is converted for the company's billing currency first; the Transaction
		// records the converted amount with its currency and rate, so its amount can differ from
		// the amount entered.
		float exchangeRate = InvoiceUtility.getExchangeRate(company.getBillingSettings().getCurrency());
		float adjustedAmountToCharge = InvoiceUtility.adjustAmountByExchangeRate(amount, exchangeRate, company.getBillingSettings().getCurrency());
		// Uses the invoice's own charge profile only when the company has a payment profile under
		// that name, otherwise the one named "Default Profile".
		String chargeProfile = company.getPaymentProfiles().containsKey(invoice.getChargeProfile()) ? invoice.getChargeProfile() : "Default Profile";
		String cimPaymentId = company.getPaymentProfiles().get(chargeProfile);
		// The gateway call is made before the null-profile test below, and a null profile id is
		// reported as no card on file whatever response came back.
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, company.getCimId(), cimPaymentId, adjustedAmountToCharge);
		
		if (cimPaymentId == null) {
			invoice.setInvoiceState(Invoice.InvoiceState.NO_CARD);
			errors.put("error", "No card on file");
		} else if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			String transactionId = aimResponse.getTransactionId();
			
			log.info("Direct Response: " + transactionResponse.getDirectResponse());
			
			transaction = new Transaction();
			transaction.setAmount(adjustedAmountToCharge);
			transaction.setTransactionId(transactionId);
			transaction.setTransactionDate(new Date());
			// Masking X characters are stripped from the returned account number, e.g. "XXXX1111"
			// is stored as "1111".
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentId);
			// The payment type is derived from the gateway's payment method and transaction id
			// rather than a fixed card label.
			transaction.setPaymentType(InvoiceUtility.getCustomerProfileTransactionPaymentType(aimResponse.getMethod(), transactionId));
			transaction.setStatus("Approved");
			transaction.setCurrency(company.getBillingSettings().getCurrency());
			transaction.setExchangeRate(exchangeRate);
		} else if (response != null) {
			// Only the first gateway message is examined for the code and text.
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();
			log.warn("Error processing payment.  Id:" + errorCode);
			log.warn("Error processing payment.  Text:" + errorText);
			
			// Expiry is detected by an exact match on the gateway's message text, and any other
			// failure counts as a decline; the message names the profile used, e.g. "Default
			// Profile Profile Declined".
			if ("The credit card has expired.".equals(errorText)) {
				errors.put("error", chargeProfile + " Profile Expired");
				invoice.setInvoiceState(Invoice.InvoiceState.EXPIRED);
			} else {
				errors.put("error", chargeProfile + " Profile Declined");
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			}
		} else {
			// response is Null
			log.error("No response returned from payment gateway when processing invoice payments");
			errors.put("error", "No Response from Payment Gateway");
			// No response at all is recorded as an ERROR state on the invoice, separate from
			// declined and expired.
			invoice.setInvoiceState(Invoice.InvoiceState.ERROR);
		}
		
		return transaction;
	}
	
	/**
	 * Process the LeadRecipient Invoice
	 * @param pi
	 * @param values
	 * @param errors
	 * @param invoice
	 * @return
	 */
	private Transaction processLeadRecipientInvoice(PersistenceInterface pi, Map<String, Object> values, Map<String, String> errors, LeadRecipientInvoice invoice) {
		// Follows the inspector path, but the payer is the invoice's lead recipient, a fully paid
		// invoice is marked reviewed without setting an invoice state, and the receipt is built
		// and sent here.
		float amount = Float.parseFloat((String) values.get(AMOUNT));
		String paymentType = (String) values.get(PAYMENT_TYPE);
		Transaction transaction = null;
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
		Date closedDate = null;
		
		if (PAYMENT_TYPE_CHECK.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_CHECK);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setCheckDate(FormatUtility.getDateFromField((String) values.get(CHECK_DATE)));
			transaction.setCardNumber((String) values.get(CHECK_NUMBER));
			
			if (values.containsKey(DATE_RECEIVED)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(DATE_RECEIVED));
				transaction.setTransactionDate(closedDate);
			} else if (values.containsKey(SENT_DATE)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(SENT_DATE));
				transaction.setTransactionDate(closedDate);
			}
			
		} else if (PAYMENT_TYPE_ACH_WIRE.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_ACH_WIRE);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setTransactionId((String) values.get(TRANSACTION_ID));
			transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
		} else if (PAYMENT_TYPE_CC.equals(paymentType)) {
			boolean providedCCInfo = providedCCInfo(values);
			
			if (providedCCInfo) {				
				transaction = new Transaction();
				transaction.setPaymentType(PAYMENT_TYPE_CC);
				transaction.setStatus("Approved");
				transaction.setAmount(amount);
				transaction.setCardNumber((String) values.get(CC_LAST_4));
				transaction.setCardType((String) values.get(CC_TYPE));
				transaction.setTransactionId((String) values.get(TRANSACTION_ID));
				transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
			} else {	
				// Calls the LeadRecipient overload of processCreditCard, chosen at compile time by
				// the argument types.
				transaction = processCreditCard(pi, leadRecipient, errors, invoice, amount);
			}
		} 
		
		if (transaction != null) {
			// Falls back to the lead recipient's lead-recipients string when the billing email is
			// blank; the chosen string is passed to SendEmail.getEmailList below.
			String recipient = (leadRecipient.getBillingEmail() != null && leadRecipient.getBillingEmail().trim().length() > 0) ? leadRecipient.getBillingEmail() : leadRecipient.getLeadRecipients();
			
			invoice.addTransaction(transaction);

			if (LeadRecipientInvoiceUtility.getInvoiceTotal(invoice) == invoice.getAmountBilled()) {
				//this occurs too when there is a negative amount for the invoice and they input a credit for that same amount
				invoice.setReviewed(true);
				LeadRecipientInvoiceUtility.deleteScheduledPayments(pi, invoice);
				
				if (closedDate != null) {
					invoice.setDateClosed(closedDate);
				}
			}
			
			// Closed before the receipt is built and sent; unlike the inspector path, no company
			// billing status is updated afterwards.
			pi.close();
			
			//Don't send if was just added credit
			if (amount > 0) {
				// The receipt copies go to two fixed billing addresses, and the HTML body is built
				// from the invoice id.
				List<String> ccs = new ArrayList<String>();
				String html = LeadRecipientInvoiceUtility.getReceiptEmailMessage(invoice.getId());
				List<LeadRecipientInvoice> invoices = new ArrayList<LeadRecipientInvoice>();
				invoices.add(invoice);
				ccs.add("billing.cc1@company.example");
				ccs.add("billing.cc2@company.example");
							
				LeadRecipientInvoiceUtility.sendInvoiceAlert("Acme Alarm Leads Receipt for ", html, SendEmail.getEmailList(recipient), ccs, invoices);
			}
			
		}
		
		return transaction;
	}
	
	/**
	 * Process payment on credit card 
	 * @param pi
	 * @param leadRecipient
	 * @param errors
	 * @param invoice
	 * @param amount
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Transaction processCreditCard(PersistenceInterface pi, LeadRecipient leadRecipient, Map<String, String> errors, LeadRecipientInvoice invoice, float amount) {
		Transaction transaction = null;
		// Lead recipients are charged in USD at rate 1.0, so the charged amount always equals the
		// entered amount.
		float exchangeRate = 1.0f;
		float adjustedAmountToCharge = amount;
		
		// Always charges the lead recipient's default payment profile; there is no per-invoice
		// profile choice on this path.
		String cimPaymentId = leadRecipient.getDefaultPaymentProfileId();
		String cimId = leadRecipient.getCimId();
		
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, cimId, cimPaymentId, adjustedAmountToCharge);
		
		if (cimPaymentId == null) {
			invoice.setInvoiceState(Invoice.InvoiceState.NO_CARD);
			errors.put("error", "No card on file");
		} else if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			String transactionId = aimResponse.getTransactionId();
			
			transaction = new Transaction();
			transaction.setAmount(adjustedAmountToCharge);
			transaction.setTransactionId(transactionId);
			transaction.setTransactionDate(new Date());
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentId);
			// Unlike the company overload, the payment type is the fixed card label rather than
			// one derived from the gateway's payment method.
			transaction.setPaymentType(PAYMENT_TYPE_CC);
			transaction.setStatus("Approved");
			transaction.setCurrency("USD");
			transaction.setExchangeRate(exchangeRate);
		} else if (response != null) {
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();
			log.warn("Error processing payment.  Id:" + errorCode);
			log.warn("Error processing payment.  Text:" + errorText);
			
			if ("The credit card has expired.".equals(errorText)) {
				// These messages do not name a profile, since only the default profile is ever
				// used here.
				errors.put("error", "Card is Expired");
				invoice.setInvoiceState(Invoice.InvoiceState.EXPIRED);
			} else {
				errors.put("error", "Payment Declined");
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			}
		} else {
			// response is Null
			log.error("No response returned from payment gateway when processing invoice payments");
			errors.put("error", "No Response from Payment Gateway");
			invoice.setInvoiceState(Invoice.InvoiceState.ERROR);
		}
		
		return transaction;
	}

	/**
	 * Process the FranchiseInvoice
	 * @param pi
	 * @param values
	 * @param errors
	 * @param invoice
	 * @return
	 */
	private Transaction processFranchiseInvoice(PersistenceInterface pi, Map<String, Object> values, Map<String, String> errors, FranchiseInvoice invoice) {
		// Franchise invoices never charge a stored card; a card payment must be entered in full,
		// and full payment only marks the invoice reviewed and sets the close date, with no
		// receipt, scheduled-payment cleanup or billing status update.
		float amount = Float.parseFloat((String) values.get(AMOUNT));
		String paymentType = (String) values.get(PAYMENT_TYPE);
		Transaction transaction = null;
		Date closedDate = null;
		
		if (PAYMENT_TYPE_CHECK.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_CHECK);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setCheckDate(FormatUtility.getDateFromField((String) values.get(CHECK_DATE)));
			transaction.setCardNumber((String) values.get(CHECK_NUMBER));
			
			if (values.containsKey(DATE_RECEIVED)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(DATE_RECEIVED));
				transaction.setTransactionDate(closedDate);
			} else if (values.containsKey(SENT_DATE)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(SENT_DATE));
				transaction.setTransactionDate(closedDate);
			}
			
		} else if (PAYMENT_TYPE_ACH_WIRE.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_ACH_WIRE);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setTransactionId((String) values.get(TRANSACTION_ID));
			transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
		} else if (PAYMENT_TYPE_CC.equals(paymentType)) {
			boolean providedCCInfo = providedCCInfo(values);
			
			if (providedCCInfo) {				
				transaction = new Transaction();
				transaction.setPaymentType(PAYMENT_TYPE_CC);
				transaction.setStatus("Approved");
				transaction.setAmount(amount);
				transaction.setCardNumber((String) values.get(CC_LAST_4));
				transaction.setCardType((String) values.get(CC_TYPE));
				transaction.setTransactionId((String) values.get(TRANSACTION_ID));
				transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
			} else {	
				// Reached only when none of the four card fields was given; validateInput requires
				// all four for this invoice class.
				errors.put("error", "* All Info must be input for Credit Card Transaction");
			}
		}

		if (transaction != null) {
			invoice.addTransaction(transaction);

			// Uses the franchise utility's total; exact equality with the billed amount marks the
			// invoice reviewed.
			if (FranchiseInvoiceUtility.getInvoiceTotal(invoice) == invoice.getAmountBilled()) {
				//this occurs too when there is a negative amount for the invoice and they input a credit for that same amount
				invoice.setReviewed(true);
				
				if (closedDate != null) {
					invoice.setDateClosed(closedDate);
				}
			}
			
			pi.close();
		}
		
		return transaction;
	}

	/**
	 * Process the IntegrationInvoice
	 * @param pi
	 * @param values
	 * @param errors
	 * @param invoice
	 * @return
	 */
	private Transaction processIntegrationInvoice(PersistenceInterface pi, Map<String, Object> values, Map<String, String> errors, IntegrationInvoice invoice) {
		// Same manual-entry rules as the franchise path, with the total taken from InvoiceUtility
		// as for inspector invoices.
		float amount = Float.parseFloat((String) values.get(AMOUNT));
		String paymentType = (String) values.get(PAYMENT_TYPE);
		Transaction transaction = null;
		Date closedDate = null;
		
		if (PAYMENT_TYPE_CHECK.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_CHECK);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setCheckDate(FormatUtility.getDateFromField((String) values.get(CHECK_DATE)));
			transaction.setCardNumber((String) values.get(CHECK_NUMBER));
			
			if (values.containsKey(DATE_RECEIVED)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(DATE_RECEIVED));
				transaction.setTransactionDate(closedDate);
			} else if (values.containsKey(SENT_DATE)) {
				closedDate = FormatUtility.getDateFromField((String) values.get(SENT_DATE));
				transaction.setTransactionDate(closedDate);
			}
		} else if (PAYMENT_TYPE_ACH_WIRE.equals(paymentType)) {
			transaction = new Transaction();
			transaction.setPaymentType(PAYMENT_TYPE_ACH_WIRE);
			transaction.setStatus("Approved");
			transaction.setAmount(amount);
			transaction.setTransactionId((String) values.get(TRANSACTION_ID));
			transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
		} else if (PAYMENT_TYPE_CC.equals(paymentType)) {
			boolean providedCCInfo = providedCCInfo(values);
			
			if (providedCCInfo) {				
				transaction = new Transaction();
				transaction.setPaymentType(PAYMENT_TYPE_CC);
				transaction.setStatus("Approved");
				transaction.setAmount(amount);
				transaction.setCardNumber((String) values.get(CC_LAST_4));
				transaction.setCardType((String) values.get(CC_TYPE));
				transaction.setTransactionId((String) values.get(TRANSACTION_ID));
				transaction.setTransactionDate(FormatUtility.getDateFromField((String) values.get(TRANSACTION_DATE)));
			} else {	
				// Reached only when none of the four card fields was given; validateInput requires
				// all four for this invoice class.
				errors.put("error", "* All Info must be input for Credit Card Transaction");
			}
		} 
		
		if (transaction != null) {
			invoice.addTransaction(transaction);

			if (InvoiceUtility.getInvoiceTotal(invoice) == invoice.getAmountBilled()) {
				//this occurs too when there is a negative amount for the invoice and they input a credit for that same amount
				invoice.setReviewed(true);
				
				if (closedDate != null) {
					invoice.setDateClosed(closedDate);
				}
			}
			
			pi.close();
		}
		
		return transaction;
	}

	/**
	 * Ignores its arguments and returns a new empty map, so doGet prefills only what it adds
	 * itself.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return new HashMap<String, Object>();
	}
	
	/**
	 * Keys are what the form submits and what is stored as the card type, values are display
	 * names; the empty first pair leaves the select blank, and the select is not required.
	 */
	private Select getCreditCardTypeSelect() {
		Select select = new Select(CC_TYPE, "Credit Card Type:", false);
		
		select.getPossibleValues().put("", "");
		select.getPossibleValues().put("VISA", "Visa");
		select.getPossibleValues().put("MC", "Mastercard");
		select.getPossibleValues().put("AMEX", "American Express");
		select.getPossibleValues().put("DISC", "Discover");
		
		return select;
	}
	
	/**
	 * Reuses the select built for display, so the server-side check matches the options offered
	 * for the same class, balance and admin flag; a null type is rejected.
	 */
	private boolean isAllowedPaymentType(String invoiceClass, float balance, boolean isAdmin, String paymentType) {
		return paymentType != null && getPaymentTypeSelect(invoiceClass, balance, isAdmin).getPossibleValues().containsKey(paymentType);
	}
	
	/**
	 * True when any one of the four manual card fields is present, which marks a card payment as
	 * already taken rather than one to charge.
	 */
	private boolean providedCCInfo(Map<String, Object> values) {
		return values.containsKey(TRANSACTION_DATE) || values.containsKey(TRANSACTION_ID) || values.containsKey(CC_LAST_4) || values.containsKey(CC_TYPE);
	}
	
	/**
	 * Adds payment-type rules on top of GenericForm's field checks, and only when those found
	 * nothing, so the amount is parsed only after the base checks pass.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);

		if (errors.size() == 0) {
			float amount = Float.parseFloat((String) values.get(AMOUNT));
			String invoiceClass = (String) ((Object[]) inputConditions)[1];
			String paymentType = (String)  values.get(PAYMENT_TYPE);

			if (PAYMENT_TYPE_CC.equals(paymentType)) {
				// Integration and franchise invoices have no stored-card charge, so all four card
				// fields are always required for them; other invoices require all four only once
				// any one of them is given.
				boolean providedInfo = IntegrationInvoice.class.toString().equals(invoiceClass) || FranchiseInvoice.class.toString().equals(invoiceClass);
				
				if (!providedInfo) {
					providedInfo = providedCCInfo(values);
				}
				
				if (providedInfo) {
					if (!values.containsKey(TRANSACTION_DATE)) {
						errors.put(TRANSACTION_DATE, "*");
					}
					if (!values.containsKey(TRANSACTION_ID)) {
						errors.put(TRANSACTION_ID, "*");
					}
					if (!values.containsKey(CC_LAST_4)) {
						errors.put(CC_LAST_4, "*");
					}
					if (!values.containsKey(CC_TYPE)) {
						errors.put(CC_TYPE, "*");
					}
				}
			} else if (PAYMENT_TYPE_CHECK.equals(paymentType)) {
				if (!values.containsKey(CHECK_NUMBER)) {
					errors.put(CHECK_NUMBER, "*");
				}
				// Negative amounts need the check date and the date sent, e.g. -40 with a check
				// number; a non-negative amount such as 40 needs only the date received.
				if (amount < 0) {
					if (!values.containsKey(CHECK_DATE)) {
						errors.put(CHECK_DATE, "*");
					}
					if (!values.containsKey(SENT_DATE)) {
						errors.put(SENT_DATE, "*");
					}
				} else {
					if (!values.containsKey(DATE_RECEIVED)) {
						errors.put(DATE_RECEIVED, "*");
					}
				}
			} else if (PAYMENT_TYPE_ACH_WIRE.equals(paymentType)) {
				if (!values.containsKey(TRANSACTION_DATE)) {
					errors.put(TRANSACTION_DATE, "*");
				}
				if (!values.containsKey(TRANSACTION_ID)) {
					errors.put(TRANSACTION_ID, "*");
				} 
			}
			
			if (errors.size() > 0) {
				// The general message is added only alongside field errors, so an empty map still
				// means the input is valid.
				errors.put("error", "*There was a problem with your submission - Check messages below.");
			}
		}

		return errors;
	}
	
	/**
	 * Unpacks the inputConditions slots set by doGet and doPost; the casts throw if a slot holds
	 * another type.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();

		Object[] conditionsArray = (Object[]) inputConditions;
		float amount = (Float) conditionsArray[0];
		String invoiceClass = (String) conditionsArray[1];
		boolean isAdmin = (Boolean) conditionsArray[2];
		boolean canProcessPayment = (Boolean) conditionsArray[3];

		inputs.add(getPaymentTypeSelect(invoiceClass, amount, isAdmin));
		
		// Manual-entry fields are added only for billing admins or negative amounts; e.g. a
		// non-admin paying a 150.0 inspector balance sees only the type select, amount and submit,
		// and pays by stored card.
		if (isAdmin || amount < 0) {
			inputs.add(new Text(TRANSACTION_ID, "Transaction Id:", false, Input.Validation.STRING));
			inputs.add(new DatePicker(TRANSACTION_DATE, "Transaction Date:", false, "*", "*"));
			
			// getElement finds the element in the list being built, so each style is set only
			// after that element has been added.
			getElement(TRANSACTION_DATE, inputs).getAttributes().put("style", "width: 165px"); //datepicker
			getElement(TRANSACTION_ID, inputs).getAttributes().put("style", "width: 165px");
		
			inputs.add(new Text(CHECK_NUMBER, "Check #:", false, Input.Validation.LONG, "*Check # Required", "*Invalid Check #"));
			inputs.add(getCreditCardTypeSelect());
			inputs.add(new Text(CC_LAST_4, "CC Last 4:", false, Input.Validation.INTEGER, "", "*Invalid CC"));
			inputs.add(new Text(DATE_RECEIVED, "Date Received/Processed:", false, Input.Validation.DATE, "*Date Received Required", "*Invalid Date."));
			
			getElement(DATE_RECEIVED, inputs).getAttributes().put("style", "width: 165px");
			getElement(CC_LAST_4, inputs).getAttributes().put("style", "width: 55px");
			getElement(CHECK_NUMBER, inputs).getAttributes().put("style", "width: 165px");
			
			inputs.add(new Text(CHECK_DATE, "Check Date:", false, Input.Validation.DATE, "*Date on Check Required", "*Invalid Date."));
			inputs.add(new Text(SENT_DATE, "Date Sent:", false, Input.Validation.DATE, "*Date Sent Required", "*Invalid Date."));
			
			getElement(CHECK_DATE, inputs).getAttributes().put("style", "width: 165px");
			getElement(SENT_DATE, inputs).getAttributes().put("style", "width: 165px");
		}

		// Hidden fields carry the invoice id and class from doGet back to doPost.
		inputs.add(new Hidden(INVOICE_ID, "", true, Input.Validation.INTEGER, "", ""));
		inputs.add(new Hidden(INVOICE_TYPE, "", true, Input.Validation.STRING, "", ""));
		// The amount is an editable required field, prefilled by doGet with the open balance and
		// parsed as the payment amount on post.
		inputs.add(new Text(AMOUNT, "", true, Input.Validation.FLOAT, "", ""));
		
		getElement(AMOUNT, inputs).getAttributes().put("style", "width: 55px");
		
		// Without the submit button the form can be viewed but not posted.
		if (canProcessPayment) {
			inputs.add(new Submit("submitValue", "Save Payment Info"));
		}
		
		// Turns off the required asterisk on every Input, including the hidden and amount fields
		// marked required.
		for (Element input : inputs) {
			if (input instanceof Input) {
				((Input) input).setShowRequiredAsterisk(false);			
			}
		}
		
		return inputs;
	}

	/**
	 * Gets the payment type select box
	 * Choices will be based on if this is an admin, if they owe money 
	 * or if this is an IntegrationInvoice
	 * @param invoiceClass
	 * @param amount
	 * @param isAdmin
	 * @return
	 */
	protected Select getPaymentTypeSelect(String invoiceClass, float amount, boolean isAdmin) {
		// For a positive amount, or any integration invoice, card is offered to everyone and check
		// and ACH/wire only to admins; otherwise Check is the single option, e.g. an Invoice at
		// -25 offers only Check while an integration invoice at -25 still offers card.
		Select select = new Select(PAYMENT_TYPE, "Payment Type", true);
		
		if (amount > 0 || IntegrationInvoice.class.toString().equals(invoiceClass)) {
			select.getPossibleValues().put("", "");
			select.getPossibleValues().put(PAYMENT_TYPE_CC, PAYMENT_TYPE_CC);
			
			if (isAdmin) {
				select.getPossibleValues().put(PAYMENT_TYPE_CHECK, PAYMENT_TYPE_CHECK);
				select.getPossibleValues().put(PAYMENT_TYPE_ACH_WIRE, PAYMENT_TYPE_ACH_WIRE);
			}
		} else {
			select.getPossibleValues().put(PAYMENT_TYPE_CHECK, PAYMENT_TYPE_CHECK);		
		}
		
		// Each change of payment type calls the page's updatePaymentSelections script with the
		// select element.
		select.getAttributes().put("onchange", "updatePaymentSelections(this);");
		
		return select;
	}

}
