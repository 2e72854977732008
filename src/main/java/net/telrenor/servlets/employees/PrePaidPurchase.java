/*
 * Lets an employee buy prepaid product credits for the company held in the session and charge them
 * to its stored card. GET checks that the company has a payment customer id and a "Default
 * Profile" entry, then shows a blank order form. POST validates the form and builds a PrePaidOrder
 * from it. It then charges the order total to the default profile, saves an Invoice that records
 * the payment, and adds the bought and free counts to the company's prepaid balances. Both paths
 * put the form fields, values and errors on the request and forward to the same generic form page.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

/**
 * Form servlet whose field list, initial values and order parsing all use the same request keys,
 * so a field added in one method must be added to the other two.
 */
public class PrePaidPurchase extends GenericForm {
	private static final long serialVersionUID = 2412126343024892545L;
	private static Logger log = Logger.getLogger(PrePaidPurchase.class);

	/**
	 * Request keys for the form fields; the methods below spell these keys as literal strings, so
	 * renaming one here does not rename the field.
	 */
	public final static String PREPAID_MOLD_SAFES = "prepaidMoldSafes";
	public final static String FREE_MOLD_SAFES = "freeMoldSafes";
	public final static String PREPAID_SEWER_GARDS = "prepaidSewerGards";
	public final static String FREE_SEWER_GARDS = "freeSewerGards";
	public final static String PREPAID_RECALLS = "prepaidRecalls";
	public final static String FREE_RECALLS = "freeRecalls";
	public final static String PREPAID_WARRANTIES = "prepaidWarranties";
	public final static String PREPAID_TERMITES = "prepaidTermites";
	public final static String FREE_WARRANTIES = "freeWarranties";
	public final static String FREE_TERMITES = "freeTermites";
	public final static String COST_MOLDSAFE = "costMoldSafe";
	public final static String COST_MOLDTEST = "costMoldTest";
	public final static String COST_SEWERGARD = "costSewerGard";
	public final static String COST_RECALLCHEK = "costRecallChek";
	public final static String COST_WARRANTY = "costWarranty";
	public final static String COST_TERMITE = "costTermite";
	public final static String UPDATE = "Complete Purchase";
	public final static String SUBMIT = "submitButton";

	private static final String FORM_ACTION_UPDATE = "/isg/employees/PrePaidPurchase";
	private static final String FORM_NAME = "prepaidPurchaseForm";

	private static final String UPDATE_HEADING = "Make PrePaid Purchase";

	/**
	 * Shows the prepaid purchase form, or an error when the company has no
	 * default payment profile on file.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.info("Calling GET PrePaidPurchase by user "
				+ request.getRemoteUser());
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		// A missing session attribute falls back to company id 0 rather than failing here.
		long companyId = session.getAttribute("companyId") != null ? ((Long) session
				.getAttribute("companyId")).longValue() : 0L;
		try {
			pi = new PersistenceInterface();

			BillableGroup company = (BillableGroup) DatabaseRoutines
					.getObjectById(pi, companyId, BillableGroup.class);

			// Both conditions are needed because POST charges the profile id stored under the
			// "Default Profile" key of the company's payment profiles.
			if (company.getCimId() == null
					|| !company.getPaymentProfiles().containsKey(
							"Default Profile")) {
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("error",
						"No payment info on file.  Go to Payment Method and update credit card");
				request.setAttribute("error", errors);
			} else {
				// Initial values come from getFormValues, which fills every field from a new
				// PrePaidOrder.
				request.setAttribute("inputs", getPossibleElements(null));
				setValuesAttribute(request, getFormValues(null,
						new PrePaidOrder(), request));
			}

		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Runs on both branches, so the page renders either the error or the empty form.
		setRequiredAttributes(request, null, FORM_ACTION_UPDATE, FORM_NAME,
				UPDATE_HEADING);
		RequestDispatcher dispatcher = request
				.getRequestDispatcher("/GenericForm.fjsp");
		dispatcher.forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;

		long companyId = session.getAttribute("companyId") != null ? ((Long) session
				.getAttribute("companyId")).longValue() : 0L;

		Map<String, String> errors = new HashMap<String, String>();

		// Field-level problems found while reading the request go into errors first;
		// validateInput's results are merged into the same map below.
		Map<String, Object> values = this.getValuesMap(request, errors);

		try {
			pi = new PersistenceInterface();

			BillableGroup company = (BillableGroup) DatabaseRoutines
					.getObjectById(pi, companyId, BillableGroup.class);

			PrePaidOrder prepaidOrder = null;
			Invoice invoice = null;
			// getPrePaidOrder parses every field as a number, so it is only reached once both
			// sources of errors report nothing.
			errors.putAll(validateInput(values, null));

			if (errors.size() == 0) {
				prepaidOrder = this.getPrePaidOrder(values);

				// Rejects an order whose computed total is exactly zero, for example when every
				// prepaid count is 0, so the gateway is never asked to charge nothing.
				if (prepaidOrder.getTotalCost() == 0f) {
					errors.put(
							"error",
							"*Total amount to charge is $0.00.  Must select an item to purchase");
				}
			}
			if (errors.size() == 0) {
				// Charges the order total to the company's customer id and default profile; a null
				// response is handled below as "no response".
				ANetApiResponse transactionResponse = InvoiceUtility
						.chargeCustomerAccount(pi, company.getCimId(),
								company.getPaymentProfiles().get(
										"Default Profile"), prepaidOrder
										.getTotalCost());

				if (transactionResponse != null
						&& MessageTypeEnum.OK.equals(transactionResponse
								.getMessages().getResultCode())) {

					// A successful result is read as a customer-profile transaction, and its
					// direct response is a comma-delimited AIM string that is parsed for the
					// transaction id, masked card number and card type.
					CreateCustomerProfileTransactionResponse ccptResponse = (CreateCustomerProfileTransactionResponse) transactionResponse;
					AIMTransactionResponse aimResponse = new AIMTransactionResponse(
							ccptResponse.getDirectResponse(), ",");

					String transactionId = aimResponse.getTransactionId();

					// The invoice start, end and invoice dates all use this end-of-day time, while
					// the transaction keeps the exact charge time.
					Date currentDate = FormatUtility
							.adjustDateEndOfDay(new Date());

					Transaction transaction = new Transaction();
					invoice = new Invoice();
					transaction.setAmount(prepaidOrder.getTotalCost());
					transaction.setTransactionId(transactionId);
					transaction.setTransactionDate(new Date());
					// Removing the masking X characters keeps only the visible digits, e.g.
					// "XXXX1111" becomes "1111".
					transaction.setCardNumber(aimResponse.getAccountNumber()
							.replace("X", ""));
					transaction.setCardType(aimResponse.getCardType());
					transaction.setPaymentProfileId(company.getCimId());
					transaction.setPaymentType("Credit Card");
					transaction.setStatus("Approved");
					transaction.setCurrency(company.getBillingSettings()
							.getCurrency());
					// The charge is recorded in the company's billing currency with no conversion.
					transaction.setExchangeRate(1.0f);

					invoice.getTransactions().add(transaction);

					invoice.setStartDate(currentDate);
					invoice.setEndDate(FormatUtility
							.adjustDateEndOfDay(currentDate));
					invoice.setChargeProfile("Default Profile");
					invoice.setCimPaymentProfileId(company.getPaymentProfiles()
							.get("Default Profile"));

					invoice.setCompanyId(companyId);
					invoice.setCompanyName(company.getCompanyName());
					invoice.setInvoiceDate(currentDate);
					// The invoice is created already reviewed, because payment for it has been
					// taken above.
					invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
					invoice.setReviewed(true);

					invoice.setPrepaidOrder(prepaidOrder);
					// Purchases are stored as negative usage, e.g. buying 10 prepaid recalls
					// records -10 recalls used; free units are not included in these figures.
					invoice.setPrepaidRecallCheksUsed(-1
							* prepaidOrder.getPrePaidRecalls());
					invoice.setPrepaidWarrantiesUsed(-1
							* prepaidOrder.getPrePaidWarranties());
					invoice.setPrepaidTermitesUsed(-1
							* prepaidOrder.getPrePaidTermiteWarranties());
					invoice.setPrepaidMoldSafesUsed(-1
							* prepaidOrder.getPrePaidMoldSafes());
					invoice.setPrepaidSewerGuardsUsed(-1
							* prepaidOrder.getPrePaidSewerGards());

					// BillingSettings
					company.getBillingSettings().setPrepaid90DayWarranties(
							company.getBillingSettings()
									.getPrepaid90DayWarranties()
									+ prepaidOrder.getPrePaidWarranties()
									+ prepaidOrder.getFreeWarranties());
					company.getBillingSettings().setPrepaidRecallCheks(
							company.getBillingSettings().getPrepaidRecallCheks()
									+ prepaidOrder.getPrePaidRecalls()
									+ prepaidOrder.getFreeRecalls());
					company.getBillingSettings().setPrepaidTermiteWarranties(
							company.getBillingSettings()
									.getPrepaidTermiteWarranties()
									+ prepaidOrder.getPrePaidTermiteWarranties()
									+ prepaidOrder.getFreeTermiteWarranties());
					company.getBillingSettings().setPrepaidMoldSafes(
							company.getBillingSettings().getPrepaidMoldSafes()
									+ prepaidOrder.getPrePaidMoldSafes()
									+ prepaidOrder.getFreeMoldSafes());
					company.getBillingSettings().setPrepaidSewerGuards(
							company.getBillingSettings()
									.getPrepaidSewerGuards()
									+ prepaidOrder.getPrePaidSewerGards()
									+ prepaidOrder.getFreeSewerGards());

					// These must run after the balance updates, so the invoice shows the balances
					// that include this purchase.
					invoice.setPrepaidMoldSafesRemaining(company
							.getBillingSettings().getPrepaidMoldSafes());
					invoice.setPrepaidSewerGuardsRemaining(company
							.getBillingSettings().getPrepaidSewerGuards());
					invoice.setPrepaidWarrantiesRemaining(company
							.getBillingSettings().getPrepaid90DayWarranties());
					invoice.setPrepaidRecallCheksRemaining(company
							.getBillingSettings().getPrepaidRecallCheks());
					invoice.setPrepaidTermitesRemaining(company
							.getBillingSettings().getPrepaidTermiteWarranties());

					// Because of short-circuiting, flush runs only if save succeeds and close only
					// if flush succeeds; the receipt is sent only when all three return true.
					if (pi.save(invoice) && pi.flush() && pi.close()) {
						// Fetches the rendered invoice page from the base URL in the app.url
						// system property and emails that HTML to the company as the receipt.
						String html = HttpUtil
								.getWebPage(System.getProperty("app.url", "http://billing.example") + "/ViewInvoice?invoiceId="
										+ invoice.getId()
										+ "&key=YOUR_INVOICE_VIEW_KEY");
						SendEmail.sendHtmlEmail(company.getEmail(),
								"Acme Billing: Payment Receipt["
										+ invoice.getId() + "]", html);
						request.setAttribute(
								"message",
								"*Order processed Successfully.<br/>Invoice Id: "
										+ invoice.getId()
										+ "<br/>Total: $"
										+ FormatUtility.formatPrice(
												prepaidOrder.getTotalCost(), 2)
										+ "<br/><br/><br/>");
						// After success the form is reset to the blank values rather than the
						// submitted ones.
						setValuesAttribute(request, getFormValues(null,
								new PrePaidOrder(), request));
					} else {
						// At this point the card has been charged but the invoice and balance
						// changes were not stored; the customer id is logged so the charge can be
						// matched by hand, and the submitted values are kept on the form.
						log.error("Error saving prepaid order.  Order placed in payment gateway.  CIMID: "
								+ company.getCimId());
						errors.put(
								"error",
								"Error saving order to db.  Card processed through payment gateway");
						setValuesAttribute(request, values);
					}

				} else if (transactionResponse != null) {
					// Only the first gateway message is logged and shown to the user.
					log.warn("Error processing payment.  Id:"
							+ transactionResponse.getMessages().getMessage()
									.get(0).getCode());
					log.warn("Error processing payment.  Text:"
							+ transactionResponse.getMessages().getMessage()
									.get(0).getText());
					errors.put("error", transactionResponse.getMessages()
							.getMessage().get(0).getText());
					setValuesAttribute(request, values);
				} else {
					errors.put("error", "No Response from payment gateway");
					setValuesAttribute(request, values);
				}
			} else {
				setValuesAttribute(request, values);
			}

			// Set on every path, even when the map is empty after a successful order.
			request.setAttribute("error", errors);
			setRequiredAttributes(request, null, FORM_ACTION_UPDATE, FORM_NAME,
					UPDATE_HEADING);
			// The field list is rebuilt on each POST so the page always has inputs to render.
			request.setAttribute("inputs", getPossibleElements(null));
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		RequestDispatcher dispatcher = request
				.getRequestDispatcher("/GenericForm.fjsp");
		dispatcher.forward(request, response);
	}

	/**
	 * Parses the submitted string values into an order: cost fields with Float.parseFloat and
	 * count fields with Integer.parseInt. A missing or non-numeric value throws, so callers run it
	 * only after validation has passed.
	 */
	private PrePaidOrder getPrePaidOrder(Map<String, Object> values) {
		PrePaidOrder prePaidOrder = new PrePaidOrder();

		prePaidOrder
				.setCostMoldSafe(Float.parseFloat((String) values.get("costMoldSafe")));
		prePaidOrder
				.setCostMoldTest(Float.parseFloat((String) values.get("costMoldTest")));
		prePaidOrder
				.setCostSewerGard(Float.parseFloat((String) values.get("costSewerGard")));
		prePaidOrder
				.setCostRecallChek(Float.parseFloat((String) values.get("costRecallChek")));
		prePaidOrder
				.setCostWarranty(Float.parseFloat((String) values.get("costWarranty")));
		prePaidOrder
				.setCostTermiteWarranty(Float.parseFloat((String) values.get("costTermite")));
		prePaidOrder
				.setFreeMoldSafes(Integer.parseInt((String) values.get("freeMoldSafes")));
		prePaidOrder
				.setFreeSewerGards(Integer.parseInt((String) values.get("freeSewerGards")));
		prePaidOrder
				.setFreeRecalls(Integer.parseInt((String) values.get("freeRecalls")));
		prePaidOrder
				.setFreeWarranties(Integer.parseInt((String) values.get("freeWarranties")));
		prePaidOrder
				.setFreeTermiteWarranties(Integer.parseInt((String) values.get("freeTermites")));
		prePaidOrder
				.setPrePaidMoldSafes(Integer.parseInt((String) values.get("prepaidMoldSafes")));
		prePaidOrder
				.setPrePaidSewerGards(Integer.parseInt((String) values.get("prepaidSewerGards")));
		prePaidOrder
				.setPrePaidRecalls(Integer.parseInt((String) values.get("prepaidRecalls")));
		prePaidOrder
				.setPrePaidWarranties(Integer.parseInt((String) values.get("prepaidWarranties")));
		prePaidOrder
				.setPrePaidTermiteWarranties(Integer.parseInt((String) values.get("prepaidTermites")));

		return prePaidOrder;
	}

	/**
	 * Builds the order form: for recalls, warranties, mold safes, sewer gards and termite
	 * warranties it adds a required integer field for the prepaid count and one for the free
	 * count, plus a required currency field for the unit cost. The mold test has only a cost field
	 * and no counts, and the submit button comes last.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		Input input;

		input = new Text("prepaidRecalls", "PrePaid Recalls", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("freeRecalls", "Free Recalls", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("costRecallChek", "RecallChek Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);
		
		input = new Text("prepaidWarranties", "PrePaid Warranties", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("freeWarranties", "Free Warranties", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("costWarranty", "Warranty Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);
		
		input = new Text("prepaidMoldSafes", "PrePaid MoldSafes", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("freeMoldSafes", "Free MoldSafes", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("costMoldSafe", "MoldSafe Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);
		
		input = new Text("costMoldTest", "Mold/Lab Test Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);
		
		input = new Text("prepaidSewerGards", "PrePaid SewerGards", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("freeSewerGards", "Free SewerGards", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("costSewerGard", "SewerGard Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);		
		
		input = new Text("prepaidTermites", "PrePaid Termite Warranties", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("freeTermites", "Free Termite Warranties", true,
				Input.Validation.INTEGER, "", "*Must specify an integer", 40);
		inputs.add(input);
		input = new Text("costTermite", "Termite Warranty Cost", true,
				Input.Validation.CURRENCY, "", "*Must specify a decimal", 40);
		inputs.add(input);
		
		input = new Submit(SUBMIT, "Purchase");
		inputs.add(input);

		return inputs;
	}

	/**
	 * Ignores both arguments and reads every value from a newly built PrePaidOrder, so callers
	 * always get the blank starting values; the keys match the field names in getPossibleElements.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		PrePaidOrder prepaidOrder = new PrePaidOrder();
		Map<String, Object> values = new HashMap<String, Object>();

		values.put("prepaidMoldSafes", prepaidOrder.getPrePaidMoldSafes());
		values.put("freeMoldSafes", prepaidOrder.getFreeMoldSafes());
		values.put("prepaidSewerGards", prepaidOrder.getPrePaidSewerGards());
		values.put("freeSewerGards", prepaidOrder.getFreeSewerGards());
		values.put("prepaidRecalls", prepaidOrder.getPrePaidRecalls());
		values.put("freeRecalls", prepaidOrder.getFreeRecalls());
		values.put("prepaidWarranties", prepaidOrder.getPrePaidWarranties());
		values.put("freeWarranties", prepaidOrder.getFreeWarranties());
		values.put("prepaidTermites", prepaidOrder.getPrePaidTermiteWarranties());
		values.put("freeTermites", prepaidOrder.getFreeTermiteWarranties());
		values.put("costMoldSafe", prepaidOrder.getCostMoldSafe());
		values.put("costMoldTest", prepaidOrder.getCostMoldTest());
		values.put("costSewerGard", prepaidOrder.getCostSewerGard());
		values.put("costRecallChek", prepaidOrder.getCostRecallChek());
		values.put("costWarranty", prepaidOrder.getCostWarranty());
		values.put("costTermite", prepaidOrder.getCostTermiteWarranty());
		
		return values;
	}

}
